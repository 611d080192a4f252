// Stand-in for the host's calendar provider (authority com.android.calendar), which Robolectric
// lacks: calendars, events, attendees and reminders are SQLite tables (file calendar.db), queried
// and inserted by table, updated and deleted by table/<id>; instances/when/<begin>/<end> expands
// the stored events (DTEND, or DURATION with an RRULE of FREQ=DAILY/WEEKLY/MONTHLY/YEARLY,
// INTERVAL, COUNT, UNTIL) into the occurrences that meet that range, sorted by begin. Only the
// columns the calendar app uses.
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {

    private static final String EVENT_COLUMNS = "e._id AS event_id, e.calendar_id, title, description,"
            + " eventLocation, allDay, dtstart, dtend, duration, rrule, rdate, eventTimezone, accessLevel,"
            + " calendar_color, calendar_access_level, calendar_timezone";
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                        + " calendar_access_level INTEGER, calendar_color INTEGER, calendar_timezone TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT,"
                        + " rdate TEXT, allDay INTEGER, eventTimezone TEXT, eventStatus INTEGER, hasAlarm INTEGER,"
                        + " accessLevel INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
            return instances(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)), projection);
        }
        // Only the first path segment is used, so an id appended to the URI is ignored and the
        // whole table is queried, whereas the platform provider returns just that row.
        return helper.getReadableDatabase().query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(uri.getPathSegments().get(0), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                "_id=?", new String[] {uri.getPathSegments().get(1)});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                "_id=?", new String[] {uri.getPathSegments().get(1)});
    }

    @Override
    public String getType(Uri uri) {
        // Every URI has no type here, whereas the platform provider reports MIME types for its
        // tables and rows.
        return null;
    }

    /** The occurrences of every event that meet [begin, end], one row each, sorted by begin. */
    private Cursor instances(long begin, long end, String[] projection) {
        Cursor events = helper.getReadableDatabase().rawQuery("SELECT " + EVENT_COLUMNS
                + " FROM events e JOIN calendars c ON c._id = e.calendar_id", null);
        List<String> columns = new ArrayList<>(Arrays.asList("_id", "begin", "end"));
        columns.addAll(Arrays.asList(events.getColumnNames()));
        List<Object[]> rows = new ArrayList<>();
        while (events.moveToNext()) {
            String rrule = events.getString(events.getColumnIndex("rrule"));
            long start = events.getLong(events.getColumnIndex("dtstart"));
            long length = rrule == null ? events.getLong(events.getColumnIndex("dtend")) - start
                    : duration(events.getString(events.getColumnIndex("duration")));
            String zone = events.getString(events.getColumnIndex("eventTimezone"));
            Calendar at = Calendar.getInstance(TimeZone.getTimeZone(zone == null ? "UTC" : zone));
            at.setTimeInMillis(start);
            String freq = rule(rrule, "FREQ");
            int field = freq == null ? 0 : Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "YEARLY").indexOf(freq);
            int step = rule(rrule, "INTERVAL") == null ? 1 : Integer.parseInt(rule(rrule, "INTERVAL"));
            int count = rule(rrule, "COUNT") == null ? Integer.MAX_VALUE : Integer.parseInt(rule(rrule, "COUNT"));
            long until = until(rule(rrule, "UNTIL"));
            for (int n = 0; n < count && at.getTimeInMillis() <= Math.min(end, until); n++) {
                long from = at.getTimeInMillis();
                if (from + length >= begin) {
                    Object[] row = new Object[columns.size()];
                    row[0] = rows.size() + 1;
                    row[1] = from;
                    row[2] = from + length;
                    for (int i = 3; i < row.length; i++) {
                        row[i] = events.isNull(i - 3) ? null : events.getString(i - 3);
                    }
                    rows.add(row);
                }
                if (freq == null) {
                    break;
                }
                at.add(new int[] {Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR}[field], step);
            }
        }
        events.close();
        rows.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor result = new MatrixCursor(names);
        for (Object[] row : rows) {
            Object[] out = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                out[i] = row[columns.indexOf(names[i])];
            }
            result.addRow(out);
        }
        return result;
    }

    private static String rule(String rrule, String name) {
        Matcher m = Pattern.compile("(?:^|;)" + name + "=([^;]+)").matcher(rrule == null ? "" : rrule);
        return m.find() ? m.group(1) : null;
    }

    private static long until(String value) {
        if (value == null) {
            return Long.MAX_VALUE;
        }
        SimpleDateFormat format = new SimpleDateFormat(value.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value.replace("Z", ""), new java.text.ParsePosition(0)).getTime();
    }

    /** Milliseconds of an RFC 5545 duration such as P3600S or PT1H or P1D. */
    private static long duration(String value) {
        Matcher m = DURATION.matcher(value == null ? "" : value);
        if (!m.matches()) {
            return 0;
        }
        long[] unit = {7 * 86400, 86400, 3600, 60, 1};
        long seconds = 0;
        for (int i = 0; i < unit.length; i++) {
            seconds += m.group(i + 1) == null ? 0 : Long.parseLong(m.group(i + 1)) * unit[i];
        }
        return seconds * 1000;
    }
}
