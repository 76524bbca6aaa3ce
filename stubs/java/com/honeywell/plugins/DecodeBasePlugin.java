// Stand-in for the decoder SDK's decoding plugin base (the SDK is a third party's and no registry
// serves it): receives decode results and draws the default aimer and overlay text.
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.honeywell.barcode.HSMDecodeResult;

public class DecodeBasePlugin extends SwiftPlugin {
	protected String overlayText = "";
	protected boolean hideOverlayText;
	protected boolean enableAimer = true;
	protected boolean hideAimer;
	private boolean soundEnabled = true;
	private boolean flashEnabled;
	private boolean autoContrastText;
	private int accentColor = Color.YELLOW;
	private final Paint aimerPaint = new Paint();
	private final Paint textPaint = new Paint();

	public DecodeBasePlugin(Context context) {
		super(context);
		aimerPaint.setColor(Color.RED);
		aimerPaint.setStrokeWidth(3);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(30);
	}

	protected void onDecode(HSMDecodeResult[] results) {
	}

	protected void onDecodeFailed() {
	}

	/** A stopped plugin takes no results. */
	protected boolean isBusy() {
		return isPaused();
	}

	protected void beepIfSoundEnabled() {
		if (soundEnabled) {
			SwiftPluginHelper.beep(getContext());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = Math.min(getWidth(), getHeight());
		if (enableAimer && !hideAimer) {
			SwiftPluginHelper.drawAimer(canvas, getWidth() / 2, getHeight() / 2, size / 11, aimerPaint);
		}
		if (!hideOverlayText && overlayText != null) {
			textPaint.setTextSize(Math.max(size / 30f, 12f));
			canvas.drawText(overlayText, (getWidth() - textPaint.measureText(overlayText)) / 2, getHeight() * 3 / 4f, textPaint);
		}
	}

	public void enableSound(boolean enabled) { soundEnabled = enabled; }
	/** Flash on decode (not the torch). */
	public void enableFlash(boolean enabled) { flashEnabled = enabled; }
	public boolean isFlashEnabled() { return flashEnabled; }
	public void enableAutoContrastText(boolean enabled) { autoContrastText = enabled; }
	public void enableAimer(boolean enabled) { enableAimer = enabled; postInvalidate(); }
	public void setHideAimer(boolean hidden) { hideAimer = hidden; }
	public void setAimerColor(int color) { aimerPaint.setColor(color); postInvalidate(); }
	public void setText(String text) { overlayText = text == null ? "" : text; postInvalidate(); }
	public void setTextColor(int color) { textPaint.setColor(color); postInvalidate(); }
	public void setAccentColor(int color) { accentColor = color; postInvalidate(); }
}
