/*
 * Applies frame settings from the controller's ScanProfile to a framing window, passing every
 * frame operation on to a FramingHandler. The window is looked up from the controller on each call
 * and is null unless the mode is FRAMING and the plugin is a ScanWindowView2. The constructor sets
 * the initial window mode from a fresh profile, and applySettings later pushes the controller's
 * live profile.
 */
package com.torvovia.libs.scanengine;

import android.graphics.Rect;

import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.DecodeBasePlugin;

import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;

public class FramingHandler2 extends ScanEngineAdapter {

	private FramingHandler framingHandler;
	DecodeController controller;


	FramingHandler2(DecodeController controller) {
		super(controller);
		this.controller = controller;
		framingHandler = new FramingHandler(findWindow(), controller);

		if (findWindow() != null) {
			// Initial window mode and touch resizing come from a new FRAMING profile, not the
			// controller's current settings.
			ScanProfile settings = ScanProfile.create(getScanMode());
			findWindow().setWindowMode(settings.getScannerMode() == ScannerMode.FRAMING ? WindowMode.WINDOWING : WindowMode.CENTERING);
			findWindow().enableTouchResizing(settings.isFrameResizable());
		}
	}

	@Override
	void applySettings() {
		super.applySettings();

		ScanProfile settings = controller.getSettings();
		// The first match wins: explicit rect, then size, then relative rect, then width and
		// height percentages, with -1 meaning unset. In FRAMING mode the fallback is a 50% by 50%
		// frame.
		if (settings.getFrame() != null) {
			setFrame(settings.getFrame());
		} else if (settings.getFrameWidth() != -1 && settings.getFrameHeight() != -1) {
			setCenteredSize(settings.getFrameWidth(), settings.getFrameHeight());
		} else if (settings.getFramePercentage() != null) {
			setFrameRelative(settings.getFramePercentage());
		} else if (settings.getFrameWidthPercentage() != -1 && settings.getFrameHeightPercentage() != -1) {
			setFramePercent(settings.getFrameWidthPercentage(), settings.getFrameHeightPercentage());
		} else if (getScanMode() == ScannerMode.FRAMING) {
			setFramePercent(50, 50);
		} else if (getScanMode() == ScannerMode.TARGETING) {
			setCenteredSize(50, 50);
		}

		setTouchResizing(settings.isFrameResizable());
	}

	public Rect getWindowRect() {
		return  findWindow() == null ? null : findWindow().getWindowRect();
	}

	protected ScanWindowView2 findWindow() {
		ScannerMode mode = controller.getMode();
		DecodeBasePlugin plugin = controller.getPlugin();

		return mode == ScannerMode.FRAMING && plugin instanceof ScanWindowView2 ? (ScanWindowView2) plugin : null;
	}

	ScannerMode getScanMode() {
		// Fixed to FRAMING here; the constructor and applySettings choose their defaults from this
		// value.
		return ScannerMode.FRAMING;
	}

	public boolean isTouchResizing() {
		return framingHandler.isTouchResizing();
	}

	public void setCenteredSize(int width, int height) {
		framingHandler.setCenteredSize(width, height);
	}

	public void setFrame(Rect adjustedRect) {
		framingHandler.setFrame(adjustedRect);
	}

	public void setFramePercent(int percentX, int percentY) {
		framingHandler.setFramePercent(percentX, percentY);
	}

	public void setFrameRelative(Rect coords) {
		framingHandler.setFrameRelative(coords);
	}

	public void setTouchResizing(boolean enabled) {
		framingHandler.setTouchResizing(enabled);
	}
}
