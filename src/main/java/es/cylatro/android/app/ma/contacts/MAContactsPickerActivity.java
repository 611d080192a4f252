/*
 * Works as a contact picker whose caller receives the choice through setResult and finish. After
 * contacts permission is granted, the "filter" intent extra sets mFilterFlags. That value both
 * filters the loaded list and decides what a tap returns: a contact id, a phone number or an email
 * address. When the tapped contact has more than one number or address, a selection dialog is
 * shown and its callback returns the chosen entry instead. The permission handling follows the
 * same steps as the contacts list activity.
 */
package es.cylatro.android.app.ma.contacts;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

/** Lets the user pick a contact, a phone number or an email address from the contacts list
 *  and returns it as the activity result.
 */
public class MAContactsPickerActivity extends MAContactsActivity {

    /////////////////
    // Dialogs
    /////////////////

    private static final int DIALOG_CONTACT_SELECTPHONENUMBER = 7;
    /**
     * Same values as the list activity uses for these two dialogs; they are the only dialogs here.
     */
    private static final int DIALOG_CONTACT_SELECTEMAILADDRESS = 8;

    private MAContactsSelectPhoneNumberDlg dlgContactSelectPhoneNumber = null;
    private MAContactsSelectEmailAddressDlg dlgContactSelectEmailAddress = null;

    /**
     * Contact loaded by the last tap; the selection dialogs read it.
     */
    private MAContactsContact pendingContact = null;
    /**
     * 0 returns a contact id, 1 a phone number and 2 an email address. The same value is passed to
     * askRefreshCursor.
     */
    private int mFilterFlags = 0;

    @Override
    protected void ActivityBuildUI() {
        super.ActivityBuildUI();

        if (!haveContactsPermissionOrAsk(PERMISSIONS_REQUEST_INIT_CONTACTS))
            return;

        BuildContactsListWithPermission();
    }

    @Override
    protected void BuildContactsListWithPermission() {
        super.BuildContactsListWithPermission();

        // Obtain filter option
        Intent intent = getIntent();
        // Read every time the list is built.
        String strFilter = intent.getStringExtra("filter");

        // The comparison ignores case, so "Email" or "PHONE" also match; a missing or any other
        // value keeps the current flags.
        if (strFilter != null) {
            if (strFilter.compareToIgnoreCase("email") == 0)
                mFilterFlags = 2;

            else if (strFilter.compareToIgnoreCase("phone") == 0)
                mFilterFlags  = 1;
        }

        // Load contacts list
        askRefreshCursor(mFilterFlags);

        filterText.requestFocus(1234);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes go to the superclass. Empty result arrays mean the request was
        // cancelled, and then nothing is built.
        if (requestCode == PERMISSIONS_REQUEST_INIT_CONTACTS) {
            // Stop at the first denied permission
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    continue;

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
                                    Uri uri = Uri.fromParts("package", MAContactsPickerActivity.this.getPackageName(), null);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                    MAContactsPickerActivity.this.finish();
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


    ////////////////////////////
    // UI methods: Dialogs
    ////////////////////////////

    public void createDialog(int which) {
        FragmentManager fm = getSupportFragmentManager();
        switch (which) {
            case DIALOG_CONTACT_SELECTPHONENUMBER:
                dlgContactSelectPhoneNumber = new MAContactsSelectPhoneNumberDlg();
                // Command 0 is passed because this activity's callbacks ignore nCommand.
                if (pendingContact != null)
                    dlgContactSelectPhoneNumber.SetCurrentContact(pendingContact, 0);

                dlgContactSelectPhoneNumber.show(fm, "fragment_select_contactphone");
                break;

            case DIALOG_CONTACT_SELECTEMAILADDRESS:
                dlgContactSelectEmailAddress = new MAContactsSelectEmailAddressDlg();
                if (pendingContact != null)
                    dlgContactSelectEmailAddress.SetCurrentContact(pendingContact, 0);

                dlgContactSelectEmailAddress.show(fm, "fragment_select_contactemail");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        super.onItemClick(parent, view, pos, id);

        // Load the selected contact and return the requested data
        pendingContact = contactAPI.getFullyPopulatedContact( getSelectedContactID(pos) );
        // If the lookup fails, nothing is returned and the picker stays open.
        if (pendingContact != null) {
            // Example with filter "phone": a contact with three numbers opens the selection
            // dialog, one number is returned in phone_number, and no numbers gives RESULT_OK with
            // no extras.
            if (mFilterFlags == 1) { // Phone number filtering
                ArrayList<MAContactsPhone> tlbPhones = pendingContact.getPhone();
                if ((tlbPhones != null) && (tlbPhones.size() > 1))
                    createDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
                else if ((tlbPhones != null) && (tlbPhones.size() == 1)) {
                    MAContactsPhone selPhone = tlbPhones.get(0);
                    Intent intent = new Intent();
                    intent.putExtra("phone_number", selPhone.getNumber());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else { // No phone numbers: return an empty result
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            else if (mFilterFlags == 2) { // Email filtering
                ArrayList<MAContactsEmail> tlbEmails = pendingContact.getEmailList();
                // The same three cases apply to emails, using the email_address extra.
                if ((tlbEmails != null) && (tlbEmails.size() > 1))
                    createDialog(DIALOG_CONTACT_SELECTEMAILADDRESS);
                else if ((tlbEmails != null) && (tlbEmails.size() == 1)) {
                    MAContactsEmail selEmail = tlbEmails.get(0);
                    Intent intent = new Intent();
                    intent.putExtra("email_address", selEmail.getAddress());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            else {
                // With no filter, the contact's id goes back in the contact_id extra.
                Intent intent = new Intent();
                intent.putExtra("contact_id", pendingContact.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onSelectPhoneNumber(String strNumber, int nCommand) {
        // Called by the phone selection dialog; the chosen number is returned in the same
        // phone_number extra that a single-number contact uses.
        Intent intent = new Intent();
        intent.putExtra("phone_number", strNumber);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSelectEmailAddress(final String strEmail, int nCommand) {
        // Email counterpart of the phone callback, returning the choice in the email_address
        // extra.
        Intent intent = new Intent();
        intent.putExtra("email_address", strEmail);
        setResult(RESULT_OK, intent);
        finish();
    }
}
