package com.velsavan.app.texasjasmine;

import java.io.File;

/**
 * General file transfer job that can be used for different filetypes.
 */
interface TransferTask {

    /**
     * Set up and perform the transfer of the file(s) that are specified to this job object, and update
     * any listeners upon progress changes and notify whether or not the transfer was successful.
     * Depending upon the service that is targeted, this may involve multiple steps like an upload followed
     * by a verification check.
     *
     * @param listener Optional listener object that will be intermittently updated/notified about
     *                 the transfer progress.
     *
     * @return true if the transfer was successfully uploaded AND verfied, false if there was
     *         any issues along the way.
     */
    boolean transfer(ImageTransferListener listener);

    /**
     * Attempt to request a cancel to an ongoing file transfer job.  This may not succeed immediately
     * depending upon the details of the actual tranfer process.
     */
    void cancel();

    /**
     * Query whether or not this job is currently transferring a file.
     *
     * @return true if the job is currently transferring a file, false otherwise
     */
    boolean isRunning();

    /**
     * Determine if the given file is ready to transfer, optional implementation if there are
     * transfers that need to be held in a queue for a period of time.
     *
     * Default implementation always returns false.
     *
     * @param _file File that needs to be checked for transfer readiness
     *
     * @return True if the file is ready to transfer, false if it must be held in the queue
     */
    boolean isFileReady(File _file);

    /**
     * Download a thumbnail image corresponding to the current job object, to the given target
     * file.
     *
     * Default implementation will attempt to download the 'link' value of the job object, if
     * it exists and is a URL.
     *
     * @param _tf file to store the thumbnail in
     *
     * @return True if the thumbnail from the remote source was downloaded, false otherwise
     */
    boolean downloadThumbnail(File _tf);
}
