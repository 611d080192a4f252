/*
 * Shows a time picker made of an hour field, a minute field and an AM/PM button, all inflated from
 * one layout. The outer class keeps the time as mCurrentHour (0 to 23) and mCurrentMinute.
 * updateDisplayValues rebuilds the value lists, pushes them into two EditFieldHandler instances
 * and selects the matching entries. A key press or a menu pick in a handler changes its selected
 * index; updateDataFromUI then copies the indexes back into hour and minute, and a delayed run
 * speaks the field. Speech and menus use the speech client and preferences given through the
 * setters, and speech is skipped while the client is null.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class AccessibleTimePickerCF extends FrameLayout {


    private AccessibleEditView mHourEdit = null;
    private AccessibleEditView mMinuteEdit = null;
    private Button mAmPmButton = null;


    /**
     * Shared by every instance, which takes three consecutive IDs from it. For example, 3000 to
     * 3002 are taken and the counter becomes 3003.
     */
    private static int startId = 3000;


    private SpeechClient speechClient = null;
    private SharedPreferences sharedPreferences = null;
    private Context context = null;

    private EditFieldHandler mHourFieldHandler = null;
    private EditFieldHandler mMinuteFieldHandler = null;

    /**
     * Always held in 24-hour form, whatever the view mode; a new picker starts at 9:00.
     */
    private int mCurrentHour = 9;
    private int mCurrentMinute = 0;

    private boolean is24HourView = true;
    private boolean isPM = false;

    public AccessibleTimePickerCF(Context context) {
        this(context,null);
    }


    public AccessibleTimePickerCF(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public AccessibleTimePickerCF(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.accessibility_timepicker, this, true);

        mHourEdit = (AccessibleEditView) ((EditText) findViewById(R.id.access_timepicker_hourfield));
        mMinuteEdit = (AccessibleEditView) ((EditText) findViewById(R.id.access_timepicker_minutefield));
        mAmPmButton = (Button) findViewById(R.id.access_timepicker_ampmbutton);


        mHourEdit.setSupportsInsertText(false);
        mMinuteEdit.setSupportsInsertText(false);

        // Now put unique view IDs on the controls this control is composed of.
        mHourEdit.setId(startId++);
        mMinuteEdit.setId(startId++);
        mAmPmButton.setId(startId++);
        // Folds the counter back into the 3000s: 4002 becomes 2 + 3000 = 3002, while 3003 stays
        // 3003.
        startId = (startId % 1000) + 3000;

        mHourEdit.setNavigationAllowed(false);
        mMinuteEdit.setNavigationAllowed(false);

        // Typed keys are not echoed; instead the handler speaks the resulting field text about 500
        // ms after each change.
        mHourEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
        mMinuteEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);

        mHourEdit.setPrompt(context.getString(R.string.access_timepicker_houredit_prompt));
        mMinuteEdit.setPrompt(context.getString(R.string.access_timepicker_minuteedit_prompt));

        mHourFieldHandler = new EditFieldHandler(mHourEdit);
        mMinuteFieldHandler = new EditFieldHandler(mMinuteEdit);

        // The handler consumes digit and delete keys itself, so field text only changes through
        // setSelectedItem and always shows an entry from the list.
        mHourEdit.setKeyListener(mHourFieldHandler);
        mMinuteEdit.setKeyListener(mMinuteFieldHandler);

        // If non MA system accessibility touch mode is on, make the edits
        // not focusable in touch mode.

        if ( AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()) ) {
            mHourEdit.setFocusableInTouchMode(false);
            mMinuteEdit.setFocusableInTouchMode(false);
        }

        // Moves the hour by twelve while keeping its index in the 12-hour list: 14 becomes 2 and 3
        // becomes 15. setCurrentHour redraws first, so the content description spoken below is
        // already the new AM or PM.
        mAmPmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if ( mCurrentHour >= 12 ) {

                    setCurrentHour(mCurrentHour-12);
                } else {

                    setCurrentHour(mCurrentHour+12);
                }

                if (speechClient != null) {
                    speechClient.speak(20, mAmPmButton.getContentDescription().toString());
                }
            }
        });


        // Update UI
        setIs24HourView(is24HourView);

        mHourEdit.setNextFocusDownId(mMinuteEdit.getId());
        mMinuteEdit.setNextFocusUpId(mHourEdit.getId());

        mHourEdit.setNextFocusRightId(mMinuteEdit.getId());
        mMinuteEdit.setNextFocusLeftId(mHourEdit.getId());

        updateControlNavigation();
    }

    /**
     * Adds the minute-to-button focus links only while the button is visible, that is, in 12-hour
     * view.
     */
    private void updateControlNavigation() {
        if ( mAmPmButton != null) {
            if ( mAmPmButton.getVisibility() == View.VISIBLE ) {

                mMinuteEdit.setNextFocusDownId(mAmPmButton.getId());
                mMinuteEdit.setNextFocusRightId(mAmPmButton.getId());

                mAmPmButton.setNextFocusUpId(mMinuteEdit.getId());
                mAmPmButton.setNextFocusLeftId(mMinuteEdit.getId());
            }
        }
    }

    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
        updateDisplayValues();
        updateControlNavigation();
    }

    /**
     * Values are stored without range checks. updateDisplayValues then uses them as list indexes,
     * and setSelectedItem ignores an index past the end of the list.
     */
    public void setCurrentHourAndMinute(int hour, int minute) {
    	Log.e("EDIT","pre " + this.mCurrentHour + " post " + hour);
        this.mCurrentHour = hour;
        this.mCurrentMinute = minute;

        updateDisplayValues();
    }

    public void setCurrentHour(int hour) {
        this.mCurrentHour = hour;

        updateDisplayValues();
    }

    public void setCurrentMinute(int minute) {
        this.mCurrentMinute = minute;

        updateDisplayValues();
    }

    public int getCurrentHour() {

        return mCurrentHour;
    }

    public int getCurrentMinute() {

        return mCurrentMinute;
    }

    public void setSpeechClient(SpeechClient speechClient) {
        this.speechClient = speechClient;
    }

    public void setSharedPreferences(SharedPreferences prefs) {
        this.sharedPreferences = prefs;
    }

    /**
     * Rebuilds the time from the two selected indexes. In 12-hour view the AM/PM half comes from
     * the current hour. For example, at 15 (3 PM), picking index 7 gives 19, and picking index 0
     * (shown as "12") gives 12.
     */
    private void updateDataFromUI() {

        mCurrentMinute = mMinuteFieldHandler.getSelectedItem();
        if (is24HourView)
            mCurrentHour = mHourFieldHandler.getSelectedItem();
        else {
            if ( mCurrentHour >= 12) {
                mCurrentHour = mHourFieldHandler.getSelectedItem() + 12;
            } else {
                mCurrentHour = mHourFieldHandler.getSelectedItem();
            }
        }
    }


    /**
     * The lists are rebuilt on every call. Minutes are padded to two digits ("05"). In the 24-hour
     * list the index equals the hour. In the 12-hour list the index is hour % 12 and index 0 shows
     * "12", so 13:05 selects "1", "05" and PM.
     */
    private void updateDisplayValues() {

        String minuteValues[] = new String[60];
        for (int i = 0; i < 60; i++) {
            minuteValues[i] = new String(i + "");
            if ( minuteValues[i].length() < 2) {
                minuteValues[i] = new String("0" + minuteValues[i]);
            }
        }

        String hourValues[];

        if (is24HourView) {
            hourValues = new String[24];
            for (int i = 0; i < hourValues.length; i++) {
                hourValues[i] = new String(i + "");

            }
        } else {
            hourValues = new String[] { new String("12"), new String("1"),
                    new String("2"), new String("3"), new String("4"),
                    new String("5"), new String("6"), new String("7"),
                    new String("8"), new String("9"), new String("10"),
                    new String("11") };
        }

        mHourFieldHandler.setDisplayValues(hourValues);
        mMinuteFieldHandler.setDisplayValues(minuteValues);

        if (is24HourView) {

            mAmPmButton.setVisibility(View.GONE);
            mMinuteFieldHandler.setSelectedItem(mCurrentMinute);
            mHourFieldHandler.setSelectedItem(mCurrentHour);
        } else {

            mAmPmButton.setVisibility(View.VISIBLE);
            mMinuteFieldHandler.setSelectedItem(mCurrentMinute);
            mHourFieldHandler.setSelectedItem(mCurrentHour % 12);
            if ( mCurrentHour >= 12) {
                mAmPmButton.setText("PM");
                mAmPmButton.setContentDescription("P M");
            } else {
                mAmPmButton.setText("AM");
                mAmPmButton.setContentDescription("A M");
            }
        }
    }

    /**
     * Drives one field. It holds that field's value list and selected index, reacts to keys, opens
     * a selection menu on click, accepts the menu pick, and as a Runnable speaks the field's text.
     */
    private class EditFieldHandler implements Runnable, KeyListener,
            AdapterView.OnItemClickListener, View.OnClickListener {

        private AccessibleEditView mEdit = null;
        private String[] mDisplayedValues = null;
        /**
         * Digits typed so far while matching an entry; null when no matching is in progress.
         */
        private String internalMatch = null;
        private int selectedItem = 0;
        private AccessibleOptionsMenu selectionMenu = null;

        /**
         * Time of the last character key. A gap of more than 5 seconds discards internalMatch.
         */
        private long lastMatchTime = -1;

        EditFieldHandler(AccessibleEditView editField) {

            mEdit = editField;
            mEdit.setOnClickListener(this);
        }

        public void setDisplayValues(String[] displayedValues) {

            mDisplayedValues = displayedValues;
        }

        public int getSelectedItem() {

            return selectedItem;
        }

        @Override
        public void onClick(View v) {

            if (mDisplayedValues != null) {
                // A new menu is built on each click. Option ids are list indexes, which is what
                // onItemClick relies on.
                selectionMenu = new AccessibleOptionsMenu(context);
                selectionMenu.setSpeechClient(speechClient);
                selectionMenu.setSharedPreferences(sharedPreferences);

                for (int i = 0; i < mDisplayedValues.length; i++) {

                    selectionMenu.addOption(i, mDisplayedValues[i]);
                }

                if (selectedItem != -1)
                    selectionMenu.setDefaultSelectedItem(selectedItem);
                selectionMenu.setItemClickListener(this);

                selectionMenu.show();
            }
        }

        @Override
        public void clearMetaKeyState(View view, Editable content,
                                      int states) {

        }

        /**
         * Asks for a numeric keyboard.
         */
        @Override
        public int getInputType() {

            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        public boolean onKeyDown(View view, Editable text, int keyCode,
                                 KeyEvent event) {

            boolean result = false;

            // Only keys with a character, DEL or CLEAR are consumed. Any other key returns false,
            // so navigation keys keep their default handling.
            int unicodeChar = event.getUnicodeChar();
            if (unicodeChar != 0 || keyCode == KeyEvent.KEYCODE_DEL
                    || keyCode == KeyEvent.KEYCODE_CLEAR) {

                if (keyCode != KeyEvent.KEYCODE_DEL
                        && keyCode != KeyEvent.KEYCODE_CLEAR) {

                    if ( lastMatchTime==-1 || (System.currentTimeMillis() - lastMatchTime) > 5 * 1000) {
                        internalMatch = null;
                    }

                    lastMatchTime = System.currentTimeMillis();

                    int candidate = -1;
                    String pattern = new String();

                    // If there is a previous pattern, take it as a base.
                    if ( internalMatch != null) {
                        pattern += internalMatch;
                    }

                    // A non-digit key adds nothing, so the pattern is just the previous buffer.
                    // With no buffer the pattern is empty, matches nothing and clears the buffer.
                    if (Character.isDigit(unicodeChar)) {
                        pattern += Character.getNumericValue(unicodeChar);
                    }

                    // First tries the buffer plus the new digit, then the digit alone. For
                    // example, in 24-hour view "1" then "5" selects 15. Typing "2" next gives
                    // "152", which matches nothing, so "2" alone selects index 2.
                    candidate = findDisplayCandidate(pattern);

                    if (candidate != -1) {

                        internalMatch = pattern;
                        if (setSelectedItem(candidate)) {
                            updateDataFromUI();
                            // Speech is delayed 500 ms; run stops any earlier speech on the same
                            // channel before speaking.
                            postDelayed(this, 500);
                        }
                    } else {

                        pattern = new String();

                        if (Character.isDigit(unicodeChar)) {
                            pattern += Character.getNumericValue(unicodeChar);
                        }

                        candidate = findDisplayCandidate(pattern);

                        if (candidate != -1) {

                            internalMatch = pattern;
                            if (setSelectedItem(candidate)) {
                                updateDataFromUI();
                                postDelayed(this, 500);
                            }
                        } else {
                            internalMatch = null;
                        }
                    }
                } else {

                    // DEL or CLEAR resets the buffer and selects index 0: "00" for minutes, "0" in
                    // 24-hour view, "12" in 12-hour view.
                    internalMatch = null;

                    if (setSelectedItem(0)) {
                        updateDataFromUI();
                        postDelayed(this, 500);
                    }
                }

                result = true;
            }

            return result;
        }

        @Override
        public boolean onKeyUp(View view, Editable text, int keyCode,
                               KeyEvent event) {

            return false;
        }

        @Override
        public void run() {

            if (speechClient != null) {

                speechClient.stop(20);
                speechClient.speak(20, mEdit.getText()
                        .toString());
            }
        }

        @Override
        public boolean onKeyOther(View view, Editable text, KeyEvent event) {

            return false;
        }

        /**
         * Compares entries and pattern as integers, so "7" matches "07", and "12" typed in 12-hour
         * view finds index 0. Returns the first matching index, or -1. Entries or patterns that
         * are not numbers are skipped through the caught exceptions.
         */
        public int findDisplayCandidate(String pattern) {
            if (mDisplayedValues != null && mDisplayedValues.length != 0) {
                if (pattern != null) {
                    try {

                        for (int i = 0; i < mDisplayedValues.length; i++) {
                            Log.i("EDIT", mDisplayedValues[i] + " " + pattern);
                            try {
                                if (new Integer(mDisplayedValues[i]).intValue() == new Integer(
                                        pattern).intValue())
                                    return i;
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            return -1;
        }

        /**
         * Returns false, and changes nothing, when there is no list or the index is past its end.
         * Callers update the time and speak only on true.
         */
        public boolean setSelectedItem(int item) {

            boolean result = false;

            if (mDisplayedValues != null && item < mDisplayedValues.length) {
                mEdit.setText(mDisplayedValues[item]);
                selectedItem = item;
                result = true;
            }

            return result;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Uses the option id, which addOption set to the list index, then closes the menu.
            if (setSelectedItem((int) id)) {
                updateDataFromUI();
                postDelayed(this, 500);
            }

            selectionMenu.cancel();
        }

    }

    public AccessibleEditView getHourEdit() {

        return mHourEdit;
    }

    public AccessibleEditView getMinuteEdit() {

        return mMinuteEdit;
    }

    public Button getAmPmButton() {

        return mAmPmButton;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

        boolean result = false;

        // When the shared helper fills the event, the default child traversal is skipped.
        if ( AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event)) {
            result = true;
        } else
            result = super.dispatchPopulateAccessibilityEvent(event);

        return result;
    }
}
