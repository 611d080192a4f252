package es.cylatro.android.lib.accessibility.braille;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Esta clase es el punto de acceso que deben usar las aplicaciones
 * para que sus textos sean visualizados usando el servicio de Braille.
 */
public class BrailleClient extends IBrailleCallback.Stub
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** Etiqueta de debug */
	private static final String TAG = "BT";

	/** Servicio de Braille, a través del cual enviamos y recibimos datos */
	private IBrailleServer mService = null;

	/** Contexto con el que se ha creado este objeto */
	private Context mContext = null;

	/** Nos conectamos al servicio de Braille usando este objeto */
	private MyServiceConnection mConnection = null;

	/** Objeto con los callbacks que serán notificados por este BrailleClient */
	private BrailleClientCallback mCallback = null;

	/** Está habilitada la opción de conectar en cuanto se pueda con el Braille TRUE o no FALSE */
	private boolean bMustEnableAtConnect = false;

	/** Preferencias por defecto */
	private SharedPreferences sharedPreferences = null;

	/** Indica si hay un servicio de Braille instalado en el dispositivo */
	private boolean bBrailleInstalled = false;

	/** Marca de tiempo con la que se ha registrado el callback actual */
	private long mCallbackTimestamp = 0;

	/** Mensajes que se reciben en este proceso */
	// Identificadores de los tipos de mensajes
	private static final int EVENT_HANDLER_MSG_BRAILLEMESSAGE = 7;
	// Objeto que se usará para comunicar con este proceso los mensajes
	private Handler mHandler = null;

	/** Clase interna que encapsula los mensajes que se envían desde el BrailleServer al BrailleClient */
	private class BrailleEngineMessage {
		// Tipos de mensajes que se envían
		static final int MSG_SIMULATEKEY = 1;
		static final int MSG_SIMULATECHAR = 2;
		static final int MSG_INVOKECOMMAND = 3;
		static final int MSG_ADDTEXTTOCURRENTCONTROL = 4;
		static final int MSG_ACTIVATE = 5;
		static final int MSG_ONBRAILLECONNECTED = 6;
		static final int MSG_ONBRAILLEDISCONNECTED = 7;
		static final int MSG_REFRESHCONTENTS = 8;
		static final int MSG_SPEAK = 9;
		static final int MSG_STOP = 10;

		// Mensaje actual
		int type;
		int code;
		String text;
		boolean flag;
		char character;
		BrailleKeys keys;
		int extra;
	}

	/** CONSTRUCTOR **/
	public BrailleClient(Context ctx, boolean bInSameProcess) {
		mContext = ctx;

		if (!bInSameProcess)
			sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(mContext);

		// Averiguamos si Braille está instalado en el dispositivo (para esto se analiza el nombre del paquete que proporciona el Servicio de Braille)
		// Se supone que si hay un servicio instalado se puede usar.
		String strBraillePackageName = getBrailleServerPackageName();
		if (strBraillePackageName != null)
			bBrailleInstalled = true;
		else
			bBrailleInstalled = false;

		// Construimos el objeto que nos servirá para recibir los mensajes
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case EVENT_HANDLER_MSG_BRAILLEMESSAGE:
						handleBrailleMessage((BrailleEngineMessage) msg.obj);
						break;
				}
			}
		};
	}

	public BrailleClient(Context ctx) {
		this(ctx, false);
	}

	private void handleBrailleMessage(BrailleEngineMessage braillemsg) {
		// Si el mensaje es null o la callback es null, no procesamos el mensaje
		if ((braillemsg == null) || (mCallback == null))
			return;

		// Llamamos a la callback en función del tipo de mensaje que se nos ha enviado
		if (braillemsg.type == BrailleEngineMessage.MSG_INVOKECOMMAND)
			mCallback.onBrailleInvokeCommand(braillemsg.keys);
		else if (braillemsg.type == BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL)
			mCallback.onBrailleAddTextToCurrentControl(braillemsg.text, braillemsg.flag);
		else if (braillemsg.type == BrailleEngineMessage.MSG_ONBRAILLECONNECTED)
			mCallback.onBrailleConnected();
		else if (braillemsg.type == BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED)
			mCallback.onBrailleDisconnected();
		else if (braillemsg.type == BrailleEngineMessage.MSG_REFRESHCONTENTS)
			mCallback.onBrailleRefreshContents();
		else if (braillemsg.type == BrailleEngineMessage.MSG_SIMULATECHAR)
			mCallback.onBrailleSimulateChar(braillemsg.character);
		else if (braillemsg.type == BrailleEngineMessage.MSG_SIMULATEKEY)
			mCallback.onBrailleSimulateKey(braillemsg.code, braillemsg.flag);
		else if (braillemsg.type == BrailleEngineMessage.MSG_ACTIVATE)
			mCallback.onBrailleActivate(braillemsg.code);
		else if (braillemsg.type == BrailleEngineMessage.MSG_SPEAK)
			mCallback.onBrailleSpeak(braillemsg.code, braillemsg.text);
		else if (braillemsg.type == BrailleEngineMessage.MSG_STOP)
			mCallback.onBrailleStop(braillemsg.code);
	}

	private void sendMessage(BrailleEngineMessage msg) {
		// Si hay mensaje, lo pasamos al hilo del Handler
		if (msg != null) {
			Message message = Message.obtain();
			message.what = EVENT_HANDLER_MSG_BRAILLEMESSAGE;
			message.obj = msg;
			mHandler.sendMessage(message);
		}
	}

	// Averigua el nombre del paquete que contiene el Servicio de Braille para que podamos conectarnos a él
	private String getBrailleServerPackageName() {
		String strPackageName = null;

		// Examinamos la lista de servicios que tengan "es.cylatro.android.lib.accessibility.braille.BrailleServer" como IntentFilter
		try {
			strPackageName = resolvePreferredServicePackage(mContext, "es.cylatro.android.lib.accessibility.braille.BrailleServer");
		}
		catch (Exception ex) {
		}

		return strPackageName;
	}

	/**
	 * Connect with the braille service.
	 *
	 * @return true (successfully connected) or false (otherwise)
	 */
	public boolean connect() {
		// If we are connected, do nothing
		if (mService != null)
			return true;

		// Obtain the server name
		String strBrailleServerName = getBrailleServerPackageName();
		if (strBrailleServerName == null)
			return false;

		// Los cambios en las preferencias de Braille se notifican al servidor
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Connect with the server
		boolean bReturn = false;
		if (mConnection != null) {
			try {
				mContext.unbindService(mConnection);
			}
			catch (Exception ex) {
			}
		}
		try {
			mConnection = new MyServiceConnection();
			Intent srv = new Intent();
			// El servidor tiene el mismo nombre de clase en cualquier paquete que lo ofrezca
			srv.setClassName(strBrailleServerName, BrailleServer.class.getName());

			srv.setAction(IBrailleServer.class.getName());
			bReturn = mContext.bindService(srv, mConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception ex) {
			Log.e(TAG, "Braille connect EXCEPTION: " + ex);
		}

		// Return the result
		return bReturn;
	}

	/** Averigua si Braille está instalado en el dispositivo */
	public boolean isBrailleInstalled() {
		return bBrailleInstalled;
	}

	/** Averigua si Braille está configurado correctamente */
	public boolean isBrailleConfigured() {
		boolean bBrailleConfigured = false;

		if ((sharedPreferences != null) && bBrailleInstalled) {
			BrailleDeviceInfo infoBraille = BrailleDeviceInfo.fromSharedPreferences(sharedPreferences);

			if (infoBraille.isValid())
				bBrailleConfigured = true;
		}

		return bBrailleConfigured;
	}

	/**
	 * Release the resource
	 *
	 * @return true
	 */
	public boolean release() {
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		// If not connected nor bound, there is nothing to release
		if ((mService == null) && (mConnection == null))
			return true;

		// Remove messages from queue
		mHandler.removeMessages(BrailleEngineMessage.MSG_ACTIVATE);
		mHandler.removeMessages(BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL);
		mHandler.removeMessages(BrailleEngineMessage.MSG_INVOKECOMMAND);
		mHandler.removeMessages(BrailleEngineMessage.MSG_ONBRAILLECONNECTED);
		mHandler.removeMessages(BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED);
		mHandler.removeMessages(BrailleEngineMessage.MSG_REFRESHCONTENTS);
		mHandler.removeMessages(BrailleEngineMessage.MSG_SIMULATECHAR);
		mHandler.removeMessages(BrailleEngineMessage.MSG_SIMULATEKEY);
		mHandler.removeMessages(BrailleEngineMessage.MSG_SPEAK);
		mHandler.removeMessages(BrailleEngineMessage.MSG_STOP);

		// Release Service
		mService = null;
		if (mConnection != null) {
			try {
				mContext.unbindService(mConnection);
			}
			catch (Exception ex) {
			}

			// Reset the connection
			mConnection = null;
		}

		return true;
	}

	/**
	 * Set the braille callbacks.
	 * Only if callbacks not be null, BrailleClient will
	 * intercept messages from braille input.
	 *
	 * @param callback
	 * @return old callback
	 */
	public synchronized BrailleClientCallback setCallback(BrailleClientCallback callback, long timestamp) {
		// Update the property
		BrailleClientCallback clbkOld = mCallback;

		mCallback = callback;
		// Save the time stamp
		mCallbackTimestamp = timestamp;

		// Tell server about our callback timestamp
		if (mService != null) {
			try {
				mService.setClientCallback(this, mCallbackTimestamp);
			}
			catch (Exception ex) {
			}
		}

		return clbkOld;
	}

	/** Registra el callback usando como marca de tiempo el momento actual */
	public BrailleClientCallback setCallback(BrailleClientCallback callback) {
		return setCallback(callback, SystemClock.uptimeMillis());
	}

	/**
	 * Enable Braille service
	 *
	 */
	public void enableBraille() {
		Log.d("C4A", "enableBraille");
		if (mService != null) {
			try {
				Log.d("C4A", "calling mService.connectDevice");
				mService.connectDevice();
				Log.d("C4A", "back from mService.connectDevice");
			}
			catch (Exception ex) {
				Log.e("C4A", "EXCEPTION ENABLING BRAILLE");
				ex.printStackTrace();
			}
		}
		else {
			Log.d("C4A", "mService IS NULL!!!");
			bMustEnableAtConnect = true;
		}
	}

	/** Activa Braille al inicio */
	public void enableBrailleAtStartup() {
		if ((sharedPreferences != null) && bBrailleInstalled) {
			// Comprobamos si se deben conectar al Braille al inicio
			if (sharedPreferences.getBoolean("access_commonprefs_brailleautomaticreconnect", false))
				enableBraille();
		}
	}

	/**
	 * Disable braille service.
	 *
	 */
	public void disableBraille() {
		Log.d("C4A", "disableBraille");
		if (mService != null) {
			try {
				Log.d("C4A", "call to disconnectService");
				mService.disconnectDevice();
				Log.d("C4A", "back from disconnec tService");
			}
			catch (Exception ex) {
				Log.e("C4A", "EXCEPTION DISABLING BRAILLE");
				ex.printStackTrace();
			}
		}
		else {
			Log.d("C4A", "mService IS NULL!!!");
			bMustEnableAtConnect = false;
		}

		Log.d("C4A", "disableBraille finished");
	}

	/** Averigua si el Braille está conectado */
	public boolean isBrailleEnabled() {
		// Inicializamos variables
		boolean bEnabled = false;

		// Si el objeto del servidor está instanciado, pedimos al servidor que nos informe al respecto
		if (mService != null) {
			try {
				bEnabled = mService.isBrailleEnabled();
			}
			catch (Exception ex) {
			}
		}

		return bEnabled;
	}

	/**
	 * Defines if next add() method call will have text start at the beginning or not.
	 * This setting applies only for the next call to add() method.
	 *
	 * @param startPositionType Start position type (see BrailleMessage).
	 * @return True if set was successful, false if some problem.
	 */
	public boolean setBrailleStartPosition(int startPositionType) {
		if (!isBrailleEnabled())
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 0;
		bmsg.mOutputPositionType = startPositionType;

		return processAddMessage(bmsg);
	}

	/**
	 * Adds a text buffer to print it on the braille device.
	 *
	 * @param strTextToSpeek Text to send to the braille device.
	 * @param textType Displayed text type (see BrailleMessage).
	 * @param id Id for the control which message belongs to.
	 * @param start Selection start (within text).
	 * @param end Selection end (within text).
	 * @param startOutput Cursor position.
	 * @return  True if set was successful, false if some problem
	 */
	public boolean add(String strTextToSpeek, int textType, int id, int start, int end, int startOutput) {
		if (!isBrailleEnabled())
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 1;
		bmsg.mText = processText(strTextToSpeek);
		bmsg.mRecordType = textType;
		bmsg.mId = id;
		bmsg.mSelectionStart = start;
		bmsg.mSelectionEnd = end;
		bmsg.mCursorPosition = startOutput;

		return processAddMessage(bmsg);
	}

	/**
	 * Displays a text with its role information on the braille device.
	 *
	 * @param strText                  Text to display in braille device.
	 * @param roleType
	 * @param roleSpecificStringType
	 * @param roleQuantity
	 * @param roleState
	 * @param level
	 * @param id
	 * @param selectionStart
	 * @param selectionEnd
	 */
	public boolean displayRoleText(String strText, int roleType, int roleSpecificStringType, int roleQuantity, int roleState, int level, int id, int selectionStart, int selectionEnd) {
		if (!isBrailleEnabled())
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 4;
		bmsg.mText = processText(strText);
		bmsg.mRoleType = roleType;
		bmsg.mItemIndex = roleSpecificStringType;
		bmsg.mItemCount = roleQuantity;
		bmsg.mRoleState = roleState;
		bmsg.mItemLevel = level;
		bmsg.mId = id;
		bmsg.mSelectionStart = selectionStart;
		bmsg.mSelectionEnd = selectionEnd;

		return processAddMessage(bmsg);
	}

	/**
	 * Appends a text with its role information to the braille device contents.
	 *
	 * @param strText                  Text to display in braille device.
	 * @param roleType
	 * @param roleSpecificStringType
	 * @param roleQuantity
	 * @param roleState
	 * @param level
	 * @param id
	 * @param selectionStart
	 * @param selectionEnd
	 */
	public boolean appendRole(String strText, int roleType, int roleSpecificStringType, int roleQuantity, int roleState, int level, int id, int selectionStart, int selectionEnd) {
		if (!isBrailleEnabled())
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 5;
		bmsg.mText = processText(strText);
		bmsg.mRoleType = roleType;
		bmsg.mItemIndex = roleSpecificStringType;
		bmsg.mItemCount = roleQuantity;
		bmsg.mRoleState = roleState;
		bmsg.mItemLevel = level;
		bmsg.mId = id;
		bmsg.mSelectionStart = selectionStart;
		bmsg.mSelectionEnd = selectionEnd;

		return processAddMessage(bmsg);
	}

	public boolean brailleOut(String strText, int textType, int cursorPosition, int id, int selectionStart, int selectionEnd) {
		// Si Braille no está conectado, salimos.
		if (!isBrailleEnabled())
			return false;

		BrailleMessage msg = new BrailleMessage();
		msg.mAction = 2;
		msg.mText = processText(strText);
		msg.mRecordType = textType;
		msg.mCursorPosition = cursorPosition;
		msg.mId = id;
		msg.mSelectionStart = selectionStart;
		msg.mSelectionEnd = selectionEnd;

		return processAddMessage(msg);
	}

	public boolean addToSpeechHistory(String strText) {
		if (!isBrailleEnabled() || (strText == null) || (strText.length() == 0))
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 3;
		bmsg.mText = processText(strText);

		return processAddMessage(bmsg);
	}

	public boolean displayTransientMessage(String strText) {
		if (!isBrailleEnabled() || (strText == null))
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 6;
		bmsg.mText = processText(strText);

		return processAddMessage(bmsg);
	}

	public boolean displayRoleTransient(String strText, int roleType, int roleSpecificStringType, int roleQuantity, int roleState, int level, int extra, int id, int selectionStart, int selectionEnd) {
		if (!isBrailleEnabled())
			return false;

		BrailleMessage bmsg = new BrailleMessage();
		bmsg.mAction = 7;
		bmsg.mText = processText(strText);
		bmsg.mRoleType = roleType;
		bmsg.mItemIndex = roleSpecificStringType;
		bmsg.mItemCount = roleQuantity;
		bmsg.mRoleState = roleState;
		bmsg.mItemLevel = level;
		bmsg.mId = id;
		bmsg.mSelectionStart = selectionStart;
		bmsg.mSelectionEnd = selectionEnd;

		return processAddMessage(bmsg);
	}

	public boolean render() {
		if (!isBrailleEnabled())
			return false;

		BrailleMessage msgToAdd = new BrailleMessage();
		msgToAdd.mAction = 8;

		return processAddMessage(msgToAdd);
	}

	public boolean startFlashing() {
		// Si Braille no está conectado, salimos.
		if (!isBrailleEnabled())
			return false;

		BrailleMessage msgToAdd = new BrailleMessage();
		msgToAdd.mAction = 9;

		return processAddMessage(msgToAdd);
	}

	public boolean stopFlashing() {
		// Si Braille no está conectado, salimos.
		if (!isBrailleEnabled())
			return false;

		BrailleMessage msgToAdd = new BrailleMessage();
		msgToAdd.mAction = 10;

		return processAddMessage(msgToAdd);
	}

	/**  Preprocesa el mensaje antes de enviarlo a Braille */
	private boolean processAddMessage(BrailleMessage msgToAdd) {
		// Inicializamos variables
		boolean bSuccessfullyAdded = false;

		// Preprocesamos el mensaje para pasar todas las letras a minúsculas, en caso de haberse habilitado en las preferencias la opción de "no anotar capitales"
		if ((msgToAdd.mText != null) && (sharedPreferences != null)) {
			if (sharedPreferences.getBoolean("access_commonprefs_braillesupresscapitalsign", false))
				msgToAdd.mText = msgToAdd.mText.toLowerCase();
		}

		// Procesamos el mensaje
		if (mService != null) {
			try {
				mService.addMessage(msgToAdd);

				bSuccessfullyAdded = true;
			}
			catch (Exception ex) {
			}
		}

		return bSuccessfullyAdded;
	}

	/** Devuelve el primer paquete que ofrezca el servicio distinto del propio; si no hay otro, el primero encontrado.
	 *  Solo cuentan el propio paquete y los firmados con su mismo certificado. */
	private String resolvePreferredServicePackage(Context pCtx, String action) {
		String strMainPackageName = null;
		try {
			PackageManager pm = pCtx.getPackageManager();

			String strOwnProcPackageName = pCtx.getApplicationContext().getPackageName();

			List<ResolveInfo> lPi = pm.queryIntentServices(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
			for (Iterator<ResolveInfo> it = lPi.iterator(); it.hasNext(); ) {
				String strPackageName = it.next().serviceInfo.packageName;
				if ((strPackageName.compareTo(strOwnProcPackageName) != 0) && (pm.checkSignatures(strOwnProcPackageName, strPackageName) != PackageManager.SIGNATURE_MATCH))
					it.remove();
			}

			if (lPi.size() > 0) {
				ResolveInfo info = lPi.get(0);
				strMainPackageName = info.serviceInfo.packageName;
			}

			for (ResolveInfo info : lPi) {
				Log.i(TAG, "Braille all : " + info.serviceInfo.packageName);
				if (info.serviceInfo.packageName.compareTo(strOwnProcPackageName) != 0) {
					strMainPackageName = info.serviceInfo.packageName;
					break;
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "resolvePreferredServicePackage exception: " + ex);
		}

		return strMainPackageName;
	}

	/*********************************************************************
	 * Metodos de IBrailleCallback.Stub.
	 *********************************************************************/
	public void simulateKey(int keyCode, boolean pressed) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_SIMULATEKEY;
		msg.code = keyCode;
		msg.flag = pressed;
		sendMessage(msg);
	}

	public void simulateChar(char ch) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_SIMULATECHAR;
		msg.character = ch;

		sendMessage(msg);
	}

	public void invokeCommand(BrailleKeys keysInvoked) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_INVOKECOMMAND;
		msg.keys = keysInvoked;

		sendMessage(msg);
	}

	public void addTextToCurrentControl(String text, boolean showInBraille) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL;
		msg.text = text;
		msg.flag = showInBraille;

		sendMessage(msg);
	}

	public void activate(int status) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_ACTIVATE;
		msg.code = status;

		sendMessage(msg);
	}

	public void speak(int start, String strText) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_SPEAK;
		msg.code = start;
		msg.text = strText;

		sendMessage(msg);
	}

	public void stop(int start) {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_STOP;
		msg.code = start;

		sendMessage(msg);
	}

	public void onBrailleConnected() {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_ONBRAILLECONNECTED;

		sendMessage(msg);
	}

	public void onBrailleDisconnected() {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED;

		sendMessage(msg);
	}

	public void onBrailleRefreshContents() {
		BrailleEngineMessage msg = new BrailleEngineMessage();
		msg.type = BrailleEngineMessage.MSG_REFRESHCONTENTS;

		sendMessage(msg);
	}

	/** Permite modificar las preferencias de Braille desde el servidor de Braille */
	public void setIntSetting(String key, int value) {
		if (!isBraillePreference(key) || (sharedPreferences == null))
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/** Permite modificar las preferencias de Braille desde el servidor de Braille */
	public void setBooleanSetting(String key, boolean value) {
		if (!isBraillePreference(key) || (sharedPreferences == null))
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/** Permite modificar las preferencias de Braille desde el servidor de Braille */
	public void setStringSetting(String key, String value) {
		if (!isBraillePreference(key) || (sharedPreferences == null))
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	private boolean isBraillePreference(String key) {
		return ((key.equalsIgnoreCase("access_commonprefs_brailleshowcontrolindicator")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailleuncontractwordundercursor")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailleinputgrade")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailleoutputgrade")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailletable_6dot")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailletable_8dot")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailletable_grade1")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailletable_grade2")) ||
			(key.equalsIgnoreCase("access_commonprefs_braillelongpressmode")) ||
			(key.equalsIgnoreCase("access_commonprefs_braillemode")) ||
			(key.equalsIgnoreCase("access_commonprefs_braillecursorblink")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailleturnoffbluetooth")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailleautomaticreconnect")) ||
			(key.equalsIgnoreCase("access_commonprefs_braillespeakstatus")) ||
			(key.equalsIgnoreCase("access_commonprefs_braillekeepdeviceon")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailledevice")) ||
			(key.equalsIgnoreCase("access_commonprefs_brailledevicemodel")));
	}

	/** Consultada por el servidor de Braille **/
	public int getIntSetting(String key, int defaultValue) {
		if (!isBraillePreference(key) || (sharedPreferences == null))
			return defaultValue;

		return sharedPreferences.getInt(key, defaultValue);
	}

	/** Consultada por el servidor de Braille **/
	public boolean getBooleanSetting(String key, boolean defaultValue) {
		if (!isBraillePreference(key) || (sharedPreferences == null))
			return defaultValue;

		return sharedPreferences.getBoolean(key, defaultValue);
	}

	/** Consultada por el servidor de Braille **/
	public String getStringSetting(String key, String defaultValue) {
		if (!isBraillePreference(key) || (sharedPreferences == null))
			return defaultValue;

		return sharedPreferences.getString(key, defaultValue);
	}

	/*********************************************************************
	 * Métodos de OnSharedPreferenceChangeListener.
	 *********************************************************************/
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (!isBraillePreference(key))
			return;

		// Notificamos al servidor de Braille que las preferencias han cambiado
		if (mService != null) {
			try {
				mService.notifySettingsChange(key);
			}
			catch (Exception ex) {
			}
		}
	}

	/** Elimina del texto las marcas de pausa ('\u00a8') seguidas de coma o punto (se quitan ambas) */
	private String processText(String strText) {
		if (strText == null)
			return null;

		try {
			String strResult = "";
			int nLength = strText.length();
			for (int i = 0; i < nLength; i++) {
				char ch = strText.charAt(i);
				if ((ch == '\u00a8') && (i < nLength - 1)) {
					int nNext = i + 1;
					if ((strText.charAt(nNext) == ',') || (strText.charAt(nNext) == '.')) {
						i = nNext;
						continue;
					}
				}
				strResult = strResult + ch;
			}
			strText = strResult;
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception: " + ex + " rollback final string.");
		}

		return strText;
	}

	/*********************************************************************
	 * Clase MyServiceConnection.
	 *********************************************************************/
	final class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// Obtenemos la interfaz del servidor de Braille
				Log.i(TAG, "onServiceConnected");
				mService = IBrailleServer.Stub.asInterface(service);
				if (mCallback != null)
					mService.setClientCallback(BrailleClient.this, mCallbackTimestamp);

				// Si se pidió habilitar Braille antes de conectar, lo hacemos ahora
				if (bMustEnableAtConnect) {
					mService.connectDevice();
				}

				bMustEnableAtConnect = false;
			}
			catch (Exception ex) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}

	}
}
