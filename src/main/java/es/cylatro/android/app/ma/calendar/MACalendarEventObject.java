package es.cylatro.android.app.ma.calendar;

/**
 * An event as the edit dialog builds it and MACalendarManager writes it. Start and end are epoch
 * milliseconds; invitations are e-mail addresses separated by ';', and the recurrence is RRULE text
 * (empty or null for a single event).
 */
public class MACalendarEventObject {
	private String mSubject = null;
	private boolean mAllDay = false;
	private long mStartDateTime = 0;
	private long mEndDateTime = 0;
	private String mLocation = null;
	private String mDescription = null;
	private MACalendarObject mCalendar = null;
	private String mRecurrence = null;
	private String mInvitations = null;
	
	public String getSubject() {
		return mSubject;
	}
	public void setSubject(String mSubject) {
		this.mSubject = mSubject;
	}
	public boolean isAllDay() {
		return mAllDay;
	}
	public void setAllDay(boolean mAllDay) {
		this.mAllDay = mAllDay;
	}
	public long getStartDateTime() {
		return mStartDateTime;
	}
	public void setStartDateTime(long mStartDateTime) {
		this.mStartDateTime = mStartDateTime;
	}
	public long getEndDateTime() {
		return mEndDateTime;
	}
	public void setEndDateTime(long mEndDateTime) {
		this.mEndDateTime = mEndDateTime;
	}
	public String getLocation() {
		return mLocation;
	}
	public void setLocation(String mLocation) {
		this.mLocation = mLocation;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public MACalendarObject getCalendar() {
		return mCalendar;
	}
	public void setCalendar(MACalendarObject mCalendar) {
		this.mCalendar = mCalendar;
	}
	public String getRecurrence() {
		return mRecurrence;
	}
	public void setRecurrence(String mRecurrence) {
		this.mRecurrence = mRecurrence;
	}
	public String getInvitations() {
		return mInvitations;
	}
	public void setInvitations(String mInvitations) {
		this.mInvitations = mInvitations;
	}
}
