/*
 * Reads and writes the device address book through the ContactsContract provider, implementing the
 * abstract contacts API. setCr stores the resolver and then picks an account and a visible group
 * through setAccountAndGroup; commitContact later stamps new raw contacts with that account and
 * adds them to that group. getFullyPopulatedContact builds one contact from its structured-name
 * row and from helpers that walk each raw contact of the aggregate id and query its Data rows by
 * MIME type. Phone, email and address edits target single Data rows by raw contact id plus
 * matching values, while additions pick a raw contact through getRawContactForAccountOrFirst.
 */
package es.cylatro.android.lib.contactsapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Contacts access based on the ContactsContract content APIs.
 */
public class MAContactsContactAPISdk5 extends MAContactsContactAPI {

	/**
	 * Group title that setCr passes along when it selects the default account and group.
	 */
	private static final String DEFAULT_SYSTEM_CONTACTS_GROUP = "System Group: My Contacts";

	/**
	 * Account type used by setCr, and the fallback when setAccountAndGroup is given a null type.
	 */
	public static final String DEFAULT_ACCOUNT_TYPE = "com.google";
	/**
	 * Resolver stored by setCr; it is null until then, and setContactsGroup, deleteContact and
	 * getFullyPopulatedContact return false or null while it is.
	 */
	private ContentResolver cr = null;
	/**
	 * Account chosen by setAccountAndGroup; commitContact does nothing while this is null, and new
	 * raw contacts take its type and name.
	 */
	private Account currentAccount = null;
	/**
	 * Groups row id chosen by setContactsGroup, or -1 when none was found; commitContact only adds
	 * a group membership when this is 0 or more.
	 */
	private long currentGroupId = -1;

	private class MAContactsPhoneBackingStore {
		public String strOrigNumber, strCurrNumber;
		public int nOrigType, nCurrType;
		public int nRawContactID;
	}

	@Override
	public ContentResolver getCr() {
		return cr;
	}

	@Override
	public void setCr(Context ctx, ContentResolver cr) {
		this.cr = cr;
		// A null preferred account makes setAccountAndGroup fall back to the first account of the
		// default type.
		this.setAccountAndGroup(ctx, DEFAULT_ACCOUNT_TYPE, null, DEFAULT_SYSTEM_CONTACTS_GROUP);
	}

	/**
	 * Set the current "account" that this class is interested in. We currently try to set the account to the 
	 * strPreferredAccount if possible. Otherwise we set to the first one in the list.
	 * We also try to set the account's group
	 * 
	 * Typicall accountType is com.google. It is used by Android to identify the sync adapter.
	 * @return false if no account of the given account type was found, otherwise the result of setting the group.
	 */
	public boolean setAccountAndGroup(Context ctx, String strAccountType, String strPreferredAccount, String strGroupTitle) {
		// Stays null if the lookup throws SecurityException, so that case ends in the false return
		// below.
		Account[] accounts = null;

		// Cleared first so a failed lookup leaves no account from an earlier call behind.
		currentAccount = null;
		AccountManager accountManager = (AccountManager)ctx.getSystemService(Context.ACCOUNT_SERVICE);
		try {
			accounts = accountManager.getAccountsByType(strAccountType != null ? strAccountType : DEFAULT_ACCOUNT_TYPE );
		} catch (SecurityException se) {
			// do nothing
		}

		// Returning here skips setContactsGroup, so currentGroupId keeps whatever value it already
		// had.
		if (accounts == null || accounts.length == 0) return false;
		
		// Names are compared case-insensitively and the first match wins; for accounts "a@x" and
		// "b@x" with preference "B@X", the second one is chosen.
		if ( strPreferredAccount != null ) {
			for (int i = 0; i < accounts.length; i++) {
				if ( accounts[i].name.equalsIgnoreCase ( strPreferredAccount) ) {
					currentAccount = accounts[i];
					break;
				}
			}
		}

		// Covers both a null preference and a preference that matched no account.
		if ( currentAccount == null ) {
			currentAccount = accounts[0];
		}
		if (currentAccount != null) {
			Log.i("EDIT", "Set Account to: " + currentAccount.name + " " + currentAccount.type);
		}

		// The overall result is the group lookup's result, since an account is always set by this
		// point.
		return setContactsGroup(strGroupTitle);
	}
	
	/**
	 * Chooses currentGroupId from the visible groups: the first visible row is the default, and
	 * the loop stops at the first row whose account name matches currentAccount
	 * case-insensitively. For rows (10, "other") and (11, "mine") with account "mine", the id
	 * starts at 10 and ends at 11. Returns true whenever at least one visible group exists, even
	 * without an account match.
	 */
	public boolean setContactsGroup(String strGroupTitle) {

		if (cr == null)
			return false;

		Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI, null,
				ContactsContract.Groups.GROUP_VISIBLE + " > 0", null, null);

		// Reset so the first-row default below works and an empty or null cursor yields false.
		currentGroupId = -1;

		if (c != null) {
			int nColumnAccountName = c.getColumnIndexOrThrow(ContactsContract.Groups.ACCOUNT_NAME);
			int nColumnID  = c.getColumnIndexOrThrow(ContactsContract.Groups._ID);
			int nColumnTitle = c.getColumnIndexOrThrow(ContactsContract.Groups.TITLE);

			while (c.moveToNext()) {
				String strCurrAccountName = c.getString(nColumnAccountName);
				long nCurrID = c.getLong(nColumnID);

				// if no group match found, default to first group.
				if (currentGroupId == -1)
					currentGroupId = nCurrID;

				// With no current account the first row already matches, so the loop ends on it.
				if (currentAccount == null
						|| currentAccount.name
								.equalsIgnoreCase(strCurrAccountName)) {
					Log.w("EDIT", "Found Group Match: "
							+ c.getString(nColumnTitle));
					currentGroupId = nCurrID;
					break;
				}
			}
			
			// The cursor is closed only on the non-null path; a null cursor leaves the id at -1.
			c.close();
		}
		return currentGroupId == -1 ? false : true;
	}

	@Override
	public Intent getContactIntent() {
		// Pick an existing contact
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * Removes every raw contact whose aggregate contact id matches, which removes that contact's
	 * data with them; true if at least one raw contact row was deleted.
	 */
	@Override
	public boolean deleteContact(String strContactID) {
		
		if (cr == null || strContactID == null || strContactID.length() == 0)
			return false;

		int nRawContactsDeleted = cr.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?",
				new String[] { strContactID });
		return nRawContactsDeleted > 0;
	}

	/**
	 * Returns null for an empty id, a missing resolver or a null cursor. When no name row exists
	 * the name fields stay null but the contact is still built. The helper calls each run further
	 * queries per raw contact; an exception in any of them is logged and the contact built so far
	 * is returned only partly filled.
	 */
	@Override
	public MAContactsContact getFullyPopulatedContact(String strContactID) {
		Cursor cur;
		String strFirst = null, strMiddle = null, strLast = null;
		String[] args = new String[2];
		final String strMIME_NAME = StructuredName.CONTENT_ITEM_TYPE;
		MAContactsContact retContact = null;

		if (strContactID == null || strContactID.length() == 0 || cr == null)
			return retContact;
		
		try {
			
			args[0] = strContactID;
			args[1] = strMIME_NAME;

			// The selection pairs the aggregate contact id with the structured-name MIME type, so
			// only name rows come back, and only the first one is read.
			cur = cr.query(Data.CONTENT_URI, new String[] {
					Data.CONTACT_ID, Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
			},
					Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
					args, Data.CONTACT_ID);

			if (cur != null) {
				if (cur.moveToFirst()) {
					strFirst = cur
							.getString(cur
									.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
					strMiddle = cur
							.getString(cur
									.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
					strLast = cur.getString(cur
							.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
				}
				cur.close();
				
				// Built even when no name row was found, so a valid id with no name still yields a
				// contact.
				retContact = new MAContactsContact();
				retContact.setId(strContactID);
				retContact.setFirstName(strFirst);
				retContact.setMiddleName(strMiddle);
				retContact.setLastName(strLast);
	
				// Add phone numbers
				retContact.setPhoneList(getPhoneNumbers(strContactID));
				retContact.setEmailList(getEmailAddresses(strContactID));
				retContact.setAddresses(getContactAddresses(strContactID));
				retContact.setOrganization(getContactOrg(strContactID));
			}

		} catch (Exception e) {
			Log.v("EDIT", "getFullyPopulatedContact EXCEPTION! " + e);
		}
		
		return retContact;
	}
	
	/**
	 * Inserts a new contact when the id is negative and otherwise updates every raw contact of the
	 * aggregate. The id goes through Integer.parseInt, so it must be numeric: a
	 * NumberFormatException is not among the exceptions caught below. Provider failures are
	 * printed or logged, and the caller gets no result either way.
	 */
	@Override
	public void commitContact(MAContactsContact contact, Context ctx) {
		
		if (contact == null || currentAccount == null) return;
		
		String strContactID = null;
		Cursor cur;
		
		
		// we need to initially construct a display name for the contact by
		// concatenating the names, and pass the two components of it as well.
		String strFirst = contact.getFirstName();
		String strLast = contact.getLastName();
		// The display name joins first and last name with two spaces, so "Ana" and "Ruiz" give
		// "Ana  Ruiz".
		String strDisplayName = strFirst + "  " + strLast;

		// Empty defaults let the organization checks below treat a missing organization the same
		// as a blank one.
		String strOrgName = "";
		String strOrgTitle = "";
		MAContactsOrganization org = contact.getOrganization();
		if (org != null) {
			strOrgName = org.getOrganization();
			strOrgTitle = org.getTitle();
		}

		strContactID = contact.getId();
		boolean fAddContact = false;
		// A negative id selects the insert path; zero or a positive id selects the update path.
		int contactID = Integer.parseInt(strContactID);
		if (contactID < 0) {
			// a negative id means a new contact, so this will be an insert
			fAddContact = true;
		}

		try { 
			if (fAddContact) {
				// The raw contact insert must stay first in this list: the name and organization
				// inserts take their raw contact id from result 0 of the batch through
				// withValueBackReference(..., 0).
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// create RAW CONTACT
				operations.add(ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE,
								currentAccount.type)
						.withValue(RawContacts.ACCOUNT_NAME,
								currentAccount.name)
						.withValue(RawContacts.DELETED, 0).build());

				// populate the name and add it.
				operations
						.add(ContentProviderOperation
								.newInsert(
										ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
										0)
								.withValue(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
										strDisplayName)
								.withValue(
										ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
										strFirst)
								.withValue(
										ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
										strLast).build());

				// add organization
				if (((strOrgName != null && strOrgName.compareToIgnoreCase("") != 0) || (strOrgTitle != null && strOrgTitle
						.compareToIgnoreCase("") != 0))) {
					// Added only when company or title holds text; compareToIgnoreCase with the
					// empty string is non-zero exactly when the string is non-empty.
					operations
							.add(ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
											0)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Organization.COMPANY,
											strOrgName)
									.withValue(
											ContactsContract.CommonDataKinds.Organization.TITLE,
											strOrgTitle)
									.withValue(
											ContactsContract.CommonDataKinds.Organization.TYPE,
											ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
									.build());
				}


				// Runs all inserts in one batch; results[0] belongs to the raw contact insert, and
				// the last segment of its URI is the new raw contact id.
				ContentProviderResult[] results = cr.applyBatch(
						ContactsContract.AUTHORITY, operations);

				String rawId = null;
				if (results.length > 0) {
					Uri insertUri = results[0].uri;
					if (insertUri != null) {
						rawId = insertUri.getLastPathSegment();
					}

					// add contact to group if applicable
					if (currentGroupId >= 0) {
						ContentValues cv = new ContentValues();
						cv.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawId);
						cv.put(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						cv.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, currentGroupId);

						cr.insert(ContactsContract.Data.CONTENT_URI, cv);
					}

				}
				// Reads the new raw contact back to learn the aggregate contact id the provider
				// assigned, and writes it into the contact so later calls use it instead of the
				// negative id.
				cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
						ContactsContract.RawContacts._ID + " = ?",
						new String[] { rawId }, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						contact.setId(cur
								.getString(cur
										.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
					}
					
					cur.close();
				} else {
					// Reached only when the query itself returns null; an empty cursor leaves the
					// id unchanged without logging.
					Log.e("EDIT", "NEW CONTACT NOT FOUND!");
				}

			} else {
				// update contact
				
				cur = cr.query(RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID }, RawContacts.CONTACT_ID
								+ " = ?", new String[] { strContactID }, null);
				// Every raw contact of the aggregate is updated in turn, each with its own batch.
				if (cur != null) {

					while (cur.moveToNext()) {
						int nRawContactID = Integer.parseInt(cur.getString(cur
								.getColumnIndex(RawContacts._ID)));
						// A new list per raw contact keeps each batch to that row. The
						// organization branch below uses getContactOrg over the whole aggregate,
						// so once any raw contact has an organization, every raw contact gets an
						// update rather than an insert.
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						// First, UPDATE name
						String strNamePredicate = Data.RAW_CONTACT_ID + "= ?"
								+ " AND " + Data.MIMETYPE + " = ?";
						
						// The update matches only this raw contact's structured-name row; if it
						// has none, no row changes and no name row is inserted.
						operations
								.add(ContentProviderOperation
										// set name.
										.newUpdate(ContactsContract.Data.CONTENT_URI)
										.withSelection(
												strNamePredicate,
												new String[] {
														Integer.toString(nRawContactID),
														ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
										.withValue(
												ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
												strDisplayName)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
												strFirst)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
												strLast).build());

						// check if we already have an organization
						MAContactsOrganization currOrg = getContactOrg(strContactID);
						// if not we need to add it
						if (currOrg == null) {
							// if it is non empty, we add it
							if ((strOrgName != null && strOrgName
									.compareToIgnoreCase("") != 0)
									|| (strOrgTitle != null && strOrgTitle
											.compareToIgnoreCase("") != 0))
								operations
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.Data.CONTENT_URI)
												.withValue(
														ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
														nRawContactID)
												.withValue(
														ContactsContract.Data.MIMETYPE,
														ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
												.withValue(
														ContactsContract.CommonDataKinds.Organization.TITLE,
														strOrgTitle)
												.withValue(
														ContactsContract.CommonDataKinds.Organization.COMPANY,
														strOrgName)
												.withValue(
														ContactsContract.CommonDataKinds.Organization.TYPE,
														ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
												.build());
						} else {
							// update
							operations
									.add(ContentProviderOperation
											.newUpdate(
													ContactsContract.Data.CONTENT_URI)
											.withSelection(
													strNamePredicate,
													new String[] {
															Integer.toString(nRawContactID),
															ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
											.withValue(
													ContactsContract.CommonDataKinds.Organization.TITLE,
													strOrgTitle)
											.withValue(
													ContactsContract.CommonDataKinds.Organization.COMPANY,
													strOrgName)
											.withValue(
													ContactsContract.CommonDataKinds.Organization.TYPE,
													ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
											.build());
						}
						// A failing batch is logged and the loop goes on with the next raw
						// contact, so earlier raw contacts keep their changes.
						try {
							cr.applyBatch(ContactsContract.AUTHORITY,
									operations);
						} catch (Exception e) {
							Log.e("MACONTACTS",
									"Exception while contact updating: "
											+ e.getMessage());
						}
					} // end while

					cur.close();
				} // end if

			}
		} catch (OperationApplicationException e) {
			// Batch failures on the insert path end here and are only printed; any partial group
			// membership insert is not undone.
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Collects phones across all raw contacts of the aggregate id, ordered by raw contact and then
	 * by Data row. Each phone keeps its raw contact id, which updatePhoneRecord and
	 * deletePhoneRecord need to target the row. Returns an empty list when no phones or raw
	 * contacts exist.
	 */
	public ArrayList<MAContactsPhone> getPhoneNumbers(String contactID) {
		
		ArrayList<MAContactsPhone> retPhones = new ArrayList<MAContactsPhone>();
		Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[] { contactID }, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				String rawID = cur.getString(cur
						.getColumnIndex(ContactsContract.RawContacts._ID));
				// The raw id is parsed once per raw contact and shared by all its phone rows.
				int nRawID = Integer.parseInt(rawID);
				Cursor phones = cr.query(ContactsContract.Data.CONTENT_URI,
						null, Data.RAW_CONTACT_ID + "= ?"
								+ " AND " + Data.MIMETYPE + " = ?",
						new String[] {
								rawID,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
						null);

				// The finally block closes the per-raw-contact cursor even when reading a row
				// throws.
				try {
					while (phones.moveToNext()) {
						String strNumber = phones.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						int nType = Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
						
						MAContactsPhone mPhone = new MAContactsPhone(strNumber, nType, nRawID);
						retPhones.add(mPhone);
					}
				} finally {
					phones.close();
				}
			}
			
			cur.close();
		}

		return retPhones;
	}

	/**
	 * Same walk as getPhoneNumbers but over email Data rows; each email keeps its raw contact id
	 * for later edits.
	 */
	public ArrayList<MAContactsEmail> getEmailAddresses(String contactID) {

		ArrayList<MAContactsEmail> retEmails = new ArrayList<MAContactsEmail>();

		Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[] { contactID }, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				String rawID = cur.getString(cur
						.getColumnIndex(ContactsContract.RawContacts._ID));
				int nRawID = Integer.parseInt(rawID);

				Cursor emails = cr.query(ContactsContract.Data.CONTENT_URI,
						null, Data.RAW_CONTACT_ID + "= ?"
								+ " AND " + Data.MIMETYPE + " = ?",
						new String[] {
								rawID,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
						null);

				try {
					while (emails.moveToNext()) {
						String strAddress = 
								emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
						String strType =
								emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
						// A missing email type becomes 0 instead of failing the parse.
						int nType = strType != null ? Integer.parseInt(strType) : 0;
						MAContactsEmail mEmail = new MAContactsEmail(strAddress, nType, nRawID);
						retEmails.add(mEmail);
					}
				} finally {
					emails.close();
				}
			}
			
			cur.close();
		}

		return retEmails;
	}

	/**
	 * Same walk as getPhoneNumbers over postal rows; each address also keeps its Data row _ID
	 * through setId, which updateAddressRecord and deleteAddressRecord use to target that exact
	 * row.
	 */
	public ArrayList<MAContactsAddress> getContactAddresses(String contactID) {

		ArrayList<MAContactsAddress> retAddresses = new ArrayList<MAContactsAddress>();

		Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[] { contactID }, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				String rawID = cur.getString(cur
						.getColumnIndex(ContactsContract.RawContacts._ID));
				int nRawID = Integer.parseInt(rawID);

				Cursor addresses = cr.query(ContactsContract.Data.CONTENT_URI,
						null, Data.RAW_CONTACT_ID + "= ?"
								+ " AND " + Data.MIMETYPE + " = ?",
						new String[] {
								rawID,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE },
						null);

				try {
					while (addresses.moveToNext()) {
						String strPOBox = 
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
						String strStreet = 
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
						String strCity = 
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
						String strState = 
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
						String strPostCode = 
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
						String strCountry = 
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
	
						String strType =
								addresses.getString(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
						// A missing address type becomes 0 instead of failing the parse.
						int nType = strType != null ? Integer.parseInt(strType) : 0;
	
						// Row id of this postal Data row, distinct from the raw contact id passed
						// to the constructor.
						long nId = addresses.getLong(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID));
						MAContactsAddress mAddress = new MAContactsAddress( strPOBox, strStreet, strCity, strState, 
								strPostCode, strCountry, nType, nRawID );
						mAddress.setId(nId);
						retAddresses.add(mAddress);
					}
				} finally {
					addresses.close();
				}

			} // end while
			
			cur.close();
		} // end if

		return retAddresses;
	}

	
	/**
	 * Returns null when no raw contact has a non-null company or title. With several raw contacts,
	 * a later non-null company replaces the object, while a later title alone is set on whatever
	 * object is current, so fields can end up mixed from different raw contacts.
	 */
	public MAContactsOrganization getContactOrg(String strContactID) {

		MAContactsOrganization retOrg = null;
		Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[] { strContactID }, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				String strRawID = cur.getString(cur
						.getColumnIndex(ContactsContract.RawContacts._ID));
				
				Cursor org = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] {
								ContactsContract.CommonDataKinds.Organization.COMPANY,
								ContactsContract.CommonDataKinds.Organization.TITLE },
						Data.RAW_CONTACT_ID + "= ?" + " AND " + Data.MIMETYPE
								+ " = ?", new String[] {
								strRawID,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE },
						null);

				// Only the first organization row of each raw contact is read; the finally block
				// closes its cursor.
				try {
					if (org.moveToFirst()) {
						// Note: assuming only one organization
						String strOrg = org
								.getString(org
										.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
						String strTitle = org
								.getString(org
										.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
	
						// An object is created only for a non-null field, so a row with both
						// fields null leaves retOrg as it was.
						if (strOrg != null) {
							retOrg = new MAContactsOrganization();
							retOrg.setOrganization(strOrg);
						}
						if (strTitle != null) {
							if (retOrg == null) {
								retOrg = new MAContactsOrganization();
							}
	
							retOrg.setTitle(strTitle);
						}
	
					}
				} finally {
					org.close();
				}
			}
			
			cur.close();
		}

		return retOrg;
	}

	/**
	 * Before Honeycomb, collects Data rows whose photo id equals nPhotoID and decodes the bytes of
	 * the third projected column; on Honeycomb and later it returns null.
	 */
	@Override
	public Bitmap getContactPhoto(int nPhotoID) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			final String strDATA_COLUMN = "data15";
	
			Bitmap retBitmap = null;
			Cursor cur = cr.query(Data.CONTENT_URI,
					new String[] { Data._ID, Data.PHOTO_ID, strDATA_COLUMN },
					Data.PHOTO_ID + " == '" + Integer.toString(nPhotoID) + "'",
					null, null);
	
			byte[] picData = null;
	
			if (cur != null) {
				// Every row is read and the last non-null blob wins, so rows without data don't
				// erase an earlier image.
				while (cur.moveToNext()) {
					byte[] data = cur.getBlob(2);
	
					if (data != null)
						picData = data;
	
				}
				cur.close();
			}
	
			if (picData != null) {
				// BitmapFactory returns null when the bytes are not a decodable image, and that
				// null is returned as is.
				retBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
						picData));
			}
			return retBitmap;
		} else {
			return null;
		}
	}


	/**
	 * Deletes Data rows matching raw contact id, phone MIME type, number and type, using the
	 * resolver from the given Context. The number is compared as an exact string, so "555 1234"
	 * won't match a stored "5551234". Returns true if any row was removed.
	 */
	@Override
	public boolean deletePhoneRecord(Context ctx, String strNumber, int nType, int nAccuracy, int nRawContactID) {
		boolean fDeleted = true;
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null)
			return false;

		// Argument order must follow the placeholders below: raw id, MIME type, number, type.
		String[] args = new String[] { 
				Integer.toString(nRawContactID), 
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
				strNumber,
				Integer.toString(nType)
				};

		String strExistingRecordPredicate = Data.RAW_CONTACT_ID
				+ "= ?" + " AND " + Data.MIMETYPE + " = ?" + " AND "
				+ Phone.NUMBER + " = ?" + " AND " + Phone.TYPE + " = ?";

		int rowsDeleted = cr.delete(ContactsContract.Data.CONTENT_URI,
				strExistingRecordPredicate, args);
		
		fDeleted = rowsDeleted != 0;

		return fDeleted;
	}

	/**
	 * Rewrites number and type on the phone row matched by raw contact id, old number and old
	 * type. Returns false when no row matched or the update threw.
	 */
	@Override
	public boolean updatePhoneRecord(Context ctx, String strOldNumber,
			String strNewNumber, int nOldType, int nNewType, int nAccuracy, int nRawContactID) {
		
		boolean fUpdated = true;
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null)
			return false;

		ContentValues contentValues = new ContentValues();
		contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER,
				strNewNumber);
		// The type is stored as its decimal string, the same form the old type is matched by
		// below.
		contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
				Integer.toString(nNewType));

		try {
			String[] args = new String[] {
					Integer.toString(nRawContactID),
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
					strOldNumber, Integer.toString(nOldType) };
			String strExistingRecordPredicate = Data.RAW_CONTACT_ID
					+ "= ?"
					+ " AND "
					+ Data.MIMETYPE
					+ " = ?"
					+ " AND "
					+ ContactsContract.CommonDataKinds.Phone.NUMBER
					+ " = ?"
					+ " AND "
					+ ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
			
			// do the update
			int rowsEffected = cr.update(ContactsContract.Data.CONTENT_URI,
					contentValues, strExistingRecordPredicate, args);

			fUpdated = rowsEffected != 0;
		} catch (Exception e) {
			Log.e("MACONTACTS",
					"Exception while contact updating: " + e.getMessage());
			fUpdated = false;
		}

		return fUpdated;
	}

	/**
	 * Inserts a phone row on the raw contact chosen by getRawContactForAccountOrFirst, using the
	 * stored resolver, so setCr must have run first. Returns false when the contact has no raw
	 * contact or the batch throws.
	 */
	@Override
	public boolean addPhoneRecord(Context ctx, String strNumber, int nType, int nContactID) {
		boolean fAdded = true;
		
		int nRawID = getRawContactForAccountOrFirst(nContactID);
		if (nRawID == -1) {
			Log.e ("EDIT", "addPhoneRecord. Unable to find raw contact");
			return false;
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,nRawID)                 
		                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strNumber)
		                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, nType)
		                .build());
		
		try {
			cr.applyBatch(ContactsContract.AUTHORITY,
					operations);
		} catch (Exception e) {
			Log.e("MACONTACTS",
					"Exception while contact updating: " + e.getMessage());
			fAdded = false;
		}

		return fAdded;
	}

	/**
	 * Inserts an email row the same way addPhoneRecord inserts a phone, with the same raw contact
	 * choice and failure results.
	 */
	@Override
	public boolean addEmailRecord(Context ctx, String strAddress, int nType, int nContactID) {
		boolean fAdded = true;
		int nRawID = getRawContactForAccountOrFirst(nContactID);
		if (nRawID == -1) {
			Log.e ("EDIT", "addEmailRecord. Unable to find raw contact");
			return false;
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,nRawID)                 
		                .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, strAddress)
		                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, nType)
		                .build());
		
		try {
			cr.applyBatch(ContactsContract.AUTHORITY,
					operations);
		} catch (Exception e) {
			Log.e("MACONTACTS",
					"Exception while contact updating: " + e.getMessage());
			fAdded = false;
		}

		return fAdded;
	}

	/**
	 * Rewrites address and type on the email row matched by raw contact id, old address and old
	 * type; false when nothing matched or the update threw.
	 */
	@Override
	public boolean updateEmailRecord(Context ctx, String strOldAddress,
			String strNewAddress, int nOldType, int nNewType, int nAccuracy, int nRawContactID) {
		
		boolean fUpdated = true;
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null) return false;

		ContentValues contentValues = new ContentValues();
		contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS,
				strNewAddress);
		contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE,
				Integer.toString(nNewType));

		try {
			String[] args = new String[] {
					Integer.toString(nRawContactID),
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
					strOldAddress, Integer.toString(nOldType) };
			String strExistingRecordPredicate = Data.RAW_CONTACT_ID
					+ "= ?"
					+ " AND "
					+ Data.MIMETYPE
					+ " = ?"
					+ " AND "
					+ ContactsContract.CommonDataKinds.Email.ADDRESS
					+ " = ?"
					+ " AND "
					+ ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
			
			// do the update
			int rowsEffected = cr.update(ContactsContract.Data.CONTENT_URI,
					contentValues, strExistingRecordPredicate, args);

			fUpdated = rowsEffected != 0;
		} catch (Exception e) {
			Log.e("MACONTACTS",
					"Exception while contact updating: " + e.getMessage());
			fUpdated = false;
		}

		return fUpdated;
	}

	/**
	 * Deletes email rows matching raw contact id, email MIME type, exact address and type; true if
	 * any row was removed.
	 */
	@Override
	public boolean deleteEmailRecord(Context ctx, String strAddress, int nType, int nAccuracy, int nRawContactID) {
		boolean fDeleted = true;
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null) return false;

		String[] args = new String[] { 
				Integer.toString(nRawContactID), 
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				strAddress,
				Integer.toString(nType)
				};

		String strExistingRecordPredicate = Data.RAW_CONTACT_ID
				+ "= ?" + " AND " + Data.MIMETYPE + " = ?" + " AND "
				+ ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?" + " AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ?";

		int rowsDeleted = cr.delete(ContactsContract.Data.CONTENT_URI,
				strExistingRecordPredicate, args);
		fDeleted = rowsDeleted != 0;

		return fDeleted;
	}


	/**
	 * Inserts a postal row on the raw contact chosen by getRawContactForAccountOrFirst; text
	 * fields are written as given, nulls included, and the type as its decimal string.
	 */
	@Override
	public boolean addAddressRecord(Context ctx, MAContactsAddress mNewAddress, int nContactID) {
		boolean fAdded = true;
		int nRawID = getRawContactForAccountOrFirst(nContactID);
		if (nRawID == -1) {
			Log.e ("EDIT", "addAddressRecord. Unable to find raw contact");
			return false;
		}
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
								nRawID)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
								mNewAddress.getPoBox())
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.STREET,
								mNewAddress.getStreet())
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.CITY,
								mNewAddress.getCity())
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.REGION,
								mNewAddress.getState())
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
								mNewAddress.getPostalCode())
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
								mNewAddress.getCountry())
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
								Integer.toString(mNewAddress.getType()))
						.build());
		
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			Log.e("EDIT", "Exception while contact updating: " + e.getMessage());
			fAdded = false;
		}
		return fAdded;
	}


	/**
	 * Targets the row by the old address's raw contact id and Data row id, not by its field
	 * values, so mOldAddress should come from getContactAddresses. Null fields in the new address
	 * are written as empty strings, clearing the stored value.
	 */
	@Override
	public boolean updateAddressRecord(Context ctx, MAContactsAddress mOldAddress,
			MAContactsAddress mNewAddress, int nAccuracy) {
		boolean fUpdated = true;
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null) return false;

		ContentValues contentValues = new ContentValues();
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
						mNewAddress.getPoBox() == null ? "" : mNewAddress.getPoBox());
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						mNewAddress.getStreet() == null ? "" : mNewAddress.getStreet());
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
						mNewAddress.getCity() == null ? "" : mNewAddress.getCity());
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
						mNewAddress.getState() == null ? "" : mNewAddress.getState());
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
						mNewAddress.getPostalCode() == null ? "" : mNewAddress.getPostalCode());
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
						mNewAddress.getCountry() == null ? "" : mNewAddress.getCountry());
		contentValues
				.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						Integer.toString(mNewAddress.getType()));

		// Argument order must follow the placeholders below: raw id, MIME type, row id.
		String[] args = new String[] {
				Integer.toString(mOldAddress.getRawContactID()),
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				Long.toString(mOldAddress.getId()) };
		

		
		String strExistingRecordPredicate = Data.RAW_CONTACT_ID
				+ "= ?"
				+ " AND "
				+ Data.MIMETYPE 
				+ " = ?"
				+ " AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal._ID
				+ " = ?";

		// do the update
		int rowsEffected = cr.update(ContactsContract.Data.CONTENT_URI,
				contentValues, strExistingRecordPredicate, args);

		// True only when the row id still exists under that raw contact with the postal MIME type.
		fUpdated = rowsEffected != 0;

		Log.v("EDIT","updateAddressRecord: " + rowsEffected);
		return fUpdated;
	}


	/**
	 * Deletes the single postal row named by the address's raw contact id and Data row id; true if
	 * it was removed.
	 */
	@Override
	public boolean deleteAddressRecord(Context ctx, MAContactsAddress mDeleteAddress,
			int nAccuracy) {
		boolean fDeleted = true;
		ContentResolver cr = ctx.getContentResolver();
		if (cr == null) return false;

		String[] args = new String[] { 
				Integer.toString(mDeleteAddress.getRawContactID()), 
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				Long.toString(mDeleteAddress.getId())
				};

		String strExistingRecordPredicate = Data.RAW_CONTACT_ID
				+ "= ?" + " AND " + Data.MIMETYPE + " = ?" + " AND "
				+ ContactsContract.CommonDataKinds.StructuredPostal._ID + " = ?";

		int rowsDeleted = cr.delete(ContactsContract.Data.CONTENT_URI,
				strExistingRecordPredicate, args);
		fDeleted = rowsDeleted != 0;

		return fDeleted;	}

	/**
	 * Picks a raw contact of an aggregate contact for new data rows: first one whose account name
	 * equals currentAccount's name, else the first raw contact of any account, else -1. For
	 * aggregate 7 with raw contacts 20 (another account) and 21 (current account), it returns 21.
	 * The account is matched by name only, not by type.
	 */
	private int getRawContactForAccountOrFirst(int nContactID) {
		
		// -1 stays the result when neither query finds a raw contact, which the add methods treat
		// as failure.
		int retRawContact = -1;
		
		String strContactID = Integer.toString(nContactID);
		Cursor c;
		if (currentAccount != null) {
			c = cr.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? ", 
					new String[] {strContactID, currentAccount.name}, null);
			
			if (c != null) {
				if (c.moveToNext()) {
					String id = c.getString(c.getColumnIndex(RawContacts._ID));
					retRawContact = Integer.parseInt(id);
				}
				
				c.close();
			}
		}
		
		// if no account specific match, then just take the first one. 
		if (retRawContact == -1) {
			c = cr.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID + " = ? ", 
					new String[] {strContactID}, null);
			
			if (c != null) {
				if (c.moveToNext()) {
					String id = c.getString(c.getColumnIndex(RawContacts._ID));
					retRawContact = Integer.parseInt(id);
				}
				c.close();
			}
		}
		
		
		return retRawContact;
	}

}
