package es.cylatro.android.app.ma.files;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Process a directory file.
 */
public class MAFileManager implements Comparable<MAFileManager> {
	/* Attributes */
	private String name = null;
	private String directory = null;
	private int formatFile = 0;
	private int formatImage = 0;
	private String extension = null;
	private Resources res = null;

	/* Methods */

	/**
	 * Constructor.
	 * 
	 * @param path
	 *            directory whit the file.
	 * @param fileName
	 *            file's name.
	 */
	public MAFileManager(String path, String fileName) {
		name = fileName;
		directory = path;

		// Format codes: 1 directory, 2 ".txt", 3 ".pdf", 0 for any other file or a path that does
		// not exist at construction.
		formatFile = obtainFormat(path, fileName);
		setFormatImage(formatFile);
	}

	/**
	 * Constructor to create "..".
	 * 
	 * @param path
	 *            directory whit the file.
	 * @param fileName
	 *            file's name.
	 * @param formatF
	 *            format of the file
	 */
	public MAFileManager(String path, String fileName, int formatF) {
		// This constructor skips the disk lookup, so the format is taken as given, as for the
		// "..".
		directory = path;
		name = fileName;
		formatFile = formatF;
		setFormatImage(formatFile);
	}

	/**
	 * Obtain the format of the file.
	 * 
	 * @param dir
	 *            directory where the file is located.
	 * @param name
	 *            file's name.
	 * @return file's format: 1 directory, 2 text, 3 pdf, 0 unknown.
	 */
	private int obtainFormat(String dir, String name) {
		File file = new File(dir, name);
		if (file.exists()) {
			if (file.isDirectory()) {
				return 1;
			} else {
				// The match is case-sensitive and ".+" needs at least one character before the
				// suffix, so "A.TXT" and ".txt" both get 0.
				if (Pattern.matches(".+\\.txt", name)) {
					return 2;
				} else {
					if (Pattern.matches(".+\\.pdf", name)) {
						return 3;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Sets the image for the formatFile.
	 * 
	 * @param format
	 *            file's format.
	 */
	public void setFormatImage(int format) {
		// A format outside 0 to 3 leaves formatImage unchanged.
		switch (format) {
		case 1: // directory
			formatImage = R.drawable.files_dir;
			break;
		case 2: // text
			formatImage = R.drawable.files_txt;
			break;
		case 3: // pdf
			formatImage = R.drawable.files_txt;
			break;
		case 0: // unknown
			formatImage = R.drawable.files_txt;
			break;
		}
	}

	/**
	 * gets the complete file.
	 * 
	 * @return complete file.
	 */
	public File getFile() {
		return new File(directory, name);
	}

	/**
	 * gets the complete directory.
	 * 
	 * @return directory.
	 */
	public String getDirectoryFile() {
		return directory;
	}

	/**
	 * gets the file name.
	 * 
	 * @return file's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * gets the format of the file.
	 * 
	 * @return formatFile of file's.
	 */
	public int getFormatFile() {
		return formatFile;
	}

	/**
	 * gets the image of the file.
	 * 
	 * @return formatImage of file's.
	 */
	public int getFormatImage() {
		return formatImage;
	}

	/**
	 * gets the extension of the file.
	 * 
	 * @return extension of file's.
	 */
	public String getExtension() {
		// With no dot, lastIndexOf gives -1 and the whole name is returned; "a.b.txt" gives "txt".
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/**
	 * open the file.
	 * 
	 * @param context
	 * @param dir
	 *            directory where the file is located.
	 * @param name
	 *            file's name.
	 */
	public void openFile(Context context, String dir, String name) {
		// TODO implementar de alguna manera el abrir el archivo
	}

	/**
	 * sets res to use resources.
	 * 
	 * @param res
	 */
	public void setResources(Resources res) {
		this.res = res;
	}

	/**
	 * obtain complete file.
	 * 
	 * @return content of file's.
	 */
	public String readCompleteFile() {
		String content = "";
		// TODO implementar de alguna manera el leer el archivo
		return content;

	}

	/**
	 * write the file.
	 * 
	 * @return always 0
	 */
	public int writeFile() {
		// TODO implementar de alguna manera el escribir el archivo
		return 0;
	}

	@Override
	public int compareTo(MAFileManager file) {
		// Names that differ only in case compare as equal.
		return this.name.compareToIgnoreCase(file.name);
	}

	@Override
	public String toString() {
		String result = "";
		// A null or empty name gives an empty string.
		if ((name != null) && (name.length() > 0)) {
			if (name.compareTo("..") == 0) {
				// The ".." entry shows a localized label, so setResources must be called on it
				// before display.
				result += res.getString(R.string.files_PathUp);
			} else {
				result += name;
			}
		}
		return result;
	}
}
