/*
 * Applies FUSION-mode settings to a scan window view: batch scanning, framing or targeting, and
 * frame geometry. Setters reach the view only when the controller is in FUSION mode and its plugin
 * is a ScanWindowView, and they also record values in the controller's ScanProfile. Frame geometry
 * goes through a FramingHandler built on the plugin at construction. The constructor seeds the
 * view from a new FUSION profile; applySettings then pushes the controller's current profile, with
 * framing winning over targeting.
 */
package com.torvovia.libs.scanengine;

import android.graphics.Rect;

import com.honeywell.barcode.WindowMode;
import com.honeywell.plugins.DecodeBasePlugin;

import com.torvovia.libs.scanengine.ScanEngine.ScannerMode;

public class FusionDefaults extends ScanEngineAdapter {

	static final String tag = null;
	private final DecodeController controller;
	private FramingHandler framingHandler;

	FusionDefaults(DecodeController controller) {
		super(controller);
		this.controller = controller;

		// The cast requires the plugin to be a BaseScanView; the handler keeps this view for later
		// frame calls.
		framingHandler = new FramingHandler((BaseScanView) controller.getPlugin(), controller);

		applyDefaults();
	}

	private void setFramingEnabled(boolean enabled, boolean reload) {
		// The profile flag is recorded in FUSION mode even with no window view attached; reload
		// then re-runs the controller's settings application.
		if (controller.getMode() == ScannerMode.FUSION) {
			controller.getSettings().setFusionFramingEnabled(enabled);

			if (isScanWindow(getFusionView())) {
				((ScanWindowView) getFusionView()).setWindowing(enabled);
			}

			if (reload) {
				controller.applySettings(controller.getSettings());
			}
		}
	}

	private void setTargetingEnabled(boolean enabled, boolean reload) {
		if (controller.getMode() == ScannerMode.FUSION) {
			controller.getSettings().setFusionTargetingEnabled(enabled);

			if (isScanWindow(getFusionView())) {
				((ScanWindowView) getFusionView()).setCentering(enabled);
			}

			if (reload) {
				controller.applySettings(controller.getSettings());
			}
		}
	}

	private void applyWindowMode(final WindowMode mode) {
		if (isFramingViewReady()) {
			framingHandler.setWindowMode2(mode);
		}
	}

	private boolean isBatchViewReady() {
		return isFusionBatch() && isScanWindow(getFusionView());
	}

	private boolean isFramingViewReady() {
		return isFramingOrTargeting() && isScanWindow(getFusionView());
	}

	private BaseScanView getFusionView() {
		ScannerMode mode = controller.getMode();
		DecodeBasePlugin plugin = controller.getPlugin();

		// Returns null unless the mode is FUSION and the plugin is a ScanWindowView, so every
		// isScanWindow check on this result also checks the mode.
		return mode == ScannerMode.FUSION && isScanWindow(plugin) ? (BaseScanView) plugin : null;
	}

	private ScannerMode getScanMode() {
		return ScannerMode.FUSION;
	}

	private boolean isFramingOrTargeting() {
		return isFusionFraming() || isFusionTargeting();
	}

	private boolean isScanWindow(DecodeBasePlugin plugin) {
		return plugin instanceof ScanWindowView;
	}

	private void applyDefaults() {
		ScanProfile settings = ScanProfile.create(getScanMode());
		if (isScanWindow(getFusionView())) {
			ScanWindowView sv = (ScanWindowView) getFusionView();
			sv.setAutoCenter(settings.isFusionBatchEnabled());
			sv.setWindowing(settings.isFusionFramingEnabled());
			sv.setCentering(settings.isFusionTargetingEnabled());
			sv.setManualRequired(settings.isBatchConfirmRequired());
			sv.setEarlySubmitAllowed(settings.isBatchLessThanAllowed());
			sv.setScanCount(settings.getBatchCount());
			sv.setBatchGlue(settings.getBatchGlue());
			sv.setSkipExclude(settings.isBatchDefaultSelection());
			sv.setTouchAdjustable(settings.isFrameResizable());
			// Framing gives WINDOWING, else targeting gives CENTERING, else OFF; with both enabled
			// the result is WINDOWING.
			sv.setWindowMode(settings.isFusionFramingEnabled() ? WindowMode.WINDOWING : (settings.isFusionTargetingEnabled() ? WindowMode.CENTERING : WindowMode.OFF));
		}
	}

	private void setBatchEnabled(boolean enabled, boolean reload) {
		if (controller.getMode() == ScannerMode.FUSION) {
			controller.getSettings().setFusionBatchEnabled(enabled);

			if (isScanWindow(getFusionView())) {
				((ScanWindowView) getFusionView()).setAutoCenter(enabled);
			}

			if (reload) {
				controller.applySettings(controller.getSettings());
			}
		}
	}

	public void setBatchLessThanAllowed(boolean b) {
		// Unlike setBatchEnabled, the profile changes only when a batch view is ready, so a call
		// without one has no effect.
		if (isBatchViewReady()) {
			((ScanWindowView) getFusionView()).setEarlySubmitAllowed(b);
			controller.getSettings().setBatchLessThanAllowed(b);
		}
	}

	@Override
	void applySettings() {
		super.applySettings();
		ScanProfile profile = controller.getSettings();

		// Each call passes reload false so this pass does not call controller.applySettings again.
		setBatchEnabled(profile.isFusionBatchEnabled(), false);

		// Framing wins: when it is enabled, targeting is switched off in the profile, so in FUSION
		// mode the two are not left enabled together.
		if (profile.isFusionFramingEnabled()) {
			setFramingEnabled(profile.isFusionFramingEnabled(), false);
			setTargetingEnabled(false, false);
		} else {
			setFramingEnabled(false, false);
			setTargetingEnabled(profile.isFusionTargetingEnabled(), false);
		}

		// Batch options are pushed only with batch enabled, and each setter also needs a ready
		// batch view.
		if (profile.isFusionBatchEnabled()) {
			setBatchConfirmRequired(profile.isBatchConfirmRequired());
			setBatchLessThanAllowed(profile.isBatchLessThanAllowed());
			setBatchCount(profile.getBatchCount());
			setBatchGlue(profile.getBatchGlue());
			setBatchDefaultSelection(profile.isBatchDefaultSelection());
		}

		if (profile.isFusionFramingEnabled() || profile.isFusionTargetingEnabled()) {
			// Same precedence as the framing mode: rect, size, relative rect, percentages; the
			// fallback is a 50% frame for framing and a 50 by 50 centred size for targeting.
			if (profile.getFrame() != null) {
				setFrame(profile.getFrame());
			} else if (profile.getFrameWidth() != -1 && profile.getFrameHeight() != -1) {
				setCenteredSize(profile.getFrameWidth(), profile.getFrameHeight());
			} else if (profile.getFramePercentage() != null) {
				setFrameRelative(profile.getFramePercentage());
			} else if (profile.getFrameWidthPercentage() != -1 && profile.getFrameHeightPercentage() != -1) {
				setFramePercent(profile.getFrameWidthPercentage(), profile.getFrameHeightPercentage());
			} else if (profile.isFusionFramingEnabled()) {
				setFramePercent(50, 50);
			} else if (profile.isFusionTargetingEnabled()) {
				setCenteredSize(50, 50);
			}

			setTouchResizing(profile.isFrameResizable());

			// The window mode is set after the geometry, and only when a framing or targeting view
			// is ready.
			if(profile.isFusionFramingEnabled()) {
				applyWindowMode(WindowMode.WINDOWING);
			} else if(profile.isFusionTargetingEnabled()) {
				applyWindowMode(WindowMode.CENTERING);
			}
		}
	}

	public Rect getWindowRect() {
		// Null when no framing or targeting view is ready.
		if (isFramingViewReady()) {
			return framingHandler.getWindow();
		}
		return null;
	}

	public boolean isTouchResizing() {
		if (isFramingViewReady()) {
			return framingHandler.isTouchResizing();
		}
		return false;
	}

	public boolean isFusionBatch() {
		// These read the controller's current profile, not the defaults used by the constructor.
		return controller.getSettings().isFusionBatchEnabled();
	}

	public boolean isFusionFraming() {
		return controller.getSettings().isFusionFramingEnabled();
	}

	public boolean isFusionTargeting() {
		return controller.getSettings().isFusionTargetingEnabled();
	}

	public void setBatchCount(int n) {
		if (isBatchViewReady()) {
			((ScanWindowView) getFusionView()).setScanCount(n);
			controller.getSettings().setBatchCount(n);
		}
	}

	public void setBatchGlue(String glue) {
		if (isBatchViewReady()) {
			((ScanWindowView) getFusionView()).setBatchGlue(glue);
			controller.getSettings().setBatchGlue(glue);
		}
	}

	public void setBatchConfirmRequired(boolean b) {
		if (isBatchViewReady()) {
			((ScanWindowView) getFusionView()).setManualRequired(b);
			controller.getSettings().setBatchConfirmRequired(b);
		}
	}

	public void setBatchDefaultSelection(boolean b) {
		if (isBatchViewReady()) {
			((ScanWindowView) getFusionView()).setSkipExclude(b);
			controller.getSettings().setBatchDefaultSelection(b);
		}
	}

	public void setCenteredSize(int percentWidth, int percentHeight) {
		if (isFramingViewReady()) {
			framingHandler.setCenteredSize(percentWidth, percentHeight);
		}
	}

	public void setFrame(Rect adjustedRect) {
		if (isFramingViewReady()) {
			framingHandler.setFrame(adjustedRect);
		}
	}

	public void setFramePercent(int percentX, int percentY) {
		if (isFramingViewReady()) {
			framingHandler.setFramePercent(percentX, percentY);
		}
	}

	public void setFrameRelative(Rect coords) {
		if (isFramingViewReady()) {
			framingHandler.setFrameRelative(coords);
		}
	}

	public void setTouchResizing(boolean enabled) {
		if (isFramingViewReady()) {
			framingHandler.setTouchResizing(enabled);
		}
	}
}
