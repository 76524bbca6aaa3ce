/*
 * Builds the scanner overlay on top of the decode plugin: a flash toggle, an optional on-screen
 * trigger, a zoom bar and a slide-up panel that shows OCR text for confirmation or editing.
 * Camera, zoom, flash and decoding switches go through the shared DecodeController, and the
 * widgets mirror its state. refreshUi runs on start and on each reset; it re-reads that state and
 * rebuilds the trigger, panel and custom decoder, while onDraw repositions the widgets on every
 * draw. With a trigger active, decoding follows triggerPressed; an open OCR panel pauses decoding
 * until hidePanel resumes it through syncDecoding.
 */
package com.torvovia.libs.scanengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.decode.DecodeResultListener;

import org.json.JSONObject;

import com.torvovia.libs.scanengine.ScanEngine.DisplayConfig;
import com.velsavan.app.texasjasmine.R;

class BaseScanView extends DecodeBasePlugin {

	private Context context;

	private ImageView flashButton;
	protected ImageView triggerButton;

	private RelativeLayout panel;
	private EditText textInput;
	private View zoomContainer;
	private SeekBar zoomBar;
	private TextView zoomLabel;

	/**
	 * OCR result shown in the panel and awaiting confirmation; set by handleOcrResults and cleared
	 * by hidePanel.
	 */
	private DecodedBarcode pendingResult;
	/**
	 * Decoder installed by updateCustomDecoder, kept so the controller's source is cleared only
	 * when it is this same instance.
	 */
	private OcrTextDecoder ocrDecoder;

	/**
	 * Shared controller fetched once in the constructor; every setting read and decode switch in
	 * this view goes through it.
	 */
	DecodeController controller;
	/**
	 * On-screen trigger state; with a trigger active, decoding runs only while this is true (see
	 * isInputBlocked and syncDecoding). onReset sets it back to false.
	 */
	private boolean triggerPressed;

	public BaseScanView(Context context) {
		super(context);
		this.context = context;

		controller = DecodeController.getInstance(context);
		// initViews only builds the widgets; their visibility and values are filled in later by
		// refreshUi from onStart.
		initViews(this.context);
	}

	private void addFlashButton(Context context) {
		flashButton = new ImageView(context);
		flashButton.setImageResource(R.drawable.flash_off);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true makes updateFlash flip the controller's flash state instead of only
				// redrawing the icon.
				updateFlash(true);
			}
		});
		addView(flashButton);
		flashButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds the trigger without attaching it; updateTrigger adds it only when the controller has
	 * a trigger active.
	 */
	private void addTriggerButton(Context context) {
		triggerButton = new ImageView(context);
		triggerButton.setImageResource(R.drawable.trigger_up);
		triggerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		int triggerSize = getResources().getDimensionPixelSize(R.dimen.trigger_size);
		triggerButton.setLayoutParams(new LinearLayout.LayoutParams(triggerSize, triggerSize));
	}

	private void addZoomBar(Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent for layout params but not attached; it is added
		// explicitly at the end of the method.
		zoomContainer = inflater.inflate(R.layout.zoom_bar, this, false);
		zoomBar = zoomContainer.findViewById(R.id.zoom_seek_bar);
		zoomLabel = zoomContainer.findViewById(R.id.zoom_text);

		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is used directly as the zoom percent, then updateZoom refreshes the bar
				// and label from the controller.
				controller.setZoomPercent(progress);
				updateZoom();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		addView(zoomContainer);
	}

	private void initViews(Context context) {
		addFlashButton(context);
		addTriggerButton(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; setupPanel attaches it once the view has a size.
		panel = (RelativeLayout) inflater.inflate(R.layout.ocr_panel, null, false);

		Button buttonOk = panel.findViewById(R.id.ok_button);
		Button buttonCancel = panel.findViewById(R.id.cancel_button);
		textInput = panel.findViewById(R.id.ocr_text);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitText();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePanel();
			}
		});

		addZoomBar(context);
	}

	/**
	 * Sends the panel text as the result; empty text or no pending result sends nothing. Edited
	 * text replaces the data through withData, e.g. pending data "AB1" changed to "AB7" dispatches
	 * a copy carrying "AB7". The panel closes in every case.
	 */
	private void submitText() {
		String text = textInput.getText().toString();
		if (!TextUtils.isEmpty(text) && pendingResult != null) {
			if (!text.equals(pendingResult.getData())) {
				pendingResult = pendingResult.withData(text);
			}
			controller.dispatchResults(new DecodedBarcode[]{pendingResult});
		}
		hidePanel();
	}

	/**
	 * Clearing pendingResult means a later submit dispatches nothing until a new OCR result
	 * arrives; syncDecoding resumes decoding only if no trigger is active or it is pressed.
	 */
	private void hidePanel() {
		pendingResult = null;
		panel.setVisibility(View.INVISIBLE);
		hideKeyboard();
		syncDecoding();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the panel is open, a touch anywhere on this view dismisses it and is consumed;
		// touches on the panel itself are swallowed by the listener set in setupPanel.
		if (panel != null && panel.getVisibility() == View.VISIBLE) {
			hidePanel();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	private void setupPanel() {
		// The panel is removed and re-added on each refresh, so it is attached once and comes
		// after the other children. It gets half the view's height, is shifted right by the view
		// width minus its own width, and starts hidden below the bottom edge.
		removeView(panel);
		panel.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.getLayoutParams().height = getHeight() / 2;
		panel.setTranslationX(getWidth() - panel.getWidth());
		positionPanel();
		addView(panel);

		panel.setVisibility(View.INVISIBLE);

		// Consume touches on the panel so they do not reach the view below
		panel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void positionPanel() {
		// A visible panel has its bottom on the view's bottom edge; a hidden one sits just below
		// the view. E.g. view height 1000, panel height 500: visible at 500, hidden at 1000.
		panel.setTranslationY(panel.getVisibility() == View.VISIBLE ? getHeight() - panel.getHeight() : getHeight());
	}

	protected JSONObject saveState() {
		return null;
	}

	protected void restoreState(JSONObject state) {
	}

	protected boolean isDecodeBlocked() {
		return isInputBlocked();
	}

	/**
	 * Takes over the results only when the display mode is not NONE, the first result is OCR text
	 * and the trigger does not block decoding; otherwise it returns false and changes nothing.
	 * Only barcodes[0] is shown, and decoding stops until the panel closes.
	 */
	boolean handleOcrResults(DecodedBarcode[] barcodes) {
		if (controller.getDisplayConfig() != DisplayConfig.NONE &&
				barcodes != null &&
				barcodes.length != 0 &&
				barcodes[0].getSymbology() == Symbology2.SESYM_OCR &&
				!isDecodeBlocked()) {
			pendingResult = barcodes[0];
			panel.setVisibility(View.VISIBLE);
			textInput.setText(pendingResult.getData());
			// Posted so the cursor moves to the end of the text after setText has taken effect.
			textInput.post(new Runnable() {
				@Override
				public void run() {
					textInput.setSelection(textInput.getText().length());
				}
			});

			// Only EDITABLE allows typing; the other display modes use TYPE_NULL, so no soft
			// keyboard opens and the text is only confirmed.
			if (controller.getDisplayConfig() == DisplayConfig.EDITABLE) {
				textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			} else {
				textInput.setInputType(InputType.TYPE_NULL);
			}

			stopDecoding();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshUi();
	}

	/**
	 * Clears the trigger and rebuilds the UI on the main thread, posting to this view when called
	 * from another thread, since views may only be touched there.
	 */
	protected void onReset() {
		triggerPressed = false;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			refreshUi();
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					refreshUi();
				}
			});
		}
	}

	private void refreshUi() {
		// Autofocus while idle is allowed when a trigger is active or a custom decoder source is
		// set.
		boolean allowAutoFocus = controller.isTriggerActive() || controller.getCustomDecoderSource() != null;
		controller.setAutoFocusWhileIdle(allowAutoFocus);
		zoomContainer.setVisibility(controller.isZoomSupported2() && controller.isZoomVisible() ? View.VISIBLE : View.GONE);
		updateZoom();
		flashButton.setVisibility(controller.hasFlash() && !controller.isFlashlightHidden() ? View.VISIBLE : View.GONE);
		updateFlash(false);
		updateTrigger();
		// setupPanel re-attaches and hides the panel, so a refresh closes any open OCR panel.
		setupPanel();
		updateCustomDecoder();
	}

	@Override
	protected void beepIfSoundEnabled() {
		super.beepIfSoundEnabled();
	}

	@Override
	protected void onDecode(HSMDecodeResult[] result) {
		// Results are dropped while an active trigger is not pressed. Otherwise the base class
		// handles them first, then listeners are notified; exceptions are logged, not thrown.
		if (!isDecodeBlocked()) {
			try {
				super.onDecode(result);
				notifyListeners(result);
			} catch (Exception ex) {
				HSMLog.e(ex);
			}
		}
	}

	private void notifyListeners(HSMDecodeResult[] res) {
		try {
			// finish runs before the listeners are called. Each listener is cast to
			// DecodeResultListener; an exception here is logged and ends the loop.
			finish();
			for (PluginResultListener listener : getResultListeners()) {
				((DecodeResultListener) listener).onHSMDecodeResult(res);
			}
		} catch (Exception ex) {
			HSMLog.e(ex);
		}
	}

	@Override
	protected void onDecodeFailed() {
		super.onDecodeFailed();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Lays the overlay out by hand on each draw: flash at the top-right inset by the overlay
		// margin, zoom bar centred at the top, trigger centred at the bottom, panel at half
		// height.
		float padding = getResources().getDimensionPixelSize(R.dimen.overlay_margin);
		flashButton.setX(getWidth() - flashButton.getWidth() - padding);
		flashButton.setY(getY() + padding);

		int percent = getResources().getInteger(R.integer.zoom_bar_width_percent);
		// E.g. width 1080 with zoom_bar_width_percent 60 gives 648 px; the width is written only
		// when it differs from the current one.
		int zoomWidth = (int) (getWidth() * (percent / 100.0));
		if (zoomContainer.getWidth() != zoomWidth) {
			zoomContainer.getLayoutParams().width = zoomWidth;
		}

		zoomContainer.setX(getWidth() / 2f - zoomContainer.getWidth() / 2f);
		// Centres the zoom bar vertically against the flash button: a 120 px button and a 40 px
		// bar give a 40 px offset.
		int zoomPadding = (flashButton.getHeight() - zoomBar.getHeight()) / 2;
		zoomContainer.setY(getY() + padding + zoomPadding);

		float padding2 = getResources().getDimensionPixelSize(R.dimen.trigger_margin);
		triggerButton.setX(getWidth() / 2f - triggerButton.getWidth() / 2f);
		triggerButton.setY(getY() + getHeight() - (triggerButton.getHeight() + padding2));

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
		layoutParams.height = getHeight() / 2;
		panel.setLayoutParams(layoutParams);

		positionPanel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onImage(byte[] frame, int width, int height) {
		super.onImage(frame, width, height);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * With OCR scanning on, each refresh installs a new OcrTextDecoder as the custom decoder
	 * source. Otherwise the source is cleared only if it is the one this view installed, so a
	 * source set elsewhere stays.
	 */
	private void updateCustomDecoder() {
		if (controller.isOcrScanning()) {
			ocrDecoder = new OcrTextDecoder(context);
			controller.setCustomDecoderSource(ocrDecoder);
		} else {
			if (controller.getCustomDecoderSource() == ocrDecoder) {
				controller.setCustomDecoderSource(null);
			}
			ocrDecoder = null;
		}
	}

	/**
	 * True only when a trigger is active and not pressed; without an active trigger, input is
	 * never blocked.
	 */
	boolean isInputBlocked() {
		return controller.isTriggerActive() && !triggerPressed;
	}

	/** The controller has delivered results: the view starts a new session. */
	void onResultsDelivered() {
		onReset();
	}

	protected void stopDecoding() {
		controller.disableDecoding();
	}

	/**
	 * Only ever enables decoding, and only when no trigger is active or it is pressed; stopping is
	 * left to stopDecoding.
	 */
	protected void syncDecoding() {
		if (!controller.isTriggerActive() || triggerPressed) {
			controller.enableDecoding();
		}
	}

	/**
	 * Mirrors the controller's zoom percent in the bar and label while the bar is shown; the label
	 * hides at 0, and 35 shows "35%". The percent is written back to the controller even when the
	 * bar is hidden.
	 */
	private void updateZoom() {
		int percent = controller.getZoomPercent();
		if (zoomContainer.getVisibility() == View.VISIBLE) {
			zoomBar.setProgress(percent);
			TextView textView = zoomLabel;
			if (percent > 0) {
				textView.setVisibility(View.VISIBLE);
				zoomLabel.setText(percent + "%");
			} else {
				textView.setVisibility(View.INVISIBLE);
			}
		}
		controller.setZoomPercent(percent);
	}

	private void updateTrigger() {
		// Removing then re-adding keeps a single trigger instance on top. Toggle style flips the
		// state on each click; hold style tracks finger down and up. With neither style, the
		// earlier listeners stay in place.
		if (controller.isTriggerActive()) {

			removeView(triggerButton);
			addView(triggerButton);
			updateTriggerIcon();

			if (controller.isToggleTrigger()) {
				triggerButton.setOnTouchListener(null);
				triggerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						triggerPressed = !triggerPressed;
						updateTriggerIcon();
					}
				});
			} else if (controller.isHoldTrigger()) {
				triggerButton.setOnClickListener(null);
				triggerButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							triggerPressed = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							triggerPressed = false;
						} else {
							// Actions other than DOWN, UP and CANCEL, such as MOVE, are not consumed
							// and leave the state unchanged.
							return false;
						}
						updateTriggerIcon();
						return true;
					}
				});
			}
		} else {
			removeView(triggerButton);
		}
	}

	/**
	 * When x is true the controller's flash state is flipped first; when false the icon is only
	 * redrawn from the current state. toggleFlash then gets the resulting state, and any exception
	 * is logged.
	 */
	private void updateFlash(boolean x) {
		try {
			boolean isOn = controller.isFlashOn();
			if (x) {
				isOn = !isOn;
				controller.setFlash(isOn);
			}
			flashButton.setImageResource(isOn ? R.drawable.flash_on : R.drawable.flash_off);
			controller.toggleFlash(isOn);
		} catch (Exception e) {
			Log.e("ScanEngine", "Trouble updating flash!", e);
		}
	}

	private void updateTriggerIcon() {
		// Icon and decoding change together: pressed resumes decoding through syncDecoding,
		// released stops it.
		if (triggerPressed) {
			triggerButton.setImageResource(R.drawable.trigger_down);
			syncDecoding();
		} else {
			triggerButton.setImageResource(R.drawable.trigger_up);
			stopDecoding();
		}
	}

	@Override
	public void setAccentColor(int color) {
		super.setAccentColor(color);
		Drawable icon = zoomBar.getProgressDrawable();
		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		icon = zoomBar.getThumb();
		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		zoomLabel.setTextColor(color);
	}
}
