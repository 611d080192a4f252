package es.cylatro.android.lib.accessibility.util;

import android.app.Activity;
import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.nuance.android.vocalizer.VocalizerEngine;

import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardData;

public class AccessibilityGlobalWrapper {
	
	private TextToSpeech	speechEngine;
	private VirtualKeyboardData virtualKeyboardData;
	private VocalizerEngine vocalizerEngine;
	private int				referenceCount;
	private boolean			forcePersist;
	
	public AccessibilityGlobalWrapper() {
		speechEngine = null;
		virtualKeyboardData = null;
		vocalizerEngine = null;
		referenceCount = 0;
		forcePersist = false;
	}
	
	/**
	 * Get the AccessibilityGlobalWrapper instance currently persisting
	 * across the current and all previous screen switches.
	 * If no instance is present then null is returned.
	 */
	static public AccessibilityGlobalWrapper get(Activity activity) {
		return (((AccessibilityApplicationBase)activity.getApplication()).globalWrapper);
	}

    static public AccessibilityGlobalWrapper get(Application application) {
        return (((AccessibilityApplicationBase)application).globalWrapper);
    }
	
	/**
	 * Create a new AccessibilityGlobalWrapper that persists across screen switches
	 * and obtain a reference to it. If a wrapper currently exists, a reference to it
	 * will be returned instead.
	 */
	static public AccessibilityGlobalWrapper create(Activity activity) {
		AccessibilityGlobalWrapper instance = get(activity);
		if (instance != null) {
			instance.incrementReferenceCount();
			return instance;
		}
		
		instance = new AccessibilityGlobalWrapper();

        // Increment the reference count as it is assumed that the instance is in use
        instance.incrementReferenceCount();
		(((AccessibilityApplicationBase)activity.getApplication())).globalWrapper = instance;
		
		return instance;
	}

    static public AccessibilityGlobalWrapper create(Application application) {
        AccessibilityGlobalWrapper instance = get(application);
        if (instance != null) {
            instance.incrementReferenceCount();
            return instance;
        }

        instance = new AccessibilityGlobalWrapper();

        // Increment the reference count as it is assumed that the instance is in use
        instance.incrementReferenceCount();
        (((AccessibilityApplicationBase)application)).globalWrapper = instance;

        return instance;
    }
	
	public int incrementReferenceCount() {
		referenceCount++;
		return referenceCount;
	}
	
	public int decrementReferenceCount() {
		referenceCount--;
		return referenceCount;
	}
		
	public void setForcePersist(boolean force) {
		forcePersist = force;
	}
	
	public void release(Activity currentActivity, boolean force) {
		int count = decrementReferenceCount();
		if (forcePersist || (!force && (count > 0)))
			return;

		if (speechEngine != null)
			speechEngine.shutdown();

        if (vocalizerEngine != null) {
            vocalizerEngine.release();
            vocalizerEngine = null;
        }

		// Free any references in case the AccessibilityGlobalWrapper is
		// never cleared from the application object
		virtualKeyboardData = null;
        speechEngine = null;

		if (currentActivity != null)
        	(((AccessibilityApplicationBase)currentActivity.getApplication())).globalWrapper = null;
	}

	/*
	 * Releases a reference to the wrapper of the activity's application, shutting down
	 * its engines when no references remain
	 */
	static public void releaseObjects(Activity activity) {
		AccessibilityGlobalWrapper instance = get(activity);
		if (instance == null)
			return;

		instance.release(activity, false);
	}

	public TextToSpeech getSpeechEngine() {
		return speechEngine;
	}
	
	public void setSpeechEngine(TextToSpeech inEngine) {
		this.speechEngine = inEngine;
	}

	public VocalizerEngine getVocalizerEngine() {
		return vocalizerEngine;
	}
	
	public void setVocalizerEngine(VocalizerEngine inEngine) {
		this.vocalizerEngine = inEngine;
	}
	
	public VirtualKeyboardData getVirtualKeyboardData() {
		return virtualKeyboardData;
	}
	
	public void setVirtualKeyboardData(VirtualKeyboardData data) {
		this.virtualKeyboardData = data;
	}
}
