// Stand-in for the decoder SDK's plugin registry (the SDK is a third party's and no registry serves
// it): holds the registered plugins, starts and stops them with the camera, fans each frame and
// decode out to the started ones, and tells monitors (the decode component) on the main thread,
// since plugins are also removed from background threads.
package com.honeywell.plugins;

import android.os.Handler;
import android.os.Looper;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {
	private static final List<SwiftPlugin> plugins = new CopyOnWriteArrayList<>();
	private static final List<PluginMonitorEventListener> monitors = new CopyOnWriteArrayList<>();
	private static boolean running;

	private static void onMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	public static void addPlugin(final SwiftPlugin plugin) {
		if (plugins.contains(plugin)) {
			return;
		}
		plugins.add(plugin);
		onMainThread(new Runnable() {
			public void run() {
				for (PluginMonitorEventListener monitor : monitors) {
					monitor.onPluginAdded(plugin);
				}
				if (running && plugins.contains(plugin)) {
					plugin.onStart();
				}
			}
		});
	}

	public static void removePlugin(final SwiftPlugin plugin) {
		if (!plugins.remove(plugin)) {
			return;
		}
		onMainThread(new Runnable() {
			public void run() {
				if (!plugin.isPaused()) {
					plugin.onStop();
				}
				for (PluginMonitorEventListener monitor : monitors) {
					monitor.onPluginRemoved(plugin);
				}
			}
		});
	}

	public static void removeAllPlugins() {
		for (SwiftPlugin plugin : plugins) {
			removePlugin(plugin);
		}
	}

	public static void startPlugins() {
		running = true;
		for (SwiftPlugin plugin : plugins) {
			if (plugin.isPaused()) {
				plugin.onStart();
			}
		}
	}

	public static void stopPlugins() {
		running = false;
		for (SwiftPlugin plugin : plugins) {
			if (!plugin.isPaused()) {
				plugin.onStop();
			}
		}
	}

	public static void onDecode(HSMDecodeResult[] results) {
		for (SwiftPlugin plugin : plugins) {
			if (plugin instanceof DecodeBasePlugin && !plugin.isPaused()) {
				((DecodeBasePlugin) plugin).onDecode(results);
			}
		}
	}

	public static void onDecodeFailed() {
		for (SwiftPlugin plugin : plugins) {
			if (plugin instanceof DecodeBasePlugin && !plugin.isPaused()) {
				((DecodeBasePlugin) plugin).onDecodeFailed();
			}
		}
	}

	public static void onImage(byte[] image, int width, int height) {
		for (SwiftPlugin plugin : plugins) {
			if (!plugin.isPaused()) {
				plugin.onImage(image, width, height);
			}
		}
	}

	/** A monitor added after plugins were registered is told of them at once. */
	public static void addPluginMonitorEventListener(PluginMonitorEventListener monitor) {
		if (!monitors.contains(monitor)) {
			monitors.add(monitor);
			for (SwiftPlugin plugin : plugins) {
				monitor.onPluginAdded(plugin);
			}
		}
	}

	public static void removePluginMonitorEventListener(PluginMonitorEventListener monitor) {
		monitors.remove(monitor);
	}

	static void resultFound() {
		onMainThread(new Runnable() {
			public void run() {
				for (PluginMonitorEventListener monitor : monitors) {
					monitor.onPluginResultFound();
				}
			}
		});
	}
}
