package es.cylatro.android.lib.accessibility.notification;

/**
 * Tells the owner of a MANotificationClient when the notification service is bound or lost.
 */
public interface MANotificationClientListener {

    public void onServiceConnected();

    public void onServiceDisconnected();

}
