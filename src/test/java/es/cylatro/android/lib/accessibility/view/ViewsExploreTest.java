package es.cylatro.android.lib.accessibility.view;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ViewsExploreTest {
    @Test
    public void explore() throws Exception {
        MAAppListActivity a = Host.<MAAppListActivity>start("apps").get();
        ViewGroup parent = (ViewGroup) a.findViewById(android.R.id.list).getParent();
        String[] names = {"es.cylatro.android.lib.accessibility.view.AccessibleButton", "Spinner", "GridView", "AccessibleDatePickerCF", "AccessibleTimePickerCF", "TextView", "es.cylatro.android.lib.accessibility.view.AccessibleImageButton", "es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple"};
        for (String n : names) {
            try {
                View v = a.getAccessibleActivityUtil().createAccView(null, n, a, null);
                if (v instanceof TextView) ((TextView) v).setText("Label");
                if (v instanceof AccessibleSpinner) ((AccessibleSpinner) v).setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_item, new String[]{"One", "Two"}));
                if (v instanceof AccessibleGridView) ((AccessibleGridView) v).setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[]{"A", "B", "C"}));
                v.setFocusable(true);
                parent.addView(v, 1);
                Host.settle();
                v.requestFocus();
                Host.settle();
                System.out.println("VIEW " + n + " focused=" + v.hasFocus() + " SPOKEN " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            } catch (Throwable t) { System.out.println("VIEW " + n + " FAILED " + t); t.printStackTrace(System.out); }
        }
        // edit typing
        AccessibleEditView edit = (AccessibleEditView) a.getAccessibleActivityUtil().createAccView(null, AccessibleEditView.class.getName(), a, null);
        parent.addView(edit, 1);
        edit.requestFocus();
        View screen = a.getWindow().getDecorView();
        for (int code : new int[]{KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_SPACE}) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            Host.settle();
        }
        System.out.println("EDIT '" + edit.getText() + "' SPOKEN " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        CheckBox cb = (CheckBox) a.getAccessibleActivityUtil().createAccView(null, "CheckBox", a, null);
        cb.setText("Wifi");
        parent.addView(cb, 1);
        cb.requestFocus();
        cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        cb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Host.settle();
        System.out.println("CB " + cb.isChecked() + " SPOKEN " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }
}
