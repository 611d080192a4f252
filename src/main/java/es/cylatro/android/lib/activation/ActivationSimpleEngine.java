package es.cylatro.android.lib.activation;

import android.content.Context;
import android.content.SharedPreferences;

/** 
 * This class can be used to quickly retrieve informations about system licensing
 * without the need to interact with ActivationLib at all. The engine reads the activation
 * status from the license status preferences and notifies a listener of its changes.
 */
public class ActivationSimpleEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/** Shared variables **/
	private SharedPreferences sharedPreferences = null;
	private Context context = null;
	private ActivationSimpleListener listener = null;
	
	public ActivationSimpleEngine(Context context) {
		this.context = context;
		sharedPreferences = ActivationEngine.getLicenseStatusPreferences(this.context);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	public void startListening(ActivationSimpleListener listener) {
		this.listener = listener;
		// Once we have set up listener class variable, let's simulate a key change on the preferences.
		onSharedPreferenceChanged(sharedPreferences, null);
	}
	
	public void stopListening() {
		listener = null;
	}
	
	/** OnSharedPreferences Callback **/
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (listener == null || sharedPreferences == null) return;
		// On both cases (key == null or key is the one we seek) return the correct results.
		if (key == null || key.compareTo("activated") == 0) {
			boolean isActivated = sharedPreferences.getBoolean("activated", 
					true);
			listener.onActivationStatusChanged(isActivated);
		}
	}
	
	/**
	 * Perform direct query for knowing if this application has an invalid license.
	 * 
	 * @return <code>true</code> An invalid license is stored in the preferences.<br/>
	 *         <code>false</code> Otherwise.
	 * 
	 */
	public boolean isInvalidLicense() {
		if (sharedPreferences == null) return false;
		return !sharedPreferences.getBoolean("activated", true);
	}
	
}
