package es.cylatro.android.lib.accessibility.virtualkeyboard;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import es.cylatro.android.lib.accessibility.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Class that implements a virtual keyboard.
 * It works almost like a normal keyboard, except you can explore the
 * keys with a long press, and the explored key gets selected when the finger is lifted.
 */

public class VirtualKeyboard extends OrientationEventListener
{
	
	/**
	 * Default keyboard layout language
	 */
	public static final String DEFAULT_LAYOUT_LANGUAGE = "xx";
	
	/**
	 * Mode corresponding to qwerty uppercase
	 */
	public static final String MODE_QWERTYUPPERCASE = "QWERTYUpperCase";
	

	/**
	 * Mode corresponding to qwerty lowercase
	 */
	public static final String MODE_QWERTYLOWERCASE = "QWERTYLowerCase";
	
	
	/**
	 * Mode corresponding to the numeric pad
	 */
	public static final String MODE_NUMERIC = "Numeric";
	
	/**
	 * Mode corresponding to the symbols
	 */
	public static final String MODE_QWERTYSYMBOL = "Symbol";

	
	/**
	 * User wants to move the cursor left
	 */
	public static final int ARROW_LEFT = 1;
	/**
	 * User wants to move the cursor right
	 */
	public static final int ARROW_RIGHT = 2;
	/**
	 * User wants to move the cursor up
	 */
	public static final int ARROW_UP = 3;
	/**
	 * User wants to move the cursor down
	 */
	public static final int ARROW_DOWN = 4;

	/**
	 * Code for the space key
	 */
	public static final String SPACE_KEY = "0x3E";
	/**
	 * Code for the shift key
	 */
	public static final String SHIFT_KEY = "shift";
	/**
	 * Code for the key which toggles the navigation mode
	 */
	public static final String TOGGLE_NAV_KEY = "toggle_navigation";
	
	
	/**
	 * Used to know if we're exploring
	 */
	private boolean isExploring = false;

	/**
	 * Assets manager to retreive virtual keyboard information from file
	 */
	private AssetManager assetmgr = null;
	
	/**
	 * Keeps track if we're in shift mode because user pressed shift
	 */
	private boolean temporarilyInShiftMode = false;
	
	/**
	 * Determines whether we must always work in landscape mode
	 */
	private boolean bAlwaysLandscape = true;

	/**
	 * Orientation of the parent view (set through setViewOrientation)
	 */
	private int viewOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	
	/**
	 * The view size. We're gonna keep this for orientation changes
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	/**
	 * If we're in shift mode because user activated shift key
	 */
	private boolean shiftState = false;
	
	/**
	 * Determines whether we must show the numeric row or not.
	 */
	private boolean bShowNumericRow = false;

	
	/**
	 * Current layout
	 * Not null if initialized
	 */
	public VKBDLayout currLayout = null;
	/**
	 * Current active mode
	 * Not null if initialized
	 */
	public VKBDMode currMode = null;
	
	/**
	 * Current key when we're exploring
	 */
	public VKBDKey currKey = null;
	/**
	 * Current alternative key when we're exploring alternatives
	 */
	private VKBDKey currAlternativeKey = null;
	/**
	 * Previous alternative key when we're exploring alternatives
	 */
	private VKBDKey prevAlternativeKey = null;
	
	/**
	 * Gesture detector in order to know what happened after an action.
	 * We'll use the fling event to move the cursor or to close the keyboard
	 */
	GestureDetector gestureDetector = null;
	/**
	 * Listener which will receive events from the virtual keyboard (virtual keys selected or
	 * exploring a new key) and performs various actions for realizing those events
	 */
	VirtualKeyboardListener listener = null;
	/**
	 * Width of the available keyboard for drawing
	 */
	int keyboardWidth = 0;
	/**
	 * Height of the available keyboard for drawing
	 */
	int keyboardHeight = 0;
	
	/**
	 * Pointer count now being tracked
	 */
	int pointerCount = 0;
	
	/**
	 * Current application context
	 * Needed to retrieve resources
	 */
	private Context context = null;
	
	
	/**
	 * Last recorded mouse down event
	 */
	private MotionEvent mouseDownEvent = null;
	
	/**
	 * Handler for managing tap events
	 */
	private Handler touchEventHandler = null;
	
	/**
	 * Amount of taps between multi tap timeout.
	 */
	private int tapCount = 0;
	/**
	 * Last point recorded just before calculating its speed
	 */
	private Point lastPoint = new Point();
	/**
	 * Finger velocity
	 */
	private float velocity = 0;
	/**
	 * Last time we checked for velocity
	 */
	private long lastVelocityCheck = 0;
	/**
	 * It describes the resolution we will wait for each velocity check
	 */
	private long VELOCITY_CHECK_RESOLUTION = 10;
	
	/**
	 * Used to know if a key must be selected when finger is up.
	 * 
	 * Velocity threshold to know whether we must ignore a selected key because the finger passed
	 * over this key at a high velocity.
	 * Those keys will be considered as strange jumps and are not considered legal keys
	 */
	private float VELOCITY_IGNORE_THRESHOLD = 8.0f;
	
	
	
	/**
	 * Default key X and Y distances
	 * for dynamic mode
	 */
	private int defaultKeyXDistance = 0;
	/**
	 * Offset of the finger-down point from the default key centre, subtracted in every hit test.
	 * It is zero unless dynamic mode set it when exploring started.
	 */
	private int defaultKeyYDistance = 0;

	
	
	/**
	 * Some events like setting new size, or new virtual keyboard used,
	 * need recalculation.
	 * 
	 * This flag is set when it is needed to recalculate layout keys position
	 * , and should be done lazily, before touching the layout
	 */
	private boolean bRecalculateLayout = false;
	
	

	/**
	 * Whenever we're in dynamic mode or not
	 * In dynamic mode the point where the user starts exploring is taken
	 * as the position of the default key
	 */
	private boolean bDynamicMode = false;
	
	/**
	 * Default key position X
	 * Used as reference point whenever the user starts exploring in dynamic mode.
	 */
	private int defaultKeyX = -1;
	/**
	 * Default key position Y
	 * Used as reference point whenever the user starts exploring in dynamic mode.
	 */
	private int defaultKeyY = -1;


	/**
	 * Determines if we're exploring the alternative keys of the actual selected key
	 * while exploring. Once user released the panel, it will be set to false again.
	 */
	private boolean isExploringAlt = false;

	/**
	 * Determines where the user started exploring the alternatives
	 */
	private int exploreAltX = -1;
	private int exploreAltY = -1;
	/**
	 * Width of each alternative key
	 */
	private int exploreAltKeyWidth = -1;
	/**
	 * Height of each alternative key
	 */
	private int exploreAltKeyHeight = -1;

	
	/**
	 * Smallest key width of all keys in the layout
	 * Useful to determine the real movement threshold
	 */
	private int smallestKeyWidth = 0;
	/**
	 * Smallest key height of all keys in the layout
	 * Useful to determine the real movement threshold
	 */
	private int smallestKeyHeight = 0;
	
	
	/**
	 * The actual device orientation
	 */
	private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	/**
	 * Rotation angle at which the last orientation change was applied
	 * We'll use this field to prevent doing orientation changes on small differences
	 */
	private int lastOrientationChangeAngle = -1;
	
	/**
	 * Vertical position where the keyboard is drawn.
	 * It is 0 unless the keyboard only takes the lower part of a portrait view.
	 */
	private int keyboardPosY = 0;
	
	/**
	 * The view which it is possible to draw onto
	 * 
	 * Used to update the view when a key must be shown.
	 */
	private View keyboardOverlayView = null;

	/**
	 * Used as a set of flashed keys, each mapped to itself.
	 */
	private Hashtable<VKBDKey, VKBDKey> flashList = new Hashtable<VKBDKey, VKBDKey>();
	
	/**
	 * Alpha value for each color.
	 * This will get only used in the paint which will be in charge
	 * of drawing the layout
	 */
	private int alpha = 255;
	
	
	////
	/**
	 * Delays and timeouts in ms
	 */
	private static final int SINGLE_TAP_DELAY = 300;
	private static final int ENTER_EXPLORING_DELAY = 500;
	private static final int ENTER_EXPLORE_ALT_TIMEOUT = 1300;
	private static final int ALTERNATIVE_TIMEOUT = 1800;
	
	/**
	 * Message codes for touchEventHandler. Each type is removed before it is posted again, so at
	 * most one of each is pending.
	 */
	private static final int EVENT_HANDLER_MSG_TAPCOUNT = 1;
	private static final int EVENT_HANDLER_MSG_ENTEREXPLORING = 2;
	private static final int EVENT_HANDLER_MSG_ENTEREXPLORINGALT = 3;
	private static final int EVENT_HANDLER_MSG_RECALCULATELAYOUT = 4;
	private static final int EVENT_HANDLER_MSG_FLASHREFRESH = 5;
	private static final int EVENT_HANDLER_MSG_TOGGLEALTERNATIVE = 6;
	
	/**
	 * Flash duration in ms when selecting a key
	 */
	private static final int KEY_FLASH_DURATION = 150;
	
	////

	
	/**
	 * List of current keys for current mode
	 */
	private Vector<VKBDKey> keyList = new Vector<VKBDKey>();
	
	/**
	 * Virtual Keyboard data for this instance
	 */
	private VirtualKeyboardData vkData = null;
	
	/**
	 * It determines how much the user must move the finger on the x-axis
	 * for a key change when he's exploring the virtual keyboard.
	 */
	private int realMovementThresholdX = 0;
	/**
	 * It determines how much the user must move the finger on the y-axis
	 * for a key change when he's exploring the virtual keyboard.
	 */
	private int realMovementThresholdY = 0;
	
	/**
	 * Position where the last alternative key change happened.
	 * If the finger moves too far from it, the pending toggle to the next
	 * alternative key is cancelled.
	 */
	private int toggleAltY = 0;
	private int toggleAltX = 0;
	
	/**
	 * Position where the last key was discovered while exploring
	 */
	private int discoveredKeyX = 0;
	private int discoveredKeyY = 0;
	/**
	 * True while alternatives are cycling on a timer. Position changes then no longer pick
	 * alternatives until alternatives are restarted or left.
	 */
	private boolean isTogglingAlt;
	
	
	/**
	 * Retrieves a human-readable string which identifies the keyboard's mode
	 * @param context Context of the application
	 * @param mode Current keyboard's mode
	 * @return Null if error. Human readable string identifying the current keyboard's mode
	 */
	public static String getModeName(Context context, String mode)
	{
		// Mode names match ignoring case. Any name containing the symbol mode name is a symbol
		// mode. Unknown names are returned unchanged.
		if(context == null || mode == null)
			return null;
		
		// Access Virtual Keyboard string for identifying this mode
		if(mode.compareToIgnoreCase(MODE_QWERTYUPPERCASE) == 0)
			return context.getString(R.string.access_virtualkeyboard_modename_qwertyuppercase);
		else if(mode.compareToIgnoreCase(MODE_QWERTYLOWERCASE) == 0)
			return context.getString(R.string.access_virtualkeyboard_modename_qwertylowercase);
		else if(mode.compareToIgnoreCase(MODE_NUMERIC) == 0)
			return context.getString(R.string.access_virtualkeyboard_modename_numeric);
			
		else if(isSymbolMode(mode))
			return context.getString(R.string.access_virtualkeyboard_modename_symbol);
			
		
		// Mode as it comes
		return mode;
	}
	
	
	/**
	 * Retrieves a human-readable string which identifies the keyboard's mode
	 * @param context Context of the application
	 * @param mode Current keyboard's mode
	 * @return Null if error. Human readable string identifying the current keyboard's mode
	 */
	public static String getModeName(Context context, VKBDMode mode)
	{
		if(context == null || mode == null)
			return null;
		
		return getModeName(context, mode.getName());
	}
	
	
	/**
	 * Opens the virtual keyboard data file from the assets
	 * @return InputStream of VirtualKeyboardData information
	 */
	protected InputStream getInputStream()
	{
		try
		{
			return assetmgr.open("vkbd.xml");
		}
		catch (IOException ie)
		{
			// A missing or unreadable asset is rethrown unchecked.
			throw (new RuntimeException(ie));
		}
	}

	/**
	 * Retrieves current mode
	 * @return Current mode from current layout
	*/
	public VKBDMode getCurrentMode()
	{
		return currMode;
	}
	
	
	public VirtualKeyboard(Context context)
	{
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		
		this.context = context;
		assetmgr = context.getAssets();
		
		// We must create a touch handler
		touchEventHandler = new Handler()
		{
			// The handler is created without a Looper, so it runs on the constructing thread's
			// looper. This object must be built on a thread with a looper, and timer callbacks are
			// then serialised with touch handling.
			public void handleMessage(Message msg)
			{
				if (msg.what == EVENT_HANDLER_MSG_TAPCOUNT)
				{
					// The tap count is used and then cleared, so a later tap sequence starts from
					// zero.
					clearEventHandlerMessages(VirtualKeyboard.EVENT_HANDLER_MSG_TAPCOUNT);

					// Handle the taps done since the first one
					handleTap(mouseDownEvent);
					tapCount = 0;
				}
				else if (msg.what == EVENT_HANDLER_MSG_ENTEREXPLORING)
				{
					clearEventHandlerMessages(VirtualKeyboard.EVENT_HANDLER_MSG_ENTEREXPLORING);

					startExploring();
				}
				else if (msg.what == EVENT_HANDLER_MSG_ENTEREXPLORINGALT)
				{
					clearEventHandlerMessages(VirtualKeyboard.EVENT_HANDLER_MSG_TAPCOUNT);

					startExploringAlt();
				}
				else if (msg.what == EVENT_HANDLER_MSG_RECALCULATELAYOUT)
				{
					// forceRecalculateLayout or onTouch may already have done the work and cleared
					// the flag, in which case this message does nothing.
					if (bRecalculateLayout)
					{

						recalculateLayout();
						bRecalculateLayout = false;
					}
				}
				else if(msg.what == EVENT_HANDLER_MSG_FLASHREFRESH)
				{
					flashList.clear();
					if (keyboardOverlayView != null)
						keyboardOverlayView.invalidate();
				}
				else if(msg.what == EVENT_HANDLER_MSG_TOGGLEALTERNATIVE)
				{
					toggleAlternativeKey();
				}
			}
		};
		
		// Create gesture detector
		gestureDetector = new GestureDetector(new VirtualKeyboardGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
	}
	

	/**
	 * Gets language code from current layout
	 * @return Null if current layout is not initialized. Language representing the current layout
	 */
	public String getCurLayoutLanguageCode()
	{
		if (currLayout == null)
			return null;
		
		return currLayout.getLanguage();
	}
	
	private void clearEventHandlerMessages(int what) {
		touchEventHandler.removeMessages(what);
	}
	
	
	/**
	 * Called by the keyboard view to give the reference to its size.
	 * This is important for detecting the correct key when user touches the view.
	 * Width and height get swapped when the keyboard is drawn rotated relative to the view.
	 * @param width Width of the view
	 * @param height Height of the view
	 */
	public void setViewSize(int width, int height)
	{
		Log.i("EDIT", "setViewSize: " + width + " " + height);
		viewWidth = width;
		viewHeight = height;
		
		// Swapping gives the keyboard its own width and height when it is drawn rotated. For
		// example, a 480x800 portrait view gets an 800x480 keyboard. viewWidth and viewHeight stay
		// unswapped for TranslatePoint.
		if (!bAlwaysLandscape && deviceOrientation != viewOrientation)
		{
			int t = width;
			width = height;
			height = t;
		}
		else if (bAlwaysLandscape && viewOrientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			int t = width;
			width = height;
			height = t;
		}

		
		setKeyboardSize(width, height);
		return;
	}
	

	/**
	 * Sets the dimensions for the keyboard (onto the given view)
	 * @param width Width of the keyboard
	 * @param height Height of the keyboard
	 */
	private void setKeyboardSize(int width, int height)
	{
		Log.i("EDIT", "--- setKeyboardSize: " + width + " " + height);
		
		// Check whether size has changed
		boolean bKeyboardSizeChanged = false;
		// Only a real size change schedules a recalculation, so repeated calls with the same size
		// cost nothing.
		if (keyboardWidth != width || keyboardHeight != height)
			bKeyboardSizeChanged = true;
		
		keyboardWidth = width;
		keyboardHeight = height;
		
		if (bKeyboardSizeChanged)
		{
			scheduleLayoutRecalculation();
		}
	}
	
	/**
	 * Sets the vkbd data to be used with the method usages.
	 * vkData will be stored and will be used later.
	 * This method resets the current layout, mode and key.
	 * @param vkData VirtualKeyboardData to be used along the time on this instance
	 * @return True if everything went ok. False if error
	 */
	public boolean setVirtualKeyboardData(VirtualKeyboardData vkData)
	{
		// Reset everything
		currLayout = null;
		// Until setCurrentLayoutAndMode runs, currMode is null, so mode changes, layout and
		// drawing all do nothing.
		currMode = null;
		currKey = null;
		
		this.vkData = vkData;
		
		return true;
	}
	
	
	/**
	 * Changes current mode and sets correct state and resets key events.
	 * @param mode New mode to change
	 * @return true if everything went ok. False if any parameter was invalid
	 */
	private boolean changeMode(VKBDMode mode)
	{
		// Must be already initialized
		if (currMode == null)
			return false;
		
		// Validate new parameter
		if (mode == null)
		{
			return false;
		}
		
		// Set mode
		temporarilyInShiftMode = false;
		
		// Recalculate layout as we are in new mode
		scheduleLayoutRecalculation();

		// The recalculation scheduled above runs later, after currMode has been updated here.
		currMode = mode;
		resetKey();
		
		// Notify listener
		if (listener != null)
			listener.onStateChanged(currLayout.getLanguage(), currMode.getName());
		return true;
	}

	/**
	 * Goes to the next mode of the current layout, or to the first one after the last one
	 * @return True if everything went ok, False if error or mode was not valid (not set)
	 */
	public boolean nextMode()
	{
	
		if (currLayout == null || currLayout.getModeCount() == 0 || currMode == null)
			return false;
		
		int modecount = currLayout.getModeCount();
		int modeidx = -1;
		
		// Check current mode
		for (int i = 0; i < modecount; i++)
		{
			VKBDMode vkbdmode = currLayout.getMode(i);
			if (vkbdmode == currMode)
			{
				modeidx = i;
				break;
			}
		}
		
		// Select next mode
		if (modeidx != -1)
		{
			// Wraps around. For example, with 4 modes, index 3 goes to 0. A current mode not in
			// the layout restarts at 0.
			if (modeidx + 1 < modecount)
				modeidx++;
			else
				modeidx = 0;
		}
		else
			modeidx = 0;
			
		
		// Change current mode
		return changeMode(currLayout.getMode(modeidx));
	}
	
	
	/**
	 * Goes to the previous mode of the current layout, or to the last one before the first one
	 * @return True if everything went ok, False if error or mode was not valid (not set)
	 */
	public boolean prevMode()
	{
	
		if (currLayout == null || currLayout.getModeCount() == 0 || currMode == null)
			return false;
		
		int modecount = currLayout.getModeCount();
		int modeidx = -1;
		
		// Check current mode
		for (int i = 0; i < modecount; i++)
		{
			VKBDMode vkbdmode = currLayout.getMode(i);
			if (vkbdmode == currMode)
			{
				modeidx = i;
				break;
			}
		}
		
		// Select previous mode
		if (modeidx != -1)
		{
			// Wraps around, so index 0 goes to the last mode. A current mode not in the layout
			// goes to 0.
			if (modeidx - 1 >= 0)
				modeidx--;
			else
				modeidx = modecount - 1;
		}
		else
			modeidx = 0;
			
		
		// Change current mode
		return changeMode(currLayout.getMode(modeidx));
	}

	
	
	
	/**
	 * Sets current layout and mode
	 * It is supposed the virtual keyboard data was already set, so this just
	 * sets the current state of the virtual keyboard.
	 * If the layout is not found, the layout of the default locale language is used,
	 * and otherwise the first one. If the mode is not found, the first mode of the layout is used.
	 * @param layoutname Name of the layout which must be loaded as the new current layout. Can be null
	 * @param modename Name of the mode which must be loaded on the new current layout. Can be null
	 * @return True if everything went ok. False if error or couldn't find it
	 */
	public boolean setCurrentLayoutAndMode(String layoutname, String modename)
	{
		if (vkData == null)
			return false;
		
		// Reset everything
		currLayout = null;
		currMode = null;
		currKey = null;
		temporarilyInShiftMode = false;
		
		try
		{
			if (vkData.vkbd_layouts.size() == 0)
			{
				return false;
			}
		
			// Parse given layout
			if (layoutname != null)
			{
				Log.v("EDIT", "Given language: " + layoutname);
				for (int i = 0; i < vkData.vkbd_layouts.size(); i++)
					if (layoutname.compareToIgnoreCase(vkData.vkbd_layouts.get(i).getLanguage()) == 0)
					{
						currLayout = vkData.vkbd_layouts.get(i);
						break;
					}
			}
			// Fallback order: the given name, then the default locale's language, then the first
			// layout. Matching ignores case.
			if (currLayout == null)
			{
				// Get default locale language and look for its layout
				String lang = Locale.getDefault().getLanguage();
	
				Log.v("EDIT", "Virtual keyboard: looking for layout with locale " + lang);
				if (lang != null)
				{
					int count = vkData.vkbd_layouts.size();
					for (int i = 0; i < count; i++)
						if (vkData.vkbd_layouts.get(i).getLanguage().compareToIgnoreCase(lang) == 0)
						{
							currLayout = vkData.vkbd_layouts.get(i);
							break;
						}
				}
			
				// If no layout found
				if (currLayout == null)
				{
					Log.i("EDIT", "Locale layout not found. Setting default (first one)");
					currLayout = vkData.vkbd_layouts.get(0);
				}
			}
			
			if (currLayout == null)
			{
				Log.e("EDIT", "Virtual Keyboard Layout not found. Cannot start");
				return false;
			}
			else
				Log.i("EDIT", "Virtual Keyboard Layout. Loaded: " + currLayout.getLanguage());
			
			
			// Parse given mode
			if (modename != null)
			{
				Log.v("EDIT", "Given mode: " + modename);
				for (int i = 0; i < currLayout.getModeCount(); i++)
					if (modename.compareToIgnoreCase(currLayout.getMode(i).getName()) == 0)
					{
						currMode = currLayout.getMode(i);
						break;
					}
			}
			
			// If no mode found
			if (currMode == null &&	currLayout.getModeCount() > 0)
			{
				// An unknown or null mode name selects the layout's first mode. A layout without
				// modes makes this return false.
				currMode = currLayout.getMode(0);
			}
	
			// Reset current key and mode states
			resetKey();
			
			

			// We just changed the layout or mode, so it must be recalculated
			scheduleLayoutRecalculation();

			return (currLayout != null && currMode != null);
		}
		catch (Exception e)
		{
			// Any failure while searching returns false. Fields set before the failure keep their
			// values.
			return false;
		}


	}
	
	/**
	 * Sets a new listener in order to receive vkbd events
	 * @param listener New listener
	 */
	public void setListener(VirtualKeyboardListener listener)
	{
		this.listener = listener;
	}


	
	
	/**
	 * Called whenever there is some touch event over the view.
	 * @param event Touch event
	 * @param numFingers Number of fingers touching the screen
	 * @return Always true
	 */
	public boolean onTouch(MotionEvent event, int numFingers)
	{
		// Touches are consumed but ignored until both device and view orientation are known,
		// because before that the coordinate transform cannot be chosen.
		if (!bAlwaysLandscape && (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN || viewOrientation == OrientationEventListener.ORIENTATION_UNKNOWN))
			return true;
		
		if (!bAlwaysLandscape && deviceOrientation != viewOrientation)
		{
			Point p = new Point();
			p.x = (int)event.getX();
			p.y = (int)event.getY();
			
			// (360 - 90) % 360 is 270. With a 480x800 view, a touch at (100, 700) becomes (700,
			// 380) inside the 800x480 keyboard. This mirrors the rotate(90) and translate in
			// drawLayout. setLocation changes the event itself, so all code below works in
			// keyboard coordinates.
			p = TranslatePoint(p, viewWidth, viewHeight, (360 - 90) % 360);
			event.setLocation(p.x, p.y);
		}
		else if (bAlwaysLandscape && viewOrientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			Point p = new Point();
			p.x = (int)event.getX();
			p.y = (int)event.getY();
			p = TranslatePoint(p, viewWidth, viewHeight, 270);
			event.setLocation(p.x, p.y);
		}

		
		// Any pending recalculation is done now, before hit testing, so the keys match the current
		// size and mode.
		if (bRecalculateLayout)
		{
			recalculateLayout();
			
			bRecalculateLayout = false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Save last exploring position and mouse down position 
			// for doing a good movement threshold calculation
			exploreAltX = (int)event.getX();
			exploreAltY = (int)event.getY();
			
			discoveredKeyX = discoveredKeyY = 0;
			
			// Keep mouse down event. We'll make this event to be key-selectable
			if (mouseDownEvent != null)
				mouseDownEvent.recycle();
			mouseDownEvent = MotionEvent.obtain(event);


			// pointerCount is the most fingers seen since this down. onFling reads it to tell a
			// multi-finger fling from a single-finger one.
			pointerCount = 0;

			lastVelocityCheck = SystemClock.uptimeMillis();
			velocity = 0;
			lastPoint.x = (int)event.getX();
			lastPoint.y = (int)event.getY();

		}
		
		
		// Calculate again the velocity but with given resolution, as movement events are usually really fast
		long now = SystemClock.uptimeMillis();
		// Velocity is sampled at most once per VELOCITY_CHECK_RESOLUTION ms, and only on moves. It
		// is the pixel distance since the previous sample. A move within half a key on both axes
		// counts as 0.
		if (now - lastVelocityCheck > VELOCITY_CHECK_RESOLUTION && event.getAction() == MotionEvent.ACTION_MOVE)
		{
			int diffX = lastPoint.x - (int)event.getX();
			int diffY = lastPoint.y - (int)event.getY();
			
			if (Math.abs(diffX) <= realMovementThresholdX && Math.abs(diffY) <= realMovementThresholdY)
				velocity = 0;
			else
				velocity = (float)Math.sqrt(diffX * diffX + diffY * diffY);
			
			lastPoint.x = (int)event.getX();
			lastPoint.y = (int)event.getY();
			
			lastVelocityCheck = now;
		}
		
		if (numFingers > pointerCount)
			pointerCount = numFingers;
			
		
		
		// Launch timer for the exploring
		if (!isExploring && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Holding the finger down for ENTER_EXPLORING_DELAY (500 ms) starts exploring unless a
			// long press or lift happens first. The message is removed before being posted again,
			// so at most one is pending.
			clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
			
			Message msg;
			msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_ENTEREXPLORING;
			msg.obj = this;
			touchEventHandler.sendMessageDelayed(msg, ENTER_EXPLORING_DELAY);
		}
		
		// User has just put up the finger. Clear the pending exploring messages.
		// If not exploring, send a tap message delayed, in order to catch possible multitaps
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Lifting cancels every pending exploring, alternatives and alternative-cycling timer,
			// so none of them can fire after the finger is up.
			clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
			clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
			
			if (keyboardOverlayView != null)
				keyboardOverlayView.invalidate();
			
			// Each lift outside exploring adds a tap and restarts the SINGLE_TAP_DELAY (300 ms)
			// timer. For example, two lifts 200 ms apart deliver tapCount = 2 once the timer
			// fires.
			if (!isExploring && !isExploringAlt)
			{
				tapCount++;

				clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
				
				Message msg;
				msg = Message.obtain();
				msg.what = EVENT_HANDLER_MSG_TAPCOUNT;
				msg.obj = this;
				touchEventHandler.sendMessageDelayed(msg, SINGLE_TAP_DELAY);
			}
		}
		
		// If we're exploring, measure move and if changed send event
		if (isExploring)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// When exploring ends, the explored key, or the explored alternative, is selected
				// only if the last sampled velocity is below VELOCITY_IGNORE_THRESHOLD. When both
				// thresholds are 8 px or more, any sampled jump beyond half a key discards the
				// key.
				isExploring = false;
				isExploringAlt = false;
				
				if (keyboardOverlayView != null)
					keyboardOverlayView.invalidate();

				// Set we finished exploring
				if (listener != null)
					listener.onStopExploring();
				
				// Clear current key
				if (currKey != null)
				{
					// Select key as long as velocity is under the threshold which means
					// not a strange key was touched
					if (listener != null && velocity < VELOCITY_IGNORE_THRESHOLD)
						selectKey(currKey, false);
					
					resetKey();
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				onMove(event);
			}
		}
		else
		{
			// The gesture detector is fed only while not exploring, so flings and long presses are
			// never seen during exploring.
			gestureDetector.onTouchEvent(event);
		}

		return true;
	}

	/**
	 * Called when the finger moves while exploring in order to detect
	 * whether the threshold difference was exceeded, and if so relocating
	 * the exploring alternative position to the right position.
	 * @param positionMotionEvent Motion event whose event position is taken from
	 */
	protected void onMove(MotionEvent positionMotionEvent)
	{
		int posX = (int)positionMotionEvent.getX();
		int posY = (int)positionMotionEvent.getY();
		
		// Check only whether position has changed enough for altering
		// the exploring alternative position.
		if (!isExploringAlt && (Math.abs(posX - exploreAltX) > realMovementThresholdX ||
			Math.abs(posY - exploreAltY) > realMovementThresholdY))
		{
			// Moving beyond half a key moves the anchor and restarts the 1300 ms alternatives
			// timer. Alternatives therefore open only after the finger rests near one spot.
			exploreAltX = posX;
			exploreAltY = posY;
			
			clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
			
			Message msg;
			msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_ENTEREXPLORINGALT;
			msg.obj = this;
			touchEventHandler.sendMessageDelayed(msg, ENTER_EXPLORE_ALT_TIMEOUT);
		}
		// If we're choosing alternative keys and moved away, cancel the pending alternative toggle
		else if (isExploringAlt && (Math.abs(posX - toggleAltX) > realMovementThresholdX ||
			Math.abs(posY - toggleAltY) > realMovementThresholdY))
		{
			// Moving beyond half a key from where the last alternative change happened stops the
			// automatic cycling.
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
		}
		
		if (isExploringAlt)
		{
			onExploreAlt(posX, posY);
		}
		else
		{
			// Get current selected key
			VKBDKey keyUnderFinger = getKeyFromXY(positionMotionEvent.getX(), positionMotionEvent.getY());
			// Leaving every key clears the current key. Otherwise, a different key is taken only
			// after the finger has moved at least half a key from where the current key was found,
			// which keeps the key from flickering at key borders.
			if (keyUnderFinger == null)
			{
				resetKey();
			}
			else
			{
				
				// Prevent keys from being changed as long as the movement between x and y are lower than the threshold X and Y respectively.
				if (keyUnderFinger == currKey || Math.abs(posX - discoveredKeyX) >= realMovementThresholdX ||
					Math.abs(posY - discoveredKeyY) >= realMovementThresholdY)
				{
					// Key has changed, the movement is greater... send callback and draw it
					if (keyUnderFinger != currKey)
					{
						// Save position.
						discoveredKeyX = posX;
						discoveredKeyY = posY;

						// Wait and activate alternatives
						clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
						
						// Every newly explored key restarts the alternatives timer from zero.
						Message msg;
						msg = Message.obtain();
						msg.what = EVENT_HANDLER_MSG_ENTEREXPLORINGALT;
						msg.obj = this;
						touchEventHandler.sendMessageDelayed(msg, ENTER_EXPLORE_ALT_TIMEOUT);

						if (keyUnderFinger != currKey)
						{
							if (keyboardOverlayView != null)
								keyboardOverlayView.invalidate();
							currKey = keyUnderFinger;

							if (listener != null)
								listener.onExploringNewKey(currKey, isShifted());
						}
					}
				}
			}
		}
	}


	
	
	/**
	 * Retrieve key corresponding to the given coordinates relative to the view
	 * If key is not found or keyboard is not shown, null will be returned
	 * @param x Coordinate X
	 * @param y Coordinates Y
	 * @return Found key. Null if error or not found
	 */
	public VKBDKey getKeyFromXY(float x, float y)
	{
		// Layout not configured
		if (keyboardWidth == 0 || keyboardHeight == 0 || keyList.size() == 0)
			return null;
		
		// In dynamic mode, the finger-down offset from the default key is removed first. For
		// example, with the default key centre at (250, 150) and the finger down at (300, 200), a
		// touch at (300, 200) hits the default key. Points are then clamped into the keyboard, so
		// touches beyond an edge map to the edge keys.
		try
		{
			// Do some boundaries
			x -= defaultKeyXDistance;
			y -= defaultKeyYDistance;
			
			// X
			if (x < 0)
				x = 0;
			else if (x >= keyboardWidth)
				x = keyboardWidth - 1;
			
			// Y
			if (y < 0)
				y = 0;
			else if (y >= keyboardHeight)
				y = keyboardHeight - 1;
			
			// Find a key
			for (VKBDKey key : keyList)
				if (key.contains((int)x, (int)y))
					return key;
		}
		catch (Exception e) {}
		return null;
	}
	
	
	
	/**
	 * Retreives the virtual key number by reading (x,y) coordinates and view size
	 * @param x X relative coordinate in view
	 * @param y Y relative coordinate in view
	 * @param width Width of the view
	 * @param height Height of the view
	 * @return Current virtual key number: 0 if not found, 1 first, 2 second ... 4 fourth
	 */
	public int getVirtualKeyNumber(int x, int y, int width, int height)
	{
		if (x < width / 2 && y < height / 2)
			return ARROW_LEFT;
		if (x >= width / 2 && y < height / 2)
			return ARROW_RIGHT;
		if (x >= width / 2 && y >= height / 2)
			return ARROW_UP;
		if (x < width / 2 && height >= height / 2)
			return ARROW_DOWN;
		
		return 0;
	}
	

	/**
	 * Reached either from the ENTER_EXPLORING_DELAY timer or from a long press, whichever comes
	 * first. The isExploring guard runs it only once per touch.
	 */
	private void startExploring()
	{
		clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);

		if (isExploring)
			return;
		
		// Remember distances if we have a valid event and keyboard position
		if (bDynamicMode && mouseDownEvent != null && defaultKeyX >= 0 && defaultKeyY >= 0)
		{
			// The offset stays in effect for later touches and taps until the next layout
			// recalculation zeroes it.
			defaultKeyXDistance = (int)mouseDownEvent.getX() - defaultKeyX;
			defaultKeyYDistance = (int)mouseDownEvent.getY() - defaultKeyY;
		}
		

		isExploring = true;
		
		if (listener != null)
			listener.onStartExploring();
				

		// Enter making first exploring move
		if (mouseDownEvent != null)
			onMove(mouseDownEvent);
	}
	
	
	/**
	 * Returns whether the virtual keyboard data has been set
	 * @return False if it has not been initialized
	 */
	public boolean isInitialized()
	{
		return (vkData != null);
	}


	
	
	/**
	 * Sets whether we must work in dynamic mode.
	 * @param value True if dynamic mode. False if not
	 */
	public void setDynamicMode(boolean value)
	{
		bDynamicMode = value;
		
		
		scheduleLayoutRecalculation();
	}
	
	/**
	 * Forces the layout to be recalculated right now
	 */
	public void forceRecalculateLayout()
	{
		recalculateLayout();
		bRecalculateLayout = false;
	}
	
	/**
	 * Recalculates layout to get the right key dimensions and their positions.
	 * This must be called if some changes occur, like modifying the layout or the keyboard size,
	 * or any other thing which changes the original layout configuration
	 */
	private void recalculateLayout()
	{
		// Nothing can be laid out until a mode and a nonzero keyboard size are both known.
		// bRecalculateLayout stays as the caller left it.
		if (currMode == null || keyboardWidth == 0 || keyboardHeight == 0)
			return;
		

		// Clear any key from the key list and clear also default key position
		keyList.clear();
		flashList.clear();
		clearEventHandlerMessages(EVENT_HANDLER_MSG_FLASHREFRESH);

		// Start at MAX_VALUE so the first visible row sets both minimums.
		smallestKeyWidth = smallestKeyHeight = Integer.MAX_VALUE;

		// Reset default key position
		// This is used as reference point in dynamic mode
		defaultKeyX = -1;
		defaultKeyY = -1;
		
		// Deactivate shift in any case
		defaultKeyXDistance = defaultKeyYDistance = 0;
		// Rebuilt keys are unshifted, so the shift flags are cleared too, to keep the state and
		// the keys in agreement.
		temporarilyInShiftMode = false;
		shiftState = false;
		
		// Number of rows this mode contains
		int rowcount = currMode.rowCount();
		int keycount = 0;
		
		if (rowcount == 0)
			return;

		// Row which is not shown: the numeric row (the first one) on alphabetic modes
		// when the numeric row is not requested. -1 if every row is shown
		int currentRow = -1;
		// On alphabetic modes without the numeric row, row 0 is left out and takes no height. Its
		// last key and its alternatives are moved into row 1 further down. isAlphaMode matches by
		// substring, so any mode name containing either QWERTY mode name counts.
		if (isAlphaMode(currMode) && !bShowNumericRow)
			currentRow = 0;
		
		// Rows share the height equally, rounded down. For example, 5 rows with one hidden in a
		// 480 px keyboard are 120 px each.
		int visiblerows = rowcount - (currentRow != -1 ? 1 : 0);
		
		int rowheight;
		int y;
		
		// If not in landscape, the keyboard only takes the lower 3/5 of the view
		if (!bAlwaysLandscape && deviceOrientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			// deviceOrientation still holds ORIENTATION_UNKNOWN until the sensor reports, and that
			// counts as portrait here. For example, a 480 px high keyboard starts at y = 192, and
			// 4 visible rows get (480 - 192) / 4 = 72 px each. keyboardPosY keeps this offset for
			// the background and the lens.
			y = this.keyboardHeight * 2 / 5;
			rowheight = (this.keyboardHeight - y) / visiblerows;
		}
		else
		{
			rowheight = this.keyboardHeight / visiblerows;
			y = 0;
		}
		keyboardPosY = y;

		// Init each row factor
		int width = 0;
		int keysrow = 0;// Current loaded row keys
		int rowidx = 0;// Current row being loaded
		
		// Center position and distance to the keyboard center of the key closest to it
		int smallestX = 0, smallestY = 0;
		int smallestDistance = Integer.MAX_VALUE;
		
		// Loop all rows, and set up key coordinates until finished all rows
		while (rowidx < rowcount)
		{
			// This row is not shown and takes no room, so continue with the next one
			if (rowidx == currentRow)
			{
				// keysrow must return to 0 here as well, otherwise the next row's width loop would
				// start past its first keys.
				rowidx++;
				// Reset keys in order to recycle next rows
				keysrow = 0;
				continue;
			}

			VKBDRow row = currMode.getRow(rowidx);
			
			// Get current's row width
			width = 0;
			
			// Calculate width of this row
			for (;keysrow < row.keyCount(); keysrow++)
			{
				// Keys with an empty code add no width and are skipped below, so the remaining
				// keys of the row close up.
				if(!row.getKey(keysrow).getCode().equals(""))
					width += row.getKey(keysrow).getSize();
			}
			
			// Set current key count we will be dealing with
			keycount = row.keyCount();

			// The row right after the hidden one also gets the last key of the hidden row
			if (currentRow != -1 && rowidx - 1 == currentRow)
			{
				// The row right after the hidden one gets one extra slot. It is filled by the
				// hidden row's last key, and that key's size is added to the row width so the
				// units still fit.
				keycount = row.keyCount() + 1;
				width += currMode.getRow(currentRow).getKey(currMode.getRow(currentRow).keyCount() - 1).getSize();
			}
			

			// Width of a size unit in this row
			int unitWidth = keyboardWidth / width;

			if (unitWidth < smallestKeyWidth)
				smallestKeyWidth = unitWidth;
			
			// Center the row horizontally
			int startx = (keyboardWidth - (width * unitWidth)) / 2;

			// Save smallest height
			if (rowheight < smallestKeyHeight)
				smallestKeyHeight = rowheight;

			// Loop all keys in this row and set their coords
			for (int i = 0; i < keycount; i++)
			{
				VKBDKey key = null;

				boolean bIsLandscapeExceededKey = false;
				
				// Only the extra final slot takes the hidden row's last key. Every other slot
				// takes a clone of the row's own key.
				if (currentRow != -1 && rowidx - 1 == currentRow && i == keycount - 1)
				{
					// Last key of the hidden row
					key = currMode.getRow(currentRow).getKey(currMode.getRow(currentRow).keyCount() - 1);
					
					bIsLandscapeExceededKey = true;
				}
				else
					// Work on a copy so the keys of the mode are not modified
					key = row.getKey(i).clone();
				
				// Skip empty keys
				if(key.getCode().equals(""))
					continue;
				
				// Keys of the row after the hidden one also get the alternatives of
				// the hidden row key at the same position
				if (currentRow != -1 && rowidx - 1 == currentRow && !bIsLandscapeExceededKey && i < currMode.getRow(currentRow).keyCount())
				{
					// A key gets the alternatives of the hidden-row key at the same index, so
					// those characters stay reachable through alternative exploring.
					key.mergeAlternatives(currMode.getRow(currentRow).getKey(i), 1);
				}

				// width is reused from here on as the key's pixel width. The row width is
				// recomputed from 0 for each row.
				width = key.getSize() * unitWidth;
				key.setDimensions(width, rowheight);

				(key).setPosition(startx, y);
				
				key.setIsShifted(false);
				
				// Check if this key had been marked as default, and if so store its center
				if (key.getIsDefault())
				{
					// The centre of a key marked default becomes the dynamic-mode reference point.
					// If several keys are marked, the last one laid out wins.
					defaultKeyX = startx + width / 2;
					defaultKeyY = y + rowheight / 2;
				}
				
				// Check whether this key is the closest one to the keyboard center
				int currKeyCenterX = startx + width / 2;
				int currKeyCenterY = y + rowheight / 2;
				
				int diffx = currKeyCenterX - keyboardWidth / 2;
				int diffy = currKeyCenterY - keyboardHeight / 2;
				int kDistance = (int)Math.sqrt(diffx * diffx + diffy * diffy);
				
				// Tracks the key centre closest to the keyboard centre. It is used as the
				// reference point only in dynamic mode when no key is marked default.
				if (kDistance < smallestDistance)
				{
					smallestDistance = kDistance;
					smallestX = startx + width / 2;
					smallestY = y + rowheight / 2;
				}

				
				startx += width;

				keyList.add(key);
			}
			
			// Back again for next row, increasing current y
			rowidx++;
			y += rowheight;
			
			// Reset row counter for next row
			keysrow = 0;
		}
		
		// Now once we have the keys to draw, set the current default key as the central key
		// if it was not set any other before
		if (bDynamicMode && (defaultKeyX == -1 || defaultKeyY == -1))
		{
			defaultKeyX = smallestX;
			defaultKeyY = smallestY;
		}
		
		if (keyboardOverlayView != null)
		{
			keyboardOverlayView.invalidate();
		}
		
		// Movement thresholds are half the smallest key size
		realMovementThresholdX = smallestKeyWidth / 2;
		// Thresholds are half the narrowest unit and half the row height. For example, 72 px units
		// and 96 px rows give 36 and 48. These drive key hysteresis, the alternatives timer,
		// velocity zeroing and leaving alternatives.
		realMovementThresholdY = smallestKeyHeight / 2;
	}

	/**
	 * Checks if current mode is alpha mode
	 * @param mode Current operating mode
	 * @return True if is alpha mode
	 */
	private boolean isAlphaMode(VKBDMode mode)
	{
		String modename = mode.getName().toLowerCase();
		
		return (modename.contains(MODE_QWERTYLOWERCASE.toLowerCase()) || modename.contains(MODE_QWERTYUPPERCASE.toLowerCase()));
	}


	
	
	/**
	 * Selects given key. If an alternative key is being explored, that one is selected instead.
	 * @param key Selected key
	 * @param bTap If the selection was done by tapping
	 */
	private void selectKey(VKBDKey key, boolean bTap)
	{
		if (key == null)
			return;
		
		// When an explored alternative names a mode of the current layout, that mode is entered
		// within the same layout and nothing is sent to the listener. The shift alternatives are
		// built to be such keys.
		if (isJumpToModeKey(currAlternativeKey))
		{
			setCurrentLayoutAndMode(currLayout.getLanguage(), currAlternativeKey.getCode());
			return;
		}

		// Check if it is shift: go to shift mode and make whole keyboard get shifted
		else if (key.getCode().equalsIgnoreCase(VirtualKeyboard.SHIFT_KEY))
		{
			// Shift toggles, and temporarilyInShiftMode follows the new state. The next ordinary
			// key selected then turns shift off again, so it acts only once.
			setShiftState(!shiftState);
			temporarilyInShiftMode = shiftState;
			
	    	// Notify we changed state.
	    	if (keyboardOverlayView != null)
	    		keyboardOverlayView.invalidate();
			return;
		}
		
		if (listener != null)
		{
			if (currAlternativeKey != null)
				key = currAlternativeKey;
			
			// Navigation toggle keys are never sent as selected keys. They act through
			// onToggleNativationMode as soon as they are explored.
			if (key != null && !key.getCode().equalsIgnoreCase(VirtualKeyboard.TOGGLE_NAV_KEY))
				listener.onKeySelected(key);
		}
		
		if (temporarilyInShiftMode)
		{
			setShiftState(false);
	    	temporarilyInShiftMode = false;
	    	if (keyboardOverlayView != null)
	    		keyboardOverlayView.invalidate();
			
		}
	}
	
	/**
	 * Determines if the given key is a jump to mode key
	 * @param key Key instance
	 * @return TRUE if it is
	 */
	private boolean isJumpToModeKey(VKBDKey key)
	{
		if (currLayout == null || key == null)
			return false;
				
		int modecount = currLayout.getModeCount();
		
		// Check current mode
		for (int i = 0; i < modecount; i++)
		{
			VKBDMode vkbdmode = currLayout.getMode(i);
			if (vkbdmode.getName().equalsIgnoreCase(key.getCode()))
			{
				return true;
			}
		}
		
		return false;
	}
	

	
	/**
	 * Reset the current key and alternative to null values
	 */
	private void resetKey()
	{
		currKey = null;
		currAlternativeKey = null;
	}
	
	/**
	 * While the finger stays still on an alternative, the next alternative is announced every
	 * ALTERNATIVE_TIMEOUT (1800 ms). The cycle keeps rescheduling itself until a lift, a move
	 * away, or leaving alternatives removes the message.
	 */
	private void toggleAlternativeKey()
	{
		if (currKey == null)
			return;
		
		// isTogglingAlt freezes the position-based choice in onExploreAlt, so the small finger
		// jitter does not override the cycled alternative.
		isTogglingAlt = true;

		if (keyboardOverlayView != null)
			keyboardOverlayView.invalidate();

		clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);// While toggling alternatives, exploring alternatives must not start again

		currAlternativeKey = currKey.getNextAlternativeKey(currAlternativeKey);

		// A null next alternative means the cycle has come back to the key itself, and the key is
		// announced again.
		if (currAlternativeKey == null)
		{
			if (listener != null)
				listener.onExploringNewKey(currKey, true);
		}
		else
		{
			if (listener != null)
				listener.onExploringNewKey(currAlternativeKey, true);
		}
		
		clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
				
		Message msg;
		msg = Message.obtain();
		msg.what = EVENT_HANDLER_MSG_TOGGLEALTERNATIVE;
		msg.obj = this;
		touchEventHandler.sendMessageDelayed(msg, ALTERNATIVE_TIMEOUT);
	}
	
	/**
	 * Starts the process of exploring alternative keys for the current
	 * selected key. If current key does not have any alternative key,
	 * nothing happens
	 */
	private void startExploringAlt()
	{
		if (currKey == null)
			return;
		
		// If current key is shift
		if (currKey.getCode().equalsIgnoreCase(VirtualKeyboard.SHIFT_KEY))
		{
			/*
			 *  (Qwerty uppercase):	[qwerty lowercase| numeric | symbol]
			 * 	(Qwerty lowercase):	[numeric | symbol | uppercase]
			 * 	(Numeric): 			[qwerty lowercase | symbol | uppercase]
			 * 	(Symbol): 			[qwerty lowercase | numeric | uppercase]
			 */ 		
			Vector<VKBDKey> shiftkeys = new Vector<VKBDKey>();
			
			VKBDKey upperKey = new VKBDKey();
			upperKey.setSpeak(VirtualKeyboard.MODE_QWERTYUPPERCASE);
			upperKey.setCode(VirtualKeyboard.MODE_QWERTYUPPERCASE);
			
			VKBDKey lowerKey = new VKBDKey();
			lowerKey.setSpeak(VirtualKeyboard.MODE_QWERTYLOWERCASE);
			lowerKey.setCode(VirtualKeyboard.MODE_QWERTYLOWERCASE);
			
			VKBDKey numericKey = new VKBDKey();
			numericKey.setSpeak(VirtualKeyboard.MODE_NUMERIC);
			numericKey.setCode(VirtualKeyboard.MODE_NUMERIC);
			
			VKBDKey symbolKey = new VKBDKey();
			symbolKey.setSpeak(VirtualKeyboard.MODE_QWERTYSYMBOL);
			symbolKey.setCode(VirtualKeyboard.MODE_QWERTYSYMBOL);
			
			// Shift's alternatives are replaced on each entry with jump-to-mode keys for the other
			// modes. Their codes are mode names, which selectKey and mustMagnifyKey recognise. A
			// mode not among the four named leaves the list empty.
			if (currMode.getName().equalsIgnoreCase(MODE_QWERTYUPPERCASE))
			{
				shiftkeys.add(lowerKey);
				shiftkeys.add(numericKey);
				shiftkeys.add(symbolKey);
			}
			else if (currMode.getName().equalsIgnoreCase(MODE_QWERTYLOWERCASE))
			{
				shiftkeys.add(numericKey);
				shiftkeys.add(symbolKey);
				shiftkeys.add(upperKey);
			}
			else if (currMode.getName().equalsIgnoreCase(MODE_NUMERIC))
			{
				shiftkeys.add(lowerKey);
				shiftkeys.add(symbolKey);
				shiftkeys.add(upperKey);
			}
			else if (isSymbolMode(currMode.getName()))
			{
				shiftkeys.add(lowerKey);
				shiftkeys.add(numericKey);
				shiftkeys.add(upperKey);
			}
			
			currKey.setAlternativeList(shiftkeys);
		}
		
		else if (currKey.getCode().equalsIgnoreCase(VirtualKeyboard.SPACE_KEY))
		{
			Vector<VKBDKey> keylist = new Vector<VKBDKey>();

			// Space gets four navigation toggle alternatives, so sliding a short way either side
			// of it toggles navigation.
			for (int i = 0; i < 4; i++)
			{
				VKBDKey vkbdkey = new VKBDKey();
				vkbdkey.setCode(VirtualKeyboard.TOGGLE_NAV_KEY);
				vkbdkey.setSpeak(VirtualKeyboard.TOGGLE_NAV_KEY);
				keylist.addElement(vkbdkey);
			}
			
			currKey.setAlternativeList(keylist);
		}
		
		
		// Current key has no alternatives. Don't do anything
		int alternatecount = currKey.getAlternativeCount();
		if (alternatecount == 0)
			return;
		
		isExploringAlt = true;
		
		// We will define the width each alternative key can occupy. If it is the same as current key width
		// or lower, we will leave it as it is
		int minDistance = Math.max(Math.abs(exploreAltX), Math.abs(keyboardWidth - exploreAltX)) / (alternatecount + 1);
		// Each alternative gets the larger free span beside the anchor divided by count + 1,
		// capped at the key's own width. For example, on an 800 px keyboard with the anchor at x =
		// 200 and 3 alternatives, the span gives 600 / 4 = 150, and a 72 px key keeps 72.
		exploreAltKeyWidth = Math.min(currKey.getWidth(), minDistance);
		
		exploreAltKeyHeight = smallestKeyHeight;
		
		toggleAltX = exploreAltX;
		toggleAltY = exploreAltY;
		isTogglingAlt = false;
		
		// No previous alternative key
		prevAlternativeKey = null;
		
		onExploreAlt(exploreAltX, exploreAltY);
	}
	
	
	/**
	 * Picks an alternative from the horizontal distance to the anchor, in either direction. Moving
	 * beyond the vertical threshold leaves alternatives.
	 */
	private void onExploreAlt(int exploreX, int exploreY)
	{
		// No current key or key's size is unknown, or no alternatives
		if (currKey == null || exploreAltKeyWidth == 0)
			return;

		int altcount = currKey.getAlternativeCount();
		
		if (altcount == 0)
			return;
		
		// Get index of the exploring key. The index after the last alternative is the current key itself
		int num = Math.abs(exploreAltX - exploreX) / exploreAltKeyWidth;
		// Index count stands for the key itself, and larger distances wrap around. For example,
		// with 72 px slots and 3 alternatives: 150 px gives 2, 216 px gives the key itself, and
		// 300 px gives 4 % 4 = 0.
		num %= altcount + 1;
		
		// If moved out of the y threshold, disable alternatives
		if (Math.abs(exploreAltY - exploreY) > realMovementThresholdY)
		{
			isExploringAlt = false;
			prevAlternativeKey = null;
			currAlternativeKey = null;
			
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
			isTogglingAlt = false;
			
			return;
		}
		
		// Do not change anymore alternative keys...
		if (isTogglingAlt)
			return;
		
		if (num < 0 || num > altcount)
			return;
		
		currAlternativeKey = num != altcount? currKey.getAlternativeAt(num) : null;
			
		
		// alternative key has been changed
		if (keyboardOverlayView != null)
			keyboardOverlayView.invalidate();
		
		
		boolean knownkey = true;
		
		if (currAlternativeKey == null && prevAlternativeKey != null)
		{
			if (listener != null)
				listener.onExploringNewKey(currKey, true);
		}
		else if (currAlternativeKey != null && currAlternativeKey != prevAlternativeKey)
		{
			if (listener != null)
			{
				if (currAlternativeKey.getCode().equalsIgnoreCase(VirtualKeyboard.TOGGLE_NAV_KEY))
				{
					// No cycling timer is set for a navigation toggle key, because reaching it has
					// already toggled navigation.
					knownkey = false;
					listener.onToggleNativationMode();
				}
				else
					listener.onExploringNewKey(currAlternativeKey, true);
			}
		}
		
		// If key has changed, then enable a timer to check for the stability and change it
		// in alternative mode
		if (knownkey)
		{
			// Every change of alternative restarts the cycling timer and moves the cycling anchor
			// to the current finger position.
			if (prevAlternativeKey != currAlternativeKey)
			{
				clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
				
				Message msg;
				msg = Message.obtain();
				msg.what = EVENT_HANDLER_MSG_TOGGLEALTERNATIVE;
				msg.obj = this;
				touchEventHandler.sendMessageDelayed(msg, ALTERNATIVE_TIMEOUT);
				
				toggleAltX = exploreX;
				toggleAltY = exploreY;
			}
		}

		// Set prev key
		prevAlternativeKey = currAlternativeKey;
	}
	
	
	
	/**
	 * Updates the device orientation from the sensor angle and
	 * recalculates the keyboard size when it changes
	 * @param angle Rotation angle in degrees
	 */
	@Override
	public void onOrientationChanged(int angle)
	{
		if (bAlwaysLandscape)
			return;
		
		if (angle == OrientationEventListener.ORIENTATION_UNKNOWN)
			return;
		
		
		int orientation;

		// Angles between 60 and 300 degrees are taken as landscape
		if (angle >= 60 && angle < 300)
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		else
			orientation = Configuration.ORIENTATION_PORTRAIT;
			
		// A change needs at least 30 degrees of travel since the last applied change. For example,
		// after switching to landscape at 70, 50 is ignored as portrait but 35 switches. The first
		// valid angle always applies, because deviceOrientation starts as unknown.
		if (orientation != deviceOrientation && 
			(lastOrientationChangeAngle == -1 || Math.abs(angle - lastOrientationChangeAngle) % 360 > 30))
		{
			deviceOrientation = orientation;
			setViewSize(viewWidth, viewHeight);
			lastOrientationChangeAngle = angle;
		}
	}
	
	
	/**
	 * Sets current orientation of the parent view
	 * @param viewOrientation Orientation defined by Configuration.ORIENTATION_LANDSCAPE or Configuration.ORIENTATION_PORTRAIT
	 */
	public void setViewOrientation(int viewOrientation)
	{
		// Must be a Configuration orientation constant, because it is compared with
		// deviceOrientation and ORIENTATION_LANDSCAPE.
		if (viewOrientation != this.viewOrientation)
		{
			scheduleLayoutRecalculation();
		}
			
		this.viewOrientation = viewOrientation;
	}
	
	
	/**
	 * Tells whether the keyboard must be always shown in landscape mode or just
	 * in the mode corresponding to the current screen
	 * @param value True if always must be landscape. False if no
	 */
	public void setAlwaysLandscape(boolean value)
	{
		if (value != bAlwaysLandscape)
		{
			scheduleLayoutRecalculation();
		}
			
		// Assigned before resume() so the sensor listener follows the new value. With false, this
		// enables the listener even while paused.
		bAlwaysLandscape = value;
		
		// Resume for enabling and disabling orientation changes
		resume();
	}


	
	/**
	 * Translates a point inside of a rectangle given its new orientation
	 * @return Point calculated on the new orientation
	 * @param p Point to be translated
	 * @param rectWidth Width of the bounding rectangle
	 * @param rectHeight Height of the bounding rectangle
	 * @param angle Rotation angle
	 */
	public static Point TranslatePoint(Point p, int rectWidth, int rectHeight, int angle)
	{
	     // Check for trivial case
	     if(angle == 0)
	          return new Point(p.x, p.y);
	     
	     if(angle == 90)
	          return new Point(rectHeight - p.y, p.x);
	     
	     if(angle == 180)
	          return new Point(rectWidth - p.x, rectHeight - p.y);
	     
	     // The same rotation that onTouch uses: (x, y) becomes (y, rectWidth - x). Angles other
	     // than 0, 90, 180 and 270 return an unchanged copy.
	     if(angle == 270)
	          return new Point(p.y, rectWidth - p.x);

	     return new Point(p);
	}

	/**
	 * Pause must be called when current activity pauses
	 * Disables the orientation listener and resets the virtual keyboard state
	 */
	public void pause()
	{
		disable();
		reset();
	}
	
	/**
	 * Resume must be called when current activity resumes
	 * Activates or disables orientation listener depending on landscape request or not
	 */
	public void resume()
	{
		if (bAlwaysLandscape)
			disable();
		else
			enable();
	}

	
	
	/**
	 * Draw layout elements into the canvas
	 * All keys must have set their x,y coordinates
	 * @param canvas Canvas in which we will draw
	 */
	public void drawLayout(Canvas canvas)
	{
		// Do not draw if we're not visible
		if (keyboardOverlayView == null || keyboardOverlayView.getVisibility() != View.VISIBLE)
			return;
		
		// Do not make anything if current layout is not set
		if (currMode == null)
			return;
		
		// If we need to recalculate the whole layout, then avoid painting for now
		if (bRecalculateLayout)
			return;
		
		// Do not draw unless we know the current layout orientation
		if (!bAlwaysLandscape && (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN || viewOrientation == OrientationEventListener.ORIENTATION_UNKNOWN))
			return;
		
		
		
		// Set defaults for now
		int keyboardWidth = this.keyboardWidth;
		int keyboardHeight = this.keyboardHeight;
		
		// Rotate if the keyboard is drawn rotated relative to the view
		if (!bAlwaysLandscape && deviceOrientation != viewOrientation)
		{
			// Rotating by 90 and shifting up by keyboardHeight maps keyboard coordinates back onto
			// the view, the inverse of the 270 translation in onTouch.
			canvas.rotate(90);
			canvas.translate(0, -this.keyboardHeight);
		}
		else if (bAlwaysLandscape && viewOrientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			canvas.rotate(90);
			canvas.translate(0, -this.keyboardHeight);
		}

		// Draw background
		Paint backpaint = new Paint();
		backpaint.setColor(Color.argb(alpha, 0, 0, 100));
		backpaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(new Rect(0, keyboardPosY, keyboardWidth, keyboardPosY + keyboardHeight), backpaint);
		
		// Drawing keys
		for (VKBDKey key : keyList)
		{
			Paint keyPaint = new Paint();
			keyPaint.setStyle(Paint.Style.FILL);
			keyPaint.setColor(mustHighlightKey(key)? Color.argb(alpha, 255, 255, 0) : Color.argb(alpha, 0, 0, 255));
			keyPaint.setShadowLayer(3, 0, 0, Color.BLACK);

			Paint textPaint = new Paint();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(mustHighlightKey(key)? Color.argb(alpha, 0, 0, 255) : Color.argb(alpha, 255, 255, 0));
			textPaint.setTextSize(27);
			textPaint.setShadowLayer(1, 0, 0, Color.BLACK);
			
			RectF keyRect = new RectF(key.getX(), key.getY(), key.getX() + key.getWidth(), key.getY() + key.getHeight());
			// The 2 px inset leaves a visible gap between neighbouring keys.
			keyRect.inset(2, 2);
			canvas.drawRoundRect(keyRect, 3, 3, keyPaint);

			if (mustDrawKey(key))
			{
				// Restrict drawing to the rectangle of the key
				canvas.save();
				canvas.clipRect(keyRect);
				
				Drawable dw = getKeyDrawable(key);
				if(dw != null)
				{
					// Draw key
					int x = (int)keyRect.centerX() - dw.getIntrinsicWidth() / 2;
					int y = (int)keyRect.centerY() - dw.getIntrinsicHeight() / 2;
					Rect bounds = new Rect(x, y, x + dw.getIntrinsicWidth(), y + dw.getIntrinsicHeight());
					dw.setBounds(bounds);
					dw.draw(canvas);
				}
				else
				{
					// Text must be converted from unicode or just leave as it is
					String keytext = getKeyString(key);
					// Draw key text
					if (keytext != null)
					{
						// ascent() is negative, so subtracting half of it lowers the baseline and
						// centres the text vertically.
						canvas.drawText(keytext, keyRect.centerX(), keyRect.centerY() - textPaint.ascent() / 2, textPaint);
					}
				}
				
				canvas.restore();
			}
		}

		if (!isExploring)
			return;
		
		// Set current key to postprocess drawing
		VKBDKey magnifiedKey = (currAlternativeKey != null? currAlternativeKey : currKey);
		
		
		String str = getKeyString(magnifiedKey);
		
		// Nothing is magnified for keys whose code cannot be turned into text, or for locale,
		// navigation or mode keys.
		if(str == null || !mustMagnifyKey(magnifiedKey))// Do not magnify if it is a locale string
			return;
		
		
		Paint keyPaint = new Paint();
		keyPaint.setColor(Color.BLACK);
		keyPaint.setStyle(Paint.Style.FILL);
		keyPaint.setShadowLayer(10, 0, 0, Color.WHITE);
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(150);
		
		// The lens is placed from currKey even when an alternative is shown, so it stays put while
		// alternatives change.
		Rect lensRect = getLensRect(currKey, str, textPaint);
		
		if (lensRect == null)
			return;
		
		canvas.drawRect(lensRect, keyPaint);

		
		// Center text relative to the new keyrect
		canvas.drawText(str, lensRect.centerX(),
			lensRect.centerY() + textPaint.descent(), textPaint);
	}
	
	/**
	 * Gets the lens to be drawn over the app view
	 * @param key Key selected. If null, null will be returned
	 * @param str String key representation
	 * @param paint Paint which will be drawn over the lens
	 * @return Rectangle of the lens. Null if no key
	 */

	private Rect getLensRect(VKBDKey key, String str, Paint paint)
	{
		if (key == null)
			return null;
		
		// Measure the text to get the background rectangle
		Rect keyRect = new Rect();
		paint.getTextBounds(str, 0, str.length(), keyRect);
		int x, y;

		Rect lensRect = new Rect();

		// With the keyboard filling the view, the lens goes to the half opposite the key, 40 px
		// from the edge, so the finger does not cover it. In portrait, it is centred in the area
		// above the keyboard.
		if (keyboardPosY <= 0)
		{
			if (key.getX() + key.getWidth() < keyboardWidth / 2)
				x = keyboardWidth - keyRect.width() - 40;
			else
				x = 40;
			
			y = (keyboardHeight - keyRect.height()) / 2;
		}
		else
		{
			x = (keyboardWidth - keyRect.width()) / 2;
			y = keyboardPosY / 2 - keyRect.height() / 2;
		}
		lensRect.set(x, y, x + keyRect.width(), y + keyRect.height());
		// A negative inset grows the lens by 20 px on each side around the text.
		lensRect.inset(-20, -20);
		
		return lensRect;
	}
	
	/**
	 * Returns the string to be drawn on the given key
	 * @param key Key whose string will be returned
	 * @return Null if key passed is not valid or the string representation
	 */
	private String getKeyString(VKBDKey key)
	{
		String str = null;
		
		if (key != null)
		{
			// Get decoded version of the UNICODE
			String code = (key).getCode();
			
			try
			{
				// Codes starting with "0x" are hexadecimal character values. For example, "0x41"
				// is drawn as "A". A code that fails to parse yields null, and no text is drawn.
				str = code.startsWith("0x") ? "" + (char)Integer.parseInt(code.substring(2), 16) : code;
			}
			catch (Exception e) {}
		}
		
		return str;
	}
	
	/**
	 * Returns a drawable element to be drawn on the given key
	 * @param key Key whose drawable will be returned
	 * @return Null if the key has no drawable or a drawable object that is a representation of the given key
	 */
	private Drawable getKeyDrawable(VKBDKey key)
	{
		// If shift key
		if (key.getSpeak().equalsIgnoreCase("locale:shift"))
			return context.getResources().getDrawable(R.drawable.access_kbicon_shift);
	
		// If key is delete key
		if (key.getSpeak().equalsIgnoreCase("locale:backspace"))
			return context.getResources().getDrawable(R.drawable.access_kbicon_del);

		// If key is enter key
		if (key.getSpeak().equalsIgnoreCase("locale:enter"))
			return context.getResources().getDrawable(R.drawable.access_kbicon_enter);
		
		// If key is symbol key
		if (key.getSpeak().equalsIgnoreCase("locale:symbol"))
			return context.getResources().getDrawable(R.drawable.access_kbicon_sym);

		return null;
	}
	
	
	/**
	 * Returns whether key's content must be drawn
	 * The space key is drawn without content.
	 * @param key Key to check
	 * @return False if key passed is not valid or its content must not be drawn
	 */
	private boolean mustDrawKey(VKBDKey key)
	{
		if (key == null)
			return false;
		
		if (key.getSpeak().equalsIgnoreCase("locale:space"))
			return false;
		
		return true;
	}
	
	private boolean mustHighlightKey(VKBDKey key)
	{
		if (key == null)
			return false;
		
		// Hashtable.contains tests values. Each key is stored as its own value, so this is a
		// membership test.
		if (flashList.contains(key) || currKey == key || (key.getCode().equalsIgnoreCase(VirtualKeyboard.SHIFT_KEY) && temporarilyInShiftMode))
			return true;
		
		return false;
	}
	
	
	public static boolean isSymbolMode(String modename)
	{
		if (modename == null)
			return false;
		
		return modename.toLowerCase().contains(MODE_QWERTYSYMBOL.toLowerCase());
	}
	
	/**
	 * Returns whether the key must be shown magnified while exploring.
	 * Locale keys, navigation toggle keys and mode jump keys are not magnified.
	 * @param key Key to check
	 * @return False if key passed is not valid or must not be magnified
	 */
	public boolean mustMagnifyKey(VKBDKey key)
	{
		if (key == null)
			return false;
		
		// Any speak text containing "locale" anywhere counts as a locale key.
		if (!key.getSpeak().contains("locale") && !key.getCode().equalsIgnoreCase(TOGGLE_NAV_KEY) && !isJumpToModeKey(key))
			return true;
		
		return false;
	}
	
	
	/**
	 * Sets the view which it is possible to draw onto
	 * 
	 * Used to update the view when a key must be shown
	 */
	public void setKeyboardOverlayView(View keyboardOverlayView)
	{
		this.keyboardOverlayView = keyboardOverlayView;
	}
	
	
	/**
	 * Used to schedule the layout position and shape recalculation.
	 * It is supposed to be called anytime the layout shape and/or position must change
	 */
	private void scheduleLayoutRecalculation()
	{
		// The flag is always set. The 200 ms message is posted only when an overlay view exists;
		// otherwise recalculation waits for the next touch or forceRecalculateLayout. Until then
		// drawLayout draws nothing.
		clearEventHandlerMessages(EVENT_HANDLER_MSG_RECALCULATELAYOUT);
		
		bRecalculateLayout = true;
		
		if (keyboardOverlayView != null)
		{
			Message msg;
			msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_RECALCULATELAYOUT;
			msg.obj = this;
			touchEventHandler.sendMessageDelayed(msg, 200);
		}
	}

	
	/**
	 * Updates the view to flash the given key
	 * @param key Key to flash
	 */
	private void flashKey(VKBDKey key)
	{
		// Quit the ongoing flash refresh message and send a new one
		clearEventHandlerMessages(EVENT_HANDLER_MSG_FLASHREFRESH);
		
		// Without an overlay there is nothing to repaint, so no flash is kept.
		if (keyboardOverlayView == null)
		{
			flashList.clear();
			return;
		}

		// Insert key as flash element and schedule a repaint on its duration milis
		if (!flashList.contains(key))
			flashList.put(key, key);
		
		// One FLASHREFRESH, KEY_FLASH_DURATION (150 ms) after the latest flash, clears all flashed
		// keys together.
		Message msg;
		msg = Message.obtain();
		msg.what = EVENT_HANDLER_MSG_FLASHREFRESH;
		msg.obj = this;
		touchEventHandler.sendMessageDelayed(msg, KEY_FLASH_DURATION);
	
		keyboardOverlayView.invalidate();
	}

	

	
	/**
	 * Gets current virtual keyboard listener
	 * @return Null if not set (invalid). Current listener
	 */
	public VirtualKeyboardListener getListener()
	{
		return listener;
	}
	
	/**
	 * Selects the key under the given event once per counted tap,
	 * flashing it, and then resets the current key.
	 * @param event Mouse down event
	 */
	private void handleTap(MotionEvent event)
	{
		if (event != null)
		{
			// Get key under finger. Key won't exist if null
			VKBDKey key;
			// The key under the finger-down point is selected once per counted tap. A double tap
			// types a key twice, and a double tap on shift leaves shift unchanged.
			for (int i = 0; i < tapCount; i++)
			{
				key = getKeyFromXY((int)event.getX(), (int)event.getY());

				// If key is valid
				if (key != null)
				{
					// Flash key
					flashKey(key);
					// User has selected a key
					selectKey(key, true);
				}
			}
		}

		// Reset key as we're supposed to start a new one again
		resetKey();
	}

	private void setShiftState(boolean shiftState)
	{
		this.shiftState = shiftState;

		// Set shifted state per key
		for (VKBDKey keyAux : keyList) keyAux.setIsShifted(shiftState);
		
	}
	
	public boolean isShifted()
	{
		return this.shiftState;
	}
	
	
	/**
	 * This will determine if we must show the numeric row or not
	 * @param value True if numeric row is required. False if not
	 */
	public void setShowNumericRow(boolean value)
	{
		bShowNumericRow = value;
	}


	
	/**
	 * Resets current events and state. After this, every event or key or alternative key has to reset to NULL.
	 */
	public void reset()
	{
		// Layout, mode and key positions are kept. Only transient touch state and pending timers
		// are dropped.
		flashList.clear();

		tapCount = 0;
		isExploring = false;
		temporarilyInShiftMode = false;
		shiftState = false;

		isExploringAlt = false;
		isTogglingAlt = false;
		currKey = null;
		currAlternativeKey = prevAlternativeKey = null;
		
		// Stop all events
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_TAPCOUNT);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_RECALCULATELAYOUT);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_FLASHREFRESH);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
	}
	
	
	/**
	 * VirtualKeyboardGestureListener extends from GestureListener and allows
	 * to listen to user's fling and long press gestures
	 */
	private class VirtualKeyboardGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
			tapCount = 0;
			
			if (isExploring)
				return true;
			
			// Flings while exploring or without a start event do nothing, and so do flings shorter
			// than 120 px on both axes. Every fling cancels a pending tap.
			if (e1 == null || e2 == null)
				return true;
			
			// Make significant movement at least
			if (Math.abs(e1.getX() - e2.getX()) <= 120 &&
				Math.abs(e1.getY() - e2.getY()) <= 120)
			{
				return true;
			}

			// Take most important value for taking action
			if (Math.abs(velocityX) > Math.abs(velocityY))
			{
				// A multi-finger fling only acts to the left, where it asks to close. A
				// multi-finger fling to the right does nothing.
				if (pointerCount > 1)
				{
					if (velocityX < 0)
						if (listener != null)
							listener.onRequestClose();
				}
				else if (listener != null)
				{
					if (velocityX < 0)
						listener.onArrowKey(VirtualKeyboard.ARROW_LEFT);
					else
						listener.onArrowKey(VirtualKeyboard.ARROW_RIGHT);
				}
			}
			else if (listener != null)
			{
				// Negative vertical velocity means an upward fling.
				if (velocityY < 0)
					listener.onArrowKey(VirtualKeyboard.ARROW_UP);
				else
					listener.onArrowKey(VirtualKeyboard.ARROW_DOWN);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			// A long press cancels the pending tap, so the touch that starts exploring is not also
			// typed.
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);

			tapCount = 0;
			
			// Long press will always make the vkbd exploration to begin.
			if (isExploring)

				return;

			startExploring();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{// Nothing to do. Taps are handled in onTouch
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
			
			
		}
	}
	
	
}
