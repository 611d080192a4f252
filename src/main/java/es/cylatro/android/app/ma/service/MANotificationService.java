package es.cylatro.android.app.ma.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import java.util.Vector;

/*
 * Background service to track the user for incoming events
 * (calls, notifications, etc...)
 */
public class MANotificationService extends Service {
	// Preferences object to store the information on system data
	private SharedPreferences mPreferences = null;
	// Time of last check of missed calls
	private long mMissedCallsTime = 0;
	// Time of last check of SMS
	private long mSMSTime = 0;
	
	/*
	 * Holder class for system notifications
	 */
	private class SystemNotification {
		String text;
		long time;
	}
	
	// Vector with notifications ready to process
	private Vector<SystemNotification> mSystemNotifications = new Vector<SystemNotification>();
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.v("EDIT", "MANotificationService.onCreate");
		super.onCreate();
		/*
		 * Set the time references to now when no stored value exists
		 */
		long lCurrentTime = System.currentTimeMillis();
		// The private preference file is named after this class. The time markers live there so
		// counts survive service restarts.
		mPreferences = getSharedPreferences(MANotificationService.class.getName(), Context.MODE_PRIVATE);
		if (mPreferences != null) {
			// Missed calls time tracking
			mMissedCallsTime = mPreferences.getLong("missed_calls_time", 0);
			// A stored 0 means no marker yet. Counting then starts from now, so older missed calls
			// are never reported, and the marker is saved at once.
			if (mMissedCallsTime == 0) {
				mMissedCallsTime = lCurrentTime;
				SharedPreferences.Editor e = mPreferences.edit();
				e.putLong("missed_calls_time", mMissedCallsTime);
				e.commit();
			}
			// SMS time tracking
			mSMSTime = mPreferences.getLong("sms_time", 0);
			if (mSMSTime == 0) {
				mSMSTime = lCurrentTime;
				SharedPreferences.Editor e = mPreferences.edit();
				e.putLong("sms_time", mSMSTime);
				e.commit();
			}
		} else {
			// Without a preference store, the markers only live in memory and restart at "now" on
			// each create.
			mMissedCallsTime = lCurrentTime;
			mSMSTime = lCurrentTime;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding only succeeds for an intent whose action is the interface's class name. Any
		// other bind gets null.
		if ( IMANotificationService.class.getName().equals( intent.getAction() ) ) {
			return mBinder;
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after it is killed.
		return Service.START_STICKY;
	}
	
	// Build the interface object to communicate with other processes through IPC 
	private final IMANotificationService.Stub mBinder = new IMANotificationService.Stub() {
		
		@Override
		public int getMissedCallCount() {
			return MANotificationService.this.getMissedCallCount();
		}
		
		@Override
		public int getSMSCount() {
			return MANotificationService.this.getSMSCount();
		}
		
		@Override
		public void resetMissedCallTime() {
			MANotificationService.this.resetMissedCallTime();
		}

		@Override
		public void resetSMSTime() {
			MANotificationService.this.resetSMSTime();
		}
		
		@Override
		public String[] getSystemNotifications() {
			return MANotificationService.this.getSystemNotifications();
		}
		
		@Override
		public void addSystemNotification(String text) {
			MANotificationService.this.addSystemNotification(text);
		}
	};
	
	/**
	 * Return the number of missed calls from the last
	 * time marker
	 * @return Number of missed calls from last marker time
	 * or zero if there were no missed calls since last marker
	 */
	private synchronized int getMissedCallCount() {
		int nCalls = 0;
		/*
		 * Query the call log through the ContentResolver
		 */
		try {
			ContentResolver cr = getContentResolver();
			Cursor c = null;
			
			try {
				// Counts missed calls dated at or after the marker, in epoch milliseconds. With a
				// marker of 5000, a missed call at 5000 counts and one at 4999 does not.
				c = cr.query(CallLog.Calls.CONTENT_URI,
						null,
						CallLog.Calls.DATE +" >= " + mMissedCallsTime
						+" AND " + CallLog.Calls.TYPE + " = "+CallLog.Calls.MISSED_TYPE, null, null);
				
				if(c!=null){
					nCalls = c.getCount();
					c.close();
				}
			} catch (SecurityException e) {
				// Without call-log permission the count stays 0 instead of failing the IPC call.
				Log.e("MA", "Need permission");
			}
		} catch (Exception e) {
		}
		
		Log.v("EDIT", "MANotificationService.getMissedCallCount: "+nCalls);
		return nCalls;
		
	}
	
	/**
	 * Return the number of SMS from the last
	 * time marker
	 * @return Number of SMS received from last marker time
	 * or zero if there were no SMS since last marker
	 */
	private synchronized int getSMSCount() {
		int nCount = 0;

		try {
	          // Counts inbox messages dated at or after the SMS marker. Any failure, including
	          // missing permission, reports 0.
	          Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox");
	          Cursor cursor1 = getContentResolver().query(mSmsinboxQueryUri,
	                          null, "DATE >= " + mSMSTime, null, null);
	          if(cursor1!=null){
	        	  nCount = cursor1.getCount();
	              cursor1.close();
	          }
		} catch (Exception e) {
		}
		
		Log.v("EDIT", "MANotificationService.getSMSCount: "+nCount);
		return nCount;
	}
	
	/**
	 * Reset the missed calls notification system
	 */
	private synchronized void resetMissedCallTime() {
		Log.v("EDIT", "MANotificationService.resetMissedCallTime");
		// Moving the marker to now restarts the missed-call count at zero and saves it for later
		// service starts.
		mMissedCallsTime = System.currentTimeMillis();
		if ( mPreferences != null ) {
			SharedPreferences.Editor e = mPreferences.edit();
			e.putLong("missed_calls_time", mMissedCallsTime);
			e.commit();
		}
	}

	/**
	 * Reset the SMS notification system
	 */
	private synchronized void resetSMSTime() {
		Log.v("EDIT", "MANotificationService.resetSMSTime");
		mSMSTime = System.currentTimeMillis();
		if(mPreferences != null) {
			SharedPreferences.Editor e = mPreferences.edit();
			e.putLong("sms_time", mSMSTime);
			e.commit();
		}
	}
	
	/**
	 * Drains the queue. The first call returns every pending text, and later calls return null,
	 * never an empty array, until new entries arrive.
	 */
	private synchronized String[] getSystemNotifications() {
		Log.i("EDIT", "getSystemNotifications");
		// Nothing pending
		if (mSystemNotifications.size() == 0) return null;
		// Retrieve all notifications created
		String[] strNotifications = new String[mSystemNotifications.size()];
		int size = mSystemNotifications.size();
		for (int i=0; i<size; i++) {
			SystemNotification sysN = mSystemNotifications.get(i);
			strNotifications[i] = new String(sysN.text);
		}
		mSystemNotifications.clear();
		return strNotifications;
	}
	
	/**
	 * Log a new system notification
	 * @param str The notification text
	 */
	private synchronized void addSystemNotification(String str){
		Log.i("EDIT", "addSystemNotification: "+str);
		SystemNotification sysN = new SystemNotification();
		sysN.text = str;
		sysN.time = System.currentTimeMillis();
		mSystemNotifications.add(sysN);
	}
}
