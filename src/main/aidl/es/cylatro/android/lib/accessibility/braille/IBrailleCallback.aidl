package es.cylatro.android.lib.accessibility.braille;

import es.cylatro.android.lib.accessibility.braille.BrailleKeys;

// BrailleServer -> client. Implemented by BrailleClient (extends IBrailleCallback.Stub).
// Calls are synchronous: the settings getters return values to the server.
interface IBrailleCallback {
    void simulateKey(int keyCode, boolean pressed);
    void simulateChar(char ch);
    void invokeCommand(in BrailleKeys keysInvoked);
    void addTextToCurrentControl(String text, boolean showInBraille);
    void activate(int status);
    void speak(int priority, String text);
    void stop(int priority);
    void onBrailleConnected();
    void onBrailleDisconnected();
    void onBrailleRefreshContents();
    void setIntSetting(String key, int value);
    void setBooleanSetting(String key, boolean value);
    void setStringSetting(String key, String value);
    int getIntSetting(String key, int defaultValue);
    boolean getBooleanSetting(String key, boolean defaultValue);
    String getStringSetting(String key, String defaultValue);
}
