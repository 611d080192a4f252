package es.cylatro.android.lib.accessibility.view;

/**
 * Receives the progress of the AccessibilityInitializationScreen. OnInitializeProgress may run
 * off the UI thread.
 */
public interface AccessibilityInitializationListener {

    public void OnInitializeProgress();

    public void OnInitializeComplete();

    public void OnInitializeCancel();

}
