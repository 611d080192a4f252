/*
 * Runs an accessible screen that edits one contact's name, phone numbers, email addresses and
 * postal addresses, and writes the changes back through MAContactsContactAPI. ActivityBuildUI
 * loads the contact named in the intent or starts a blank one, adds any phone or email passed in
 * the intent, wires the add, save and cancel buttons, then refreshContents fills one table row per
 * item. Each table's data rows stay index-aligned with a backing-store list: table child i+1
 * belongs to list entry i, and child 0 is the header. The add and delete handlers, the type
 * dialogs, updateFromUI and commitChanges all depend on that alignment. On save, updateFromUI
 * copies edited text into the stores and commitChanges replays deletions, additions and updates
 * for each raw contact, while every row change ends in setViewOrder relinking keyboard focus in
 * screen order.
 */
package es.cylatro.android.app.ma.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsAddressBackingStore;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsEmailBackingStore;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;
import es.cylatro.android.lib.contactsapi.MAContactsPhoneBackingStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class MAContactsEditContactActivity extends AccessibleStandardActivity {

	/**
	 * Backing stores for the phone rows, in table order: entry i belongs to phone table child i+1.
	 * Stores filled from the contact carry the original numbers per raw contact; stores created on
	 * this screen carry only a current number and type.
	 */
	private ArrayList<MAContactsPhoneBackingStore> arCachedPhones;
	/**
	 * Stores whose phone rows were deleted, kept until commitChanges removes their original
	 * records for each raw contact.
	 */
	private ArrayList<MAContactsPhoneBackingStore> arDeletedPhones;
	/**
	 * Backing stores for the email rows, aligned with the email table the same way the phone
	 * stores are aligned with theirs.
	 */
	private ArrayList<MAContactsEmailBackingStore> arCachedEmails;
	/**
	 * Stores of deleted email rows, removed from the contact by commitChanges.
	 */
	private ArrayList<MAContactsEmailBackingStore> arDeletedEmails;
	/**
	 * Backing stores for the address rows; each store's currAddress is the address object that is
	 * shown, edited and committed.
	 */
	private ArrayList<MAContactsAddressBackingStore> arCachedAddrs;
	/**
	 * Stores of deleted address rows, removed from the contact by commitChanges.
	 */
	private ArrayList<MAContactsAddressBackingStore> arDeletedAddrs;
	
	/**
	 * Id from the "contact_id" intent extra; null means a new contact is being created.
	 */
	private String mContactID = null;
	private MAContactsContactAPI contactsAPI = null;
	
	/**
	 * Address and row index handed from editAddrDetail to createDialog, which passes them to the
	 * detail dialog and then resets them to null and -1.
	 */
	private MAContactsAddress pendingAddrDetail = null;
	private int pendingAddrDetailBtn;
	/**
	 * Contact whose names are set by updateFromUI; commitChanges parses its id as an int for every
	 * detail record it writes.
	 */
	private MAContactsContact currContact = null;
	
	private MAContactsSelectNumberTypeDlg dlgContactPhoneType;
	/**
	 * Request codes that createDialog switches on to pick which dialog fragment to show.
	 */
	private static final int DIALOG_CONTACT_PHONETYPE = 2;
	/**
	 * Phone row index saved by selectPhoneType until onSetPhoneType applies the choice; set to -1
	 * afterwards.
	 */
	private int pendingPhoneTypeBtn;
	
	private MAContactsSelectEmailTypeDlg dlgContactEmailType;
	private static final int DIALOG_CONTACT_EMAILTYPE = 3;
	/**
	 * Email row index saved by selectEmailType until onSetEmailType applies the choice; set to -1
	 * afterwards.
	 */
	private int pendingEmailTypeBtn;
	
	private MAContactsSelectAddrTypeDlg dlgContactAddrType;
	private static final int DIALOG_CONTACT_ADDRTYPE = 4;
	/**
	 * Address row index saved by selectAddrType until onSetAddrType applies the choice; set to -1
	 * afterwards.
	 */
	private int pendingAddrTypeBtn;
	
	private MAContactsAddrDetailDlg dlgContactAddrDetail;
	private static final int DIALOG_CONTACT_ADDRDETAIL = 5;
	
	@Override
	protected void ActivityPreInitialize() {
		setInitializationIcon( R.drawable.contacts_icon );

		arCachedPhones = new ArrayList<MAContactsPhoneBackingStore>();
		arDeletedPhones = new ArrayList<MAContactsPhoneBackingStore>();
		
		arCachedEmails = new ArrayList<MAContactsEmailBackingStore>();
		arDeletedEmails = new ArrayList<MAContactsEmailBackingStore>();
		
		arCachedAddrs = new ArrayList<MAContactsAddressBackingStore>();
		arDeletedAddrs = new ArrayList<MAContactsAddressBackingStore>();
	}
	
	/**
	 * Walks the view tree depth first and appends every non-group AccessibleView to vList, or to a
	 * new Vector when vList is null, returning that list. Groups are descended into but never
	 * added themselves, so an AccessibleView that is also a ViewGroup is left out. The result is
	 * in tree order; doSetViewOrder re-sorts it by screen position.
	 */
	Vector<AccessibleView> buildControlFlatList( ViewGroup vgRoot, Vector<AccessibleView> vList ) {
		Vector<AccessibleView> vControls = vList;
		
		if( vControls == null ) {
			vControls = new Vector<AccessibleView>();
		}
		
		int nChildCount = vgRoot.getChildCount();
		for ( int i = 0; i < nChildCount; i++ ) {
			View vCurr = vgRoot.getChildAt( i );

			if ( vCurr != null ) {
				if ( vCurr instanceof ViewGroup ) {
					// The same vector is passed down, so every level of the recursion adds to one
					// result.
					buildControlFlatList( (ViewGroup) vCurr, vControls );
				} else {
					if ( vCurr instanceof AccessibleView ) {
						vControls.add( (AccessibleView) vCurr );
					}
				}
			}

		}

		return vControls;
	}
	
	/**
	 * Loads the contact, seeds rows from intent extras, wires the header add buttons and the save
	 * and cancel buttons, then fills the tables from the contact. The intent rows are added before
	 * refreshContents, so they take store index 0 and table row 1, and the row/store alignment
	 * holds from the start.
	 */
	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.contacts_contactdetail_dynamic_v5);

		contactsAPI = MAContactsContactAPI.getAPI();
		
		// The API gets this activity and its content resolver before any contact is read through
		// it.
		contactsAPI.setCr( this, getContentResolver() );
		
		Intent newerIntent = getIntent();
		mContactID = newerIntent.getStringExtra( "contact_id" );
		Log.v("EDIT", "Editing mContactID: "+mContactID);
	
		// A blank contact with id "-1" is used when the intent has no id; otherwise the contact is
		// read in full, including the phones, emails and addresses that refreshContents turns into
		// rows.
		MAContactsContact contact = new MAContactsContact();
		
		contact.setId("-1");
		
		if( mContactID != null ) {
			currContact = contactsAPI.getFullyPopulatedContact( mContactID );
		} else {
			currContact = contact;
		}
		
		// Add in the phone number and email address if specified in the intent
		String strPhoneNumber = newerIntent.getStringExtra( "phone_number" );
		
		// A number passed in "phone_number" becomes a row with type 1, the same default
		// addPhoneRow uses for a null phone. Its store is built with only a current number, so
		// commitChanges adds it as a new record rather than updating one.
		if( strPhoneNumber != null ) {
			MAContactsPhoneBackingStore mp = new MAContactsPhoneBackingStore();
			
			mp.nCurrType = 1;
			mp.strCurrNumber = strPhoneNumber;
			
			arCachedPhones.add( mp );
			
			TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
			
			addPhoneRow( phonesTable, mp.nCurrType, mp.strCurrNumber );
		}
		
		String strEmail = newerIntent.getStringExtra( "email_address" );
		
		// An address passed in "email_address" becomes a row with type 1, built with only a
		// current address so commitChanges adds it as a new record.
		if( strEmail != null ) {
			MAContactsEmailBackingStore me = new MAContactsEmailBackingStore();
			me.nCurrType = 1;
			me.strCurrEmail = strEmail;
			
			arCachedEmails.add( me );
			
			TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
			
			addEmailRow( emailTable, me.nCurrType, me.strCurrEmail );
		}
		
		// Attach the handler to the add phone button
		TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
		if( phonesTable != null ) {
			TableRow rowHdr = (TableRow) phonesTable.findViewById( R.id.contacts_TableRowPhoneHeader );
			
			if( rowHdr != null ) {
				// The add button is renamed by findViewByIdAndChange, which gives it a unique id
				// for the focus links.
				ImageButton addButton = (ImageButton) findViewByIdAndChange( rowHdr, R.id.contacts_button_add_dynamic_phoneitem );
				
				if( addButton != null ) {
					addButton.setContentDescription(getString(R.string.contacts_add_phonenumber));
				
					addButton.setOnClickListener(new View.OnClickListener() {
						public void onClick( View v ) {
							TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
							if( phonesTable != null ) {
								// A blank store and a row are both appended at the end, keeping
								// the store list and the table the same length and order.
								MAContactsPhoneBackingStore mp = new MAContactsPhoneBackingStore();
								arCachedPhones.add( mp );
								
								// Add a new row, and pass in null b/c we don't have a corresponding MAContactsPhone for it
								TableRow newRow = addPhoneRow( phonesTable, null );
								// Focus goes to the new row's type button, and the focus chain is
								// rebuilt once the new row has been laid out.
								setFocusToTypeButton( newRow );
								setViewOrder();
							}
						}
					});
				}
			}
		}
		
		// Attach the handler to the add email button
		TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
		if( emailTable != null ) {
			TableRow rowHdr = (TableRow) emailTable.findViewById( R.id.contacts_TableRowEmailHeader );
			
			if( rowHdr != null ) {
				ImageButton addButton = (ImageButton) findViewByIdAndChange( rowHdr, R.id.contacts_button_add_dynamic_mailitem );
				
				if( addButton != null ) {
					addButton.setContentDescription(getString(R.string.contacts_add_email));
				
					addButton.setOnClickListener(new View.OnClickListener() {
						public void onClick( View v ) {
							TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
							if( emailTable != null ) {
								// A blank email store is appended alongside the new row at the end
								// of the table, preserving the index match.
								MAContactsEmailBackingStore me = new MAContactsEmailBackingStore();
								arCachedEmails.add( me );
								
								// Add a new row, and pass in null b/c we don't have a corresponding MAContactsEmail for it
								TableRow newRow = addEmailRow( emailTable, null );
								setFocusToTypeButton( newRow );
								setViewOrder();
							}
						}
					});
				}
			}
		}

		// Attach the handler to the add address button
		TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
		if( addrTable != null ) {
			TableRow rowHdr = (TableRow) addrTable.findViewById( R.id.contacts_TableRowAddressHeader );
			
			if( rowHdr != null ) {
				ImageButton addButton = (ImageButton) findViewByIdAndChange( rowHdr, R.id.contacts_button_add_dynamic_addressitem );
				
				if( addButton != null ) {
					addButton.setContentDescription(getString(R.string.contacts_add_address));
				
					addButton.setOnClickListener(new View.OnClickListener() {
						public void onClick( View v ) {
							TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
							if( addrTable != null ) {
								// A blank address store is appended; its row shows the layout
								// defaults until the detail dialog and type dialog fill it.
								MAContactsAddressBackingStore ma = new MAContactsAddressBackingStore();
								arCachedAddrs.add( ma );
								
								// Add a new row, and pass in null b/c we don't have a corresponding MAContactsAddress for it
								TableRow newRow = addAddressRow( addrTable, null );
								setFocusToTypeButton( newRow );
								setViewOrder();
							}
						}
					});
				}
			}
		}
		
		// Attach the handler to the save changes button
		Button saveChangesButton = (Button) findViewById( R.id.contacts_button_savechanges );
		if( saveChangesButton != null ) {
			saveChangesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick( View v ) {
					// Edited text is copied into the contact and stores before commitChanges reads
					// them; when the commit returns false (no resolver or no name) the activity
					// stays open.
					updateFromUI();
					
					if( commitChanges() ) {
						// Send our data back to the calling activity so we can restore our state
						Intent backIntent = new Intent();
						// The caller gets the contact's id under the same "contact_id" key this
						// activity reads.
						backIntent.putExtra( "contact_id", currContact.getId() );
						setResult( Activity.RESULT_OK, backIntent );
						
						// Close this activity
						finish();
					}
				}
			});
		}

		// Cancel finishes without calling setResult, so the caller receives the default canceled
		// result and nothing is written.
		findViewById( R.id.contacts_button_cancelediting ).setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				finish();
			}
		});
		
		// The tables are filled after the intent rows exist, and focus is linked once all rows
		// have been laid out.
		refreshContents();
		setViewOrder();
	}
	
	/**
	 * Focuses the row's first Button child; a row without one is left unchanged.
	 */
	private void setFocusToTypeButton( TableRow targetRow ) {
		Button targetButton = getRowTypeButton( targetRow );
		
		if( targetButton != null ) {
			targetButton.requestFocus();
		}
	}
	
	/**
	 * Returns the row's first direct EditText child, or null. The search goes by type because
	 * findViewByIdAndChange has replaced the layout ids of the row's children, so a lookup by R.id
	 * would no longer find them.
	 */
	private EditText getRowEditor( TableRow targetRow ) {
		EditText foundEditor = null;
		
		int childCount = targetRow.getChildCount();
		for( int i = 0; i < childCount; i++ ) {
			View rowChild = targetRow.getChildAt( i );
			
			if( rowChild != null && rowChild instanceof EditText ) {
				foundEditor = (EditText) rowChild;
				break;
			}
		}
		
		return foundEditor;
	}
	
	/**
	 * Returns the row's first direct Button child, or null, searching by type for the same reason
	 * as getRowEditor.
	 */
	private Button getRowTypeButton( TableRow targetRow ) {
		Button foundButton = null;
		
		int childCount = targetRow.getChildCount();
		for( int i = 0; i < childCount; i++ ) {
			View rowChild = targetRow.getChildAt( i );
			
			if( rowChild != null && rowChild instanceof Button ) {
				foundButton = (Button) rowChild;
				break;
			}
		}
		
		return foundButton;
	}
	
	/**
	 * Defers doSetViewOrder by 200 ms on the window's decor view, so positions are read after the
	 * click that added or removed a row has returned and the table has been updated.
	 */
	public void setViewOrder() {
	    getWindow().getDecorView().postDelayed( new Runnable() {
	        @Override
	        public void run() {
	        	doSetViewOrder();
	        }
	    }, 200L);
 	}
	
	/**
	 * Links each visible, focusable AccessibleView to its neighbours in screen order through the
	 * up/left and down/right next-focus ids. The links point at view ids, so they depend on each
	 * control having a distinct id, which findViewByIdAndChange gives the row controls.
	 */
	private void doSetViewOrder() {
		// Manually set the "next" view, in a linear fashion, and
		// ignoring the invisible views
		ViewGroup root = (ViewGroup) getWindow().getDecorView();
		View prevControl = null;
		
		// Make sure to update the view order
		// Build up a list, sort it, then link them
		Vector<AccessibleView> vCtlList = buildControlFlatList( root, null );
		
		// Now we sort the list by position
		final class ViewComparator implements Comparator<AccessibleView> {
			 /**
			  * Orders views by centre with a 15-pixel dead zone on each axis. Example: centres at
			  * y 220 and y 230 differ by 10, so they count as one line and are ordered by x; if
			  * their x values are 60 and 70 as well, they compare equal.
			  */
			 private int Y_THRESHOLD = 15;
			 private int X_THRESHOLD = 15;
			    @Override
			    public int compare(AccessibleView o1, AccessibleView o2) {
			    	// Every entry is also a View, because buildControlFlatList only collects
			    	// children returned by getChildAt.
			    	View v1 = (View) o1;
			    	View v2 = (View) o2;
			    	
			        int[] locationOfElement1 = new int[2];
			        v1.getLocationInWindow(locationOfElement1);
			        int[] locationOfElement2 = new int[2];
			        v2.getLocationInWindow(locationOfElement2);
			            
			        // A 100x40 view at (10, 200) has its centre at (60, 220).
			        Point center1= new Point( locationOfElement1[0] + v1.getWidth()/2, locationOfElement1[1] + v1.getHeight()/2);
			        Point center2= new Point( locationOfElement2[0] + v2.getWidth()/2, locationOfElement2[1] + v2.getHeight()/2);

			        // List elements top to bottom, then left to right
			        if( (center1.y < center2.y) && ((center2.y - center1.y) > Y_THRESHOLD ) )
			            return -1;
			        else if( (center2.y < center1.y) && ((center1.y-center2.y) > Y_THRESHOLD ) )
			            return 1;
			        else if( (center1.x < center2.x) && ((center2.x-center1.x) > X_THRESHOLD ) )
			            return -1;
			        else if( (center2.x < center1.x) && ((center1.x-center2.x) > X_THRESHOLD ) )
			            return 1;
			        else
			        return 0;
			    }
			}

		// Collections.sort is stable, so controls the comparator calls equal keep their tree
		// order.
		Collections.sort( vCtlList, new ViewComparator() );
		
		// After the list is sorted, link up the views
		for( AccessibleView av : vCtlList ) {
			View v = (View) av;
			
			// Hidden and unfocusable controls are skipped, so links jump straight over them; the
			// first linked control gets no up/left link and the last gets no down/right link.
			if( v.isFocusable() && v.getVisibility() == View.VISIBLE ) {
				if( prevControl != null ) {
					v.setNextFocusUpId( prevControl.getId() );
					v.setNextFocusLeftId( prevControl.getId() );
					
					prevControl.setNextFocusDownId( v.getId() );
					prevControl.setNextFocusRightId( v.getId() );
				}
				
				prevControl = v;
			}
		}
		
		// Second pass only logs each control's four links and whether each target id resolves in
		// this activity.
		for( AccessibleView av : vCtlList ) {
			View v = (View) av;
			
			if( v.isFocusable() && v.getVisibility() == View.VISIBLE ) {
				AccessibleView vCurr = av;
				
				Log.w("EDIT", vCurr + "("+v.getId()+") U:"+printControlInfo(v.getNextFocusUpId())+
						" D:"+printControlInfo(v.getNextFocusDownId())+
						" L: "+printControlInfo(v.getNextFocusLeftId())+
						" R:"+printControlInfo(v.getNextFocusRightId()));
			}
		}
	}
	
	/**
	 * Formats an id followed by whether findViewById finds it, for example "17 true".
	 */
	private String printControlInfo( int nID ) {
		String strDesc = new String( ""+nID + " "+ (findViewById( nID ) != null) );
		
		return strDesc;
	}
	
	/**
	 * Fills the name fields, then appends one row per phone, email and address of currContact,
	 * creating a store for each new row so the alignment holds. Phones and addresses found under
	 * several raw contacts are merged into one row whose store lists every raw contact; each
	 * non-null email gets its own row.
	 */
	private void refreshContents() {
		TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
		TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
		TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
		
		String currFirstName, currLastName, currDisplayName;
		
		currFirstName = currContact.getFirstName();
		currLastName = currContact.getLastName();
		currDisplayName = currContact.getDisplayName();
		
		AccessibleEditView firstNameEntry = (AccessibleEditView) findViewById(R.id.contacts_detail_firstname);
		
		if( firstNameEntry != null ) {
			firstNameEntry.setText( currFirstName );
			firstNameEntry.setMustJumpOnEnter( true );
		}
		
		AccessibleEditView lastNameEntry = (AccessibleEditView) findViewById(R.id.contacts_detail_lastname);
		
		if( lastNameEntry != null ) {
			lastNameEntry.setText( currLastName );
		}
		
		if( phonesTable != null ) {
			ArrayList<MAContactsPhone> phones = currContact.getPhone();
			
			if( phones != null ) {
				for( int i = 0; i < phones.size(); i++ ) {
					MAContactsPhone mtmp = phones.get(i);
					
					if( mtmp != null ) {
						String number = mtmp.getNumber();
						int type = mtmp.getType();
						int rawID = mtmp.getRawContactId();
						
						// Make sure we don't have a row for this already.
						// We need to check both the string and the type
						int nFound = 0;
							
						// A phone merges into a store only when that store has an original number
						// that PhoneNumberUtils.compare matches and the same original type.
						// Example: one mobile number held by two raw contacts yields one row whose
						// store lists both raw ids; the same number saved as home and as mobile
						// yields two rows.
						for( int j = 0; j < arCachedPhones.size(); j++ ) {
							MAContactsPhoneBackingStore mtmpStore =
									arCachedPhones.get(j);
							
							if( mtmpStore.arstrOrigNumber.size() > 0 &&
								PhoneNumberUtils.compare( mtmpStore.arstrOrigNumber.get(0), number) &&
								mtmpStore.nOrigType == type  ) {
								mtmpStore.addRawContactPhone( rawID, number );
									
								nFound = 1;
								break;
							}
						}
						
						// Only an unmatched phone gets a new store and row, so both lists grow
						// together.
						if( nFound == 0 ) {
							MAContactsPhoneBackingStore mp = new MAContactsPhoneBackingStore( number, type, rawID );
							
							arCachedPhones.add( mp );
							
							// Add a new row with this data
							addPhoneRow( phonesTable, mtmp );
						}
					}
				}
			}
		}
		
		if( emailTable != null ) {
			ArrayList<MAContactsEmail> emails = currContact.getEmailList();
			
			if( emails != null ) {
				for( int i = 0; i < emails.size(); i++ ) {
					MAContactsEmail mtmp = emails.get(i);
					
					if( mtmp != null ) {
						String address = mtmp.getAddress();
						int type= mtmp.getType();
						int rawContactID = mtmp.getRawContactID();
						
						for( int j = 0; j < arCachedEmails.size(); j++ ) {
							MAContactsEmailBackingStore mtmpStore =
									arCachedEmails.get(j);
							
							if( mtmpStore.arstrOrigEmail.size() > 0 ) {
								mtmpStore.arstrOrigEmail.get(0);
							}
						}
						
						// Each email gets its own store and row, so an address held by two raw
						// contacts is shown twice.
						MAContactsEmailBackingStore me = new MAContactsEmailBackingStore( address, type, rawContactID );
						arCachedEmails.add( me );
						
						// Add a new row with this data
						addEmailRow( emailTable, mtmp );
					}
				}		
			}
		}
		
		if( addrTable != null ) {
			ArrayList<MAContactsAddress> addrs = currContact.getAddresses();
			
			if( addrs != null ) {
				for( int i = 0; i < addrs.size(); i++ ) {
					MAContactsAddress mtmp = addrs.get(i);
					
					if( mtmp != null ) {
						int nFound = 0;
						int rawContactID = mtmp.getRawContactID();
						
						for( int j = 0; j < arCachedAddrs.size(); j++ ) {
							MAContactsAddressBackingStore mtmpStore = arCachedAddrs.get( j );
							
							// An address merges when isEquivalent holds against a store's current
							// address; the raw contact's copy is then added to that store instead
							// of making a new row.
							if( mtmpStore.currAddress.isEquivalent( mtmp ) ) {
								mtmpStore.addRawContactAddr( mtmp, rawContactID );
								nFound = 1;
								break;
							}
						}
						
						if( nFound == 0 ) {
							MAContactsAddressBackingStore ma = new MAContactsAddressBackingStore( mtmp, rawContactID );
							arCachedAddrs.add( ma );	
							
							// Add a new row with this data
							addAddressRow( addrTable, mtmp );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shared by every instance of this activity: the next id to hand out, cycling from 0 to 2999.
	 */
	static private int idCount = 0;
	/**
	 * Finds a view by layout id under theReference and replaces its id with the next counter
	 * value, so controls inflated many times from the same row layout get distinct ids that focus
	 * links can target. After this the layout id no longer finds the view. Example: three calls
	 * hand out 0, 1 and 2; the call after the one that hands out 2999 hands out 0 again.
	 */
	public View findViewByIdAndChange(View theReference, int id) {
		View theView = theReference.findViewById(id);
		if( theView != null ) {
			theView.setId(idCount);
			idCount++;
			idCount %= 3000;
		}

		return theView;
	}
	
	/**
	 * Inflates one email row without attaching it, renames its type button, edit field and delete
	 * button, wires their handlers, sets the type label and text, then appends the row at the end
	 * of the table. Returns the row, or null when the table is null.
	 */
	private TableRow addEmailRow( TableLayout emailTable, int nEmailType, String strAddress ) {
		TableRow theRow = null;
		
		if( emailTable != null ) {			
			LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
			theRow = (TableRow) inflater.inflate(R.layout.contacts_detail_tablerow, emailTable, false);				
			
			final Button typeButton = (Button) findViewByIdAndChange( theRow, R.id.contacts_ButtonType );

			AccessibleEditView editField = (AccessibleEditView) findViewByIdAndChange(theRow, R.id.contacts_EditData);
			
			// The email input type replaces the field's flags outright, whereas addPhoneRow adds
			// the phone class to the flags already set.
			if( editField != null ) {
				// Set the type of data to look for
				editField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );

				// Set the hint to be displayed when inside the view but before tapping to
				// begin editing
				editField.setHint( getString( R.string.contacts_edithint_email ) );
				
				// Set the Speech Client used for speaking interrupted Text
				editField.setSpeechClient(this.getSpeechClient());
				
				// Set the Shared Preferences Object used on the set by user preferences
				editField.setSharedPreferences(this.getSharedPreferences());
			}
			
			ImageButton deleteBtn = (ImageButton) findViewByIdAndChange( theRow, R.id.contacts_button_delete_dynamic_item );
			
			if( deleteBtn != null ) {
				deleteBtn.setContentDescription( getString(R.string.contacts_remove_email) );
				
				// The row's position is read at click time because earlier deletions shift rows
				// up. Example: with children header, A and B, deleting B gives rowIndex 2 and
				// store index 1; that store moves to the delete list, and both it and the row are
				// removed so the two lists stay aligned.
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick( View v ) {
						TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
						if( emailTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = emailTable.indexOfChild(targetTableRow);
								
								// Get the target index - subtract one to hide the header
								int dataIndex = rowIndex - 1;
								
								// Get the backing store object for this row
								MAContactsEmailBackingStore me = arCachedEmails.get( dataIndex );
														
								// Put this object in to the delete cache
								arDeletedEmails.add( me );
								
								// Delete the object from the cache
								arCachedEmails.remove( dataIndex );

								// Remove this row from the table
								emailTable.removeView( targetTableRow );
								
								setViewOrder();
							}
						}
					}
				});
			}
			
			if( typeButton != null ) {		
				// The row index reaches selectEmailType and is held until the dialog's choice
				// comes back through onSetEmailType.
				typeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick( View v ) {
						TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
						if( emailTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = emailTable.indexOfChild(targetTableRow);
								
								// Get the target index - subtract one to hide the header
								int dataIndex = rowIndex - 1;
																			
								selectEmailType( dataIndex );
							}
						}
					}
				});
			}
			
			// A type with no case in getEmailTypeString shows the unknown label.
			if( typeButton != null ) {
				typeButton.setText( getEmailTypeString( nEmailType ) );
			}
			
			if( editField != null ) {
				editField.setText( strAddress );
			}
					
			// Appended after all existing rows, matching the store the caller appended at the end
			// of its list.
			emailTable.addView(theRow);
		}
		
		return theRow;
	}
	
	/**
	 * 
	 * @param emailTable table the row is added to
	 * @param em MAContactsEmail object to build the row from.  May be null.
	 */
	private TableRow addEmailRow( TableLayout emailTable, MAContactsEmail em ) {
		// Without an email object, the row gets type 1 and no text.
		String strEmailAddr = null;
		int nType = 1;
		
		if( em != null ) {
			strEmailAddr = em.getAddress();
			nType = em.getType();	
		}
		
		return addEmailRow( emailTable, nType, strEmailAddr );
	}
	
	/**
	 * Inflates an address row whose field opens the detail dialog on click. updateFromUI does not
	 * read address fields; addresses are committed from each store's currAddress, which the detail
	 * dialog and setAddrType work on.
	 */
	private TableRow addAddressRow( TableLayout addrTable, MAContactsAddress a ) {
		TableRow theRow = null;
		
		if( addrTable != null ) {				
			LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
			theRow = (TableRow) inflater.inflate(R.layout.contacts_detail_tablerow_address, addrTable, false);				
			
			final Button typeButton = (Button) findViewByIdAndChange(theRow, R.id.contacts_ButtonType);
			AccessibleEditView editField = (AccessibleEditView) findViewByIdAndChange(theRow, R.id.contacts_EditDataButton);
			if( editField != null ) {
				editField.setHint( getString( R.string.contacts_edithint_address ) );
				
				// Set the Speech Client used for speaking interrupted Text
				editField.setSpeechClient(this.getSpeechClient());
				
				// Set the Shared Preferences Object used on the set by user preferences
				editField.setSharedPreferences(this.getSharedPreferences());
				
				editField.setPrompt( getString( R.string.contacts_addressfieldprompt ) );
			}

			ImageButton deleteBtn = (ImageButton) findViewByIdAndChange( theRow, R.id.contacts_button_delete_dynamic_item );
			
			if( deleteBtn != null ) {
				deleteBtn.setContentDescription( getString(R.string.contacts_remove_address) );
				
				// Same scheme as the other delete buttons: the store index is the row's current
				// position minus the header.
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick( View v ) {
						TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
						if( addrTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = addrTable.indexOfChild(targetTableRow);
								
								// Get the target index - subtract one to hide the header
								int dataIndex = rowIndex - 1;
															
								// Get the backing store object for this row
								MAContactsAddressBackingStore ma = arCachedAddrs.get( dataIndex );
														
								// Put this object in to the delete cache
								arDeletedAddrs.add( ma );
								
								// Delete the object from the cache
								arCachedAddrs.remove( dataIndex );

								// Remove this row from the table
								addrTable.removeView( targetTableRow );
								
								setViewOrder();
							}
						}
					}
				});
			}
			
			if( typeButton != null ) {
				typeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick( View v ) {
						TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
						if( addrTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = addrTable.indexOfChild(targetTableRow);
								
								// Get the target index - subtract one to hide the header
								int dataIndex = rowIndex - 1;
																			
								// The address row index is held until the dialog's choice comes
								// back through onSetAddrType.
								selectAddrType( dataIndex );
							}
						}
					}
				});
			}
			
			if( editField != null ) {
				// Hands the store's own currAddress object and the row index to editAddrDetail, so
				// the dialog receives that object itself.
				editField.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						// We need to find the row of this view
						TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
						if( addrTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = addrTable.indexOfChild(targetTableRow);
								
								// Get the target index - subtract one to hide the header
								int dataIndex = rowIndex - 1;
								
								// Get the backing store object for this row
								MAContactsAddressBackingStore ma = arCachedAddrs.get( dataIndex );
								
								MAContactsAddress currAddress = ma.currAddress;
								
								editAddrDetail( currAddress, dataIndex );
							}
						}
						
					}
				});
			}
			
			// Without an address, the type button and field keep the layout's defaults.
			if( a != null ) {
				String strAddress = a.toString();
				int nType = a.getType();
				
				if( typeButton != null ) {
					typeButton.setText( getAddrTypeString( nType ) );
				}
				
				if( editField != null ) {
					editField.setText( strAddress );
				}
			}
					
			addrTable.addView(theRow);
		}
		
		return theRow;
	}

	/**
	 * Builds a phone row the same way addEmailRow builds an email row, with its own hint, input
	 * type and handlers, and appends it at the end of the table.
	 */
	private TableRow addPhoneRow( TableLayout phonesTable, int nPhoneType, String strPhoneNumber ) {
		android.util.Log.e("EDIT", "addPhoneRow: "+strPhoneNumber);
		TableRow theRow = null;
		
		if( phonesTable != null ) {
			LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
			theRow = (TableRow) inflater.inflate(R.layout.contacts_detail_tablerow, phonesTable, false);				
			
			final Button typeButton = (Button) findViewByIdAndChange(theRow, R.id.contacts_ButtonType);
			
			AccessibleEditView editField = (AccessibleEditView) findViewByIdAndChange(theRow, R.id.contacts_EditData);
			if( editField != null ) {
				// Set the type of data to look for and add the phone number type to the existing flags
				// ... instead of just overwriting them
				int nInputType = editField.getInputType();
				// OR-ing keeps the flags the field already has and adds the phone class.
				editField.setInputType( nInputType | InputType.TYPE_CLASS_PHONE );

				// Set the hint to be displayed when inside the view but before tapping to
				// begin editing
				editField.setHint( getString( R.string.contacts_edithint_phonenumber ) );
				
				// Set the Speech Client used for speaking interrupted Text
				editField.setSpeechClient( this.getSpeechClient() );
				
				// Set the Shared Preferences Object used on the set by user preferences
				editField.setSharedPreferences( this.getSharedPreferences() );
			}
			
			ImageButton deleteBtn = (ImageButton) findViewByIdAndChange( theRow, R.id.contacts_button_delete_dynamic_item );
			
			if( deleteBtn != null ) {
				deleteBtn.setContentDescription( getString(R.string.contacts_remove_phonenumber) );
				
				// The store index is the row's position at click time minus the header row; the
				// store moves to the delete list before both it and the row are removed.
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick( View v ) {
						TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
						if( phonesTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = phonesTable.indexOfChild(targetTableRow);
								
								// Get the target index - subtract one to hide the header
								int dataIndex = rowIndex - 1;
								
								// Get the backing store object for this row
								MAContactsPhoneBackingStore mp = arCachedPhones.get( dataIndex );
														
								// Put this object in to the delete cache
								arDeletedPhones.add( mp );
								
								// Delete the object from the cache
								arCachedPhones.remove( dataIndex );

								// Remove this row from the table
								phonesTable.removeView( targetTableRow );
								
								setViewOrder();
							}
						}
					}
				});
			}
			
			if( typeButton != null ) {
				typeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick( View v ) {
						TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
						if( phonesTable != null ) {
							TableRow targetTableRow = (TableRow) v.getParent();
							
							if( targetTableRow != null ) {
								int rowIndex = phonesTable.indexOfChild(targetTableRow);
								
									// Get the target index - subtract one to hide the header
									int dataIndex = rowIndex - 1;
																			
									// The phone row index is held until the dialog's choice comes
									// back through onSetPhoneType.
									selectPhoneType( dataIndex );
							}
						}
					}
				});
			}
			
			if( typeButton != null ) {
				typeButton.setText( getPhoneTypeString( nPhoneType ) );
			}
			
			if( editField != null ) {
				editField.setText( strPhoneNumber );
			}
					
			phonesTable.addView(theRow);
		}
		
		return theRow;
	}
	
	/**
	 * 
	 * @param ma MAContactsPhone object to build the row from.  May be null.
	 */
	private TableRow addPhoneRow( TableLayout phonesTable, MAContactsPhone ma ) {
		// Without a phone object, the row gets type 1 and no number.
		String strPhoneNumber = null;
		int nPhoneType = 1;
		
		if( ma != null ) {
			strPhoneNumber = ma.getNumber();
			nPhoneType = ma.getType();
		}
		
		return addPhoneRow( phonesTable, nPhoneType, strPhoneNumber );
	}
	
	/**
	 * Writes the edits in a fixed order: the contact first, then for phones, emails and addresses
	 * the deleted stores followed by the cached ones. Returns false without writing when there is
	 * no resolver or both names are empty, and true once every call has been made. Each detail
	 * call parses currContact.getId() with Integer.parseInt, which throws NumberFormatException
	 * for an id that is not a decimal integer.
	 */
	public boolean commitChanges() {
		android.content.ContentResolver cr = getContentResolver();
		
		if( cr == null ) {
			return false;
		}
		
		// A contact needs at least a first or a last name
		String firstName = currContact.getFirstName();
		String lastName = currContact.getLastName();
		
		// Fails only when both names are null or empty; either one filled passes. Any current
		// speech is stopped before the error is spoken.
		if( (firstName == null || firstName.length() == 0 ) &&
			(lastName == null || lastName.length() == 0 )) {
			
			SpeechClient speak = getSpeechClient();
			if(speak != null) {
				speak.stop(20);
				speak.speak(20, getString( R.string.contacts_error_no_name ) );
			}
			
			return false;
		}
	
		// The contact itself is committed before any of its detail records.
		contactsAPI.commitContact( currContact, this );
				
		// Now update the phone and email lists 
		// First, the deleted lists
		for( int i = 0; i < arDeletedPhones.size(); i++ ) {
			MAContactsPhoneBackingStore delPhone = arDeletedPhones.get( i );
			int nType = delPhone.nOrigType;
			
			int rawNum = delPhone.arRawContactIDs.size();
			for( int j = 0; j < rawNum; j++ ) {
				int nRawID = delPhone.arRawContactIDs.get( j ).intValue();
				String num = delPhone.arstrOrigNumber.get( j );
			
				contactsAPI.deletePhoneRecord( this, num, nType, Integer.parseInt( currContact.getId() ), nRawID );
			}
		}
			
		// Now the phone backing object
		for( int i = 0; i < arCachedPhones.size(); i++ ) {
			MAContactsPhoneBackingStore mstore = arCachedPhones.get(i);
			int nOrigType = mstore.nOrigType;
			int nCurrType = mstore.nCurrType;
			String strNewNum = mstore.strCurrNumber;
		
			// A blank current number is skipped, so a row with no text is neither added nor
			// changed.
			if( strNewNum == null || strNewNum.length() == 0 ) {
				continue;
			}		
			
			// No original number means the row was created on this screen, so one record is added
			// with the current type.
			if( mstore.arstrOrigNumber.size() == 0 ) {
				if( currContact != null ) {
					String strID = currContact.getId();
					contactsAPI.addPhoneRecord( this, strNewNum, nCurrType, Integer.parseInt( strID ) );
				}
			} else {
				// An existing number is rewritten only when PhoneNumberUtils.compare no longer
				// matches it or the type changed; every raw contact's copy is then updated, each
				// from its own old number.
				if( PhoneNumberUtils.compare( mstore.arstrOrigNumber.get(0), strNewNum ) == false ||
					nOrigType != nCurrType ) {
					int num = mstore.arRawContactIDs.size();
				
					for( int j = 0; j < num; j++ ) {
						int nRawContactID = mstore.arRawContactIDs.get( j );
				
						int nContactID = Integer.parseInt( currContact.getId() );
					
						String strOldNum = mstore.arstrOrigNumber.get( j );
					
						contactsAPI.updatePhoneRecord( this, strOldNum, strNewNum, nOrigType, nCurrType, nContactID, nRawContactID );
					}
				}
			}
		}
		
		// Now do the email addresses
		// First, the deleted lists
		for( int i = 0; i < arDeletedEmails.size(); i++ ) {
			MAContactsEmailBackingStore delEmail = arDeletedEmails.get( i );
			int nType = delEmail.nOrigType;
			
			int rawNum = delEmail.arRawContactIDs.size();
			for( int j = 0; j < rawNum; j++ ) {
				int nRawID = delEmail.arRawContactIDs.get( j );
				String address = delEmail.arstrOrigEmail.get( j );
			
				// Each deleted email is removed once per raw contact, pairing raw id j with
				// original address j and using the original type.
				contactsAPI.deleteEmailRecord( this, address, nType, Integer.parseInt( currContact.getId() ), nRawID );
			}
		}
		
		// Now the email backing object
		for( int i = 0; i < arCachedEmails.size(); i++ ) {
			MAContactsEmailBackingStore mstore = arCachedEmails.get( i );
		
			int nOrigType = mstore.nOrigType;
			int nCurrType = mstore.nCurrType;
			String strNewEmail = mstore.strCurrEmail;
			
			// A blank current address is skipped, as with phones.
			if( strNewEmail == null || strNewEmail.length() == 0 ) {
				continue;
			}
			
			if( mstore.arstrOrigEmail.size() == 0 ) {
				if( currContact != null ) {
					String strID = currContact.getId();
					contactsAPI.addEmailRecord( this, strNewEmail, nCurrType, Integer.parseInt( strID ) );
				}
			} else {
				// Addresses compare without regard to case: a change only in letter case, with the
				// same type, writes nothing.
				if( mstore.arstrOrigEmail.get(0).equalsIgnoreCase( strNewEmail ) == false ||
					nOrigType != nCurrType ) {
					int num = mstore.arRawContactIDs.size();
				
					for( int j = 0; j < num; j++ ) {
						int nRawID = mstore.arRawContactIDs.get( j );
						String strOldEmail = mstore.arstrOrigEmail.get( j );
					
						String strID = currContact.getId();
						contactsAPI.updateEmailRecord( this, strOldEmail, strNewEmail, nOrigType, nCurrType, Integer.parseInt( strID ), nRawID );
					}
				}
			}
		}
		
		// Now the postal address data
		// First, the deleted lists
		for( int i = 0; i < arDeletedAddrs.size(); i++ ) {
			MAContactsAddressBackingStore delAddr = arDeletedAddrs.get( i );
			
			int rawNum = delAddr.arRawContactIDs.size();
			for( int j = 0; j < rawNum; j++ ) {
				delAddr.arRawContactIDs.get( j );
				
				// Each deleted address is removed by its original address object, one per raw
				// contact.
				contactsAPI.deleteAddressRecord( this, delAddr.arOrigAddr.get( j ), 
						Integer.parseInt( currContact.getId() ) );
			}
		}
		
		// Now the postal address objects
		for( int i = 0; i < arCachedAddrs.size(); i++ ) {
			MAContactsAddressBackingStore mstore = arCachedAddrs.get( i );
			
			// A store without an original address is added; otherwise each raw contact's original
			// address j is updated to the store's current address on every save.
			if( mstore.arOrigAddr.size() == 0 ) {
				if( currContact != null ) {
					String strID = currContact.getId();
					contactsAPI.addAddressRecord( this, mstore.currAddress, Integer.parseInt( strID ) );
				}
			} else {
				int num = mstore.arRawContactIDs.size();
				
				for( int j = 0; j < num; j++ ) {
					mstore.arRawContactIDs.get( j );
					
					MAContactsAddress origAddr = mstore.arOrigAddr.get( j );
				
					String strID = currContact.getId();
					contactsAPI.updateAddressRecord( this, origAddr, 
						mstore.currAddress, Integer.parseInt( strID ) );
				}
			}
		}
	
			
		return true;
	}
	
	/**
	 * Returns the text of the EditText with the given id, or null when no such view exists.
	 */
	private String getEditText( int ctlID )
	{
		String strText = null;
		
		EditText theText = (EditText) findViewById( ctlID );
		if( theText != null ) {
			strText = theText.getText().toString();
		}
		
		return strText;
	}
	
	/**
	 * Copies the name fields into currContact and each phone and email row's text into the store
	 * at the same index, with row i mapping to store i-1 because row 0 is the header. Address rows
	 * are not read here.
	 */
	public void updateFromUI() {
		String newFirst = getEditText( R.id.contacts_detail_firstname );
		String newLast = getEditText( R.id.contacts_detail_lastname );
		
		currContact.setFirstName( newFirst );
		currContact.setLastName( newLast );
		
		// Now go through the tables and update our data collections with the
		// new info
		TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
		if( phonesTable != null ) {
			for( int i = 1; i < phonesTable.getChildCount(); i++ ) {
				TableRow targetTableRow = (TableRow) phonesTable.getChildAt( i );
			
				if( targetTableRow != null ) {
					AccessibleEditView emailEditField = (AccessibleEditView) getRowEditor( targetTableRow );
				
					if( emailEditField != null ) {
						int dataIndex = i - 1;
						// Relies on the table rows and the store list having the same length and
						// order, which every add and delete path keeps.
						MAContactsPhoneBackingStore mstore = arCachedPhones.get( dataIndex );
					
						if( mstore != null ) {
							mstore.strCurrNumber = emailEditField.getText().toString();
							android.util.Log.e("EDIT", "Phone number: "+mstore.strCurrNumber);
						}
					}
				}
			}
		}
		
		TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
		if( emailTable != null ) {
			for( int i = 1; i < emailTable.getChildCount(); i++ ) {
				TableRow targetTableRow = (TableRow) emailTable.getChildAt( i );
			
				if( targetTableRow != null ) {
					AccessibleEditView emailEditField = (AccessibleEditView) getRowEditor( targetTableRow );
				
					if( emailEditField != null ) {
						int dataIndex = i - 1;
						MAContactsEmailBackingStore mstore = arCachedEmails.get( dataIndex );
					
						if( mstore != null ) {
							mstore.strCurrEmail = emailEditField.getText().toString();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows one of four dialog fragments through the support FragmentManager according to the
	 * request code; any other code does nothing. Each call creates a new dialog and replaces the
	 * reference held in its field.
	 */
	private void createDialog( int dlgID ) {		
		FragmentManager fragManager = getSupportFragmentManager();
		
		switch( dlgID ) {
		case DIALOG_CONTACT_PHONETYPE:
		
			dlgContactPhoneType = new MAContactsSelectNumberTypeDlg();
						
			dlgContactPhoneType.show( fragManager, "fragment_contact_phone" ); 
			
			break;
		case DIALOG_CONTACT_EMAILTYPE:
			dlgContactEmailType = new MAContactsSelectEmailTypeDlg();

			dlgContactEmailType.show( fragManager, "fragment_contact_email" ); 
		
			break;
		case DIALOG_CONTACT_ADDRTYPE:
			dlgContactAddrType = new MAContactsSelectAddrTypeDlg();
			
			dlgContactAddrType.show( fragManager, "fragment_contact_address" ); 
			break;
			
		case DIALOG_CONTACT_ADDRDETAIL:
			dlgContactAddrDetail = new MAContactsAddrDetailDlg();

			// The pending address and row are passed on and then cleared, so a later request
			// cannot pick them up again.
			dlgContactAddrDetail.SetCurrentAddress( pendingAddrDetail, pendingAddrDetailBtn );
			
			pendingAddrDetail = null;
			pendingAddrDetailBtn = -1;
			dlgContactAddrDetail.show( fragManager, "fragment_contact_addr_detail" );
			break;

			
		default:
			break;
		}
	}
	
	/**
	 * Refreshes the shown text of address row nRow through updateAddress.
	 */
	public void saveAddressChanges( MAContactsAddress a, int nRow ) {
		updateAddress( a, nRow );
	}
	
	/**
	 * Rebuilds the text of address table row nRow+1 from the store's currAddress, so that store
	 * must already hold the edited address when this is called.
	 */
	public void updateAddress( MAContactsAddress a, int nRow ) {
		MAContactsAddressBackingStore mstore = arCachedAddrs.get( nRow );
		String strAddress = mstore.currAddress.toString();
		
		TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
		if( addrTable != null ) {
			TableRow targetTableRow = (TableRow) addrTable.getChildAt( nRow + 1 );
			
			if( targetTableRow != null ) {
				AccessibleEditView addrEditField = (AccessibleEditView) getRowEditor( targetTableRow );
						
				if( addrEditField != null ) {
					addrEditField.setText( strAddress );
				}
			}
		}
	}
	
	/**
	 * Holds the address and row for createDialog, which passes them to the detail dialog.
	 */
	public void editAddrDetail( MAContactsAddress a, int nRow ) {
		pendingAddrDetail = a;
		pendingAddrDetailBtn = nRow;
		
		createDialog( DIALOG_CONTACT_ADDRDETAIL );
	}
	
	/**
	 * Saves the phone row index, then opens the phone type dialog.
	 */
	public void selectPhoneType( int nRow ) {
		pendingPhoneTypeBtn = nRow;
		
		this.createDialog( DIALOG_CONTACT_PHONETYPE );
	}
	
	/**
	 * Applies the chosen type to the row saved by selectPhoneType, then clears the saved index to
	 * -1.
	 */
	public void onSetPhoneType( int whichButton ) {
		setPhoneType( pendingPhoneTypeBtn, whichButton );
		
		pendingPhoneTypeBtn = -1;
	}
	
	/**
	 * Saves the email row index, then opens the email type dialog.
	 */
	public void selectEmailType( int nRow ) {
		pendingEmailTypeBtn = nRow;
		
		this.createDialog( DIALOG_CONTACT_EMAILTYPE );
	}
	
	/**
	 * Applies the chosen type to the row saved by selectEmailType, then clears the saved index to
	 * -1.
	 */
	public void onSetEmailType( int whichButton ) {
		setEmailType( pendingEmailTypeBtn, whichButton );
		
		pendingEmailTypeBtn = -1;
	}

	/**
	 * Saves the address row index, then opens the address type dialog.
	 */
	public void selectAddrType( int nRow ) {
		pendingAddrTypeBtn = nRow;
		
		this.createDialog( DIALOG_CONTACT_ADDRTYPE );
	}
	
	/**
	 * Applies the chosen type to the row saved by selectAddrType, then clears the saved index to
	 * -1.
	 */
	public void onSetAddrType( int whichButton ) {
		setAddrType( pendingAddrTypeBtn, whichButton );
		
		pendingAddrTypeBtn = -1;
	}
	
	/**
	 * Maps a MAContactsPhone type constant to its localized label; any value without a case gets
	 * the unknown label.
	 */
	public String getPhoneTypeString( int nType ) {
		String strType = null;
		switch( nType ) {
		case MAContactsPhone.PHONE_TYPE_ASSISTANT:
			strType = getString(R.string.contacts_phonetype_assistant);
			break;
			
		case MAContactsPhone.PHONE_TYPE_CALLBACK:
			strType = getString(R.string.contacts_phonetype_callback);
			break;
			
		case MAContactsPhone.PHONE_TYPE_CAR:
			strType = getString(R.string.contacts_phonetype_car);
			break;
			
		case MAContactsPhone.PHONE_TYPE_COMPANY_MAIN:
			strType = getString(R.string.contacts_phonetype_company_main);
			break;
			
		case MAContactsPhone.PHONE_TYPE_FAX_HOME:
			strType = getString(R.string.contacts_phonetype_fax_home);
			break;
			
		case MAContactsPhone.PHONE_TYPE_FAX_WORK:
			strType = getString(R.string.contacts_phonetype_fax_work);
			break;
			
		case MAContactsPhone.PHONE_TYPE_HOME:
			strType = getString(R.string.contacts_phonetype_home);
			break;
			
		case MAContactsPhone.PHONE_TYPE_ISDN:
			strType = getString(R.string.contacts_phonetype_isdn);
			break;
			
		case MAContactsPhone.PHONE_TYPE_MAIN:
			strType = getString(R.string.contacts_phonetype_main);
			break;
			
		case MAContactsPhone.PHONE_TYPE_MMS:
			strType = getString(R.string.contacts_phonetype_mms);
			break;
			
		case MAContactsPhone.PHONE_TYPE_MOBILE:
			strType = getString(R.string.contacts_phonetype_mobile);
			break;
			
		case MAContactsPhone.PHONE_TYPE_OTHER:
			strType = getString(R.string.contacts_phonetype_other);
			break;
			
		case MAContactsPhone.PHONE_TYPE_OTHER_FAX:
			strType = getString(R.string.contacts_phonetype_other_fax);
			break;
			
		case MAContactsPhone.PHONE_TYPE_PAGER:
			strType = getString(R.string.contacts_phonetype_pager);
			break;
			
		case MAContactsPhone.PHONE_TYPE_RADIO:
			strType = getString(R.string.contacts_phonetype_radio);
			break;
			
		case MAContactsPhone.PHONE_TYPE_TELEX:
			strType = getString(R.string.contacts_phonetype_telex);
			break;
			
		case MAContactsPhone.PHONE_TYPE_TTY_TDD:
			strType = getString(R.string.contacts_phonetype_tty_tdd);
			break;
			
		case MAContactsPhone.PHONE_TYPE_WORK:
			strType = getString(R.string.contacts_phonetype_work);
			break;
			
		case MAContactsPhone.PHONE_TYPE_WORK_MOBILE:
			strType = getString(R.string.contacts_phonetype_work_mobile);
			break;
			
		case MAContactsPhone.PHONE_TYPE_WORK_PAGER:
			strType = getString(R.string.contacts_phonetype_work_pager);
			break;
			
		default:
			strType = getString(R.string.contacts_phonetype_unknown);
		}
		
		return strType;
	}
	
	/**
	 * Maps a MAContactsEmail type constant to its localized label, falling back to the unknown
	 * label.
	 */
	public String getEmailTypeString( int nType ) {
		String strType = null;
		switch( nType ) {
		case MAContactsEmail.EMAIL_TYPE_HOME:
			strType = getString(R.string.contacts_emailtype_home);
			break;
			
		case MAContactsEmail.EMAIL_TYPE_OTHER:
			strType = getString(R.string.contacts_emailtype_other);
			break;
			
		case MAContactsEmail.EMAIL_TYPE_WORK:
			strType = getString(R.string.contacts_emailtype_work);
			break;
			
		case MAContactsEmail.EMAIL_TYPE_MOBILE:
			strType = getString(R.string.contacts_emailtype_mobile);
			break;
			
		default:
			strType = getString(R.string.contacts_emailtype_unknown);
			break;
		}
		
		return strType;
	}
	
	/**
	 * Maps a MAContactsAddress type constant to its localized label, falling back to the unknown
	 * label.
	 */
	public String getAddrTypeString( int nType ) {
		String strType = null;
		
		switch( nType ) {
		case MAContactsAddress.ADDR_TYPE_HOME:
			strType = getString(R.string.contacts_addrtype_home);
			break;
			
		case MAContactsAddress.ADDR_TYPE_WORK:
			strType = getString(R.string.contacts_addrtype_work);
			break;
			
		case MAContactsAddress.ADDR_TYPE_OTHER:
			strType = getString(R.string.contacts_addrtype_other);
			break;
			
		default:
			strType = getString(R.string.contacts_addrtype_unknown);
			break;
		}
		
		return strType;
	}
	
	/**
	 * Updates both the label on table row nPhone+1 and the store at nPhone. When the new type
	 * differs from nOrigType, commitChanges updates the record for every raw contact even if the
	 * number is unchanged.
	 */
	public void setPhoneType( int nPhone, int nNewType ) {
		TableLayout phonesTable = (TableLayout) findViewById( R.id.contacts_TableLayoutPhones );
		if( phonesTable != null ) {
			TableRow targetTableRow = (TableRow) phonesTable.getChildAt( nPhone + 1 );
			
			if( targetTableRow != null ) {
				Button typeButton = getRowTypeButton( targetTableRow );
								
				if( typeButton != null ) {
					typeButton.setText( getPhoneTypeString( nNewType ) );
				}
			}
		}
		
		MAContactsPhoneBackingStore mstore = arCachedPhones.get( nPhone );
		if( mstore != null ) {
			mstore.nCurrType = nNewType;
		}
	}
	
	/**
	 * Updates the label on email row nEmail+1 and the store's current type, which commitChanges
	 * compares against the original type.
	 */
	public void setEmailType( int nEmail, int nNewType ) {
		TableLayout emailTable = (TableLayout) findViewById( R.id.contacts_TableLayoutEmail );
		if( emailTable != null ) {
			TableRow targetTableRow = (TableRow) emailTable.getChildAt( nEmail + 1 );
			
			if( targetTableRow != null ) {
				Button typeButton = getRowTypeButton( targetTableRow );
								
				if( typeButton != null ) {
					typeButton.setText( getEmailTypeString( nNewType ) );
				}
			}
		}
		
		MAContactsEmailBackingStore mstore = arCachedEmails.get( nEmail );
		if( mstore != null ) {
			mstore.nCurrType = nNewType;
		}
	}
	
	/**
	 * The type is written straight into the store's currAddress; address stores keep no separate
	 * current-type field as phone and email stores do.
	 */
	public void setAddrType( int nAddr, int nNewType ) {
		TableLayout addrTable = (TableLayout) findViewById( R.id.contacts_TableLayoutAddresses );
		if( addrTable != null ) {
			TableRow targetTableRow = (TableRow) addrTable.getChildAt( nAddr + 1 );
			
			if( targetTableRow != null ) {
				Button typeButton = getRowTypeButton( targetTableRow );
								
				if( typeButton != null ) {
					typeButton.setText( getAddrTypeString( nNewType ) );
				}
			}
		}
		
		MAContactsAddressBackingStore mstore = arCachedAddrs.get( nAddr );
		if( mstore != null ) {
			mstore.currAddress.setType( nNewType );
		}
	}

}
