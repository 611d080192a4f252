/*
 * Shows the downloads held by the shared DownloadManager as an accessible list and refreshes it
 * every two seconds from a Timer, skipping each tick while isNonMASystemAccessibilityTouchActive
 * reports true. Tapping a row acts on that download's state: a cancelled or failed one is sent
 * again to WebDownloadService, a running one is cancelled, and a finished one is opened with a
 * viewer after warnExitOutside. The quick menu opens the download folder, cancels all, clears the
 * list or exits. While the screen is in front, onResume turns off the two download-announcement
 * preferences and onPause turns back on the ones it turned off.
 */
package es.cylatro.android.app.ma.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebDownloadManagerActivity extends AccessibleListActivity {

	private static final int COMMAND_OPENDOWNLOADFOLDER = 1;
	private static final int COMMAND_CANCELDOWNLOADS = 2;
	private static final int COMMAND_CLEAR_LIST = 3;
	private static final int COMMAND_EXIT = 4;
	/**
	 * Milliseconds, used as both the first delay and the period of the refresh Timer.
	 */
	private static final int WEB_TIMER_UPDATE_REFRESH = 2000;

	private AccessibleListView lview = null;
	private DownloadManagerAdapter adapter = null;
	/**
	 * Filled from dm.getDownloadList(); the adapter is built on it only when it is non-empty at
	 * build time.
	 */
	private ArrayList<DownloadManager.Download> ls = null;
	private DownloadManager dm = null;

	/**
	 * Set in onResume to whether each announcement preference was on, so onPause knows which ones
	 * to switch back on.
	 */
	private boolean finishAnnounce = true;
	private boolean periodicAnnounce = true;

	// Timer to update periodically downloads
	private Timer downloadActivityTimer = null;

	// Periodic download list refresh tick
	private Runnable downloadActTick = new Runnable() {
		@Override
		public void run() {
			// If touch exploration is not active
			boolean isNonMASystemAccessibilityActive = AccessibilityApplicationBase
					.isNonMASystemAccessibilityTouchActive(getApplicationContext());
			// When the check is true the tick does nothing, so the list is then refreshed only by
			// onResume.
			if (!isNonMASystemAccessibilityActive) {
				updateListDownloads();
			}
		}

	};

	@Override
	protected void ActivityPreInitialize() {
		setInitializationIcon(R.drawable.web_icon);
	}

	@Override
	protected void ActivityBuildUI() {
		setAccessibleContentView(R.layout.web_downmanager_layout);
		dm = DownloadManager.getDownloadManager();
		ls = dm.getDownloadList();
		lview = (AccessibleListView) getListView();
		// With an empty list no adapter is created and adapter stays null; updateListDownloads
		// checks ls.size() first, so it never touches the null adapter.
		setListAdapter();
		// Initialize timers
		downloadActivityTimer = new Timer();
		// TimerTask runs on the Timer's own thread, not the UI thread; updateListDownloads moves
		// the work onto the UI thread.
		downloadActivityTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				downloadActTick.run();
			}
		}, WEB_TIMER_UPDATE_REFRESH, WEB_TIMER_UPDATE_REFRESH);
	}

	@Override
	protected boolean ActivityUIReady() {
		return super.ActivityUIReady();
	}

	private void setListAdapter() {
		if (ls != null && ls.size() > 0) {
			adapter = new DownloadManagerAdapter(this,
					R.layout.web_notification_layout, ls, getResources());
			setListAdapter(adapter);
		}
	}

	private void updateListDownloads() {
		// Posted to the UI thread because the adapter may only be notified there, and the caller
		// may be the Timer thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ls != null && ls.size() > 0 && dm != null) {
					ls = dm.getDownloadList();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> l, final View v, int position,
			final long id) {

		// Rows with a negative id are ignored.
		if (id > -1) {
			final DownloadManager.Download selectedToOpen = (DownloadManager.Download) l
					.getItemAtPosition(position);
			getSpeechClient();

			// Restarts with the stored filename, URL, MIME type and downloadID, so the service is
			// given the same ID as the failed or cancelled entry.
			if (selectedToOpen.cancel || selectedToOpen.failed) {
				// Restart the download
				Intent i = new Intent(this, WebDownloadService.class);
				i.putExtra("fileName", selectedToOpen.filename);
				i.putExtra("message", selectedToOpen.url);
				i.putExtra("mimeType", selectedToOpen.mimetype);
				i.putExtra("downloadid", selectedToOpen.downloadID);
				// start the service
				startService(i);
			} else if (!selectedToOpen.finished) {
				// Download in progress: cancel it
				ls = dm.getDownloadList();
				// The row id is used as an index into the manager's list; with 3 downloads, id 3
				// fails this check and nothing is cancelled.
				if (ls.size() > id) {
					dm.setCancel((int) id, true);
				}
			} else {
				// Open the downloaded file
				final Runnable openFileAction = new Runnable() {
					@Override
					public void run() {
						File managedFile = selectedToOpen.file;

						if (managedFile.exists()) {
							Uri uri = null;
							if (Build.VERSION.SDK_INT > 23) {
								uri = FileProvider.getUriForFile(WebDownloadManagerActivity.this,
										getPackageName() + ".provider",
										managedFile);
							} else {
								uri = Uri.fromFile(managedFile);
							}
							Intent downloadIntent = new Intent(
									Intent.ACTION_VIEW);
							downloadIntent.setDataAndType(uri,
									selectedToOpen.mimetype);
							downloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Lets the receiving app read the content URI without holding storage
							// permission itself.
							downloadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// Verify if there is an application that accepts the
							// file
							PackageManager pm = getPackageManager();
							// Checks that some activity can handle the file before launching, so
							// an unknown MIME type falls through to browsing the folder.
							List<ResolveInfo> results = pm
									.queryIntentActivities(downloadIntent, 0);

							// Open the file if an app can handle it
							if (results.size() > 0) {
								// Open downloaded file
								try {
									startActivity(downloadIntent);
								} catch (ActivityNotFoundException ex) {
									Log.e("Web",
											"Error launching intent.");
								}
							} else {
								Log.e("Web", "No suitable app.");
								// no app to open file, browse the download
								// folder instead
								if (!getPackageName().contains("webbrowseren")) {
									Intent i = new Intent();
									i.setClassName(
											"es.cylatro.android.app.ma.files",
											"es.cylatro.android.app.ma.files.MAFilesActivity");
									i.putExtra("path", dm.getDownloadPath());
									i.putExtra("onlyNotes", "no");
									startActivity(i);
								} else {
									Intent intent = new Intent(
											Intent.ACTION_GET_CONTENT);
									File browseRoot = new File(
											dm.getDownloadPath());
									Uri browseFile = null;
									if (Build.VERSION.SDK_INT > 23) {
										browseFile = FileProvider.getUriForFile(WebDownloadManagerActivity.this,
												getPackageName() + ".provider",
												browseRoot);
									} else {
										browseFile = Uri.fromFile(browseRoot);
									}
									intent.setDataAndType(browseFile,
											"file/*");
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivity(intent);
								}

							}
						}
					}
				};
				// Warn the user that the activity is going to be exited
				accessibleActivityUtil.warnExitOutside(openFileAction);
			}

		}
	}

	@Override
	protected void ActivityQuickMenuOptionSelected(int optId) {
		// Fetched again here and in ActivityQuickMenuShow instead of relying on the field set in
		// ActivityBuildUI.
		dm = DownloadManager.getDownloadManager();
		switch (optId) {
		case COMMAND_OPENDOWNLOADFOLDER:

			// Open with Files MA downloaded folder
			if (!getPackageName().contains("webbrowseren")) {
				Intent i = new Intent();
				i.setClassName("es.cylatro.android.app.ma.files",
						"es.cylatro.android.app.ma.files.MAFilesActivity");
				i.putExtra("path", dm.getDownloadPath());
				i.putExtra("onlyNotes", "no");
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e("Web", "Error launching intent.");
				}
			} else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				File browseRoot = new File(dm.getDownloadPath());
				Uri browseFile = null;
				if (Build.VERSION.SDK_INT > 23) {
					browseFile = FileProvider.getUriForFile(WebDownloadManagerActivity.this,
							getPackageName() + ".provider", browseRoot);
				} else {
					browseFile = Uri.fromFile(browseRoot);
				}
				intent.setDataAndType(browseFile, "file/*");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);

			}
			break;
		case COMMAND_CANCELDOWNLOADS:
			// With no active downloads this does nothing and says nothing.
			if (dm.getActiveDownloads() > 0) {
				dm.setCancelAll(true);
				getSpeechClient().speakAnnounce(10000,
						getString(R.string.web_downloads_canceled));
			}
			break;
		case COMMAND_CLEAR_LIST:
			// clear manager
			dm.clearManager();
			finish();
			break;
		case COMMAND_EXIT:
			finish();
			break;
		}
	}

	@Override
	protected boolean ActivityQuickMenuShow(final AccessibleOptionsMenu menu) {
		dm = DownloadManager.getDownloadManager();
		
		menu.addOption(COMMAND_OPENDOWNLOADFOLDER,
				getString(R.string.web_quickmenu_command_opendownloadfolder));
		// Cancel-all is offered only with at least one active download and clear-list only with
		// none, so the menu never holds both.
		if (dm.getActiveDownloads() > 0)
			menu.addOption(COMMAND_CANCELDOWNLOADS,
					getString(R.string.web_quickmenu_command_cancelalldownload));
		if (dm.getActiveDownloads() < 1)
			menu.addOption(COMMAND_CLEAR_LIST,
					getString(R.string.web_quickmenu_command_clearlist));
		return true;
	}

	@Override
	protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu menu) {
		// Exit is added in the end hook, after the options above.
		menu.addOption(COMMAND_EXIT, getString(R.string.web_exit));
	}
	
	@Override
	protected void onResume() {
		// The list is refreshed first, so changes made while the screen was hidden show up at
		// once.
		updateListDownloads();
		// getting preferences for announcements
		SharedPreferences prefs = getSharedPreferences();
		boolean save = false;
		SharedPreferences.Editor edit = prefs.edit();
		// Each preference defaults to true; when it is on it is stored as off while this screen is
		// shown. For example, voicedownload true gives periodicAnnounce true and a stored false,
		// which onPause sets back to true.
		periodicAnnounce = prefs.getBoolean("access_webbrowserprefs_voicedownload", true);
		if (periodicAnnounce) {
			periodicAnnounce = true;
			edit.putBoolean("access_webbrowserprefs_voicedownload", false);
			save = true;
		}

		finishAnnounce = prefs.getBoolean("access_webbrowserprefs_finishdownload", true);
		if (finishAnnounce) {
			finishAnnounce = true;
			edit.putBoolean("access_webbrowserprefs_finishdownload", false);
			save = true;
		}
		if (save){
			// Written only when at least one preference changed; commit writes synchronously.
			edit.commit();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		boolean save = false;
		SharedPreferences.Editor edit = getSharedPreferences().edit();
		// Only preferences that were on at resume are set back on; one the user had off stays
		// untouched.
		if (periodicAnnounce == true) {
			edit.putBoolean("access_webbrowserprefs_voicedownload", true);
			save = true;
		}

		if (finishAnnounce == true) {
			edit.putBoolean("access_webbrowserprefs_finishdownload", true);
			save = true;
		}
		if (save) {
			edit.commit();
		}
	}
	
	@Override
	protected void ActivityDestroy() {
		// Stops the timers
		if (downloadActivityTimer != null) {
			// Stops further refresh ticks; without this the Timer thread would keep posting
			// updates after the activity is gone.
			downloadActivityTimer.cancel();
		}
		super.ActivityDestroy();
	}
}
