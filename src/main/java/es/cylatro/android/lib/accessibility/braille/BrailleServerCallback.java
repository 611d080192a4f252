package es.cylatro.android.lib.accessibility.braille;

/**
 * Calls from the BrailleEngine to the service that hosts it: input from the display, connection
 * events, speech and the stored braille settings.
 */
public interface BrailleServerCallback {

    public void simulateKey(int keyCode, boolean shift);

    public void simulateChar(char ch);

    public void invokeCommand(BrailleKeys keys);

    public void addTextToCurrentControl(String text, boolean speak);

    public void activate(int position);

    public void onBrailleConnected();

    public void onBrailleDisconnected();

    public void speak(String text);

    public void speak(int priority, String text);

    public void stopSpeech();

    public void setIntSetting(String key, int value);

    public void setBooleanSetting(String key, boolean value);

    public void setStringSetting(String key, String value);

    public int getIntSetting(String key, int defaultValue);

    public boolean getBooleanSetting(String key, boolean defaultValue);

    public String getStringSetting(String key, String defaultValue);

}
