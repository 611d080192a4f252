package es.cylatro.android.app.ma.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.contactsapi.MACallerId;

/*
 * Background service that follows the call state for the suite: it keeps the state, number and
 * caller id of the current call in the common preferences, brings up the suite's call screen
 * when a call rings, and answers or ends calls for that screen.
 */
public class MABackgroundService extends Service {
	private SharedPreferences mPreferences = null;
	private TelephonyManager mTelephonyManager = null;
	private TelecomManager mTelecomManager = null;
	private PhoneStateListener mListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
		mTelecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				onCallState(state, incomingNumber);
			}
		};
		mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/*
	 * The library binds with the notification service's action name: any action is accepted.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/*
	 * Stores the call state for the library, the clock and the call screen. A ringing call keeps
	 * its number and caller id until the line is idle again, and shows the suite's call screen
	 * unless the user chose the system's.
	 */
	private void onCallState(int state, String number) {
		SharedPreferences.Editor e = mPreferences.edit();
		e.putBoolean("access_commonprefs_iscallidle", state == TelephonyManager.CALL_STATE_IDLE);
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			e.putString("access_commonprefs_callcurrentnumber", number);
			e.putString("access_commonprefs_callcurrentcallerid", MACallerId.create(this).buildCallerIdString(number));
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			e.putString("access_commonprefs_callcurrentnumber", "");
			e.putString("access_commonprefs_callcurrentcallerid", "");
		}
		e.commit();
		if (state == TelephonyManager.CALL_STATE_RINGING
				&& !mPreferences.getBoolean("settings_phone_usesystemcallscreens", false)) {
			showCallScreen();
		}
	}

	private void showCallScreen() {
		startActivity(new Intent(this, MAIncomingCall.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private final IMABackgroundService.Stub mBinder = new IMABackgroundService.Stub() {

		@Override
		public void enableNewCallScreen() {
			showCallScreen();
		}

		@Override
		public void hideNewCallScreen() {
			// The call screen closes itself; the next ringing call brings it up again.
		}

		@Override
		public void onSlideUpAction() {
			answer();
		}

		@Override
		public void onSlideDownAction() {
			// Rejects a ringing call, or hangs up the call in progress
			try {
				mTelecomManager.endCall();
			} catch (SecurityException e) {
				Log.e("EDIT", "endCall needs ANSWER_PHONE_CALLS: " + e);
			}
		}

		@Override
		public void onScreenEnter() {
			answer();
		}
	};

	/*
	 * Answers the call that rings; in a call already, nothing happens.
	 */
	private void answer() {
		if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) return;
		try {
			mTelecomManager.acceptRingingCall();
		} catch (SecurityException e) {
			Log.e("EDIT", "acceptRingingCall needs ANSWER_PHONE_CALLS: " + e);
		}
	}
}
