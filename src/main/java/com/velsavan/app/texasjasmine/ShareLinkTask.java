/*
 * Returns a direct-download link for the uploaded file. It reuses the first existing direct shared
 * link for the path, or creates one with the configured visibility, then rewrites the link to the
 * content host.
 */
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
    public void doWork() throws com.dropbox.core.DbxException {
        if(uploader.initClient()) {
            File remoteFile=uploader.getTargetFile();
            // Search for existing shared link before creating a new one
            List<com.dropbox.core.v2.sharing.SharedLinkMetadata> listResult=uploader.client
                    .sharing()
                    .listSharedLinksBuilder()
                    .withPath(remoteFile.getPath())
                    .withDirectOnly(true)
                    .start().getLinks();
            com.dropbox.core.v2.sharing.SharedLinkMetadata share=null;
            if(listResult.size()>0){
                share=listResult.get(0);
            }else{
                // The access setting is upper-cased and matched to a RequestedVisibility constant
                // by name, so an unknown value throws IllegalArgumentException; a password is sent
                // only for PASSWORD.
                com.dropbox.core.v2.sharing.RequestedVisibility policy=com.dropbox.core.v2.sharing.RequestedVisibility.valueOf(uploader.config.getSharedLinkAccess().toUpperCase());
                String pw=policy==com.dropbox.core.v2.sharing.RequestedVisibility.PASSWORD?uploader.config.getSharedLinkPassword():null;
                com.dropbox.core.v2.sharing.SharedLinkSettings settings=new com.dropbox.core.v2.sharing.SharedLinkSettings(policy,pw,null,null,null);
                share= uploader.client.sharing().createSharedLinkWithSettings(remoteFile.getPath(),settings);
            }
            String link=share.getUrl();
            if(link!=null){
                // Swapping the host and dropping ?dl=0 points the URL straight at the file
                // content.
                link=link.replace("www.dropbox.com","dl.dropboxusercontent.com").replace("?dl=0","");
            }
            this.result= link;
        }
    }
}
