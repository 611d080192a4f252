/*
 * Holds contacts in a list and finds one by comparing its id, parsed as an int, with a number.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsContactList {
	private ArrayList<MAContactsContact> contacts = new ArrayList<MAContactsContact>();
	
	public ArrayList<MAContactsContact> getContacts() {
		return contacts;
	}
	
	public void clear() {
		contacts.clear();
	}
	
	public void setContacts(ArrayList<MAContactsContact> contacts) {
		this.contacts = contacts;
	}
	
	public void addContact(MAContactsContact obj) {
		contacts.add(obj);
	}
	
	/**
	 * Linear scan that skips null entries and returns the first match, or null if none matches; an
	 * id before the match that is null or not numeric makes parseInt throw.
	 */
	public MAContactsContact getContactByID(int contactID) {
		MAContactsContact obj = null;
		
		for (int i = 0; i < contacts.size(); i++) {
			obj = contacts.get(i);
			if (obj != null) {
				int objContactID = Integer.parseInt(obj.getId());
				if (objContactID == contactID) {
					return obj;
				}
			}
		}
		
		obj = null;
		return obj;
	}
}
