/*
 * Exercises the suite's accessible views on the apps list screen. show builds a view by tag
 * through the activity's AccessibleActivityUtil, inserts it beside the list and focuses it; the
 * tests then press keys or send braille commands and check the spoken text or the view's state.
 * said reads the spoken history counted back from its end. The picker tests set a Robolectric
 * system property for their run and clear it in finally, so it does not leak into other tests.
 */
package es.cylatro.android.lib.accessibility.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibleViewsTest {

    private MAAppListActivity activity;
    private ViewGroup screen;

    @Before
    public void start() throws Exception {
        activity = Host.<MAAppListActivity>start("apps").get();
        // The list's parent is the screen container that show inserts views into.
        screen = (ViewGroup) activity.findViewById(android.R.id.list).getParent();
    }

    /** A view as the screen's layout would make it, shown and focused. */
    private View show(String tag, String label) throws Exception {
        View view = activity.getAccessibleActivityUtil().createAccView(null, tag, activity, null);
        if (label != null) {
            ((TextView) view).setText(label);
        }
        // Index 1 places the view right after the container's first child.
        screen.addView(view, 1);
        Host.settle();
        view.requestFocus();
        Host.settle();
        return view;
    }

    @Test
    public void typingIntoAnEditFieldAndCheckingACheckboxAreSpoken() throws Exception {
        View edit = show(AccessibleEditView.class.getName(), null);
        for (int code : new int[] {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE}) {
            Host.press(activity.getWindow().getDecorView(), code);
        }
        List<String> said = Host.spoken();
        // Expected order of the last five utterances: focus announces "edit box", each letter is
        // echoed, the space is spoken as " space ", and then the finished word "hi".
        assertEquals(Arrays.asList("edit box", "h", "i", " space ", "hi"), said.subList(said.size() - 5, said.size()));

        CheckBox box = (CheckBox) show("CheckBox", "Wifi");
        // Focusing the Wifi box speaks its label, role and state together.
        assertEquals("Wifi check box not checked", said(-1));
        Host.press(box, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(box.isChecked());
        assertEquals(activity.getString(R.string.access_checkbox_checked), said(-1));
    }

    private static String said(int fromEnd) {
        List<String> said = Host.spoken();
        // fromEnd is negative: -1 is the last utterance and -3 the third from last; 0 or a
        // positive value would index past the end.
        return said.get(said.size() + fromEnd);
    }

    @Test
    public void thePickersSpeakTheFieldThatGetsFocus() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            show("AccessibleDatePickerCF", null);
            // The date picker's first focused field is spoken like a list of twelve: a word, then
            // its position "of 12"; said(-1) is also the failure message, so a mismatch shows the
            // actual text.
            assertTrue(said(-1), said(-1).matches("\\w+ , \\d+ of 12"));
            show("AccessibleTimePickerCF", null);
            // The hour prompt is third from last, so two more utterances follow it.
            assertEquals(activity.getString(R.string.access_timepicker_houredit_prompt), said(-3));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** A command from the braille display, as the screen's input manager gets it. */
    private void braille(int command) throws Exception {
        BrailleKeys keys = new BrailleKeys();
        keys.setSuggestedCommand(command);
        // Goes straight to the input manager as a decoded braille command, with no braille display
        // involved.
        activity.getAccessibilityInputManager().onBrailleInvokeCommand(keys);
        Host.settle();
    }

    @Test
    public void nextSentenceAndNextParagraphInAnEmptyFieldStayPut() throws Exception {
        AccessibleEditView edit = (AccessibleEditView) show(AccessibleEditView.class.getName(), null);
        braille(21); // next sentence
        braille(23); // next paragraph
        // In empty text both moves leave the caret at 0.
        assertEquals(0, edit.getSelectionEnd());
    }

    @Test
    public void aBackwardSelectionInASingleLineFieldIsSpoken() throws Exception {
        AccessibleEditView edit = (AccessibleEditView) show(AccessibleEditView.class.getName(), "hello");
        edit.setSingleLine();
        // Anchor 4 and cursor 1 make a backward selection over indices 1 to 3 of "hello", which is
        // "ell".
        edit.setSelection(4, 1);
        braille(76); // speak the focused view
        assertEquals("ell", said(-1));
    }

    @Test
    public void aLetterTypedInTheDayOrYearFieldLeavesTheDateAlone() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            AccessibleDatePickerCF picker = (AccessibleDatePickerCF) show("AccessibleDatePickerCF", null);
            Calendar date = Calendar.getInstance();
            date.set(2024, Calendar.MARCH, 15);
            picker.setCurrentDate(date);
            // The picker's edit fields are the siblings of the one that Host.findEdit returns.
            ViewGroup fields = (ViewGroup) Host.findEdit(picker).getParent();
            for (int i = 0; i < fields.getChildCount(); i++) {
                if (fields.getChildAt(i) instanceof AccessibleEditView) {
                    fields.getChildAt(i).requestFocus();
                    // Every AccessibleEditView among them, including the day and year fields, gets
                    // a letter, and the date set above must not change.
                    Host.press(fields.getChildAt(i), KeyEvent.KEYCODE_A);
                }
            }
            assertEquals(15, picker.getCurrentDate().get(Calendar.DAY_OF_MONTH));
            assertEquals(2024, picker.getCurrentDate().get(Calendar.YEAR));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}
