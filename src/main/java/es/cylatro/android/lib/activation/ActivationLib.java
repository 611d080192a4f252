package es.cylatro.android.lib.activation;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This is a wrapper class for the native part of the activation system. The native part is written
 * into a shared library named libCFActivation.so.<br/>
 * The object must be initialized calling initialize(), then it can be used to build requests, to
 * send them to the activation server and to manage responses.
 * It can also query the saved activation after a positive activation to get
 * informations about the license (expiration date, type, version, etc).
 */
public class ActivationLib { 
	
	/**
	 * The activation server URL used by this activation library.
	 */
	public static final String CF_ACTIVATION_URL = "http://activation.example/pc30/server/receive_activation.asp?message=";

	// ********************** IMPLEMENTATION DETAILS : Do not change ***********************
	// These constants define values of the corresponding enumerations declared in the activation
	// server. They must match. Do not tamper with them.
	/**
	 * Simply define an empty constructor.
	 */
	public ActivationLib() { }
	public static final int EActivationType_Unknown = 0;
	/**
	 * This is a trial activation request.
	 */
	public static final int EActivationType_Trial = 1;
	/**
	 * This is a full (never-expiring) activation request.
	 */
	public static final int EActivationType_Full = 2;
	/**
	 * This is a periodic activation.
	 */
	public static final int EActivationType_Subscription = 3;
	
	public static final int EActivationPlatformType_Unknown    = 0;
	public static final int EActivationPlatformType_PocketPC   = 1;
	public static final int EActivationPlatformType_Smartphone = 2;
	public static final int EActivationPlatformType_Symbian    = 3;
	public static final int EActivationPlatformType_Blackberry = 4;
	public static final int EActivationPlatformType_Android    = 5; 
	
	public static final int EPhoneIDType_Unknown = 0;
	/** If phone ID is the IMEI */
	public static final int EPhoneIDType_IMEI    = 1;
	/** If phone ID is the MEID */
	public static final int EPhoneIDType_MEID    = 2;
	/** If phone ID is the ESN */
	public static final int EPhoneIDType_ESN     = 3;
	/** If phone ID is the IMSI of the sim */
	public static final int EPhoneIDType_IMSI    = 4;
	/** If phone ID is something else not yet defined */
	public static final int EPhoneIDType_Other   = 5; 
	
	// *************** ACTIVATION REQUEST TYPES *****************************
	public static final int ERequest_UnknownRequest        = 0;
	public static final int ERequest_Trial                 = 1;
	public static final int ERequest_Normal                = 2;
	public static final int ERequest_Deactivation          = 3;
	public static final int ERequest_Undetermined          = 4;
	
	// ****************** ACTIVATION ERRORS **********************************************
    /** Activation success. */
	public static final int EActivationError_Success = 0;
	/** Could not connect to the activation server */
	public static final int EActivationError_CouldNotConnect = 1;
	/** The server returned nothing as answer to the request */
	public static final int EActivationError_NoResponseFromServer = 2;
	/** An invalid request was formed */
	public static final int EActivationError_InvalidRequestFormat = 3;
	/** The server answered but some error occurred */
	public static final int EActivationError_InternalServerError = 4;
	/** The serial number provided is banned */
	public static final int EActivationError_UserBanned = 5;
	/** Impossible to resolve activation response */
	public static final int EActivationError_CouldNotProcessResponse = 7;
	/** To be used when unknown errors appear. */
	public static final int EActivationError_Unknown = 6;
	/** Shared variables **/
	private String deviceId = null;
	private Context context = null;
	private TelephonyManager telManager = null;
	/** Cached Subscriber ID for System Testing **/
	private String cachedSubscriberId = null;
	
	/**
	 * Setup activation library by allocating all needed resources.
	 * 
	 * @param context
	 *            Application context.
	 * @param deviceId
	 *            The phone ID.
	 * @return <code>true</code> If all is ok.<br/>
	 *         <code>false</code> Otherwise.
	 */
	public boolean initialize(Context context, String deviceId) {
		boolean result = false;
		this.context = context;
		this.deviceId = deviceId;
		telManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		try { 
			Log.v("LicenseChecker", "initialize deviceId: " + this.deviceId);
			result = initializeImpl(this.deviceId, context.getApplicationContext().getFilesDir().getAbsolutePath());
		} catch (Exception e) { 
			Log.v("LicenseChecker", "ActivationLib EXCEPTION! " + e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Build the request to be sent to the server.
	 * 
	 * @param type
	 *            Activation type.
	 * @param productCode
	 *            The code of the product to activate.
	 * @param versionMajor
	 *            The major version number of the application to activate.
	 * @param versionMinor
	 *            The minor version number of the application to activate.
	 * @return The string representation of the built request message.
	 */
	public String buildRequest(int type, String productCode, int versionMajor, int versionMinor) {
		String result = null;
		String phoneID = deviceId;
		int phoneIdType = EPhoneIDType_Unknown;
		// Each phone should have a valid IMEI number, unless it is a wi-fi device or virtual one.
		String subscriberID = null;
		try { 
			if (cachedSubscriberId != null) {
				subscriberID = cachedSubscriberId;
			} else {
				subscriberID = telManager.getSubscriberId(); 
			}
		} catch (SecurityException se) { 
			subscriberID = null;
		}
		Log.v("LicenseChecker", "ActivationLib subscriber ID: " + subscriberID);
		if (subscriberID != null && isValidIMSI(subscriberID)) {
			phoneIdType = EPhoneIDType_IMSI;
			phoneID = subscriberID;
			Log.v("LicenseChecker", "Phone ID is IMSI: " + phoneID);
		} else if (isValidIMEI(deviceId)) {
			phoneIdType = EPhoneIDType_IMEI;
			phoneID = deviceId;
			Log.v("LicenseChecker", "Phone ID is IMEI: " + phoneID);
		} else {
			Log.v("LicenseChecker", "Phone ID is other: " + phoneID);
			phoneIdType = EPhoneIDType_Other;
		}
		// All phones are supposed to be android type.
		if (RequestNew()
				&& RequestSetType(type)
				&& RequestSetDeviceSerialNumber(getDeviceSerialNumber())
				&& RequestSetPlatformType(EActivationPlatformType_Android) 
				&& RequestSetPhoneIdType(phoneIdType)
				&& RequestSetPhoneId(phoneID)
				&& RequestSetOSVersion(android.os.Build.VERSION.SDK_INT, 0, 0)
				&& RequestSetDeviceName(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
				&& RequestAddProduct(productCode, versionMajor, versionMinor)) {
			// Retrieve built request.
			String requestStr = RequestGetSMS();
			if (requestStr != null) {
				Log.v("LicenseChecker", "REQUEST: " + RequestGetSerialized());
				result = requestStr;
			}
		}
		return result;
	}
	
	/**
	 * Perform the activation request given the serialized request message.
	 * 
	 * @param requestMessage
	 *            The serialized request message.
	 * 
	 * @return Result of activation: a valid value among: <br/>
	 *         <code>EActivationError_Success = 0;<br/>
	 *         EActivationError_CouldNotConnect = 1;</br>
	 *         EActivationError_NoResponseFromServer = 2;<br/>
	 *         EActivationError_InvalidRequestFormat = 3;<br/>
	 *         EActivationError_InternalServerError = 4;<br/>
	 *         EActivationError_UserBanned = 5;<br/>
	 *         EActivationError_Unknown = 6;<br/>
	 *         EActivationError_CouldNotProcessResponse = 7;</code><br/>
	 */
	public int makeActivationRequest(String requestMessage) {
		int result = EActivationError_Unknown; 
		if (requestMessage == null) {
			return result; // Unknown error: invalid request message.
		}
		StringBuffer sb = new StringBuffer();
		String serverResponse;
 		try {
 			URL urlServer = new URL(CF_ACTIVATION_URL + URLEncoder.encode(requestMessage));
 			BufferedReader in = new BufferedReader(new InputStreamReader(urlServer.openStream()));
 			String line;
 			while ((line = in.readLine()) != null) {
 				sb.append(line);
 			}
 			serverResponse = StripCFMessage(sb.toString());
 			in.close();
 			Log.v("LicenseChecker", "- Server returned: " + serverResponse);
 			if (serverResponse == null || serverResponse.length() < 3) {
 				return EActivationError_NoResponseFromServer;
 			}
 		} catch (Exception e) { 
 			Log.e("LicenseChecker", "makeActivationRequest EXCEPTION: " + e);
 			return EActivationError_CouldNotConnect;
 		}
 		// Process activation response:
		if (serverResponse.charAt(0) == 'E') { // Then it is an error
 			switch (serverResponse.charAt(3)) {
 			case '1': // Invalid request format.
 			case '4':
 				result = EActivationError_InvalidRequestFormat;
 				break;
 			case '2': // Internal server error.
 				result = EActivationError_InternalServerError;
 				break;
 			case '3': // User banned
 				result = EActivationError_UserBanned;
 				break;
 			default: // Other kind of error.
 				result = EActivationError_Unknown;
 				break;
 			}
 		} else if (serverResponse.charAt(0) == 'A') { 
 			// Positive activation. Process it.
 			String temp = serverResponse.substring(3);
 			Log.v("LicenseChecker", "Processing activation: " + temp);
 			if (temp == null || !processActivationResponse(temp)) {
 				result = EActivationError_CouldNotProcessResponse;
 			} else {
 				result = EActivationError_Success;
 			}
 		}
 		return result;
	}
	
	/** 
	 * Destroy this object releasing all its resources.
	 */
	public native void release();
	/** 
	 * Query the activation status for the given product, using the data saved after
	 * a successful activation response.
	 * 
	 * @param productCode
	 *            The product code.
	 * @param productSerialNumber
	 *            The product activation key
	 * @param productVersionMajor
	 *            Version major number.
	 * @param productVersionMinor
	 *            Version minor number.
	 * @return an object containing activation information about the productCode, or null.
	 */
	public native ActivationQueryResponse queryActivation(String   productCode, 
                         										   String   productSerialNumber, 
                         										   int      productVersionMajor, 
                         										   int      productVersionMinor);
	public native String  StripCFMessage(String message);
	public native boolean isValidIMEI(String targetIMEI);
	public native boolean isValidIMSI(String targetIMSI);
	// Request_Base implementation:
	public native boolean RequestNew();
	public native String  RequestGetSerialized();
	public native boolean RequestSetType(int requestType);
	public native boolean RequestSetPlatformType(int requestPlatformType);
	public native boolean RequestSetPhoneIdType(int idType);
	public native boolean RequestSetPhoneId(String id);
	public native boolean RequestSetPhoneNumber(String number);
	public native boolean RequestSetOSVersion(int major, int minor, int revision);
	public native boolean RequestSetDeviceName(String deviceName);
	public native boolean RequestSetDeviceSerialNumber(String serialNumber);
	public native String getDeviceSerialNumber();
	public native boolean RequestAddProduct(String productCode, int versionMajor, int versionMinor);
	public native String  RequestGetSMS();
	
	// *********************** ANDROID ONLY METHODS ******************************************
	/**
	 * Initialization is performed using a unique ID for this specific phone or virtual device.
	 * 
	 * @param deviceId
	 *            A unique phone ID for the deployed platform.
	 * @param basePath
	 *            The application files directory.
	 * @return
	 *         <code>true</code> if ActivationLib could be initialized correctly.<br/>
	 *         <code>false</code> Otherwise.
	 */
	private native boolean initializeImpl(String deviceId, String basePath);
	/** 
	 * Process the activation response received from the server.
	 *  
	 * @param serverResponse Server response obtained after the activation request was sent.
	 * @return <code>true</code> The activation was correctly processed.<br/>
	 *         <code>false</code> Otherwise.
	 */
	public native boolean processActivationResponse(String serverResponse);
	
	
	/** 
	 * Change subscriber ID for System Testing.
	 */
	public void setCachedSubscriberId(String value) { cachedSubscriberId = value; }
	/** 
	 * Load the shared library which contains the native part of ActivationLib.
	 */
	static {
		System.loadLibrary("CFActivation");
	}
}
