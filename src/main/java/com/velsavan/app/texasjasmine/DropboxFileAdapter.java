package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list passed in is the adapter's backing list, and setItems changes it in place.
 */
public class DropboxFileAdapter<T> extends ArrayAdapter<DbxFileInfo> {

    private CRDropboxActivity activity;
    private ArrayList<DbxFileInfo> items;
    private ModifiedTimeComparator timeComparator;

    /**
     * Count and byte total of only the files that setItems kept.
     */
    ListStats totals;

    /**
     * Standard ArrayAdapter constructor, with a sort-by-date-modified comparator
     */
    public DropboxFileAdapter(
            CRDropboxActivity _act,
            int _textViewResourceId,
            ArrayList<DbxFileInfo> _items) {
        super(_act, _textViewResourceId, _items);

        activity = _act;
        items = _items;
        timeComparator = new ModifiedTimeComparator();

        totals = new ListStats();
    }

    /**
     * Load the thumbnail for this item and display it in the given view.
     * @param imgFileThumb The view that will display the thumbnail
     * @param imgSyncIcon View that indicates the thumbnail needs sync
     * @param dbxi Information about the Dropbox item whose thumbnail will be loaded
     */
    private void loadThumbnail(final ImageView imgFileThumb, final ImageView imgSyncIcon, final DbxFileInfo dbxi) {
        imgFileThumb.setTag(dbxi);
        // With no thumbnail, the blank image is shown right away and no thread is started.
        if (dbxi.thumbExists) {
            // Syncing and decoding the thumbnail run off the UI thread. A new thread starts on
            // every call, which means once per bound row.
            Thread dbThread = new Thread() {
                @Override
                public void run() {
                    Bitmap thumbnail = null;
                    int syncVis = View.GONE;
                    DbxFileSystem dbfs = DropboxUtils.getFileSystem(activity);
                    if (dbfs != null) {
                        DbxFile thumbFile = null;
                        try {
                            thumbFile = DropboxUtils.openThumbnailFile(activity, dbxi.path, DbxFileSystem.ThumbSize.M);
                            thumbFile.update();
                            DbxFileStatus dbxs = thumbFile.getSyncStatus();
                            // The sync icon is visible while the thumbnail has a pending
                            // operation.
                            syncVis = (DbxFileStatus.PendingOperation.NONE == dbxs.pending) ? View.GONE : View.VISIBLE;
                            // The thumbnail is decoded only once it is cached locally. Until then
                            // the row shows the blank image.
                            if (dbxs.isCached) thumbnail = BitmapFactory.decodeStream(thumbFile.getReadStream());

                        } catch (Exception _ex) {
                            Log.e("readr", "Trouble updating Dropbox list item", _ex);
                        } finally {
                            if (thumbFile != null) thumbFile.close();
                        }
                    }
                    showThumbnail(imgFileThumb, imgSyncIcon, dbxi, thumbnail, syncVis);
                }
            };
            dbThread.start();
        }
        else {
            showThumbnail(imgFileThumb, imgSyncIcon, dbxi, null, View.GONE);
        }
    }

    private void showThumbnail(final ImageView imgFileThumb, final ImageView imgSyncIcon, final DbxFileInfo dbxi,
                               final Bitmap thumb, final int syncVis) {
        // Views may only be touched on the UI thread, and the worker thread calls this too.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Only shown if the row still displays this file.
                if (imgFileThumb.getTag() != dbxi) return;
                // A null bitmap shows blank_64. This covers no thumbnail, an uncached thumbnail,
                // and an error.
                if (thumb != null)
                    imgFileThumb.setImageBitmap(thumb);
                else
                    imgFileThumb.setImageResource(R.drawable.blank_64);
                imgSyncIcon.setVisibility(syncVis);
            }
        });
    }

    /**
     * Clear items that are currently in the adapter and refresh the view.
     */
    public synchronized void clearItems() {
        setItems(null);
    }

    @Override
    public void clear() {
        // Routed through setItems so the totals are reset along with the items.
        clearItems();
    }

    /**
     * Set the items in this view to the given collection, keeping only current files, sorted by
     * modified date.
     *
     * This will call refresh (notifyDataSetChanged) upon completion automatically.
     *
     * @param _items The items to put into the view
     */
    public synchronized void setItems(List<DbxFileInfo> _items) {
        // Clearing first means a null argument leaves the adapter empty with zero totals.
        final ArrayList<DbxFileInfo> kept = new ArrayList<DbxFileInfo>();
        totals.reset();
        if (_items != null) {
            for (DbxFileInfo dbfi : _items) {
                // Files that fail isCurrentFile are dropped and not counted.
                if (DropboxUtils.isCurrentFile(dbfi.path)) {
                    DbxFile thumbFile = DropboxUtils.openThumbnailFile(activity, dbfi.path, DbxFileSystem.ThumbSize.M);
                    if (thumbFile != null) thumbFile.close();
                    kept.add(dbfi);
                    totals.count += 1;
                    totals.totalSize += dbfi.size;
                }
            }
            // Sorted newest first.
            Collections.sort(kept, timeComparator);
        }

        // Posted to the UI thread so setItems can be called from a background thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (items) {
                    items.clear();
                    items.addAll(kept);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dropbox_view_file_item, null);
        }

        synchronized (items) {
            // Skips a position past the end after the list has shrunk.
            if (position < items.size()) {
                DbxFileInfo dbi = (DbxFileInfo) getItem(position);

                if (dbi != null) {
                    ImageView imageFileThumb = (ImageView) v.findViewById(R.id.dropboxItemFileThumb);
                    ImageView imageSyncIcon = (ImageView) v.findViewById(R.id.dropboxItemSyncIcon);
                    TextView textFileItemName = (TextView) v.findViewById(R.id.dropboxItemFilename);
                    String text = "";

                    DbxPath path = dbi.path;
                    if (path != null) {
                        text = path.toString();
                        if (imageFileThumb != null && imageSyncIcon != null) {
                            loadThumbnail(imageFileThumb, imageSyncIcon, dbi);
                        }
                    }
                    // Drops the first character of the path, so "/photos/a.jpg" shows as
                    // "photos/a.jpg". A one-character path is shown unchanged.
                    if (text.length() > 1) text = text.substring(1);
                    textFileItemName.setText(text);

                    TextView textFileItemInfo = (TextView) v.findViewById(R.id.dropboxItemFileInfo);
                    Long sizeBytes = dbi.size;
                    double sizeDouble = sizeBytes;
                    // Uses 1,048,576 bytes per MB, so 3,145,728 bytes shows as "3.00 MB". The
                    // default locale decides the decimal separator.
                    String sizeStr = String.format("%.02f MB", sizeDouble / 1048576.0);
                    String dateStr = MainActivities.formatDisplayDate(dbi.modifiedTime);
                    textFileItemInfo.setText(String.format("%s, %s", sizeStr, dateStr));
                }
            }
        }
        return v;
    }

    /**
     * Simple Comparator<DbxFileInfo> implementation to sort Dropbox files by
     * their modified dates, in descending order.
     */
    class ModifiedTimeComparator implements Comparator<DbxFileInfo> {

        @Override
        public int compare(DbxFileInfo _a, DbxFileInfo _b) {
            // The same reference, including both null, compares equal.
            if (_a == _b) return 0;
            if (_a != null && _b == null) return -1;
            if (_a == null && _b != null) return 1;
            // The swapped arguments give descending order. Null items sort after all non-null
            // ones.
            return _b.modifiedTime.compareTo(_a.modifiedTime);
        }
    }

    /**
     * Simple class that tracks statistics about the adapter items, including number of files (each), and
     * total size in bytes.
     */
    class ListStats {

        int count;
        long totalSize;

        void reset() {
            count = 0;
            totalSize = 0;
        }
    }

}
