package es.cylatro.android.lib.accessibility.braille;

/**
 * A BrailleClientCallback that ignores every event, for a client without a screen that only
 * handles some of them.
 */
public class BrailleClientCallbackAdapter implements BrailleClientCallback {

    public void onBrailleRefreshContents() {}

    public void onBrailleAddTextToCurrentControl(String text, boolean showInBraille) {}

    public void onBrailleActivate(int position) {}

    public void onBrailleInvokeCommand(BrailleKeys keys) {}

    public void onBrailleSimulateChar(char ch) {}

    public void onBrailleSimulateKey(int keyCode, boolean pressed) {}

    public void onBrailleSpeak(int priority, String text) {}

    public void onBrailleStop(int priority) {}

    public void onBrailleDisconnected() {}

    public void onBrailleConnected() {}

}
