/*
 * Bridges a braille engine implemented in a JNI library to one braille display connection and to a
 * host callback. Connection objects report bytes and connect or disconnect events through
 * notifyDataReceived and notifyConnection. Those methods post the events to a Handler, so the
 * native onDataReceived, onConnected and onDisconnected run on the thread that built the engine.
 * The remaining public methods forward speech, input simulation and settings reads and writes to
 * the callback, run repeating timers, open braille table assets and map string ids to resources.
 * For Bluetooth devices, connectDevice may first enable the adapter and put off the real
 * connection until a state-change broadcast reports the adapter on.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.R;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * One instance holds at most one device connection at a time, in mConnection. The table registry
 * and mAppContext are static and shared by every instance.
 */
public class BrailleEngine
{
	static
	{
		// Must run before any native method below is called. A missing library fails class loading
		// with an UnsatisfiedLinkError.
		System.loadLibrary("CFBraille");
	}
   
    // Braille Notifications.
    private static final int NOTIFY_DATA_RECEIVED = 1;
	/**
	 * These values travel in Message.what on mHandler only, so they may overlap timer ids, which
	 * travel on the separate mTimerHandler.
	 */
	private static final int NOTIFY_CONNECTED     = 2;
	private static final int NOTIFY_DISCONNECTED  = 3;
	
	/**
	 * Repeating timer: each run reposts itself and then calls the native onTimer. It therefore
	 * fires every timeout milliseconds until stopTimer or stopAllTimers removes its pending
	 * message.
	 */
	private class Timer implements Runnable
	{
	    int id;
	    int timeout;
	    
	    Timer(int id, int timeout)
	    {
	        this.id = id;
	        this.timeout = timeout;
	    }
	    
	    public void run()
	    {
	        // Rescheduling comes first, so a stopTimer call made from inside onTimer removes the
	        // just-posted message and ends the repetition. With the order reversed, the timer
	        // would survive such a call.
	        scheduleTimer(this);
            
	        onTimer(id); // Call engine's onTimer.
	    }
	}
	
	// Braille Table Info
	private static Hashtable<Integer, BrailleTableInfo> mBrailleTables = new Hashtable<Integer, BrailleTableInfo>();
    
	/**
	 * Static so that the static openBrailleTable can reach the assets. It stays null until the
	 * first engine is constructed, and each later construction overwrites it.
	 */
	static private Context mAppContext = null;
	
	public BrailleEngine(Context Context)
	{
	    mContext = Context;
	    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    mAppContext = Context.getApplicationContext();
	    
	    // new Handler() binds to the constructing thread's Looper. The engine must therefore be
	    // built on a thread that has one, and all timer and event work runs there.
	    mTimerHandler = new Handler()
	    {
            public void dispatchMessage(Message msg)
            {
                // Every message on this handler carries its Timer in obj, posted by scheduleTimer.
                // Overriding dispatchMessage runs the timer directly, bypassing handleMessage.
                Timer timer = (Timer)msg.obj;
                timer.run();
            }
        };
	    
	    mHandler = new Handler()
	    {
            public void dispatchMessage(Message msg)
            {
                switch(msg.what)
                {
                    case NOTIFY_DATA_RECEIVED: // Data event.
                        // Bytes that arrive while not connected, for example after a disconnect
                        // event was processed, are dropped instead of reaching the native engine.
                        if(bConnected)
                        {
                            byte[] data = (byte[])msg.obj;
                            // notifyDataReceived always wraps exactly one byte, so index 0 is the
                            // whole payload.
                            onDataReceived(data[0]);
                        }
                        break;
                        
                    case NOTIFY_CONNECTED: // Connection event.
                        handleConnection(true);
                        break;
                        
                    case NOTIFY_DISCONNECTED: // Disconnection event.
                        handleConnection(false);
                        break;
                }
            }
        };
        
        mBluetoothReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
               if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
               {
                   int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                   
                   // If the target protocol is bluetooth and a connection is pending on Bluetooth turning on.
                   if(mDeviceInfo != null && mDeviceInfo.isBluetoothProtocol() && state == BluetoothAdapter.STATE_ON && bConnectAfterBtOn)
                   {
                       Log.i(TAG, "Bluetooth just turned on and connection to device is pending");
                       
                       // Reached only when connectDevice set bConnectAfterBtOn while the adapter
                       // was off. On this call the adapter is on, so connectDevice clears the flag
                       // and opens the connection.
                       connectDevice(); // Connect to device.
                   }
               }
            }
        };
        
        // Register BT receiver.
        mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	/**
	 * Clearing the pending flag first stops a late STATE_ON broadcast from reconnecting. Call this
	 * once per engine, because unregisterReceiver throws IllegalArgumentException for a receiver
	 * that is no longer registered.
	 */
	public void shutDown()
	{
	    // Unregister receiver.
	    bConnectAfterBtOn = false;
        if(mBluetoothReceiver != null)
            mContext.unregisterReceiver(mBluetoothReceiver);
	}
	
	public void setBrailleCallback(BrailleServerCallback callback)
	{
	    // Most forwarding methods skip a null callback, but the settings getters and setters
	    // dereference it directly. Set it before any setting is read or written.
	    mCallback = callback;
	}
	
	/**
	 * Message.what holds the timer id, so removeMessages(id) in startTimer and stopTimer can find
	 * the message. The delay is in milliseconds.
	 */
	private void scheduleTimer(Timer timer)
	{
	    Message msg = Message.obtain();
        msg.what = timer.id;
        msg.obj = timer;
        mTimerHandler.sendMessageDelayed(msg, timer.timeout);
	}
	
	public void notifyDataReceived(byte byData)
	{
	    // May be called from the connection's own thread. Posting to mHandler moves the native
	    // call onto the engine's thread, and the lock serializes concurrent posts.
	    synchronized(this)
	    {
	        Message msg = Message.obtain();
	        msg.what = NOTIFY_DATA_RECEIVED;
	        // A fresh array per byte means a queued message is never changed by later calls.
	        msg.obj = new byte[] { byData };
	        mHandler.sendMessage(msg);
	    }
	}
	
	public void notifyConnection(boolean bConnected)
	{
	    // The boolean is encoded as one of two message codes, since this message carries no obj.
	    synchronized(this)
        {
	        Message msg = Message.obtain();
	        msg.what = bConnected? NOTIFY_CONNECTED : NOTIFY_DISCONNECTED;
	        mHandler.sendMessage(msg);
        }
	}
	
	/**
	 * Runs only on mHandler's thread, so connect and disconnect handling never overlaps timer
	 * callbacks.
	 */
	private void handleConnection(boolean bConnected)
	{
	    this.bConnected = bConnected;
	    if(this.bConnected)
	    {
	        // The || short-circuits: if initialize fails, loadProtocol is not attempted. Either
	        // failure closes the connection through disconnectDevice, and then neither onConnected
	        // nor the callback runs. mDeviceInfo was checked non-null by connectDevice.
	        if(initialize() == false || loadProtocol(mDeviceInfo.getProtocolId(), mDeviceInfo.getDeviceId()) == false)
	        {
	            disconnectDevice();
	            return;
	        }
	        onConnected();
            if(mCallback != null)
                mCallback.onBrailleConnected();
	    }
	    else
	    {
	        // Stop all pending timers prior disconnect.
	        stopAllTimers();
	        
	        // Notify engine reset status.
	        onDisconnected();
	        
	        // Order matters here. Timers are removed first so no onTimer reaches the engine after
	        // onDisconnected, and uninitialize follows the reset notification.
	        uninitialize();
	        
	        if(mCallback != null)
	            mCallback.onBrailleDisconnected();
	        
	        // Clearing the connection lets the next connectDevice build a new one instead of
	        // returning early.
	        mConnection = null;
	    }
	}
	
	public boolean isConnected()
	{
	    return this.bConnected;
	}
	
	/**
	 * Takes effect on the next connectDevice; an existing connection is not rebuilt.
	 */
	public void setDeviceInfo(BrailleDeviceInfo deviceInfo)
	{
	    mDeviceInfo = deviceInfo;
	}
	
	public void turnOffBluetooth()
	{
	    try
	    {
    	    // Disables the adapter only when the selected device uses Bluetooth. Any exception
    	    // from disable is swallowed, so the caller gets no signal.
    	    if(mBtAdapter != null && mDeviceInfo != null && mDeviceInfo.isBluetoothProtocol())
    	    {
    	        Log.i(TAG, "Turning Off Bluetooth");
    	        mBtAdapter.disable();
    	    }
	    }
        catch(Exception e)
	    {
	    }
	}
	
	/**
	 * Returns true when a connection already exists, when a new one opened, or when Bluetooth is
	 * being enabled and connecting is put off. True therefore does not mean connected:
	 * onBrailleConnected arrives later, through notifyConnection.
	 */
	public boolean connectDevice()
	{
	    Log.i(TAG, "BrailleEngine connectDevice");
	    
	    if(mDeviceInfo == null)
	        return false;
	    
	    if(mConnection != null) // If already connected
	        return true;
	    
	    if(mDeviceInfo.isBluetoothProtocol())
	    {
	        if(mBtAdapter == null)
	            return false;
	        
	        int btAdapterState = mBtAdapter.getState();
	        // If Bluetooth adapter is turned off
	        if(btAdapterState != BluetoothAdapter.STATE_ON)
	        {
	            Log.v(TAG, "Turning on Bluetooth");
	            
	            // Set flag indicating connection after bluetooth is turned on.
	            bConnectAfterBtOn = true;
	            
	            // Start Bluetooth adapter if not already on.
	            if(btAdapterState != BluetoothAdapter.STATE_TURNING_ON)
	            {
	                try
	                {
    	                if(mBtAdapter.enable() == false)
    	                {
    	                    // enable returned false, meaning the request was refused. The flag is
    	                    // cleared so a later, unrelated STATE_ON does not start a connection.
    	                    bConnectAfterBtOn = false;
    	                    return false;
    	                }
	                }
	                catch(Exception e)
	                {
	                    Log.e(TAG, "EXCEPTION WHILE TRYING TO TURN ON BLUETOOTH: " + e);
	                    bConnectAfterBtOn = false;
	                    return false;
	                }
	            }
	            return true; // Return since a receiver was scheduled to process the request and connect.
	        }
	        else // BT is on.
	            bConnectAfterBtOn = false;
	    }
	    
	    // Resolve connection type.
	    if(mDeviceInfo.isBluetoothProtocol())
	    {
	        mConnection = new BrailleConnectionBluetooth(this);
	        ((BrailleConnectionBluetooth)mConnection).setDeviceAddress(mDeviceInfo.getDeviceAddress());
	    }
	    else if(mDeviceInfo.getProtocolId().equals("{5E8D729F-F5E2-4b8d-AB87-2549B86108EF}"))
	    {
	        // Non-Bluetooth devices are matched by one fixed protocol id string. Any other
	        // protocol leaves mConnection null and fails below.
	        mConnection = new BrailleConnectionBraille2Go(this);
	    }
	    
	    if(mConnection == null)
	    {
	        Log.e(TAG, "Cannot connect to device. Unable to resolve the right connection type.");
	        return false;
	    }
	    else if(mConnection.connect() == false)
	    {
	        Log.e(TAG, "Failed to connect to device");
	        // Dropping the failed object stops the early return near the top from treating a dead
	        // connection as present.
	        mConnection = null;
	        return false;
	    }
	    
	    return true;
	}
	
	public boolean disconnectDevice()
	{
	    // Cleared even with no connection, so a pending Bluetooth enable no longer triggers a
	    // connect.
	    bConnectAfterBtOn = false;
	    
	    if(mConnection == null)
	        return true;
	    
	    // Disconnect from device.
        mConnection.close();
        // bConnected is not changed here; it changes only in handleConnection, on the handler
        // thread.
        mConnection = null;
        
        return true;
	}
	
	public boolean writeData(byte[] data)
	{
	    // Make sure connection is open
        if(mConnection != null)
        {
            // Returns what the connection reports. Without a connection the result is false,
            // including while a Bluetooth connect is still pending.
            return mConnection.write(data);
        }
        
        return false;
	}
	
	/**
	 * Native entry points in the loaded library. handleConnection calls initialize, then
	 * loadProtocol, on connect, and uninitialize after onDisconnected on disconnect.
	 */
	public native boolean initialize();
	public native boolean uninitialize();
	
	public native void loadBrailleSettings();
	
	/**
	 * Receives the protocol id and device id taken from mDeviceInfo.
	 */
	private native boolean loadProtocol(String protocol, String device);
	
	public native void addMessage(BrailleMessage message);
	
	private native boolean onConnected();
	private native boolean onDisconnected();
	
	/**
	 * Called only on the handler thread: onTimer from Timer.run and onDataReceived from mHandler.
	 */
	private native void onTimer(int timerId);
	private native void onDataReceived(byte data);
	
    // Callback of native engine
	public void activate(int idControl)
	{
	    // Each forwarding method logs and then does nothing further when no callback is set.
	    Log.i(TAG, "activate: " + idControl);
	    if(mCallback != null)
	        mCallback.activate(idControl);
	}
	
	public void invokeCommand(BrailleKeys brlKeys)
    {
	    Log.i(TAG, "invokeCommand: " + brlKeys.getSuggestedCommand());
        if(mCallback != null)
            mCallback.invokeCommand(brlKeys);
    }
    
    public void simulateKey(int keyCode, boolean bShift)
    {
        Log.i(TAG, "simulateKey: " + keyCode + " " + bShift);
        if(mCallback != null)
            mCallback.simulateKey(keyCode, bShift);
    }
    
    public void simulateChar(char ch)
    {
        Log.i(TAG, "simulateChar: " + ch);
        if(mCallback != null)
            mCallback.simulateChar(ch);
    }
    
    public long getTickCount()
    {
        Log.i(TAG, "getTickCount");
        // uptimeMillis counts milliseconds since boot, excluding deep sleep, so the values are
        // meaningful only as differences.
        return SystemClock.uptimeMillis();
    }
    
    public void sleep(int iMSeconds)
    {
        Log.i(TAG, "sleep: " + iMSeconds);
        try
        {
            // Blocks the calling thread. If that is the handler thread, timers and device events
            // wait too. An interrupt ends the sleep early and is swallowed.
            Thread.sleep((long)iMSeconds);
        }
        catch (Exception e){}
    }
    
    public boolean isDeviceLocked()
    {
        Log.i(TAG, "isDeviceLocked");
        // Always reports the device as unlocked.
        return false;
    }
    
    public void addTextToCurrentControl(String strText, boolean bKeystock)
    {
        Log.i(TAG, "addTextToCurrentControl: " + strText + " " + bKeystock);
        if(mCallback != null)
        {
            try
            {
                // Exceptions from the callback are swallowed, so the caller always continues.
                mCallback.addTextToCurrentControl(strText, bKeystock);
            }
            catch(Exception e){}
        }
    }
    
    public int getOutputBrailleGrade()
    {
        // Grades are stored as strings, and a missing value reads as 1. A non-numeric stored value
        // makes new Integer throw NumberFormatException.
        return new Integer(mCallback.getStringSetting(BRAILLE_PREF_OUTPUT_GRADE, "1"));
    }
    
    public void setOutputBrailleGrade(int nGrade)
    {
        // Stored as its decimal string; for example, 2 becomes "2", matching how the getter parses
        // it.
        mCallback.setStringSetting(BRAILLE_PREF_OUTPUT_GRADE, "" + nGrade);
    }
    
    public int getInputBrailleGrade()
    {
        return new Integer(mCallback.getStringSetting(BRAILLE_PREF_INPUT_GRADE, "1"));
    }
    
    public void setInputBrailleGrade(int nGrade)
    {
        mCallback.setStringSetting(BRAILLE_PREF_INPUT_GRADE, ""+nGrade);
    }
    
    public String getCurrentBrailleTable(int dotGrade)
    {
        String tableName;
        // 0 selects the 6-dot table, 2 the grade 1 table and 3 the grade 2 table. Every other
        // value, including 1, selects the 8-dot table, so 1 returns the stored 8-dot name or the
        // 8-dot default file.
        switch(dotGrade)
        {
            case 0: //6 dot grade of computer.
                tableName = mCallback.getStringSetting(BRAILLE_PREF_COMPUTER6_TABLE, BRAILLE_PREF_COMPUTER6_TABLE_DEFAULT);
                break;
                
            case 2: //Grade1
                tableName = mCallback.getStringSetting(BRAILLE_PREF_ENG_GRADE1_TABLE, BRAILLE_PREF_ENG_GRADE1_TABLE_DEFAULT);
                break;
                
            case 3: // Grade2
                tableName = mCallback.getStringSetting(BRAILLE_PREF_ENG_GRADE2_TABLE, BRAILLE_PREF_ENG_GRADE2_TABLE_DEFAULT);
                break;
                
            default: // 8 dot grade of computer.
                tableName = mCallback.getStringSetting(BRAILLE_PREF_COMPUTER8_TABLE, BRAILLE_PREF_COMPUTER8_TABLE_DEFAULT);
                break;
        }
        
        return tableName;
    }
   
    public int getBrailleCursorBlinkRate()
    {
        // A missing rate reads as 2, the same value the setter stores for unknown rates.
        return new Integer(mCallback.getStringSetting(BRAILLE_PREF_CURSOR_BLINK_RATE, "2"));
    }
    
    public void setBrailleCursorBlinkRate(int nRate)
    {
        // Only 0, 1 and 3 are stored as given. Any other rate, for example 5 or -1, is stored as
        // "2", so the setting holds one of four values whenever it is written here.
        switch(nRate)
        {
         case 0:
             mCallback.setStringSetting(BRAILLE_PREF_CURSOR_BLINK_RATE, "0");
             break;
             
         case 1:
             mCallback.setStringSetting(BRAILLE_PREF_CURSOR_BLINK_RATE, "1");
             break;
             
         case 3:
             mCallback.setStringSetting(BRAILLE_PREF_CURSOR_BLINK_RATE, "3");
             break;
             
         default: // 2
             mCallback.setStringSetting(BRAILLE_PREF_CURSOR_BLINK_RATE, "2");
            break;
        }
    }
    
    public boolean getUncontractCursorWord()
    {
        // An absent key reads as enabled.
        return mCallback.getBooleanSetting(BRAILLE_PREF_UNCONTRACT_ON_CURSOR, true);
    }
    
    public void setUncontractCursorWord(boolean bEnable)
    {
        mCallback.setBooleanSetting(BRAILLE_PREF_UNCONTRACT_ON_CURSOR, bEnable);
    }
    
    public boolean getShowRoleIdicator()
    {
        return mCallback.getBooleanSetting(BRAILLE_PREF_SHOW_CONTROL_INDICATOR, true);
    }
    
    public void setShowRoleIdicator(boolean bShow)
    {
        mCallback.setBooleanSetting(BRAILLE_PREF_SHOW_CONTROL_INDICATOR, bShow);
    }
    
    public int getBrailleMode()
    {
        // A missing mode reads as 0.
        return new Integer(mCallback.getStringSetting(BRAILLE_PREF_MODE, "0"));
    }
    
    public void setBrailleMode(int mode)
    {
        mCallback.setStringSetting(BRAILLE_PREF_MODE, ""+mode);
    }
    
    public boolean getLongPressMode()
    {
        // An absent key reads as disabled.
        return mCallback.getBooleanSetting(BRAILLE_PREF_LONG_PRESS, false);
    }
    
    public void setLongPressMode(boolean bEnable)
    {
        mCallback.setBooleanSetting(BRAILLE_PREF_LONG_PRESS, bEnable);
    }
    
    public void speak(String strSpeech)
    {
        Log.i(TAG, "speak: " + strSpeech);
        if(mCallback != null)
            mCallback.speak(strSpeech);
    }
    
    public void stopSpeech()
    {
        Log.i(TAG, "stopSpeech");
        if(mCallback != null)
            mCallback.stopSpeech();
    }
    
    public void startTimer(int nTimerID, int nTimeout) 
    {
        // Removing first makes a restart replace the timer, rather than run two copies with the
        // same id.
        mTimerHandler.removeMessages(nTimerID);
        scheduleTimer(new Timer(nTimerID, nTimeout));
    }
    
    public void stopTimer(int nTimerID)
    {
        // Removes the pending message for this id, which ends the repetition, since a Timer
        // reposts itself only when it runs.
        mTimerHandler.removeMessages(nTimerID);
    }
   
    public void stopAllTimers()
    {
        // A null token removes every message on the timer handler, so all timers stop at once.
        mTimerHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Reads a whole table file from the brailletables asset folder into memory and registers it
     * under a unique int descriptor, which closeBrailleTable later removes.
     */
    public static BrailleTableInfo openBrailleTable(String tableName)
    {
        BrailleTableInfo info = null;
        
        try
        {
            // Open braillle table from assets
            InputStream is = mAppContext.getAssets().open("brailletables/" + tableName);
            
            // Fill braille table info
            info = new BrailleTableInfo();
            // The descriptor starts at the uptime in milliseconds, truncated to int, and is made
            // unique in the loop below.
            info.mDescriptor = (int)SystemClock.uptimeMillis(); // Set current time ms as the braille table descriptor
            // available() gives the size used for the buffer, and a single read fills it.
            info.mLength = is.available();
            info.mData = new byte[(int)info.mLength];
            is.read(info.mData);
            // Close stream.
            is.close();
            
            // Add table to hashtable.
            synchronized(mBrailleTables)
            {
                // Skips keys already taken: if 1000 and 1001 are registered and the clock reads
                // 1000, the table gets 1002. The lock makes the check and the put one step.
                while(mBrailleTables.containsKey(info.mDescriptor))
                    info.mDescriptor++;
                mBrailleTables.put(info.mDescriptor, info);
            }
        }
        catch(Exception e)
        {
            // Any failure returns null and registers nothing, since put is the last step. Failures
            // include a missing asset and a null mAppContext before any engine exists.
            info = null;
            Log.e(TAG, "openBrailleTable EXCEPTION: " + e);
        }

        return info;
    }
    
    public static void closeBrailleTable(int descriptor)
    {
        // Remove braille table info from hashtable.
        synchronized(mBrailleTables)
        {
            // An unknown descriptor, such as one from a second close of the same table, only logs.
            if(mBrailleTables.remove(descriptor) == null)
                Log.e(TAG, "closeBrailleTable FAILED! Handle: " + descriptor);
        }
    }
    
    public String loadLocale(int nID)
    {
        // Maps integer string ids to this library's string resources. An unmapped id logs and
        // falls through to return null.
        switch(nID)
        {
       case IDS_MSP_BRL_HTML_WEB: return mContext.getString(R.string.IDS_MSP_BRL_HTML_WEB);
       case IDS_MSP_BRL_HTML_LINK: return mContext.getString(R.string.IDS_MSP_BRL_HTML_LINK);
       case IDS_MSP_BRL_CTRL_STATUS_CHECKED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_CHECKED);
       case IDS_MSP_BRL_CTRL_STATUS_UNCHECKED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_UNCHECKED);
       case IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED);
       case IDS_MSP_BRL_CTRL_STATUS_SELECTED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_SELECTED);
       case IDS_MSP_BRL_CTRL_STATUS_UNSELECTED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_UNSELECTED);
       case IDS_MSP_BRL_CTRL_STATUS_CLOSED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_CLOSED);
       case IDS_MSP_BRL_CTRL_STATUS_OPENED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_OPENED);
       case IDS_MSP_BRL_CTRL_STATUS_COLLAPSED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_COLLAPSED);
       case IDS_MSP_BRL_CTRL_STATUS_EXPANDED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_EXPANDED);
       case IDS_MSP_BRL_CTRL_STATUS_PRESSED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_PRESSED);
       case IDS_MSP_BRL_CTRL_STATUS_DISABLED: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_DISABLED);
       case IDS_MSP_BRL_CTRL_STATUS_SUBMENU: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_SUBMENU);
       case IDS_MSP_BRL_CTRL_TYPE_CHECKBOX: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_CHECKBOX);
       case IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON);
       case IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON);
       case IDS_MSP_BRL_CTRL_TYPE_TABLE: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TABLE);
       case IDS_MSP_BRL_CTRL_TYPE_LABEL: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_LABEL);
       case IDS_MSP_BRL_CTRL_TYPE_EDITBOX: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_EDITBOX);
       case IDS_MSP_BRL_CTRL_TYPE_LISTBOX: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_LISTBOX);
       case IDS_MSP_BRL_CTRL_TYPE_COMBOBOX: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_COMBOBOX);
       case IDS_MSP_BRL_CTRL_TYPE_GROUPBOX: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_GROUPBOX);
       case IDS_MSP_BRL_CTRL_TYPE_PASSWORD: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PASSWORD);
       case IDS_MSP_BRL_CTRL_TYPE_TABCONTROL: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TABCONTROL);
       case IDS_MSP_BRL_CTRL_TYPE_GRAPHIC: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_GRAPHIC);
       case IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL);
       case IDS_MSP_BRL_CTRL_TYPE_FLASHMSG: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_FLASHMSG);
       case IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL);
       case IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL);
       case IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL: return mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL);
       case IDS_MSP_BRL_DEVICE_LOCKED_PROMPT: return mContext.getString(R.string.IDS_MSP_BRL_DEVICE_LOCKED_PROMPT);
       case IDS_MS_OF: return mContext.getString(R.string.IDS_MS_OF);
       case IDS_MS_TREEVIEW_LEVEL: return mContext.getString(R.string.IDS_MS_TREEVIEW_LEVEL);
       case IDS_MSP_BRL_HTML_HEADING1: return mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING1);
       case IDS_MSP_BRL_HTML_HEADING2: return mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING2);
       case IDS_MSP_BRL_HTML_HEADING3: return mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING3);
       case IDS_MSP_BRL_HTML_HEADING4: return mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING4);
       case IDS_MSP_BRL_HTML_HEADING5: return mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING5);
       case IDS_MSP_BRL_HTML_HEADING6: return mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING6);
       case IDS_MSP_BRL_HTML_FTP_LINK: return mContext.getString(R.string.IDS_MSP_BRL_HTML_FTP_LINK);
       case IDS_MSP_BRL_HTML_E_MAIL_LINK: return mContext.getString(R.string.IDS_MSP_BRL_HTML_E_MAIL_LINK);
       case IDS_MSP_BRL_HTML_SAME_PAGE_LINK: return mContext.getString(R.string.IDS_MSP_BRL_HTML_SAME_PAGE_LINK);
       
       case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1: return mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1);
       case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2: return mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2);
       case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER: return mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER);
       case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER: return mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER);
       case IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION: return mContext.getString(R.string.IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION);
       case IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION: return mContext.getString(R.string.IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION);
       case IDS_BRL_ENABLELONGPRESSMODE: return mContext.getString(R.string.IDS_BRL_ENABLELONGPRESSMODE);
       case IDS_BRL_DISABLELONGPRESSMODE: return mContext.getString(R.string.IDS_BRL_DISABLELONGPRESSMODE);
            default: Log.e(TAG, "LoadLocale ID NOT FOUND!: " + nID);
        }
        
        return null;
    }
	
	// Constants
	private static final String TAG = "BT";
	
	/**
	 * Keys of the settings read and written through the callback. Each getter supplies its own
	 * default when a key is absent.
	 */
	private static final String BRAILLE_PREF_MODE                    = "access_commonprefs_braillemode";
    private static final String BRAILLE_PREF_OUTPUT_GRADE            = "access_commonprefs_brailleoutputgrade";
    private static final String BRAILLE_PREF_INPUT_GRADE             = "access_commonprefs_brailleinputgrade";
    private static final String BRAILLE_PREF_COMPUTER6_TABLE         = "access_commonprefs_brailletable_6dot";
    /**
     * Default table file names passed to getStringSetting when no table is stored.
     * getCurrentBrailleTable returns them unchanged.
     */
    private static final String BRAILLE_PREF_COMPUTER6_TABLE_DEFAULT = "en-us-computer6.6tb";
    private static final String BRAILLE_PREF_COMPUTER8_TABLE         = "access_commonprefs_brailletable_8dot";
    private static final String BRAILLE_PREF_COMPUTER8_TABLE_DEFAULT = "en-us-Computer8.8tb";
    private static final String BRAILLE_PREF_ENG_GRADE1_TABLE        = "access_commonprefs_brailletable_grade1";
    private static final String BRAILLE_PREF_ENG_GRADE1_TABLE_DEFAULT = "en-us-g1.utb";
    private static final String BRAILLE_PREF_ENG_GRADE2_TABLE        = "access_commonprefs_brailletable_grade2";
    private static final String BRAILLE_PREF_ENG_GRADE2_TABLE_DEFAULT = "en-us-g2.ctb";
    private static final String BRAILLE_PREF_CURSOR_BLINK_RATE       = "access_commonprefs_braillecursorblink";
    private static final String BRAILLE_PREF_UNCONTRACT_ON_CURSOR    = "access_commonprefs_brailleuncontractwordundercursor";
    private static final String BRAILLE_PREF_SHOW_CONTROL_INDICATOR  = "access_commonprefs_brailleshowcontrolindicator";
    private static final String BRAILLE_PREF_LONG_PRESS              = "access_commonprefs_braillelongpressmode";
    
    
	/**
	 * String ids accepted by loadLocale, each of which must equal the id its caller passes. No two
	 * may share a value, or the switch would fail to compile with duplicate case labels.
	 */
	private static final int IDS_MSP_BRL_CTRL_STATUS_CHECKED             = 240;
    private static final int IDS_MSP_BRL_CTRL_STATUS_UNCHECKED           = 241;
    private static final int IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED   = 242;
    private static final int IDS_MSP_BRL_CTRL_STATUS_SELECTED            = 243;
    private static final int IDS_MSP_BRL_CTRL_STATUS_UNSELECTED          = 244;
    private static final int IDS_MSP_BRL_CTRL_STATUS_CLOSED              = 245;
    private static final int IDS_MSP_BRL_CTRL_STATUS_OPENED              = 246;
    private static final int IDS_MSP_BRL_CTRL_STATUS_PRESSED             = 249;
    private static final int IDS_MSP_BRL_CTRL_STATUS_DISABLED            = 250;
    private static final int IDS_MSP_BRL_CTRL_TYPE_CHECKBOX              = 255;
    private static final int IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON            = 256;
    private static final int IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON           = 257;
    private static final int IDS_MSP_BRL_CTRL_TYPE_TABLE                 = 258;
    private static final int IDS_MSP_BRL_CTRL_TYPE_LABEL                 = 254;
    private static final int IDS_MSP_BRL_CTRL_TYPE_EDITBOX               = 252;
    private static final int IDS_MSP_BRL_CTRL_TYPE_LISTBOX               = 253;
    private static final int IDS_MSP_BRL_CTRL_TYPE_COMBOBOX              = 260;
    private static final int IDS_MSP_BRL_CTRL_TYPE_GROUPBOX              = 259;
    private static final int IDS_MSP_BRL_CTRL_TYPE_PASSWORD              = 261;
    private static final int IDS_MSP_BRL_CTRL_TYPE_TABCONTROL            = 262;
    private static final int IDS_MSP_BRL_CTRL_TYPE_GRAPHIC               = 263;
    private static final int IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL       = 266;
    private static final int IDS_MSP_BRL_CTRL_TYPE_FLASHMSG              = 269;
    private static final int IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL    = 267;
    private static final int IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL   = 271;
    private static final int IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL           = 268;
    private static final int IDS_MSP_BRL_DEVICE_LOCKED_PROMPT            = 514;
    private static final int IDS_MS_OF                                   = 10;
    private static final int IDS_MS_TREEVIEW_LEVEL                       = 183;
    private static final int IDS_MSP_BRL_CTRL_STATUS_EXPANDED            = 248;
    private static final int IDS_MSP_BRL_CTRL_STATUS_COLLAPSED           = 247;
    private static final int IDS_MSP_BRL_CTRL_STATUS_SUBMENU             = 251;
    private static final int IDS_MSP_BRL_HTML_WEB                        = 264;
    private static final int IDS_MSP_BRL_HTML_LINK                       = 265;
    private static final int IDS_MSP_BRL_HTML_HEADING1                   = 1380;
    private static final int IDS_MSP_BRL_HTML_HEADING2                   = 1381;
    private static final int IDS_MSP_BRL_HTML_HEADING3                   = 1382;
    private static final int IDS_MSP_BRL_HTML_HEADING4                   = 1383;
    private static final int IDS_MSP_BRL_HTML_HEADING5                   = 1384;
    private static final int IDS_MSP_BRL_HTML_HEADING6                   = 1385;
    private static final int IDS_MSP_BRL_HTML_FTP_LINK                   = 1379;
    private static final int IDS_MSP_BRL_HTML_E_MAIL_LINK                = 1378;
    private static final int IDS_MSP_BRL_HTML_SAME_PAGE_LINK             = 1377;
    
    
    private static final int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION = 529;
    private static final int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION = 530; 
    private static final int IDS_BRL_ENABLELONGPRESSMODE         = 1139;
    private static final int IDS_BRL_DISABLELONGPRESSMODE        = 1138;
    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER = 497;
    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER = 498;
    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1 = 499;
    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2 = 500;
    
    // Variables
    private Handler  mTimerHandler;
    /**
     * Receives connection events and data. It is created in the constructor, so it runs on the
     * constructing thread.
     */
    private Handler  mHandler;
    /**
     * Written only in handleConnection, on the handler thread, and gates incoming data.
     */
    private boolean  bConnected = false;
    private BrailleDeviceInfo mDeviceInfo = null;
    /**
     * Non-null from a successful connectDevice until disconnectDevice, a failed connect or a
     * handled disconnect event.
     */
    private BrailleConnection  mConnection = null;
    private Context  mContext = null;
    private BrailleServerCallback mCallback = null;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * True only while connectDevice waits for the adapter to reach STATE_ON.
     */
    private boolean bConnectAfterBtOn = false;
    /**
     * Registered in the constructor for adapter state changes and unregistered in shutDown.
     */
    private BroadcastReceiver mBluetoothReceiver = null;
}
