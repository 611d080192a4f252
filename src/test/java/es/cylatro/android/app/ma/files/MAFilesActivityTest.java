/*
 * Tests MAFilesActivity on a Notes folder: how it lists entries, the filter box, moving into and
 * out of folders, back and up at the storage root, the warning when storage is missing, and the
 * long-press menu that creates, renames and deletes. Each test starts from the same tree built in
 * start(). rows() and header() read the visible state, quickMenu() drives a long press through to
 * a menu choice, and answer() confirms the dialog that follows. answer() and find() are static and
 * package-visible, so the compose tests reuse them for their own dialogs.
 */
package es.cylatro.android.app.ma.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAFilesActivityTest {

    private File notes;
    private MAFilesActivity activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity opens on this folder, as the first header assertion shows.
        notes = new File(Environment.getExternalStorageDirectory(), "Notes");
        new File(notes, "sub").mkdirs();
        // Mixed case checks the sort order (A.txt before b.txt). The png and the dot file must not
        // appear in the list, and sub/in.txt gives the folder something to show once it is opened.
        for (String name : new String[] {"b.txt", "A.txt", "pic.png", ".hidden.txt", "sub/in.txt"}) {
            new File(notes, name).createNewFile();
        }
        activity = Host.<MAFilesActivity>start("files").get();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Item text in adapter order. Position 0 is always the "Up one folder" entry.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.files_txtHeader)).getText().toString();
    }

    /** Picks a quick menu option of the row at position, as a long press does. */
    private void quickMenu(int position, int option) throws Exception {
        // Calls the listener directly with a null view. Position and id are passed as the same
        // number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Host.settle();
        // A long press opens an AccessibleOptionsMenu. The option is picked by its localized
        // label, so it is found whatever its position.
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        Host.choose(options, activity.getString(option));
    }

    /** Answers the dialog up with OK, after typing the text if it is a prompt. */
    static void answer(String text) throws Exception {
        // A null text only confirms. Otherwise the prompt's EditText is filled before OK is
        // pressed.
        AlertDialog dialog = (AlertDialog) Host.dialog();
        if (text != null) {
            find(EditText.class, dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /**
     * Depth-first, checking the view itself before its children in order. Returns the first match,
     * or null if the tree holds no view of that type.
     */
    static <T extends View> T find(Class<T> type, View view) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsFoldersAndNotesFiltersOpensAndGoesBack() throws Exception {
        // Only .txt files and folders are listed, so pic.png and .hidden.txt are absent.
        assertEquals(Arrays.asList("Up one folder", "sub", "A.txt", "b.txt"), rows());
        assertEquals("Path: " + notes, header());

        // Typing "b" keeps only b.txt and hides the up entry as well. The filter is cleared again
        // so the position clicks below see the full list.
        activity.filterText.setText("b");
        Host.settle();
        assertEquals(Arrays.asList("b.txt"), rows());
        activity.filterText.setText("");
        Host.settle();

        // Position 1 is sub. Opening it shows only its note and adds "/sub" to the header.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Up one folder", "in.txt"), rows());
        assertEquals("Path: " + notes + "/sub", header());
        // Back moves to the parent folder rather than leaving the activity.
        activity.onBackPressed();
        assertEquals("Path: " + notes, header());
    }

    @Test
    public void backAtTheStorageRootLeaves() throws Exception {
        // The first back climbs from Notes to the storage root. Only a second back, made at the
        // root, finishes the activity.
        activity.onBackPressed();
        assertEquals("Path: " + Environment.getExternalStorageDirectory(), header());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upFromTheStorageRootAsksFirst() throws Exception {
        activity.onBackPressed();
        // Going up from the storage root needs a confirmation, so the header stays on the root
        // until answer(null) accepts.
        list.performItemClick(null, 0, 0);
        assertEquals("Path: " + Environment.getExternalStorageDirectory(), header());
        answer(null);
        assertEquals("Path: " + Environment.getExternalStorageDirectory().getParent(), header());
    }

    @Test
    public void withoutStorageItWarnsAndLeaves() throws Exception {
        // Set before a second activity is built from the launcher intent, so this activity sees no
        // storage while the one from start() is left as it was.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MAFilesActivity other = Robolectric.buildActivity(MAFilesActivity.class, Host.launcherIntent("files")).setup().get();
        Host.settle();
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(other.getString(R.string.files_nosdcardWarnMsg)));
        answer(null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void quickMenuCreatesRenamesAndDeletes() throws Exception {
        // The folder is created in the current folder, Notes, not inside the long-pressed sub. It
        // is listed after sub in name order.
        quickMenu(1, R.string.files_command_create_dir);
        answer("Work");
        assertTrue(new File(notes, "Work").isDirectory());
        assertEquals(Arrays.asList("Up one folder", "sub", "Work", "A.txt", "b.txt"), rows());

        // Adding Work shifted A.txt to position 3. Renamed to c.txt, it now sorts after b.txt.
        quickMenu(3, R.string.files_command_rename_file);
        answer("c.txt");
        assertEquals(Arrays.asList("Up one folder", "sub", "Work", "b.txt", "c.txt"), rows());

        // Deletion waits for confirmation, so sub still exists until the dialog is answered. It is
        // then removed even though it holds in.txt.
        quickMenu(1, R.string.files_command_delete_dir);
        assertTrue(new File(notes, "sub").exists());
        answer(null);
        assertFalse(new File(notes, "sub").exists());
        assertEquals(Arrays.asList("Up one folder", "Work", "b.txt", "c.txt"), rows());
    }
}
