/*
 * Builds the month view of the calendar grid. The grid has seven columns: one row of weekday
 * labels, then one cell per day, and each day cell records how many visible events fall on that
 * day. moveNext and movePrevious shift the inherited current date by one month and then call
 * updateDateInterval, which recomputes the start and end bounds of that month. buildGridEntries
 * reads those bounds, reloads the event cursor through updateCursor and refills the shared
 * gridEntries list in place. Rows begin on the Monday on or before the first of the month, and
 * four to six week rows are drawn.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MACalendarLayoutMonth extends MACalendarLayout {

    MACalendarLayoutMonth(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries)
    {
        super(context, calendarManager, gridEntries);
        updateDateInterval();
        // Seven columns, so each label row and each week row has one cell per weekday from Monday
        // to Sunday.
        nColumns = 7;
    }

    @Override
    public void moveNext()
    {
        final Calendar c = Calendar.getInstance();

        c.setTimeInMillis(nCurrentDate);
        // Calendar.add clamps the day of month, so Jan 31 becomes Feb 28 (or 29).
        // updateDateInterval then snaps the date to day 1, so the clamping never changes which
        // month is shown.
        c.add(Calendar.MONTH, 1);

        nCurrentDate = c.getTimeInMillis();

        updateDateInterval();
    }

    @Override
    public void movePrevious()
    {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nCurrentDate);
        c.add(Calendar.MONTH, -1);
        nCurrentDate = c.getTimeInMillis();
        updateDateInterval();
    }

    @Override
    public void updateDateInterval()
    {
        final Calendar c = Calendar.getInstance();

        c.setTimeInMillis(nCurrentDate);
        // start becomes the first day of the month at 00:00:00.000.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        start = new Date();
        start.setTime(c.getTimeInMillis());
        // getActualMaximum gives the length of this particular month, for example 29 for a
        // leap-year February, so end is the last millisecond of that month.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        end = new Date();
        end.setTime(c.getTimeInMillis());
    }

    @Override
    public void buildGridEntries()
    {
        long nBegin, nEnd;
        int nEventId;
        // Reloads visibleEvents for the start..end window before any cell counts events.
        updateCursor(getStartDate(), getEndDate());
        // The list is cleared and refilled rather than replaced, so every holder of the same list
        // sees the new cells.
        gridEntries.clear();

        DateFormat dFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        // Date.getYear counts years from 1900, hence the +1900. getMonth is zero-based, which is
        // what DateUtils.getMonthString takes.
        sHeader = android.text.format.DateUtils.getMonthString(start.getMonth(), android.text.format.DateUtils.LENGTH_LONG) + " " + (start.getYear() + 1900);
        sViewTitle = sHeader;
        int nFirstMonth = start.getMonth();
        int nCurrentMonth = nFirstMonth;
        //Entries for days
        final Calendar c = Calendar.getInstance();
        c.setTime(start);
        int nDays;

        //Days of week labels, starting on Monday
        for(int i = 0; i < 7; i++)
        {
            // Maps i to Calendar day constants so the labels run from Monday: i=0 gives 2
            // (MONDAY), i=5 gives 7 (SATURDAY) and i=6 gives 0%7+1 = 1 (SUNDAY).
            nDays = (i + 1) % 7 + 1;
            MACalendarGridEntry e = new MACalendarGridEntry(context);
            // Only the first letter of the short name is shown, while the full name is spoken.
            e.setVisibleText(android.text.format.DateUtils.getDayOfWeekString(nDays, android.text.format.DateUtils.LENGTH_SHORTER).substring(0, 1));
            e.setSpeakText(android.text.format.DateUtils.getDayOfWeekString(nDays, android.text.format.DateUtils.LENGTH_LONG) + "");
            e.setCalendarColor(0xff999999);
            e.setEntryType(3);
            gridEntries.add(e);
            c.add(Calendar.DATE, 1);
        }

        //Calculate days of last (previous) month
        c.setTime(start);
        int nPreviousDays;
        // Number of leading days taken from the previous month. For a month starting on Wednesday
        // (4) this gives 4-2 = 2. A Sunday start (1) gives -1, which is replaced by 6 below.
        nPreviousDays = c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

        if (nPreviousDays < 0)
        {
            nPreviousDays = 6;
        }

        int nMonth = c.get(Calendar.MONTH);
        // c now sits on the Monday that opens the first week row.
        c.add(Calendar.DATE, -nPreviousDays);

        //6 weeks of month
        for(int nWeek = 0; nWeek<6; nWeek++)
        {
            // Rows 0-3 are always drawn, while rows 4 and 5 are drawn only if their Monday is
            // still in the start month. For a non-leap February starting on Monday, row 4 begins
            // on March 1 and is skipped. Because c does not advance on a skipped row, row 5 is
            // skipped too, leaving 28 day cells.
            if ((nWeek <= 3) || (c.get(Calendar.MONTH) == nCurrentMonth))
            {
                // Resets to midnight so that each nBegin below is the start of its day.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                //7 days of week
                for (int nDayWeek = 0; nDayWeek < 7; nDayWeek++) {

                    nBegin = c.getTimeInMillis();

                    // Each day cell covers a fixed window of 86,400,000 ms from nBegin.
                    nEnd = nBegin + (24 * 3600000);

                    int nEntries = 0;
                    nEventId = -1;
                    // The whole cursor is rescanned from its first row for every cell, so the work
                    // grows with cells times events.
                    if ((visibleEvents != null) && visibleEvents.moveToFirst())
                    {
                        do
                        {
                            long begin = visibleEvents.getLong(visibleEvents.getColumnIndex("begin"));
                            long end = visibleEvents.getLong(visibleEvents.getColumnIndex("end"));
                            // All-day rows are shifted back by the local offset in effect at
                            // begin. In UTC+1 without DST, nOffset is -3600, so a begin of 00:00
                            // UTC becomes 00:00 local time.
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
                                // end is moved by the same offset, which was computed at begin,
                                // plus one second more. An event ending exactly at the next
                                // midnight therefore ends at 23:59:59 and stays within its own
                                // day.
                                cal.add(Calendar.SECOND, nOffset - 1);
                                end = cal.getTimeInMillis();
                            }

                            if (calendarManager.intervalCoincidence(begin, end, nBegin, nEnd))
                            {
                                nEntries++;
                                // Keeps the id of the first matching event in cursor order, or -1
                                // when no event matches.
                                if (nEventId == -1)
                                {
                                    nEventId = visibleEvents.getInt(visibleEvents.getColumnIndex("event_id"));
                                }
                            }
                        }
                        while (visibleEvents.moveToNext());
                    }

                        MACalendarGridEntry e = new MACalendarGridEntry(context);
                        e.setVisibleText(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
                        // The count prefix is spoken only when the count is positive, for example
                        // "2 <entries>, <medium date>".
                        e.setSpeakText((nEntries > 0 ? nEntries + " " + context.getString(R.string.calendar_entries) + ", " : "") + dFormat.format(c.getTime()));
                        Log.e("Calendar","entrada "+(nEntries > 0 ? nEntries + " " + context.getString(R.string.calendar_entries) + ", " : "") + dFormat.format(c.getTime()));
                        e.setEntryType(3);
                        e.setEventId(nEventId);
                        e.setStartDate(nBegin);
                        e.setEndDate(nEnd);

                    // Days from the neighbouring months get one colour. Days of the start month
                    // are tinted by whether they have any entries.
                    if (c.get(Calendar.MONTH) != nMonth)
                    {
                        e.setCalendarColor(0xffffffff);
                    }
                    else
                    {
                        if(nEntries>0)
                        {
                            e.setCalendarColor(0xffaaaabb);
                        }
                        else
                        {
                            e.setCalendarColor(0xffdddddd);
                        }
                    }
                    gridEntries.add(e);
                    // Adding one calendar day keeps the wall-clock time at midnight.
                    c.add(Calendar.DATE, 1);
                }
            }
        }
    }
}
