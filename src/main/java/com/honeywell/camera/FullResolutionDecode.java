/*
 * Takes a single full-resolution still from the shared camera and decodes barcodes from it.
 * scanBarcode stores the context, sets the zoom, queues a buffer and requests a JPEG. The JPEG
 * callback converts the image to 8-bit grayscale, saves it, decodes it, reports success or failure
 * to the plugins and restarts the preview. All state is static, so one capture at a time shares
 * the buffer and context.
 */
package com.honeywell.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.ImageUtils;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

public class FullResolutionDecode {
	/**
	 * Holds 2592 × 1944 = 5,038,848 bytes, one byte per pixel at that size.
	 */
	static byte[] callbackBuffer = new byte[2592 * 1944];
	static Context context;
	
	static Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Toast.makeText(context, "On RAW length = " + (data==null ? "null" : data.length), Toast.LENGTH_SHORT).show();
			// Decodes the shared callbackBuffer, not data, using fixed dimensions of 2528 × 1856.
			HSMDecodeResult[] decRes = DecodeManager.getInstance(context).decode(callbackBuffer, 2528, 1856);
			
			if (decRes.length > 0)
				PluginManager.onDecode(decRes);
			else 
				PluginManager.onDecodeFailed();

			// Taking a picture stops the camera preview, so it is restarted here.
			CameraManager.getInstance(context).startPreview();
	    }
	};
	static Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onPictureTaken(byte[] data, Camera camera) {
			// Decodes into a four-byte-per-pixel bitmap whose bytes run red, green, blue, alpha,
			// which the loop below depends on.
			Bitmap photoBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			Toast.makeText(context, "On BMP length = " + photoBmp.getByteCount() + " " + photoBmp.getWidth() + "," + photoBmp.getHeight(), Toast.LENGTH_LONG).show();
			ByteBuffer dest = ByteBuffer.allocate(photoBmp.getByteCount());
			photoBmp.copyPixelsToBuffer(dest);
			byte[] rgba = dest.array();
			byte[] gray_data = new byte[photoBmp.getWidth() * photoBmp.getHeight()];
			// i steps through output pixels and j through the matching four-byte source pixels,
			// skipping alpha.
			for (int i=0, j=0; i< gray_data.length; ++i, j+=4)
			{
				// Rec. 709 luma weights, for example R=200, G=100, B=50 gives 42.52 + 71.52 + 3.61
				// = 117.65, stored as 117; values above 127 read back as negative Java bytes but
				// keep the unsigned value's bits.
				gray_data[i] = (byte)((rgba[j] & 0xFF) * 0.2126 + (rgba[j+1] & 0xFF) * 0.7152 + (rgba[j+2] & 0xFF) * 0.0722);
				
			}
			ImageUtils.SaveRawImage("rawBMP.bmp", gray_data);
			
			HSMDecodeResult[] decRes = DecodeManager.getInstance(context).decode(gray_data, photoBmp.getWidth(), photoBmp.getHeight());
			
			if (decRes.length > 0)
				PluginManager.onDecode(decRes);
			else 
				PluginManager.onDecodeFailed();

			// The preview is stopped and started again so scanning resumes after the capture.
			CameraManager.getInstance(context).stopPreview();
			CameraManager.getInstance(context).startPreview();
	    }
	};
	
	/**
	 * The context is kept in a static field because the picture callbacks have no other way to
	 * reach it.
	 */
	public static void scanBarcode(final Context context) {
		FullResolutionDecode.context = context;
		
		Camera.Parameters params = CameraManager.getInstance(context).getCamera().getParameters();
		if (params.isZoomSupported())
			params.setZoom(Math.min(15, params.getMaxZoom()));
		CameraManager.getInstance(context).getCamera().setParameters(params);
		CameraManager.getInstance(context).getCamera().addCallbackBuffer(callbackBuffer);
		// Shutter and raw callbacks are null, so only the JPEG callback runs.
		CameraManager.getInstance(context).getCamera().takePicture(null, null, myPictureCallback_JPG);
	}
}
