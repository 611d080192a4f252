package es.cylatro.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.CalendarProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import com.android.providers.telephony.CallLogSmsProvider;

import es.cylatro.android.app.ma.musicplayer.PlayerService;
import es.cylatro.android.app.ma.service.IMANotificationService;
import es.cylatro.android.app.ma.service.MABackgroundService;
import es.cylatro.android.app.ma.service.MANotificationService;
import es.cylatro.android.lib.accessibility.braille.BrailleServer;
import es.cylatro.android.lib.accessibility.braille.IBrailleServer;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.ISpeechServer;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host side of a run under Robolectric: registers the stand-ins for what the host device
 * would have, and starts an app of the suite as the launcher would.
 */
public final class Host {

    private Host() {
    }

    /** Registers the host stand-ins; the start command and every test call it first. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // the launcher's record of the suite's icon, which Robolectric's package manager lacks
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(es.cylatro.android.lib.accessibility.R.drawable.icon));
        // the host's stores: call log and SMS, calendar, contacts (with the account they belong to), media
        Robolectric.setupContentProvider(CallLogSmsProvider.class, "call_log");
        Robolectric.setupContentProvider(CallLogSmsProvider.class, "sms");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@gmail.com", "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // email: the mail servers are on this machine (a test starts them), never the account's (Gmail)
        System.setProperty("email.imap.host", "127.0.0.1");
        System.setProperty("email.smtp.host", "127.0.0.1");
        // the suite's background and notification services, bound by every screen
        bindLocal(MABackgroundService.class);
        bindLocal(MANotificationService.class);
        // braille: the suite's BrailleServer, for the intent its clients bind with (before the SpeechServer, whose
        // client binds it), when the host has a paired Bluetooth device (a display); else its clients find no server.
        // Its engine, the native stand-in, loads in one Robolectric sandbox per JVM
        Intent braille = new Intent(IBrailleServer.class.getName()).setClassName(app, BrailleServer.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(braille, braille.getComponent(),
                BluetoothAdapter.getDefaultAdapter().getBondedDevices().isEmpty()
                        ? null : Robolectric.setupService(BrailleServer.class).onBind(braille));
        // speech: the suite's SpeechServer is bound through its manifest entry; the Vocalizer stand-in fails, so it
        // falls back to the system TTS, whose engine the host reports ready (Robolectric's TextToSpeech never calls onInit)
        SpeechServer speech = Robolectric.setupService(SpeechServer.class);
        ShadowLooper.idleMainLooper();
        IBinder speechBinder = speech.onBind(new Intent(ISpeechServer.class.getName()));
        try {
            ISpeechServer.Stub.asInterface(speechBinder).setVoiceName(SpeechClient.SYSTEM_VOICE);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeechServer.class), speechBinder);
        // the music player's service, which its screen binds
        Intent player = new Intent(app, PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
                Robolectric.setupService(PlayerService.class).onBind(null));
    }

    /** Creates one of the suite's services and hands its binder to the intent its clients bind with. */
    private static void bindLocal(Class<? extends Service> service) {
        Intent intent = new Intent(IMANotificationService.class.getName())
                .setClassName(RuntimeEnvironment.getApplication(), service.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), Robolectric.setupService(service).onBind(intent));
    }

    /** Makes the host answer an intent that one of its own apps (Settings, installer, ...) takes. */
    public static void hostHandles(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.android.host";
        app.activityInfo.name = "com.android.host.HostActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The launcher activity of the app package es.cylatro.android.app.ma.&lt;app&gt;, from the manifest. */
    public static Intent launcherIntent(String app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo info : found) {
            String name = info.activityInfo.name;
            if (name.startsWith("es.cylatro.android.app.ma." + app + ".")) {
                return new Intent(main).setClassName(info.activityInfo.packageName, name);
            }
        }
        throw new IllegalArgumentException("no launcher activity for app " + app);
    }

    /** Starts the app's launcher activity and lets its main looper settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(String app) throws Exception {
        prepare();
        Intent intent = launcherIntent(app);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper half a second on, giving background threads a moment. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** What the speech engine has been given to say, in order. */
    public static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** A key pressed and released on a view, as from a keyboard. */
    public static void press(View view, int key) throws InterruptedException {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        settle();
    }

    /** The texts of the views shown, one a line, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Opens the screen's quick menu from its toolbar button. */
    public static AccessibleOptionsMenu quickMenu(Activity activity) throws InterruptedException {
        activity.onOptionsItemSelected(new RoboMenuItem(es.cylatro.android.lib.accessibility.R.id.ma_quickmenu_button));
        settle();
        return (AccessibleOptionsMenu) dialog();
    }

    /** Clicks the row of a list that shows the text. */
    public static void choose(ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** The first edit field in a view tree, or null. */
    public static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
