package es.cylatro.android.app.ma.calendar;

/**
 * One row of the calendars table. The id and the access level are kept as the strings the cursor
 * gives, and callers parse them as numbers.
 */
public class MACalendarObject {
	private String mId = null;
	private String mName = null;
	private String mAccessLevel = null;
	
	public String getId() {
		return mId;
	}
	public void setId(String mId) {
		this.mId = mId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getAccessLevel() {
		return mAccessLevel;
	}
	public void setAccessLevel(String mAccessLevel) {
		this.mAccessLevel = mAccessLevel;
	}
}
