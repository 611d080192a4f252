/*
 * Shows the contacts list and runs the actions on its contacts. Once contacts permission is held,
 * the list is loaded through askRefreshCursor(0); a denied request either restarts the activity or
 * offers to open the app settings. Tapping an entry or opening the quick menu loads the full
 * contact into pendingContact. The menu commands, the dialogs made by createDialog and the
 * viewDetails methods then read that contact and sometimes clear it. The chosen command is kept in
 * mCurrentCommand, so that when a contact has several numbers or addresses, the selection dialog
 * reports back through onSelectPhoneNumber or onSelectEmailAddress and the matching action runs.
 */
package es.cylatro.android.app.ma.contacts;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;

public class MAContactsListActivity extends MAContactsActivity {

    /////////////////
    // Dialogs
    /////////////////

    private static final int DIALOG_CONTACT_PHONETYPE = 2;
    /**
     * Dialog ids switched on in createDialog; each value selects one dialog class and one fragment
     * tag.
     */
    private static final int DIALOG_CONTACT_EMAILTYPE = 3;
    private static final int DIALOG_CONTACT_ADDRTYPE = 4;
    private static final int DIALOG_CONTACT_ADDRDETAIL = 5;
    private static final int DIALOG_CONTACT_VIEWDETAIL = 6;
    private static final int DIALOG_CONTACT_SELECTPHONENUMBER = 7;
    private static final int DIALOG_CONTACT_SELECTEMAILADDRESS = 8;

    private MAContactsSelectNumberTypeDlg dlgContactPhoneType = null;
    private MAContactsSelectEmailTypeDlg dlgContactEmailType = null;
    private MAContactsSelectAddrTypeDlg dlgContactAddrType = null;
    private MAContactsAddrDetailDlg dlgContactAddrDetail = null;
    private MAContactsViewDetailDlg dlgContactViewDetail = null;
    private MAContactsSelectPhoneNumberDlg dlgContactSelectPhoneNumber = null;
    private MAContactsSelectEmailAddressDlg dlgContactSelectEmailAddress = null;

    /**
     * Contact that the menu commands and dialogs act on. It is reloaded on each tap and each time
     * the quick menu is built, and cleared after an edit launched from the detail view or after a
     * delete.
     */
    private MAContactsContact pendingContact = null;
    /**
     * Both pending values are consumed once by createDialog(DIALOG_CONTACT_ADDRDETAIL), which then
     * resets them to -1 and null.
     */
    private int pendingAddrDetailBtn = 0;
    private MAContactsAddress pendingAddrDetail = null;
    /**
     * Last quick-menu command. It is passed to the phone and email selection dialogs, and their
     * callbacks receive it back as nCommand to decide between calling, texting or emailing.
     */
    private int mCurrentCommand = -1;

    @Override
    protected void ActivityBuildUI() {
        super.ActivityBuildUI();

        // Without permission the list is not built here; onRequestPermissionsResult builds it once
        // the grant arrives with the same request code.
        if (!haveContactsPermissionOrAsk(PERMISSIONS_REQUEST_INIT_CONTACTS))
            return;

        BuildContactsListWithPermission();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        super.onItemClick(parent, view, pos, id);

        // Load contact detail
        pendingContact = contactAPI.getFullyPopulatedContact( getSelectedContactID(pos) );
        // If the lookup fails, pendingContact stays null and no dialog is shown.
        if (pendingContact != null) {
            // Launch a new screen with the contact detail: nick, name, email...
            createDialog( DIALOG_CONTACT_VIEWDETAIL );
        }
    }

    @Override
    protected void BuildContactsListWithPermission() {
        super.BuildContactsListWithPermission();

        // Load contacts list
        askRefreshCursor(0);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the initial contacts request is handled here, and every other request code goes to
        // the superclass. The result arrays are empty when the request was cancelled, and then
        // nothing is built.
        if (requestCode == PERMISSIONS_REQUEST_INIT_CONTACTS) {
            // Stop at the first denied permission
            for (int i = 0; i < permissions.length; ++i) {
                // Example: with two permissions where the first is granted and the second denied,
                // the loop skips index 0, handles index 1 and returns before the list is built.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    continue;

                // shouldShowRequestPermissionRationale returns false once the user chose never to
                // be asked again, so a new request would be denied without a prompt.
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    // User has also selected to never see this dialog again:
                    // offer to open the application settings
                    accessibleActivityUtil.messageBox(0,
                        getString(R.string.contacts_activity_name_contacts),
                            getString(R.string.access_permissions_denied_msgbox),
                            getString(R.string.access_yes), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", MAContactsListActivity.this.getPackageName(), null);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(uri);
                                    // The settings screen opens in its own task and is kept out of
                                    // history and recents; this activity is finished right after
                                    // it starts.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                    MAContactsListActivity.this.finish();
                                }
                            }, null, true);

                    return;
                }

                // Permission denied but may be asked again: restart the activity
                this.recreate();

                return;
            }

            // All handled permissions granted
            if (permissions.length > 0) // Don't do anything if there are not received permissions
                BuildContactsListWithPermission();

            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void ActivityQuickMenuOptionSelected(int optionSelected) {
        // Stored before the switch so that createDialog can pass it on to the selection dialogs.
        mCurrentCommand = optionSelected;
        switch (optionSelected) {

            case COMMAND_EDIT_CONTACT:
                // Edit cited contact
                if (pendingContact != null) {
                    Log.v("MACONTACTS", "Launching editor with id: " + pendingContact.getId());
                    Intent i = new Intent();
                    i.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
                    i.putExtra("contact_id", pendingContact.getId());
                    // onActivityResult does not check request code 1000; any RESULT_OK refreshes
                    // the list.
                    startActivityForResult(i, 1000);
                }
                break;

            case COMMAND_CALL_CONTACT:
                // Call cited contact
                // Display dialog with the contact numbers
                if (pendingContact != null) {
                    // The menu offers Call only when the contact has at least one number, so index
                    // 0 exists here. With one number it is called directly; with two or more the
                    // user picks one first.
                    if (pendingContact.getPhoneCount() > 1)
                        createDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
                    else {
                        String strPhoneNumber = pendingContact.getPhone(0).getNumber();
                        getAccessibleActivityUtil().callNumber(strPhoneNumber);
                    }
                }
                break;

            case COMMAND_VIEW_CONTACT:
                // View details of cited contact
                if (pendingContact != null) {
                    createDialog(DIALOG_CONTACT_VIEWDETAIL);
                }
                break;

            case COMMAND_EMAIL_CONTACT:
                // Send Email to cited contact
                // Make a new email: launch email client
                if (pendingContact != null) {
                    // Same rule as for calls: a single address opens the mail client directly, and
                    // more than one shows the selection dialog.
                    if (pendingContact.getEmailCount() > 1)
                        createDialog(DIALOG_CONTACT_SELECTEMAILADDRESS);
                    else
                        composeNewEmail(pendingContact.getEmail(0).getAddress());
                }
                break;

            case COMMAND_ADD_CONTACT:
                // New contact
                Intent i = new Intent();
                i.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
                // No contact_id extra is added, so the edit activity starts without a contact to
                // load.
                startActivityForResult(i, 1000);
                break;

            case COMMAND_SMS_CONTACT:
                // Send SMS to cited contact
                if (pendingContact != null) {
                    if (pendingContact.getPhoneCount() > 1)
                        createDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
                    else
                        sendShortMessage(pendingContact.getPhone(0).getNumber());
                }
                break;

            case COMMAND_DELETE_CONTACT:
                // Delete cited contact
                deleteSelectedContact(null);
                break;
        }
    }

    /**
     * With a null argument (the delete command) the id comes from pendingContact, which is then
     * cleared; with an explicit id, pendingContact is left alone. The deletion itself waits for
     * the user's yes in a confirmation box.
     */
    private void deleteSelectedContact(final String providedContactId) {
        final String id;
        if (providedContactId == null)
        {
            if (pendingContact == null) {
                Log.i("MACONTACTS", "Error: No contact to delete.");
                return;
            }

            id = pendingContact.getId();
            pendingContact = null; // reset
        }
        else
            id = providedContactId;

        Log.i("MACONTACTS", "getSelectedContactID: " + id);

        if (id != null) {
            // Local listener that captures the final id. It deletes the contact, requeries the
            // current cursor and asks for a fresh unfiltered list.
            final class DoDeleteContact implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("MACONTACTS", "getSelectedContactID(): " + id);
                    boolean bRes = contactAPI.deleteContact(id);
                    Log.e("MACONTACTS", "deleteContact: " + bRes);

                    // Repopulate list
                    contactsCursor.requery();

                    askRefreshCursor(0);
                }
            }

            getAccessibleActivityUtil().messageBox(0, null, getString(R.string.contacts_delete_contact_prompt),
                    getString(android.R.string.yes), getString(android.R.string.no),
                    new DoDeleteContact(), new DialogInterface.OnClickListener() {
                        // The no button does nothing beyond closing the box.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, true);
        }
    }


    /**
     * Starts the same editor launch as the edit command, but also clears pendingContact once the
     * editor is started.
     */
    public void viewDetailsEditCurrent() {
        if (pendingContact != null) {
            Intent i = new Intent();

            i.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
            i.putExtra("contact_id", pendingContact.getId());
            startActivityForResult(i, 1000);
            pendingContact = null;
        }
        else {
            Log.v("MACONTACTS", "Trying to launch edit but... contact is null ");
        }
    }

    public void viewDetailsDeleteCurrent() {
        if (pendingContact != null) {
            // The id is passed explicitly, so deleteSelectedContact does not touch pendingContact,
            // and it is cleared here instead.
            deleteSelectedContact(pendingContact.getId());
            pendingContact = null; // reset
        }
        else {
            Log.v("MACONTACTS", "Trying to delete but... contact is null ");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is ignored: both the edit and the add launches use 1000, and any RESULT_OK
        // reloads the list.
        if (resultCode == RESULT_OK) {
            // A contact was added or edited -> refresh contacts list
            askRefreshCursor(0);
        }
    }

    @Override
    public void onQuickMenuDismissed() {
        Log.e("MACONTACTS", "OnQuickMenuDismissed contactslistactivity");
    }

    @Override
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
        // Builds the menu from the selected contact. Call and SMS need a phone number, email needs
        // an address, and view, edit and delete need a loaded contact. Add needs contacts
        // permission.
        AccessibleListView list = (AccessibleListView) getListView();

        int nContactPhoneCount = 0;
        int nContactEmailCount = 0;
        boolean hasContact = false;

        if (list != null) {
            String id = getSelectedContactID(-1);
            // The contact is reloaded every time the menu opens, so the commands act on the
            // contact that is selected now.
            if (id != null) {
                // Get all the details for the current contact
                //   and does it have one number or multiple phone numbers?
                pendingContact = contactAPI.getFullyPopulatedContact(id);
                if (pendingContact != null) {
                    hasContact = true;

                    nContactPhoneCount = pendingContact.getPhoneCount();
                    nContactEmailCount = pendingContact.getEmailCount();
                }
            }
        }

        SharedPreferences prefs;
        prefs = getSharedPreferences();
        // Defaults to true when unset, so SMS is offered unless the preference was stored as
        // false.
        boolean bHasPhone = prefs.getBoolean("access_telephonymanager_hasphone", true);


        if (nContactPhoneCount > 0) {
            quickMenu.addOption(COMMAND_CALL_CONTACT,
                    getString(R.string.contacts_call_contact));

            // Send SMS to contact
            if (bHasPhone) {
                quickMenu.addOption(COMMAND_SMS_CONTACT,
                        getString(R.string.contacts_send_sms));
            }

        }

        // We only want this option if we have a permission to create contacts
        if (haveContactsPermission())
            quickMenu.addOption(COMMAND_ADD_CONTACT, getString(R.string.contacts_new_contact));

        if (nContactEmailCount > 0) {
            quickMenu.addOption(COMMAND_EMAIL_CONTACT,
                    getString(R.string.contacts_email_contact));
        }

        if (hasContact) {
            quickMenu.addOption(COMMAND_VIEW_CONTACT,
                    getString(R.string.contacts_view_contact));

            quickMenu.addOption(COMMAND_EDIT_CONTACT,
                    getString(R.string.contacts_edit_contact));

            // Delete contact
            quickMenu.addOption(COMMAND_DELETE_CONTACT,
                    getString(R.string.contacts_delete_contact));
        }

        // Always returns true, even when no option was added.
        return true;
    }


    private void sendShortMessage(String strNumber) {
        Intent sendIntent = new Intent();
        // From KitKat on, an SMS is started with ACTION_SENDTO and an sms: URI. Older versions use
        // ACTION_VIEW with the messaging MIME type and the number in the address extra.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            sendIntent.setAction(Intent.ACTION_SENDTO);
            Uri smsUri = Uri.fromParts("sms", strNumber, null);
            sendIntent.setData(smsUri);
        }
        else {
            sendIntent.setAction(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address",  strNumber);
        }
        startActivity(sendIntent);
    }

	public void onUpdateSelectedItem() {
	}

////////////////////////////
// UI methods: Dialogs
////////////////////////////

    public void createDialog(int which) {
        // Each call creates a new dialog instance and stores it in its field; an unknown id shows
        // nothing.
        FragmentManager fm = getSupportFragmentManager();
        switch (which) {
            case DIALOG_CONTACT_ADDRTYPE:
                dlgContactAddrType = new MAContactsSelectAddrTypeDlg();

                dlgContactAddrType.show(fm, "fragment_view_addrtype");
                break;

            case DIALOG_CONTACT_EMAILTYPE:
                dlgContactEmailType = new MAContactsSelectEmailTypeDlg();

                dlgContactEmailType.show(fm, "fragment_view_emailtype");
                break;

            case DIALOG_CONTACT_PHONETYPE:
                dlgContactPhoneType = new MAContactsSelectNumberTypeDlg();

                dlgContactPhoneType.show(fm, "fragment_view_phonetype");
                break;

            case DIALOG_CONTACT_ADDRDETAIL:
                dlgContactAddrDetail = new MAContactsAddrDetailDlg();
                // pendingAddrDetailBtn is passed as the address index. Both pending values are
                // then reset so they are used only once.
                dlgContactAddrDetail.SetCurrentAddress(pendingAddrDetail, pendingAddrDetailBtn);
                pendingAddrDetail = null;
                pendingAddrDetailBtn = -1;

                dlgContactAddrDetail.show(fm, "fragment_view_addrdetail");
                break;

            case DIALOG_CONTACT_VIEWDETAIL:
                dlgContactViewDetail = new MAContactsViewDetailDlg();
                // Without a pending contact the dialog is still shown, just with no contact set.
                if (pendingContact != null)
                    dlgContactViewDetail.SetCurrentContact(pendingContact);

                dlgContactViewDetail.show(fm, "fragment_view_contactdetail");
                break;

            case DIALOG_CONTACT_SELECTPHONENUMBER:
                dlgContactSelectPhoneNumber = new MAContactsSelectPhoneNumberDlg();
                // mCurrentCommand tells the dialog which action opened it; it comes back as
                // nCommand in onSelectPhoneNumber.
                if (pendingContact != null)
                    dlgContactSelectPhoneNumber.SetCurrentContact(pendingContact, mCurrentCommand);

                dlgContactSelectPhoneNumber.show(fm, "fragment_select_contactphone");
                break;

            case DIALOG_CONTACT_SELECTEMAILADDRESS:
                dlgContactSelectEmailAddress = new MAContactsSelectEmailAddressDlg();
                if (pendingContact != null)
                    dlgContactSelectEmailAddress.SetCurrentContact(pendingContact, mCurrentCommand);

                dlgContactSelectEmailAddress.show(fm, "fragment_select_contactemail");
                break;
        }
    }

////////////////////////////
// UI methods: updates
////////////////////////////

    @Override
    public void onSelectPhoneNumber(String strNumber, int nCommand) {
        SharedPreferences prefs;
        prefs = getSharedPreferences();
        boolean bHasPhone = prefs.getBoolean("access_telephonymanager_hasphone", true);


        // Only call and SMS are handled. SMS is sent only when the hasphone preference, read just
        // above with a default of true, is set.
        switch(nCommand) {
            case COMMAND_CALL_CONTACT:
                // Call the selected number
                getAccessibleActivityUtil().callNumber(strNumber);
                break;

            case COMMAND_SMS_CONTACT:
                // Send SMS to the selected number
                if (bHasPhone) {
                    sendShortMessage(strNumber);
                }
                break;
        }
    }

    @Override
    public void onSelectEmailAddress(final String strEmail, int nCommand) {
        // nCommand is ignored; any selected address opens a new mail.
        composeNewEmail(strEmail);
    }

    private void composeNewEmail(final String strCurrAddr) {
        // The mail intent is built and started inside the runnable given to warnExitOutside.
        getAccessibleActivityUtil().warnExitOutside(new Runnable() {
            public void run() {
                Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                mailIntent.setData(Uri.parse("mailto:"));
                // The recipient array holds the chosen address followed by an empty string.
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ strCurrAddr, "" });
                // resolveActivity returns null when no app handles mailto:, and startActivity
                // would then throw ActivityNotFoundException, so nothing is started.
                if (mailIntent.resolveActivity(getPackageManager()) != null) { // If we have at least one mail client
                    startActivity(mailIntent);
                }
            }
        });
    }
}
