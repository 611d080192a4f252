package es.cylatro.android.lib.accessibility.braille;

import es.cylatro.android.lib.accessibility.braille.BrailleMessage;
import es.cylatro.android.lib.accessibility.braille.IBrailleCallback;

// Client -> BrailleServer. Implemented by BrailleServer (IBrailleServer.Stub), called by
// BrailleClient. Calls are synchronous.
interface IBrailleServer {
    void setClientCallback(IBrailleCallback cbk, long timestamp);
    boolean isBrailleEnabled();
    void addMessage(in BrailleMessage message);
    void connectDevice();
    void disconnectDevice();
    void notifySettingsChange(String szSetting);
}
