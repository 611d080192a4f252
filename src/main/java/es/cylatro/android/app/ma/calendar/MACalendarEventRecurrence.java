/*
 * Holds one event's recurrence settings as plain mutable fields: a frequency code, an interval, a
 * days-of-week string, an end-of-recurrence mode, an end date as a long and a repeat count. Each
 * setter stores its argument unchanged, with no range check.
 */
package es.cylatro.android.app.ma.calendar;

public class MACalendarEventRecurrence {
	private int mFrequency = 0;
	/**
	 * Only the interval defaults to 1; the other fields start at 0 or null.
	 */
	private int mInterval = 1;
	private String mDaysOfWeek = null;
	private int mEndOfRecurrence = 0;
	private long mDateOfEnd = 0;
	private int mNumOfRepeats = 0;
	
	public MACalendarEventRecurrence() {
		
	}
	
	public int getFrequency() {
		return mFrequency;
	}
	public void setFrequency(int mFrequency) {
		this.mFrequency = mFrequency;
	}
	public int getInterval() {
		return mInterval;
	}
	public void setInterval(int mInterval) {
		this.mInterval = mInterval;
	}
	public String getDaysOfWeek() {
		return mDaysOfWeek;
	}
	public void setDaysOfWeek(String mDaysOfWeek) {
		this.mDaysOfWeek = mDaysOfWeek;
	}
	public int getEndOfRecurrence() {
		return mEndOfRecurrence;
	}
	public void setEndOfRecurrence(int mEndOfRecurrence) {
		this.mEndOfRecurrence = mEndOfRecurrence;
	}
	public long getDateOfEnd() {
		return mDateOfEnd;
	}
	public void setDateOfEnd(long mDateOfEnd) {
		this.mDateOfEnd = mDateOfEnd;
	}
	public int getNumOfRepeats() {
		return mNumOfRepeats;
	}
	public void setNumOfRepeats(int mNumOfRepeats) {
		this.mNumOfRepeats = mNumOfRepeats;
	}
	

	public String buildRRule() {
		String result = "";
		
		return result;
		
	}
}
