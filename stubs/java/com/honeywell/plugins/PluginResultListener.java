// Stand-in for the decoder SDK's plugin listener marker (the SDK is a third party's and no registry serves it).
package com.honeywell.plugins;

public interface PluginResultListener {
}
