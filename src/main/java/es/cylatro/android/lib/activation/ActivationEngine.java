/*
 * Decides once, from the package-name suffix, which licensing path applies, then runs that path on
 * each checkLicenseStatus call: the Play licensing library for market builds, a carrier prefix
 * match against decrypted lists for local builds, an activation server queried on a worker thread
 * for partner builds, or a reflectively loaded custom implementation. A beta gate read from
 * encrypted asset lists runs before any path. Decisions go through handleValidLicense or
 * handleInvalidLicense, which store the "activated" flag in lic_status_prefs, notify the listener
 * unless a query-only check was requested, and broadcast ACTIVATION_CHANGE_ACTION. Worker results
 * reach the engine's thread as Handler messages, and activationResponse is shared across threads
 * under the engine's monitor.
 */
package es.cylatro.android.lib.activation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.util.EncryptUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Implementing LicenseCheckerCallback lets the Play licensing library deliver its verdict through
 * allow, dontAllow and applicationError.
 */
public class ActivationEngine implements LicenseCheckerCallback{

	/**
	 * Broadcast by broadcastLicenseStatusChange after every valid or invalid decision, including
	 * query-only checks.
	 */
	final public static String ACTIVATION_CHANGE_ACTION = "es.cylatro.android.ACTIVATION_CHANGE_ACTION";
	/**
	 * Key under which setApplicationActivationStatus stores the boolean outcome in the
	 * lic_status_prefs store.
	 */
	final public static String ACTIVATED_PREFS_KEY = "activated";
	/**
	 * isValidBetaUser copies these into GregorianCalendar fields, where MONTH counts from zero, so
	 * the month value is read zero-based.
	 */
	private static final int betaExpirationYear     = 2014;
	private static final int betaExpirationMonth    = 9;
	private static final int betaExpirationDay      = 1;
	public static final byte[] SALT = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Keys for decrypting the local carrier lists only; if they differ from the ones used to
	 * encrypt them, decryption throws or the MMC/MNC marker test fails and no subscriber matches.
	 */
	public static String ENCRYPT_DEVICE_ID = "YOUR_ENCRYPT_DEVICE_ID";
	public static String ENCRYPT_APP_ID = "MA";
	
	/**
	 * Set once in the constructor from the package suffix and never changed afterwards.
	 */
	public static enum LicensingType {
		eAndroidMarket,
		ePartnerCommunity,
		eLocal,
		eCustom
	};
	
	// Main Components
	private LicenseChecker  licenseChecker  = null;
	private Context         context         = null;
	/**
	 * Recreated by initializeActivationLib and released and nulled by onDestroy, so a partner
	 * check always works with a fresh instance.
	 */
	private ActivationLib   activationLib   = null;
	private String          appPackageName  = null;
	private ActivationStatusListener listener = null;
	
	// Activation Server Components
	private String deviceId = null;
	private Thread connectionThread = null;
	/**
	 * Read by the worker before posting its result; onDestroy sets it, waits on the thread, then
	 * clears it.
	 */
	private boolean bCancelConnection = false;
	/**
	 * Written by the worker and by initializeActivationLib; getters read it under the engine's
	 * monitor. Status 1 is the only value processActivationResponse accepts.
	 */
	private ActivationQueryResponse activationResponse = null;
	/**
	 * Filled only for partner builds; majVersion > 0 is the gate both the constructor and
	 * checkLicenseStatus use before touching the server.
	 */
	private String  productCategory = null;
	private String  productCode     = null;
	private int     majVersion      = 0;
	private int     minVersion      = 0;

	// Thread Message Handling
	private Handler handler = null;
	private static final int MSG_CONNECTION_RESULTS = 1;
	/**
	 * Holds the activated flag, the last good subscriber id and the server's device serial number.
	 */
	private SharedPreferences activationStatusPrefs = null;
	private TelephonyManager telManager = null;
	
	private LicensingType licensingType = LicensingType.eAndroidMarket;
	private ActivationCustom activationCustom = null;
	/**
	 * Makes the next partner check contact the server even when the stored response already has
	 * status 1; cleared after that check.
	 */
	private boolean bForceLicenseUpdate = false;
	/**
	 * Suppresses the listener callback for exactly one decision; both handle methods reset it.
	 */
	private boolean bQueryLicenseOnly = false;
	private boolean isDealerProduct = false;

	/**
	 * Static so callers can read the same status store without building an engine.
	 */
	public static SharedPreferences getLicenseStatusPreferences(Context deviceContext)
	{
		return deviceContext.getSharedPreferences("lic_status_prefs",Context.MODE_PRIVATE);
	}
	
	// Public Constructor
	public ActivationEngine(Context context, ActivationStatusListener _listener)
	{
		this.context = context;
		listener = _listener;
		telManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		activationStatusPrefs = ActivationEngine.getLicenseStatusPreferences(this.context.getApplicationContext());
		
		appPackageName  = this.context.getApplicationContext().getPackageName();

		//
		// Create our activation handler
		//
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == MSG_CONNECTION_RESULTS) {
					// Activation connection finished. Process result messages.
					CFActivationResults results = (CFActivationResults) msg.obj;
					if(results.bConnectionSuccess == true) {
						processActivationResponse();
					}
					else {
						handleInvalidLicense(results.msgResId);
					}
				}
			}
		};

		// Suffix mapping, e.g. "x.demo" or "x.dealer" gives partner (dealer also sets
		// isDealerProduct), "x.carrier" gives local, "x.custom" gives custom, anything else gives
		// market.
		if(appPackageName.endsWith("demo") || appPackageName.endsWith("dealer")) {
			if(appPackageName.endsWith("dealer")) isDealerProduct = true;
			licensingType = LicensingType.ePartnerCommunity;
		}
		else if(appPackageName.endsWith("carrier")) {
			licensingType = LicensingType.eLocal;
		}
		else if(appPackageName.endsWith("custom")) {
			licensingType = LicensingType.eCustom;
		}
		else {
			licensingType = LicensingType.eAndroidMarket;
		}

		if(licensingType == LicensingType.ePartnerCommunity) {
			PackageInfo pInfo;
			try {
				pInfo = this.context.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			
				// versionName "3.2.1" gives majVersion 3, minVersion 2; "3" gives minVersion 0. A
				// non-numeric part throws before productCategory is set, so later partner checks
				// skip the server and report activationcouldnotinit.
				StringTokenizer tok = new StringTokenizer(pInfo.versionName,".");
				majVersion = Integer.parseInt(tok.nextToken());
				minVersion = tok.hasMoreTokens() ? Integer.parseInt(tok.nextToken()) : 0;

				productCategory = "MAA";
				productCode = "700";

				Log.w("LicenseChecker","productCategory: " + productCategory);
				Log.w("LicenseChecker","productCode: " + productCode);
				Log.w("LicenseChecker","majVersion: " + majVersion);
				Log.w("LicenseChecker","minVersion: " + minVersion);					

				// Initialize our abstraction library if possible
				if(productCode != null && productCategory != null && majVersion > 0) {
					initializeActivationLib();
				}
			} catch (Exception e) {
				Log.e("LicenseChecker", "EXCEPTION Determining product info: " + e);
			}
		}
	}

	
	// Check the license status of the app
	public void checkLicenseStatus(String activationKey)
	{
		// if an old check hasn't been finished properly, then kill any pending checks.
		onDestroy();
		
		// The beta gate runs before any licensing path, so a failing beta check blocks even a
		// paying user.
		if(isValidBetaUser() == false) {
			handleInvalidLicense(R.string.access_invalid_betauser);
			return;
		}

		try {
			if(licensingType == LicensingType.eAndroidMarket) {
				try {
					TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// Concatenating with "" turns a null result into the text "null", so hashCode
					// cannot throw; the UUID is built from the two 32-bit hashes.
					String tmDevice = "" + tManager.getDeviceId(); // gets the IMEI #
					String androidId = "" + Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
					UUID deviceUuid = new UUID(tmDevice.hashCode(), androidId.hashCode());
					deviceId = deviceUuid.toString();
				} catch(SecurityException se) {
					Log.e("LicenseChecker", "SecurityEXCEPTION Getting Serial Number: " + se);
				} catch (Exception e) {
					Log.e("LicenseChecker", "EXCEPTION Getting Serial Number: " + e);
				}
				if(deviceId == null || deviceId.length() == 0) {
					handleInvalidLicense(R.string.access_no_serial_number);
					return;					
				}
	
				if(activationKey != null) {
					licenseChecker = new LicenseChecker(context,new ServerManagedPolicy(context,
							new AESObfuscator(SALT, appPackageName, deviceId)),activationKey);
					licenseChecker.checkAccess(this);
					return;
				}
			}
			else if(licensingType == LicensingType.eLocal) {
				Log.i("LicenseChecker","Checking local license");
				// Encrypted allow-lists; once decrypted, each must be wrapped in its MMC or MNC
				// marker and is split on '*'.
				String approvedMMCList = "5EBfVAQefMm82Nm6jQ3TXN3NQCPjeHh/0gHxQAg/I+4+wR/Lc+588dq7ZfWgMp8gGL8EAjLbNhKqxaCc3JwfVw==";
				String approvedMNCList   = "5EBfVAQefMm82Nm6jQ3TXN3NQCPjeHh/0gHxQAg/I+63NTxWECG5KD/9zltBgv+aCLwj4idDGD9EgLL25zF6bFGFcTgDGRpsQi2x+ayH//o=";
				boolean bAllowCaching = true;
				Log.i("LicenseChecker","Meta MMC: " + approvedMMCList + " MNC: " + approvedMNCList + " bAllowCaching: " + bAllowCaching);
				Log.i("LicenseChecker","Checking for subscriber match");
				// CDMA devices try the home operator system property, then the SIM operator when
				// the SIM is ready, then the current network operator, ending with null when all
				// are empty.
				if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					try {
						Class<?> c = Class.forName("android.os.SystemProperties");
						Method get = c.getMethod("get", String.class);
						deviceId = (String) get.invoke(c,"ro.cdma.home.operator.numeric");
						if(deviceId == null || deviceId.length() == 0) {
							Log.i("LicenseChecker","Falling back to SIM information");
							deviceId = telManager.getSimState() == TelephonyManager.SIM_STATE_READY ? telManager.getSimOperator() : null;
							if(deviceId == null || deviceId.length() == 0) {
								Log.i("LicenseChecker","Falling back to current network.");
								deviceId = telManager.getNetworkOperator();
								if(deviceId == null || deviceId.length() == 0) deviceId = null;
							}
						}
					} catch (Exception e) {
						deviceId = null;
					}
				} else {
					try {
						// The subscriber id begins with the country and network codes the prefix
						// match below tests.
						deviceId = telManager.getSubscriberId();
					} catch(SecurityException se) {
					}
				}
				// Falls back to the last id cached by an earlier check, so a previously seen SIM
				// still passes while offline.
				if(deviceId == null) {
					Log.e("LicenseChecker","Device seems to be offline. Grabbing cached subscriber id.");
					deviceId = activationStatusPrefs.getString("lastGoodSubscriberId",null);
				}

				if(deviceId == null) {
					Log.e("LicenseChecker","Device seems to be offline. Network Info is required.");
					handleInvalidLicense(R.string.access_custom_invalidsim);
					return;
				}
				
				Log.i("LicenseChecker","deviceID: " + deviceId);
				// Normalized before caching, so the stored id is already trimmed and lowercase.
				deviceId = deviceId.trim().toLowerCase();

				// The id is cached before matching, so it is stored even when the match fails.
				if(bAllowCaching == true) {
					SharedPreferences.Editor preferences = activationStatusPrefs.edit();
					preferences.putString("lastGoodSubscriberId",deviceId);
					preferences.apply();
				}
				
				// Now, verify deviceId
				boolean bSubscriberMatch = false;
				try {
					approvedMMCList = new AESObfuscator(SALT,ENCRYPT_APP_ID,ENCRYPT_DEVICE_ID).unobfuscate(approvedMMCList);
					approvedMNCList   = new AESObfuscator(SALT,ENCRYPT_APP_ID,ENCRYPT_DEVICE_ID).unobfuscate(approvedMNCList);
					Log.i("LicenseChecker","Decrypted MMC: " + approvedMMCList);
					Log.i("LicenseChecker","Decrypted MNC: " + approvedMNCList);
					// Both lists must carry their markers or the match stays false. For each
					// country token that prefixes the id, every network token is appended and
					// tested; with tokens "310" and "410", id "310410123" matches "310410" and
					// both loops stop.
					if(approvedMMCList.startsWith("MMC") && approvedMMCList.endsWith("MMC") &&
					   approvedMNCList.startsWith("MNC") && approvedMNCList.endsWith("MNC")) { // if both lists were decrypted correctly
						StringTokenizer mmcTokens = new StringTokenizer(approvedMMCList,"*");
						while(bSubscriberMatch == false && mmcTokens.hasMoreElements()) {
							String mmc = mmcTokens.nextToken();
							if(deviceId.startsWith(mmc)) {
								StringTokenizer mncTokens = new StringTokenizer(approvedMNCList,"*");
								while(mncTokens.hasMoreElements()) {
									String mnc = mncTokens.nextToken();
									String subscriberCode = mmc + mnc;
									if(deviceId.startsWith(subscriberCode)) {
										Log.i("LicenseChecker","Found subscriber match. MMC: " + mmc + " MNC: " + mnc);
										bSubscriberMatch = true;
										break;
									}
								}
							}
						}
					}
				}
				catch(Exception e) {
					Log.e("LicenseChecker","EXCEPTION CHECKING SUBSCRIBER: " + e);
				}
			
				Log.i("LicenseChecker","SIM Match: " + bSubscriberMatch);
				// Returning here skips the default invalid report at the end.
				if(bSubscriberMatch) handleValidLicense();
				else handleInvalidLicense(R.string.access_custom_invalidsim);
				return;
			}
			else if(licensingType == LicensingType.ePartnerCommunity) {
				if(productCategory != null && productCode != null && majVersion > 0) {
					// Reinitializing on each check reloads the locally stored activation response
					// before deciding.
					boolean bInitialized = initializeActivationLib();
					// Only an init failure with no device id reports a missing serial; a failure
					// with an id falls through to the generic activationcouldnotinit report.
					if(bInitialized == false && (deviceId == null || deviceId.length() == 0)) {
						handleInvalidLicense(R.string.access_no_serial_number);
						return;
					}

					if(bInitialized) {			
						// A stored status of 1 is accepted without contacting the server unless a
						// forced update was requested.
						if(bForceLicenseUpdate == false && this.activationResponse != null && activationResponse.status == 1){
							// Already licensed.
							processActivationResponse();
						}
						else {
							// Connect to activation server
							connectionThread = new Thread(new CFActivationThread());
							// The thread posts its outcome to handler, and processing continues in
							// handleMessage.
							connectionThread.start();
						}

						// The force flag lasts for one check only.
						bForceLicenseUpdate = false;
						return;
					}
				}
			}
			else
			{	
				// Loaded by name at run time, so builds without this class still compile; a
				// missing class throws and ends in the default invalid report.
				activationCustom = (ActivationCustom)Class.forName("es.cylatro.android.lib.activation.ActivationCustomImpl").newInstance();
				activationCustom.initialize(context,this);
				activationCustom.checkLicense();
				return;				
			}
		} catch (Exception e) {
			Log.e("LicenseChecker", "checkLicenseStatus EXCEPTION: " + e);
		}
		
		// Call default invalid license handler
		handleInvalidLicense(R.string.access_activationcouldnotinit);
	}

	/**
	 * Returns true when neither asset list can be read, or when a device or account entry matches
	 * and the beta has not expired; returns false when a readable list has no match or the expiry
	 * has passed.
	 */
	@SuppressLint("NewApi")
	public boolean isValidBetaUser()
	{
		final String testDevicesAssetName = "test_devices.enc";
		final String testAccountsAssetName = "test_accounts.enc";
		String deviceSerialNumber = null;
		String deviceIMEI = null;
		String ANDROID_ID = null;
		Account[] deviceAccounts = null;

		// First, attempt to grab serial number
		try {
			// Build.SERIAL exists from API 9; older devices, or a null SERIAL, use the ro.serialno
			// system property via reflection.
			if( Build.VERSION.SDK_INT > 8) deviceSerialNumber = android.os.Build.SERIAL;
			if(deviceSerialNumber == null || Build.VERSION.SDK_INT < 9) {
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class);
				deviceSerialNumber = (String) get.invoke(c,"ro.serialno");
				deviceSerialNumber = deviceSerialNumber.toLowerCase();
			}
		} catch (Exception e) {
			deviceSerialNumber = null;
		}
		
		// Grab IMEI
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceIMEI = tm.getDeviceId();
			deviceIMEI = deviceIMEI.toLowerCase();
		} catch (Exception e) {
			deviceIMEI = null;
		}

		// Now Grab ANDROID_ID
		try {
			ANDROID_ID = android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID).toLowerCase();
		} catch (Exception e) {
		}

		// Also grab Accounts
		try {
			AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
			deviceAccounts = accountManager.getAccounts();
			if(deviceAccounts != null) {
				Log.v("LicenseChecker","Listing System Accounts...");
				for(Account a : deviceAccounts) {
					Log.i("LicenseChecker",a.name + "(" + a.type + ")");
				}
			}
		} catch (Exception e) {
		}
		
		Log.i("LicenseChecker","Device Serial Number: " + deviceSerialNumber);
		Log.i("LicenseChecker","Device IMEI: " + deviceIMEI);
		Log.i("LicenseChecker","ANDROID_ID: " + ANDROID_ID);

		// Now verify if in authorized test device list
		String testDevicesStr = null;
		try {
			InputStream f = context.getAssets().open(testDevicesAssetName);
			testDevicesStr = EncryptUtils.readEncryptedTextFile(f);
			if(testDevicesStr != null) {
				// Entries are split on newline, carriage return or comma, trimmed and lowercased;
				// entries shorter than four characters or starting with ';' are skipped. Matching
				// is by substring, so entry "a1b2" matches serial "xxa1b2yy".
				StringTokenizer devices = new StringTokenizer(testDevicesStr,"\n\r,");
				String deviceNumber;
				boolean bDeviceFound = false;
				while(devices.hasMoreElements()) {
					deviceNumber = devices.nextToken();
					deviceNumber = deviceNumber.toLowerCase();
					deviceNumber = deviceNumber.trim();
					if(deviceNumber.length() < 4) continue;
					if(deviceNumber.charAt(0) == ';') continue;
							
					if(deviceSerialNumber != null && deviceSerialNumber.contains(deviceNumber) == true) bDeviceFound = true;
					if(deviceIMEI != null && deviceIMEI.contains(deviceNumber) == true) bDeviceFound = true;
					
					// if we have a match
					if(bDeviceFound == true) {
						Log.i("LicenseChecker","Device " + deviceNumber + " is a valid test phone.");
						
						try {
							// Only hour and minute are reset, so seconds and milliseconds come
							// from the current time and the cutoff falls within the first minute
							// of the expiry day.
							GregorianCalendar currentDate = new GregorianCalendar();
							GregorianCalendar expireDate = new GregorianCalendar();
							expireDate.set(GregorianCalendar.YEAR, betaExpirationYear);
							expireDate.set(GregorianCalendar.MONTH, betaExpirationMonth);
							expireDate.set(GregorianCalendar.DAY_OF_MONTH, betaExpirationDay);
							expireDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
							expireDate.set(GregorianCalendar.MINUTE, 0);
							if(currentDate.getTimeInMillis() >= expireDate.getTimeInMillis()) {
								Log.i("LicenseChecker","Expiration date reached");
								return false;
							}

						} catch(Exception e) {
							Log.e("LicenseChecker","isValidBetaUser EXCEPTION: " + e);
							return false;
						}

						return true;
					}
				}
			}
		} catch (Exception e) {
			// A missing or unreadable asset leaves testDevicesStr null, so it counts as no list
			// rather than a failed match.
			Log.w("LicenseChecker","No valid device list. Assuming none.(Exception: " + e.getMessage() + ")");
		}

		String testAccountsStr = null;
		try {
			InputStream f = context.getAssets().open(testAccountsAssetName);
			testAccountsStr = EncryptUtils.readEncryptedTextFile(f);
			if(testAccountsStr != null) {
				StringTokenizer accounts = new StringTokenizer(testAccountsStr,"\n\r,");
				String accountName;
				boolean bAccountFound = false;
				while(accounts.hasMoreElements()) {
					accountName = accounts.nextToken();
					accountName = accountName.toLowerCase();
					accountName = accountName.trim();
					if(accountName.length() < 4) continue;
					if(accountName.charAt(0) == ';') continue;
							
					// An entry matches when it is contained in any lowercased account name on the
					// device.
					if(deviceAccounts != null) {
						for(int j = 0; j < deviceAccounts.length; j++) {
							String currentAcctName = deviceAccounts[j].name;
							currentAcctName = currentAcctName.toLowerCase().trim();
							if(currentAcctName.contains(accountName) == true) { bAccountFound = true; break; }
						}
					}
					
					// if we have a match
					if(bAccountFound == true) {
						Log.i("LicenseChecker","Account " + accountName + " is a valid test account.");

						try {
							GregorianCalendar currentDate = new GregorianCalendar();
							GregorianCalendar expireDate = new GregorianCalendar();
							expireDate.set(GregorianCalendar.YEAR, betaExpirationYear);
							expireDate.set(GregorianCalendar.MONTH, betaExpirationMonth);
							expireDate.set(GregorianCalendar.DAY_OF_MONTH, betaExpirationDay);
							expireDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
							expireDate.set(GregorianCalendar.MINUTE, 0);
							if(currentDate.getTimeInMillis() >= expireDate.getTimeInMillis()) {
								Log.i("LicenseChecker","Expiration date reached");
								return false;
							}

						} catch(Exception e) {
							Log.e("LicenseChecker","isValidBetaUser EXCEPTION: " + e);
							return false;
						}

						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.w("LicenseChecker","No valid account list. Assuming none.(Exception: " + e.getMessage() + ")");
		}
		
		// A list that was read but produced no match rejects the user; no list at all admits
		// everyone.
		if(testDevicesStr != null || testAccountsStr != null) {
			return false;
		}
		return true;
	}
	
	// Google Marketplace License Checker Implementation
	@Override
	public void allow() {
		// Called by LicenseChecker once the server or cached policy allows access.
		handleValidLicense();
	}

	@Override
	public void dontAllow() {
		handleInvalidLicense(R.string.access_invalid_license);
	}
	
	@Override
	public void applicationError(ApplicationErrorCode errorCode) {
		Log.e("LicenseChecker","applicationError: " + errorCode);
		// Library misconfiguration is reported to the user as an invalid license.
		handleInvalidLicense(R.string.access_invalid_license);
	}
	
	/**
	 * Removing queued result messages first keeps an already posted outcome from being handled
	 * after teardown. Only one kind of pending work is stopped: the license checker, the custom
	 * check, or the worker thread.
	 */
	public void onDestroy() {
		handler.removeMessages(MSG_CONNECTION_RESULTS);

		if(licenseChecker != null) {
			licenseChecker.onDestroy();
		}
		else if(activationCustom != null) {
			activationCustom.onDestroy();
		}
		else {
			if(connectionThread != null) {
				bCancelConnection = true;
				try {
					// Waits at most three seconds, so a slow server call cannot block the caller
					// indefinitely.
					connectionThread.join(3000);
				} catch (Exception e) {}
			}
		}
		
		// checkLicenseStatus calls this first, so every check starts without an activation
		// library.
		if(activationLib != null) {
			activationLib.release();
			activationLib = null;
		}

		licenseChecker = null;
		activationCustom = null;
		bCancelConnection = false;
	}
		
	/**
	 * Runs the server exchange off the engine's thread; a response code of 0 means success, and
	 * any other code reports activationcannotconnect.
	 */
	private class CFActivationThread implements Runnable
	{
		@Override
		public void run() {
			Log.i("LicenseChecker","Connecting to CF Servers...");
			String requestStr = activationLib.buildRequest(2,productCode,majVersion,minVersion);
			Log.i("LicenseChecker","Request: " + requestStr);
			int responseCode = activationLib.makeActivationRequest(requestStr);
			Log.i("LicenseChecker","Response code from server: " + responseCode);
			if(responseCode != 0) {
				synchronized(ActivationEngine.this) {
					activationResponse = null;
				}

				if(bCancelConnection == false) {
					Message msg = Message.obtain();
					msg.what = MSG_CONNECTION_RESULTS;
					msg.obj = new CFActivationResults(false,R.string.access_activationcannotconnect);
					handler.sendMessage(msg);
				}
			}
			else {
				// On success the id used and the server's serial number are cached for offline
				// checks and for getDeviceSerialNumber.
				SharedPreferences.Editor preferences = activationStatusPrefs.edit();
				preferences.putString("lastGoodSubscriberId",deviceId);
				preferences.putString("CFdeviceSerialNumber",activationLib.getDeviceSerialNumber());
				preferences.apply();			
				
				ActivationQueryResponse res = activationLib.queryActivation(productCode,productCategory,majVersion,minVersion);
				// Published under the monitor so the public getters see either the old response or
				// the whole new one.
				synchronized(ActivationEngine.this) {
					activationResponse = res;
				}
				
				if(bCancelConnection == false) {
					Message msg = Message.obtain();
					msg.what = MSG_CONNECTION_RESULTS;
					msg.obj = new CFActivationResults(true,0);
					handler.sendMessage(msg);
				}
			}	
		}
	}
	
	/**
	 * Message payload from the worker; msgResId is read only when the connection failed.
	 */
	final class CFActivationResults
	{
		public boolean bConnectionSuccess = false;
		public int msgResId = 0;
		
		CFActivationResults(boolean _bConnectionSuccess, int _msgResId)
		{
			bConnectionSuccess = _bConnectionSuccess;
			msgResId = _msgResId;
		}
	}

	/**
	 * A null response or any status other than 1 is reported as the end of the demo period.
	 */
	private void processActivationResponse() {
		if(activationResponse != null) {
			Log.i("LicenseChecker","Activation Date: " + activationResponse.activationDate);
			Log.i("LicenseChecker","Activation Expiration: " + activationResponse.activationExpiration);
			Log.i("LicenseChecker","Days until expiration: " + activationResponse.daysUntilExpiration());
		}
		
		if(activationResponse == null || activationResponse.status != 1) {
			handleInvalidLicense(R.string.access_activationdemoperiodended);
		}
		else {
			handleValidLicense();
		}
	}
	
	/**
	 * Activation type 1 counts as demo; isFullLicense accepts types 2 and 3.
	 */
	public boolean isDemoLicense() {
		synchronized(ActivationEngine.this) {
			return (activationResponse != null && activationResponse.activationType == 1);
		}
	}
	
	public boolean isFullLicense()
	{
		synchronized(ActivationEngine.this) {
			return (activationResponse != null && (activationResponse.activationType == 2 ||
					activationResponse.activationType == 3));
		}
	}
	
	public boolean hasActivation() {
		synchronized(ActivationEngine.this) {
			return (activationResponse != null);
		}
	}
	
	public LicensingType getLicensingType() { return licensingType; }
	
	/**
	 * Returns -1 when no server response is held, which callers can tell apart from a day count.
	 */
	public int getDemoDaysLeft() {
		synchronized(ActivationEngine.this) {
			if(activationResponse != null) {
				return activationResponse.daysUntilExpiration();
			}
			return -1;
		}
	}
	
	/**
	 * The serial stored after a successful server call wins over the library's current value.
	 */
	public String getDeviceSerialNumber() {
		synchronized(ActivationEngine.this) {
			String cdmaNumber = null;
			if(activationStatusPrefs != null) {
				cdmaNumber = activationStatusPrefs.getString("CFdeviceSerialNumber",null);
			}
			if(cdmaNumber == null && activationLib != null) {
				cdmaNumber = activationLib.getDeviceSerialNumber();
			}
			return cdmaNumber;
		}
	}
	
	/**
	 * Order is persist, notify, reset the query-only flag, then broadcast; the broadcast is sent
	 * even when the listener is skipped.
	 */
	public void handleInvalidLicense(int licensingErrorResId) {
		setApplicationActivationStatus(false);
		if(listener != null && bQueryLicenseOnly == false) listener.handleInvalidLicense(licensingErrorResId);
		bQueryLicenseOnly = false;
		broadcastLicenseStatusChange();
	}
	
	public void handleValidLicense() {
		setApplicationActivationStatus(true);
		if(listener != null && bQueryLicenseOnly == false) listener.handleValidLicense();
		bQueryLicenseOnly = false;
		broadcastLicenseStatusChange();
	}
	
	/**
	 * apply updates the in-memory store at once and writes to disk asynchronously.
	 */
	private void setApplicationActivationStatus(boolean bActivated) {
		SharedPreferences.Editor preferences = activationStatusPrefs.edit();
		preferences.putBoolean(ACTIVATED_PREFS_KEY, bActivated);
		preferences.apply();
	}
	
	/**
	 * Re-reads activation data without notifying the listener or broadcasting.
	 */
	public void refreshActivationInfo() {
		initializeActivationLib();		
	}

	/**
	 * Devices without telephony use the Wi-Fi MAC as the id; others use the subscriber id, then
	 * the cached id. The library is initialized with the decimal text of the id's hashCode, e.g. a
	 * hash of -12345 gives "-12345". Returns true only when initialize succeeds; any exception
	 * clears the response, id and library.
	 */
	private boolean initializeActivationLib() {
		try {
			if(activationLib != null) {
				activationLib.release();
				activationLib = null;
			}
			activationLib = new ActivationLib();
			
			if(!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) { // if this is a tablet device
				Log.i("LicenseChecker","Device is not a phone device");
				WifiManager wifiMan = (WifiManager) this.context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				String macAddress = wifiInf.getMacAddress(); // used in lieu of a phone device ID.
				deviceId = macAddress;
			}
			else {
				try {
					deviceId = telManager.getSubscriberId();
				} catch(SecurityException se) {
				}
			}
			
			if(deviceId == null) {
				Log.e("LicenseChecker","Device seems to be offline. Grabbing cached subscriber id.");
				deviceId = activationStatusPrefs.getString("lastGoodSubscriberId",null);
				activationLib.setCachedSubscriberId(deviceId);
			}
			
			Log.i("LicenseChecker","deviceId: " + deviceId);
	
			if(deviceId != null && deviceId.length() > 0) {
				int hashCode = deviceId.hashCode();
				String uuid = hashCode + "";
				
				if(activationLib.initialize(context, uuid) == true) {				
					activationResponse = activationLib.queryActivation(productCode,productCategory,majVersion,minVersion);
					return true;
				}			
			}
		} catch (Exception e) {
			Log.e("LicenseChecker","initializeActivationLib EXCEPTION " + e);
			activationResponse = null;
			deviceId = null;
			activationLib = null;
		}
		
		return false;
	}
	
	/**
	 * The flag is read and cleared by the next partner-path check.
	 */
	public void setFoceLicenseUpdate(boolean bForceUpdate) {
		bForceLicenseUpdate = bForceUpdate;
	}
	
	/**
	 * Affects only the next decision, since both handle methods reset it.
	 */
	public void setQueryLicenseOnly(boolean bQueryOnly) {
		bQueryLicenseOnly = bQueryOnly;
	}
	
	public void broadcastLicenseStatusChange() {
		Log.i("LicenseChecker","Calling broadcastLicenseStatusChange");
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(ACTIVATION_CHANGE_ACTION);
		context.sendBroadcast(notifyIntent);
	}
	
	public boolean isDealerProduct() { return isDealerProduct; }
	
	/**
	 * Returns the lowercased name of the first account of type "com.google", or null when there is
	 * none or the lookup throws.
	 */
	private String getSystemPrimaryAccount() {
		String systemAccount = null;
		try {
			Account[] accountsByType = ((AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google");
			if(accountsByType != null && accountsByType.length > 0) {
				systemAccount = accountsByType[0].name;
			}
			if(systemAccount != null) systemAccount = systemAccount.toLowerCase();
			Log.i("LicenseChecker","getSystemPrimaryAccount: " + systemAccount);
		} catch (Exception e) {}
		return systemAccount;
	}
}
