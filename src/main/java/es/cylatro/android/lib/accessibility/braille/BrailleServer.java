package es.cylatro.android.lib.accessibility.braille;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.R;

/**
 * Service that will handle the braille interaction.
 */
public class BrailleServer extends Service implements BrailleServerCallback {
    
    /**
     * Debug TAG.
     */
    private static final String TAG = "BT"; 
    
    /**
     * Connect Message.
     */
    private static final int MSG_CONNECT = 2;
    
    /**
     * Disconnect Message.
     */
    private static final int MSG_DISCONNECT = 3;
    
    /**
     * AddMessageMessage. 
     */
    private static final int MSG_ADDMESSAGE = 4;
    
    /**
     * Timer to reconnect after disconnection.
     */
    private static final int RECONNECT_TIMER = 1;
    
    /**
     * Wait time to reconnect the braille device.
     */
    private static final int RECONNECT_TIMEOUT = 5000;
    
    /**
     * Internal use, high priority (to introduce braille contents into the speech stream).
     */
    private static final int PRIORITY_BRAILLE = 21;
    
    /**
     * Default priority level for system notification speech.
     */
    private static final int PRIORITY_NOTIFICATION = 10000;
    
    /**
     * Braille Commands Engine.
     */
    private BrailleEngine mEngine = null;
    
    /**
     * Braille Enabled State flag for Thread safety.
     */
    private boolean bBrailleEnabled = false;
    
    /**
     * bDisconnectUserRequest flag for Thread safety.
     */
    private boolean bDisconnectUserRequest = false;
    
    /**
     * bConnectUserRequestflag for Thread safety.
     */
    private boolean bConnectUserRequest = false;
    
    /**
     * Client callback interface.
     */
    private IBrailleCallback mClientCallback = null;
    
    /**
     * Client last system tick registered. Used to prevent conflicts due registration delays.
     */
    private long mLastSystemTickMillis = 0;
    
    /**
     * Timestamp to prevent conflicts due registration delays. Timestamp set by client.
     */
    private long mClientCallbackTimestamp = 0;
    
    /**
     * Message handler for asynchronous requests.
     */
    private Handler mHandler = null; 

    /**
     * Power Manager instance. Used to create wake lock.
     */
    private PowerManager mPowerManager = null;
    
    /**
     * WakeLock Instance.
     */
    private PowerManager.WakeLock mWakeLock = null;
    
    /**
     * Value returned by the service.
     */
    private final IBrailleServer.Stub mBinder = new IBrailleServer.Stub() {

        @Override
        public void setClientCallback(IBrailleCallback cbk, long timestamp) {
            synchronized (BrailleServer.this) {
                // Uptime below the last recorded tick means the stored timestamp order can no
                // longer be compared, so this request is treated like a timestamp of 0, which is
                // always accepted.
                if (SystemClock.uptimeMillis() < mLastSystemTickMillis) {
                    timestamp = 0;
                }
                mLastSystemTickMillis = SystemClock.uptimeMillis();
                
                // A nonzero timestamp older than the current one is a late registration and is
                // dropped. For example, with 500 stored, 300 is ignored and 700 is accepted. A
                // timestamp of 0 is always accepted and resets the stored value to 0, so any later
                // nonzero timestamp wins.
                if ((timestamp != 0) && (timestamp < mClientCallbackTimestamp)) {
                    Log.e(TAG, "setClientCallback. Ignoring late registration request");
                } else {
                    mClientCallback = cbk;
                    mClientCallbackTimestamp = timestamp;
                }
            }
        }
        
        @Override
        public boolean isBrailleEnabled() {
            return BrailleServer.this.getIsBrailleEnabled();
        }
        
        @Override
        public void addMessage(BrailleMessage message) {
            // Binder calls arrive on binder threads. Posting to mHandler runs all engine work on
            // the handler's thread, one message at a time.
            Message msg = Message.obtain();
            msg.what = MSG_ADDMESSAGE;
            msg.obj = message;
            mHandler.sendMessage(msg);
        }

        @Override
        public void connectDevice() {
            // The flag is set before posting, so connectDevice sees it when the message is
            // handled.
            setConnectUserRequest(true);
            Message msg = Message.obtain();
            msg.what = MSG_CONNECT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void disconnectDevice() {
            setDisconnectUserRequest(true);
            Message msg = Message.obtain();
            msg.what = MSG_DISCONNECT;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void notifySettingsChange(String szSetting) {
            // Unlike connect and disconnect, this runs directly on the calling binder thread
            // rather than through mHandler.
            onSettingChanged(szSetting);
        }
       
    };
    
    /**
     * Constructor.
     */
    public BrailleServer () {
        // Create the handler.
        mHandler = new Handler() {
            // Codes that are not listed are ignored. RECONNECT_TIMER uses its own code so
            // stopReconnectTimer removes only the pending reconnect.
            @Override
            public void dispatchMessage(Message msg) {
                switch(msg.what) {
                    case MSG_CONNECT: {
                        BrailleServer.this.connectDevice();
                    }break;
                    case MSG_DISCONNECT: {
                        BrailleServer.this.disconnectDevice();
                    }break;
                    case MSG_ADDMESSAGE: {
                        mEngine.addMessage((BrailleMessage) msg.obj);
                    }break;
                    case RECONNECT_TIMER: {
                        BrailleServer.this.connectDevice();
                    }break;
                }
            }
          
        };
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "BrailleServer onCreate");
        // Get Power Manager instance.
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        
        mLastSystemTickMillis = SystemClock.uptimeMillis();
        // Create the engine.
        mEngine = new BrailleEngine(this);
        mEngine.setBrailleCallback(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.i(TAG, "BrailleServer onDestroy");
        // This must run before mClientCallback is cleared, because the unmute command is sent
        // through the client.
        requestToggleMute(false);
        
        // Drops queued connect, disconnect, message and reconnect work so none of it runs against
        // the engine after it is set to null below.
        mHandler.removeCallbacksAndMessages(null);
        
        bBrailleEnabled = false;
        mClientCallback = null;
        
        broadcastBrailleStatusChange(4);
        
        if (mEngine != null) {
            // The engine callback is detached before disconnecting, so the engine's disconnect no
            // longer calls back into this service while it is shutting down.
            mEngine.setBrailleCallback(null);
            
            mEngine.disconnectDevice();
            mEngine.shutDown();
            mEngine = null;
        }
        
        // Remove WAKE-LOCK.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is the IBrailleServer class name gets the binder. Any other
        // action gets null and cannot bind.
        if (IBrailleServer.class.getName().equals(intent.getAction())) {
            return mBinder;
        }

        return null;
    }
    
    /**
     * Returns is braille is enabled or not.
     * @return True if braille is enabled or false otherwise.
     */
    private boolean getIsBrailleEnabled() {
        synchronized (this) {
            return bBrailleEnabled;
        }
    }
    
    /**
     * Sets whether braille is enabled or not.
     * @param bEnabled - True if Braille is enabled or false otherwise.
     */
    private void setIsBrailleEnabled(boolean bEnabled) {
        synchronized (this) {
            bBrailleEnabled = bEnabled;
        }
    }
    
    /**
     * Sets if user requested to disconnected the device or not.
     * @param bValue True if user disconnected or false otherwise.
     */
    private void setDisconnectUserRequest(boolean bValue) {
        synchronized (this) {
            bDisconnectUserRequest = bValue;
        }
    }
    
    /**
     * Sets if user requested to connect the device or not.
     * @param bValue True if user connected or false otherwise. 
     */
    private void setConnectUserRequest(boolean bValue) {
        synchronized (this) {
            bConnectUserRequest = bValue;
        }
    }
    
    /**
     * Returns if user requested to disconnect the device or not.
     * @return True if user disconnected or false otherwise.
     */
    private boolean getDisconnectUserRequest() {
        synchronized (this) {
            return bDisconnectUserRequest;
        }        
    }
    
    /**
     * Returns if user requested to connect the device or not.
     * @return True if user connected or false otherwise.
     */
    private boolean getConnectUserRequest() {
        synchronized (this) {
            return bConnectUserRequest;
        }
    }
    
    /**
     * Disconnects the currently connected device.
     */
    private void disconnectDevice() {
        stopReconnectTimer();
        mEngine.disconnectDevice();
    }
    
    /**
     * Connects the currently selected device.
     */
    private void connectDevice() {
        // Clearing any pending reconnect first stops the timer from firing a second attempt right
        // after this one.
        stopReconnectTimer();
        
        if (getIsBrailleEnabled() == true) {
            Log.i(TAG, "connectDevice. Ignoring request since braille is already enabled.");
            return;
        }
        
        // Status is spoken only for an explicit connect request. Attempts from the reconnect timer
        // have no request flag, so they stay silent apart from the broadcast.
        boolean bDisplayStatus = getReportStatusChange() && getConnectUserRequest();
        // Both request flags are cleared here, so a later drop that the user did not request is
        // treated as unexpected by onBrailleDisconnected.
        setConnectUserRequest(false);
        setDisconnectUserRequest(false);
        
        final String KEY_DEVICE = "access_commonprefs_brailledevice";
        final String KEY_MODEL = "access_commonprefs_brailledevicemodel";
        final String szDeviceName = getStringSetting(KEY_DEVICE, null);
        final String szDeviceModel = getStringSetting(KEY_MODEL, null);
        
        final BrailleDeviceInfo bi = BrailleDeviceInfo.fromString(szDeviceName, szDeviceModel);

        if ((bi == null) || (bi.isValid() == false)) {
            Log.e(TAG, "Cannot connect to device. Braille is not (correctly) configured.");
            if (bDisplayStatus) {
                speak(PRIORITY_NOTIFICATION, getString(R.string.access_braille_enablingerror));
            }
            broadcastBrailleStatusChange(3);
        } else {    
            Log.v(TAG, "Connecting to device: " + bi.getDeviceAddress() + " protocol Id: " + bi.getProtocolId() +
                      " device id: " + bi.getDeviceId() + " isBluetooth: " +  bi.isBluetoothProtocol());
            
            mEngine.setDeviceInfo(bi);
            boolean bConnected = mEngine.connectDevice();
        
            if (bConnected == false) {
                if (bDisplayStatus) {
                    speak(PRIORITY_NOTIFICATION, getString(R.string.access_braille_enablingerror));
                }
                broadcastBrailleStatusChange(3);
            } else {
                // 2 is sent when the engine accepts the connect. onBrailleConnected sends 1 later,
                // and both failure paths send 3.
                broadcastBrailleStatusChange(2);
                if (bDisplayStatus) {
                    speak(PRIORITY_NOTIFICATION, getString(R.string.access_braille_enabling));
                }
            }
        }
    }

    @Override
    public void simulateKey(int keyCode, boolean bShift) {
        // Each key from the display recreates the wake lock, once mPowerManager is set in
        // onCreate.
        reportUserActivity();
        
        if (mClientCallback != null) {
            try {
                // Exceptions from the client are swallowed, so a client that has died does not
                // break the engine's key handling.
                mClientCallback.simulateKey(keyCode, bShift);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public void simulateChar(char ch) {
        reportUserActivity();
        
        if (mClientCallback != null) {
            try {
                mClientCallback.simulateChar(ch);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public void invokeCommand(BrailleKeys keys) {
        reportUserActivity();
        
        if (mClientCallback != null) {
            try {
                mClientCallback.invokeCommand(keys);
            } catch (Exception ex) {
                
            }
        }        
    }
    
    @Override
    public void addTextToCurrentControl(String szText, boolean bSpeak) {
        reportUserActivity();
        
        if (mClientCallback != null) {
            try {
                mClientCallback.addTextToCurrentControl(szText, bSpeak);
            } catch (Exception ex) {
                
            }
        }        
    }

    @Override
    public void onBrailleConnected() {
        stopReconnectTimer();
        
        reportUserActivity();
        
        // Check the braille keep device on setting.
        if (getBooleanSetting("access_commonprefs_braillekeepdeviceon", false) == true) {
            // Create the wake lock for braille.
            createAndAquireWakeLock();
        }
        
        // The client is muted before the enabled flag is set and before it is told about the
        // connection.
        requestToggleMute(true);
        setIsBrailleEnabled(true);
    
        if (mClientCallback != null) {
            try {
                mClientCallback.onBrailleConnected();
            } catch (Exception ex) {
                
            }
        }
        
        broadcastBrailleStatusChange(1);
        
        if (getReportStatusChange()) {
            speak(PRIORITY_NOTIFICATION, getString(R.string.access_braille_enabled));
        }
    }

    @Override
    public void onBrailleDisconnected() {
        
        // Client notification, unmute and the broadcast happen only after a successful connect, so
        // a failed attempt sends no disconnect.
        if (getIsBrailleEnabled()) {
            if (mClientCallback != null) {
                try {
                    mClientCallback.onBrailleDisconnected();
                } catch (Exception ex) {
                    
                }
            }
            
            requestToggleMute(false);
            broadcastBrailleStatusChange(4);
        }
        
        // Remove the wake lock.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        
        boolean bSchedulingReconnect = false;
        
        setIsBrailleEnabled(false);
        // A user-requested disconnect can turn Bluetooth off. Only an unrequested one can schedule
        // a reconnect. A user request without the Bluetooth setting does neither.
        if (getDisconnectUserRequest() && getBooleanSetting("access_commonprefs_brailleturnoffbluetooth", false)) {
            mEngine.turnOffBluetooth();
        } else if (getDisconnectUserRequest() == false && getBooleanSetting("access_commonprefs_brailleautomaticreconnect", false)) {
            Log.i(TAG, "Scheduled reconnection of braille in " + RECONNECT_TIMEOUT + " secs.");
            startReconnectTimer();
            bSchedulingReconnect = true;
        }
        
        // In the case of braille being disable, notify only if we are not trying to reconnect automatically.
        if (getReportStatusChange() &&
            (bSchedulingReconnect == false)) {
            speak(PRIORITY_NOTIFICATION, getString(R.string.access_braille_disabled));
        }
    }
    
    @Override
    public void activate(int iPos) {
        reportUserActivity();
        
        if (mClientCallback != null) {
            try {
                mClientCallback.activate(iPos);
            } catch (Exception ex) {
                
            }
        }        
    }

    @Override
    public void speak(String szMsg) {
        // Speech that comes from the braille display uses PRIORITY_BRAILLE, and stopSpeech stops
        // only that priority.
        speak(PRIORITY_BRAILLE, szMsg);
    }
    
    @Override
    public void speak(int priority, String szMessage) {
        if (mClientCallback != null) {
            try {
                mClientCallback.speak(priority, szMessage);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public void stopSpeech() {
        if (mClientCallback != null) {
            try {
                mClientCallback.stop(PRIORITY_BRAILLE);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public void setIntSetting(String key, int value) {
        if (mClientCallback != null) {
            try {
                mClientCallback.setIntSetting(key, value);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public void setBooleanSetting(String key, boolean value) {
        if (mClientCallback != null) {
            try {
                mClientCallback.setBooleanSetting(key, value);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public void setStringSetting(String key, String value) {
        if (mClientCallback != null) {
            try {
                mClientCallback.setStringSetting(key, value);
            } catch (Exception ex) {
                
            }
        }
    }
    
    @Override
    public int getIntSetting(String key, int defaultValue) {
        // The default is returned when no client is registered or the call throws. Until a client
        // registers, status speech therefore defaults to on and all other boolean settings to off.
        int iVal = defaultValue;
        
        if (mClientCallback != null) {
            try {
                iVal = mClientCallback.getIntSetting(key, defaultValue);
            } catch (Exception ex) {
                
            }
        }
        
        return iVal;
    }
    
    @Override
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        boolean bVal = defaultValue;
        
        if (mClientCallback != null) {
            try {
                bVal = mClientCallback.getBooleanSetting(key, defaultValue);
            } catch (Exception ex) {
                
            }
        }
        
        return bVal;
    }
      
    @Override
    public String getStringSetting(String key, String defaultValue) {
        String szVal = defaultValue;
        
        if (mClientCallback != null) {
            try {
                szVal = mClientCallback.getStringSetting(key, defaultValue);
            } catch (Exception ex) {
                
            }
        }
        
        return szVal;
    }
    
    /**
     * Notifies system to toggle mute state.
     * @param bValue True to mute or false to unmute.
     */
    public void requestToggleMute(boolean bValue) {
        if (mClientCallback != null) {
            try {
                BrailleKeys bk = new BrailleKeys();

                // 1000 is sent to mute and 1001 to unmute, both through invokeCommand like a key
                // command. Nothing is sent while no client is registered.
                if (bValue == true) {
                    bk.setSuggestedCommand(1000);
                } else {
                    bk.setSuggestedCommand(1001);
                }
                
                mClientCallback.invokeCommand(bk);
            } catch (Exception ex) {
               
            }
        }
    }
    
    /**
     * Starts the reconnection timer.
     */
    private void startReconnectTimer() {
        Message msg = Message.obtain();
        msg.what = RECONNECT_TIMER;
        mHandler.sendMessageDelayed(msg, RECONNECT_TIMEOUT);
    }
    
    /**
     * Stops the reconnect timer if exists.
     */
    private void stopReconnectTimer() {
        mHandler.removeMessages(RECONNECT_TIMER);    
    }
    
    /**
     * Retuns if status change must be reported or not. 
     * @return true if status change must be reported or false otherwise.
     */
    private boolean getReportStatusChange() {
        return getBooleanSetting("access_commonprefs_braillespeakstatus", true);
    }
    
    /**
     * Helper function to report user activity.
     * It recreates and acquires the wake lock.
     */
    private void reportUserActivity() {
        if (mPowerManager != null) {
            createAndAquireWakeLock();
        }
    }
    
    /**
     * Creates and aquires a wake lock.
     */
    private void createAndAquireWakeLock() {
        // Any existing lock is released first, so at most one lock is held. If creation throws,
        // the error is only logged and mWakeLock may be left null.
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            
            // From API 17 only the CPU is kept awake. Older versions use a dim screen lock that
            // also turns the screen on when acquired.
            if (Build.VERSION.SDK_INT >= 17) {
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BrailleServer.class.toString());
           } else {
                mWakeLock = mPowerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP), BrailleServer.class.toString());
           }
            // Without reference counting, a single release frees the lock however many times
            // acquire was called.
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire();
          } catch (Exception ex) {
                Log.e(TAG, "createAndAquireWakeLock EXCEPTION: " + ex);
          }
    }
    
    /**
     * Informs the braille service that a setting changed.
     * @param szSetting Key of the changed setting, or null if unknown.
     */
    public void onSettingChanged(String szSetting) {
        
        // A null key means the change is unknown, so all braille settings are reloaded. The wake
        // lock and device checks below need a non-null key and are skipped. Keys are matched
        // ignoring case.
        if ((szSetting == null) ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailleshowcontrolindicator") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailleuncontractwordundercursor") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailleinputgrade") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailleoutputgrade") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailletable_6dot") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailletable_8dot") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailletable_grade1") ||
           szSetting.equalsIgnoreCase("access_commonprefs_brailletable_grade2") ||
           szSetting.equalsIgnoreCase("access_commonprefs_braillelongpressmode") ||
           szSetting.equalsIgnoreCase("access_commonprefs_braillemode") ||
           szSetting.equalsIgnoreCase("access_commonprefs_braillecursorblink")) {
            Log.i(TAG, "Realoading Braille Settings due to change.");
            mEngine.loadBrailleSettings();
        }
        
        // Recreate or drop the wake lock according to the keep device on setting.
        if ((szSetting != null) && szSetting.equalsIgnoreCase("access_commonprefs_braillekeepdeviceon")) {
            // The lock is always dropped, then recreated only while braille is connected and the
            // setting is on.
            boolean bKeepAlive = getBooleanSetting("access_commonprefs_braillekeepdeviceon", false);
            
            if (mWakeLock != null)  {
                mWakeLock.release();
                mWakeLock = null;
            }
            
            if ((getIsBrailleEnabled() == true) && bKeepAlive) {
                createAndAquireWakeLock();
            }
        }
        
        // We need to disconnect the device in order to reconnect to new device.
        if (((szSetting != null) && (szSetting.equalsIgnoreCase("access_commonprefs_brailledevice") || szSetting.equalsIgnoreCase("access_commonprefs_brailledevicemodel"))) &&
            (getIsBrailleEnabled() == true)) {
            // This disconnect does not set the user-request flag. If automatic reconnect is on,
            // onBrailleDisconnected therefore schedules a reconnect, which reads the new device
            // settings after RECONNECT_TIMEOUT.
            disconnectDevice();
        }
    }
    
    /**
     * Broadcasts braille device status change.
     * @param iStatus Braille Status Change.
     */
    private void broadcastBrailleStatusChange(int iStatus) {
        Intent intent = new Intent("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_BRAILLESTATUSCHANGE");
        intent.putExtra("status", iStatus);

        sendBroadcast(intent);            
    }
    
    /**
     * Displays the message in transient mode. The message will be cleared
     * from braille display inmediately after finished.
     * @param szMessage Text to display.
     */
    private void displayTransientMessage(String szMessage) {
        
        // Sanitize parameter.
        if ((mEngine != null) &&
            (szMessage != null)) {
            // Construct message.
            BrailleMessage msg = new BrailleMessage();
            msg.mAction = 6;
            msg.mText = szMessage;
            
            try {
                mEngine.addMessage(msg);
            } catch (Exception ex) {
                // Do nothing.
            }
        }        
    }    
}
