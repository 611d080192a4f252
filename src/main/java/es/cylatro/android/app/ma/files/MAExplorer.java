package es.cylatro.android.app.ma.files;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Explore the files of the selected directories.
 */
public class MAExplorer {
	private String mDirectory = null;
	private File mFile = null;
	private ArrayList<MAFileManager> files = null;
	private ArrayList<MAFileManager> directories = null;
	private ArrayList<MAFileManager> result = null;
	private Resources res = null;

	public MAExplorer(String directory) {
		mDirectory = directory;
		mFile = new File(directory);
	}

	/**
	 * Creating directories with a name given per parameter.
	 * 
	 * @param name
	 *            directory name.
	 * @return true operation is completed successfully.
	 */
	public boolean createDir(String name) {
		// The name is joined with "/", so a name holding separators creates nested directories.
		return createDirectories(mDirectory + "/" + name);
	}

	/**
	 * Creating directories.
	 * 
	 * @param tmpFile
	 *            path to create directories.
	 * @return true operation is completed successfully.
	 */
	public boolean createDirectories(String tmpFile) {

		File file = new File(tmpFile);
		// An existing path counts as success without being created again.
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("Explorer", "Couldn't create directories. ");
				return false;
			}
		}
		return true;
	}

	/**
	 * Go up to the parent folder.
	 * 
	 * @return parent's file.
	 */
	public File goUp() {
		// At the filesystem root there is no parent, so the current directory stays and is
		// returned as is.
		result = null;
		File parent = mFile.getParentFile();
		if (parent != null) {
			mDirectory = mFile.getParent();
			mFile = parent;
			return mFile;
		}
		return mFile;
	}

	/**
	 * Read the directory an order the files.
	 * 
	 * @param onlyNotes
	 *            true: to list only the notes, false: to list directories and files
	 * @return arraylist of the files
	 */
	public ArrayList<MAFileManager> listDirectory(final boolean onlyNotes) {

		directories = new ArrayList<MAFileManager>();
		files = new ArrayList<MAFileManager>();
		result = new ArrayList<MAFileManager>();
		try {
			// Listing runs only when external storage is mounted, read-write or read-only;
			// otherwise the empty list is returned.
			if (isExternalStorageReadOnly() || isExternalStorageAvailable()) {
				// The filter is used for its side effects: accepted entries go into directories or
				// files, and the returned array is not used. Hidden entries are skipped.
				mFile.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						if (!new File(dir, filename).isHidden()) {
							MAFileManager mDir = new MAFileManager(dir.getAbsolutePath(), filename);
							if (mDir.getFormatFile() == 1) { // directory
								directories.add(mDir);
							} else if (mDir.getFormatFile() == 2) { // text file
								files.add(mDir);
							} else {
								// Entries other than directories and text files, such as pdf (3)
								// or unknown (0), are kept only when onlyNotes is false.
								if (!onlyNotes) {
									files.add(mDir);
								}
							}
							return true;
						}
						return false;
					}
				});

				// Each group is sorted by name ignoring case, so the result holds directories
				// first, then files.
				Collections.sort(files);
				Collections.sort(directories);

				// Every directory except "/" gets a leading ".." entry of format 1. It needs res
				// because its toString reads a string resource.
				if (mFile.getAbsolutePath().compareTo("/") != 0) { // Not root path
					MAFileManager mDir = new MAFileManager(getDirectoryPath(), "..", 1);
					mDir.setResources(res);
					result.add(mDir);
				}
				result.addAll(directories);

				result.addAll(files);
			}
		} catch (Exception e) {
			// On an exception, whatever was already added to result is returned.
			Log.e("Explorer", "readDirectory Exception: " + e);
		}
		return result;
	}

	public void refreshDirectory() {
		result = null;
	}

	/**
	 * Gets current directory.
	 * 
	 * @return directory.
	 */
	public File getDirectory() {
		return mFile;
	}

	/**
	 * Gets current directory path.
	 * 
	 * @return directory path.
	 */
	public String getDirectoryPath() {
		return mDirectory;
	}

	/**
	 * Sets a directory to explore
	 * 
	 * @param directory
	 *            to explore
	 * @return true if correct directory
	 */
	public boolean setDirectory(String directory) {
		// The cached result is cleared even when the path is rejected and the current directory is
		// kept.
		result = null;
		File tmpFile = new File(directory);
		if (tmpFile.isDirectory()) {
			mDirectory = directory;
			mFile = tmpFile;
			return true;
		}
		return false;
	}

	/**
	 * Sets res to use resources.
	 * 
	 * @param res
	 *            resources.
	 */
	public void setResources(Resources res) {
		this.res = res;
	}

	/**
	 * Rename a file.
	 * 
	 * @param originalName
	 *            original file's name.
	 * @param newName
	 *            new file's name.
	 * @return true operation is completed successfully.
	 */
	public boolean renameFile(String originalName, String newName) {
		// Empty names are rejected before any file lookup.
		if (originalName.length() != 0) {
			File oldFile = new File(mDirectory, originalName);
			File newFile = new File(mDirectory, newName);
			if (oldFile.exists()) {
				return oldFile.renameTo(newFile);
			}
		}
		return false;
	}

	/**
	 * Delete a note.
	 * 
	 * @param fileName
	 *            file's name to delete.
	 * @return true operation is completed successfully.
	 */
	public boolean deleteNote(String fileName) {
		if (fileName.length() != 0) {
			File tmpFile = new File(mDirectory, fileName);
			if (tmpFile.exists()) {
				// delete() fails on a non-empty directory, so deletion falls back to removing the
				// contents first.
				if (!tmpFile.delete()) {
					return deleteRecursive(tmpFile);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete a file or a directory recursively.
	 * 
	 * @param directoryToBeDeleted
	 *            object File create with the directory or file name to be
	 *            deleted.
	 * @return true operation is completed successfully.
	 */
	public static boolean deleteRecursive(File directoryToBeDeleted) {
		boolean result = true;

		if (!directoryToBeDeleted.exists()) {
			return false;
		}

		if (directoryToBeDeleted.isDirectory()) {
			// Children go first because a directory must be empty to delete. After the first
			// failure, && skips the remaining deletions and the directory itself is kept.
			File[] children = directoryToBeDeleted.listFiles();
			if (children == null) {
				return false;
			}
			for (File file : children) {
				result = (result && deleteRecursive(file));
			}
		}
		return result && directoryToBeDeleted.delete();
	}

	/* Methods to check External Storage state */

	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}
}
