/*
 * Day layout: one column of 24 hour cells for the current day, each summarising the events that
 * overlap it. Navigation and updateDateInterval work as in the agenda layout. buildGridEntries
 * queries the day, then for each hour rescans every cursor row, counting overlaps and keeping the
 * first overlapping event's id. It emits one grid entry per hour with a label, a color and time
 * bounds.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MACalendarLayoutDay extends MACalendarLayout {

  MACalendarLayoutDay(Context context, MACalendarManager manager, ArrayList<MACalendarGridEntry> gridEntries) {
    super(context, manager, gridEntries);

    updateDateInterval();
    nColumns = 1;
  }

  @Override
  public void moveNext() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(nCurrentDate);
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

  /**
   * Because each hour rescans the whole cursor, the work grows as 24 times the event count.
   */
  public void buildGridEntries() {
    // Query the events of the date interval
    updateCursor(getStartDate(), getEndDate());

    // Purge entries
    gridEntries.clear();

    Date date = new Date(nCurrentDate);
    MACalendarGridEntry entry = new MACalendarGridEntry(context);

    java.text.DateFormat formatDate = DateFormat.getMediumDateFormat(context);
    String sDate = formatDate.format(date);

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    sHeader = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG) + " " + sDate;

    sViewTitle = sHeader;

    // Midnight of the current day is the base; each loop pass changes only the hour field.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    // Build the day's structure
    for (int nCount = 0; nCount < 24; nCount++) {
      calendar.set(Calendar.HOUR_OF_DAY, nCount);

      long cellBegin = calendar.getTimeInMillis();
      // Cells are fixed 3600000 ms windows starting at each hour, e.g. hour 9 covers 09:00 up to
      // 10:00.
      long cellEnd = cellBegin + 60 * 60 * 1000;

      // Check events in this cell
      // Detailed search algorithm checking if intervals coincide
      int nEntryCount = 0;
      int entryId = -1;

      // Each row is tested against the cell with intervalCoincidence; the count and the first id
      // come from the rows in cursor order.
      if ((visibleEvents != null) && visibleEvents.moveToFirst()) {

        do {
          MACalendarGridEntry event = new MACalendarGridEntry(context);

          event.updateFromCursor(visibleEvents);

          event.isAllDay();

          long beginEvent = event.getStartDate();
          long endEvent = event.getEndDate();

          String sTitle = event.getTitle();

          if (calendarManager.intervalCoincidence(beginEvent, endEvent, cellBegin, cellEnd)) {

            nEntryCount++;

            // Set the id of the first entry corresponding to the current cell
            if (entryId == -1) {
              entryId = event.getEventId();
            }
          }

        } while (visibleEvents.moveToNext());
      }

      // Now create the grid
      entry = new MACalendarGridEntry(context);
      java.text.DateFormat formatTime = DateFormat.getTimeFormat(context);
      // Only the hour is set on this date, and only its time is formatted, so the label is the
      // locale's time for that hour.
      Date cellDate = new Date();
      cellDate.setHours(nCount);
      cellDate.setMinutes(0);
      cellDate.setSeconds(0);

      StringBuilder sb = new StringBuilder();
      sb.append(formatTime.format(cellDate));

      if (nEntryCount > 0) {
        sb.append(", " + nEntryCount + context.getString(R.string.calendar_entries));
      }

      entry.setVisibleText(sb.toString());
      entry.setSpeakText(entry.getVisibleText());

      // Grid only feature fields
      entry.setEntryType(3);
      entry.setEventId(entryId);
      entry.setStartDate(cellBegin);
      entry.setEndDate(cellEnd);

      // Cells with events get the first color, and empty ones the second.
      if (nEntryCount > 0) {
        entry.setCalendarColor(0xffaaaabb);
      } else {
        entry.setCalendarColor(0xffdddddd);
      }

      // Entries are added in hour order after the clear, so the list always ends with 24 cells and
      // index 8 is the 8:00 cell made default below.
      gridEntries.add(entry);

    }

    // Make the 8:00 cell the default entry
    gridEntries.get(8).setDefaultEntry(true);
  }

}
