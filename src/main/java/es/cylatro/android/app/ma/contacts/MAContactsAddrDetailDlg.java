/*
 * Edits one contact address in a dialog with five text fields. SetCurrentAddress stores the
 * address object and its index, and refreshContent copies the address into the fields.
 * refreshContent does nothing until onCreateView has set the context, so the address can be handed
 * over before the dialog is shown and is loaded when its view is built. The save button writes the
 * field texts back into that same address object through updateFromUI, passes it with its index to
 * the host edit activity's saveAddressChanges and closes the dialog. Cancel just closes it.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;

/********************************************************/
//	Name:			MAContactsAddrDetailDlg
//	Description:	This dialog let edit an existent
//              address and add fields for a new address
/********************************************************/
public class MAContactsAddrDetailDlg  extends AccessibleDialog {
    private Context parentContext = null;
    private MAContactsAddress currAddr = null;
    /**
     * Handed back unchanged to saveAddressChanges together with the edited address; it stays -1
     * until SetCurrentAddress is called.
     */
    private int currAddrIndex = -1;

    AccessibleEditView address_street = null;
    AccessibleEditView address_city = null;
    AccessibleEditView address_region = null;
    AccessibleEditView address_postcode = null;
    AccessibleEditView address_country = null;

    /**
     * Calling this before the dialog is shown only stores the values, because refreshContent
     * returns early while the context is null; onCreateView then loads them into the fields.
     */
    public void SetCurrentAddress(MAContactsAddress currAddress, int addrIndex) {
        currAddr = currAddress;
        currAddrIndex = addrIndex;
        refreshContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        super.createAccessibleDialog(inflater, container, savedInstanceState);

        View contactsAddrDetailView = inflater.inflate(R.layout.contacts_addressdetail, container);

        // Must be set before refreshContent runs below: a non-null context is what tells
        // refreshContent that the field views exist.
        parentContext = getContext();
        // If a lookup returns null or a view of another type, the exception skips the rest of the
        // field setup and is only logged, so the later fields stay null.
        try {
            address_street = (AccessibleEditView) contactsAddrDetailView.findViewById(R.id.contacts_address_street);
            // The first four fields turn enter-jumping on; the country field, last in the form,
            // turns it off and gets the dialog's accessibility input manager instead.
            address_street.setMustJumpOnEnter(true);
            address_city = (AccessibleEditView) contactsAddrDetailView.findViewById(R.id.contacts_address_city);
            address_city.setMustJumpOnEnter(true);
            address_region = (AccessibleEditView) contactsAddrDetailView.findViewById(R.id.contacts_address_region);
            address_region.setMustJumpOnEnter(true);
            address_postcode = (AccessibleEditView) contactsAddrDetailView.findViewById(R.id.contacts_address_postcode);
            address_postcode.setMustJumpOnEnter(true);
            address_country = (AccessibleEditView) contactsAddrDetailView.findViewById(R.id.contacts_address_country);
            address_country.setMustJumpOnEnter(false);
            address_country.setInputManager( this.getAccessibilityInputManager() );
        }
        catch (Exception ex) {
            Log.e("MAContacts", "Error configuring address fields for navigation");
        }

        refreshContent();

        Button saveButton = (Button) contactsAddrDetailView.findViewById(R.id.contacts_button_savechanges);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Save the edited address in the parent edit activity
                    MAContactsEditContactActivity parentActivity = (MAContactsEditContactActivity)parentContext;
                    // The cast above only succeeds when the host activity is an
                    // MAContactsEditContactActivity.
                    if (parentActivity != null) {
                        // The fields are copied into currAddr first, so saveAddressChanges
                        // receives the edited values in the same object it was given.
                        updateFromUI();
                        parentActivity.saveAddressChanges(currAddr, currAddrIndex);
                        dismiss();
                    }
                }
            });
        }

        contactsAddrDetailView.findViewById(R.id.contacts_button_cancelediting).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    dismiss();
                }
            }
        );

        return contactsAddrDetailView;
    }

    @Override
    public void onStart() {
        // Do super start processing
        super.onStart();
    }

    private void setEditText(String street, String city, String region, String postcode, String country) {
        address_street.setText(street);
        address_city.setText(city);
        address_region.setText(region);
        address_postcode.setText(postcode);
        address_country.setText(country);
    }

    public void refreshContent() {
        if (parentContext == null)
            return;

        if (currAddr == null)
            return;

        // The region field shows the address's state value, and updateFromUI writes it back with
        // setState.
        setEditText(currAddr.getStreet(), currAddr.getCity(), currAddr.getState(), currAddr.getPostalCode(), currAddr.getCountry());
    }

    ////////////////////////////
    // UI methods: updates
    ////////////////////////////

    public void updateFromUI() {
        // Reads every field into currAddr, so it needs both the views from onCreateView and an
        // address from SetCurrentAddress.
        String strStreet = address_street.getText().toString();
        String strCity = address_city.getText().toString();
        String strRegion = address_region.getText().toString();
        String strPostcode = address_postcode.getText().toString();
        String strCountry = address_country.getText().toString();

        currAddr.setStreet(strStreet);
        currAddr.setCity(strCity);
        currAddr.setState(strRegion);
        currAddr.setPostalCode(strPostcode);
        currAddr.setCountry(strCountry);
    }
}
