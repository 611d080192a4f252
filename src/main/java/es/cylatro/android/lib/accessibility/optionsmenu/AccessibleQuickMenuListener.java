package es.cylatro.android.lib.accessibility.optionsmenu;

/**
 * Receives the quick menu events from the AccessibilityInputManager.
 */
public interface AccessibleQuickMenuListener {

    /**
     * @return false to cancel showing the menu
     */
    public boolean onQuickMenuShow(AccessibleOptionsMenu menu);

    public void onQuickMenuOptionSelected(int optionId);

    public void onQuickMenuDismissed();

}
