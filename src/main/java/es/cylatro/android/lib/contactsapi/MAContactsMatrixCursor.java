/*
 * A MatrixCursor whose string form is the DISPLAY_NAME value of the row it is positioned on.
 */
package es.cylatro.android.lib.contactsapi;

import android.database.MatrixCursor;
import android.provider.ContactsContract;

public class MAContactsMatrixCursor extends MatrixCursor {

	public MAContactsMatrixCursor(String[] columnNames, int initialCapacity) {
		super(columnNames, initialCapacity);
	}

	@Override
	public String toString() {
		return getString(getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	}

}
