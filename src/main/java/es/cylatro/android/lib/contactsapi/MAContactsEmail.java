/*
 * Value object for one email address with its type code and a row id.
 */
package es.cylatro.android.lib.contactsapi;

public class MAContactsEmail
{

    public static final int EMAIL_TYPE_UNKNOWN = 0;
    public static final int EMAIL_TYPE_WORK = 2;
    public static final int EMAIL_TYPE_HOME = 1;
    public static final int EMAIL_TYPE_OTHER = 3;
    /**
     * Shares the value 0 with EMAIL_TYPE_UNKNOWN, so the two cannot be told apart from a stored
     * type.
     */
    public static final int EMAIL_TYPE_CUSTOM = 0;
    public static final int EMAIL_TYPE_MOBILE = 4;

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getRawContactID()
    {
        return rawContactID;
    }

    public void setRawContactID(int rawContactID)
    {
        this.rawContactID = rawContactID;
    }

	public MAContactsEmail(String address, int type, int rawContactID)
	{
		this.address= address;
		this.type = type;
		this.rawContactID = rawContactID;
	}

	/**
	 * MAContactsContactAPISdk3 fills this with the email's contact_methods row _ID, which its
	 * update and delete calls put into the row URI.
	 */
	private int rawContactID;
	private String address;
	private int type;
}
