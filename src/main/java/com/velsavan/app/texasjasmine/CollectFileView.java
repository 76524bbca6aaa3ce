/*
 * Shows a form answer that is a file or image, which the user can pick through
 * FileChooserActivity, capture as a signature, or have loaded from a saved display name. Each load
 * replaces the current FileAttachment, marks the view busy and starts a background thread. That
 * thread verifies the file, or in download-only mode only builds a thumbnail, and then calls
 * onLoadFinished, which clears busy on the UI thread and redraws. Transfer callbacks are ignored
 * unless their info belongs to the current attachment. UI work goes through postToUi, which drops
 * it while detached, and a finish that arrives while detached is replayed on reattach.
 */
package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavan.app.texasjasmine.FileChooserActivity.FileChooserResult;
import com.velsavan.app.texasjasmine.FileChooserActivity.FileSource;
import com.velsavan.app.texasjasmine.FileChooserActivity.FileType;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CollectFileView extends LinearLayout implements AnswerSource, View.OnClickListener, ImageTransferListener {


	private Activity activity;
	private String questionId;
	private String collectTag;
	private QuestionType questionType;
	private CaptureSource captureSource;
	private JSONObject transferConfig;
	private boolean downloadOnly;
	private boolean editable;
	private View closeButton;
	private View uploadButton;
	private View cameraButton;
	private View galleryButton;
	private View signatureButton;
	private View chooseButton;
	private ImageView fileImage;
	private ImageView fileThumb;
	private TextView statusText;
	private boolean busy;
	private FileAttachment fileAnswer;
	private String answerKey;
	private boolean detached;
	private boolean finishPending;
	private Bitmap fileBitmap;
	private boolean thumbnailMode;
	private View brokenLinkView;
	private ProgressBar progressBar;
	private ProgressBar loadingSpinner;
	/**
	 * Maps each view's toString() to the view so a SignatureResultBridge can find it again.
	 * Entries leave the map when a signature is delivered or when the view detaches.
	 */
	static LinkedHashMap<String,CollectFileView> instances;

	enum QuestionType {
		unknown_qtype,
		filecollect,
		imagecollect
	}

	enum CaptureSource {
		camera_and_gallery,
		camera,
		gallery,
		signature
	}

	/**
	 * Receives the file picked in FileChooserActivity.
	 */
	ValueCallback<FileChooserResult> fileChooserCallback = new ValueCallback<FileChooserResult>() {
		@Override
		public void onReceiveValue(final FileChooserResult result) {
			// A null uri, meaning nothing was picked, is handled in loadFile with a toast.
			loadFile(result.uri);
		}
	};

	/**
	 * Returns true only for an exact constant name, including unknown_qtype. Null and unknown
	 * names both make valueOf throw, and the exception is caught here.
	 */
	public static boolean isValidQuestionType(String qtype) {
		try {
			QuestionType.valueOf(qtype);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public CollectFileView(Activity activity, String questionId, String questionType,
						   JSONObject transferConfig, String collectTag) {
		super(activity.getApplicationContext());

		this.activity = activity;
		this.questionId = questionId;
		this.transferConfig = transferConfig;
		this.collectTag = collectTag;
		// An invalid type name leaves questionType null, so the finally block sets unknown_qtype.
		// If the type fails, the config is null or the capture attribute matches no constant,
		// captureSource stays null, and setEditable then shows no image capture buttons.
		try {
			this.questionType = QuestionType.valueOf(questionType);
			if(transferConfig==null) {
				throw new NullPointerException("transferConfig cannot be null!");
			}

			String captureAttr = AdapterSettings.getCapture(transferConfig);
			this.captureSource = CaptureSource.valueOf(captureAttr);

		} catch (Exception e) {
			Log.e("readr", "Invalid collect file view question type or source.", e);
		}
		finally {
			if (this.questionType == null) {
				this.questionType = QuestionType.unknown_qtype;
			}
		}

		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// inflate the widget layout into this view
		LinearLayout wrapper = new LinearLayout(this.activity);
		// With a non-null root, inflate attaches the layout to wrapper. The wrapper becomes this
		// view's child, so the findViewById calls below can reach its ids.
		addView(LinearLayout.inflate(this.activity, R.layout.crcollect_file_view, wrapper));

		cameraButton=findViewById(R.id.crcFileViewCameraButton);
		cameraButton.setOnClickListener(this);

		galleryButton=findViewById(R.id.crcFileViewGalleryButton);
		galleryButton.setOnClickListener(this);

		signatureButton=findViewById(R.id.crcFileViewSignatureButton);
		signatureButton.setOnClickListener(this);

		chooseButton=findViewById(R.id.crcFileViewChooseButton);
		chooseButton.setOnClickListener(this);

		closeButton=findViewById(R.id.crcFileViewCloseFile);
		closeButton.setOnClickListener(this);

		uploadButton=findViewById(R.id.crcFileViewUploadFile);
		uploadButton.setOnClickListener(this);

		loadingSpinner =(ProgressBar)findViewById(R.id.crcFileViewLoadingSpinner);
		progressBar =(ProgressBar)findViewById(R.id.crcFileViewProgressBar);
		statusText=(TextView)findViewById(R.id.crcFileViewStatusText);
		statusText.setOnClickListener(this);
		brokenLinkView=findViewById(R.id.crcFileViewBrokenLink);

		fileImage=(ImageView)findViewById(R.id.crcFileViewFileImage);
		fileImage.setOnClickListener(this);

		fileThumb=(ImageView)findViewById(R.id.crcFileViewFileThumb);
		fileThumb.setOnClickListener(this);

		fileAnswer=null;

		progressBar.setMax(100);

		// Passing null hides both image views, and the status text is hidden because it is still
		// empty.
		setFileImage(null);

		// by default images are resizable
		setResizable(true);

	}

	/**
	 * Builds only a path inside the chooser cache directory and writes nothing. It returns null if
	 * the directory lookup throws, and -1 as the message id suppresses the toast.
	 */
	private File createCaptureFile(String name, int noSDCardErrorMessage) {
		File captureFile = null;
		try {
			File tmpDir = FileChooserActivity.getChooserCacheDir(activity);
			captureFile = new File(tmpDir, name);
		} catch (Exception e) {
			Log.e("readr", "Failed to create capture signature temp file", e);
			if(noSDCardErrorMessage!=-1) {
				Toast.makeText(activity, noSDCardErrorMessage, Toast.LENGTH_LONG).show();
			}
		}
		return captureFile;
	}

	/**
	 * Created once from questionId and reused, so every later pick and signature temp file share
	 * the same key.
	 */
	private String getAnswerKey() {
		if(answerKey==null) {
			answerKey = OfflineDbQuery.createFileName(questionId);
		}
		return answerKey;
	}

	/**
	 * A blank name returns after resetting any existing attachment. Otherwise it clears the old
	 * bitmap, marks busy and loads by name, asking for verification unless download-only. On
	 * failure the attachment is discarded and onLoadFinished clears busy.
	 */
	private void loadAnswer(String displayName) {
		if(fileAnswer!=null) {
			fileAnswer.reset(true);
		}
		if(displayName==null||displayName.trim().isEmpty()) {
			return;
		}
		fileBitmap=null;
		setBusy();

		fileAnswer = new FileAttachment(activity, this, transferConfig);
		try {
			fileAnswer.load(displayName, !downloadOnly);
			startCollectThread();
		} catch (Exception e) {
			Log.e("readr", "Failed to fill in file answer.", e);
			if(fileAnswer!=null) {
				fileAnswer.reset(true);
				fileAnswer=null;
			}
			onLoadFinished();
		}
	}

	/**
	 * The picked file is stored under getAnswerKey() and tagged with collectTag.
	 */
	private void loadFile(final Uri uri) {

		if(uri==null) {
			postToUi(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.crcfile_collect_cancelled, Toast.LENGTH_SHORT).show();
				}
			});

			return;
		}

		if(fileAnswer!=null) {
			fileAnswer.reset(true);
		}
		setBusy();

		fileAnswer = new FileAttachment(activity, this, transferConfig);
		try {
			fileAnswer.loadFromUri(uri, getAnswerKey(), true, collectTag);
			startCollectThread();
		} catch(Exception e)
		{
			Log.e("readr", "Failed to load new collect file.", e);
			fileAnswer.reset(true);
			fileAnswer=null;
			onLoadFinished();
		}
	}

	/**
	 * While busy, getAnswer reports a placeholder, the upload button is hidden and the spinner can
	 * show.
	 */
	private void setBusy() {
		busy = true;
		refreshView();
	}

	/**
	 * The cache is cleared before the temp png path is made. The bridge registers this view in
	 * instances so the signature result can come back through loadFile.
	 */
	private void startSignature() {
		FileChooserActivity.cleanCache(activity);
		File capturedSig=createCaptureFile("crsig-"+getAnswerKey()+"-tmp.png", R.string.filechooser_no_saving);
		if(capturedSig!=null) {
			Uri sigUri = Uri.fromFile(capturedSig);
			Intent intent = new Intent(activity, CRCollectSignatureActivity.class);
			intent.putExtra("CRSIG_EXTRA_OUTPUT_URI", sigUri);
			intent.putExtra("CRCSIG_EXTRA_CALLBACK", new SignatureResultBridge(CollectFileView.this));
			activity.startActivity(intent);
		}
	}

	private void launchChooser(FileType type, FileSource source) {

		ScanEngine2.disconnectScanEngine();
		startFileChooser(fileChooserCallback, type, source);

	}

	/**
	 * thumbnailMode is reset only for resizable views; a non-resizable view keeps the mode fixed
	 * by setResizable. onLoadFinished clears busy if it was set.
	 */
	private void closeFile() {
		if(fileAnswer!=null) {
			fileAnswer.reset(true);
			fileAnswer = null;
		}
		fileBitmap=null;
		if(isResizable()) {
			thumbnailMode=false;
		}
		onLoadFinished();
		refreshView();
	}

	/**
	 * If no activity can open the uri, the uri text is shown in a toast instead.
	 */
	private void viewFileExternally() {
		if(fileAnswer!=null && fileAnswer.getUri()!=null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, fileAnswer.getUri());
				activity.startActivity(intent);
			} catch(Exception e) {
				Toast.makeText(activity, ""+fileAnswer.getUri(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Flips between fileThumb and fileImage. Clicks reach this only when those views are
	 * clickable, which setResizable controls.
	 */
	private void toggleThumbnail() {
		thumbnailMode=!thumbnailMode;
		setFileImage(fileBitmap);
	}

	private void uploadFile() {
		triggerFileCollect();
	}

	/**
	 * The callback travels through a static field, not the intent, so a later call overwrites an
	 * earlier pending one.
	 */
	private void startFileChooser(ValueCallback<FileChooserResult> callback, FileType type, FileSource source) {
		FileChooserActivity.resultCallback = callback;
		Intent intent = new Intent(activity, FileChooserActivity.class);
		if (type != null) {
			intent.putExtra("cr_file_type_extra", type);
		}
		if (source != null) {
			intent.putExtra("cr_file_source_extra", source);
		}
		if(AdapterSettings.isFrontCamera(transferConfig)) {
			intent.putExtra("cr_file_front_camera_extra", true);
		}
		activity.startActivity(intent);
	}

	/**
	 * Runs the collect thread again on the current attachment. If the thread fails, it logs the
	 * error and still calls onLoadFinished, which clears busy.
	 */
	private void triggerFileCollect() {

		setBusy();
		try {

			startCollectThread();

		} catch(Exception e)
		{
			Log.e("readr", "Manually triggered file collect error.", e);
		}

	}

	/**
	 * While detached, the runnable is dropped rather than queued.
	 */
	private void postToUi(Runnable runnable) {
		if(!detached) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Can run on the background thread. finishPending records whether the view is detached,
	 * because postToUi will then drop the runnable and onAttachedToWindow must call this again.
	 * The runnable clears busy, warns if the attachment is not verified, and redraws.
	 */
	private void onLoadFinished() {
		if(busy) {
			finishPending=detached;
			postToUi(new Runnable() {
				@Override
				public void run() {
					busy=false;
					if(fileAnswer!=null) {
						if (!fileAnswer.isVerified()) {
							Toast toast = Toast.makeText(activity, R.string.crcfile_sync_view_warning, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}

					updateView();
				}
			});
		}
		else {
			refreshView();
		}
	}

	/**
	 * A busy view with no file yet reports the placeholder answer, so it takes the non-empty
	 * branch. For example, busy with an unverified file shows the spinner and hides upload; after
	 * a finish that is still unverified, upload shows and the spinner hides; once verified, both
	 * are hidden.
	 */
	private void updateView() {

		setFileImage(fileBitmap);
		boolean fileEmpty=(getAnswer().trim().length()==0);

		if(fileEmpty) {
			statusText.setText("");
			closeButton.setVisibility(View.GONE);
			uploadButton.setVisibility(View.GONE);
			loadingSpinner.setVisibility(View.GONE);
			this.findViewById(R.id.crcFileViewCaptureButtons).setVisibility(View.VISIBLE);
			setProgress(0);
		} else {
			String statusTemplate=(fileAnswer!=null?fileAnswer.toString():"");

			statusText.setText(statusTemplate);
			statusText.setMovementMethod(LinkMovementMethod.getInstance());
			closeButton.setVisibility((downloadOnly ||!editable) ? View.GONE : View.VISIBLE);
			uploadButton.setVisibility((busy || (fileAnswer != null && fileAnswer.isVerified())) ? View.GONE : View.VISIBLE);
			loadingSpinner.setVisibility(busy
					&& (fileAnswer == null ||!fileAnswer.isVerified())
					?View.VISIBLE:View.GONE);
			this.findViewById(R.id.crcFileViewCaptureButtons).setVisibility(View.GONE);

		}

		// An unsupported type overrides whatever status text was set above.
		if(questionType==QuestionType.unknown_qtype) {
			statusText.setText(R.string.crcfile_unsupported);
			statusText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * With no bitmap, both image views are hidden. When thumbnailMode is false, the bitmap goes
	 * into fileThumb. When it is true, the bitmap goes into fileImage and the status text is
	 * capped at 3 lines.
	 */
	private void setFileImage(Bitmap decal) {


		if(decal==null) {
			fileImage.setVisibility(View.GONE);
			fileThumb.setVisibility(View.GONE);
		} else if(!thumbnailMode) {
			fileImage.setImageBitmap(null);
			fileImage.setVisibility(View.GONE);
			fileThumb.setImageBitmap(decal);
			fileThumb.setVisibility(View.VISIBLE);
		}
		else {
			fileImage.setImageBitmap(decal);
			fileImage.setVisibility(View.VISIBLE);
			fileThumb.setImageBitmap(null);
			fileThumb.setVisibility(View.GONE);
		}

		// Visibility follows the text statusText holds at this moment.
		statusText.setVisibility((statusText.length()>0?View.VISIBLE:View.GONE ));
		statusText.setMaxLines(thumbnailMode&&(decal!=null)?3:Integer.MAX_VALUE);
		postInvalidate();
	}

	/**
	 * When the value changes, max and progress are first set to 0 and then max is set back to 100,
	 * so the new value is applied from a cleared bar.
	 */
	private void setProgress(final int progress) {

		if(progressBar.getProgress()!=progress) {
			progressBar.setMax(0);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.setProgress(progress);
		}

		// The bar hides at 100 or when there is no attachment. For example, 42 with an attachment
		// leaves it visible.
		boolean requiresVerification = progress==progressBar.getMax()||(fileAnswer==null);

		progressBar.setVisibility(
				requiresVerification?View.GONE
							:View.VISIBLE);

		if(requiresVerification ) {
			postInvalidate();
		}

	}


	public void setAnswer(String ans) {
		loadAnswer(ans);
	}

	/**
	 * The clickable state set by setResizable doubles as the resizable flag.
	 */
	public boolean isResizable() {
		return fileImage.isClickable();
	}

	/**
	 * Exceptions from verify or generateThumbnail are only logged, so onLoadFinished always runs
	 * and busy is cleared. In download-only mode the thumbnail is skipped if onImageReady already
	 * supplied a bitmap.
	 */
	void startCollectThread() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (!downloadOnly) {
						fileAnswer.verify();
					} else if(fileBitmap==null) {
						fileAnswer.generateThumbnail();
					}

				}
				catch (Exception e) {
					Log.e("readr", "File collect error.", e);
				}
				onLoadFinished();
			}
		}).start();
	}

	void refreshView() {
		postToUi(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public String getAnswer() {
		// The placeholder keeps the answer non-empty while a transfer has no display name, so
		// updateView hides the capture buttons.
		String fileKey=(fileAnswer==null?"":fileAnswer.getDisplayName());
		// while a transfer is running without an answer yet, report a placeholder
		return (busy&&("".equals(fileKey))?"__crc_file_transfer_locked__":fileKey);
	}

	@Override
	public void onProgress(long done, long total, CollectFileInfo info) {
		if(fileAnswer==null || fileAnswer.getInfo()!=info) {
			return;
		}
		// A total of 0 gives 0%. For example, 512 of 2048 gives 25.0, and the int cast truncates
		// any fraction.
		final float percent= (total==0)?0:(float) done /total*100F;

		postToUi(new Runnable() {
			@Override
			public void run() {
				setProgress((int) percent);
			}
		});
	}

	@Override
	public void onImageReady(Bitmap image, CollectFileInfo info) {
		if(fileAnswer==null || fileAnswer.getInfo()!=info) {
			return;
		}
		// The bitmap is stored for setFileImage on the next updateView, and it also lets the
		// download-only thread skip thumbnail generation.
		this.fileBitmap = image;
		refreshView();
	}

	@Override
	public void onStatusChanged(ImageTransferListener.TransferStatus status, CollectFileInfo info) {
		if(fileAnswer==null || fileAnswer.getInfo()!=info) {
			return;
		}
		if(ImageTransferListener.TransferStatus.VERIFIED.equals(status)) {
			// Reporting 100 of 100 sets progress to max, which hides the bar.
			onProgress(100,100,info);
		}
		refreshView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached=false;
		if(finishPending) {
			finishPending=false;
			// Replays a finish that arrived while detached, so busy is cleared and the view
			// redraws.
			onLoadFinished();
		}
	}

	@Override
	public void onClick(View v) {

		FileType fileType=null;
		FileSource fileSource=null;

		if(v.getId()==R.id.crcFileViewCameraButton) {
			// Both permissions must be granted at once; otherwise the click does nothing more.
			if ((TorvoViaApp.requestPermission(Manifest.permission.CAMERA, activity, true))
					&& (TorvoViaApp.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity, true))
			) {
				fileType = FileType.IMAGE;
				fileSource = FileSource.CAMERA;
			} else {
				return;
			}
		} else if(v.getId()==R.id.crcFileViewGalleryButton) {
			fileType = FileType.IMAGE;
			fileSource = FileSource.DOCUMENTS;
		} else if(v.getId()==R.id.crcFileViewSignatureButton) {
			startSignature();
			return;
		} else if(v.getId()==R.id.crcFileViewChooseButton) {
			fileType = FileType.ALL;
			fileSource = FileSource.ALL;
		}

		// The camera, gallery and choose buttons share one path into the chooser, using the type
		// and source picked above.
		if(v.getId()==R.id.crcFileViewCameraButton||v.getId()==R.id.crcFileViewGalleryButton||v.getId()==R.id.crcFileViewChooseButton) {
			launchChooser(fileType, fileSource);
			return;
		}

		if(v.getId()==R.id.crcFileViewUploadFile) {
			uploadFile();
		}
		else if(v.getId()==R.id.crcFileViewCloseFile) {
			closeFile();
		}
		else if(v.getId()==R.id.crcFileViewFileImage || v.getId()==R.id.crcFileViewFileThumb) {
			toggleThumbnail();
		}
		else if(v.getId()==R.id.crcFileViewStatusText) {
			viewFileExternally();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached=true;
		if(instances!=null) {
			// Removing this view from instances means a signature result that arrives afterwards
			// finds no view and is dropped.
			instances.values().removeAll(Collections.singleton(this));
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Changes whether loads ask for verification, what the collect thread does, and whether the
	 * close button shows.
	 */
	void setDownloadOnlyMode(boolean downloadBox) {
		this.downloadOnly = downloadBox;
	}

	/**
	 * imagecollect shows capture buttons according to captureSource, filecollect shows only the
	 * choose button, and unknown_qtype hides all of them. A null captureSource shows no image
	 * capture buttons.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		if(!editable) { closeButton.setVisibility(View.GONE); }
		if(this.questionType==QuestionType.imagecollect) {
			chooseButton.setVisibility(View.GONE);
			cameraButton.setVisibility(
					editable &&(
							CaptureSource.camera == captureSource
									|| CaptureSource.camera_and_gallery == captureSource
					)
							? View.VISIBLE : View.GONE);
			galleryButton.setVisibility(
					editable && (
							CaptureSource.gallery == captureSource
									|| CaptureSource.camera_and_gallery == captureSource
					)
							? View.VISIBLE : View.GONE);
			signatureButton.setVisibility(
					editable && (
							CaptureSource.signature == captureSource
					)
							? View.VISIBLE : View.GONE);
		} else {
			chooseButton.setVisibility(editable&&(this.questionType==QuestionType.filecollect)
					?View.VISIBLE:View.GONE);
			cameraButton.setVisibility(View.GONE);
			galleryButton.setVisibility(View.GONE);
			signatureButton.setVisibility(View.GONE);
		}
	}

	public void setResizable(boolean resizable) {
		fileImage.setClickable(resizable);
		fileThumb.setClickable(resizable);
		// A non-resizable view keeps thumbnailMode true, so the full fileImage is shown and clicks
		// cannot toggle it.
		thumbnailMode=!resizable;
	}

	/**
	 * Holds only a string key, so the view is reached through instances. The entry is removed on
	 * delivery, so each registration delivers at most once, and the preview bitmap is not used.
	 */
	static class SignatureResultBridge implements CRCollectSignatureActivity.SignatureCallback {
		String viewKey;

		SignatureResultBridge(CollectFileView view) {
			if(instances==null) {
				instances= new LinkedHashMap<String,CollectFileView>();
			}
			viewKey=view.toString();
			instances.put(viewKey, view);
		}
		@Override
		public void onSignatureCaptured(Bitmap preview, Uri sigFile) {
			CollectFileView view = (instances==null?null:instances.remove(viewKey));
			if(view!=null) {
				view.loadFile(sigFile);
			}
		}
	}
}
