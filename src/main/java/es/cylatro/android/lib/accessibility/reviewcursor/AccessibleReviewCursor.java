/*
 * Follows a finger across the screen and tells accessible elements when it enters, moves over or
 * leaves them, and tells a listener when the cursor is switched on or off. Move events pass from
 * processTouchEvent to onMouseMove, which snaps the raw position to a 10-pixel grid and hit-tests
 * the view tree through getElementAt. currentElement holds the element under the finger, and
 * lastElement holds the last one entered, so deactivate can still notify it after the finger has
 * left. A top-level element, when set, takes the place of hit testing.
 */
package es.cylatro.android.lib.accessibility.reviewcursor;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class AccessibleReviewCursor {

	private AccessibleReviewCursorListener listener					= null;
	private ViewGroup mainView										= null;
	private AccessibleReviewCursorElement currentElement			= null;
	private AccessibleReviewCursorElement lastElement				= null;
	private AccessibleReviewCursorElement topLevelReviewCursorElement = null;
	
	
	
	public void setEventListener (AccessibleReviewCursorListener listener) {
		this.listener = listener;
		
	}
	
	
	public void setTopLevelReviewCursorElement(AccessibleReviewCursorElement topLevelReviewCursorElement) {
		this.topLevelReviewCursorElement = topLevelReviewCursorElement;
	}
	
	public void setView (ViewGroup mainView) {
		this.mainView = mainView;
	}

	
	public void activate () {
		this.currentElement = null;
		this.lastElement = null;
		if (this.listener != null) {
			this.listener.onReviewCursorActivated ();
		}
	}

	
	public void deactivate () {
		if (this.lastElement != null) {
			this.lastElement.onReviewCursorDeactivated();
		}
		if (this.listener != null) {
			this.listener.onReviewCursorDeactivated ();
		}
	}
	
	
	/**
	 * Searches children in order, depth first, and returns the first visible element whose window
	 * bounds contain the point; the right and bottom edges are exclusive. A visible group with no
	 * match inside lets the search go on to later siblings.
	 */
	public AccessibleReviewCursorElement getElementAt (ViewGroup mainView, int x, int y) {
		if (topLevelReviewCursorElement != null) {
			return topLevelReviewCursorElement;
		}
		
		if (mainView == null) return null;
		
		int [] loc = new int [2];
		int numChildren = mainView.getChildCount ();
		for (int i = 0; i < numChildren; i++) {
			View child = mainView.getChildAt (i);
			child.getLocationInWindow (loc);
			
			int startx = loc [0];
			int starty = loc [1];
			int endx = startx + child.getWidth ();
			int endy = starty + child.getHeight ();
			
			if (x >= startx && x < endx && y >= starty && y < endy) {

				if (child instanceof AccessibleReviewCursorElement && child.getVisibility() == View.VISIBLE) {
					return (AccessibleReviewCursorElement) child;
				
				} else if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
					AccessibleReviewCursorElement ele = this.getElementAt ((ViewGroup) child, x, y);
					if (ele != null) {
						return ele;
					}
				}
			}
		}
			
		return null;
	}
	
	
	public void onMouseMove (MotionEvent event) {
		int eventRawX = (int) event.getRawX ();
		int eventRawY = (int) event.getRawY ();
		
		int cellSize = 10;
		// Integer division truncates, so a raw position of 127,43 becomes 120,40.
		int snapRawX = (eventRawX / cellSize) * cellSize;
		int snapRawY = (eventRawY / cellSize) * cellSize;
		
		AccessibleReviewCursorElement accElement = this.getElementAt (this.mainView, snapRawX, snapRawY);
		// Leave is sent before the new element gets enter, and currentElement is reset so that a
		// finger over empty space leaves no element current.
		if (this.currentElement != null && accElement != this.currentElement) {
			this.currentElement.onReviewCursorLeave();
			this.currentElement = null;
		}
		if (accElement != null && accElement != this.currentElement) {
			accElement.onReviewCursorEnter();
			this.currentElement = accElement;
			this.lastElement = accElement;
		}
		// Move follows enter on the first event over an element and is repeated on every later
		// event over it.
		if (accElement != null) {
			accElement.onReviewCursorMove(snapRawX, snapRawY);
		}
	}
	
	
	public boolean processTouchEvent (MotionEvent event) {
	    int eventAction = event.getAction();
	    
	    switch (eventAction) {
	    case MotionEvent.ACTION_MOVE:
	   		this.onMouseMove (event);
	    	break;
	    }
		// Returns true for any action, so the touch stream is consumed even when no element is
		// hit.
		return true;
	}


	public boolean moveFocusToPosition(int x, int y) {
		Log.v ("EDIT", "moveFocusToPoint: " + x + " " + y);
		// Empezamos siempre buscando desde la vista principal
		this.currentElement = null;
		this.lastElement = null;
		
		AccessibleReviewCursorElement accElement = this.getElementAt(this.mainView, x, y);
		if (accElement == null) {
			Log.v ("EDIT", "Element not found!");
			return false;
		}
		accElement.onReviewMoveToPosition (x, y);
		
		return true;
	}

}
