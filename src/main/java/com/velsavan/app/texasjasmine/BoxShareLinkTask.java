package com.velsavan.app.texasjasmine;

import com.box.sdk.BoxSharedLink;

class BoxShareLinkTask extends BoxFileSync.BoxTaskBase {
    final BoxFileSync sync;

    BoxShareLinkTask(BoxFileSync sync) {
        sync.super();
        this.sync = sync;
    }

    @Override
    void doWork() {
        com.box.sdk.BoxFile boxFile = new com.box.sdk.BoxFile(sync.apiConnection, sync.job.getStorageFileId());
        BoxSharedLink.Permissions settings = new BoxSharedLink.Permissions();
        settings.k(true);
        settings.l(true);
        BoxSharedLink link = boxFile.createSharedLink(BoxSharedLink.Access.OPEN, null, settings);
        if (link != null && link.k() != null) {
            sync.job.setLink(link.k());
            result = true;
        }
    }
}
