/*
 * Agenda layout: a single column listing the events that overlap the current day. Moving by one
 * day or setting a date recomputes the interval from midnight to 23:59:59.999. buildGridEntries
 * then queries that interval, rebuilds the header and fills gridEntries with one entry per
 * overlapping event, marking the one whose id equals nEventId.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MACalendarLayoutAgenda extends MACalendarLayout {
  /**
   * -1 means no selected event; an entry whose id matches is flagged as the default entry.
   */
  private int nEventId = -1;

  MACalendarLayoutAgenda(Context context, MACalendarManager manager, ArrayList<MACalendarGridEntry> gridEntries) {
    super(context, manager, gridEntries);

    updateDateInterval();
    nColumns = 1;
  }

  public void setEventId(int nid) {
    nEventId = nid;
  }

  public int getEventId() {
    return nEventId;
  }

  @Override
  public void moveNext() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(nCurrentDate);
    // Calendar.add on DAY_OF_MONTH keeps the time of day and rolls over month ends, e.g. the 31st
    // of January becomes the 1st of February. The moved date is the static one shared by every
    // layout.
    calendar.add(Calendar.DAY_OF_MONTH, 1);
    nCurrentDate = calendar.getTimeInMillis();
    updateDateInterval();
  }

  @Override
  public void movePrevious() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(nCurrentDate);
    calendar.add(Calendar.DAY_OF_MONTH, -1);
    nCurrentDate = calendar.getTimeInMillis();
    updateDateInterval();
  }

  /**
   * start is local midnight and end is the last millisecond of the same day, so the interval
   * includes both ends.
   */
  @Override
  public void updateDateInterval() {

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(nCurrentDate);

    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    start = new Date();
    start.setTime(calendar.getTimeInMillis());

    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);

    end = new Date();
    end.setTime(calendar.getTimeInMillis());
  }

  @Override
  public void buildGridEntries() {
    // Query the events of the date interval
    updateCursor(getStartDate(), getEndDate());

    // Purge entries
    gridEntries.clear();

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(nCurrentDate);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    // Build the header text
    java.text.DateFormat formatDate = DateFormat.getMediumDateFormat(context);
    String sDate = formatDate.format(calendar.getTimeInMillis());
    sHeader = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG) + " " + sDate;

    sViewTitle = sHeader;

    if ((visibleEvents != null) && visibleEvents.moveToFirst()) {

      do {
        MACalendarGridEntry entry = new MACalendarGridEntry(context);
        entry.updateFromCursor(visibleEvents);

        // Mark the selected event as the default entry
        if (entry.getEventId() == nEventId) {
          entry.setDefaultEntry(true);
        } else {
          entry.setDefaultEntry(false);
        }

        // Each row is tested again against start and end, and only coinciding entries are kept.
        if (calendarManager.intervalCoincidence(entry.getStartDate(), entry.getEndDate(), start.getTime(), end.getTime())) {
          gridEntries.add(entry);
        }

      } while (visibleEvents.moveToNext());

    }
  }
}
