package es.cylatro.android.app.ma.service;

// Call-screen control of the background service, called by AccessibleActivityUtil and
// MAIncomingCall.
interface IMABackgroundService {
    void enableNewCallScreen();
    void hideNewCallScreen();
    void onSlideUpAction();
    void onSlideDownAction();
    void onScreenEnter();
}
