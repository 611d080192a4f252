/*
 * Tracks one email being edited: its current address and type beside the original addresses and
 * the raw contact ids they came from.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsEmailBackingStore {
	// The original email and currently working email
	public ArrayList<String> arstrOrigEmail;
	public String strCurrEmail;
	// The original type and current working type
	public int nOrigType = MAContactsEmail.EMAIL_TYPE_UNKNOWN;
	public int nCurrType = MAContactsEmail.EMAIL_TYPE_HOME;
	public ArrayList<Integer> arRawContactIDs;
	
	/**
	 * Leaves strCurrEmail null, with the original type unknown and the current type home.
	 */
	public MAContactsEmailBackingStore() {
		arstrOrigEmail = new ArrayList<String>();
		arRawContactIDs = new ArrayList<Integer>();
	}
		
	public MAContactsEmailBackingStore(String strEmail, int nType, int rawContactID) {
		arstrOrigEmail = new ArrayList<String>();
		arstrOrigEmail.add(strEmail);
		this.strCurrEmail = strEmail;
		this.nOrigType = nType;
		this.nCurrType = nType;
		arRawContactIDs = new ArrayList<Integer>();
		arRawContactIDs.add(Integer.valueOf(rawContactID));
	}
	
	/**
	 * Appends to both lists together so their indexes stay aligned; the current email and types
	 * are left unchanged.
	 */
	public void addRawContactEmail(int rawContactID, String strEmail) {
		arRawContactIDs.add(Integer.valueOf(rawContactID));
		arstrOrigEmail.add(strEmail);
	}
}
