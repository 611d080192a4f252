package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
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
 * This class implements an accessible button.
 */
public class AccessibleButton extends AppCompatButton implements AccessibleView, AccessibleReviewCursorElement
{
    /** Speaker object that will provide speech. */
    private SpeechClient speaker = null;
    /** Auxiliary variable to hold context. */
    private Context context = null;
    /** Sound manager to be used for back/forth movement. */
    private SoundManager soundManager = null;
    /** On click listener passed by users of this class. */
    private View.OnClickListener clickListener = null;
    /** Auxiliary variable indicating if a reviewed click produces a real click or not. */
    private boolean autoPressOnReview = false;
    /** Auxiliary variable indicating if a prompt needs to be spoken after the button label is spoken. */
    private boolean speakPrompt = true;
    /** Auxiliary alternative text string to be spoken every time. */
    private String alternativeText = null;
    /** Braille client that will receive the label of this button. */
    private BrailleClient brailleClient = null;
    /** Accessibility framework shared preferences. */
    private SharedPreferences preferences = null;

    /**
     * Class constructor.
     * @param context Application's context, which will be used to access resources.
     * @param attrs Attributes set passed by the framework.
     */
    public AccessibleButton(Context context, AttributeSet attrs)
    {
        // Call base class.
        super(context, attrs);

        // Store context for later use.
        this.context = context;

        // make the button focusable in touch mode unless a system screen reader handles touch
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) == false)
            setFocusableInTouchMode(true);
    }

    /**
     * Sets shared preferences to be used when accessing the shared preferences of the application.
     * @param preferences Shared preferences from application.
     */
    public void setSharedPreferences(SharedPreferences preferences)
    {
        // Stored for use by this button; the setter does not read any value from it.
        this.preferences = preferences;
    }

    /**
     * Configures the Sound Manager.
     * @param manager Instance managing sound generation for accessibility events.
     */
    public void setSoundManager(SoundManager manager)
    {
        // null disables event sounds, because every use checks for null.
        soundManager = manager;
    }

    /**
     * Configure the Braille Client that will receive the label of this button.
     * @param client Client instance that will receive the label of this button.
     */
    public void setBrailleClient(BrailleClient client)
    {
        // null disables Braille output, because brailleOut returns at once.
        brailleClient = client;
    }

    /**
     * Called by the system when this button gains or loses the focus.
     * @param gainFocus Parameter that will be set to true if focus is obtained, or false in other case.
     * @param direction Direction from which the focus was obtained.
     * @param rect Distance rectangle.
     */
    public void onFocusChanged(boolean gainFocus, int direction, Rect rect)
    {
        // Call base class.
        super.onFocusChanged(gainFocus, direction, rect);

        // if accessibility manager enabled screen reader, do not process focus
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) == true)
            return;

        // Check gain and lost focus.
        if (gainFocus == true)
        {
            // The button speaks when gaining focus, except when the focus was requested by the review cursor.
            if (direction != 1234)
            {
                // gaining focus, speak button
                if (speaker != null)
                {
                    // directional navigation interrupts speech with a different level than other focus changes
                    if (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP || direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)
                        speaker.stop(20);
                    else
                        speaker.stop(10);

                    // speak button
                    speak(10);
                }
            }
        }
    }

    /**
     * Speaks the button label followed by a prompt if required.
     * @param queueMode Queue mode that will be used.
     */
    public void speak(int queueMode)
    {
        // check if there is a prompt to be spoken.
        if (speaker != null)
        {
            // Compose the string to be spoken.
            String text = getText().toString();
            // A non-null alternativeText, even an empty one, replaces the label in speech.
            speaker.speak(queueMode, alternativeText != null ? alternativeText : text);

            // speak prompt.
            if (speakPrompt == true)
                speaker.speak(queueMode, context.getString(R.string.access_button_name));
        }

        // braille label.
        brailleOut();
    }

    /**
     * Outputs the label using Braille.
     */
    public void brailleOut()
    {
        // check if we have Braille client.
        if (brailleClient == null)
            return;

        // compose flags for disabled buttons.
        int flags = 0;
        // Enabled buttons send no flags.
        if (isEnabled() == false)
            flags |= 256;

        // update Braille line.
        brailleClient.setBrailleStartPosition(1);
        // Braille shows the same text as speech: alternativeText when set, otherwise the label.
        brailleClient.appendRole(alternativeText != null ? alternativeText : getText().toString(), 5, -1, -1, flags, -1, -1, -1, -1);
        // The start position and content are set first, and render then pushes the whole line.
        brailleClient.render();
    }

    /**
     * Setups the Speech Client for pronouncing the name of the object each time it gains focus.
     * @param client Speech Client to be associated with this object.
     */
    public void setSpeechClient(SpeechClient client)
    {
        // With a null client the button stays silent, but speak still outputs Braille.
        speaker = client;
    }

    /**
     * Called when the review cursor moves to this button; clicks it if auto press on review is enabled, otherwise speaks it.
     * @param position Review cursor position.
     * @param direction Review cursor movement direction.
     */
    public void onReviewMoveToPosition(int position, int direction)
    {
        // Notify the sound manager that a focus change has occurred using sequential movement
        if (soundManager != null)
            soundManager.notifyFocusChangeEvent();

        // Fulfill view interface
        requestFocus(1234);
        // Direction 1234 marks focus requested by the review cursor, so onFocusChanged stays
        // silent and only the speech or click below announces the button. With auto press enabled,
        // the click replaces speech.
        if (autoPressOnReview == false)
            speak(10);
        else
            performClick();
    }

    /**
     * Called when the review cursor enters the button area.
     */
    public void onReviewCursorEnter()
    {
        // Announce new control
        if (speaker != null)
        {
            // interrupt not important events including focus explore.
            speaker.stop(40);

            // Compose the string to be spoken.
            String text = getText().toString();
            // The label and prompt use level 40, the same level passed to stop just above, rather
            // than the 10 used on focus gain.
            speaker.speak(40, alternativeText != null ? alternativeText : text);

            // speak prompt.
            if (speakPrompt == true)
                speaker.speak(40, context.getString(R.string.access_button_review_name));
        }

        // Braille label
        brailleOut();

        // Notify the sound manager that a focus change has occurred using review explore movement
        if (soundManager != null)
            soundManager.notifyFocusExploreEvent();
    }

    /**
     * Called when the review cursor leaves the button area.
     */
    public void onReviewCursorLeave()
    {
    }

    /**
     * Called when the review cursor is deactivated.
     */
    public void onReviewCursorDeactivated()
    {
        // Ensure that the focus goes to me
        requestFocus(1234);

        // Emulate a click if pressOnReview is enabled
        if (autoPressOnReview == true)
            performClick();

        // Braille is refreshed whether or not a click happened, while speech is not repeated here.
        brailleOut();
    }

    /**
     * Called when the review cursor moves over an starting or ending position of the button area.
     * @param x Horizontal coordinate for the cursor.
     * @param y Vertical coordinate for the cursor.
     */
    public void onReviewCursorMove(int x, int y)
    {
    }

    /**
     * Returns a reference to the list of accessible review cursor elements that are associated with this scrolling element.
     * @return A reference to the list of accessible review cursor elements that are associated with this element. A null value
     * means that this element has no associated review cursor elements.
     */
    public AccessibleReviewList getReviewList()
    {
        // we do not associate any reviewcursor element to a button
        return null;
    }

    /**
     * This function is called when a Braille command is received for this button.
     * @param brailleKey Braille keys to be processed by this button.
     * @return True if the key was handled, or false if not.
     */
    public boolean onBrailleCommand(BrailleKeys brailleKey)
    {
        // delegate on controls for handling.
        return false;
    }

    /**
     * Called when a touch scroll left gesture occurs over this element.
     * @param screenClearance Screen clearance to perform scroll.
     * @return True if the scroll left event were handled, or false if not.
     */
    public boolean onTouchScrollLeft(int screenClearance)
    {
        // this scroll left over this button cannot be handled.
        return false;
    }

    /**
     * Called when a touch scroll right gesture occurs over this element.
     * @param screenClearance Screen clearance to perform scroll.
     * @return True if the scroll right event were handled, or false if not.
     */
    public boolean onTouchScrollRight(int screenClearance)
    {
        // this scroll right over this button cannot be handled.
        return false;
    }

    /**
     * Called when a touch scroll down gesture occurs over this element.
     * @param screenClearance Screen clearance to perform scroll.
     * @return True if the scroll down event were handled, or false if not.
     */
    public boolean onTouchScrollDown(int screenClearance)
    {
        // this scroll down over this button cannot be handled.
        return false;
    }

    /**
     * Called when a touch scroll up gesture occurs over this element.
     * @param screenClearance Screen clearance to perform scroll.
     * @return True if the scroll up event were handled, or false if not.
     */
    public boolean onTouchScrollUp(int screenClearance)
    {
        // this scroll up over this button cannot be handled.
        return false;
    }

    /**
     * Called when a tap occurs over this element.
     * @return True if the action event were handled, or false if not.
     */
    public boolean onTouchAction()
    {
        // the tap is not handled by this button.
        return false;
    }

    /**
     * Buttons add no quick menu options and report every selected option as not handled.
     */
    @Override
    public boolean onHandleQuickMenuOptionSelected(int selectedOptionIdentifier)
    {
        return false;
    }

    /**
     * Left empty, so a button contributes nothing to the quick menu.
     */
    @Override
    public void populateQuickMenu(AccessibleOptionsMenu quickMenu)
    {
    }
    /**
     * Stores the on click listener in order to be called later if an action event occurs.
     * @param listener On click listener used by users of this class.
     */
    public void setOnClickListener(OnClickListener listener)
    {
        // Perform parent processing.
        super.setOnClickListener(listener);

        // Stores the listener for later retrieval
        clickListener = listener;
    }

    /**
     * Returns the listener to be notified about click events on this button.
     * @return The listener to be notified about click events on this button.
     */
    public OnClickListener getOnClickListener()
    {
        // Returns only a listener set through this class's setOnClickListener, and null until one
        // is set.
        return clickListener;
    }

    /**
     * Sets the auto press on review flag.
     * @param autoPressOnReview true if the auto press on review flag will be set, or false if not.
     */
    public void setAutoPressOnReview(boolean autoPressOnReview)
    {
        // When true, review moves and review deactivation click the button, and on a review move
        // the click replaces speech.
        this.autoPressOnReview = autoPressOnReview;
    }

    /**
     * Sets a flag for controlling if the accessible button implementation must speak the prompt "button".
     * @param speakPrompt flag for controlling if the accessible button implementation must speak the prompt "button".
     */
    public void setSpeakPrompt(boolean speakPrompt)
    {
        // Applies to focus speech and review-cursor entry. Braille output never includes the
        // prompt.
        this.speakPrompt = speakPrompt;
    }

    /**
     * Auxiliary method to set an alternative string to be read instead of the button label.
     * @param text Alternative text for button label.
     */
    public void setAlternativeText(String text)
    {
        // Passing null returns to the label. The value affects both speech and Braille.
        alternativeText = text;
    }

    /**
     * Called when the user requests to dispatch accessibility events.
     * <br>We must include the button text information in the events.
     * @param event Accessibility event to be populated from current control.
     * @return True if the event were processed enough, or false if not.
     */
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        // check if we need additional processing.
        if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) == true)
            return true;
        else
            return super.dispatchPopulateAccessibilityEvent(event);
    }
}
