/*
 * Defines the input operations an accessibility layer can request: moving to the top or bottom,
 * toggling navigation mode, injecting keys, characters or strings, and handling accessible tap and
 * long-press gestures.
 */
package es.cylatro.android.lib.accessibility.manager;

public interface AccessibilityInputSimulator
{
	public boolean moveToTop();
	public boolean moveToBottom();
	public boolean toggleNavigationMode();
	public void simulateKey(int keyCode);
	public void simulateChar(char c);
	public void simulateString(String str);
	public void onAccessibleSingleTap();
	public void onAccessibleDoubleTap();
	public void onAccessibleTripleTap();
	public void onAccessibleLongPress(int delay);
}
