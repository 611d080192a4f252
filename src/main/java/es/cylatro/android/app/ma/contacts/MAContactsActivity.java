/*
 * Shows the device's contacts as an accessible, searchable list. queryContactsDatabase reads the
 * name, organization, phone and email rows from the Contacts Data table. It folds each contact's
 * consecutive rows into one MatrixCursor row whose extra_data column joins every data field with
 * semicolons. refreshContactsList runs that query once permissions are granted, and
 * MySimpleCursorAdapter.changeCursor keeps contactsCursor pointing at whatever the list shows.
 * Typing into filterText calls the adapter's filter, which calls runQuery, which reruns the query
 * into mFilteredCursor. BuildContactsListWithPermission must run before any refresh, because
 * refreshContactsList and filterTextWatcher both use myAdapter.
 */
package es.cylatro.android.app.ma.contacts;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;

import java.util.Locale;

public class MAContactsActivity extends AccessibleListActivity
{
	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult here acts only on
	 * PERMISSIONS_REQUEST_REFRESH_CONTACTS.
	 */
	protected static final int PERMISSIONS_REQUEST_INIT_CONTACTS = 100;
	protected static final int PERMISSIONS_REQUEST_REFRESH_CONTACTS = 101;

	/**
	 * Column layout of every cursor that queryContactsDatabase builds. The _ID column is filled
	 * with the contact's CONTACT_ID, not a data row id, which is what getSelectedContactID
	 * returns. extra_data holds the searchable text.
	 */
	private static final String[] QueryColumnsWithExtraData = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, "extra_data" };

	public static final String CFContactsQueryColumnExtraData = "extra_data";
	protected static final String LOG_TAG = "MACONTACTS";
	protected MAContactsContactAPI contactAPI = null;
	/**
	 * Bit value 1 keeps only contacts with a non-empty phone and bit value 2 only those with a
	 * non-empty email; when both bits are set, 2 wins. Set by askRefreshCursor.
	 */
	private int mFilterFlags = 0;
	protected AccessibleEditView filterText = null;
	protected MySimpleCursorAdapter myAdapter = null;
	protected Cursor contactsCursor = null;
	/**
	 * Output slot for incremental queries. runQuery clears it first, so a query that throws leaves
	 * it null and the current contactsCursor is used instead.
	 */
	private Cursor mFilteredCursor = null;
	public static final int COMMAND_EDIT_CONTACT = 2;
	public static final int COMMAND_CALL_CONTACT = 3;
	public static final int COMMAND_VIEW_CONTACT = 4;
	public static final int COMMAND_EMAIL_CONTACT = 5;
	public static final int COMMAND_ADD_CONTACT = 6;
	public static final int COMMAND_SMS_CONTACT = 7;
	public static final int COMMAND_DELETE_CONTACT = 8;

	/**
	 * Each change passes the whole text to the adapter filter, which calls runQuery; this needs
	 * myAdapter, so the watcher is attached only after BuildContactsListWithPermission creates the
	 * adapter.
	 */
	protected TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			myAdapter.getFilter().filter(s);
		}
	};

	@Override
	protected void ActivityPreInitialize()
	{
		// getContactPhoto in the list's view binder relies on this API having been given the
		// content resolver here.
		setInitializationIcon(R.drawable.contacts_icon);
		this.contactAPI = MAContactsContactAPI.getAPI();
		this.contactAPI.setCr(this, this.getContentResolver());
	}

	/**
	 * Rebuilds contactsCursor (mFilteredCursor when isIncremental) as one row per contact from the
	 * raw Data rows, applying mFilterFlags and the text filter. On any exception it only logs, and
	 * that field keeps its previous value.
	 */
	private void queryContactsDatabase(String filter, boolean isIncremental)
	{
		try {
			final String[] projection = new String[] { 
					CommonDataKinds.Phone.DISPLAY_NAME, 
					CommonDataKinds.Phone.CONTACT_ID, 
					CommonDataKinds.Phone.PHOTO_ID, 
					CommonDataKinds.Phone._ID, 
					android.provider.ContactsContract.Data.MIMETYPE, 
					android.provider.ContactsContract.Data.DATA1,
					android.provider.ContactsContract.Data.DATA2,
					android.provider.ContactsContract.Data.DATA3,
					android.provider.ContactsContract.Data.DATA4
			};
			Uri uriQuery = android.provider.ContactsContract.Data.CONTENT_URI;

			// Both false means no data-kind filtering, so every contact is kept regardless of its
			// rows.
			boolean filterNumbers = false;
			boolean filterEmails = false;

			// The email filter takes precedence over the number filter
			if((mFilterFlags & 2) != 0)
			{
				filterNumbers = false;
				filterEmails = true;
			}
			else if((mFilterFlags & 1) != 0)
			{
				filterNumbers = true;
				filterEmails = false;
			}
			
			// extraData is lower-cased with the same locale before matching, so the search ignores
			// case. An empty filter still keeps every row, because contains("") is true.
			if(!TextUtils.isEmpty(filter)) {
				filter = filter.toLowerCase(Locale.getDefault());
			}

			// Selects rows whose MIMETYPE contains one of the four substrings bound below, so
			// other data kinds never reach the grouping loop.
			String mainQueryMatch =  CommonDataKinds.Phone.MIMETYPE + " LIKE ?" + "OR " +
									 CommonDataKinds.Phone.MIMETYPE + " LIKE ?" + "OR " +
									 CommonDataKinds.Phone.MIMETYPE + " LIKE ?" + "OR " +
									 CommonDataKinds.Phone.MIMETYPE + " LIKE ?";
			
			String subQueryParams[] = null;
			// Emails, names, organizations and phone numbers
			subQueryParams = new String[] { "%email%", "%name%", "%organization%", "%phone%" };
			
			// Sorting on LOWER() orders names case-insensitively; CONTACT_ID keeps each contact's
			// rows adjacent among rows with equal names.
			String mainQuerySortOrder = "LOWER(" + CommonDataKinds.Phone.DISPLAY_NAME + ")" + ", " + CommonDataKinds.Phone.CONTACT_ID;	
			// If the resolver returns null, neither cursor field is touched.
			Cursor cursor = getContentResolver().query(uriQuery, projection, mainQueryMatch, subQueryParams, mainQuerySortOrder);
			if (cursor != null)
			{
				
				// Create a fake cursor with same columns and our extra field
				MatrixCursor fakeCursor = new MatrixCursor(QueryColumnsWithExtraData);
				// currentId is the contact being accumulated, and extraData is its joined text so
				// far.
				String currentId = null;
				String extraData = null;
												
				// State variables
				boolean bHasPhone = false;
				boolean bHasEmail = false;
				
				// The first row seeds the first group. An empty result still replaces the target
				// field with an empty MatrixCursor.
				if (cursor.moveToFirst()) 
				{
					
					// A non-empty phone value is expanded into raw, formatted and digits-only
					// forms, so typed digits match however the number was stored.
					String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.MIMETYPE));
					String data1 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA1));
					if(mimetype.contains("phone") && data1 != null && !TextUtils.isEmpty(data1))
					{
						bHasPhone = true;
						data1 = MAContactsActivity.appendFormattedAndUnformattedPhone(data1);
					}
					else if(mimetype.contains("email") && data1 != null && !TextUtils.isEmpty(data1))
					{
						bHasEmail = true;
					}
					String data2 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA2));
					String data3 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA3));
					String data4 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA4));
					
					String displayName = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
					String contactId = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.CONTACT_ID));
					String photoId = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.PHOTO_ID));
						
					// Each field is followed by ';' and null fields are skipped. With DATA1
					// "600-123" and DATA2 "2", the text becomes "600-123;<formatted>;600123;2;".
					extraData = (data1 != null ? (data1 + ";") : "") + (data2 != null ? (data2 + ";") : "") + (data3 != null ? (data3 + ";") : "") + (data4 != null ? (data4 + ";") : "");
					
					currentId = contactId;
					while (cursor.moveToNext()) 
					{
						// A contact's rows all share one display name, and the sort adds
						// CONTACT_ID, so a contact's rows arrive together and a change of id marks
						// the end of a group.
						if (currentId.equals(cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.CONTACT_ID)))) 
						{
							mimetype = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.MIMETYPE));
							data1 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA1));
							if(mimetype.contains("phone") && data1 != null && !TextUtils.isEmpty(data1))
							{
								bHasPhone = true;
								data1 = MAContactsActivity.appendFormattedAndUnformattedPhone(data1);
							}
							else if(mimetype.contains("email") && data1 != null && !TextUtils.isEmpty(data1))
							{
								bHasEmail = true;
							}
							
							data2 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA2));
							data3 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA3));
							data4 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA4));
							
							// Accumulate the data rows of this contact
							extraData += ";" + (data1 != null ? (data1 + ";") : "") + (data2 != null ? (data2 + ";") : "") + (data3 != null ? (data3 + ";") : "") + (data4 != null ? (data4 + ";") : "");
							continue;
						}

						// A new id closes the previous contact, which is emitted only if it passes
						// the flag test and the text filter. bHasPhone and bHasEmail cover all of
						// that contact's rows.
						if ((!filterNumbers && !filterEmails) || (filterEmails && bHasEmail) || (filterNumbers && bHasPhone)) 
						{
							if(filter == null || extraData.toLowerCase(Locale.getDefault()).contains(filter)) {
								fakeCursor.addRow(new String[] {
										displayName,
										contactId,
										photoId,
										extraData
								});
							}
						}
						// The flags reset here, then the current row seeds the next contact, just
						// as the first row did above.
						bHasPhone = bHasEmail = false;
							
						// Process next item
						mimetype = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.MIMETYPE));
						data1 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA1));
						if(mimetype.contains("phone") && data1 != null && !TextUtils.isEmpty(data1))
						{
							bHasPhone = true;
							data1 = MAContactsActivity.appendFormattedAndUnformattedPhone(data1);
						}
						else if(mimetype.contains("email") && data1 != null && !TextUtils.isEmpty(data1))
						{
							bHasEmail = true;
						}
						data2 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA2));
						data3 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA3));
						data4 = cursor.getString(cursor.getColumnIndexOrThrow(android.provider.ContactsContract.Data.DATA4));
						
						displayName = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
						contactId = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.CONTACT_ID));
						photoId = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.PHOTO_ID));
						
						extraData = (data1 != null ? (data1 + ";") : "") + (data2 != null ? (data2 + ";") : "") + (data3 != null ? (data3 + ";") : "") + (data4 != null ? (data4 + ";") : "");
						currentId = contactId;
					}
					
					// The loop emits a contact only when the id changes, so the last contact is
					// emitted here with the same tests.
					if ((!filterNumbers && !filterEmails) || (filterEmails && bHasEmail) || (filterNumbers && bHasPhone)) 
					{
						if(filter == null || extraData.toLowerCase(Locale.getDefault()).contains(filter)) {
							fakeCursor.addRow(new String[] {
									displayName,
									contactId,
									photoId,
									extraData
							});
						}
					}
				}
				// The MatrixCursor holds its own rows, so the provider cursor can be closed before
				// it is published.
				cursor.close();
				if (isIncremental)
					mFilteredCursor = fakeCursor;
				else
					contactsCursor = fakeCursor;
			}
		}catch(Exception e){
			Log.e(LOG_TAG, "queryContactsDatabase EXCEPTION: " + e);
		}
	}

	/**
	 * Returns "phone;formatted;digits". For "600-123-456" the digits part is 600123456. Only the
	 * first 18 characters are kept before non-digits are stripped, so the result always fits in a
	 * long, and leading zeros are lost. If there are no digits, parseLong throws and
	 * "phone;formatted" is returned.
	 */
	public static final String appendFormattedAndUnformattedPhone(String phone) {
		String formattedPhone = phone;
		try {
			formattedPhone = phone + ";" + PhoneNumberUtils.formatNumber(phone);
			return formattedPhone + ";" + Long.parseLong(phone.substring(0, phone.length() < 18 ? phone.length() : 18)
					.replaceAll("[\\D]", ""));
		} catch (Exception e) {
			Log.i(LOG_TAG, "phone number exception " + e);
		}
		return formattedPhone;		
	}
	
	/**
	 * Maps a Phone TYPE constant to a localized label; any other value, including custom types,
	 * gets the unknown label.
	 */
	public String getPhoneTypeString(int phoneType) {

		switch (phoneType) {

		case CommonDataKinds.Phone.TYPE_HOME:
			return getString(R.string.contacts_phonetype_home);

		case CommonDataKinds.Phone.TYPE_MOBILE:
			return getString(R.string.contacts_phonetype_mobile);

		case CommonDataKinds.Phone.TYPE_WORK:
			return getString(R.string.contacts_phonetype_work);

		case CommonDataKinds.Phone.TYPE_FAX_WORK:
			return getString(R.string.contacts_phonetype_fax_work);

		case CommonDataKinds.Phone.TYPE_FAX_HOME:
			return getString(R.string.contacts_phonetype_fax_home);

		case CommonDataKinds.Phone.TYPE_PAGER:
			return getString(R.string.contacts_phonetype_pager);

		case CommonDataKinds.Phone.TYPE_OTHER:
			return getString(R.string.contacts_phonetype_other);

		case CommonDataKinds.Phone.TYPE_CALLBACK:
			return getString(R.string.contacts_phonetype_callback);

		case CommonDataKinds.Phone.TYPE_CAR:
			return getString(R.string.contacts_phonetype_car);

		case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			return getString(R.string.contacts_phonetype_company_main);

		case CommonDataKinds.Phone.TYPE_ISDN:
			return getString(R.string.contacts_phonetype_isdn);

		case CommonDataKinds.Phone.TYPE_MAIN:
			return getString(R.string.contacts_phonetype_main);

		case CommonDataKinds.Phone.TYPE_OTHER_FAX:
			return getString(R.string.contacts_phonetype_other_fax);

		case CommonDataKinds.Phone.TYPE_RADIO:
			return getString(R.string.contacts_phonetype_radio);

		case CommonDataKinds.Phone.TYPE_TELEX:
			return getString(R.string.contacts_phonetype_telex);

		case CommonDataKinds.Phone.TYPE_TTY_TDD:
			return getString(R.string.contacts_phonetype_tty_tdd);

		case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			return getString(R.string.contacts_phonetype_work_mobile);

		case CommonDataKinds.Phone.TYPE_WORK_PAGER:
			return getString(R.string.contacts_phonetype_work_pager);

		case CommonDataKinds.Phone.TYPE_ASSISTANT:
			return getString(R.string.contacts_phonetype_assistant);

		case CommonDataKinds.Phone.TYPE_MMS:
			return getString(R.string.contacts_phonetype_mms);

		}
		return getString(R.string.contacts_phonetype_unknown);
	}

	/**
	 * Same mapping for Email types, with the unknown label as fallback.
	 */
	public String getEmailTypeString(int emailType) {

		switch (emailType) {
		case CommonDataKinds.Email.TYPE_HOME:
			return getString(R.string.contacts_emailtype_home);
		case CommonDataKinds.Email.TYPE_WORK:
			return getString(R.string.contacts_emailtype_work);
		case CommonDataKinds.Email.TYPE_OTHER:
			return getString(R.string.contacts_emailtype_other);
		case CommonDataKinds.Email.TYPE_MOBILE:
			return getString(R.string.contacts_emailtype_mobile);
		}
		return getString(R.string.contacts_emailtype_unknown);
	}

	/**
	 * Same mapping for StructuredPostal types, with the unknown label as fallback.
	 */
	public String getAddrTypeString(int addrType) {

		switch (addrType) {
		case CommonDataKinds.StructuredPostal.TYPE_HOME:
			return getString(R.string.contacts_addrtype_home);
		case CommonDataKinds.StructuredPostal.TYPE_WORK:
			return getString(R.string.contacts_addrtype_work);
		case CommonDataKinds.StructuredPostal.TYPE_OTHER:
			return getString(R.string.contacts_addrtype_other);
		}
		return getString(R.string.contacts_addrtype_unknown);
	}

	/**
	 * Releases the list cursor when the activity is destroyed.
	 */
	@Override
	protected void ActivityDestroy()
	{
		if (contactsCursor != null) 
		{
			contactsCursor.close();
			contactsCursor = null;
		}
	}

	/**
	 * Flags are stored before the permission check, so a refresh that runs after the user grants
	 * access still applies them.
	 */
	protected void askRefreshCursor(int filterFlags)
	{
		mFilterFlags = filterFlags;
		if(haveContactsPermissionOrAsk(PERMISSIONS_REQUEST_REFRESH_CONTACTS)) {
			refreshContactsList();
		}
	}

	/**
	 * Requires all three contact permissions on Android M and later; older versions return true
	 * because permissions are granted at install.
	 */
	protected boolean haveContactsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * On false a request has been started, and the refresh then happens in
	 * onRequestPermissionsResult.
	 */
	protected boolean haveContactsPermissionOrAsk(int requestId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS,
						Manifest.permission.GET_ACCOUNTS,
				}, requestId);
				return false;
			}
		}
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The first denied permission decides the outcome. If no rationale should be shown, a
		// dialog offers the app's settings screen and the activity finishes; otherwise the
		// activity is recreated and asks again. An empty permissions array, as from a cancelled
		// request, does nothing.
		if(requestCode == PERMISSIONS_REQUEST_REFRESH_CONTACTS) {
			int i;
			for (i=0; i<permissions.length; i++) {
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale(permissions[i])) {
						accessibleActivityUtil.messageBox(0,
								getString(R.string.contacts_activity_name_contacts),
								getString(R.string.access_permissions_denied_msgbox),
								getString(R.string.access_yes),
								null,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens this package's details page in system settings so the user
								// can grant the permissions by hand.
								Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.setData(uri);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(i);
								finish();	
							}
						}, null, true);
					} else {
						recreate();
					}
					return;
				}
			}
			if (permissions.length > 0) {
				refreshContactsList();
			}
			return;
		}
	}

	/**
	 * Builds the activity layout and turns on text input so typed keys can reach the filter.
	 */
	@Override
	protected void ActivityBuildUI()
	{
		// Set the layout and allow text input
		this.setAccessibleContentView(R.layout.contacts);
		getAccessibilityInputManager().setTextInputAllowed(true);
	}

	/**
	 * Creates the adapter over the current contactsCursor, which may still be null. The flags
	 * constructor is used from Honeycomb on.
	 */
	protected void BuildContactsListWithPermission() {
		final int[] CFContactViews = {
				R.id.contacts_name_entry,
				R.id.contacts_name_entry,
				R.id.contacts_person
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			myAdapter = new MySimpleCursorAdapter(this, R.layout.contacts_contactlist, contactsCursor,
					QueryColumnsWithExtraData, CFContactViews, 0);
		}
		else
		{
			myAdapter = new MySimpleCursorAdapter(this, R.layout.contacts_contactlist, contactsCursor,
					QueryColumnsWithExtraData, CFContactViews);
		}
		// The binder returns true for every column, so default binding never runs and the _ID
		// column leaves its view unchanged. Any exception is swallowed, so one bad row does not
		// break the list.
		myAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				try {
					String viewColumn = cursor.getColumnName(columnIndex);
					if (viewColumn != null) {
						if (viewColumn.equals(CommonDataKinds.Phone.DISPLAY_NAME)) {
							TextView textName = (TextView) view.findViewById(R.id.contacts_name_entry);
							String cName = cursor.getString(columnIndex);
							if(cName == null || cName.trim().length() <= 0) {
								cName = getString(R.string.contacts_unknowncontact);
							}
							textName.setText(cName);
						}
						else if (viewColumn.equals(CommonDataKinds.Phone.PHOTO_ID)) {
							ImageView img = (ImageView) view.findViewById(R.id.contacts_person);
							// When the API returns no bitmap, the default person drawable is used.
							Bitmap image = contactAPI.getContactPhoto(cursor.getInt(columnIndex));
							if (image != null) {
								img.setImageBitmap(image);
							}
							else {
								img.setImageResource(R.drawable.contacts_person);
							}
						}
					}
				}
				catch (Exception e) {}
				return true;
			}
		});
		this.setListAdapter(myAdapter);
		
		// Add a key listener to capture all keystrokes without requiring filterText having still focus
		getListView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(filterText != null && event.getUnicodeChar() > 0 && !Character.isISOControl(event.getUnicodeChar()))
				{
					filterText.requestFocus(1234);
					filterText.dispatchKeyEvent(event);
					return true;
				}
				return false;
			}
		});

		// Filtering
		filterText = (AccessibleEditView) findViewById(R.id.contacts_detail_filtertext);
		if(filterText != null)
			filterText.addTextChangedListener(filterTextWatcher);
		
	}
	
	@Override
	public void onBackPressed() 
	{  
		// With a filter present, the first Back press only clears it (the watcher then restores
		// the full list) and a second press leaves.
		if (filterText != null && !TextUtils.isEmpty(filterText.getText())) 
		{
			filterText.setText("");
		}
		else
		{
			super.onBackPressed();
			finish();
		}
	}

	/**
	 * Full requery with the current filter text. changeCursor then hands the cursor to the list
	 * and, through the override, to contactsCursor.
	 */
	private void refreshContactsList()
	{
		queryContactsDatabase(filterText != null ? filterText.getText().toString() : "", false);
		myAdapter.changeCursor(contactsCursor);
	}

	/**
	 * The adapter is its own FilterQueryProvider, so filtering always goes through runQuery.
	 */
	protected class MySimpleCursorAdapter extends SimpleCursorAdapter implements FilterQueryProvider
	{
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
			setFilterQueryProvider(this);
		}
		public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			setFilterQueryProvider(this);
		}

		/**
		 * Keeps the activity's contactsCursor equal to the displayed cursor, so getItem and
		 * getSelectedContactID index the filtered rows. CursorAdapter.changeCursor closes the
		 * cursor it replaces.
		 */
		@Override
		public void changeCursor(Cursor cursor)
		{
			contactsCursor = cursor;
			super.changeCursor(cursor);
		}

		/**
		 * Returns the display name, or the unknown-contact text when it is blank. Returns null
		 * when the position is out of range or on error.
		 */
		public Object getItem(int position)
		{
			String ret = null;
			try {
				if (contactsCursor.moveToPosition(position)) {
					ret = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
					if(ret == null || ret.trim().length() <= 0) {
						ret = getString(R.string.contacts_unknowncontact);
					}
				}
			}
			catch (Exception e) {
			}
			return ret;
		}

		/**
		 * Runs on the filter's worker thread. It builds a new cursor without touching
		 * contactsCursor, and the filter framework then passes the result to changeCursor(), which
		 * updates contactsCursor on the UI thread.
		 */
		public Cursor runQuery(CharSequence constraint)
		{
			// Cleared so that a failed query can be detected below.
			mFilteredCursor = null;
			queryContactsDatabase(constraint.toString().trim(), true);
			return mFilteredCursor != null ? mFilteredCursor : contactsCursor;
		}
	}


	/**
	 * Position priority: a pending long-press index (used once, then reset to -1), then the given
	 * index, then the list's selection when -1 is passed. Returns the CONTACT_ID stored in _ID, or
	 * null when there is no cursor, no selection or an invalid position.
	 */
	protected String getSelectedContactID(int selectedItem)
	{
		if (contactsCursor == null)
			return null;

		String cId = null;
		try
		{
			if(mItemLongPressed != -1)
			{
				selectedItem = mItemLongPressed;
				mItemLongPressed = -1;
			}
			else if(selectedItem == -1) {
				selectedItem = getListView().getSelectedItemPosition();
			}
			if(selectedItem != -1) {
				if(contactsCursor.moveToPosition(selectedItem)){
					cId = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(CommonDataKinds.Phone._ID));
				}
			}
		}
		catch (Exception e){}
		return cId;
	}

	private final static int SPEAK_NUM_MATCHES_DELAY = 1000;
	private final static int MSG_SPEAK_NUM_MATCHES = 1;
	
	/**
	 * Stops current speech, then speaks the no-contacts notice or the selected item. Any error is
	 * ignored.
	 */
	private void speakNumberOfMatches()
	{
		try
		{
			// Announce either that there are no contacts or the selected item
			SpeechClient speaker = getSpeechClient();
	
			if (speaker!= null && contactsCursor != null)
			{
				speaker.stop(20);
				if (contactsCursor.getCount() <= 0)
				{
					speaker.speak(20, getString(R.string.contacts_nocontacts_notification));
				}
				else
				{
					AccessibleListView myListView = (AccessibleListView) getListView();
					myListView.speakSelectedItem(20);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Empty hooks with no behavior in this class.
	 */
	public void onSelectEmailAddress(String email, int id) {}
	public void onSelectPhoneNumber(String number, int id) {}
}
