package es.cylatro.android.lib.accessibility.virtualkeyboard;

/**
 * Receives the events of the virtual keyboard: exploring and selecting keys, special keys, arrow
 * keys (1 left, 2 right, 3 up, 4 down) and layout or mode changes.
 */
public interface VirtualKeyboardListener {

    public void onStartExploring();

    public void onStopExploring();

    public void onExploringNewKey(VKBDKey key, boolean shifted);

    public void onKeySelected(VKBDKey key);

    public void onRequestClose();

    public void onBackKey();

    public void onEnterKey();

    public void onSpaceKey();

    public void onStateChanged(String layoutName, String modeName);

    public void onArrowKey(int direction);

    public void onToggleNativationMode();

}
