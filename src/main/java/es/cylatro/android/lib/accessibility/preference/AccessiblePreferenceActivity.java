/*
 * Builds an accessible preferences screen that speaks and shows on a braille display each list
 * row, and lets keys, touch gestures and a review cursor move through and activate the rows.
 * onCreate swaps in the common shared preferences by reflection and starts an
 * AccessibleActivityUtil; the real wiring waits for OnInitializeComplete, so the speech, braille,
 * list and history fields stay null until then. Selection changes feed internalSelectedItem and
 * the cached screen or checkbox, which the scroll and action handlers read. Entered sub-screens
 * are pushed on screenHistory and popped by Back, and each screen tree is adjusted by
 * configureScreen as it is shown.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.Vector;

/**
 * Besides being a PreferenceActivity, the class is the list's selection listener, the top-level
 * view and review cursor element, the initialization listener and the quick menu listener, so most
 * public methods here are callbacks from AccessibleActivityUtil and its input manager rather than
 * calls made inside this class.
 */
public class AccessiblePreferenceActivity
                        extends PreferenceActivity implements AdapterView.OnItemSelectedListener, AccessibleReviewCursorElement,
                        AccessibleView, AccessibilityInitializationListener, AccessibleActivity, AccessibleQuickMenuListener {
    
    /**
     * The currently available list used in this activity.
     */
    private AccessibleListView currentList = null;
    
    /**
     * An internal reference to last selected PreferenceScreen in list.
     */
    private PreferenceScreen selectedPreferenceScreen = null;
    
    /**
     * An internal reference to last selected CheckBoxPreference in list.
     */
    private CheckBoxPreference selectedCheckBoxPreference = null;
    
    /**
     * The last selected item position in list while in review mode.
     */
    private int prevReviewSelectedItem = -1;
    
    /**
     * The internal selected item in list. This could be different from the value returned
     * by currentList.getSelectedItemPosition().
     */
    private int internalSelectedItem = -1;
    
    /**
     * A stack containing the entered screens.
     */
    private Vector<PreferenceScreen> screenHistory = null;

    /**
     * The accessibility activity utility object.
     */
    private AccessibleActivityUtil accessibleActivityUtil = null;

    /**
     * Internal speech client reference
     */
    private SpeechClient speechClient = null;

    /**
     * Internal sound manager reference
     */
    private SoundManager soundManager = null;

    /**
     * The internal Braille client reference
     */
    private BrailleClient brailleClient = null;
    
    /**
     * Progress reports need no action; only cancellation and completion change state.
     */
    public void OnInitializeProgress() {
    }
    
    /**
     * When initialization is cancelled the activity closes, so no screen runs without the clients
     * and list that OnInitializeComplete would have set.
     */
    public void OnInitializeCancel() {
        finish();
    }
    
    /**
     * Completion callback that does the real setup: it fetches the clients, creates the screen
     * stack, hooks the list and registers this activity with the input manager, then configures
     * and announces the root screen. Several handlers check speechClient or currentList for null
     * because those are only set here.
     */
    public void OnInitializeComplete() {
        accessibleActivityUtil.configureBasicComponents();
        speechClient = accessibleActivityUtil.getSpeechClient();
        brailleClient = accessibleActivityUtil.getBrailleClient();
        screenHistory = new Vector<PreferenceScreen>();
        // The cast relies on the layout set in onCreate supplying an AccessibleListView as the
        // activity's list.
        currentList = (AccessibleListView) getListView();
        // Registering as the selection listener is what keeps internalSelectedItem,
        // selectedPreferenceScreen and selectedCheckBoxPreference up to date for move and
        // onTouchAction.
        currentList.setOnItemSelectedListener(this);
        accessibleActivityUtil.configurePreferences(null);
        // These three registrations route gestures, review cursor events and quick menu events
        // from the input manager to the onTouch*, onReview* and onQuickMenu* methods of this
        // activity.
        accessibleActivityUtil.getAccessibilityInputManager().setTopLevelAccesibleView(this);
        accessibleActivityUtil.getAccessibilityInputManager().getReviewCursor().setTopLevelReviewCursorElement(this);
        accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);
        soundManager = getSoundManager();
        
        /* Add main screen */
        screenHistory.addElement(getPreferenceScreen());

        // configureScreen descends into nested groups, so this one call adjusts the whole root
        // tree before it is spoken.
        configureScreen(getPreferenceScreen());
        speakCurrentScreenInfo();
    }
    
    /**
     * Order matters here: super.onCreate runs first so getPreferenceManager has a manager to
     * patch, the shared preferences are swapped before any preference reads them, and the utility
     * is started last; the rest of the setup waits for OnInitializeComplete.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Start with a clean shared preferences object, not the default one */
        setSharedPreferences(AccessiblePreferenceUtil.getCommonSharedPreferences(this));
        
        // The layout must contain the list that OnInitializeComplete later casts to
        // AccessibleListView.
        setContentView(R.layout.accessibility_preference_activity);
        accessibleActivityUtil = new AccessibleActivityUtil(this);
        accessibleActivityUtil.startActivity(R.drawable.icon, false);
    }

    @Override
    public void onDestroy() {
        // The utility is stopped before the framework tears the activity down, while its window
        // and views still exist.
        accessibleActivityUtil.stopActivity();
        super.onDestroy();
    }

    
    /**
     * Announces the adapter item at position and mirrors it on the braille display. Each
     * preference type speaks its own parts in order, all with the caller's flush value, while the
     * same parts are joined into displayText for braille. Non-category items then get an "n of
     * total" count and a disabled note. Types not listed below speak nothing and keep role 0, yet
     * are still counted and sent to braille with empty text.
     */
    public void speakItemAtPosition(int flush, int position) {
        if ((currentList == null) || (speechClient == null)) {
            return;
        }

        // Before OnInitializeComplete finishes filling the list there may be no adapter; nothing
        // is spoken then.
        ListAdapter adapter = currentList.getAdapter();
        
        if (adapter == null) {
            return;
        }

        Object item = adapter.getItem(position);
        
        // No matter what. Speak any text available
        String displayText = "";
        int brailleRole = 0;
        int brailleFlags = 0;
        boolean itemEnabled = true;
        
        // Edit fields speak title, then the current text, then the summary.
        if (item instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) item;
            String title = null;
            String summary = null;
            String text = null;
            
            if (editTextPreference.getTitle() != null) {
                title = editTextPreference.getTitle().toString();
            }
            
            /* 
             * We don't speak passwords! 
             * Check if edit field is password and avoid speaking value in that case
             */
            text = editTextPreference.getText();
            
            if (editTextPreference.getSummary() != null) {
                summary = editTextPreference.getSummary().toString();
            }
            
            if (title != null) {
                speechClient.speak(flush, title);
                displayText += title + " ";
            }
            
            if (text != null) {
                EditText editText = editTextPreference.getEditText();
                
                if (editText != null) {
                    // The stored text is spoken and shown only when bit 0x80 of the field's input
                    // type is clear; a missing EditText also hides the value.
                    int inputType = editText.getInputType();
                    
                    if ((inputType & 0x80) == 0) {
                        speechClient.speak(flush, text);
                        displayText += text + " ";
                    }
                }
            }
            
            if (summary != null) {
                speechClient.speak(flush, summary);
                displayText += summary + " ";
            }
            
            itemEnabled = editTextPreference.isEnabled();
            brailleRole = 1;
            brailleFlags = 4096;
        } else if (item instanceof CheckBoxPreference) {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference) item;
            String title = null;
            String summary = null;
            
            if (checkboxPreference.getTitle() != null) {
                title = checkboxPreference.getTitle().toString();
            }
            
            if (checkboxPreference.getSummary() != null) {
                summary = checkboxPreference.getSummary().toString();
            }
            
            if (title != null) {
                displayText += title + " ";
                speechClient.speak(flush, title);
            }
            
            if (summary != null) {
                displayText += summary + " ";
                speechClient.speak(flush, summary);
            }
            
            speechClient.speak(flush, getString(R.string.access_checkbox_name));
            speechClient.speak(flush, (checkboxPreference.isChecked()) ? getString(R.string.access_checkbox_checked)
                                                                       : getString(R.string.access_checkbox_not_checked));
            
            brailleRole = 4;
            // Flag 1 is sent for a checked box and 2 for an unchecked one.
            brailleFlags = checkboxPreference.isChecked() ? 1 : 2;
            
            itemEnabled = checkboxPreference.isEnabled();
        } else if (item instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) item;
            String title = null;
            String summary = null;
            String entry = null;
            
            if (listPreference.getTitle() != null) {
                title = listPreference.getTitle().toString();
            }
            
            if (listPreference.getSummary() != null) {
                summary = listPreference.getSummary().toString();
            } 
            
            if (listPreference.getEntry() != null) {
                entry = listPreference.getEntry().toString();
            }
            
            if (title != null) {
                displayText += title + " ";
                speechClient.speak(flush, title);
            }
            
            if (summary != null) {
                displayText += summary + " ";
                speechClient.speak(flush, summary);
            }
            
            if (entry != null) {
                displayText += entry + " ";
                speechClient.speak(flush, entry);
            }
            
            itemEnabled = listPreference.isEnabled();
            brailleRole = 2;
            brailleFlags = 4096;
        } else if (item instanceof PreferenceScreen) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) item;
            String title = null;
            String summary = null;
            
            if (preferenceScreen.getTitle() != null) {
                title = preferenceScreen.getTitle().toString();
            }
            
            if (preferenceScreen.getSummary() != null) {
                summary = preferenceScreen.getSummary().toString();
            }
            
            if (title != null) {
                displayText += title + " ";
                speechClient.speak(flush, title);
            }
            
            if (summary != null) {
                displayText += summary + " ";
                speechClient.speak(flush, summary);
            }
            
            itemEnabled = preferenceScreen.isEnabled();
            brailleRole = 2;
            brailleFlags = 4096;
        } else if (item instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) item;
            String title = null;
            
            if (preferenceCategory.getTitle() != null) {
                title = preferenceCategory.getTitle().toString();
            }
            
            if (title != null) {
                displayText += title + " ";
                speechClient.speak(flush, title);
            }
        }

        // Both stay -1 for a category, so braille receives -1 for position and total.
        int totalItems = -1;
        int currentItemPos = -1;

        // Counts only Preference items that are not categories and records the running count when
        // the identical object is met. Example: items [Category, Check, Edit, Category, List]; for
        // Check the count is 1 at i=1, and the final total is 3, giving "1 of 3"; for List it
        // gives "3 of 3". An item not found in the adapter leaves currentItemPos at -1, so no
        // count is spoken.
        if (!(item instanceof PreferenceCategory)) {
            totalItems = 0;
            currentItemPos = -1;
            
            for (int i = 0; i < adapter.getCount(); i++) {
                Object next = adapter.getItem(i);
                
                if ((next instanceof Preference) && !(next instanceof PreferenceCategory)) {
                    totalItems++;
                }

                if (next == item) {
                    currentItemPos = totalItems;
                }
            }
            
            // Numbering is on unless the utility's shared preferences hold
            // access_commonprefs_turnofflistnumbering as true; with no preferences object it stays
            // on.
            boolean turnOffUIListNumbering = false;
            SharedPreferences currentSharedPreferences = accessibleActivityUtil.getSharedPreferences();
            
            if (currentSharedPreferences != null) {
                turnOffUIListNumbering = currentSharedPreferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
            }
            
            if ((currentItemPos > 0) && (!turnOffUIListNumbering)) {
                String itemIndexText = currentItemPos + " " + getString(R.string.access_generic_of) + " " + totalItems;
                speechClient.speak(flush, itemIndexText);
            }
            
            if (!itemEnabled) {
                speechClient.speak(flush, getString(R.string.access_disabled));
            }
        }
        
        // The disabled flag is ORed onto whatever role flags were chosen, so a disabled checkbox
        // sends its checked state and the disabled bit together.
        if (!itemEnabled) {
            brailleFlags |= 0x100;
        }
        
        // Braille output goes only to a present client; trim drops the trailing space left by the
        // concatenation above, and the total is sent only when a position was found.
        if (brailleClient != null) {
            int textPos = 1;
            
            // add an space to be able to put the cursor back
            brailleClient.setBrailleStartPosition(textPos);
            brailleClient.appendRole(displayText.trim(), brailleRole, currentItemPos, 
                                     (currentItemPos != -1) ? totalItems : -1, brailleFlags, -1,
                                     -1, -1, -1);
            brailleClient.render();
        }
    }
    
    /**
     * Records the adapter position and caches the typed preference so onTouchAction can tell
     * whether to enter a screen or flip a checkbox. Both caches are cleared first, so selecting
     * any other kind of row leaves neither set.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        internalSelectedItem = position;
        selectedPreferenceScreen = null;
        selectedCheckBoxPreference = null;
        
        Object selectedItem = parent.getItemAtPosition(position);
        
        if (selectedItem instanceof PreferenceScreen) {
            selectedPreferenceScreen = (PreferenceScreen) selectedItem;
        } else if (selectedItem instanceof CheckBoxPreference) {
            selectedCheckBoxPreference = (CheckBoxPreference) selectedItem;
        }
    }
    
    /**
     * With nothing selected the previous position and caches are kept.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Moves delta rows from internalSelectedItem, clamps to 0..count-1, then skips category rows:
     * forward steps down; backward steps up, except at row 0 where it steps down to the first real
     * row. Example: [Category, A, B, Category, C] from B (2) with delta 1 lands on 3, a category,
     * then 4 (C); from A (1) with delta -1 lands on 0, a category, so it walks to 1. Nothing
     * happens while internalSelectedItem is still -1.
     */
    private void move(int delta) {
        int numItems = currentList.getCount();
        int currentPos = internalSelectedItem;
        ListAdapter adapter = currentList.getAdapter();
        
        if ((numItems > 0) && (currentPos >= 0)) {
            int newPosition = currentPos + delta;
            
            if (newPosition < 0) {
                newPosition = 0;
            } else if (newPosition >= (numItems - 1)) {
                newPosition = numItems - 1;
            }
            
            if (delta <= 0) {
                if ((newPosition == 0) && (adapter.getItem(newPosition) != null)
                    && (adapter.getItem(newPosition) instanceof PreferenceCategory)) {
                    while ((adapter.getItem(newPosition) != null)
                           && (adapter.getItem(newPosition) instanceof PreferenceCategory)) {
                        newPosition++;
                    }
                } else {
                    while ((newPosition > 0) && (adapter.getItem(newPosition) != null)
                           && (adapter.getItem(newPosition) instanceof PreferenceCategory)) {
                        newPosition--;
                    }
                }
            } else {
                while ((adapter.getItem(newPosition) != null)
                       && (adapter.getItem(newPosition) instanceof PreferenceCategory)) {
                    newPosition++;
                }
            }
            
            currentList.setSelection(newPosition);
            speakItemAtPosition(20, newPosition);
        }
    }
    
    /**
     * One step down for a single-item request, otherwise a jump to the last adapter position.
     * Example: numItems 2 with 7 rows selects position 6. Speech is cut and the focus sound plays
     * first, and true is always returned so the caller treats the gesture as handled.
     */
    public boolean onTouchScrollDown(int numItems) {
        boolean ret = true;
        
        if (speechClient != null) {
            speechClient.stop(20);
        }
        
        if (soundManager != null) {
            soundManager.notifyFocusChangeEvent();
        }
        
        if (numItems > 1) {
            int count = currentList.getCount();
            
            if (count > 0) {
                int newPosition = count - 1;
                currentList.setSelection(newPosition);
                
                if(speechClient != null) {
                    speakItemAtPosition(20, newPosition);
                }
            }
        } else {
            move(1);
        }
        
        return ret;
    }
    
    /**
     * Mirror of onTouchScrollDown: one step up via move, or a jump to position 0 when more than
     * one item is asked for.
     */
    public boolean onTouchScrollUp(int numItems) {
        boolean ret = true;
        
        if (speechClient != null) {
            speechClient.stop(20);
        }
        
        if (soundManager != null) {
            soundManager.notifyFocusChangeEvent();
        }
        
        if (numItems > 1) {
            int count = currentList.getCount();
            
            if (count > 0) {
                int newPosition = 0;
                currentList.setSelection(newPosition);
                
                if(speechClient != null) {
                    speakItemAtPosition(20, newPosition);
                }
            }
        } else {
            move(-1);
        }
        
        return ret;
    }
    
    /**
     * Pages up by the number of child views currently laid out; numItems is not used. At the top
     * (row 0, or row 1 below a leading category) it wraps to the last row with the loop sound
     * instead. Example: 5 visible children at row 12 calls move(-5), landing on 7 unless that is a
     * category.
     */
    public boolean onTouchScrollLeft(int numItems) {
        boolean ret = true;
        
        if (speechClient != null) {
            speechClient.stop(20);
        }
        
        int count = currentList.getCount();
        
        if (count > 0) {
            int currentSel = internalSelectedItem;
            ListAdapter adapter = currentList.getAdapter();
            
            if ((currentSel == 0)
                    || ((currentSel == 1) && (adapter.getItem(0) instanceof PreferenceCategory))) {
                // handle loop
                if (soundManager != null) {
                    soundManager.notifyListLoopEvent();
                }
                currentSel = count - 1;
                currentList.setSelection(currentSel);
                if (speechClient != null) {
                    speechClient.stop(20);
                }
                speakItemAtPosition(20, currentSel);
            } else {
                if (soundManager != null) {
                    soundManager.notifyFocusChangeEvent();
                }
                // Scroll up one page
                move(-currentList.getChildCount());
            }
        }
        
        return ret;
    }
    
    /**
     * Pages down by the visible child count, or wraps when every row after the current one is a
     * category, which includes being on the last row. The wrap scans from row 0 past leading
     * categories but stops at count-1. Example: [Category, A, B, Category] on B (2): row 3 is a
     * category, so it wraps, skips row 0 and selects A (1) with the loop sound.
     */
    public boolean onTouchScrollRight(int numItems) {
        boolean ret = true;
        
        if (speechClient != null) {
            speechClient.stop(20);
        }
        
        int count = currentList.getCount();
        
        if (count > 0) {
            int currentSel = internalSelectedItem;
            ListAdapter adapter = currentList.getAdapter();
            boolean bHandlingLoop = true;
            
            for (int i = currentSel + 1; i < count; i++) {
                if (!(adapter.getItem(i) instanceof PreferenceCategory)) {
                    bHandlingLoop = false;
                    break;
                }
            }
            
            if (bHandlingLoop) {
                // handle loop
                currentSel = 0;
                
                for (int i = currentSel; i < (count - 1); i++) {
                    if (!(adapter.getItem(i) instanceof PreferenceCategory)) {
                        break;
                    }
                    
                    currentSel++;
                }
                
                if (soundManager != null) {
                    soundManager.notifyListLoopEvent();
                }
                
                currentList.setSelection(currentSel);
                speakItemAtPosition(20, currentSel);
            } else {
                if (soundManager != null) {
                    soundManager.notifyFocusChangeEvent();
                }
                // Scroll down one page
                move(currentList.getChildCount());
            }
        }
        
        return ret;
    }
    
    /**
     * Activates the selected row: a cached sub-screen is entered; anything else gets a simulated
     * item click on the list. If that click throws and a checkbox is cached, the box is flipped
     * directly. The row is then spoken again so the user hears its new state.
     */
    public boolean onTouchAction() {
        if (selectedPreferenceScreen != null) {
            enterSelectedScreen();
            return true;
        }
        
        boolean success = false;
        
        try {
            View view = currentList.getChildAt(internalSelectedItem);
            long id = currentList.getItemIdAtPosition(internalSelectedItem);
            success = currentList.performItemClick(view, internalSelectedItem, id);
            Log.e("EDIT", "Activating setting... success " + success);
        } catch (Exception e) {
            Log.e("EDIT", "Activating setting... not success " + e);
            if (selectedCheckBoxPreference != null) {
                selectedCheckBoxPreference.setChecked(!selectedCheckBoxPreference.isChecked());
            }
        }
        
        // For the privacy screen checkbox, option 1013 is also passed to the utility's quick menu
        // handler, so the change goes through the same handling as selecting that option from the
        // quick menu.
        if ((selectedCheckBoxPreference != null)
            && (selectedCheckBoxPreference.getKey().compareTo("accessibility_commonprefs_privacyscreen") == 0)) {
            /* Propagate event so preference will be handled globally */
            accessibleActivityUtil.onQuickMenuOptionSelected(1013);
        }
        
        if (speechClient != null) {
            speechClient.stop(20);
            speakItemAtPosition(20, internalSelectedItem);
        }
        
        return true;
    }
    
    /**
     * Opens the cached sub-screen. One key instead hands a Runnable to warnExitOutside that opens
     * the system input method picker. Any other screen is pushed, shown, configured and announced,
     * but only when canEnterScreen agrees; a subclass can override that method to refuse.
     */
    private void enterSelectedScreen() {
        if (selectedPreferenceScreen == null) {
            return;
        }
        
        if (selectedPreferenceScreen.getKey().compareToIgnoreCase("accessibility_commonpref_virtualkeyboard_advanced_changesystemim") == 0) {
            /* Show IM selection list */
            accessibleActivityUtil.warnExitOutside(new Runnable() {
                    public void run() {
                        InputMethodManager imeManager = (InputMethodManager) AccessiblePreferenceActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        imeManager.showInputMethodPicker();
                    }
            });
        } else if (canEnterScreen(selectedPreferenceScreen)) {
            // Pushing before switching means the previous top remains below it, which is the
            // screen dispatchKeyEvent returns to on Back.
            screenHistory.addElement(selectedPreferenceScreen);
            setPreferenceScreen(selectedPreferenceScreen);
            configureScreen(getPreferenceScreen());
            
            if (speechClient != null) {
                speechClient.stop(20);
            }

            speakCurrentScreenInfo();
        }
    }

    /**
     * Walks a preference group depth first and adjusts it in place: drops some entries while
     * non-MA system touch is active, syncs the privacy checkbox, removes braille settings when
     * braille is not installed or fills the device list, and fills the voice list. An exception
     * anywhere in the loop ends the walk for this group and is only logged.
     */
    void configureScreen(PreferenceGroup screen) {
        try {
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                
                if (p == null) {
                    continue;
                }
                
                /* If we are running non-MA gestures in system, remove preferences that are unappropriated */
                if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) {
                    String[] nonMAPreferenceKeys = { "accessibility_commonpref_speech",           /* Speech */
                                                     "accessibility_commonpref_braille",          /* Braille */
                                                     "accessibility_commonpref_editing",          /* Editing */
                                                     "accessibility_commonpref_soundandvibration", /* Sound and vibration */
                                                     "access_commonprefs_srspeaksystemnotifications", /* Announcements */
                    };
                    
                    boolean bNeedsToBeRemoved = false;
                    
                    for (String nonMAPreferenceKey : nonMAPreferenceKeys) {
                        if ((p.getKey() != null) && p.getKey().equals(nonMAPreferenceKey)) {
                            // Removal shifts later preferences down one index, so i is stepped
                            // back and the next pass looks at the same index again. Example:
                            // removing index 2 in a group of 5 moves the old index 3 to 2; i--
                            // then the loop's i++ revisits 2.
                            if (screen.removePreference(p)) {
                                bNeedsToBeRemoved = true;
                                break;
                            }
                        }
                    }
                    
                    if (bNeedsToBeRemoved) {
                        i--;
                        continue;
                    }
                }
                
                if ((p.getKey() != null) && p.getKey().equalsIgnoreCase("accessibility_commonprefs_privacyscreen")) {
                    /* Sync current privacy menu value option with preferences (since value is stored in settings) */
                    SharedPreferences currentSharedPreferences = accessibleActivityUtil.getSharedPreferences();
                    
                    if (currentSharedPreferences != null) {
                        // The cast requires the privacy preference to be a CheckBoxPreference. Its
                        // checked state comes from the shared-preferences key
                        // access_commonprefs_privacyscreen, with false as default, not from the
                        // preference's own key.
                        CheckBoxPreference cbPrivacyMode = (CheckBoxPreference) p;
                        cbPrivacyMode.setChecked(currentSharedPreferences.getBoolean("access_commonprefs_privacyscreen", false));
                    }
                } else if ((p.getKey() != null) && p.getKey().equalsIgnoreCase("accessibility_commonpref_braille")) {
                    if (!brailleClient.isBrailleInstalled()) {
                        if (screen.removePreference(p)) {
                            i--;
                            continue;
                        }
                    } else {
                        /* Attempt to list the available paired devices */
                        try {
                            // findPreference is run on the parent group and also searches nested
                            // groups. If the device preference is missing or not an
                            // AccessibleListPreference, the resulting exception is caught below
                            // and the list is left unchanged.
                            AccessibleListPreference brailleDevicePref = (AccessibleListPreference) screen.findPreference("access_commonprefs_brailledevice");
                            Log.e("EDIT", "Current Paired Device: <" + brailleDevicePref.getValue() + ">");
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            // The device list is rebuilt only with an adapter that is on and has
                            // at least one bonded device; otherwise the device preference is
                            // disabled so it cannot be opened empty.
                            if ((bluetoothAdapter != null) && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
                                    && (bluetoothAdapter.getBondedDevices().size() > 0)) {
                                final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                Vector<String> entries = new Vector<String>();
                                Vector<String> entryValues = new Vector<String>();
                                
                                for (BluetoothDevice pairedDevice : pairedDevices) {
                                    // The two vectors are filled in step, so entry i (the device
                                    // name) pairs with value i (its address); choosing a name
                                    // stores that device's address. Row order follows the
                                    // iteration order of the bonded set.
                                    entries.add(pairedDevice.getName());
                                    entryValues.add(pairedDevice.getAddress());
                                }

                                CharSequence[] newEntries    = (entries.toArray(new CharSequence[] { }));
                                CharSequence[] newEntryValues = (entryValues.toArray(new CharSequence[] { }));
                                brailleDevicePref.setEntries(newEntries);
                                brailleDevicePref.setEntryValues(newEntryValues);
                            } else {
                                brailleDevicePref.setEnabled(false);
                            }
                        } catch (Exception e) {
                            Log.e("EDIT", "EXCEPTION BUILDING BRAILLE DEVICE LIST: " + e);
                        }
                    }
                } else if ((p.getKey() != null) && (p.getKey().compareToIgnoreCase("accessibility_commonpref_speech") == 0)) {
                    try {
                        AccessibleListPreference ttsVoices = (AccessibleListPreference) screen.findPreference("access_commonprefs_ttsvoice");
                        
                        if (ttsVoices != null) {
                            // create the list of TTS voices
                            Vector<String> entries = new Vector<String>();
                            Vector<String> entryValues = new Vector<String>();
                            // Each Vocalizer voice gives a label like "Voice1 (lang)" and a value
                            // like "vocalizer*Voice1*lang", with asterisks separating the engine
                            // tag, voice name and language.
                            VocalizerVoice[] vocalizerVoices = getSpeechClient().getVEVoiceList();
                            
                            if (vocalizerVoices != null) {
                                for (int v = 0; v < vocalizerVoices.length; v++) {
                                    entries.add(vocalizerVoices[v].getVoiceName() + " (" + vocalizerVoices[v].getLanguage() + ")");
                                    entryValues.add("vocalizer*" + vocalizerVoices[v].getVoiceName() + "*" + vocalizerVoices[v].getLanguage());
                                }
                            }
                            
                            // The system entry is always appended last, so the list has at least
                            // one choice even when no Vocalizer voices are returned.
                            entries.add(getString(R.string.access_commonprefs_usesystemtts_itemname));
                            entryValues.add("system");
                            
                            CharSequence[] newEntries     = (entries.toArray(new CharSequence[] { }));
                            CharSequence[] newEntryValues = (entryValues.toArray(new CharSequence[] { }));
                            ttsVoices.setEntries(newEntries);
                            ttsVoices.setEntryValues(newEntryValues);
                            // The default is entry 0: the first Vocalizer voice when there is one,
                            // otherwise "system".
                            ttsVoices.setDefaultValue(entryValues.get(0));
                        }
                    } catch (Exception e) {
                        Log.e("EDIT", "enterSelectedScreen EXCEPTION: " + e);
                    }
                }
                
                // Nested groups are configured by recursion; rows removed above already skipped
                // this through continue.
                if (p instanceof PreferenceGroup) {
                    configureScreen((PreferenceGroup) p);
                }
            }
        } catch (Exception e) {
            Log.e("EDIT", "configureScreen EXCEPTION: " + e);
        }
    }
    
    /**
     * Takes over list navigation keys so they go through the speaking handlers instead of the
     * list's own focus handling. Back pops the screen stack while it holds more than one screen.
     * Enter, centre and the four D-pad keys act on key up only but consume both down and up, so
     * each press acts once. Keycode 62 is consumed with no action, and every other key goes to the
     * framework.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        boolean passEventToActivity = true;
        
        if (event.getKeyCode() ==  KeyEvent.KEYCODE_BACK) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (screenHistory.size() > 1)) {
                /* Handle event internally and allow back navigation through entered screens */
                passEventToActivity = false;
                // Pop, then show the new top. Example: stack [root, A, B] drops B and shows A. The
                // screen is not reconfigured, as that happened when it was entered.
                screenHistory.remove(screenHistory.size() - 1);
                PreferenceScreen elementPos = screenHistory.elementAt(screenHistory.size() - 1);
                
                if (speechClient != null) {
                    speechClient.stop(20);
                }
                
                setPreferenceScreen(elementPos);
                speakCurrentScreenInfo();
                ret = true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            if (action == KeyEvent.ACTION_UP) {
                onTouchAction();
            }
            
            /* Consume this event */
            ret = true;
            passEventToActivity = false;
        } else if (event.getKeyCode() ==  62) {
            /* Consume this event */
            ret = true;
            passEventToActivity = false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (action == KeyEvent.ACTION_UP) {
                // A count of 1 makes up and down move a single row; left and right still page,
                // since they ignore the count.
                onTouchScrollDown(1);
            }
            
            /* Consume this event */
            ret = true;
            passEventToActivity = false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (action == KeyEvent.ACTION_UP) {
                onTouchScrollUp(1);
            }
            
            /* Consume this event */
            ret = true;
            passEventToActivity = false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (action == KeyEvent.ACTION_UP) {
                onTouchScrollLeft(1);
            }
            
            /* Consume this event */
            ret = true;
            passEventToActivity = false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (action == KeyEvent.ACTION_UP) {
                onTouchScrollRight(1);
            }
            
            /* Consume this event */
            ret = true;
            passEventToActivity = false;
        }
        
        if (passEventToActivity) {
            ret = super.dispatchKeyEvent(event);
        }
        
        return ret;
    }
    
    /**
     * Returns the item at the specified position on screen or -1 if not found or out of bounds.
     * 
     * @param x The x position on screen.
     * @param y The y position on screen.
     */
    private int getItemFromPosition(int x, int y) {
        int item = -1;
        
        if (currentList == null) {
            return item;
        }
        
        int firstVisibleItem = currentList.getFirstVisiblePosition();
        
        for (int i = 0; i < currentList.getChildCount(); i++) {
            View itemView = currentList.getChildAt(i);
            
            int curItem = i + firstVisibleItem;
            
            if (itemView != null) {
                int[] xy = new int[2];
                itemView.getLocationInWindow(xy);
                
                int topX = xy[0];
                int topY = xy[1];
                int bottomX = topX + itemView.getWidth();
                int bottomY = topY + itemView.getHeight();
                
                if ((x >= topX) && (x < bottomX)) {
                    if ((y >= topY) && (y < bottomY)) {
                        // found the item
                        item = curItem;
                        break;
                    }
                }
            }
        }
        
        return item;
    }
    
    /**
     * Announces review mode, cutting earlier speech with the same flush value, and clears the last
     * reviewed row so the first move always speaks.
     */
    public void onReviewCursorEnter() {
        if (speechClient != null) {
            speechClient.stop(40);
            speechClient.speak(40, getString(R.string.access_list_review_name));
        }
        
        prevReviewSelectedItem = -1;
    }
    
    /**
     * Speaks only when the finger crosses into a different row, so moving within one row does not
     * repeat the announcement. The explore sound plays after the speech request.
     */
    public void onReviewCursorMove(int x, int y) {
        if (currentList == null) {
            return;
        }
        
        int itemIndex = getItemFromPosition(x, y);

        if ((itemIndex != -1) && (itemIndex != prevReviewSelectedItem)) {
            prevReviewSelectedItem = itemIndex;
            
            if (speechClient != null) {
                speechClient.stop(18);
            }
            
            speakItemAtPosition(18, prevReviewSelectedItem);
            
            if (soundManager != null) {
                soundManager.notifyFocusExploreEvent();
            }
        }
    }
    
    public void onReviewCursorLeave() {
    }
    
    /**
     * Selects the row under the point when there is one, returns focus to the list, plays the
     * focus sound and speaks that position.
     */
    public void onReviewMoveToPosition(int x, int y) {
        int itemIndex = getItemFromPosition(x, y);
        
        if (itemIndex != -1) {
            currentList.setSelection(itemIndex);
        }
        
        currentList.requestFocus(1234);
        
        if (soundManager != null) {
            soundManager.notifyFocusChangeEvent();
        }
        
        speakItemAtPosition(20, itemIndex);
    }
    
    /**
     * Focus goes back to the list before the selection is restored; if nothing was explored since
     * onReviewCursorEnter, the selection is left as it is.
     */
    public void onReviewCursorDeactivated() {
        currentList.requestFocus(1234);
        
        // put the old focused item again
        if (prevReviewSelectedItem != -1) {
            currentList.setSelection(prevReviewSelectedItem);
        }
    }
    
    public SpeechClient getSpeechClient() {
        return speechClient;
    }
    
    /**
     * Reads the client from the utility on each call rather than returning the field cached in
     * OnInitializeComplete.
     */
    public BrailleClient getBrailleClient() {
        return accessibleActivityUtil.getBrailleClient();
    }

    /**
     * Whole-activity speech is not used here; rows are spoken through speakItemAtPosition.
     */
    public void speak(int flush) {
    }

    public AccessibilityInputManager getAccessibilityInputManager() {
        return accessibleActivityUtil.getAccessibilityInputManager();
    }
    
    /**
     * The same utility preferences read by speakItemAtPosition and configureScreen, for list
     * numbering and the privacy state.
     */
    public SharedPreferences getSharedPreferences() {
        return accessibleActivityUtil.getSharedPreferences();
    }
    
    public boolean onHandleQuickMenuOptionSelected(int optionId) {
        return false;
    }
    
    public boolean onBrailleCommand(BrailleKeys bkey) {
        return false;
    }
    
    public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
    
    public TextProcessor getTextProcessor() {
        return accessibleActivityUtil.getTextProcessor();
    }
    
    /**
     * No UI manager or review list is supplied; the review cursor works through onReviewCursorMove
     * and getItemFromPosition instead.
     */
    public AccessibleActivityUIManager getActivityUIManager() {
        return null;
    }
    
    public SoundManager getSoundManager() {
        return accessibleActivityUtil.getSoundManager();
    }
    
    public AccessibleReviewList getReviewList() {
        return null;
    }
    
    public void onNotificationServiceConnected() {
    }
    
    public void onNotificationServiceDisconnected() {
    }
    
    public AccessibleActivityUtil getAccessibleActivityUtil() {
        return accessibleActivityUtil;
    }
    
    /**
     * After a dialog closes, this activity is registered again as top-level view and review cursor
     * element, the input manager is pointed back at this window and its decor view, the virtual
     * keyboard is turned off, and the current screen is announced again.
     */
    public void onDialogDismissed() {
        accessibleActivityUtil.getAccessibilityInputManager().setTopLevelAccesibleView(this);
        accessibleActivityUtil.getAccessibilityInputManager().getReviewCursor().setTopLevelReviewCursorElement(this);
        accessibleActivityUtil.getAccessibilityInputManager().setEventWindow(getWindow());
        accessibleActivityUtil.getAccessibilityInputManager().setView((ViewGroup) getWindow().getDecorView());
        accessibleActivityUtil.getAccessibilityInputManager().deactivateVirtualKeyboard(false);
        
        if (speechClient != null) {
            speechClient.stop(20);
        }

        speakCurrentScreenInfo();
    }
    
    public void onQuickMenuDismissed() {
    }
    
    public void populateQuickMenu(AccessibleOptionsMenu optionsMenu) {
    }
    
    /**
     * Posted on the list with a 200 ms delay, so focus and the selected row are read when the task
     * runs, not at call time, and the null checks are repeated inside. It leaves touch mode unless
     * non-MA system touch is active, focuses the list, then speaks the screen title, the list name
     * and the selected row.
     */
    private void speakCurrentScreenInfo() {
        currentList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PreferenceScreen currentScreen = getPreferenceScreen();
                    
                    if ((currentScreen != null) && (currentList != null) && (speechClient != null)) {
                        String title = null;
                        
                        if (currentScreen.getTitle() != null) {
                            title = currentScreen.getTitle().toString();
                        }
                        
                        Instrumentation instr = new Instrumentation();
                        
                        /* Unless non-MA gestures are running in system, switch back to keyboard mode */
                        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) {
                            instr.setInTouchMode(false);
                        }
                        
                        currentList.requestFocusFromTouch();
                        currentList.requestFocus();
                        
                        if (title != null) {
                            speechClient.speak(15, title);
                        }
                        
                        speechClient.speak(10, getString(R.string.access_list_name));
                        speakItemAtPosition(10, currentList.getSelectedItemPosition());
                    }
                }
            }, 200);
    }
    
    /**
     * Change the shared preferences
     * 
     * @param sharedPreferences The new shared preferences to use
     */
    protected boolean setSharedPreferences(SharedPreferences sharedPreferences) {
        boolean ret = false;
        
        /* This nasty hack is used to cheat the current preference-related path, and provide our own shared preferences
         * from the beginning of the activity lifecycle!
         */
        try {
            /* Get the internal preference manager */
            PreferenceManager prefManager = getPreferenceManager();
            
            /* Get the private pointer to a shared preferences object */
            Field privateStringField = prefManager.getClass().getDeclaredField("mSharedPreferences");
            privateStringField.setAccessible(true);
            
            /* Set this pointer to our sharedPreferences object! */
            privateStringField.set(prefManager, sharedPreferences);
            ret = true;
        } catch (Exception e) {
            Log.e("EDIT", "EXCEPTION SETTING PREFERENCES! " + e);
        }
        
        return ret;
    }
    
    /**
     * Adds the utility's common options to the quick menu and returns true so it is shown.
     */
    public boolean onQuickMenuShow(AccessibleOptionsMenu optionsMenu) {
        accessibleActivityUtil.addQuickMenuCommonOptions(getAccessibilityInputManager(), optionsMenu);
        return true;
    }
    
    /**
     * Every option is handed to the utility; this activity adds no handling of its own.
     */
    public void onQuickMenuOptionSelected(int optionId) {
        if (accessibleActivityUtil.onQuickMenuOptionSelected(optionId)) {
            return;
        }
    }
    
    /**
     * Sets the volume stream both on the activity and on the input manager so the two use the same
     * stream.
     */
    public void setVolControlStream(int streamType) {
        super.setVolumeControlStream(streamType);
        accessibleActivityUtil.getAccessibilityInputManager().setVolumeControlStream(streamType);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        /* Send this specific event depending of API level support */
        if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(this, event)) {
            return true;
        }
        
        return super.dispatchPopulateAccessibilityEvent(event);
    }
    
    /**
     * While non-MA system touch is active, clicks on three specific sub-screens are first routed
     * through onTouchAction, so they go through enterSelectedScreen and the screen stack. The
     * default handling then still runs for every click.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) {
        if ((preference instanceof PreferenceScreen) &&
        ((preference.getKey().compareToIgnoreCase("settings_phone_ringtoneselectionscreen") == 0) ||
        (preference.getKey().compareToIgnoreCase("settings_phone_notificationselectionscreen") == 0) ||
        (preference.getKey().compareToIgnoreCase("settings_ma_setdefaultlauncher") == 0))) {
        selectedPreferenceScreen = (PreferenceScreen) preference;
        onTouchAction();
        }
        }
        
        /* Override onPreferenceTreeClick so we can override any behavior we don't want in clicking specific options */
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Gate consulted by enterSelectedScreen before pushing a screen; here it always returns true.
     */
    public boolean canEnterScreen(PreferenceScreen preferenceScreen) {
        return true;
    }
}
