/*
 * Holds one file reference (share link, media type, file path and account name) and converts it to
 * and from a single <dropbox .../> XML element. parseLink fills the fields from such text, and
 * updateFrom fills them from a synced file through DropboxUtils. toString writes them back as
 * encoded attributes. isReady combines parsing with the caller's required sync state to decide
 * whether a stored node can be used yet.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxPath;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DropboxLink {
    /**
     * Levels for isReady. LOADED needs only a node that is not the loading marker, LINKED also
     * needs a share link, and SYNCED also needs the file to have no pending sync operation.
     */
    enum SyncState {LOADED, LINKED, SYNCED}

    String link;
    String type;
    String filePath;
    String user;

    public DropboxLink()
    {
        clear();
    }

    public DropboxLink(String dropboxNode)
    {
        parseLink(dropboxNode);
    }

    public static boolean isReady(String dropboxNode, SyncState state, Context context)
    {
        // An empty node has nothing to wait for, so it counts as ready at every level.
        if (dropboxNode == null || dropboxNode.trim().length() <= 0)
            return true;
        // This fixed marker text is never ready, whatever state is asked for.
        if (dropboxNode.equals("kj4b5k34_CRDropboxAnswer.LOADING_8956nbir"))
            return false;
        if (state == SyncState.LOADED)
            return true;

        DropboxLink dbLink = new DropboxLink();
        // Text that does not parse counts as ready, like empty text. A parsed element without a
        // link is not ready even for LINKED.
        if (dbLink.parseLink(dropboxNode)) {
            if (dbLink.hasLink()) {
                if (state == SyncState.SYNCED)
                    return dbLink.isSynced(context);
                else
                    return true;
            } else
                return false;
        } else
            return true;   // note: empty or not parseable
    }

    private boolean hasFileAndType()
    {
        return filePath != null && filePath.trim().length() > 0 && type != null && type.trim().length() > 0;
    }

    public void clear() {
        user = null;
        filePath = null;
        type = null;
        link = null;
    }

    public boolean hasLink()
    {
        return link != null && link.trim().length() > 0;
    }

    public boolean isImageFile() {
        return "image".equals(DropboxUtils.mediaTypeOf(filePath));
    }

    public boolean isSynced(Context context) {
        if (hasLink()) {
            try {
                final DbxFile file = DropboxUtils.openFile(context, new DbxPath("" + filePath));
                if (file != null) {
                    final DbxFileStatus status = file.getSyncStatus();
                    // Only a status with no pending operation counts as synced. A null file, a
                    // null status or any exception gives false.
                    if (status != null && status.pending == DbxFileStatus.PendingOperation.NONE)
                        return true;
                }
            } catch (final Exception e) {
                Log.e("readr", "isSync trouble", e);
            }
        }
        return false;
    }

    /**
     * The current event is checked before advancing, so the first tag is seen. The method returns
     * at the first dropbox element, and attributes it lacks become null. It returns false when no
     * such element exists or parsing fails, and the fields then keep their earlier values.
     */
    public boolean parseLink(String dropboxNode) {
        try {
            XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlParser.setInput(new StringReader(dropboxNode));
            int eventType = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xmlParser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("dropbox".equals(xmlParser.getName())) {
                        // The fields are reset so that attributes missing from this element do not
                        // keep values from an earlier parse.
                        user = null;
                        filePath = null;
                        type = null;
                        link = null;
                        link = xmlParser.getAttributeValue(xmlParser.getNamespace(), "link");
                        type = xmlParser.getAttributeValue(xmlParser.getNamespace(), "type");
                        filePath = xmlParser.getAttributeValue(xmlParser.getNamespace(), "file");
                        user = xmlParser.getAttributeValue(xmlParser.getNamespace(), "user");

                        return true;
                    }
                }
                xmlParser.next();
            }
        } catch (final Exception e) {
            // ignore and just return false
        }
        return false;
    }

    public void updateFrom(Context context, DbxFile dbxFile, boolean fetchLink) {
        if (dbxFile != null) {
            boolean doLink = DropboxUtils.isDropboxLinked(context);
            boolean equalPath = dbxFile.getPath().toString().equals(filePath);
            // A different file clears the old link and user, so a reference never mixes two files.
            if (!equalPath) {
                clear();
                filePath = dbxFile.getPath().toString();
            }
            // A link is fetched only when the account is linked, the caller asks for one, and the
            // link is missing or the file changed. Calling again for the same file keeps the
            // stored link.
            if (doLink && fetchLink && (!hasLink() || !equalPath)) {
                link = DropboxUtils.fetchShareUrl(context, dbxFile.getPath());
            }
            if (doLink) {
                user = DropboxUtils.getAccountName(context);
            }
            // The type is recomputed from the path on every call, even when nothing else changed.
            type = DropboxUtils.mediaTypeOf(dbxFile.getPath().toString());
        } else {
            clear();
        }
    }

    @Override
    public String toString() {
        // Returns an empty string unless both file and type are non-blank. Values are encoded so
        // parseLink can read them back. A missing link or user is written as an empty attribute,
        // which hasLink then treats as no link.
        if (hasFileAndType())
            return String.format("<dropbox link=\"%s\" type=\"%s\" file=\"%s\" user=\"%s\" />",
                    link != null ? TextUtils.htmlEncode(link) : "",
                    type != null ? TextUtils.htmlEncode(type) : "",
                    filePath != null ? TextUtils.htmlEncode(filePath) : "",
                    user != null ? TextUtils.htmlEncode(user) : "");
        else
            return "";
    }
}
