/*
 * Creates an open shared link, with download and preview allowed, for the job's stored Box file
 * and records its URL on the job.
 */
package com.velsavan.app.texasjasmine;

import com.box.sdk.BoxSharedLink;
import com.box.sdk.sharedlink.BoxSharedLinkRequest;

class BoxShareLinkTask extends BoxFileSync.BoxTaskBase {
    final BoxFileSync sync;

    BoxShareLinkTask(BoxFileSync sync) {
        sync.super();
        this.sync = sync;
    }

    @Override
    void doWork() {
        com.box.sdk.BoxFile boxFile = new com.box.sdk.BoxFile(sync.apiConnection, sync.job.getStorageFileId());
        BoxSharedLinkRequest settings = new BoxSharedLinkRequest().access(BoxSharedLink.Access.OPEN);
        settings.permissions(true, true); // can download, can preview
        BoxSharedLink link = boxFile.createSharedLink(settings);
        // Without a URL, result stays unset and the job's link is left unchanged.
        if (link != null && link.getURL() != null) {
            sync.job.setLink(link.getURL());
            result = true;
        }
    }
}
