/*
 * Builds a settings screen from the preference resource ids in the "pref_pages" int-array extra,
 * which AccessibleActivityUIManager supplies, and closes itself when no ids arrive. In a package
 * whose name contains "webbrowseren", it then walks the preference tree and strips the braille and
 * screen-reader preferences.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;

public class AccessibleDefaultPreferences extends AccessiblePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void OnInitializeComplete() {

        Intent intent = this.getIntent();

        Bundle intentBundle = null;
        int[] configurationPages = null;

        if (intent != null) {
            intentBundle = intent.getExtras();
            if (intentBundle != null) {
                configurationPages = intentBundle.getIntArray("pref_pages");
            }
        }
        // A null or empty page array ends the activity. Otherwise pages are inflated in array
        // order before super.OnInitializeComplete, and the removal walk runs only after that call.
        if (configurationPages != null && configurationPages.length != 0) {
            for (int i = 0; i < configurationPages.length; i++) {
                this.addPreferencesFromResource(configurationPages[i]);
            }
            super.OnInitializeComplete();
            if (this.getPackageName().contains("webbrowseren"))
                recursiveWalk(this.getPreferenceScreen());
        } else // finalize the activity
        {
            finish();
        }
    }


    /**
     * Depth-first walk of the group. A removed group is not descended into.
     */
    void recursiveWalk(PreferenceGroup parent) {
        int childrenNum = parent.getPreferenceCount();
        for (int i = 0; i < childrenNum; i++) {
            Preference child = parent.getPreference(i);
            if (child != null) {
                boolean removed = false;
                String[] keysToBeRemoved = {"accessibility_commonpref_braille", "accessibility_commonpref_screenreader"};
                for (int j = 0; j < keysToBeRemoved.length; j++) {
                    // The null check skips preferences without a key instead of throwing.
                    if (child.getKey() != null && child.getKey().equals(keysToBeRemoved[j])) {
                        boolean success = parent.removePreference(child);
                        if (success) {
                            removed = true;
                            Log.i("Web", "Removing preference " + child.getKey());
                            break;
                        }
                    }
                }
                // Removing a child shifts the later ones down one index, so i and childrenNum both
                // drop to re-read that slot. For example, removing index 2 of 5 children leaves 4,
                // and the child that moved into index 2 is checked next.
                if (removed) {
                    i--;
                    childrenNum--;
                } else if (child instanceof PreferenceGroup) {
                    recursiveWalk((PreferenceGroup) child);
                }
            }
        }
    }
}
