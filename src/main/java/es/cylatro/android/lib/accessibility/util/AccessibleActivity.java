package es.cylatro.android.lib.accessibility.util;

import android.content.SharedPreferences;

import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;

/**
 * An activity that takes part in the accessibility framework. It gives views, dialogs and helpers
 * access to its input manager, speech and braille clients, preferences and sound manager, and
 * receives the preference-change and notification-service events forwarded by
 * AccessibleActivityUtil.
 */
public interface AccessibleActivity {

    public AccessibilityInputManager getAccessibilityInputManager();

    public SharedPreferences getSharedPreferences();

    public SpeechClient getSpeechClient();

    public BrailleClient getBrailleClient();

    public TextProcessor getTextProcessor();

    public AccessibleActivityUtil getAccessibleActivityUtil();

    public SoundManager getSoundManager();

    public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);

    public void onNotificationServiceConnected();

    public void onNotificationServiceDisconnected();

    public AccessibleActivityUIManager getActivityUIManager();

}
