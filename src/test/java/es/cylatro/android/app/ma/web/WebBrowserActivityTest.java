/*
 * Robolectric tests of the suite's web browser screen and its downloads, against a local
 * HttpServer on a loopback port the system picks. Each /doc.txt request returns a counted body, so
 * two downloads of the same file differ in content. /big.bin declares 400 KiB but sends half and
 * blocks on a latch, which leaves a download running long enough to cancel it. The setup clears
 * the DownloadManager singleton by reflection and starts the "web" app through Host. Helpers then
 * drive the quick menu, the address dialog, the engine's download listener and the
 * WebDownloadService. That service runs by hand through one controller per test, and tests check
 * loaded URLs, list rows, notifications and the files saved.
 */
package es.cylatro.android.app.ma.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {

    private HttpServer server;
    private String site;
    /**
     * Shared by all requests in one test; the first /doc.txt answer is "file 1", the second "file
     * 2".
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * One count: released by the cancel test once it has canceled, and by stop() so a handler
     * still waiting does not hold the server.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private WebBrowserActivity activity;
    private WebView web;
    private ServiceController<WebDownloadService> service;

    @Before
    public void start() throws Exception {
        // the page server: /doc.txt answers "file 1", "file 2"…; /big.bin sends half and waits
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/doc.txt", x -> {
            // incrementAndGet runs before the body is built, so numbering starts at 1.
            byte[] body = ("file " + served.incrementAndGet()).getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.createContext("/big.bin", x -> {
            // The full length, 400 × 1024 = 409600 bytes, is announced up front, so the client
            // sees the transfer unfinished after the first half.
            x.sendResponseHeaders(200, 400 * 1024);
            OutputStream out = x.getResponseBody();
            // The first 204800 bytes, flushed so the client receives them before the handler
            // blocks.
            out.write(new byte[200 * 1024]);
            out.flush();
            try {
                // Waits at most 20 seconds; on timeout await returns false and the handler still
                // sends the rest.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(new byte[200 * 1024]);
            x.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port; the address is built from the port
        // actually bound.
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // as on a device, the public Download folder lies in the external storage the
        // FileProvider serves; the download manager is a process singleton: a fresh one a run
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The field is static, so it is read and set with a null target; the next
        // getDownloadManager call then builds a new instance.
        java.lang.reflect.Field single = DownloadManager.class.getDeclaredField("downloadManager");
        single.setAccessible(true);
        single.set(null, null);
        activity = Host.<WebBrowserActivity>start("web").get();
        web = activity.findViewById(R.id.web_webview);
    }

    @After
    public void stop() {
        // Counted down before the server stops, so a /big.bin handler blocked in await can finish.
        release.countDown();
        // Zero means the server stops without waiting for open exchanges.
        server.stop(0);
    }

    private String loaded() {
        // The URL most recently passed to the web view by the screen.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Opens the quick menu of the screen and picks the options named, one screen after another. */
    private static void choose(Activity screen, String... options) throws Exception {
        // Stands for a tap on the toolbar's quick-menu button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.ma_quickmenu_button));
        Host.settle();
        // The list is taken once; every later option is searched for in the same list view, whose
        // rows change as each menu opens.
        ListView list = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        for (String option : options) {
            int i = 0;
            while (!list.getItemAtPosition(i).toString().equals(option)) {
                i++;
            }
            list.performItemClick(null, i, i);
            Host.settle();
        }
    }

    /** The engine reports the page loaded; the web view takes it a second later. */
    private void pageFinished(String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Advances the looper clock by a second, running tasks posted with that delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private WebAddressDialog addressBar() throws Exception {
        choose(activity, "Address bar");
        // The address bar is a dialog fragment found by its tag.
        return (WebAddressDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_web_address");
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Each settle sleeps 5 × 20 ms, so 300 rounds wait about 30 seconds at most before the
        // final check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Host.settle();
        }
        Host.settle();
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /** The engine hands a file link over to the download listener; the user confirms. */
    private Intent confirmDownload(String path, String type) throws Exception {
        // Arguments are URL, user agent, content disposition (none), MIME type and content length
        // 0.
        shadowOf(web).getDownloadListener().onDownloadStart(site + path, "ua", null, type, 0);
        Host.settle();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // A confirmed download starts the download service; its start intent is returned for
        // run().
        return downloadStart(activity);
    }

    /** The download service's start among the services the screen started. */
    private static Intent downloadStart(Activity screen) {
        // Each call takes the next intent from the screen's queue of started services, skipping
        // those for other services.
        Intent intent = shadowOf(screen).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(WebDownloadService.class.getName())) {
            intent = shadowOf(screen).getNextStartedService();
        }
        return intent;
    }

    /** Runs the download service for a start as the host would, and waits for the file saved. */
    private void download(Intent start, String savedAs) throws Exception {
        run(start);
        DownloadManager dm = DownloadManager.getDownloadManager();
        // Done only when the file exists and no download is still active, so the file is complete.
        waitFor(() -> new File(dm.getDownloadPath(), savedAs).exists() && dm.getActiveDownloads() == 0);
    }

    private void run(Intent start) {
        // The controller is created once per test, so later starts go to the same service
        // instance, as they would on a device.
        if (service == null) {
            service = Robolectric.buildService(WebDownloadService.class, start).create();
        }
        // Start flags 0 and start id 1 for every start.
        service.withIntent(start).startCommand(0, 1);
    }

    private WebDownloadManagerActivity manager() throws Exception {
        choose(activity, "Manage downloads");
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The manager screen is built from the intent the browser started.
        return Robolectric.buildActivity(WebDownloadManagerActivity.class, open).setup().get();
    }

    @Test
    public void startOpensTheHomePage() {
        // With no address saved or passed, the screen opens its home page.
        assertEquals("http://www.example.org", loaded());
    }

    @Test
    public void viewDataComesBeforeTheUrlExtraWhichComesBeforeTheLastAddress() throws Exception {
        activity.getSharedPreferences().edit().putString("access_webbrowserprefs_lastaddress", site + "/last").commit();
        // A fresh start, with nothing passed in, falls back to the saved last address.
        assertEquals(site + "/last", shadowOf(Host.<WebBrowserActivity>start("web").get().<WebView>findViewById(R.id.web_webview)).getLastLoadedUrl());
        // The intent carries both a data URI and a "url" extra, to show which one wins.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/data")).putExtra("url", "127.0.0.1/extra");
        // Checks the manifest routes a VIEW intent for this URI to the browser.
        assertEquals(WebBrowserActivity.class.getName(), view.resolveActivity(activity.getPackageManager()).getClassName());
        Activity viewer = Robolectric.buildActivity(WebBrowserActivity.class, view).setup().get();
        waitFor(() -> viewer.findViewById(R.id.web_webview) != null);
        assertEquals(site + "/data", shadowOf((WebView) viewer.findViewById(R.id.web_webview)).getLastLoadedUrl());
        view.setAction(null);
        Activity extra = Robolectric.buildActivity(WebBrowserActivity.class, view).setup().get();
        waitFor(() -> extra.findViewById(R.id.web_webview) != null);
        assertEquals("http://127.0.0.1/extra", shadowOf((WebView) extra.findViewById(R.id.web_webview)).getLastLoadedUrl());
    }

    @Test
    public void addressBarOpensTheTypedAddress() throws Exception {
        WebAddressDialog bar = addressBar();
        AccessibleEditView field = bar.getView().findViewById(R.id.web_address_field);
        assertEquals("www.", field.getText().toString());
        field.setText("127.0.0.1/typed");
        // The GO action opens the address, adding the scheme, and closes the dialog.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        Host.settle();
        assertEquals("http://127.0.0.1/typed", loaded());
        assertFalse(bar.isAdded());
    }

    @Test
    public void favoritesAreAddedOpenedAndCleared() throws Exception {
        // The three fixed rows above any saved favorites; the closing bracket is added per check.
        String start = "[Add to favorites, Clear favorites, Example";
        activity.gotoURL(site + "/fav");
        // Row 0 adds the page now loaded to the favorites.
        favorites().performItemClick(null, 0, 0);
        activity.gotoURL(site + "/other");
        ListView list = favorites();
        assertEquals(start + ", " + site + "/fav]", rows(list).toString());
        // Row 3 is the first saved favorite, after the three fixed rows.
        list.performItemClick(null, 3, 3);
        assertEquals(site + "/fav", loaded());
        // Row 1 clears the favorites, which takes a confirmation.
        favorites().performItemClick(null, 1, 1);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        list = favorites();
        assertEquals(start + "]", rows(list).toString());
        // Row 2, the built-in entry, loads the home page, here with a trailing slash.
        list.performItemClick(null, 2, 2);
        assertEquals("http://www.example.org/", loaded());
    }

    private ListView favorites() throws Exception {
        return addressBar().getView().findViewById(R.id.web_favorites_list);
    }

    @Test
    public void browserMenuGoesBackForwardReloadsHomeAndFinds() throws Exception {
        activity.gotoURL(site + "/a");
        // Each load is reported finished before the next, so both pages are in the history that
        // Back and Forward use.
        pageFinished(site + "/a");
        activity.gotoURL(site + "/b");
        pageFinished(site + "/b");
        choose(activity, "Browser menu", "Back");
        assertEquals(site + "/a", loaded());
        choose(activity, "Browser menu", "Forward");
        assertEquals(site + "/b", loaded());
        choose(activity, "Browser menu", "Reload");
        // Reload counts one reload call rather than a new loaded URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        choose(activity, "Browser menu", "Home page");
        assertEquals("http://www.example.org", loaded());
        choose(activity, "Browser menu", "Find in page");
        AlertDialog prompt = (AlertDialog) Host.dialog();
        EditText field = Host.findEdit(prompt.getWindow().getDecorView());
        field.setText("needle");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The search runs as a javascript: URL carrying the term in double quotes.
        assertTrue(loaded(), loaded().startsWith("javascript:") && loaded().contains("\"needle\""));
    }

    @Test
    public void aConfirmedDownloadIsSavedWithAFinishedNotice() throws Exception {
        // The first request to /doc.txt, so the saved body is "file 1".
        download(confirmDownload("/doc.txt", "text/plain"), "doc.txt");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "doc.txt");
        assertEquals("file 1", new String(Files.readAllBytes(saved.toPath())));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
        assertEquals("Download finished", shadowOf(shadowOf(notifications).getNotification(7)).getContentTitle());
    }

    @Test
    public void withSystemDownloadsAPdfGoesTypedToItsViewerAndAPageTypeDownloadsHere() throws Exception {
        // A viewer activity is registered with a filter for http URIs of type application/pdf.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Pdf");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataScheme("http");
        pdf.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // Turns on handing downloads to the system.
        activity.getSharedPreferences().edit().putBoolean("access_webbrowserprefs_systemdownload", true).commit();
        shadowOf(web).getDownloadListener().onDownloadStart(site + "/map.pdf", "ua", null, "application/pdf", 0);
        Host.settle();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // With that setting a PDF is not downloaded; a typed VIEW intent goes to the matching
        // viewer.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals(viewer, view.resolveActivity(activity.getPackageManager()));
        // A text/plain file still goes through the suite's own download service.
        download(confirmDownload("/doc.txt", "text/plain"), "doc.txt");
    }

    @Test
    public void managerListsDownloadsOpensTheFileSavedAndTheFolder() throws Exception {
        download(confirmDownload("/doc.txt", "text/plain"), "doc.txt");
        // The same name again: the second file is saved as "1doc.txt", while the list still shows
        // doc.txt.
        download(confirmDownload("/doc.txt", "text/plain"), "1doc.txt");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, text);
        WebDownloadManagerActivity screen = manager();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals("[Download finished doc.txt 100%, Download finished doc.txt 100%]", rows(list).toString());
        // Row 1 is the second download, so the file the viewer gets holds "file 2", read back
        // through the content resolver.
        list.performItemClick(null, 1, 1);
        Uri opened = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("file 2", new String(readAll(screen, opened)));
        choose(screen, "Open download folder");
        Intent files = shadowOf(screen).getNextStartedActivity();
        assertEquals("es.cylatro.android.app.ma.files.MAFilesActivity", files.getComponent().getClassName());
        // The files app is given the Download folder's path.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), files.getStringExtra("path"));
        choose(screen, "Clear list");
        // Clearing the list empties the manager's list and closes its screen.
        assertEquals(0, DownloadManager.getDownloadManager().getDownloadList().size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void managerCancelsARunningDownloadAndRestartsIt() throws Exception {
        // Started without waiting, as /big.bin blocks after its first half.
        run(confirmDownload("/big.bin", "application/octet-stream"));
        DownloadManager dm = DownloadManager.getDownloadManager();
        // Progress above 0 shows the first half arrived while the server still holds the rest.
        waitFor(() -> dm.getDownloadList().size() == 1 && dm.getDownloadList().get(0).percent > 0);
        WebDownloadManagerActivity screen = manager();
        ListView list = screen.findViewById(android.R.id.list);
        // Clicking a running download cancels it.
        list.performItemClick(null, 0, 0);
        // Lets the server finish the response once the download has been canceled.
        release.countDown();
        waitFor(() -> dm.getActiveDownloads() == 0);
        // A canceled download shows 0%.
        assertEquals("[Download canceled big.bin 0%]", rows(list).toString());
        // Clicking the canceled row restarts it; the manager screen starts the service, so its
        // start intent is taken from that screen.
        list.performItemClick(null, 0, 0);
        download(downloadStart(screen), "big.bin");
        assertEquals("[Download finished big.bin 100%]", rows(list).toString());
        // The restarted file holds the full 409600 bytes.
        assertEquals(400 * 1024, new File(dm.getDownloadPath(), "big.bin").length());
    }

    private static byte[] readAll(Activity screen, Uri uri) throws Exception {
        return screen.getContentResolver().openInputStream(uri).readAllBytes();
    }

}
