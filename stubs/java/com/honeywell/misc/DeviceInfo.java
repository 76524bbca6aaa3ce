// Stand-in for the decoder SDK's device identity (the SDK is a third party's and no registry serves
// it): the bytes the native licence calls receive, here the device model and ANDROID_ID.
package com.honeywell.misc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

public class DeviceInfo {
	public static byte[] getDeviceInfo(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (Build.MANUFACTURER + "|" + Build.MODEL + "|" + id + "\0").getBytes(StandardCharsets.UTF_8);
	}
}
