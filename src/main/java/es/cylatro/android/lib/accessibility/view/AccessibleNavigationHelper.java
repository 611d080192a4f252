package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextReaderController;

/**
 * This class provides an utility to explore a text word by word or character by character
 * using the left/right arrow keys.
 */
public class AccessibleNavigationHelper {
	enum NavigationMode {
		eNav_None,
		eNav_Characters,
		eNav_Words
	}
	
	/**
	 * Application context.
	 */
	private Context context = null;
	
	/**
	 * Review text full list.
	 */
	private String reviewText = null;
	
	/**
	 * Application's speech client to speak strings.
	 */
	private SpeechClient speechClient = null;
	
	/**
	 * Application shared preferences object.
	 */
	private SharedPreferences sharedPreferences = null;
	
	/**
	 * Character position in text list.
	 */
	private int currentTextPos = -1;
	
	/**
	 * Tells the helper if is active and capture certain keys or not.
	 */
	private boolean isActive = false;
	
	/**
	 * Current navigation mode.
	 */
	private NavigationMode navMode = NavigationMode.eNav_None;
	
	/**
	 * The message's handler.
	 */
	private Handler mHandler = null;
	
	/**
	 * Message codes.
	 */
	private static final int MESSAGE_TURNOFF_REVIEW = 1;
	
	/**
	 * Time in milliseconds after which navigation help is turned off.
	 */
	private static final int TURNOFF_TIMEOUT = 5000;
	
	/**
	 * Class constructor.
	 * @param context Application context, used to retrieve some resource strings and other stuff.
	 */
	AccessibleNavigationHelper(Context context) {
		this.context = context;
		
		// A Handler made with no Looper uses the constructing thread's Looper, so the timeout runs
		// deactivate on that thread.
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) { 
				if (message.what == AccessibleNavigationHelper.MESSAGE_TURNOFF_REVIEW){
					// Turn off review.
					AccessibleNavigationHelper.this.deactivate();
				}
		    }
		};
	}
	
	/**
	 * Set shared preferences object.
	 * @param sharedPreferences The shared preferences object to load current preferences.
	 */
	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
	
	/**
	 * Set current speech client to speak strings.
	 * @param speechClient The Application's speech client to speak strings.
	 */
	public void setSpeechClient(SpeechClient speechClient) {
		this.speechClient = speechClient;
	}
	
	/**
	 * Set text string.
	 * @param reviewText String with current text to navigate.
	 */
	public void setText(String reviewText) {
		// A null text is ignored, keeping the previous text and position.
		if (reviewText == null)
			return;

		// Remove some characters that can produce unwanted parsing results.
		this.currentTextPos = -1;
		// Positions refer to this stripped text, not to the string passed in.
		this.reviewText = reviewText.replace("¨,","");
		this.reviewText = this.reviewText.replace("¨.","");
	}
	
	/**
	 * Returns true if helper is active and interpret key events or
	 * false if not.
	 * @return Returns true if helper is active and interpret key events.
	 */
	public boolean isActive() {
		return isActive;
	}
	
	/***
	 * Activates the helper, interpreting key events.
	 * 
	 * @return false if text is not set and correct or true
	 * if text is set and helper could be activated.
	 */
	public boolean activate() {
		// An active helper is left as it is, keeping its mode and position.
		if (isActive)// Helper already active.
			return true;
		
		// setText with a non-null string must come before activation.
		if (this.reviewText == null)
			return false;	
			
		// Each activation starts in None mode, so keys pass through until the mode is toggled.
		this.currentTextPos = -1;
		this.navMode = NavigationMode.eNav_None;
		this.isActive = true;
		
		return true;
	}
	
	/**
	 * Disable helper.
	 */
	public void deactivate() {
		// The pending turn-off is removed so an old timer cannot end a later review.
		this.mHandler.removeMessages(MESSAGE_TURNOFF_REVIEW);		
		this.isActive = false;
	}
	
	/**
	 * Toggle navigation mode: none -> words -> characters -> none
	 */
	public void toggleNavigationMode() {
		if (!isActive)
			return;
			
		// The timer is started only by toggling or by arrow keys, so activate alone never
		// schedules a turn-off.
		this.refreshTimeout();
		
		// Change navigation mode
		if (this.navMode == NavigationMode.eNav_None)
			navMode = NavigationMode.eNav_Words;
		else if (this.navMode == NavigationMode.eNav_Words)
			navMode = NavigationMode.eNav_Characters;
		else if (this.navMode == NavigationMode.eNav_Characters)
			navMode = NavigationMode.eNav_None;
		
		// The mode still changes without a speech client; only the announcement is skipped.
		if (speechClient != null) {
			speechClient.stop(20);
			
			switch (this.navMode) {
				case eNav_None:
					speechClient.speak(20, context.getString(R.string.access_textrev_off));
					break;
				case eNav_Words:
					speechClient.speak(20, context.getString(R.string.access_textrev_words));
					break;
				case eNav_Characters:
					speechClient.speak(20, context.getString(R.string.access_textrev_characters));
					break;
			}
		}
	}
	
	/**
	 * Returns true if the key has been consumed.
	 *
	 * @param ev The information about the key event.
	 * @return True if handled the key event.
	 */
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Neither an inactive helper nor None mode consumes any key, and neither deactivates on
		// other keys, so the view gets every key.
		if (!isActive || this.navMode == NavigationMode.eNav_None)
			return false;

		int key = ev.getKeyCode();

		if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// We're interested in key events (left/right arrows).
			// Any other is discarded and automatically close the review.
			refreshTimeout();

			// Down and up both restart the timer and are both consumed; only the down event moves
			// the cursor.
			if (ev.getAction() == KeyEvent.ACTION_DOWN) {
				if (this.navMode == NavigationMode.eNav_Characters) {
					// Find new character position
					int position = -1;
					
					// The first press after setText or activate speaks position 0, whichever arrow
					// was pressed.
					if (currentTextPos == -1) {
						currentTextPos = 0;
						position = currentTextPos;
					}
					else if (key == KeyEvent.KEYCODE_DPAD_LEFT)
						position = TextReaderController.findPrevCharacterPos(reviewText, currentTextPos);
					else if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
						position = TextReaderController.findNextCharacterPos(reviewText, currentTextPos);
					
					// The key is still consumed at either end of the text, so nothing else is
					// spoken there.
					if (position == -1)
						return true;// Avoid to spell 'focused view' information when reach list's end/beginning.
					
					String text = TextReaderController.getCharacter(reviewText, position);
					// The position is only kept when text is found for it; otherwise the cursor
					// stays where it was.
					if (text != null) {
						currentTextPos = position;
						
						if (speechClient != null) {
							speechClient.stop(20);
							speechClient.speak(20, text);
						}
					}
				}
				else if (this.navMode == NavigationMode.eNav_Words) {
					// Find new word position
					int position = -1;
					
					// currentTextPos is shared by both modes and is not reset on toggle, so a word
					// move starts from the last character position and vice versa.
					if (currentTextPos == -1) {
						currentTextPos = 0;
						position = currentTextPos;
					}
					else if (key == KeyEvent.KEYCODE_DPAD_LEFT)
						position = TextReaderController.findPrevWordPos(reviewText, currentTextPos);
					else if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
						position = TextReaderController.findNextWordPos(reviewText, currentTextPos);
							
					Log.v("EDIT","Nav words: new pos: " + position);			
					if (position == -1)
						return true;// Avoid spell 'focused view' information when reach list's end/beginning.
					
					String text = TextReaderController.getWord(reviewText, position);
					if (text != null) {
						currentTextPos = position;
						
						if (speechClient != null) {
							speechClient.stop(20);
							speechClient.speak(20, text);
						}
					}
				}
			}
			
			return true;
		}
		else {
			// Disable review on any other key pressed
			this.deactivate();
			// Any other key ends the review but is not consumed, so it still gets its normal
			// handling.
			return false;
		}
	}
	
	/**
	 * Refresh timeout to automatically turn off review.
	 */
	private void refreshTimeout() {
		// Dropping the pending message first means only one turn-off is queued, 5000 ms after the
		// last arrow key or toggle.
		mHandler.removeMessages(MESSAGE_TURNOFF_REVIEW);
		
		Message message = Message.obtain();
		message.what = MESSAGE_TURNOFF_REVIEW;
		message.obj = this;
		mHandler.sendMessageDelayed(message, TURNOFF_TIMEOUT);
	}
}
