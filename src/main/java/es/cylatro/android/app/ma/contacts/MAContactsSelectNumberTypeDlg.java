/*
 * Shows a dialog listing four fixed phone type codes as localized labels and passes the one the
 * user taps to the hosting edit-contact activity. Each phoneTypeEntry looks up its label through
 * parentContext when it is built, so onCreateView sets that field before creating entries. The
 * ArrayAdapter shows the entries through toString in the order they were added. The click listener
 * reads the code of the tapped entry, calls onSetPhoneType and dismisses the dialog.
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
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

public class MAContactsSelectNumberTypeDlg extends AccessibleDialog {
	private ArrayAdapter<phoneTypeEntry> myAdapter;
	Context parentContext = null;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		super.createAccessibleDialog(aInflater, aContainer, aSavedInstanceState);
		View view = aInflater.inflate(R.layout.contacts_selectnumbertype, aContainer);
		// Set before the entries below, because each phoneTypeEntry constructor reads
		// parentContext to fetch its label.
		parentContext = this.getContext();
		
		ListView myList = (ListView) view.findViewById(R.id.contacts_NumberList);
		// The list shows entries in the order added here, 1, 3, 2, 7, not in numeric order. Each
		// literal is matched in setPhoneType against the MAContactsPhone constants.
		ArrayList<phoneTypeEntry> texts = new ArrayList<phoneTypeEntry>();
		texts.add(new phoneTypeEntry(1));
		texts.add(new phoneTypeEntry(3));
		texts.add(new phoneTypeEntry(2));
		texts.add(new phoneTypeEntry(7));
		
		// simple_list_item_1 renders each entry through toString, so the row text is the label
		// cached by setPhoneType.
		myAdapter = new ArrayAdapter<phoneTypeEntry>(parentContext, android.R.layout.simple_list_item_1, texts); 
		myList.setAdapter(myAdapter);
		
		myList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> aAdapterView,
							View aView, int aPosition, long aId) {
						// The adapter keeps the entries in insertion order, so aPosition picks the
						// entry the user tapped.
						int nNumType = myAdapter.getItem(aPosition).getPhoneType();
						// The host must be an MAContactsEditContactActivity; any other activity
						// makes this cast throw.
						MAContactsEditContactActivity ctx = (MAContactsEditContactActivity) parentContext;
						if (ctx != null)
							ctx.onSetPhoneType(nNumType);
						MAContactsSelectNumberTypeDlg.this.dismiss();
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
	 * Pairs one phone type code with its label. The switch can label many more type constants than
	 * the four this dialog offers.
	 */
	private class phoneTypeEntry {
		private int nPhoneType;
		private String strType;

		/**
		 * Stores the code and resolves its label once, so toString does no lookup each time a row
		 * is drawn.
		 */
		public void setPhoneType(int aType) {
			nPhoneType = aType;
			
			switch (aType)
			{
				case MAContactsPhone.PHONE_TYPE_HOME:
					strType = parentContext.getString(R.string.contacts_phonetype_home);
					break;
				case MAContactsPhone.PHONE_TYPE_MOBILE:
					strType = parentContext.getString(R.string.contacts_phonetype_mobile);
					break;
				case MAContactsPhone.PHONE_TYPE_WORK:
					strType = parentContext.getString(R.string.contacts_phonetype_work);
					break;
				case MAContactsPhone.PHONE_TYPE_FAX_WORK:
					strType = parentContext.getString(R.string.contacts_phonetype_fax_work);
					break;
				case MAContactsPhone.PHONE_TYPE_FAX_HOME:
					strType = parentContext.getString(R.string.contacts_phonetype_fax_home);
					break;
				case MAContactsPhone.PHONE_TYPE_PAGER:
					strType = parentContext.getString(R.string.contacts_phonetype_pager);
					break;
				case MAContactsPhone.PHONE_TYPE_OTHER:
					strType = parentContext.getString(R.string.contacts_phonetype_other);
					break;
				case MAContactsPhone.PHONE_TYPE_CALLBACK:
					strType = parentContext.getString(R.string.contacts_phonetype_callback);
					break;
				case MAContactsPhone.PHONE_TYPE_CAR:
					strType = parentContext.getString(R.string.contacts_phonetype_car);
					break;
				case MAContactsPhone.PHONE_TYPE_COMPANY_MAIN:
					strType = parentContext.getString(R.string.contacts_phonetype_company_main);
					break;
				case MAContactsPhone.PHONE_TYPE_ISDN:
					strType = parentContext.getString(R.string.contacts_phonetype_isdn);
					break;
				case MAContactsPhone.PHONE_TYPE_MAIN:
					strType = parentContext.getString(R.string.contacts_phonetype_main);
					break;
				case MAContactsPhone.PHONE_TYPE_OTHER_FAX:
					strType = parentContext.getString(R.string.contacts_phonetype_other_fax);
					break;
				case MAContactsPhone.PHONE_TYPE_RADIO:
					strType = parentContext.getString(R.string.contacts_phonetype_radio);
					break;
				case MAContactsPhone.PHONE_TYPE_TELEX:
					strType = parentContext.getString(R.string.contacts_phonetype_telex);
					break;
				case MAContactsPhone.PHONE_TYPE_TTY_TDD:
					strType = parentContext.getString(R.string.contacts_phonetype_tty_tdd);
					break;
				case MAContactsPhone.PHONE_TYPE_WORK_MOBILE:
					strType = parentContext.getString(R.string.contacts_phonetype_work_mobile);
					break;
				case MAContactsPhone.PHONE_TYPE_WORK_PAGER:
					strType = parentContext.getString(R.string.contacts_phonetype_work_pager);
					break;
				case MAContactsPhone.PHONE_TYPE_ASSISTANT:
					strType = parentContext.getString(R.string.contacts_phonetype_assistant);
					break;
				case MAContactsPhone.PHONE_TYPE_MMS:
					strType = parentContext.getString(R.string.contacts_phonetype_mms);
					break;
					
				// Any code that matches none of the listed constants gets the unknown label
				// instead of leaving strType null.
				default:
					strType = parentContext.getString(R.string.contacts_phonetype_unknown);
					break;
			}
		}

		public int getPhoneType() {
			return nPhoneType;
		}

		public phoneTypeEntry(int aType) {
			setPhoneType(aType);
		}

		@Override
		public String toString() {
			return strType;
		}	
		
	}	
}
