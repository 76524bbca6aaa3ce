// Stand-in for the decoder SDK's decode-window modes (the SDK is a third party's and no registry serves it).
package com.honeywell.barcode;

public enum WindowMode {
	OFF, CENTERING, WINDOWING
}
