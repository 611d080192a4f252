package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

/** 
 * Container class for all contact field data. Another class, MAContactsOrganization, is used to group
 * data relative to company, job positions, and such. All other data is present here.
**/
public class MAContactsContact {
	/** The unique id of the contact **/
	private String id;
	/** The contact photo id **/
	private int photo_id;
	/** The full name (first, middle, last name) of the contact **/
	private String displayName;
	/** First name of the contact **/
	private String firstName;
	/** Middle name of the contact **/
	private String middleName;
	/** Last name of the contact **/
	private String lastName;
	/**  List of all phones associated with a contact **/
	private ArrayList<MAContactsPhone> phone;
	/**  List of all emails associated with a contact **/
	private ArrayList<MAContactsEmail> email;
	/** Address of this contact. ***/
	private ArrayList<MAContactsAddress> addresses;
	/** Notes for the contact ***/
	private ArrayList<String> notes;
	/** IM addresses for the contact ***/
	private ArrayList<MAContactsIM> imAddresses;
	
	/** Organization of the contact (name, company, etc.) **/
	private MAContactsOrganization organization = null;
	
	public MAContactsContact() {
		super();
		addresses = new ArrayList<MAContactsAddress>();
	}
	
	
	/**
	 * @return the organization
	 */
	public MAContactsOrganization getOrganization() {
		return organization;
	}
	/**
	 * @param organization the organization to set
	 */
	public void setOrganization(MAContactsOrganization organization) {
		this.organization = organization;
	}
	/**
	 * @return the imAddresses
	 */
	public ArrayList<MAContactsIM> getImAddresses() {
		return imAddresses;
	}
	/**
	 * @param imAddresses the imAddresses to set
	 */
	public void setImAddresses(ArrayList<MAContactsIM> imAddresses) {
		this.imAddresses = imAddresses;
	}
	
	public void addImAddresses(MAContactsIM address) {
		if (imAddresses == null) imAddresses = new ArrayList<MAContactsIM>();
		imAddresses.add(address);
	}

	/**
	 * @return the notes
	 */
	public ArrayList<String> getNotes() {
		return notes;
	}
	/**
	 * @param notes the notes to set
	 */
	public void setNotes(ArrayList<String> notes) {
		this.notes = notes;
	}
	
	public void addNote(String note) {
		if (notes == null) notes = new ArrayList<String>();
		notes.add(note);
	}
	/**
	 * @return the addresses
	 */
	public ArrayList<MAContactsAddress> getAddresses() {
		return addresses;
	}
	/**
	 * @param addresses the addresses to set
	 */
	public void setAddresses(ArrayList<MAContactsAddress> addresses) {
		this.addresses = addresses;
	}
	
	public void addAddress(MAContactsAddress address) {
		addresses.add(address);
	}
	
	/**
	 * @return the emailList. This is the list of all emails associated with a contact. Each email
	 * is an object.
	 */
	public ArrayList<MAContactsEmail> getEmailList() {
		return email;
	}
	
	/**
	 * @param emails the emailList to set. As always, this list is formed by objects containing
	 * the email business card, home card or other.
	 */
	public void setEmailList(ArrayList<MAContactsEmail> emails) {
		this.email = emails;
	}
	
	/**
	 * @param newEmail - add an email to the email list
	 */
	public void addEmail(MAContactsEmail newEmail) {
		if (this.email == null) this.email = new ArrayList<MAContactsEmail>();
		this.email.add(newEmail);
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the photo_id
	 */
	public int getPhotoId() {
		return photo_id;
	}
	/**
	 * @param photo_id the photo_id to set
	 */
	public void setPhotoId(int photo_id) {
		this.photo_id = photo_id;
	}
	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}
	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	/**
	 * @return the middleName
	 */
	public String getMiddleName() {
		return middleName;
	}
	/**
	 * @param middleName the middleName to set
	 */
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}
	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	/**
	 * @return the phone
	 */
	public ArrayList<MAContactsPhone> getPhone() {
		return phone;
	}
	/**
	 * @param phonelist - the phone list to set
	 */
	public void setPhoneList(ArrayList<MAContactsPhone> phonelist) {
		this.phone = phonelist;
	}
	/**
	 * @param phonenumber - add a phone to PhoneList
	 */
	public void addPhoneList(MAContactsPhone phonenumber) {
		if (this.phone == null) this.phone = new ArrayList<MAContactsPhone>();
		this.phone.add(phonenumber);
	}
	
	/**
	 * Phone record. Null if there is no phone list or the index is past its end.
	 * @param index Index of the phone record.
	 * @return Retrieve the phone object which is at the given index.
	 */
	public MAContactsPhone getPhone(int index) {
		if (phone == null) return null;
		if (index >= phone.size()) return null;
		return phone.get(index);
	}
	
	/**
	 * @return the amount of phone records associated with this contact
	 */
	public int getPhoneCount() {
		if (phone == null) return 0;
		return phone.size();
	}
	
	/**
	 * Email record. Null if there is no email list or the index is past its end.
	 * @param index Index of the email record.
	 * @return Retrieve the email object which is at the given index.
	 */
	public MAContactsEmail getEmail(int index) {
		if (email == null) return null;
		if (index >= email.size()) return null;
		return email.get(index);
	}
	
	/**
	 * @return the amount of email records associated with this contact
	 */
	public int getEmailCount() {
		if (email == null) return 0;
		return email.size();
	}
}
