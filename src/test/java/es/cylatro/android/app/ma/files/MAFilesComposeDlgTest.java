/*
 * Tests MAFilesComposeDlg, the note editor that the notes list starts. Covered: a new note is
 * named when it is saved, autosave writes a separate file that is removed when changes are
 * discarded, a long note is written back whole, and a failed save still asks before leaving. Each
 * test first makes the list start the composer, by the new-file button or a row click. open() then
 * builds the composer from that started intent and waits until Save becomes enabled. The row
 * positions rely on the list order up entry, a.txt, long.txt.
 */
package es.cylatro.android.app.ma.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import es.cylatro.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MAFilesComposeDlgTest {

    private File notes;
    private MAFilesActivity files;
    private MAFilesComposeDlg compose;
    private EditText box;
    /**
     * Grows in start() to a known text that later has to survive a save unchanged.
     */
    private String longNote = "first";

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        notes = new File(Environment.getExternalStorageDirectory(), "Notes");
        notes.mkdirs();
        // more than the 10,000 characters shown before the rest is read
        for (int i = 0; i < 12; i++) {
            // Each pass adds a newline, the counter and 999 x's: 1,001 characters for 0–9 and
            // 1,002 for 10–11. With "first" that totals 12,019 characters.
            longNote += "\n" + i + "x".repeat(999);
        }
        write("a.txt", "hello");
        write("long.txt", longNote);
        files = Host.<MAFilesActivity>start("files").get();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(notes, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(notes, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the composer the notes list asked for, and waits until the note is loaded. */
    private Button open() throws Exception {
        // Uses the intent the list recorded, so this only works after a click that starts the
        // composer.
        compose = Robolectric.buildActivity(MAFilesComposeDlg.class,
                shadowOf(files).getNextStartedActivity()).setup().get();
        box = compose.findViewById(R.id.files_message);
        Button save = compose.findViewById(R.id.files_SaveBtn);
        // An enabled Save button is the sign the note has loaded. The loop gives up after 100
        // settles and returns the button in either state.
        for (int i = 0; i < 100 && !save.isEnabled(); i++) {
            Host.settle();
        }
        return save;
    }

    @Test
    public void aNewNoteAsksItsNameAndGetsTxt() throws Exception {
        files.findViewById(R.id.files_new_file_btn).performClick();
        Button save = open();
        box.setText("milk");
        save.performClick();
        Host.settle();
        // Saving a new note prompts for a name. "shopping" becomes shopping.txt.
        MAFilesActivityTest.answer("shopping");
        assertEquals("milk", read("shopping.txt"));
    }

    @Test
    public void anEditedNoteIsAutosavedAndItsChangesDiscardedOnConfirmation() throws Exception {
        ((ListView) files.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        open();
        assertEquals("hello", box.getText().toString());
        box.append(" world");
        // what the autosave timer runs on the UI thread every files_autoSavePeriod ms
        Field tick = MAFilesComposeDlg.class.getDeclaredField("autoSaveTick");
        tick.setAccessible(true);
        ((Runnable) tick.get(compose)).run();
        // The autosave goes to its own file and leaves the original note untouched.
        assertEquals("hello world", read("Autosave1.txt"));
        assertEquals("hello", read("a.txt"));

        // Unsaved changes make back ask first. Confirming discards them: the autosave file goes
        // and a.txt keeps its old text.
        compose.onBackPressed();
        assertFalse(compose.isFinishing());
        MAFilesActivityTest.answer(null);
        assertTrue(compose.isFinishing());
        assertFalse(new File(notes, "Autosave1.txt").exists());
        assertEquals("hello", read("a.txt"));
    }

    @Test
    public void aLongNoteIsSavedWithEveryLine() throws Exception {
        ((ListView) files.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        // Saved without edits. The file must still equal all 12,019 characters, including the part
        // past the first 10,000.
        open().performClick();
        Host.settle();
        assertEquals(longNote, read("long.txt"));
    }

    @Test
    public void aSaveThatCannotWriteStillAsksBeforeLeaving() throws Exception {
        ((ListView) files.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        Button save = open();
        box.append(" world");
        Field tick = MAFilesComposeDlg.class.getDeclaredField("autoSaveTick");
        tick.setAccessible(true);
        ((Runnable) tick.get(compose)).run();
        // Storage is unmounted after the autosave, so the explicit save cannot write. Leaving must
        // then still raise the discard question instead of finishing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        save.performClick();
        Host.settle();
        compose.onBackPressed();
        assertFalse(compose.isFinishing());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains(compose.getString(R.string.files_DiscardChanges)));
    }
}
