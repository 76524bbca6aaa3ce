/*
 * Lets the user capture or pick an image, store it as a JPEG in a linked Dropbox file, and see it
 * as a thumbnail or full-size preview with a sync progress bar. The camera and gallery buttons
 * start FileChooserActivity through a static result callback. The returned Uri is decoded to a
 * scaled bitmap, and a background thread writes it to Dropbox and reloads the preview. fileState
 * holds the link that getAnswer reports and that setAnswer and setFile restore. dropboxFile is the
 * open DbxFile, whose change events drive the progress and broken-link display. View changes are
 * sent to the UI thread with runOnUiThread.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxPath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DropboxFileWidget extends LinearLayout implements AnswerSource, View.OnClickListener, DbxFile.Listener {
	/**
	 * The camera callback passes fromCamera as true and the gallery callback passes false;
	 * loadImage carries the flag into saveToDropbox.
	 */
	ValueCallback<FileChooserActivity.FileChooserResult> cameraCallback = new ValueCallback<FileChooserActivity.FileChooserResult>() {
		public void onReceiveValue(FileChooserActivity.FileChooserResult result) {
			loadImage(result.uri, true);
		}
	};
	
	ValueCallback<FileChooserActivity.FileChooserResult> galleryCallback = new ValueCallback<FileChooserActivity.FileChooserResult>() {
		public void onReceiveValue(FileChooserActivity.FileChooserResult result) {
			loadImage(result.uri, false);
		}
	};

	/**
	 * syncing lets only one link-refresh thread from onFileChange run at a time; updating drops
	 * reentrant reloadFileImage calls until the UI-thread update has run.
	 */
	boolean syncing = false;
	boolean updating = false;
	/**
	 * Path generated on the first save that cannot reuse the link's path, then kept for later
	 * saves from this widget.
	 */
	String filePath;

	Activity activity;
	String folder;
	String sourceType;

	View cameraButton;
	View galleryButton;
	View closeButton;
	ProgressBar progressBar;
	TextView fileInfo;
	View brokenLinkView;
	ImageView fileImage;
	ImageView fileThumb;

	DropboxLink fileState;
	DbxFile dropboxFile;
	Bitmap fileBitmap;

	/**
	 * thumbSize is the shorter-side target for previews read from Dropbox; fullImageSize is the
	 * shorter-side target for a picked image before upload.
	 */
	private static int thumbSize = 480;
	private static int fullImageSize = 720;
	private boolean showFullImage;
	/**
	 * True from the start of loadImage until its upload thread ends; getAnswer reports a marker
	 * while it is set.
	 */
	private boolean loading;
	
	/**
	 * Source types accepted by isMediaType.
	 */
	private static final String[] mediaTypes = new String[] { "dropboxmedia", "dropboxmediacamera", "dropboxmediagallery", "dropboximage",
    	"dropboximagecamera", "dropboximagegallery", "dropboxvideo", "dropboxvideocamera", "dropboxvideogallery", "dbimage", "manualprotected" };

	public DropboxFileWidget(Activity activity, String folder) {
		this(activity, folder, null);
	}

	public DropboxFileWidget(Activity activity, String folder, String sourceType) {
		super(activity.getApplicationContext());

		this.activity = activity;
		this.folder = folder;
		this.sourceType = sourceType;

		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The view is built with the application context, while the layout is inflated with the
		// activity.
		this.addView(inflate(this.activity, R.layout.dropbox_file_view, new LinearLayout(activity)));

		this.cameraButton = this.findViewById(R.id.dropboxCameraButton);
		cameraButton.setOnClickListener(this);

		this.galleryButton = this.findViewById(R.id.dropboxGalleryButton);
		this.galleryButton.setOnClickListener(this);

		this.closeButton = this.findViewById(R.id.dropboxCloseFile);
		this.closeButton.setOnClickListener(this);

		this.progressBar = (ProgressBar) this.findViewById(R.id.dropboxProgressBar);
		this.fileInfo = (TextView) this.findViewById(R.id.dropboxFileInfo);

		this.brokenLinkView = this.findViewById(R.id.dropboxBrokenLink);
		this.fileImage = (ImageView) this.findViewById(R.id.dropboxFileImage);
		fileImage.setOnClickListener(this);
		this.fileThumb = (ImageView) this.findViewById(R.id.dropboxFileThumb);
		fileThumb.setOnClickListener(this);

		// The widget starts with an empty link and no bitmap, with both images hidden;
		// setResizable(true) starts in thumbnail mode because it sets showFullImage to the
		// negation of resizable.
		this.fileState = new DropboxLink();
		this.fileBitmap = null;

		progressBar.setMax(100);
		setFileImage(null);
		setResizable(true);
	}
	
	private void openCamera() {
	    // The chooser starts only when DropboxUtils.openDropboxActivity returns false; otherwise
	    // nothing else happens here.
	    if (!DropboxUtils.openDropboxActivity(activity)) {
	        // The camera held through ScanEngine2 is released before the chooser is asked for the
	        // camera source.
	        ScanEngine2.disconnectScanEngine();
	        startChooser(cameraCallback, FileChooserActivity.FileType.IMAGE, FileChooserActivity.FileSource.CAMERA);
	    }
	}
	
	private void openGallery() {
	    if (!DropboxUtils.openDropboxActivity(activity)) {
	        startChooser(galleryCallback, FileChooserActivity.FileType.IMAGE, FileChooserActivity.FileSource.DOCUMENTS);
	    }
	}
	
	/** Starts {@link FileChooserActivity} with the given callback */
	private void startChooser(ValueCallback<FileChooserActivity.FileChooserResult> callback, FileChooserActivity.FileType type, FileChooserActivity.FileSource source) {
	    // The callback is stored in a static field so the chooser's result reaches this widget; a
	    // later chooser started by any widget replaces it.
	    FileChooserActivity.resultCallback = callback;
        Intent fcIntent = new Intent(activity, FileChooserActivity.class);
        if (type != null) {
            fcIntent.putExtra("cr_file_type_extra", type);
        }
        if (source != null) {
            fcIntent.putExtra("cr_file_source_extra", source);
        }
        activity.startActivity(fcIntent);
	}

	private void openDropboxFile(String location) {
		// A blank location or an unlinked account returns without touching the file that is
		// already open.
		if (location == null || location.trim().length() == 0) {
			return;
		}

		if (!DropboxUtils.isDropboxLinked(activity)) {
			return;
		}

		// The file is reopened only when the path differs, ignoring case; the same path keeps the
		// current DbxFile and listener.
		if (dropboxFile == null || !dropboxFile.getPath().toString().equalsIgnoreCase(location)) {
			DbxPath path = new DbxPath(location);

			if (dropboxFile != null) {
				this.closeFile();
			}

			DbxFile newFile = DropboxUtils.openFile(activity, path);
			// If opening fails after the old file was closed, dropboxFile stays null.
			if (newFile != null) {
				this.dropboxFile = newFile;
				// Removing before adding keeps this widget registered only once.
				dropboxFile.removeListener(this);
				dropboxFile.addListener(this);
			}
		}
	}
	
	/**
	 * The image is decoded on the calling thread, and only the upload runs on a new thread; an
	 * unreadable image shows a toast and clears the widget on the UI thread.
	 */
	private void loadImage(final Uri uri, final boolean fromCamera) {
        if (uri == null) {
            return;
        }
        loading = true;
        
        Bitmap bitmap = null;
        try {
            // For example, a 3000x2000 image is sampled by 4 to 750x500 and then scaled so its
            // shorter side is 720, giving 1080x720.
            bitmap = readUriBitmap(fullImageSize, uri);
        } catch (Exception e) {
            Log.e("readr", "Failed to get bitmap from Uri " + uri);
        }
        
        if (bitmap == null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getContext(), "Denied permission to load image.", Toast.LENGTH_SHORT).show();
                    clearFile();
                }
            });
            loading = false;
            return;
        }
        final Bitmap toSave = bitmap;
        
        new Thread() {
            public void run() {
                try {
                    saveToDropbox(toSave, uri, fromCamera);
                } catch (Exception e) {
                    Log.e("readr", "Failed to save to dropbox.", e);
                }
                // The flag is cleared after the save whether or not the save threw.
                loading = false;
            }
        }.start();
	}

	private void saveToDropbox(Bitmap bitmap, Uri uri, boolean fromCamera) {
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		String mime = "";
		// The MIME type comes from the content resolver for content URIs, and from a bounds-only
		// decode of the path for file URIs.
		if (uri.getScheme().startsWith("content")) {
            ContentResolver cr = activity.getContentResolver();
            mime = cr.getType(uri);
        } else if (uri.getScheme().startsWith("file")) {
            mime = DropboxFileWidget.getMimeType(uri.getPath());
        }
		
		String ext = myMime.getExtensionFromMimeType(mime);
		// Mapping jpeg to jpg keeps both the extension check below and the generated file name on
		// jpg.
		if ("jpeg".equalsIgnoreCase(ext)) {
			ext = "jpg";
		}
		
		String path = null;

		// The linked path is reused only if it ends with the new extension. For example, a linked
		// "a.png" and a new jpg image give a freshly built path, which is cached in filePath.
		if (fileState.filePath == null || fileState.filePath.length() == 0 || !fileState.filePath.toLowerCase(Locale.US).endsWith(ext.toLowerCase(Locale.US))) {
			if (filePath == null) {
				filePath = dropboxPathFor(ext);
			}
			path = filePath;
			
		} else {
			path = fileState.filePath;
		}
		
		openDropboxFile(path);
		OutputStream out = null;
	
		if (dropboxFile != null) {
			try {
				out = dropboxFile.getWriteStream();
				// Clearing the bitmap hides the old preview now and makes reloadFileImage decode
				// the new content, because it reads only when fileBitmap is null.
				fileBitmap = null;
				postUpdateView();
			
				if (bitmap != null) {
				    // JPEG quality is 65, and the link state is refreshed only when compression
				    // succeeds.
				    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 65, out)) {
			    	    fileState.updateFrom(activity, dropboxFile, !fileState.hasLink());
				    }
				}

				out.close();
				bitmap.recycle();

			} catch (Exception e) {
				Log.e("readr", "Failed to write " + uri + " to dropbox.", e);
				// On a write failure the file is closed, which leaves dropboxFile null, so the
				// reload below finds no file.
				closeFile();
			}
		}

		// The reload runs on the caller's thread, which is the upload thread when this is reached
		// from loadImage.
		reloadFileImage();
	}

	private void updateButtons(boolean showCamera, boolean showGallery) {
		// A gallery-only source type always hides the camera button, and a camera-only source type
		// always hides the gallery button.
		cameraButton.setVisibility(showCamera && !"dropboximagegallery".equals(sourceType) ? View.VISIBLE : View.GONE);
		galleryButton.setVisibility(showGallery && !"dropboximagecamera".equals(sourceType) ? View.VISIBLE : View.GONE);
	}

	private void reloadFileImage() {
		// The flag is cleared only inside the UI-thread runnable, so calls made before the view
		// update has run are dropped.
		if (updating) {
			return;
		}
		updating = true;
		
		openDropboxFile(fileState.filePath);
		// A decode happens only when a file is open, the link says it is an image, and no bitmap
		// is cached.
		if (dropboxFile != null && fileState.isImageFile() && fileBitmap == null) {
			try {
				fileBitmap = readDropboxBitmap(thumbSize, dropboxFile);

			} catch (Exception e) {
				Log.e("readr", "Failed to read Dropbox file.", e);
			}
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				DropboxFileWidget.this.updateView();
				updating = false;
			}
		});
	}

	/**
	 * Used by setAnswer so that opening and reading from Dropbox happen off the caller's thread.
	 */
	private void reloadFileAsync() {
		new Thread() {
			public void run() {
				reloadFileImage();
			}
		}.start();
	}

	private void updateView() {
		this.setFileImage(fileBitmap);
		// With no linked path the widget shows the "no file" text and the capture buttons; with a
		// path it shows the path and the close button instead.
		if (fileState.filePath == null || fileState.filePath.trim().length() == 0) {
			fileInfo.setText(R.string.dropbox_no_file);
			closeButton.setVisibility(View.GONE);
			this.findViewById(R.id.dropboxCaptureButtons).setVisibility(View.VISIBLE);
			
		} else {
			fileInfo.setText(fileState.filePath);
			closeButton.setVisibility(View.VISIBLE);
			this.findViewById(R.id.dropboxCaptureButtons).setVisibility(View.GONE);
		}
		// This overrides setFileImage's rule, showing the info text in full-image mode even when
		// there is no bitmap.
		fileInfo.setVisibility(showFullImage ? View.VISIBLE : View.GONE);
	    // The broken-link marker shows only when a file is open but fileState has no link.
	    brokenLinkView.setVisibility(dropboxFile == null || fileState.hasLink() ? View.GONE : View.VISIBLE);
	    updateProgress();
	}

	private void postUpdateView() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DropboxFileWidget.this.updateView();
			}
		});
	}

	/**
	 * The lock covers only posting the runnable; the status read and the percentage run later on
	 * the UI thread.
	 */
	synchronized private void updateProgress() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				DbxFileStatus status = null;
				int percent = 0;

				if (dropboxFile != null) {
					try {
						// A newer version's status (a pending download) is preferred over the
						// current sync status.
						if (dropboxFile.getNewerStatus() != null) {
							status = dropboxFile.getNewerStatus();
						} else {
							status = dropboxFile.getSyncStatus();
						}
					} catch (Exception e) {
						Log.e("readr", "Failed to update Dropbox progress", e);
					}

					if (status != null) {
						if (!status.pending.equals(DbxFileStatus.PendingOperation.NONE)) {
							// For example, 300 of 1200 bytes gives 25; an unknown count (-1) or a
							// zero total gives 0.
							if (status.bytesTransferred != -1 && status.bytesTotal > 0) {
								percent = (int) (((double) status.bytesTransferred) / ((double) status.bytesTotal) * 100.0);
							} else {
								percent = 0;
							}
						} else {
							// With nothing pending, the bar is full only when the cached copy is
							// the latest.
							if (status.isLatest && status.isCached) {
								percent = 100;
							} else {
								percent = 0;
							}
						}
					}
				}

				setProgress(percent);
			}
		});
	}

	private void closeFile() {
		// Both fields are reset even when no file is open; fileState is left unchanged, and
		// clearFile clears it.
		if (dropboxFile != null && dropboxFile.getPath() != null) {
			dropboxFile.removeListener(this);
			DropboxUtils.closeFile(dropboxFile.getPath());
		}
		dropboxFile = null;
		fileBitmap = null;
	}

	/**
	 * Only one of the two image views holds the bitmap at a time, chosen by showFullImage; a null
	 * bitmap hides both.
	 */
	private void setFileImage(Bitmap bitmap) {
		if (bitmap == null) {
			fileImage.setVisibility(View.GONE);
			fileThumb.setVisibility(View.GONE);
		} else {
			if (!showFullImage) {
				fileImage.setImageBitmap(null);
				fileImage.setVisibility(View.GONE);
				fileThumb.setImageBitmap(bitmap);
				fileThumb.setVisibility(View.VISIBLE);	
			} else {
				fileImage.setImageBitmap(bitmap);
				fileImage.setVisibility(View.VISIBLE);
				fileThumb.setImageBitmap(null);
				fileThumb.setVisibility(View.GONE);		
			}
		}
		fileInfo.setVisibility(showFullImage && bitmap != null ? View.VISIBLE : View.GONE);
		postInvalidate();
	}
	
	/**
	 * Reads only the bounds, which consumes the stream, and halves both sides until the shorter
	 * side is at most maxSize. For example, 3000x2000 with 720 goes 1500x1000, then 750x500,
	 * returning 4; if the bounds are unknown (-1), the result is 1.
	 */
	private int calcSampleSize(int maxSize, InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeStream(inputStream, null, options);
        
        int w = options.outWidth;
        int h = options.outHeight;
        
        int sample = 1;
        while (Math.min(w, h) > maxSize) {
            w /= 2;
            h /= 2;
            sample *= 2;
        }
        
        return sample;
    }
    
    /**
     * Returns the MIME type BitmapFactory reports for the file at this path, or null when it
     * cannot decode it.
     */
    public static String getMimeType(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeFile(url, options);
        return options.outMimeType;
    }
    
	/**
	 * The bitmap is returned as decoded when either side already equals requestedSize, or when
	 * allowSmall is false and the shorter side is smaller. Otherwise both sides are multiplied by
	 * requestedSize over the shorter side, which keeps the aspect ratio.
	 */
	private Bitmap decodeScaled(int sample, int requestedSize, InputStream inputStream, boolean allowSmall) {
	    BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, sampleOptions);
        
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        if (width == requestedSize || height == requestedSize || (!allowSmall && Math.min(width, height) < requestedSize) ) {
            return bitmap;
        }
        
        float scalar = (float)requestedSize / (float)Math.min(width, height);
        width = (int)(width * scalar);
        height = (int)(height * scalar);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmap.recycle();
        return scaledBitmap;
	}

	/**
	 * Fetches a bitmap from a Dropbox file, returning null if decoding fails.
	 * 
	 * @param requestedSize The size for the image's shorter side.
	 * @param file The Dropbox file that points to the image.
	 * @return The Bitmap object, or null if it fails.
	 */
	private Bitmap readDropboxBitmap(int requestedSize, DbxFile file) throws IOException {
		// The stream is opened twice because the bounds pass in calcSampleSize consumes the first
		// one.
		InputStream inputStream = file.getReadStream();
		Bitmap bitmap = null;

		try {
	        int sample = calcSampleSize(requestedSize, inputStream);
	        
	        inputStream.close();
	        inputStream = file.getReadStream();
            bitmap = decodeScaled(sample, requestedSize, inputStream, false);
	        inputStream.close();
		} catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) { }
            }
            Log.e("readr", "Failed to get scaled bitmap from Dropbox file.", e);
		}

		return bitmap;
	}
	
	/**
	 * Same two-pass read as readDropboxBitmap, but allowSmall is true, so small picks are scaled
	 * up to fullImageSize.
	 */
	private Bitmap readUriBitmap(int requestedSize, Uri uri) throws FileNotFoundException {
	    InputStream inputStream = activity.getContentResolver().openInputStream(uri);
        Bitmap bitmap = null;
        
        try {
            int sample = calcSampleSize(requestedSize, inputStream);
            inputStream.close();
            inputStream = activity.getContentResolver().openInputStream(uri);
            bitmap = decodeScaled(sample, requestedSize, inputStream, true);
            inputStream.close();
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) { }
            }
            Log.e("readr", "Failed to get scaled bitmap from URI.", e);
        }
        
        return bitmap;
	}

	/**
	 * The match is exact and case-sensitive; null matches nothing.
	 */
	public static boolean isMediaType(String sourceType) {
	    for (String type : mediaTypes) {
	        if (type.equals(sourceType)) {
	            return true;
	        }
	    }
        return false;
	}

	/**
	 * Opens the file, refreshes the link from it, then posts a view update and reloads the preview
	 * on the calling thread.
	 */
	public void setFile(String fileId) {
        openDropboxFile(fileId);
        
        if (dropboxFile != null) {
            fileState.updateFrom(activity, dropboxFile, !fileState.hasLink());
        }
        
        postUpdateView();
        reloadFileImage();
	}
	
	/** Clears the file linked to this widget. */
	void clearFile() {
	    // Clears the link and closes the file. In resizable mode it returns to thumbnail view,
	    // then updates the views directly.
	    fileState.clear();
        closeFile();
        dropboxFile = null;

        if (isResizable()) {
            showFullImage = false;
        }
        
        updateView();
	}
	
	/** Changes between showing the thumbnail and showing the full image. */
	void toggleImage() {
	    // The cached bitmap is shown again in the other view; nothing is re-read.
	    showFullImage = !showFullImage;
	    setFileImage(fileBitmap);
	}

	@Override
	public String getAnswer() {
	    // While an image is loading, a fixed marker string is returned instead of the link's text
	    // form, which setAnswer parses back.
	    if (loading) {
	        return "kj4b5k34_CRDropboxAnswer.LOADING_8956nbir";
	    }
		return fileState.toString();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
	    if (v.getId() == R.id.dropboxCameraButton) {
	        openCamera();
		} else if (v.getId() == R.id.dropboxGalleryButton) {
			openGallery();
		} else if (v.getId() == R.id.dropboxCloseFile) {
			clearFile();
		} else if (v.getId() == R.id.dropboxFileImage || v.getId() == R.id.dropboxFileThumb) {
		    toggleImage();
		}
	}

	/* (non-Javadoc)
	 * @see com.dropbox.sync.android.DbxFile.Listener#onFileChange(com.dropbox.sync.android.DbxFile)
	 */
	@Override
	public void onFileChange(final DbxFile file) {
		// The link is refreshed on a background thread only while no link exists and no refresh is
		// running. The view is reposted only when the broken-link marker's visibility no longer
		// matches hasLink; progress is updated on every event.
		if (!syncing && !fileState.hasLink() && file != null) {
			syncing = true;
			
			new Thread() {
				public void run() {
					fileState.updateFrom(activity, file, true);
					if ((fileState.hasLink() && brokenLinkView.getVisibility() == View.VISIBLE) || (!fileState.hasLink() && brokenLinkView.getVisibility() == View.GONE)) {
						postUpdateView();
					}
					syncing = false;
				}
			}.start();
		}
		updateProgress();	
	}

	public void setAnswer(final String answer) {
	    if (answer == null) {
	        return;
	    }
	    
		// A null answer is ignored; otherwise the link is parsed and the preview is reloaded off
		// the caller's thread.
		this.fileState.parseLink(answer);
		reloadFileAsync();
	}

	public String dropboxPathFor(String extension) {
		return DropboxUtils.buildFileName(extension, folder);
	}

	public void setEditable(boolean editable) {
		// The close button's enabled state changes only when a source type is set; both capture
		// buttons always follow editable.
		if (sourceType != null) {
			closeButton.setEnabled(editable);
		}
		updateButtons(editable, editable);
	}

	void setProgress(int percent) {
		// The bar hides once it reaches 100 or when no file is open, and it is updated only when
		// the percentage changes.
		boolean update = percent == progressBar.getMax() || dropboxFile == null;
		if (progressBar.getProgress() != percent) {
			progressBar.setMax(0);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.setProgress(percent);
		}
		progressBar.setVisibility(update ? View.GONE : View.VISIBLE);

		if (update) {
			postInvalidate();
		}
	}

    /**
     * Clickable images toggle between views; a non-resizable widget is fixed in full-image mode,
     * and isResizable reads back the clickable state.
     */
    public void setResizable(boolean resizable) {
        fileImage.setClickable(resizable);
        fileThumb.setClickable(resizable);
        showFullImage = !resizable;
    }

    public boolean isResizable() {
        return fileImage.isClickable();
    }
}
