package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * This class allows us to precisely control the behavior of the TextView control. It also implements the review cursor
 * callbacks, to control its navigation.
 */
public class AccessibleEditView extends AppCompatEditText implements AccessibleView, AccessibleReviewCursorElement, SpeechClientListener, AccessibleNavigationView
{
	/** Defines all navigation types supported by this control */
	public enum eNavigationType
	{
		/** Control only navigates using character types */
		NAVIGATION_CHARACTERS,
		/** Control only navigates using words types */
		NAVIGATION_WORDS,
		/** Control only navigates using sentence types */
		NAVIGATION_SENTENCES,
		/** Control only navigates using paragraph types */
		NAVIGATION_PARAGRAPHS
	}
	
	/** Keyboard echo options to be used when typing */
	public enum KeyboardEcho
	{
		/** None, no text will be spoken while typing */
		eNone,
		/** Only characters will be spelled */
		eCharacters,
		/** Only words will be spelled */
		eWords,
		/** Both words and character will be spelled */
		eCharactersAndWords
	}
	
	/** The behavior to follow when typing a password and speaking characters */
	public enum SecretMode
	{
		/** Say star for each character typed */
		eSayStar,
		/** Speak each character typed */
		eSpeakCharacters,
		/** Speak nothing */
		eSilent
	}
		
	/**
	 * Quick menu option IDs, used by both onHandleQuickMenuOptionSelected and onBrailleCommand.
	 */
	private static final int COMMAND_EDIT_SELECTALL		= 20001;
	private static final int COMMAND_EDIT_COPY			= 20002;
	private static final int COMMAND_EDIT_CUT			= 20003;
	private static final int COMMAND_EDIT_PASTE			= 20004;
	private static final int COMMAND_NAVI_TOP			= 20005;
	private static final int COMMAND_NAVI_CHARACTERS	= 20006;
	private static final int COMMAND_NAVI_WORD			= 20007;
	private static final int COMMAND_NAVI_SENTENCES		= 20008;
	private static final int COMMAND_NAVI_BOTTOM		= 20009;
	private static final int COMMAND_READ_FROMTOP		= 20010;
	private static final int COMMAND_READ_FROMCURRENTPOSITION	= 20011;
	private static final int COMMAND_READ_CURRENTWORD	= 20012;

	/** True when a custom keyboard echo overrides the preferences */
	private boolean customKeyboardEchoSet						= false;
	
	/**
	 * Read only while customKeyboardEchoSet is true.
	 */
	private KeyboardEcho customKeyboardEcho						= null;
	
	/** Stores the old text when the user has typed something */
	private String oldText										= null;
	/** True when the user has pressed delete so we know we have to speak back the deleted character */
	private boolean characterDeleted							= false;	
	/** The speech output to which we will send all updates */
	private SpeechClient speaker 								= null;
	/** Used to save the previous line */
	private int reviewPreviousLine 								= -1;
	/** The current navigation type of this control */
	private eNavigationType navigationType 						= eNavigationType.NAVIGATION_CHARACTERS;
	/** The ID of the synchronization object that will notify us when a chunk of text is read through the server */
	private String speakSynchId									= null;
	/** Context of our application */
	private Context context										= null;
	/** Application preferences */
	private SharedPreferences preferences						= null;	
	/** If this control can ever be redirected from this control to its siblings */
	private boolean navigationAllowed							= true;
	/** The prompt to speak back for this control */
	private String prompt										= null;
	/** Sound manager that will play sound cues */
	private SoundManager soundManager							= null;
	/** If insertion of text is supported by this control */
	private boolean supportsInsertText							= true;
	private boolean bOnKeyDown									= false;	
	/** True if text changed at any time */
	private boolean textChanged									= false;	
	/** Last text onTextChanged notification */
	private int textChangedStart								= 0;
	/**
	 * The before and count arguments of the last onTextChanged.
	 */
	private int textChangedBefore								= 0;
	private int textChangedAfter								= 0;
	/** Current listener for on editor action */
	private OnEditorActionListener actionListener				= null;
	/** Input manager, contains shared functionality */
	private AccessibilityInputManager inputManager				= null;	
	/** If as by default we must jump to the top of the field when focus is acquired */
	private boolean bAutoMoveToTop								= true;
	/** If we must jump to the next control after performing an action */
	private boolean bMustJumpOnEnter							= false;
	/** Braille client */
	private BrailleClient brailleClient							= null;
	
	
	/**
	 * Class constructor. Builds the AccessibleEditView instance and registers its text watcher.
	 *
	 * @param context		Context of the application
	 * @param attrs			Attribute set for the control
	 */
	public AccessibleEditView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		// The registered watcher does nothing; typed echo comes from the onTextChanged override.
		this.addTextChangedListener(new EditTextWatcher());
	}

	/**
	 * Set the shared preferences object this control will use
	 * @param preferences		Shared preferences instance for this control
	 */
	public void setSharedPreferences(SharedPreferences preferences)
	{
		this.preferences = preferences;
	}
	
	/**
	 * Set the sound manager object this control will use
	 * @param soundManager		soundManager instance for this control
	 */
	public void setSoundManager(SoundManager soundManager)
	{
		this.soundManager = soundManager;
	}

	/**
	 * Called when focus has changed for this control.
	 *
	 * @param gainFocus			True if this control receives focus
	 * @param direction			The direction focus has moved when requestFocus() is called to give this view focus
	 * @param rect				Previous focused rectangle
	 *
	 * @see android.view.View#onFocusChanged(boolean,int,android.graphics.Rect)
	 */
	public void onFocusChanged(boolean gainFocus, int direction, Rect rect)
	{
		super.onFocusChanged(gainFocus, direction, rect);

		// While the system accessibility touch mode is active, focus changes produce no speech
		// from this control.
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return;
		}

		// Direction 1234 comes from requestFocus(1234) in the review cursor handlers. Those
		// handlers call speak themselves or stay silent, so speaking here would announce the
		// control twice.
		if (gainFocus && direction != 1234)   // 1234 is our focus direction constant for virtual focus
		{			
			if (speaker != null)
			{
				// Directional focus moves stop speech with 20 and other focus changes with 10,
				// before the control is announced.
				if (direction == FOCUS_DOWN || direction == FOCUS_LEFT ||
					direction == FOCUS_UP || direction == FOCUS_RIGHT)
				{
					speaker.stop(20);
				}
				else
				{
					speaker.stop(10);
				}
				
				speak(10);		// Give focus preference
			}
		}
		else if (!gainFocus)
		{			
			// Losing focus always resets navigation to characters, so every visit starts in
			// character mode.
			navigationType = eNavigationType.NAVIGATION_CHARACTERS;
		}
	}

	/**
	 * Speaks the control hint.
	 * 
	 * @param SpeakType		The behavior type for speaking
	 */
	public void speak(int SpeakType)
	{
		if (speaker == null) return;

		int type = getInputType();
		boolean bIsSingleLine = isSingleLineField();
		String strContents = getText().toString();
		int iSelStart = getSelectionStart(), iSelEnd = getSelectionEnd();
		
		// Speak the prompt if so is set
		if (prompt != null) 			speaker.speak(SpeakType, prompt);
		// Otherwise speak the hint
		else if (getHint() != null && getHint().length() > 0)	speaker.speak(SpeakType, getHint().toString());
	
		// Lets notify what kind of edit we have focused
		if (isPasswordField()) speaker.speak(SpeakType, context.getString(R.string.access_passwordedit_name));
		else speaker.speak(SpeakType, context.getString(R.string.access_edit_name));
		
		if (brailleClient != null) {
			int role = 0;
			if (!isEnabled()) {
				role = 256;
			}
			brailleClient.setBrailleStartPosition(1);
			brailleClient.appendRole(null, 1, -1, -1, role, -1, -1, -1, -1);
		}

		/* 
		 * If its a password field, announce the text with user selected verbosity and if its not a password just announce the
		 * text as it is
		 */
		if (isPasswordField() && (getSecretMode() != SecretMode.eSpeakCharacters))
		{
			speakCurrentCharacter(SpeakType, 0);
			brailleOutLine(-1, true);
		}
		else if (bIsSingleLine)
		{
			// Announce the current selection if one is present
			if (iSelStart != iSelEnd)
			{
				speaker.speak(SpeakType, context.getString(R.string.access_edit_selection));
				speaker.speak(SpeakType, strContents.substring(Math.min(iSelStart, iSelEnd), Math.max(iSelStart, iSelEnd)));
			}
			else
				speaker.speak(SpeakType, strContents);
			brailleOutLine(-1, true);
		}	// Speak the first line after speaking '%d lines'
		else 
		{   
			/* 
			 * Class that will speak the current number of lines available in a multiline EditText and then speak
			 * the current line of this control if its the case.
			 */
			final class MultiLineSpeaker implements Runnable
			{
				/** Speech verbosity for this run */
				private int priority = 0;
				private boolean moveTop = false;
				
				MultiLineSpeaker(int priority, boolean bMoveTop)
				{
					this.priority = priority;
					this.moveTop = bMoveTop;
				}
				
				public void run()
				{								
					// Lets announce the number of lines typed in the field
					int iNumLines = getLineCount();
					String strText = getText().toString();
					if (strText != null)
					{
						// Empty text announces no line count and no line, but braille is still
						// refreshed.
						if (iNumLines > 0 && strText.length() > 0)
						{
							speaker.speak(priority, "" + iNumLines + 
											( iNumLines > 1 ? context.getString(R.string.access_edit_lines) : context.getString(R.string.access_edit_line)) );	
							
							if (moveTop) {
								moveToTop();
							}
							speakCurrentLine(priority);
						}
						brailleOutLine(-1, true);
					}				
				}
			}	// End of 'MultiLineSpeaker' class
			
			/*
			 *	If the field has text but no lines laid out yet, wait a little for the layout before speaking
			 */
			if (strContents.length() > 0 && getLineCount() == 0) postDelayed(new MultiLineSpeaker(SpeakType, bAutoMoveToTop), 100);
			else (new MultiLineSpeaker(SpeakType, false)).run();		// Run speaker without delay
		}				

		// Save this text
		oldText = strContents;
	}

	/**
	 * Speaks a character using user selected verbosity
	 * 
	 * @param priority			Speech verbosity
	 * @param c					The character to speak
	 * @param properties		Speech properties to be used, pass null for default
	 */
	private void speakChar(int priority, char c, SpeechClient.Properties properties)
	{
		if (speaker != null)
		{
			if (isPasswordField())
			{
				// In password fields the secret mode decides between the character, a star and
				// silence.
				SecretMode eMode = getSecretMode();

				if (eMode == SecretMode.eSpeakCharacters)		speaker.speak(priority, "" + c, properties);
				else if (eMode == SecretMode.eSayStar)				speaker.speak(priority, "*", properties);
				// else (eMode == SecretMode.eSilent)				don't speak anything
			}
			else speaker.speak(priority, "" + c, properties);
		}

		Log.i("EDIT", "speakChar");
	}
	
	/**
	 * Announces the curent character using the already set speech verbosity.
	 *
	 * @param priority				The priority for this speaker call
	 * @param characterOffset		The offset from the current position where the character must be selected. Use -1 for previous
	 *								character, 0 for current or 1 for next
	 */
	public void speakCurrentCharacter(int priority, int characterOffset)
	{		
		if (speaker == null) return;
		// The offset is relative to the selection end. With the caret at 3, an offset of -1 speaks
		// index 2, and positions outside the text stay silent.
		int position = getSelectionEnd();
		position += characterOffset;
		String strText = getText().toString();

		if (strText != null && position >= 0 && position < strText.length())
			speakChar(priority, strText.charAt(position), null);
	}

	/**
	 * Reads the word at the current cursor position
	 *
	 * @param SpeechType		Speech priority
	 */
	public void speakCurrentWord(int SpeechType)
	{
		if (speaker == null) return;
		SecretMode eMode = getSecretMode();

		// Speak the current word following user choice for secret mode
		if (!isPasswordField() || (eMode == SecretMode.eSpeakCharacters)) 
		{
			int curPos = getSelectionEnd();
			String strText = getText().toString();
			
			// Find the start postion of the word (right after the space token)...
			curPos = TextReaderController.findCurWordPos(strText, curPos);
			if (curPos != -1)
				speaker.speak(SpeechType, TextReaderController.getCurWord(strText, curPos));
		}
		// Do the password speaking stuff
		else if (eMode == SecretMode.eSayStar)				speaker.speak(SpeechType, "*");
	}
	
	/**
	 * Reads the sentence at the current cursor position
	 *
	 * @param SpeechType		Speech priority
	 */
	public void speakCurrentSentence(int SpeechType)
	{
		if (speaker == null) return;
		SecretMode eMode = getSecretMode();

		// Speak the current sentence following user choice for secret mode
		if (!isPasswordField() || (eMode == SecretMode.eSpeakCharacters)) 
		{
			int curPos = getSelectionEnd();
			String strText = getText().toString();
			
			// Find the start postion of the sentence (right after the dot)...
			curPos = TextReaderController.findCurSentencePos(strText, curPos);
			if (curPos != -1)
				speaker.speak(SpeechType, TextReaderController.getCurSentence(strText, curPos));
		}
		// Do the password speaking stuff
		else if (eMode == SecretMode.eSayStar)				speaker.speak(SpeechType, "*");
	}
	
	/**
	 * Reads the paragraph at the current cursor position
	 *
	 * @param SpeechType		Speech priority
	 */
	public void speakCurrentParagraph(int SpeechType)
	{
		if (speaker == null) return;
		SecretMode eMode = getSecretMode();

		// Speak the current paragraph following user choice for secret mode
		if (!isPasswordField() || (eMode == SecretMode.eSpeakCharacters)) 
		{
			int curPos = getSelectionEnd();
			String strText = getText().toString();
			
			// Find the start postion of the paragraph...
			curPos = TextReaderController.findCurParagraphPos(strText, curPos);
			if (curPos != -1)
				speaker.speak(SpeechType, TextReaderController.getCurParagraph(strText, curPos));
		}
		// Do the password speaking stuff
		else if (eMode == SecretMode.eSayStar)				speaker.speak(SpeechType, "*");
	}

	/**
	 * Tries to move one character to the left of the current cursor position
	 * 
	 * @return				True if the current character has been advanced
	 */
	public boolean moveToPrevCharacter()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
			
		// There is nothing to move over on empty text or at offset 0.
		if (strText == null || strText.length() == 0 || curPos == 0)
			return false;
		
		setSelection(curPos - 1);
		
		return true;
	}
	
	/**
	 * Tries to move to the previous word in the text
	 * 
	 * @return				True if manage to advance backwards one word position
	 */
	public boolean moveToPrevWord()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
			
		if (strText == null || strText.length() == 0 || curPos == 0)
			return false;
		
		// Find the word token before the cursor position...
		curPos = TextReaderController.findPrevWordPos(strText, curPos);
		
		if (curPos == -1 )
			return false;
		
		setSelection(curPos);
		
		return true;
	}
	
	/**
	 * Tries to move to the previous sentence in the text
	 * 
	 * @return				True if manage to advance backwards one sentence position
	 */
	public boolean moveToPrevSentence()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
			
		if (strText == null || strText.length() == 0 || curPos == 0)
			return false;
		
		curPos = TextReaderController.findPrevSentencePos(strText, curPos);
		
		if (curPos == -1 )
			return false;
		
		setSelection(curPos);
		
		return true;
	}
	
	/**
	 * Tries to move to the previous paragraph in the text
	 * 
	 * @return				True if manage to advance backwards one paragraph position
	 */
	public boolean moveToPrevParagraph()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
			
		if (strText == null || strText.length() == 0 || curPos == 0)
			return false;
		
		curPos = TextReaderController.findPrevParagraphPos(strText, curPos);
		
		if (curPos == -1 )
			return false;
		
		setSelection(curPos);
		
		return true;
	}

	/**
	 * Tries to move one character to the right of the current cursor position
	 * 
	 * @return				True if the current character has been advanced
	 */
	public boolean moveToNextCharacter()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
		
		Log.i("EDIT", "curPos: " + curPos + " " + strText.length());
		
		// At or past the end, the caret is pinned to the end and false tells the caller that a
		// limit was reached.
		if (strText == null || strText.length() == 0 || curPos >= strText.length())
		{
			setSelection(strText.length());
			return false;
		}
		
		setSelection(curPos + 1);
		
		return true;
	}
	
	/**
	 * Tries to move to the next word in the text
	 * 
	 * @return				True if manage to advance to the next word position
	 */
	public boolean moveToNextWord()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
		
		curPos = TextReaderController.findNextWordPos(strText, curPos);
			
		// Go to the end of the line if we've reached the end
		if (curPos >= strText.length())
		{
			setSelection(strText.length());
			return false;
		}
		else if (curPos > -1)
			setSelection(curPos);
		
		return true;
	}
	
	/**
	 * Tries to move to the next sentence in the text
	 * 
	 * @return				True if manage to advance to the next sentence position
	 */
	public boolean moveToNextSentence()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
		
		curPos = TextReaderController.findNextSentencePos(strText, curPos);
			
		// Go to the end of the line if we've reached the end
		if (curPos == -1 || curPos >= strText.length())
		{
			setSelection(strText.length());
			return false;
		}
		else
			setSelection(curPos);
		
		return true;
	}
	
	/**
	 * Tries to move to the next paragraph in the text
	 * 
	 * @return				True if manage to advance to the next paragraph position
	 */
	public boolean moveToNextParagraph()
	{
		int curPos = getSelectionEnd();
		String strText = getText().toString();
		
		curPos = TextReaderController.findNextParagraphPos(strText, curPos);
			
		// Go to the end of the line if we've reached the end
		if (curPos == -1 || curPos >= strText.length())
		{
			setSelection(strText.length());
			return false;
		}
		else
			setSelection(curPos);
		
		return true;
	}
	
	/**
	 * Moves to the top of the text area
	 * 
	 * @return				True if manage to move to the top position
	 */
	public boolean moveToTop()
	{
		setSelection(0);
		return true;
	}
	
	/**
	 * Moves to the bottom of the text area
	 * 
	 * @return				True if manage to move to the bottom position
	 */
	public boolean moveToBottom()
	{
		setSelection(getText().length());
		return true;
	}

	/**
	 * Change the current selection index of this text view
	 *
	 * @param index			Index of the new selection
	 *
	 * @see	android.widget.EditText#setSelection(int)
	 */
	public void setSelection(int index)
	{
		super.setSelection(index);
	}
	
	public void setAutoMoveToTop(boolean value) {
		bAutoMoveToTop = value;
	}
	
	/**
	 * Speaks current line using user selected verbosity.
	 * 
	 * @param SpeechType		Speech type, used for queuing
	 * @return					False if there is no speech client, true otherwise
	 */
	public boolean speakCurrentLine(int SpeechType)
	{
		if (speaker == null) return false;

		int curOffset = getSelectionEnd();
		int curLine = getLineFromPos(curOffset);

		// Lets speak the current line number if needed
		if (curLine >= 0 && curLine < getLineCount() && preferences != null && preferences.getBoolean("access_commonprefs_editingspeaklinenumber", false))
		{			
			speaker.speak(SpeechType, context.getString(R.string.access_edit_line)+" "+ (curLine+1) );
		}

		speaker.speak(SpeechType, getLineText(curLine));

		return true;
	}

	private void brailleOutLine(int lineIndex, boolean bReset)
	{
		if (brailleClient == null) return;

		appendBrailleLine(lineIndex, bReset);
		brailleClient.render();
	}

	/**
	 * Appends a line to the braille output.
	 *
	 * @param lineIndex			Index of the specific line you want to announce or -1 to use the one at the current cursor position
	 * @param bReset			If the prompt must be shown before the line
	 */
	private void appendBrailleLine(int lineIndex, boolean bReset)
	{
		if (brailleClient == null) return;

		int type = getInputType();
		boolean bIsSingleLine = isSingleLineField();
		int iCurSelSelStart = getSelectionStart(), iCurSelSelEnd = getSelectionEnd();
		int bufferLength = getText().length();
		String prompt = this.prompt;
		
		if (prompt == null)
		{
			// Otherwise speak the hint
			if (getHint() != null && getHint().length() > 0)	prompt = getHint().toString();
		}

		// Show the prompt if enabled in the preferences
		if (bReset && prompt != null && (preferences == null || preferences.getBoolean("access_commonprefs_brailleshowprompts", true))) {
			brailleClient.add(prompt, 3, -1, -1, -1, -1);
		}

		// If the specific line we want to speak is the one at the current selection, lets just give away the
		//	current selection
		if (lineIndex == -1) lineIndex = getLineFromPos(getSelectionEnd());

		String strLine = getLineText(lineIndex);

		if (strLine == null) return;

		// Compute line's relative selection
		int iCursorOffset = getSelectionEnd();
		int iLineStart = getLineStart(lineIndex);
		// The selection is turned into offsets relative to the line start. For a line starting at
		// 10 with 8 characters and a selection of 12..15, this gives 2..5 and a caret offset of 5.
		// The start is floored at 0 and the end is capped at the line length.
		int iCurSelRelStart = iCurSelSelStart - iLineStart;
		iCurSelRelStart = Math.max(iCurSelRelStart, 0);
		int iCurSelRelEnd = iCurSelSelEnd - iLineStart;
		iCurSelRelEnd = Math.min(iCurSelRelEnd, strLine.length());

		// Offsets outside 0..bufferLength mark the selection as absent by setting it to -1.
		if (iCurSelRelStart < 0 || iCurSelRelStart > bufferLength) iCurSelRelEnd = -1;
		if (iCurSelRelEnd < 0 || iCurSelRelEnd > bufferLength) {
			iCurSelRelEnd = -1;
			iCurSelRelStart = -1;
		}

		// Ordered so that start <= end even when the selection was made backwards.
		int iSelectionStart = Math.min(iCurSelRelEnd, iCurSelRelStart);
		int iSelectionEnd = Math.max(iCurSelRelEnd, iCurSelRelStart);

		brailleClient.add(strLine, 1, -1, iSelectionStart, iSelectionEnd, iCursorOffset - iLineStart);
	}
	
	/**
	 * Sets the display word navigation type.
	 * 
	 * @param iType			The new navigation type
	 * @param bAnnounce		Announce which setting is being activated
	 */
	public void setNavigationType(eNavigationType iType, boolean bAnnounce)
	{
		navigationType = iType;
		if (bAnnounce && speaker != null)
		{
			int str = 0;
			
			switch(iType)
			{
				case NAVIGATION_CHARACTERS:
					 str = R.string.access_edit_navitoggle_characters;
					 break;
				case NAVIGATION_WORDS:
					str = R.string.access_edit_navitoggle_words;
					break;
				case NAVIGATION_SENTENCES:
					str = R.string.access_edit_navitoggle_sentences; 
					break;
				case NAVIGATION_PARAGRAPHS:
					str = R.string.access_edit_navitoggle_paragraphs; 
					break;
			}
			
			speaker.speak(20, context.getString(str));
		}
	}
	
	/**
	 * Used by controls that navigate together with this one so that they can read the current navigation type.
	 * 
	 * @return				The current navigation type
	 */
	eNavigationType getNativationType()
	{
		return navigationType;
	}

	/**
	 * Notification triggered when the text changes.
	 *
	 * @param s				Current text contents
	 * @param start			Start position
	 * @param before		Previous text size
	 * @param count			Current text size
	 *
	 * @see android.widget.TextView#onTextChanged(CharSequence,int,int,int)
	 */
	protected void onTextChanged(CharSequence s, int start, int before, int count)
	{
		super.onTextChanged(s, start, before, count);
		
		// Save this information for later processing by the key handling functions
		
		textChanged = true;
		textChangedStart = start;
		textChangedBefore = before;
		textChangedAfter = count;
		
		if (!hasFocus()) return;

		// pos reduces to start + count - 1, the last character this change inserted. Typing "c"
		// after "ab" gives start 2, before 0, count 1, so pos 2. Replacing "ab" with "xyz" at 0
		// gives start 0, before 2, count 3, so pos 2, the "z". A pure deletion has count 0 and
		// gives pos start - 1, the character left of the gap, which is why deletions are kept out
		// by characterDeleted.
		int pos = start + before + (count - before - 1);

		if (!characterDeleted && s != null && pos >= 0 && pos < s.length() && speaker != null)
		{
			speaker.stop(20);

			KeyboardEcho iEchoMode = getKeyboardEcho();
			char c = s.charAt(pos);
			
			if (iEchoMode == KeyboardEcho.eCharactersAndWords || iEchoMode == KeyboardEcho.eCharacters)
				speakChar(20, c, null);
			
			// If the user has written a complete word
			if ( Character.isSpace(c) && !(isPasswordField() && getSecretMode() != SecretMode.eSpeakCharacters) )
			{
				if (iEchoMode == KeyboardEcho.eWords || iEchoMode == KeyboardEcho.eCharactersAndWords)
				{
					String strWord = TextReaderController.getCurWord(s.toString(), pos);
					
					// Only speak words
					if (strWord != null && strWord.length() > 0)
						speaker.speak(20, strWord);
				}
			}
		}

		// Lets update the braille
		brailleOutLine(-1, false);
	}

	/**
	 * Called when the cursor moves. Note that this is also called when we're setting the selection, unlike
	 * many other callback APIs. Implemented just to notify subclasses.
	 *
	 * @param selStart		The new selection start location
	 * @param selEnd		The new selection end location
	 *
	 * @see android.widget.TextView#onSelectionChanged(int,int)
	 */
	protected void onSelectionChanged(int selStart, int selEnd)
	{
		super.onSelectionChanged(selStart, selEnd);
	}

	/**
	 * Handles key presses, speaking typed or deleted characters and navigating the text with the DPAD.
	 * 
	 * @param keyCode		The keyCode of the key pressed
	 * @param event			The generating event
	 * @return				True if this event has been handled
	 *
	 * @see android.widget.TextView#onKeyDown
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i("EDIT", "onKeyDown: "+keyCode);
		
		// This will take care of moving focus when pressing DPAD keys and the file is empty
		if (!canLeaveControl() && navigationAllowed && 
			( (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getSelectionStart() >= getText().length()) || 	// Detect at the end of the line that a right press will leave the control
			  (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getSelectionStart() == 0)					|| 	// Or a left press will leave the control when its empty
			  (keyCode == KeyEvent.KEYCODE_DPAD_UP && getLineFromPos(getSelectionEnd()) == 0) ||
			  (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getLineFromPos(getSelectionEnd()) >= getLineCount() -1)  ))
		{
			notifyLimitReached();
			return true;
		}
		
		/* 
		 * The user has deleted a character, lets save the current string and do the processing 
		 * stuff later in onKeyUp
		 */
		characterDeleted = keyCode == KeyEvent.KEYCODE_DEL;

		// The ENTER key is handled in onKeyUp through the EditorActionListener
		if ( (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) &&
				actionListener != null)
		{
			return true;
		}

		// Lets do our own speaking stuff when dpad is hitted
		if ((!canLeaveControl() && isEnabled() && navigationAllowed) ||
			(keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && 
			 keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN))
		{
			// Up, down and every other key that is not left or right go through the framework.
			// Only left and right are navigated by this control.
			if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				// We use the super class onKeyDown when the key is neither left nor right
				textChanged = false;
				boolean bSuccessDown = super.onKeyDown(keyCode, event);
				if (textChanged)
				{
					// Reset the flag
					textChanged = false;
					
					CharSequence s = getText();
					
					// Speak the character here depending on what kind of operation it is on text from user
					if (characterDeleted && mustSpeakDelChar())		// User has deleted a character
					{
						// Lets stop previous speech first since were pressing delete, otherwise it sounds bad
						if (speaker != null) speaker.stop(20);		
						
						Log.i("EDIT", "Speaking deleted character");
						// We don't know the deleted character yet, lets get it out of the text before
						if (this.oldText != null && textChangedStart >= 0 && textChangedStart < this.oldText.length()) 
						{
							SpeechClient.Properties props = null;
							if (speaker != null)
							{
								props = speaker.getDefaultSpeechProps();
								// Deleted characters are spoken with the pitch set to 10 in the
								// default speech properties.
								props.pitch = 10;
							}
							speakChar(20, this.oldText.charAt(textChangedStart), props);
						}
					}

					if (s != null) 
					{
						Log.w("EDIT", "Text has changed");
						// Save current text as 'old text'
						this.oldText = s.toString();
					}
				}
				else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && !isPasswordField() && !isSingleLineField())
				{
					// If the text didn't change and its a multi-line edittext and were hitting the dpad then lets 
					// tell the current line
					if (speaker != null) speaker.stop(20);
					
					speakCurrentLine(20);
				}
				brailleOutLine(-1, false);

				return bSuccessDown;
			}

			// Let the system move focus when leaving the text at its edges
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getSelectionEnd() == 0 &&
				(focusSearch(View.FOCUS_LEFT) != null || getNextFocusLeftId() != -1))
			{
				return super.onKeyDown(keyCode, event);
			}
			// A right press goes to the framework when there is a view to the right and the caret
			// is at the last character or beyond.
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getSelectionEnd() >= getText().length() - 1 &&
				(focusSearch(View.FOCUS_RIGHT) != null || getNextFocusRightId() != -1))
			{
				return super.onKeyDown(keyCode, event);
			}
    			
			if (speaker != null)
			{
				// Stop previous speech
				speaker.stop(20);
			}
			
			if (navigationType == eNavigationType.NAVIGATION_CHARACTERS)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
				{
					if (moveToPrevCharacter())		speakCurrentCharacter(20, 0);
					else notifyLimitReached();
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					// Landing at the end counts as a limit: the caret is after the last character,
					// so there is nothing to speak.
					if (moveToNextCharacter() && !isCursorAtEnd())	speakCurrentCharacter(20, 0);
					else notifyLimitReached();
				}
			}
			else if (navigationType == eNavigationType.NAVIGATION_WORDS)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
				{
					if (moveToPrevWord())	speakCurrentWord(20);
					else notifyLimitReached();
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					if (moveToNextWord() && !isCursorAtEnd())	speakCurrentWord(20);
					else notifyLimitReached();
				}
			}
			else if (navigationType == eNavigationType.NAVIGATION_SENTENCES)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
				{
					if (moveToPrevSentence())	speakCurrentSentence(20);
					else notifyLimitReached();
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					if (moveToNextSentence() && !isCursorAtEnd())	speakCurrentSentence(20);
					else notifyLimitReached();
				}
			}
			else if (navigationType == eNavigationType.NAVIGATION_PARAGRAPHS)
			{
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
				{
					if (moveToPrevParagraph())	speakCurrentParagraph(20);
					else notifyLimitReached();
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
				{
					if (moveToNextParagraph() && !isCursorAtEnd())	speakCurrentParagraph(20);
					else notifyLimitReached();
				}
			}

			brailleOutLine(-1, false);

			return true;
		}
		else 
		{      		
			// Find the correct view to give it focus if thats the case
    		View focusedView = null;
    		
    		// With the keyboard inactive, DPAD keys move focus to the nearest view in that
    		// direction. The key is consumed even when no view is found.
    		switch(keyCode)
    		{
    			case KeyEvent.KEYCODE_DPAD_UP:
    				 		focusedView = focusSearch(View.FOCUS_UP);
    				 	break;
    				 	
    			case KeyEvent.KEYCODE_DPAD_DOWN:
    					focusedView = focusSearch(View.FOCUS_DOWN);
    					break;
    					
    			case KeyEvent.KEYCODE_DPAD_LEFT:
    	            	focusedView = focusSearch(View.FOCUS_LEFT);
    	            	break;
    	            	
    	        case KeyEvent.KEYCODE_DPAD_RIGHT:
    	            	focusedView = focusSearch(View.FOCUS_RIGHT);
    	            	break;
    	    }
    		
    		if (focusedView != null) focusedView.requestFocus();

			return true;
		}
	}

	/**
	 * Handles key releases, firing the editor action on ENTER and speaking the deleted character when needed.
	 *
	 * @param keyCode		The keyCode of the press
	 * @param event			The generating event
	 * @return				True if this event has been processed
	 *
	 * @see android.widget.TextView#onKeyUp(int,android.view.KeyEvent)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// This will take care of moving focus when pressing DPAD keys and the file is empty
		if (!canLeaveControl() && navigationAllowed && 
			( (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getSelectionStart() >= getText().length()) || 	// Detect at the end of the line that a right press will leave the control
			  (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getSelectionStart() == 0)					|| 	// Or a left press will leave the control when its empty
			  (keyCode == KeyEvent.KEYCODE_DPAD_UP && getLineFromPos(getSelectionEnd()) == 0) ||
			  (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getLineFromPos(getSelectionEnd()) >= getLineCount() -1)  ))
		{
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			return true;
		}
		else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
				(!isEnabled() || !navigationAllowed))
		{
			return true;
		}
		// We are interested in notifying the editor that the user wants to go to the next window				
		else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{	
               if (actionListener != null)
               {
	               // event.getAction() is passed in the place where TextView passes an IME action
	               // id.
	               actionListener.onEditorAction( this, event.getAction(), event );
	               return true;
               }
		}
		
		// ENTER with no listener and no jump-on-enter closes the virtual keyboard through the
		// input manager.
		if ( (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && !bMustJumpOnEnter &&
			  inputManager != null && inputManager.isKeyboardEnabled() )
		{
			inputManager.deactivateVirtualKeyboard(true);
		}
		else if (keyCode == KeyEvent.KEYCODE_DEL && characterDeleted && !mustSpeakDelChar())
		{
			speakCurrentCharacter(20, -1);
		}
		
		// Cleared on every release so that a stale flag never suppresses the echo of the next
		// typed character.
		characterDeleted = false;

		return super.onKeyUp(keyCode, event);		
	}

	/**
	 * Set the synthesis engine for speech.
	 *
	 * @param speaker		The new TTS synth
	 */
	public void setSpeechClient(SpeechClient speaker)
	{
		this.speaker = speaker;
	}

	/**
	 * Sets the braille client to be used by this control. The braille output will be updated by this control when some action is performed on the edit control.
	 *
	 * @param brailleClient			Braille client to use
	 */
	public void setBrailleClient(BrailleClient brailleClient)
	{
		this.brailleClient = brailleClient;
	}

	/**
	 * Gesture this control responds to.
	 * 
	 * @param iFingers		Number of fingers used
	 * @return				True if the gesture has been processed, false otherwise
	 */
	public boolean onTouchScrollDown(int iFingers)
	{
		// Only multi-finger scrolls on non-empty text are taken. False returns the gesture to the
		// caller.
		if (iFingers > 1 && getText().length() > 0)
		{
			if (speaker != null) speaker.stop(20);
			
			if (moveToBottom())	speakCurrentWord(20);
			
			return true;
		}
		else return false;
	}
	
	/**
	 * Gesture this control responds to.
	 * 
	 * @param iFingers		Number of fingers used
	 * @return				True if the gesture has been processed, false otherwise
	 */
	public boolean onTouchScrollUp(int iFingers)
	{
		if (iFingers > 1 && getText().length() > 0)
		{
			if (speaker != null) speaker.stop(20);
			
			if (moveToTop())	speakCurrentWord(20);
			
			return true;
		}
		else return false;
	}

	/**
	 * Gesture this control responds to
	 * 
	 * @return				True if the gesture has been processed, false otherwise
	 */
	public boolean onTouchScrollLeft(int iFingers)
	{
		return false;
	}
	
	/**
	 * Gesture this control responds to.
	 * 
	 * @return				True if the gesture has been processed, false otherwise
	 */
	public boolean onTouchScrollRight(int iFingers)
	{
		return false;
	}
	
	/**
	 * Gesture this control responds to.
	 * 
	 * @return				True if the gesture has been processed, false otherwise
	 */
	public boolean onTouchAction()
	{
		return false;
	}

	/**
	 * Announces this control when the review cursor enters it.
	 */
	public void onReviewCursorEnter()
	{
		if (speaker != null)
		{
			speaker.stop(40);
			
			// Speak the prompt if so is set
			if (prompt != null) 			speaker.speak(40, prompt);
			// Otherwise speak the hint
			else if (getHint() != null && getHint().length() > 0)	speaker.speak(40, getHint().toString());
		
			// Lets notify what kind of edit we have focused 
			if (!isPasswordField()) speaker.speak(40, context.getString(R.string.access_edit_review_name));
			else speaker.speak(40, context.getString(R.string.access_editpassword_review_name));
		}
		if (brailleClient != null) {
			int role = 0;
			if (!isEnabled()) {
				role = 256;
			}
			brailleClient.setBrailleStartPosition(1);
			brailleClient.appendRole(null, 1, -1, -1, role, -1, -1, -1, -1);
			brailleOutLine(-1, true);
		}
		
		// Reset so the first line under the review cursor is always announced, even if it matches
		// the last one from an earlier visit.
		reviewPreviousLine = -1;	// First line will be announced
	}

	/**
	 * Moves the focus to this control from the review cursor and announces it.
	 *
	 * @param touchPosition			The position where the walking touch is located
	 * @param type					Type of the move
	 */
	public void onReviewMoveToPosition(int touchPosition, int type)
	{
		if (soundManager != null) soundManager.notifyFocusChangeEvent();
		
		// Direction 1234 keeps onFocusChanged silent, because speak(10) follows right away.
		requestFocus(1234);	// Steal focus
		speak(10);	// We have changed focus and must inform the user about it
	}

	/**
	 * Gets the ReviewList instance this widget supports, null if the widget has no AccessibleReviewList associated.
	 *
	 * @return		The current AccessibleReviewList instance for this widget
	 */
	public AccessibleReviewList getReviewList()
	{
		return null;
	}
	
	/**
	 * Called when the review cursor used by this widget is deactivated.
	 */
	public void onReviewCursorDeactivated()
	{		
		if (speaker != null)
		{
			// Lets stop current announcement
			speaker.stop(19);
		}
		
		// Direction 1234 keeps onFocusChanged from announcing the control again.
		requestFocus(1234);
		
		if (!isPasswordField() && !isSingleLineField())
		{
			// Puts the caret at the start of the last line the review cursor read, so editing
			// resumes where the user was exploring. -1 means no line was read, and then the caret
			// is left alone.
			if (reviewPreviousLine >= 0 && reviewPreviousLine < getLineCount())
			{
				moveToLine(reviewPreviousLine);		// To get the correct focus when multiline in touchguide exploration mode
				speakCurrentWord(19);
			}
		}
		else	// When reading a line in single line it makes sense to go to end
			moveToBottom();
	}
	
	/**
	 * Called when the review cursor leaves this widget
	 */
	public void onReviewCursorLeave()
	{
		
	}

	/**
	 * Gets the passed line from the EditText.
	 * 
	 * @param linePos		Line number to return text from
	 * @return				A string containing the current line text on the EditText. For multiline TextViews, this will be the line number passed as
	 *						parameter. May return null if the line number is invalid.
	 *
	 * @see android.widget.TextView
	 */
	private String getLineText(int linePos)
	{
		try
		{
			// Lets be safe and check the line position
			if (linePos < 0 || linePos >= getLineCount()) return null;
			
			Layout layout = getLayout();
			CharSequence s = null;
			
			// Password fields read the characters from getText(), because the layout text of a
			// password field holds the masked characters. The layout's line offsets are still
			// applied to it.
			if (layout == null) return null;
			else if (isPasswordField()) s = getText();
			else s = layout.getText();
			
			if (s == null) return null;

			int pos1 = layout.getLineStart(linePos);
			int pos2 = layout.getLineEnd(linePos);
			
			return s.subSequence(pos1, pos2).toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}    

	/**
	 * Returns the start offset for the passed line.
	 * 
	 * @param linePos		Line to retrieve
	 * @return				The specified start offset.
	 *
	 * @see android.widget.TextView
	 */
	private int getLineStart(int linePos)
	{
		try
		{
			if (linePos < 0 || linePos >= getLineCount()) return 0;
			
			Layout layout = getLayout();
			
			if (layout == null) return 0;
			else if (layout.getText() == null) return 0;
			
			return layout.getLineStart(linePos);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Returns the line number of the specified position.
	 * 
	 * @param pos		Position number to return line from
	 * @return			The line where this character belongs no matter if the text is wordwrapped or not, starting from zero. Returns -1 if an error
	 *					occured. 
	 *
	 * @see android.widget.TextView
	 */
	private int getLineFromPos(int pos)
	{
		try
		{
			int numLines = getLineCount();
			Layout layout = getLayout();
			
			// The start of the text is always on the first line
			if (pos == 0)
			{
				return 0;
			}
			// Positions at or past the end of the text belong to the last line
			else if (pos >= getText().length())
			{     
				return numLines - 1;
			}
			else if (layout == null) return -1;
			
			// Lines are half-open [start, end), so an offset that starts a wrapped line belongs to
			// that line and not to the previous one.
			for (int i = 0; i < numLines; i++)
			{
				int startPos = layout.getLineStart(i);			
				int endPos = layout.getLineEnd(i);
				
				if (pos >= startPos && pos < endPos) return i;				
			}
			
			return -1;			
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Moves the selection position of an EditText to the beginning of the specified line
	 *
	 * @param line		Line to select
	 */
	private void moveToLine(int line)
	{
		Layout layout = getLayout();
		
		if (layout != null)
			setSelection(layout.getLineStart(line));
	}
	/**
	 * Returns the line number of the point specified in the parameters, referenced from the top left corner of the window.
	 *
	 * @param x		X-coordinate of the point to resolve to a line number
	 * @param y		Y-coordinate of the point to resolve to a line number
	 * @return		The line at which the point is located, starting from zero. Returns -1 if an error occured
	 *
	 * @see android.widget.TextView
	 */
	private int getLineFromPosition(int x, int y)
	{
		int n = getLineCount();

		// If the text box is empty, avoid giving a position
		if (n == 0 || isPasswordField()) return -1;
		
		// Get the scroll position
		int scrollX = getScrollX();
		int scrollY = getScrollY();

		int[] window = new int[2];
		
		getLocationInWindow(window);
		
		// Get the window position of each line to compare it with the point
		for (int i = 0; i < n; i++) {
			Rect rect = new Rect();
			
			getLineBounds(i, rect);
			
			// Line bounds are in scrolled view coordinates, and this shifts them into window
			// coordinates. For example, a line with top 40, scrollY 20 and the view at window y
			// 100 starts at window y 120.
			rect.offset(-scrollX + window[0], -scrollY + window[1]);
			
			if (rect.contains(x, y)) return i;
		}
		
		return -1;
	}

	/**
	 * Announces the line under the review cursor when it changes.
	 *
	 * @param x,y			Current touch position
	 */
	public void onReviewCursorMove(int x, int y)
	{		
		int iLine = getLineFromPosition(x, y);

		// If the selected line is contained in the touch box announce it
		// after leaving the previous one
		if (iLine != -1 && iLine != reviewPreviousLine)		// Only announce if the line varies from the last one
		{
			if (soundManager != null) soundManager.notifyFocusExploreEvent();

			// Speak the line
			if (speaker != null)
			{
				speaker.stop(18);
				speaker.speak(18, getLineText(iLine));
			}

			reviewPreviousLine = iLine;
		}
	}
	
	/**
	 * Starts reading the text form the top continuously.
	 */
	public void readFromTop()
	{
		// Move to the top of the text, as the first action
		setSelection(0);
		
		if (speaker != null) 
		{
			speaker.stop(20);
			sendNextTextChunk();
		}
	}
	
	/**
	 * Starts continuous reading the text from the current position.
	 */
	public void readFromCurrentPosition()
	{
		if (speaker != null)
		{
			speaker.stop(20);
			sendNextTextChunk();
		}
	}
	
	/**
	 * Sends the next text chunk in case were in continuous read-mode
	 */
	private void sendNextTextChunk()
	{
		// We must know if the speech engine is muted
		if (speaker.isMuted()) 
		{
			Log.e("EDIT", "Ignoring continuous reading because speech is muted.");
			return;
		}
		
		String str = getText().toString();
		
		// Speak current sentence and next ones queued 
		int start = TextReaderController.findNextSentencePos(str, getSelectionEnd());
		// With no further sentence the chunk runs up to the last index. For text of length 10 this
		// gives substring(end, 9).
		if (start == -1) start = str.length() - 1; // Just in case we've reached the end
		
		int end =  getSelectionEnd();
		
		// start - end is the length of the chunk from the caret to the next sentence start.
		// Nothing is queued when it is zero or negative, and that ends continuous reading.
		if (start - end > 0)
			speakSynchId = speaker.speakNotify(20, str.substring(end, start), this);
	}
	
	/**
	 * Contains code to move to the next sentence in case were in continuous read-mode
	 */
	public void onSpeechCompleted(String id)
	{
		if (id == speakSynchId)
		{
			// This is the continuous reading loop. Each completed chunk moves the caret to the
			// next sentence and sends the chunk from there. The loop stops once moveToNextSentence
			// reports the end of the text.
			if (moveToNextSentence()) sendNextTextChunk();
		}
	}
	
	/**
	 * Returns the applications keyboard echo setting
	 */
	private KeyboardEcho getKeyboardEcho()
	{
		// A custom echo wins over the preferences, even when it was set to null.
		if (customKeyboardEchoSet) return customKeyboardEcho;

		KeyboardEcho eVerbosity = KeyboardEcho.eCharactersAndWords;
		
		if (preferences != null)
		{
			// Possible options are: do nothing, speak characters, speak words and speak words and characters
			int iVerbosity = new Integer(preferences.getString("access_commonprefs_editingkeyboardecho", "3")).intValue();
			if (iVerbosity == 0)	eVerbosity = KeyboardEcho.eNone; 
			else if (iVerbosity == 1)	eVerbosity = KeyboardEcho.eCharacters;
			else if (iVerbosity == 2)	eVerbosity = KeyboardEcho.eWords;
			else	eVerbosity = KeyboardEcho.eCharactersAndWords;	// Default is both echo characters and words
		}
		
		return eVerbosity;
	}
	
	/**
	 * Returns the applications speak delete character preference. True if the user wants to hear deleted chars or false otherwise.
	 */
	private boolean mustSpeakDelChar()
	{		
		// Without preferences, deleted characters are always spoken.
		return preferences != null ? preferences.getBoolean("access_commonprefs_editingspeakdelchar", true) : true;
	}
	
	/**
	 * Get the password field secrecy mode
	 */
	private SecretMode getSecretMode()
	{
		// Without preferences, password characters are spoken as they are.
		SecretMode eSecretMode = SecretMode.eSpeakCharacters;
		
		// Get the secret mode for passwords
		if (preferences != null)
		{
			// Possible options are: say star, speak character names and don't speak anything
			int iSecretMode = new Integer(preferences.getString("access_commonprefs_editingsecretmode", "1")).intValue();
			if (iSecretMode == 0)	eSecretMode = SecretMode.eSayStar;
			else if (iSecretMode == 2)	eSecretMode = SecretMode.eSilent;
			else	eSecretMode = SecretMode.eSpeakCharacters;	// Default is speak characters
		}
		
		return eSecretMode;
	}
	
	/**
	 * Convenient method to know if the current EditText is meant to write passwords of any kind (phone password, accounts password...) or not.
	 * 
	 * @return			True if this is a password field, false otherwise.
	 */
	public boolean isPasswordField()
	{
		int type = getInputType();
		
		// The following constants are defined in android.text.InputType class
		return (type & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}
	
	/**
	 * @return		True if the current EditText is targeted to phone numbers, false otherwise
	 */
	public boolean isNumericPhoneField()
	{
		int type = getInputType();
		
		return (type & InputType.TYPE_CLASS_PHONE) == InputType.TYPE_CLASS_PHONE;
	}

	/**
	 * @return		True if the current EditText is targted to emails, false otherwise
	 */
	public boolean isEmailField()
	{
		int type = getInputType();
		
		return (type & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}
	
	/**
	 * @return		True if this EditText is a single-line field, false otherwise
	 */
	private boolean isSingleLineField()
	{
		int type = getInputType();
		
		return (type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0;
	}
	
	/**
	 * Called by the input manager to know if this control must move to the next control when pressing the OK key later or special behaviour must be performed.
	 * 
	 * @return			true if this control must virtual focus the next control after the keyboard is deactivated, false otherwise.
	 */
	public boolean mustJumpOnEnter()
	{
		return bMustJumpOnEnter;
	}
	
	/**
	 * Tells this control if it must pass the virtual focus to the next control after firing deactivation or not.
	 *  
	 * @param value			true if the control must move focus, false otherwise.
	 */
	public void setMustJumpOnEnter(boolean value)
	{
		bMustJumpOnEnter = value;
	}
	
	/**
	 * Tells the system whether this view is a text editor. When the system input method is allowed by the preferences the
	 * default behavior is used, otherwise it depends on the system accessibility touch mode and text insertion support.
	 *
	 * @see android.widget.TextView#onCheckIsTextEditor
	 */
	public boolean onCheckIsTextEditor()
	{
		// The system input method's default is used only when the preference allows it. Otherwise
		// the view reports itself as a text editor only in the system accessibility touch mode,
		// and only when insertion is supported.
		if (preferences != null &&
			preferences.getBoolean("accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", false))
		{
			return super.onCheckIsTextEditor();
		}
		else if ( AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()) )
			 return supportsInsertText;
		
		else return false;
	}

	/**
	 * Returns a new input connection only when the system input method is allowed by the preferences. Otherwise, null is returned.
	 *
	 * @param outAttrs		Fill in with attribute information on the input method.
	 *
	 * @see android.widget.TextView#onCreateInputConnection(EditorInfo)
	 */
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Returning null leaves a system input method without a connection to this view.
		if (preferences != null && preferences.getBoolean("accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", false))
			return super.onCreateInputConnection(outAttrs);
		else return null;
	}

	/**
	 * Inserts the passed string replacing the current selection position.
	 * 
	 * @param str				The string to be inserted
	 * @param bSkipSpeaking		Not used
	 */
	public void insertText(String str, boolean bSkipSpeaking)
	{
		// Get some information about the current state of the edittext
		int start = getSelectionStart();
		int end = getSelectionEnd();
		
		Editable theEditable = getText();
		
		// Replace and update cursor and text
		theEditable.replace(Math.min(start, end), Math.max(start, end), str, 0,
                				str.length());
		
		// Remember the new text
		oldText = getText().toString();

		setSelection(getSelectionEnd(), getSelectionEnd());
		postInvalidate();		// Make sure the text is redrawn
	}
	
	/**
	 * Set the listener to be used for editor actions for this control
	 *
	 * @param actionListener	The new actionlistener instance
	 */
	public void setOnEditorActionListener(OnEditorActionListener actionListener)
	{
		super.setOnEditorActionListener(actionListener);
		
		this.actionListener = actionListener;
	}

	/**
	 * This function must be reimplemented by the widget to add widget specific quick menu options.
	 * 
	 * @param optionsMenu		The root menu for quick menu.
	 */
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu)
	{
		// Application operations
		AccessibleOptionsMenuItem editMenu = optionsMenu.addOption(-1, context.getString(R.string.access_quickmenu_editor_editpagename));
		editMenu.addOption(COMMAND_EDIT_SELECTALL, context.getString(R.string.access_quickmenu_editor_editselectall));
		editMenu.addOption(COMMAND_EDIT_COPY, context.getString(R.string.access_quickmenu_editor_editcopy));
		editMenu.addOption(COMMAND_EDIT_CUT, context.getString(R.string.access_quickmenu_editor_editcut));
		editMenu.addOption(COMMAND_EDIT_PASTE, context.getString(R.string.access_quickmenu_editor_editpaste));
		
		AccessibleOptionsMenuItem naviMenu = optionsMenu.addOption(-1, context.getString(R.string.access_quickmenu_editor_navigationpagename));
		naviMenu.addOption(COMMAND_NAVI_TOP, context.getString(R.string.access_quickmenu_editor_navitop));
		
		// Character, word and sentence navigation and the reading commands are offered only
		// outside the system accessibility touch mode.
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			naviMenu.addOption(COMMAND_NAVI_CHARACTERS, context.getString(R.string.access_quickmenu_editor_navicharacters));
			naviMenu.addOption(COMMAND_NAVI_WORD, context.getString(R.string.access_quickmenu_editor_naviwords));
			naviMenu.addOption(COMMAND_NAVI_SENTENCES, context.getString(R.string.access_quickmenu_editor_navisentences));
		}
		
		naviMenu.addOption(COMMAND_NAVI_BOTTOM, context.getString(R.string.access_quickmenu_editor_navibottom));
		
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			AccessibleOptionsMenuItem readMenu = optionsMenu.addOption(-1, context.getString(R.string.access_quickmenu_editor_readpagename));
			readMenu.addOption(COMMAND_READ_FROMTOP, context.getString(R.string.access_quickmenu_editor_readfromtop));
			readMenu.addOption(COMMAND_READ_FROMCURRENTPOSITION, context.getString(R.string.access_quickmenu_editor_readfromcurrentposition));
			readMenu.addOption(COMMAND_READ_CURRENTWORD, context.getString(R.string.access_quickmenu_editor_readcurrentword));
		}
	}
	
	/**
	 * This function must be reimplemented by the widget to notify of menu options selected.
	 * 
	 * @param optionId		The ID of the option selected by the user
	 * @return				True if the option has been processed, false otherwise.
	 */
	public boolean onHandleQuickMenuOptionSelected(int optionId)
	{
		if (optionId == COMMAND_EDIT_SELECTALL)
		{
			// Select all text on the field
			selectAll();
			if (speaker != null) speaker.stop(20);
			if (speaker != null) speaker.speakAnnounce(20, context.getString(R.string.access_quickmenu_editor_editselectall) );
			
			brailleOutLine(-1, false);
			return true;
		}
		else if (optionId == COMMAND_EDIT_COPY)
		{						
			if (onTextContextMenuItem(android.R.id.copy))
			{
				if (speaker != null)
				{
					speaker.stop(20);
					speaker.speak (20, context.getString(R.string.access_quickmenu_editor_editcopy) );
				}
				brailleOutLine(-1, false);
			}
			
			return true;
		}
		else if (optionId == COMMAND_EDIT_CUT)
		{
			if (onTextContextMenuItem(android.R.id.cut))
			{
				if (speaker != null)
				{
					speaker.stop(20);			
					speaker.speak (20, context.getString(R.string.access_quickmenu_editor_editcut));
				}
				brailleOutLine(-1, false);
			}
			
			return true;
		}
		else if (optionId == COMMAND_EDIT_PASTE)
		{						
			if (onTextContextMenuItem(android.R.id.paste))
			{
				if (speaker != null)
				{	
					speaker.stop(20);
					speaker.speak(20, context.getString(R.string.access_quickmenu_editor_editpaste));
				}
				brailleOutLine(-1, false);
			}
			
			return true;
		}
		else if (optionId == COMMAND_NAVI_TOP)
		{
			if (speaker != null) speaker.stop(20);

			if (moveToTop())
			{
				speakCurrentWord(20);
				brailleOutLine(-1, false);
			}
			
			return true;
		}
		else if (optionId == COMMAND_NAVI_CHARACTERS)
		{
			if (speaker != null) speaker.stop(20);

			setNavigationType(eNavigationType.NAVIGATION_CHARACTERS, false);
			
			return true;
		}
		else if (optionId == COMMAND_NAVI_WORD)
		{
			if (speaker != null) speaker.stop(20);

			setNavigationType(eNavigationType.NAVIGATION_WORDS, false);
			
			return true;
		}
		else if (optionId == COMMAND_NAVI_SENTENCES)
		{
			if (speaker != null) speaker.stop(20);

			setNavigationType(eNavigationType.NAVIGATION_SENTENCES, false);	
			
			return true;
		}
		else if (optionId == COMMAND_NAVI_BOTTOM)
		{
			if (speaker != null) speaker.stop(20);

			if (moveToBottom())
			{
				speakCurrentWord(20);
				brailleOutLine(-1, false);
			}
			
			return true;
		}
		else if (optionId == COMMAND_READ_FROMTOP)
		{
			if (speaker != null) speaker.stop(20);

			readFromTop();
			
			return true;
		}
		else if (optionId == COMMAND_READ_FROMCURRENTPOSITION)
		{
			if (speaker != null) speaker.stop(20);

			readFromCurrentPosition();
			
			return true;
		}
		else if (optionId == COMMAND_READ_CURRENTWORD)
		{
			if (speaker != null) speaker.stop(20);

			speakCurrentWord(20);
			
			return true;
		}
				
		return false;
	}
	
	/**
	 * Must be implemented by controls that support navigating with keys around the text to change the navigation type (word, character...).
	 */
	public void toggleNavigationMode()
	{
		if (speaker != null) speaker.stop(20);	// Be sure to flush all unwanted speech
				
		// Cycles characters → words → sentences → characters. Paragraph mode can only be set
		// through setNavigationType, and from there it also returns to characters.
		if (navigationType == eNavigationType.NAVIGATION_CHARACTERS)
		{
			setNavigationType(eNavigationType.NAVIGATION_WORDS, true);
		}
		else if (navigationType == eNavigationType.NAVIGATION_WORDS)
		{
			setNavigationType(eNavigationType.NAVIGATION_SENTENCES, true);
		}		
		else 
		{
			setNavigationType(eNavigationType.NAVIGATION_CHARACTERS, true);
		}		
	}

	/**
	 * Allows external classes to set navigation for this control off
	 * 
	 * @param value		True to allow navigation to the control, false otherwise
	 */
	public void setNavigationAllowed(boolean value)
	{
		navigationAllowed = value;
	}
	
	/**
	 * Sets the prompt that gives information about this control
	 *
	 * @param prompt		Prompt to speak for this control
	 */
	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}
	
	/**
	 * Allows external classes to set custom keyboard echo settings
	 * 
	 * @param param			The new keyboard echo setting
	 */
	public void setCustomKeyboardEcho(KeyboardEcho param)
	{
		customKeyboardEcho = param;	
		customKeyboardEchoSet = true;
	}
	
	/**
	 * Allows to clear the custom echo and use the other settings
	 */
	public void clearCustomKeyboardEcho()
	{
		customKeyboardEchoSet = false;
	}
	
	/**
	 * Sets the input manager used to assist in virtual keyboard handling
	 *
	 * @param param			The new input manager
	 */
	public void setInputManager(AccessibilityInputManager param)
	{
		this.inputManager = param;
	}
	
	
	/**
	 * Used to know if the user can leave the current control and go to any other control
	 * @return		True when the virtual keyboard is not active
	 */
	public boolean canLeaveControl()
	{
		return !AccessibilityApplicationBase.isVirtualKeyboardActive(context);
	}
	
	/**
	 * Notify the sound manager that limit of some kind has been reached
	 */
	private void notifyLimitReached()
	{
		if (soundManager != null) soundManager.notifyLimitReached();
	}
	
	/**
	 * Must be used to know if the cursor is currently at the end of the text and you cannot advance the cursor any further
	 */
	private boolean isCursorAtEnd()
	{
		return getSelectionEnd() >= getText().length();
	}
	
	/**
	 * Returns whether text insertion is supported by this control.
	 */
	public boolean supportsInsertText()
	{
		return supportsInsertText;
	}
	
	/**
	 * Sets whether text insertion is supported by this control.
	 */
	public void setSupportsInsertText(boolean value)
	{
		supportsInsertText = value;
	}
	
	/**
	 * Text watcher registered on this control; it does nothing.
	 */
	private class EditTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// When the helper reports that it handled the event, the default population is skipped.
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event)) {
			return true;
		}
		
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean onBrailleCommand(BrailleKeys command)
	{
		boolean bProcessed = true;
		int iCommand = command.getSuggestedCommand();
		boolean bChanged = false;

		switch(iCommand)
		{
			case 4:		// Enter
			{
				// Requires setInputManager to have been called before Enter arrives from braille.
				inputManager.onEnterKey();
			}
			break;

			case 16:	// Previous word
			{
				bChanged = moveToPrevWord();
			}
			break;

			case 17:	// Next word
			{
				bChanged = moveToNextWord();
			}
			break;

			case 20:	// Previous sentence
			{
				bChanged = moveToPrevSentence();
			}
			break;

			case 21:	// Next sentence
			{
				bChanged = moveToNextSentence();
			}
			break;

			case 22:	// Previous paragraph
			{
				bChanged = moveToPrevParagraph();
			}
			break;

			case 23:	// Next paragraph
			{
				bChanged = moveToNextParagraph();
			}
			break;

			// Goes through the quick menu handler, so braille and menu behave the same.
			case 28:
			{
				onHandleQuickMenuOptionSelected(COMMAND_NAVI_TOP);
			}
			break;

			case 29:
			{
				onHandleQuickMenuOptionSelected(COMMAND_NAVI_BOTTOM);
			}
			break;

			case 30:	// Cursor routing, place the caret inside the current line
			{
				// Cursor routing adds the routed cell index to the start of the caret's line. For
				// a line starting at 50 and cell 7 this gives 57. The result is capped at the text
				// length and ignored when it is negative or there is no layout.
				int iPos = getLineStart(getLineFromPos(getSelectionEnd())) + command.getCursorRouting().get(0).intValue();
				int iLength = getText().length();
				if (iPos >= 0 && getLayout() != null)
				{
					setSelection(iPos <= iLength ? iPos : iLength);
					speakCurrentCharacter(20, 0);
					brailleOutLine(-1, false);
				}
			}
			break;

			case 31:
			case 32:	// Extend or shrink the selection by one character
			{
				CharSequence text = getText();
				// Empty text consumes the command silently.
				if (text == null || text.length() == 0) return true;

				int iSelStart = getSelectionStart();
				int iSelEnd = getSelectionEnd();
				// Only the selection end moves, while the start stays as the anchor. The new end
				// is clamped to 0..length, so a step at either end gives the limit sound.
				int iNewEnd = (iCommand == 32 ? 1 : -1) + iSelEnd;
				if (iNewEnd > text.length()) iNewEnd = text.length();
				if (iNewEnd < 0) iNewEnd = 0;

				if (iSelEnd != iNewEnd)
				{
					setSelection(iSelStart, iNewEnd);
					String strChanged = text.toString().substring(Math.min(iSelEnd, iNewEnd), Math.max(iSelEnd, iNewEnd));
					// True when the step moved the end away from the anchor in its own direction.
					// With the anchor and end at 5, command 32 moves the end to 6 and says
					// selected. Command 31 from end 6 back to 5 says unselected.
					boolean bSelected = (iCommand == 32 && iNewEnd > iSelStart) || (iCommand == 31 && iNewEnd < iSelStart);
					if (speaker != null)
					{
						speaker.stop(20);
						if (strChanged != null) speaker.speak(20, strChanged);
						speaker.speak(20, context.getString(bSelected ? R.string.access_edit_selected : R.string.access_edit_unselected));
					}
				}
				else notifyLimitReached();

				brailleOutLine(-1, false);
			}
			break;

			case 33:
			case 34:	// Extend or shrink the selection by one word
			{
				CharSequence text = getText();
				if (text == null || text.length() == 0) return true;

				int iSelStart = getSelectionStart();
				int iSelEnd = getSelectionEnd();
				int iNewEnd;
				if (iCommand == 34) iNewEnd = TextReaderController.findNextWordPos(text.toString(), iSelEnd);
				else iNewEnd = TextReaderController.findPrevWordPos(text.toString(), iSelEnd);

				// -1 from the word finders means there is nowhere to go, so the end stays put and
				// the limit sound plays.
				if (iNewEnd == -1) iNewEnd = iSelEnd;
				else if (iNewEnd > text.length()) iNewEnd = text.length();
				if (iNewEnd < 0) iNewEnd = 0;

				if (iSelEnd != iNewEnd)
				{
					setSelection(iSelStart, iNewEnd);
					boolean bSelected = (iCommand == 34 && iNewEnd > iSelStart) || (iCommand == 33 && iNewEnd < iSelStart);
					String strChanged = text.toString().substring(Math.min(iSelEnd, iNewEnd), Math.max(iSelEnd, iNewEnd));
					if (speaker != null)
					{
						speaker.stop(20);
						if (strChanged != null) speaker.speak(20, strChanged);
						speaker.speak(20, context.getString(bSelected ? R.string.access_edit_selected : R.string.access_edit_unselected));
					}
				}
				else notifyLimitReached();

				brailleOutLine(-1, false);
			}
			break;

			case 35:
			case 36:	// Extend or shrink the selection by one line
			{
				CharSequence text = getText();
				if (text == null || text.length() == 0) return true;

				int iSelStart = getSelectionStart();
				int iSelEnd = getSelectionEnd();
				// Selection.extendUp and extendDown need a Spannable. They move the selection end
				// by one layout line.
				if (!(text instanceof Spannable)) return true;

				if (iCommand == 36) Selection.extendDown((Spannable) text, getLayout());
				else Selection.extendUp((Spannable) text, getLayout());

				int iNewStart = getSelectionStart();
				int iNewEnd = getSelectionEnd();
				if (iSelStart != iNewStart || iSelEnd != iNewEnd)
				{
					// Whether the step selected or unselected is judged from the new end relative
					// to the new start.
					boolean bSelected = (iCommand == 36 && iNewEnd > iNewStart) || (iCommand == 35 && iNewEnd < iNewStart);
					if (speaker != null)
					{
						speaker.stop(20);
						speaker.speak(20, context.getString(bSelected ? R.string.access_edit_selected : R.string.access_edit_unselected));
					}
				}
				else notifyLimitReached();

				brailleOutLine(-1, false);
			}
			break;

			case 42:	// Select up to the end of the text
			{
				CharSequence text = getText();
				if (text == null || text.length() == 0) return true;

				// Extends from the caret end to the end of the text.
				setSelection(getSelectionEnd(), text.length());
				if (speaker != null)
				{
					speaker.stop(20);
					speaker.speak(20, "selected");
				}
				brailleOutLine(-1, false);
			}
			break;

			case 47:
			{
				onHandleQuickMenuOptionSelected(COMMAND_EDIT_SELECTALL);
			}
			break;

			case 48:
			{
				onHandleQuickMenuOptionSelected(COMMAND_EDIT_CUT);
			}
			break;

			case 49:
			{
				onHandleQuickMenuOptionSelected(COMMAND_EDIT_COPY);
			}
			break;

			case 50:
			{
				onHandleQuickMenuOptionSelected(COMMAND_EDIT_PASTE);
			}
			break;

			case 79:
			{
				onHandleQuickMenuOptionSelected(COMMAND_READ_CURRENTWORD);
			}
			break;

			case 82:
			{
				onHandleQuickMenuOptionSelected(COMMAND_READ_FROMTOP);
			}
			break;

			case 83:
			{
				onHandleQuickMenuOptionSelected(COMMAND_READ_FROMCURRENTPOSITION);
			}
			break;

			case 85:	// Speak the current selection
			{
				int iSelStart = getSelectionStart();
				int iSelEnd = getSelectionEnd();
				CharSequence text = getText();
				if (text == null || text.length() == 0) return true;

				// Both bounds are clamped and their order is normalised before slicing, so a
				// backward selection reads the same as a forward one.
				if (iSelEnd > text.length()) iSelEnd = text.length();
				if (iSelStart < 0) iSelStart = 0;

				String strSelection = text.toString().substring(Math.min(iSelStart, iSelEnd), Math.max(iSelStart, iSelEnd));
				if (strSelection != null && strSelection.length() > 0 && speaker != null)
				{
					speaker.stop(20);
					speaker.speak(20, strSelection);
				}
			}
			break;

			default:
				bProcessed = false;
				break;
		}

		if (bProcessed)
		{
			// Only word, sentence and paragraph moves speak and refresh braille here. The other
			// processed commands give their own feedback.
			switch(iCommand)
			{
				case 16:
				case 17:
				{
					if (bChanged)
					{
						speakCurrentWord(20);
						brailleOutLine(-1, false);
					}
					else notifyLimitReached();
				}
				break;

				case 20:
				case 21:
				case 22:
				case 23:
				{
					if (bChanged)
					{
						speakCurrentSentence(20);
						brailleOutLine(-1, false);
					}
					else notifyLimitReached();
				}
				break;
			}
		}
		
		return bProcessed;
	}
}
