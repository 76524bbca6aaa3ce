// Stand-in for the decoder SDK's image helpers (the SDK is a third party's and no registry serves it):
// greyscale camera frames (one byte per pixel) to bitmaps, JPEG/PNG bytes and files.
package com.honeywell.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	public static Bitmap CreateGreyscaleBitmap(byte[] grey, int width, int height) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int y = grey[i] & 0xFF;
			pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** JPEG bytes of the frame cropped to the bounds' enclosing rectangle (the whole frame without bounds). */
	public static byte[] CreateCroppedGreyscaleJpg(byte[] grey, int width, int height, BarcodeBounds bounds, int quality) {
		Bitmap image = CreateGreyscaleBitmap(grey, width, height);
		if (bounds != null) {
			Rect r = new Rect(Math.min(bounds.getTopLeft().x, bounds.getBottomLeft().x), Math.min(bounds.getTopLeft().y, bounds.getTopRight().y),
					Math.max(bounds.getTopRight().x, bounds.getBottomRight().x), Math.max(bounds.getBottomLeft().y, bounds.getBottomRight().y));
			if (r.intersect(0, 0, width, height) && !r.isEmpty()) {
				image = Bitmap.createBitmap(image, r.left, r.top, r.width(), r.height());
			}
		}
		return compress(image, Bitmap.CompressFormat.JPEG, quality);
	}

	public static boolean SaveImageAsJPG(String fileName, byte[] grey, int width, int height, int quality) {
		return SaveRawImage(fileName, compress(CreateGreyscaleBitmap(grey, width, height), Bitmap.CompressFormat.JPEG, quality));
	}

	public static boolean SaveImageAsPNG(String fileName, byte[] grey, int width, int height) {
		return SaveRawImage(fileName, compress(CreateGreyscaleBitmap(grey, width, height), Bitmap.CompressFormat.PNG, 100));
	}

	public static boolean SaveRawImage(String fileName, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static byte[] compress(Bitmap image, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(format, quality, out);
		return out.toByteArray();
	}
}
