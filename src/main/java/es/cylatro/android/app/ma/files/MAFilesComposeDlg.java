/*
 * Edits one plain-text note. The file comes from intent extras or a file URI; init reads its first
 * chunk, and a background thread reads the rest and appends it on the UI thread. Saving, the
 * change watcher and the repeating autosave timer are turned on only after that load succeeds.
 * Timer ticks are posted to the UI thread, so every write runs there and shares the name fields
 * with the save button and the name prompt. Leaving deletes the generated default-name and
 * autosave files, clears state and cancels the timer, asking first when edits may be lost.
 */
package es.cylatro.android.app.ma.files;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class MAFilesComposeDlg extends AccessibleStandardActivity {
	private MAFilesTxt currentFile = null;	
	private SpeechClient speechClient = null;
	/**
	 * Buffer written by writeNoteFile; it is refreshed from the edit box before each manual save
	 * or autosave, and set to null on exit.
	 */
	private String text = "";
	/**
	 * Remaining lines collected by the background loader before they are appended on the UI
	 * thread.
	 */
	private String concatText = "";
	/**
	 * Set by the text watcher and after a failed write, and cleared after a successful one;
	 * autosave ticks write only while it is true.
	 */
	private boolean textChanged = false;
	private EditText textBox = null;
	/**
	 * Name of the file that manual saves target; it is null while the note is unnamed, which sends
	 * the save button to the name prompt.
	 */
	private String nameNoteValue = null;
	/**
	 * Last name typed in the save prompt; it is only read while nameNoteValue is still null.
	 */
	private String tmpName = null;
	/**
	 * Generated untitled name, set only when the note opened without a usable name; unnamed writes
	 * and the prompt's suggested value use it.
	 */
	private String defaultNoteValue = null;
	/**
	 * Accumulator for the highest number found by defaultNameFinder; it is reset to 1 after every
	 * search.
	 */
	private int defaultNoteNumber = 1;
	private String autoSaveNoteValue = null;
	/**
	 * Prefix that the filename filter in defaultNameFinder matches against.
	 */
	private String baseName = null;
	/**
	 * True when the last write went to the autosave file, so the named file may lag behind the
	 * edit box and exit asks before discarding.
	 */
	private boolean autoSaved = false;
	private Timer autoSaveTimer = null;
	
	/**
	 * Runs on the UI thread through timerMethod, and skips the write when nothing changed since
	 * the last successful save.
	 */
	private Runnable autoSaveTick = new Runnable() {
		public void run() {
			
			if (textChanged) {
				text = textBox.getText().toString();			
				synchronized(text) {
					writeNoteFile(1);
				}
			}
		}
	};
	
	/**
	 * Loads the first part of the note and picks the default and autosave names. A null or empty
	 * name, an oversized file or a read exception leaves the note unnamed. The later
	 * getDirectoryFile calls still work because a nameless MAFilesTxt for the same directory is
	 * created as a fallback.
	 */
	private void init(String nameNote, String txtPath) {
		
		String resultReading = "";
		
		if (nameNote != null && nameNote.compareTo("") != 0) {
			nameNoteValue = nameNote;
			
			try {
				this.currentFile = new MAFilesTxt(txtPath, nameNoteValue);
			
				// Files over the size limit are not loaded, and the edit box shows the too-large
				// message in place of their content.
				if (this.currentFile.isReadable()) {
					resultReading = this.currentFile.readBeginningOfFile();
				} else {
					resultReading = this.getString(R.string.files_fileTooLarge);
					Log.e("Files",resultReading);
					if (this.speechClient != null)
						speechClient.speakAnnounce(1, resultReading);
					// Clearing the name stops a later save from overwriting the oversized file
					// with the message text.
					nameNoteValue = null;
				}
			} catch (Exception e) {										
				Log.e("Files","Exception reading txt " + e);				
			} 
		}
		
		if (currentFile == null) {
			currentFile = new MAFilesTxt(txtPath, "");
		}
		
		// An empty file yields null from the first readLine, so text keeps its empty value.
		if (resultReading != null)
			text = resultReading;
		
		this.textBox.setText(text);
		this.textBox.setSelection(0);
		
		// The autosave name is computed for every note, named or not, so autosaves never overwrite
		// the named file itself.
		autoSaveNoteValue = defaultNameFinder(getString(R.string.files_autoSaveName));
				
		// Null and empty names are both treated as unnamed and set to null, the value that
		// writeNoteFile and the save button test.
		if (nameNoteValue == null || nameNoteValue.compareTo("") == 0) {				
			defaultNoteValue = defaultNameFinder(getString(R.string.files_defaultName));
			nameNoteValue = null;					
		}		
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.files_new_file);    
        textBox = (EditText) findViewById(R.id.files_message);
        textBox.setText("");
        speechClient = getSpeechClient();
       
        Bundle extras = getIntent().getExtras(); 
       
		// Extras take priority: nameNote is the file name and createPath is its directory.
		if (extras != null) {
			String nameNote = extras.getString("nameNote");		
			String createPath = extras.getString("createPath");	
		
       	
			init(nameNote, createPath);
		} else {
			//Try and retrieve the file name from an intent
			try {
				// Any failure here falls into the catch and opens an unnamed note in the default
				// directory, whether the URI is missing, its scheme is not file, or the path is
				// bad.
				Uri uriPath = getIntent().getData();
				String scheme = uriPath.getScheme();
				if (scheme.compareToIgnoreCase("file") != 0)
					throw new FileNotFoundException();
				String path = uriPath.getPath();
				// Splits at the last slash, so a path of /a/b/note.txt gives the name note.txt and
				// the directory /a/b.
				int pos = path.lastIndexOf("/");
				init(path.substring(pos + 1), path.substring(0, pos));
			} catch (Exception e) {
				Log.e("Files","Exception getting data from intent: " + e);
				String linkPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
				init("", linkPath + getString(R.string.files_PathText));
			}
		}
   	   
        final Button buttonSave = (Button) findViewById(R.id.files_SaveBtn);
        // Saving stays disabled until the background load finishes, so a save cannot write only
        // the first chunk of a long file.
        buttonSave.setEnabled(false);
        buttonSave.setText("Loading..."); //TODO Internationalize
        buttonSave.setOnClickListener(new View.OnClickListener() { 		  			 //set action of clicking the button
			
             // Unnamed notes go through the name prompt, which performs the write itself once a
             // name is given.
             public void onClick(View v) {	
            	 // Setting the text of the buffer
            	 text = textBox.getText().toString();            				
            	
				// Save the note			
            	
				if (nameNoteValue == null)
					setNameNoteValueSave();
				else {
					synchronized(text) {
						writeNoteFile(0);
					}
				}
             }
          });
        
        final Button buttonCancel = (Button) findViewById(R.id.files_CancelBtn);
        buttonCancel.setOnClickListener(new View.OnClickListener() { 		  			 //set action of clicking the button
			
            public void onClick(View v) {	
            	exitFunction(false);
            }
          });
          
        
        // Reads the lines that init left unread. readNextLineOfFile returns null at once when the
        // first read already reached the end or never opened the file, so the loop can end
        // immediately.
        new Thread(new Runnable() {
		    public void run() {
		   
		    	concatText = "";
			    String readNext = null;
			    			
			    while (((readNext = currentFile.readNextLineOfFile()) != null))
			    	concatText = concatText.concat(readNext);
			  			    		    	 			    		    			 		    	
			    runOnUiThread(new Runnable() {
					public void run() {						
						Log.e("Notes","Concating to text");
						// exitFunction sets text and textBox to null, so the appends are skipped
						// if the user left during loading.
						if (text != null)
							text = text.concat(concatText);
						Log.e("Notes","Appending final of the file to texbox");
						if (textBox != null)
							textBox.append(concatText);						
																	
						// A read error leaves the button disabled with the error label, so a
						// partly loaded file cannot be saved over the original.
						if (currentFile.isReadFilefailed()) {
							buttonSave.setText(R.string.files_FileLoadError);
							speechClient.speakAnnounce(10000, getString(R.string.files_FileLoadError));
						} else {							
							buttonSave.setEnabled(true);
							buttonSave.setText(R.string.files_SaveBtnText);
								
							// The watcher is attached after the append, so the loaded text itself
							// does not count as a change.
							if (textBox != null)
							textBox.addTextChangedListener(new TextWatcher(){ 
						        public void afterTextChanged(Editable s) {} 
						        public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
						        public void onTextChanged(CharSequence s, int start, int before, int count) { 
						        	textChanged = true; 
						        }
					        });		
						
							// Autosave starts only after a successful load. The same resource
							// value in milliseconds serves as the first delay and as the period.
							// exitFunction and ActivityDestroy cancel the timer.
							if (!isDestroyed() && textBox != null) {
							autoSaveTimer = new Timer();						
							autoSaveTimer.schedule(new TimerTask() {						 
								@Override
								public void run() {

									timerMethod();
								}

							}, 
							Integer.parseInt(getString(R.string.files_autoSavePeriod)), //When to start.
							Integer.parseInt(getString(R.string.files_autoSavePeriod))); // We want this to repeat, so here is the delay.
							}
						}
						
					}					
				});
				
		    }		
    	}).start();  		        
    }
       
    /**
     * Timer callbacks run on the timer's own thread, so the tick is posted to the UI thread, where
     * the edit box may be read.
     */
    private void timerMethod() {
        runOnUiThread(autoSaveTick);
    }
    
    /**
     * Cancelling the timer stops further autosave ticks after the activity ends.
     */
    @Override
    protected void ActivityDestroy() {
        if (autoSaveTimer != null)
            autoSaveTimer.cancel();
    }
    
    /**
     * Returns the next free numbered name for base in the note's directory. For base Note with
     * Note2.txt and Note5.txt present, the filter raises defaultNoteNumber to 5, the nonempty
     * match list bumps it to 6, and Note6.txt is returned. With no matches the result is
     * Note1.txt, and without usable storage it is null.
     */
    private String defaultNameFinder( final String base) {
    	
    	baseName = base;
    	String defaultNameValue = null;
    	
    	// Find the name the first default untitled note
    	
        boolean noError = false;
		File rootExternal = null;
		// Read-only storage still allows listing, so it counts as usable here.
		if (MAExplorer.isExternalStorageAvailable() || MAExplorer.isExternalStorageReadOnly()) {
			noError = true;
			rootExternal = new File(currentFile.getDirectoryFile());
		} else {
			noError = false;
		}
		
		
    	
        if (noError && rootExternal.exists()) {
                
        	String untitled = baseName;
        	
        	//List all the note files
        	
        	String[] s = rootExternal.list(new FilenameFilter() {
				public boolean accept(File directory, String fileName) {
					
					// Besides selecting names, the filter records the largest number found between
					// the prefix and .txt as a side effect.
					if (Pattern.matches(baseName + "\\d+.txt", fileName)) {
						String[] num = fileName.split(baseName);
						num = num[1].split(".txt");
						
						if (defaultNoteNumber < Integer.parseInt(num[0]))
							defaultNoteNumber = Integer.parseInt(num[0]);
						
						return true;
					}
					
					return false;
				}
			});
	        	
        	if (s != null && s.length > 0)
        		defaultNoteNumber++;
	        	
        	untitled += defaultNoteNumber;
        	
           	defaultNameValue = untitled + ".txt";
        } else if (noError) //The directory does not exist yet, so start numbering at 1
           	defaultNameValue = baseName + 1 + ".txt";		
        
        // Reset so the next call, for the other base name, starts counting from 1 again.
        defaultNoteNumber = 1;
       
        return defaultNameValue;
        
    }
    
	/**
	 * Shows a text prompt prefilled with the default name; cancelling writes nothing and leaves
	 * the note unnamed.
	 */
	private void setNameNoteValueSave() {
		accessibleActivityUtil.messagePrompt(0,getString(R.string.files_activity_name_files), 
				getString(R.string.files_SaveName), getString(android.R.string.ok), getString(android.R.string.cancel), 
				new AccessibleActivityUtil.TextPromptListener() {
					@Override
					public void onPromptResult(String response) {
						tmpName = response;    
						synchronized(text) {
							writeNoteFile(0);
						}	    		
					}
					
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing...
						
					}	
				},
				true,
				defaultNoteValue);
	}	
	

    /**
     * autosave is 1 for timer ticks and 0 for manual saves. An unnamed note always writes to the
     * typed name or the default name, whatever the flag; a named note writes to its own name, or
     * to the autosave file on ticks.
     */
    private void writeNoteFile(int autosave) {
		String newName = tmpName;
		
		String writeIntoName = nameNoteValue;
		
    	if (writeIntoName == null) {
    		if (newName == null)
    			writeIntoName = defaultNoteValue;
    		else if (newName.compareTo("") == 0)
    			writeIntoName = defaultNoteValue;
    		else if (newName.length() < Integer.parseInt(getString(R.string.files_maxFilenamePath))) {
				
    			String nameAux = newName.trim();
				
    			if (nameAux.endsWith(".txt")) {
					writeIntoName = nameAux;
				} else {									
					nameAux += ".txt";					
					writeIntoName = nameAux;
				}
				
				// Once the name is fixed here, later manual saves skip the prompt and ticks switch
				// to the autosave file.
				nameNoteValue = writeIntoName;
			} else {
				writeIntoName = defaultNoteValue;
				Log.e("Notes","Note Name to large!");
			}	
    	} else {
    		if (autosave == 1) {
    			writeIntoName = autoSaveNoteValue;
    			autoSaved = true;
    		} else
    			autoSaved = false;
    	}
    	    	
    		// A failed write leaves textChanged set, so the next tick tries again.
    		if (!currentFile.writeFile(writeIntoName,text)) {
    			unableToWrite(nameNoteValue, text);
    			textChanged = true;
    		} else {
    			speechClient.speakAnnounce(10000, getString(R.string.files_FileSaved));
    			textChanged = false;
    		}
    }
		
	private void unableToWrite(String name, String text) {
		Log.e("Files","Unable to write, not handled: " + name + " - " + text);
	}
	
	@Override 
	public void onBackPressed() {
		exitFunction(true);
	}
	
	/**
	 * backButton chooses between the platform back handling and finish. Both paths run the same
	 * cleanup: delete the generated default-name file unless it became the chosen name, delete the
	 * autosave file, close the reader, clear state and cancel the timer.
	 */
	private void exitFunction(final boolean backButton) {
		// Asks before leaving when edits are unsaved, when the last write was only an autosave, or
		// when an unnamed note holds text other than empty or the too-large message.
		if (textChanged || autoSaved || (nameNoteValue == null && textBox.getText().toString().compareTo(getString(R.string.files_fileTooLarge)) != 0 && textBox.getText().toString().compareTo("") != 0)) { //The note has unsaved changes
			//Ask the user if they want to delete their notes.
			accessibleActivityUtil.messageBox(0,getString(R.string.files_activity_name_files), 
					getString(R.string.files_DiscardChanges), getString(android.R.string.ok), getString(android.R.string.cancel), 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							if (defaultNoteValue != null && !defaultNoteValue.equals(nameNoteValue)) {									
								if (MAExplorer.isExternalStorageAvailable()) { 
									File deleteFile = new File(currentFile.getDirectoryFile(), defaultNoteValue);
									if (deleteFile.exists())
										deleteFile.delete();	
								} 									
							}
							
							if (autoSaveNoteValue != null) {									
								File deleteFile = new File(currentFile.getDirectoryFile(), autoSaveNoteValue);
								if (deleteFile.exists())
									deleteFile.delete();													
							}
														
							if (currentFile != null)
								currentFile.closeReader();
							
							// Clearing these fields makes the loader's pending UI callback skip
							// its appends if it runs after exit.
							text = null;
							nameNoteValue = null;
							defaultNoteValue = null;
							defaultNoteNumber = 1;
							textChanged = false;
							textBox = null;
							
							if (autoSaveTimer != null)
								autoSaveTimer.cancel();
							
							// The result carries no data, and RESULT_OK is returned whether or not
							// anything was saved.
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							if (backButton)
								MAFilesComposeDlg.super.onBackPressed();
							else
								finish();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing...
								
							}	
						},
					true);
		} else {
			// Same cleanup as the confirm branch, run directly when nothing needs confirming.
			if (defaultNoteValue != null && !defaultNoteValue.equals(nameNoteValue)) {
				if (MAExplorer.isExternalStorageAvailable()) { 
					File deleteFile = new File(currentFile.getDirectoryFile(), defaultNoteValue);
					if (deleteFile.exists())
						deleteFile.delete();					
				}													
			}
			
			if (autoSaveNoteValue != null) {									
				File deleteFile = new File(currentFile.getDirectoryFile(), autoSaveNoteValue);
				if (deleteFile.exists())
					deleteFile.delete();													
			}													
						
			if (currentFile != null) 
				currentFile.closeReader();
			
			text = null;
			nameNoteValue = null;
			defaultNoteValue = null;
			defaultNoteNumber = 1;
			textChanged = false;
			textBox = null;
			
			if (autoSaveTimer != null)
				autoSaveTimer.cancel();
			
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			if (backButton)
				MAFilesComposeDlg.super.onBackPressed();
			else
				finish();
			}    		
	}

}
