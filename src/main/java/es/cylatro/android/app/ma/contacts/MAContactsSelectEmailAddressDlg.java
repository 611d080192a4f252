/*
 * Lists the distinct email addresses of one contact and sends the one the user taps back to the
 * hosting contacts activity, together with a command supplied by the caller. SetCurrentContact
 * must run before the view is created, because onCreateView calls refreshContactDetails. That
 * method builds a MatrixCursor, fills it from the stored contact through fillContactData and binds
 * it to the list with a SimpleCursorAdapter. The contact-detail layout is reused, so its edit and
 * delete buttons are hidden. A click sends the tapped row's address to onSelectEmailAddress and
 * closes the dialog.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;

import java.util.ArrayList;

public class MAContactsSelectEmailAddressDlg extends AccessibleDialog {
	private Context parentContext = null;
	private ListView mDetailList;
	private SimpleCursorAdapter detailListAdapter;
	private MAContactsContact currContact = null;
	private MAContactsEmailSelectCursor matcur;
	private int mCommand = 0;
	
	/**
	 * Only stores the contact and command; the rows are built later, when onCreateView calls
	 * refreshContactDetails.
	 */
	public void SetCurrentContact(MAContactsContact aContact, int aCommand)
	{
		currContact = aContact;
		mCommand = aCommand;
	}

	/**
	 * Cursor whose toString gives the current row as description, a space, then the address.
	 */
	private class MAContactsEmailSelectCursor extends MatrixCursor
	{
		public MAContactsEmailSelectCursor(String[] columnNames) {
			super(columnNames);
		}

		public MAContactsEmailSelectCursor(String[] columnNames,
				int initialCapacity) {
			super(columnNames, initialCapacity);
		}

		@Override
		public String toString()
		{
			String strData = this.getString(this.getColumnIndex("detail_data"));
			String strDesc = this.getString(this.getColumnIndex("detail_desc"));
			return strDesc + " " + strData;
		}

	}

	private void AddRow(MAContactsEmailSelectCursor aCursor, String aAddress, String aDesc) {
		MatrixCursor.RowBuilder rb= aCursor.newRow();
		// The _id value is the cursor's row count as a string, so each row gets a distinct, rising
		// id.
		rb.add(Integer.toString(aCursor.getCount()));
		rb.add(aAddress);
		rb.add(aDesc);	
	}

	/**
	 * Returns without rows when there is no context or the contact has no email list.
	 */
	private void fillContactData() {
		if (parentContext == null)
			return;
		
		MAContactsActivity ctx = (MAContactsActivity) parentContext;
 		
		ArrayList<MAContactsEmail> details = currContact.getEmailList();
		if (details == null)
			return;

		for (int nCount=0 ; nCount< details.size(); nCount++)
		{
			MAContactsEmail phone = details.get(nCount);
			if (phone == null)
				continue;

			String strNumber = phone.getAddress();
			int nType = phone.getType();
			boolean bInList = false;
			// Only earlier entries are compared, so the first occurrence of an address wins. For
			// example, addresses a, b, a give two rows, a and b, and a keeps the type of its first
			// entry. Null entries are skipped both as candidates and as comparison targets.
			for (int nInnerCount=0; nInnerCount < nCount; nInnerCount ++)
			{
				MAContactsEmail innerPhone = details.get(nInnerCount);
				if (innerPhone == null)
					continue;
					
				String strOtherNumber = innerPhone.getAddress();
				if (strOtherNumber.equals(strNumber))
				{
					bInList = true;
					break;
				}
			}
			if (bInList == false)
			{
				// The description column holds the type label from the hosting activity, not the
				// raw type code.
				AddRow(matcur, strNumber, ctx.getEmailTypeString(nType));		
			}

		}
	}
	
	
	public void refreshContactDetails()
	{
		if (parentContext == null)
			return;

		// Creem el cursor.
		String[] strDetailProjection = new String[] {
				"_id",
				"detail_data",
				"detail_desc",
				"detail_type"
		};
		// A new cursor replaces the old one on each refresh, so rows never pile up across calls.
		matcur = new MAContactsEmailSelectCursor(strDetailProjection);
		
		// Donam dades al cursor.
		fillContactData();

		// Creem el adaptador.		
		String[] strDisplayFields={ "detail_data", "detail_desc"};
		// Only address and description are shown; SimpleCursorAdapter still needs the _id column.
		int[] intDisplayViews={ R.id.contacts_view_text_1, R.id.contacts_view_text_2};
		int nFlags = 0;
		// Flags 0 sets neither auto-requery nor content observation, so the list changes only when
		// this method builds a new adapter.
		detailListAdapter = new SimpleCursorAdapter(parentContext, R.layout.contacts_contactviewitem, matcur,strDisplayFields,intDisplayViews, nFlags);
		mDetailList.setAdapter(detailListAdapter);
		}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		super.createAccessibleDialog(aInflater, aContainer, aSavedInstanceState);
		View view = aInflater.inflate(R.layout.contacts_viewdetails, aContainer);
		// Must be set before refreshContactDetails, which returns early while parentContext is
		// null.
		parentContext = this.getContext();
		mDetailList = (ListView) view.findViewById(R.id.contacts_ContactDetailList);
		refreshContactDetails();

		mDetailList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> aAdapterView,
							View aView, int aPosition, long aId) {
						// getItem returns the adapter's one shared cursor, so it is moved to the
						// tapped row before column 1, detail_data, is read.
						MAContactsEmailSelectCursor oItem = (MAContactsEmailSelectCursor) detailListAdapter.getItem(aPosition);
						oItem.moveToPosition(aPosition);
						String strData = oItem.getString(1);
						MAContactsActivity ctx = (MAContactsActivity) parentContext;
						if (ctx != null)
						{
							ctx.onSelectEmailAddress(strData, mCommand);
							MAContactsSelectEmailAddressDlg.this.dismiss();
						}
					}
				}
			);

		// The layout is shared with the contact view; hiding these buttons leaves only the
		// selectable list.
		Button btnEditChanges = (Button) view.findViewById(R.id.contactsview_button_editchanges);
		btnEditChanges.setVisibility(View.GONE);
		Button btnDeleteContact = (Button) view.findViewById(R.id.contactsview_button_deletecontact);
		btnDeleteContact.setVisibility(View.GONE);
		setFocusOnShow(mDetailList);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}	
}
