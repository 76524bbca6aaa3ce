/*
 * Callback contract for image transfers: a listener is told when the Bitmap is ready, how many
 * units out of a total have arrived, and when the transfer status changes, each call tagged with
 * its CollectFileInfo.
 */
package com.velsavan.app.texasjasmine;

import android.graphics.Bitmap;

public interface ImageTransferListener {
  // Status of an image transfer.
  public enum TransferStatus {
    LOADING,
    PENDING,
    TRANSFERRING,
    FAILED,
    VERIFIED,
    UNKNOWN_STATUS
  }

  public void onImageReady(Bitmap bitmap, CollectFileInfo cfi);

  public void onProgress(long transferredCount, long totalCount, CollectFileInfo cfi);

  public void onStatusChanged(TransferStatus status, CollectFileInfo cfi);
}
