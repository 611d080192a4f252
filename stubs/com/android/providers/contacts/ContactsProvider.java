/*
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps contacts in the SQLite database contacts.db (a provider registered again in the
 * same run reopens it): raw_contacts (inserting one creates its aggregate contacts row; deleting
 * one drops its data rows and a contact left with no raw contact), data (read through a view that
 * adds contact_id, display_name and photo_id), contacts (display_name is the data1 of the
 * contact's first name row), groups, and phone_lookup/<number> (the contacts with a phone number
 * that PhoneNumberUtils.compare matches). applyBatch runs in one transaction through
 * ContentProvider's own applyBatch, which resolves the back references.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1, DATA = 2, CONTACTS = 3, GROUPS = 4, PHONE_LOOKUP = 5;
    private static final String[] TABLES = { null, "raw_contacts", "data", "view_contacts", "groups" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "groups", GROUPS);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_id INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, title TEXT, group_visible INTEGER DEFAULT 1)");
                db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.photo_id AS photo_id,"
                        + " (SELECT n.data1 FROM data n JOIN raw_contacts r ON n.raw_contact_id = r._id"
                        + " WHERE r.contact_id = c._id AND n.mimetype = 'vnd.android.cursor.item/name'"
                        + " ORDER BY n._id LIMIT 1) AS display_name FROM contacts c");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id,"
                        + " c.display_name AS display_name, c.photo_id AS photo_id FROM data d"
                        + " JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON r.contact_id = c._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            // Unlike the platform contacts provider, which also serves URIs that end in a row id
            // (such as raw_contacts/5) and many more paths, this stub throws
            // IllegalArgumentException for any URI other than the five registered above.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (code == PHONE_LOOKUP) {
            String number = uri.getLastPathSegment();
            MatrixCursor found = new MatrixCursor(new String[] { "_id", "display_name", "number", "type", "label" });
            Cursor phones = db.rawQuery("SELECT contact_id, display_name, data1, data2, data3 FROM view_data"
                    + " WHERE mimetype = ?", new String[] { "vnd.android.cursor.item/phone_v2" });
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(2), number)) {
                    found.addRow(new Object[] { phones.getLong(0), phones.getString(1), phones.getString(2),
                            phones.getString(3), phones.getString(4) });
                }
            }
            phones.close();
            return found;
        }
        return db.query(code == DATA ? "view_data" : TABLES[code], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        if (code == RAW_CONTACTS) {
            values.put("contact_id", db.insertOrThrow("contacts", "photo_id", new ContentValues()));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[code], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLES[match(uri)], values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (code != RAW_CONTACTS) {
            return db.delete(TABLES[code], selection, selectionArgs);
        }
        db.beginTransaction();
        try {
            Cursor raw = db.query("raw_contacts", new String[] { "_id" }, selection, selectionArgs, null, null, null);
            while (raw.moveToNext()) {
                db.delete("data", "raw_contact_id = ?", new String[] { raw.getString(0) });
            }
            raw.close();
            // This removes the raw contact rows outright, unlike the platform provider, which for
            // an ordinary caller (not a sync adapter) only sets their deleted column to 1 and
            // leaves the rows in place.
            int count = db.delete("raw_contacts", selection, selectionArgs);
            db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns a MIME type for each of its URIs; this stub gives null for
        // every one.
        return null;
    }
}
