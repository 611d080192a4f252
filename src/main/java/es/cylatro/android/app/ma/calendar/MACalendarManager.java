/*
 * Wraps the Android calendar content provider for a host activity: it lists the device calendars,
 * inserts, updates and deletes events, and edits or cancels single occurrences of recurring
 * events. Each public operation picks a path by SDK level. Below API 14 it uses literal legacy
 * column names; from API 14 on it uses CalendarContract constants. Every provider call goes
 * through the shared mainActivity field, using its content resolver or managedQuery, so the
 * manager must be built with a live activity. The provider base URI is found by probing two
 * authorities in turn, and two pure helpers compute duration strings and interval overlap.
 */
package es.cylatro.android.app.ma.calendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class is used to launch access operations over the different calendars present in the Android device.
*/
 public  class MACalendarManager {
	/**
	 * Log tag shared by every error and debug message in this class.
	 */
	private static final String DEBUG_TAG = "CALENDAR";
	/**
	 * Source of the content resolver and managedQuery for all provider access; assigned only by
	 * the constructor.
	 */
	MACalendarActivity mainActivity = null;
	//Access levels for calendars
	public final static int NO_ACCESS = 0;
	/**
	 * Access-level codes rising from no access to root in steps of 100; getAvailableCalendars
	 * stores the provider's level as a string rather than comparing it to these.
	 */
	public final static int FREEBUSY_ACCESS = 100;
	public final static int READ_ACCESS = 200;
	public final static int RESPOND_ACCESS = 300;
	public final static int OVERRIDE_ACCESS = 400;
	public final static int CONTRIBUTOR_ACCESS = 500;
	public final static int EDITOR_ACCESS = 600;
	public final static int OWNER_ACCESS = 700;
	public final static int ROOT_ACCESS = 800;
	//Recurrence kinds
	public final static int RECURRENCE_SINGLE_EVENT=0;
	/**
	 * Recurrence kind codes numbered consecutively from 0; the insert and update paths read a
	 * recurrence rule string from the event instead of these codes.
	 */
	public final static int RECURRENCE_EVERY_DAY=1;
	public final static int RECURRENCE_WEEKLY=2;
	public final static int RECURRENCE_MONTHLY=3;
	public final static int RECURRENCE_YEARLY=4;
	public final static int RECURRENCE_WORKING_DAYS=5;

	

	/**
	 * Package-private, so only code in this package can create a manager.
	 */
	MACalendarManager(MACalendarActivity activity){
		this.mainActivity = activity;
	}

//Accesses to read data from the Android device calendar structure
	@SuppressLint("NewApi")

	ArrayList <MACalendarObject> getAvailableCalendars(){
		
		//1- Access the database and retrieve the list of available calendars
		ArrayList<MACalendarObject> calendarList = new ArrayList<MACalendarObject>();
		// Builds one MACalendarObject per calendar row returned by getCalendarManagedCursor,
		// reading id, display name and access level as strings.
		MACalendarObject calendarObj=null;
		Cursor cursor = null;
		
		//Retrieve calendars. Calendar property "access_level" identifies read only calendars
		cursor = getCalendarManagedCursor(null,null,"calendars",null);
		
		// A null cursor means neither provider authority accepted the query, and a false
		// moveToFirst means no rows; both cases return an empty list rather than null.
		if (cursor!=null){
			if  (cursor.moveToFirst()) {
		       do { 
		           calendarObj = new MACalendarObject();
		           // Legacy providers use the literal column names, while API 14 and later read
		           // the same three values through CalendarContract.Calendars constants.
		           if (android.os.Build.VERSION.SDK_INT < 14){
		        	     calendarObj.setId(cursor.getString(cursor.getColumnIndex("_id")));
				           calendarObj.setName(cursor.getString(cursor.getColumnIndex("displayName")));
		        		   calendarObj.setAccessLevel(cursor.getString(cursor.getColumnIndex("access_level")));
		             
		           } else {
		           	calendarObj.setId(cursor.getString(cursor.getColumnIndex(android.provider.CalendarContract.Calendars._ID)));
		           	calendarObj.setName(cursor.getString(cursor.getColumnIndex(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
		           	calendarObj.setAccessLevel(cursor.getString(cursor.getColumnIndex(android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)));
		           	
		           }
		           // A fresh object is created for each row, so the list entries never share
		           // state.
		           calendarList.add(calendarObj);
		       } while (cursor.moveToNext());
		   }			
		}
		return calendarList;
	
	}
	ArrayList <MACalendarEventObject> getCalendarEvents(){
		ArrayList<MACalendarEventObject> calendarEventList = new ArrayList<MACalendarEventObject>();
		return calendarEventList;
	}
	
	ArrayList <MACalendarEventObject> getCalendarEvents(int calendarId){
		ArrayList<MACalendarEventObject> calendarEventList = new ArrayList<MACalendarEventObject>();
		
		return calendarEventList;
	}
	
	ArrayList <MACalendarEventObject> getCalendarEvents(int[] calendars){
		ArrayList<MACalendarEventObject> calendarEventList = new ArrayList<MACalendarEventObject>();
		
		return calendarEventList;
		
	}
	ArrayList <MACalendarEventObject> getCalendarEvents(long initDate,long endDate){
		ArrayList<MACalendarEventObject> calendarEventList = new ArrayList<MACalendarEventObject>();
		
		return calendarEventList;
	}

	ArrayList <MACalendarEventObject> getCalendarEvents(int calendarId,long initDate, long endDate){
		
		ArrayList<MACalendarEventObject> calendarEventList = new ArrayList<MACalendarEventObject>();
		
		return calendarEventList;
	}	

	ArrayList <MACalendarEventObject> getCalendarEvents(int[] listCalendarIds, long initDate, long endDate){
		
		ArrayList<MACalendarEventObject> calendarEventList = new ArrayList<MACalendarEventObject>();
		
		return calendarEventList;
	}	

	
	/**
	 * Dispatches on SDK level and returns the URI of the new event row, or null when the chosen
	 * path could not insert.
	 */
	public Uri AddCalendarEntry(final MACalendarEventObject event){
	
		Uri result=null;
		if (android.os.Build.VERSION.SDK_INT < 14)
			result = this.AddCalendarEntrySupport(event);
		else
			result = this.AddCalendarEntryContract(event);
		return result;
	}
	
	/**
	 * Legacy insert using literal column names. Parsing the calendar id is wrapped in a catch-all,
	 * so a missing calendar or a non-numeric id returns null before anything is written.
	 */
	public Uri AddCalendarEntrySupport(final MACalendarEventObject event){
		ContentValues cvEvent = new ContentValues();
		Uri uri=null;
		Uri eventsUri=null;
		try {
			cvEvent.put("calendar_id", Integer.parseInt(event.getCalendar().getId()));
		} catch (Exception e){
			Log.e(DEBUG_TAG,"calendar id not available "+e);
			return null;
		}
		
		cvEvent.put("title",event.getSubject());
		cvEvent.put("description", event.getDescription());
		cvEvent.put("eventLocation",event.getLocation());
		cvEvent.put("dtstart",event.getStartDateTime());
		cvEvent.put("dtend",event.getEndDateTime());
		// The boolean all-day flag is stored as 1 or 0.
		cvEvent.put("allDay", event.isAllDay()? 1:0);
		cvEvent.put("eventStatus", 1);
		cvEvent.put("transparency", 0);
		cvEvent.put("hasAlarm", 0); 
		
		eventsUri = Uri.parse(getCalendarUriBase()+"events");
       
		try {
			uri = mainActivity.getContentResolver().insert(eventsUri, cvEvent);
		} catch (Exception e){
			// Insert failures are only logged; uri stays null and is returned as the failure
			// signal.
			Log.e(DEBUG_TAG,"Error creating event "+e);
		}
		
		
		return uri;	
	}
	
	
	/**
	 * Insert path for API 14 and later. It writes the event row, then one attendee row per
	 * invitation, then a single reminder, all keyed by the new event's id.
	 */
	@TargetApi(14)
	public Uri AddCalendarEntryContract(final MACalendarEventObject event){
		Uri uri=null;
		Uri eventsUri=null;
		ContentValues cvEvent = new ContentValues();
		MACalendarObject calendar = event.getCalendar();
		if (calendar != null){
			cvEvent.put(android.provider.CalendarContract.Events.CALENDAR_ID, Integer.parseInt(event.getCalendar().getId()));
		} else {
			Log.e(DEBUG_TAG,"calendar id not available ");
			return null;
		}
		
		cvEvent.put(android.provider.CalendarContract.Events.TITLE,event.getSubject());
		cvEvent.put(android.provider.CalendarContract.Events.DESCRIPTION, event.getDescription());
		cvEvent.put(android.provider.CalendarContract.Events.EVENT_LOCATION,event.getLocation());

		cvEvent.put(android.provider.CalendarContract.Events.STATUS, 1);
		cvEvent.put(android.provider.CalendarContract.Events.HAS_ALARM, 1); 
		
		// All-day events are stored in UTC, and timed events in the device's default time zone id.
		if(event.isAllDay()){
			cvEvent.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
	        cvEvent.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		} else {
			cvEvent.put(android.provider.CalendarContract.Events.ALL_DAY, 0);
	        cvEvent.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		}
		
        cvEvent.put(android.provider.CalendarContract.Events.DTSTART,event.getStartDateTime());
        // A recurring event gets DURATION and RRULE instead of DTEND. For example, start 0 and end
        // 3600000 give the duration "P3600S"; a non-recurring event gets DTEND directly.
        String rrule = event.getRecurrence();
        if (rrule != null && !TextUtils.isEmpty(rrule)){
        	cvEvent.put(android.provider.CalendarContract.Events.DURATION, this.datesToDuration(event.getStartDateTime(), event.getEndDateTime()));
        	cvEvent.put(android.provider.CalendarContract.Events.RRULE, rrule);
        }       
        else
        	cvEvent.put(android.provider.CalendarContract.Events.DTEND,event.getEndDateTime());
        
		// Above API 23 the fixed CalendarContract events URI is used; older levels use the probed
		// base.
		if (android.os.Build.VERSION.SDK_INT > 23)
			eventsUri = android.provider.CalendarContract.Events.CONTENT_URI;
		else
			eventsUri = Uri.parse(getCalendarUriBase()+"events");
        
		// Only SecurityException is caught here. The event id is the last path segment of the
		// returned URI, so .../events/42 gives 42, and the attendee and reminder rows use it.
		try {
			uri = mainActivity.getContentResolver().insert(eventsUri, cvEvent);
			long eventID =Long.parseLong(uri.getLastPathSegment());
			String invitationList = event.getInvitations();
			if (invitationList!=null && !TextUtils.isEmpty(invitationList)){
				String [] invitations = invitationList.split(";");
				for (String invitation:invitations){
					
					ContentResolver cr = mainActivity.getContentResolver();
					ContentValues values = new ContentValues();
					values.put(android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL, invitation); 
					values.put(android.provider.CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, android.provider.CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
					values.put(android.provider.CalendarContract.Attendees.ATTENDEE_TYPE, android.provider.CalendarContract.Attendees.TYPE_OPTIONAL); 
					values.put(android.provider.CalendarContract.Attendees.ATTENDEE_STATUS, android.provider.CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
					values.put(android.provider.CalendarContract.Attendees.EVENT_ID, eventID);
					cr.insert(android.provider.CalendarContract.Attendees.CONTENT_URI, values);
				}
			}
			// Adds one alert reminder 10 minutes before the event, after any attendees.
			setReminder(mainActivity.getContentResolver(), eventID, 10);
		} catch (SecurityException e){
			Log.e(DEBUG_TAG,"Error creating event "+e);
		}			
		return uri;
	}

	/**
	 * Inserts a single alert-method reminder row. A SecurityException is printed rather than
	 * rethrown, so event creation still returns its URI.
	 */
	@TargetApi(14)
	private void setReminder(ContentResolver cr, long eventID, int timeBefore) {

		try{
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Reminders.MINUTES, timeBefore);
			values.put(CalendarContract.Reminders.EVENT_ID, eventID);
			values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			cr.insert(CalendarContract.Reminders.CONTENT_URI, values);

		} catch (SecurityException e){
			e.printStackTrace();
		}

	}


	/**
	 * Decision table: allOccurrences true updates the whole event; false with singleOccurrence
	 * true writes an exception for one occurrence, returning 0 below API 14; false with
	 * singleOccurrence false also updates the whole event. The result is a row count or a new
	 * exception id, and 0 on failure.
	 */
	public int UpdateCalendarEntry(final MACalendarEventObject event, final MACalendarGridEntry entry , boolean allOccurrences, boolean singleOccurrence){
		
		int result = 0;
		if (!allOccurrences){
			if (singleOccurrence){
				if (android.os.Build.VERSION.SDK_INT < 14){
					Log.e(DEBUG_TAG,"No support for instances");
					result=0;
				} else{
					// The grid entry's start date serves as the original instance time that
					// identifies which occurrence to override.
					result  = this.updateCalendarInstanceEntry(event, entry.getEventId(), entry.getStartDate()); 
				}
			}
			else{
				if (android.os.Build.VERSION.SDK_INT < 14){
					result = this.updateCalendarEventEntrySupport(event, entry.getEventId());
				} else {
					result = this.updateCalendarEventEntryContract(event, entry.getEventId());
				}
			}
		} else {
			//All occurrences
			if (android.os.Build.VERSION.SDK_INT < 14){
				result = this.updateCalendarEventEntrySupport(event, entry.getEventId());
			} else {
				result = this.updateCalendarEventEntryContract(event, entry.getEventId());
			}
		}
		return result;
	} 


	 /**
	  * Overrides one occurrence by inserting an exception row under the series id, with
	  * ORIGINAL_INSTANCE_TIME marking the occurrence. It always sends DURATION, never DTEND, and
	  * returns the new row id parsed from the returned URI.
	  */
	 @TargetApi(14)
	private int updateCalendarInstanceEntry(final MACalendarEventObject event, int id, long occurrence){
		int result = 0;
		ContentValues cvEvent = new ContentValues();

		cvEvent.put(android.provider.CalendarContract.Events.ORIGINAL_INSTANCE_TIME,occurrence);
		cvEvent.put(android.provider.CalendarContract.Events.TITLE, event.getSubject());
		cvEvent.put(android.provider.CalendarContract.Events.DESCRIPTION, event.getDescription());
		cvEvent.put(android.provider.CalendarContract.Events.EVENT_LOCATION, event.getLocation());
		cvEvent.put(android.provider.CalendarContract.Events.STATUS, 1);
		cvEvent.put(android.provider.CalendarContract.Events.HAS_ALARM, 1);

		if(event.isAllDay()){
			cvEvent.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
			cvEvent.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		} else {
			cvEvent.put(android.provider.CalendarContract.Events.ALL_DAY, 0);
			cvEvent.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		}

		cvEvent.put(android.provider.CalendarContract.Events.DTSTART, event.getStartDateTime());

		cvEvent.put(android.provider.CalendarContract.Events.DURATION, this.datesToDuration(event.getStartDateTime(), event.getEndDateTime()));

		// The series id is appended as a path segment to the exception URI, which ties the
		// override to its parent event.
		Uri exceptionUri =
				Uri.withAppendedPath(android.provider.CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(id));
		Uri uri = mainActivity.getContentResolver().insert(exceptionUri, cvEvent);

		// A null URI or a non-numeric last segment is caught here and reported as 0.
		try {
			result = Integer.parseInt(uri.getLastPathSegment());
		} catch (Exception e){
			result =0;
			Log.e(DEBUG_TAG, "edit instance failed "+e);
		}
		return result;
	}

	/**
	 * Legacy whole-event update with the same literal columns as the legacy insert. It returns the
	 * provider's updated-row count, or 0 when the calendar id is unavailable or the update throws.
	 */
	private int updateCalendarEventEntrySupport(final MACalendarEventObject event,int id){
		int result=0;
		
		ContentValues cvEvent = new ContentValues();
		try {
			cvEvent.put("calendar_id", Integer.parseInt(event.getCalendar().getId()));
		} catch (Exception e){
			Log.e(DEBUG_TAG,"calendar id not available "+e);
			return 0;
		}
		
		cvEvent.put("title",event.getSubject());
		cvEvent.put("description", event.getDescription());
		cvEvent.put("eventLocation",event.getLocation());
		
		cvEvent.put("dtstart",event.getStartDateTime());
		cvEvent.put("dtend",event.getEndDateTime());
		cvEvent.put("allDay", event.isAllDay()? 1:0);
		cvEvent.put("eventStatus", 1);
		// The time zone column is added only on API 14 and later.
		if (android.os.Build.VERSION.SDK_INT >= 14)
	        cvEvent.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		cvEvent.put("transparency", 0);
		cvEvent.put("hasAlarm", 0); //0 for false, 1 for true
		
		Uri uri=null;
		Uri eventsUri=null;
		eventsUri = Uri.parse(getCalendarUriBase()+"events");
        try {
        	// Appending the id limits the update to that single event row, and no selection is
        	// passed.
        	uri = ContentUris.withAppendedId(eventsUri, id);
        	result = mainActivity.getContentResolver().update(uri, cvEvent, null, null);
		} catch (Exception e){
			result=0;
			Log.e(DEBUG_TAG,"Error support updating event "+e);
		}

        return result;
	}
	/**
	 * Whole-event update for API 14 and later; the fields mirror AddCalendarEntryContract, with
	 * the same UTC-versus-default time zone rule.
	 */
	@TargetApi(14)
	private int updateCalendarEventEntryContract(final MACalendarEventObject event,int id){
		int result=0;
		Uri uri=null;
		Uri eventsUri=null;
		ContentValues cvEvent = new ContentValues();
		MACalendarObject calendar = event.getCalendar();
		if (calendar != null){
			cvEvent.put(android.provider.CalendarContract.Events.CALENDAR_ID, Integer.parseInt(event.getCalendar().getId()));
		} else {
			Log.e(DEBUG_TAG,"calendar id not available");
			return 0;
		}
		
		cvEvent.put(android.provider.CalendarContract.Events.TITLE,event.getSubject());
		cvEvent.put(android.provider.CalendarContract.Events.DESCRIPTION, event.getDescription());
		cvEvent.put(android.provider.CalendarContract.Events.EVENT_LOCATION,event.getLocation());
		cvEvent.put(android.provider.CalendarContract.Events.STATUS, 1);
		cvEvent.put(android.provider.CalendarContract.Events.HAS_ALARM, 1); 
	
		if(event.isAllDay()){
			cvEvent.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
	        cvEvent.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		} else {
			cvEvent.put(android.provider.CalendarContract.Events.ALL_DAY, 0);
	        cvEvent.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		}
		
        cvEvent.put(android.provider.CalendarContract.Events.DTSTART,event.getStartDateTime());
        String rrule = event.getRecurrence();
        if (rrule != null && !TextUtils.isEmpty(rrule)){
        	cvEvent.put(android.provider.CalendarContract.Events.DURATION, this.datesToDuration(event.getStartDateTime(), event.getEndDateTime()));
        	cvEvent.put(android.provider.CalendarContract.Events.RRULE, rrule);
        }       
        else {
        	cvEvent.put(android.provider.CalendarContract.Events.DTEND,event.getEndDateTime());
        	cvEvent.putNull(android.provider.CalendarContract.Events.RRULE);
        	cvEvent.putNull(android.provider.CalendarContract.Events.DURATION);
        }
		
		// Unlike the insert path, updates always target the probed base, whatever the SDK level.
		eventsUri = Uri.parse(getCalendarUriBase()+"events");
       
		try {
            uri = ContentUris.withAppendedId(eventsUri, id);
            result = mainActivity.getContentResolver().update(uri, cvEvent, null, null);
		} catch (Exception e){
			result =0;
			Log.e(DEBUG_TAG,"Error updating event "+e);
		}

		return result;
	}
	/**
	 * Deletes the event row, and with it every occurrence, by id. It returns the deleted-row
	 * count, and any exception is logged at debug level and yields 0.
	 */
	public int DeleteCalendarEntry(final int eventId) {
		int result=0;
		try {
			final Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
			final Uri uri = ContentUris.withAppendedId(eventsUri, eventId);
			result = mainActivity.getContentResolver().delete(uri, null, null);
		} catch (Exception e) {
			Log.d(DEBUG_TAG, "Delete entry exception: " + e.getMessage());
		}
		return result;

	}

	/**
	 * Cancels one occurrence by inserting an exception row with status canceled. instanceId is the
	 * occurrence's original start time in milliseconds, not a row id, and the result is the new
	 * exception row's id or 0.
	 */
	@TargetApi(14)
	public int DeleteCalendarInstanceEntry(int eventId, long instanceId) {

		int result=0;
		// delete an instance of a recurring event
		ContentValues values = new ContentValues();
		values.put(android.provider.CalendarContract.Events.ORIGINAL_INSTANCE_TIME, instanceId);
		values.put(android.provider.CalendarContract.Events.STATUS, android.provider.CalendarContract.Events.STATUS_CANCELED);

		Uri cancelUri = Uri.withAppendedPath(android.provider.CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(eventId));
		Uri cancelledUri = mainActivity.getContentResolver().insert(cancelUri, values);
		try {
			result = Integer.parseInt(cancelledUri.getLastPathSegment());
		} catch (Exception e){
			result=0;
			Log.e(DEBUG_TAG, "delete instance failed "+e);
		}
		return result;
	}

	/**
	 * Tries the "calendar" authority first, then "com.android.calendar". Only
	 * IllegalArgumentException is swallowed, and selection arguments are always null. managedQuery
	 * hands the cursor's lifecycle to the activity.
	 */
	public Cursor getCalendarManagedCursor(String[] projection,String selection,String UriQuantifier, String sortOrder){
		Cursor cursor=null;
		
		//Retrieve the calendar, when query processing, depending on the device or the Android OS version the calendar uri can change. Validate
		//the uri and return cursor in case it was possible to access the calendar database.
		Uri calendarUriAOSP=Uri.parse("content://calendar/"+UriQuantifier);
		try {
			cursor = mainActivity.managedQuery(calendarUriAOSP, projection,selection, null, sortOrder);
		}catch(IllegalArgumentException e){
		}
			
		// The second authority is queried only when the first returned null or threw.
		if (cursor==null){
			//Repeat test
			Uri calendarUri=Uri.parse("content://com.android.calendar/"+UriQuantifier);
			try {
				cursor=mainActivity.managedQuery(calendarUri, projection, selection, null, sortOrder);
			}catch(IllegalArgumentException e){
			}

		}
		return cursor;


	}
	
	/**
	 * Probes the calendars table of each authority in turn and returns the first base that
	 * answers, with its trailing slash, or null if neither does. The probe runs again on every
	 * call.
	 */
	private String getCalendarUriBase() {

		Uri calendarUri = null;

		String calendarUriBase = null;

		Cursor managedCursor;

		calendarUri = Uri.parse("content://calendar/calendars");

		try {

			managedCursor = mainActivity.managedQuery(calendarUri, null, null, null, null);

		} catch (Exception e) {

			managedCursor = null;

		}

		if (managedCursor != null) {

			calendarUriBase = "content://calendar/";

		} else {

			calendarUri = Uri.parse("content://com.android.calendar/calendars");

			try {

				managedCursor = mainActivity.managedQuery(calendarUri, null, null, null, null);

			} catch (Exception e) {

				managedCursor = null;

			}

			if (managedCursor != null) {

				calendarUriBase = "content://com.android.calendar/";

			}

		}

		return calendarUriBase;
	}

	/**
	 * Returns a duration string in whole seconds, "P" + seconds + "S", dropping leftover
	 * milliseconds. For example, start 1000 and finish 5500 give 4500 ms and "P4S"; a span under
	 * one second, or a negative one, returns the empty string.
	 */
	public String datesToDuration(long dateStart, long dateFinish){
		String duracion="";
		
		
		
		long durationInMillis = (dateFinish-dateStart);
		if (durationInMillis>=1000){
			duracion="P"+(durationInMillis/1000)+"S";
			Log.e(DEBUG_TAG, "Testing duration " + duracion);
		} 
		
		return duracion;
	}
	
	/**
	 * Treats both intervals as half-open, [start, end). It returns true when either interval's
	 * start or end falls inside the other, which also covers containment. For example, [10,20) and
	 * [15,25) overlap, but [10,20) and [20,30) only touch and give false.
	 */
	public boolean intervalCoincidence (long start1, long end1, long start2, long end2){
		boolean coincidence_result = false;
		if (((start1 >=start2) && (start1<end2)) || ((end1>start2) && (end1<=end2)) ||
				((start2>=start1)&&(start2<end1))||((end2>start1)&&(end2<=end1)))
			coincidence_result = true;
		return coincidence_result; 
	}
}
