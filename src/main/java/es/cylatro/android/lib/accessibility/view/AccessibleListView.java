/*
 * A ListView that keeps its own copy of the selected position and announces each move through an
 * optional speech client, braille client and sound manager. Arrow keys and touch-scroll gestures
 * both end in the onTouchScroll methods. These move the selection with setSelection or the list's
 * arrowScroll, then call speakSelectedItem and brailleOutSelectedItem. The copy lives in
 * internalSelectedItem. It is kept current by setSelection, by a private listener installed in the
 * constructor, and by hover events while system touch exploration is active. Review-cursor
 * callbacks map window coordinates to rows, and a navigation helper can claim keys and left/right
 * gestures while it is active.
 */
package es.cylatro.android.lib.accessibility.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;

import java.lang.reflect.Method;

/**
 * ListView with accessibility support.
 * <ul>
 * <li>Override {@link ListView#setOnItemSelectedListener(android.widget.AdapterView.OnItemSelectedListener)
 * setOnItemSelectedListener} in order to add accessibility to this listener.</li>
 * <li> Provide a <i>toggle navigation mode</i> command which usage is up to the developer. Usually this command will be
 * used within a {@link BaseAccessibilityActivity} instance.</li>
 * </ul>
 * 
 */
public class AccessibleListView extends ListView implements AccessibleView, AccessibleReviewCursorElement,
		AccessibleNavigationView {

	/** The channel into which the speaker will speak. */
	private SpeechClient speaker = null;
	/** The check to see the previous reviewed item. */
	private int previousReviewItem = -1;
	/** The context in which the view is being used. */
	private Context context = null;
	/** The selected item in this table. */
	private int internalSelectedItem = -1;
	/** Whether the screen reader should automatically focus the first element in this list. */
	private boolean firstItemOnFocus = true;
	/** Whether the screen reader should block on top of the table or leave the focus go to the top */
	private boolean blockTopBottom = false;
	/** Time of the last key press */
	private long lastKeyTime = 0;
	/** Class to perform panning in 2D */
	private AccessibleNavigationHelper navigationHelper = null;
	
	/**
	 * Caller's listener. The private SelectionListener registered on the base class forwards to it
	 * after updating internalSelectedItem.
	 */
	private OnItemSelectedListener itemSelectedListener = null;
	
	/**
	 * When false, speak() leaves out the spoken list-name prefix and only announces the item.
	 */
	private boolean speakControlType = true;
	
	/**
	 * Text of the last item announced by speakSelectedItem. It is handed to the navigation helper
	 * when navigation mode starts, and is null until something has been announced.
	 */
	private String lastReviewText = null;
	
	/**
	 * Optional; every use is null-checked, so without it moves make no sounds.
	 */
	private SoundManager soundManager = null;
	
	/**
	 * Optional; brailleOutSelectedItem returns at once while this is null.
	 */
	private BrailleClient brailleClient = null;
	
	private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();
	
	/**
	 * Optional source of the list-numbering preference; while null, position numbering stays on.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Class constructor.
	 * 
	 */
	public AccessibleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		navigationHelper = new AccessibleNavigationHelper(context);
		// The listener goes straight to the base class because this class's
		// setOnItemSelectedListener only stores the caller's listener. Without it,
		// internalSelectedItem would not follow selection changes made by the base list.
		super.setOnItemSelectedListener(new SelectionListener());
	}

	/**
	 * Also passes the preferences to the navigation helper, so both read the same settings.
	 */
	public void setSharedPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
		if(navigationHelper != null) {
			navigationHelper.setSharedPreferences(preferences);
		}
	}
	
	public void setSoundManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}
	
	/**
	 * Does not call the base method; the listener is stored and invoked from SelectionListener,
	 * which updates internalSelectedItem first.
	 */
	public void setOnItemSelectedListener (OnItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}

	/**
	 * When true, scrolling past the first or last row stays inside the list instead of moving
	 * focus to the neighbouring view.
	 */
	public void setBlockTopBottom(boolean blockTopBottom) {
		this.blockTopBottom = blockTopBottom;
	}

	/**
	 * May differ from the base class's selection, for example after hover events while touch
	 * exploration is active.
	 */
	public int getInternalSelectedItem() {
		return internalSelectedItem;
	}
	
	/**
	 * Any navigation mode is ended on both gain and loss of focus. The announcement is skipped
	 * entirely while system touch exploration is active.
	 */
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return;
		}
		if(navigationHelper != null) {
			navigationHelper.deactivate();
		}
		// 1234 marks focus requested back from the review cursor; nothing is announced then.
		if(direction != 1234) {
			if(gainFocus) {
				if(firstItemOnFocus) {
					// With firstItemOnFocus set, every focus gain resets the selection to row 0
					// before anything is spoken.
					setSelection(0);
				}
				if(speaker != null) {
					// Directional arrivals stop current speech at priority 20 and other arrivals
					// at 10. In both cases the announcement then goes out at priority 10.
					switch(direction) {
						case View.FOCUS_LEFT:
						case View.FOCUS_UP:
						case View.FOCUS_DOWN:
						case View.FOCUS_RIGHT:
							speaker.stop(20);
							break;
						default:
							speaker.stop(10);
							break;
					}
					speak(10);
				}
			}
		}
	}

	public void setFirstItemOnFocus(boolean firstItemOnFocus) {
		this.firstItemOnFocus = firstItemOnFocus;
	}
	
	/******************************************************************
	 * FUNCTIONS THAT SIMULATE THE ACTIONS OF A SCREEN READER
	 ******************************************************************/

	public void speak(int priority) {
		// speakSelectedItem still runs without a speaker, which updates lastReviewText, and
		// braille output does not depend on speech.
		if ((speaker != null) && (speakControlType)) {
			speaker.speak(priority, context.getString(R.string.access_list_name));
		}
		speakSelectedItem(priority);
		brailleOutSelectedItem();
	}

	/** Speak the selected Item in the ListView */
	public void speakSelectedItem(int priority) {
		// Any exception, such as from a null adapter, is swallowed so that a failed announcement
		// never interrupts navigation.
		try {
			String tmp_s = null;
			int tmp = getCount();
			int tmpIndex = getSelectedItemPosition();
			// Returns quietly for an empty list or a position outside 0..count-1, such as -1 for
			// no selection.
			if ((tmp == 0) || (tmpIndex < 0) || (tmpIndex >= tmp)) {
				return;
			}
			Object obj = getAdapter().getItem(tmpIndex);
			if(obj == null) {
				return;
			}
			tmp_s = obj.toString();
			if (tmp_s != null) {
				lastReviewText = tmp_s;
				boolean turnOffCounter = false;
				if(preferences != null) {
					turnOffCounter = preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
				}
				// Unless the preference turns numbering off, a position suffix is appended. For
				// the third of 10 items, the item text gets a separator, then "3", the
				// access_generic_of string and "10".
				tmp_s += (turnOffCounter == true ? "" : " \u00a8, " + (tmpIndex + 1) + " " 
							+ context.getString(R.string.access_generic_of) + " " 
							+ tmp);
				if(speaker != null) {
					speaker.speakAnnounce(priority, tmp_s);					
				}
			}
		}
		catch (Exception e) {
			
		}
	}

	/** Generate the Braille for the SelectedItem in the ListView */
	public void brailleOutSelectedItem() {
		// Exceptions are swallowed here too, so braille failures never reach the caller.
		try {
			if (brailleClient == null) {
				return;
			}
			brailleClient.setBrailleStartPosition(1);
			String tmp_s = null;
			int tmp = getCount();
			int tmpIndex = getSelectedItemPosition();
			
			// tmp_s stays null when the selection is invalid or the item is null, and the role is
			// still appended with that null text.
			if ((tmpIndex >= 0) && (tmpIndex < tmp)) {
				Object obj = getAdapter().getItem(tmpIndex);
				if(obj != null) {
					tmp_s = obj.toString();
				}
			}
			int pos_in_set = -1;
			int set_size = -1;
			// Position and set size are 1-based and are set only for a valid selection; otherwise
			// both stay -1. For example, selection 4 in a list of 7 gives 5 and 7.
			if(tmp > 0) {
				if ((tmpIndex >= 0) && (tmpIndex < tmp)) {
					pos_in_set = tmpIndex + 1;
					set_size = tmp;
				}
			}
			int flags = 0;
			// This flag value is passed only while the list is disabled.
			if(isEnabled() == false) {
				flags = 256;
			}
			brailleClient.appendRole(tmp_s, 2, pos_in_set, set_size, flags, -1, -1, -1, -1);
			brailleClient.render();
		}
		catch(Exception e) {
			
		}
	}
	
	/** Sets the Speechclient to be used when the View needs to speak. */
	public void setSpeechClient(SpeechClient speaker) {
		this.speaker = speaker;
		if(navigationHelper != null) {
			navigationHelper.setSpeechClient(speaker);
		}
	}
	
	/** Sets the BrailleClient to be used when the View needs to do brailleOutput. */
	public void setBrailleClient(BrailleClient brailleClient) {
		this.brailleClient = brailleClient;
	}

	/************************************************************
	 * DEFINITION of ACCESSIBLEVIEW interface 
	 ************************************************************/
	public boolean onTouchScrollDown(int movements) {
		// More than one movement jumps to the last row, while a single movement steps one row or
		// leaves the list. The gesture is always consumed, even on an empty list.
		if (movements > 1) {
			// Scroll to find the last element.
			int tmp = getCount();
			if (tmp > 0) {
				// Select the last element.
				setSelection(tmp - 1);
				if (speaker != null) {
					// Interrupt speech to speak just the new element.
					speaker.stop(20);
					// In this jump path, speech and braille run only when a speaker is set, unlike
					// the single-step path below.
					speakSelectedItem(20);
					brailleOutSelectedItem();
				}
				if(soundManager != null) {
					soundManager.notifyFocusChangeEvent();
				}
				if(navigationHelper != null) {
					navigationHelper.deactivate();
				}
			}
			return true;
		}
		// On the last row focus moves to the next view below, if one exists. This also happens on
		// an empty list, where count - 1 is -1 and an unset selection of -1 matches. With no view
		// found, it falls through to stepping.
		if ((!blockTopBottom) && (internalSelectedItem >= (getCount() - 1))) {
			try {
				View v = focusSearch(View.FOCUS_DOWN);
				if (v != null) {
					v.requestFocus(View.FOCUS_DOWN);
					return true;
				}
			}
			catch (Exception e) {
				Log.e("LISTA", "Focus Exception" + e);
			}
		}
		if (speaker != null) {
			speaker.stop(20);
		}
		// The list has more items.
		int tmp = getCount();
		// arrowScroll is not public in ListView, so it is looked up and opened by reflection. If
		// that fails, the selection advances by one with setSelection, and the new row is
		// announced after either path.
		if ((tmp > 0) && (internalSelectedItem < (tmp - 1))) {
			try {
				Class<ListView> superClass = ListView.class;
				Method method = superClass.getDeclaredMethod("arrowScroll", int.class);
				method.setAccessible(true);
				method.invoke(this, FOCUS_DOWN);
			}
			catch (Exception e) {
				Log.e("LISTA", "arrowScroll Exception" + e);
				setSelection(internalSelectedItem + 1);
			}
			speakSelectedItem(20);
			brailleOutSelectedItem();
			if(soundManager != null) {
				soundManager.notifyFocusChangeEvent();
			}
			if(navigationHelper != null) {
				navigationHelper.deactivate();
			}
		}
		return true;
	}

	/**
	 * Mirrors onTouchScrollDown toward row 0, and the reflection fallback steps back by one
	 * without logging.
	 */
	public boolean onTouchScrollUp(int movements) {
		if (movements > 1) {
			// Check if the total number of elements in the list is greater than
			// 0.
			if (getCount() > 0) {
				// Select the first element.
				setSelection(0);
				if (speaker != null) {
					// Interrupt current speech to speak just the new element.
					speaker.stop(20);
					speakSelectedItem(20);
					brailleOutSelectedItem();
				}
				if(soundManager != null) {
					soundManager.notifyFocusChangeEvent();
				}
				if(navigationHelper != null) {
					navigationHelper.deactivate();
				}
			}
			return true;
		}
		// Leaving upward needs exactly row 0. With -1 (no selection) focus stays, and nothing
		// moves, because stepping needs internalSelectedItem > 0.
		if ((!blockTopBottom) && (internalSelectedItem == 0)) {
			try {
				View v = focusSearch(View.FOCUS_UP);
				if (v != null) {
					v.requestFocus(View.FOCUS_UP);
					return true;
				}
			}
			catch (Exception e) {
				
			}
		}
		if (speaker != null) {
			speaker.stop(20);
		}
		int tmp = getCount();
		if ((tmp > 0) && (internalSelectedItem > 0)) {
			try {
				Class<ListView> superClass = ListView.class;
				Method method = superClass.getDeclaredMethod("arrowScroll", int.class);
				method.setAccessible(true);
				method.invoke(this, FOCUS_UP);
			}
			catch (Exception e) {
				setSelection(internalSelectedItem - 1);
			}
			speakSelectedItem(20);
			brailleOutSelectedItem();
			if(soundManager != null) {
				soundManager.notifyFocusChangeEvent();
			}
			if(navigationHelper != null) {
				navigationHelper.deactivate();
			}
		}
		return true;
	}

	/**
	 * Moves back one page, where a page is the number of child views currently laid out. At row 12
	 * with 5 children it selects row 7, and at row 3 it clamps to 0. From row 0 it wraps to the
	 * last row with a loop sound. Returns false while navigation mode is active, leaving the
	 * gesture to the helper.
	 */
	public boolean onTouchScrollLeft(int movements) {
		if ((navigationHelper != null) && (navigationHelper.isActive())) {
			return false;
		}
		if (speaker != null) {
			speaker.stop(20);
		}
		int tmp = getCount();
		if (tmp > 0) {
			if (internalSelectedItem == 0) {
				if(soundManager != null) {
					soundManager.notifyListLoopEvent();
				}
				setSelection(tmp - 1);
			}
			else {
				setSelection(Math.max(0, internalSelectedItem - getChildCount()));
				if(soundManager != null) {
					soundManager.notifyFocusChangeEvent();
				}
			}
			speakSelectedItem(20);
			brailleOutSelectedItem();
			if(navigationHelper != null) {
				navigationHelper.deactivate();
			}
		}
		return true;
	}

	/**
	 * Pages forward, clamped to the last row. With 20 items, row 17 and 5 children, min(19, 22)
	 * selects 19, and from row 19 it wraps to 0 with a loop sound.
	 */
	public boolean onTouchScrollRight(int movements) {
		if ((navigationHelper != null) && (navigationHelper.isActive())) {
			return false;
		}
		if (speaker != null) {
			speaker.stop(20);
		}
		int tmp = getCount();
		if (tmp > 0) {
			if (internalSelectedItem == (tmp - 1)) {
				if(soundManager != null) {
					soundManager.notifyListLoopEvent();
				}
				setSelection(0);
			}
			else {
				setSelection(Math.min(tmp - 1, internalSelectedItem + getChildCount()));
				if(soundManager != null) {
					soundManager.notifyFocusChangeEvent();
				}
			}
			speakSelectedItem(20);
			brailleOutSelectedItem();
			if(navigationHelper != null) {
				navigationHelper.deactivate();
			}
		}
		return true;
	}

	/**
	 * Activates the selected row by calling the click listener directly with a null view. Nothing
	 * happens without both an adapter and a click listener, and the result is always true.
	 */
	public boolean onTouchAction() {
		ListAdapter adapter = this.getAdapter();
		if ((adapter != null) && (this.getOnItemClickListener() != null)) {
			this.getOnItemClickListener().onItemClick(this, null,
					internalSelectedItem, adapter.getItemId(internalSelectedItem));
		}
		return true;
	}

	/**
	 * Resetting previousReviewItem makes the first review move always speak. It also lets
	 * deactivation tell whether any row was visited.
	 */
	public void onReviewCursorEnter() {
		previousReviewItem = -1;
		if (speaker != null) {
			speaker.stop(40);
			speaker.speak(40, context.getString(R.string.access_list_review_name));
		}
		brailleOutSelectedItem();
	}

	/**
	 * The selection moves to the last row the review cursor explored, if any, before focus
	 * returns.
	 */
	public void onReviewCursorDeactivated() {
		if (previousReviewItem != -1) {
			setSelection(previousReviewItem);
		}
		requestFocus(1234);
		brailleOutSelectedItem();
	}

	/**
	 * Unlike onReviewCursorDeactivated, this announces the row itself after the focus request,
	 * which onFocusChanged keeps silent.
	 */
	public void onReviewMoveToPosition(int x, int y) {
		int tmpIndex = getItemFromPosition(x, y);
		if (tmpIndex != -1) {
			setSelection(tmpIndex);
		}
		requestFocus(1234);
		if(soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}
		speakSelectedItem(20);
		brailleOutSelectedItem();
		if(navigationHelper != null) {
			navigationHelper.deactivate();
		}
	}

	public boolean onBrailleCommand(BrailleKeys keys) {
		return false;
	}

	public void populateQuickMenu(AccessibleOptionsMenu menu) {
		
	}

	public boolean onHandleQuickMenuOptionSelected(int optionId) {
		return false;
	}
	/**
	 * Maps the x,y coordinates to a list entry index
	 * 
	 * @param x
	 *            The x-coordinate of the mapping.
	 * @param y
	 *            The y-coordinate of the mapping.
	 * @return The index that x, y maps to, or -1 if not found.
	 */
	private int getItemFromPosition(int x, int y) {
		// Compares window coordinates with each visible child's window rectangle; the child index
		// plus the first visible position gives the adapter position. Left and top edges are
		// inclusive and right and bottom edges exclusive, so a shared border belongs to the lower
		// row. With first visible position 10 and a hit on child 2, the result is 12.
		int firstVisibleIndex = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v != null) {
				int[] rect = new int[2];
				v.getLocationInWindow(rect);
				int left = rect[0];
				int top = rect[1];
				int right = left + v.getWidth();
				int bottom = top + v.getHeight();
				if ((x >= left) && (x < right) && (y >= top) && (y < bottom)) {
					return i + firstVisibleIndex;
				}
			}
		}
		return -1;
	}

	/**
	 * Speaks only when the pointer enters a different row, so moves within one row stay silent.
	 * The selection itself is not changed here; deactivation applies previousReviewItem.
	 */
	public void onReviewCursorMove(int x, int y) {
		try {
			int tmpIndex = getItemFromPosition(x, y);
			if ((tmpIndex != previousReviewItem) && (tmpIndex != -1)) {
				previousReviewItem = tmpIndex;
				String speakText = getAdapter().getItem(tmpIndex).toString();
				if (speakText != null) {
					boolean turnOffCounter = false;
					if(preferences != null) {
						turnOffCounter = preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
					}
					speakText += (turnOffCounter == true ? "" : " \u00a8, " + (tmpIndex + 1) + " " 
							+ context.getString(R.string.access_generic_of) + " " 
							+ getCount());
					if (speaker != null) {
						speaker.stop(18);
						speaker.speak(18, speakText);
					}
				}
				if(soundManager != null) {
					soundManager.notifyFocusExploreEvent();
				}
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Right after the base attach, the view is unregistered as a touch-mode change listener on
		// its tree observer, so touch-mode switches are not delivered to it.
		super.onAttachedToWindow();
		final ViewTreeObserver treeObserver = this.getViewTreeObserver();
		if (treeObserver != null) {
			treeObserver.removeOnTouchModeChangeListener(this);
		}
	}
	
	/**
	 * @return false unless the system touch exploration is active. Used to avoid touch to scroll.
	 */
	@Override
	public boolean isInTouchMode() {
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return super.isInTouchMode();
		}
		return false;
	}
	
	public void setSpeakControlType(boolean speak) {
		speakControlType = speak;
	}
	
	// Navigation Mode
	@Override
	public void toggleNavigationMode() {
		// On activation the helper first receives the last announced item text. The toggle call
		// itself runs every time.
		if(navigationHelper != null) {
			if(!navigationHelper.isActive()) {
				navigationHelper.setText(lastReviewText);
				navigationHelper.activate();
			}
			navigationHelper.toggleNavigationMode();
		}
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// When the shared utility reports the event as handled, default population is skipped.
		if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) == true) {
			return true;
		}
		return super.dispatchPopulateAccessibilityEvent(event);
	}
	
	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter is rewritten as D-pad center, keeping times, action, repeat count, meta state,
		// device and scan code, so the base list handles it as center. This rewrite happens before
		// the navigation helper sees the key.
		int keyCode = event.getKeyCode();
		switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER: {
				KeyEvent newKeyEvent = new KeyEvent(event.getDownTime(), 
						event.getEventTime(), 
						event.getAction(), 
						KeyEvent.KEYCODE_DPAD_CENTER, 
						event.getRepeatCount(), 
						event.getMetaState(), 
						event.getDeviceId(), 
						event.getScanCode(), 
						513);
				return super.dispatchKeyEvent(newKeyEvent);
			}
		}
		// The navigation helper gets the first chance at every other key.
		if((navigationHelper != null) && 
		   (navigationHelper.dispatchKeyEvent(event))) {
			return true;
		}
		
		// Space is consumed without action for every key action.
		if (keyCode == KeyEvent.KEYCODE_SPACE) {
			return true;
		}
		final int action = event.getAction();
		final long ctime = SystemClock.uptimeMillis();
		
		// A left or right event within 200 ms of the last accepted key is dropped without updating
		// lastKeyTime. A right key repeating every 50 ms is accepted at 0 ms and dropped at 50,
		// 100 and 150, then accepted again at 200 ms.
		if((ctime - lastKeyTime) < 200L
		   && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
		    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) { 
			// To avoid repeated otherwise very unpleasant and difficult to disable arrow scroll keys.
			return true;
		}
		lastKeyTime = ctime;
		// Arrow keys run the gesture handlers only on ACTION_DOWN but are consumed for every
		// action, so the base list never scrolls by itself.
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				if(action == KeyEvent.ACTION_DOWN) {
					onTouchScrollDown(1);
				}
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_UP: {
				if(action == KeyEvent.ACTION_DOWN) {
					onTouchScrollUp(1);
				}
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				if(action == KeyEvent.ACTION_DOWN) {
					onTouchScrollLeft(1);
				}
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				if(action == KeyEvent.ACTION_DOWN) {
					onTouchScrollRight(1);
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * While system touch exploration is active, this returns the local copy, which hover events
	 * update, instead of the base selection.
	 */
	public int getSelectedItemPosition() {
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return internalSelectedItem;
		}
		return super.getSelectedItemPosition();
	}
	
	/**
	 * The copy is stored before the base call, without a range check, so any position passed in,
	 * including -1, is kept.
	 */
	public void setSelection(int position) {
		internalSelectedItem = position;
		super.setSelection(position);
	}

	/**
	 * On nothing selected, internalSelectedItem is left unchanged and only the caller is notified.
	 */
	private class SelectionListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			internalSelectedItem = position;
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(parent, view, position, id);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			if (itemSelectedListener != null) {
				itemSelectedListener.onNothingSelected(parent);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Only while system touch exploration is active, hover enter and move events from pointer
		// sources are shifted from view to window coordinates. For a list at window (0,100), a
		// hover at (30,45) becomes (30,145). The row found updates the local selection without
		// speaking or calling setSelection, and the event is consumed even when no row is hit.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
				final int action = event.getAction();
				if ((action == MotionEvent.ACTION_HOVER_ENTER) 
						|| (action == MotionEvent.ACTION_HOVER_MOVE)) {
					final int touchX = (int) event.getX();
					final int touchY = (int) event.getY();
					final int[] rect = new int[2];
					this.getLocationInWindow(rect);
					final int newSelectedItem = this.getItemFromPosition(
						touchX + rect[0], 
						touchY + rect[1]);
					if(newSelectedItem != -1) {
						if(newSelectedItem != internalSelectedItem) {
							internalSelectedItem = newSelectedItem;
						}
					}
					return true;
				}
			}
		}
		return super.onGenericMotionEvent(event);
	}
}
