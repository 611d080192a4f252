package es.cylatro.android.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The host side of a run under Robolectric: registers the stand-ins for what the host device
 * would have, and starts an app of the suite as the launcher would.
 */
public final class Host {

    private Host() {
    }

    /** Registers the host stand-ins; the start command and every test call it first. */
    public static void prepare() {
        // each app's host stand-ins are registered here, one line each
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

    /** Runs what is due on the main looper, and background threads a moment. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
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

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
