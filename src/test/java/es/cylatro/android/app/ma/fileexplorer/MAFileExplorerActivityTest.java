/*
 * Checks that starting the file explorer opens the notes list on the whole storage instead of a
 * list of its own, and that a non-text file picked there is handed to a viewer. The explorer is
 * started through the host and its next started intent is captured. That same intent, extras
 * included, is used to build MAFilesActivity, so the list runs exactly as the explorer asked. The
 * test then registers a MIME type and a matching viewer activity, clicks the image row, and checks
 * the view intent the files activity starts.
 */
package es.cylatro.android.app.ma.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import es.cylatro.android.app.ma.files.MAFilesActivity;
import es.cylatro.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAFileExplorerActivityTest {

    @Test
    public void opensTheNotesListOnTheWholeStorageAndViewsOtherFiles() throws Exception {
        // Granted before any activity is started, so the storage permission is already in place
        // when the activities run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // like a device, the host refuses to start an activity nothing resolves
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Robolectric's storage root. The folder and two files made here are exactly what the list
        // must show.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        new File(root, "pic.png").createNewFile();
        new File(root, "doc.txt").createNewFile();
        MAFileExplorerActivity explorer = Host.<MAFileExplorerActivity>start("fileexplorer").get();
        Intent started = shadowOf(explorer).getNextStartedActivity();
        assertEquals(MAFilesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("es.cylatro.android.app.ma", started.getComponent().getPackageName());
        // The explorer asks for every file, not only notes, which is why pic.png is listed below.
        assertEquals("no", started.getStringExtra("onlyNotes"));
        // The explorer only forwards, so it has finished by the time its intent is read.
        assertTrue(explorer.isFinishing());

        MAFilesActivity files = Robolectric.buildActivity(MAFilesActivity.class, started).setup().get();
        Host.settle();
        ListView list = files.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        // The up entry is always row 0, folders come before files, and files are in name order, so
        // pic.png ends up at position 3.
        assertEquals(Arrays.asList("Up one folder", "Music", "doc.txt", "pic.png"), rows);

        // the host's MIME table and an image viewer
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Uri uri = Uri.parse("content://es.cylatro.android.app.ma.provider/external/pic.png");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.android.gallery";
        viewer.activityInfo.name = "ViewActivity";
        // With checkActivities on, the view intent starts only if something resolves it. The
        // registered intent carries the same URI and type the files activity is expected to build.
        shadowOf(files.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png"), viewer);
        // Position 3 is pic.png, following the row order asserted above.
        list.performItemClick(null, 3, 3);
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("image/png", view.getType());
        // Without this flag the viewer, which sits in another package, could not read the content
        // URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
