package es.cylatro.android.app.ma.clock;

import android.content.Context;

import java.util.Calendar;

/**
 * This class represents an entry in the MA clock, that is, an alarm with a particular name, time, list of possible recurrent days
 * and sound.
 * 
 */
public class MAAlarmEntry {
	/**
	 * Day flags are single bits combined with OR. For example, Monday plus Friday is 1|16 = 17.
	 * RECURRENCE_NONE (0) means a one-shot alarm.
	 */
	public static final int RECURRENCE_NONE = 0;
	public static final int RECURRENCE_MONDAY = 1;
	public static final int RECURRENCE_TUESDAY = 2;
	public static final int RECURRENCE_WEDNESDAY = 4;
	public static final int RECURRENCE_THURSDAY = 8;
	public static final int RECURRENCE_FRIDAY = 16;
	public static final int RECURRENCE_SATURDAY = 32;
	public static final int RECURRENCE_SUNDAY = 64;

	private String name = "";
	private String alarmTimeText = null;
	private int hour = 0;
	private int minute = 0;
	private int recurrence = 0;
	private Context context = null;

	private long id = 0;

	private String ringtone = "";

	private boolean active = false;

	/**
	 * The default time is the next full hour; 14:25 gives 15:00, and 23:40 wraps to 0:00.
	 * alarmTimeText stays null until a time or recurrence setter runs.
	 */
	public MAAlarmEntry(Context context) {
		// The context must be non-null, because updateTimeText and toString use it.
		this.context = context;
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
	}

	/**
	 * Returns this MAAlarmEntry id in SQLite storage.
	 * 
	 * @return id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets this MAAlarmEntry id for identifying it in SQLite storage.
	 * 
	 * @param id Identifier for this MAAlarmEntry.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * 
	 * @return the alarm name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the alarm name
	 * 
	 * @param name The name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @return The text representing the alarm time to be show on a list view.
	 */
	public String getAlarmTimeText() {
		return this.alarmTimeText;
	}

	/**
	 * Sets this alarm recurrence flags
	 * 
	 * @param flags The OR'ed values of all the recurrent days as defined in RECURRENCE_* constants in this class.
	 */
	public void setRecurrenceFlags(int flags) {
		recurrence = flags;
		updateTimeText();
	}

	/**
	 * Returns the OR'ed recurrence flags for this alarm.
	 * 
	 * @return The OR'ed recurrence flags.
	 */
	public int getRecurrenceFlags() {
		return recurrence;
	}

	/**
	 * Sets this alarm recurrence time hour value.
	 * 
	 * @param hourToSet Hour value.
	 */
	public void setHour(int hourToSet) {
		hour = hourToSet;
		updateTimeText();
	}

	/**
	 * Sets this alarm recurrence time minute value.
	 * 
	 * @param minuteToSet Minute value.
	 */
	public void setMinute(int minuteToSet) {
		minute = minuteToSet;
		updateTimeText();
	}

	/**
	 * Returns this alarm Hour value.
	 * 
	 * @return Hour value.
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * Returns this alarm Minute value.
	 * 
	 * @return Minute value.
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * 
	 * @return The ringtone of this alarm in {@link android.net.Uri} string format.
	 */
	public String getRingtone() {
		return ringtone;
	}

	/**
	 * Sets the ringtone of this alarm.
	 * 
	 * @param uriString The ringtone of this alarm, in {@link android.net.Uri} string format.
	 */
	public void setRingtone(String uriString) {
		this.ringtone = uriString;
	}

	/**
	 * Updates the alarm time text on this {@link MAAlarmEntry} field {@link alarmTimeText}.
	 */
	private void updateTimeText() {
		// Only hour and minute are set; the date is irrelevant to the formatted text. The device's
		// 12/24-hour setting decides the format.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
		alarmTimeText = df.format(cal.getTime());
	}

	/**
	 * Instructs if this alarm is active.
	 * 
	 * @return Whether this alarm will fire.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets if this alarm is active or no.
	 * 
	 * @param active Whether this alarm should fire.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns whether the specified flag is used as recurrence flag in this {@link MAAlarmEntry}.
	 * 
	 * @param flag The flag, previously OR'ed into {@link getRecurrenceFlags()} with a recurrence flag.
	 * @return Whether {@link flag} was OR'ed into {@link getRecurrenceFlags()} before.
	 */
	public boolean getRecurrenceDay(final int flag) {
		// All bits of flag must be set. A combined flag needs every listed day, and flag 0 always
		// returns true.
		return ((getRecurrenceFlags() & flag) == flag);
	}

	@Override
	public String toString() {
		String output = "";

		if (name != null && name.length() > 0) {
			output += name;
		}
		if (alarmTimeText != null && alarmTimeText.length() > 0) {
			// A separator is added only after existing text, so the output never starts with one.
			output += ((output.length() > 0) ? "¨, " : "") + alarmTimeText;
		}

		if (recurrence != RECURRENCE_NONE) {
			output += ((output.length() > 0) ? "¨, " : "") + context.getString(R.string.clock_alarm_recurrent_indicator);
		}

		// The active or inactive indicator is always appended, so the output is never empty.
		output += ((output.length() > 0) ? "¨, " : "") + (active ? context.getString(R.string.clock_alarm_active_indicator) : context.getString(R.string.clock_alarm_notactive_indicator));

		return output;
	}
}
