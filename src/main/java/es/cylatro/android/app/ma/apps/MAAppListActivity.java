/*
 * Shows the device's launchable apps in an accessible list and lets the user open or uninstall
 * them. ActivityBuildUI binds an adapter to mApplications and starts a low-priority thread that
 * runs loadApplications. That method queries the package manager, sorts the results into two
 * TreeSets and posts an ItemAdder that fills mApplications and refreshes the list on the UI
 * thread. The volatile cancelBuildList flag is set by ActivityDestroy before it joins the thread,
 * and is checked at each stage so loading stops early. Typing a letter jumps to the first matching
 * title, a click launches the app, and the quick menu offers uninstalling the long-pressed entry.
 */
package es.cylatro.android.app.ma.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class MAAppListActivity extends AccessibleListActivity {

    /**
     * Backing list shared with the adapter. It is appended to only by ItemAdder, which runs on the
     * UI thread; the background thread builds its own sets and never touches this list.
     */
    private ArrayList<MAApplicationInfo> mApplications = new ArrayList<MAApplicationInfo>();
    private ApplicationsAdapter listAdapter = null;
    private Thread backgroundThread = null;
    /**
     * Volatile so that the loader thread and the posted ItemAdder see the cancel written on the UI
     * thread by ActivityDestroy.
     */
    private volatile boolean cancelBuildList = false;

    /**
     * Position copied from mItemLongPressed when the quick menu opens, and read when the uninstall
     * option is chosen; -1 means no entry is pending.
     */
    private int mItemSelectedForQM = -1;

    /**
     * Quick menu options
     */
    private static final int COMMAND_UNINSTALLAPP = 1;

    @Override
    protected void ActivityPreInitialize() {

        // Set custom initialization icon
        setInitializationIcon(R.drawable.apps_icon);
    }

    @Override
    protected void ActivityDestroy() {

        // End background thread if is running
        if (backgroundThread != null) {
            try {
                // The flag is set before joining so that the loader loop stops at its next
                // iteration and the join returns quickly, not after every app has been processed.
                cancelBuildList = true;
                // Blocks until loadApplications returns; an interruption is swallowed by the catch
                // below.
                backgroundThread.join();
            } catch (Exception e) {
                // Really, no problemo
            }
        }
    }

    @Override
    protected void ActivityBuildUI() {

        setAccessibleContentView(R.layout.apps_applist);

        // Allow text input.
        getAccessibilityInputManager().setTextInputAllowed(true);

        /*
         * Initialize ArrayAdapter
         */
        listAdapter = new ApplicationsAdapter(this, mApplications);
        // Bind to our new adapter.
        setListAdapter(listAdapter);

        // Load applications data in background thread
        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadApplications(true);
                } catch (Exception e) {
                    // No problemo nothing is done.
                }
            }
        });
        // Save CPU. Priority to minimum.
        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        // The thread starts only after listAdapter is assigned, because ItemAdder calls
        // notifyDataSetChanged on it.
        backgroundThread.start();

        // Wait 1.4 seconds until showing please wait message, maybe it all done in 1.4 seconds
        Handler mHandler = new Handler();
        // After 1400 ms the please-wait announcement is spoken only if nothing has been added yet.
        // It is also spoken if loading finished but found no apps, since the list is then still
        // empty.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mApplications == null || mApplications.isEmpty()) {
                    getSpeechClient().speakAnnounce(10000,
                            getString(R.string.access_init_please_wait));
                }
            }
        }, 1400);

        // Allow jump to applications that start with provided letters
        getListView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only. The listener always returns false, so the list still
                // handles the key for normal navigation.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Get unicode char
                    int index = 0;
                    int max = 0;
                    // Keys that produce no character give 0, which matches no ordinary title.
                    int currentChar = event.getUnicodeChar();

                    String entryStr = "";
                    MAApplicationInfo app = null;

                    // Check if we have in list some matching initial of an app name
                    max = mApplications.size();
                    // Linear scan in display order, compared case-insensitively, and the first
                    // match wins. For example, with Calculator before Camera, typing 'C'
                    // lowercases to 'c' and selects Calculator.
                    for (index = 0; index < max; index++) {
                        app = mApplications.get(index);
                        entryStr = app.title.toString();
                        entryStr = entryStr.toLowerCase();

                        // Check matching first character
                        if (entryStr.length() > 0 && entryStr.charAt(0) == Character.toLowerCase(currentChar)) {
                            // Set index to be shown
                            getListView().setSelection(index);

                            // Speak
                            SpeechClient speech = getSpeechClient();
                            // Any speech in progress is stopped before the new selection is
                            // spoken, so the two don't overlap.
                            if (speech != null) {
                                // Speak selected item
                                speech.stop(20);
                                ((AccessibleListView) getListView()).speakSelectedItem(20);
                            }

                            break;
                        }
                    }

                }

                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);

        try {
            // Launch application at position, obtain activity info and starts
            // the activity
            MAApplicationInfo app = (MAApplicationInfo) parent.getItemAtPosition(position);
            if (app != null) {

                // Warn about exiting, to perform action
                getAccessibleActivityUtil().warnExitOutside(new AppLauncher(app.intent));
            }

        } catch (Exception e) {
            // No problemo
        }
    }

    /**
     * Load the application list
     */
    private void loadApplications(boolean isLaunching) {

        // Returns before the package query if the activity was destroyed before the thread got to
        // run.
        if (cancelBuildList)
            return;

        PackageManager manager = getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Only activities that answer MAIN with the LAUNCHER category are listed, which is the set
        // of entries an app launcher shows.
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

        if (apps != null) {


            /**
             * Application comparator: Compare by app name
             */
            final class AppComparator implements Comparator<MAApplicationInfo> {

                PackageManager pm = null;

                /**
                 * TreeSet treats compare() == 0 as a duplicate, so apps whose titles match
                 * ignoring case are ordered by component name. A failed comparison also returns 0 and
                 * drops the entry.
                 */
                public int compare(MAApplicationInfo a, MAApplicationInfo b) {
                    try {
                        // For example, "camera" and "Clock" differ at the second letter, and 'a'
                        // comes before 'l', so Camera sorts first.
                        int r = a.title.toString().compareToIgnoreCase(b.title.toString());
                        if (r == 0)
                            r = a.intent.getComponent().compareTo(b.intent.getComponent());
                        return r;
                    } catch (Exception e) {
                        return 0;
                    }
                }
            }

            Collection<MAApplicationInfo> result = null;
            Collection<MAApplicationInfo> resultTop = null;
            AppComparator comparator = new AppComparator();
            // Both sets share one comparator. The top set is iterated first in ItemAdder, so its
            // entries precede all others in the list.
            resultTop = new TreeSet<MAApplicationInfo>(comparator);
            result = new TreeSet<MAApplicationInfo>(comparator);
            MAApplicationInfo application = null;

            // The cancel flag is rechecked on each iteration so that a destroy stops the loop
            // partway.
            for (int i = 0; i < apps.size() && cancelBuildList == false; i++) {
                ResolveInfo info = apps.get(i);
                // Entries whose filter declares the plugin action are skipped. An entry with no
                // filter is kept.
                if (info.filter != null && info.filter.matchAction("es.cylatro.android.intent.action.PICK_PLUGIN"))
                    continue;
                application = new MAApplicationInfo();
                application.title = info.loadLabel(manager);

                // NEW_TASK with RESET_TASK_IF_NEEDED makes the launch start the app in its own
                // task, or bring an existing task forward, instead of stacking it on this
                // activity.
                application.setActivity(
                        new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                try {
                    // When the icon fails to load, icon stays null and getView later sets a null
                    // drawable for that row.
                    application.icon = info.activityInfo.loadIcon(manager);
                }
                catch(OutOfMemoryError e )
                {
                    // Icon is left unset if it can't be loaded
                }

                // Add on top if must
                if (MAAppCustomSort.shouldBeOnTop(info.activityInfo.applicationInfo.packageName))
                    resultTop.add(application);
                else
                    result.add(application);
            }

            // Runs on the UI thread. If cancel is seen partway through, it returns without calling
            // notifyDataSetChanged, leaving any partial additions unannounced to the adapter.
            final class ItemAdder implements Runnable {

                private Collection<MAApplicationInfo> itemTopCollection = null;
                private Collection<MAApplicationInfo> itemCollection = null;

                public ItemAdder(Collection<MAApplicationInfo> listTop, Collection<MAApplicationInfo> list) {
                    itemTopCollection = listTop;
                    itemCollection = list;
                }

                @Override
                public void run() {
                    // First at top
                    for (MAApplicationInfo appInfo : itemTopCollection) {
                        if (cancelBuildList)
                            return;
                        mApplications.add(appInfo);
                    }
                    // Then others
                    for (MAApplicationInfo appInfo2 : itemCollection) {
                        if (cancelBuildList)
                            return;
                        mApplications.add(appInfo2);
                    }

                    // Notifies once after all additions rather than once per item.
                    listAdapter.notifyDataSetChanged();
                }
            }
            // Add results
            runOnUiThread(new ItemAdder(resultTop, result));
        }
    }

    /* **** Quick Menu ****************************************************************************/

    @Override
    protected void ActivityQuickMenuOptionSelected(int id) {

        if (id == COMMAND_UNINSTALLAPP) {

            try {

                // Get info
                MAApplicationInfo appInfo = (MAApplicationInfo) getListView()
                        .getItemAtPosition(mItemSelectedForQM);

                // No longer needed
                mItemSelectedForQM = -1;

                if (appInfo != null) {
                    // Deletion of an application is done via system intent
                    Uri packageUri = Uri.parse("package:"
                            + appInfo.intent.getComponent().getPackageName());
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);

                    // Fire the intent
                    getAccessibleActivityUtil().warnExitOutside(new AppLauncher(uninstallIntent));

                    // Finish activity
                    finish();
                }

            } catch (Exception e) {
                // No problemo
            }
        }
    }

    @Override
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu) {

        // The long-pressed position is moved into mItemSelectedForQM and cleared. A later menu
        // opened without a new long press therefore lacks the uninstall option.
        if (mItemLongPressed != -1) {
            // Add option delete
            menu.addOption(COMMAND_UNINSTALLAPP, getString(R.string.apps_uninstall));
            mItemSelectedForQM = mItemLongPressed;

            // We use it
            mItemLongPressed = -1;

        }

        return true;
    }

    /* **** Classes *******************************************************************************/

    final class AppLauncher implements Runnable {

        private Intent appIntent = null;

        AppLauncher(Intent intent) {
            appIntent = intent;
        }

        @Override
        public void run() {
            try {
                // Starts the stored intent from this activity. Failures, such as no activity
                // matching the intent, are ignored.
                MAAppListActivity.this.startActivity(appIntent);
            } catch (Exception ee) {
                // No problemo
            }
        }
    }

    /**
     * Adapter that obtains each list view entry data from loaded applications data
     */
    private class ApplicationsAdapter extends ArrayAdapter<MAApplicationInfo> {
        public ApplicationsAdapter(Context context, ArrayList<MAApplicationInfo> apps) {
            // The resource id 0 is never used, because getView inflates its own row layout.
            super(context, 0, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads mApplications directly, which is the same list passed to the superclass.
            MAApplicationInfo info = mApplications.get(position);

            // Reuse a view if one already exists
            if (convertView == null) {
                // Inflated with attachToRoot false because the list itself attaches the returned
                // row.
                convertView = getLayoutInflater().inflate(R.layout.apps_appentry, parent, false);
            }

            // Set the icon and the name of the application
            if (info != null) {
                Drawable icon = info.icon;
                // The icon is set only for entries not marked filtered; the title is always set.
                if (!info.filtered) {
                    ((ImageView) convertView.findViewById(R.id.apps_applist_icon))
                            .setImageDrawable(icon);
                }
                ((TextView) convertView.findViewById(R.id.apps_applist_name)).setText(info.title);
            }

            return convertView;
        }
    }
}
