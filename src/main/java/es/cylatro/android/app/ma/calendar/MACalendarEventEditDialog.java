/*
 * Builds the dialog that creates or edits a calendar event and turns its fields into a new event
 * object for the calendar manager. The host calls setParams first, passing the grid entry (null
 * for a new event), the grid date and the activity. onCreateView then fills defaults, sets prompts
 * and focus order for the date and time pickers, and lists the writable calendars; for an existing
 * entry it also loads values through loadEntry. OK checks that the end is not before the start,
 * then adds or updates the entry, notifies the activity and closes. Cancel and back only notify
 * and close.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MACalendarEventEditDialog extends AccessibleDialog {

	public static final int EMAIL_PICK_CONTACT_INVITATION = 1;
	public static final int BUTTON_OK = 1;
	public static final int BUTTON_CANCEL = 2;
	/**
	 * Holds BUTTON_OK or BUTTON_CANCEL. It stays 0 until a button is pressed or setButton is
	 * called.
	 */
	private int nButton = 0;
	private MACalendarManager calendarManager = null;
	/**
	 * Full list from the manager, including calendars below access level 600, so its indexes
	 * differ from spinner positions; the OK handler and loadEntry both map between the two.
	 */
	ArrayList<MACalendarObject> calendars = null;
	private MACalendarGridEntry mEntry = null;
	private boolean mIsNew = false ;
	private Date mCurrentDate = null ;
	/**
	 * Starts empty, so a new event is saved with no recurrence and counts as affecting only this
	 * occurrence. loadEntry replaces it with the edited entry's rule, which may be null.
	 */
	private String previousRecurrence = "" ; 
	private EditText mCalendarInvitetoEdit = null ;
	private MACalendarActivity mActivity = null ;
	
	/**
	 * Must run before the view is created, because onCreateView reads the manager, the activity
	 * and the entry set here. A null entry makes the dialog create an event instead of editing
	 * one. aParentActivity must be non-null, since its calendar manager is fetched at once.
	 */
	public void setParams(MACalendarGridEntry aEntry, Date aCurrentGridDate ,MACalendarActivity aParentActivity)
	{
		mEntry = aEntry ;
		
		mCurrentDate = aCurrentGridDate ;
	 	mIsNew = (mEntry== null)?true:false ;
	 	this.parentActivity = aParentActivity ;
	 	this.calendarManager = aParentActivity.getCalendarManager() ; 
	 	this.mActivity = aParentActivity ;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.createAccessibleDialog(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.calendar_edit_event, container);
		
		AccessibilityInputManager inputManager = this.getAccessibilityInputManager();
		
		final AccessibleEditView subjectEdit = (AccessibleEditView)view.findViewById(R.id.calendar_subject_edit);
		
		// Enter in the subject and description stays in the field; only the location edit moves on
		// to the next field on Enter.
		subjectEdit.setMustJumpOnEnter(false);
		subjectEdit.setInputManager(inputManager);
		
		final AccessibleEditView locationEdit = (AccessibleEditView)view.findViewById(R.id.calendar_location_edit);
		
		locationEdit.setMustJumpOnEnter(true);
		
		final AccessibleEditView descriptionEdit = (AccessibleEditView)view.findViewById(R.id.calendar_description_edit);
		
		descriptionEdit.setMustJumpOnEnter(false);
		descriptionEdit.setInputManager(inputManager);
		

		final AccessibleDatePickerCF startDate = (AccessibleDatePickerCF)view.findViewById(R.id.calendar_date_from_datepicker);
		final AccessibleTimePickerCF startTime = (AccessibleTimePickerCF)view.findViewById(R.id.calendar_time_from_timepicker);
		final AccessibleDatePickerCF endDate = (AccessibleDatePickerCF)view.findViewById(R.id.calendar_date_to_datepicker);
		final AccessibleTimePickerCF endTime = (AccessibleTimePickerCF)view.findViewById(R.id.calendar_time_to_timerpicker);
		// The device's 12/24-hour setting decides which control ends each time picker: the minute
		// edit in 24-hour mode, the AM/PM button otherwise. The focus links below follow that
		// choice.
		boolean is24H = DateFormat.is24HourFormat(getContext());
		startTime.setIs24HourView(is24H);
		endTime.setIs24HourView(is24H);
		
		// Only a new event with a grid date gets defaults; an edited entry is filled later by
		// loadEntry.
		if (mIsNew && mCurrentDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mCurrentDate);
			
			startDate.setCurrentDate(cal);
			startTime.setCurrentHourAndMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			
			// The default end is 30 minutes after the start. Calendar.add carries over, so a start
			// at 23:45 gives an end of 00:15 on the next day, and the end date picker shows that
			// next day.
			cal.add(Calendar.MINUTE,  30);
			
			endDate.setCurrentDate(cal);
			endTime.setCurrentHourAndMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		}
		
		// Each sub-field's prompt joins the start or end label with its unit, so a spoken prompt
		// names both the picker and the part that has focus.
		startDate.getDayEdit().setPrompt(this.getString(R.string.calendar_start) 
				+ " " + this.getString(R.string.calendar_day));
		startDate.getMonthButton().setPrompt(this.getString(R.string.calendar_start) 
				+ " " + this.getString(R.string.calendar_month));
		startDate.getYearEdit().setPrompt(this.getString(R.string.calendar_start) 
				+ " " + this.getString(R.string.calendar_year));
		
		// The links chain start date, start time, end date, end time and then the location edit in
		// both directions, so directional navigation follows the visual order.
		startDate.getYearEdit().setNextFocusDownId(startTime.getHourEdit().getId());
		startDate.getYearEdit().setNextFocusRightId(startTime.getHourEdit().getId());
		
		startTime.getMinuteEdit().setPrompt(this.getString(R.string.calendar_start) 
				+ " " + this.getString(R.string.calendar_minute));
		
		startTime.getHourEdit().setPrompt(this.getString(R.string.calendar_start) 
				+ " " + this.getString(R.string.calendar_hour));
		
		
		// The formatted first and last fields depend on the date format order and may be null. In
		// that case the links that need them are left as the layout set them.
		View startDateLastField = startDate.getFormattedLastField();
		
		if (startDateLastField != null) {
			startDateLastField.setNextFocusDownId(startTime.getHourEdit().getId());
			startDateLastField.setNextFocusRightId(startTime.getHourEdit().getId());
			
			startTime.getHourEdit().setNextFocusUpId(startDateLastField.getId());
			startTime.getHourEdit().setNextFocusLeftId(startDateLastField.getId());
		}
		
		View endDateFirstField = endDate.getFormattedFirstField();

		if (is24H) {
			if (endDateFirstField != null) {
				startTime.getMinuteEdit().setNextFocusDownId(endDateFirstField.getId());
				startTime.getMinuteEdit().setNextFocusRightId(endDateFirstField.getId());
				
				endDateFirstField.setNextFocusUpId(startTime.getMinuteEdit().getId());
				endDateFirstField.setNextFocusLeftId(startTime.getMinuteEdit().getId());
			}
			
			view.findViewById(R.id.calendar_location_edit).setNextFocusUpId(endTime.getMinuteEdit().getId());
			view.findViewById(R.id.calendar_location_edit).setNextFocusLeftId(endTime.getMinuteEdit().getId());
		} else {
			if (endDateFirstField != null) {
				startTime.getAmPmButton().setNextFocusDownId(endDateFirstField.getId());
				startTime.getAmPmButton().setNextFocusRightId(endDateFirstField.getId());
				
				endDateFirstField.setNextFocusUpId(startTime.getAmPmButton().getId());
				endDateFirstField.setNextFocusLeftId(startTime.getAmPmButton().getId());
			}	
			
			view.findViewById(R.id.calendar_location_edit).setNextFocusUpId(endTime.getAmPmButton().getId());
			view.findViewById(R.id.calendar_location_edit).setNextFocusLeftId(endTime.getAmPmButton().getId());
		}

		endDate.getDayEdit().setPrompt(this.getString(R.string.calendar_end) 
				+ " " + this.getString(R.string.calendar_day));
		endDate.getMonthButton().setPrompt(this.getString(R.string.calendar_end) 
				+ " " + this.getString(R.string.calendar_month));
		endDate.getYearEdit().setPrompt(this.getString(R.string.calendar_end) 
				+ " " + this.getString(R.string.calendar_year));
		
		endDate.getYearEdit().setNextFocusDownId(endTime.getHourEdit().getId());
		endDate.getYearEdit().setNextFocusRightId(endTime.getHourEdit().getId());
		
		endTime.getMinuteEdit().setPrompt(this.getString(R.string.calendar_end) 
				+ " " + this.getString(R.string.calendar_minute));
		
		endTime.getHourEdit().setPrompt(this.getString(R.string.calendar_end) 
				+ " " + this.getString(R.string.calendar_hour));
		
		View endDateLastField = endDate.getFormattedLastField();
		
		if (endDateLastField != null) {
			endDateLastField.setNextFocusDownId(endTime.getHourEdit().getId());
			endDateLastField.setNextFocusRightId(endTime.getHourEdit().getId());
			
			endTime.getHourEdit().setNextFocusUpId(endDateLastField.getId());
			endTime.getHourEdit().setNextFocusLeftId(endDateLastField.getId());
		}
		
		
		final AccessibleSpinnerMultiple spinnerCalendars = (AccessibleSpinnerMultiple)view.findViewById(R.id.calendar_calendar_spinner);
		
		mCalendarInvitetoEdit = (EditText) view.findViewById(R.id.calendar_invite_to_edit);
		
		// With no manager, the spinner keeps the options the layout gave it and calendars stays
		// null.
		if (calendarManager != null) {
			calendars = calendarManager.getAvailableCalendars();
			
			spinnerCalendars.clearOptions();
			spinnerCalendars.setPositionSingleSelected(0);

			// Only calendars with an access level of at least 600 are writable
			for (MACalendarObject obj : calendars) {
				// Access level and id are parsed as integers, so a non-numeric value throws
				// NumberFormatException here. Each option carries the calendar id, but its spinner
				// position counts writable calendars only.
				if (Integer.parseInt(obj.getAccessLevel()) >= 600) {					
					spinnerCalendars.addOption(Integer.parseInt(obj.getId()), obj.getName());
				}
			}
		}
		
		// After the calendar spinner, focus moves down to OK and then to Cancel.
		spinnerCalendars.setNextFocusDownId(view.findViewById(R.id.calendar_new_event_ok_button).getId());
		spinnerCalendars.setNextFocusRightId(view.findViewById(R.id.calendar_new_event_ok_button).getId());
		
		view.findViewById(R.id.calendar_new_event_ok_button).setNextFocusDownId(view.findViewById(R.id.calendar_new_event_cancel_button).getId());
		view.findViewById(R.id.calendar_new_event_cancel_button).setNextFocusUpId(view.findViewById(R.id.calendar_new_event_ok_button).getId());
    

		// Shows or hides both time pickers based on their current visibility, not on the checkbox
		// state, then rewires focus so navigation skips hidden pickers. With the times shown, the
		// chain passes through them. With the times hidden, the start date links straight to the
		// end date and the end date to the location edit.
		view.findViewById(R.id.calendar_all_day_checkbox).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int vis;

				if (startTime.getVisibility() == View.VISIBLE) {
					vis = View.GONE;
				} else {
					vis = View.VISIBLE;
				}
				
				startTime.setVisibility(vis);
				endTime.setVisibility(vis);
				
				View startDateLastField = startDate.getFormattedLastField();

				View endDateFirstField = endDate.getFormattedFirstField();
				
				View endDateLastField = endDate.getFormattedLastField();
				
				
				if (vis == View.VISIBLE) {
					
					// Read again on each click, so a change to the system setting while the dialog
					// is open is followed.
					boolean is24H = DateFormat.is24HourFormat(getContext());

					if (startDateLastField != null) {
						startDateLastField.setNextFocusDownId(startTime.getHourEdit().getId());
						startDateLastField.setNextFocusRightId(startTime.getHourEdit().getId());
					}
					
					if (endDateFirstField != null) {
						if (is24H) {
							endDateFirstField.setNextFocusUpId(startTime.getMinuteEdit().getId());
							endDateFirstField.setNextFocusLeftId(startTime.getMinuteEdit().getId());
						} else {
							endDateFirstField.setNextFocusUpId(startTime.getAmPmButton().getId());
							endDateFirstField.setNextFocusLeftId(startTime.getAmPmButton().getId());
						}					
					}
					
					if (endDateLastField != null) {
						endDateLastField.setNextFocusDownId(endTime.getHourEdit().getId());
						endDateLastField.setNextFocusRightId(endTime.getHourEdit().getId());
					}
					
					if (is24H) {
						view.findViewById(R.id.calendar_location_edit).setNextFocusUpId(endTime.getMinuteEdit().getId());
						view.findViewById(R.id.calendar_location_edit).setNextFocusLeftId(endTime.getMinuteEdit().getId());
					} else {
						view.findViewById(R.id.calendar_location_edit).setNextFocusUpId(endTime.getAmPmButton().getId());
						view.findViewById(R.id.calendar_location_edit).setNextFocusLeftId(endTime.getAmPmButton().getId());
					}
				} else {
					
					if (startDateLastField != null && endDateFirstField != null) {
						startDateLastField.setNextFocusDownId(endDateFirstField.getId());
						startDateLastField.setNextFocusRightId(endDateFirstField.getId());
						
						endDateFirstField.setNextFocusUpId(startDateLastField.getId());
						endDateFirstField.setNextFocusLeftId(startDateLastField.getId());
					}
					
					if (endDateLastField != null) {
						endDateLastField.setNextFocusDownId(view.findViewById(R.id.calendar_location_edit).getId());
						endDateLastField.setNextFocusRightId(view.findViewById(R.id.calendar_location_edit).getId());
												
						view.findViewById(R.id.calendar_location_edit).setNextFocusUpId(endDateLastField.getId());
						view.findViewById(R.id.calendar_location_edit).setNextFocusLeftId(endDateLastField.getId());
					}
				}
			}
		});

		view.findViewById(R.id.calendar_new_event_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before validation, so it reads BUTTON_OK even when an end earlier than the
				// start keeps the dialog open.
				nButton = MACalendarEventEditDialog.BUTTON_OK;
				
				MACalendarEventObject newEntry = new MACalendarEventObject();
				
				newEntry.setSubject(((EditText)view.findViewById(R.id.calendar_subject_edit)).getText().toString());
				
				boolean isAllDay = ((CheckBox)view.findViewById(R.id.calendar_all_day_checkbox)).isChecked();
				newEntry.setAllDay(isAllDay);

				AccessibleDatePickerCF startDate1 = (AccessibleDatePickerCF)view.findViewById(R.id.calendar_date_from_datepicker);
				
				AccessibleDatePickerCF endDate1 = (AccessibleDatePickerCF)view.findViewById(R.id.calendar_date_to_datepicker);
				
				// A timed event takes each date from its date picker's calendar and overwrites the
				// hour and minute with the time picker's values, in that calendar's own zone.
				if (!isAllDay) {
										
					AccessibleTimePickerCF startTime1 = (AccessibleTimePickerCF)view.findViewById(R.id.calendar_time_from_timepicker);
					AccessibleTimePickerCF endTime1 = (AccessibleTimePickerCF)view.findViewById(R.id.calendar_time_to_timerpicker);
					
					Calendar cal = Calendar.getInstance();
					// Seconds and milliseconds are zeroed so stored times fall on whole minutes.
					cal = startDate1.getCurrentDate();
					
					cal.set(Calendar.HOUR_OF_DAY, startTime1.getCurrentHour());
					cal.set(Calendar.MINUTE, startTime1.getCurrentMinute());
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					
					newEntry.setStartDateTime(cal.getTimeInMillis());

					cal = endDate1.getCurrentDate();
					
					cal.set(Calendar.HOUR_OF_DAY, endTime1.getCurrentHour());
					cal.set(Calendar.MINUTE, endTime1.getCurrentMinute());
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					newEntry.setEndDateTime(cal.getTimeInMillis());
				} else {					
					// All-day events are stored at midnight in UTC. The end is moved one day past
					// the chosen end date, so a single day from the 5th to the 5th is stored as
					// the 5th 00:00 to the 6th 00:00.
					// The picked day is taken from the picker's local fields into a UTC calendar.
					Calendar day = startDate1.getCurrentDate();
					// clear() resets every field, milliseconds included, before the date is set,
					// so the start is exactly UTC midnight of the picked day.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.clear();
					cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
					
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					
					newEntry.setStartDateTime(cal.getTimeInMillis());

					day = endDate1.getCurrentDate();
					// The same UTC calendar is reused, and its time fields are still zero from the
					// start. add(DATE, 1) rolls over month and year ends, so an end on 31 December
					// is stored as 1 January 00:00.
					cal.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
					
					cal.add(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);

					newEntry.setEndDateTime(cal.getTimeInMillis());
				}
				
				// Equal start and end pass. An earlier end shows a message box and returns,
				// leaving the dialog open and nothing saved. For all-day events the added day
				// means an end date equal to the start date always passes.
				if (newEntry.getEndDateTime() < newEntry.getStartDateTime()) {					
					parentActivity.getAccessibleActivityUtil().messageBox(0, "", getString(R.string.calendar_end_date_later_than_start), getString(android.R.string.ok), null, null, null, true);

					
					return;
				}
				
				newEntry.setLocation(((EditText)view.findViewById(R.id.calendar_location_edit)).getText().toString());
				
				newEntry.setDescription(((EditText)view.findViewById(R.id.calendar_description_edit)).getText().toString());
				
				newEntry.setInvitations(mCalendarInvitetoEdit.getText().toString());
				
				// A recurring event keeps its rule, so it is written with DURATION and RRULE.
				newEntry.setRecurrence(previousRecurrence);
				
				AccessibleSpinnerMultiple calendarSpinner = (AccessibleSpinnerMultiple)view.findViewById(R.id.calendar_calendar_spinner);
								
				// The spinner position counts writable calendars only; the loop below turns it
				// into an index in calendars.
				int calendarId = calendarSpinner.getPositionSingleSelected();
				
				int cnt=0, i=0;
				
				// Map the spinner position (writable calendars only) to the index in the full list
				for (i=0; i<calendars.size(); i++) {					
					
					if (Integer.parseInt(calendars.get(i).getAccessLevel()) >= 600) {
						if (cnt == calendarId) {
							calendarId = i;
							break;
						}
						
						cnt++;
					}					
				}
				
				newEntry.setCalendar(calendars.get(calendarId));
				
				boolean isOnlyForThis = true;
				
				// A null or empty previous rule leaves isOnlyForThis true; any stored rule sets it
				// to false before it is passed to the update.
				if (previousRecurrence != null && previousRecurrence.compareTo("") != 0) {
					isOnlyForThis = false;
				}
				
				// An edited entry is updated against the original grid entry; a new one is added.
				if (mEntry != null) {
					if (!isOnlyForThis ) {
						calendarManager.UpdateCalendarEntry(newEntry,mEntry, isOnlyForThis,false);
					} else {
						calendarManager.UpdateCalendarEntry(newEntry, mEntry, isOnlyForThis,false);
					}
				}
				else {
					calendarManager.AddCalendarEntry(newEntry);
				}
				
				// The activity is notified before dismiss closes the dialog.
				mActivity.eventEditDialogDismiss() ;
				dismiss();
			}
		});

		Button CancelButton = (Button)view.findViewById(R.id.calendar_new_event_cancel_button);
		CancelButton.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View v)
				{
					// Cancel records its button and tells the activity through the same call that
					// onCancel uses.
					nButton = MACalendarEventEditDialog.BUTTON_CANCEL;					
					mActivity.eventDialogCancel();
					dismiss();
				}
		});
		
		// Runs after all pickers and listeners are set up, because for all-day entries loadEntry
		// rewires the same focus links.
		if (mEntry != null) 
		{
			/*filling fields by fetching from the source Grid Entry*/
			loadEntry(view);
		
		}	
		
		return view;
	}

	/**
	 * Runs when the dialog is cancelled without a button, such as by the back key, so the activity
	 * is told just as it is for Cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mActivity.eventDialogCancel();
		super.onCancel(dialog);
	}
	
	/**
	 * Copies the edited entry into the form. The start and end timestamps go through a
	 * default-zone Calendar into the pickers, followed by the texts, the all-day state, the
	 * calendar and the invitations. For all-day entries it hides the time pickers and sets the
	 * same focus chain as the all-day click handler. It expects calendars to have been filled by
	 * onCreateView.
	 */
	private void loadEntry(View view)
	{
		AccessibleDatePickerCF startDate = (AccessibleDatePickerCF)view.findViewById(R.id.calendar_date_from_datepicker);
		AccessibleTimePickerCF startTime = (AccessibleTimePickerCF)view.findViewById(R.id.calendar_time_from_timepicker);
		AccessibleDatePickerCF endDate = (AccessibleDatePickerCF)view.findViewById(R.id.calendar_date_to_datepicker);
		AccessibleTimePickerCF endTime = (AccessibleTimePickerCF)view.findViewById(R.id.calendar_time_to_timerpicker);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(mEntry.getStartDate());

		startDate.setCurrentDate(cal);		
		startTime.setCurrentHourAndMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		
		cal = Calendar.getInstance();
		
		cal.setTimeInMillis(mEntry.getEndDate());
		
		endDate.setCurrentDate(cal);
		endTime.setCurrentHourAndMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		
		((EditText)view.findViewById(R.id.calendar_subject_edit)).setText(mEntry.getTitle());

		((CheckBox)view.findViewById(R.id.calendar_all_day_checkbox)).setChecked(mEntry.isAllDay());
		
		if (mEntry.isAllDay() == true) {
			startTime.setVisibility(View.GONE);
			endTime.setVisibility(View.GONE);
			
			View startDateLastField = startDate.getFormattedLastField();
			View endDateFirstField = endDate.getFormattedFirstField();
			View endDateLastField = endDate.getFormattedLastField();
			
			if (startDateLastField != null && endDateFirstField != null) {
				startDateLastField.setNextFocusDownId(endDateFirstField.getId());
				startDateLastField.setNextFocusRightId(endDateFirstField.getId());
				
				endDateFirstField.setNextFocusUpId(startDateLastField.getId());
				endDateFirstField.setNextFocusLeftId(startDateLastField.getId());
			}
			
			if (endDateLastField != null) {
				endDateLastField.setNextFocusDownId(((EditText)view.findViewById(R.id.calendar_location_edit)).getId());
				endDateLastField.setNextFocusRightId(((EditText)view.findViewById(R.id.calendar_location_edit)).getId());
										
				((EditText)view.findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endDateLastField.getId());
				((EditText)view.findViewById(R.id.calendar_location_edit)).setNextFocusLeftId(endDateLastField.getId());
			}
		}		
		
		((EditText)view.findViewById(R.id.calendar_location_edit)).setText(mEntry.getLocation());
		
		((EditText)view.findViewById(R.id.calendar_description_edit)).setText(mEntry.getDescription());
		
		AccessibleSpinnerMultiple spinnerCalendars = (AccessibleSpinnerMultiple)view.findViewById(R.id.calendar_calendar_spinner);
		
		// The spinner lists only the writable calendars, so the position counts those alone.
		for (int i=0, writable=0; i<calendars.size(); i++) {
			
			MACalendarObject item = calendars.get(i);
			
			if (Integer.parseInt(item.getId()) == mEntry.getCalendarId()) {
				spinnerCalendars.setPrompt(item.getName());
				spinnerCalendars.setPositionSingleSelected(writable);
			}			
			if (Integer.parseInt(item.getAccessLevel()) >= 600) writable++;
		}
		
		// The calendar cannot be changed while editing, but the OK handler still reads the
		// selected position.
		spinnerCalendars.setEnabled(false);
		
		mCalendarInvitetoEdit.setText(mEntry.getInvitations());
		
		// Kept so the OK handler passes the rule on and chooses the update mode from it.
		previousRecurrence = mEntry.getRecurrence();
		 		
	}
	
	/**
	 * Adds an address with ";" as the separator, so "a@x" followed by "b@y" gives "a@x;b@y".
	 */
	public void appendInviteTo(String aEmail)
	{
		String currentAdd = mCalendarInvitetoEdit.getText().toString() ;
		
		// An empty field gets the address alone, with no leading separator.
		if (currentAdd.length() > 0)
			currentAdd += ";";
		
		mCalendarInvitetoEdit.setText(currentAdd + aEmail);
	}
	
	
	/**
	 * Lets the host set the recorded button from outside; getButton returns whatever was set last.
	 */
	public void setButton(int aButton)
	{
		nButton = aButton ;
	}
	
	public int getButton()
	{
		return nButton;
	}
}
