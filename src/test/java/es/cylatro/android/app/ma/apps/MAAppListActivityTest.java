/*
 * Robolectric tests for the launcher list. Each test starts the app list through Host, reads the
 * MAApplicationInfo items behind its ListView, and checks the alphabetical order, jumping by a
 * typed letter, launching on click and the uninstall option of the long-click quick menu. The
 * @Before method sets activity and list, which every test reads. A test that changes the installed
 * launchers must start the activity again and look the list up anew.
 */
package es.cylatro.android.app.ma.apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAAppListActivityTest {

    private MAAppListActivity activity;
    private ListView list;

    /**
     * Runs before each test, so every test sees a newly started list holding the launchers the
     * package manager reports at that moment.
     */
    @Before
    public void start() throws Exception {
        activity = Host.<MAAppListActivity>start("apps").get();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Reads the title of the entry at a position. The cast holds because the list's items are
     * MAApplicationInfo, and toString turns a CharSequence label into text.
     */
    private String title(int position) {
        return ((MAApplicationInfo) list.getItemAtPosition(position)).title.toString();
    }

    @Test
    public void listsTheLaunchersByName() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(title(i));
        }
        // Ten names in ascending order, which later tests rely on: position 2 is Clock and
        // position 4 is Email.
        assertEquals(Arrays.asList("Applications", "Calendar", "Clock", "Contacts", "Email",
                "File explorer", "Location", "Music player", "Notes", "Web browser"), titles);
    }

    @Test
    public void aTypedLetterJumpsToTheFirstNameWithIt() {
        // A key-up event by itself is enough to move the selection to the first entry that starts
        // with that letter.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_M));
        assertEquals("Music player", title(list.getSelectedItemPosition()));
    }

    @Test
    public void aTypedLetterStillJumpsWhenALauncherHasNoLabel() throws Exception {
        // Builds a launcher whose label is empty and registers it for the MAIN/LAUNCHER intent, so
        // the list gets one entry with no letter to match.
        ResolveInfo blank = new ResolveInfo();
        blank.nonLocalizedLabel = "";
        blank.activityInfo = new ActivityInfo();
        blank.activityInfo.name = "com.example.blank.Main";
        blank.activityInfo.applicationInfo = new ApplicationInfo();
        blank.activityInfo.packageName = blank.activityInfo.applicationInfo.packageName = "com.example.blank";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), blank);
        // The activity from start() was built before the blank launcher existed, so it is started
        // again and its list looked up anew.
        activity = Host.<MAAppListActivity>start("apps").get();
        list = activity.findViewById(android.R.id.list);
        // The unlabelled entry sorts ahead of every name, so the jump to M must pass over it.
        assertEquals("", title(0));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_M));
        assertEquals("Music player", title(list.getSelectedItemPosition()));
    }

    @Test
    public void aClickLaunchesThatActivity() {
        // Position 2 is Clock in the sorted list, so the started intent must name the clock
        // activity.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("es.cylatro.android.app.ma.clock.MAClockActivity", started.getComponent().getClassName());
    }

    @Test
    public void quickMenuUninstallSendsDelete() throws Exception {
        // The delete intent for the suite's own package is handed to Host before the menu runs,
        // and the last checks expect exactly this action and data.
        Host.hostHandles(new Intent(Intent.ACTION_DELETE, Uri.parse("package:es.cylatro.android.app.ma")));
        // Long-clicking position 4 (Email) opens the quick menu for that entry. settle lets the
        // dialog appear before it is read.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
        Host.settle();
        AccessibleOptionsMenu menu = (AccessibleOptionsMenu) Host.dialog();
        ListView options = menu.getListView();
        // Keeps the index of the option whose text matches the uninstall string; it stays -1 when
        // none does.
        int position = -1;
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).toString().equals(activity.getString(R.string.apps_uninstall))) {
                position = i;
            }
        }
        options.performItemClick(null, position, position);
        Host.settle();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:es.cylatro.android.app.ma", delete.getDataString());
    }
}
