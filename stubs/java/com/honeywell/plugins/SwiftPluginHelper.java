// Stand-in for the decoder SDK's plugin helpers (the SDK is a third party's and no registry serves it):
// camera-image <-> view coordinates, the aimer, drawables by name and the decode beep.
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.WindowManager;

import com.honeywell.camera.CameraManager;

public class SwiftPluginHelper {

	/** Degrees (0, 90, 180, 270) the camera image is turned clockwise to stand as the screen does. */
	public static int getScreenRotation(Context context) {
		int screen = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			Camera.getCameraInfo(Math.max(0, CameraManager.getInstance(context).getOpenCameraIndex()), info);
		} catch (RuntimeException e) {
			info.orientation = 90;
		}
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation + screen) % 360
				: (info.orientation - screen + 360) % 360;
	}

	public static Point imgCoordToViewCoord(Point img, int viewW, int viewH, int imgW, int imgH, int rotation) {
		return imgCoordToViewCoord(img, viewW, viewH, imgW, imgH, rotation, false);
	}

	/** Turns the image point by rotation, scales it to the view, and mirrors it for the front camera. */
	public static Point imgCoordToViewCoord(Point img, int viewW, int viewH, int imgW, int imgH, int rotation, boolean mirrored) {
		boolean turned = rotation == 90 || rotation == 270;
		int x = rotation == 90 ? imgH - img.y : rotation == 180 ? imgW - img.x : rotation == 270 ? img.y : img.x;
		int y = rotation == 90 ? img.x : rotation == 180 ? imgH - img.y : rotation == 270 ? imgW - img.x : img.y;
		int viewX = x * viewW / Math.max(1, turned ? imgH : imgW);
		int viewY = y * viewH / Math.max(1, turned ? imgW : imgH);
		return new Point(mirrored ? viewW - viewX : viewX, viewY);
	}

	/** The inverse of imgCoordToViewCoord (without mirroring). */
	public static Point convertScreenToImage(Point view, int viewW, int viewH, int imgW, int imgH, int rotation) {
		boolean turned = rotation == 90 || rotation == 270;
		int x = view.x * (turned ? imgH : imgW) / Math.max(1, viewW);
		int y = view.y * (turned ? imgW : imgH) / Math.max(1, viewH);
		return rotation == 90 ? new Point(y, imgH - x) : rotation == 180 ? new Point(imgW - x, imgH - y)
				: rotation == 270 ? new Point(imgW - y, x) : new Point(x, y);
	}

	public static void drawAimer(Canvas canvas, int x, int y, int size) {
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
		drawAimer(canvas, x, y, size, paint);
	}

	/** A cross of the given size centred on x, y. */
	public static void drawAimer(Canvas canvas, int x, int y, int size, Paint paint) {
		canvas.drawLine(x - size, y, x + size, y, paint);
		canvas.drawLine(x, y - size, x, y + size, paint);
	}

	public static Bitmap loadImageFromResourceDrawable(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
	}

	private static ToneGenerator tone;

	public static synchronized void beep(Context context) {
		try {
			if (tone == null) {
				tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			}
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		} catch (RuntimeException e) {
			// no audio device
		}
	}
}
