/*
 * Shows a dialog listing four fixed email type codes as localized labels and passes the one the
 * user taps to the hosting edit-contact activity. Each emailTypeEntry looks up its label through
 * parentContext when it is built, so onCreateView sets that field first. The list displays entries
 * through toString, and the click listener reads the code of the tapped entry, calls
 * onSetEmailType and dismisses the dialog.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;

import java.util.ArrayList;

public class MAContactsSelectEmailTypeDlg extends AccessibleDialog {
	private ArrayAdapter<emailTypeEntry> myAdapter;
	Context parentContext = null;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		super.createAccessibleDialog(aInflater, aContainer, aSavedInstanceState);
		View view = aInflater.inflate(R.layout.contacts_selectnumbertype, aContainer);
		// Set before the entries below, because each emailTypeEntry constructor reads
		// parentContext to fetch its label.
		parentContext = this.getContext();
		
		ListView myList = (ListView) view.findViewById(R.id.contacts_NumberList);
		// The literals are matched in setEmailType against the MAContactsEmail constants; a code
		// matching none of them gets the unknown label.
		ArrayList<emailTypeEntry> texts = new ArrayList<emailTypeEntry>();
		texts.add(new emailTypeEntry(1));
		texts.add(new emailTypeEntry(2));
		texts.add(new emailTypeEntry(3));
		texts.add(new emailTypeEntry(4));
		
		// The list shows each entry's cached label through toString, in the order the entries were
		// added.
		myAdapter = new ArrayAdapter<emailTypeEntry>(parentContext, android.R.layout.simple_list_item_1, texts); 
		myList.setAdapter(myAdapter);
		
		myList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> aAdapterView,
							View aView, int aPosition, long aId) {
						int nNumType = myAdapter.getItem(aPosition).getEmailType();
						// The host must be an MAContactsEditContactActivity; any other activity
						// makes this cast throw.
						MAContactsEditContactActivity ctx = (MAContactsEditContactActivity) parentContext;
						if (ctx != null)
							ctx.onSetEmailType(nNumType);
						MAContactsSelectEmailTypeDlg.this.dismiss();
					}
				}
			);
		setFocusOnShow(myList);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}	
	
	/**
	 * Pairs one email type code with its label, which is resolved once when the code is set rather
	 * than on each display.
	 */
	private class emailTypeEntry {
		private int nEmailType;
		private String strType;

		public void setEmailType(int aType) {
			nEmailType = aType;
			
			switch (aType)
			{
				case MAContactsEmail.EMAIL_TYPE_HOME:
					strType = parentContext.getString(R.string.contacts_emailtype_home);
					break;
				case MAContactsEmail.EMAIL_TYPE_WORK:
					strType = parentContext.getString(R.string.contacts_emailtype_work);
					break;
				case MAContactsEmail.EMAIL_TYPE_OTHER:
					strType = parentContext.getString(R.string.contacts_emailtype_other);
					break;
				case MAContactsEmail.EMAIL_TYPE_MOBILE:
					strType = parentContext.getString(R.string.contacts_emailtype_mobile);
					break;
				default:
					strType = parentContext.getString(R.string.contacts_emailtype_unknown);
					break;
			}
		}

		public int getEmailType() {
			return nEmailType;
		}

		public emailTypeEntry(int aType) {
			setEmailType(aType);
		}

		@Override
		public String toString() {
			return strType;
		}	
		
	}	
}
