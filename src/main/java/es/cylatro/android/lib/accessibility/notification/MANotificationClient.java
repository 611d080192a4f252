/*
 * Binds to a remote notification service through its AIDL interface and forwards missed-call, SMS
 * and system-notification requests to it. Callers must call connect and wait for the listener's
 * onServiceConnected before queries return real data; until then, and after any remote failure,
 * counts are 0, getSystemNotifications returns null, and resets and adds do nothing. disconnect
 * unbinds and drops the proxy, and connect can be called again afterwards.
 */
package es.cylatro.android.lib.accessibility.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import es.cylatro.android.app.ma.service.IMANotificationService;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

public class MANotificationClient
{
	// -------------------------- Service connection --------------------------------
	final class MyServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			try
			{
				// Converts the raw binder into the typed proxy that every query method reads
				// through mService.
				mService = IMANotificationService.Stub.asInterface(service);
				if (mService != null)
					if (mListener != null)
						mListener.onServiceConnected();
			}
			catch(Exception e)
			{
				Log.v("EDIT", "onServiceConnected EXCEPTION: " + e);
			}
		}
		
		public void onServiceDisconnected(ComponentName name) 
		{
			// Clearing the proxy makes every later query fall back to its default until the
			// service binds again.
			mService = null;
			if (mListener != null)
				mListener.onServiceDisconnected();
		}
	};

	private Context context = null;
	private IMANotificationService mService = null;
	private MANotificationClientListener mListener = null;
	private MyServiceConnection mConnection = null;
	
	public MANotificationClient(final Context context, final MANotificationClientListener listener)
	{
		Log.v("EDIT", "MANotificationClient created");
		this.context = context;
		mListener = listener;
	}
	
	public int getMissedCallCount()
	{
		Log.v("EDIT", "MANotificationClient getMissedCallCount: " + mService);
		// A 0 result cannot be told apart from a real count of zero, since not connected and a
		// failed remote call also give 0.
		if (mService != null)
		{
			try
			{
				return mService.getMissedCallCount();
			}
			catch(Exception e) { }
		}
		return 0;
	}
	
	public int getSMSCount()
	{
		Log.v("EDIT", "MANotificationClient getSMSCount: " + mService);
		if (mService != null)
		{
			try
			{
				return mService.getSMSCount();
			}
			catch(Exception e) { }
		}
		return 0;
	}
	
	public void resetMissedCallTime()
	{
		if (mService != null)
		{
			try
			{
				mService.resetMissedCallTime();
			}
			catch(Exception e) { }
		}
	}
	
	public void resetSMSTime()
	{
		if (mService != null)
		{
			try
			{
				mService.resetSMSTime();
			}
			catch(Exception e) { }
		}
	}

	public void addSystemNotification(String notificationText)
	{
		if (mService != null)
		{
			try
			{
				mService.addSystemNotification(notificationText);
			}
			catch(Exception e) { }
		}
	}
	
	public String [] getSystemNotifications()
	{
		if (mService != null)
		{
			try
			{
				return mService.getSystemNotifications();
			}
			catch(Exception e) { }
		}
		return null;
	}
	
	public boolean connect()
	{
		boolean ret = false;
		try
        {
			mConnection = new MyServiceConnection();
			Intent i = new Intent();
			// The package holding the service is resolved at runtime, while the class name stays
			// fixed.
			i.setClassName(AccessibleActivityUtil.resolvePreferredServicePackage(context, "es.cylatro.android.app.ma.service.MANotificationService"), "es.cylatro.android.app.ma.service.MANotificationService");
			i.setAction(IMANotificationService.class.getName());
			// A true result only means the bind started; mService stays null until
			// onServiceConnected runs.
			ret = context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			if (!ret)
				Log.e("EDIT", ">> Could not connect to notification service");
        }
        catch(Exception e)
        {
        	Log.v("EDIT", "EXCEPTION CONNECTING TO NOTIFICATION SERVICE: " + e);
        }
		return ret;
	}
	
	public void disconnect()
	{
		// Calling this twice, or before connect, does nothing. The listener's
		// onServiceDisconnected is not called from here, because unbindService does not deliver
		// that callback.
		if (mConnection != null)
		{
			try
	        {
				context.unbindService(mConnection);
	        }
	        catch(Exception e) { }
			// Cleared even when unbindService throws, so the client always ends up in the
			// not-connected state.
			mConnection = null;
			mService = null;
		}
	}
}
