package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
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
 * An ImageButton widget that is aware of use of accessibility features
 *
 */
public class AccessibleImageButton extends AppCompatImageButton
        implements AccessibleView, AccessibleReviewCursorElement {
	private SpeechClient speaker = null;
	private Context context = null;
    private SoundManager soundManager = null;
	private boolean autoPressOnReview = false;
	private boolean speakPrompt = true;
	/** an alternative text shown instead of the default one */
	private String alternativeText = null;
	/** the client we use to send braille info to screen reader */
	private BrailleClient brailleClient = null;
    /**
     * preferences for accessibility
     */
    private SharedPreferences preferences = null;

	/**
	 * Class constructor
	 * 
	 * @param context
	 *            Context of the application.
	 * @param attrs
	 *            Attributes for this button.
	 */
	public AccessibleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        // allow focus in touch mode unless system touch accessibility is active
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(
                this.getContext()))
            setFocusableInTouchMode(true);
	}

    public void setSharedPreferences(SharedPreferences sharedPreferences)
    {
        this.preferences = sharedPreferences;
    }

	/**
	 * Sets the reference to the sound manager.
	 * 
	 * @param sm
	 *            The sound manager.
	 */
	public void setSoundManager(SoundManager sm) {
		this.soundManager = sm;
	}

	@Override
	public void onFocusChanged(boolean gained_focus, int direction, Rect previously_focused_rect) {
		// The superclass runs first, even when system touch accessibility makes this method return
		// early.
		super.onFocusChanged(gained_focus, direction, previously_focused_rect);

		if (AccessibilityApplicationBase
                .isNonMASystemAccessibilityTouchActive(this.context))
            // Nothing to do while system touch accessibility is active.
			return;

		// Only do this if we are gaining focus, and not from the review
		// cursor (which requests focus with direction 1234).
		if (gained_focus && direction != 1234) {

			// Always interrupt current speech. This item's description
			// is pretty important.
			if (speaker != null) {
                // Directional moves (down, left, up, right) stop queue target 20,
                // every other focus change stops queue target 10.
                if(direction != FOCUS_DOWN && direction != FOCUS_LEFT
                        && direction != FOCUS_UP && direction != FOCUS_RIGHT)
				    speaker.stop(10);
                else
                    speaker.stop(20);

				// Speech is always queued on target 10 here, whichever queue target was stopped
				// above, so the new description follows the interruption.
				speak(10);
			}
		}
	}

    @Override
    public void speak(int queue_target) {
        if (speaker != null) {
            // get the description to speak
            String desc = "";
            if (getContentDescription() != null)
                desc = getContentDescription().toString();
            // The alternative text, when set, replaces the content description. Without either, an
            // empty string is spoken.
            speaker.speak(queue_target, alternativeText != null ?
                alternativeText : desc);
            // if we have to speak the element type, do it
            if (speakPrompt) {
                speaker.speak(queue_target, context
                        .getString(R.string.access_button_name));
            }
        }
        // Braille output runs even when no speech client is set. brailleOut() returns on its own
        // when no braille client is set.
        brailleOut();
    }

    /** send this element to braille display facility */
    public void brailleOut() {
        if (brailleClient == null)
            return;
        // 256 marks the element as unavailable
        int flags = 0;
        if (!isEnabled())
            flags |= 256;
        // get the description
        String desc = "";
        if (getContentDescription() != null)
            desc = getContentDescription().toString();
        // Each call rewrites the display from position 1 and renders at once, so only this
        // button's text and role are shown.
        brailleClient.setBrailleStartPosition(1);
        // role 5 is the button role
        brailleClient.appendRole( alternativeText != null ?
                alternativeText : desc, 5,
            -1, -1, flags, -1, -1, -1, -1);
        brailleClient.render();
    }

	/**
	 * Assigns the speech client to use for this button.
	 * 
	 * @param speech
	 *            A reference to the speech client.
	 */
	public void setSpeechClient(SpeechClient speech) {
		this.speaker = speech;
	}

    /**
     * Set the braille client for outputing the role and item text to braille
     * display
     * @param braille a new braille client
     */
    public void setBrailleClient(BrailleClient braille) {
        brailleClient = braille;
    }

	/*** ACCESSIBLEVIEW ***/

	@Override
    public void populateQuickMenu(AccessibleOptionsMenu menu) {
    }

    @Override
    public boolean onHandleQuickMenuOptionSelected(int id) {
        // No quick menu options are added, so no selection is ever handled here.
        return false;
    }

    @Override
    public boolean onBrailleCommand(BrailleKeys command) {
        // do nothing for now
        return false;
    }

	/*** ACCESSIBLE REVIEW CURSOR ELEMENT INTERFACE ***/

	@Override
	public void onReviewMoveToPosition(int x, int y) {

		if (soundManager != null)
			soundManager.notifyFocusChangeEvent();

		// With auto press enabled, reaching the button with the review cursor clicks it instead of
		// focusing and announcing it.
		if (autoPressOnReview) {
			performClick();
		} else {
			// Direction 1234 tells onFocusChanged to skip its own speech, because this branch
			// speaks right after taking focus and would otherwise announce the button twice.
			requestFocus(1234);
			speak(10);
		}
	}

    @Override
    public void onReviewCursorEnter() {
        if (soundManager  != null)
            soundManager.notifyFocusExploreEvent();

        if (speaker != null) {
            // Review cursor announcements use queue target 40, both to stop and to speak, unlike
            // the queue target 10 used by speak() on focus.
            speaker.stop(40);
            String desc = "";
            if (getContentDescription() != null)
                desc = getContentDescription().toString();
            speaker.speak(40, alternativeText != null ?
                    alternativeText : desc);
            // if we have to speak the element type, do it
            if (speakPrompt) {
                speaker.speak(40, context
                        .getString(R.string.access_button_name));
            }
        }
        // Braille is refreshed on review cursor entry even when no speech client is set.
        brailleOut();
    }

    @Override
    public void onReviewCursorLeave() {
    }

    @Override
	public void onReviewCursorDeactivated() {
		// Focus is requested with the review cursor direction 1234, so onFocusChanged stays
		// silent. The braille output and optional click then follow in this fixed order.
		requestFocus(1234);
        brailleOut();
		if (autoPressOnReview) {
			performClick();
		}
	}

    @Override
    public void onReviewCursorMove(int x, int y) {

    }

    /**
     * Returning false leaves all touch actions and scrolls unconsumed by this button.
     */
    @Override
    public boolean onTouchAction() {
        return false;
    }

    @Override
    public boolean onTouchScrollUp(int amount) {
        return false;
    }

    @Override
    public boolean onTouchScrollDown(int amount) {
        return false;
    }

    @Override
    public boolean onTouchScrollRight(int amount) {
        return false;
    }

    @Override
    public boolean onTouchScrollLeft(int amount) {
        return false;
    }

    @Override
	public AccessibleReviewList getReviewList() {
		// Null means this button holds no nested review list for the cursor to step into.
		return null;
	}

	/**
	 * sets whether the prompt describing the widget should be spoken with the
	 * text or not
	 * 
	 * @param flag
	 *            <code>true</code> if the prompt has to be spoken addionally to
	 *            the text
	 */
	public void setSpeakPrompt(boolean flag) {
		this.speakPrompt = flag;
	}

    /**
     * Set to <code>true</code> if pressing on the view when it is browsed with
     * the review cursor
     *
     * @param flag
     *            <code>true</code> if a click call has to be issued to the
     *            button when browsed with the review cursor
     */
    public void setAutoPressOnReview(boolean flag) {
        autoPressOnReview = flag;
    }

    /**
     * Set an alternative text for the view. This is spoken when the view is
     * focused instead the default content description (mainly used for view
     * without a description)
     *
     * @param text
     *            to use instead the content description of the view
     */
    public void setAlternativeText(String text) {
        alternativeText = text;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(
            AccessibilityEvent event) {
        // When the helper reports the event as handled, the default population of the event is
        // skipped entirely.
        if (AccessibilityUIUtils
                .doDefaultPopulateAccessibilityEvent(context, event))
            return true;

        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
