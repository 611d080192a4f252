/*
 * Stores alarm entries in a local SQLite table and mirrors the active ones into the system
 * AlarmManager. Each record method opens the helper's database and maps MAAlarmEntry fields to
 * columns, storing ACTIVE as 1 or 0. Rows are keyed by the autoincrement ID, which addAlarmToDB
 * writes back into the entry. updateSystemAlarms rereads the whole list, cancels every broadcast
 * slot and then reschedules, using each entry's list position as its PendingIntent request code.
 * After rows change it has to be called again for the system alarms to match the table.
 */
package es.cylatro.android.app.ma.clock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class MAAlarmManager extends SQLiteOpenHelper {
	/**
	 * Raising this version triggers onUpgrade, which drops and recreates the table, so all stored
	 * alarms are lost on upgrade.
	 */
	private static final int DATABASE_VERSION	= 4;
	
	private static final String ALARMS_TABLE_NAME = "MAAlarms";
	/**
	 * Only ID has a declared type. The other columns keep whatever storage class ContentValues
	 * gives them, and HOUR, MINUTE, RECURRENCE and ACTIVE are always written as integers.
	 */
	private static final String ALARMS_TABLE_CREATE  =
			"CREATE TABLE " + ALARMS_TABLE_NAME + " (DESCRIPTION, HOUR, MINUTE, RECURRENCE, RINGTONE, ACTIVE, ID INTEGER PRIMARY KEY AUTOINCREMENT);";
	
	/**
	 * Upper bound on scheduled alarms and on the request codes 0 to 9 that updateSystemAlarms
	 * cancels and reuses. The activity also refuses new alarms once the list reaches this size.
	 */
	public static final int  MAX_ALARMS = 10;
	/**
	 * Used to build MAAlarmEntry objects and to reach system services; updateSystemAlarms uses its
	 * application context for the PendingIntents.
	 */
	private Context context	= null;
	
	MAAlarmManager( Context ctx ) {
		super( ctx, "MAAlarmsDB", null, DATABASE_VERSION);
		context = ctx;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v( "EDIT", ">>>>>>>>>>>>>>>>>>> CREATING DB!" );
		db.execSQL(ALARMS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discards the old table and its rows rather than migrating them, whatever the old and new
		// versions are.
		db.execSQL("DROP TABLE IF EXISTS " + ALARMS_TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Removes every row but leaves system alarms alone; callers follow it with updateSystemAlarms.
	 */
	public void clearAlarmsDB() {
		SQLiteDatabase db	= getWritableDatabase();
		db.delete( ALARMS_TABLE_NAME, null, null );
	}
	
	public boolean deleteAlarmFromDB( MAAlarmEntry alarmToDelete ) {
		if ( alarmToDelete == null )
			return false;

		SQLiteDatabase db	= getWritableDatabase();
		// delete returns the number of rows removed, so an unsaved or already deleted ID gives 0
		// and the method returns false.
		int ret	= db.delete( ALARMS_TABLE_NAME, "ID=" + alarmToDelete.getId(), null );
		Log.v( "EDIT", "deleteAlarmFromDB: " + ret + " " + alarmToDelete.getId() );
		
		return ret > 0 ? true : false;
	}

	/**
	 * Overwrites every stored column of the row whose ID matches the entry. It returns false for
	 * null, or when no row has that ID.
	 */
	public boolean updateAlarmFromDB( MAAlarmEntry alarmToUpdate ) {
		if (alarmToUpdate == null)
			return false;

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		cv.put("DESCRIPTION", alarmToUpdate.getName());
		cv.put("HOUR", new Integer(alarmToUpdate.getHour()));
		cv.put("MINUTE", new Integer(alarmToUpdate.getMinute()));
		cv.put("RECURRENCE", new Integer(alarmToUpdate.getRecurrenceFlags()));
		cv.put("RINGTONE", alarmToUpdate.getRingtone());
		int active = 0;
		
		if ( alarmToUpdate.isActive() )
			active = 1;
			
		// ACTIVE is stored as 1 or 0, and the readers treat any nonzero value as active.
		cv.put( "ACTIVE", new Integer(active) );
		int ret = db.update( ALARMS_TABLE_NAME, cv, "ID=" + alarmToUpdate.getId(), null);
		
		return ret>0 ? true : false;
	}

	public boolean addAlarmToDB( MAAlarmEntry alarmToAdd ) {
		if ( alarmToAdd == null )
			return false;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		cv.put("DESCRIPTION", alarmToAdd.getName());
		cv.put("HOUR", new Integer(alarmToAdd.getHour()));
		cv.put("MINUTE", new Integer(alarmToAdd.getMinute()));
		cv.put("RECURRENCE", new Integer(alarmToAdd.getRecurrenceFlags()));
		cv.put("RINGTONE", alarmToAdd.getRingtone());
		int active = 0;
		
		if ( alarmToAdd.isActive() )
			active = 1;
			
		cv.put( "ACTIVE", new Integer(active) );
		// insert returns the new row ID, or -1 on failure; on failure the entry's ID is left as it
		// was.
		long ret = db.insert(ALARMS_TABLE_NAME, null, cv);
		
		if (ret == -1)
			return false;
		Log.v( "EDIT", "insert: " + ret );

		// The entry now carries its row ID, which the update, delete and refresh methods put in
		// their ID= clauses.
		alarmToAdd.setId(ret);
		
		return ret != -1 ? true:false;
	}

	/**
	 * Reloads every field of the given entry in place from its row. It returns false and leaves
	 * the entry untouched when the entry is null or its row no longer exists.
	 */
	public boolean refreshAlarmEntry( MAAlarmEntry alarmToBeRefreshed ) {
		boolean ret = false;
		if ( alarmToBeRefreshed != null ) {
			SQLiteDatabase db	= getReadableDatabase();
			Cursor cursor	=
				db.query(true, ALARMS_TABLE_NAME, null, "ID="+alarmToBeRefreshed.getId(), null, null, null, null, null);
			if (cursor != null) {
				if ( cursor.moveToFirst() ) {
					alarmToBeRefreshed.setName( cursor.getString( cursor.getColumnIndexOrThrow("DESCRIPTION") ) );
					alarmToBeRefreshed.setHour( cursor.getInt( cursor.getColumnIndexOrThrow("HOUR") ) );
					alarmToBeRefreshed.setMinute( cursor.getInt( cursor.getColumnIndexOrThrow("MINUTE") ) );
					alarmToBeRefreshed.setRecurrenceFlags( cursor.getInt( cursor.getColumnIndexOrThrow("RECURRENCE") ) );
					alarmToBeRefreshed.setRingtone( cursor.getString( cursor.getColumnIndexOrThrow("RINGTONE") ) );

					int iActive	= cursor.getInt( cursor.getColumnIndexOrThrow( "ACTIVE" ) );
					boolean active	= iActive != 0 ? true : false;

					alarmToBeRefreshed.setActive( active );

					long id	= cursor.getLong( cursor.getColumnIndexOrThrow( "ID" ) );
					alarmToBeRefreshed.setId(id);
					ret = true;
				}

				cursor.close();
			}
		}
		
		return ret;
	}

	/**
	 * Builds a new entry from the row with the given ID, or returns null if there is no such row.
	 */
	public MAAlarmEntry readAlarmEntry( long id ) {
		MAAlarmEntry ret	= null;
		
		SQLiteDatabase db	= getReadableDatabase();
		Cursor cursor	= db.query(true, ALARMS_TABLE_NAME, null, "ID=" + id, null, null, null, null, null);
		if (cursor != null) {
			if ( cursor.moveToFirst() ) {
				ret	= new MAAlarmEntry( context );
				ret.setName( cursor.getString( cursor.getColumnIndexOrThrow("DESCRIPTION") ) );
				ret.setHour( cursor.getInt( cursor.getColumnIndexOrThrow("HOUR") ) );
				ret.setMinute( cursor.getInt( cursor.getColumnIndexOrThrow("MINUTE") ) );
				ret.setRecurrenceFlags( cursor.getInt( cursor.getColumnIndexOrThrow("RECURRENCE") ) );
				ret.setRingtone( cursor.getString( cursor.getColumnIndexOrThrow("RINGTONE") ) );

				int active	= cursor.getInt( cursor.getColumnIndexOrThrow( "ACTIVE" ) );
				ret.setActive( active == 0 ? false : true );
				
				long readId	= cursor.getLong( cursor.getColumnIndexOrThrow( "ID" ) );
				ret.setId(readId);
			}

			cursor.close();
		}
		
		return ret;
	}

	/**
	 * Refills the caller's list in place, so an adapter holding the same list sees the new rows
	 * after notifyDataSetChanged.
	 */
	public void readAlarmList( ArrayList<MAAlarmEntry> alarmsList ) {
		alarmsList.clear();
		
		MAAlarmEntry alarmEntry	= null;
		SQLiteDatabase db	= getReadableDatabase();
		Cursor cursor	=
			db.query(true, ALARMS_TABLE_NAME, null, null, null, null, null, "HOUR", null);
		if (cursor != null) {
			if ( cursor.moveToFirst() ) {
				do {
					alarmEntry	= new MAAlarmEntry( context );
					alarmEntry.setName( cursor.getString( cursor.getColumnIndexOrThrow("DESCRIPTION") ) );
					alarmEntry.setHour( cursor.getInt( cursor.getColumnIndexOrThrow("HOUR") ) );
					alarmEntry.setMinute( cursor.getInt( cursor.getColumnIndexOrThrow("MINUTE") ) );
					alarmEntry.setRecurrenceFlags( cursor.getInt( cursor.getColumnIndexOrThrow("RECURRENCE") ) );
					alarmEntry.setRingtone( cursor.getString( cursor.getColumnIndexOrThrow("RINGTONE") ) );

					int active	= cursor.getInt( cursor.getColumnIndexOrThrow( "ACTIVE" ) );
					alarmEntry.setActive( active == 0 ? false : true );
					
					long id	= cursor.getLong( cursor.getColumnIndexOrThrow( "ID" ) );
					alarmEntry.setId(id);

					alarmsList.add( 0, alarmEntry );
				} while( cursor.moveToNext() );
			}

			cursor.close();
		}
	}
	
	
	@SuppressLint("InlinedApi")
	public boolean updateSystemAlarms() {
		Log.v( "EDIT", "updateSystemAlarms" );
		ArrayList<MAAlarmEntry> alarmsList	= new ArrayList<MAAlarmEntry>();
		readAlarmList( alarmsList );
		
		AlarmManager am	= (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		if (am==null)
			return false;
		
		Context ctx	= context.getApplicationContext();
		Intent intent;
		// Cancels all ten request codes first, including slots whose alarm was deleted or
		// deactivated. Cancel matches on request code, action and component but not extras, so
		// these bare intents match the scheduled ones.
		for (int i=0; i<MAX_ALARMS; i++) {
			intent	= new Intent(ctx, AlarmReceiver.class);
			intent.setAction("MA_ALARM_FIRED");
			PendingIntent sender	= PendingIntent.getBroadcast(ctx, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender);
		}
		
		
		// Only the first MAX_ALARMS list positions are scheduled. Inactive entries are skipped but
		// keep their position, so request code i always equals list index i.
		int numAlarms	= Math.min( alarmsList.size(), MAX_ALARMS );
		for (int i=0; i<numAlarms; i++) {
			MAAlarmEntry currentEntry	= alarmsList.get(i);

			if ( !currentEntry.isActive() )
				continue;
			
			Calendar now	= Calendar.getInstance();
			Calendar nextAlarm	= Calendar.getInstance();
			// Example: at 14:30, an alarm for 07:15 is first set to today at 07:15:00. That is
			// earlier than now, so it moves to tomorrow. Milliseconds keep the value they had when
			// the Calendar was created.
			nextAlarm.set( Calendar.HOUR_OF_DAY, currentEntry.getHour() );
			nextAlarm.set( Calendar.MINUTE, currentEntry.getMinute() );
			nextAlarm.set( Calendar.SECOND, 0 );

			if ( nextAlarm.compareTo(now) < 0 ) {
				Log.v( "EDIT", "SETTING ALARM FOR TOMORROW!" );
				// set alarm for tomorrow
				nextAlarm.add( Calendar.DAY_OF_MONTH, 1 );
			}

			intent	= new Intent();
			intent.setClassName( ctx, AlarmReceiver.class.getName() );
			intent.setAction( "MA_ALARM_FIRED" );
			intent.putExtra( "ID", currentEntry.getId() );
			// ALARMPOSITION lets AlarmReceiver re-arm a recurring alarm under its own request code.
			intent.putExtra( "ALARMPOSITION", i );
			// Same request code and matching intent as the cancel loop, so FLAG_UPDATE_CURRENT
			// reuses that slot and replaces its extras.
			PendingIntent sender	= PendingIntent.getBroadcast( ctx, i, intent, PendingIntent.FLAG_UPDATE_CURRENT );

			int reoccurence	= currentEntry.getRecurrenceFlags();

			// Zero means one-shot; any nonzero RECURRENCE value is treated as recurring here,
			// whichever bits are set.
			if ( reoccurence == 0 ) {
				Log.v( "EDIT", "Scheduling non-recurring alarm" );
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					am.set( AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), sender );
				else
					am.setExact(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), sender);
			} else {
				Log.v( "EDIT", "Scheduling recurring alarm" );
				// Before KitKat the system repeats the alarm every 24 hours. From KitKat on it is
				// set once, exactly, just like a one-shot alarm.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					am.setRepeating( AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender );
				else
					am.setExact(AlarmManager.RTC_WAKEUP, nextAlarm.getTimeInMillis(), sender);
			}
		}
		
		return true;
	}

}
