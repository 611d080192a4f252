package es.cylatro.android.lib.accessibility.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.asr.AccessibleASR;
import es.cylatro.android.lib.accessibility.asr.AccessibleASRListener;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursor;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorListener;
import es.cylatro.android.lib.accessibility.reviewcursor.BrailleReviewCursor;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleNavigationView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VKBDKey;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboard;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardData;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class for managing the input.
 */
public class AccessibilityInputManager
	implements
		AccessibleReviewCursorListener,
		Window.Callback,
		AdapterView.OnItemClickListener,
		VirtualKeyboardListener,
		AccessibleASRListener,
		AccessibilityInputSimulator,
		BrailleClientCallback
{
	
	/**
	 * MuteState enum.
	 */
	private enum MuteState
	{
		/**
		 * Records whether speech was already muted when braille command 1000 muted it
		 * automatically, so command 1001 unmutes only when the saved state is NOT_MUTED; UNKNOWN
		 * is the state before any automatic mute.
		 */
		UNKNOWN,
		MUTED,
		NOT_MUTED
	}

	/**
	 * Speech recognition state enum.
	 */
	private enum ASRState
	{
		/**
		 * Recognition moves from eNone to eInitializing when the recognizer accepts a start, to
		 * eRecognizing in onASRStarted and to eWaitingConfirmation when results arrive; it returns
		 * to eNone on accept, on error, when the candidate reset message fires, and when a cursor
		 * or the virtual keyboard is switched on or off.
		 */
		eNone,
		eInitializing,
		eRecognizing,
		eWaitingConfirmation
	}

	/**
	 * Input state enum.
	 */
	private enum InputState
	{
		/**
		 * Only one mode is active at a time. Taps, flings and key long presses act only in
		 * eNormal; the other values route touches to the review cursor, the virtual keyboard or
		 * the braille cursor, and the deactivate methods bring the state back to eNormal.
		 */
		eNormal,
		eReviewCursor,
		eVirtualKeyboard,
		eBrailleCursor
	}
	
	/**
	 * Reference to the AccessibilityInputSimulatorDefault.
	 * 
	 * Keeps the default implementation of the AccessibilityInputSimulator interface
	 * reachable even when the input simulator is replaced.
	 */
	private AccessibilityInputSimulatorDefault inputSimulatorDefault;

	/**
	 * Mute state before automatic braille muting.
	 */
	private MuteState mPrevMuteState = MuteState.UNKNOWN;
	
	/**
	 * Reference to the current reviewCursor.
	 */
	private AccessibleReviewCursor reviewCursor = null;

	/**
	 * Reference to the Braille Review Cursor
	 */
	private BrailleReviewCursor brailleCursor = null;

	/**
	 * Reference to the current ViewGroup.
	 */
	private ViewGroup view = null;

	/**
	 * Reference to the current Window.
	 */
	private Window window = null;

	/**
	 * Reference to the long press timer.
	 */
	private CountDownTimer longPressTimer = null;

	/**
	 * Long press key code.
	 */
	private int longPressKeyCode = KeyEvent.KEYCODE_UNKNOWN;

	/**
	 * Reference to the original Window.Callback.
	 */
	private Window.Callback originalWindowCallback = null;

	/**
	 * True if key events must be bypassed.
	 */
	private boolean bypassKeyEvents = false;

	/**
	 * True if the key event is private.
	 */
	private boolean privateKeyEvent = false;

	/**
	 * Reference to the Accessible Quick Menu Listener.
	 */
	private AccessibleQuickMenuListener quickMenuListener = null;

	/**
	 * Reference to the Accessible Quick Menu.
	 */
	private AccessibleOptionsMenu quickMenu = null;

	/**
	 * Reference to the current TTS.
	 */
	private SpeechClient tts = null;
	
	/**
	 * Reference to the current Braille Client
	 */
	private BrailleClient brailleClient = null;

	/**
	 * True if the quick menu is showing.
	 */
	private boolean showingQuickMenu = false;

	/**
	 * The focusview on pen down.
	 */
	private AccessibleView focusViewOnDown = null;

	/**
	 * Reference to the gesture detector object.
	 */
	private GestureDetector gestureDetector = null;

	/**
	 * Pointer actual position
	 */
	private MotionEvent mouseDownEvent = null;

	/**
	 * Reference to the event handler.
	 */
	private Handler eventHandler = null;

	/** message type for the event handler (Tap count completed). */
	private final static int EVENT_HANDLER_MSG_TAPCOUNT = 1;
	/** message type for the event handler (Long Press). */
	private final static int EVENT_HANDLER_MSG_LONGPRESSKEY = 2;
	/** message type for the event handler (Review Cursor Enter). */
	private final static int EVENT_HANDLER_MSG_REVIEWCURSORENTER = 3;
	/** message type for the event handler (Candidate Reset). */
	private final static int EVENT_HANDLER_MSG_RESET_CANDIDATE = 4;
	/** message type for the event handler (Speak Volume). */
	private final static int EVENT_SPEAK_SYSTEM_VOLUME = 5;
	/** message type for the event handler (Check focus change). */
	private final static int EVENT_HANDLER_MSG_CHECKFOCUSCHANGE = 6;

	/**
	 * The tap count.
	 */
	private int tapCount = 0;

	/**
	 * Reference to the Virtual Keyboard.
	 */
	private VirtualKeyboard virtualKeyboard = null;

	/**
	 * Virtual keyboard layout data.
	 */
	private VirtualKeyboardData virtualKeyboardData = null;

	/**
	 * Reference to the vibrator.
	 */
	private Vibrator vibrator = null;

	/**
	 * Reference to the current context.
	 */
	private Context context = null;

	/**
	 * HashMap for locales.
	 */
	private HashMap<String, Integer> virtualKeyboardLocales = null;

	/**
	 * Reference to the top level accessible view.
	 */
	private AccessibleView topLevelAccessibleView = null;
	
	/**
	 * Original window callbacks per window.
	 */
	private HashMap<Window, Window.Callback> originalCallbackList = null;

	/**
	 * Reference to the current sound manager.
	 */
	private SoundManager soundManager = null;

	/**
	 * Reference to the speech recognition.
	 */
	private AccessibleASR accessibleASR = null;
	
	/**
	 * Reference to the input simulator.
	 */
	private AccessibilityInputSimulator inputSimulator = null;

	/**
	 * True if Virtual Keyboard Overlay Added.
	 */
	private boolean bOverlayAdded = false;

	/**
	 * True if is a text input allowed.
	 */
	private boolean textInputAllowed = false;
	
	/**
	 * Reference to the sensor manager.
	 */
	private AccessibilitySensorManager sensorManager = null;

	/**
	 * Current input state.
	 */
	private InputState inputState = InputState.eNormal;

	/**
	 * Current ASR state.
	 */
	private ASRState asrState = ASRState.eNone;

	/**
	 * Current ASR candidate.
	 */
	private String asrCandidate = null;

	/**
	 * Current ASR candidate position.
	 */
	private int asrCandidatePos = 0;

	/**
	 * True if long press has already been processed.
	 */
	private boolean longPressProcessed = false;

	/**
	 * Reference to the current ASR match list.
	 */
	private ArrayList<String> asrMatchList = new ArrayList<String>();

	/**
	 * Current position.
	 */
	private int asrCandidateIndex = 0;

	/**
	 * Pointer counter
	 */
	private int pointerCount = 0;

	/**
	 * Value for volume control stream.
	 */
	private int volumeControlStream = -1;
	
	/**
	 * Delay volume report
	 */
	private final static int VOLUME_REPORT_DELAY = 200;

	/**
	 * Non music strams report delay
	 */
	private final static int VOLUME_REPORT_DELAY_NONMUSIC = 2000;

	/**
	 * Delay after first stream report
	 */
	private final static int VOLUME_REPORT_REPEAT = 5000;

	/**
	 * Wall-clock time of the last spoken volume level; -1 means nothing has been reported yet, so
	 * the first report also names the stream.
	 */
	private long lastVolumeReportTime = -1;
	
	/**
	 * Reference to the audio manager.
	 */
	private AudioManager audioManager = null;
	
	/**
	 * Shared preferences
	 */
	private SharedPreferences sharedPreferences = null;
	
	/**
	 * Reference to the keyboard overlay view.
	 */
	private KeyboardOverlay keyboardOverlay = null;

	/**
	 * Screen size
	 */
	private int screenWidth = 0;
	/**
	 * Filled by updateScreenInfo from the default display; the virtual keyboard receives the same
	 * width and height for its layout.
	 */
	private int screenHeight = 0;
	private int screenOrientation = 0;
	/**
	 * Rotation reported by Display.getOrientation, kept apart from screenOrientation, which comes
	 * from the Configuration.
	 */
	private int screenAngle = 0;
	
	/**
	 * True if mouse up received.
	 */
	private boolean mouseUpReceived = false;
	
	/**
	 * Reference to the call manager.
	 */
	private TelephonyManager telephonyManager = null;
	
	/**
	 * True if a first key down has been received.
	 */
	private boolean firstKeyDownReceived = false;
	
	/**
	 * Configuration receiver.
	 */
	private BroadcastReceiver configurationReceiver = null;
	
	/**
	 * MA Focus receiver.
	 */
    private BroadcastReceiver maFocusReceiver = null;
    
    /**
     * Privacy mode receiver
     */
    private BroadcastReceiver privacyConfigReciever = null;
	
	/**
	 * Reference to the window manager.
	 */
	private WindowManager windowManager = null;

	/**
	 * True if virtual keyboard is always on.
	 */
	private boolean bVirtualKeyboardAlwaysOn = false;	

	/**
	 * The time of the toggle navigation mode events
	 */
	private long toggleNavigationModeTime = -1;	

	/**
	 * The accessibility manager utility class reference
	 */
	private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();

	/**
	 * True from a hover enter or move until the hover exit, so a second hover enter inside the
	 * same hover sequence is not turned into a second touch down.
	 */
	private boolean hoverDown = false;
	/**
	 * Set only while dispatchGenericMotionEvent is forwarding a synthesized touch event into
	 * dispatchTouchEvent.
	 */
	private boolean calledFromHoverHandler = false;
    /**
     * Updated in onWindowFocusChanged; the focus broadcast receiver re-registers this object as
     * braille callback only while it is true.
     */
    private boolean bWindowHasFocus = false;

	/**
	 * Raw coordinates of the last ACTION_DOWN, without the decor offset; moves that stay within
	 * the touch slop of this point are dropped in dispatchTouchEvent.
	 */
	private float nLastTouchEventX = -1;
	private float nLastTouchEventY = -1;
	
	/**
	 * Scroll directions
	 */
	public final static int SCROLL_DOWN	= 0;
	/**
	 * Direction codes for onAccessibleTouchScroll; onFling and onArrowKey translate their input
	 * into these values.
	 */
	public final static int SCROLL_UP	= 1;
	public final static int SCROLL_LEFT	= 2;
	public final static int SCROLL_RIGHT	= 3;
	
	/** The delay for the ASR Candidate reset timer (in milliseconds). */
	private final static int RECOGNIZER_CANDIDATE_TIMER = 5000;

	/** The delay for single tap (in milliseconds). */
	private final static int SINGLE_TAP_DELAY = 600;

	/** The delay for review cursor enter (in milliseconds). */
	private final static int REVIEW_CURSPR_ENTER_DELAY = 700;
	
	/**
	 * Class constructor.
	 */
	public AccessibilityInputManager(Context context)
	{
		// The context is stored first because every system service lookup, the receivers and the
		// keyboard below need it; windowManager must also exist before updateScreenInfo runs at
		// the end.
		this.context = context;

		// Used to read the call state, so volume key releases are let through while ringing and
		// proximity does not silence speech during a call.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// The sensor manager gets this object so it can call back into it; shutDown stops it.
		sensorManager = new AccessibilitySensorManager(context, this);

		originalCallbackList = new HashMap<Window, Window.Callback>();
		// The listener only counts downs, reports flings and starts the review cursor on a long
		// press; the actual tap decisions are made later in the Handler.
		gestureDetector = new GestureDetector(new GestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		// The review cursor exists from the start; setReviewCursorEnabled(false) removes it, which
		// also turns off its touch-down activation.
		reviewCursor = new AccessibleReviewCursor();
		reviewCursor.setEventListener(this);

		brailleCursor = new BrailleReviewCursor();
		
		// The keyboard reports exploring, key selection and mode changes back through the
		// VirtualKeyboardListener methods of this class.
		virtualKeyboard = new VirtualKeyboard(context);
		virtualKeyboard.setListener(this);
		
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		// The manager acts as its own input simulator by default
		this.inputSimulator = this;
		// The manager's own simulateKey, simulateChar and simulateString end in this default
		// simulator, so replacing inputSimulator through setInputSimulator still leaves the
		// default behavior reachable.
		this.inputSimulatorDefault = new AccessibilityInputSimulatorDefault(this);

		// Every delayed gesture decision runs here, on the looper of the thread that built the
		// manager; posting and removing messages by type is what cancels or replaces a pending
		// decision.
		eventHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					if (msg.what == EVENT_SPEAK_SYSTEM_VOLUME)
					{
						speakSystemVolume();
					}
					else if (msg.what == EVENT_HANDLER_MSG_TAPCOUNT)
					{
						// Example: a down at 0 ms posts a tap message for 600 ms; a second down at
						// 300 ms removes it and posts one for 900 ms, so at 900 ms tapCount is 2
						// and a double tap fires. With one down and the finger still held (no up
						// yet), nothing fires here and the review cursor message due at 700 ms
						// takes over. Counts above three do nothing.
						if (tapCount == 1 && mouseUpReceived) inputSimulator.onAccessibleSingleTap();
						else if (tapCount == 2) inputSimulator.onAccessibleDoubleTap();
						else if (tapCount == 3) inputSimulator.onAccessibleTripleTap();
					}
					else if (msg.what == EVENT_HANDLER_MSG_LONGPRESSKEY)
					{
						// longPressKeyCode was set on the key's first ACTION_DOWN and stays set
						// until the key is released.
						inputSimulator.onAccessibleLongPress(longPressKeyCode);
					}
					else if (msg.what == EVENT_HANDLER_MSG_REVIEWCURSORENTER)
					{
						activateReviewCursor();
					}
					else if (msg.what == EVENT_HANDLER_MSG_RESET_CANDIDATE)
					{
						// Dropping out of eWaitingConfirmation makes later taps, swipes and keys
						// act normally again instead of choosing among candidates.
						asrState = ASRState.eNone;
					}
					else if (msg.what == EVENT_HANDLER_MSG_CHECKFOCUSCHANGE)
					{
						handleCheckFocusChange();
					}
				}
				catch (Exception e)
				{
					// An exception in any branch is logged and the Handler keeps serving later
					// messages.
					AccessibilityApplicationBase.contextAddToCrashLog(getContext(), e);
				}
				
				// Runs after every message type, so any delivered message, including a volume
				// report, starts the next tap sequence from zero.
				tapCount = 0;
			}
		};

		// Maps key speak tokens and mode names to string resources; onExploringNewKey looks up a
		// key's speak text here and falls back to the raw text when the token is absent.
		virtualKeyboardLocales = new HashMap<String, Integer>();
		virtualKeyboardLocales.put("locale:enter", new Integer(R.string.access_virtualkeyboard_enter_key));
		virtualKeyboardLocales.put("locale:backspace", new Integer(R.string.access_virtualkeyboard_backspace_key));
		virtualKeyboardLocales.put("locale:space", new Integer(R.string.access_virtualkeyboard_space_key));
		virtualKeyboardLocales.put("locale:shift", new Integer(R.string.access_virtualkeyboard_shift_key));
		virtualKeyboardLocales.put("locale:symbol", new Integer(R.string.access_virtualkeyboard_symbol_key));
		virtualKeyboardLocales.put("Numeric", new Integer(R.string.access_virtualkeyboard_modename_numeric));
		virtualKeyboardLocales.put("Symbol", new Integer(R.string.access_virtualkeyboard_modename_symbol));
		virtualKeyboardLocales.put("QWERTYLowerCase", new Integer(R.string.access_virtualkeyboard_modename_qwertylowercase));
		virtualKeyboardLocales.put("QWERTYUpperCase", new Integer(R.string.access_virtualkeyboard_modename_qwertyuppercase));
		
		// Built early so getKeyboardOverlayView has a view; activateVirtualKeyboard may replace it
		// with a fresh instance.
		keyboardOverlay = new KeyboardOverlay(context);
		
		// initialize Configuration receiver
		initializeConfigurationReceiver();
		
		// Fills the screen fields and sizes the virtual keyboard before any keyboard use.
		updateScreenInfo();
	}

	/**
	 * Return the input simulator default
	 * @return
	 */
	public AccessibilityInputSimulatorDefault getInputSimulatorDefault() 
	{
		return this.inputSimulatorDefault;
	}

	/**
	 * Gets the Context of this application.
	 * 
	 * @return The Context used to create this instance of this class.
	 */
	public Context getContext()
	{
		return this.context;
	}

	/**
	 * Is a text input allowed.
	 * 
	 * @return <code>true</code> if it is allowed; <code>false</code> otherwise.
	 */
	public boolean isTextInputAllowed()
	{
		return textInputAllowed;
	}

	/**
	 * Sets if is a text input allowed.
	 * 
	 * @param textInputAllowed
	 *          Whether is allowed or not.
	 */
	public void setTextInputAllowed(boolean textInputAllowed)
	{
		// When true, long-pressing the volume keys opens recognition or the keyboard whatever the
		// focus; when false, onAccessibleLongPress first checks that the focused view is an edit
		// view with a non-null input type.
		this.textInputAllowed = textInputAllowed;
	}
	
	/**
	 * Sets the current input simulator.
	 * @param simulator Input simulator to be used.
	 */
	public void setInputSimulator(AccessibilityInputSimulator simulator)
	{
		// The replacement receives taps, long presses, scroll fallbacks, typed text and navigation
		// toggles; callers that check for null skip their fallback key when it is null.
		inputSimulator = simulator;
	}

	/**
	 * Sets the Accessible Speech Recognition.
	 * 
	 */
	public void setAccessibleASR(AccessibleASR asr)
	{
		accessibleASR = asr;
	}

	/**
	 * Enable override of keyboard.
	 */
	public void setBypassKeyEvents(boolean bBypass)
	{
		// While true, dispatchKeyEvent skips candidate navigation and long-press timing and
		// forwards keys directly; sendKeyUpDownToSelf sets it back to false.
		bypassKeyEvents = bBypass;
	}

	/**
	 * VirtualKeyboard always on.
	 */
	public void setVirtualKeyboardAlwaysOn(boolean bAlwaysOn)
	{
		// While true, long-press volume up cannot toggle the keyboard, onRequestClose leaves it
		// open and losing window focus does not close it.
		bVirtualKeyboardAlwaysOn = bAlwaysOn;
	}

	/**
	 * Enable or disable the current review cursor
	 * @param enabled
	 */
	public void setReviewCursorEnabled(boolean enabled)
	{
		// A null cursor makes activateReviewCursor fall back to eNormal and stops
		// dispatchTouchEvent from scheduling it; enabling builds a new cursor, so any previous
		// cursor state is lost.
		if(enabled == false)
		{
			this.reviewCursor = null;
		}
		else
		{
			this.reviewCursor = new AccessibleReviewCursor();
			this.reviewCursor.setEventListener(this);
		}
	}
	
	/**
	 * Initialize the configuration receiver.
	 */
	private void initializeConfigurationReceiver()
	{
		// Each receiver is registered only while its field is null, and
		// releaseConfigurationReceiver nulls the fields, so a resume after pause registers each
		// one exactly once.
		if (configurationReceiver == null)
		{
			configurationReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// A configuration change such as rotation refreshes the screen fields so the
					// keyboard layout follows the new size.
					if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
					{
						updateScreenInfo();
					}
				}
			};
			
			context.registerReceiver(configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		}
		
		if (maFocusReceiver == null)
        {
            maFocusReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Acts only when a braille client is set and this window has focus, so among
                    // several managers listening for the broadcast the focused one takes the
                    // braille callback; a missing timestamp extra reads as 0.
                    if (intent.getAction().equals("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS") && brailleClient != null)
                    {
                        long nTimeStamp = intent.getLongExtra("timestamp", 0);
                        if (bWindowHasFocus)
                        {
                            Log.i("FOCUS", "InputManager received broadcast to request focus: " + nTimeStamp+" bWindowHasFocus: "+bWindowHasFocus);
                            registerAsBrailleCallback(nTimeStamp);
                        }
                    }
                }
            };
            
            context.registerReceiver(maFocusReceiver, new IntentFilter("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS"));
        }
		
        if (privacyConfigReciever == null)
        {
        	privacyConfigReciever = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Re-applies the window alpha from the privacy preference when the setting
                    // changes.
                    if (intent.getAction().equals("es.cylatro.android.lib.accessibility.util.BROADCAST_ACTION_PRIVACY"))
                    {
                    	togglePrivacyScreen();
                    }
                }
            };
            
            context.registerReceiver(privacyConfigReciever, new IntentFilter("es.cylatro.android.lib.accessibility.util.BROADCAST_ACTION_PRIVACY"));
        }
	}
	
	/**
	 * Release the configuration receiver.
	 */
	private void releaseConfigurationReceiver()
	{
		// Unregisters and nulls each receiver so initializeConfigurationReceiver can register it
		// again later.
		if (configurationReceiver != null)
		{
			context.unregisterReceiver(configurationReceiver);
			configurationReceiver = null;
		}
		
        if (maFocusReceiver != null)
        {
            context.unregisterReceiver(maFocusReceiver);
            maFocusReceiver = null;
        }
        
        if (privacyConfigReciever != null)
        {
        	context.unregisterReceiver(privacyConfigReciever);
        	privacyConfigReciever = null;
        }
	}
	
	/**
	 * Update screen information.
	 */
	private void updateScreenInfo()
	{
		// Reads display size and rotation plus the configuration orientation, and pushes
		// orientation and size to the virtual keyboard; runs at construction, on each
		// configuration change and each time the keyboard is activated.
		try
		{
			Configuration config = context.getResources().getConfiguration();
			Display display = windowManager.getDefaultDisplay();
			
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			screenOrientation = config.orientation;
			screenAngle = display.getOrientation();
			
			if (virtualKeyboard != null)
			{
				virtualKeyboard.setViewOrientation(config.orientation);
				virtualKeyboard.setViewSize(screenWidth,screenHeight);
			}
			
			Log.i("EDIT","Screen Size: "+screenWidth+" "+screenHeight);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	

	/**
	 * Set a value for volume control strem.
	 * 
	 * @param stream The stream to set.
	 */
	public void setVolumeControlStream(int stream)
	{
		// -1, the initial value, keeps speakSystemVolume silent; STREAM_MUSIC uses the 200 ms
		// report delay, any other stream the 2000 ms delay.
		volumeControlStream = stream;
	}

	/**
	 * Set a value for sound manager.
	 * 
	 * @param manager The sound manager.
	 */
	public void setSoundManager(SoundManager manager)
	{
		soundManager = manager;
	}

	/**
	 * Get the current review cursor.
	 * 
	 * @return The current review cursor.
	 */
	public AccessibleReviewCursor getReviewCursor()
	{
		return reviewCursor;
	}

	/**
	 * Get the current TTS.
	 * 
	 * @return The current TTS.
	 */
	public SpeechClient getSpeechClient()
	{
		return tts;
	}

	/**
	 * Clear Event Handler.
	 */
	private void clearEventHandlerMessages(int msgType)
	{
		// Removes only pending messages of the given type; a message already being handled still
		// runs.
		eventHandler.removeMessages(msgType);
	}

	/**
	 * Clear Input Event Handler.
	 */
	private void clearInputEventHandlerMessages()
	{
		// Cancels both the pending tap decision and the pending review cursor start; used on each
		// new down, on a fling, on a gesture long press and when a key long-press timer fires.
		clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
		clearEventHandlerMessages(EVENT_HANDLER_MSG_REVIEWCURSORENTER);
	}
	
	/**
	 * Sets the current ViewGroup.
	 * 
	 * @param viewGroup
	 *          A ViewGroup object.
	 */
	public void setView(ViewGroup viewGroup)
	{
		// This group is the root for focus lookups, the host of the keyboard overlay and the view
		// handed to the review cursor.
		view = viewGroup;
	}

	/**
	 * Set the current top level view. If is null, each time we request for the focus element, we will look to
	 * find the hierarchy. Please configure this view to null when the top view change, for example, when a popup window appears
	 * @param view
	 */
	public void setTopLevelAccesibleView(AccessibleView view) 
	{
		// While set, getAccessibleViewWithFocus returns it without looking at real focus, and
		// activateBrailleCursor uses it as root when it is a ViewGroup.
		topLevelAccessibleView = view;
	}

	/**
	 * Sets the current Window.
	 * 
	 * @param wnd
	 *          A Window object.
	 */
	public void setEventWindow(Window wnd)
	{
		// Passing null forgets the current window's saved callback; the window's own callback is
		// not restored.
		try
		{
			if (wnd == null)
			{
				originalWindowCallback = null;
				
				if (window != null)
				{
					originalCallbackList.remove(window);
				}
				
				window = null;
				return;
			}

			window = wnd;
			
			// A window already wrapped must not be wrapped again, or the saved original would be
			// this object and forwarding would loop; the saved callback is looked up instead.
			// Example: set window A, then a popup window B, then A again: A's callback is already
			// this, so A's original comes back from the map.
			if (window.getCallback() == this)
			{
				originalWindowCallback = originalCallbackList.get(window);
				return;
			}
			
			originalWindowCallback = window.getCallback();
			window.setCallback(this);
			originalCallbackList.put(window, originalWindowCallback);
			
			// The privacy alpha is applied once when a window is first wrapped.
			togglePrivacyScreen();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Sets the Accessible Quick Menu Listener.
	 * 
	 * @param listener
	 *          An AccessibleQuickMenuListener object.
	 */
	public void setQuickMenuListener(Context ctx, AccessibleQuickMenuListener listener)
	{
		// Replaces the stored context as well, and builds a new quick menu from the given context
		// each call.
		context = ctx;
		quickMenuListener = listener;
		quickMenu = new AccessibleOptionsMenu(ctx);
	}

	/**
	 * Sets the TTS.
	 * 
	 * @param client
	 *          A speech client instance.
	 */
	public void setSpeechClient(SpeechClient client)
	{
		tts = client;
	}
	
	/**
	 * Sets the Braille Client
	 * 
	 * @param client
	 */
	public void setBrailleClient(BrailleClient client)
	{
		brailleClient = client;
	}
	
	/**
	 * Callback issued when review cursor has been enabled.
	 */
	public void onReviewCursorActivated()
	{
		// Points the activated cursor at the current view group so it explores the same hierarchy
		// the gestures act on.
		reviewCursor.setView(view);
	}

	/**
	 * Callback issued when review cursor has been deactivated.
	 */
	public void onReviewCursorDeactivated()
	{
	}

	/**
	 * Callback issue when the review cursors has handle the focus.
	 */
	public void onReviewCursorFocus(AccessibleReviewCursorElement element)
	{
	}

	/**
	 * Gets the accessible element that has been focused.
	 *
	 * @param view_
	 * 			optional view to search
	 * 
	 * @return AccessibleView.
	 */
	public AccessibleView getAccessibleViewWithFocus(ViewGroup view_)
	{
		// A null argument means the current view group; the top-level view, when set, wins over
		// any search.
		if (view_ == null)
		{
			view_ = view;
		}

	    if (topLevelAccessibleView != null) return topLevelAccessibleView;
	    
	    try
		{
	        View view = view_.findFocus();
	        
			// Walks from the focused view up through its parents to the first AccessibleView. A
			// parent that is not a View, as at the top of the hierarchy, raises a cast exception
			// that the catch turns into null, as does a null root.
			while (view != null)
			{
				if (view instanceof AccessibleView)
				{
					return (AccessibleView) view;
				}
				else
				{
					view = (View) view.getParent();
				}
			}
		}
		catch(Exception e)
		{
		}

		return null;
	}

	/**
	 * Callback invoked when user performs a tap on screen with one finger.
	 */
	public void onAccessibleTouchAction()
	{
		// Pending candidate confirmation comes first: a double tap then inserts the current
		// candidate instead of acting on the focused view.
		try
		{
			if (asrState == ASRState.eWaitingConfirmation)
			{
				acceptASRCandidate();
				return;
			}
			
			if (soundManager != null) soundManager.notifyActionEvent();
	
			AccessibleView accessibleView = getAccessibleViewWithFocus(view);
	
			if (accessibleView != null)
			{
				// The focused view gets the first chance; only when it declines is DPAD_CENTER
				// simulated.
				if (accessibleView.onTouchAction())
				{
					return;
				}
			}
			
			if (inputSimulator != null) inputSimulator.simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
		} 
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Callback invoked when user performs a scroll with one finger.
	 * 
	 * @param nTouchScrollDirection
	 *          The direction to scroll.
	 * @param nExtra
	 *          The number of pixels scrolled.
	 */
	public void onAccessibleTouchScroll(int nTouchScrollDirection, int nExtra)
	{
		try
		{
			// A swipe left with two or more fingers acts as back and is checked before candidate
			// confirmation, so it works in every state.
			if (nTouchScrollDirection == AccessibilityInputManager.SCROLL_LEFT && pointerCount > 1)
			{
				if (inputSimulator != null) inputSimulator.simulateKey(KeyEvent.KEYCODE_BACK);
				return;
			}
			
			
			// During candidate confirmation a swipe becomes a DPAD key sent back into
			// dispatchKeyEvent, where up and down step through the candidates; the keyCode test
			// skips an unknown direction, which leaves -1.
			if (asrState == ASRState.eWaitingConfirmation)
			{
				int keyCode = -1;
				
				switch (nTouchScrollDirection)
				{
				case AccessibilityInputManager.SCROLL_DOWN:
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					break;
				case AccessibilityInputManager.SCROLL_UP:
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					break;
				case AccessibilityInputManager.SCROLL_LEFT:
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					break;
				case AccessibilityInputManager.SCROLL_RIGHT:
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					break;
				}
				
				if (keyCode > 0) sendKeyUpDownToSelf(keyCode);
				
				return;
			}
			
			AccessibleView accessibleView = getAccessibleViewWithFocus(view);
	
			// Each direction tries the focused view with the finger count first. For up and down,
			// a multi-finger swipe then tries moveToTop or moveToBottom, and the last fallback is
			// a single DPAD key.
			if (nTouchScrollDirection == AccessibilityInputManager.SCROLL_DOWN)
			{
				if (accessibleView != null)
				{
					if (accessibleView.onTouchScrollDown(pointerCount)) return;
				}
	
				if (pointerCount > 1 && inputSimulator != null && inputSimulator.moveToBottom()) return;
	
				if (inputSimulator != null) inputSimulator.simulateKey(KeyEvent.KEYCODE_DPAD_DOWN);
			}
			else if (nTouchScrollDirection == AccessibilityInputManager.SCROLL_UP)
			{
				if (accessibleView != null)
				{
					if (accessibleView.onTouchScrollUp(pointerCount)) return;
				}
				
				if (pointerCount > 1 && inputSimulator != null && inputSimulator.moveToTop()) return;
				
				if (inputSimulator != null) inputSimulator.simulateKey(KeyEvent.KEYCODE_DPAD_UP);
			}
			else if (nTouchScrollDirection == AccessibilityInputManager.SCROLL_LEFT)
			{
				if (accessibleView != null)
				{
					if (accessibleView.onTouchScrollLeft(pointerCount)) return;
				}
				
				if (inputSimulator != null)	inputSimulator.simulateKey(KeyEvent.KEYCODE_DPAD_LEFT);
			}
			else if (nTouchScrollDirection == AccessibilityInputManager.SCROLL_RIGHT)
			{
				if (accessibleView != null)
				{
					if (accessibleView.onTouchScrollRight(pointerCount)) return;
				}
				
				if (inputSimulator != null) inputSimulator.simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT);
			}
		} 
		catch (Exception e) 
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Callback invoked when user performs a single tap on screen, signaled by
	 * static Gestures.
	 */
	public void onAccessibleSingleTap()
	{
		try
		{
			// Only in eNormal: speech is stopped and the review cursor focus moves to the saved
			// down position, which already includes the decor offset.
			if (inputState == InputState.eNormal)
			{
				try {
					if (tts != null) tts.stop(9999);
				} catch (Exception e) {};
				
				if (reviewCursor != null)
				{
					if (mouseDownEvent != null)
					{
						reviewCursor.setView(view);
						reviewCursor.moveFocusToPosition((int) mouseDownEvent.getX(), (int) mouseDownEvent.getY());
					}
				}
			}
		}
		catch (Exception e) 
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	/**
	 * Callback invoked when user performs a double tap on screen, signaled by
	 * static Gestures.
	 */
	public void onAccessibleDoubleTap()
	{
		try
		{
			// A double tap in eNormal runs the same action as onAccessibleTouchAction.
			if (inputState == InputState.eNormal) 
			{
				onAccessibleTouchAction();
			}
		}
		catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Callback invoked when user performs a triple tap on screen, signaled by
	 * static Gestures.
	 */
	public void onAccessibleTripleTap()
	{
		try
		{
			// A triple tap in eNormal opens the quick menu.
			if (inputState == InputState.eNormal)
			{
				showQuickMenu();
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	
	/**
	 * Callback invoked when user performs a long press, signaled by static Gestures.
	 * 
	 * @param keyCode
	 *          The long pressed key.
	 */
	public void onAccessibleLongPress(int keyCode)
	{
		try
		{
			// Marks the press as handled so the key release in dispatchKeyEvent does not also
			// perform the short-press action.
			longPressProcessed = true;
			
			// Stays true when text input is allowed or when no focused view is found.
			boolean globalAllowTextInput = true;
			
			if(!isTextInputAllowed())
			{
				// Let's try to get the current input control. in case the current focus is not in edit text, we will not allow text input
				// this avoid long press on search button to open the keyboard.
				AccessibleView view = getAccessibleViewWithFocus(null);
				
				if(view != null)
				{
					// Any focused view whose class name contains EditView counts as editable; when
					// the cast to AccessibleEditView fails the input type check is skipped, and
					// TYPE_NULL input disables text entry.
					globalAllowTextInput = view.getClass().toString().contains("EditView");
					if(globalAllowTextInput)
					{
						try
						{
							AccessibleEditView aev = (AccessibleEditView)view;
							if(aev.getInputType() == InputType.TYPE_NULL)
							{
								globalAllowTextInput = false;
							}
						}
						catch(Exception e) {}
					}
					
					Log.i("EDIT","Focus on : "+view.getClass().toString()+" when trying to open input text");
				}
			}

			if (keyCode == KeyEvent.KEYCODE_MENU)
			{
				// The time lets a short menu press within 3000 ms toggle navigation again in
				// dispatchKeyEvent.
				this.toggleNavigationModeTime = SystemClock.uptimeMillis();
				
				if (inputSimulator != null && (inputState == InputState.eNormal)) {

					inputSimulator.toggleNavigationMode();
				}
				
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
			{
				if (inputState == InputState.eNormal)
				{
					// The timer has already fired by now; it is cleared so the next press of the
					// key starts a new one.
					if (longPressTimer != null)
					{
						longPressTimer.cancel();
						longPressTimer = null;
					}
					
					showQuickMenu();
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				// Long volume down starts speech recognition: a vibration, speech stop, a cleared
				// candidate list and reset timer, and a restart of any recognizer already running.
				if (globalAllowTextInput && (inputState == InputState.eNormal || inputState == InputState.eVirtualKeyboard))
				{
					if(vibrator!=null)
					{
						 // Below API 26 the millisecond vibrate call is used; from API 26 a
						 // one-shot effect of 50 ms at amplitude 100 on the 1 to 255 scale.
						 if(Build.VERSION.SDK_INT<26)
						 {
							 vibrator.vibrate(50);
						 }
						 else
						 {
							 vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
						 }
					}
					
					if (tts != null) tts.stop(10000);
					asrCandidate = null;
					asrCandidatePos = 0;
					asrMatchList.clear();
					clearEventHandlerMessages(EVENT_HANDLER_MSG_RESET_CANDIDATE);
					cancelVoiceRecognizer();
					startVoiceRecognizer();
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				// Long volume up toggles the virtual keyboard, allowed when the keyboard is
				// already showing or text input is permitted, and never while the keyboard is set
				// always on.
				if ((inputState == InputState.eVirtualKeyboard || globalAllowTextInput) && !bVirtualKeyboardAlwaysOn)
				{
					if(vibrator!=null)
					{
						 if(Build.VERSION.SDK_INT<26)
						 {
							 vibrator.vibrate(50);
						 }
						 else
						 {
							 vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
						 }
					}

					if (inputState == InputState.eNormal)
					{
						activateVirtualKeyboard(true);
					}
					else if (inputState == InputState.eVirtualKeyboard)
					{
						deactivateVirtualKeyboard(true);
					}
				}
			}
		} 
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Starts ASR (Speech To Text).
	 * 
	 */
	public void startVoiceRecognizer()
	{
		try
		{
			if (accessibleASR != null)
			{
				// The state moves to eInitializing only when the recognizer accepts the start;
				// onASRStarted then moves it to eRecognizing.
				boolean ret = accessibleASR.startVoiceRecognizer(context, this);
				
				if (ret) asrState = ASRState.eInitializing;
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Stops ASR (Speech To Text).
	 * 
	 */
	public void stopVoiceRecognizer()
	{
		try
		{
			if (accessibleASR != null)
			{
				// Stops listening without changing asrState; the state changes when the recognizer
				// reports results or an error.
				accessibleASR.stopRecognizer();
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Shuts down ASR and Sensor Manager.
	 * 
	 */
	public void shutDown()
	{
		try
		{
			// Unlike pause, this also stops the sensor manager; neither method changes inputState.
			cancelVoiceRecognizer();
			releaseConfigurationReceiver();
			
			// pause VKBD as well
			if(virtualKeyboard!=null)
			{
				virtualKeyboard.pause();
			}

			if (sensorManager != null)
			{
				sensorManager.stop();
			}
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	
	/**
	 * Pause ASR, the broadcast receivers and the virtual keyboard.
	 */
	public void pause()
	{
		try
		{
			cancelVoiceRecognizer();
			
			releaseConfigurationReceiver();
			
			if (virtualKeyboard != null)
			{
				virtualKeyboard.pause();
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	
	/**
	 * Resume the broadcast receivers and the virtual keyboard.
	 */
	public void resume()
	{
		try
		{
			// Re-registers the receivers released by pause or shutDown and resumes the keyboard.
			initializeConfigurationReceiver();

			if (virtualKeyboard != null) virtualKeyboard.resume();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	
	/**
	 * Cancels ASR (Speech To Text).
	 * 
	 */
	public void cancelVoiceRecognizer()
	{
		try
		{
			// Shuts the recognizer down without touching asrState; callers reset the state
			// themselves where needed.
			if (accessibleASR != null) accessibleASR.shutDown();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Activate Review Cursor.
	 */
	public void activateReviewCursor()
	{
		try
		{
			// Any pending candidate confirmation is dropped when the review cursor starts.
			asrState = ASRState.eNone;
			
			if (reviewCursor != null)
			{
				inputState = InputState.eReviewCursor;
				
				reviewCursor.activate();
				
				// The saved down event is replayed as a move so the cursor at once focuses the
				// element under the held finger.
				if (mouseDownEvent != null)
				{
					reviewCursor.onMouseMove(mouseDownEvent);
				}
			}
			else
			{
				inputState = InputState.eNormal;
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	
	/**
	 * Activate Braille Cursor.
	 */
	public void activateBrailleCursor()
	{
		// Starts only from eNormal; the state changes only when activate succeeds, and then the
		// enabled notice is spoken.
		if (inputState != InputState.eNormal) return;
		
		if (brailleCursor != null)
		{
			ViewGroup focusView = null;
			
			// The top-level view is used as root when it is a ViewGroup, and as top element when
			// it is a review cursor element; otherwise the current view group is used.
			if (topLevelAccessibleView != null && topLevelAccessibleView instanceof ViewGroup)
			{
				focusView = (ViewGroup) topLevelAccessibleView;
			}
			else
			{
				focusView = view;
			}
			
			brailleCursor.setView(focusView);
			AccessibleReviewCursorElement el = null; 
			if (topLevelAccessibleView != null && topLevelAccessibleView instanceof AccessibleReviewCursorElement) 
			{
				el = (AccessibleReviewCursorElement) topLevelAccessibleView;
			}
			brailleCursor.setTopLevelReviewCursorElement(el);
			brailleCursor.setSoundManager(soundManager);
			
			if (brailleCursor.activate())
			{
				inputState = InputState.eBrailleCursor;
				if (tts != null)
				{
					tts.stop(40);
					tts.speak(40, context.getString(R.string.access_braillecursor_enabled));
				}
			}
		}
	}
	
	/**
	 * Deactivate Braille Cursor.
	 */
	public void deactivateBrailleCursor()
	{
		// Does nothing unless the braille cursor is the active mode.
		if (inputState == InputState.eBrailleCursor &&
			brailleCursor != null)
		{
			brailleCursor.deactivate();
			inputState = InputState.eNormal;
		}
	}
	
	/**
	 * Deactivate Review Cursor.
	 */
	public void deactivateReviewCursor()
	{
		try
		{
			if (reviewCursor != null) reviewCursor.deactivate();
				  			
			// Returns to eNormal even when no review cursor exists.
			inputState = InputState.eNormal;
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Set current shared preferences.
	 */
	public void setSharedPreferences(SharedPreferences pref)
	{
		sharedPreferences = pref;
	}

	/**
	 * Activate Virtual Keyboard.
	 */
	public boolean activateVirtualKeyboard(boolean speak)
	{
		try
		{
			// Layout data is loaded from the raw resource once; when loading fails the field is
			// reset to null so the next activation tries again.
			if (virtualKeyboardData == null && virtualKeyboard != null)
			{
				virtualKeyboardData = new VirtualKeyboardData();
				
				if (!virtualKeyboardData.loadFromResource(context.getResources().openRawResource(R.raw.access_vkbd)))
				{
					virtualKeyboardData = null;
					return false;
				}
				
				virtualKeyboard.setVirtualKeyboardData(virtualKeyboardData);
			}
			
			if (virtualKeyboard != null && virtualKeyboard.isInitialized())
			{
				// Calling it while the keyboard already shows returns true without announcing
				// again.
				if (inputState == InputState.eVirtualKeyboard) return true;

				asrState = ASRState.eNone;
				
				// Set dynamic mode.
				virtualKeyboard.setDynamicMode(sharedPreferences != null ? sharedPreferences.getBoolean("accessibility_commonprefs_virtualkeyboarddynamic", false) : false);
				
				String layoutName = "QWERTYLowerCase";
				boolean alwaysLandscape = true;
				boolean showNumericRow = false;
				String currentVKBDLanguage = null;
				
				if (sharedPreferences != null)
				{
					alwaysLandscape = sharedPreferences.getBoolean("accessibility_commonprefs_virtualkeyboardlandscape",
							true);

					showNumericRow = sharedPreferences.getBoolean("accessibility_commonprefs_virtualkeyboardshownumeric",
							false);

					// The value "xx", compared ignoring case, means no chosen language and becomes
					// null, leaving the keyboard's default layout language.
					currentVKBDLanguage = sharedPreferences.getString("accessibility_commonprefs_virtualkeyboardlanguage", "xx");
					if(currentVKBDLanguage != null)
					{
						if(currentVKBDLanguage.compareToIgnoreCase("xx") == 0)
						{
							currentVKBDLanguage = null;
						}
					}
				}
				
				// Check if current view is proper for virtual keyboard.
				try
				{
					AccessibleView view = getAccessibleViewWithFocus(this.view);

					if (view != null)
					{
						if (view instanceof EditText)
						{
							int inputType = ((EditText) view).getInputType();

							// Example: TYPE_CLASS_PHONE (3) passes both masks and
							// TYPE_CLASS_NUMBER (2) passes the first, so both pick the numeric
							// layout; TYPE_CLASS_TEXT (1) gives 1 & 2 = 0 and 1 & 3 = 1, so QWERTY
							// stays.
							if ((inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER ||
								(inputType & InputType.TYPE_CLASS_PHONE) == InputType.TYPE_CLASS_PHONE) layoutName = "Numeric";
						}
					}
				}
				catch (Exception e) {}
				
				// When the keyboard rejects the language and layout, the method falls through to
				// reset inputState and return false.
				if (virtualKeyboard.setCurrentLayoutAndMode(currentVKBDLanguage, layoutName))
				{
					boolean bRequestViewUpdate = false;
					
					// A fresh overlay is built whenever the old one still had a parent or removing
					// it failed, so the addView below never receives a view that already has a
					// parent, which Android rejects.
					if (keyboardOverlay == null) bRequestViewUpdate = true;
					
					try
					{
						if (keyboardOverlay != null)
						{
							if (keyboardOverlay.getParent() != null)
							{
								if (keyboardOverlay.getParent() == view)
								{
									view.removeView(keyboardOverlay);
								}
								else
								{
									ViewParent pv = keyboardOverlay.getParent();
									if (pv instanceof ViewGroup)
									{
										ViewGroup vg = (ViewGroup) pv;
										vg.removeView(keyboardOverlay);
									} 
								}

								bRequestViewUpdate = true;
							}
						}
					}
					catch (Exception e) 
					{
						bRequestViewUpdate = true;
					}
					
					
					if (bRequestViewUpdate) 
					{
						keyboardOverlay = new KeyboardOverlay(this.context);
					}
						
					virtualKeyboard.setAlwaysLandscape(alwaysLandscape);
					virtualKeyboard.setShowNumericRow(showNumericRow);
					
					inputState = InputState.eVirtualKeyboard;

					AccessibilityApplicationBase.setVirtualKeyboardActive(context, true);

					// Without preferences the overlay is hidden and the keyboard gets no overlay
					// view; with preferences the display setting defaults to shown.
					boolean bShowKeyboardOverlay = 
							(sharedPreferences != null && sharedPreferences.getBoolean("accessibility_commonprefs_virtualkeyboarddisplay", true));
					
					virtualKeyboard.setKeyboardOverlayView(bShowKeyboardOverlay ? keyboardOverlay : null);
					
					keyboardOverlay.setVisibility(bShowKeyboardOverlay ? View.VISIBLE : View.INVISIBLE);
					if (bShowKeyboardOverlay) keyboardOverlay.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
					
					// bOverlayAdded records the attach so deactivateVirtualKeyboard removes the
					// overlay only when it was actually added.
					if (view != null)
					{
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						
						view.addView(keyboardOverlay, lp);
						bOverlayAdded = true;
					}

					// Announces activation, the current mode and, when a language is chosen, its
					// display name in the device locale, all queued on channel 21.
					if (tts != null && speak)
					{
						tts.speak(21, context.getString(R.string.access_virtualkeyboard_activated));
						
						final String sMode = VirtualKeyboard.getModeName(context, virtualKeyboard.getCurrentMode());
						
						tts.speak(21, sMode);
						
						if(currentVKBDLanguage != null)
						{
							try
							{
								String sCode = virtualKeyboard.getCurLayoutLanguageCode();
								if(sCode != null)
								{
									Locale locale = new Locale(sCode);
									tts.speak(21, locale.getDisplayName());
								}
							}
							catch(Exception e) {}
						}
					}
					
					// Refreshes screen size and forces a layout pass after the overlay is
					// attached, so key positions match the current display.
					updateScreenInfo();
					virtualKeyboard.forceRecalculateLayout();
					
					keyboardOverlay.invalidate();
					
					return true;
				}
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		// Every path that does not return true leaves the manager in eNormal.
		inputState = InputState.eNormal;
		
		return false;
	}

	/**
	 * Deactivate Virtual Keyboard.
	 */
	public boolean deactivateVirtualKeyboard(boolean bSpeak)
	{
		try
		{
			// State is reset even when no keyboard exists; true is returned only when one does.
			AccessibilityApplicationBase.setVirtualKeyboardActive(context, false);
			
			inputState = InputState.eNormal;
			asrState = ASRState.eNone;
			
			if (tts != null && bSpeak)
			{
				tts.stop(21);
				tts.speak(21, context.getString(R.string.access_virtualkeyboard_deactivated));
			}
			
			if (virtualKeyboard != null)
			{
				virtualKeyboard.pause();
				
				if (view != null && bOverlayAdded)
				{
					try
					{
						if (keyboardOverlay != null)
						{
							keyboardOverlay.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
							// If removing the overlay throws, it is discarded so the next
							// activation builds a new one.
							view.removeView(keyboardOverlay);
						}
					}
					catch(Exception e) 
					{
						keyboardOverlay = null;
					}
					
					bOverlayAdded = false;
				}
				
				virtualKeyboard.setKeyboardOverlayView(null);
				
				return true;
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}
	
	/**
	 * Speak Virtual Keyboard current mode.
	 */
	public void speakVirtualKeyboardMode()
	{
		if (virtualKeyboard != null && tts != null)
		{
			tts.speak(21, VirtualKeyboard.getModeName(context, virtualKeyboard.getCurrentMode()));
		}
	}

	/**
	 * Show the Accessible Quick Menu.
	 */
	public void showQuickMenu()
	{
		try
		{
			if (quickMenuListener != null && quickMenu != null)
			{
				// The menu is reconfigured and emptied on each show; the listener fills it in
				// onQuickMenuShow and its return value decides whether it appears.
				quickMenu.setSpeechClient(tts);
				quickMenu.setBrailleClient(brailleClient);
				quickMenu.setSoundManager(soundManager);
				quickMenu.setSharedPreferences(sharedPreferences);
				
				quickMenu.clearOptions();
				quickMenu.setItemClickListener(this);
				quickMenu.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Dismissal clears showingQuickMenu, which lets dispatchKeyEvent process
						// keys again.
						showingQuickMenu = false;
						quickMenuListener.onQuickMenuDismissed();
					}
				});
	
				if (quickMenuListener.onQuickMenuShow(quickMenu))
				{
					if (vibrator != null)
					{
						if(Build.VERSION.SDK_INT<26)
						{
							vibrator.vibrate(50);
						}
						else
						{
							vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
						}
					}
					
					if (soundManager != null) soundManager.notifyQuickMenuEvent();
		
					if (tts != null)
					{
						tts.stop(20);
					}
		
					quickMenu.show();
					showingQuickMenu = true;
				}
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
			Log.e("EDIT","Exception on quickmenu " +e);
		}
	}

	/**
	 * Send keyUp and keyDown key events to itself.
	 */
	private void sendKeyUpDownToSelf(int keyCode)
	{
		// privateKeyEvent makes dispatchKeyEventToOriginal report the keys as handled without
		// forwarding, so they only drive candidate navigation or focus sounds; bypass is cleared
		// so the candidate branch runs. Both events share one down time, and bypass stays false
		// afterwards.
		privateKeyEvent = true;
		bypassKeyEvents = false;

		long time = SystemClock.uptimeMillis();
		
		this.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0));
		this.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
		
		privateKeyEvent = false;
	}

	/**
	 * Forwards a key event to the original Window.Callback.
	 */
	private boolean dispatchKeyEventToOriginal(KeyEvent event)
	{
		try
		{
			// Keys sent by this object to itself are reported as handled and never reach the app;
			// without a saved callback nothing is forwarded.
			if (privateKeyEvent) return true;
			if (originalWindowCallback == null) return false;
		
			return originalWindowCallback.dispatchKeyEvent(event);
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}

	/**
	 * Implementation of Window.Callback.dispatchKeyEvent.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		
	    // When the helper reports true, all accessible key handling is skipped and the event goes
	    // straight to the saved callback.
	    if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.context))
	    {
	        return this.originalWindowCallback.dispatchKeyEvent(event);
	    }
	    
		try
		{
			// Only an initial ACTION_DOWN opens the gate; releases and repeats without one, for
			// example of a key pressed before this window got focus, are swallowed.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount()==0)
			{
				firstKeyDownReceived = true;	
			}
			else if(event.getAction() == KeyEvent.ACTION_UP)
			{
				if(!firstKeyDownReceived)
				{
					// Volume keys still reach the original callback while the phone is ringing
					try
					{
						// While the phone rings, a stray volume release is still forwarded to the
						// app instead of swallowed.
						if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING &&
							(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP))
						{
							return originalWindowCallback.dispatchKeyEvent(event);
						}
					}
					catch (Exception e) {}
					
					return true;
				}
				
				// Each release closes the gate, so the next key needs its own initial down.
				firstKeyDownReceived = false;
			}
			else
			{
				if(!firstKeyDownReceived) return true;	
			}

			// Cancel all key event while showing quick menu
			if (showingQuickMenu) return true;

			// We need to process some key events when bypassing
			if(!bypassKeyEvents)
			{
	
				// Check if we are on the asr mode.
				if (asrState == ASRState.eWaitingConfirmation &&
					(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN))
				{
					// Up and down choose among candidates on ACTION_DOWN; the release is consumed
					// as well.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						switch (event.getKeyCode())
						{
							case KeyEvent.KEYCODE_DPAD_UP:
								moveToPrevASRCandidate();
								break;
								
							case KeyEvent.KEYCODE_DPAD_DOWN:
								moveToNextASRCandidate();
								break;
						}
					}
			
					return true;
				}
	
				// Center, enter, volume and menu keys never reach the app on this path; the choice
				// between long and short press is made on release.
				if (isLongPressKey(event.getKeyCode()))
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						// One timer per press: key repeats while held find it already running and
						// are ignored. It fires once after 500 ms.
						if (longPressTimer == null)
						{
							longPressKeyCode = event.getKeyCode();
							longPressProcessed = false;
							
							longPressTimer = new CountDownTimer(500, 500)
							{
								// Firing cancels pending tap and review cursor decisions and asks
								// the Handler to run the long-press action on its thread.
								public void onFinish()
								{
									clearInputEventHandlerMessages();
									
									Message msg = Message.obtain();
									msg.what = EVENT_HANDLER_MSG_LONGPRESSKEY;
									msg.obj = this;
									eventHandler.sendMessage(msg);
								}
								
								public void onTick(long millisUntilFinished) {}
							}.start();
						}
					}
					else if (event.getAction() == KeyEvent.ACTION_UP)
					{
						// Releasing before 500 ms cancels the timer, so longPressProcessed stays
						// false and the short-press branch below runs.
						if (longPressTimer != null)
						{
							longPressTimer.cancel();
							longPressTimer = null;
						}
						
						// Check if we are on the asr mode.
						if (asrState == ASRState.eWaitingConfirmation &&
							(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN))
						{
							return true;
						}

						if (!longPressProcessed && longPressKeyCode != KeyEvent.KEYCODE_UNKNOWN)
						{
							// With a candidate pending, a short volume down, center or enter
							// inserts it, and volume up speaks its next word.
							if (asrState == ASRState.eWaitingConfirmation)
							{
								if (longPressKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
									longPressKeyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
									longPressKeyCode == KeyEvent.KEYCODE_ENTER)
								{
									acceptASRCandidate();
								}
								else if (longPressKeyCode == KeyEvent.KEYCODE_VOLUME_UP)
								{
									navigateASRCandidate();
								}
							}
							else
							{
								// Short volume presses are handled here when the volume-keys
								// preference is on, which is the default, or when no preferences
								// are set.
								if (((longPressKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN || longPressKeyCode == KeyEvent.KEYCODE_VOLUME_UP) &&
										(sharedPreferences == null ||
												sharedPreferences.getBoolean("accessibility_commonprefs_virtualkeyboardusevolumekeys", true))))
								{
		
									// With the keyboard showing, volume up cycles the keyboard
									// mode and volume down toggles navigation through the
									// keyboard's listener; nothing else happens.
									if (inputState == InputState.eVirtualKeyboard)
									{
										if (longPressKeyCode == KeyEvent.KEYCODE_VOLUME_UP)
										{
											virtualKeyboard.nextMode();
										}
										else
										{
											VirtualKeyboardListener listener = virtualKeyboard.getListener();
											
											if (listener != null) listener.onToggleNativationMode();
										}
		
										longPressKeyCode = KeyEvent.KEYCODE_UNKNOWN;
										
										return true;
									}
		
									// Otherwise the key is replayed through inputSimulator below,
									// and the new level is spoken after 200 ms for the music
									// stream or 2000 ms for any other stream; a newer press
									// replaces the pending report.
									if (tts != null) tts.stop(9999);
									eventHandler.removeMessages(EVENT_SPEAK_SYSTEM_VOLUME);
	
									Message msg = Message.obtain();
									msg.what = EVENT_SPEAK_SYSTEM_VOLUME;
									msg.obj = this;
	
									long delay = (volumeControlStream != AudioManager.STREAM_MUSIC ? VOLUME_REPORT_DELAY_NONMUSIC : VOLUME_REPORT_DELAY);
									
									eventHandler.sendMessageDelayed(msg, delay);
								}
								else if (longPressKeyCode == KeyEvent.KEYCODE_MENU)
								{
									// A short menu press shortly after toggling the navigation mode toggles it again
									if (toggleNavigationModeTime > 0 && SystemClock.uptimeMillis() - toggleNavigationModeTime < 3000)
									{
										onAccessibleLongPress(longPressKeyCode);
									}
									else if (inputState == InputState.eNormal)
									{
										showQuickMenu();
									}
									
									longPressKeyCode = KeyEvent.KEYCODE_UNKNOWN;
									
									return true;
								}
								
								// Any other short press is replayed through inputSimulator, and
								// center or enter also play the action sound.
								if (inputSimulator != null) inputSimulator.simulateKey(longPressKeyCode);
								if ((longPressKeyCode == KeyEvent.KEYCODE_ENTER || longPressKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) && soundManager != null)
								{
									soundManager.notifyActionEvent();
								}
							}
							
							longPressKeyCode = KeyEvent.KEYCODE_UNKNOWN;
						}
						else if (longPressKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
						{
							if (asrState == ASRState.eRecognizing)
							{
								stopVoiceRecognizer();
							}
							else if (asrState == ASRState.eInitializing)
							{
								cancelVoiceRecognizer();
								asrState = ASRState.eNone;
							}
						}
					}
					
					// All long-press keys are consumed here, handled or not.
					return true;
				}
			}
			
			// Other keys are forwarded before any focus-sound bookkeeping, so the app moves focus
			// first.
			boolean bRet = dispatchKeyEventToOriginal(event);
			int keyCode = event.getKeyCode();
			
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				clearEventHandlerMessages(EVENT_HANDLER_MSG_CHECKFOCUSCHANGE);
				
				// Without a sound manager there is nothing to play, so no focus tracking is done.
				if (soundManager == null) return bRet;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// The focused view at key down is kept; on release a check is posted after 200
					// ms, reusing the volume delay, and a new arrow key removes a pending check.
					focusViewOnDown = getAccessibleViewWithFocus(view);
				}
				else if (event.getAction() == KeyEvent.ACTION_UP)
				{
					Message msg = Message.obtain();
					msg.what = EVENT_HANDLER_MSG_CHECKFOCUSCHANGE;
					msg.obj = this;
					eventHandler.sendMessageDelayed(msg, VOLUME_REPORT_DELAY);
				}
				break;
			default:
				return bRet;
			}
			
			return bRet;
		} 
		catch (Exception e) 
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}
	
	/**
	 * Handle CheckFocusChange.
	 */
	private void handleCheckFocusChange()
	{
		try
		{
			// Plays the focus-change sound when the focus at release differs from the one at key
			// down; a focus lost to nothing also counts, while a null starting focus never does.
			AccessibleView focusViewOnUp = getAccessibleViewWithFocus(view);

			if (focusViewOnDown != null && focusViewOnDown != focusViewOnUp)
			{
				soundManager.notifyFocusChangeEvent();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Implementation of Window.Callback.dispatchPopulateAccessibilityEvent.
	 */
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		// Do the default behavior.
		if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
		{
			// The shared helper gets the first chance; only when it declines is the event passed
			// to the saved callback.
			return true;
		}
		
		return originalWindowCallback.dispatchPopulateAccessibilityEvent(event);
	}

	/**
	 * Implementation of Window.Callback.dispatchGenericMotionEvent.
	 */
	@TargetApi(12)
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
	    // With the helper reporting true the event is forwarded, which needs API 12 or higher; on
	    // older platforms false is returned.
	    if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.context))
        {
	        if (Build.VERSION.SDK_INT >= 12)
	        {
	            return this.originalWindowCallback.dispatchGenericMotionEvent(event);
	        }
	        
	        return false;
        }
		
		// Without touch exploration, hover events are neither converted nor forwarded.
		if (!accManagerUtil.isTouchExplorationEnabled(this.context))
		{
			return false;
		}
		
		MotionEvent touchEvent = null;
		
		switch(event.getAction())
		{
	        case MotionEvent.ACTION_HOVER_ENTER:
	            
	            // A second hover enter within one hover sequence is consumed without a new touch
	            // down.
	            if (this.hoverDown)
	            {
	                return true;
	            }
	            
	            // A new down time starts each hover sequence, and the following move and up reuse
	            // it, so the gesture detector sees one gesture.
	            this.genericDownTime = SystemClock.uptimeMillis();
	            
	            // pass hover enter as a touch down
                touchEvent = MotionEvent.obtain(this.genericDownTime, event.getEventTime(),
                    MotionEvent.ACTION_DOWN, event.getX(), event.getY(),
                    event.getPressure(), event.getSize(), event.getMetaState(),
                    event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
                
                this.hoverDown = true;
	            
	            break;
	        case MotionEvent.ACTION_HOVER_EXIT:
	            
                touchEvent = MotionEvent.obtain(this.genericDownTime, event.getEventTime(),
                    MotionEvent.ACTION_UP, event.getX(), event.getY(),
                    event.getPressure(), event.getSize(), event.getMetaState(),
                    event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
                
                this.hoverDown = false;
	            
	            break;
	        case MotionEvent.ACTION_HOVER_MOVE:
	            
	            // Moves also set hoverDown, so a hover enter after moves without an exit is
	            // ignored.
	            this.hoverDown = true;
	            
	            touchEvent = MotionEvent.obtain(this.genericDownTime, event.getEventTime(),
	                MotionEvent.ACTION_MOVE, event.getX(), event.getY(),
	                event.getPressure(), event.getSize(), event.getMetaState(),
	                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
	            
	            break;
	        default:
	            
	            // Any other generic motion, for example a scroll wheel, is consumed without
	            // action.
	            return true;
		}
		
		// The flag marks the nested call, and the synthesized event is recycled once dispatch
		// returns.
		calledFromHoverHandler = true;
		boolean ret = dispatchTouchEvent(touchEvent);
		calledFromHoverHandler = false;
		
		// Release event
		touchEvent.recycle();
		
		return ret;
	}
	
	/**
	 * Down time shared by the events synthesized from one hover sequence.
	 */
	long genericDownTime = 0;

	/**
	 * Implementation of Window.Callback.dispatchTouchEvent.
	 */
	public boolean dispatchTouchEvent(MotionEvent eventIn)
	{
	    // Copied at entry because the field is reset as soon as the nested call returns.
	    final boolean calledFromHoverHandler = this.calledFromHoverHandler;
	    
	    if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.context))
	    {
	        return this.originalWindowCallback.dispatchTouchEvent(eventIn);
	    }
		
		try
		{
			// Offset of the decor view inside the window
			int[] location = new int[2];
			float offsetX = 0;
			float offsetY = 0;

			if (window != null)
			{
				try
				{
					// The decor view's position inside its window is added to each coordinate; if
					// it cannot be read, the offset stays zero.
					window.getDecorView().getLocationInWindow(location);
					offsetX = location[0];
					offsetY = location[1];
				}
				catch(Exception e) {}
			}
			
			if (eventIn.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Touching this window makes it the braille callback, so braille input follows the
				// window last touched.
				this.registerAsBrailleCallback();
				
				pointerCount = 0;
				mouseUpReceived = false;
				
				nLastTouchEventX = eventIn.getX();
				nLastTouchEventY = eventIn.getY();
			}
			else if (eventIn.getAction() == MotionEvent.ACTION_UP)
			{
				mouseUpReceived = true;
			}

			switch (eventIn.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
				{
					// Moves closer than the touch slop to the down point, on both axes, are
					// dropped before the gesture detector. Example: with a slop of 24 px, a move
					// 10 px right and 5 px down returns false; the distance is measured from the
					// down point, not from the previous move.
					int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					
					if (Math.abs(nLastTouchEventX - eventIn.getX()) < touchSlop &&
						Math.abs(nLastTouchEventY - eventIn.getY()) < touchSlop) return false;
					
					break;
				}
				// Pointer down and up, cancel and other actions are consumed unprocessed; a second
				// finger is counted through the move events that follow, whose pointer count
				// includes it.
				default:
					return true;
			}
			
			// Keeps the largest number of fingers seen since the last down; a two-finger swipe
			// reports 2 to onAccessibleTouchScroll, which turns left into back and up or down into
			// a jump.
			if (eventIn.getPointerCount() > pointerCount)
			{
				pointerCount = eventIn.getPointerCount();
			}
			
			// The copy carries only the first pointer's coordinates, shifted by the decor offset.
			MotionEvent event = MotionEvent.obtain(eventIn.getDownTime(), eventIn.getEventTime(), eventIn.getAction(),
				eventIn.getX() + offsetX, eventIn.getY() + offsetY, eventIn.getPressure(), eventIn.getSize(), eventIn.getMetaState(),
				eventIn.getXPrecision(), eventIn.getYPrecision(), eventIn.getDeviceId(), eventIn.getEdgeFlags());

			// The detector sees each event first, so onDown posts the tap message before the
			// review cursor message is posted below.
			gestureDetector.onTouchEvent(event);
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Only the latest down is kept; the previous copy is recycled first.
				if (mouseDownEvent != null) mouseDownEvent.recycle();
				mouseDownEvent = MotionEvent.obtain(event);
			}
			
			if (inputState == InputState.eNormal)
			{
				// A finger held for 700 ms starts the review cursor; a release, fling, gesture
				// long press or new down cancels that message first.
				if (reviewCursor != null && event.getAction() == MotionEvent.ACTION_DOWN)
				{
					clearEventHandlerMessages(EVENT_HANDLER_MSG_REVIEWCURSORENTER);
					
					Message msg = Message.obtain();
					msg.what = EVENT_HANDLER_MSG_REVIEWCURSORENTER;
					msg.obj = this;
					eventHandler.sendMessageDelayed(msg, REVIEW_CURSPR_ENTER_DELAY);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					clearEventHandlerMessages(EVENT_HANDLER_MSG_REVIEWCURSORENTER);
				}
			}
			else if (inputState == InputState.eReviewCursor)
			{
				// In review cursor mode, moves drive the cursor and lifting the finger ends it.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					deactivateReviewCursor();
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					if (reviewCursor != null) reviewCursor.processTouchEvent(event);
				}
			}
			else if (inputState == InputState.eVirtualKeyboard)
			{
				// Keyboard touches use screen coordinates, the raw position plus the decor's
				// position on screen, matching the full display size the keyboard was given.
				if (window != null) window.getDecorView().getLocationOnScreen(location);
				else
				{
					location[0] = 0;
					location[1] = 0;
				}
				
				Point pt = null;
				
				pt = new Point((int)eventIn.getX()+location[0], (int)eventIn.getY()+location[1]);
				
				event.setLocation(pt.x, pt.y);
				
				virtualKeyboard.onTouch(event, pointerCount);
			}

			// Release event
			event.recycle();

			// Touch events are consumed and never reach the app unless the helper check at the top
			// let them through.
			return true;
		} 
		catch (Exception e) 
		{
		   AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}

		return false;
	}

	/**
	 * Implementation of Window.Callback.dispatchTrackballEvent.
	 */
	public boolean dispatchTrackballEvent(MotionEvent event)
	{
		try
		{
			// Trackball events are forwarded unchanged.
			return originalWindowCallback.dispatchTrackballEvent(event);
		} 
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		return false;
	}

	/**
	 * Turn the privacy screen on or off according to the preferences.
	 */
    private void togglePrivacyScreen() 
    {
		try
        {
            // Needs both a window and preferences; alpha 0 makes the window invisible while it
            // still receives input, alpha 1 shows it again.
            if (this.window != null && this.sharedPreferences != null)
            {
                WindowManager.LayoutParams params = this.window.getAttributes();
                
                if (this.sharedPreferences.getBoolean("access_commonprefs_privacyscreen", false))
                {
                    params.alpha = 0;
                }
                else
                {
                    params.alpha = 1;
                }
                
                this.window.setAttributes(params);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
	 * Implementation of Window.Callback.onAttachedToWindow.
	 */
	public void onAttachedToWindow()
	{
		try
		{
			// The privacy alpha is re-applied before the app sees the attach.
			togglePrivacyScreen();
			
			originalWindowCallback.onAttachedToWindow();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Implementation of Window.Callback.onContentChanged.
	 */
	public void onContentChanged()
	{
		try
		{
			originalWindowCallback.onContentChanged();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Implementation of Window.Callback.onCreatePanelMenu.
	 */
	public boolean onCreatePanelMenu(int arg0, Menu menu)
	{
		try
		{
			return originalWindowCallback.onCreatePanelMenu(arg0, menu);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	
		return false;
	}
	
	/**
	 * Implementation of Window.Callback.onCreatePanelView.
	 */
	public View onCreatePanelView(int arg0)
	{
		try
		{
			return originalWindowCallback.onCreatePanelView(arg0);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return null;
	}

	/**
	 * Implementation of Window.Callback.onDetachedFromWindow.
	 */
	public void onDetachedFromWindow()
	{
		// Forwarded without a try block, unlike the other forwarding methods.
		originalWindowCallback.onDetachedFromWindow();
	}
	
	/**
	 * Implementation of Window.Callback.onMenuItemSelected.
	 */
	public boolean onMenuItemSelected(int arg0, MenuItem item)
	{
		try
		{
			return originalWindowCallback.onMenuItemSelected(arg0, item);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}

	/**
	 * Implementation of Window.Callback.onMenuOpened.
	 */
	public boolean onMenuOpened(int arg0, Menu menu)
	{
		try
		{
			return originalWindowCallback.onMenuOpened(arg0, menu);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}
	
	/**
	 * Implementation of Window.Callback.onPanelClosed.
	 */
	public void onPanelClosed(int arg0, Menu menu)
	{
		try
		{
			originalWindowCallback.onPanelClosed(arg0, menu);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Implementation of Window.Callback.onPreparePanel.
	 */
	public boolean onPreparePanel(int featureId, View view, Menu menu)
	{
		try
		{
			return originalWindowCallback.onPreparePanel(featureId, view, menu);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}

	/**
	 * Implementation of Window.Callback.onSearchRequested.
	 */
	public boolean onSearchRequested()
	{
		try
		{
			return originalWindowCallback.onSearchRequested();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
	}

	/**
	 * Implementation of Window.Callback.onWindowAttributesChanged.
	 */
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		try
		{
			originalWindowCallback.onWindowAttributesChanged(params);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Register as the focused Braille Callback.
	 */
	public void registerAsBrailleCallback(long nTimeStamp)
	{
		if (brailleClient != null)
		{
			Log.i("EDIT", hashCode() + " registerAsBrailleCallback");
			// The client receives this object with the given timestamp; the focus broadcast passes
			// the sender's timestamp, and other callers pass the current uptime.
			brailleClient.setCallback(this, nTimeStamp);
		}
		else
		{
			Log.i("EDIT", "Braille client is null");
		}
	}
	
	/**
	 * Register as the focused Braille Callback.
	 */
	public void registerAsBrailleCallback()
	{
	    // Uses the current uptime as timestamp.
	    long nTimeStamp = SystemClock.uptimeMillis();
	    registerAsBrailleCallback(nTimeStamp);
	}
	
	/**
	 * Implementation of Window.Callback.onWindowFocusChanged.
	 */
	public void onWindowFocusChanged(boolean bFocus)
	{
		try
		{
			Log.i("EDIT", hashCode() + " onWindowFocusChanged: "+bFocus);
			
			// Gaining focus takes over the braille callback.
			this.bWindowHasFocus = bFocus;
			
			if(this.bWindowHasFocus)
			{
				Log.i("EDIT", hashCode() + " Calling registerAsBrailleCallback");
				registerAsBrailleCallback();
			}
			
			// Any focus change cancels a pending long press and closes the key-down gate, so a key
			// held across the change neither fires a long press nor leaks a stray release.
			if (longPressTimer != null)
			{
				longPressTimer.cancel();
				longPressTimer = null;
			}
			
			longPressProcessed = false;
			longPressKeyCode = KeyEvent.KEYCODE_UNKNOWN;
			firstKeyDownReceived = false;
			
			// Losing focus closes the keyboard unless it is always on, and ends the braille
			// cursor; the saved callback is told last.
			if (!bFocus && !bVirtualKeyboardAlwaysOn)
			{
				deactivateVirtualKeyboard(false);
			}
			
			if (!bFocus && inputState == InputState.eBrailleCursor)
			{
				deactivateBrailleCursor();
			}
			
			originalWindowCallback.onWindowFocusChanged(bFocus);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}
	
	/**
	 * Callback implementation for AdapterView.OnItemClickListener.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			if (quickMenu != null)
			{
				// Closes the menu, then reports the option id mapped from the clicked position.
				quickMenu.cancel();
				
				if (quickMenuListener != null) quickMenuListener.onQuickMenuOptionSelected(quickMenu.getIdFromPos(position));
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
	}

	/**
	 * Callback implementation for VirtualKeyboardListener.
	 */
	public void onStartExploring()
	{
		// Starting or stopping exploration silences channel 21, where key names are spoken.
		if (tts != null) tts.stop(21);
	}

	/**
	 * Callback implementation for VirtualKeyboardListener.
	 */
	public void onStopExploring()
	{
		if (tts != null) tts.stop(21);
	}

	/**
	 * Callback implementation for VirtualKeyboardListener.
	 */
	public void onExploringNewKey(VKBDKey key, boolean bShifted)
	{
		if (key == null) return;
		if (vibrator != null)
		{
			// Cancels any running vibration so each newly touched key gets its own 50 ms pulse.
			vibrator.cancel();
			if(Build.VERSION.SDK_INT<26)
			{
				vibrator.vibrate(50);
			}
			else
			{
				vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
			}
		}

		if (tts != null)
		{
			String speakText = null;
			// The speak token is looked up in the locale map first; otherwise a token starting
			// with "0x" is parsed as a hexadecimal character code, so "0x41" becomes 65 and is
			// spoken as "A".
			Integer textID = virtualKeyboardLocales.get(key.getSpeak());
			
			if (textID == null)
			{
				speakText = key.getSpeak();
				
				if (speakText.startsWith("0x"))
				{
					speakText = "" + (char) Integer.parseInt(speakText.substring(2), 16);
				}
			}
			else
			{
				speakText = context.getString(textID.intValue());
			}
			
			tts.stop(21);
			
			SpeechClient.Properties ttsProps = tts.getDefaultSpeechProps();
			// The shift state controls spoken capitalization for this utterance only.
			ttsProps.textSettings.capitalization = bShifted;
			
			tts.speak(21, speakText, ttsProps);
		}
	}

	/**
	 * Callback implementation for VirtualKeyboardListener.
	 */
	public void onKeySelected(VKBDKey key)
	{
		if (key == null) return;
		
		if (vibrator != null)
		{
			vibrator.cancel();
			if(Build.VERSION.SDK_INT<26)
			{
				vibrator.vibrate(50);
			}
			else
			{
				vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
			}
		}
		
		if (tts != null)
		{
			tts.stop(21);
		}

		// A key without a code is only announced by vibration and silence.
		String keyCode = key.getCode();
	
		if ( keyCode == null) return;
		
		// A one-character code is typed as text through inputSimulator.
		if (keyCode.length() == 1)
		{
			if (inputSimulator != null) inputSimulator.simulateString(keyCode);
		}
		else
		{
			try
			{
				String code = keyCode;
				code.toLowerCase();
				int radix = 10;
				
				// Longer codes are parsed as decimal, or as hexadecimal after a "0x" prefix. When
				// the speak text starts with "0x" the number is a character, otherwise a key code:
				// code "0x41" with speak "0x41" types 'A', while code "66" with a plain speak text
				// simulates key code 66.
				if (code.startsWith("0x"))
				{
					radix = 16;
					code = code.substring(2);
				}
				
				if (inputSimulator != null)
				{
					if (key.getSpeak().startsWith("0x"))
					{
						inputSimulator.simulateChar((char) Integer.parseInt(code, radix));
					}
					else
					{
						inputSimulator.simulateKey(Integer.parseInt(code, radix));
					}
				}
			}
			catch(Exception e)
			{
				Log.e("EDIT","onKeySelected EXCEPTION: "+e);
			}
		}
	}

	/**
	 * Callback implementation for VirtualKeyboardListener.
	 */
	public void onRequestClose()
	{
		// The keyboard's close request is ignored while it is set always on.
		if (!bVirtualKeyboardAlwaysOn) deactivateVirtualKeyboard(true);
	}
	
	/**
	 * 
	 * This implements the VirtualKeyboardListener callback
	 */
	public void onBackKey()
	{
		// The keyboard's backspace, enter and space keys become DEL, ENTER and SPACE key codes.
		if (inputSimulator != null)
			inputSimulator.simulateKey(KeyEvent.KEYCODE_DEL);
	}

	/**
	 * 
	 * This implements the VirtualKeyboardListener callback
	 */
	public void onEnterKey()
	{
		if (inputSimulator != null)
			inputSimulator.simulateKey(KeyEvent.KEYCODE_ENTER);
	}

	/**
	 * 
	 * This implements the VirtualKeyboardListener callback
	 */
	public void onSpaceKey()
	{
		if (inputSimulator != null)
			inputSimulator.simulateKey(KeyEvent.KEYCODE_SPACE);
	}

	/**
	 * 
	 * This implements the VirtualKeyboardListener callback
	 */
	public void onStateChanged(String layoutName, String newMode)
	{
		// The mode name is translated through VirtualKeyboard.getModeName, and nothing is spoken
		// when no translation is returned.
		if (newMode == null) return;
		
		if (tts != null)
		{
			newMode = VirtualKeyboard.getModeName(context, newMode);
			
			if (newMode != null)
			{
				tts.stop(21);
				tts.speak(21, newMode);
			}
		}
	}

	/**
	 * 
	 * This implements the VirtualKeyboardListener callback
	 */
	public void onArrowKey(int dir)
	{
		// Arrow directions 1 to 4 map to left, right, up and down and run the same path as a
		// swipe, including candidate navigation and the focused view's own handling.
		switch (dir)
		{
			case 1:
				onAccessibleTouchScroll(AccessibilityInputManager.SCROLL_LEFT, 0);
				break;
	
			case 2:
				onAccessibleTouchScroll(AccessibilityInputManager.SCROLL_RIGHT, 0);
				break;
	
			case 3:
				onAccessibleTouchScroll(AccessibilityInputManager.SCROLL_UP, 0);
				break;
	
			case 4:
				onAccessibleTouchScroll(AccessibilityInputManager.SCROLL_DOWN, 0);
				break;
	
			default:
				break;
		}
	}

	/**
	 * 
	 * This implements the VirtualKeyboardListener callback
	 */
	public void onToggleNativationMode()
	{
		if (inputSimulator != null)
		{
			inputSimulator.toggleNavigationMode();
		}
	}

	/**
	 * Callback for AccessibleASRListener.
	 */
	public void onASRStarted()
	{
		// The pattern {50, 50, 50, 50} waits 50 ms, vibrates 50 ms, waits 50 ms and vibrates 50
		// ms, giving two pulses; -1 means no repeat.
		if(vibrator!=null)
		{
			if(Build.VERSION.SDK_INT<26)
			{
				vibrator.vibrate(new long[] { 50, 50, 50, 50}, -1);
			}
			else
			{
				vibrator.vibrate(VibrationEffect.createWaveform(new long[] { 50, 50, 50, 50}, -1));
			}
		}
		
		asrState = ASRState.eRecognizing;
	}

	/**
	 * Callback for AccessibleASRListener.
	 */
	public void onASRError(int errorMessage)
	{
		Log.i("EDIT","onASRError: "+errorMessage);
		// Any error ends recognition; a speech timeout is silent, and an unknown code is appended
		// to the generic message.
		asrState = ASRState.eNone;
		
		String message = null;
		
		switch (errorMessage)
		{
			case -1:
			case SpeechRecognizer.ERROR_CLIENT:
				message = context.getString(R.string.access_asr_errornotinstalled);
				break;
				
			case SpeechRecognizer.ERROR_NO_MATCH:
				message = context.getString(R.string.access_asr_errornomatches);
				break;
				
			case SpeechRecognizer.ERROR_NETWORK:
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			case SpeechRecognizer.ERROR_SERVER:
				message = context.getString(R.string.access_asr_errorconnection);
				break;
				
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				break;
				
			default:
				message = context.getString(R.string.access_asr_errorunknown) + " " + errorMessage;
				break;
		}
		
		if (message != null)
		{
			if (tts != null)
			{
				tts.stop(10000);
				tts.speak(10000, message);
			}
			if(brailleClient != null)
			{
				brailleClient.displayTransientMessage(message);
			}
		}
		
	}

	/**
	 * Callback for AccessibleASRListener.
	 */
	public void onASRResults(ArrayList<String> matchList)
	{
		// An empty result list is ignored, leaving asrState as it was; otherwise the list replaces
		// the previous one and the first entry becomes the candidate.
		if (matchList.size() > 0)
		{
			asrMatchList = matchList;
			asrState = ASRState.eWaitingConfirmation;
			asrCandidate = matchList.get(0);
			asrCandidateIndex = 0;
			
			speakCurrentASRCandidate();
		}
	}

	/**
	 * Start ASR Candidate Reset timer.
	 */
	private void startASRCandidateResetTimer()
	{
		// Five seconds after a candidate or word finishes speaking, confirmation ends; navigation
		// clears the message and speaking re-arms it.
		clearEventHandlerMessages(EVENT_HANDLER_MSG_RESET_CANDIDATE);
		
		Message msg = Message.obtain();
		msg.what = EVENT_HANDLER_MSG_RESET_CANDIDATE;
		msg.obj = this;
		eventHandler.sendMessageDelayed(msg, RECOGNIZER_CANDIDATE_TIMER);
	}

	/**
	 * Speak current ASR candidate.
	 */
	private void speakCurrentASRCandidate()
	{
		if (tts != null)
		{
			// Example: for candidates "hello world" and "yellow world" at index 1 the message is
			// "yellow world 2 of 2", with "of" taken from resources, unless numbering is turned
			// off. Without speech nothing is shown on braille either.
			if (asrCandidateIndex >= 0 && asrCandidateIndex < asrMatchList.size())
			{
				tts.stop(20);
				
				boolean turnOffIndexAnnouncement = sharedPreferences != null ? sharedPreferences.getBoolean("access_commonprefs_turnofflistnumbering",false) : false;
				String message = asrMatchList.get(asrCandidateIndex) + (turnOffIndexAnnouncement ? "" : " " + (asrCandidateIndex + 1) + " " + context.getString(R.string.access_generic_of) + " " + asrMatchList.size());
				
				tts.speakNotify(20, message,
								new SpeechClientListener()
								{
									public void onSpeechCompleted(String utteranceId)
									{
										startASRCandidateResetTimer();
									}
								});
				
				if(brailleClient != null)
				{
					// The same message goes to the braille display from start position 1 and is
					// rendered at once.
					brailleClient.setBrailleStartPosition(1);
					
					brailleClient.add(message, 3, -1, -1, -1, -1);
					brailleClient.render();
				}
			}
		}
	}

	/**
	 * Move to the next ASR candidate.
	 */
	private void moveToNextASRCandidate()
	{
		clearEventHandlerMessages(EVENT_HANDLER_MSG_RESET_CANDIDATE);

		// Stops at the last candidate without wrapping; the candidate word position restarts at 0.
		if (asrCandidateIndex < asrMatchList.size() - 1)
		{
			++asrCandidateIndex;
			asrCandidate = asrMatchList.get(asrCandidateIndex);
			asrCandidatePos = 0;
			speakCurrentASRCandidate();
		}
	}

	/**
	 * Move to the previous ASR candidate.
	 */
	private void moveToPrevASRCandidate()
	{
		clearEventHandlerMessages(EVENT_HANDLER_MSG_RESET_CANDIDATE);
		
		// Stops at the first candidate without wrapping.
		if (asrCandidateIndex > 0)
		{
			--asrCandidateIndex;
			asrCandidate = asrMatchList.get(asrCandidateIndex);
			asrCandidatePos = 0;
			speakCurrentASRCandidate();
		}
	}

	/**
	 * Accept ASR candidate.
	 */
	private void acceptASRCandidate()
	{
		clearEventHandlerMessages(EVENT_HANDLER_MSG_RESET_CANDIDATE);
		
		// The candidate is typed with a trailing space, so "hello world" becomes "hello world ".
		if (inputSimulator != null) inputSimulator.simulateString(asrCandidate + " ");
		
		asrState = ASRState.eNone;
	}

	/**
	 * Navigate current ASR candidate.
	 */
	// Keeps resetting the timer on each speakNotify call
	private void navigateASRCandidate()
	{
		// Speaks the word at asrCandidatePos, then moves the position to the next word, wrapping
		// to 0 once it reaches the text length, so repeated presses cycle through the words.
		String word = TextReaderController.getCurWord(asrCandidate, asrCandidatePos);
	
		if (word != null)
		{
			if (tts != null)
			{
				tts.stop(20);
				tts.speakNotify(20, word,
								new SpeechClientListener()
								{
									public void onSpeechCompleted(String utteranceId)
									{
										startASRCandidateResetTimer();
									}
								});
			}
			
			asrCandidatePos = TextReaderController.findNextWordPos(asrCandidate, asrCandidatePos);
			
			if (asrCandidatePos >= asrCandidate.length()) asrCandidatePos = 0;
		}
	}

	/**
	 * Speak the system volume.
	 */
	private void speakSystemVolume()
	{
		try
		{
			if (volumeControlStream != -1 && tts != null)
			{
				tts.stop(20);
				
				// The level is scaled to 0 to 15 with integer math: maximum 7 and current 4 give
				// 15 * 4 / 7 = 8. A zero maximum throws, and the catch leaves the report unspoken.
				int maxIndex = audioManager.getStreamMaxVolume(volumeControlStream);			
				int index = 15 * (audioManager.getStreamVolume(volumeControlStream)) / maxIndex;
 				
				if (index < 0)
				{
					index = 0;
				}
				else if (index > 15)
				{
					index = 15;
				}
				
				// The stream name is spoken on the first report and whenever more than 5000 ms
				// have passed since the last one; the ring stream says ringer, every other stream
				// says media.
				boolean stream_types_report = lastVolumeReportTime == -1 || System.currentTimeMillis() - lastVolumeReportTime > VOLUME_REPORT_REPEAT;
				// Report media ringer only when more than 5 sec passed since last report
				if (stream_types_report)
				{
					String stream_name = context.getString(R.string.access_volume_media);
					
					if(volumeControlStream == AudioManager.STREAM_RING)
					{
						stream_name = context.getString(R.string.access_volume_ringer);
					}
					
					tts.speak(15, stream_name);
				}
				
				tts.speak(20, "" + index);
				lastVolumeReportTime = System.currentTimeMillis();
			}
		}
		catch (Exception e) {};
	}
	
	/**
	 * Stops the Speech on proximity trigger
	 */
	public void onProximityTrigger()
	{
		// Requires the proximity preference, off by default; speech keeps running during an
		// off-hook call, and a failed call-state read counts as no call.
		if (this.sharedPreferences != null &&
		    this.sharedPreferences.getBoolean("access_commonprefs_stopspeechproximity", false))
		{
		    boolean bInCall = false;
		    
		    try
		    {
		    	bInCall = (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) ? true : false;
		    }
		    catch (Exception e) {}
		    
		    if (tts != null && !bInCall)
	    	{
	    		tts.stop(10000);
		    }
		}
	}

	/**
	 * Implementation of AccessibilityInputSimulator.moveToTop.
	 */
	public boolean moveToTop()
	{
		// Follows focusSearch upward from the focused view until it returns null and focuses the
		// last AccessibleView found; when none is found the default simulator handles it.
		if (window != null && window.getDecorView().findFocus() != null)
		{
			View v = window.getDecorView().findFocus().focusSearch(View.FOCUS_UP);
			View lastView = null;
			
			while (v != null)
			{
				if (v instanceof AccessibleView) lastView = v;
				v = v.focusSearch(View.FOCUS_UP);
			}
			
			if (lastView != null)
			{
				lastView.requestFocus();
				return true;
			}
		}
		
		return inputSimulatorDefault.moveToTop();
	}

	/**
	 * Implementation of AccessibilityInputSimulator.moveToBottom.
	 */
	public boolean moveToBottom()
	{
		// Same walk as moveToTop, downward.
		if (window != null && window.getDecorView().findFocus() != null)
		{
			View v = window.getDecorView().findFocus().focusSearch(View.FOCUS_DOWN);
			View lastView = null;
			
			while (v != null)
			{
				if (v instanceof AccessibleView) lastView = v;
				v = v.focusSearch(View.FOCUS_DOWN);
			}
			
			if (lastView != null)
			{
				lastView.requestFocus();
				return true;
			}
		}
		return inputSimulatorDefault.moveToBottom();
	}

	/**
	 * Implementation of AccessibilityInputSimulator.simulateKey.
	 */
	public void simulateKey(int keyCode)
	{
		// Keys and characters always go to the default simulator, even when inputSimulator was
		// replaced.
		inputSimulatorDefault.simulateKey(keyCode);
	}

	/**
	 * Implementation of AccessibilityInputSimulator.simulateChar.
	 */
	public void simulateChar(char c)
	{
		inputSimulatorDefault.simulateChar(c);
	}

	/**
	 * Implementation of AccessibilityInputSimulator.simulateString.
	 */
	public void simulateString(String text)
	{
		// Empty or null text is ignored. Into an AccessibleEditView that supports inserting, text
		// goes in directly; otherwise the default simulator types it.
		if (text == null || text.length() == 0) return;
		AccessibleView av = getAccessibleViewWithFocus(this.view);
		
		if (av != null && av instanceof AccessibleEditView)
		{
			AccessibleEditView view = (AccessibleEditView) av;
			
			if (view.supportsInsertText())
			{
				char c = text.charAt(0);
				
				// A lowercase first letter is capitalized only when the keyboard is not shifted
				// and the field is empty (not a password or email field) or a sentence separator
				// precedes the cursor with at least one space between.
				if (Character.isLowerCase(c) && !virtualKeyboard.isShifted())
				{
					boolean bCapitalize = false;
					String currentText = view.getText().toString();
					int pos = view.getSelectionStart() - 1;
					boolean bSpacesBefore = false;
					
					bCapitalize = currentText.length() == 0 &&
								  !view.isPasswordField() &&
								  !view.isEmailField();

					bSpacesBefore = currentText.length() == 0;
					
					// Walks backward from the character before the cursor over spaces; index 0 is
					// never examined. Example: with "Hi. " and the cursor at 4, pos 3 is a space,
					// so pos moves to 2 with a space seen; if isSentenceSep('.') holds, "there"
					// becomes "There". With "Hi." and the cursor at 3 no space is seen, so nothing
					// changes.
					while (pos > 0)
					{
						char prev = currentText.charAt(pos);
						
						if (TextReaderController.isSentenceSep(prev))
						{
							bCapitalize = true;
							break;
						}
						else
						{
							if (!Character.isSpace(prev)) break;
						}
						
						--pos;
						bSpacesBefore = true;
					}
					
					if (bCapitalize && bSpacesBefore)
					{
						if (text.length() == 1) text = "" + Character.toUpperCase(c);
						else text = Character.toUpperCase(c) + text.substring(1);
					}
				}

				view.insertText(text, true);
				
				return;
			}
		}
		
		inputSimulatorDefault.simulateString(text);
	}

	/**
	 * @see es.cylatro.android.lib.accessibility.manager.AccessibilityInputSimulator.toggleNavigationMode()
	 */
	@Override
	public boolean toggleNavigationMode() 
	{
		
	    // Always returns true; a focused navigation view toggles its mode, and otherwise speech is
	    // only stopped.
	    AccessibleView currentFocused = this.getAccessibleViewWithFocus(null);
	    
		if (currentFocused != null &&
		    currentFocused instanceof AccessibleNavigationView)
		{
		    ((AccessibleNavigationView)currentFocused).toggleNavigationMode();
		}
		else
		{
			if (tts != null)
			{
				tts.stop(9999);
			}
		}
		
		return true;
	}

	/**
	 * Gets the Virtual Keyboard instance.
	 * 
	 * @return A VirtualKeyboard object.
	 */
	public VirtualKeyboard getVirtualKeyboard()
	{
		return virtualKeyboard;
	}

	/**
	 * Return keyboard overlay view.
	 * 
	 * @return View object.
	 */
	public View getKeyboardOverlayView()
	{
		return keyboardOverlay;
	}

	/**
	 * Return if keyboard is enabled
	 *
	 * @return true/false.
	 */
	public boolean isKeyboardEnabled()
	{
		return inputState == InputState.eVirtualKeyboard;
	}
	
	/**
	 * Check if the quick menu is being shown
	 * @return
	 */
	public boolean isShowingQuickMenu() 
	{
		return this.showingQuickMenu;
	}

	/**
     * BrailleClientCallback.onBrailleRefreshContents
     */
    @Override
    public void onBrailleRefreshContents()
    {
    }
	
	/**
     * BrailleClientCallback.onBrailleAddTextToCurrentControl
     */
    @Override
    public void onBrailleAddTextToCurrentControl(String text2add, boolean b)
    {
    	// Braille text is typed only in eNormal, through the manager's own simulateString.
    	if (inputState == InputState.eNormal)
    	{
    		simulateString(text2add);
    	}
    }

	/**
     * BrailleClientCallback.onBrailleActivate
     */
    @Override
    public void onBrailleActivate(int nPriority)
    {
    	
    };
    
    /**
     * BrailleClientCallback.onBrailleInvokeCommand
     */
    @Override
    public void onBrailleInvokeCommand(BrailleKeys brailleKeys)
    {
        int nCmd = brailleKeys.getSuggestedCommand();
        Log.v("EDIT", "- onBrailleInvokeCommand: "+nCmd);
        
         // While the braille cursor is active every command goes to it: command 5 ends the cursor
         // with a spoken notice, any other is passed on, and 4 also ends the cursor after being
         // passed on.
         if (inputState == InputState.eBrailleCursor)
        {
             if (brailleCursor != null)
             {
                 if (nCmd != 5)
                 {
                     brailleCursor.onNavigationCommand(nCmd);
                     
                     if (nCmd == 4)
                     {
                         deactivateBrailleCursor();
                     }
                 }
                 else
                 {
                     deactivateBrailleCursor();
                     
                     if (tts != null)
                     {
                         tts.stop(40);
                         tts.speak(40, this.context.getString(R.string.access_braillecursor_disabled));
                     }
                 }
                 return;
             }
         }       
		
		// Commands 5 and 59 act as back, before any view is asked.
		if (nCmd == 5 || nCmd == 59)
		{
			simulateKey(KeyEvent.KEYCODE_BACK);
			return;
		}
		
		AccessibleView currentFocused = getAccessibleViewWithFocus(view);
		
		Log.v("EDIT", " "+hashCode()+" Processing command: "+currentFocused+" "+view);
		// The focused view gets the first chance; the default table runs only when a focused view
		// exists and declines the command.
		if (currentFocused != null && !currentFocused.onBrailleCommand(brailleKeys))
		{
			Log.v("EDIT", "Doing default processing of braille command");
			// Keys in this table go through the manager's own simulateKey, which reaches the
			// default simulator directly rather than inputSimulator.
			switch (nCmd)
			{
				case 1:
					simulateKey(KeyEvent.KEYCODE_SPACE);
					break;
					
				case 2:
					simulateKey(KeyEvent.KEYCODE_DEL);
					break;
					
				case 3:
					simulateKey(KeyEvent.KEYCODE_FORWARD_DEL);
					break;
					
				case 4:
					simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
					break;
				
				case 14:
					simulateKey(KeyEvent.KEYCODE_DPAD_LEFT);
					break;
					
				case 15:
					simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT);
					break;
					
				case 18:
					simulateKey(KeyEvent.KEYCODE_DPAD_UP);
					break;
					
				case 19:
					simulateKey(KeyEvent.KEYCODE_DPAD_DOWN);
					break;
					
				case 24:
					simulateKey(KeyEvent.KEYCODE_MOVE_HOME);
					break;
					
				case 25:
					simulateKey(KeyEvent.KEYCODE_MOVE_END);
					break;
					
				case 26:
					simulateKey(KeyEvent.KEYCODE_PAGE_UP);
					break;
					
				case 27:
					simulateKey(KeyEvent.KEYCODE_PAGE_DOWN);
					break;
				
				case 28:
					moveToTop();
					break;
					
				case 29:
					moveToBottom();
					break;
					
				case 30:
				    simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
					break;
					
				case 51:
				case 53:
					
					try
					{
						View v1 = (View) getAccessibleViewWithFocus(view);
						
						if (v1 != null)
						{
							// Focus moves up, or left when nothing lies above; commands 52 and 54
							// below do the same downward or right.
							View v = v1.focusSearch(View.FOCUS_UP);

							if (v == null)
							{
								v = v1.focusSearch(View.FOCUS_LEFT);
							}
							
							if (v != null)
							{
								v.requestFocus();
							}
						}
					}
					catch (Exception e)
					{
					}
					
					break;
					
				case 52:
				case 54:
					
					try
					{
						View v1 = (View) getAccessibleViewWithFocus(view);
						
						if (v1 != null)
						{
							View v = v1.focusSearch(View.FOCUS_DOWN);

							if (v == null)
							{
								v = v1.focusSearch(View.FOCUS_RIGHT);
							}
							
							if (v != null)
							{
								v.requestFocus();
							}
						}
					}
					catch (Exception ignore)
					{
					}
					
					break;
					
				case 55:
					showQuickMenu();
					break;
					
				// These commands report a fixed menu option id to the listener as if it had been
				// chosen from the quick menu.
				case 63:
					if (quickMenuListener != null) quickMenuListener.onQuickMenuOptionSelected(5000);
					break;
					
				case 65:
					if (quickMenuListener != null) quickMenuListener.onQuickMenuOptionSelected(1000);
					break;
					
				case 66:
				case 67:
					if (quickMenuListener != null) quickMenuListener.onQuickMenuOptionSelected(1001);
					break;
					
				case 72:
					if (quickMenuListener != null) quickMenuListener.onQuickMenuOptionSelected(1009);
					break;
					
				case 76:
				{
					AccessibleView focusView = getAccessibleViewWithFocus(view);
					
					if (focusView != null) focusView.speak(20);
					break;
				}
					
				case 84:
					// Only for an AccessibleActivity context: its UI manager speaks the whole
					// activity, and without a manager the focused view speaks.
					if (this.context instanceof AccessibleActivity)
					{
						AccessibleActivityUIManager actMan = ((AccessibleActivity) this.context).getActivityUIManager();
						
						if (actMan != null)
						{
						    actMan.speakActivityContents(true);
						    break;
						}
						
						AccessibleView currentFocus = getAccessibleViewWithFocus(view);
						
						if (currentFocus != null)
						{
						    currentFocus.speak(20);
						}
					}
					break;
					
				case 90:
				    IncreaseSpeechRate(this.context, this.sharedPreferences, this.tts, this.brailleClient);
				    break;
				    
				case 91:
                    DecreaseSpeechRate(this.context, this.sharedPreferences, this.tts, this.brailleClient);
				    break;
				    
				case 94:
				    simulateKey(KeyEvent.KEYCODE_VOLUME_UP);
					break;
					
				case 95:
                    simulateKey(KeyEvent.KEYCODE_VOLUME_DOWN);
				    break;
					
				case 97:
				    
				    if (this.tts != null)
				    {
				        // Unmuting happens before the notice so it is heard; muting is set only
				        // after the mute notice finishes speaking.
				        if (this.tts.isMuted())
    				    {
    				        this.tts.setMute(false);
    				        this.tts.speak(10000, this.context.getString(R.string.access_speech_muteoff));
    				    }
    				    else
    				    {
			    			this.tts.speakNotify(10000,this.context.getString(R.string.access_speech_muteon), new SpeechClientListener() {
								
								public void onSpeechCompleted(String utteranceId) {
									tts.setMute(true);	
								}
							});
    				    }
					}
					break;
					
				case 98:
				    this.tts.stop(10000);
					break;
					
				case 99:
                    TogglePunctuation(this.context, this.sharedPreferences, this.tts, this.brailleClient);
                    break;
					
				case 101:
				    ToggleKeyboardEcho(this.context, this.sharedPreferences, this.tts, this.brailleClient);
					break;
					
				case 102:
				    ToggleSecretMode(this.context, this.sharedPreferences, this.tts, this.brailleClient);
				    break;
					
				case 109:
				{
					AccessibleView navigationView = getAccessibleViewWithFocus(null);
					
					if (navigationView != null && navigationView instanceof AccessibleNavigationView)
					{
					    ((AccessibleNavigationView)navigationView).toggleNavigationMode();
					}
					
					break;
				}
					
				case 110:
                    if (inputState == InputState.eNormal)
                    {
                        activateBrailleCursor();
                    }
    				break;
    				
				case 1000:
					// Mute speech automatically while braille is in use
					if (sharedPreferences != null && sharedPreferences.getBoolean("access_commonprefs_brailleautomaticmute", false) && this.tts != null)
					{
						mPrevMuteState = MuteState.UNKNOWN;
						mPrevMuteState = this.tts.isMuted() ? MuteState.MUTED : MuteState.NOT_MUTED;
						
						if (mPrevMuteState == MuteState.NOT_MUTED)
						{
							this.tts.speakNotify(10000, this.context.getString(R.string.access_speech_muteon), new SpeechClientListener() {
								
								public void onSpeechCompleted(String utteranceId) {
									tts.setMute(true);
								}
							});
						}
					}
					break;
					
				case 1001:
					// Unmutes only when the automatic mute did the muting and speech is still
					// muted.
					if (mPrevMuteState == MuteState.NOT_MUTED && this.tts.isMuted())
					{
						this.tts.setMute(false);
						this.tts.speak(10000, this.context.getString(R.string.access_speech_muteoff));
					}
					break;
					
				default:
					break;
			}
		}
	}
    
	
	/**
	 * Cycles the echo setting through 0 to 3: (3 + 1) % 4 = 0, so the default "3" becomes 0 on the
	 * first toggle. The new value indexes the names array for the spoken and braille notice and is
	 * stored back as a string; a non-numeric stored value throws and is only logged.
	 */
	public static void ToggleKeyboardEcho(Context context, SharedPreferences sharedPrefs, SpeechClient speechClient, BrailleClient brailleClient)
    {
        if(context ==null || sharedPrefs==null) return;

        try
        {
            String currentValString = sharedPrefs.getString("access_commonprefs_editingkeyboardecho","3");
            int currentVal = new Integer(currentValString);
            String[] keyEchoModes = context.getResources().getStringArray(R.array.access_commonprefs_editingkeyboardecho_names);
            int newValue = (currentVal+1)%4;
            
            String brailleText = keyEchoModes[newValue].toLowerCase(),speakText="";

        	String statusName = context.getString(R.string.access_commonprefs_editingkeyboardecho_itemname);
        	speakText = statusName+" "+keyEchoModes[newValue];
            
        	if(speechClient!=null)
        	{
        		speechClient.stop(20);
            	speechClient.speak(20, speakText);
        	}
            
            if(brailleClient != null)
            {
                brailleClient.displayTransientMessage(brailleText);
            }
            
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("access_commonprefs_editingkeyboardecho", ""+newValue);
            prefsEditor.apply();
            
        }
        catch(Exception e)
        {
            Log.e("EDIT","ToggleKeyboardEcho EXCEPTION: "+e);
        }
        
    }
    
	/**
	 * Cycles 1 to 3 with (v % 3) + 1, so 1 becomes 2, 2 becomes 3 and 3 becomes 1; the names array
	 * is indexed with value minus 1.
	 */
	public static void ToggleSecretMode(Context context, SharedPreferences sharedPrefs, SpeechClient speechClient, BrailleClient brailleClient)
    {
        if(context ==null || sharedPrefs==null) return;

        try
        {
            String currentValString = sharedPrefs.getString("access_commonprefs_editingsecretmode","1");
            int currentVal = new Integer(currentValString);
            String[] secretModes = context.getResources().getStringArray(R.array.access_commonprefs_editingsecretmode_names);
            int newValue = (currentVal%3)+1;
            
            String brailleText = secretModes[newValue-1].toLowerCase(),speakText="";

        	String statusName = context.getString(R.string.access_commonprefs_editingsecretmode_itemname);
        	speakText = statusName+" "+secretModes[newValue-1];
            
        	if(speechClient!=null)
        	{
        		speechClient.stop(20);
            	speechClient.speak(20, speakText);
        	}
            
            if(brailleClient != null)
            {
                brailleClient.displayTransientMessage(brailleText);
            }
            
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("access_commonprefs_editingsecretmode", ""+newValue);
            prefsEditor.apply();
            
        }
        catch(Exception e)
        {
            Log.e("EDIT","ToggleSecretMode EXCEPTION: "+e);
        }
        
    }
    
    /**
     * Cycles 0 to 3 like the echo setting; the default "2" becomes 3 on the first toggle.
     */
    public static void TogglePunctuation(Context context, SharedPreferences sharedPrefs, SpeechClient speechClient, BrailleClient brailleClient)
    {
        if(context ==null || sharedPrefs==null) return;

        try
        {
            String currentValString = sharedPrefs.getString("access_commonprefs_punctuation","2");
            int nCurrentVal = new Integer(currentValString);
            String[] punctuationModes = context.getResources().getStringArray(R.array.access_commonprefs_punctuation_names);
            int nNewVal = (nCurrentVal+1)%4;
            
            String brailleText = punctuationModes[nNewVal].toLowerCase(),speakText="";

        	String statusName = context.getString(R.string.access_commonprefs_punctuation_itemname);
        	speakText = statusName+" "+punctuationModes[nNewVal];
            
        	if(speechClient!=null)
        	{
        		speechClient.stop(20);
            	speechClient.speak(20, speakText);
        	}
            
            if(brailleClient != null)
            {
                brailleClient.displayTransientMessage(brailleText);
            }
            
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("access_commonprefs_punctuation", ""+nNewVal);
            prefsEditor.apply();
            
        }
        catch(Exception e)
        {
            Log.e("EDIT","TogglePunctuation EXCEPTION: "+e);
        }
        
    }
    
    /**
     * Lowers the client's rate by one, clamped at 0, speaks the confirmation at the new rate and
     * stores it in the preference; the client's own rate is not set here.
     */
    public static void DecreaseSpeechRate(Context context, SharedPreferences sharedPrefs, SpeechClient speechClient, BrailleClient brailleClient)
    {
        if(sharedPrefs==null || speechClient==null || context==null) return;
        
        int currentRate = speechClient.getSpeechRate()-1;
        currentRate = currentRate<0?0:currentRate;
        
        SpeechClient.Properties props = speechClient.getDefaultSpeechProps();
        props.rate = currentRate;
        
        String message =context.getString(R.string.access_speech_ratenotification)+" "+currentRate;
        
        speechClient.stop(20);
        speechClient.speak(20, message, props);
        
        if(brailleClient != null)
        {
            brailleClient.displayTransientMessage(message);
        }
        
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("access_commonprefs_speechrate", ""+currentRate);
        prefsEditor.apply();
    }
    
    /**
     * Raises the rate by one, clamped at 10, so 10 stays 10; as with the decrease only the
     * confirmation and the stored preference use the new value.
     */
    public static void IncreaseSpeechRate(Context context, SharedPreferences sharedPrefs, SpeechClient speechClient, BrailleClient brailleClient)
    {
        if(sharedPrefs==null || speechClient==null || context==null) return;
        
        int currentRate = speechClient.getSpeechRate()+1;
        currentRate = currentRate>10?10:currentRate;
        
        SpeechClient.Properties props = speechClient.getDefaultSpeechProps();
        props.rate = currentRate;
        
        String message =context.getString(R.string.access_speech_ratenotification)+" "+currentRate;
        
        speechClient.stop(20);
        speechClient.speak(20, message, props);

        if(brailleClient != null)
        {
            brailleClient.displayTransientMessage(message);
        }
        
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("access_commonprefs_speechrate", ""+currentRate);
        prefsEditor.apply();
    }
    
	/**
     * BrailleClientCallback.onBrailleSimulateChar
     */
    @Override
    public void onBrailleSimulateChar(char mChar)
    {
    	// Braille characters and keys go straight to the manager's simulate methods, whatever the
    	// input mode.
    	simulateChar(mChar);
    }
    
    /**
     * BrailleClientCallback.onBrailleSimulateKey
     */
    @Override
    public void onBrailleSimulateKey(int keyCode, boolean checkFocusView)
    {
    	simulateKey(keyCode);
    };
    
    /**
     * BrailleClientCallback.onBrailleSpeak
     */
    @Override
    public void onBrailleSpeak(int ttsQueue, String mText)
    {
    	// Speech requests from the braille client are passed on to the speech client on the queue
    	// given.
    	tts.speak(ttsQueue, mText);
    };
    
    /**
     * BrailleClientCallback.onBrailleStop
     */
    @Override
    public void onBrailleStop(int ttsQueue)
    {
    	tts.stop(ttsQueue);
    };
    
    /**
     * BrailleClientCallback.onBrailleDisconnected
     */
    @Override
    public void onBrailleDisconnected()
    {
    	
    };
    
    /**
     * BrailleClientCallback.onBrailleConnected
     */
    @Override
    public void onBrailleConnected()
    {
        // Runs command 76 through the normal handler, which makes the focused view speak when it
        // does not handle the command itself, then shows the welcome message on the display.
        BrailleKeys keys = new BrailleKeys();
        keys.setSuggestedCommand(76);
        onBrailleInvokeCommand(keys);
        
        brailleClient.displayTransientMessage(context.getString(R.string.access_braille_welcomemessage));
    };
    
    /**
     * Is a long press key.
     */
    private boolean isLongPressKey(int keyCode)
	{
		// These five keys get the long-press timing in dispatchKeyEvent and never reach the app on
		// that path.
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
			   keyCode == KeyEvent.KEYCODE_ENTER ||
			   keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
			   keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			   keyCode == KeyEvent.KEYCODE_MENU;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {

		// Action mode requests are answered with null and not forwarded to the saved callback.
		return null;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) 
	{
		return null;
	}

	
	@SuppressLint("NewApi")
	public void onActionModeFinished(ActionMode mode) {
	}

	public void onActionModeStarted(ActionMode mode) {
	}

	/**
	 * The implementation of Window.Callback.dispatchKeyShortcutEvent.
	 */
	public boolean dispatchKeyShortcutEvent(KeyEvent event)
	{
		// Shortcut key events are not forwarded and are reported as unhandled.
		return false;
	}

	/**
	 * Gesture Listener.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onDown(MotionEvent event)
		{
			// Each down adds a tap and restarts the 600 ms window, so taps closer than 600 ms
			// apart count as one sequence.
			++tapCount;
			
			clearInputEventHandlerMessages();

			Message msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_TAPCOUNT;
			msg.obj = this;
			eventHandler.sendMessageDelayed(msg, SINGLE_TAP_DELAY);
			
			return false;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Scrolls are consumed; direction comes from onFling instead.
			return true;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// A fling ends any tap sequence and pending review cursor start; in other modes it has
			// no effect.
			clearInputEventHandlerMessages();

			tapCount = 0;

			if (inputState != InputState.eNormal) return true;
			
			// Moves of more than 120 px on either axis count, and the axis with the larger
			// velocity picks the direction. Example: dx 200, dy 30, velocityX -900, velocityY 150
			// gives SCROLL_LEFT with extra 900.
			if (Math.abs(e1.getX() - e2.getX()) > 120 || Math.abs(e1.getY() - e2.getY()) > 120)
			{
				if (Math.abs(velocityX) > Math.abs(velocityY))
				{
					onAccessibleTouchScroll(velocityX > 0 ? AccessibilityInputManager.SCROLL_RIGHT : AccessibilityInputManager.SCROLL_LEFT, (int) Math.abs(velocityX));
				}
				else
				{
					onAccessibleTouchScroll(velocityY > 0 ? AccessibilityInputManager.SCROLL_DOWN : AccessibilityInputManager.SCROLL_UP, (int) Math.abs(velocityY));
				}
			}
			
			return true;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			return true;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return true;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return true;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			return true;
		}

		/**
		 * Callback implement for GestureDetector.OnGestureListener.
		 */
		public void onLongPress(MotionEvent event)
		{
			// The detector's own long press also starts the review cursor, cancelling the tap and
			// 700 ms messages it would otherwise race with.
			clearInputEventHandlerMessages();
			tapCount = 0;
			
			if (inputState == InputState.eNormal) activateReviewCursor();
		}
	}

	
	/**
	 * Pointer capture and keyboard shortcut requests are not forwarded to the saved callback.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.O)
	public void onPointerCaptureChanged(boolean hasCapture)
	{
		
	}

	@Override
	@TargetApi(24)
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId)
	{
		
	}

	@Override
	@TargetApi(23)
	public boolean onSearchRequested(SearchEvent searchEvent)
    {
		try
		{
			// Search requests with a SearchEvent are forwarded like the older form.
			return this.originalWindowCallback.onSearchRequested(searchEvent);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this.context, e);
		}
		
		return false;
    }

	/**
	 * Callback implementation for drawing the keyboard overlay.
	 */
	private class KeyboardOverlay extends View
	{
		/**
		 * Class constructor.
		 * 
		 * @param context
		 *          A Context object.
		 */
		KeyboardOverlay(Context context)
		{
			super(context);
			// The overlay cannot take focus, so focus stays on the view the keyboard types into.
			setFocusable(false);
			
			this.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
		}

		/**
		 * Callback implement for View.onDraw.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			try
			{
				// Each redraw paints the whole keyboard layout; activateVirtualKeyboard
				// invalidates the overlay to trigger one.
				if (virtualKeyboard != null) virtualKeyboard.drawLayout(canvas);
			}
			catch (Exception e)
			{
				AccessibilityApplicationBase.contextAddToCrashLog(context, e);
			}
		}
	}
}
