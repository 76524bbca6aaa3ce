// Stand-in for the decoder SDK's version holder (the SDK is a third party's and no registry serves it).
package com.honeywell.misc;

public class APIVersion {
	public static String getVersion() {
		return "stand-in";
	}
}
