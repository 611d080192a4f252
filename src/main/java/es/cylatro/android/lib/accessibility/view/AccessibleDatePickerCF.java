package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

import java.util.Calendar;

/**
 * Custom emulation of the date picker class, to let the users of the class that work with a datepicker go easier
 * The fields are shown in the order given by the system date format.
 */
public class AccessibleDatePickerCF extends FrameLayout {
	
	// The format char for days
	private static final char dayOrder = 'd';
	// The format char for months
	private static final char monthOrder = 'M';
	// The format char for years
	private static final char yearOrder = 'y';
	// The base view identifier for the AccessibleDatePicker
	private static int startId = 1000;
	
	private AccessibleEditView mDayEdit = null;					// The day edit field, initially null
	private AccessibleEditView mYearEdit = null;				// The year edit field, initially null
	private Spinner mMonthButton = null;								// The month button field, initially null
	private SpeechClient speechClient = null;					// The speech client to use
	private SharedPreferences sharedPreferences = null;			// The shared preferences used
	private Context context = null;								// The context used
	
	private EditFieldHandler mDayFieldHandler = null;			// The day edit field handler
	private EditFieldHandler mYearFieldHandler = null;			// The year edit field handler
	
	private int mCurrentDay = 0;								// The day the date corresponds to
	private int mCurrentMonth = 0;								// The month the date corresponds to
	private int mCurrentYear = 0;								// The year the date corresponds to
	private Calendar currentDate = null;						// The current date used by the datepicker
	private boolean mIsValidDay = true;							// Whether or not the day inserted by the user is valid
	private boolean mIsValidMonth = true;						// Whether or not the month inserted by the user is valid
	private boolean mIsValidYear = true;						// Whether or not the year inserted by the user is valid
	
	private Calendar realDate = null;							// The real current date
	
	/**
	 * The year list covers the real year minus 20 up to the real year plus 19, which is 40
	 * entries. Index 20 is always the real year.
	 */
	private int yearBeforeAfter = 20;							// The number of years before/after to cover in the datepicker
	/**
	 * Reset target for Delete or Clear in the year field. It is rebuilt on every display update.
	 */
	private int defaultYearIndex = 0;							// The index for the current year in the year spinner
		
	public AccessibleDatePickerCF (Context context) {
		this(context, null);
	}
	
	public AccessibleDatePickerCF (Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	/**
	 * Creates the date picker
	 * @param context The context of the application
	 * @param attrs The attributes to use for the date picker
	 * @param defStyle The style to use with the control
	 */
	public AccessibleDatePickerCF (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view, so the findViewById calls below resolve its
		// children.
		li.inflate(R.layout.accessibility_datepicker, this, true);
	
		mDayEdit = (AccessibleEditView) findViewById(R.id.access_datepicker_dayfield);
		mYearEdit = (AccessibleEditView) findViewById(R.id.access_datepicker_yearfield);
		mMonthButton = (Spinner) findViewById(R.id.access_datepicker_monthbutton);
		
		mDayEdit.setSupportsInsertText(false);
		mYearEdit.setSupportsInsertText(false);
		
		// Not focusable in touch mode while Non-MA system accessibility touch is active
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.getContext())) {
			mDayEdit.setFocusableInTouchMode(false);
			mYearEdit.setFocusableInTouchMode(false);
		}
		
		// Give the fields their own IDs, cycling from 1000
		mDayEdit.setId(startId++);
		// Each picker takes three consecutive IDs from a static counter shared by all instances.
		mYearEdit.setId(startId++);
		mMonthButton.setId(startId++);
		// Keeps the counter within 1000..1999. For example, IDs 1998, 1999 and 2000 leave 2001,
		// which wraps to 1001, so IDs repeat after enough pickers.
		startId = (startId % 1000) + 1000;

		// We cannot go left or right using the arrow keys for these fields
		mDayEdit.setNavigationAllowed(false);
		mYearEdit.setNavigationAllowed(false);
		
		// We don't need this, we will advice the user of inputs
		mDayEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
		mYearEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
		
		mDayEdit.setPrompt(context.getString(R.string.access_datepicker_dayedit_prompt));
		mYearEdit.setPrompt(context.getString(R.string.access_datepicker_yearedit_prompt));
		
		// The flag only decides the Delete/Clear reset: the real year for the year field, the
		// first entry (day 1) for the day field.
		mDayFieldHandler = new EditFieldHandler(mDayEdit, false);
		mYearFieldHandler = new EditFieldHandler(mYearEdit, true);
		
		// The handler replaces normal text input. Typed digits select list entries rather than
		// being inserted.
		mDayEdit.setKeyListener(mDayFieldHandler);
		mYearEdit.setKeyListener(mYearFieldHandler);
		
		// The date field uses the current date by default, it can be changed using the setCurrentDate method
		currentDate = Calendar.getInstance();
		// realDate anchors the year range. currentDate is what the user edits.
		realDate = Calendar.getInstance();
		
		// Create an adapter for the spinner and populate it
		ArrayAdapter<CharSequence> mMonthAdapter = ArrayAdapter.createFromResource(context, R.array.access_datepicker_months, android.R.layout.simple_spinner_item);
		mMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Set the adapter to the spinner
		mMonthButton.setAdapter(mMonthAdapter);
		
		// Set the event handler for item selected event
		mMonthButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any month change recomputes the whole date from the three fields.
				updateDataFromUI();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Order the fields according to the system date format; on failure the layout order is kept
		try {
			LinearLayout dateParent = (LinearLayout) findViewById(R.id.access_datepicker_parent);
			dateParent.removeAllViews();
			char[] lOrder = DateFormat.getDateFormatOrder(context);
			int max = lOrder.length;
			View previousView = null;
			for (int i = 0; i < max; i++) {
				char lCurChar = lOrder[i];
			
				View toWorkWith = null;
					
				if (lCurChar == dayOrder)
					toWorkWith = mDayEdit;
				else if (lCurChar == monthOrder)
					toWorkWith = mMonthButton;
				else if (lCurChar == yearOrder)
					toWorkWith = mYearEdit;
				
				// Format characters other than d, M and y are ignored.
				if (toWorkWith != null) {
					
					dateParent.addView(toWorkWith);
					
					// Set up the focus directional IDs
					if(previousView != null){
						// Links fields in format order. With order d, M, y, down/right goes
						// day→month→year and up/left goes back.
						previousView.setNextFocusDownId(toWorkWith.getId());
						previousView.setNextFocusRightId(toWorkWith.getId());
						
						toWorkWith.setNextFocusUpId(previousView.getId());
						toWorkWith.setNextFocusLeftId(previousView.getId());
					}
					
					previousView = toWorkWith;
				}
			}
		}
		catch (Exception e) {
			Log.e("EDIT", "EXCEPTION reordering date picker views: " + e);
		}
		
		// The fields start out showing today's date.
		updateDisplayValues();
	}
	
	/**
	 * Sets the current chosen date for the datepicker
	 * @param newDate The new date to select
	 */
	public void setCurrentDate (Calendar newDate) {
		// Clones keep later edits from changing the caller's Calendar. realDate is reset too, so
		// the year range recentres on the new date.
		currentDate = (Calendar) newDate.clone();
		realDate = (Calendar) newDate.clone();
		
		updateDisplayValues();
	}
	
	/**
	 * Returns the value of the currently selected date on the datepicker
	 * @return The currently shown date on the datepicker
	 */
	public Calendar getCurrentDate () {
		// The picker's own instance is returned, so changes made through it are not reflected in
		// the fields.
		return currentDate;
	}
	
	/**
	 * Sets the speech client to use
	 * @param client The speech client to use
	 */
	public void setSpeechClient(SpeechClient client) {
		this.speechClient = client;
		// The month spinner comes from the picker's own layout, so it gets the client here
		if (mMonthButton instanceof AccessibleSpinner)
			((AccessibleSpinner) mMonthButton).setSpeechClient(client);
	}
	
	/**
	 * Sets the shared preferences used with the class
	 * @param prefs The shared preferences to use
	 */
	public void setSharedPreferences(SharedPreferences prefs) {
		this.sharedPreferences = prefs;
		if (mMonthButton instanceof AccessibleSpinner)
			((AccessibleSpinner) mMonthButton).setSharedPreferences(prefs);
	}	
		
	/**
	 * Updates the data the AccessibleDatePickerCF internal representation from the Views shown
	 */
	private void updateDataFromUI() {
		// The day
		mCurrentDay = mDayFieldHandler.getSelectedItem() + 1;
		
		// The month of the year
		mCurrentMonth = mMonthButton.getSelectedItemPosition();
		
		// The year. Since we show the range -yearBeforeAfter/+yearBeforeAfter from the current year, we must subtract the yearBeforeAfter value.
		mCurrentYear = realDate.get(Calendar.YEAR) + mYearFieldHandler.getSelectedItem() - yearBeforeAfter;
		
		// This is because we may change from Jan 31 to April 31, which is an inexistent date...
		currentDate.set(mCurrentYear, mCurrentMonth, 1);
		// Day 1 is set first so the maximum is that of the new month and year. For example, day 31
		// with month index 3 (April, zero-based like the spinner position) clamps to 30. The year
		// is the real year plus the index minus 20, so index 20 is the real year.
		if (mCurrentDay > currentDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			mCurrentDay = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		
		// The date
		currentDate.set(mCurrentYear, mCurrentMonth, mCurrentDay);
		
		// The display is rebuilt so the day list length matches the new month.
		updateDisplayValues();
	}
	
	/**
	 * Updates the edit views used, with the correct content
	 */
	private void updateDisplayValues() {
		int i;
		// If currentDate's year falls outside the range, yearIndex stays 0 and the earliest year
		// is shown.
		defaultYearIndex = 0;
		int yearIndex = 0;
		
		// The year values. We show the number of years set in the yearBeforeAfter property from the immediate corrent year, both before and after
		String [] yearValues = new String[yearBeforeAfter * 2];
		
		for (i = -yearBeforeAfter; i < yearBeforeAfter; i++) {
			int yearValue = realDate.get(Calendar.YEAR) + i;			
			
			// Get the currenlty set year index, so that it can be set to the year select spinner
			if (yearValue == currentDate.get(Calendar.YEAR)) {
				yearIndex = yearBeforeAfter + i;
			}

			if(yearValue == realDate.get(Calendar.YEAR)){
				defaultYearIndex = yearBeforeAfter + i;
			}

			yearValues[yearBeforeAfter + i] = "" + yearValue;
		}
		
		// The day values. We show as many days as the current month has
		int dayIndex = 0;
		// 28 to 31 day entries, depending on month and year.
		int maxDay = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		String [] dayValues = new String[maxDay];
		for (i = 1; i <= maxDay; i++) {
			dayValues[i - 1] = "" + i;	
			
			// Get the current day index so that we can set it to the day field
			if (i == currentDate.get(Calendar.DAY_OF_MONTH)) {
				dayIndex = i - 1;
			}
		}
		
		// Configure the day EditField handler
		mDayFieldHandler.setDisplayValues(dayValues);
		mDayFieldHandler.setSelectedItem(dayIndex);
		
		// Set the month
		mMonthButton.setSelection(currentDate.get(Calendar.MONTH));
		
		// The year selection is treated exactly like the day selection.
		mYearFieldHandler.setDisplayValues(yearValues);
		mYearFieldHandler.setSelectedItem(yearIndex);
	}
	
	/**
	 * Returns the "first" view that is configured to be on the start in the datepicker's fields chosen order
	 * @return The first view shown, or null if there is none
	 */
	public View getFormattedFirstField() {
		// The format is read again on every call, so the result matches the built order only while
		// the system format is unchanged.
		char [] lOrder = DateFormat.getDateFormatOrder(context);
		if (lOrder.length > 0) {
			char firstChar = lOrder[0];
			if (firstChar == dayOrder) return mDayEdit;
			if (firstChar == monthOrder) return mMonthButton;
			if (firstChar == yearOrder) return mYearEdit;
		}
		
		// Also returned for an empty format or an unknown first character.
		return null;
	}
	
	/**
	 * The last field used in the chosen language id date order
	 * @return The last shown view
	 */
	public View getFormattedLastField() {
		char [] lOrder = DateFormat.getDateFormatOrder(context);
		int max = lOrder.length;
		View res = null;
		
		// The last recognised character wins.
		for (int i = 0; i < max; i++) {
			char lCurChar = lOrder[i];
		
			if (lCurChar == dayOrder)
				res = mDayEdit;
			else if (lCurChar == monthOrder)
				res = mMonthButton;
			else if (lCurChar == yearOrder)
				res = mYearEdit;
		}
		
		return res;
	}
	
	/**
	 * The internal field used to work the day
	 * @return The day internal edit field
	 */
	public AccessibleEditView getDayEdit() {
		return mDayEdit;
	}
	
	/**
	 * The internal field used to work the year
	 * @return The year internal edit field
	 */
	public AccessibleEditView getYearEdit() {
		return mYearEdit;
	}
	
	/**
	 * The internal field used to work the month
	 * @return The month button used in the datepicker
	 */
	public Spinner getMonthButton() {
		return mMonthButton;
	}
	
	/**
	 * Specifically some accessibility initialisation
	 * @param event 
	 * @return Whether the initialization process was successful or not
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
			return true;
		
		return super.dispatchPopulateAccessibilityEvent(event);
	}
	
	/**
	 * Is the day currently chosen a valid one?
	 * @return True if the day is valid, false otherwise
	 */
	public boolean isValidDay() {
		return mIsValidDay;
	}
	
	/**
	 * Is the month currently chosen a valid one?
	 * @return True if the month is valid, false otherwise
	 */
	public boolean isValidMonth() {
		return mIsValidMonth;
	}
	
	/**
	 * Is the year currently chosen a valid one?
	 * @return True if the year is valid, false otherwise
	 */
	public boolean isValidYear() {
		return mIsValidYear;
	}
	
	/**
	 * Is the current date a valid one?
	 * @return True if the date is valid, false otherwise
	 */
	public boolean isValidDate() {
		return isValidDay() && isValidMonth() && isValidYear();
	}
	
	// Inner classes definition

	/**
	 * Internal representation of an edit field - actually just a handler for the callbacks 
	 */
	private class EditFieldHandler implements Runnable, KeyListener, AdapterView.OnItemClickListener, View.OnClickListener {

		private AccessibleEditView mEdit = null;					// The AccessibleEditView we're used for
		private String [] mDisplayedValues = null;				// The values to be shown to the user
		private String internalMatch = null;					// Stores the current match we have in the internal value
		/**
		 * Index into mDisplayedValues of the entry shown in the field.
		 */
		private int selectedItem = 0; 							// The value of the selected item
		private AccessibleOptionsMenu selectionMenu = null;		// Options menu for the day and year fields
		private long lastMatchTime = -1;						// The time at the last time we had a successful match
		private boolean bIsYearField = false;					// Whether the control contains the year or not
		
		/**
		 * Default constructor
		 * @param parentEdit The parent Edit field the accessibility control's bound to
		 * @param isYearField Whether or not the control contains the year or not
		 */
		EditFieldHandler (AccessibleEditView parentEdit, boolean isYearField) {
			mEdit = parentEdit;
			mEdit.setOnClickListener(this);
			bIsYearField = isYearField;
		}
		
		/**
		 * Sets the values shown to the users and used during the editing
		 * @param values The values to use
		 */
		public void setDisplayValues (String [] values) {
			mDisplayedValues = values;
		}
		
		/**
		 * Returns the selected item id
		 * @return The id of the selected item
		 */
		public int getSelectedItem() {
			return selectedItem;
		}
		
		/**
		 * The click processing launches a menu selection dialog
		 * @param view Parent view that received the click
		 */
		public void onClick (View view) {
			// Create the options menu for editing the date
			if (mDisplayedValues != null) {
				// A fresh menu is built on every click. Each option's id is its list index, which
				// onItemClick relies on.
				selectionMenu = new AccessibleOptionsMenu(context);
				selectionMenu.setSpeechClient(speechClient);
				selectionMenu.setSharedPreferences(sharedPreferences);
				for (int i = 0; i < mDisplayedValues.length; i++) {
					selectionMenu.addOption(i, mDisplayedValues[i]);
				}
			
				// When we set the date we should set the default selected item for the menu
				if (selectedItem != -1) {
					selectionMenu.setDefaultSelectedItem(selectedItem);
				}
			
				selectionMenu.setItemClickListener(this);
				selectionMenu.show();
			}
		}

		/**
		 * A new value has been introduced
		 * @param view The AccessibleEditView for which we handle the value
		 * @param content The current content we have
		 * @param keyCode The key code pressed
		 * @param event The event associated
		 * @return Whether the event was handled or not
		 */
		public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
			// Returns 0 for non-printing keys. Among those, only Delete and Clear are handled.
			int curChar = event.getUnicodeChar();
			
			// Do not process other keys unless it's clear or delete
			if (curChar == 0) {
				if (keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_CLEAR) {
					return false;
				}
			}
			
			// Clears the typed prefix and resets the selection to the real year or to day 1.
			if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CLEAR) {
				internalMatch = null;
				
				// When the match is reset, select the default item/year respective to the fields
				boolean bRes = false;
				if (bIsYearField)
					bRes = this.setSelectedItem(defaultYearIndex);
				else
					bRes = this.setSelectedItem(0);
				
				if (bRes) {
					updateDataFromUI();
					// The new value is spoken by run() after 500 ms.
					AccessibleDatePickerCF.this.postDelayed(this, 500);
				}
				
				return true;				
			}
			
			// The typed prefix expires after 5 seconds without a key. Typing 1 then 2 quickly
			// gives "12"; after a pause, 2 starts fresh.
			if (lastMatchTime == -1 || (System.currentTimeMillis() - lastMatchTime) > 5000)
				internalMatch = null;
			
			lastMatchTime = System.currentTimeMillis();
				
			String newMatch = new String();				
			if (internalMatch != null) {
				newMatch += internalMatch;
			}				
				
			// A printable non-digit adds nothing, so the previous prefix is matched again.
			if (Character.isDigit(curChar)) {
				int nChar = Character.getNumericValue(curChar);
				newMatch += nChar;
			}
			
			// Picks the first entry that starts with the prefix. In the day list, "1" selects day
			// 1 and "12" selects day 12.
			int candidate = findDisplayCandidate(newMatch);
			if (candidate != -1) {
				internalMatch = newMatch;						
				if (setSelectedItem(candidate)) {
					updateDataFromUI();
					AccessibleDatePickerCF.this.postDelayed(this, 500);
				}
				return true;
			}
			else {
				// If the match didn't succeed, try again with only the newly typed digit
				newMatch = new String();
				if (Character.isDigit(curChar)) {
					int nChar = Character.getNumericValue(curChar);
					newMatch += nChar;
				}
				
				candidate = findDisplayCandidate(newMatch);
				if (candidate != -1) {
					internalMatch = newMatch;
					if (setSelectedItem(candidate)) {
						updateDataFromUI();
						AccessibleDatePickerCF.this.postDelayed(this, 500);
					}						
					return true;
				}
				else {
					// No match at all, reset the match
					internalMatch = null;
				}
			}
			
			// Consumed even without a match, so the typed character never reaches the field text.
			return true;				
		}
		
		/**
		 * Method used in the postDelayed to resend the information in order to be redirected to the speech system
		 * @see java.lang.Runnable#run()
		 */		
		public void run() {
			if (speechClient != null) {
				speechClient.stop(20);
				speechClient.speak(20, mEdit.getText().toString());
			}
		}

		/**
		 * Not handled - key releases are ignored
		 * @param view The view that receives the event
		 * @param content The current event content
		 * @param keyCode The code of the key pressed
		 * @param event The event associated with this operation
		 * @see android.text.method.KeyListener#onKeyUp(android.view.View, android.text.Editable, int, android.view.KeyEvent)
		 */
		public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
			return false;
		}

		/**
		 * Don't care
		 */
		public void clearMetaKeyState(View view, Editable content, int states) {
		}

		/**
		 * We don't care
		 */
		public boolean onKeyOther(View view, Editable content, KeyEvent event) {
			return false;
		}

		/**
		 * Returns the EditText input type
		 * @return The input type from numbers
		 */
		public int getInputType() {
			// Reports numeric input so the keyboard offers digits.
			return EditorInfo.TYPE_CLASS_NUMBER;
		}

		/**
		 * Returns the best candidate to search for based on the user input
		 * @param match The candidate matching
		 * @return The id for the candidate matching
		 */
		public int findDisplayCandidate(String match) {
			if (mDisplayedValues == null || mDisplayedValues.length == 0) return -1;
			if (match == null || match.length() == 0) return -1;			
			
			try {
				for (int i = 0; i < mDisplayedValues.length; i++) {					
					try {
						if (mDisplayedValues[i].startsWith(match)) {
							return i;
						}							
					}
					catch (Exception e){
						// Continue
					}
				}								
			}
			catch (Exception e) {
				return -1;
			}
		
			return -1;
		}
		
		/**
		 * Sets the selected item in the edit box
		 * @param id The id of the item that must be selected
		 * @return True if the selected item was set successfully, false otherwise
		 */
		public boolean setSelectedItem (int id) {
			// Only the upper bound is checked. An id at or past the end returns false and leaves
			// the selection unchanged.
			if (mDisplayedValues != null) {
				if (id < mDisplayedValues.length) {
					mEdit.setText(mDisplayedValues[id]);
					selectedItem = id;
					return true;
				}
			}
			
			return false;
		}

		/**
		 * This only can come from the options menu - we inform of the new id selected
		 */
		public void onItemClick(AdapterView<?> options , View list, int index, long id) {
			// The menu id is the list index given to addOption.
			if (setSelectedItem((int) id)) {
				updateDataFromUI();
				AccessibleDatePickerCF.this.postDelayed(this, 500);
			}
			
			// The menu is closed whether or not the selection was applied.
			selectionMenu.cancel();
		}
	}
}
