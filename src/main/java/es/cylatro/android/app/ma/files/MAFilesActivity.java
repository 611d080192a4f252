/*
 * An accessible list screen that browses folders on external storage, either as a notes app or as
 * a general file explorer, as chosen by the "onlyNotes" launch extra. ActivityPreInitialize asks
 * for storage permissions, picks the starting folder and builds the MAExplorer that holds the
 * current directory. ActivityBuildUI loads the layout and calls setListAdapter, which lists that
 * directory into an MAFilesListAdapter and announces the path by speech. Item clicks and
 * quick-menu commands meet in detectFileToOpen, which enters folders, goes up on "..", opens notes
 * in MAFilesComposeDlg, or hands other files to an outside viewer. Create, rename, delete,
 * navigation and the return from the compose dialog all end in a new setListAdapter call, so the
 * list follows the explorer's state.
 */
package es.cylatro.android.app.ma.files;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The overridden hooks share the explorer, list and filter fields. ActivityBuildUI reads the
 * explorer that ActivityPreInitialize creates, so the pre-initialize step must run first.
 */
public class MAFilesActivity extends AccessibleListActivity {
    /* Reference to the Explorer class */
    MAExplorer explorer = null;
    /**
     * Rebuilt by setListAdapter only when the listing is non-empty. The filter watcher always acts
     * on whichever adapter was built last.
     */
    MAFilesListAdapter adapter = null;
    /* List of values to Show */
    ArrayList<MAFileManager> ls = null;
    /* Reference to the edit view for filter */
    protected AccessibleEditView filterText = null;

    /**
     * Set once in ActivityBuildUI. ActivityQuickMenuShow reads items through it by position.
     */
    AccessibleListView lview = null;

    /* Whether this runs as the Notes application or as the file explorer */
    boolean isNotesApp = true;

    /* Permissions request */
    private static final int PERMISSIONS_REQUEST_INIT = 100;

    /**
     * Used as the title of every dialog this screen shows. It is set in ActivityPreInitialize from
     * the chosen mode.
     */
    String appName = null;

    /* QuickMenu Options for Notes and File Explorer */
    private final static int COMMAND_NEW_FILE = 2;
    private final static int COMMAND_OPEN_FILE = 3;
    private final static int COMMAND_RENAME_FILE = 4;
    private final static int COMMAND_DELETE_FILE = 5;
    private final static int COMMAND_CREATE_DIR = 6;
    private final static int COMMAND_RENAME_DIR = 7;
    private final static int COMMAND_DELETE_DIR = 8;
    /**
     * COMMAND_EXIT is added last by ActivityQuickMenuShowEnd. The other ids are added by
     * ActivityQuickMenuShow, and all of them are matched in ActivityQuickMenuOptionSelected.
     */
    private final static int COMMAND_EXIT = 9;

    /**
     * Holds the list position the quick menu was opened for, with -1
     * (AdapterView.INVALID_POSITION) meaning none. ActivityQuickMenuShow sets it, the option
     * handler reads it, and the handler resets it to -1 when it is done.
     */
    int selectedPosForQM = -1;

    // Filters the list adapter while the user types in the filter field.
    protected TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty text narrows the list through the adapter's filter and forces a
            // refresh.
            if (s.length() > 0) {
                adapter.getFilter().filter(s);
                adapter.setNotifyOnChange(true);
                adapter.notifyDataSetChanged();
            } else {
                // Clearing the field filters with an empty string, which brings the full listing
                // back.
                adapter.getFilter().filter("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing
        }
    };

    @Override
    protected void ActivityPreInitialize() {
        // The permission request is asynchronous and its return value is ignored here, so setup
        // goes on without the grants. onRequestPermissionsResult recreates the activity once the
        // user answers.
        haveFilesPermissionOrAsk(PERMISSIONS_REQUEST_INIT);

        Bundle extras = getIntent().getExtras();
        String initialPath = null;
        if (extras != null) {
            // Check if we have parameter
            String onlyNotesParam = extras.getString("onlyNotes"); // specify if it is a Notes App or MA+
            // Any non-empty "onlyNotes" value selects explorer mode. A missing or empty value
            // keeps notes mode, and with no extras at all the field keeps its default of true.
            if ((onlyNotesParam != null) && (onlyNotesParam.compareTo("") != 0)) {
                isNotesApp = false;
            } else {
                isNotesApp = true;
            }

            try {
                String initialPathParam = extras.getString("path");  // get initial path if present
                // A non-empty path is kept only if it exists on disk. Otherwise initialPath stays
                // null and the mode's default folder is used.
                if ((initialPathParam != null) && !initialPathParam.isEmpty()) {
                    Log.e("Files", "initialPath is " + initialPathParam);
                    // check if it is a existing directory
                    File f = new File(initialPathParam);
                    // if it does not exist, switch to the FIRST CONFIGURED directory
                    if (!f.exists()) {
                        Log.e("Files", "Requested path not existing ");
                    } else {
                        initialPath = initialPathParam;
                    }
                } else {
                    // Reached only for a null or empty extra. The isEmpty check before the
                    // override below ignores an empty string, so either value leaves the default
                    // folder in place.
                    initialPath = initialPathParam;
                }
            } catch (Exception e) {
                Log.e("Files", "Error gettin initialPath");
            }
        }

        String directoryPath;
        if (this.isNotesApp) {
            setInitializationIcon(R.drawable.files_icon);
            // The default folder is the external storage root with a path string resource
            // appended. Notes mode and explorer mode use different resources.
            directoryPath = Environment.getExternalStorageDirectory() + getString(R.string.files_PathText);
        } else {
            setInitializationIcon(R.drawable.files_fileexplorer_icon);
            directoryPath = Environment.getExternalStorageDirectory() + getString(R.string.files_firstPath);
        }
        // Also picks the dialog title used by permission, warning and prompt boxes.
        appName = getString((this.isNotesApp) ? R.string.files_activity_name_files : R.string.files_activity_name_fileexplorer);

        // Override default directory path
        if ((initialPath != null) && !initialPath.isEmpty()) {
            // A valid "path" extra replaces the mode's default folder.
            directoryPath = initialPath;
        }

        // The explorer owns the current directory from here on. Navigation, listing and file
        // operations all go through it.
        explorer = new MAExplorer(directoryPath);
        // Let Explorer access the resources for generate description of "special files"  like ".." or directory
        explorer.setResources(getResources());

        //Create directories if they don't exists
        if (!explorer.createDirectories(directoryPath)) {
            // If the folders cannot be created, the explorer falls back to the external storage
            // root.
            Log.e("Files", "Error creating Files directories");
            // Set a safer directory
            explorer.setDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
    }

    /**
     * Returns true on versions before Android M, or when both read and write storage are already
     * granted. Otherwise it requests both and returns false, and the answer arrives in
     * onRequestPermissionsResult with permissionReqCode.
     */
    protected boolean haveFilesPermissionOrAsk(final int permissionReqCode) {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] permissionsToAsk = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // If we have not permissions we ask for them
            if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(permissionsToAsk, permissionReqCode);
                retval = false;
            }
        }

        return retval;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the code used at start-up is handled here. Other codes go to the parent class.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_INIT:
                boolean needMsgBox = false;
                String msgPermsgBox = null;

                // Check all the permissions for know if we have to prompt
                for (int i = 0; (i < permissions.length) && !needMsgBox; i++) {
                    // If permission not granted, check is necessary to show, because user had previously reject it, so we have to
                    // make him acept from the settings app
                    if ((grantResults[i] != PackageManager.PERMISSION_GRANTED) && (shouldShowRequestPermissionRationale(permissions[i]) == false)) {
                        needMsgBox = true;
                        msgPermsgBox = getString(R.string.access_permissions_denied_msgbox);
                    }
                }

                // With no box needed and non-empty arrays, the activity is recreated so
                // ActivityPreInitialize runs again with the new grants. Empty arrays, which
                // Android delivers when a request is interrupted, change nothing.
                if (needMsgBox) {
                    // Warn user that the permissions must be granted from the settings app.
                    accessibleActivityUtil.messageBox(0, appName,
                            msgPermsgBox,
                            getString(R.string.access_yes), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Respond to Yes button.
                                    // Shows application permissions selection, for launch we need to pass same application package name.
                                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package" URI naming this app opens its own details page
                                    // in Settings.
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    i.setData(uri);

                                    // Settings opens in a new task that keeps no history and stays
                                    // out of the recents list.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                    startActivity(i);
                                    // The screen closes after sending the user to Settings, so it
                                    // starts fresh when reopened.
                                    finish();
                                }
                            },
                            null,
                            true);
                } else if (permissions.length > 0) {
                    // Permissions were answered, so reload the activity
                    recreate();
                }

                break;
            default:
                // Delegate other request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void ActivityDestroy() {
        // filterText can be null when the layout has no filter view.
        if (filterText != null) {
            filterText.removeTextChangedListener(filterTextWatcher);
        }
    }

    @Override
    protected void ActivityBuildUI() {

        // The title and layout follow the mode. The layout decides which views the later
        // findViewById calls can find.
        if (this.isNotesApp) {
            this.setTitle(getString(R.string.files_activity_name_files));
            setAccessibleContentView(R.layout.files);
        } else {
            this.setTitle(getString(R.string.files_activity_name_fileexplorer));
            setAccessibleContentView(R.layout.explorer);
        }

        // alert when no external_storage is available
        if (!MAExplorer.isExternalStorageAvailable()) {
            // OK calls the parent's onBackPressed directly. This skips this class's override,
            // which would otherwise move up a folder instead of leaving.
            accessibleActivityUtil.messageBox(0,
                    appName,
                    this.getString(R.string.files_nosdcardWarnMsg), getString(android.R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // back as is no external storage available
                            MAFilesActivity.super.onBackPressed();
                        }
                    }, null,    // Not needed a cancel button
                    true);
        }

        // Kept for ActivityQuickMenuShow, which looks up items by position.
        lview = (AccessibleListView) getListView();

        // The new-note button is looked up and wired only in notes mode.
        if (isNotesApp) {
            ((Button) findViewById(R.id.files_new_file_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newNote();
                }
            });
        }


        // Fills the list for the directory chosen during pre-initialize.
        setListAdapter();


        // Get reference to subject filter
        filterText = (AccessibleEditView) findViewById(R.id.files_detail_filtertext);
        // The watcher is attached only if the layout has the filter field. ActivityDestroy removes
        // it again.
        if (filterText != null) {
            filterText.addTextChangedListener(filterTextWatcher);
        }
    }

    private void setListAdapter() {
        // The mode flag is passed on, so the explorer can list each mode differently.
        ls = explorer.listDirectory(isNotesApp);
        // On a null or empty listing, the old adapter, header and list stay as they were.
        if (ls != null && ls.size() > 0) {
            adapter = new MAFilesListAdapter(this, R.layout.files_listview_itemsrow, ls, getResources());
            TextView txtPath = (TextView) findViewById(R.id.files_txtHeader);
            txtPath.setText("Path: " + explorer.getDirectoryPath());

            // Speak first dir
            SpeechClient speechClient = getSpeechClient();
            if (speechClient != null) {
                // Stops any speech in progress before announcing the path and the first entry.
                // Without this, announcements would pile up while navigating quickly.
                speechClient.stop(1);
                speechClient.speakAnnounce(1, explorer.getDirectoryPath() + ", " + ls.get(0).toString());
            }

            // Hands the new adapter to the parent's list overload, which differs from this
            // no-argument method.
            this.setListAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // if id == -1 (not headerview) (only when filtering)
        if (id > -1) {
            // get the object selected
            MAFileManager item = (MAFileManager) parent.getItemAtPosition(position);
            detectFileToOpen(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After activity result always show folders and files
        Log.i("Notes", "onActivityResult request and result codes: " + requestCode + " " + resultCode);
        // The directory is refreshed before it is re-listed, so the list shows whatever the
        // launched activity changed. This runs for every request and result code.
        refreshDirectory();

        // Update the list data
        setListAdapter();
    }

    private void newNote() {
        try {
            Intent myIntent = new Intent();
            // Names the compose dialog inside this app's own package, so no other app can answer
            // the intent.
            myIntent.setClassName(this.getApplicationContext().getPackageName(), MAFilesComposeDlg.class.getName());
            // The note is created in the explorer's current folder. Unlike openFile, the note name
            // is empty.
            myIntent.putExtra("createPath", explorer.getDirectory().getAbsolutePath());
            myIntent.putExtra("nameNote", "");
            myIntent.putExtra("readNote", "");

            // Execute Notes Compose Dialog
            // After launch it, execute a onActivityResult
            startActivityForResult(myIntent, Activity.RESULT_FIRST_USER);
        } catch (Exception ex) {
            Log.e("Files", "Exception launching intent MAFilesComposeDlg: " + ex);
        }
    }

    public void detectFileToOpen(final MAFileManager selectedFM) {
        // The existing case comments give the format codes: 2 is a note, 1 is a directory, and
        // anything else is opened outside the app.
        switch (selectedFM.getFormatFile()) {
            case 2: {   // it is a note text file
                openFile(selectedFM.getName());
                break;
            }

            case 1: {   // it is a directory
                // if it is ".." display warning dialog, only if we are in app root directory
                if (selectedFM.getName().compareTo("..") == 0) {
                    // Going up from the external storage root needs confirmation in a warning
                    // dialog. From any deeper folder, ".." goes up at once.
                    if (explorer.getDirectoryPath().compareTo(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0) {
                        accessibleActivityUtil.messageBox(0,
                                appName,
                                getString(R.string.files_warningUnsafeDirectoryMsg),
                                getString(android.R.string.ok), getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // The filter is cleared so the parent folder's listing is
                                        // not narrowed by the old text.
                                        filterText.setText("");

                                        explorer.goUp();

                                        // Update the list data
                                        setListAdapter();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // Do nothing
                                    }
                                },
                                true);
                    } else {
                        filterText.setText("");

                        explorer.goUp();

                        // Update the list data
                        setListAdapter();
                    }
                    break;
                }

                // The child path is the current directory plus the entry name. For example,
                // "/sdcard/Notes" and "Work" give "/sdcard/Notes/Work".
                final String newPath = explorer.getDirectory() + "/" + selectedFM.getName();
                // It is a folder so set Directory and update the list
                explorer.setDirectory(newPath);
                // Update the list data
                setListAdapter();
                // Clearing the filter after the new adapter is set resets the filter on that new
                // adapter.
                filterText.setText("");
                break;
            }


            default: {

                // Warn user exiting the application
                Runnable reopenFile = new Runnable() {
                    @Override
                    public void run() {
                        final File file = selectedFM.getFile();
                        if (file.exists())
                        {
                            final Uri result = Build.VERSION.SDK_INT > 23 ?  FileProvider.getUriForFile(MAFilesActivity.this, getPackageName() + ".provider", file): Uri.fromFile(file);
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            // For an extension MimeTypeMap does not know, mime is null, and the
                            // intent carries the URI with no type.
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(selectedFM.getExtension());
                            intent.setDataAndType(result, mime);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Lets the receiving app read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e)
                            {
                                // When no installed app handles the type, the failure is only
                                // logged and the user sees nothing.
                                Log.e("Files", "No application available for this file.");
                            }
                        }
                    }
                };

                accessibleActivityUtil.warnExitOutside(reopenFile);
                break;
            }
        }

    }

    /**
     * Opens an existing note from the current folder in the compose dialog. onActivityResult
     * reloads the list when it returns.
     */
    public void openFile(String nameNote) {
        // Launch Compose Dialog with same view than NoteDetail
        try {
            Intent myIntent = new Intent();
            myIntent.setClassName(this.getApplicationContext().getPackageName(), MAFilesComposeDlg.class.getName());
            myIntent.putExtra("createPath", explorer.getDirectoryPath());
            myIntent.putExtra("nameNote", nameNote);

            // Execute Notes Compose Dialog
            // After launch it, execute a onActivityResult for return from it
            startActivityForResult(myIntent, Activity.RESULT_FIRST_USER);


        } catch (Exception ex) {
            Log.e("Files", "OpenFile Intent Launch Exception: " + ex);
        }

    }

    // Create a new directory
    public boolean newDir(String newname) {
        // Creates the folder in the explorer's current directory and passes its result through.
        // The caller ignores the returned flag.
        return explorer.createDir(newname);
    }

    public boolean renameFile(String oldname, String newname) {
        return explorer.renameFile(oldname, newname);
    }

    /**
     * Used by both delete commands, for files and for folders alike.
     */
    public boolean deleteNote(String delname) {
        return explorer.deleteNote(delname);
    }

    public void refreshDirectory() {
        // Refreshes only the explorer's data. The list changes only when setListAdapter runs
        // afterwards.
        explorer.refreshDirectory();
    }

    /**********************************Accessible Optionsmenu Functions***********************************/

    @Override
    public boolean ActivityQuickMenuShow(final AccessibleOptionsMenu quickMenu) {
        // Picks which commands to offer, based on which item the menu was opened for.
        AccessibleListView aListView = (AccessibleListView) this.getListView();

        if (aListView != null) {
            selectedPosForQM = -1;

            // A long-pressed item takes priority over the keyboard selection. The parent's
            // mItemLongPressed is reset so it applies only once.
            if (mItemLongPressed != AdapterView.INVALID_POSITION) {
                selectedPosForQM = mItemLongPressed;
                mItemLongPressed = AdapterView.INVALID_POSITION;
            } else {
                selectedPosForQM = aListView.getSelectedItemPosition();
            }

            // For a chosen item, ".." gets only open and create-folder. A folder also gets rename
            // and delete for folders, and any other entry gets rename and delete for files.
            if (selectedPosForQM != AdapterView.INVALID_POSITION) {
                // Focus in an Item, so check if is a file to show resources and extract information
                try {
                    // Any failure reading the item is swallowed, which leaves the menu without
                    // item commands.
                    MAFileManager fm = (MAFileManager) lview.getItemAtPosition(selectedPosForQM);

                    if (fm != null) {
                        if (this.isNotesApp) {
                            quickMenu.addOption(COMMAND_NEW_FILE, getString(R.string.files_command_new_file));
                        }
                        quickMenu.addOption(COMMAND_OPEN_FILE, getString(R.string.files_command_open));
                        quickMenu.addOption(COMMAND_CREATE_DIR, getString(R.string.files_command_create_dir));
                        if (fm.getName().compareTo("..") != 0) {
                            if (fm.getFormatFile() != 1) {
                                quickMenu.addOption(COMMAND_RENAME_FILE, getString(R.string.files_command_rename_file));
                                quickMenu.addOption(COMMAND_DELETE_FILE, getString(R.string.files_command_delete_file));
                            } else {
                                quickMenu.addOption(COMMAND_RENAME_DIR, getString(R.string.files_command_rename_dir));
                                quickMenu.addOption(COMMAND_DELETE_DIR, getString(R.string.files_command_delete_dir));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Ignore items that cannot be read
                }

            } else {
                // No item selected, so only offer the creation options
                if (this.isNotesApp) {
                    quickMenu.addOption(COMMAND_NEW_FILE, getString(R.string.files_command_new_file));
                }
                quickMenu.addOption(COMMAND_CREATE_DIR, getString(R.string.files_command_create_dir));
            }
        }

        // Always returns true, even when no list view exists and no options were added.
        return true;
    }

    @Override
    protected void ActivityQuickMenuShowEnd(final AccessibleOptionsMenu quickMenu) {
        // Exit is added at the end of the menu in both modes.
        quickMenu.addOption(COMMAND_EXIT, getString(R.string.files_command_exit));
    }

    @Override
    public void onBackPressed() {
        // Change folder if we are not at the root dir
        if ((explorer.getDirectoryPath().compareTo(Environment.getExternalStorageDirectory().getAbsolutePath())) != 0 && (explorer.getDirectoryPath().compareTo("/") != 0)) {
            explorer.goUp();

            // Update the list data
            setListAdapter();

            // The filter is cleared after re-listing, the same order used when entering a folder.
            filterText.setText("");
        } else {
            // Stop receiving text change events before leaving.
            filterText.removeTextChangedListener(filterTextWatcher);

            super.onBackPressed();
        }
    }

    @Override
    public void ActivityQuickMenuOptionSelected(final int menuOptionId) {
        switch (menuOptionId) {
            case COMMAND_NEW_FILE: {
                newNote();
                break;
            }

            case COMMAND_OPEN_FILE: {
                // Opens the item saved in selectedPosForQM, treating it as if it had been clicked.
                AccessibleListView aListView = (AccessibleListView) this.getListView();

                if (aListView != null) {
                    MAFileManager fm = (MAFileManager) aListView.getItemAtPosition(selectedPosForQM);

                    detectFileToOpen(fm);
                }
                break;
            }

            case COMMAND_RENAME_DIR:
            case COMMAND_RENAME_FILE: {
                AccessibleListView aListView = (AccessibleListView) this.getListView();

                if (aListView != null) {
                    // The item is captured now, because the prompt answers later and
                    // selectedPosForQM is reset as soon as this handler returns.
                    final MAFileManager fm = (MAFileManager) aListView.getItemAtPosition(selectedPosForQM);
                    final File selectedFileOrDir = fm.getFile();

                    accessibleActivityUtil.messagePrompt(0,
                            appName,
                            getString(R.string.files_RenameMsg),
                            getString(android.R.string.ok), getString(android.R.string.cancel),
                            new AccessibleActivityUtil.TextPromptListener() {
                                @Override
                                public void onPromptResult(String ResultText) {
                                    // The input is trimmed, then cut to the length set in
                                    // files_maxFilenamePath. If that resource held 10, "  my long
                                    // filename " would become "my long fi". Blank input falls back
                                    // to the current name.
                                    String s = ResultText.trim();
                                    if (s.length() > Integer.parseInt(getString(R.string.files_maxFilenamePath))) {
                                        s = s.substring(0, Integer.parseInt(getString(R.string.files_maxFilenamePath)));
                                    } else if (s.length() < 1) {
                                        s = fm.getName();   // Return the same name without changes
                                    }

                                    // The explorer renames by the file's own name. It is refreshed
                                    // before re-listing so the new name shows.
                                    renameFile(selectedFileOrDir.getName(), s);
                                    refreshDirectory();
                                    setListAdapter();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    /* Cancel - Nothing */
                                }
                            },
                            true,
                            fm.getName());  // Original name as default value
                }
                break;
            }

            case COMMAND_CREATE_DIR: {
                accessibleActivityUtil.messagePrompt(0,
                        appName,
                        getString(R.string.files_newDirectoryMsg),
                        getString(android.R.string.ok), getString(android.R.string.cancel),
                        new AccessibleActivityUtil.TextPromptListener() {
                            @Override
                            public void onPromptResult(String ResultText) {
                                // The same trim and length cap as in rename apply here. Blank
                                // input uses the files_newDirectory default name.
                                String s = ResultText.trim();
                                if (s.length() > Integer.parseInt(getString(R.string.files_maxFilenamePath))) {
                                    s = s.substring(0, Integer.parseInt(getString(R.string.files_maxFilenamePath)));
                                } else if (s.length() < 1) {
                                    s = getString(R.string.files_newDirectory);
                                }
                                // The folder is created in the current directory, then the
                                // explorer is refreshed and the list rebuilt.
                                newDir(s);
                                refreshDirectory();
                                setListAdapter();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                /* Cancel - Nothing */
                            }
                        },
                        true,
                        getString(R.string.files_newDirectoryhint));
                break;
            }

            case COMMAND_DELETE_FILE:
            case COMMAND_DELETE_DIR: {
                AccessibleListView aListView = (AccessibleListView) this.getListView();

                if (aListView != null) {
                    final MAFileManager fm = (MAFileManager) aListView.getItemAtPosition(selectedPosForQM);
                    // The name is captured before the confirmation, because the selection is
                    // cleared when this handler returns.
                    final String deleteNameFile = fm.getName();

                    // The message and the last argument depend on whether a file or a folder is
                    // being deleted.
                    accessibleActivityUtil.messageBox(0,
                            appName,
                            (menuOptionId == COMMAND_DELETE_FILE) ? getString(R.string.files_deleteFileMsg) : getString(R.string.files_deleteDirectoryMsg),
                            getString(android.R.string.ok), getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Deletion runs only on OK, and the list is reloaded after the
                                    // explorer is refreshed.
                                    deleteNote(deleteNameFile);
                                    refreshDirectory();
                                    setListAdapter();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    /* Cancel - Nothing */
                                }
                            },
                            (menuOptionId == COMMAND_DELETE_FILE));
                }

                break;
            }

            case COMMAND_EXIT:
                // Stop receiving text change events before leaving.
                filterText.removeTextChangedListener(filterTextWatcher);

                finish();
                break;

            default:
                break;
        }

        // Runs for every option, so a later quick menu never reuses a stale position.
        selectedPosForQM = -1;
    }
}
