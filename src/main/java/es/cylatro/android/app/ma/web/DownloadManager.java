package es.cylatro.android.app.ma.web;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/// Manager keeping the state of all downloads.
/**
 * 
 * This class is a singleton, this means there is only one instance in the whole
 * system, this way some resources for all activities can be shared.
 * 
 */
public class DownloadManager {

	// A reference to the singleton DownloadManager class
	private static DownloadManager downloadManager;

	// Resources
	private Resources res = null;

	// Messenger for communication with the activity
	private Messenger messenger = null;

	// Current download identifier assigned
	private int downloadID = -1;

	// Number of active downloads
	private int activeDownloads = 0;

	// ID used in the notification area for the current download
	private int lastIDForNotification = 0;

	// A list of planified or active downloads
	private ArrayList<Download> downList = null;

	// Path to the location where downloads will be saved
	private String downloadPath = null;

	// Flag for update timer not set
	private boolean timerNotSet = true;

	// If we should cancel all pending and active downloads
	private boolean cancelAll = false;

	// Managed notification needs to preserve its values so we can update the corresponding notification
	private NotificationCompat.Builder managedNotificationBuilder = null;
	// The inbox style is needed because we need to update the corresponding notification
	private NotificationCompat.InboxStyle managedNotificationInbox = null;

	/// Constructor
	/**
	 * 
	 * This constructor sets the location where downloads will be saved.
	 * 
	 */
	private DownloadManager() {

		// Initialize the list
		downList = new ArrayList<Download>();

		// Build a path for the download directory
		if (Build.VERSION.SDK_INT > 7) {
			// getExternalStoragePublicDirectory exists only from API level 8, hence the SDK_INT >
			// 7 check.
			downloadPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} else {
			// Older devices get the same Download folder, built by hand under the external storage
			// root.
			downloadPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + "Download";
		}

		// Create folder if it doesn't exists
		File directory = new File(downloadPath);
		if (!directory.exists()) {
			// A failure is only logged. Construction still succeeds and downloadPath still points
			// to a folder that may not exist.
			if (!directory.mkdirs())
				Log.e("DownloadManager",
						"Couldn't create directories for download! ");
		}
	}

	/// Return the download manager singleton, creating it if needed.
	/**
	 * 
	 * \return The download manager singleton (a new instance if needed).
	 */
	public static synchronized DownloadManager getDownloadManager() {
		// Creation is synchronized so that concurrent first calls cannot build two instances.
		if (downloadManager == null)
			downloadManager = new DownloadManager();

		return downloadManager;
	}

	// Set resources to provide access to localized strings.
	public void setResources(Resources _res) {
		// This must be called before any Download.toString, which looks up its localized status
		// text through res.
		res = _res;
	}

	// Reset download ID
	public void resetDownloadID() {
		// The next getNewDownloadID returns 0 again. Because IDs index downList, that only lines
		// up when the list is empty.
		downloadID = -1;
	}

	// Get last download ID that was assigned
	public int getDownloadID() {
		return downloadID;
	}

	// Get Messenger used to send messages to the download activity
	public Messenger getMessengerToActivity() {
		return messenger;
	}

	// Set the Messenger that will be used to send messages to the download
	// activity
	public void setMessengerToActivity(Messenger messengerToActivity) {
		messenger = messengerToActivity;
	}

	// Get the number of active downloads
	public int getActiveDownloads() {
		return activeDownloads;
	}

	// Reset the number of active downloads
	public void resetActiveDownloads() {
		activeDownloads = 0;
	}

	// Increase the number of active downloads
	public void moreActiveDownloads() {
		++activeDownloads;
	}

	// Decrease the number of active downloads
	public void lessActiveDownloads() {
		--activeDownloads;
	}

	// Set if we want to cancel the pending and active downloads
	public void setCancelAll(boolean cancel) {
		cancelAll = cancel;
	}

	// Get if we should cancel the pending and active downloads (so service can
	// stop)
	public boolean getCancelAll() {
		return cancelAll;
	}

	// Get if a Download with the specified ID should be canceled because the
	// user requested it
	public boolean getCancel(int downloadID) {
		// Downloads are looked up by list position, so an ID is valid only while it equals its
		// index in downList. IDs start at 0 because downloadID begins at -1 and is
		// pre-incremented, each new ID is appended exactly once, and clearManager empties the list
		// and resets the ID together. An ID outside the list throws IndexOutOfBoundsException here
		// and in every per-download accessor below.
		if (downList.get(downloadID).cancel)
			return true;
		else
			return false;
	}

	// Set if a Download with the specified ID should be canceled because the
	// user requested it (just mark the task as canceled)
	public void setCancel(int downloadID, boolean state) {
		downList.get(downloadID).cancel = state;
	}

	// Get the percentage for the download with the specified download ID
	public int getPercent(int downloadID) {
		return downList.get(downloadID).percent;
	}

	// Set the percentage for the download with the specified download ID
	public void setPercent(int downloadID, int percent) {
		downList.get(downloadID).percent = percent;
	}

	// Get if a Download with the specified ID has failed
	public boolean getFailed(int downloadID) {
		if (downList.get(downloadID).failed)
			return true;
		else
			return false;
	}

	// Set if a Download with the specified ID has failed
	public void setFailed(int downloadID, boolean state) {
		downList.get(downloadID).failed = state;
	}

	// Set if download progress should be in indeterminate mode (unknown end)
	// for the Download with the specified ID
	public void setIndeterminate(int downloadID, boolean indeterminate) {
		downList.get(downloadID).indeterminate = indeterminate;
	}

	// Get if download progress should be in indeterminate mode (unknown end)
	// for the Download with the specified ID
	public boolean getIndeterminate(int downloadID) {
		if (downList.get(downloadID).indeterminate)
			return true;
		else
			return false;
	}

	// Set if a Download with the specified ID has finished
	public void setFinished(int downloadID, boolean state) {
		downList.get(downloadID).finished = state;
	}

	// Get if a Download with the specified ID has finished
	public boolean getFinished(int downloadID) {
		if (downList.get(downloadID).finished)
			return true;
		else
			return false;
	}

	// The last download ID assigned (which should be used in the notification
	// area)
	public int getLastIDForNotification() {
		return lastIDForNotification;
	}

	// The last download ID assigned (which should be used in the notification
	// area)
	public void setLastIDForNotification(int id) {
		lastIDForNotification = id;
	}

	// Get the resource draw identifier needed to show a download item
	public int getDownloadImage(int downloadID) {
		int imageID = R.drawable.web_download_fail;

		// Precedence is cancel, then failed, then finished. A canceled download shows the fail
		// icon even if its finished flag is also set.
		if (downList.get(downloadID).cancel)
			imageID = R.drawable.web_download_fail;
		else if (downList.get(downloadID).failed)
			imageID = R.drawable.web_download_fail;
		else if (!downList.get(downloadID).finished)
			imageID = R.drawable.web_download_in_progress;
		else if (downList.get(downloadID).finished)
			imageID = R.drawable.web_download_finished;

		return imageID;
	}

	// Get the resource string identifier needed to show a download item
	public int getDownloadStringState(int downloadID) {
		int stringID = R.string.web_download_fail;

		// This uses the same precedence as getDownloadImage. A cancel gets its own "canceled"
		// text, while its icon is shared with failures.
		if (downList.get(downloadID).cancel)
			stringID = R.string.web_download_canceled;
		else if (downList.get(downloadID).failed)
			stringID = R.string.web_download_fail;
		else if (!downList.get(downloadID).finished)
			stringID = R.string.web_download_start;
		else if (downList.get(downloadID).finished)
			stringID = R.string.web_download_finish;

		return stringID;
	}

	// Get a new Download ID and set our download data
	public int getNewDownloadID(String downloadUrl, String fileName,
			String mimeType) {
		// Increment active downloads count
		++activeDownloads;

		// Increment ID
		++downloadID;

		// Initialize download
		Download newDown = new Download();
		// With downloadID at -1 after construction or clearManager, the first download gets ID 0
		// and the second ID 1, matching their list indices. Each call also counts one more active
		// download.
		newDown.downloadID = downloadID;
		newDown.url = downloadUrl;
		newDown.filename = fileName;
		newDown.mimetype = mimeType;

		// Now add it to the list
		downList.add(newDown);

		// Return this ID
		return downloadID;
	}

	// Get the current download list
	public ArrayList<Download> getDownloadList() {
		// This returns the live list, not a copy, so an adapter bound to it sees new downloads and
		// clearManager directly.
		return downList;
	}

	// Get the path where downloads will be saved
	public String getDownloadPath() {
		return downloadPath;
	}

	// Return if the update timer has not been set yet
	public boolean timerNotSet() {
		return timerNotSet;
	}

	// Set if the update timer has not been set yet
	public void setTimerNotSet(boolean state) {
		timerNotSet = state;
	}

	// Update percentage value for the specified download ID
	public void updateProgress(int downloadID, int percentage) {
		downList.get(downloadID).percent = percentage;
	}

	// Set a download as finished because it has all bytes downloaded
	public void downloadFinished(int downloadID) {
		// Mark download as finished
		downList.get(downloadID).finished = true;

		// This pairs with the increment in getNewDownloadID. Only finishing lowers the count here;
		// lessActiveDownloads is the other way to lower it.
		--activeDownloads;
	}

	// Return a free File in the downloads folder for the given filename with a
	// ".tmp" suffix
	public File getTemporaryFile(String filename) {
		// ".tmp" is appended before the collision check, so "a.zip" gives "a.zip.tmp", or
		// "1a.zip.tmp" if that exists. The temporary name is numbered independently of the final
		// one.
		return getFinalFile(filename + ".tmp");
	}

	// Return a File object for a given filename in the downloads folder
	public File getFinalFile(String filename) {

		// Collisions are resolved by prepending a number, not by inserting it before the
		// extension. If "song.mp3" exists, it tries "1song.mp3", then "2song.mp3", and so on.
		// Nothing is created here, so the name is free only until something else writes it.
		File file = new File(downloadPath, filename);

		// Check if the file already exists, if it does increase a uint until we
		// get a name for which the file doesn't exists
		int uint = 1;
		while (file.exists()) {
			// Prepend an int to the filename until we don't have a conflict
			file = new File(downloadPath, uint + filename);

			// Increment uint to reflect the number of the name to try this
			// time...
			++uint;
		}

		return file;
	}

	// Get the notification builder being currently managed
	public NotificationCompat.Builder getManagedNotificationBuilder() {
		return managedNotificationBuilder;
	}

	// Set the notification builder being currently managed
	public void setManagedNotificationBuilder(
			NotificationCompat.Builder builder) {
		managedNotificationBuilder = builder;
	}

	// Get the notification inbox style being currently managed
	public NotificationCompat.InboxStyle getManagedNotificationInbox() {
		return managedNotificationInbox;
	}

	// Set the notification inbox style being currently managed
	public void setManagedNotificationInbox(NotificationCompat.InboxStyle inbox) {
		managedNotificationInbox = inbox;
	}

	// Clear all data, so we can schedule another group of downloads when all is
	// done
	public void clearManager() {
		// Number of active downloads can be reset
		activeDownloads = 0;

		// And current ID used in the notification area
		lastIDForNotification = 0;

		// Allow timer for update progress to be set
		timerNotSet = true;

		// Allow cancel all to disappear
		cancelAll = false;

		// Clear all items in the list
		downList.clear();

		// Reset download ID
		downloadID = -1;
	}

	/**
	 * 
	 * This method prevents the singleton from being cloned.
	 * 
	 * @throws CloneNotSupportedException
	 *             Always thrown.
	 * 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// This always throws, so no copy of the singleton can be made.
		throw new CloneNotSupportedException();
	}

	///
	/// This is class represents a download and keeps the status.
	///
	class Download {
		int currentID;

		// ID of this download
		int downloadID;

		// URL being downloaded
		String url;

		// Filename of the download
		String filename;

		// File the finished download was saved as (getFinalFile may have prefixed a number)
		File file;

		// MIME type of the download
		String mimetype;

		// Flag for indicating if download progress is indeterminate
		boolean indeterminate = false;

		// Percent shown in progress dialog and in the notification area.
		int percent = 0;

		// This flag indicates whether we want to cancel this download or not
		boolean cancel = false;

		// This flag indicates that the download has finished successfully
		boolean finished = false;

		// This flag indicates that the download has failed
		boolean failed = false;

		// Return a string reflecting the current status of a download
		@Override
		public String toString() {
			// First status message
			String statusString = res
					.getString(getDownloadStringState(downloadID)) + " "
					+ filename;

			// If progress is known add the amount downloaded so far
			if (!indeterminate) {
				// The percentage is shown only when the end is known; the list adapter builds its
				// row text by the same rule.
				statusString += " " + percent + "%";
			}

			return statusString;
		}

	};

}
