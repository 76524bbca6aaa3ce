// Stand-in for the decoder SDK's icon helper (the SDK is a third party's and no registry serves it):
// draws a bitmap, if there is one, at a point of a canvas.
package com.honeywell.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasIcon {
	private final Bitmap bitmap;

	public CanvasIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void Draw(Canvas canvas, int x, int y, Paint paint) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x, y, paint);
		}
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}
}
