package es.cylatro.android.lib.accessibility.view;

import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

/**
 * A self-voicing widget. It speaks its own contents, takes touch gestures and braille commands
 * from the AccessibilityInputManager, and adds its own options to the quick menu. The boolean
 * handlers return true when the event was consumed, false to let the default processing run.
 */
public interface AccessibleView {

    public void speak(int queueMode);

    public boolean onTouchAction();

    public boolean onTouchScrollUp(int fingers);

    public boolean onTouchScrollDown(int fingers);

    public boolean onTouchScrollLeft(int fingers);

    public boolean onTouchScrollRight(int fingers);

    public boolean onBrailleCommand(BrailleKeys keys);

    public void populateQuickMenu(AccessibleOptionsMenu menu);

    public boolean onHandleQuickMenuOptionSelected(int optionId);

}
