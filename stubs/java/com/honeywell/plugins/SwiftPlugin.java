// Stand-in for the decoder SDK's plugin base (the SDK is a third party's and no registry serves it):
// a view laid over the camera preview that PluginManager starts, stops and feeds with frames, and
// that holds the listeners its results go to.
package com.honeywell.plugins;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwiftPlugin extends FrameLayout {
	private final List<PluginResultListener> resultListeners = new CopyOnWriteArrayList<>();
	private boolean started;

	public SwiftPlugin(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	protected void onStart() {
		started = true;
	}

	protected void onStop() {
		started = false;
	}

	protected void onDestroy() {
	}

	protected void onImage(byte[] image, int width, int height) {
	}

	/** Called each time a layout gives the plugin its size. */
	protected void onLayoutReady() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && right > left && bottom > top) {
			onLayoutReady();
		}
	}

	/** True while PluginManager has the plugin stopped. */
	public boolean isPaused() {
		return !started;
	}

	public void addResultListener(PluginResultListener listener) {
		if (!resultListeners.contains(listener)) {
			resultListeners.add(listener);
		}
	}

	public void removeResultListener(PluginResultListener listener) {
		resultListeners.remove(listener);
	}

	public List<PluginResultListener> getResultListeners() {
		return resultListeners;
	}

	/** The plugin has produced its result: PluginManager tells its monitors. */
	protected void finish() {
		PluginManager.resultFound();
	}

	protected void signalResultFound(int pluginId) {
		finish();
	}

	public void dispose() {
		onDestroy();
		resultListeners.clear();
	}
}
