/*
 * Copies files attached to form answers into app storage, and tracks each file's transfer state
 * through the answer strings. An answer value containing crc_file_id parses into a
 * CollectFileInfo. Values carrying the transfer-status marker are counted, and each is handed to a
 * TransferTask until it is complete. Picked images go through compressImageToFile: settings come
 * from a schema, calculateSampleSize and decodeSampledBitmap decode a downsampled or full Bitmap,
 * and the result is rotated and recompressed, with a plain byte copy as the fallback. Stored files
 * live in a crcfiles folder and are named by createFileName; getRecordForFile parses the question
 * id back out of that name.
 */
package com.velsavan.app.texasjasmine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods for querying offline database or CollectFileInfo structures.
 * Also handles iterating the file system for files transferred by CRCloud
 */
public class OfflineDbQuery {

    /**
     * Bind arguments for the LIKE query in countAnswersCloudReady. The marker is wrapped in double
     * quotes, so a row matches only when the marker appears as a quoted JSON string.
     */
    private static final String[] scanAnswersLikePattern = new String[]{
            "%\"__crc_file_transfer_status__\"%"
    };

    /**
     * Plain substring test with no quotes, so it is looser than the SQL pattern above; null gives
     * false.
     */
    static boolean isTransferStatus(String aString) {
        return ((aString != null) && (aString.contains("__crc_file_transfer_status__")));
    }

    /**
     * The cheap substring check avoids building a CollectFileInfo for most answers. A parse
     * exception or a missing file id both yield null rather than throwing.
     */
    static CollectFileInfo parseFileInfo(String aString) {
        if ((aString != null) && (aString.contains("crc_file_id"))) {
            try {
                CollectFileInfo first = new CollectFileInfo(aString);
                if (first.getCrcFileId() != null) {
                    return first;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Keeps the map's iteration order and drops every value that does not parse as file info; with
     * no matches it returns an empty array, not null.
     */
    static CollectFileInfo[] parseFileInfos(LinkedHashMap<String, String> answers) {
        LinkedList<CollectFileInfo> result = new LinkedList<>();
        Map.Entry[] pairs = answers.entrySet().toArray(new Map.Entry[0]);
        for (Map.Entry element : pairs) {
            CollectFileInfo anInfo = parseFileInfo(element.getValue().toString());
            if (anInfo != null) result.add(anInfo);
        }
        return result.toArray(new CollectFileInfo[result.size()]);
    }

    /**
     * Returns an empty array without parsing when the JSON is null or cannot hold any file id.
     */
    static CollectFileInfo[] extractFileInfos(String answersJson) {
        if ((answersJson == null) || (!answersJson.contains("crc_file_id"))) {
            return new CollectFileInfo[0];
        }
        LinkedHashMap<String, String> answers = QaFormBuilder.parseAnswersWithPrefix(answersJson, false);
        return parseFileInfos(answers);
    }

    /**
     * Treats the Uri's path as a plain file path, so only file-style Uris work. The file is
     * overwritten, and the result is whatever compress reports, or false on an IOException.
     */
    static boolean saveBitmapToUri(Bitmap aBitmap, Uri toPath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(toPath.getPath(), false);
            return aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException error) {
            Log.e("readr", "Trouble saving Bitmap to Uri", error);
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * Resolves the file under the cache-directory crcfiles folder, named by the info's file id;
     * null when the folder cannot be created.
     */
    static File getCrcFile(Context context, CollectFileInfo info) {
        if ((context == null) || (info == null)) return null;
        File crcDir = getCacheCrcDir(context);
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        if (crcDir.mkdirs() || crcDir.isDirectory()) {
            return new File(crcDir, info.getCrcFileId());
        }
        return null;
    }

    /**
     * Streams the Uri's bytes into outputFile in 1 KB chunks, replacing any existing content.
     */
    static File copyUriToFile(Context context, Uri inputUri, File outputFile) {
        if (inputUri == null) {
            return null;
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream((context.getContentResolver().openInputStream(inputUri)));
            out = new BufferedOutputStream(new FileOutputStream(outputFile, false));

            byte[] buffer = new byte[1024];
            int len1;
            while ((len1 = in.read(buffer)) > 0) {
                out.write(buffer, 0, len1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or copying makes the method return null, even if a partial
            // file was written.
            outputFile = null;
        }
        finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null outputFile passed in also ends here as null, because opening the stream throws
        // first.
        return (outputFile != null && outputFile.exists() ? outputFile : null);
    }

    /**
     * Writes the image to the files-directory crcfiles folder under outputFileName. It re-encodes
     * only when a resize, a quality below 100, or a rotation is requested. Otherwise, or when
     * re-encoding fails, the original bytes are copied.
     */
    static File compressImageToFile(Context context,
                                    Uri inputUri,
                                    String outputFileName,
                                    JSONObject schemaJson,
                                    String mimeType) {
        if (inputUri == null) {
            return null;
        }
        // A schema that does not parse leaves the defaults: no resize and quality 100.
        AdapterSettings possibleSettings = null;
        try {
            possibleSettings = new AdapterSettings(schemaJson);
        } catch (JSONException ignored) {
        }
        float imageRotation = FileChooserActivity.getImageRotation(context, inputUri);
        boolean scaled = false;
        Bitmap bitmap = null;
        BufferedOutputStream out = null;
        int quality = 100;
        int resize = 0;
        if (possibleSettings != null) {
            resize = possibleSettings.getImageResize();
            quality = possibleSettings.getCompressQuality();
        }
        // With none of these three conditions, decoding would only lose data, so the image goes
        // straight to the byte copy.
        if ((resize > 0) || (quality < 100) || (imageRotation > 0)) {
            File outputFile = getCrcFileByName(context, outputFileName);
            try {
                //Only resize if necessary or if need to change orientation.
                if (resize > 0) {
                    // forceScale makes this return null when the image's shorter side is already
                    // no larger than resize, leaving the decision to the next step.
                    bitmap = loadScaledBitmap(context, inputUri, resize, true);
                }
                // An image too small to resize is still decoded at full size when it must be
                // rotated or recompressed; otherwise bitmap stays null and the file is copied.
                if (bitmap == null && ((quality < 100) || (imageRotation > 0))) {
                    bitmap = loadFullBitmap(context, inputUri);
                }
                if (bitmap != null) {
                    // Any type not naming png is written as JPEG. Android ignores the quality
                    // value for PNG.
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    if ((mimeType != null) && (mimeType.toLowerCase().contains("png"))) {
                        format = Bitmap.CompressFormat.PNG;
                    }
                    //Assume a target orientation is imageRotation greater than zero, otherwise assume up
                    if (imageRotation > 0)
                        bitmap = rotateBitmap(bitmap, imageRotation, true);
                    out = new BufferedOutputStream(new FileOutputStream(outputFile, false));
                    scaled = bitmap.compress(format, quality, out);
                }
            } catch (Exception e) {
                Log.e("readr", "Trouble resizing image.", e);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (out != null) try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // scaled is true only when compress succeeded; a false result or an exception falls
            // through to the copy below, which overwrites the same file name.
            if (scaled) return (outputFile.exists() ? outputFile : null);
        }
        //Just copy file to CRCR storage if we didn't scale or create the file. (Or if we failed)
        return copyUriToFile(context, inputUri, getCrcFileByName(context, outputFileName));
    }

    /**
     * Same as getCrcFile, but under the persistent files directory and with a caller-chosen name;
     * null context or name gives null.
     */
    static File getCrcFileByName(Context context, String fileName) {
        if ((context == null) || (fileName == null)) return null;
        File crcDir = getFilesCrcDir(context);
        if (crcDir.mkdirs() || crcDir.isDirectory()) {
            return new File(crcDir, fileName);
        }
        return null;
    }

    /**
     * Needs an active service on the current MainActivities instance to look the question up;
     * without one it returns null.
     */
    static Question getRecordForFile(CollectFileInfo info) {
        if ((info == null) || (MainActivities.currentInstance == null) || (MainActivities.currentInstance.activeService == null))
            return null;
        String fileId = info.getCrcFileId();
        //The question id sits between the 'q' and the following 'u' of the file name
        String decoderId = null;
        // A null id gives start 0, and so does a 'q' at index 0; both fail the check below and
        // return null.
        int start = (fileId != null ? fileId.indexOf('q') : 0);
        if (start > 0) {
            int end = fileId.indexOf('u', start);
            if (end > 0) {
                // For "s12q34u56d78t900", 'q' is at 3 and the next 'u' at 6, so the id is "34".
                decoderId = fileId.substring(start + 1, end);
            }
        }
        if (decoderId == null)
            return null;
        return MainActivities.currentInstance.activeService.getQuestion(decoderId);
    }

    /**
     * Each part falls back to "_" when there is no active service or no session. For example, with
     * neither, decoderId "34" becomes "s_q34u_d_t" followed by the current millis.
     */
    static String createFileName(String decoderId) {
        String serviceId = "_";
        if (MainActivities.currentInstance != null && MainActivities.currentInstance.activeService != null) {
            serviceId = MainActivities.currentInstance.activeService.id;
        }
        String userId = "_";
        String deviceId = "_";
        UserSession userSession = null;
        if (TorvoVia.session != null && TorvoVia.session.currentSession != null)
            userSession = TorvoVia.session.currentSession;
        if (userSession != null) {
            userId = userSession.userId;
            deviceId = userSession.deviceId;
        }
        return formatFileName(serviceId, decoderId, userId, deviceId);
    }

    /**
     * The s, q, u, d and t letters mark the segments that getRecordForFile and listCrcFiles search
     * for. Locale.ENGLISH keeps the millis in ASCII digits.
     */
    private static String formatFileName(String serviceId, String questionId, String userId, String deviceId) {
        return String.format(Locale.ENGLISH, "s%sq%su%sd%st%d",
                serviceId, questionId, userId, deviceId, System.currentTimeMillis());
    }

    /**
     * With Integer.MAX_VALUE, calculateSampleSize returns 1, and decodeSampledBitmap resets the
     * target to the longer side, so no scaling happens.
     */
    private static Bitmap loadFullBitmap(Context context, Uri uri) {
        return loadScaledBitmap(context, uri, Integer.MAX_VALUE, false);
    }

    /**
     * Reads only the header, so the stream is used up and must be reopened before a real decode.
     * The sample size doubles each time the halved shorter side stays above minSampleSize. For
     * 4000x3000 and 1000, it stops at 2, giving 2000x1500. When lessThanMin is set, the last
     * halving also counts, giving 4 (1000x750), so a result of 1 then means the shorter side is
     * not above minSampleSize.
     */
    private static int calculateSampleSize(int minSampleSize, boolean lessThanMin, InputStream instream) {
        // Decode dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(instream, null, options);
        int w = options.outWidth;
        int h = options.outHeight;

        // Find the correct scale value. It should be the power of 2.
        int sampleSize = 1;
        while (Math.min(w, h) > minSampleSize) {
            w /= 2;
            h /= 2;
            if (lessThanMin || Math.min(w, h) > minSampleSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * After sampling, the longer side is scaled to exactly minLength, even upward. For example,
     * 2000x1500 with 1000 becomes 1000x750, and 800x600 becomes 1000x750. Scaling is skipped when
     * either side already equals minLength.
     */
    private static Bitmap decodeSampledBitmap(int sampleSize, int minLength, InputStream instream, boolean bigDim) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bm = BitmapFactory.decodeStream(instream, null, options);
        int w = bm.getWidth();
        int h = bm.getHeight();
        // A non-positive or MAX_VALUE target means keep the decoded size, since a side then equals
        // minLength.
        if (minLength == Integer.MAX_VALUE || minLength <= 0)  minLength = Math.max(w, h);
        if ((w != minLength) && (h != minLength) && ((bigDim) || (Math.max(w, h)) >= minLength)) {
            float scale = (float) minLength / Math.max(w, h);
            Bitmap result = Bitmap.createScaledBitmap(bm, (int) (w * scale), (int) (h * scale), true);
            bm.recycle();
            bm = result;
        }
        return bm;
    }

    /**
     * Without forceScale it never returns null for being too small; small images are scaled up to
     * minLength.
     */
    private static Bitmap loadBitmap(Context context, Uri imageUri, int minLength) {
        return loadScaledBitmap(context, imageUri, minLength, false);
    }

    /**
     * Opens the Uri up to three times because each header read or decode consumes the stream. Any
     * failure is logged and yields null, as does the too-small case below.
     */
    private static Bitmap loadScaledBitmap(Context context, Uri imageUri, int minLength, boolean forceScale) {
        InputStream instream = null;
        Bitmap bm = null;
        try {
            instream = context.getContentResolver().openInputStream(imageUri);
            //First decode with inJustDecodeBounds=true to check dimensions
            int sampleSize = calculateSampleSize(minLength, false, instream);
            // The first pass keeps the shorter side above minLength, so decodeSampledBitmap can
            // then scale down to the exact size.
            if (instream != null) instream.close();
            // A sample size of 1 means the shorter side is at most twice minLength (1800x1500 with
            // 1000 gives 1). Only when the shorter side is not above minLength does the caller fall
            // back to a full load or a plain copy.
            if (forceScale && sampleSize == 1) {
                instream = context.getContentResolver().openInputStream(imageUri);
                int boundsSample = calculateSampleSize(minLength, true, instream);
                if (instream != null) instream.close();
                if (boundsSample == 1) {
                    //Image is already smaller than minLength
                    return null;
                }
            }

            // The sample size from the first pass is used here, not boundsSample, so the decode
            // stays larger than the target before exact scaling.
            instream = context.getContentResolver().openInputStream(imageUri);
            bm = decodeSampledBitmap(sampleSize, minLength, instream, true);
            if (instream != null) instream.close();
        } catch (Exception e) {
            if (instream != null) try {
                instream.close();
            } catch (Exception ie) {
                ie.printStackTrace();
            }
            Log.e("readr", "Failed to get scaled bitmap from URI.", e);
        }
        return bm;
    }

    /**
     * createBitmap may return the source itself, so the source is recycled only when it differs
     * from the result.
     */
    private static Bitmap rotateBitmap(Bitmap source, float rotation, boolean recycleOriginal) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (recycleOriginal && source != result) {
            source.recycle();
        }
        return result;
    }

    /**
     * Image types are scaled so the longer side equals minLength. Video thumbnails read the Uri's
     * path directly, so they need a file-style Uri.
     */
    static Bitmap getThumbnail(Context context, int minLength, Uri aURI, String mimeType) {
        Bitmap bm = null;
        if (mimeType != null && mimeType.contains("image")) {
            bm = OfflineDbQuery.loadBitmap(context, aURI, minLength);
        } else if (mimeType != null && mimeType.contains("video")) {
            bm = ThumbnailUtils.createVideoThumbnail(aURI.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }
        // When no preview could be built, the placeholder shows whether the file at the Uri's path
        // exists.
        if (bm == null) {
            File file = (aURI != null) ? new File(aURI.getPath()) : null;
            bm = BitmapFactory.decodeResource(context.getResources(),
                    (file == null || !file.exists() ? R.drawable.generic_file_missing : R.drawable.generic_file));
        }
        return bm;
    }

    /**
     * Counts the bytes free to the app on the volume holding the files directory.
     */
    static long getAvailableBytes(Context context) {
        File path = context.getFilesDir();
        StatFs stats = new StatFs(path.getAbsolutePath());
        return stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
    }

    /**
     * Content Uris ask the resolver; other Uris use the extension from the URL string, lowercased
     * for the lookup. A null result may remain when nothing matches.
     */
    static String getMimeType(Context context, Uri aContentUri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(aContentUri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(aContentUri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(aContentUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            if (mimeType == null) {
                mimeType = getImageMimeType(aContentUri.getPath());
            }
        }
        return mimeType;
    }

    /**
     * outMimeType is filled only when the file at path decodes as an image, so other files give
     * null.
     */
    private static String getImageMimeType(String path) {
        // Get the bounds, no need to load the bitmap itself
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    static File getCacheCrcDir(Context context) {
        return new File(context.getCacheDir(), "crcfiles");
    }

    static File getFilesCrcDir(Context context) {
        return new File(context.getFilesDir(), "crcfiles");
    }

    /**
     * Null parts match everything. Otherwise the "u…d" and "s…q" segments from formatFileName are
     * matched against the whole path. A missing folder gives an empty array.
     */
    static File[] listCrcFiles(Context context, final String uploadPart, final String scanPart) {
        File crcDirectory = getFilesCrcDir(context);
        if (crcDirectory.exists() && crcDirectory.isDirectory()) {
            return crcDirectory.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File aFile) {
                            String aPath = aFile.getPath();
                            return ((uploadPart == null) || aPath.contains("u" + uploadPart + "d"))
                                    && ((scanPart == null) || aPath.contains("s" + scanPart + "q"));
                        }
                    });
        }
        return new File[0];
    }

    /**
     * Empty or null input counts as complete, and the locked marker counts as incomplete.
     * statusOnly checks whether the status is unset; otherwise it checks whether a file id is
     * present.
     */
    static boolean isTransferComplete(String aJsonString, boolean statusOnly) {
        if (aJsonString == null || aJsonString.trim().length() <= 0) {
            return true;
        }
        if ("__crc_file_transfer_locked__".equalsIgnoreCase(aJsonString)) return false;
        CollectFileInfo first = null;
        try {
            first = new CollectFileInfo(aJsonString);
            return statusOnly ? first.isStatusUnset() : first.hasCrcFileId();
        } catch (Exception responseError) {
            responseError.printStackTrace();
            // If the constructor itself throws, first is still null and the input counts as
            // complete. An exception after parsing counts as incomplete.
            return (first == null);
        }
    }

    static boolean isCrcFile(String aString) {
        return parseFileInfo(aString) != null;
    }

    static int countAnswersForCloud(final SQLiteDatabase db, Context context) {
        return countAnswersCloudReady(db, null, context);
    }

    /**
     * Starts from the number of rows whose answers hold the quoted marker, then subtracts every
     * row for which processing returns 0. The result is what remains, or -1 when the query fails.
     */
    static int countAnswersCloudReady(final SQLiteDatabase db, ImageTransferListener scanInfo, Context context) {
        int resultCount = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT answers, timestamp, tid FROM scanData WHERE answers LIKE ?", scanAnswersLikePattern);
            resultCount = cursor.getCount();
            // The anonymous subclass makes the processor use the caller's open database instead of
            // obtaining its own.
            ScanProcessor processor = new ScanProcessor(new ContentValues(), context, false) {
                @Override
                SQLiteDatabase getDatabase() {
                    return db;
                }
            };
            processor.scanInfo = scanInfo;
            while (cursor.moveToNext()) {
                // Clearing the values stops columns from the previous row from carrying into this
                // one.
                processor.values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, processor.values);
                int returned = processor.process();
                if (returned == 0) --resultCount;
            }
            cursor.close();
        } catch (Exception error) {
            Log.e("readr", "Trouble making answers cloud ready.", error);
            // A failure after every row was subtracted still reports -1, so 0 is returned only
            // after a clean run.
            if (resultCount == 0) resultCount = -1;
            if (cursor != null) cursor.close();
        }
        return resultCount;
    }

    static int countPendingFiles(LinkedHashMap<String, String> answers, Context context) {
        return countPendingFilesIn(answers, null, context);
    }

    /**
     * Counts answers that carry the status marker and are still pending, transferring each one as
     * it goes. Entries whose status ends up unset are written back into the caller's map.
     */
    static int countPendingFilesIn(LinkedHashMap<String, String> answers, ImageTransferListener progressListener, Context context) {
        LinkedHashMap<String, String> pendingFiles = answers;
        int foundFiles = 0;
        // The loop walks an array snapshot of the entries, so the put below does not touch the
        // iteration.
        Map.Entry[] pairs = pendingFiles.entrySet().toArray(new Map.Entry[0]);
        for (Map.Entry element : pairs) {
            String aKey = element.getKey().toString();
            String aValue = element.getValue().toString();
            if (OfflineDbQuery.isTransferStatus(aValue)) {
                ++foundFiles;
                // The true flag tests only the status, not the file id.
                if (!OfflineDbQuery.isTransferComplete(aValue, true)) {
                    CollectFileInfo info = null;
                    try {
                        info = new CollectFileInfo(aValue);
                        Question question = QaFormBuilder.findQuestionByKey(aKey);
                        TransferTask transfer = BaseTransfer.create(context, question.decoderJson, info);
                        transfer.transfer(progressListener);
                        // An unset status after transfer means the file is done. Its updated info
                        // replaces the answer, and it is no longer counted.
                        if (info.isStatusUnset()) {
                            pendingFiles.put(aKey, info.toString());
                            //No record of transfer, anymore
                            --foundFiles;
                        }
                    } catch (Exception error) {
                        // A failure after the info parsed, such as a missing question, leaves the
                        // file counted as pending.
                        Log.e("readr", "File collect error.", error);
                        //No record of transfer, anymore
                        if (info == null) --foundFiles;
                    }
                } else {
                    //Already transferred.
                    --foundFiles;
                }
            }
        }
        return foundFiles;
    }
}
