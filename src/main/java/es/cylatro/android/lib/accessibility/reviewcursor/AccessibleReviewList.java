/*
 * Collects review points in insertion order and keeps the index of the one marked as default, with
 * -1 meaning none; the vector is created on the first add.
 */
package es.cylatro.android.lib.accessibility.reviewcursor;

import android.graphics.Point;

import java.util.Vector;

public class AccessibleReviewList {
	private Vector<Point> mPoints;
	private int						mDefaultItem;
	private int						mCurrentItem;
	
	public AccessibleReviewList() {
		mPoints = null;
		mDefaultItem = -1;
		mCurrentItem = -1;
	}
	
	public void addReviewPoint(Point point, boolean isDefault) {
		if (mPoints == null)
			mPoints = new Vector<Point>();
		mPoints.add(point);
		// A later default replaces an earlier one: adding three points with the second and third
		// marked leaves mDefaultItem at 2.
		if (isDefault)
			mDefaultItem = mPoints.size() - 1;
	}
	
	Point getCurrentReviewPoint() {
		if (mPoints == null || mDefaultItem == -1)
			return null;
		
		return null;
	}
}
