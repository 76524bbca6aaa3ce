package com.honeywell.plugins.ar;

import android.graphics.Point;

import com.honeywell.barcode.HSMDecodeResult;

////////////////////////////////////////////////////////////////////////////////
/**
 * Models a frame overlay for a decode result that is displayed in AR mode
 */
public class ARFrame {
    public Boolean selected = false;                    /// True to indicate that the frame is selected
    public int number;                                  /// Frame number
	public Point tl;                                    /// Top left corner location within view
	public Point tr;                                    /// Top right corner location within view
	public Point bl;                                    /// Bottom left corner location within view
	public Point br;                                    /// Bottom right corner location within view
    HSMDecodeResult result;                             /// Decode result object
    private float minX = 0;                             /// Minimum X value of frame bounding box
    private float maxX = 0;                             /// Maximum X value of frame bounding box
    private float minY = 0;                             /// Minimum Y value of frame bounding box
    private float maxY = 0;                             /// Maximum Y value of frame bounding box
    
	////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor saves the corner point coordinates
     */
	public ARFrame(HSMDecodeResult r, Point TL, Point TR, Point BL, Point BR, int NUM) {
		// The corners are kept by reference and the bounding box below is computed only here, so
		// moving a corner point afterwards does not move the touch area.
		result = r;
		tl = TL;
		tr = TR;
		bl = BL;
		br = BR;
		number = NUM;

        // Calculate bounding box
        minX = Math.min(Math.min(Math.min(tl.x, tr.x), bl.x), br.x);
        // The box is the extent of all four corners, so it holds for any corner order or rotation.
        // For example, corner x values 10, 40, 12 and 38 give minX 10 and maxX 40.
        maxX = Math.max(Math.max(Math.max(tl.x, tr.x), bl.x), br.x);
        minY = Math.min(Math.min(Math.min(tl.y, tr.y), bl.y), br.y);
        maxY = Math.max(Math.max(Math.max(tl.y, tr.y), bl.y), br.y);
	}
	
	////////////////////////////////////////////////////////////////////////////
    /**
     * Check if a point lies within a polygon
     * 
     * @param adj Array of Points containing polygon corner values
     * @param testx X coordinate of test point
     * @param testy Y coordinate of test point
     * @return True if the point lies within boundaries
     */
    private boolean pointInPoly2(Point[] adj, float testx, float testy)
    {
        // The test is inclusive on every edge, so a touch exactly on minX or maxY counts as
        // inside. For a rotated frame, the box also covers the corner areas outside the drawn
        // outline.
        return testx >= minX && testx <= maxX && testy >= minY && testy <= maxY;
    }
	
	////////////////////////////////////////////////////////////////////////////
    /**
     * Calculate the centroid of the frame
     * 
     * @return Point of the frame centoid
     */
	public Point GetCentroid() {
		Point center = new Point();
		// Integer division truncates. For example, x values 10, 11, 10 and 11 sum to 42, which
		// gives 10, not 10.5.
		center.x = (tl.x + tr.x + bl.x + br.x)/4;
		center.y = (tl.y + tr.y + bl.y + br.y)/4;
		return center;
	}
	
	////////////////////////////////////////////////////////////////////////////
    /**
     * Check if a point lies within the frame polygon
     * 
     * @param x X coordinate of point
     * @param y Y coordinate of point
     * @return True if the point lies within the frame polygon
     */
    public Boolean IsPointWithin(int x, int y) {
        return pointInPoly2(new Point[]{tl, tr, bl, br}, x, y);
    }
}
