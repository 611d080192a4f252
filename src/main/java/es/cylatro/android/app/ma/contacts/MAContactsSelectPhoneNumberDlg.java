/*
 * Lists the distinct phone numbers of one contact and sends the one the user taps back to the
 * hosting contacts activity, together with a command supplied by the caller. refreshContactDetails
 * builds a MatrixCursor, fills it from the stored contact through fillContactData and binds it to
 * the list with a SimpleCursorAdapter. It runs from both SetCurrentContact and onCreateView, so
 * the list follows the current contact whichever happens last. The reused detail layout's edit and
 * delete buttons are hidden. A click sends the tapped row's number to onSelectPhoneNumber and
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
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

public class MAContactsSelectPhoneNumberDlg extends AccessibleDialog {
	private Context parentContext = null;
	private ListView mDetaillist;
	private SimpleCursorAdapter detailListAdapter;
	private MAContactsContact currContact = null;
	private MAContactsPhoneSelectCursor matcur;
	private int mCommand = 0;
	
	/**
	 * Before onCreateView, parentContext is still null, so the refresh returns at once and
	 * onCreateView builds the list instead. Once the view exists, the refresh rebuilds it for the
	 * new contact. Building rows does not read mCommand, so it can be set afterwards.
	 */
	public void SetCurrentContact(MAContactsContact aContact, int aCommand)
	{
		currContact = aContact;
		refreshContactDetails();
		mCommand = aCommand;
	}

	/**
	 * Cursor whose toString gives the current row as description, a space, then the number.
	 */
	private class MAContactsPhoneSelectCursor extends MatrixCursor
	{
		public MAContactsPhoneSelectCursor(String[] aArray) {
			super(aArray);
		}

		public MAContactsPhoneSelectCursor(String[] aArray, int aInt) {
			super(aArray, aInt);
		}

		@Override
		public String toString()
		{
			String strData = this.getString(this.getColumnIndex("detail_data"));
			String strDesc = this.getString(this.getColumnIndex("detail_desc"));
			return strDesc + " " +strData;
		}
	}

	private void AddRow(MAContactsPhoneSelectCursor aCursor, String aTelef, String aDesc) {
		MatrixCursor.RowBuilder rb= aCursor.newRow();
		// The _id value is the cursor's row count as a string, so each row gets a distinct, rising
		// id.
		rb.add(Integer.toString(aCursor.getCount()));
		rb.add(aTelef);
		rb.add(aDesc);	
	}

	/**
	 * Returns without rows when there is no context or the contact has no phone list.
	 */
	private void fillContactData() {
		if (parentContext == null)
			return;
		
		MAContactsActivity ctx = (MAContactsActivity) parentContext;
 		
		ArrayList<MAContactsPhone> details = currContact.getPhone();
		if (details == null)
			return;

		for (int nCount=0 ; nCount< details.size(); nCount++)
		{
			MAContactsPhone phone = details.get(nCount);
			if (phone == null)
				continue;

			String strNumber = phone.getNumber();
			int nType = phone.getType();
			boolean bInList = false;
			// Only earlier entries are compared, so each exact number string appears once, with
			// the type of its first entry. For example, numbers x, y, x give two rows, x and y.
			// Null entries are skipped on both sides.
			for (int nInnerCount=0; nInnerCount < nCount; nInnerCount ++)
			{
				MAContactsPhone innerPhone = details.get(nInnerCount);
				if (innerPhone == null)
					continue;
					
				String strOtherNumber = innerPhone.getNumber();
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
				AddRow(matcur, strNumber, ctx.getPhoneTypeString(nType));		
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
		// A fresh cursor replaces the old one on each refresh, so rows never pile up across calls.
		matcur = new MAContactsPhoneSelectCursor(strDetailProjection);
		
		// Donam dades al cursor.
		fillContactData();

		// Creem el adaptador.		
		String[] strDisplayFields={ "detail_data", "detail_desc"};
		// Only number and description are shown; SimpleCursorAdapter still needs the _id column.
		int[] intDisplayViews={ R.id.contacts_view_text_1, R.id.contacts_view_text_2};
		int nFlags = 0;
		// Flags 0 sets neither auto-requery nor content observation, so the list changes only when
		// a new adapter is built here.
		detailListAdapter = new SimpleCursorAdapter(parentContext, R.layout.contacts_contactviewitem, matcur,strDisplayFields,intDisplayViews, nFlags);
		mDetaillist.setAdapter(detailListAdapter);
		}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		super.createAccessibleDialog(aInflater, aContainer, aSavedInstanceState);
		View view = aInflater.inflate(R.layout.contacts_viewdetails, aContainer);
		// Must be set before refreshContactDetails, which returns early while parentContext is
		// null.
		parentContext = this.getContext();
		mDetaillist = (ListView) view.findViewById(R.id.contacts_ContactDetailList);
		refreshContactDetails();

		mDetaillist.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> aAdapterView,
							View aView, int aPosition, long aId) {
						// getItem returns the adapter's one shared cursor, so it is moved to the
						// tapped row before column 1, detail_data, is read.
						MAContactsPhoneSelectCursor oItem = (MAContactsPhoneSelectCursor) detailListAdapter.getItem(aPosition);
						oItem.moveToPosition(aPosition);
						String strData = oItem.getString(1);
						MAContactsActivity ctx = (MAContactsActivity) parentContext;
						if (ctx != null)
						{
							ctx.onSelectPhoneNumber(strData, mCommand);
							MAContactsSelectPhoneNumberDlg.this.dismiss();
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
		setFocusOnShow(mDetaillist);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}	
}
