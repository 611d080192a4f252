package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * Checkbox that speaks its label and checked state, renders them in braille and acts as a review
 * cursor element. Every output step is skipped when its client has not been set.
 */
public class AccessibleCheckbox extends android.support.v7.widget.AppCompatCheckBox implements AccessibleView, AccessibleReviewCursorElement {
	
	private SpeechClient speaker = null;							// The speaker used for speech output of the control
	private Context context = null;									// The context used by the control
	/**
	 * Defaults to true, so Enter and D-pad center speak the new state unless a caller turns it
	 * off.
	 */
	private boolean speakOnCheckChange = true;						// Whether or not we must speak the checkbox contents when it changes checked state
	private SoundManager soundManager = null;						// The sound manager to use with the checkbox
	private BrailleClient brailleClient = null;						// The braille client to use
	private SharedPreferences preferences = null;					// The shared preferences used
	
	/**
	 * Constructor of the class. Initializes the class and all its properties.
	 * @param context The context to use
	 * @param attrs The XML file defining the properties of the control
	 */
	public AccessibleCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		// Not focusable in touch mode while Non-MA system accessibility touch is active
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			setFocusableInTouchMode(false);
		else
			setFocusableInTouchMode(true);
	}	
	
	public void setSharedPreferences(SharedPreferences preferences){
		this.preferences = preferences;
	}
	
	/**
	 * The method used to set the sound manager used with the control
	 * @param soundManager The sound manager to use with the control 
	 */
	public void setSoundManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}
	
	/**
	 * When the focused state of the view changes we must do accessibility treatments for that
	 * The checkbox does no accessibility treatment when NON-MA system access is active.
	 * @param gainFocus True if the control gained focus, false if it lost it
	 * @param direction The direction 
	 * @see android.widget.CheckBox#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// Don't do anything when NON-MA system access is active
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			return;
		
		// Direction 1234 is what the review cursor methods pass to requestFocus. Skipping it keeps
		// a review move from being announced twice, since those methods speak or render
		// themselves.
		if (gainFocus && direction != 1234) {
			if (speaker != null) {
				// Directional focus moves stop current speech at level 20, any other move at level
				// 10. Both then speak at level 10.
				if (direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_RIGHT) {
					speaker.stop(20);							
				}
				else {
					speaker.stop(10);						
				}
				speak(10);
			}
		}
	}
	
	/**
	 * Speaks the control contents in the queue specified 
	 * @param interruptLevel The interrupt level with which the text must be spoken
	 */
	@Override
	public void speak(int interruptLevel) {
		if (speaker != null) {
			// Spoken order is label, then role name, then state. An empty label still yields the
			// role and state.
			String message = getText().toString() + " " + context.getString(R.string.access_checkbox_name) + " ";
			
			if (isChecked())
				message += context.getString(R.string.access_checkbox_checked);
			else
				message += context.getString(R.string.access_checkbox_not_checked);
			
			speaker.speak(interruptLevel, message);
		}
		// Braille is refreshed even when there is no speech client.
		brailleOut();
	}
	
	/**
	 * It controls the braille output for the checkbox
	 */
	public void brailleOut () {
		
		if (brailleClient == null)
			return;
		
		// Exactly one of bit 1 (checked) or bit 2 (not checked) is always set, and 0x0100 is added
		// when disabled. For example, checked and disabled gives 0x0101.
		int mask = 0;
		if (isChecked())
			mask |= 1;
		else
			mask |= 2;
		
		if (!isEnabled()) 
			mask |= 0x0100;
		
		brailleClient.setBrailleStartPosition(1);
		brailleClient.appendRole(this.getText().toString(), 4, -1, -1, mask, -1, -1, -1, -1);
		brailleClient.render();
	}
	
	/**
	 * Sets the speech client to use
	 * @param speaker The speech client to use
	 */
	public void setSpeechClient(SpeechClient speaker) {
		this.speaker = speaker;
	}
	
	/**
	 * Set the braille client to use with the checkbox
	 * @param client The braille client to use
	 */
	public void setBrailleClient(BrailleClient client) {
		this.brailleClient = client;
	}
	
	/**
	 * Method called when the review cursor moves to the specified position
	 * @param pos The position where the review cursor moved to 
	 * @param direction The direction where the review cursor moved
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewMoveToPosition(int, int)
	 */
	@Override
	public void onReviewMoveToPosition(int pos, int direction) {
		if (soundManager != null)
			soundManager.notifyFocusChangeEvent();

		// Taking focus with 1234 keeps onFocusChanged silent, so only the speak below is heard.
		requestFocus(1234);
		speak(10);
	}

	/**
	 * Event received when review cursor has entered this element
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewCursorEnter()
	 */
	@Override
	public void onReviewCursorEnter() {
		if (speaker != null) {
			// Uses level 40 and the review role name, unlike focus speech, which uses level 10 and
			// the plain role name.
			speaker.stop(40);
			
			String message = getText().toString() + " " + context.getString(R.string.access_checkbox_review_name) + " ";
			if (isChecked())
				message += context.getString(R.string.access_checkbox_checked);
			else
				message += context.getString(R.string.access_checkbox_not_checked);
			
			speaker.speak(40, message);
		}
		brailleOut();
		
		if (soundManager != null)
			soundManager.notifyFocusExploreEvent();		
	}
	
	/**
	 * Method called when the review cursor moves to the specified position. Not used in this control.
	 * @param pos The position where the review cursor moved to 
	 * @param direction The direction where the review cursor moved
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewCursorMove(int, int)
	 */
	@Override
	public void onReviewCursorMove(int pos, int direction) {}

	/**
	 * Method called when the review cursor leaves this element
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewCursorLeave()
	 */
	@Override
	public void onReviewCursorLeave() {}

	/**
	 * Method called when the review cursor is deactivated
	 * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewCursorDeactivated()
	 */
	@Override
	public void onReviewCursorDeactivated() {
		// Focus comes back without speech; only the braille display is refreshed.
		requestFocus(1234);
		brailleOut();
	}
	
	/**
	 * When a key up is received we must check if we have to speak or not, depending on whether or the speakoncheckchange is set or not
	 * @param keyCode The key code that was pressed
	 * @param event The key event associated with the key press 
	 * @return True if the key press has been consumed, false otherwise
	 * @see android.widget.CheckBox#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		// The superclass handles the key first, so for Enter and D-pad center isChecked below
		// already reflects the toggle the click performs on release.
		boolean ret = super.onKeyUp(keyCode, event);
		
		// When a key is released, if it's a DPAD_CENTER or enter, we might want to say the checkbox state if speakOnCheckChange is true
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// Only the new state is spoken, not the label.
			if (speaker != null && speakOnCheckChange) {
				speaker.stop(20);
				if (isChecked())
					speaker.speak(20, context.getString(R.string.access_checkbox_checked));
				else
					speaker.speak(20, context.getString(R.string.access_checkbox_not_checked));
			}
		}
		
		// The superclass result is returned whether or not anything was spoken.
		return ret;
	}
	
	/**
	 * Sets whether or not we need to speak on checkbox contents when the checkbox state changes
	 * @param speakOnCheckChange True if the checkbox state should be spoken, false otherwise
	 */
	public void setSpeakOnCheckChange (boolean speakOnCheckChange) {
		this.speakOnCheckChange = speakOnCheckChange;
	}
	
	/**
	 * Some accessibility initialization with the default AccessibleView 
	 * @return Whether or not the population was successful
	 * @see android.view.View#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// When the default handler takes the event, the superclass never populates it.
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
			return true;
		
		return super.dispatchPopulateAccessibilityEvent(event);
	}
	
	/**
	 * This control adds no quick menu options, review list, touch gestures or braille commands.
	 * Returning false leaves those events unhandled.
	 */
	@Override
	public void populateQuickMenu(AccessibleOptionsMenu menu) {}

	@Override
	public boolean onHandleQuickMenuOptionSelected(int selectedOptionId) {
		return false;
	}

	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}

	@Override
	public boolean onTouchAction() {
		return false;
	}

	@Override
	public boolean onTouchScrollUp(int fingerCount) {
		return false;
	}

	@Override
	public boolean onTouchScrollDown(int fingerCount) {
		return false;
	}

	@Override
	public boolean onTouchScrollLeft(int fingerCount) {
		return false;
	}

	@Override
	public boolean onTouchScrollRight(int fingerCount) {
		return false;
	}

	@Override
	public boolean onBrailleCommand(BrailleKeys key) {
		return false;
	}
}
