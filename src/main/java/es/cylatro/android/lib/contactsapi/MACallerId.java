package es.cylatro.android.lib.contactsapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

/**
 * Caller id for the call screen: the name of the contact that has a phone number.
 */
public class MACallerId {

    private Context context = null;

    private MACallerId(Context context) {
        this.context = context;
    }

    public static MACallerId create(Context context) {
        return new MACallerId(context);
    }

    /**
     * The display name of the first contact with this number, or the number itself when no
     * contact has it or the contacts can't be read.
     */
    public String buildCallerIdString(String number) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Log.e("EDIT", "buildCallerIdString EXCEPTION: " + e);
        }
        return number;
    }
}
