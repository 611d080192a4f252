/*
 * Shows the device calendar as an accessible grid, and lets the user create, view, edit and delete
 * events through dialogs and a quick menu. One of four layouts (agenda, day, week and month) fills
 * the shared gridEntries list, and updateGrid then refreshes the title, column count, selection
 * and spoken header. ActivityBuildUI creates the calendar manager and asks for calendar
 * permissions. ActivityUIReady then builds the grid and adapter before the first layout is chosen.
 * currentEntry carries the touched entry from a click or menu into the dialogs and their dismiss
 * callbacks, which clear it again.
 */
package es.cylatro.android.app.ma.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

import java.util.ArrayList;
import java.util.Calendar;

public class MACalendarActivity extends AccessibleStandardActivity implements AdapterView.OnItemClickListener, AccessibleSearchDateFragment.AccDateSearchableActivityInterface {
	
	/**
	 * Request code passed to requestPermissions by haveCalendarPermission;
	 * onRequestPermissionsResult handles only results carrying this code and hands any other code
	 * to the superclass.
	 */
	public static final int PERMISSIONS_REQUEST_INIT_CALENDAR = 100;
	
	/**
	 * View type codes that setCalendarLayout switches on; each code picks one lazily built layout.
	 */
	private static final int VIEWTYPE_AGENDA = 1; 
	private static final int VIEWTYPE_DAY = 2; 
	private static final int VIEWTYPE_WEEK = 3; 
	private static final int VIEWTYPE_MONTH = 4; 
	
	/**
	 * Quick menu option ids: ActivityQuickMenuShow adds them and ActivityQuickMenuOptionSelected
	 * dispatches on them.
	 */
	private static final int COMMAND_NEW_EVENT = 1; 
	private static final int COMMAND_DAY_VIEW = 2; 
	private static final int COMMAND_WEEK_VIEW = 3; 
	private static final int COMMAND_MONTH_VIEW = 4; 
	private static final int COMMAND_AGENDA_VIEW = 5; 
	private static final int COMMAND_TODAY = 6; 
	private static final int COMMAND_SELECT_CALENDARS = 7; 
	private static final int COMMAND_EDIT_EVENT = 8; 
	private static final int COMMAND_DELETE_EVENT = 9;
	private static final int COMMAND_GO_TO_DATE = 10;
	
	/**
	 * Ids understood by createDialog.
	 */
	private static final int DIALOG_EVENT_EDIT = 1;
	private static final int DIALOG_EVENT_VIEW = 2;

	/**
	 * Sentinel for "keep the layout's own date"; ActivityUIReady passes the literal 0, which
	 * equals it.
	 */
	public static final long NO_DATE = 0;
    public static final int NO_EVENT = -1;
	
	/**
	 * Only read once, by ActivityUIReady, to pick the first layout shown.
	 */
	private int nDefaultViewType = VIEWTYPE_AGENDA;
	
	private MACalendarManager calendarManager = null;
	
	private MACalendarEventEditDialog eventEditDialog = null;
	private MACalendarEventViewDialog eventViewDialog = null;
	
	private AccessibleGridView gridView = null;
	private GridAdapter gridAdapter = null;
	/**
	 * The single list that the adapter and every layout hold by reference, so it is cleared and
	 * refilled in place and never replaced.
	 */
	private ArrayList<MACalendarGridEntry> gridEntries = null;
	
	/**
	 * Entry the next dialog or menu command works on; null makes createDialog build a new event
	 * instead of editing one.
	 */
	private MACalendarGridEntry currentEntry = null;
	private MACalendarLayout currentCalendarLayout = null;
	
	private MACalendarLayoutAgenda agendaCalendarLayout = null;
	private MACalendarLayoutDay dayCalendarLayout = null;
	private MACalendarLayoutWeek weekCalendarLayout = null;
	private MACalendarLayoutMonth monthCalendarLayout = null;
	

	public MACalendarManager getCalendarManager() { return calendarManager; }
	public void setCalendarManager(MACalendarManager calendarManager) { this.calendarManager = calendarManager; }
	
	/**
	 * Makes the layout for viewType current, recomputes its date interval and rebuilds the grid;
	 * the layout must exist before updateGrid runs, because updateGrid reads it.
	 */
	private void setCalendarLayout(int viewType, int eventId, long currentdate) {
		
		switch (viewType) {
			case VIEWTYPE_AGENDA:
				// Each layout is built once and reused; all of them share the current date, and
				// the interval is rebuilt from it below on every switch.
				if (agendaCalendarLayout == null)
					agendaCalendarLayout = new MACalendarLayoutAgenda(this, calendarManager, gridEntries);
				// Only the agenda layout takes a date here, and the event id is passed only
				// together with a date; day, week and month keep whatever date they already hold.
				if (currentdate != NO_DATE) {
					agendaCalendarLayout.setCurrentDate(currentdate);
					if (eventId != NO_EVENT) agendaCalendarLayout.setEventId(eventId);
				}
				currentCalendarLayout = agendaCalendarLayout;
				break;
			case VIEWTYPE_DAY:
				if (dayCalendarLayout == null) dayCalendarLayout = new MACalendarLayoutDay(this, calendarManager, gridEntries);
				currentCalendarLayout = dayCalendarLayout;
				break;
			case VIEWTYPE_WEEK:
				if (weekCalendarLayout == null) weekCalendarLayout = new MACalendarLayoutWeek(this, calendarManager, gridEntries);
				currentCalendarLayout = weekCalendarLayout;
				break;
			case VIEWTYPE_MONTH:
				if (monthCalendarLayout == null) monthCalendarLayout = new MACalendarLayoutMonth(this, calendarManager, gridEntries);
				currentCalendarLayout = monthCalendarLayout;
				break;
		}
		// The interval must be recomputed before updateGrid, because buildGridEntries fills the
		// list for that interval.
		currentCalendarLayout.updateDateInterval();
		updateGrid();
	}
	
	/**
	 * Rebuilds the visible grid from currentCalendarLayout: refills the shared list, sets the
	 * title and column count, tells the adapter, selects the default entry and speaks the header.
	 */
	private void updateGrid() {
		gridEntries.clear();
		currentCalendarLayout.buildGridEntries();
		
		((TextView)findViewById(R.id.calendar_view_title)).setText(currentCalendarLayout.getViewTitle());
		gridView.setNumColumns(currentCalendarLayout.getColumns());
		// With system touch accessibility active the old selection is dropped first, so if no
		// entry below is marked default, nothing stays selected; otherwise the previous position
		// is kept.
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) gridView.setSelection(AdapterView.INVALID_POSITION);
		gridAdapter.notifyDataSetChanged();
		
		// Only the first entry marked default is selected; if none is marked, the selection set
		// above stands.
		for (int index=0; index<gridEntries.size(); index++) {
			if (gridEntries.get(index).isDefaultEntry()) {
				gridView.setSelection(index);
				break;
			}
		}
		
		// Speech with id 1 is stopped before the new header is announced with the same id, then
		// the grid speaks too.
		getSpeechClient().stop(1);
		getSpeechClient().speakAnnounce(1, currentCalendarLayout.getHeaderText());
		gridView.speak(1);
	}
	
	/**
	 * Returns true without asking below API 23. On API 23 and above, if either read or write is
	 * missing, it requests both together and returns false; the outcome then arrives in
	 * onRequestPermissionsResult under pId.
	 */
	private boolean haveCalendarPermission(int pId) {

		if (Build.VERSION.SDK_INT>=23) {
			if ((checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
				 || (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED))
			{
				requestPermissions(new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }, pId);
				return false;
			}
			else return true;
		}
		else
			return true;
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == PERMISSIONS_REQUEST_INIT_CALENDAR) {

			// Set when a denied permission gets no rationale from the system, which is the case
			// once the user has chosen not to be asked again; then only the settings page can
			// grant it. Otherwise the activity is recreated to check again, unless the result
			// arrays are empty.
			boolean showMsgbox = false;

			for (int index = 0; index < permissions.length; index++)
				if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale(permissions[index])) {
						showMsgbox = true;
						break;
					}
				}

			if (showMsgbox) {
				accessibleActivityUtil.messageBox(0, getString(R.string.calendar_activity_name_calendar), getString(R.string.access_permissions_denied_msgbox), getString(R.string.access_yes), null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package URI makes the settings screen open on this app's own detail
						// page, where the calendar permissions can be turned on.
						Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
						// The activity closes after sending the user to settings, so it never
						// stays open without the permissions.
						finish();
					}
				}, null, true);
			}
			else if (permissions.length>0)
				recreate();
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void ActivityBuildUI() {
		// The manager is created before the permission check, so it exists even when permission is
		// still pending; the calendar count is only checked once permission is held.
		setContentView(R.layout.calendar);

		calendarManager = new MACalendarManager(this);

		if (haveCalendarPermission(PERMISSIONS_REQUEST_INIT_CALENDAR))
			notifyIfNoCalendarAvailable();
	}

	/**
	 * With zero available calendars, a message is shown and its OK button closes the activity;
	 * with one or more calendars nothing happens.
	 */
	protected void notifyIfNoCalendarAvailable() {
		if (calendarManager.getAvailableCalendars().size()==0) {
			getAccessibleActivityUtil().messageBox(0, getString(R.string.calendar_activity_name_calendar), getString(R.string.calendar_no_entries), getString(android.R.string.ok), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null, true);
		}
	}

	/**
	 * Sets up the grid and adapter over a new shared list and wires up the click and long-press
	 * handlers. Only after that does it show the default layout, because the layouts are built
	 * with the list and updateGrid notifies the adapter.
	 */
	@Override
	protected boolean ActivityUIReady() {
		gridView = ((AccessibleGridView) findViewById(R.id.calendar_gridview));
		gridView.setGridNavigation(true);
		// Cell speech is off because updateGrid speaks the header and grid itself after every
		// rebuild.
		gridView.setSpeakCurrentCell(false);
		gridEntries = new ArrayList<MACalendarGridEntry>();
		gridAdapter = new GridAdapter(this, gridEntries);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
				
				// Remembers the long-pressed position so that ActivityQuickMenuShow uses this item
				// instead of the current selection.
				mItemLongPressed = position;
				
				getAccessibilityInputManager().showQuickMenu();
				
				return true;
			}
		});
		
		setCalendarLayout(nDefaultViewType, NO_EVENT, 0);
		
		gridView.requestFocus();

		findViewById(R.id.calendar_next_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each button shifts the current layout's date interval one step and rebuilds the
				// grid.
				currentCalendarLayout.moveNext();
				updateGrid();
			}
		});
		findViewById(R.id.calendar_previous_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentCalendarLayout.movePrevious();
				updateGrid();
			}
		});
		
		return false; 
	}


	/**
	 * Fills the quick menu and sets currentEntry to the chosen item. Edit and delete are added
	 * only for events on a calendar where the user has at least editor access; the other commands
	 * are always present.
	 */
	@Override
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu) {

		menu.addOption(COMMAND_NEW_EVENT, getString(R.string.calendar_new_event));
		
		// A pending long-press position wins over the selection and is reset to -1 at once. For
		// example, a long press on item 3 gives 3 here, while a menu opened later without a long
		// press falls back to the selected position.
		int position = (mItemLongPressed!=-1 ? mItemLongPressed : gridView.getSelectedItemPosition());
		mItemLongPressed = -1;
		
		// The selected position may be -1 when nothing is selected, and then no entry-specific
		// options are offered.
		if (position>=0 && position<gridEntries.size()) {
			this.currentEntry = gridEntries.get(position);
			// Only events (type 2) the user may edit get the edit and delete options
			if (this.currentEntry!=null && this.currentEntry.getEntryType()==MACalendarGridEntry.ENTRYTYPE_EVENT && this.currentEntry.getAccessLevel()>=CalendarContract.CalendarEntity.CAL_ACCESS_EDITOR) {
				menu.addOption(COMMAND_EDIT_EVENT, getString(R.string.calendar_edit_event));
				menu.addOption(COMMAND_DELETE_EVENT, getString(R.string.calendar_delete_event));
			}
		}

		menu.addOption(COMMAND_TODAY, getString(R.string.calendar_today));
		menu.addOption(COMMAND_DAY_VIEW, getString(R.string.calendar_day_view));
		menu.addOption(COMMAND_WEEK_VIEW, getString(R.string.calendar_week_view));
		menu.addOption(COMMAND_MONTH_VIEW, getString(R.string.calendar_month_view));
		menu.addOption(COMMAND_AGENDA_VIEW, getString(R.string.calendar_agenda_view));
		menu.addOption(COMMAND_GO_TO_DATE, getString(R.string.calendar_go_to_date));
		
		return true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
	   super.onResume();
	}
	
	/**
	 * Runs the chosen command; currentEntry is cleared at the end for every option except edit,
	 * which returns early so the edit dialog still sees it.
	 */
	@Override
	public void ActivityQuickMenuOptionSelected(int optionID) {
				
		switch (optionID) {
			case COMMAND_NEW_EVENT:
				// A null entry makes createDialog open the editor for a new event.
				this.currentEntry = null;
				createDialog(DIALOG_EVENT_EDIT);
				break;
			case COMMAND_DAY_VIEW:
				this.setCalendarLayout(VIEWTYPE_DAY, NO_EVENT, NO_DATE);
				break;
			case COMMAND_WEEK_VIEW:
				this.setCalendarLayout(VIEWTYPE_WEEK, NO_EVENT, NO_DATE);
				break;
			case COMMAND_MONTH_VIEW:
				this.setCalendarLayout(VIEWTYPE_MONTH, NO_EVENT, NO_DATE);
				break;
			case COMMAND_AGENDA_VIEW:
				this.setCalendarLayout(VIEWTYPE_AGENDA, NO_EVENT, NO_DATE);
				break;
			case COMMAND_TODAY:
				this.moveToToday();
				break;
			case COMMAND_GO_TO_DATE:
				// The picker starts at the layout's current date, and the chosen date comes back
				// through onAccDateSearchPerformed.
				this.launchAccSearchDateFragment(getString(R.string.calendar_go_to_date), this.currentCalendarLayout.getCurrentDate());
				break;
			case COMMAND_EDIT_EVENT:
				createDialog(DIALOG_EVENT_EDIT);
				return;	// KEEP this.currentEntry
			case COMMAND_DELETE_EVENT:
				// Deletes by event id only when the entry is an event, and rebuilds the grid in
				// either case.
				if (currentEntry.getEntryType()==MACalendarGridEntry.ENTRYTYPE_EVENT) this.getCalendarManager().DeleteCalendarEntry(currentEntry.getEventId());
				updateGrid();
				break;
		}

		this.currentEntry = null;
	}
	
	/**
	 * Builds a new dialog fragment on every call and shows it through the support fragment
	 * manager.
	 */
	private void createDialog(int id) {
		FragmentManager fm = getSupportFragmentManager();
		
	    switch(id) {
			case DIALOG_EVENT_EDIT:
		        Calendar cal = Calendar.getInstance();
		        
		        // For a new event the start time is now, moved later to the agenda date or to the
		        // selected cell's start when that is later, and never earlier than now.
		        boolean createnew = (this.currentEntry==null);
		        
		        if (createnew) {
		        	if (this.currentCalendarLayout instanceof MACalendarLayoutAgenda) {
		        		long ms = this.currentCalendarLayout.getCurrentDate();
		        		if (cal.getTimeInMillis()<ms) {
		        			cal.setTimeInMillis(ms);
		        		}
		        	}
		        	else {
		        		if (this.gridView.getSelectedItemPosition()>=0) {
				        	long ms = this.gridEntries.get(this.gridView.getSelectedItemPosition()).getStartDate();
				        	if (cal.getTimeInMillis()<ms) {
				        		cal.setTimeInMillis(ms);
				        	}
		        		}
		        	}
		        
				    // Rounds up to the next full hour. For example, 10:20 becomes 11:00, while
				    // 10:00 stays as it is; seconds are left unchanged.
				    if (cal.get(Calendar.MINUTE)>0) {
				    	cal.add(Calendar.HOUR, 1);
				    	cal.set(Calendar.MINUTE, 0);
				    }
		        }
		        else {
			        // On any exception reading the entry, the error is logged and the start time
			        // stays at now.
			        try {
			        	cal.setTimeInMillis(this.currentEntry.getStartDate());
			        }
			        catch (Exception e) {
			        	Log.e("CALENDAR", "Cannot edit event index is wrong");
			        }
		        }

		        eventEditDialog = new MACalendarEventEditDialog();
		        eventEditDialog.setParams(this.currentEntry, cal.getTime(), this);
		        eventEditDialog.show(fm, "fragment_calendar_view");
				break;
			case DIALOG_EVENT_VIEW:
		        eventViewDialog = new MACalendarEventViewDialog();
		        eventViewDialog.setParams(this.currentEntry, this);
		        eventViewDialog.show(fm, "fragment_calendar_view");
				break;
		}
	}
	
	/**
	 * Drops the current entry and both dialog references, so the next command starts with no
	 * selected entry.
	 */
	protected void eventDialogCancel(){
		this.currentEntry = null;
		
		eventEditDialog = null;
		eventViewDialog = null;
	}
	
	/**
	 * Button 1 of the view dialog opens the editor on the same entry; button 2 ends the
	 * interaction. Any other value leaves both fields as they are, and the grid is rebuilt in
	 * every case.
	 */
	protected void eventViewDialogDismiss() {
		if (eventViewDialog!=null) {
			switch (eventViewDialog.getButton()) {
				case 1:
					eventViewDialog = null;
					// currentEntry is deliberately kept here, so that createDialog edits the
					// viewed event instead of starting a new one.
					this.createDialog(DIALOG_EVENT_EDIT);
					break;
				case 2:
					eventViewDialog = null;
					this.currentEntry = null;
					break;
			}
		}
		
		this.updateGrid();
	}
	
	protected void eventEditDialogDismiss() {
		// Only button 1 clears the dialog and entry references; the grid is rebuilt after every
		// dismissal, whatever button was used.
		if (this.eventEditDialog!=null && this.eventEditDialog.getButton()==1) {
			this.eventEditDialog = null;
			this.currentEntry = null;
		}
		this.updateGrid();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result for request code 1 carries an address in the email_address extra,
		// which is appended to the open editor's invitees. If no editor is open, the address is
		// dropped.
		if (requestCode==1 && resultCode==RESULT_OK) {
			String contactEmail = data.getStringExtra("email_address");
			if (eventEditDialog!=null) {
				eventEditDialog.appendInviteTo(contactEmail);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View v, int index, long id) {
		// Events open the view dialog; entries of type 3 or 4 switch to the agenda at the entry's
		// start date and event id, and any other type does nothing.
		this.currentEntry = this.gridEntries.get(index);
		
		if (this.currentEntry.getEntryType()==MACalendarGridEntry.ENTRYTYPE_EVENT) {
			createDialog(DIALOG_EVENT_VIEW);
		}
		else if (this.currentEntry.getEntryType()==3) {
			this.setCalendarLayout(VIEWTYPE_AGENDA, this.currentEntry.getEventId(), this.currentEntry.getStartDate());
		}
		else if (this.currentEntry.getEntryType()==4) {
			this.setCalendarLayout(VIEWTYPE_AGENDA, this.currentEntry.getEventId(), this.currentEntry.getStartDate());
		}
	}
	
	/**
	 * Adapter over the same list the layouts fill; each call to getView inflates a new cell and
	 * styles it by entry type.
	 */
	private class GridAdapter extends BaseAdapter {

		ArrayList<MACalendarGridEntry> items = null;
		private Context context = null;
		private LayoutInflater inflater = null;

		GridAdapter(Context c, ArrayList<MACalendarGridEntry> items) {
			this.context = c;
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return this.items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			MACalendarGridEntry entry = this.items.get(position);

			switch (entry.getEntryType()) {
				// Type 1 cells show centered text, with the cell and both text fields painted in
				// the entry's calendar color.
				case 1:
					v = inflater.inflate(R.layout.calendar_text_entry, null);
					((TextView) v.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
					
					v.setBackgroundColor(entry.getCalendarColor());
					((TextView) v.findViewById(R.id.calendar_text_entry_text1)).setBackgroundColor(entry.getCalendarColor());
					((TextView) v.findViewById(R.id.calendar_text_entry_text2)).setBackgroundColor(entry.getCalendarColor());
		
					((TextView) v.findViewById(R.id.calendar_text_entry_text1)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					((TextView) v.findViewById(R.id.calendar_text_entry_text2)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					break;
				case MACalendarGridEntry.ENTRYTYPE_EVENT:
					v = inflater.inflate(R.layout.calendar_text_entry, null);
					((TextView) v.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
					
					// The second line is the date and time formatted by the current layout; it
					// stays empty if no layout is set yet, and the spoken description joins both
					// lines.
					String str = "";
					if (currentCalendarLayout!=null)
						str = currentCalendarLayout.getFormattedDateAndTimeForEvent(entry.getStartDate(), entry.getEndDate(), entry.isAllDay());
						
					((TextView) v.findViewById(R.id.calendar_text_entry_text2)).setText(str);
					
					v.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor());
					
					v.setContentDescription(entry.getVisibleText() + " " + str);
					break;
				// Types 3 and 4 are styled alike and read out their speak text instead of the
				// visible text.
				case 3:
					v = inflater.inflate(R.layout.calendar_text_entry, null);
					((TextView) v.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
					v.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor());
					v.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor(entry.getCalendarColor());
					v.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor(entry.getCalendarColor());
					v.setContentDescription(entry.getSpeakText());
					break;
				case 4:
					v = inflater.inflate(R.layout.calendar_text_entry, null);
					((TextView) v.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
					v.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor());
					v.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor(entry.getCalendarColor());
					v.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor(entry.getCalendarColor());
					v.setContentDescription(entry.getSpeakText());
					break;
				default:
					// Unknown types produce an empty cell, so getView never returns null.
					v = inflater.inflate(R.layout.calendar_text_entry, null);
			}

			return v;
		}
	} 
	
	/**
	 * Resets the current layout to today and rebuilds the grid.
	 */
	public void moveToToday() {
		this.currentCalendarLayout.setTodayDate();
		this.updateGrid();
	}
	
	@Override
	public AccessibleSearchDateFragment launchAccSearchDateFragment(String title, long startDate) {
		AccessibleSearchDateFragment fragment = AccessibleSearchDateFragment.newInstance(title, startDate);
		// Shown through the framework fragment manager, while the event dialogs use the support
		// manager.
		fragment.show(getFragmentManager(), "fragment_calendar_search");
		return fragment;
	}
	
	/**
	 * The current view moves to the date picked in the search fragment.
	 */
	@Override
	public void onAccDateSearchPerformed(long date) {
		this.currentCalendarLayout.setCurrentDate(date);
		this.updateGrid();
	}
	
}
