package es.cylatro.android.lib.contactsapi;

/** 
 * This class is simply a container for an address. It is normally used inside the MAContactsContact
 * object.<br/>
 * See the ADDR_TYPE_... fields below for an explanation of the address types.
 */
public class MAContactsAddress {
	/** Unknown type of address. **/
	public static final int ADDR_TYPE_UNKNOWN = 0;
	/** The address is a home address. This is the default value **/
	public static final int ADDR_TYPE_HOME    = 1;
	/** The address is a work address **/
	public static final int ADDR_TYPE_WORK    = 2;
	/** Type is other. **/
	public static final int ADDR_TYPE_OTHER   = 3;

	/* Address type: home, work, other, unknown **/
	private int type;
	/* PoBox of the contact **/
	private String poBox;
	/* Street name, number, appartment number **/
	private String street;
	/* City name of the contact **/
	private String city;
	/* State (for us, province) for our contact **/
	private String state;
	/* Postal code for our contact **/
	private String postalCode;
	/* Country for our contact **/
	private String country;
	/** ID of the raw contact for our contact **/
	private int rawContactID;
	/* Address as a string, if we need to change it **/
	private String asString = "";
	/* addresses table record id for use with updating addresses **/
	private long id = 0;

	public MAContactsAddress() {
		super();
		asString = "";
		type = ADDR_TYPE_HOME;
		rawContactID = 0;
	}
	
	/**
	 * Build the address from the complete address (single line string)
	 * @param as_string : Complete address as a string
	 * @param type : Type of address (either, home, work or other).
	 * @param rawContactID : ID of the raw contact.
	 */
	public MAContactsAddress(String as_string, int type, int rawContactID) {
		super();
		asString = as_string;
		this.type = type;
		this.rawContactID = rawContactID;
	}
	
	/**
	 * Build the address as a container of its fields
	 * @param poBox PoBox in the contact address
	 * @param street Street (normal residence address)
	 * @param city City where the contact lives
	 * @param state State in the US, province in any other country
	 * @param postalCode Postal code, for instance.
	 * @param country Country of the contact
	 * @param type Type of address. Vaild values are ADDR_TYPE_HOME, ADDR_TYPE_WORK, ADDR_TYPE_OTHER
	 * @param rawContactID ID of the raw contact.
	 */
	public MAContactsAddress(String poBox, String street,String city, String state, String postalCode,
			 String country, int type, int rawContactID) {
		super();
		setPoBox(poBox);
		setStreet(street);
		setCity(city);
		setState(state);
		setPostalCode(postalCode);
		setCountry(country);
		setType(type);
		setRawContactID(rawContactID);
	}
	
	/**
	 * Retrieve the type of this address
	 * @return A value which can be equal to: ADDR_TYPE_HOME, ADDR_TYPE_WORK, ADDR_TYPE_OTHER
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Change type of address.
	 * @param type Type for this address. See the constant fields declared in the beginning of the
	 * class for more informations.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Retrieve the PoBox part of this address
	 * @return the poBox
	 */
	public String getPoBox() {
		return poBox;
	}
	/**
	 * Change the PoBox record.
	 * @param poBox to set
	 */
	public void setPoBox(String poBox) {
		this.poBox = poBox;
	}
	/**
	 * @return the street
	 */
	public String getStreet() {
		return street;
	}
	/**
	 * @param street the street to set
	 */
	public void setStreet(String street) {
		this.street = street;
	}
	
	/**
	 * Retrieve the name of the city for this address object.
	 * @return the city
	 */
	public String getCity() {
		return city;
	}
	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}
	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * @return the postalCode
	 */
	public String getPostalCode() {
		return postalCode;
	}
	/**
	 * @param postalCode the postalCode to set
	 */
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}
	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}
	/**
	 * @return the getRawContactID
	 */
	public int getRawContactID() {
		return rawContactID;
	}
	/**
	 * @param rawContactID the rawContactID to set
	 */
	public void setRawContactID(int rawContactID) {
		this.rawContactID = rawContactID;
	}
	
	/**
	 * Returns the asString value if set, otherwise builds the complete address from its parts.
	 */
	public String toString() {
		if (asString.length() > 0) {
			return asString;
		}
		String ret = "";
		
		if(getPoBox() != null){
			ret = getPoBox() + " ";
		}
		if(getStreet() != null){
			ret += getStreet() + " ";
		}
		if(getCity() != null){
			ret += getCity() + ", ";
		}
		if(getState() != null){
			ret += getState() + " ";
		}
		if(getPostalCode() != null){
			ret += getPostalCode() + " ";
		}
		if(getCountry() != null){
			ret += getCountry();
		}
		return ret;
	}
	
	/**
	 * Retrieve the address as it was stored as a single string.
	 * @return the asString value
	 */
	public String getAsString() {
		return asString;
	}
	/**
	 * Set the asString variable, which is used when we are filling in less fields than the ones
	 * available.
	 * @param asString: String representing the address as it was typed in the address box.
	 */
	public void setAsString(String asString) {
		this.asString = asString;
	}
	
	/**
	 * Check this object with a provided address if their field are equivalent. They do not
	 * have to be exactly the same. They must only have same type (home,work, other, unknown) and
	 * equal toString() values.
	 * @param addressToCompare
	 * @return <code>true</code> if both addresses are equivalent.
	 */
	public boolean isEquivalent(MAContactsAddress addressToCompare) {
		String strThis = this.toString();
		String strOther = addressToCompare.toString();
		boolean addressEqual = false;
		if (type == addressToCompare.type) {
			if (strThis.equals(strOther)) {
				addressEqual = true;
			}
		}
		return addressEqual;
	}
	
	/**
	 * Get an object which is a copy of the address fields, type and raw contact ID of the
	 * current address.
	 * @return Copy of this object, which, can be modified freely.
	 */
	public MAContactsAddress copy() {
		// Copy the address fields.
		MAContactsAddress result = new MAContactsAddress();
		result.setPoBox(getPoBox());
		result.setStreet(getStreet());
		result.setCity(getCity());
		result.setState(getState());
		result.setPostalCode(getPostalCode());
		result.setCountry(getCountry());
		result.setAsString(getAsString());
		result.setType(getType());
		result.setRawContactID(getRawContactID());
		return result;
	}

	/**
	 * Retrieve id of this address record.
	 * @return the record id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Change id of this address record.
	 * @param id the record id
	 */
	public void setId(long id) {
		this.id = id;
	}
	
}
