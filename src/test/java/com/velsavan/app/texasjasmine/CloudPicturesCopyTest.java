/*
 * Covers the fallback for an adapter type the app has no uploader for, here "printer": the file is
 * copied into the shared Pictures folder under the configured file name. Checks show that a copy
 * with the same MD5 is kept untouched, that different content replaces it, that the recorded
 * transfer type is "example", that no thumbnail is downloaded for a local link, and that cancel
 * leaves a short copy and a pending answer.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3, an adapter the app does not know: the default copy into Pictures, its check and cancel (the upload itself: FilesImageQuestionTest). */
@RunWith(RobolectricTestRunner.class)
public class CloudPicturesCopyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The Pictures folder that the default copy writes into.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    /**
     * The only detail is file_name; the extension of the copy comes from the job's MIME type.
     */
    private static JSONObject config() throws Exception {
        return new JSONObject().put("adapter_type", "printer").put("adapter_details", new JSONObject().put("file_name", "receipt"));
    }

    @Test
    public void aCopyWithTheSameMd5IsKeptAndAnotherReplaced() throws Exception {
        byte[] data = CloudFlow.bytes(5000, 1);
        CollectFileInfo job = CloudFlow.job("p1", data, "image/png");
        assertTrue(BaseTransfer.create(context, config(), job).transfer(null));
        File copy = new File(pictures, "receipt.png");
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        assertEquals("example", new JSONObject(job.toString()).getString("__crc_file_transfer_type__"));

        // An old modification time that survives only if the next transfer does not rewrite the
        // file.
        assertTrue(copy.setLastModified(1_000_000_000L));
        assertTrue(BaseTransfer.create(context, config(), CloudFlow.job("p1", data, "image/png")).transfer(null));
        // Same bytes, same MD5: the copy is kept and its modification time is unchanged.
        assertEquals(1_000_000_000L, copy.lastModified());
        byte[] changed = CloudFlow.bytes(5000, 2);
        // Same size but different bytes, so the MD5 differs and the copy is replaced.
        assertTrue(BaseTransfer.create(context, config(), CloudFlow.job("p1", changed, "image/png")).transfer(null));
        assertArrayEquals(changed, Files.readAllBytes(copy.toPath()));

        // The link is a file on this device, which is not downloaded again for a thumbnail.
        assertFalse(BaseTransfer.create(context, config(), job).downloadThumbnail(new File(context.getCacheDir(), "t")));
    }

    @Test
    public void cancellingTheCopyLeavesItShortAndTheAnswerPending() throws Exception {
        CloudFlow.Listener cancelling = new CloudFlow.Listener();
        CollectFileInfo job = CloudFlow.job("p2", CloudFlow.bytes(50_000, 3), "image/png");
        cancelling.cancels = BaseTransfer.create(context, config(), job);
        assertFalse(cancelling.cancels.transfer(cancelling));
        assertEquals(ImageTransferListener.TransferStatus.PENDING, cancelling.lastStatus());
        // The listener cancels at the first partial progress, so fewer than all 50,000 bytes reach
        // the copy.
        assertTrue(new File(pictures, "receipt.png").length() < 50_000);
        assertNull(job.getLink());
    }
}
