package es.cylatro.android.app.ma.apps;

/**
 * This class manages the sorting of the apps list.
 */

public class MAAppCustomSort {

    /**
     *
     * @param packageName
     * @return True if app should be put on top of the app list.
     */
    public static boolean shouldBeOnTop(String packageName)
    {
        // Always false, so every app goes into the alphabetically sorted main list.
        return false;

    }



}
