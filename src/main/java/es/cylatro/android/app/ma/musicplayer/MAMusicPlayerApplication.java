package es.cylatro.android.app.ma.musicplayer;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

/**
 * Main application class for managing the MP3 player.
 */
public class MAMusicPlayerApplication extends AccessibilityApplicationBase {
}
