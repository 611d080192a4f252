package es.cylatro.android.app.ma.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputSimulator;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.contactsapi.MACallerId;

/**
 * <p>This activity is deferred to show the caller ID window
 * it's used to get aware about incoming call </p>
 */
public class MAIncomingCall extends AccessibleStandardActivity implements AccessibilityInputSimulator,
OnSharedPreferenceChangeListener{

	/** Telephony manager used to manage incoming call */
	private TelephonyManager mTelephonyManager = null;
	/** Telecom manager used to manage incoming call */
	private TelecomManager mTelecomManager = null;
	/** Call listener */
	private PhoneStateListener listener = null;
	/** Vibrator used to do feedback in accessibility */
	private Vibrator vibrator = null;
	/** Flag used to get aware of call state */
	private boolean bInCall = false;
	/** Use volume keys to answer calls */
	private boolean mUseVolumeKeys = false;
	/** Shared preferences */
	private SharedPreferences mSharedPreferences = null;
	/** Speech client used to access to Speech services in Android system */
	private SpeechClient mSpeechClient = null;
	
	/*
	 * (non-Javadoc)
	 * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/*
		 * Do not speak the current window automatically
		 */
		setSpeakCurrentWindow(false);
		
		/*
		 * Call the super class
		 */
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void ActivityBuildUI() {
		/*
		 * Set the content view
		 */
		setContentView(R.layout.ma_incoming_call);
		
		/*
		 * Disable quick menu
		 */
		setQuickMenuDisabled(true);
		
		/*
		 * Init the input manager
		 */
		getAccessibilityInputManager().setInputSimulator(this);

		/*
		 * Get shared preferences
		 */
		mSharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
		// Paired with the unregister in ActivityDestroy. Otherwise the preference store keeps
		// calling a destroyed activity.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

		/*
		 * Get the telephony manager to receive phone events, and the telecom manager
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mTelecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// All three text views are looked up again on every state change. Any exception while
		// updating them closes the call screen (see the catch below).
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				try {
					
					TextView tvStatus = (TextView) findViewById(R.id.ma_IncomingCallStatus);
					TextView tvIncomingCallerIdNumber = (TextView) findViewById(R.id.ma_incoming_caller_id_number);
					TextView tvIncomingCallerIdName = (TextView) findViewById(R.id.ma_incoming_caller_id_name);
					
					switch (state) {
						
						// A ringing call is never active yet, so bInCall is reset. An empty
						// incoming number blanks both caller fields.
						case TelephonyManager.CALL_STATE_RINGING:
							bInCall = false;						
							
							if (TextUtils.isEmpty(incomingNumber) == false) {
								tvIncomingCallerIdNumber.setText(incomingNumber);
								
								// get the caller id string
								MACallerId callerId = MACallerId.create(
										getBaseContext());
								String callerIdString = callerId.buildCallerIdString(incomingNumber);
								// The name field is only filled when the caller ID string differs
								// from the raw number, so the number never shows twice.
								if (callerIdString != null && callerIdString.compareTo(incomingNumber) != 0) {
									tvIncomingCallerIdName.setText(callerIdString);
								} else {
									tvIncomingCallerIdName.setText("");
								}
							} else {
								tvIncomingCallerIdNumber.setText("");
								tvIncomingCallerIdName.setText("");
							}
							break;
						
						// When no ringing event filled the number field, it falls back to the
						// number and caller ID stored in the shared preferences.
						case TelephonyManager.CALL_STATE_OFFHOOK:
							bInCall = true;
							tvStatus.setText(R.string.ma_call_active);
							
							// if there no caller id, try it with the share preferences
							if (TextUtils.isEmpty(tvIncomingCallerIdNumber.getText())) {
								SharedPreferences phonePreferences = getSharedPreferences();
								if (phonePreferences != null) {
									String sNumber = phonePreferences.getString("access_commonprefs_callcurrentnumber", "");
									String sCallerId = phonePreferences.getString("access_commonprefs_callcurrentcallerid", "");
									tvIncomingCallerIdNumber.setText(sNumber);
									tvIncomingCallerIdName.setText(sCallerId);
								} else {
									tvIncomingCallerIdNumber.setText("");
									tvIncomingCallerIdName.setText("");
								}
							}
							break;
						
						// The screen stays up one second (1000 ms) showing "call ended" before the
						// activity finishes itself.
						case TelephonyManager.CALL_STATE_IDLE:
							bInCall = false;
							tvStatus.setText(R.string.ma_call_ended);
							tvIncomingCallerIdNumber.setText("");
							tvIncomingCallerIdName.setText("");
							// Waiting message for the destruction
							Handler han = new Handler();
							han.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									// Finish the activity
									finish();
								}
							}, 1000);
							break;
						
						default:
							break;
					}
				} catch (Exception e) {
					// If the views cannot be updated, the screen hides itself instead of showing
					// stale call data.
					Log.e("EDIT", "callListener " + e);

					// Call to the hideUI method
					try {
						hidePhoneUI();
					} catch (Exception ex) {
						Log.e("EDIT", "hidePhoneUI exception" + ex);
					}
				}
			}
		};
		
		/*
		 * Register the listener
		 */
		if (listener != null) {
			mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		/*
		 * Get vibrator
		 */
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		/*
		 * Get user options
		 */
		mUseVolumeKeys = getSharedPreferences().getBoolean("settings_phone_usevolumekeysforcalls", false);
		
		/*
		 * Speak screen messages
		 */
        Handler handler = new Handler();
        // Runs 500 ms after the UI is built. bInCall is read at that moment, so an OFFHOOK event
        // that arrives first switches the announcement to the in-call instructions.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	mSpeechClient = getSpeechClient();
				if (mSpeechClient!=null) {
					mSpeechClient.stop(10000);
					
					mSpeechClient.speak(15,
							getString(R.string.ma_callscreen_activity_name));
					
					if (bInCall == false) {
		            	SharedPreferences phonePreferences = getSharedPreferences();
		            	String sNumber = "";
		            	// Prefers the stored caller ID over the stored number. If neither is
		            	// stored, only the instructions follow the leading space.
		            	if (phonePreferences != null) {
		            		/*
		            		 * Try to get first the caller id
		            		 */
		            		sNumber = phonePreferences.getString("access_commonprefs_callcurrentcallerid", "");
		            		if (TextUtils.isEmpty(sNumber)) {
		            			sNumber = phonePreferences.getString("access_commonprefs_callcurrentnumber", "");
		            		}
		            	}
						mSpeechClient.speak(10,
								sNumber + " " + getString(R.string.ma_callscreen_activity_instructions));
					} else {
						mSpeechClient.speak(10,
								getString(R.string.ma_callscreen_activity_instructions_whileincall));
					}
				}
            }
        }, 500);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			// Only switching system call screens on closes this screen. Switching them off, or
			// changing any other key, does nothing here.
			if (key.compareTo("settings_phone_usesystemcallscreens")==0) {
				if (sharedPreferences.getBoolean("settings_phone_usesystemcallscreens", false) == true) {
					hidePhoneUI();
				}
			}
		} catch (Exception e) {
			Log.e("EDIT", "onSharedPreferenceChanged EXCEPTION "+e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// Call to the super class
		super.onStop();

		// Modify the screen parameters
		final Window window = getWindow();
		// Mirrors the flags set in onStart, so a stopped call screen no longer keeps the
		// display on or shows over the lock screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		/*
		 * Set the screen parameters
		 */
		final Window window = getWindow();
		// Set on every start, as onStop clears them, so the call screen shows over the lock screen
		// again when the screen is turned back on during the call. FLAG_DISMISS_KEYGUARD is only
		// added below Android O, and onStop clears it under the same check, so the two must stay
		// in step.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
		
	@Override
	public void ActivityDestroy() {
		/*
		 * Shutup the speech client
		 */
		if (mSpeechClient != null) {
			mSpeechClient.stop(10000);
		}
		/*
		 * Remove listener
		 */
		if (mTelephonyManager != null && listener != null) {
			// LISTEN_NONE stops all call state callbacks for this listener, so the delayed finish
			// and view updates stop after destroy.
			mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		//Remove shared preferences listener
		if (mSharedPreferences != null) {
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
		
	}

	/**
	 * Every key event, down or up, silences speech first. Actions below fire only on ACTION_UP,
	 * but both halves are consumed so super never sees them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		/*
		 * Shutup speech
		 */
		if (mSpeechClient != null) {
			mSpeechClient.stop(10000);
		}
		Log.e("EDIT", "CALL SCREEN dispatchKeyEvent "+action+" - "+keyCode);
		// Check if the volume keys are enabled
        if (mUseVolumeKeys == false) {
            // With volume-key answering off, volume keys are returned unconsumed and never reach
            // the call handling or super.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return false;
            }
        }
        
        IMABackgroundService service = null;
		if (accessibleActivityUtil != null) {
			service = accessibleActivityUtil.getMABackgroundService();
		}
		// Check if I have potential direct access to the call
		if (service == null) {
			if (action == KeyEvent.ACTION_UP) {
				hidePhoneUI();
			}
			return false;
		}
		// Up and volume up both map to the slide-up action. Down and volume down map to
		// slide-down, and enter and centre map to screen enter.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					service.onSlideUpAction();
				} catch (Exception e) {
					Log.e("EDIT", "call activiry onSlideUpAction excp "+e);
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					service.onSlideUpAction();
				} catch (Exception e) {
					Log.e("EDIT", "call activiry onSlideUpAction excp "+e);
				}
			}
			return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					service.onSlideDownAction();
				} catch (Exception e) {
					Log.e("EDIT", "call activity onSlideDownAction excp "+e);
				} 
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					service.onSlideDownAction();
				} catch (Exception e) {
					Log.e("EDIT", "call activity onSlideDownAction excp "+e);
				} 
			}
			return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
        	if (action == KeyEvent.ACTION_UP) {
				try {
					service.onScreenEnter();
				} catch (Exception e) {
					Log.e("EDIT", "call activity onScreenEnter excp "+e);
				}
			}
			return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
        	if (action == KeyEvent.ACTION_UP) {
				try {
					service.onScreenEnter();
				} catch (Exception e) {
					Log.e("EDIT", "call activity onScreenEnter excp "+e);
				}
			}
			return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
        	/*
        	 * Try to force the show on dialpad screen
        	 */
        	if (action == KeyEvent.ACTION_UP) {
        		try {
					showSystemDialpad();
				} catch (Exception e) {
				}
			}
			return true;
        }

        // Only keys not handled above reach the normal activity dispatch.
        return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("EDIT", "call activity onKeydown  "+keyCode);
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hide the current phone UI
	 */
	private void hidePhoneUI() {
		// Wait 250 millisecs
		Handler handler = new Handler();
		// After 250 ms, it asks the background service to hide its call screen, then brings the
		// system in-call screen up without the dialpad. finish() runs even if both steps fail.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				IMABackgroundService service = null;
				try {
					if (accessibleActivityUtil != null) {
						service = accessibleActivityUtil.getMABackgroundService();
					}
					
					if (service != null) {
						service.hideNewCallScreen();
					}
				} catch (Exception e) {
					Log.e("EDIT", "hidePhoneUI exception with background service"+e);
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mTelecomManager != null) {
					try {
						// showInCallScreen throws SecurityException when the app lacks the
						// phone-state permission. This is logged and the screen still closes.
						mTelecomManager.showInCallScreen(false);
					} catch (SecurityException e) {
						Log.e("EDIT", "hidePhoneUI exception with telecom"+e);
					}
				}
				
				finish();

			}
		}, 250);
	}
	
	@Override
	public void onBackPressed() {
        // The background service is told to hide its call screen before the default back handling
        // finishes the activity. Failures are ignored so back always works.
        IMABackgroundService service = null;
        try {
			if (accessibleActivityUtil != null) {
				service = accessibleActivityUtil.getMABackgroundService();
			}
			if (service != null) {
				service.hideNewCallScreen();
			}
		} catch (Exception e) {
		}
        
        super.onBackPressed();
	}
	
	/**
	 * Show the system dialpad
	 */
	private void showSystemDialpad() {
		// The vibration confirms the gesture in every state. The system in-call screen with
		// dialpad is only requested during an active call on Lollipop or later, after 250 ms.
		try {
			confirmVibration();
			if (bInCall) {
				// Wait 250 millisecs
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (mTelecomManager != null) {
								try {
									mTelecomManager.showInCallScreen(true);
								} catch (SecurityException e) {
								}
							}
						}
					}
				}, 250);
			}
		} catch (Exception e) {
			Log.e("EDIT", "showSystemDialpad EXCEPTION: "+e);
		}
	}
	
	/**
	 * Make a vibration to confirm a lock
	 */
	private void confirmVibration() {
		// Cancelling first keeps repeated confirmations from stacking. Each pulse is 50 ms, at
		// amplitude 100 of 1..255 on O and later.
		if ( vibrator != null ) {
			vibrator.cancel();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				vibrator.vibrate(50);
			} else {
				vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
			}
		}
	}
	
	@Override
	public boolean ActivityUIReady() {
		return true;
	}
	
	/**
	 * Single, double and long-press gestures are handed to the input manager unchanged. Only the
	 * triple tap is redefined on this screen.
	 */
	@Override
	public void onAccessibleSingleTap() {
		getAccessibilityInputManager().onAccessibleSingleTap();
	}

	@Override
	public void onAccessibleDoubleTap() {
		getAccessibilityInputManager().onAccessibleDoubleTap();
	}
	
	@Override
	public void onAccessibleTripleTap() {
		showSystemDialpad();
	}
	
	@Override
	public void onAccessibleLongPress(int nLongPressCount) {
		getAccessibilityInputManager().onAccessibleLongPress(nLongPressCount);
	}

	@Override
	public boolean moveToTop() {
		return getAccessibilityInputManager().moveToTop();
	}

	@Override
	public boolean moveToBottom() {
		return getAccessibilityInputManager().moveToBottom();
	}

	@Override
	public void simulateKey(int keyCode) {
		getAccessibilityInputManager().simulateKey( keyCode );
	}

	@Override
	public void simulateChar(char character) {
		getAccessibilityInputManager().simulateChar(character);
	}

	@Override
	public void simulateString(String simulatedString) {
		getAccessibilityInputManager().simulateString(simulatedString);
	}

	@Override
	public boolean toggleNavigationMode() {
		return getAccessibilityInputManager().toggleNavigationMode();
	}
}
