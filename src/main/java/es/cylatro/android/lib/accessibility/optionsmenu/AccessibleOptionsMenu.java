/*
 * Full-screen dialog that shows a tree of options in an AccessibleListView, with speech, braille
 * and sound feedback. Callers fill the root list with addOption or setOptions before showing it.
 * onCreate chooses the single or multiple-selection layout and wires a fresh
 * AccessibilityInputManager to the window. Each onStart resets the screen stack to the root.
 * Clicking an item with sub-items pushes a screen and Back pops it. Leaf clicks either go to the
 * external listener or toggle a checkable item. Cancelling restores the checked state of the root
 * items.
 */
package es.cylatro.android.lib.accessibility.optionsmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.Vector;

public class AccessibleOptionsMenu extends Dialog implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener, AccessibleQuickMenuListener
{
	private Button okButton = null;
	private Button cancelButton = null;
	private Context context = null;
	private AccessibleListView listView = null;
	private int defaultSelectedItem = 0;
	private SpeechClient tts = null;
	private BrailleClient brailleClient = null;
	private BrailleClientCallback oldBrailleCallback = null;
	private SoundManager soundManager = null;
	private AccessibilityInputManager accessibilityInputManager = null;
	private AdapterView.OnItemClickListener clickListener = null;
	/**
	 * A stack of screens with the root at index 0 and currentScreen always its last element.
	 */
	private Vector<AccessibleOptionsMenuScreen> screenHistory = null;
	private AccessibleOptionsMenuScreen currentScreen = null; 
	/**
	 * The root items; reads in onCreate, onStart and performCancel all go through this field, so
	 * replacing it changes what the next show displays.
	 */
	public Vector<AccessibleOptionsMenuItem> options = null;
	private boolean forceMultipleSelection = false;
	private SharedPreferences sharedPreferences = null;
	
	public AccessibleOptionsMenu(Context context) 
	{
		super(context, android.R.style.Theme_Light_NoTitleBar);
		this.context = context;
		// Ensures options and screenHistory are non-null before the first addOption.
		clearOptions();
	}
	
	public void setSpeechClient(SpeechClient tts)
	{
		this.tts = tts;
	}
	
	public void setBrailleClient(BrailleClient brailleClient)
	{
		this.brailleClient = brailleClient;
	}
	
	public void setSoundManager(SoundManager soundManager)
	{
		this.soundManager = soundManager;
	}
	
	public void setSharedPreferences(SharedPreferences sharedPreferences)
	{
		this.sharedPreferences = sharedPreferences;
	}
	
	/**
	 * Allocates new vectors instead of emptying the old ones, so a vector passed earlier to
	 * setOptions is left untouched.
	 */
	public void clearOptions()
	{
		options = new Vector<AccessibleOptionsMenuItem>();
		screenHistory = new Vector<AccessibleOptionsMenuScreen>();
		currentScreen = null;
	}
	
	/**
	 * Wraps the vector without copying it, so toggling checked on a screen's item changes the
	 * caller's item object itself.
	 */
	private AccessibleOptionsMenuScreen buildScreenFromOptions(Vector<AccessibleOptionsMenuItem> options)
	{
		AccessibleOptionsMenuScreen screen = new AccessibleOptionsMenuScreen();
		screen.options = options;
		return screen;
	}
	
	public AccessibleOptionsMenuItem addOption(int id, String text)
	{
		AccessibleOptionsMenuItem item = new AccessibleOptionsMenuItem(id, text);
		options.addElement(item);
		return item;
	}
	
	/**
	 * Applied only to the root screen in onStart; sub-screens and screens reached by Back always
	 * start at position 0.
	 */
	public void setDefaultSelectedItem(int index)
	{
		this.defaultSelectedItem = index;
	}
	
	public void setItemClickListener(AdapterView.OnItemClickListener l)
	{
		clickListener = l;
	}
	
	/**
	 * Positions refer to the screen now shown, not the root: on a three-item sub-screen, position
	 * 3 or -1 gives -1.
	 */
	public int getIdFromPos(int i)
	{
		if (currentScreen != null)
			if (currentScreen.options != null)
				if (i >= 0 && i < currentScreen.options.size())
					return currentScreen.options.elementAt(i).id;
		return -1;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
		// Only root items are scanned, so a checkable item found only in a sub-menu does not
		// select the multiple layout. With three root items where the second is multiple, the loop
		// stops at i = 1 and uses the multiple layout.
		boolean multiple = true;
		
		if (!forceMultipleSelection)
		{
			multiple = false;
			for(int i = 0; i < options.size(); i++)
			{
				if (options.get(i).multiple)
				{
					multiple = true;
					break;
				}
			}
		}
		
		setContentView((!multiple ? R.layout.accessibility_options_menu : R.layout.accessibility_options_menu_multiple));
		accessibilityInputManager = new AccessibilityInputManager(context);

		// OK and Cancel exist only in the multiple layout, so getOKButton and getCancelButton
		// return null for the single layout.
		if (multiple)
		{
			okButton = (Button)findViewById(R.id.accessibility_options_menu_okbutton);
			cancelButton = (Button)findViewById(R.id.accessibility_options_menu_cancelbutton);
		}
		
		listView = (AccessibleListView)findViewById(R.id.accessibility_options_menu_list);
		listView.setSpeakControlType(false);
		listView.setSpeechClient(tts);
		listView.setOnItemClickListener(this);
		listView.setSoundManager(soundManager);
		
		Window window = getWindow();
		View view = window.getDecorView();
		accessibilityInputManager.setView((ViewGroup)view);
		accessibilityInputManager.setEventWindow(window);
		accessibilityInputManager.setSpeechClient(tts);
		accessibilityInputManager.setBrailleClient(brailleClient);
		accessibilityInputManager.setSharedPreferences(sharedPreferences);
		// Registers this dialog as the quick-menu listener, so opening the quick menu reaches
		// onQuickMenuShow, which cancels this dialog.
		accessibilityInputManager.setQuickMenuListener(context, this);
	}

	@Override
	public void onCancel(DialogInterface arg0)
	{
		performCancel();
	}
	
	/**
	 * Only root items are restored; check toggles made on sub-screen items are kept after a
	 * cancel.
	 */
	public void performCancel()
	{
		final int n = options.size();
		for(int i = 0; i < n; i++)
		{
			if (options.get(i).multiple)
			{
				options.get(i).checked = options.get(i).originalChecked;
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		// Pauses input handling before the dialog stops; onStart resumes it, so each show pairs
		// one resume with one pause.
		accessibilityInputManager.pause();
		
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		accessibilityInputManager.resume();
		
		// While the dialog is shown, braille input is routed to this dialog's input manager.
		if (brailleClient != null)
			brailleClient.setCallback(accessibilityInputManager);
		// Rebuilt on every start, so reopening the dialog always shows the root screen with
		// defaultSelectedItem, whatever screen it was closed on.
		screenHistory.clear();
		currentScreen = buildScreenFromOptions(options);
		if (currentScreen != null)
		{
			screenHistory.addElement(currentScreen);
			populateList(currentScreen, defaultSelectedItem);
			
			listView.requestFocus(1234);
			listView.speak(10);
		}
	}
	
	private void populateList(AccessibleOptionsMenuScreen screen, final int selectItem)
	{
		// A new adapter is built for every screen change. The initial selection is skipped when
		// isNonMASystemAccessibilityTouchActive returns true.
		listView.setAdapter(new MyListAdapter(context, screen.options));
		listView.setFirstItemOnFocus(false);
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) listView.setSelection(selectItem);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		final int code = event.getKeyCode();
		final int action = event.getAction();
		
		// Back returns to the previous screen while there is one
		if (code == KeyEvent.KEYCODE_BACK && screenHistory.size() > 1)
		{
			// Both the key-down and key-up of Back are consumed, but only key-down pops, so one
			// press goes up exactly one level. At the root the stack holds one screen, so Back
			// falls through to the default dialog handling.
			if (action == KeyEvent.ACTION_DOWN)
			{
				screenHistory.remove(screenHistory.size() - 1);
				currentScreen = screenHistory.elementAt(screenHistory.size() - 1);
				// The revealed screen starts at position 0, not at the item that opened the
				// sub-menu.
				populateList(currentScreen, 0);
				
				if (tts != null) tts.stop(20);
				
				listView.speakSelectedItem(20);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id)
	{
		if (currentScreen != null)
			if (currentScreen.options != null)
				if (pos >= 0 && pos < currentScreen.options.size())
				{
					AccessibleOptionsMenuItem opt = currentScreen.options.elementAt(pos);
					// An item with sub-items opens a screen and is never passed to the listener.
					// Without a clickListener, leaf clicks do nothing, including check toggles.
					if (opt.subItems.size() == 0)
					{
						if (clickListener != null)
						{
							if (!opt.multiple)
							{
								// pos and id refer to the current screen; the id comes from
								// getItemId, so it is the option's own id.
								clickListener.onItemClick(arg0, arg1, pos, id);
							}
							else
							{
								// Checkable items toggle in place and speak their new state, and
								// the external listener is not told.
								opt.checked = !opt.checked;
								MyListAdapter a = (MyListAdapter)listView.getAdapter();
								a.notifyDataSetChanged();
								
								if (tts != null)
								{
									tts.stop(20);
									tts.speak(20, (opt.checked ? context.getString(R.string.access_checkbox_checked) : context.getString(R.string.access_checkbox_not_checked)));
								}
							}
						}
					}
					else
					{
						// The new screen is pushed so that Back can pop it.
						currentScreen = buildScreenFromOptions(opt.subItems);
						screenHistory.addElement(currentScreen);
						populateList(currentScreen, 0);
						
						if (tts != null) tts.stop(20);
						
						listView.speakSelectedItem(20);
					}
				}
	}
	
	private class AccessibleOptionsMenuScreen
	{
		public Vector<AccessibleOptionsMenuItem> options = new Vector<AccessibleOptionsMenuItem>();
	}
	
    /**
     * Reads the screen's vector directly, so notifyDataSetChanged after a toggle shows the new
     * checked state without building a new adapter.
     */
    private class MyListAdapter extends BaseAdapter
    {
        private Vector<AccessibleOptionsMenuItem> items;
        private Context context = null;
        
        public MyListAdapter(Context context, Vector<AccessibleOptionsMenuItem> items)
        {
            this.items = items;
            this.context = context;
        }

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public boolean isEnabled(int arg0)
        {
            return true;
        }

        public int getCount()
        {
            return items.size();
        }

        /**
         * Returns a String rather than the item. For a checkable item, the text is followed by a
         * separator and the localized checked or not-checked wording.
         */
        public Object getItem(int arg0)
        {
        	AccessibleOptionsMenuItem item = items.get(arg0);
        	if (item != null)
        		if (item.multiple)
        			return item.itemText + "\u00a8, " + (item.checked ? context.getString(R.string.access_checkbox_checked) : context.getString(R.string.access_checkbox_not_checked));
        		else
        			return item.itemText;
        	return null;
        }
        
        public long getItemId(int arg0)
        {
            return items.get(arg0).id;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
        	AccessibleOptionsMenuItem item = items.get(position);
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is chosen only when inflating; getItemViewType keeps a recycled view
                // of one kind from being reused for the other.
                view = inflater.inflate((!item.multiple ? R.layout.accessibility_list_item : R.layout.accessibility_list_multiple_item), null);
            }
            if (item != null)
            {
            	if (!item.multiple)
            	{
	                TextView text = (TextView)view.findViewById(R.id.acc_list_item_name);
	                if (text != null)
	                	text.setText(item.itemText);
            	}
            	else
            	{
	                CheckedTextView text = (CheckedTextView)view.findViewById(R.id.acc_list_multiple_item_name);
	                if (text != null)
	                {
	                	text.setText(item.itemText);
	                	text.setChecked(item.checked);
	                }
            	}
            }
            return view;
        }

        /**
         * Must agree with the layouts chosen in getView: 0 is a plain row and 1 a checkable row,
         * matching the two types declared by getViewTypeCount.
         */
        public int getItemViewType(int position)
        {
        	if (items.get(position).multiple)
        		return 1;
        	else
        		return 0;
        }

        public int getViewTypeCount()
        {
            return 2;
        }

        public boolean hasStableIds()
        {
            return true;
        }

        public boolean isEmpty()
        {
            return false;
        }
    }

    public AccessibleListView getListView()
    {
    	return this.listView;
    }
    
	public Button getOKButton()
	{
		return okButton;
	}
	
	public Button getCancelButton()
	{
		return cancelButton;
	}

	@Override
	public void onQuickMenuOptionSelected(int itemId) { }
	
	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu optionsMenu)
	{
		// Cancelling runs onCancel, so check changes are rolled back before the quick menu takes
		// over.
		this.cancel();
		return false;
	}
	
	@Override
	public void onQuickMenuDismissed() { }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Pressing the menu key while the dialog is open closes it, and returning false shows no
		// system options menu.
		this.cancel();
		return false;
	}

	/**
	 * Takes effect at the next onStart. The layout choice made in onCreate is not redone, so a
	 * later list with different multiple flags keeps the first layout.
	 */
	public void setOptions(Vector<AccessibleOptionsMenuItem> options)
	{
		this.options = options;
	}

	/**
	 * Must be set before the first show, because onCreate is the only place that reads it.
	 */
	public void setForceMultipleSelection(boolean forceMultipleSelection)
	{
		this.forceMultipleSelection = forceMultipleSelection;
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// When the helper reports that it has filled the event, the default dialog population is
		// skipped.
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
			return true;
		return super.dispatchPopulateAccessibilityEvent(event);
	}
}
