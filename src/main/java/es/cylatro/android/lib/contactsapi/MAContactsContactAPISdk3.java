/*
 * Reads and writes people through the older android.provider.Contacts provider, and every query
 * and change goes through the ContentResolver set by setCr. getFullyPopulatedContact reads the
 * person row, then calls the readers for phones, emails, addresses, IM and organization, each
 * running its own query filtered by person id. Phones live under Contacts.Phones, while emails,
 * postal addresses and IM share contact_methods and are told apart by the kind column. The add,
 * update and delete methods reach single rows through people/<person>/phones/<row> or
 * people/<person>/contact_methods/<row> URIs, using the _ID values the readers store in each item.
 */
package es.cylatro.android.lib.contactsapi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.util.Log;

import java.util.ArrayList;

public class MAContactsContactAPISdk3 extends MAContactsContactAPI {
	private boolean cancelBuildList = false;
	/**
	 * Set by setCr; every query and write uses it directly, so setCr must run before any of them.
	 */
	private ContentResolver cr;
	
	public ContentResolver getCr() {
		return cr;
	}
	
	/**
	 * Only the resolver is kept; the context argument is not stored.
	 */
	public void setCr(Context context, ContentResolver cr) {
		this.cr = cr;
	}
	
	public Intent getContactIntent() {
		Intent intent = null;
		
		// ACTION_PICK on the people URI asks a picker activity to hand back one chosen person.
		intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		return intent;
	}

	/**
	 * Returns null for a null or empty id, for a null cursor, or when no row matches; otherwise a
	 * contact whose lists are each filled by a separate query.
	 */
	public MAContactsContact getFullyPopulatedContact(String sContactID) {
		MAContactsContact cContact = null;
		Cursor cur = null;
		
		if (sContactID == null || sContactID.length() == 0) {
			return null;
		}
		
		Uri contactURI = Uri.withAppendedPath(Contacts.People.CONTENT_URI, sContactID);
		
		cur = this.cr.query(contactURI, null, null, null, People.DISPLAY_NAME);
		if (cur != null) { 
		    try {
		        if (cur.getCount() > 0) {
		                if (cur.moveToFirst()) {
		                        // The nested readers open and close their own cursors while this
		                        // one stays open; only the display name comes from this cursor.
		                        cContact = new MAContactsContact();
		                        cContact.setId(sContactID);
		                        cContact.setPhoneList(getPhoneNumbers(sContactID));
		                        cContact.setEmailList(getEmailAddresses(sContactID));
		                        cContact.setAddresses(getContactAddresses(sContactID));
		                        cContact.setImAddresses(getIM(sContactID));
		                        cContact.setOrganization(getContactOrg(sContactID));
		                        String givenName = cur.getString(cur.getColumnIndex(People.DISPLAY_NAME));
		                        cContact.setDisplayName(givenName);
		                }
		        }
		    } finally {
		        cur.close();
		    }
		}
		
		return cContact;
	}

	/**
	 * Writes only the display name. An id below zero means a new person: the row is inserted and
	 * the contact's id is replaced by the new row id. A non-negative id updates that existing row.
	 * A null or non-numeric id makes parseInt throw, which is caught and logged, so nothing is
	 * written.
	 */
	public void commitContact(MAContactsContact cContact, Context context) {
		String id = null;
		String DisplayName = null;
		
		if (cContact == null) {
			return;
		}
		
		id = cContact.getId();
		DisplayName = cContact.getDisplayName();
		
		ContentValues values = new ContentValues();
		values.put(Contacts.PeopleColumns.NAME, DisplayName);
		
		try {
			int idInt = Integer.parseInt(id);
			// A negative id marks a contact that does not exist yet
			if (idInt < 0) {
				Uri result = this.cr.insert(People.CONTENT_URI, values);
				// The new row id is the last segment of the inserted URI, e.g. .../people/15 gives
				// "15".
				String newID = result.getLastPathSegment();
				if (newID != null) {
					cContact.setId(newID);
				}
			} else {
			        Uri contactURI = Uri.withAppendedPath(Contacts.People.CONTENT_URI, id);
				this.cr.update(contactURI, values, null, null);
			}
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
		}
		
	}
	
	/**
	 * Parses a stored type code and maps it to a PHONE_TYPE constant. Codes 0 to 7 map to the
	 * constant of the same value, e.g. "2" gives PHONE_TYPE_MOBILE (2); any other number falls to
	 * PHONE_TYPE_UNKNOWN. A non-numeric string throws NumberFormatException to the caller.
	 */
	private int mapSdk3TypeNameToType(String typeName) {
		int type = MAContactsPhone.PHONE_TYPE_UNKNOWN;
		int typeInt = Integer.parseInt(typeName);
		switch(typeInt) {
		case 0:
			type = MAContactsPhone.PHONE_TYPE_UNKNOWN;
		        break;
		case 1:
		        type = MAContactsPhone.PHONE_TYPE_HOME;
		        break;
		case 2:
		        type = MAContactsPhone.PHONE_TYPE_MOBILE;
		        break;
		case 3:
		        type = MAContactsPhone.PHONE_TYPE_WORK;
		        break;
		case 4:
		        type = MAContactsPhone.PHONE_TYPE_FAX_WORK;
		        break;
		case 5:
		        type = MAContactsPhone.PHONE_TYPE_FAX_HOME;
		        break;
		case 6:
		        type = MAContactsPhone.PHONE_TYPE_PAGER;
		        break;
		case 7:
		        type = MAContactsPhone.PHONE_TYPE_OTHER;
		        break;
		default:
			break;
		}
		
		return type;
	}
	
	/**
	 * Returns one MAContactsPhone per Phones row whose person id equals sContactID, or an empty
	 * list when there are none. The third value given to each phone is that phone row's own _ID,
	 * the row id that the phones/<row> URIs of deletePhoneRecord and updatePhoneRecord expect.
	 */
	public ArrayList<MAContactsPhone> getPhoneNumbers(String sContactID) {
		ArrayList<MAContactsPhone> arRet = null;
		Cursor phones = null;
		
		arRet = new ArrayList<MAContactsPhone>();
		phones = cr.query(Contacts.Phones.CONTENT_URI, null, 
		        Contacts.Phones.PERSON_ID + " = ?", new String[]{sContactID}, null);
		try {
		while (phones.moveToNext()) {
			int Type = mapSdk3TypeNameToType(phones.getString(phones.getColumnIndex(Contacts.Phones.TYPE)));
			int iRawContactID;
			// Unlike the other columns, a missing _ID column throws IllegalArgumentException here
			// instead of passing -1 on.
			String RawContactID = phones.getString(phones.getColumnIndexOrThrow(Contacts.Phones._ID));
			String aNumber = phones.getString(phones.getColumnIndex(Contacts.Phones.NUMBER));
			
			iRawContactID = Integer.parseInt(RawContactID);
			
			arRet.add(new MAContactsPhone(aNumber, 
		                Type, iRawContactID));
		}
		} finally {
			phones.close();
		}
		
		return arRet;
	}

	/**
	 * Reads the person's contact_methods rows of kind 1, email per the note in addEmailRecord,
	 * through the people/<id>/contact_methods URI. Each email keeps its TYPE parsed as an int and
	 * its method row _ID.
	 */
	public ArrayList<MAContactsEmail> getEmailAddresses(String sContactID) {
		ArrayList<MAContactsEmail> arRet = null;
		Cursor emails = null;
		
		arRet = new ArrayList<MAContactsEmail>();
		Uri base = Uri.withAppendedPath(People.CONTENT_URI, sContactID);
		Uri emailUri = Uri.withAppendedPath(base, "contact_methods");
		
		emails = cr.query(emailUri, null, "person = ? AND kind = ?", new String[]{sContactID, "1"}, null);
		try {
		while (emails.moveToNext()) {
			int Type = 0;
			String aEmail = emails.getString(emails.getColumnIndex(Contacts.ContactMethods.DATA));
			String RawContactID = emails.getString(emails.getColumnIndex(Contacts.ContactMethods._ID));
			int iRawContactID = 0;
			
			String strType = emails.getString(emails.getColumnIndex(Contacts.ContactMethods.TYPE));
			// TYPE must hold a number; a null or non-numeric value throws NumberFormatException
			// out of the method once the finally block has closed the cursor.
			Type = Integer.parseInt(strType);
			
			iRawContactID = Integer.parseInt(RawContactID);
			
			arRet.add(new MAContactsEmail(aEmail, Type, iRawContactID));
		}
		} finally {
			emails.close();
		}
		
		return arRet;
	}
	
	/**
	 * Same shape as getEmailAddresses but for kind 2, postal addresses, queried on the top-level
	 * contact_methods URI with the person filter. Each address is built from the single DATA
	 * string.
	 */
	public ArrayList<MAContactsAddress> getContactAddresses(String sContactID) {
		ArrayList<MAContactsAddress> arRet = null;
		Cursor addrs = null;
		
		arRet = new ArrayList<MAContactsAddress>();
		String[] selectionVals = {sContactID, "2"};
	        
		addrs = cr.query(Contacts.ContactMethods.CONTENT_URI, null, "person = ? AND kind = ?", selectionVals, null);
		try {
		while (addrs.moveToNext()) {
			int Type = 0;
			String anAddress = addrs.getString(addrs.getColumnIndex(Contacts.ContactMethods.DATA));
			String RawContactID = addrs.getString(addrs.getColumnIndex(Contacts.ContactMethods._ID));
			String strType = addrs.getString(addrs.getColumnIndex(Contacts.ContactMethods.TYPE));
			Type = Integer.parseInt(strType);
			
			arRet.add(new MAContactsAddress(anAddress, Type, 
			        Integer.parseInt(RawContactID)));
			
		}
		} finally {
			addrs.close();
		}
		
		return arRet;
	}

	public ArrayList<MAContactsIM> getIM(String sContactID) {
		ArrayList<MAContactsIM> arRet = null;
		Cursor im = null;
		
		arRet = new ArrayList<MAContactsIM>();
		
		// Here the kind comes from the platform constant instead of a literal.
		String[] imSel = { sContactID, Integer.toString(Contacts.KIND_IM) };
		
		im = cr.query(Contacts.ContactMethods.CONTENT_URI, null, Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?", imSel, null);
		try {
		// Only the first matching row is read, so at most one IM is returned, its TYPE kept as raw
		// text; a row with empty data leaves the list empty.
		if (im.moveToFirst()) {
			String anIM = im.getString(im.getColumnIndex(Contacts.ContactMethods.DATA));
			String Type = im.getString(im.getColumnIndex(Contacts.ContactMethods.TYPE));
			if (anIM.length() > 0) {
				arRet.add(new MAContactsIM(anIM, Type));
			}
		}
		
		} finally {
			im.close();
		}
		
		return arRet;
	}
	
	/**
	 * Always returns an organization object. Company and title are set only when the first
	 * organization row has a non-empty company, so a title without a company is dropped.
	 */
	public MAContactsOrganization getContactOrg(String sContactID) {

		MAContactsOrganization cRet = new MAContactsOrganization();
		Cursor org = null;
		
		String[] orgSel = { sContactID };
		
		org = cr.query(Contacts.Organizations.CONTENT_URI, null,
		        Contacts.Organizations.PERSON_ID + " = ?", orgSel, null);
		try {
		if (org.moveToFirst()) {
			String Org = org.getString(org.getColumnIndex(Contacts.Organizations.COMPANY));
			String Title = org.getString(org.getColumnIndex(Contacts.Organizations.TITLE));
	                if (Org != null && Org.length() > 0) {
	                        cRet.setOrganization(Org);
	                        cRet.setTitle(Title);
	                }
		}
		
		} finally {
			org.close();
		}
		
		return cRet;
	}
	
	/**
	 * Inserts a phone row for the given person id, with the type stored as text. Returns true
	 * whenever insert returns without throwing; the returned URI is not checked.
	 */
	public boolean addPhoneRecord(Context context, String sPhone, int nType, int rawContactID) {
		boolean bRet = false;
		
		try {
		        ContentValues cvals = new ContentValues();
		        cvals.put(Contacts.Phones.PERSON_ID, Integer.toString(rawContactID));
		        cvals.put(Contacts.Phones.NUMBER, sPhone);
		        cvals.put(Contacts.Phones.TYPE, Integer.toString(nType));
			this.cr.insert(Contacts.Phones.CONTENT_URI, cvals);
			bRet = true;
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}

	public boolean deleteContact(String contactID) {
		boolean bRet = false;
		
		return bRet;
	}

	/**
	 * Deletes the row people/<rawContactID>/phones/<rawPhoneID>, e.g. 12 and 40 give
	 * .../people/12/phones/40. sPhone and Type play no part. The clause 1 == 1 matches every row,
	 * so the URI alone narrows the delete. Returns true only when at least one row was removed.
	 */
	public boolean deletePhoneRecord(Context context, String sPhone, int Type,
			int rawContactID, int rawPhoneID) {
		boolean bRet = false;
		
		try {
			Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
	        		Integer.toString(rawContactID));
	        Uri finalURI = Uri.withAppendedPath(baseURI,
	        		"phones/" + Integer.toString(rawPhoneID));
			int updated = this.cr.delete(finalURI, "1 == " + "1", null);
			bRet = (updated > 0 ? true : false); 
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Overwrites number and type of the row at people/<rawContactID>/phones/<rawPhoneID> with the
	 * current values; the original number and type play no part. True only when the update reports
	 * at least one row.
	 */
	public boolean updatePhoneRecord(Context context, String sOrigPhone, String sCurrPhone,
			int OrigType, int CurrType, int rawContactID, int rawPhoneID) {
		boolean bRet = false;
		
		try {
			ContentValues values = new ContentValues();

			// Add Phone Number
			values.put(Contacts.Phones.NUMBER, sCurrPhone);

			// Add Type
			values.put(Contacts.Phones.TYPE, Integer.toString(CurrType));
			
	        	Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
	        		Integer.toString(rawContactID));		 
	        	Uri finalURI = Uri.withAppendedPath(baseURI,
	        		"phones/" + Integer.toString(rawPhoneID));
			int updated = this.cr.update(finalURI, values, null, null);
			bRet = (updated > 0 ? true : false); 
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Inserts the email as a contact_methods row of kind 1 under the person's URI; true means only
	 * that insert did not throw.
	 */
	public boolean addEmailRecord(Context context, String sCurrEmail, int currType, int rawContactID) {
		boolean bRet = false;

		try {
		        ContentValues cvals = new ContentValues();
		        cvals.put(Contacts.ContactMethods.PERSON_ID, Integer.toString(rawContactID));
		        //NOTE: 1 is EMAIL
		        cvals.put(Contacts.ContactMethods.KIND, Integer.toString(1));
		        cvals.put(Contacts.ContactMethods.DATA, sCurrEmail);
		        cvals.put(Contacts.ContactMethods.TYPE, Integer.toString(currType));
		        Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
		                Integer.toString(rawContactID));
		        Uri finalURI = Uri.withAppendedPath(baseURI,
		                "contact_methods");
			this.cr.insert(finalURI, cvals);
			bRet = true;
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Same URI scheme and 1 == 1 clause as deletePhoneRecord, but under contact_methods; the
	 * address and type arguments do not choose the row.
	 */
	public boolean deleteEmailRecord(Context context, String sOrigEmail, int orig_type,
			int rawContactID, int rawEmailID) {
		boolean bRet = false;
		
		try {
			Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
	        		Integer.toString(rawContactID));
	        	Uri finalURI = Uri.withAppendedPath(baseURI,
	        		"contact_methods/" + Integer.toString(rawEmailID));
			int updated = this.cr.delete(finalURI, "1 == " + "1", null);
			bRet = (updated > 0 ? true : false); 
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Rewrites all four columns, person and kind included, of method row rawEmailID under person
	 * rawContactID.
	 */
	public boolean updateEmailRecord(Context context, String sOrigEmail, String sCurrEmail,
			int origType, int currType, int rawContactID, int rawEmailID) {
		boolean bRet = false;
		
		try {
		        ContentValues cvals = new ContentValues();
		        cvals.put(Contacts.ContactMethods.PERSON_ID, Integer.toString(rawContactID));
		        cvals.put(Contacts.ContactMethods.KIND, Integer.toString(1));
		        cvals.put(Contacts.ContactMethods.DATA, sCurrEmail);
		        cvals.put(Contacts.ContactMethods.TYPE, Integer.toString(currType));
			Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
	        		Integer.toString(rawContactID));
			Uri finalURI = Uri.withAppendedPath(baseURI,
	        		"contact_methods/" + Integer.toString(rawEmailID));
			int updated = this.cr.update(finalURI, cvals, null, null);
			bRet = (updated > 0 ? true : false); 
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Stores the whole address as the one string from getAsString in a kind 2 row; as with
	 * addEmailRecord, true means only that insert did not throw.
	 */
	public boolean addAddressRecord(Context context, MAContactsAddress cAddress, int rawContactID) {
		boolean bRet = false;
		String sCurrAddress = cAddress.getAsString();
		int currType = cAddress.getType();

		try {
		        ContentValues cvals = new ContentValues();
		        cvals.put(Contacts.ContactMethods.PERSON_ID, Integer.toString(rawContactID));
		        //NOTE: 2 is POSTAL ADDRESS
		        cvals.put(Contacts.ContactMethods.KIND, Integer.toString(2));
		        cvals.put(Contacts.ContactMethods.DATA, sCurrAddress);
		        cvals.put(Contacts.ContactMethods.TYPE, Integer.toString(currType));
		        Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
		                Integer.toString(rawContactID));
		        Uri finalURI = Uri.withAppendedPath(baseURI,
		                "contact_methods");
			this.cr.insert(finalURI, cvals);
			bRet = true;
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}
	
	public Bitmap getContactPhoto(int contactID) {
		return null;
	}
	
	/**
	 * The row to update comes from cCurrAddress.getRawContactID(), which getContactAddresses fills
	 * with the method row _ID; cOrigAddress plays no part.
	 */
	public boolean updateAddressRecord(Context context, MAContactsAddress cOrigAddress, MAContactsAddress cCurrAddress, 
			int rawContactID) {
		boolean bRet = false;
		
		try {
			String sCurrAddress = cCurrAddress.getAsString();
			int currType = cCurrAddress.getType();
			int rawAddressID = cCurrAddress.getRawContactID();
		        ContentValues cvals = new ContentValues();
		        cvals.put(Contacts.ContactMethods.PERSON_ID, Integer.toString(rawContactID));
		        cvals.put(Contacts.ContactMethods.KIND, Integer.toString(2));
		        cvals.put(Contacts.ContactMethods.DATA, sCurrAddress);
		        cvals.put(Contacts.ContactMethods.TYPE, Integer.toString(currType));
		        Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
		                Integer.toString(rawContactID));
		        Uri finalURI = Uri.withAppendedPath(baseURI,
		                "contact_methods/" + Integer.toString(rawAddressID));
			int updated = this.cr.update(finalURI, cvals, null, null);
			bRet = (updated > 0 ? true : false); 
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Deletes the method row whose id the address carries, under the given person; true only when
	 * a row was removed.
	 */
	public boolean deleteAddressRecord(Context context, MAContactsAddress cAddress, int rawContactID) {
		boolean bRet = false;
		
		try {
			int rawAddressID = cAddress.getRawContactID();
			Uri baseURI = Uri.withAppendedPath(People.CONTENT_URI,
	        		Integer.toString(rawContactID));
	        	Uri finalURI = Uri.withAppendedPath(baseURI,
	        		"contact_methods/" + Integer.toString(rawAddressID));
			int updated = this.cr.delete(finalURI, "1 == " + "1", null);
			bRet = (updated > 0 ? true : false); 
		} catch (Exception e) {
			Log.d("Exception", e.getMessage());
			bRet = false;
		}
		
		return bRet;
	}
}
