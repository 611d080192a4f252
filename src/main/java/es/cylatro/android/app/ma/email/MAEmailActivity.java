/*
 * Shows an IMAP mail account as an accessible list of folders and messages, with dialog screens to
 * read, write, reply to, forward and save messages. ActivityUIReady starts a connector thread. The
 * opened() connection callback then selects the default folder and calls refreshList, whose
 * IMAPListRefresher thread reads child folders or a group of messages and posts each row to the UI
 * thread through ItemAdder. emailList backs the adapter and is shared by the UI thread, loader
 * threads and JavaMail event callbacks, so multi-step access locks on it, while folder and
 * connection work locks on mailClient. nCurrentScreen records which screen is active: it selects
 * the quick menu entries and whether the background poller checks for new mail.
 */
package es.cylatro.android.app.ma.email;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The main activity class, that is the app itself
 */
public class MAEmailActivity extends AccessibleListActivity implements ConnectionListener, MessageChangedListener, MessageCountListener, FolderListener {

	/**
	 * Ids handled by createDialog; any other id clears both dialog references. The same ids are
	 * passed to removeDialog when a dialog screen ends.
	 */
	private static final int DIALOG_MESSAGE_EDIT               = 3;
	private static final int DIALOG_MESSAGE_VIEW               = 2;

	private static final int ACTIVITY_MESSAGE_LIST    = 1;

	// Message actions in dialog screens
	/**
	 * No message action active
	 */
	private static final int MESSAGE_ACTION_NONE               = 0;

	/**
	 * Reply
	 */
	private static final int MESSAGE_ACTION_REPLY              = 1;

	/**
	 * Reply to all
	 */
	private static final int MESSAGE_ACTION_REPLY_ALL          = 2;

	/**
	 * Forward
	 */
	private static final int MESSAGE_ACTION_FORWARD            = 3;

	/**
	 * Available quick menu commands
	 */
	
	public static final int COMMAND_REFRESH     = 1;
	/**
	 * Option ids passed to AccessibleOptionsMenu.addOption and dispatched by
	 * ActivityQuickMenuOptionSelected.
	 */
	public static final int COMMAND_NEW_EMAIL   = 2;
	public static final int COMMAND_MARK_AS     = 3;
	public static final int COMMAND_DELETE_EMAIL= 4;
	public static final int COMMAND_FOLDER_UP   = 5;
	public static final int COMMAND_REPLY       = 6;
	public static final int COMMAND_REPLY_ALL   = 7;
	public static final int COMMAND_PREVIOUS_EMAIL  = 8;
	public static final int COMMAND_NEXT_EMAIL  = 9;
	public static final int COMMAND_ADD_CC_BCC  = 10; 
	public static final int COMMAND_SEND        = 11;
	public static final int COMMAND_DISCARD     = 12;
	public static final int COMMAND_SAVE_AS_DRAFT = 13;
	public static final int COMMAND_FORWARD       = 14;
	public static final int COMMAND_EXIT          = 15;

	// Commands from QuickMenu
	public static final int COMMON_QUICK_MENU_SETTINGS    = 5000;	
	/**
	 * Cached in ActivityBuildUI so ItemAdder can scroll back to the first row after filling an
	 * empty list.
	 */
	private AccessibleListView listView = null;
	/**
	 * Built over emailList itself, so every change to emailList must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private EmailListAdapter listAdapter = null;
	/**
	 * Rows of the list: folder items, message items, alternative-text items (the connection error
	 * entry) or an empty item that stands for "get more messages". It is created in
	 * ActivityPreInitialize and only cleared after that, never replaced.
	 */
	private ArrayList<MAEmailListItem> emailList = null;

	/**
	 * Set in ActivityBuildUI; every speak and stop call below uses 10000 as its first argument.
	 */
	private SpeechClient                      speechClient = null;
	private MAEmailPreferencesDialog           dlgEmailPreferences = null;
	/**
	 * Credentials read from shared preferences; they feed connect, the reconnect inside the
	 * loaders and GMailSender.
	 */
	private String                             sUserGmailAccount  = null;
	private String                             sUserGmailPassword = null;
	private static final String                  MESSAGE_GROUP_DEFAULT_SIZE = "25";
	/**
	 * How many messages loadMessages fetches per group. Being static, one value is shared by every
	 * instance of the activity.
	 */
	private static int                         nMessageGroupSize = Integer.parseInt(MESSAGE_GROUP_DEFAULT_SIZE);
	private static final String                  MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE = "15";
	/**
	 * Sleep between polls of IMAPNewMessageUpdater, in milliseconds. It starts at 5 and is
	 * replaced once ActivitySharedPreferenceChanged reads the check frequency.
	 */
	private int                                  nMessageListRefreshElapse = 5;
	/**
	 * 1-based number of the newest message in the current folder that is not yet loaded. -1 means
	 * the next load starts from the last message; opening a folder or going up resets it to -1.
	 */
	private int                                  nNextMessageInFolder = -1;
	/**
	 * cancelRefreshList joins any of the first three threads that is set, then clears the field;
	 * the loaders also clear their own field when they finish.
	 */
	private Thread                             backgroundRefreshFolderListThread = null;
	private Thread                             backgroundRefreshMessageListThread = null;
	private Thread                             backgroundLoadNewMessagesThread = null;
	private Thread                             backgroundListRefresherThread = null;
	/**
	 * Sleeps and polls until ActivityDestroy interrupts it.
	 */
	private Thread                             backgroundNewMessageAutoUpdater = null;
	private Thread                             imapConnector = null;
	/**
	 * Besides the connection, this object is the lock for folder changes, opening folders and
	 * loading lists. Callers take it before reading or switching the current folder.
	 */
	private IMAPClient                         mailClient = new IMAPClient(this);
	/**
	 * List position the quick menu acts on, taken from the base class's long-pressed item. -1
	 * means none, and it is reset after each option is handled.
	 */
	private int                                selectedPosForQM = -1;
	private MAEmailViewDialog                  emailViewDialog = null;
	private MAEmailEditDialog                  emailEditDialog = null;
	/**
	 * The list item and position the view or edit dialog is showing. The view dialog uses them to
	 * step to the previous or next row.
	 */
	private MAEmailListItem                    messageInDialog = null;
	private int                                  positionInDialog = -1;
	private Context                            context = null;
	/**
	 * Tells the edit branch of createDialog whether to edit messageInDialog itself, build a reply
	 * or reply-all from it, or forward it.
	 */
	private int                                  nMessageAction = MESSAGE_ACTION_NONE;
	/**
	 * Starts true and is changed only by the ConnectionListener callbacks.
	 */
	private boolean                            bIsDisconnected = true;
	/**
	 * Volatile because the loader loops on other threads read it between messages and stop early
	 * once it is set.
	 */
	private volatile boolean                   bCancelRefreshList = false;
	private boolean                            bReplyAll = false;
	/**
	 * Set when the account or password preference changes and consumed in onResume, which closes
	 * the connection, reconnects and reloads the list.
	 */
	private boolean                            bMustRefreshList = false;
	private boolean                            bHasLoginChanged = false;
	
	// Pending recipients taken from the launching intent
	private boolean loadingExtras = false;
	/**
	 * Comma-separated To addresses from the launching intent, held until createDialog hands them
	 * to the editor.
	 */
	private String mExtraTo = "";
	
	/**
	 * goPrevFolder returns true only after moving to the parent folder, so Back leaves the
	 * activity only at the root or when the move fails.
	 */
	@Override
	public void onBackPressed() {
		if (!goPrevFolder()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * emailList must exist before ActivityBuildUI wraps it in the adapter.
	 */
	@Override
	protected void ActivityPreInitialize() {
		this.context = this;
		emailList = new ArrayList<MAEmailListItem>();
		addConfigurationPage(R.xml.email_preferences);
		setInitializationIcon(R.drawable.email_icon);
	}

	/**
	 * Binds the adapter to the list view and starts the new-mail poller. ActivityDestroy
	 * interrupts the poller.
	 */
	@Override
	protected void ActivityBuildUI() {
		this.setAccessibleContentView(R.layout.email);
		nCurrentScreen = 1;
		listView = (AccessibleListView) this.getListView();
		listAdapter = new EmailListAdapter(this, R.layout.email_listitem, emailList);
		setListAdapter(this.listAdapter);
        // Taken from super because this class overrides getSpeechClient to return this field.
        speechClient = super.getSpeechClient();
        backgroundNewMessageAutoUpdater = new Thread(new IMAPNewMessageUpdater());
        backgroundNewMessageAutoUpdater.start();
	}

	@Override
	protected boolean ActivityUIReady() {
		// connect only starts a thread, so the list is filled later, after the opened() callback.
		connect(this.sUserGmailAccount, this.sUserGmailPassword);
		return false;
	}

	/**
	 * Collects To addresses from the launching intent, stores them in mExtraTo and opens the
	 * editor on the UI thread, but only when the connection is already up. It is called from
	 * opened(), which runs off the UI thread.
	 */
	private void initFromExtras(Intent intent) {
        // When launched through a URI other than a mailto: link, its
        // scheme-specific part is used as the initial To: address.
        Uri uri = intent.getData();
        String sTo = ""; // To
        
        if ((uri != null) && !uri.getScheme().equals("mailto")) {
            try {
                String toText = uri.getSchemeSpecificPart();
                if (toText != null) {
                    sTo = toText;
                }
            } catch (Exception e) {
                Log.e("EDIT", "Error getting scheme specific part " + e);
            }
        }

        // The EMAIL[] extra contains To addresses.
        String [] toAddresses = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        // Example: a URI part "a@b" and EXTRA_EMAIL {"c@d", "", "e@f"} give "a@b," then "a@b,c@d,"
        // then, skipping the empty entry, "a@b,c@d,e@f,". The trailing comma is then cut, leaving
        // "a@b,c@d,e@f".
        if (toAddresses != null) {
        	if (!TextUtils.isEmpty(sTo)) {
        		sTo += ",";
        	}
            for (String toAddr : toAddresses) {
                if (!TextUtils.isEmpty(toAddr)) {
	                sTo += toAddr;
	                sTo += ",";
                }
            }
            if (sTo.endsWith(",")) sTo = sTo.substring(0, sTo.length() - 1);
        }

        intent.getStringArrayExtra(Intent.EXTRA_CC);
        intent.getStringArrayExtra(Intent.EXTRA_BCC);
        intent.getStringExtra(Intent.EXTRA_SUBJECT);

        // Of these keys only "to" adds anything. Its value is appended, preceded by a comma when
        // sTo already holds addresses.
        String[] to = {"subject", "body", "to", "cc", "bcc", "quotedText"};
        for (String item : to) {
            if (intent.hasExtra(item)) {
                String data = intent.getStringExtra(item);
                if ("to".equals(item)) {
                	if (!TextUtils.isEmpty(sTo)) {
                		sTo += ",";
                	}
                	sTo += data;
                }
            }
        }
        try {
			// With messageInDialog null and loadingExtras true, the edit branch of createDialog
			// calls setMsgWithExtras and then clears both extras fields.
			loadingExtras = true;
			messageInDialog = null;
	        positionInDialog = -1;
			mExtraTo = sTo;
			// Dialogs must be created on the UI thread, so the editor is posted through
			// runOnUiThread.
			if (!bIsDisconnected) {
		        runOnUiThread(new Runnable() {
		        	public void run() {
		                createDialog(DIALOG_MESSAGE_EDIT);
		        	}
		        });
			} else {
				Log.e("EDIT", "Could not load extras, still disconnected");
			}
		} catch (Exception e) {
			Log.e("EDIT", "Could not load extras in edit screen " + e);
		}
	}

	/**
	 * cancelRefreshList sets the cancel flag and waits for the loaders. The interrupt makes the
	 * poller's sleep throw, and its catch returns.
	 */
	@Override
	protected void ActivityDestroy() {
		this.cancelRefreshList();
		if (this.backgroundNewMessageAutoUpdater != null) {
			this.backgroundNewMessageAutoUpdater.interrupt();
		}
	}

	/**
	 * Builds the quick menu for the current screen. On the list screen (1) the entries depend on
	 * the connection state, the chosen row and whether the current folder has a parent. The editor
	 * screen (3) adds the CC/BCC toggle. Returns true in every case.
	 */
	@Override
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu mnu) {
		this.selectedPosForQM = -1;
		// The long-pressed position is read only once, so a later menu opened without a long press
		// acts on no row.
		if (this.mItemLongPressed != -1) {
			this.selectedPosForQM = this.mItemLongPressed;
			this.mItemLongPressed = -1;
		}
		if (this.nCurrentScreen == 1) {
			mnu.addOption(COMMAND_REFRESH, getString(R.string.email_command_refresh));
			if (!this.bIsDisconnected) {
				mnu.addOption(COMMAND_NEW_EMAIL, getString(R.string.email_command_new_email));
			}
			if (this.isCurrentListItemValidMessage()) {
				// The message is read under the list lock but its flags are checked outside it,
				// because isSet may contact the server.
				Message m = null;
				synchronized(this.emailList) {
					if ((this.selectedPosForQM >= 0) && (this.selectedPosForQM < this.emailList.size())) {
						if (this.emailList.get(this.selectedPosForQM).getMessageData() != null) {
							m = this.emailList.get(this.selectedPosForQM).getMessageData().m;
						}
					}
				}
				try {
					// The label offers the opposite of the current SEEN state; a null message
					// falls to the "read" label.
					if ((m != null) && (m.isSet(Flags.Flag.SEEN))) {
						mnu.addOption(COMMAND_MARK_AS, getString(R.string.email_command_mark_as) + " " + getString(R.string.email_unread));
					} else {
						mnu.addOption(COMMAND_MARK_AS, getString(R.string.email_command_mark_as) + " " + getString(R.string.email_read));
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
			if (this.isCurrentListItemValidMessage()) {
				mnu.addOption(COMMAND_DELETE_EMAIL, getString(R.string.email_command_delete_email));
			}
			try {
				synchronized(this.mailClient) {
					// Only folders below the root have a parent, so "close folder" is not offered
					// at the account root.
					if ((this.mailClient != null) && (this.mailClient.getFolder() != null) && (this.mailClient.getFolder().getParent() != null)) {
						mnu.addOption(COMMAND_FOLDER_UP, getString(R.string.email_command_close_folder));
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		if (this.nCurrentScreen == 3) {
			mnu.addOption(COMMAND_ADD_CC_BCC, getString(R.string.email_command_add_cc_bcc));
		}
		// The account settings, added before the base screen's options so that it leaves out its own settings option
		mnu.addOption(COMMON_QUICK_MENU_SETTINGS, getString(R.string.access_quickmenu_settings));
		return true;
	}

	@Override
	protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu mnu) {
		      // Added after the base screen's own options, so Exit is the last entry.
		      mnu.addOption(COMMAND_EXIT, getString(R.string.email_exit));
	}
	
	/**
	 * Sets the DELETED flag on the message and removes the first row holding that same object
	 * (identity comparison), then refreshes the adapter. The folder is opened read-write first if
	 * it was closed, because setting flags needs an open folder. A null message does nothing; a
	 * MessagingException is printed and the row is kept.
	 */
	public void deleteMessage(MimeMessage m) {
		if (m == null) return;
		try {
			synchronized(this.emailList) {
				synchronized(this.mailClient) {
					if ((this.mailClient != null) && (this.mailClient.getFolder() != null) && (this.mailClient.getFolder().isOpen() == false)) {
						this.mailClient.getFolder().open(Folder.READ_WRITE);
					}
				}
				m.setFlag(Flags.Flag.DELETED, true);
				// Remove the item holding this message from the list
				for (int i = 0; i < this.emailList.size(); i++) {
					if (this.isValidMessage(this.emailList.get(i)) && (this.emailList.get(i).getMessageData().m == m)) {
						this.emailList.remove(i);
						break;
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the chosen quick menu option. Options that act on a row use selectedPosForQM and check
	 * it again through isCurrentListItemValidMessage. Any id without a case here only resets the
	 * selection.
	 */
	public void ActivityQuickMenuOptionSelected(int nOptionId) {
		switch (nOptionId) {
		case COMMAND_REFRESH:
			try {
				synchronized(this.mailClient) {
					Folder f = this.mailClient.getFolder();
					if ((f != null) && ((Folder.HOLDS_MESSAGES & f.getType()) != 0)) {
						// A message folder only needs to check for new messages
						this.loadNewMessages();					
					} else if ((f != null) && ((f.getType() & Folder.HOLDS_FOLDERS) != 0)) {
						// Reached only for folders that hold folders but not messages, because
						// message folders match the first test. These reload their child folders.
						this.refreshList();
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			break;
		case COMMAND_NEW_EMAIL:
			try {
				this.messageInDialog = null;
				this.positionInDialog = -1;
				this.createDialog(DIALOG_MESSAGE_EDIT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case COMMAND_MARK_AS:
			synchronized(this.emailList) {
				if (this.isCurrentListItemValidMessage()) {
					try {
						// Flips SEEN on the server copy; any failure is ignored and the row keeps
						// its look.
						MimeMessage m = (MimeMessage)emailList.get(this.selectedPosForQM).getMessageData().m;
						m.setFlag(Flags.Flag.SEEN, !(m.isSet(Flags.Flag.SEEN)));
						this.listAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			}
			break;
		case COMMAND_DELETE_EMAIL:			
			synchronized(this.emailList) {
				if (this.isCurrentListItemValidMessage()) {
					this.deleteMessage((MimeMessage)emailList.get(this.selectedPosForQM).getMessageData().m);
				}
			}
			break;
		case COMMAND_FOLDER_UP:
			this.goPrevFolder();
			break;
		case COMMAND_PREVIOUS_EMAIL:
			// Stores the button and dismisses the viewer; processDialogAction reads that button
			// through getButton and opens the neighbouring message.
			if (this.emailViewDialog != null) {
				this.emailViewDialog.setButton(MAEmailViewDialog.BUTTON_PREVIOUS);
				this.emailViewDialog.dismiss();
			}
			break;
		case COMMAND_NEXT_EMAIL:
			if (this.emailViewDialog != null) {
				this.emailViewDialog.setButton(MAEmailViewDialog.BUTTON_NEXT);
				this.emailViewDialog.dismiss();
			}
			break;		
		case COMMAND_ADD_CC_BCC:
			if (this.emailEditDialog != null) {
				this.emailEditDialog.toggleVisibility();
			}
			break;
		case COMMAND_EXIT:
			finish();
			break;
		case COMMON_QUICK_MENU_SETTINGS:
		      // Opens the account preferences as a dialog fragment over the list.
		      FragmentManager fm = getSupportFragmentManager();
		      this.dlgEmailPreferences = new MAEmailPreferencesDialog();
		      this.dlgEmailPreferences.show(fm, "fragment_view_emailprefs");
			break;
		}
		this.selectedPosForQM = -1;
	}

    /**
     * Stores the new account and password with a synchronous commit. It then posts recreate() on a
     * Handler bound to the calling thread's Looper, running 1000 ms later, so the activity
     * restarts with the new login.
     */
    public void setNewEmailConfig(String sAccount, String sPassword) {
		SharedPreferences sp = this.getSharedPreferences();
	    final SharedPreferences.Editor editor = sp.edit();
	    editor.putString("emailprefs_gmail_account_name", sAccount);
	    editor.putString("emailprefs_gmail_account_password", sPassword);
	    editor.commit();
	    // Recreate the activity after a short delay
	    Handler rcbHndl = new Handler();
	    rcbHndl.postDelayed(new Runnable() { public void run() { recreate(); } }, 1000);
    }
    
	/**
	 * A null key reloads every setting. A named key updates only that setting. parseInt throws
	 * NumberFormatException on a stored value that is not a whole number. The check frequency is
	 * multiplied by 60000, so "15" gives 900000 ms between polls.
	 */
	protected void ActivitySharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key == null) {
	        this.sUserGmailAccount = sharedPreferences.getString("emailprefs_gmail_account_name", getString(R.string.email_prefs_default_gmail_account_name));
	        this.sUserGmailPassword = sharedPreferences.getString("emailprefs_gmail_account_password", getString(R.string.email_prefs_default_gmail_account_password));
	        this.nMessageGroupSize = Integer.parseInt(sharedPreferences.getString("emailprefs_message_group_size", MESSAGE_GROUP_DEFAULT_SIZE));
	        this.nMessageListRefreshElapse = Integer.parseInt(sharedPreferences.getString("emailprefs_check_email_frequency", MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE)) * 60000;
		}
		else if (key.compareTo("emailprefs_gmail_account_name") == 0) {
	        // Changing the account or password empties the list and sets both flags. The
	        // connection is closed, reopened and refreshed in onResume, not here.
	        this.sUserGmailAccount = sharedPreferences.getString("emailprefs_gmail_account_name", getString(R.string.email_prefs_default_gmail_account_name));
	        synchronized(this.emailList) {
	        	this.emailList.clear();
	        }
	        this.bHasLoginChanged = true;
	        this.bMustRefreshList = true; // We will check it when coming back
		} else if (key.compareTo("emailprefs_gmail_account_password") == 0) {
	        this.sUserGmailPassword = sharedPreferences.getString("emailprefs_gmail_account_password", getString(R.string.email_prefs_default_gmail_account_password));
	        synchronized(this.emailList) {
	        	this.emailList.clear();
	        }
	        this.bHasLoginChanged = true;
	        this.bMustRefreshList = true; // We will check it when coming back
		} else if (key.compareTo("emailprefs_message_group_size") == 0) {
	        this.nMessageGroupSize = Integer.parseInt(sharedPreferences.getString("emailprefs_message_group_size", MESSAGE_GROUP_DEFAULT_SIZE));
		} else if (key.compareTo("emailprefs_check_email_frequency") == 0) {
	        this.nMessageListRefreshElapse = Integer.parseInt(sharedPreferences.getString("emailprefs_check_email_frequency", MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE)) * 60000;
		}
	}
	
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Requests 1, 2 and 3 return an address for To, CC and BCC
    if ((requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_RECIPIENT) && (resultCode == RESULT_OK)) {
        // Each branch reads the "email_address" extra and appends it to the matching field of the
        // open editor; if the editor is gone, the result is dropped.
        String result = data.getStringExtra("email_address");
        if (this.emailEditDialog != null) {
            this.emailEditDialog.appendTo(result);
        }
    } else if ((requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_CC) && (resultCode == RESULT_OK)) {
        String result = data.getStringExtra("email_address");
        if (this.emailEditDialog != null) {
            this.emailEditDialog.appendCC(result);
        }
    } else if ((requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_BCC) && (resultCode == RESULT_OK)) {
        String result = data.getStringExtra("email_address");
        if (this.emailEditDialog != null) {
            this.emailEditDialog.appendBCC(result);
        }
    }
  }
  
  /**
   * 1 is the list, 2 the message viewer, 3 the editor. createDialog sets 2 or 3, and lifecycle
   * callbacks and dialog endings set it back to 1.
   */
  private int nCurrentScreen = 1; 
  
  @Override
  protected void onRestart() {
	  this.nCurrentScreen = 1;
	  super.onRestart();
  }
  
  
  @Override
  public void onStart() {
	  this.nCurrentScreen = 1;
	  super.onStart();
  }
  
  /**
   * Runs the refresh requested by a preference change while holding the mailClient lock. After a
   * login change it closes the client, reconnects if the close left it disconnected, clears the
   * login flag and reloads the list.
   */
  @Override
  protected void onResume() {
	  synchronized(this.mailClient) {
		  if (this.bMustRefreshList == true) {
			  if (this.bHasLoginChanged) {
				  try {
					  this.mailClient.close();
				  } catch (MessagingException e) {
					e.printStackTrace();
				  }
				  if (bIsDisconnected) {
					  connect(this.sUserGmailAccount, this.sUserGmailPassword);
				  }
				  this.bHasLoginChanged = false;
			  }
			  this.bMustRefreshList = false;
			  this.refreshList();
		  }
		  nCurrentScreen = 1;
		  super.onResume();
	  }
  }

	/**
	 * Returns the field set in ActivityBuildUI, so it is null before that point.
	 */
	public SpeechClient getSpeechClient() {
		return this.speechClient;
	}

	/**
	 * Shows a progress dialog, starts IMAPConnector and posts the matching HIDE at once. The
	 * dialog therefore does not wait for the login. The outcome arrives later through the
	 * connection callbacks or the error row that IMAPConnector adds.
	 */
	private void connect(String sUserAccount, String sPassword) {
        runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.SHOW, this.getString(R.string.email_connecting_to_server)));
        this.speechClient.speak(10000, this.getString(R.string.email_connecting_to_server));        
        imapConnector = new Thread(new IMAPConnector(sUserAccount, sPassword));
        imapConnector.start();
        runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.HIDE, ""));
	}

	/**
	 * Stops running loaders, empties the list, then starts a new IMAPListRefresher for the current
	 * folder. Message loading resumes from nNextMessageInFolder, so callers that want the newest
	 * messages must reset it to -1 first.
	 */
	private void refreshList() {
		this.cancelRefreshList();
		synchronized (this.emailList) {
			this.emailList.clear();
		}
        // Also called on JavaMail's event thread (opened), so the list is told on the UI thread
        runOnUiThread(new ListUpdater());
        // Cleared only after cancelRefreshList has joined the old loaders; otherwise the new
        // refresher's loops would stop at once.
        bCancelRefreshList = false;
        Folder f = null;
        try {
			synchronized (this.mailClient) {
				f = this.mailClient.getFolder();
			}        
	        if ((f != null) && ((f.getType() & Folder.HOLDS_MESSAGES) == 0)) {
	        	// This is not a mail folder, then it is a mail account root
	    		synchronized (this.emailList) {
	    			this.emailList.clear();
	    		}	        	
	        }
		} catch (MessagingException e) {
			e.printStackTrace();
		}
    	this.backgroundListRefresherThread = new Thread(new IMAPListRefresher());
    	this.backgroundListRefresherThread.start();
	}
	
	/**
	 * Sets the shared cancel flag so the loader loops break at their next item, then waits for
	 * each tracked thread and clears its field. Join failures are printed and the field is cleared
	 * anyway.
	 */
	private void cancelRefreshList() {
        bCancelRefreshList = true;
        if (this.backgroundRefreshFolderListThread != null) {
        	try {
        		this.backgroundRefreshFolderListThread.join();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    		this.backgroundRefreshFolderListThread = null;
        }
        if (this.backgroundRefreshMessageListThread != null) {
        	try {
        		this.backgroundRefreshMessageListThread.join();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    		this.backgroundRefreshMessageListThread = null;
        }
        if (this.backgroundLoadNewMessagesThread != null) {
        	try {
        		this.backgroundLoadNewMessagesThread.join();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    		this.backgroundLoadNewMessagesThread = null;
        }
	}

	/**
	 * Moves to the parent of the current folder and reloads the list. Returns true on success; it
	 * returns false at the root, with no folder, or on a MessagingException. Either way the
	 * progress dialog it shows is hidden again.
	 */
	private boolean goPrevFolder() {
		this.speechClient.stop(10000);
		this.speechClient.speak(10000, this.context.getString(R.string.email_exiting_folder));
        runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.SHOW, this.context.getString(R.string.email_exiting_folder) + ", " + this.context.getString(R.string.email_please_wait)));
		Folder fold;
		try {
			synchronized(this.mailClient) {
				fold = this.mailClient.getFolder();
				if ((fold != null) && (fold.getParent() != null)) {
					synchronized(this.emailList) {
						this.emailList.clear();
					}
					this.listAdapter.notifyDataSetChanged();
					// The listeners move from the folder being left to its parent, so new-mail
					// events of the old folder no longer add rows.
					fold.removeMessageChangedListener(this);
					fold.removeMessageCountListener(this);
					this.mailClient.setFolder(fold.getParent());
					// Messages are loaded from the end of the folder
					this.nNextMessageInFolder = -1;
					Folder f = this.mailClient.getFolder();
					// The root, which has no parent, is never opened; only message folders below
					// it are.
					if ((f.getParent() != null) && ((Folder.HOLDS_MESSAGES & f.getType()) != 0)) {
						// We have a folder but we did not open it, so open....
						f.open(Folder.READ_WRITE);
					}
					f.addMessageChangedListener(this);
					f.addMessageCountListener(this);
					this.refreshList();
					runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.HIDE, this.context.getString(R.string.email_loading_messages) + ", " + this.context.getString(R.string.email_please_wait)));
					return true;
				}
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.HIDE, this.context.getString(R.string.email_loading_messages) + ", " + this.context.getString(R.string.email_please_wait)));
		return false;
	}
	
	/**
	 * True only for a row backed by a real message; folder rows, error rows and the "get more" row
	 * fail this test.
	 */
	private boolean isValidMessage(MAEmailListItem item) {
		return ((item != null) && (item.getMessageData() != null) && (item.getMessageData().m != null));
	}
	
	/**
	 * Checks the row the quick menu was opened on, within the list's current bounds.
	 */
	private boolean isCurrentListItemValidMessage() {
		synchronized(this.emailList) {
			if ((selectedPosForQM >= 0) && (selectedPosForQM < this.emailList.size())) {
				return isValidMessage(emailList.get(selectedPosForQM)); 
			}
		}
		return false;
	}
	
	/**
	 * Only on the list screen: asking a message folder for its new-message count is what lets
	 * JavaMail report arrivals. It is called by the poller thread and by the Refresh option, and
	 * it holds the mailClient lock for the call.
	 */
	private void loadNewMessages() {
		synchronized(this.mailClient) {
			Folder f;
			try {
				if (nCurrentScreen == 1) {
					f = this.mailClient.getFolder();
					if ((f != null) && ((Folder.HOLDS_MESSAGES & f.getType()) != 0)) {
						// Polling the server lets new messages arrive through messagesAdded
						f.getNewMessageCount();
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates and shows the viewer or the editor as a fragment and records the screen in
	 * nCurrentScreen. The viewer needs a valid messageInDialog or nothing happens. The editor
	 * opens empty, prepared from messageInDialog according to nMessageAction, or filled from the
	 * intent extras.
	 */
	protected void createDialog(int id){
        FragmentManager fm = getSupportFragmentManager();
        switch (id) {
        case DIALOG_MESSAGE_VIEW:
        	if (this.isValidMessage(this.messageInDialog)) {
        		MAEmailListItem.MessageData md = this.messageInDialog.getMessageData();
        		this.emailViewDialog = new MAEmailViewDialog();
        		this.emailViewDialog.setParams(md.m, this);
                nCurrentScreen = 2;
        		this.emailViewDialog.show(fm, "fragment_email_view");
        	}
        	break;
        case DIALOG_MESSAGE_EDIT:
    		this.emailEditDialog = new MAEmailEditDialog();
    		// The editor replaces any viewer, so its Send and Save reach the edit branch of processDialogAction
    		this.emailViewDialog = null;
    		// The editor receives the accessibility helper and this activity before any message is
    		// set on it.
    		this.emailEditDialog.setParams(this.accessibleActivityUtil, this);
    		if (this.emailEditDialog != null) {
	    		if (this.isValidMessage(this.messageInDialog)) {
	    			// NONE edits the stored message itself (drafts). REPLY and REPLY_ALL pass
	    			// JavaMail's reply(false) and reply(true), which build a new message addressed
	    			// to the sender, or to all recipients. FORWARD marks the editor as forwarding
	    			// and passes the original.
	    			switch(this.nMessageAction) {
	    			case MESSAGE_ACTION_NONE:
			    		this.emailEditDialog.setMsgToEdit(this.messageInDialog.getMessageData().m);
	    				break;
	    			case MESSAGE_ACTION_REPLY:
	    				try {
							this.emailEditDialog.setMsgToEdit(this.messageInDialog.getMessageData().m.reply(false));
						} catch (MessagingException e) {
							e.printStackTrace();
						}
	    				break;	    			
	    			case MESSAGE_ACTION_REPLY_ALL:
	    				try {
							this.emailEditDialog.setMsgToEdit(this.messageInDialog.getMessageData().m.reply(true));
						} catch (MessagingException e) {
							e.printStackTrace();
						}
	    				break;
	    			case MESSAGE_ACTION_FORWARD:
	    				this.emailEditDialog.setIsForward(true);
			    		this.emailEditDialog.setMsgToEdit(this.messageInDialog.getMessageData().m);
	    				break;
	    			}
	    		}
	    		// Extras are applied only to a new message, never when a stored message is opened.
	    		if ((this.messageInDialog == null) && (this.loadingExtras == true)) {
	    			this.emailEditDialog.setMsgWithExtras(mExtraTo);
	    			loadingExtras = false;
	    			mExtraTo = "";
	    		}
    		}
    		this.nCurrentScreen = 3;
    		this.emailEditDialog.show(fm, "fragment_email_edit");
        	break;
        // Any other id clears both dialog references, so processDialogAction then finds no dialog
        // to handle.
        default:
    		this.emailViewDialog = null;
    		this.emailEditDialog = null;            
            break;
        }
	}
	
	/**
	 * Handles a tap on a row. A folder row opens that folder and reloads the list. A message row
	 * opens the viewer, or the editor for drafts. A lone row of another kind opens the quick menu.
	 * Among several rows, any other row drops a trailing "get more" item and reloads. Positions
	 * outside the list are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MAEmailListItem item = null;
		synchronized(this.emailList) {
			if ((position < 0) || (position >= this.emailList.size())) return;
			item = this.emailList.get(position);
		}
		if ((item != null) && (item.getFolderData() != null)) {
			Folder f = null;
            runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.SHOW, this.context.getString(R.string.email_opening)));
			// This SHOW and the HIDE after it form a pair, so the counted progress dialog is back
			// to its earlier level before the folder is switched.
			if (item.getFolderData() != null) {
				f = item.getFolderData().f;
			}
            runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.HIDE, ""));
            if (f != null) {
            try {
				synchronized(this.mailClient) {
		            runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.SHOW, this.context.getString(R.string.email_opening)));
		            try {
						this.mailClient.setFolder(f);
						// Only folders that hold messages are opened; folders that only hold
						// folders are listed without opening.
						if ((Folder.HOLDS_MESSAGES & f.getType()) != 0) {
							// We have a folder but we did not open it, so open....
							f.open(Folder.READ_WRITE);
						}
						// The listeners let messagesAdded report new mail for the folder just
						// opened.
						f.addMessageCountListener(this);
						f.addMessageChangedListener(this);
						// Messages are loaded from the end of the folder
						this.nNextMessageInFolder = -1;	
						synchronized(this.emailList) {
							this.emailList.clear();
						}
			            runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.HIDE, ""));
						this.refreshList();
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }				}
            } catch (Exception e) {
	            runOnUiThread(new MAProgressDialog(this.context, MAProgressDialog.HIDE, ""));
            	e.printStackTrace();
            }
            }
            return;
		}
		if ((item != null) && (this.isValidMessage(item))) {
			try {
		        this.positionInDialog = position;
		        this.messageInDialog = item;
		        // Drafts open in the editor with action NONE, so they are edited in place; every
		        // other message opens in the viewer.
		        if (!item.getMessageData().m.isSet(Flags.Flag.DRAFT)) {
		        	this.createDialog(DIALOG_MESSAGE_VIEW);
		        } else {
		        	this.nMessageAction = MESSAGE_ACTION_NONE;
		        	this.createDialog(DIALOG_MESSAGE_EDIT);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		} else if (emailList.size() == 1) {			
			getAccessibilityInputManager().showQuickMenu();
		} else if (emailList.size() > 1) {
			// remove "Get more messages items" because the list has refreshed
			synchronized(this.emailList) {
				
				// The "get more" row is empty: it has no folder and no message data. refreshList
				// clears the list and loads the next older group from nNextMessageInFolder, which
				// is not reset here.
				if (this.emailList.size() > 0) {
					MAEmailListItem li = this.emailList.get(this.emailList.size() - 1);
					if ((li.getFolderData() == null) && (li.getMessageData() == null)) {
						this.emailList.remove(this.emailList.size() - 1);					
					}
				}
				listAdapter.notifyDataSetChanged();
				this.refreshList();
			}
		}
	}

	/**
	 * Handles the button that ended a dialog. The viewer is checked first; the edit branch of
	 * createDialog clears emailViewDialog, so once the editor has been opened its button is
	 * handled by the second branch.
	 */
	public void processDialogAction() {
      nCurrentScreen = 1;
		// View dialog
		if (this.emailViewDialog != null) {
			this.removeDialog(DIALOG_MESSAGE_VIEW);
			switch(this.emailViewDialog.getButton()) {
			case MAEmailViewDialog.BUTTON_PREVIOUS: // previous
				// Stops at the first row. Moving back from position 0 leaves the viewer closed.
				if (this.positionInDialog > 0) {
					this.positionInDialog--;
					this.messageInDialog = this.emailList.get(this.positionInDialog);
					this.createDialog(DIALOG_MESSAGE_VIEW);
				}
				break;
			case MAEmailViewDialog.BUTTON_NEXT: // next
				synchronized(this.emailList) {			
					// The upper bound keeps position + 1 inside the list. Example: with 5 rows,
					// position 3 moves to 4, and position 4 stays closed.
					if ((this.positionInDialog >= 0) && (this.positionInDialog < this.emailList.size() - 1)) {
						this.positionInDialog++;
						this.messageInDialog = this.emailList.get(this.positionInDialog);
						this.createDialog(DIALOG_MESSAGE_VIEW);
					}
				}
				break;
			case MAEmailViewDialog.BUTTON_REPLY: // reply
				// messageInDialog still holds the viewed row, so the editor builds its reply from
				// that message.
				this.nMessageAction = MESSAGE_ACTION_REPLY;
            	this.createDialog(DIALOG_MESSAGE_EDIT);
				break;
			case MAEmailViewDialog.BUTTON_REPLY_ALL: // reply all
				this.nMessageAction = MESSAGE_ACTION_REPLY_ALL;
            	this.createDialog(DIALOG_MESSAGE_EDIT);
				break;
			case MAEmailViewDialog.BUTTON_FORWARD: // forward
				this.nMessageAction = MESSAGE_ACTION_FORWARD;
            	this.createDialog(DIALOG_MESSAGE_EDIT);
				break;
			case MAEmailViewDialog.BUTTON_DELETE: // delete
				// Deletes the message the viewer was showing, which may differ from the row the
				// quick menu last selected.
				this.deleteMessage((MimeMessage) this.emailViewDialog.currentMessage);
				listAdapter.notifyDataSetChanged();
				break;
			}
		} else if (this.emailEditDialog != null) {
			// Send and save as draft
			this.removeDialog(DIALOG_MESSAGE_EDIT);
			switch(this.emailEditDialog.getButton()) {
			case MAEmailEditDialog.BUTTON_SEND: // send; the dialog is kept for finishAfterSending or reopenAfterErrorSending
				// Sending runs on its own thread. The editor reference is kept so
				// finishAfterSending or reopenAfterErrorSending can use it.
				Thread t = new Thread(new IMAPSendMail(this.emailEditDialog.getSubject(), this.emailEditDialog.getBody(), sUserGmailAccount, this.emailEditDialog.getTo(), this.emailEditDialog.getCC(), this.emailEditDialog.getBCC()));
				t.start();
				return;
			case MAEmailEditDialog.BUTTON_SAVE_AS_DRAFT: // save as draft
				// The draft is saved on a separate thread. When the edited message was itself a
				// draft, the old copy is deleted at once so the saved one replaces it.
				Thread t2 = new Thread(new IMAPSaveDraft(this.emailEditDialog.getSubject(), this.emailEditDialog.getBody(), sUserGmailAccount, this.emailEditDialog.getTo(), this.emailEditDialog.getCC(), this.emailEditDialog.getBCC()));
				t2.start();
				Message msg = this.emailEditDialog.getMsgToEdit();
				emailEditDialog.setMsgToEdit(null);
				if (msg != null) {
				try {
					if (msg.isSet(Flags.Flag.DRAFT)) {
						this.deleteMessage((MimeMessage) msg);
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				}
				break;
			}
			// Reached after a save or any other button; sending returned earlier and keeps the
			// editor.
			emailEditDialog = null;
		}
		
	}
	
	/**
	 * Any dialog closed without an action returns to the list screen; both dialog ids are removed
	 * because either may be open.
	 */
	public void processDialogCancel() {
      nCurrentScreen = 1;
      this.removeDialog(DIALOG_MESSAGE_VIEW);
      this.removeDialog(DIALOG_MESSAGE_EDIT);
      listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on the UI thread after a successful send. When the sent message came from a draft, that
	 * draft is deleted. Does nothing if no editor is kept.
	 */
	public void finishAfterSending() {
		if (this.emailEditDialog == null) return;
		
		Message msg = this.emailEditDialog.getMsgToEdit();
		emailEditDialog.setMsgToEdit(null);
		
		if (msg != null) {
		try {
			if (msg.isSet(Flags.Flag.DRAFT)) {
				this.deleteMessage((MimeMessage) msg);
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Shows the kept editor instance again after a failed send, so its subject, body and addresses
	 * are offered once more.
	 */
	public void reopenAfterErrorSending() {
		if (this.emailEditDialog == null) return;
        FragmentManager fm = getSupportFragmentManager();
  		this.emailEditDialog.show(fm, "fragment_email_edit");
	}
	
	// Begin ConnectionListener events
    public void closed(ConnectionEvent arg0) {
    		// Closing and disconnecting only set the flag; the list stays as it is until a later
    		// refresh or reconnect.
    		bIsDisconnected = true;
    }    
    public void disconnected(ConnectionEvent arg0) {
	  bIsDisconnected = true;
    }
    /**
     * Runs on JavaMail's event thread once the store connects. It selects the default folder,
     * attaches the message listeners, reloads the list, then applies the launching intent. Because
     * && binds tighter than ||, extras are read for ACTION_SEND, for any data URI or for any
     * extras bundle.
     */
    public void opened(ConnectionEvent arg0) {
    	bIsDisconnected = false;
		synchronized(this.mailClient) {
	  		this.mailClient.setDefaultFolder();
	  		try {
				Folder f = this.mailClient.getFolder();
				if (f != null) {
					f.addMessageCountListener(this);
					f.addMessageChangedListener(this);
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		this.refreshList();
		Intent intent = this.getIntent();
        String action = intent.getAction();
        if ((action != null) && (action.compareTo(Intent.ACTION_SEND) == 0) || (intent != null) && (intent.getData() != null) || (intent != null) && (intent.getExtras() != null)) {
        	this.initFromExtras(intent);
        }
    }
  // end ConnectionListener events
 // begin MessageChangedListener events
  public void messageChanged(MessageChangedEvent arg0) {
  }
  // end MessageChangedListener events
  // MessageCountListener Events
  public void messagesAdded(MessageCountEvent messageCountEvent) {
	  // Each batch of new messages is loaded on a new thread. The field keeps only the latest one,
	  // which is the one cancelRefreshList will join.
	  Message[] messages = messageCountEvent.getMessages();
      backgroundLoadNewMessagesThread = new Thread(new IMAPGetNewMessages(messages));
      backgroundLoadNewMessagesThread.start();
  }
  public void messagesRemoved(MessageCountEvent messageCountEvent) {
  }
  // end MessageCountListener events
  
  // begin FolderListener events
  public void folderCreated(FolderEvent arg0) {
  }
  public void folderDeleted(FolderEvent arg0) {
  }
  public void folderRenamed(FolderEvent arg0) {
  }
  // end FolderListener events
  
	private class EmailListAdapter extends ArrayAdapter<MAEmailListItem> {

		/**
		 * The same list as emailList, so getView reads exactly the rows the activity keeps.
		 */
		private ArrayList<MAEmailListItem> items;
		
        public EmailListAdapter(Context context, int textViewResourceId, ArrayList<MAEmailListItem> items) {
        	super(context, textViewResourceId, items);
                this.items = items;
        }
        
		/**
		 * Builds one row, reusing convertView when given. All three texts are cleared first so a
		 * recycled view shows nothing from its previous row. It renders four kinds of rows:
		 * folder, message, alternative text, and the "get more" row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            MAEmailListItem m = null;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.email_listitem, null);
            }
            TextView tv1 = (TextView) v.findViewById(R.id.email_text1);
            TextView tv2 = (TextView) v.findViewById(R.id.email_text2);
            TextView tv3 = (TextView) v.findViewById(R.id.email_text3);
            tv1.setText(""); // from
            tv2.setText(""); // subject
            tv3.setText(""); // date
            ImageView iv = (ImageView) v.findViewById(R.id.email_status_icon); // status icon
            if ((position >= 0) && (position < this.items.size())) {
            	m = this.items.get(position);
            }
			if ((m != null) && (m.getFolderData() != null)) {
     			try {
     				MAEmailListItem.FolderData md = m.getFolderData();
	 				int unreadMessages = md.nUnreadMessages;
	 				int totalMessages = md.nTotalMessages;
        		    iv.setImageResource(R.drawable.email_folder_icon);
	 				// Any unread message makes the whole folder row bold.
	 				if (unreadMessages == 0) {
	 					tv1.setTypeface(Typeface.DEFAULT);
	 					tv2.setTypeface(Typeface.DEFAULT);
	 					tv3.setTypeface(Typeface.DEFAULT);
	 				} else {
	 					tv1.setTypeface(Typeface.DEFAULT_BOLD);
	 					tv2.setTypeface(Typeface.DEFAULT_BOLD);
	 					tv3.setTypeface(Typeface.DEFAULT_BOLD);
	 				}
	 				tv1.setText(md.name);
	 				// The counts appear in parentheses, unread first and then the total, each
	 				// followed by its label text.
	 				tv2.setText("(" + unreadMessages + " " + MAEmailActivity.this.context.getString(R.string.email_unread) + " / " + totalMessages + MAEmailActivity.this.context.getString(R.string.email_messages) + ")");
	 			} catch (Exception e) {
	 					e.printStackTrace();
	 			}
			} else if ((m != null) && (m.getMessageData() != null)) {
      		// tv1: from, tv2: subject, tv3: date; bold and unread icon for unseen messages
     			try {
     				MAEmailListItem.MessageData md = m.getMessageData();
	 				if (md.m.isSet(Flags.Flag.SEEN)) {
	 					iv.setImageResource(R.drawable.email_read_message_icon);
	 					tv1.setTypeface(Typeface.DEFAULT);
	 					tv2.setTypeface(Typeface.DEFAULT);
	 					tv3.setTypeface(Typeface.DEFAULT);
	 				} else {
	 					iv.setImageResource(R.drawable.email_icon);
	 					tv1.setTypeface(Typeface.DEFAULT_BOLD);
	 					tv2.setTypeface(Typeface.DEFAULT_BOLD);
	 					tv3.setTypeface(Typeface.DEFAULT_BOLD);
	 				}
	 				// Errors in any of these calls are caught below; texts set before the failing
	 				// call stay, for example a null received date leaves the date empty.
	 				tv1.setText(MAEmailUtils.getAddressListString((InternetAddress[])md.m.getFrom()));
	 				tv2.setText(md.m.getSubject());
	 				tv3.setText(md.m.getReceivedDate().toString());
	 			} catch (Exception e) {
	 					e.printStackTrace();
	 			}
			} else if ((m != null) && (m.hasAlternativeText())) {
				if (m.getAlternativeText1() != null) {
					tv1.setText(m.getAlternativeText1());
				}
				if (m.getAlternativeText2() != null) {
					tv2.setText(m.getAlternativeText2());
				}				
				if (m.getAlternativeIconResId() != -1) {
					iv.setImageResource(m.getAlternativeIconResId());
				}
			} else {
 				// A row with no folder, no message and no alternative text is the empty item added
 				// by loadMessages, shown as "get more messages".
 				iv.setImageResource(R.drawable.email_button_plus);
     			tv1.setText(R.string.email_get_more_messages);
        	}
	        return v;
	    }
	}
	
	/**
	 * Send the message in the background
	 */
	final class IMAPSendMail implements Runnable {
		/**
		 * Copies of the editor fields taken when Send was pressed, so later edits do not change
		 * what is sent.
		 */
		String sSubject = null;
		String sBody = null;
		String sTo = null;
		String sCC = null;
		String sBCC = null;
		String sAccount = null;
		IMAPSendMail(String sSubject, String sBody, String sAccount, String sTo, String sCC, String sBCC) {
			this.sSubject = sSubject;
			this.sBody = sBody;
			this.sTo = sTo;
			this.sCC = sCC;
			this.sBCC = sBCC;
			this.sAccount = sAccount;
		}
	    /**
	     * Sends with the activity's current credentials. The outcome goes back to the UI thread:
	     * success calls finishAfterSending, failure speaks an error and reopens the editor. Any
	     * exception counts as failure.
	     */
	    public void run() {
	    	GMailSender sender = new GMailSender(MAEmailActivity.this.sUserGmailAccount, MAEmailActivity.this.sUserGmailPassword);
	    	try {
	    		sender.sendMail(this.sSubject, this.sBody, this.sAccount, this.sTo, this.sCC, this.sBCC);
	            MAEmailActivity.this.runOnUiThread(new Runnable() {
	            	public void run() {
	            		MAEmailActivity.this.finishAfterSending();
	            	}
	            });
	    	} catch (Exception e) {
	    		Log.e("TEST", "in IMAPSENDMAIL fail " + e);
	            MAEmailActivity.this.runOnUiThread(new Runnable() {
	            	public void run() {
	            		speechClient.speak(10000, MAEmailActivity.this.context.getString(R.string.email_error_after_sending));
	                	MAEmailActivity.this.reopenAfterErrorSending();
	            	}
	            });
	    	}
	    }
	}
	/**
	 * Saves a draft through mailClient while holding its lock, so it waits for any folder work in
	 * progress. Only a failure is reported, by speech on the UI thread.
	 */
	final class IMAPSaveDraft implements Runnable {
		String sSubject = null;
		String sBody = null;
		String sTo = null;
		String sCC = null;
		String sBCC = null;
		String sAccount = null;
		IMAPSaveDraft(String sSubject, String sBody, String sAccount, String sTo, String sCC, String sBCC) {
			this.sSubject = sSubject;
			this.sBody = sBody;
			this.sTo = sTo;
			this.sCC = sCC;
			this.sBCC = sBCC;
			this.sAccount = sAccount;
		}
	    public void run() {
	    	try {
	    		synchronized (MAEmailActivity.this.mailClient) {
	    			MAEmailActivity.this.mailClient.saveDraft(this.sSubject, this.sBody, this.sAccount, this.sTo, this.sCC, this.sBCC);
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	            MAEmailActivity.this.runOnUiThread(new Runnable() {
	            	public void run() {
	            		speechClient.speak(10000, MAEmailActivity.this.context.getString(R.string.email_error_saving_draft));
	            	}
	            });
	    	}
	    }
	}
	/**
	 * Polls for new mail for as long as the activity lives. The interval is read again on each
	 * pass, so a changed preference applies from the next sleep.
	 */
	final class IMAPNewMessageUpdater implements Runnable {
	    public void run() {
	    	while (true) {
	    		try {
					// Sleeps for nMessageListRefreshElapse milliseconds between polls. An
					// interrupt ends this thread.
					Thread.sleep(nMessageListRefreshElapse);
					MAEmailActivity.this.loadNewMessages();
				} catch (InterruptedException e) {
					return;
				}
	    	}
	    }
	}
	
	/**
	 * Runs on the UI thread. The account root shows the app name and icon, any folder below it
	 * shows its own name and the folder icon. A null folder leaves the title unchanged.
	 */
	final class ListTitleController implements Runnable {
		private Folder folder = null;
		ListTitleController(Folder f) {
			folder = f;
		}
	    public void run() {
	    	try {
	    		TextView tvTitle = (TextView) MAEmailActivity.this.findViewById(R.id.email_title_text);
	    		ImageView ivTitleIcon = (ImageView) MAEmailActivity.this.findViewById(R.id.email_title_icon);
	    		if (folder != null) {
	    			// Change title for list
	    			if (folder.getParent() == null) {
	    				tvTitle.setText(MAEmailActivity.this.getString(R.string.email_app_name));
	    				ivTitleIcon.setImageResource(R.drawable.email_icon);
	    			} else {
	    				tvTitle.setText(folder.getName());
	    				ivTitleIcon.setImageResource(R.drawable.email_folder_icon);
	    			}
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Loads the current folder into the list on a background thread. A folder that holds both
	 * folders and messages gets both its child folders and a message group.
	 */
	final class IMAPListRefresher implements Runnable {
		
		/**
		 * Lists the child folders of f as rows, one ItemAdder per folder, and stops early when the
		 * cancel flag is set. Folders that cannot hold folders only hide the progress dialog.
		 */
		private void loadFolders(Folder f) {
			MAEmailActivity.this.speechClient.stop(10000);
			MAEmailActivity.this.speechClient.speak(10000, MAEmailActivity.this.context.getString(R.string.email_loading_folders));
	        runOnUiThread(new MAProgressDialog(MAEmailActivity.this.context, MAProgressDialog.SHOW, MAEmailActivity.this.context.getString(R.string.email_loading_folders) + ", " + MAEmailActivity.this.context.getString(R.string.email_please_wait)));
			try {			
				if ( (f == null) || ((f.getType() & Folder.HOLDS_FOLDERS) == 0)) {
					runOnUiThread(new MAProgressDialog(MAEmailActivity.this.context, MAProgressDialog.HIDE, ""));
					return;
				}
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}
			synchronized (MAEmailActivity.this.mailClient) {
				// After a login change the client is closed, and a disconnected client is logged
				// in again with the stored credentials before listing.
				if (MAEmailActivity.this.bHasLoginChanged) {
					try {
						MAEmailActivity.this.mailClient.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				} 
				if (bIsDisconnected) {
					MAEmailActivity.this.mailClient.init(MAEmailActivity.this.sUserGmailAccount, MAEmailActivity.this.sUserGmailPassword);
				} 
				MAEmailActivity.this.bHasLoginChanged = false;
				Folder[] folders;
				try {
					folders = f.list();
					// Counts are read only for folders that hold messages; the others keep 0 for
					// both numbers.
					if (folders.length > 0) {
						for ( Folder fo : folders) {
							if (MAEmailActivity.this.bCancelRefreshList) break;
							MAEmailListItem item = new MAEmailListItem(MAEmailActivity.this.context);
							// Values read before a failure are kept, the rest stay empty
							String sFolderName = null;
							int nJustRead = 0;
							int nJustUnread = 0;
			     			try {
			     				sFolderName = fo.getName();
			     				if ((fo.getType() & Folder.HOLDS_MESSAGES) != 0) {
			     					 nJustRead = fo.getMessageCount();
			     					 nJustUnread = fo.getUnreadMessageCount();
			     				}
			     			} catch (Exception e) {
			     				e.printStackTrace();
			     			}
							MAEmailListItem.FolderData md = item.new FolderData(fo, sFolderName, nJustRead, nJustUnread);
		     				item.setFolderData(md);
			 				// Each row goes through ItemAdder, which also keeps INBOX and [Gmail]
			 				// at the top after every insertion.
			 				runOnUiThread(new ItemAdder(item));
						}
					} else {
						// Current folder is empty
						runOnUiThread(new ListUpdater());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            runOnUiThread(new MAProgressDialog(MAEmailActivity.this.context, MAProgressDialog.HIDE, ""));
	    	// Cleared so cancelRefreshList does not join a thread that has already finished.
	    	MAEmailActivity.this.backgroundRefreshFolderListThread = null;
		}
		
		/**
		 * Opens f if needed and loads at most nMessageGroupSize messages, ending at
		 * nNextMessageInFolder. The envelopes are fetched in one request and rows are posted from
		 * newest to oldest. A trailing "get more" row is added while older messages remain.
		 */
		private void loadMessages(Folder f) {
			MAEmailActivity.this.speechClient.stop(10000);
			MAEmailActivity.this.speechClient.speak(10000, MAEmailActivity.this.context.getString(R.string.email_loading_messages));
	        runOnUiThread(new MAProgressDialog(MAEmailActivity.this.context, MAProgressDialog.SHOW, MAEmailActivity.this.context.getString(R.string.email_loading_messages) + ", " + MAEmailActivity.this.context.getString(R.string.email_please_wait)));
			try {			
				if ( (f == null) || ((f.getType() & Folder.HOLDS_MESSAGES) == 0)) {
					runOnUiThread(new MAProgressDialog(MAEmailActivity.this.context, MAProgressDialog.HIDE, ""));
					return;
				}
			} catch (MessagingException e1) {
				e1.printStackTrace();
			}
			synchronized (MAEmailActivity.this.mailClient) {
				if (MAEmailActivity.this.bHasLoginChanged) {
					try {
						MAEmailActivity.this.mailClient.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				} 
				if (bIsDisconnected) {
					MAEmailActivity.this.mailClient.init(MAEmailActivity.this.sUserGmailAccount, MAEmailActivity.this.sUserGmailPassword);
				} 
				MAEmailActivity.this.bHasLoginChanged = false;
				try {
					if (!f.isOpen()) {
						f.open(Folder.READ_WRITE);
					}
					int folderMessagesCount = f.getMessageCount();
					if (folderMessagesCount > 0) {
						// Example with 60 messages and a group of 25: the first load covers 36..60
						// and leaves the value at 35. The next covers 11..35, leaving 10. The last
						// covers 1..10, leaving 0, so no "get more" row follows.
						MAEmailActivity.this.nNextMessageInFolder = (MAEmailActivity.this.nNextMessageInFolder != -1 ? MAEmailActivity.this.nNextMessageInFolder : folderMessagesCount);
						// JavaMail message numbers start at 1 and both ends of the range are
						// included. The lower bound is clamped to 1, so 10 - 25 + 1 = -14 becomes
						// 1.
						Message[] folderMessages = f.getMessages(MAEmailActivity.this.nNextMessageInFolder - nMessageGroupSize + 1 > 0 ? MAEmailActivity.this.nNextMessageInFolder - nMessageGroupSize + 1 : 1, MAEmailActivity.this.nNextMessageInFolder);			
						javax.mail.FetchProfile fetchProfile = new javax.mail.FetchProfile();   
						fetchProfile.add(javax.mail.FetchProfile.Item.ENVELOPE);
						fetchProfile.add(javax.mail.FetchProfile.Item.FLAGS);
						fetchProfile.add("From");
						// Fetch envelopes and flags of the whole group in one request
						f.fetch(folderMessages, fetchProfile);  
						// Newest messages first
						for(int i = folderMessages.length - 1; i >= 0; i--) {
							if (MAEmailActivity.this.bCancelRefreshList) break;
							if (folderMessages[i] != null) {
								MAEmailListItem item = new MAEmailListItem(MAEmailActivity.this.context);
			     				MAEmailListItem.MessageData md = item.new MessageData(folderMessages[i]);
			     				item.setMessageData(md);
			     				runOnUiThread(new ItemAdder(item));
			     				// Decremented only for non-null messages, so the value always
			     				// names the newest message not yet shown.
			     				MAEmailActivity.this.nNextMessageInFolder--;
							}
						}
						// Add a get more messages item
						if (MAEmailActivity.this.nNextMessageInFolder > 0) {
							MAEmailListItem item = new MAEmailListItem(MAEmailActivity.this.context);
							runOnUiThread(new ItemAdder(item));
						}
					} else {
						// Current folder is empty
						runOnUiThread(new ListUpdater());
					}
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
            runOnUiThread(new MAProgressDialog(MAEmailActivity.this.context, MAProgressDialog.HIDE, ""));
	    	MAEmailActivity.this.backgroundRefreshMessageListThread = null;
		}
		
		/**
		 * Holds the mailClient lock for the whole load, so the folder cannot be switched halfway.
		 * The title is updated only when a folder is selected.
		 */
		public void run() {
			try {
				synchronized (MAEmailActivity.this.mailClient) {
					Folder f = MAEmailActivity.this.mailClient.getFolder();
					if (f != null) {
						if ((f.getType() & Folder.HOLDS_FOLDERS) != 0) {
							loadFolders(f);
						}
						if ((f.getType() & Folder.HOLDS_MESSAGES) != 0) {
							loadMessages(f);
						}
				    	   runOnUiThread(new ListTitleController(f));
					}
				}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}		
	}
	
	/**
	 * Adds messages reported by messagesAdded as rows at the top of the list.
	 */
	final class IMAPGetNewMessages implements Runnable {

		Message[] messages = null;
		
		IMAPGetNewMessages(Message[] m) {
			messages = m;
		}
		
		public void run() {
			// Each row is inserted at position 0, so the last message of the array ends up first.
			// The loop stops when a refresh is being cancelled.
			for (int i = 0; i < messages.length; i++) {
				if (MAEmailActivity.this.bCancelRefreshList) break;
				if (messages[i] != null) {
					MAEmailListItem item = new MAEmailListItem(MAEmailActivity.this.context);
     				MAEmailListItem.MessageData md = item.new MessageData(messages[i]);
     				item.setMessageData(md);
     				item.setPosition(0);
     				runOnUiThread(new ItemAdder(item));
				}
			}
		}
	}
	
	/**
	 * Counted progress dialog shared by all instances through static fields, so it must only run
	 * on the UI thread. Every SHOW replaces the visible dialog with its own message. A HIDE closes
	 * it only when the count falls to zero. Example: SHOW, SHOW, HIDE leaves the count at 1 and
	 * the second dialog visible; one more HIDE closes it.
	 */
	static class MAProgressDialog implements Runnable {
		static int refCount = 0;
		static ProgressDialog dialog = null;															
		private String message = null;
		Context context = null;
		int action = 0;
		public static final int SHOW = 1;
		public static final int HIDE = 2;
		MAProgressDialog(Context cxt, int action, String msg) {
			this.message = msg;
			this.context = cxt;
			this.action = action;
		}
		public void run() {
			try {
				if (this.action == MAProgressDialog.SHOW) {
					refCount++;
					if (dialog != null) {
						dialog.cancel();
					}
					// Empty title, indeterminate spinner.
					dialog = ProgressDialog.show(this.context, "", this.message, true);
        		} else if (this.action == MAProgressDialog.HIDE) {
					refCount--;
					// A HIDE without a matching SHOW cannot drive the count below zero, so the
					// next SHOW starts again from 1.
					if (refCount < 0) {
						refCount = 0;
					}
        			if (refCount == 0) {
						if (dialog != null) {
							dialog.cancel();
						}
        				dialog = null;
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends a whole batch under the list lock and notifies the adapter once on the UI thread.
	 */
	final class ArrayAdder implements Runnable {
		private ArrayList<MAEmailListItem> elementsToAdd = null;
		ArrayAdder(ArrayList<MAEmailListItem> l) {
			elementsToAdd = l;
		}
	    public void run() {
	    	synchronized(MAEmailActivity.this.emailList) {
				for(int i = 0; i < this.elementsToAdd.size(); i++) {
		    		MAEmailActivity.this.emailList.add(this.elementsToAdd.get(i));
		    	}
	    	}
	    	MAEmailActivity.this.listAdapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Adds one row on the UI thread, optionally after clearing the list. A position of -1 appends;
	 * any other position inserts at that index. A null item adds nothing but still reorders the
	 * special folders and notifies the adapter.
	 */
	final class ItemAdder implements Runnable {
		private MAEmailListItem elementToAdd = null;
		private boolean removeAll = false;
		ItemAdder(MAEmailListItem item) {
			elementToAdd = item;
		}
		ItemAdder(MAEmailListItem item, boolean removeEverything) {
			elementToAdd = item;
			removeAll = removeEverything;
		}
		/**
		 * Moves INBOX to index 0, then [Gmail] to index 1, matching folder names exactly. Example:
		 * [A, [Gmail], INBOX] becomes [INBOX, A, [Gmail]] and then [INBOX, [Gmail], A]. When a
		 * move empties the list, the folder is simply appended.
		 */
		private void adjustFolderList() {
			class SpecialFolder {
				public String name = null;
				public int position = 0;
				SpecialFolder(String s, int pos) {
					name = s;
					position = pos;
				}
			}
			SpecialFolder[] specialFolders = {
				new SpecialFolder("INBOX", 0),
				new SpecialFolder("[Gmail]", 1)
			};
			synchronized(MAEmailActivity.this.emailList) {
				for(int i = 0; i < specialFolders.length; i++) {
					for (int j = 0; j < MAEmailActivity.this.emailList.size(); j++) {
						MAEmailListItem item = MAEmailActivity.this.emailList.get(j);
						MAEmailListItem.FolderData fd = item.getFolderData();
						if ((fd != null) && (fd.f != null) && (fd.f.getName().equals(specialFolders[i].name))) {
							// Move to its fixed position
							MAEmailActivity.this.emailList.remove(j);
							if (MAEmailActivity.this.emailList.size() == 0) {
								MAEmailActivity.this.emailList.add(item);
							} else {
								MAEmailActivity.this.emailList.add(specialFolders[i].position, item);
							}
							break; // go on with the next special folder
						}
					}
				}
			}	
		}
	    public void run() {
	    	synchronized(MAEmailActivity.this.emailList) {
	    		if (removeAll) {
	    			MAEmailActivity.this.emailList.clear();
	    		}
	    		// Read before the insertion: only a list that was empty scrolls back to its first
	    		// row.
	    		boolean bMustScrollUp = (MAEmailActivity.this.emailList.size() == 0);
	    		if (this.elementToAdd != null) {
		    		if (elementToAdd.getPosition() == -1) {
		    			MAEmailActivity.this.emailList.add(elementToAdd);
		    		} else {
		    			MAEmailActivity.this.emailList.add(elementToAdd.getPosition(), elementToAdd);
		    		}
	    		}
	    		// place folders at first
	    		this.adjustFolderList();
	    		if (bMustScrollUp) {
	    			MAEmailActivity.this.listView.setSelection(0);
	    		}
	    	}
	    	MAEmailActivity.this.listAdapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Only tells the adapter the list changed, for callers off the UI thread.
	 */
	final class ListUpdater implements Runnable {
	    public void run() {
	    	MAEmailActivity.this.listAdapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Closes the mail client under its lock.
	 */
	final class IMAPDisconnector implements Runnable {
	    public void run() {
	    	synchronized (MAEmailActivity.this.mailClient) {
	    		try {
					MAEmailActivity.this.mailClient.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}

	/**
	 * Connect to email server
	 */
	final class IMAPConnector implements Runnable {
		private String userName = null;
		private String password = null;
		IMAPConnector(String sUserName, String sPassword) {
			userName = sUserName;
			password = sPassword;
		}
	    /**
	     * Logs in and selects the default folder while holding the mailClient lock. If the client
	     * is missing or init fails, the client is closed and the whole list is replaced by one
	     * error row with the settings icon. onItemClick answers a tap on that lone row with the
	     * quick menu.
	     */
	    public void run() {
    		synchronized (MAEmailActivity.this.mailClient) {
		    	if ((MAEmailActivity.this.mailClient != null) && (MAEmailActivity.this.mailClient.init(userName, password))) {
		    		MAEmailActivity.this.mailClient.setDefaultFolder();
		    	} else {
					if (MAEmailActivity.this.mailClient != null) {
						try {
							MAEmailActivity.this.mailClient.close();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
					MAEmailListItem item = new MAEmailListItem(MAEmailActivity.this.context);
					item.setAlternativeText(MAEmailActivity.this.getString(R.string.email_connection_error_1), MAEmailActivity.this.getString(R.string.email_connection_error_2));
					item.setAlternativeIconResId(R.drawable.email_settings);
	    			runOnUiThread(new ItemAdder(item, true));
		    	}
    		}
	    }
	}
}
