package es.cylatro.android.lib.contactsapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.ContactsContract;

/** 
 * Base class containing functions and constants used by the contacts system.
 * The concrete implementation is chosen at runtime depending on the Android
 * SDK version on which the application is running.
 */
public abstract class MAContactsContactAPI {
	
	public static final int API_VERSION_PRE_V2 = 1; // SDK below 5
	public static final int API_VERSION_POST_V2 = 2; // SDK 5 and above

	// Filters for the contact query
	public static final int CONTACTS_FILTER_NONE = 0;
	public static final int CONTACTS_FILTER_HAS_PHONE = 1;
	public static final int CONTACTS_FILTER_HAS_EMAIL = 2;
	
	// Flags for the populate functions
	public static final int CONTACTS_POPULATE_FLAGS_NAME 		= 0x0001;
	public static final int CONTACTS_POPULATE_FLAGS_PHONE 		= 0x0002;
	public static final int CONTACTS_POPULATE_FLAGS_EMAIL		= 0x0004;
	public static final int CONTACTS_POPULATE_FLAGS_ADDRESS		= 0x0008;
	public static final int CONTACTS_POPULATE_FLAGS_ORGANIZATION = 0x0010;
	public static final int CONTACTS_POPULATE_FLAGS_IM			= 0x0020;
	public static final int CONTACTS_POPULATE_FLAGS_NOTES		= 0x0040;
	public static final int CONTACTS_POPULATE_FLAGS_ALL			= -1;
	
	public static final String[] matcurcolumns = { ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID };
	
	private static MAContactsContactAPI api;
	
	// *******************************************************************
	//                   CONTACTS API QUERIES
	// ******************************************************************* 
	/**
	 * Used to get a fully populated contact for building
	 * */
	public abstract MAContactsContact getFullyPopulatedContact(String contactID);
	
	/**
	 * Create intent to be used to add new contact.
	 * Note: This is an intent to add a single new contact to a database
	 * @return Intent used to add a new contact to the database
	 */
	public abstract Intent getContactIntent();
	
	/**
	 * Get raw bitmap photo for the specified photoID if one exists
	 * @param photoID - id of the photo
	 * @return the photo bitmap
	 */
	public abstract Bitmap getContactPhoto(int photoID);
	
	// *******************************************************************
	//             CONTACTS INSERT, UPDATE, DELETE API
	// ******************************************************************* 
	/**
	 * Commit the contact after building it.
	 * @param contact
	 * @param prop
	 */
	public abstract void commitContact(MAContactsContact contact, Context prop);
	
	/**
	 * Deletes a single contact from a contact list
	 * 
	 * @param contactID
	 *            contact to be deleted
	 * @return <code>true</code> if the contact was deleted
	 */
	public abstract boolean deleteContact(String contactID);

	public abstract boolean addPhoneRecord(Context context, final String data, final int type, final int rawContactID);
	public abstract boolean updatePhoneRecord(Context context, final String oldData, final String newdata, 
			final int oldType, final int newType, final int rawContactID, final int dataID);
	public abstract boolean deletePhoneRecord(Context context, final String data, final int type, final int rawContactID, final int dataID);
	
	public abstract boolean addEmailRecord(Context context, final String data, final int type, final int rawContactID);
	public abstract boolean updateEmailRecord(Context context, final String oldData, final String newdata, 
			final int oldType, final int newType, final int rawContactID, final int dataID);
	public abstract boolean deleteEmailRecord(Context context, final String data, final int type, final int rawContactID, final int dataID);

	public abstract boolean addAddressRecord(Context context, MAContactsAddress adr, final int rawContactID);
	public abstract boolean updateAddressRecord(Context context, MAContactsAddress adrOld, MAContactsAddress adrNew, final int rawContactID);
	public abstract boolean deleteAddressRecord(Context context, final MAContactsAddress address, final int rawContactID);

	/**
	 * @return the cr
	 */
	public abstract ContentResolver getCr();

	/**
	 * @param cr the cr to set
	 */
	public abstract void setCr(Context context, ContentResolver cr);
	
	/**
	 * returns an instance of the only implementation possible for the current platform level: Android SDK 3 or SDK5.
	 * @return MAContactsContactAPI object which represents the only implementation existing for the current platform level.
	 */
	public static MAContactsContactAPI getAPI() {
		if (api != null) {
			return api;
		}
		String apiClassName;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			apiClassName = "es.cylatro.android.lib.contactsapi.MAContactsContactAPISdk5";
		} else {
			apiClassName = "es.cylatro.android.lib.contactsapi.MAContactsContactAPISdk3";
		}
		
	    try {
	    	Class<? extends MAContactsContactAPI> clazz = 
	    		Class.forName(apiClassName).asSubclass(MAContactsContactAPI.class);
	    	api = clazz.newInstance();
	    }
	    catch (Exception exc) {
	        throw new IllegalStateException(exc);
	    }
	    return api;
	}

	/**
	 * Performs a runtime check against the android version of the device to determine the
	 * API level of the android platform
	 * @return API_VERSION_POST_v2 or API_VERSION_PRE_V2 depending on the current version
	 * of the android system.
	 */
	public static int getAPIVersion() {
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) { 
			return API_VERSION_POST_V2;
		} else {
			return API_VERSION_PRE_V2;
		}
	}
}
