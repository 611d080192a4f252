package es.cylatro.android.app.ma.service;

// Implemented by MANotificationService (IMANotificationService.Stub), called by
// MANotificationClient. Bound with the action IMANotificationService's class name.
interface IMANotificationService {
    int getMissedCallCount();
    int getSMSCount();
    void resetMissedCallTime();
    void resetSMSTime();
    String[] getSystemNotifications();
    void addSystemNotification(String text);
}
