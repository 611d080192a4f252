/*
 * Builds the week view as an eight-column grid: a header cell, seven day labels, then 24 rows that
 * each hold an hour label and one hourly cell per day from Monday to Sunday. Each hourly cell
 * counts the visible events that coincide with that hour. moveNext and movePrevious shift the
 * inherited current date by seven days and call updateDateInterval, which widens that date to the
 * enclosing Monday 00:00:00 through Sunday 23:59:59. buildGridEntries uses these bounds for the
 * cursor reload, the spoken header and the cell times, and refills the shared gridEntries list in
 * place.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MACalendarLayoutWeek extends MACalendarLayout {

    MACalendarLayoutWeek(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries)
    {
        super(context, calendarManager, gridEntries);
        updateDateInterval();
        // Eight columns: one leading column for hour labels plus seven day columns. In the label
        // row, the header cell fills the first column.
        nColumns = 8;
    }

    @Override
    public void moveNext()
    {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nCurrentDate);
        // Moves the current date by exactly one week, and updateDateInterval then recomputes the
        // Monday-to-Sunday bounds around it.
        c.add(Calendar.DATE, 7);
        nCurrentDate = c.getTimeInMillis();
        updateDateInterval();
    }

    @Override
    public void movePrevious()
    {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nCurrentDate);
        c.add(Calendar.DATE, -7);
        nCurrentDate = c.getTimeInMillis();
        updateDateInterval();
    }

    @Override
    public void updateDateInterval()
    {
        Date date = new Date(nCurrentDate);
        start = (Date)date.clone();
        end = (Date)date.clone();
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        final Calendar c = Calendar.getInstance();
        c.setTime(start);
        // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Monday (2) gives 0, Wednesday
        // (4) gives 2 and Sunday (1) gives 6. start therefore lands on that week's Monday at
        // 00:00.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        start = c.getTime();

        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(59);
        c.setTime(end);
        // Moves forward to Sunday by (8 - DAY_OF_WEEK) % 7 days. For example, Wednesday (4) moves 4
        // days to Sunday 23:59:59, and a Sunday stays.
        c.add(Calendar.DAY_OF_MONTH, (8-c.get(Calendar.DAY_OF_WEEK))%7);
        end = c.getTime();
    }

    @Override
    public void buildGridEntries()
    {
        long nBegin, nEnd;
        int nEventId;
        // Reloads visibleEvents for the Monday-to-Sunday window before the cells are counted.
        updateCursor(getStartDate(), getEndDate());
        gridEntries.clear();
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        String sFirstDate = dateFormat.format(start);
        String sLastDate = dateFormat.format(end);
        sHeader = context.getString(R.string.calendar_week) + " " + context.getString(R.string.calendar_from) + " " + sFirstDate + " " + context.getString(R.string.calendar_to) + " " + sLastDate;
        final Calendar c = Calendar.getInstance();
        // Corner cell at index 0 with no visible text. It only speaks the week header.
        MACalendarGridEntry gridEntryWeek = new MACalendarGridEntry(context);
        gridEntryWeek.setCalendarColor(0xff999999);
        gridEntryWeek.setSpeakText(sHeader);
        gridEntryWeek.setEntryType(3);
        gridEntries.add(gridEntryWeek);
        sViewTitle = sHeader;
        c.setTime(start);

        int nDays;

        //Days of week labels, starting on Monday
        for(int i = 0; i < 7; i++)
        {
            nDays = (i + 1) % 7 + 1;
            MACalendarGridEntry e = new MACalendarGridEntry(context);
            e.setVisibleText(android.text.format.DateUtils.getDayOfWeekString(nDays, android.text.format.DateUtils.LENGTH_SHORTER).substring(0, 1));
            // c advances one day per label, so each spoken label carries its own date, for example
            // "Monday, <date>".
            e.setSpeakText(android.text.format.DateUtils.getDayOfWeekString(nDays, android.text.format.DateUtils.LENGTH_LONG) + ", " + dateFormat.format(c.getTime()));
            e.setCalendarColor(0xff999999);
            e.setEntryType(3);
            gridEntries.add(e);
            c.add(Calendar.DATE, 1);
        }

        //Hour rows
        for(int nHour = 0; nHour < 24; nHour++)
        {
            // c is reset to Monday for each hour row and then stepped one day per cell across the
            // row, keeping the hour set here.
            c.setTime(start);
            c.set(Calendar.HOUR_OF_DAY, nHour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            MACalendarGridEntry e = new MACalendarGridEntry(context);
            DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
            // Built on today's date with only the hour changed. It is used only to format the
            // spoken time of this row.
            Date date = new Date();
            date.setHours(nHour);
            date.setMinutes(0);
            date.setSeconds(0);
            e.setSpeakText(df.format(date));
            e.setVisibleText(Integer.toString(nHour));
            e.setCalendarColor(0xff999999);
            e.setEntryType(3);
            gridEntries.add(e);

            //Entries
            for(int nDay = 0; nDay < 7; nDay ++)
            {
                nBegin = c.getTimeInMillis();
                // Each cell covers one hour, 3,600,000 ms from nBegin.
                nEnd = nBegin + (3600000);
                int nEntries = 0;
                nEventId = -1;
                if ((visibleEvents != null) && visibleEvents.moveToFirst())
                {
                    do
                    {
                        long begin = visibleEvents.getLong(visibleEvents.getColumnIndex("begin"));
                        long end = visibleEvents.getLong(visibleEvents.getColumnIndex("end"));
                        // Same all-day shift as the month view: the local offset at begin is
                        // removed, and end loses one extra second so it does not reach the next
                        // hour or day.
                        if(visibleEvents.getInt(visibleEvents.getColumnIndex("allDay"))!=0)
                        {
                            final Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(begin);
                            TimeZone zone = cal.getTimeZone();
                            int nOffset = zone.getRawOffset();

                            if (zone.inDaylightTime(new Date(begin)))
                            {
                                nOffset += zone.getDSTSavings();
                            }

                            nOffset = -(nOffset / 1000);
                            cal.add(Calendar.SECOND, nOffset);
                            begin = cal.getTimeInMillis();

                            cal.setTimeInMillis(end);
                            cal.add(Calendar.SECOND, nOffset - 1);
                            end = cal.getTimeInMillis();
                        }

                        if (calendarManager.intervalCoincidence(begin, end, nBegin, nEnd))
                        {
                            nEntries++;
                            // Keeps the first matching event id in cursor order, or -1 when none
                            // matches.
                            if (nEventId == -1)
                            {
                                nEventId = visibleEvents.getInt(visibleEvents.getColumnIndex("event_id"));
                            }
                        }
                    }
                    while (visibleEvents.moveToNext());
                }

                MACalendarGridEntry entry = new MACalendarGridEntry(context);
                entry.setVisibleText(nEntries > 0 ? Integer.toString(nEntries) : "");
                // The weekday number uses the same Monday-first mapping as the labels, so nDay=6
                // gives 1 (Sunday). df.format(date) supplies the row's hour.
                entry.setSpeakText((nEntries > 0 ? ", " + nEntries  + context.getString(R.string.calendar_entries) : "") + ", " + android.text.format.DateUtils.getDayOfWeekString(((nDay + 1) % 7) + 1, android.text.format.DateUtils.LENGTH_LONG) + ", " + df.format(date));
                entry.setEntryType(3);
                entry.setEventId(nEventId);
                entry.setStartDate(nBegin);
                entry.setEndDate(nEnd);
                // Cells with at least one entry get a different colour from empty cells.
                if(nEntries>0)
                {
                    entry.setCalendarColor(0xffaaaabb);
                }
                else
                {
                    entry.setCalendarColor(0xffdddddd);
                }
                gridEntries.add(entry);
                c.add(Calendar.DATE, 1);
            }
        }
        //Default position
        gridEntries.get(72).setDefaultEntry(true);
    }
}
