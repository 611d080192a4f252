/*
 * Stand-in for the host's media provider (authority media), which Robolectric lacks; only its
 * audio part. A run makes audio files and inserts each into external/audio/media with _data,
 * title, artist, album, duration and is_alarm (1 for an alarm tone), as the media scanner would;
 * _display_name and _size come from the file, and the keys (title_key, artist_key, album_key) are
 * the lower-cased names. The rows live in an SQLite database; external/audio/artists (with
 * number_of_albums and number_of_tracks) and external/audio/albums (one row per album and artist)
 * are views over them, and internal/audio/media (the host's built-in sounds) is an empty one.
 * Queries take the caller's selection and sort order as given.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

public class MediaProvider extends ContentProvider {

    private static final String[] TABLES = { "audio", "artists", "albums", "internal" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // before "*", which would take it otherwise
        MATCHER.addURI("media", "internal/audio/media", 3);
        MATCHER.addURI("media", "*/audio/media", 0);
        MATCHER.addURI("media", "*/audio/artists", 1);
        MATCHER.addURI("media", "*/audio/albums", 2);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // a named database, so that a provider registered again in the same run sees the same rows
        db = new SQLiteOpenHelper(getContext(), "media_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " _size INTEGER, title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, album TEXT,"
                        + " album_key TEXT, duration INTEGER, is_alarm INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW artists AS SELECT min(_id) AS _id, artist, artist_key,"
                        + " count(DISTINCT album_key) AS number_of_albums, count(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_key");
                db.execSQL("CREATE VIEW albums AS SELECT min(_id) AS _id, album, artist, album_key, artist_key"
                        + " FROM audio GROUP BY album_key, artist_key");
                db.execSQL("CREATE VIEW internal AS SELECT * FROM audio WHERE 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLES[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != 0) {
            throw new UnsupportedOperationException("insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString("_data"));
        row.put("_display_name", file.getName());
        row.put("_size", file.length());
        for (String name : new String[] { "title", "artist", "album" }) {
            String value = values.getAsString(name);
            row.put(name + "_key", value == null ? null : value.toLowerCase());
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return code;
    }
}
