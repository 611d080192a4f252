package es.cylatro.android.app.ma.web;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.Vector;

///
/// Address entry dialog for the web browser (allows to enter a new URL)
///
public class WebAddressDialog extends AccessibleDialog
{
	/// List view for quick access to favorites
	private AccessibleListView favoritesList = null;
	
	/// Edit view for entering URLs
	private AccessibleEditView addressField = null;
	
	/// Current page URL when the dialog is shown
	private String currentURL = null;

	/// Current page title when the dialog is shown
	private String currentTitle = null;

	/// Favorites database contents
	private Vector<WebFavorite> favoriteItems = new Vector<WebFavorite>();
	
	/// Database for managing favorites
	private FavoritesDatabase db = null;
	
	
	/// Create the content view of this dialog
	/**
	 * 
	 * Construct the content view. 
	 * 
	 * \param inflater Use this inflater to instantiate a view hierarchy.
	 * \param container Use this container view to create the fragment's UI.
	 * \param intentSaveInstanceState Use this bundle to retrieve data about a previous instance.
	 */ 	
	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle intentSaveInstanceState)
	{
		super.createAccessibleDialog(inflater,container,intentSaveInstanceState);
		
		// Inflate controls
		View baseView = inflater.inflate(R.layout.web_address_dialog,  container);
		
		// Instantiate the database used for storing the list of favorites
		db  = new FavoritesDatabase(this.getContext());
		
		// Set dialog title
		this.setTitle(this.getString(R.string.web_address_dialog_title));
				
		// Access controls and attach the respective handlers
		favoritesList = (AccessibleListView)baseView.findViewById(R.id.web_favorites_list);
		// List layout: position 0 adds the current page, 1 clears favorites, and favorites start
		// at 2. Favorite i is therefore at position i+2.
		favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Depending on the selection to got...
				if (position==0)
				{
					// Do we have a URL??
					if (currentURL!=null && currentURL.length()>0)
					{
						// Add current URL to favorites
						db.addFavorite(currentURL,currentTitle!=null?currentTitle:"");
					}								
				}
				else if (position==1)
				{
					// Clear all favorites
					clearFavorites();
					// The confirmation box closes the database and dismisses this dialog itself,
					// so nothing more is done here.
					return;
				}
				else if (position>1)
				{
					// Get favorites object
					WebFavorite wf = favoriteItems.elementAt(position-2);
					
					// Try to open selected URL
					((WebBrowserActivity)parentActivity).gotoURL(wf.url);
				}

				// Dismiss dialog
				db.close();
				// This is reached both for adding and for opening a favorite, even when position 0
				// had no URL to add. SQLiteOpenHelper reopens the database on the next
				// getReadableDatabase, which onStart calls through loadFavorites.
				WebAddressDialog.this.dismiss();
			}
		});
		
		addressField = (AccessibleEditView)baseView.findViewById(R.id.web_address_field);
		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
				/// Get URL entered and prepend the "http://" scheme if no scheme is present.
				String url = addressField.getText().toString();
				if (url.length()>4)
				{
					if (url.contains("://")==false) url = "http://"+url;

					// Try to open the URL
					((WebBrowserActivity)parentActivity).gotoURL(url.trim());					
					
					// Dismiss dialog
					db.close();
					WebAddressDialog.this.dismiss();
				}
				
				// The action is always consumed, even when the text was too short and nothing was
				// opened.
				return true;
            }
        });
		
		return baseView;
	}
	
	
	/// Set current page's URL
	/**
	 * 
	 * This method should be called before showing the dialog in order to set the address of
	 * the current page being viewed in the browser.
	 *  
	 * \param _url Current page's URL.
	 * \param _title Current page's title.
	 */
	public void setCurrentPage(String _url, String _title)
	{
		// Trimming here means a URL that is blank after trimming is skipped by the
		// add-to-favorites item. A null title is later stored as "".
		currentURL = (_url!=null)?_url.trim():null;
		currentTitle = (_title!=null)?_title.trim():null;
	}

	
	/// Start the dialog and launch all the required steps
	@Override
	public void onStart()
	{
		// Load favorites from the database
		db.loadFavorites();
		
		// Build the items for the list
		final String[] items = new String[2+favoriteItems.size()];
		
		// Add first items: "Add to favorites" and "Clear favorites" sentences
		items[0] = this.getString(R.string.web_address_addtofavorites);
		// The two fixed rows come first; their order must match the positions handled in
		// onItemClick.
		items[1] = this.getString(R.string.web_address_clearfavorites);
		
		
		// Add favorites if there is any
		try
		{
			for(int i=0;i < favoriteItems.size();i++)
			{
				WebFavorite favorite = favoriteItems.elementAt(i);
				// Item i+2 shows the favorite's title, or its URL when the title is empty.
				items[2+i] = (favorite.title.length() > 0 ? favorite.title : favorite.url);
			}
		} catch (Exception e)
		{
			// A favorite without title stops filling the list here
		}
		
		// Set the list adapter so it can be used
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>((Context)this.parentActivity,android.R.layout.simple_list_item_1, items);		
		favoritesList.setAdapter(adapter);
		
		// Allow editing the complete address
		this.addressField.setAutoMoveToTop(false);
		
		// Set default address
		this.addressField.setText("www.");
		
		// Move the edit view to the end of the default address
		this.addressField.moveToBottom();

		// Set focus to address field when focus is returned to the dialog
		setFocusOnShow(this.addressField);
		
		// The base class starts only after the adapter and default text are in place.
		super.onStart();
	}
	
	
	/// Stop the dialog and close the favorites database (onStart reopens it)
	@Override
	public void onStop()
	{
		db.close();
		super.onStop();
	}
	
	
	/// Clear all favorites, asking first for confirmation to the user
	private void clearFavorites()
	{
		// Handler class for the positive button of the dialog (it clears the database).
		DialogInterface.OnClickListener clearHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Clear all favorites
				db.clearFavorites();
				
				// Close database
				db.close();
				
				// Dismiss dialog
				WebAddressDialog.this.dismiss();
			}
		};
		
		// Handler class for the negative button (no action - this way the alert is dismissed automatically).
		DialogInterface.OnClickListener noHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Nothing to do here (this handler allows the dialog to dismiss automatically)...
			}
		};

		// Show dialog as modal
		messageBox(
			0,
			"",
			this.getString(R.string.web_address_clearfavoritesconfirmation),
			this.getString(android.R.string.yes),
			this.getString(android.R.string.no),
			clearHandler,
			noHandler,true);		
	}
	
	
	///
	/// Internal class that stores a favorite webpage
	///
	private class WebFavorite
	{
		/// URL of the webpage
		public String url;

		/// Title of the webpage
		public String title;
		
		
		/// Constructor
		/**
		 * 
		 * Default constructor. Initializes the favorite with the specified parameters.
		 * 
		 * \param _url URL of the webpage.
		 * \param _title Title of the webpage.
		 * 
		 */
		public WebFavorite(String _url,String _title)
		{
			url = _url;
			title = _title;
		}
	}
		
	
	///
	/// Internal class used for storing favorites on a database (so they are stored in the device between sessions).
	///
	private class FavoritesDatabase extends SQLiteOpenHelper
	{
		/// SQL command used for creating the database the first time
		private static final String DICTIONARY_TABLE_CREATE =
				"CREATE TABLE favorites ( \"URL\" \"TEXT\", \"TITLE\" \"TEXT\");";
		
		/// Table where favorites are stored
		private static final String DICTIONARY_TABLE_NAME = "favorites";
		
		/// Current version of the database
		private final static int DATABASE_VERSION = 2;

		
		/// Constructor
		/**
		 * 
		 * Default class constructor. It creates a favorites database passing the needed parameters to the superclass.
		 * 
		 * \param context Activity context supplied by WebAddressDialog.
		 * 
		 */
		FavoritesDatabase(Context context)
		{
			// The file is "FavoritesDB". Raising DATABASE_VERSION triggers onUpgrade, which drops
			// every stored favorite.
			super(context,"FavoritesDB",null,DATABASE_VERSION);
		}
		
		
		/// Create a favorites database the first time the class is called
		/**
		 * 
		 * This function creates a new database for keeping favorites if the application is
		 * being run for the first time.
		 * 
		 * \param db Database created by SQLiteOpenHelper.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Create favorites table
			db.execSQL(DICTIONARY_TABLE_CREATE);
			
		}

		
		/// Load the favorites from the database
		/**
		 * 
		 * This function loads the favorites stored into the favorites database into memory.
		 * 
		 */
		public void loadFavorites()
		{
			// Clear favorites from memory
			favoriteItems.clear();
			
			// Get a readable instance of the database
			SQLiteDatabase  db = this.getReadableDatabase();
			
			/*
			 * Get all site names and all url's and fill in
			 * into the internal favorites list
			 */
			
			// Add predefined favorites from the resources
			try {
				
				// Get names of predefined favorites
				String predefNames[] = WebAddressDialog.this.getResources().getStringArray(R.array.access_custom_favorite_name);
				
				// Get urls of predefined favorites
				String predefUrls[] = WebAddressDialog.this.getResources().getStringArray(R.array.access_custom_favorite_url);
				
				// Add the predefines into the list
				for( int c = 0; c < predefUrls.length; c++ )
				{
					// Predefined favorites are read from resources on every load and are never
					// written to the table, so clearing the database does not remove them. If the
					// names array is shorter than the URL array, the index error is caught and the
					// remaining predefined entries are skipped.
					favoriteItems.add( new WebFavorite( predefUrls[c], predefNames[c] ) );
				}
				
			} catch( Exception e )
			{
				// Log reason
				Log.e( "EDIT", "Exception loading customized resources: " + e );
			}
			
			// Query all distinct URL / title pairs stored in the database
			Cursor resultSet = db.query(true, DICTIONARY_TABLE_NAME, new String[] {"URL","TITLE"}, null, null,null, null, null, null);
			// The query is distinct, so identical URL and title pairs appear once even though
			// addFavorite inserts duplicates.
			if (resultSet != null)
			{
				// If we have elements available add them into the list
				if (resultSet.moveToFirst())
				{
					do
					{
						WebFavorite favItem = new  WebFavorite(resultSet.getString(0),resultSet.getString(1));
						favoriteItems.add(favItem);
						
					} while (resultSet.moveToNext());
				}
			
				// The cursor is closed on every path that obtained one, including an empty result.
				resultSet.close();
			}
		}
		
		
		// Clear all favorites from the database
		/**
		 * 
		 * Clears all favorites on the database.
		 * 
		 */
		public void clearFavorites()
		{
			// Get a writable instance in order to delete all favorites from the database
			SQLiteDatabase  db = getWritableDatabase();
			
			// Delete everything
			db.delete(DICTIONARY_TABLE_NAME,null,null);
		}
		
		
		// Add a new favorite to the database
		/**
		 * 
		 * Store a new favorite in the database.
		 * 
		 * \param url URL of the new favorite to add.
		 * \param title Title of the new favorite to add.
		 * 
		 */
		public void addFavorite(String url,String title)
		{
			// Get a writable instance in order to add a new favorite to the database.
			SQLiteDatabase  db = getWritableDatabase();
			
			// Prepare values
			ContentValues values = new ContentValues();
			values.put("URL",url);
			values.put("TITLE",title);
			
			// Add the favorite to the database
			db.insert(DICTIONARY_TABLE_NAME,null,values);				
		}

		
		/// Called when the database needs to be upgraded
		/**
		 * 
		 * This method will only be called if a database already exists on disk with the same
		 * name, but the DATABASE_VERSION is larger.

		 * \param db This is the database supplied by SQLiteOpenHelper.
		 * \param oldVersion Old database version.
		 * \param newVersion New database version (the one we should transform it to).
		 * 
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion)
		{
			// Drop present table if exists
			db.execSQL("DROP TABLE IF EXISTS favorites");
			
			// Create table again
			onCreate(db);
		}	
	}
}
