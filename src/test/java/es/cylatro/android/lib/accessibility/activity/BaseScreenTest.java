package es.cylatro.android.lib.accessibility.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    private AccessibleListActivity activity;

    @Before
    public void start() throws Exception {
        activity = Host.<AccessibleListActivity>start("apps").get();
    }

    /** Opens the quick menu from the toolbar button and returns it. */
    private AccessibleOptionsMenu openQuickMenu() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ma_quickmenu_button));
        Host.settle();
        return (AccessibleOptionsMenu) Host.dialog();
    }

    static void choose(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                list.performItemClick(null, i, i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    @Test
    public void quickMenuWalksIntoSupportAndBackAndHandsOnTheChoice() throws Exception {
        AccessibleOptionsMenu menu = openQuickMenu();
        ListView list = menu.getListView();
        choose(list, activity.getString(R.string.access_quickmenu_command_support));
        assertEquals(activity.getString(R.string.access_quickmenu_command_readmanual), list.getItemAtPosition(0));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.access_quickmenu_command_datetime), list.getItemAtPosition(0));
        choose(list, activity.getString(R.string.access_quickmenu_command_support));
        choose(list, activity.getString(R.string.access_quickmenu_command_readmanual));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("es.cylatro.android.app.ma.web.WebBrowserActivity", started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.access_custom_onlinemanualurl), started.getStringExtra("url"));
        assertFalse(menu.isShowing());
    }

    @Test
    public void aboutShowsNameVersionAndEulaAndFollowsTheLicenceStatus() throws Exception {
        choose(openQuickMenu().getListView(), activity.getString(R.string.access_about_quickmenuoption));
        Dialog about = Host.dialog();
        String texts = Host.texts(about.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Accessibility suite") && texts.contains("1.0"));
        String eula = ((EditText) about.findViewById(R.id.access_about_eula)).getText().toString();
        assertTrue(eula.length() > 0);
        activity.sendBroadcast(new Intent("es.cylatro.android.ACTIVATION_CHANGE_ACTION"));
        Host.settle();
        assertTrue(about.isShowing());
    }

    @Test
    public void messageBoxAndPromptAnswerAndClose() throws Exception {
        final String[] answer = new String[1];
        activity.getAccessibleActivityUtil().messageBox(0, "Title", "Body", "Yes", "No",
                (d, w) -> answer[0] = "yes", (d, w) -> answer[0] = "no", true);
        AlertDialog box = (AlertDialog) Host.dialog();
        box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("no", answer[0]);
        assertFalse(box.isShowing());

        activity.getAccessibleActivityUtil().messagePrompt(0, "Name", "Type a name", "OK", "Cancel",
                result -> answer[0] = result, null, true);
        AlertDialog prompt = (AlertDialog) Host.dialog();
        EditText field = findEdit(prompt.getWindow().getDecorView());
        field.setText("Garden");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("Garden", answer[0]);
        assertFalse(prompt.isShowing());
    }

    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
