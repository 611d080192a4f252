package es.cylatro.android.lib.accessibility.view;

/**
 * A view with more than one navigation mode, switched by the AccessibilityInputManager.
 */
public interface AccessibleNavigationView {

    public void toggleNavigationMode();

}
