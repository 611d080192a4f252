/*
 * Value object for one phone number with a type code from the PHONE_TYPE constants and a row id.
 */
package es.cylatro.android.lib.contactsapi;

public class MAContactsPhone
{

    /**
     * mapSdk3TypeNameToType in MAContactsContactAPISdk3 yields only codes 0 to 7, each mapped to
     * the constant of equal value; it never yields 8 to 20.
     */
    public static final int PHONE_TYPE_ASSISTANT = 19;
    public static final int PHONE_TYPE_CALLBACK = 8;
    public static final int PHONE_TYPE_CAR = 9;
    public static final int PHONE_TYPE_COMPANY_MAIN = 10;
    public static final int PHONE_TYPE_FAX_HOME = 5;
    public static final int PHONE_TYPE_FAX_WORK = 4;
    public static final int PHONE_TYPE_HOME = 1;
    public static final int PHONE_TYPE_ISDN = 11;
    public static final int PHONE_TYPE_MAIN = 12;
    public static final int PHONE_TYPE_MMS = 20;
    public static final int PHONE_TYPE_MOBILE = 2;
    public static final int PHONE_TYPE_OTHER = 7;
    public static final int PHONE_TYPE_OTHER_FAX = 13;
    public static final int PHONE_TYPE_PAGER = 6;
    public static final int PHONE_TYPE_RADIO = 14;
    public static final int PHONE_TYPE_TELEX = 15;
    public static final int PHONE_TYPE_TTY_TDD = 16;
    public static final int PHONE_TYPE_WORK = 3;
    public static final int PHONE_TYPE_UNKNOWN = 0;
    public static final int PHONE_TYPE_WORK_MOBILE = 17;
    public static final int PHONE_TYPE_WORK_PAGER = 18;

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getRawContactId()
    {
        return raw_contact_id;
    }

    public void setRawContactId(int raw_contact_id)
    {
        this.raw_contact_id = raw_contact_id;
    }

	/**
	 * The third argument is stored as raw_contact_id; getPhoneNumbers passes the phone row's _ID
	 * there, not the person id, and the phone update and delete calls expect that row id.
	 */
	public MAContactsPhone(String number, int type, int contactId)
	{
		this.number = number;
		this.type = type;
		this.raw_contact_id = contactId;
	}

	private String number;
	private int type;
	private int raw_contact_id;
}
