package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

/** 
 * Containing class for an address and the raw contact IDs that have the same address.
 */
public class MAContactsAddressBackingStore {
	/** original addresses prior to the addition and removal process for saving contact **/
	public ArrayList<MAContactsAddress> arOrigAddr = new ArrayList<MAContactsAddress>();
	public ArrayList<Integer> arRawContactIDs;
	public MAContactsAddress currAddress;
	
	public MAContactsAddressBackingStore() {
		arRawContactIDs = new ArrayList<Integer>();
		currAddress = new MAContactsAddress();
	}
	
	public MAContactsAddressBackingStore(MAContactsAddress address, int rawID) {
		arOrigAddr.add(address);
		arRawContactIDs = new ArrayList<Integer>();
		arRawContactIDs.add(rawID);
		currAddress = address.copy();
	}
	
	public void addRawContactAddr(MAContactsAddress address, int rawID) {
		arRawContactIDs.add(rawID);
		arOrigAddr.add(address);
	}
}
