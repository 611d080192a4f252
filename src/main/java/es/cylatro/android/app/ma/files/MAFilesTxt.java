package es.cylatro.android.app.ma.files;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Reads text progressively. readBeginningOfFile loads roughly initLimit characters and leaves br
 * open; readNextLineOfFile continues from there until it returns null.
 */
public class MAFilesTxt extends MAFileManager {
	private boolean readFileComplete = true;
	private boolean readFilefailed = false;
	/**
	 * initLimit counts characters; maxSizeFile counts bytes as reported by File.length.
	 */
	private int initLimit = 10000;
	private int maxSizeFile = 1000000;
	private BufferedReader br = null;
	
	public MAFilesTxt(String dirFile, String nameFile, int extraData) {
		super(dirFile, nameFile, extraData);
	}
	
	public MAFilesTxt(String dirFile, String nameFile) {
		super(dirFile, nameFile);
	}

	
	public int getInitLimit() {
		return initLimit;
	}

	public void setInitLimit(int initLimit) {
		this.initLimit = initLimit;
	}

	public int getMaxSizeFile() {
		return maxSizeFile;
	}

	public void setMaxSizeFile(int maxSizeFile) {
		this.maxSizeFile = maxSizeFile;
	}

	public boolean isReadFileComplete() {
		return readFileComplete;
	}

	public void setReadFileComplete(boolean readFileComplete) {
		this.readFileComplete = readFileComplete;
	}
	
	public boolean isReadFilefailed() {
		return readFilefailed;
	}

	public void setReadFilefailed(boolean readFilefailed) {
		this.readFilefailed = readFilefailed;
	}

	public boolean isReadable() {
		if (getFile().length() > maxSizeFile) {
			Log.e("Files", "Text files cannot be larger than 1 mb");
			return false;
		} else 
			return true;
	}

	/**
	 * Returns null for an empty file, because the first readLine gives null; init checks for that.
	 */
	public String readBeginningOfFile() {

		String str = "";		
		
		 try {		
			 readFilefailed = false;		 
			 File file = new File( getDirectoryFile(), getName());			 
			 br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			 		 
			 //Load lines until about initLimit characters have been read
			 str = br.readLine(); //Initializes the string					 			 
			 String c = str;
			 			 
			 Log.e("Notes","t after first beginning read: " + str);			 
						 
			 // The length is checked before reading, so the line that trips the limit is kept.
			 while (str != null && str.length() < initLimit && (c = br.readLine()) != null) {
				 str = str.concat(System.getProperty("line.separator"));		
				 str = str.concat(c);
			 } 
			 
			 // A null c means the end was reached, so the reader is closed. Otherwise br stays
			 // open for readNextLineOfFile.
			 readFileComplete = (c == null)?true:false;	
			 if (readFileComplete)
				 closeReader();
			 
			} catch (Exception e) {				
				Log.e("Notes","Error reading beginning of file : " + e);
				
				readFilefailed = true;
			}
			
			return str;

	}

	/**
	 * Each returned line starts with the platform line separator, so it follows the text read so
	 * far on a line of its own. A read error sets readFilefailed,
	 * which the compose dialog checks after loading.
	 */
	public String readNextLineOfFile() {

		// Reads the next line of the file, or returns null if there is nothing left to read.
		
		String str = null;

		if (!readFileComplete) {
			try {
				str = br.readLine();			 
				if (str == null) {
					closeReader();
				} else
					str = System.getProperty("line.separator").concat(str);
			} catch (Exception e) {
				Log.e("Notes","Error reading next line : " + e);
				str = null;	
				readFilefailed = true;				
			}
			
			
			
			return str;			

		} else
			return null;
			
	}
	
	public void closeReader() {
		
		//Close the reader to the file
		
		try {
			// Set before closing, so readNextLineOfFile returns null afterwards even if close
			// throws.
			readFileComplete = true;
			if (br != null)
				br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}

	@Override
	public String readCompleteFile() {

		String str = "";

		try {
			readFilefailed = false;
			File toread = getFile();

			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					toread)));

			str = br.readLine();

			String c = "";

			while (((c = br.readLine()) != null)) {
				str = str.concat(System.getProperty("line.separator"));
				str = str.concat(c);
			}

			// Close the file
			br.close();
		} catch (Exception e) {
			
			readFilefailed = true;
			closeReader();
		}
		
		return str;
	}


	//Write into file name : text
	public boolean writeFile (String name, String text) {
		// Overwrites the named file in this directory using the platform default charset. Returns
		// false when storage is unavailable or on any exception.
		try {
			if (!MAExplorer.isExternalStorageAvailable())
				return  false;
			File file = new File( getDirectoryFile(), name);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
			try {
				out.write(text);
			} finally {
				out.close();
			}
			
			return true;
		} catch (Exception e) {
			Log.e("Files", "Exception in function writeFile. " + e);
		}			
		
		return false;
	}
	
	@Override
	public void openFile(Context context, String pathFile,
			String appDir) {

	}

}
