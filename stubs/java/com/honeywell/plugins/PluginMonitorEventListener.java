// Stand-in for the decoder SDK's plugin monitor (the SDK is a third party's and no registry serves it):
// told on the main thread when a plugin is registered, removed, or has produced its result.
package com.honeywell.plugins;

public interface PluginMonitorEventListener {
	void onPluginAdded(SwiftPlugin plugin);

	void onPluginRemoved(SwiftPlugin plugin);

	void onPluginResultFound();
}
