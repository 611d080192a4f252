/*
 * Models one cell of the calendar grid, which can be a header, event, hour or day entry, and
 * carries the event data that the dialog and speech output read. updateFromCursor fills an event
 * entry from one row of a CalendarContract.Instances cursor, turning the instance's begin and end
 * into display times and building the text to speak. On Ice Cream Sandwich and later it also reads
 * the recurrence rule and queries the event's attendees. All other members are plain accessors
 * over these fields.
 */
package es.cylatro.android.app.ma.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MACalendarGridEntry {

	/**
	 * One of the ENTRYTYPE_ constants; 0 until set.
	 */
	private int nEntryType = 0;
	private String sVisibleText = null;
	private String sSpeakText = null;
	private int nCalendarColor = 0;
	
	public final static int ENTRYTYPE_HEADER = 1;
	public final static int ENTRYTYPE_EVENT = 2;
	public final static int ENTRYTYPE_HOUR = 3;
	public final static int ENTRYTYPE_DAY = 4;
	
	/**
	 * The event's DTSTART, kept apart from startDate, which holds this instance's adjusted begin.
	 */
	private long originalStartDate = 0;
	private long startDate = 0;
	private long endDate = 0;
	private Context context = null;
	private String sTitle = null;
	private String sDescription = null;
	private String sLocation = null;
	private boolean bAllDay = false; 
	private String sInvitations = null;
	private String sRecurrence = null;
	private int nAccessLevel = 0;
	/**
	 * -1 marks an id that has not been loaded from a cursor.
	 */
	private int nEventId = -1;
	private int mInstanceId = -1;
	private int nCalendarId = -1;
	private boolean bDefaultEntry = false;
	
	MACalendarGridEntry (Context ctx) {
		context = ctx;
	}
	
	/**
	 * Expects the cursor already positioned on an instance row. All-day must be read first because
	 * it decides how begin and end are converted and how the spoken time reads.
	 */
	@SuppressLint("NewApi") void updateFromCursor(Cursor cursor) {
		setAllDay(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances.ALL_DAY)) != 0);
		setVisibleText(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.TITLE)));
		setOriginalStartDate(cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Instances.DTSTART)));
		Long start = cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Instances.BEGIN));
		Long end = cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Instances.END));
		// All-day instants are shifted by the local zone offset taken at the start instant,
		// including daylight saving when active there. With a raw offset of +1 h and no daylight
		// saving, offsetTime is -3600, so a begin at 00:00 UTC becomes 23:00 UTC the day before,
		// which is 00:00 local. The end gets the same shift minus one second, so it falls at
		// 23:59:59 of the last day rather than on the next day's midnight.
		if (isAllDay()) {
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTimeInMillis(start);
			long startOffset = 0;
			long endOffset = 0;				
			TimeZone tz = tmpCal.getTimeZone();
			int offset = tz.getRawOffset();
			int offsetTime = -((tz.inDaylightTime(new Date(start)))?
					offset + tz.getDSTSavings() : offset) / 1000;
			startOffset = endOffset = (offsetTime);
			tmpCal.add(Calendar.SECOND, (int)startOffset);
			setStartDate(tmpCal.getTimeInMillis());
			tmpCal.setTimeInMillis(end);
			tmpCal.add(Calendar.SECOND, (int)endOffset - 1);
			setEndDate(tmpCal.getTimeInMillis());
		} else {
			setStartDate(start);
			setEndDate(end);
		}
		Date sDate = new Date(getStartDate());
		Date eDate = new Date(getEndDate());
		final DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(this.context);
		// For example "Meeting 10:00 - 11:00", or the title followed by the all-day string for
		// all-day events.
		String speakDate = ""
				+ ((isAllDay())?
						context.getString(R.string.calendar_all_day)
						: (dfTime.format(sDate) + " - " + dfTime
								.format(eDate)));
		setSpeakText(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.TITLE)) + " " + speakDate);
		setTitle(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.TITLE)));
		setDescription(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.DESCRIPTION)));
		setLocation(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)));
		setEntryType(ENTRYTYPE_EVENT);
		setInstanceId(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances._ID)));
		setEventId(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances.EVENT_ID)));
		setCalendarId(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)));
		// Older platforms lack the CalendarContract column constants, so the raw column names are
		// used; recurrence and attendees are loaded only on the newer branch.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setCalendarColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			setAccessLevel(cursor.getInt(cursor
					.getColumnIndex("access_level")));		
		} else {
			setCalendarColor(cursor.getInt(cursor
					.getColumnIndex(CalendarContract.Instances.CALENDAR_COLOR)));
			setAccessLevel(cursor.getInt(cursor
					.getColumnIndex(CalendarContract.Instances.CALENDAR_ACCESS_LEVEL)));
			setRecurrence(cursor.getString(cursor
					.getColumnIndex(CalendarContract.Instances.RRULE)));
			// Attendees
			String[] ATTENDEE_PROJECTION = new String[] {
				CalendarContract.Attendees.ATTENDEE_EMAIL
			};
						
			Cursor c;
			// Attendees are looked up by event id, so every instance of a recurring event gets the
			// same list.
			c = CalendarContract.Attendees.query(this.context.getContentResolver(),
					getEventId(), ATTENDEE_PROJECTION);
			if (c != null && c.moveToFirst()) {
				String invitations = "";
				do {
					// Emails are joined with ";" and no trailing separator, e.g. "a@x;b@y".
					if (!TextUtils.isEmpty(invitations)) {
						invitations += ";";
					}
					invitations += c.getString(c
							.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
				} while (c.moveToNext());
				// With no attendee rows, setInvitations is never called and invitations stay null.
				setInvitations(invitations);
			}
			// The attendee cursor is closed whether or not it held any rows.
			if (c != null) {
				c.close();
			}
		}
	}
	
	public void setEntryType(int et) {
		nEntryType = et;
	}
	
	public int getEntryType() {
		return nEntryType;
	}
	
	public void setVisibleText(String vt) {
		sVisibleText = vt;
	}
	
	public String getVisibleText() {
		return sVisibleText;
	}
	
	public void setSpeakText(String st) {
		sSpeakText = st;
	}
	
	public String getSpeakText() {
		return sSpeakText;
	}
	
	public void setCalendarColor(int color) {
		nCalendarColor = color;
	}
	
	public int getCalendarColor() {
		return nCalendarColor;
	}

	@Override
	public String toString() {
		// Falls back to "" so a list or speech helper calling toString never gets null.
		return (sSpeakText != null) ? sSpeakText : "";
	}

	public void setOriginalStartDate(long originalStartDate) {
		this.originalStartDate = originalStartDate;
	}

	public long getOriginalStartDate() {
		return originalStartDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	}

	public String getTitle() {
		return sTitle;
	}

	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	}

	public String getDescription() {
		return sDescription;
	}

	public void setLocation(String sLocation) {
		this.sLocation = sLocation;
	}

	public String getLocation() {
		return sLocation;
	}

	public void setEventId(int nEventId) {
		this.nEventId = nEventId;
	}

	public int getEventId() {
		return nEventId;
	}

	public void setInstanceId(int mInstanceId) {
		this.mInstanceId = mInstanceId;
	}

	public int getInstanceId() {
		return mInstanceId;
	}

	public void setCalendarId(int nCalendarId) {
		this.nCalendarId = nCalendarId;
	}

	public int getCalendarId() {
		return nCalendarId;
	}

	public void setAllDay(boolean bAllDay) {
		this.bAllDay = bAllDay;
	}

	public boolean isAllDay() {
		return bAllDay;
	}

	public void setInvitations(String sInvitations) {
		this.sInvitations = sInvitations;
	}

	public String getInvitations() {
		return sInvitations;
	}

	public void setRecurrence(String sRecurrence) {
		this.sRecurrence = sRecurrence;
	}

	public String getRecurrence() {
		return sRecurrence;
	}

	public void setAccessLevel(int nAccessLevel) {
		this.nAccessLevel = nAccessLevel;
	}

	public int getAccessLevel() {
		return nAccessLevel;
	}

	public void setDefaultEntry(boolean bDefaultEntry) {
		this.bDefaultEntry = bDefaultEntry;
	}

	public boolean isDefaultEntry() {
		return bDefaultEntry;
	}	
}
