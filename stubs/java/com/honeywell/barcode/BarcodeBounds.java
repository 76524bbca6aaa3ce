// Stand-in for the decoder SDK's bounds type (the SDK is a third party's and no registry serves it):
// the four corners of a barcode, as x,y pairs clockwise from top-left, in an image of the given size.
package com.honeywell.barcode;

import android.graphics.Point;

public class BarcodeBounds {
	private final int[] corners;
	private final int imageWidth;
	private final int imageHeight;

	public BarcodeBounds(int[] corners, int imageWidth, int imageHeight) {
		this.corners = corners == null ? new int[8] : corners;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	private Point corner(int index) {
		return new Point(corners[2 * index], corners[2 * index + 1]);
	}

	public Point getTopLeft() { return corner(0); }
	public Point getTopRight() { return corner(1); }
	public Point getBottomRight() { return corner(2); }
	public Point getBottomLeft() { return corner(3); }
	public int getOriginalImageWidth() { return imageWidth; }
	public int getOriginalImageHeight() { return imageHeight; }
}
