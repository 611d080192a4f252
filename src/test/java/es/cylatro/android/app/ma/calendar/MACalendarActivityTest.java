/*
 * Robolectric tests for the calendar screen, driven through the calendar content provider. Each
 * test fills the calendars and events tables, starts the activity through Host and works the grid,
 * the quick menu and the event dialogs as a user would. The helpers share state: fourCalendars
 * sets holidays and work, start sets activity and grid, and cell, title, menu, dialog and edit all
 * read those two, so start must run before any of them. Results are checked both on screen and by
 * reading the events and attendees rows back.
 */
package es.cylatro.android.app.ma.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MACalendarActivityTest {

    /**
     * Root URI of the calendar provider. insert and row append a table name to it, such as events
     * or attendees.
     */
    private static final String BASE = "content://com.android.calendar/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private MACalendarActivity activity;
    private GridView grid;
    /**
     * Row ids of the read-only calendar and of a writable one. fourCalendars sets them for the
     * tests that file events there.
     */
    private long holidays, work;

    @Before
    public void calendars() {
        // device behaviour: a spinner reports a selection once it changes, as the date pickers expect
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The field is static, so it would keep a value from an earlier test in the same process.
        // Zeroing it gives each test the same start.
        MACalendarLayout.nCurrentDate = 0;
        // Granted before any activity starts, so the screen can read and write the calendars.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
        Host.prepare();
    }

    @After
    public void spinners() {
        // Cleared after each test so the property set in calendars does not reach other test
        // classes in the same process.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void fourCalendars() {
        // In the calendar provider's scale, access level 200 is read-only and 700 is owner.
        // Holidays is therefore the one calendar whose events can't be edited, while Home, Work
        // and Club are writable.
        holidays = insert("calendars", "calendar_displayName", "Holidays", "calendar_access_level", 200);
        insert("calendars", "calendar_displayName", "Home", "calendar_access_level", 700);
        work = insert("calendars", "calendar_displayName", "Work", "calendar_access_level", 700);
        insert("calendars", "calendar_displayName", "Club", "calendar_access_level", 700);
    }

    /**
     * Takes alternating column names and values, stores each value as a string and returns the new
     * row's id, parsed from the inserted URI. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException once i + 1 runs past the end.
     */
    private long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(Uri.parse(BASE + table), values));
    }

    /**
     * A timed event in the UTC zone, with start and end in epoch milliseconds.
     */
    private long event(long calendar, String title, long start, long end) {
        return insert("events", "calendar_id", calendar, "title", title, "dtstart", start, "dtend", end,
                "eventTimezone", "UTC", "allDay", 0);
    }

    /** Today plus days, at that hour, local time. */
    private static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so a day past the month's end rolls over. On the 30th of a 30-day
        // month, at(3, 10) gives the 3rd of the next month at 10:00.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + days, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void start() throws Exception {
        activity = Host.<MACalendarActivity>start("calendar").get();
        grid = activity.findViewById(R.id.calendar_gridview);
    }

    private MACalendarGridEntry cell(int position) {
        return (MACalendarGridEntry) grid.getAdapter().getItem(position);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.calendar_view_title)).getText().toString();
    }

    /** Opens the quick menu from the toolbar and picks that option. */
    private void menu(int label) throws Exception {
        // Clicks the toolbar quick-menu button and waits for the options dialog before searching
        // it.
        shadowOf(activity).clickMenuItem(R.id.ma_quickmenu_button);
        Host.settle();
        pick(activity.getString(label));
    }

    /** Picks the option with that text in the options menu on screen; false if there is none. */
    private boolean pick(String label) throws Exception {
        // Only the first option whose text equals the label is clicked. Tests assert on a false
        // result to show that an option is absent.
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).toString().equals(label)) {
                options.performItemClick(null, i, i);
                Host.settle();
                return true;
            }
        }
        return false;
    }

    /** The view of the event dialog up, the view or the edit one. */
    private View dialog() {
        // Must be called again after each click that swaps dialogs, since the edit dialog replaces
        // the view dialog under the same tag.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_calendar_view").getView();
    }

    private void click(View view, int id) throws Exception {
        view.findViewById(id).performClick();
        Host.settle();
    }

    /** Goes to that day through the go-to-date option. */
    private void goTo(Calendar day) throws Exception {
        menu(R.string.calendar_go_to_date);
        // The search dialog lives in the framework fragment manager, not in the support one that
        // the event dialogs use.
        View search = activity.getFragmentManager().findFragmentByTag("fragment_calendar_search").getView();
        ((AccessibleDatePickerCF) search.findViewById(R.id.calendar_date_search_datepicker)).setCurrentDate(day);
        click(search, R.id.searchDateButton);
    }

    /** Opens the first event of the agenda and presses Edit in its view dialog. */
    private View edit() throws Exception {
        // Position 0 is the first agenda entry, so the event to edit must be the earliest one
        // shown when the activity starts.
        grid.performItemClick(null, 0, 0);
        Host.settle();
        click(dialog(), R.id.calendar_edit_button);
        return dialog();
    }

    private Cursor row(String table, long id) {
        // Queries the row by its _id and moves to it. When the row is gone the cursor is empty,
        // which callers check with getCount.
        Cursor c = resolver.query(Uri.parse(BASE + table), null, "_id=?", new String[] {"" + id}, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void viewsMoveAndOpenTheAgendaAtACell() throws Exception {
        fourCalendars();
        event(work, "Dentist", at(0, 10), at(0, 11));
        start();
        String today = title();
        // The screen opens in the agenda, whose first cell is the event itself.
        assertEquals("Dentist", cell(0).getVisibleText());
        menu(R.string.calendar_day_view);
        // Day view has one cell per hour, so the 10:00 to 11:00 event falls in cell 10.
        assertEquals(24, grid.getCount());
        assertTrue(cell(10).getVisibleText().endsWith(", 1 entries"));
        // Clicking an hour cell goes back to the agenda for that same day and selects its first
        // entry.
        grid.performItemClick(null, 10, 10);
        assertEquals(today, title());
        assertEquals(0, grid.getSelectedItemPosition());
        activity.findViewById(R.id.calendar_next_button).performClick();
        // The day after today has no events, so the agenda is empty.
        assertEquals(0, grid.getCount());
        menu(R.string.calendar_today);
        assertEquals(today, title());
        menu(R.string.calendar_week_view);
        // Week view has 200 cells, written here as one row of 8 and 24 rows of 8.
        assertEquals(8 + 24 * 8, grid.getCount());
        menu(R.string.calendar_month_view);
        // After stepping back a month, Today must bring the title back to the current month, whose
        // long name begins it.
        activity.findViewById(R.id.calendar_previous_button).performClick();
        menu(R.string.calendar_today);
        assertTrue(title().startsWith(android.text.format.DateUtils.getMonthString(
                Calendar.getInstance().get(Calendar.MONTH), android.text.format.DateUtils.LENGTH_LONG)));
    }

    @Test
    public void aClickedEventShowsItsDetails() throws Exception {
        fourCalendars();
        insert("events", "calendar_id", work, "title", "Dentist", "dtstart", at(0, 10), "dtend", at(0, 11),
                "eventLocation", "Clinic", "description", "Checkup", "eventTimezone", "UTC", "allDay", 0);
        start();
        grid.performItemClick(null, 0, 0);
        Host.settle();
        ListView rows = dialog().findViewById(R.id.calendar_event_view_list);
        // Rows 0, 3 and 4 hold the subject, location and description with these exact labels. Edit
        // is visible because Work has owner access.
        assertEquals("Subject, Dentist", rows.getItemAtPosition(0).toString());
        assertEquals("Location: , Clinic", rows.getItemAtPosition(3).toString());
        assertEquals("Description: , Checkup", rows.getItemAtPosition(4).toString());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.calendar_edit_button).getVisibility());
    }

    @Test
    public void readOnlyEventsOfferNoEditOrDelete() throws Exception {
        fourCalendars();
        // Holidays has access 200, so the view dialog hides both buttons, and the long-click menu
        // lacks the edit option, which pick reports as false.
        event(holidays, "Carnival", at(0, 0), at(0, 23));
        start();
        grid.performItemClick(null, 0, 0);
        Host.settle();
        assertEquals(View.GONE, dialog().findViewById(R.id.calendar_edit_button).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.calendar_delete_button).getVisibility());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Host.settle();
        assertFalse(pick(activity.getString(R.string.calendar_edit_event)));
    }

    @Test
    public void aNewEventIsStoredWithItsInvitationsInTheChosenCalendar() throws Exception {
        fourCalendars();
        start();
        menu(R.string.calendar_new_event);
        View edit = dialog();
        ((EditText) edit.findViewById(R.id.calendar_subject_edit)).setText("Review");
        ((EditText) edit.findViewById(R.id.calendar_location_edit)).setText("Room 2");
        ((EditText) edit.findViewById(R.id.calendar_description_edit)).setText("Quarterly");
        ((EditText) edit.findViewById(R.id.calendar_invite_to_edit)).setText("ana@example.com;bo@example.com");
        AccessibleSpinnerMultiple calendars = edit.findViewById(R.id.calendar_calendar_spinner);
        // An Enter key-down opens the calendar chooser, whose options appear in a dialog that pick
        // then searches for Work.
        calendars.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.settle();
        pick("Work");
        click(edit, R.id.calendar_new_event_ok_button);
        Cursor event = resolver.query(Uri.parse(BASE + "events"), null, null, null, null);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        assertEquals("Review", event.getString(event.getColumnIndex("title")));
        assertEquals("Room 2", event.getString(event.getColumnIndex("eventLocation")));
        assertEquals("Quarterly", event.getString(event.getColumnIndex("description")));
        assertEquals(work, event.getLong(event.getColumnIndex("calendar_id")));
        // The times are left as the dialog first sets them, which gives a 30-minute event: dtend
        // minus dtstart is 1,800,000 ms, stored in the device's default zone.
        assertEquals(30 * 60000, event.getLong(event.getColumnIndex("dtend")) - event.getLong(event.getColumnIndex("dtstart")));
        assertEquals(TimeZone.getDefault().getID(), event.getString(event.getColumnIndex("eventTimezone")));
        Cursor attendees = resolver.query(Uri.parse(BASE + "attendees"), null, "event_id=?",
                new String[] {event.getString(event.getColumnIndex("_id"))}, "_id");
        assertEquals(2, attendees.getCount());
        attendees.moveToLast();
        assertEquals("bo@example.com", attendees.getString(attendees.getColumnIndex("attendeeEmail")));
    }

    @Test
    public void anEventMadeFromTenToElevenFillsTheTenOClockCellOnly() throws Exception {
        fourCalendars();
        start();
        menu(R.string.calendar_new_event);
        View edit = dialog();
        ((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_from_timepicker)).setCurrentHourAndMinute(10, 0);
        ((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_to_timerpicker)).setCurrentHourAndMinute(11, 0);
        click(edit, R.id.calendar_new_event_ok_button);
        menu(R.string.calendar_day_view);
        // The end is exclusive: an event ending at 11:00 counts in the 10:00 cell but not in the
        // 11:00 one.
        assertTrue(cell(10).getVisibleText().endsWith(", 1 entries"));
        assertFalse(cell(11).getVisibleText().endsWith(", 1 entries"));
    }

    @Test
    public void anEndBeforeTheStartIsRefused() throws Exception {
        fourCalendars();
        start();
        menu(R.string.calendar_new_event);
        // An end date one day before today, with the start left at its default, must bring up the
        // error dialog and write nothing.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        ((AccessibleDatePickerCF) dialog().findViewById(R.id.calendar_date_to_datepicker)).setCurrentDate(yesterday);
        click(dialog(), R.id.calendar_new_event_ok_button);
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.calendar_end_date_later_than_start)));
        assertEquals(0, resolver.query(Uri.parse(BASE + "events"), null, null, null, null).getCount());
    }

    @Test
    public void anEventIsEditedInItsOwnCalendarAndDeleted() throws Exception {
        fourCalendars();
        long id = event(work, "Dentist", at(0, 10), at(0, 11));
        start();
        // Edit opens on the only event. The new subject must be saved to the same row id and stay
        // in Work rather than move to another calendar.
        View edit = edit();
        ((EditText) edit.findViewById(R.id.calendar_subject_edit)).setText("Dentist moved");
        click(edit, R.id.calendar_new_event_ok_button);
        Cursor event = row("events", id);
        assertEquals("Dentist moved", event.getString(event.getColumnIndex("title")));
        assertEquals(work, event.getLong(event.getColumnIndex("calendar_id")));
        assertEquals("Dentist moved", cell(0).getVisibleText());
        // Deleting through the long-click menu must empty the agenda and remove the row from the
        // provider.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Host.settle();
        pick(activity.getString(R.string.calendar_delete_event));
        assertEquals(0, grid.getCount());
        assertEquals(0, row("events", id).getCount());
    }

    @Test
    public void editingARecurringEventKeepsItsRule() throws Exception {
        fourCalendars();
        // A daily event lasting P900S, 15 minutes, from 09:00 in the device zone. It has a
        // duration and an rrule instead of a dtend.
        insert("events", "calendar_id", work, "title", "Standup", "dtstart", at(0, 9), "duration", "P900S",
                "rrule", "FREQ=DAILY", "eventTimezone", TimeZone.getDefault().getID(), "allDay", 0);
        start();
        View edit = edit();
        ((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_to_timerpicker)).setCurrentHourAndMinute(9, 30);
        click(edit, R.id.calendar_new_event_ok_button);
        // The next day shows an occurrence only if the rule was kept. After the end was moved to
        // 09:30, that occurrence lasts 30 minutes, 1,800,000 ms.
        activity.findViewById(R.id.calendar_next_button).performClick();
        assertEquals("Standup", cell(0).getVisibleText());
        assertEquals(30 * 60000, cell(0).getEndDate() - cell(0).getStartDate());
    }

    @Test
    public void anUnchangedAllDayEventKeepsItsDayWestOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Honolulu is ten hours behind UTC, so the stored UTC midnight is 14:00 of the previous
        // local day. A save that read the start as local time would move the event by a day.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            fourCalendars();
            Calendar today = Calendar.getInstance();
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() zeroes the hour, minute, second and millisecond fields. The start is then
            // UTC midnight of today's local date, and the end, 86,400,000 ms later, is the next
            // midnight.
            day.clear();
            day.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
            long start = day.getTimeInMillis();
            long id = insert("events", "calendar_id", work, "title", "Holiday", "dtstart", start,
                    "dtend", start + 86400000L, "eventTimezone", "UTC", "allDay", 1);
            start();
            // Pressing OK without changing anything must write back the same start and end.
            click(edit(), R.id.calendar_new_event_ok_button);
            Cursor event = row("events", id);
            assertEquals(start, event.getLong(event.getColumnIndex("dtstart")));
            assertEquals(start + 86400000L, event.getLong(event.getColumnIndex("dtend")));
        } finally {
            // Restoring the default zone keeps Honolulu from reaching later tests, even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void switchingViewsShowsTheEventsOfTheHeaderDay() throws Exception {
        fourCalendars();
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // The Exam is one month ahead at 10 o'clock, keeps the current minutes and lasts one hour.
        nextMonth.set(Calendar.HOUR_OF_DAY, 10);
        event(work, "Dentist", at(0, 10), at(0, 11));
        event(work, "Exam", nextMonth.getTimeInMillis(), nextMonth.getTimeInMillis() + 3600000);
        start();
        menu(R.string.calendar_month_view);
        activity.findViewById(R.id.calendar_next_button).performClick();
        // After the month view moves forward, the agenda opens at that month's header day, so it
        // lists the Exam and not today's Dentist.
        menu(R.string.calendar_agenda_view);
        assertEquals(1, grid.getCount());
        assertEquals("Exam", cell(0).getVisibleText());
    }

    @Test
    public void goToDateMovesTheViewThere() throws Exception {
        fourCalendars();
        event(work, "Exam", at(3, 10), at(3, 11));
        start();
        Calendar day = Calendar.getInstance();
        // Only the date of at(3, 0) matters to the picker. The Exam three days ahead must then be
        // the agenda's first cell.
        day.setTimeInMillis(at(3, 0));
        goTo(day);
        assertEquals("Exam", cell(0).getVisibleText());
    }

    @Test
    public void weekViewOnASundayShowsTheWeekThatEndsThatSunday() throws Exception {
        fourCalendars();
        start();
        Calendar sunday = Calendar.getInstance();
        // The chosen day is a Sunday, and the title expects the week from the Monday six days
        // before up to it, so a Sunday ends its week.
        sunday.set(2026, Calendar.DECEMBER, 20);
        goTo(sunday);
        menu(R.string.calendar_week_view);
        assertEquals("Week from Dec 14, 2026 to Dec 20, 2026", title());
    }

    @Test
    public void withNoCalendarsItSaysSoAndOkCloses() throws Exception {
        // No calendars are inserted, so the activity opens with a message instead of the grid, and
        // its OK button must finish the activity.
        start();
        AlertDialog message = (AlertDialog) Host.dialog();
        assertTrue(Host.texts(message.getWindow().getDecorView()).contains(activity.getString(R.string.calendar_no_entries)));
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(activity.isFinishing());
    }
}
