/*
 * Shows its icon and layout, then starts the files activity of another package by explicit class
 * name, passing onlyNotes as "no", and closes itself.
 */
package es.cylatro.android.app.ma.fileexplorer;

import android.content.Intent;
import android.util.Log;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;

/**
 * MAFileExplorerActivity hace una correcta redireccion de los paquetes
 */
public class MAFileExplorerActivity extends AccessibleStandardActivity {
	@Override
	protected void ActivityPreInitialize() {
		setInitializationIcon(R.drawable.fileexplorer_icon);
	}

	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.fileexplorer);
		try {
			Intent intent = new Intent();
			intent.setClassName("es.cylatro.android.app.ma.files", "es.cylatro.android.app.ma.files.MAFilesActivity");
			intent.putExtra("onlyNotes", "no");
			startActivity(intent);
			// Runs only when startActivity did not throw, so after a failed launch this activity
			// stays open on its layout.
			finish();
		} catch (Exception e) {
			Log.e("Explorer", "Exception launching explorer: " + e);
		}
	}

	@Override
	protected void ActivityDestroy() {
	}
}
