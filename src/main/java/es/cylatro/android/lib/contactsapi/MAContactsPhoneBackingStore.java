/*
 * Tracks one phone number being edited: the current number and type, plus the original numbers
 * with the raw contact ids they came from.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsPhoneBackingStore {
	// The original number and currently working number
	public ArrayList<String> arstrOrigNumber;
	public String strCurrNumber;
	// The original type and current working type
	public int nOrigType = MAContactsPhone.PHONE_TYPE_UNKNOWN;
	public int nCurrType = MAContactsPhone.PHONE_TYPE_HOME;
	public ArrayList<Integer> arRawContactIDs;
	
	public MAContactsPhoneBackingStore() {
		arstrOrigNumber = new ArrayList<String>();
		arRawContactIDs = new ArrayList<Integer>();
	}
	
	/**
	 * Original and current values start equal, and each list holds one entry.
	 */
	public MAContactsPhoneBackingStore(String strNumber, int nType, int rawContactID) {
		arstrOrigNumber = new ArrayList<String>();
		arstrOrigNumber.add(strNumber);
		this.strCurrNumber = strNumber;
		this.nOrigType = nType;
		this.nCurrType = nType;
		arRawContactIDs = new ArrayList<Integer>();
		arRawContactIDs.add(Integer.valueOf(rawContactID));
	}
	
	/**
	 * Appends to both lists at once so indexes stay paired; the current number and types are
	 * untouched.
	 */
	public void addRawContactPhone(int rawContactID, String strNumber) {
		arRawContactIDs.add(Integer.valueOf(rawContactID));
		arstrOrigNumber.add(strNumber);
	}
}
