/*
 * Static helpers around the Dropbox Sync SDK. They create the account manager and file system on
 * first use and share them, cache open file handles keyed by path and thumbnail size, fetch share
 * links, and fill in empty link attributes in stored scan answers. The static fields are shared by
 * every caller in the process. File naming and media-type helpers sit alongside these.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DropboxUtils {
    /**
     * Open handles keyed by pathKey(); opening the same key again closes the cached handle first.
     */
    private static final HashMap<String, DbxFile> openFiles = new HashMap();
    /**
     * Bound to the two LIKE placeholders, so a row must contain both fragments, in any positions.
     */
    private static final String[] linkPatterns = new String[]{"%<dropbox%", "%link=%"};
    /**
     * One ContentValues is reused for every update; only "answers" is put, and it is overwritten
     * for each row.
     */
    private static final ContentValues pendingValues = new ContentValues();
    private static DbxAccountManager accountManager;
    private static DbxFileSystem fileSystem;

    public static void closeAll() {
        // The keys are copied first because closeFileByKey() removes entries, and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        for (String path : (String[]) openFiles.keySet().toArray(new String[0])) {
            closeFileByKey(path);
        }
    }

    public static void closeFile(DbxPath path) {
        // Closes only the full-file handle; thumbnail handles for the same path have different
        // keys and stay open.
        closeFileByKey(pathKey(path, null));
    }

    private static void closeFileByKey(String key) {
        DbxFile file = (DbxFile) openFiles.get(key);
        if (file != null) {
            file.close();
            openFiles.remove(key);
        }
    }

    /**
     * Returns how many matching rows are still not settled. The count starts at the row total and
     * drops for each row whose links end up non-empty and whose files are all SYNCED. E.g. with 3
     * rows, one repaired and synced, one still empty and one unsynced, the result is 2.
     */
    public static int fixEmptyLinks(Context context, SQLiteDatabase db) {
        int totalEmpty = -1;
        Cursor answerLines = null;
        int remainingEmpty = -1;
        try {
            answerLines = db.rawQuery("SELECT answers, timestamp FROM scanData WHERE answers LIKE ? AND answers LIKE ?", linkPatterns);
            remainingEmpty = answerLines.getCount();
            while (answerLines.moveToNext()) {
                String raw = answerLines.getString(0);
                String timestamp = answerLines.getString(1);
                // Rows without an empty link skip the repair and go straight to the sync check.
                if (hasEmptyLink(raw)) {
                    raw = fixLinksInHtml(context, raw);
                    // A row that still has an empty link after the fetch is neither saved nor
                    // removed from the count.
                    if (hasEmptyLink(raw)) {
                        continue;
                    }
                    pendingValues.put("answers", raw);
                    // Rows are matched by timestamp; when no row is updated the exception ends the
                    // whole loop in the catch block.
                    if (db.update("scanData", pendingValues, "timestamp=?", new String[]{timestamp}) == 0) {
                        throw new Exception(context.getString(R.string.crcfile_failed_to_save));
                    } else if (!allSynced(context, raw)) {
                        continue;
                    }
                } else if (!allSynced(context, raw)) {
                    continue;
                }
                remainingEmpty--;
            }
            answerLines.close();
        } catch (Exception ex) {
            Log.e("readr", "Trouble fetching empty Dropbox links.", ex);
            // On failure the count reached so far is returned, or -1 when it was zero
            if (remainingEmpty != 0) {
                totalEmpty = remainingEmpty;
            }
            if (answerLines != null) {
                answerLines.close();
            }
            remainingEmpty = totalEmpty;
        }
        return remainingEmpty;
    }

    /**
     * Gives the path string alone for full files, or the path followed by ".dbxsize" and the size
     * for thumbnails, so the two never share a cache slot.
     */
    public static String pathKey(DbxPath path, DbxFileSystem.ThumbSize size) {
        return path + (size == null ? "" : ".dbxsize" + size);
    }

    /**
     * Fills in each answer that parses as a Dropbox link without a URL. If any single fetch fails,
     * the original html is returned and all earlier fills are discarded; answers that don't parse,
     * or already have a link, are kept as they are.
     */
    public static String fixLinksInHtml(Context context, String html) {
        LinkedHashMap<String, String> parts = QaFormBuilder.parseAnswersWithPrefix(html, false);
        Map.Entry<String, String>[] arr$ = (Map.Entry[]) parts.entrySet().toArray(new Map.Entry[0]);
        int len$ = arr$.length;
        for (int i$ = 0; i$ < len$; i$++) {
            Map.Entry<String, String> part = arr$[i$];
            DropboxLink link = new DropboxLink();
            if (link.parseLink(part.getValue().toString())) {
                if (!link.hasLink()) {
                    if (ensureLink(context, link, true)) {
                        parts.put(part.getKey().toString(), link.toString());
                    } else {
                        return html;
                    }
                } else {
                    continue;
                }
            }
        }
        return QaFormBuilder.serializeAnswers(parts);
    }

    public static String fetchShareUrl(Context context, DbxPath path) {
        String url = null;
        try {
            if (getFileSystem(context) != null) {
                URL shareLink = getFileSystem(context).fetchShareLink(path, false);
                if (shareLink != null) {
                    url = shareLink.toExternalForm().replace("www.dropbox.com", "dl.dropboxusercontent.com");
                }
            }
        } catch (DbxException e) {
        }
        return url;
    }

    /**
     * "~" stands in for the app id when there is no active service, and for the user id when there
     * is no session.
     */
    public static String buildFileName(String extension, String sbm) {
        String appId;
        String userId = "~";
        if (MainActivities.currentInstance == null || MainActivities.currentInstance.activeService == null) {
            appId = "~";
        } else {
            appId = MainActivities.currentInstance.activeService.id;
        }
        if (!(TorvoVia.session == null || TorvoVia.session.currentSession == null)) {
            userId = TorvoVia.session.currentSession.userId;
        }
        return formatFileName(extension, appId, sbm, userId);
    }

    public static String formatFileName(String extension, String siteId, String sbm, String userId) {
        // E.g. extension "jpg", site "12", sbm "7", user "u3" gives "s12q7uu3_" plus the current
        // milliseconds plus ".jpg". Locale.ENGLISH keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "s%sq%su%s_%d.%s", new Object[]{siteId, sbm, userId, Long.valueOf(System.currentTimeMillis()), extension});
    }

    static DbxAccountManager getAccountManager(Context context) {
        // A failed creation leaves the field null, so the next call tries again.
        if (accountManager == null) {
            try {
                accountManager = DbxAccountManager.getInstance(context.getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            } catch (Exception e) {
                Log.e("readr", "Failed to Dropbox getAccountManager", e);
            }
        }
        return accountManager;
    }

    static DbxFileSystem getFileSystem(Context context) {
        // A file system that has been shut down is dropped, so that a new one is created for the
        // linked account.
        if (fileSystem != null && fileSystem.isShutDown()) {
            fileSystem = null;
        }
        if (fileSystem == null && getAccountManager(context) != null) {
            DbxAccount account = accountManager.getLinkedAccount();
            if (account != null) {
                try {
                    fileSystem = DbxFileSystem.forAccount(account);
                } catch (DbxException.Unauthorized e) {
                    Log.e("readr", "Failed to get a Dropbox filesystem.", e);
                }
            }
        }
        // Null when there is no account manager, no linked account, or the account is
        // unauthorised.
        return fileSystem;
    }

    /**
     * E.g. "clip.mp4" maps to video/mp4 and gives "video", while a name with no image or video
     * MIME type gives null.
     */
    public static String mediaTypeOf(String fileName) {
        if (fileName != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
            if (mimeType != null && mimeType.startsWith("image")) {
                return "image";
            }
            if (mimeType != null && mimeType.startsWith("video")) {
                return "video";
            }
        }
        return null;
    }

    public static String getAccountName(Context context) {
        if (getAccountManager(context) == null || !getAccountManager(context).hasLinkedAccount()) {
            return null;
        }
        // getLinkedAccount() is non-null here because hasLinkedAccount() was checked above.
        DbxAccountInfo accountInfo = getAccountManager(context).getLinkedAccount().getAccountInfo();
        if (accountInfo != null) {
            return accountInfo.userName;
        }
        return null;
    }

    public static boolean hasDropboxLink(String s) {
        return s != null && s.contains("<dropbox") && s.contains("link=");
    }

    public static boolean hasEmptyLink(String s) {
        // The two substrings need not belong to the same tag; any literal link="" anywhere counts
        // as empty.
        return s != null && s.contains("<dropbox") && s.contains("link=\"\"");
    }

    /**
     * Fetches only when asked to and no link is set; a failed fetch leaves the link unchanged, and
     * the result says whether a link is present afterwards.
     */
    public static boolean ensureLink(Context context, DropboxLink link, boolean fetch) {
        if (fetch && !link.hasLink()) {
            String url = fetchShareUrl(context, new DbxPath("" + link.filePath));
            if (url != null) {
                link.link = url;
            }
        }
        return link.hasLink();
    }

    public static boolean isDropboxLinked(Context context) {
        return getAccountManager(context) != null && getAccountManager(context).hasLinkedAccount();
    }

    public static boolean isCurrentFile(DbxPath path) {
        // True only when the path string contains the current session's user id anywhere; any null
        // along the way gives false.
        return (path == null || path.toString() == null || TorvoVia.session == null || TorvoVia.session.currentSession == null || TorvoVia.session.currentSession.userId == null || path.toString().indexOf(TorvoVia.session.currentSession.userId) == -1) ? false : true;
    }

    /**
     * Stops at the first answer value that DropboxLink.isReady does not report as SYNCED; text
     * with no answers gives true.
     */
    public static boolean allSynced(Context context, String answers) {
        Map.Entry<String, String>[] arr$ = (Map.Entry[]) QaFormBuilder.parseAnswersWithPrefix(answers, false).entrySet().toArray(new Map.Entry[0]);
        int len$ = arr$.length;
        for (int i$ = 0; i$ < len$; i$++) {
            if (!DropboxLink.isReady(arr$[i$].getValue().toString(), DropboxLink.SyncState.SYNCED, context)) {
                return false;
            }
        }
        return true;
    }

    public static DbxFile openFile(Context srcContext, DbxPath path) {
        return openFileInternal(srcContext, path, null);
    }

    /**
     * Always opens a fresh handle, closing any cached one first. A thumbnail is opened as JPG, an
     * existing file is opened, and a missing path is created. The new handle is cached, and
     * update() runs on every handle returned; a failure there is logged and the handle is still
     * returned.
     */
    private static DbxFile openFileInternal(Context srcContext, DbxPath path, DbxFileSystem.ThumbSize size) {
        DbxFile file = null;
        if (path != null) {
            String key = pathKey(path, size);
            file = (DbxFile) openFiles.get(key);
            // A cached handle is closed and the file is opened again
            if (file != null) {
                closeFileByKey(key);
                file = null;
            }
            if (file == null && getFileSystem(srcContext) != null) {
                try {
                    if (size != null) {
                        file = getFileSystem(srcContext).openThumbnail(path, size, DbxFileSystem.ThumbFormat.JPG);
                    } else if (getFileSystem(srcContext).exists(path)) {
                        file = getFileSystem(srcContext).open(path);
                    } else {
                        file = getFileSystem(srcContext).create(path);
                    }
                    if (file != null) {
                        openFiles.put(key, file);
                        file.getNewerStatus();
                    }
                } catch (Exception ex) {
                    Log.e("readr", "Failed to open Dropbox file.", ex);
                }
            }
        }
        if (file != null) {
            try {
                file.update();
            } catch (DbxException ex2) {
                Log.e("readr", "Failed to update Dropbox file: " + file, ex2);
            }
        }
        return file;
    }

    public static DbxFile openThumbnailFile(Context srcContext, DbxPath path, DbxFileSystem.ThumbSize size) {
        return openFileInternal(srcContext, path, size);
    }

    public static boolean openDropboxActivity(Activity activity) {
        if (isDropboxLinked(activity)) {
            return false;
        }
        // Returns whether the activity was started, which happens only while no account is linked.
        activity.startActivity(new Intent(activity, CRDropboxActivity.class));
        return true;
    }
}
