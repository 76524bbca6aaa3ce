package com.velsavan.app.texasjasmine;

import java.io.File;
import java.util.List;

/**
 * Creates an HTTP direct download link to the cloud file.
 */
class ShareLinkTask extends UploadTask {

    ShareLinkTask(DropboxUploader uploader){
        super(uploader);
    }

    @Override
    public void doWork() throws t2.i_2 {
        if(uploader.initClient()) {
            File remoteFile=uploader.getTargetFile();
            // Search for existing shared link before creating a new one
            List<k3.t_2> listResult=uploader.client
                    .b()
                    .d()
                    .c(remoteFile.getPath())
                    .b(true)
                    .a().a();
            k3.t_2 share=null;
            if(listResult.size()>0){
                share=listResult.get(0);
            }else{
                k3.p_2 policy=k3.p_2.valueOf(uploader.config.getSharedLinkAccess().toUpperCase());
                String pw=policy==k3.p_2.PASSWORD?uploader.config.getSharedLinkPassword():null;
                k3.u_2 settings=new k3.u_2(policy,pw,null,null,null);
                share= uploader.client.b().a(remoteFile.getPath(),settings);
            }
            String link=share.a();
            if(link!=null){
                link=link.replace("www.dropbox.com","dl.dropboxusercontent.com").replace("?dl=0","");
            }
            this.result= link;
        }
    }
}
