/*
 * Makes a standard spinner speak and braille its prompt, its role and the selected item with its
 * "n of m" position, and replaces the default dropdown with an accessible options menu built from
 * the adapter's items when center or enter is pressed. The speech, braille, sound and preference
 * collaborators are injected through setters after construction. Focus changes, review-cursor
 * entry and review moves all end in speak or brailleOut. The special focus direction 1234 marks
 * focus requested by the review callbacks, so that onFocusChanged stays silent for it. The
 * quick-menu, touch and braille-command callbacks all decline by returning false.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;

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
 * 
 *         This class implements an Accessible version of a standard Spinner
 *         Widget for Android SDK.
 * 
 * When the center/enter key is pressed, the items are shown in an accessible
 * options menu instead of the default options's view selector.
 * 
 *         In order to use this Class in xml file you need to specify full
 *         Accessible Spinner path:
 * 
 *         <pre>
 *            &lt;es.cylatro.android.lib.accessibility.view.AccessibleSpinner
 *                 android:id="@+id/myspinner" 
 *                 android:layout_width="fill_parent" 
 *                 android:layout_height="wrap_content" /&gt;
 * </pre>
 */
public class AccessibleSpinner extends AppCompatSpinner implements AccessibleView,
        AccessibleReviewCursorElement {
    /**
     * These collaborators stay null until their setters run; each method that calls into one of
     * them checks for null first, so a missing one just skips that output.
     */
    private SpeechClient speaker = null;
    private Context context = null;
    /**
     * Replaced by a new menu on each center/enter press; the click listener reads this field, so
     * it always closes the latest menu.
     */
    private AccessibleOptionsMenu optionsMenu = null;
    /**
     * Stored here and handed to each options menu created after it is set; a menu that is already
     * showing keeps the old listener.
     */
    private DialogInterface.OnDismissListener dismissListener = null;
    private SoundManager soundManager = null;
    private BrailleClient brailleClient = null;
    private SharedPreferences preferences = null;

    /**
     * Constructor method.
     */

    public AccessibleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The spinner is made focusable in touch mode only when non-MA system accessibility touch
        // is off, so it can take focus, and trigger onFocusChanged announcements, in that mode.
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()))
            this.setFocusableInTouchMode(true);
    }

    /**
     * Sets sound manager object.
     * 
     * @param soundManager
     *            Sound manager to set for this object.
     */
    public void setSoundManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**
     * Sets shared preference object.
     * 
     * @param preferences
     *            Preferences to set for this object.
     */
    public void setSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Focus events are ignored while non-MA system accessibility touch is active.
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
            return;

        // Direction 1234 comes from requestFocus in the review callbacks, which speak or braille
        // on their own, so skipping it here avoids a second announcement.
        if (focused == true && direction != 1234) {
            // Spinner can been focused.
            if (this.speaker != null) {
                // Arrow-direction moves stop speech with mode 20, and any other direction stops it
                // with mode 10; in both cases the description is then spoken with mode 10.
                if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_LEFT ||
                        direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)
                    this.speaker.stop(20);
                else
                    this.speaker.stop(10);

                speak(10);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // A fresh menu is built on every press, so changes to the adapter since the last press
            // show up in it.
            optionsMenu = new AccessibleOptionsMenu(this.context);

            // Add each element of the spinner into Options Menu.
            optionsMenu.setSpeechClient(speaker);
            optionsMenu.setSharedPreferences(this.preferences);

            // Each adapter item is cast to String, so an adapter holding other item types makes
            // this loop throw. Option ids are the adapter indexes.
            int n = this.getAdapter().getCount();
            int i = 0;
            while (i < n) {
                optionsMenu.addOption(i, (String)this.getAdapter().getItem(i));
                i++;
            }

            optionsMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
                /*
                 * (non-Javadoc)
                 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
                 * .AdapterView, android.view.View, int, long)
                 */
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The menu position is passed straight to setSelection, so this relies on the
                    // menu keeping the order in which the options were added.
                    optionsMenu.cancel(); // Close the dialog.
                    // Mimic the effect of selecting an item by using standard Spinner selection
                    // method.
                    setSelection(position);
                }
            });

            optionsMenu.setOnDismissListener(dismissListener);
            // Preselects the current selection so the menu opens on the item that is already
            // chosen.
            optionsMenu.setDefaultSelectedItem(this.getSelectedItemPosition());
            optionsMenu.show();

            // Consuming the key keeps the base spinner from also opening its own popup.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // The release of center/enter is consumed as well, so the base class never sees half
            // of the key pair.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Speaks view's definition.
     * 
     * @param mode
     *            SpeechClient mode to speak the view.
     */
	@Override
    public void speak(int mode) {
        // Speaks the prompt if it is not empty, then the role name, then the selected item. For
        // example, with index 2 selected out of 5 items the text is the item followed by " ¨, 3
        // <of> 5", and the suffix is dropped when the list-numbering preference is on.
        int selectedIndex = -1;
        int selectedCount = 0;
        
        if (this.speaker != null) {
            String speakText = "";

            CharSequence prompt = this.getPrompt();
            if (prompt != null && prompt.length() > 0) {
                this.speaker.speak(mode, prompt.toString());
            }

            this.speaker.speak(mode, context.getString(R.string.access_spinner_name));

            selectedCount = getCount();
            selectedIndex = getSelectedItemPosition();
            // Nothing is said for the item when there is no selection or the adapter is empty, and
            // items that are not Strings are not spoken.
            if (selectedIndex != AdapterView.INVALID_POSITION && getCount() > 0) {
                Object item = getItemAtPosition(selectedIndex);
                if (item instanceof String) {
                    boolean isListPositionAnnounceDisabled = (this.preferences != null) ?
                            this.preferences.getBoolean(
                                    "access_commonprefs_turnofflistnumbering", false)
                            : false;
                    
                    speakText = (String)item +
                            ((isListPositionAnnounceDisabled) ? "" : (" ¨, " + Integer.valueOf(selectedIndex + 1) + " " + context.getString(R.string.access_generic_of) + " " + selectedCount));
                    this.speaker.speak(mode, speakText);
                }
            }
        }
        
        // This call sits outside the speaker check, so braille is refreshed even when no speech
        // client is set.
        brailleOut();    
    }

	/**
	 * Builds the braille line in a fixed order: start position 1, the control role (8) with its
	 * flags, an optional prompt, then the state role (0) carrying the selected text and its
	 * position, and finally render.
	 */
	public void brailleOut() {
		if (this.brailleClient == null) {
		    return;
		}
		
	    this.brailleClient.setBrailleStartPosition(1);
	    
		int extFlags = 0;
		// Bit 256 is set for a disabled spinner and is passed to both appendRole calls.
		if (!isEnabled())
		    extFlags |= 256;
		
	    // Set role.
	    this.brailleClient.appendRole(null, 8, -1, -1, extFlags, -1, -1, -1, -1);
	    // Set prompt
        String speakText = "";

        CharSequence prompt = this.getPrompt();
        // The prompt is shown unless the preference turns it off; with no preferences set it is
        // shown.
        if (prompt != null && prompt.length() > 0
                && (this.preferences == null || this.preferences.getBoolean("access_commonprefs_brailleshowprompts", true))) {
            speakText = prompt.toString();
            this.brailleClient.add(speakText, 3, -1, -1, -1, -1);
        }
        
    	String spinnerText = "";
        // Add spinner state plus checked option.
        int selectedCount = getCount();
        int selectedIndex = getSelectedItemPosition();
        // A non-String item gives empty text, but its position is still sent.
        if (selectedIndex != AdapterView.INVALID_POSITION && getCount() > 0) {
            Object item = getItemAtPosition(selectedIndex);
            spinnerText = ((item instanceof String) ? (String)item : "");
        } else {
            // With no valid selection, both the index and the count are sent as -1.
            selectedIndex = -1;
            selectedCount = -1;
        }
        
        // The index is sent 1-based: index 0 of 3 items is sent as 1 and 3, and -1 is passed
        // through unchanged.
        this.brailleClient.appendRole(spinnerText, 0, selectedIndex != -1 ? selectedIndex + 1 : -1, selectedCount, extFlags, -1, -1, -1, -1);
        // Render text.
    	this.brailleClient.render();
	}

    public void setSpeechClient(SpeechClient speaker) {
        this.speaker = speaker;
    }

    public void setBrailleClient(BrailleClient brailleClient) {
        this.brailleClient = brailleClient;
    }

    /**
     * Plays the focus-change sound, takes focus with direction 1234 so onFocusChanged stays quiet,
     * and then speaks the description with mode 10.
     */
    @Override
    public void onReviewMoveToPosition(int row, int column) {
        if (this.soundManager != null) {
            this.soundManager.notifyFocusChangeEvent();
        }

        requestFocus(1234);
        speak(10);
    }

    /**
     * Mirrors speak, but first stops mode 40 speech, speaks with mode 40 and uses the review role
     * string. It plays the explore sound for any valid selection, even one whose item is not a
     * String.
     */
    @Override
    public void onReviewCursorEnter() {
        int selectedIndex = -1;
        int selectedCount = 0;
        
        if (this.speaker != null) {
            this.speaker.stop(40);

            String speakText = "";

            CharSequence prompt = this.getPrompt();
            if (prompt != null && prompt.length() > 0) {
                this.speaker.speak(40,
                        prompt.toString());
            }

            this.speaker.speak(40,
                    context.getString(R.string.access_spinner_review_name));

            selectedCount = getCount();
            selectedIndex = getSelectedItemPosition();
            if (selectedIndex != AdapterView.INVALID_POSITION && getCount() > 0) {
                Object item = getItemAtPosition(selectedIndex);
                if (item instanceof String) {
                    boolean isListPositionAnnounceDisabled = (this.preferences != null) ?
                            this.preferences.getBoolean(
                                    "access_commonprefs_turnofflistnumbering", false)
                                    : false;
                            
                    speakText = (String)item +
                            ((isListPositionAnnounceDisabled) ? "" : (" ¨, " + Integer.valueOf(selectedIndex + 1) + " " + context.getString(R.string.access_generic_of) + " " + selectedCount));
                    this.speaker.speak(40, speakText);
                }
                
                if (this.soundManager != null) {
                    this.soundManager.notifyFocusExploreEvent();
                }
            }
        }

        brailleOut();
    }

    @Override
    public void onReviewCursorLeave() {
        // Do nothing.
    }

    @Override
    public void onReviewCursorDeactivated() {
        // Takes focus again silently and refreshes the braille line, without any speech.
        requestFocus(1234);
        brailleOut();
    }

    // What to do when the review cursor points to new coords in the review list.
    @Override
    public void onReviewCursorMove(int row, int col) {
        // Do nothing.
    }

    @Override
    public AccessibleReviewList getReviewList() {
        // The spinner has no inner review list for the cursor to walk through.
        return null;
    }

    /**
     * Sets on dismiss listener for Spinner.
     * 
     * @param listener
     *            Listener to set for this spinner.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The shared default handler gets the first chance to claim the event; only if it declines
        // does the framework populate it.
        if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event)) {
            return true;
        }

        return super.dispatchPopulateAccessibilityEvent(event);
    }

	/**
	 * Returning false leaves quick-menu option handling to the caller; the spinner adds no options
	 * of its own.
	 */
	@Override
	public boolean onHandleQuickMenuOptionSelected(int optionId) {
		return false;
	}

	@Override
	public void populateQuickMenu(AccessibleOptionsMenu options) {
	}

	/**
	 * The touch scroll and touch action callbacks all return false, so those gestures are left to
	 * the caller.
	 */
	@Override
	public boolean onTouchScrollUp(int value) {
		return false;
	}

	@Override
	public boolean onTouchScrollDown(int value) {
		return false;
	}

	@Override
	public boolean onTouchScrollLeft(int value) {
		return false;
	}

	@Override
	public boolean onTouchScrollRight(int value) {
		return false;
	}

	@Override
	public boolean onTouchAction() {
		return false;
	}

    @Override
    public boolean onBrailleCommand(BrailleKeys brailleCommand) {
        // Braille commands are not handled by the spinner.
        return false;
    }
}
