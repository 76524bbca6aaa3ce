/*
 * Fixed default camera settings: focus at infinity, torch flash mode, zoom zero and flash off.
 */
package com.honeywell.camera;

import android.hardware.Camera;

public class DefaultCameraSettings
{
	public String getFocusMode()
	{
		return Camera.Parameters.FOCUS_MODE_INFINITY;
	}
	public String getFlashMode() 
	{
		return Camera.Parameters.FLASH_MODE_TORCH;
	}
	public int getZoom() 
	{
		return 0;
	}
	public boolean getFlash() {
		return false;
	}
}
