/*
 * Shows one contact's details as a tappable list inside an accessible dialog.
 * refreshContactDetails builds a new MatrixCursor with the columns _id, detail_data, detail_desc
 * and detail_type. fillContactData fills it with name, company, phone, email and address rows from
 * currContact, and a SimpleCursorAdapter binds the cursor to the list. parentContext is set in
 * onCreateView and refresh does nothing while it is null, so a contact passed to SetCurrentContact
 * earlier is only stored and gets shown when the view is created. The host must be an
 * MAContactsListActivity: tapped phone and email rows and the edit and delete buttons all go to
 * it, then the dialog dismisses itself.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

public class MAContactsViewDetailDlg extends AccessibleDialog {
	/**
	 * Type codes are stored as strings in the detail_type column; the click handler parses them
	 * back and only acts on PHONE and EMAIL.
	 */
	private static final int CONTACTS_VIEW_DETAIL_TYPE_NAME = 1;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_PHONE = 2;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_EMAIL = 3;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_ADDR = 4;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_COMPANY = 5;
	private ListView mDetaillist;
	/**
	 * Set from getContext() in onCreateView and cast to MAContactsListActivity wherever it is
	 * used.
	 */
	Context parentContext = null;
	MAContactsContact currContact = null;
	private SimpleCursorAdapter detailListAdapter;
	
	/**
	 * Replaced on every refresh; AddRow appends to whatever cursor this points at, so it must be
	 * assigned before fillContactData runs.
	 */
	private MAContactsDetailCursor matcur;
	/**
	 * Custom MatrixCursor for viewing and storing the details of contacts
	 *
	 */
	private class MAContactsDetailCursor extends MatrixCursor {

		public MAContactsDetailCursor(String[] columnNames) {
			super(columnNames);
		}
		
		public MAContactsDetailCursor(String[] columnNames, int initialCapacity) {
			super(columnNames, initialCapacity);
		}

		/**
		 * This redefines the default toString method in cursor
		 * It returns just a string describing the cursor
		 */
		public String toString() {
			// Describes the cursor's current row as description then data, e.g. description "Home"
			// and data "Main St" give "Home Main St".
			String detail = getString(getColumnIndex("detail_data"));
			String detailDescription = getString(getColumnIndex("detail_desc"));
			String retval = detailDescription + " " + detail;
			return retval;
		}
	}
	/**
	 * Simple method to add a row into the cursor
	 * 
	 * @param cur		The details cursor
	 * @param linedata	The text to display
	 * @param linedesc	The description of the text
	 * @param idval		The label type.
	 */
	private void AddRow(MAContactsDetailCursor cur, String linedata, String linedesc, int idval) {
		MatrixCursor.RowBuilder bld = cur.newRow();
		// The _id comes from the cursor's current row count, so each row gets a distinct,
		// increasing id for the adapter's required _id column.
		bld.add(Integer.toString(cur.getCount()));
		bld.add(linedata);
		bld.add(linedesc);
		// RowBuilder.add fills the next column each time, so the order must match retcols: _id,
		// detail_data, detail_desc, detail_type.
		bld.add(Integer.toString(idval));
	}

	
	public void SetCurrentContact(MAContactsContact contact) {
		// Before onCreateView has set parentContext the refresh returns at once, and the contact
		// is shown when the view is created.
		currContact = contact;
		refreshContactDetails();
	}
	
	/**
	 * Convert the current contact into the cursor detail.
	 * 
	 */
	private void fillContactData() {
		if (parentContext == null)
			return;
		// Cast up front because the phone, email and address label strings come from the host
		// activity.
		MAContactsListActivity context = (MAContactsListActivity)parentContext;
		if(parentContext.getContentResolver() == null)
			return;
		String firstname = currContact.getFirstName();
		String middlename = currContact.getMiddleName();
		String lastname = currContact.getLastName();
		String displayname = currContact.getDisplayName();
		
		// Without a display name, the non-null first, middle and last names are joined with single
		// spaces. For example, first null and last "Ruiz" gives "Ruiz" (no leading space), and all
		// three null leaves it null, so no name row is added.
		if (displayname == null) {
			displayname = firstname;
			if (middlename != null) {
				if (!TextUtils.isEmpty(displayname))
					displayname = displayname + " ";
				displayname = (displayname == null ? "" : displayname) + middlename;
			}
			if (lastname != null) {
				if (!TextUtils.isEmpty(displayname))
					displayname = displayname + " ";
				displayname = (displayname == null ? "" : displayname) + lastname;
			}
		}
		if (displayname != null) {
			AddRow(matcur, displayname, parentContext.getString(R.string.contacts_contactname), CONTACTS_VIEW_DETAIL_TYPE_NAME);
		}
		
		// Starting with empty strings means a contact with no organization fails the test below
		// and gets no company row.
		String title = "";
		String organization = "";
		
		if (currContact.getOrganization() != null) {
			title = currContact.getOrganization().getTitle();
			organization = currContact.getOrganization().getOrganization();
		}
		
		// && binds tighter than ||, so a row is added when either the title or the organization is
		// non-empty; the title is shown as the data and the organization as the description.
		if (title != null && !TextUtils.isEmpty(title) 
				|| organization != null && !TextUtils.isEmpty(organization)) {
			AddRow(matcur, title, organization, CONTACTS_VIEW_DETAIL_TYPE_COMPANY);
		}
		
		ArrayList<MAContactsPhone> phones = currContact.getPhone();
		if (phones != null) {
			for (int i = 0; i < phones.size(); i++) {
				MAContactsPhone phoneObj = phones.get(i);
				if (phoneObj == null) continue;
				String phone = phoneObj.getNumber();
				int labelval = phoneObj.getType();
				// A number equal to an earlier entry's is skipped, so the first occurrence and its
				// label win; the match is exact, so "555 1234" and "5551234" both appear.
				boolean addrindup = false;
				for (int j = 0; j < i; j++) {
					MAContactsPhone phone2Obj = phones.get(j);
					if (phone2Obj == null) continue;
					String phone2 = phone2Obj.getNumber();
					if (phone2.equals(phone)) {
						addrindup = true;
						break;
					}
				}
				if (!addrindup) {
					AddRow(matcur, phone, context.getPhoneTypeString(labelval), CONTACTS_VIEW_DETAIL_TYPE_PHONE);
				}
			}
		}
		
		ArrayList<MAContactsEmail> emails = currContact.getEmailList();
		if (emails != null) {
			for (int i = 0; i < emails.size(); i++) {
				MAContactsEmail emailObj = emails.get(i);
				if (emailObj == null) continue;
				String email = emailObj.getAddress();
				int labelval = emailObj.getType();
				// Same first-wins duplicate check as for phones, using exact address equality.
				boolean addrindup = false;
				for (int j = 0; j < i; j++) {
					MAContactsEmail email2Obj = emails.get(j);
					if (email2Obj == null) continue;
					String email2 = email2Obj.getAddress();
					if (email2.equals(email)) {
						addrindup = true;
						break;
					}
				}
				if (!addrindup) {
					AddRow(matcur, email, context.getEmailTypeString(labelval), CONTACTS_VIEW_DETAIL_TYPE_EMAIL);
				}
			}
		}
		
		ArrayList<MAContactsAddress> addresses = currContact.getAddresses();
		if (addresses != null) {
			for (int i = 0; i < addresses.size(); i++) {
				MAContactsAddress addrObj = addresses.get(i);
				int labelval = addrObj.getType();
				// Non-empty city, state, postal code and country are each appended after a space;
				// trim drops the leading space when there is no street, e.g. "" + " Madrid" + "
				// Spain" gives "Madrid Spain". Addresses are not checked for duplicates.
				String formatted = addrObj.getStreet() != null ? addrObj.getStreet() : "";
				String city = addrObj.getCity();
				String state = addrObj.getState();
				String code = addrObj.getPostalCode();
				String country = addrObj.getCountry();
				if (city != null && city.length() > 0) {
					formatted += " " + city;
				}
				if (state != null && state.length() > 0) {
					formatted += " " + state;
				}
				if (code != null && code.length() > 0) {
					formatted += " " + code;
				}
				if (country != null && country.length() > 0) {
					formatted += " " + country;
				}
				AddRow(matcur, formatted.trim(), context.getAddrTypeString(labelval), CONTACTS_VIEW_DETAIL_TYPE_ADDR);
			}
		}
	}
	
	public void refreshContactDetails() {
		if (parentContext == null)
			return;
		
		// These names must match those read in toString and the positions the click handler reads
		// (1 for data, 3 for type).
		String[] retcols = new String[]{ "_id", "detail_data", 
										"detail_desc", "detail_type" };
		
		// A fresh cursor on each refresh keeps rows from piling up across repeated calls.
		matcur = new MAContactsDetailCursor(retcols);
		fillContactData();
		String[] toptions = new String[] { "detail_data", "detail_desc" };
		int[] fviews = new int[] { R.id.contacts_view_text_1, R.id.contacts_view_text_2 };
		
		// Binds detail_data and detail_desc to the two text views of each item; flag 0 registers
		// no content observer.
		detailListAdapter = new SimpleCursorAdapter(parentContext, 
							R.layout.contacts_contactviewitem, matcur, toptions, fviews, 0);
		mDetaillist.setAdapter(detailListAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.createAccessibleDialog(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.contacts_viewdetails, container);
		// Must be set before refreshContactDetails, which does nothing while it is null.
		parentContext = getContext();
		mDetaillist = (ListView) v.findViewById(R.id.contacts_ContactDetailList);
		refreshContactDetails();
		mDetaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// CursorAdapter.getItem returns the adapter's cursor itself, here the
				// MAContactsDetailCursor, positioned at the tapped row.
				MAContactsDetailCursor adapterCur = (MAContactsDetailCursor)detailListAdapter.getItem(position);
				adapterCur.moveToPosition(position);
				String detail = adapterCur.getString(1);
				// Column 1 is detail_data and column 3 the type code; rows of other types only
				// dismiss the dialog.
				int detailType = Integer.parseInt(adapterCur.getString(3));
				MAContactsListActivity lActivity;
				lActivity = (MAContactsListActivity)parentContext;
				if (lActivity != null) {
					switch (detailType) {
					case CONTACTS_VIEW_DETAIL_TYPE_PHONE:
						lActivity.onSelectPhoneNumber(detail, 3);
						break;
					case CONTACTS_VIEW_DETAIL_TYPE_EMAIL:
						lActivity.onSelectEmailAddress(detail, 5);
						break;
					}
				}
				MAContactsViewDetailDlg.this.dismiss();
			}
		});
		Button editButton = (Button)v.findViewById(R.id.contactsview_button_editchanges);
		editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onEditAction();
			}
		});
		Button deleteButton = (Button)v.findViewById(R.id.contactsview_button_deletecontact);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDeleteAction();
			}
		});
		TextView nodetails_text;
		nodetails_text = (TextView)v.findViewById(R.id.contacts_nodetails);
		// The row count after the refresh picks what is shown: the list, or the empty-state text,
		// which is also spoken when the host is an AccessibleActivity with a speech client.
		if (mDetaillist.getCount() > 0) {
			mDetaillist.setVisibility(View.VISIBLE);
			nodetails_text.setVisibility(View.GONE);
			setFocusOnShow(v.findViewById(R.id.contacts_ContactDetailList));
		} else {
			mDetaillist.setVisibility(View.GONE);
			nodetails_text.setVisibility(View.VISIBLE);
			setFocusOnShow(null);
			if (parentContext instanceof AccessibleActivity) {
				SpeechClient speech = ((AccessibleActivity)parentContext).getSpeechClient();
				if (speech != null)
					speech.speak(20, nodetails_text.getText().toString());
			}
		}
		editButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();		
	}
	
	/**
	 * Hands the action to the host activity, then dismisses the dialog whether or not a host was
	 * found.
	 */
	private void onEditAction() {
		MAContactsListActivity lActivity;
		lActivity = (MAContactsListActivity)parentContext;
		if (lActivity != null) {
			lActivity.viewDetailsEditCurrent();
		}
		MAContactsViewDetailDlg.this.dismiss();
	}
	/**
	 * Same delegation and unconditional dismiss as the edit action, for deletion.
	 */
	private void onDeleteAction() {
		MAContactsListActivity lActivity;
		lActivity = (MAContactsListActivity)parentContext;
		if (lActivity != null) {
			lActivity.viewDetailsDeleteCurrent();
		}
		MAContactsViewDetailDlg.this.dismiss();
	}
}
