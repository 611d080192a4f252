/*
 * Drives the clock screen, its alarm editor, the boot and alarm receivers and the alarm screen
 * under Robolectric, then checks what reaches the alarm database, the shadow AlarmManager and the
 * spoken output. Alarms are seeded straight into the database with alarm(), the screen is launched
 * through Host, and each UI step is followed by Host.settle() before its effects are read.
 * Scheduled alarms are matched to stored alarms by the long "ID" extra of their PendingIntent and
 * compared in whole seconds, so at() and fires() must drop milliseconds the same way. fire() plays
 * the system's part and returns the activity that a firing started.
 */
package es.cylatro.android.app.ma.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MAClockActivityTest {

    private Context ctx;
    /**
     * A separate manager that reads rows back after the screens under test have saved them.
     */
    private MAAlarmManager db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new MAAlarmManager(ctx);
    }

    /** An active alarm in the clock's database, as the editor saves one. */
    public static MAAlarmEntry alarm(String name, int hour, int minute, int days) {
        MAAlarmEntry e = new MAAlarmEntry(RuntimeEnvironment.getApplication());
        e.setName(name);
        e.setHour(hour);
        e.setMinute(minute);
        e.setRecurrenceFlags(days);
        e.setActive(true);
        // Stored before the entry is returned, so callers can read getId() from it afterwards;
        // days 0 gives a one-shot alarm, which the firing test expects to be deactivated once it
        // rings.
        new MAAlarmManager(RuntimeEnvironment.getApplication()).addAlarmToDB(e);
        return e;
    }

    private MAClockActivity start() throws Exception {
        // Launches the activity registered under "clock" on the host; get() returns the live
        // instance so its views can be found.
        return Host.<MAClockActivity>start("clock").get();
    }

    private List<ScheduledAlarm> scheduled() {
        // Robolectric's record of alarms that were set and not cancelled, so a count of 0 after a
        // delete or disable shows the app cancelled them.
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Today (or tomorrow, days=1) at hh:mm:00, as the program schedules it. */
    private static long at(int hour, int minute, int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        // Adding days after the fields are set rolls across month ends, e.g. the 31st plus 1
        // becomes the 1st of the next month.
        c.add(Calendar.DATE, days);
        // getInstance() keeps the current milliseconds, and integer division drops them; fires()
        // truncates the same way, so 6:45 matches an alarm set for 6:45:00 with any leftover
        // milliseconds.
        return c.getTimeInMillis() / 1000;
    }

    private static long fires(ScheduledAlarm a) {
        return a.getTriggerAtMs() / 1000;
    }

    private static long id(ScheduledAlarm a) {
        // -1 when the intent carries no "ID" extra.
        return shadowOf(a.operation).getSavedIntent().getLongExtra("ID", -1);
    }

    /** Fires the scheduled alarm for this alarm id as the system would; the intent it starts. */
    private Intent fire(long alarmId) throws Exception {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Every scheduled alarm with that id is fired, so a snooze alarm and a regular alarm for
        // the same id would both go off.
        for (ScheduledAlarm a : scheduled()) {
            if (id(a) == alarmId) {
                shadowOf(am).fireAlarm(a);
            }
        }
        // Lets the receiver's work run before the started activity is read.
        Host.settle();
        // Robolectric removes the intent it returns, so each call sees only starts since the
        // previous one; null if nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private View editDialog(MAClockActivity activity) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_alarm");
        // Null unless the fragment tagged "fragment_edit_alarm" exists and its dialog is showing,
        // so a test can assert the editor did not open; otherwise the decor view lets fields be
        // found by id.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    private void quickMenu(MAClockActivity activity, int row, int option) throws Exception {
        ListView list = activity.findViewById(android.R.id.list);
        // Calls the list's long-click listener directly for the row, which opens the quick menu as
        // an AccessibleOptionsMenu dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        Host.settle();
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        // The option is chosen by its label text, then the confirmation dialog that follows is
        // accepted with its positive button.
        Host.choose(options, activity.getString(option));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void listsAlarmsLatestHourFirstAndRefreshesTheClock() throws Exception {
        alarm("Wake", 7, 0, 0);
        alarm("Sleep", 22, 30, 0);
        MAClockActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        // Sleep at 22:30 is listed before Wake at 7:00 although it was saved second; each row
        // shows the name, then the time in 12-hour form.
        assertEquals("Sleep\n10:30 PM\nWake\n7:00 AM\n", Host.texts(list));
        TextView clock = activity.findViewById(R.id.clock_ClockTime);
        // Blanking the clock and idling five seconds of main-looper time checks that a periodic
        // update rewrites it with the current time in the device's format.
        clock.setText("");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(android.text.format.DateFormat.getTimeFormat(ctx).format(new Date()), clock.getText().toString());
    }

    @Test
    public void aListRowIsSpokenWithPausesAndNoMarker() throws Exception {
        alarm("Late", 22, 0, 0);
        alarm("Gym", 19, 15, MAAlarmEntry.RECURRENCE_MONDAY);
        MAClockActivity activity = Host.<MAClockActivity>start("clock").windowFocusChanged(true).get();
        ListView list = activity.findViewById(android.R.id.list);
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Host.settle();
        // Late at 22:00 sorts above Gym at 19:15, so after the D-pad press Gym is row 2 of 2, read
        // with commas as pauses, the colon spelled out and its recurring and active states named.
        assertEquals("Gym, 7 colon 15 PM, recurring, active , 2 of 2", Host.spoken().get(Host.spoken().size() - 1));
    }

    @Test
    public void addsAnAlarmWithDaysAndSchedulesIt() throws Exception {
        MAClockActivity activity = start();
        activity.findViewById(R.id.clock_newalarm_button).performClick();
        Host.settle();
        View dialog = editDialog(activity);
        ((TextView) dialog.findViewById(R.id.clock_alarmdescription_edit)).setText("Gym");
        AccessibleTimePickerCF time = dialog.findViewById(R.id.clock_alarmtime_picker);
        time.setCurrentHour(6);
        time.setCurrentMinute(45);
        // ENTER on the recurrence control opens the day choices as an AccessibleOptionsMenu
        // dialog.
        dialog.findViewById(R.id.clock_alarmrecurrence_spinner)
                .onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.settle();
        AccessibleOptionsMenu days = (AccessibleOptionsMenu) Host.dialog();
        // With rows 1 and 3 checked the stored flags must be 5, while the lifecycle test below
        // expects 1 for row 1 alone.
        days.getListView().performItemClick(null, 1, 1);
        days.getListView().performItemClick(null, 3, 3);
        days.getOKButton().performClick();
        Host.settle();
        dialog.findViewById(R.id.clock_editalarm_okbutton).performClick();
        Host.settle();

        ArrayList<MAAlarmEntry> rows = new ArrayList<>();
        db.readAlarmList(rows);
        MAAlarmEntry row = rows.get(0);
        assertEquals("Gym 6:45 days=5 active", row.getName() + " " + row.getHour() + ":" + row.getMinute()
                + " days=" + row.getRecurrenceFlags() + (row.isActive() ? " active" : ""));
        assertEquals(1, scheduled().size());
        assertEquals(row.getId(), id(scheduled().get(0)));
        // Today's 6:45 if it is still ahead when the test runs, otherwise tomorrow's, so either
        // trigger time is accepted.
        assertTrue(fires(scheduled().get(0)) == at(6, 45, 0) || fires(scheduled().get(0)) == at(6, 45, 1));
    }

    @Test
    public void picksTheAlarmToneFromTheRingtoneMenu() throws Exception {
        Host.prepare();
        // A tone file on external storage plus a MediaStore row marked is_alarm, so the ringtone
        // menu has an entry titled Chime to offer.
        File file = new File(Environment.getExternalStorageDirectory(), "Chime.ogg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 'O', 'g', 'g', 'S' });
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", "Chime");
        values.put("is_alarm", 1);
        // The URI returned for the row is what the saved alarm must hold as its ringtone.
        Uri tone = ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        MAClockActivity activity = start();
        activity.findViewById(R.id.clock_newalarm_button).performClick();
        Host.settle();
        View dialog = editDialog(activity);
        // Unlike the recurrence control, this one is opened with a key-up ENTER.
        dialog.findViewById(R.id.clock_alarmringtone_spinner)
                .onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.settle();
        Host.choose(((AccessibleOptionsMenu) Host.dialog()).getListView(), "Chime");
        dialog.findViewById(R.id.clock_editalarm_okbutton).performClick();
        Host.settle();
        ArrayList<MAAlarmEntry> rows = new ArrayList<>();
        db.readAlarmList(rows);
        assertEquals(tone.toString(), rows.get(0).getRingtone());
    }

    @Test
    public void aNewAlarmsEditsSurviveLeavingTheAppAndComingBack() throws Exception {
        // The controller is kept so the activity can be taken through its lifecycle while the
        // editor is open.
        ActivityController<MAClockActivity> clock = Host.start("clock");
        MAClockActivity activity = clock.get();
        activity.findViewById(R.id.clock_newalarm_button).performClick();
        Host.settle();
        View dialog = editDialog(activity);
        ((TextView) dialog.findViewById(R.id.clock_alarmdescription_edit)).setText("Gym");
        ((AccessibleTimePickerCF) dialog.findViewById(R.id.clock_alarmtime_picker)).setCurrentHour(6);
        dialog.findViewById(R.id.clock_alarmrecurrence_spinner)
                .onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.settle();
        AccessibleOptionsMenu days = (AccessibleOptionsMenu) Host.dialog();
        days.getListView().performItemClick(null, 1, 1);
        // The day is confirmed but the alarm is left unsaved when the app goes to the background.
        days.getOKButton().performClick();
        // Pause, stop, restart, start and resume mimic leaving the app and coming back; the same
        // editor must still be showing with the typed name, hour and chosen day.
        clock.pause().stop().restart().start().resume();
        Host.settle();
        editDialog(activity).findViewById(R.id.clock_editalarm_okbutton).performClick();
        Host.settle();
        ArrayList<MAAlarmEntry> rows = new ArrayList<>();
        db.readAlarmList(rows);
        MAAlarmEntry row = rows.get(0);
        // Only the hour was set, so only the hour is checked; row 1 alone gives flags 1.
        assertEquals("Gym 6 days=1", row.getName() + " " + row.getHour() + " days=" + row.getRecurrenceFlags());
    }

    @Test
    public void atTenAlarmsTheLimitIsSpokenInstead() throws Exception {
        // Fills the database to the limit with one alarm per hour, starting from hour 0.
        for (int i = 0; i < MAAlarmManager.MAX_ALARMS; i++) {
            alarm("A" + i, i, 0, 0);
        }
        MAClockActivity activity = start();
        activity.findViewById(R.id.clock_newalarm_button).performClick();
        Host.settle();
        // At the limit the new-alarm button opens no editor and speaks the limit message instead.
        assertNull(editDialog(activity));
        assertTrue(Host.spoken().contains(activity.getString(R.string.clock_maxalarms_notification)));
    }

    @Test
    public void editingTheTimeKeepsTheDaysAndUncheckingDisables() throws Exception {
        MAAlarmEntry work = alarm("Work", 8, 0, MAAlarmEntry.RECURRENCE_MONDAY | MAAlarmEntry.RECURRENCE_WEDNESDAY);
        MAClockActivity activity = start();
        ListView list = activity.findViewById(android.R.id.list);
        // Clicking row 0 opens the editor on the existing Work alarm.
        list.performItemClick(null, 0, 0);
        Host.settle();
        View dialog = editDialog(activity);
        ((AccessibleTimePickerCF) dialog.findViewById(R.id.clock_alarmtime_picker)).setCurrentHour(9);
        dialog.findViewById(R.id.clock_editalarm_okbutton).performClick();
        Host.settle();
        MAAlarmEntry row = db.readAlarmEntry(work.getId());
        assertEquals(9, row.getHour());
        // Changing only the hour keeps the stored day flags, and the alarm ends up scheduled
        // exactly once.
        assertEquals(5, row.getRecurrenceFlags());
        assertEquals(1, scheduled().size());

        list.performItemClick(null, 0, 0);
        Host.settle();
        // Unchecking active and saving must clear the stored flag and cancel the scheduled alarm.
        dialog = editDialog(activity);
        ((CheckBox) dialog.findViewById(R.id.clock_activealarm_checkbox)).setChecked(false);
        dialog.findViewById(R.id.clock_editalarm_okbutton).performClick();
        Host.settle();
        assertFalse(db.readAlarmEntry(work.getId()).isActive());
        assertEquals(0, scheduled().size());
    }

    @Test
    public void theEditorsTimeCheckboxAndButtonsSpeak() throws Exception {
        alarm("Work", 8, 0, 0);
        MAClockActivity activity = start();
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Host.settle();
        View dialog = editDialog(activity);
        AccessibleTimePickerCF time = dialog.findViewById(R.id.clock_alarmtime_picker);
        // Types 7 in the hour field, then 3 and 0 in the minute field; each key and the AM/PM
        // toggle is announced.
        Host.press(time.getHourEdit(), KeyEvent.KEYCODE_7);
        Host.press(time.getMinuteEdit(), KeyEvent.KEYCODE_3);
        Host.press(time.getMinuteEdit(), KeyEvent.KEYCODE_0);
        time.getAmPmButton().performClick();
        Host.settle();
        View active = dialog.findViewById(R.id.clock_activealarm_checkbox);
        active.requestFocus();
        Host.settle();
        Host.press(active, KeyEvent.KEYCODE_ENTER);
        dialog.findViewById(R.id.clock_editalarm_okbutton).requestFocus();
        Host.settle();
        // The last eight utterances are the hour, the minute after 3 ("03") and after 0 ("30"),
        // the toggle to P M, the checkbox on focus, its new state after ENTER, then the OK
        // button's label and role.
        assertEquals("[7, 03, 30, P M, Active check box checked, not checked, OK, button]",
                Host.spoken().subList(Host.spoken().size() - 8, Host.spoken().size()).toString());
    }

    @Test
    public void deletesOneAlarmThenAllAfterConfirming() throws Exception {
        alarm("Wake", 7, 0, 0);
        alarm("Sleep", 22, 30, 0);
        MAClockActivity activity = start();
        // Boot schedules both alarms, so each delete can be checked against the AlarmManager.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        // Row 0 is Sleep, listed first for its later hour; Wake stays and only its alarm remains
        // scheduled.
        quickMenu(activity, 0, R.string.clock_delete_alarm);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Wake\n7:00 AM\n", Host.texts(list));
        assertEquals(1, scheduled().size());
        // Delete all empties the list and cancels the remaining alarm.
        quickMenu(activity, 0, R.string.clock_delete_allalarms);
        assertEquals(0, list.getCount());
        assertEquals(0, scheduled().size());
    }

    @Test
    public void bootSchedulesTheActiveAlarms() throws Exception {
        MAAlarmEntry wake = alarm("Wake", 7, 0, 0);
        MAAlarmEntry off = alarm("Off", 9, 0, 0);
        // Stored as inactive before the boot broadcast.
        off.setActive(false);
        db.updateAlarmFromDB(off);
        // The boot receiver must schedule Wake and leave Off out.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        assertEquals(1, scheduled().size());
        assertEquals(wake.getId(), id(scheduled().get(0)));
    }

    @Test
    public void firingAOneShotAlarmShowsItAndDeactivatesIt() throws Exception {
        MAAlarmEntry wake = alarm("Wake", 7, 0, 0);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        // Firing it starts the alarm screen with the name in a NAME extra and marks the alarm
        // inactive in the database.
        Intent shown = fire(wake.getId());
        assertEquals(AlarmFireActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Wake", shown.getStringExtra("NAME"));
        assertFalse(db.readAlarmEntry(wake.getId()).isActive());
        // The started intent is fed to a new screen to check that the screen shows the name.
        AlarmFireActivity screen = Robolectric.buildActivity(AlarmFireActivity.class, shown).setup().get();
        Host.settle();
        assertEquals("Wake", ((TextView) screen.findViewById(R.id.clock_alarm_fire_description)).getText().toString());
    }

    @Test
    public void aRecurringAlarmIsReArmedForTomorrowInItsOwnSlot() throws Exception {
        int everyDay = 127;
        MAAlarmEntry late = alarm("Late", 23, 0, everyDay);
        MAAlarmEntry early = alarm("Early", 6, 0, everyDay);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        // Late's boot-scheduled trigger, taken from whichever of the two scheduled alarms carries
        // Late's id.
        long lateAt = fires(scheduled().get(id(scheduled().get(0)) == late.getId() ? 0 : 1));
        // Early rings and, being recurring, stays active.
        assertEquals("Early", fire(early.getId()).getStringExtra("NAME"));
        assertTrue(db.readAlarmEntry(early.getId()).isActive());
        List<String> left = new ArrayList<>();
        for (ScheduledAlarm a : scheduled()) {
            left.add(id(a) + "@" + fires(a));
        }
        // Late must still be scheduled at its original time and Early re-armed for 6:00 tomorrow;
        // the id@seconds list is the failure message.
        assertTrue(left.toString(), left.contains(late.getId() + "@" + lateAt));
        assertTrue(left.toString(), left.contains(early.getId() + "@" + at(6, 0, 1)));
    }

    @Test
    public void twoRecurringAlarmsStayScheduledAfterOneRingsTwice() throws Exception {
        MAAlarmEntry late = alarm("Late", 23, 0, 127);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        // Saved after the boot broadcast, so only Late was scheduled by it.
        MAAlarmEntry early = alarm("Early", 6, 0, 127);
        // Early's first ring in its slot (1): its re-armed PendingIntent holds only what the re-arm put in, as on a
        // device, which replaces the extras on FLAG_UPDATE_CURRENT where Robolectric would merge them
        new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class).setAction(AlarmReceiver.MA_ALARM_ACTION)
                .putExtra("ID", early.getId()).putExtra("ALARMPOSITION", 1));
        // The second ring goes through the PendingIntent that the first ring scheduled.
        fire(early.getId());
        List<Long> ids = new ArrayList<>();
        for (ScheduledAlarm a : scheduled()) {
            ids.add(id(a));
        }
        // Both alarms must still be scheduled after Early's two rings.
        assertTrue(ids.toString(), ids.contains(late.getId()) && ids.contains(early.getId()));
    }

    @Test
    public void theAlarmScreenDismissesAndSnoozes() throws Exception {
        Host.prepare();
        MAAlarmEntry wake = alarm("Wake", 7, 0, 0);
        // The screen is built directly with the NAME and ID extras a firing passes.
        Intent shown = new Intent(ctx, AlarmFireActivity.class).putExtra("NAME", "Wake").putExtra("ID", wake.getId());
        AlarmFireActivity screen = Robolectric.buildActivity(AlarmFireActivity.class, shown).setup().get();
        // The cancel button and a volume-down key release each close the screen; a fresh screen is
        // built for each case because the previous one is finishing.
        screen.findViewById(R.id.clock_alarm_fire_cancel).performClick();
        assertTrue(screen.isFinishing());
        screen = Robolectric.buildActivity(AlarmFireActivity.class, shown).setup().get();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(AlarmFireActivity.class, shown).setup().get();
        Host.settle();
        // Volume up snoozes: the snooze message for 10 is spoken, the screen closes after two more
        // seconds, and a snooze alarm is set.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Host.settle();
        assertTrue(Host.spoken().contains(screen.getString(R.string.clock_snooze_alarm_format, 10)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        ScheduledAlarm snooze = scheduled().get(0);
        assertEquals(AlarmReceiver.MA_SNOOZE_ITENT_ACTION, shadowOf(snooze.operation).getSavedIntent().getAction());
        // Ten minutes is 600 seconds from now, with one second allowed either way.
        assertEquals(System.currentTimeMillis() / 1000 + 600, fires(snooze), 1);
        // The snooze alarm carries the alarm's ID, so firing by that id starts the screen again
        // for Wake.
        assertEquals("Wake", fire(wake.getId()).getStringExtra("NAME"));
    }
}
