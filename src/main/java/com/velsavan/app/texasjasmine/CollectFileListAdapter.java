/*
 * Backs a list of collected files, turning each CollectedFile into a two-line row: a rounded
 * thumbnail on the left, an upload-status icon on the right, size and upload state on the first
 * line, and last-modified time with file name on the second. New lists arrive through updateItems,
 * which moves onto the activity's UI thread before replacing the adapter contents. Each row's
 * thumbnail drawable is built once and cached on the item, so later getView calls for that item
 * reuse it.
 */
package com.velsavan.app.texasjasmine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CollectFileListAdapter extends ArrayAdapter<CollectedFile> {
    private CRCollectFileListActivity activity;

    CollectFileListAdapter(CRCollectFileListActivity activity, int resourceId) {
        super(activity, resourceId);
        this.activity = activity;
    }

    /**
     * Builds a fresh formatter on every call, so no formatter instance is shared between calls.
     * The US locale keeps AM/PM and month names in English whatever the device language, while the
     * time zone stays the device default.
     */
    private static String formatDate(long javaTimeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mma MMM dd, yyyy", Locale.US);
        return sdf.format(new Date(javaTimeMillis));
    }
    
    /**
     * Returns a bitmap for every input. It uses the generic_file_missing placeholder when the item
     * has no file, the OfflineDbQuery thumbnail when that yields one, and generic_file otherwise.
     * Without a record the mime type falls back to "image".
     */
    private Bitmap loadThumbnail(CollectedFile cf, int dimension) {
    	Bitmap bmp = null;
    	final File file = cf.getFile();
    	if (file == null) {
    		Resources res = activity.getResources();
    		bmp = BitmapFactory.decodeResource(res, R.drawable.generic_file_missing);
    	}
    	else {
	    	final Uri fileUri = Uri.fromFile(file);
	    	CollectFileInfo record = cf.getRecord();
	        String mimeType = record == null ? "image" : record.getMimeType();
	    	bmp = OfflineDbQuery.getThumbnail(activity, dimension, fileUri, mimeType);
	    	if (bmp == null) {
	    		Resources res = activity.getResources();
	    		bmp = BitmapFactory.decodeResource(res, R.drawable.generic_file);
	    	}
    	}
        return bmp;
    }

    private Drawable getThumbnailDrawable(CollectedFile cfile) {
        // 44 is both the requested thumbnail size and, through toRoundedDrawable, twice the corner
        // radius (22).
        int dimension = 44;
        Bitmap bmp = loadThumbnail(cfile, dimension);
        return toRoundedDrawable(bmp, dimension);
    }

    private String describeFile(CollectedFile cfile) {
        File file = cfile.getFile();
        // Produces text such as "<short size> - UPLOADED", with the state printed through its
        // toString; with no file the size reads "?? MB".
        return String.format("%s - %s", file != null ? Formatter.formatShortFileSize(activity, file.length()) : "?? MB", cfile.getState());
    }

    /**
     * Maps UPLOADED to a check, ERROR to a failure icon, and every other state to the blank_2
     * drawable.
     */
    private int getStatusIcon(CollectedFile cfile) {
        CollectedFile.UploadState status = cfile.getState();
        if (status == CollectedFile.UploadState.UPLOADED) {
            return R.drawable.ic_check_dark_24dp;
        }
        if (status == CollectedFile.UploadState.ERROR) {
            return R.drawable.ic_state_failure_24dp;
        }
        return R.drawable.blank_2;
    }

    private Drawable toRoundedDrawable(Bitmap bmp, int dimension) {
        if (bmp != null) {
            // Worked example: a 100x80 bitmap with dimension 44 has min 80, which differs from 44,
            // so it is center-cropped to 80x80 and the input bitmap is recycled. A 44x60 bitmap
            // has min 44 and is left as it is.
            int min = Math.min(bmp.getHeight(), bmp.getWidth());
            if (min !=  dimension)
                bmp = ThumbnailUtils.extractThumbnail(bmp, min,min, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(activity.getResources(), bmp);
            // The radius is half the requested dimension, not half the actual bitmap size: 22 for
            // list icons and 360 for the 720 full thumbnail.
            dr.setCornerRadius(dimension / 2.0f);
            dr.setAntiAlias(true);
            return dr;
        }
        // A null bitmap gives a null drawable, which leaves the row's ImageView empty.
        return null;
    }

    private String describeFileTime(File file) {
        // With no file, the time is formatted from epoch 0 and the name shows as "???".
        long millis = file == null ? 0 : file.lastModified();
        String fileName = file == null ? "???" : file.getName();
        return formatDate(millis) + " - " + fileName;
    }
    
    private void setItemsOnUi(List<CollectedFile> fileInfos) {
    	// Clearing first means a null list leaves the adapter empty rather than keeping the old
    	// rows.
    	clear();
    	if (fileInfos != null) {
	        addAll(fileInfos);
	        notifyDataSetChanged();
    	}
    }

    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Uses the same loading path as list thumbnails but asks for 720 px, and returns the raw
     * bitmap without rounding.
     */
    Bitmap getFullThumbnail(CollectedFile cfile) {
    	return loadThumbnail(cfile, 720);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // Rows are inflated and their child views looked up only once. The views are then kept in
        // a ViewHolder attached as the view's tag, so recycled views skip findViewById.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_two_line, null);
            viewHolder = new ViewHolder();
            viewHolder.leftIcon = (ImageView) view.findViewById(R.id.listItemLeftIcon);
            viewHolder.rightIcon = (ImageView) view.findViewById(R.id.listItemRightIcon);
            viewHolder.primaryText = (TextView) view.findViewById(R.id.listItemPrimaryText);
            viewHolder.secondaryText = (TextView) view.findViewById(R.id.listItemSecondaryText);
            viewHolder.progressBar = view.findViewById(R.id.listItemRightProgressBar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Positions past the current count return the recycled view unchanged.
        if (position < getCount()) {
	        try {
	            CollectedFile item = getItem(position);
	            if (item != null) {
	                // Thumbnail work happens at most once per item object, because the drawable is
	                // stored on the item itself; items replaced through updateItems with new
	                // objects build it again.
	                if (item.icon == null) {
	                    item.icon = getThumbnailDrawable(item);
	                }
	
	                viewHolder.leftIcon.setImageDrawable(item.icon);
	                viewHolder.rightIcon.setImageResource(getStatusIcon(item));
	                viewHolder.primaryText.setText(describeFile(item));
	                viewHolder.secondaryText.setText(describeFileTime(item.getFile()));
	                // The progress bar is shown only while the item reports it is uploading, and
	                // is otherwise removed from the layout.
	                viewHolder.progressBar.setVisibility(item.isUploading() ? View.VISIBLE : View.GONE);
	            }
	        } catch (Exception ex) {
	            // A failure while binding is logged and the view is still returned, so one bad
	            // item shows stale or blank contents instead of breaking the list.
	            Log.e("readr", "Trouble in CRCollectFileListViewAdapter.getView()", ex);
	        }
        }
        return view;
    }

    /**
     * May be called from any thread. The replacement runs later on the UI thread, so the adapter
     * contents have not yet changed when this returns.
     */
    void updateItems(final List<CollectedFile> fileInfos) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	setItemsOnUi(fileInfos);
            }
        });
    }

    /**
     * Holds the five child views of one inflated row.
     */
    private class ViewHolder {
        public ImageView leftIcon;
        public ImageView rightIcon;
        public TextView primaryText;
        public TextView secondaryText;
        public View progressBar;
    }
}
