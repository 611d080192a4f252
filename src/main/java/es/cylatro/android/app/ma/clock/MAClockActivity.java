/*
 * Screen that shows the current time and the stored alarms, and lets the user add, edit and delete
 * alarms through an accessible list and quick menu. The base class calls the Activity hooks.
 * ActivityBuildUI creates the MAAlarmManager and a list shared with the adapter, loads the list
 * and starts a clock that redraws every five seconds. The clock runs until ActivityDestroy removes
 * its callback and closes the database. Edits go through AlarmEditDialog, and closing the dialog
 * reloads the list; deletions update the database, reschedule system alarms and reload. The quick
 * menu records which row it was opened for, so the chosen command acts on that row.
 */
package es.cylatro.android.app.ma.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("deprecation")
public class MAClockActivity extends AccessibleListActivity {
	private static final String DIALOG_EDIT_ALARM	= "fragment_edit_alarm";
	private AccessibleListView listView	= null;
	private AlarmListAdapter m_adapter;
	private MAAlarmManager alarmManager	= null;
	/**
	 * This is the same list object the adapter wraps, and readAlarmList refills it in place.
	 * Reassigning it would detach it from the adapter.
	 */
	private ArrayList<MAAlarmEntry> m_alarms;
	private AlarmEditDialog alarmEditDlg	= null;
	/**
	 * Entry handed to the next edit dialog. isNewAlarm is true for an entry made by newAlarm and
	 * false for one reloaded from the database.
	 */
	private MAAlarmEntry editedAlarm	= null;
	private boolean isNewAlarm	= false;
	
	private static final int COMMAND_DELETE_ALARM		= 1;
	private static final int COMMAND_DELETE_ALL_ALARMS	= 2;
	
	/**
	 * List position the open quick menu applies to. It is INVALID_POSITION when there is none, and
	 * it is reset after each command.
	 */
	private int mPositionQMAction = ListView.INVALID_POSITION;
	
	/**
	 * Each run redraws the time, and refreshTime then posts this runnable again, which forms the
	 * five-second loop.
	 */
	private final Runnable clockRefresher = new Runnable() {
		@Override
		public void run() {
			refreshTime();
		}
	};
	
	@Override
	protected void ActivityPreInitialize() {
		setInitializationIcon( R.drawable.clock_icon );
	}
	
	@Override
	public void ActivityDestroy() {
		// Stops the self-reposting clock loop and releases the helper's database.
		getWindow().getDecorView().removeCallbacks(clockRefresher);
		if (alarmManager!=null)
			alarmManager.close();
	}

	private void refreshAlarmsList() {
		// Reading and notifying together keeps the adapter from showing a list whose contents
		// changed without notice.
		alarmManager.readAlarmList(m_alarms);
		m_adapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void ActivityBuildUI() {
		setAccessibleContentView( R.layout.clock );
		
		// create the alarm manager
		alarmManager	= new MAAlarmManager( this );
		// The manager and adapter must exist before refreshAlarmsList below, which uses both.
		m_alarms        = new ArrayList<MAAlarmEntry>();
		m_adapter       = new AlarmListAdapter(this, R.layout.clock_conversationlistentry, m_alarms);
		setListAdapter(m_adapter);
		
		Button newAlarmButton	= (Button)findViewById( R.id.clock_newalarm_button );
		newAlarmButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					newAlarm();
				}
			}
		);
		
		
		refreshAlarmsList();
		
		refreshTime();
		
		listView	= (AccessibleListView) getListView();
		newAlarmButton.requestFocus( 1234 );
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Opens the editor on the tapped entry; editAlarm reloads it from the database first.
		MAAlarmEntry alarmEntry	= m_adapter.getItem(position);
		editAlarm(alarmEntry);
	}

	private void refreshTime() {
		TextView clockTime	= (TextView)findViewById(R.id.clock_ClockTime);
		long millis	= System.currentTimeMillis();
		java.text.DateFormat dateFormat	= DateFormat.getTimeFormat(this);
		clockTime.setText( dateFormat.format(new Date(millis)) );
		
		// Reposting on every call keeps the display at most about five seconds behind. The
		// callback is posted on the decor view, so ActivityDestroy removes it there.
		getWindow().getDecorView().postDelayed(clockRefresher, 5000);
	}
	
	private void newAlarm() {
		// At MAX_ALARMS no editor opens; instead a notice is spoken through the speech client, if
		// one exists. This matches the limit of positions that updateSystemAlarms schedules.
		if (m_alarms.size() == MAAlarmManager.MAX_ALARMS) {
			SpeechClient sc	= getSpeechClient();
			if (sc!=null) {
				sc.stop(20);
				sc.speak(20, getString(R.string.clock_maxalarms_notification) );
			}
			return;
		}
		
		editedAlarm	= new MAAlarmEntry(this);
		isNewAlarm	= true;
		showEditDialog();
	}
	
	private void editAlarm( MAAlarmEntry alarm ) {
		// If the row was deleted in the meantime, refreshAlarmsList drops the old entry instead of
		// opening a dialog for it.
		if ( alarmManager.refreshAlarmEntry(alarm) == true ) {
			editedAlarm	= alarm;
			isNewAlarm	= false;
			showEditDialog();
		} else {
			refreshAlarmsList();
		}
	}
	
	private void deleteAllAlarms() {
		DialogInterface.OnClickListener deleteAlarms	= new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int i) {
				try {
					// delete the alarms
					alarmManager.clearAlarmsDB();
					// With the table empty, this cancels every system alarm slot and schedules
					// none.
					alarmManager.updateSystemAlarms();
					refreshAlarmsList();
				} catch ( Exception e ) {
					
				}
			}
		};
		
		DialogInterface.OnClickListener cancelDeleteAlarms	= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do
				
			}
		};
		
		accessibleActivityUtil.messageBox(0, "", getString(R.string.clock_prompt_deleteallalarms),
				getString(android.R.string.yes), getString(android.R.string.no), deleteAlarms, cancelDeleteAlarms, true);
	}
	
	private void deleteAlarm( MAAlarmEntry alarmToDelete ) {
		if ( alarmToDelete == null )
			return;
		
		// Local class that keeps the chosen entry, so the yes button deletes that entry even
		// though the dialog answers later.
		class DeleteAlarmAction implements DialogInterface.OnClickListener {
			private MAAlarmEntry alarmEntry	= null;
			
			public DeleteAlarmAction( MAAlarmEntry alarm ) {
				alarmEntry	= alarm;
			}
			
			public void onClick(DialogInterface d, int i) {
				// delete the alarm
				alarmManager.deleteAlarmFromDB(alarmEntry);
				// Rescheduling is needed because request codes follow list positions, and deleting
				// a row shifts the alarms after it.
				alarmManager.updateSystemAlarms();
				refreshAlarmsList();
			}
		}

		DeleteAlarmAction deleteAction	= new DeleteAlarmAction( alarmToDelete );
		
		DialogInterface.OnClickListener cancelDeleteAlarm	= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do
				
			}
		};

		accessibleActivityUtil.messageBox(0, "", getString(R.string.clock_prompt_deletealarm),
				getString(android.R.string.yes), getString(android.R.string.no), deleteAction, cancelDeleteAlarm, true);
	}
	
	private void showEditDialog() {
		FragmentManager fm	= getSupportFragmentManager();
		// A new dialog is made each time and given the shared manager. Its dismiss listener
		// reloads the list, so the list reflects the database once the dialog closes.
		alarmEditDlg	= new AlarmEditDialog();
		alarmEditDlg.setAlarmManager(alarmManager);
		
		alarmEditDlg.setOnDismiss(
			new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					refreshAlarmsList();
				}
			}
		);
		
		alarmEditDlg.setAlarmEntry(editedAlarm, isNewAlarm);
		alarmEditDlg.show(fm, DIALOG_EDIT_ALARM);
	}
	
	@Override
	protected void ActivityQuickMenuOptionSelected(int command) {
		if ( command ==  COMMAND_DELETE_ALL_ALARMS ) {
			deleteAllAlarms();
		} else if ( command == COMMAND_DELETE_ALARM ) {
			// Uses the position saved when the menu opened, not the current selection, which may
			// have moved.
			MAAlarmEntry entry = (MAAlarmEntry) listView.getItemAtPosition(mPositionQMAction);
			deleteAlarm(entry);
		}
		
		mPositionQMAction = ListView.INVALID_POSITION;
	}

	@Override
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu) {
		// A long press takes priority over the list's selected row. Its marker is reset so the
		// next menu does not reuse it.
		if (mItemLongPressed != ListView.INVALID_POSITION) {
			mPositionQMAction = mItemLongPressed;
			mItemLongPressed = ListView.INVALID_POSITION;
		} else if (m_adapter.getCount() > 0 && listView.getSelectedItemPosition() != ListView.INVALID_POSITION) {
			mPositionQMAction = listView.getSelectedItemPosition();
		}
		
		if (mPositionQMAction != ListView.INVALID_POSITION) {
			menu.addOption(COMMAND_DELETE_ALARM, getString(R.string.clock_delete_alarm));
		}
		
		// Delete all is offered whenever there is at least one alarm, even when no row was chosen.
		if (m_adapter.getCount() > 0) {
			menu.addOption(COMMAND_DELETE_ALL_ALARMS, getString(R.string.clock_delete_allalarms));
		}
		
		return true;
	}
	
	
	/**
	 * Draws each entry with the clock_alarmlist layout. The layout passed to the constructor is
	 * not used by the getView below.
	 */
	private class AlarmListAdapter extends ArrayAdapter<MAAlarmEntry> {
		private ArrayList<MAAlarmEntry> items;
		
		public AlarmListAdapter(Context context, int textViewResourceId, ArrayList<MAAlarmEntry> list) {
			super(context, textViewResourceId, list);
			items   = list;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v      = convertView;
			
			if (v == null) {
				LayoutInflater vi    = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v   = vi.inflate(R.layout.clock_alarmlist, null);
			}
			
			MAAlarmEntry e = items.get(position);
			if (e != null) {
				String contentDescription	= "";

				int __reoccurence	= e.getRecurrenceFlags();
				boolean __enabled	= e.isActive();

				TextView t1 = (TextView) v.findViewById(R.id.clock_toptext);
				TextView t2 = (TextView) v.findViewById(R.id.clock_bottomtext);

				if (t1!=null) {
					String titleStr = e.getName();
					t1.setText(titleStr);
					if ( titleStr != null && titleStr.length() > 0 )
						contentDescription	= contentDescription + titleStr;
				}
				
				if (t2!=null) {
					String body = e.getAlarmTimeText();
					// With no time text, the time line and the alarm icon are hidden. The other
					// branch makes both visible again, because a recycled row may have been
					// hidden.
					if (body == null || body.length() == 0) {
						t2.setVisibility(View.GONE);
						ImageView icon = (ImageView)v.findViewById(R.id.clock_alarmicon);
						if (icon!=null)
							icon.setVisibility(View.GONE);
					} else {
						t2.setText(e.getAlarmTimeText());
						
						if ( body != null && body.length() > 0 ) {
							// The separator literal is added only after a non-empty part, so a
							// nameless alarm's description starts directly with its time.
							contentDescription	=
								contentDescription +
									(
										(contentDescription.length() > 0 ? "¨, " : "") +
										body
									);
						}
						
						t2.setVisibility(View.VISIBLE);
						ImageView icon = (ImageView)v.findViewById(R.id.clock_alarmicon);
						if (icon!=null)
							icon.setVisibility(View.VISIBLE);
					}
				}

				// The description is set only when this check is true. Then, for a named,
				// recurring, active alarm, it reads name, time, recurrent indicator and active
				// indicator.
				boolean talkbackInstalled	= AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( getApplicationContext() );

				if ( talkbackInstalled == true ) {
					if (__reoccurence != 0)
						contentDescription	=
							contentDescription + 
								(
									(contentDescription.length() > 0 ? "¨, " : "") +
									getString(R.string.clock_alarm_recurrent_indicator)
								);

					contentDescription	=
						contentDescription + 
							(
								(contentDescription.length() > 0 ? "¨, " : "") +
								( __enabled ? getString(R.string.clock_alarm_active_indicator) : getString(R.string.clock_alarm_notactive_indicator) )
							);
					
					v.setContentDescription( contentDescription );
				}
			}
			return v;
		}
	}

}
