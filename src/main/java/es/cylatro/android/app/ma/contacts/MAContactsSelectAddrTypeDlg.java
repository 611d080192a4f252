/*
 * Shows a dialog listing three fixed address type codes as localized labels and passes the one the
 * user taps to the hosting edit-contact activity. onCreateView builds addrTypeEntry objects that
 * look up their labels through parentContext, so that field must be set before any entry is
 * created. The list displays each entry through its toString, and the click listener reads the
 * code back from the tapped entry, passes it on and dismisses the dialog.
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
import es.cylatro.android.lib.contactsapi.MAContactsAddress;

import java.util.ArrayList;

public class MAContactsSelectAddrTypeDlg extends AccessibleDialog {
	private ArrayAdapter<addrTypeEntry> myAdapter;
	Context parentContext = null;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		super.createAccessibleDialog(aInflater, aContainer, aSavedInstanceState);
		View view = aInflater.inflate(R.layout.contacts_selectnumbertype, aContainer);
		// Set before the entries are built, because each addrTypeEntry constructor reads
		// parentContext to fetch its label.
		parentContext = this.getContext();
		
		ListView myList = (ListView) view.findViewById(R.id.contacts_NumberList);
		// The codes are plain literals; setAddrType compares each with the MAContactsAddress
		// constants, and a code matching none of them gets the unknown label.
		ArrayList<addrTypeEntry> texts = new ArrayList<addrTypeEntry>();
		texts.add(new addrTypeEntry(1));
		texts.add(new addrTypeEntry(2));
		texts.add(new addrTypeEntry(3));
		
		// simple_list_item_1 shows each entry's toString, which is the label cached when its code
		// was set.
		myAdapter = new ArrayAdapter<addrTypeEntry>(parentContext, android.R.layout.simple_list_item_1, texts); 
		myList.setAdapter(myAdapter);
		
		myList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> aAdapterView,
							View aView, int aPosition, long aId) {
						int nNumType = myAdapter.getItem(aPosition).getAddrType();
						// The host must be an MAContactsEditContactActivity; any other activity
						// makes this cast throw.
						MAContactsEditContactActivity ctx = (MAContactsEditContactActivity) parentContext;
						if (ctx != null)
							ctx.onSetAddrType(nNumType);
						MAContactsSelectAddrTypeDlg.this.dismiss();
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
	 * Pairs one address type code with its label, which is resolved once in setAddrType rather
	 * than on each display.
	 */
	private class addrTypeEntry {
		private int nAddrType;
		private String strType;

		public void setAddrType(int aType) {
			nAddrType = aType;
			
			switch (aType)
			{
				case MAContactsAddress.ADDR_TYPE_HOME:
					strType = parentContext.getString(R.string.contacts_addrtype_home);
					break;
				case MAContactsAddress.ADDR_TYPE_WORK:
					strType = parentContext.getString(R.string.contacts_addrtype_work);
					break;
				case MAContactsAddress.ADDR_TYPE_OTHER:
					strType = parentContext.getString(R.string.contacts_addrtype_other);
					break;
				default:
					strType = parentContext.getString(R.string.contacts_addrtype_unknown);
					break;
			}
		}

		public int getAddrType() {
			return nAddrType;
		}

		public addrTypeEntry(int aType) {
			setAddrType(aType);
		}

		@Override
		public String toString() {
			return strType;
		}	
		
	}	
}
