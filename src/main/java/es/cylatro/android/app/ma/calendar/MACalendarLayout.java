/*
 * Base layout for calendar views: it holds the current date shared by every layout, the start and
 * end of the interval a concrete layout derives from it, and the cursor of event instances queried
 * for that interval. Callers move the date with setCurrentDate, setTodayDate, moveNext or
 * movePrevious, each of which ends in updateDateInterval. They then call buildGridEntries, which
 * in the subclasses runs updateCursor over start and end and refills the shared gridEntries list
 * and the header texts. The remaining methods format an event's date span for display and write
 * cursor contents to the debug log.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MACalendarLayout {
  /**
   * Static, so every layout instance reads and moves one date, and switching between layouts keeps
   * the position. Zero means not yet set, and the first constructor fills it with the current
   * time.
   */
  protected static long nCurrentDate = 0;

  private static final String DEBUG_TAG = "CALENDAR";

  // save the context for recall methods
  protected Context context = null;

  // Start and end date of the interval
  protected Date start = null;
  /**
   * Both ends stay null until a subclass's updateDateInterval fills them; the base class never
   * sets them.
   */
  protected Date end = null;

  // Number of columns of this layout
  protected int nColumns = 0;

  // Current time zone offset in msec
  private long nTimeZoneOffset = 0;

  /**
   * Header and view title are only filled by a subclass's buildGridEntries, so they read null
   * before the first build.
   */
  protected String sHeader = null;
  protected String sViewTitle = null;

  // get an instance of the calendar manager
  protected MACalendarManager calendarManager = null;

  // Cursor to get data form calendar database
  protected Cursor visibleEvents = null;

  /**
   * The list belongs to the caller; buildGridEntries clears and refills it in place, so the
   * caller's reference sees each new grid.
   */
  protected ArrayList<MACalendarGridEntry> gridEntries = null;

  /**
   * The time zone offset is computed only here, for the date current at construction, and is not
   * recomputed when the date later moves.
   */
  MACalendarLayout(Context context, MACalendarManager manager, ArrayList<MACalendarGridEntry> gridEntries) {
    this.context = context;
    this.calendarManager = manager;
    this.gridEntries = gridEntries;

    // Get the current date
    if (nCurrentDate == 0)
      nCurrentDate = System.currentTimeMillis();

    // Get time zone offset
    nTimeZoneOffset = Calendar.getInstance().getTimeZone().getOffset(nCurrentDate);

  }

  public String getViewTitle() {
    return sViewTitle;
  }

  public String getHeaderText() {
    return sHeader;
  }

  public int getColumns() {
    return nColumns;
  }

  /**
   * Setting the date goes through updateDateInterval so start and end follow it; in the base class
   * that hook does nothing.
   */
  public void setCurrentDate(long ndate) {
    nCurrentDate = ndate;
    updateDateInterval();
  }

  public long getCurrentDate() {
    return nCurrentDate;
  }

  public long getTimeZoneOffset() {
    return nTimeZoneOffset;
  }

  /**
   * Truncates now to local midnight, so "today" is the start of the day rather than the current
   * instant.
   */
  public void setTodayDate() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());

    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    nCurrentDate = calendar.getTimeInMillis();

    updateDateInterval();
  }

  public Date getStartDate() {
    return start;
  }

  public Date getEndDate() {
    return end;
  }

  /**
   * Builds a display string for an event span from the locale's medium date and time formats. An
   * all-day event gives the start date, then " - " and the end date when the span is multi-day,
   * then the all-day string. A timed event gives the start date, the start and end times joined by
   * " - ", and two spaces plus the end date under the same multi-day test. For example, 10:00
   * Monday to 09:00 Tuesday spans only 23 hours, yet the weekdays differ, so the end date is
   * added.
   */
  public String getFormattedDateAndTimeForEvent(long begin, long end, boolean allDay) {
    java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);
    java.text.DateFormat formatDate = DateFormat.getMediumDateFormat(context);

    // Check the day of week of end and start date
    Calendar calendar = Calendar.getInstance();

    calendar.setTimeInMillis(end);
    int nEndDay = calendar.get(Calendar.DAY_OF_WEEK);

    calendar.setTimeInMillis(begin);
    int nStartDay = calendar.get(Calendar.DAY_OF_WEEK);

    StringBuilder builder = new StringBuilder();

    String sStartDate = builder.append(formatDate.format(begin)).toString();

    // Both branches use the same multi-day test: more than 86400000 ms (one day) between begin and
    // end, or begin and end on different weekdays.
    if (allDay == true) {
      builder = new StringBuilder();

      // Check if need to add the final date too
      if (((end - begin) > 86400000) || (nEndDay != nStartDay)) {
        sStartDate = builder.append(sStartDate).append(" - ").append(formatDate.format(end)).toString();
      }

      // The builder may already hold the start-and-end text from the branch above, so it is
      // cleared before the all-day suffix is appended to sStartDate.
      builder.setLength(0);
      sStartDate = builder.append(sStartDate).append(" ").append(context.getString(R.string.calendar_all_day))
          .toString();
    } else {
      builder.setLength(0);
      builder.append(sStartDate).append(" ");
      builder.append(formatTime.format(begin)).append(" - ").append(formatTime.format(end));

      if (((end - begin) > 86400000) || (nEndDay != nStartDay)) {
        builder.append("  ").append(formatDate.format(end));
      }

      sStartDate = builder.toString();
    }

    return sStartDate;
  }

  /**
   * Builds the path "instances/when/<start ms>/<end ms>" and asks the calendar manager for a
   * cursor on it, passing "begin" as the last argument. The cursor is stored in visibleEvents for
   * buildGridEntries. A successful query is also logged column by column and row by row, which
   * moves the cursor, so callers rewind with moveToFirst. Any exception is only logged; if the
   * query itself throws, visibleEvents keeps its previous value.
   */
  void updateCursor(Date startDate, Date endDate) {

    try {
      StringBuilder builder = new StringBuilder();

      builder.append("instances/when" + "/").append(startDate.getTime());
      builder.append("/").append(endDate.getTime());

      visibleEvents = calendarManager.getCalendarManagedCursor(null, "", builder.toString(), "begin");
      listInstancesColumns(visibleEvents);
      listInstancesDetails(visibleEvents);

    } catch (Exception e) {
      Log.e(DEBUG_TAG, "Fallback query" + e);
    }
  }

  /**
   * Logs each column index and name of visibleEvents. It needs a cursor from an earlier successful
   * updateCursor, since a null field throws here.
   */
  public void listColumns() {
    Log.d(DEBUG_TAG, "***** Calendar event columns *****");

    for (int i = 0; i < visibleEvents.getColumnCount(); ++i) {
      Log.d(DEBUG_TAG, "-> Index: " + i + ", Name: " + visibleEvents.getColumnName(i));
    }
    Log.d(DEBUG_TAG, "***** End calendar event columns ******");
  }

  /**
   * Walks every row of visibleEvents from the first, logging named columns with a row count that
   * starts at 0. It also reads event_id, duration and, on SDK 14 or later, calendar_access_level,
   * which listInstancesDetails does not. Afterwards the cursor sits past its last row.
   */
  public void listAppointmentsDetails() {
    Log.d(DEBUG_TAG, "***** Calendar content details *****");

    if (visibleEvents.moveToFirst()) {
      int nCount = 0;
      do {
        Log.d(DEBUG_TAG, "-------------------------");
        Log.d(DEBUG_TAG, "| Event " + nCount);
        Log.d(DEBUG_TAG, "-------------------------");
        Log.d(DEBUG_TAG, "> _id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("_id")));
        Log.d(DEBUG_TAG, "> event_id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("event_id")));
        Log.d(DEBUG_TAG, "> title: " + visibleEvents.getString(visibleEvents.getColumnIndex("title")));
        Log.d(DEBUG_TAG, "> description: " + visibleEvents.getString(visibleEvents.getColumnIndex("description")));
        Log.d(DEBUG_TAG, "> eventLocation: " + visibleEvents.getString(visibleEvents.getColumnIndex("eventLocation")));
        Log.d(DEBUG_TAG, "> calendar_timezone: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_timezone")));
        Log.d(DEBUG_TAG, "> rrule: " + visibleEvents.getString(visibleEvents.getColumnIndex("rrule")));
        Log.d(DEBUG_TAG, "> rdate: " + visibleEvents.getString(visibleEvents.getColumnIndex("rdate")));
        Log.d(DEBUG_TAG, "> allDay: " + visibleEvents.getInt(visibleEvents.getColumnIndex("allDay")));

        // Time management
        java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);
        java.text.DateFormat formatDate = DateFormat.getMediumDateFormat(context);
        Log.d(DEBUG_TAG, "> dtstart: " + formatDate.format(visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"))) + " " +
            formatTime.format(visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"))));
        Log.d(DEBUG_TAG, "> dtend: " + formatDate.format(visibleEvents.getLong(visibleEvents.getColumnIndex("dtend"))));
        Log.d(DEBUG_TAG, "> begin: " + formatDate.format(visibleEvents.getLong(visibleEvents.getColumnIndex("begin"))) + " " +
            formatTime.format(visibleEvents.getLong(visibleEvents.getColumnIndex("begin"))));
        Log.d(DEBUG_TAG, "> end: " + formatDate.format(visibleEvents.getLong(visibleEvents.getColumnIndex("end"))) + " " +
            formatTime.format(visibleEvents.getLong(visibleEvents.getColumnIndex("end"))));
        Log.d(DEBUG_TAG, "> duration: " + visibleEvents.getString(visibleEvents.getColumnIndex("duration")));

        // Version specific fields
        Log.d(DEBUG_TAG, "Android version SDK_INT: " + android.os.Build.VERSION.SDK_INT);
        // Before SDK 14 the color and access columns are read as color and access_level; from 14
        // on, as calendar_color, accessLevel and calendar_access_level.
        if (android.os.Build.VERSION.SDK_INT < 14) {
          Log.d(DEBUG_TAG, "> color: " + visibleEvents.getInt(visibleEvents.getColumnIndex("color")));
          Log.d(DEBUG_TAG, "> access_level: " + visibleEvents.getInt(visibleEvents.getColumnIndex("access_level")));
        } else {
          Log.d(DEBUG_TAG, "> color: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_color")));
          Log.d(DEBUG_TAG, "> access_level: " + visibleEvents.getInt(visibleEvents.getColumnIndex("accessLevel")));
          Log.d(DEBUG_TAG, "> access_level2: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_access_level")));
        }

        Log.d(DEBUG_TAG, "> calendar_id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_id")));
        nCount++;
      } while (visibleEvents.moveToNext());
    }

    Log.d(DEBUG_TAG, "***** End calendar content *****");
  }

  /**
   * Same as listColumns but for any given cursor; updateCursor calls it on each fresh query.
   */
  public void listInstancesColumns(Cursor instances) {
    Log.d(DEBUG_TAG, "***** Calendar event columns *****");

    for (int i = 0; i < instances.getColumnCount(); ++i) {
      Log.d(DEBUG_TAG, "-> Index: " + i + ", Name: " + instances.getColumnName(i));
    }
    Log.d(DEBUG_TAG, "***** End calendar event columns ******");
  }

  /**
   * Logs every row of the given cursor the way listAppointmentsDetails does, reading rrule and
   * rdate as ints. Because updateCursor calls it, the cursor is left after its last row.
   */
  public void listInstancesDetails(Cursor instances) {
    Log.d(DEBUG_TAG, "***** Calendar content details *****");

    if (instances.moveToFirst()) {
      int nCount = 0;
      do {
        Log.d(DEBUG_TAG, "-------------------------");
        Log.d(DEBUG_TAG, "| Event " + nCount);
        Log.d(DEBUG_TAG, "-------------------------");
        Log.d(DEBUG_TAG, "> _id: " + instances.getInt(instances.getColumnIndex("_id")));
        Log.d(DEBUG_TAG, "> title: " + instances.getString(instances.getColumnIndex("title")));
        Log.d(DEBUG_TAG, "> description: " + instances.getString(instances.getColumnIndex("description")));
        Log.d(DEBUG_TAG, "> eventLocation: " + instances.getString(instances.getColumnIndex("eventLocation")));
        Log.d(DEBUG_TAG, "> calendar_timezone: " + instances.getInt(instances.getColumnIndex("calendar_timezone")));
        Log.d(DEBUG_TAG, "> rrule: " + instances.getInt(instances.getColumnIndex("rrule")));
        Log.d(DEBUG_TAG, "> rdate: " + instances.getInt(instances.getColumnIndex("rdate")));
        Log.d(DEBUG_TAG, "> allDay: " + instances.getInt(instances.getColumnIndex("allDay")));

        // Time management
        java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);
        java.text.DateFormat formatDate = DateFormat.getMediumDateFormat(context);
        Log.d(DEBUG_TAG, "> dtstart: " + formatDate.format(instances.getLong(instances.getColumnIndex("dtstart"))) + " " +
            formatTime.format(instances.getLong(instances.getColumnIndex("dtstart"))));
        Log.d(DEBUG_TAG, "> dtend: " + formatDate.format(instances.getLong(instances.getColumnIndex("dtend"))));
        Log.d(DEBUG_TAG, "> begin: " + formatDate.format(instances.getLong(instances.getColumnIndex("begin"))) + " " +
            formatTime.format(instances.getLong(instances.getColumnIndex("begin"))));
        Log.d(DEBUG_TAG, "> end: " + formatDate.format(instances.getLong(instances.getColumnIndex("end"))) + " " +
            formatTime.format(instances.getLong(instances.getColumnIndex("end"))));

        // Version specific columns
        Log.d(DEBUG_TAG, "Android version SDK_INT: " + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT < 14) {
          Log.d(DEBUG_TAG, "> color: " + instances.getInt(instances.getColumnIndex("color")));
          Log.d(DEBUG_TAG, "> access_level: " + instances.getInt(instances.getColumnIndex("access_level")));
        } else {
          Log.d(DEBUG_TAG, "> color: " + instances.getInt(instances.getColumnIndex("calendar_color")));
          Log.d(DEBUG_TAG, "> access_level: " + instances.getInt(instances.getColumnIndex("accessLevel")));
        }

        Log.d(DEBUG_TAG, "> calendar_id: " + instances.getInt(instances.getColumnIndex("calendar_id")));
        nCount++;
      } while (instances.moveToNext());
    }

    Log.d(DEBUG_TAG, "***** End calendar content *****");
  }


  // Concrete layouts override these methods
  public void moveNext() {
  }

  public void movePrevious() {
  }

  /**
   * Called by setCurrentDate and setTodayDate; a subclass that leaves this empty keeps start and
   * end null.
   */
  public void updateDateInterval() {
  }

  /**
   * Subclasses run updateCursor for start to end here and rebuild gridEntries, sHeader and
   * sViewTitle.
   */
  public void buildGridEntries() {
  }

}
