package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.EncryptUtils;
import es.cylatro.android.lib.accessibility.util.SoundManager;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

/**
 * An accessible, enhanced WebView
 */
public class AccessibleWebView extends WebView implements AccessibleReviewCursorElement, AccessibleView, AccessibleNavigationView {
	//---------------------------//
	// Message definition
	//---------------------------//
	/**
	 * Message for completed page loaded.
	 */
	private static final int MSG_PAGELOADED = 1;
	
	//------------------------------//
	// Temporary heading level
	//------------------------------//
	/**
	 * The temporary heading level
	 */
	private static final int TEMP_HEADING_LEVEL = 10000;
	
	//---------------------------//
	// Jump mode definition
	//---------------------------//
	/**
	 * Jump between same kind elements
	 */
	public	static final int JM_SAME	=	20;
	/**
	 * Jump between different kind elements.
	 */
	public	static final int JM_DIFF	=	21;
	/**
	 * Jump between graphical elements.
	 */
	public	static final int JM_GRAPH	=	22;
	
	/**
	 * Jump between forms elements.
	 */
	public	static final int JM_FORM		=	30;
	/**
	 * Jump between editors elements.
	 */
	public	static final int JM_EDIT		=	31;
	/**
	 * Jump between button elements.
	 */
	public	static final int JM_BUTTON		=	32;
	/**
	 * Jump between check/radio buttons elements.
	 */
	public	static final int JM_CHECK_RADIO	=	33;
	/**
	 * Jump between combo or list box elements.
	 */
	public	static final int JM_COMBO_LIST	=	34;
	
	/**
	 * Jump between frames and headings.
	 */
	public	static final int JM_HEADING_FRAME	=	40;
	/**
	 * Jump between headings.
	 */
	public	static final int JM_HEADING			=	41;
	/**
	 * Jump between frames.
	 */
	public	static final int JM_FRAME			=	42;
	
	/**
	 * Jump between all links.
	 */
	public	static final int JM_LINK	=	50;
	/**
	 * Jump between all non-links.
	 */
	public	static final int JM_NON_LINK	=	51;
	/**
	 * Jump between in page links.
	 */
	public	static final int JM_ANCHOR	=	52;
	
	/**
	 * Jump between tables and lists
	 */
	public	static final int JM_LISTTABLE	=	80;
	/**
	 * Jump between lists.
	 */
	public	static final int JM_LIST		=	81;
	/**
	 * Jump between tables.
	 */
	public	static final int JM_TABLE		=	82;
	
	/**
	 * Jump by a step of 2.
	 */
	public	static final int JM_MOVE2	=	60;
	/**
	 * Jump by a step of 5.
	 */
	public	static final int JM_MOVE5	=	61;
	/**
	 * Jump by a step of 10.
	 */
	public	static final int JM_MOVE10	=	62;
	
	/**
	 * Jump between paragraphs and block quotes.
	 */
	public	static final int JM_PARA_BLOCK	=	70;
	/**
	 * Jump between paragraphs.
	 */
	public	static final int JM_PARA		=	71;
	/**
	 * Jump between block quotes.
	 */
	public	static final int JM_BLOCK		=	72;
	
	/**
	 * Jump between characters.
	 */
	public	static final int JM_CHAR	=	83;
	/**
	 * Jump between words.
	 */
	public	static final int JM_WORD	=	84;
	/**
	 * Jump between sentence.
	 */
	public	static final int JM_SENTENCE	=	85;
	
	/**
	 * Search in the text.
	 */
	public	static final int JM_FIND		=	100;
		
	//--------------------------------------------//
	// Action event names mapped to script calls
	//--------------------------------------------//
	private static final int ACTION_EVENT_MOUSEDOWN								=	0;		/** Mouse pushed down sent to webview */ 
	private static final int ACTION_EVENT_MOUSEUP								=	1;		/** Mouse released sent to webview */ 
	private static final int ACTION_EVENT_MOUSEMOVE							=	2;		/** Mouse moved sent to webview */ 
	private static final int ACTION_EVENT_ACTIVATE								=	4;		/** Activate command */
	private static final int ACTION_EVENT_MOVESTARTENDPAGE						=	5;		/** Move to start page for end page of the same web site. */
	private static final int ACTION_MOVETOTOP									=	20;		/** Move to top of page command. */
	private static final int ACTION_RESETSAVEDFOCUS								=	30;		/** Reset saved focus command  */

	private static final int ACTION_SETJUMPMODE									=	18;		/** Set jump mode. */
	private static final int ACTION_EVENT_NEXTELEMENT							=	13;		/** Move to next element command. */
	private static final int ACTION_EVENT_PREVIOUSELEMENT						=	14;		/** Move to previous element command. */
	private static final int ACTION_EVENT_NEXTLINE								=	15;		/** Move to next line command. */
	private static final int ACTION_EVENT_PREVIOUSLINE							=	16;		/** Move to previous line command. */
	private static final int ACTION_MOVETOBOTTOM								=	21;		/** Move to bottom of page command. */
	private static final int ACTION_SPEAKCURRENTELEMENT							=	22;		/** Speak current element command. */
	private static final int ACTION_SPEAKSUMMARY								=	23;		/** Speak page summary command. */
	private static final int ACTION_STARTSEARCH									=	24;		/** Start searching for a text. */
	private static final int ACTION_MOVETOSAMEPAGEANCHOR						=	25;		/** Move to same page anchor command. */
	private static final int ACTION_SPEAKCURPERCENTAGE							=	26;		/** Speak current percentage command. */
	private static final int ACTION_EVENT_GOBACKHISTORYEVENT					=	17;		/** Return to history page command. */

	/**
	 * Action event -> select option performed through the JS <i>select</i> control.
	 */
	private static final int ACTION_SETSELECTOPTION	=	19;	
	
	private static final int COMMAND_JM_SAME		=	20001;
	private static final int COMMAND_JM_DIFF		=	20002;
	private static final int COMMAND_JM_GRAPH		=	20003;
	private static final int COMMAND_JM_FORM		=	20004;
	private static final int COMMAND_JM_EDIT		=	20005;
	private static final int COMMAND_JM_BUTTON		=	20006;
	private static final int COMMAND_JM_CHECK_RADIO	=	20007;
	private static final int COMMAND_JM_COMBO_LIST	=	20008;
	private static final int COMMAND_JM_HEADING_FRAME	=	20009;
	private static final int COMMAND_JM_HEADING		=	20010;
	private static final int COMMAND_JM_FRAME		=	20011;
	private static final int COMMAND_JM_LINK		=	20012;
	private static final int COMMAND_JM_NON_LINK		=	20013;
	private static final int COMMAND_JM_ANCHOR	=	20014;
	
	private static final int COMMAND_JM_MOVE2	=	20015;
	private static final int COMMAND_JM_MOVE5	=	20016;
	private static final int COMMAND_JM_MOVE10	=	20017;

	private static final int COMMAND_JM_PARA_BLOCK	=	20018;
	private static final int COMMAND_JM_PARA	=	20019;
	private static final int COMMAND_JM_BLOCK	=	20020;
	
	private static final int COMMAND_JM_LISTTABLE	=	20021;
	private static final int COMMAND_JM_LIST	=	20022;
	private static final int COMMAND_JM_TABLE	=	20023;
	
	private static final int COMMAND_TOP	=	20024;
	private static final int COMMAND_BOTTOM	=	20025;

	private static final int COMMAND_READFROMCURRENTPOS	=	20026;
	private static final int COMMAND_READFROMTOP	=	20027;
	private static final int COMMAND_READSUMMARY	=	20028;
	private static final int COMMAND_READTITLE	=	20029;
	
	private static final int COMMAND_JM_CHAR	=	20030;
	private static final int COMMAND_JM_WORD	=	20031;
	private static final int COMMAND_JM_SENTENCE	=	20032;
	
	//------------------------------//
	// Progress report time
	//------------------------------//
	/**
	 * The time that we will wait before allowing another progress report
	 */
	private static final int PROGRESS_REPORT_TIME	=	3000;
	
	/**
	 * The accessible activity instance.
	 */
	private AccessibleActivity parentActivity = null;
	
	/**
	 * An instance to SpeechClient.
	 */
	private SpeechClient speaker = null;
	
	/**
	 * Provides the context for the view.
	 */
	private Context context = null;
	
	/**
	 * The time at which we last said progress
	 */
	private long lastProgressReportTime	=	0;
	
	/**
	 * Indicates whether the window has the focus or not.
	 */
	private boolean windowHasFocus = false;
	
	/**
	 * The currently active jump mode.
	 */
	private int	jumpMode = JM_LINK;
	
	/**
	 * Indicates whether review mode was just entered. This is used to indicate whether the next step can be followed by a non-hover event or not.
	 */
	private boolean justEnteredReview = false;
	
	/**
	 * The latest location the user was in browsing view. This is used to determine whether to send a hover event or not.
	 */
	private Point lastReviewPoint = new Point();
	
	/**
	 * The select control's options menu.
	 */
	private AccessibleOptionsMenu selectOptionsMenu = null;

	/**
	 * The DOM index of the select control whose options are shown.
	 */
	private int selectControlDOMIndex = -1;
		
	/**
	 * Asynchronous listener which will assist the management of WebViewClient events.
	 */
	private AccessibleWebViewListener webListener = null;
	
	/**
	 * Indicates whether we will speak using a continuous reading mode or not.
	 */
	private boolean isContinuousReading = false;
	
	/**
	 * Indicates whether the page is fully loaded or still a page download in progress.
	 */
	private boolean contentLoaded = false;

	/**
	 * Indicates whether we are downloading a new page or not.
	 */
	private boolean isDownloading = false;
	
	/**
	 * The translated javascript code loaded on every page; it is kept to save translation time.
	 */
	private String javaScriptFile=null;
	
	
	/**
	 * Asynchronous message handling mechanism.
	 */
	private Handler msgHandler = null;
	
	/**
	 * The current WebView download progress percentage from 0 to 100.
	 */
	private int	webDownloadProgress = 0;
	
	/**
	 * Set when the next speak request must be skipped.
	 */
	private boolean bIgnoreSpeak = false;
	/**
	 * Characters that may be pressed to navigate or change the jump mode.
	 */
	public static final char CHARACTERS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*', '+' };
	
	
	/**
	 * Navigate using arrows instead of mouse events.
	 */
	private boolean touchAsArrows = true;
	
	/**
	 * Requested zoom scale
	 */
	private float requestedScale = (float)1.25;
	
	/**
	 * The last URL loaded
	 */
	private String currentLoadedURL = null;
	
	/**
	 * The currently focused word
	 */
	private String currentFocus = null;
	
	/**
	 * The currently focused word that was saved
	 */
	private String currentFocusSaved = null;
	
	/**
	 * An instance to this application's sound management.
	 */
	private SoundManager soundManager = null;
	
	/**
	 * The NavigationSetting preference for using the back button to go through web history 
	 */
	private boolean bUseBackButton = false;
	
	/**
	 * The web history
	 */
	private Vector<String> webHistory = new Vector<String>();
	
	/**
	 * The index pointing to the current URL in the web history
	 */
	private int currentHistoryIndex = -1;
	
	/**
	 * Character used to separate the locale text inside strings.
	 */
	private static final String LOCALE_SEPARATOR = "UUPPG1986WGIOPUUPPG";

	/**
	 * Character used to tag the locale token
	 */
	private static final String LOCALE_TAG = "XXZZ1978BACYXX";
	
	/**
	 * The braille interface.
	 */
	private BrailleClient brailleClient = null;
	
	/**
	 * True if the braille interface was enabled at the time of page load
	 */
	private boolean bBrailleEnabledAtPageLoad = false;
	
	/**
	 * Builds a new instance to this class.
	 * @param context the context in which this class is created.
	 * @param attrs is an attribute set associated to the view when it was created on the respective layout file.
	 */
	public AccessibleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		parentActivity = (AccessibleActivity)context;
		
		
		//------------------------------//
		// Connect to the notifier
		//------------------------------//
    	msgHandler = new Handler() 
    	{
			@Override
			public void handleMessage(Message msg) 
			{
				// PAGE LOADED NOTIFICATION
				if(msg.what==MSG_PAGELOADED)
				{
					msgHandler.removeMessages(MSG_PAGELOADED);
					
					handlePageCompleted();
				}
			}
		};		

        this.getSettings().setJavaScriptEnabled(true);
        
        CFWebViewClient CFClient = new CFWebViewClient();
        this.setWebViewClient(CFClient);
        
        WebViewClientChrome clientChrome = new WebViewClientChrome();
        this.setWebChromeClient(clientChrome);

        
        this.getSettings().setSupportZoom(true);
        this.getSettings().setUseWideViewPort(true);  
        int iScale = (int) (requestedScale*100);
        this.setInitialScale(iScale);
        setSingleColumn(true);
        
		//------------------------------//
		// Add the JS interface
		//------------------------------//
        addJavascriptInterface(new WebViewJavaScriptInterface(), "MA");
        
		//------------------------------//
		// Select options menu
		//------------------------------//
        selectOptionsMenu = new AccessibleOptionsMenu(context);
        selectOptionsMenu.setSoundManager(parentActivity.getSoundManager());
        selectOptionsMenu.setSharedPreferences(parentActivity.getSharedPreferences());
	}
	
	/**
	 * Sets an instance to this application's sound manager.
	 * @param manager the sound manager instance to be used when necessary.
	 */
	public void setSoundManager(SoundManager manager)
	{
		soundManager = manager;
	}
	
	/**
	 * Set the asynchronous web listener instance.
	 * @param listener the new web listener to process the current web view.
	 */
	public void setWebListener(AccessibleWebViewListener listener) {
		webListener = listener;
	}
	
	//----------------------------------//
	// VIEW AVAILABILITY EVENTS
	//----------------------------------//
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) return;
		
		// Focus changes with direction 1234 are not spoken
		if ((gainFocus == true)&&(direction!=1234)) { 
			if (speaker != null) {
				
				if ((direction == View.FOCUS_DOWN)||(direction == View.FOCUS_LEFT)||
						(direction == View.FOCUS_UP)||(direction == View.FOCUS_RIGHT))
				{
					speaker.stop(20);
				}
				else {
					speaker.stop(10);			
				}
				speak(10);
			}
		}
	}
	
	/**
	 * This listener is called by the system whenever the window focus has changed for a particular view. 
	 * We use this instance to know whether we have the focus or not.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			super.onWindowFocusChanged(hasFocus);
			return;
		}
		
		//------------------------------//
		// Check loss of focus
		//------------------------------//
		if((isContinuousReading == true)&&(hasFocus == false)) {
			isContinuousReading = false;
		}
		
		//------------------------------//
		// Store focus value
		//------------------------------//
		windowHasFocus = hasFocus;
		
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Tell the view to expose accessibility event information
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) 
	{
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
			return true;				
		return super.dispatchPopulateAccessibilityEvent(event);
	}	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			return super.dispatchKeyEvent(event);

		isContinuousReading = false;
			
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isDownloading)
			{
				if(action == KeyEvent.ACTION_DOWN)
				{
					// Stop the loading process
					stopLoading();
				}
				return true;
			}
			if(bUseBackButton&&canGoBack())
			{
				if(action == KeyEvent.ACTION_DOWN)
				{
					goBack();
				}
				return true;
			}
		} else
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			if(action == KeyEvent.ACTION_UP){
				if (speaker != null) speaker.stop(20);				
				executeScript(ACTION_EVENT_PREVIOUSLINE, 0, 0, null);
				if(soundManager!=null)
					soundManager.notifyFocusChangeEvent();
			}
			return true;
		} else
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			if(action == KeyEvent.ACTION_UP){
				if (speaker != null) speaker.stop(20);				
				executeScript(ACTION_EVENT_NEXTLINE, 0, 0, null);
				if(soundManager!=null)
					soundManager.notifyFocusChangeEvent();
			}
			return true;			
		} else
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			if(action == KeyEvent.ACTION_UP){
				if (speaker != null) speaker.stop(20);				
				executeScript(ACTION_EVENT_PREVIOUSELEMENT, 0, 0, null);
				if((jumpMode==JM_MOVE2)||(jumpMode==JM_MOVE5)||(jumpMode==JM_MOVE10))
					executeScript(ACTION_SPEAKCURPERCENTAGE, 0, 0, null);
				if(soundManager!=null)
					soundManager.notifyFocusChangeEvent();
			}
			return true;
		} else
		if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			if(action == KeyEvent.ACTION_UP){
				if (speaker != null) speaker.stop(20);				
				executeScript(ACTION_EVENT_NEXTELEMENT, 0, 0, null);
				if((jumpMode==JM_MOVE2)||(jumpMode==JM_MOVE5)||(jumpMode==JM_MOVE10))
					executeScript(ACTION_SPEAKCURPERCENTAGE, 0, 0, null);
				if(soundManager!=null)
					soundManager.notifyFocusChangeEvent();
			}
			return true;
		} else
		if((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)||(keyCode == KeyEvent.KEYCODE_ENTER))
		{
			if(action == KeyEvent.ACTION_UP)
			{
				if (speaker != null) speaker.stop(20);								
				executeScript(ACTION_EVENT_ACTIVATE, 0, 0, null);
			}
			return true;
		} 
		else
		if(event.getMatch(CHARACTERS)=='0')
		{
			if(action==KeyEvent.ACTION_UP) toggleStartEndPage();
			return true;
		} else
		if((!bBrailleEnabledAtPageLoad)&&(event.getMatch(CHARACTERS)=='1'))
		{
			if(action==KeyEvent.ACTION_UP){
				if(jumpMode==JM_CHAR) setJumpMode(JM_WORD);
				else if(jumpMode==JM_WORD) setJumpMode(JM_SENTENCE);
				else setJumpMode(JM_CHAR);
				if (speaker != null) speaker.stop(20);
				
				speakCurrentJumpMode();
			}
			return true;
		} else
			if(event.getMatch(CHARACTERS)=='2')
			{
				if(action==KeyEvent.ACTION_UP){
					if(jumpMode==JM_SAME) setJumpMode(JM_DIFF);
					else if(jumpMode==JM_DIFF) setJumpMode(JM_GRAPH);
					else setJumpMode(JM_SAME);
					if (speaker != null) speaker.stop(20);
					
					speakCurrentJumpMode();
				}
				return true;
			} else
			if(event.getMatch(CHARACTERS)=='3')
			{
				if(action==KeyEvent.ACTION_UP){
					if(jumpMode==JM_FORM) setJumpMode(JM_EDIT);
					else if(jumpMode==JM_EDIT) setJumpMode(JM_BUTTON);
					else if(jumpMode==JM_BUTTON) setJumpMode(JM_CHECK_RADIO);
					else if(jumpMode==JM_CHECK_RADIO) setJumpMode(JM_COMBO_LIST);
					else setJumpMode(JM_FORM);
					if (speaker != null) speaker.stop(20);
					
					speakCurrentJumpMode();
				}
				return true;
			} else
			if(event.getMatch(CHARACTERS)=='4')
			{
				if(action==KeyEvent.ACTION_UP){
					if(jumpMode==JM_HEADING_FRAME) setJumpMode(JM_HEADING);
					else if(jumpMode==JM_HEADING) setJumpMode(JM_FRAME);
					else setJumpMode(JM_HEADING_FRAME);
					if (speaker != null) speaker.stop(20);
					
					speakCurrentJumpMode();
				}
				return true;
				} else
			if(event.getMatch(CHARACTERS)=='5')
			{
				if(action==KeyEvent.ACTION_UP){
					if(jumpMode==JM_LINK) setJumpMode(JM_NON_LINK);
					else if(jumpMode==JM_NON_LINK) setJumpMode(JM_ANCHOR);
					else setJumpMode(JM_LINK);
					if (speaker != null) speaker.stop(20);
					
					speakCurrentJumpMode();
				}
				return true;
				} else
					if(event.getMatch(CHARACTERS)=='6')
					{
						if(action==KeyEvent.ACTION_UP){
							if(jumpMode==JM_MOVE2) setJumpMode(JM_MOVE5);
							else if(jumpMode==JM_MOVE5) setJumpMode(JM_MOVE10);
							else setJumpMode(JM_MOVE2);
							if (speaker != null) speaker.stop(20);
							
							speakCurrentJumpMode();							
						}
						return true;
					} else
					if(event.getMatch(CHARACTERS)=='7')
					{
						if(action==KeyEvent.ACTION_UP){
							if(jumpMode==JM_PARA_BLOCK) setJumpMode(JM_PARA);
							else if(jumpMode==JM_PARA) setJumpMode(JM_BLOCK);
							else setJumpMode(JM_PARA_BLOCK);
							if (speaker != null) speaker.stop(20);							

							speakCurrentJumpMode();
						}						
						return true;
					} else
							if(event.getMatch(CHARACTERS)=='8')
							{
								if(action==KeyEvent.ACTION_UP){
									if(jumpMode==JM_LISTTABLE) setJumpMode(JM_LIST);
									else if(jumpMode==JM_LIST) setJumpMode(JM_TABLE);
									else setJumpMode(JM_LISTTABLE);
									if (speaker != null) speaker.stop(20);

									speakCurrentJumpMode();									
								}
								return true;
			}
		

		
		return super.dispatchKeyEvent(event);
	}
	
	
	private void toggleStartEndPage()
	{
		if (speaker != null) speaker.stop(20);					
		executeScript(ACTION_EVENT_MOVESTARTENDPAGE, 0, 0, null);
		
		if(soundManager!=null)
			soundManager.notifyFocusChangeEvent();
	}
	
	//----------------------------------//
	// SPEECH OUTPUTS
	//----------------------------------//
	/**
	 * Speaks the current jump mode
	 */
	public void speakCurrentJumpMode()
	{
		if (speaker == null) return;
		switch(jumpMode)
		{
		case JM_SAME:
			speaker.speak(20, context.getString(R.string.access_web_jumpsamecontrol));
			break;
		case JM_DIFF:
			speaker.speak(20, context.getString(R.string.access_web_jumpdifferencontrol));
			break;
		case JM_GRAPH:
			speaker.speak(20, context.getString(R.string.access_web_jumpgraphicalcontrol));
			break;
			
		case JM_FORM:
			speaker.speak(20, context.getString(R.string.access_web_jumpforms));
			break;
		case JM_EDIT:
			speaker.speak(20, context.getString(R.string.access_web_jumpeditors));
			break;
		case JM_BUTTON:
			speaker.speak(20, context.getString(R.string.access_web_jumpbuttons));
			break;
		case JM_CHECK_RADIO:
			speaker.speak(20, context.getString(R.string.access_web_jumpcheckboxradio));
			break;
		case JM_COMBO_LIST:
			speaker.speak(20, context.getString(R.string.access_web_jumpcombolistbox));
			break;
			
		case JM_HEADING_FRAME:
			speaker.speak(20, context.getString(R.string.access_web_jumpheadingsframes));
			break;
		case JM_HEADING:
			speaker.speak(20, context.getString(R.string.access_web_jumpheadings));
			break;
		case JM_FRAME:
			speaker.speak(20, context.getString(R.string.access_web_jumpframes));
			break;
			
		case JM_LINK:
			speaker.speak(20, context.getString(R.string.access_web_jumplinks));
			break;
		case JM_NON_LINK:
			speaker.speak(20, context.getString(R.string.access_web_jumpnonlinks));
			break;
		case JM_ANCHOR:
			speaker.speak(20, context.getString(R.string.access_web_jumpinpagelinks));
			break;
			
		case JM_MOVE2:
			speaker.speak(20, context.getString(R.string.access_web_jump2p));
			break;
		case JM_MOVE5:
			speaker.speak(20, context.getString(R.string.access_web_jump5p));
			break;
		case JM_MOVE10:
			speaker.speak(20, context.getString(R.string.access_web_jump10p));
			break;
			
		case JM_PARA_BLOCK:
			speaker.speak(20, context.getString(R.string.access_web_jumpparagraphsblockquotes));
			break;
		case JM_PARA:
			speaker.speak(20, context.getString(R.string.access_web_jumpparagraph));
			break;
		case JM_BLOCK:
			speaker.speak(20, context.getString(R.string.access_web_jumpblockquotes));
			break;
			
		case JM_LISTTABLE:
			speaker.speak(20, context.getString(R.string.access_web_jumptablelist));
			break;
		case JM_LIST:
			speaker.speak(20, context.getString(R.string.access_web_jumplist));
			break;
		case JM_TABLE:
			speaker.speak(20, context.getString(R.string.access_web_jumptable));
			break;

		case JM_CHAR:
			speaker.speak(20, context.getString(R.string.access_web_jumpchar));
			break;
		case JM_WORD:
			speaker.speak(20, context.getString(R.string.access_web_jumpword));
			break;
		case JM_SENTENCE:
			speaker.speak(20, context.getString(R.string.access_web_jumpsentence));
			break;
		}		
	}
	/**
	 * Sets the SpeechClient interface instance to be used by this application.
	 * @param speechClient the SpeechClient instance.
	 */
	public void setSpeechClient(SpeechClient speechClient) {
		this.speaker = speechClient;
		selectOptionsMenu.setSpeechClient(speechClient);
	}
	
	/**
	 * Sets the Braille interface instance to be used by this application.
	 * @param brailleClient the BrailleClient instance.
	 */
	public void setBrailleClient(BrailleClient brailleClient) {
		this.brailleClient = brailleClient;
		selectOptionsMenu.setBrailleClient(brailleClient);
	}
	
	/**
	 * Obtains a reference for the current SpeechClient instance.
	 * @return a reference for the current SpeechClient instance, or null if this is not set.
	 */
	public SpeechClient getTextToSpeech() {
		return speaker;
	}
	
	/**
	 * Sets the jump mode
	 * @param newJumpMode  JM_-> Jump Mode
	 */
	public void setJumpMode(int newJumpMode)
	{
		jumpMode = newJumpMode;
		executeScript(ACTION_SETJUMPMODE, jumpMode, 0, null);
	}
	
	/**
	 * Sets the currently focused word the saved focused word
	 */
	public void setCurrentFocusSaved()
	{
		Log.i ("Web", "The focus is set to " + currentFocusSaved);
		if(currentFocusSaved!=null)
		{
			executeScript(ACTION_RESETSAVEDFOCUS, 0, 0, currentFocusSaved);
			currentFocusSaved = null;
			currentFocus = null;
		}
	}
	
	public String getCurrentFocusSaved()
	{
		if((currentFocus!=null)&&(currentFocusSaved==null)) currentFocusSaved = currentFocus;
		Log.i ("Web", "The focus I get is " + currentFocusSaved);
		return currentFocusSaved;
	}
	
	public int getJumpMode()
	{
		return jumpMode;
	}

	public void getHTMLCode() {
		this.executeScript(1000, 0,0, null);		
	}
	
	private void executeScript(int i, int j, int k, String focusStr) {
		String finalStr = focusStr;
		if(focusStr==null) finalStr="";
		loadUrl(new String("javascript:(function() { document.webEntryPoint(" + i + ","
				+ j + "," + k + ",\"" + escapeJsStringContent(finalStr) + "\"); })()"));
	}	

	/**
	 * Encodes a text so that it can be placed inside a double quoted JS string literal of a javascript: URL.
	 * Every character other than ASCII letters, digits and spaces is written as a unicode escape.
	 * @param text the text to encode.
	 * @return the encoded text.
	 */
	private static String escapeJsStringContent(String text) {
		StringBuilder sb = new StringBuilder(text.length() * 2);
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	private void handlePageCompleted() {
		
		int iScale = (int) (requestedScale*100);
		setInitialScale(iScale);
		setZoomScale(requestedScale);
		isDownloading=false;
		contentLoaded = true;
		setForceDesktopView(preferences.getBoolean("access_webbrowserprefs_forcedesktop", false));
		

		addToHistory(currentLoadedURL);
		
		if(webListener!=null)
			webListener.hideProgressBar();
		
		try
		{
		boolean bNewBrailleEnabled = false;
		if((brailleClient!=null)&&(brailleClient.isBrailleEnabled()))
			bNewBrailleEnabled = true;
		
		//------------------------------//
		// Check for force reload
		//------------------------------//
		if( (javaScriptFile == null)||
			(bNewBrailleEnabled!=bBrailleEnabledAtPageLoad)){
			bBrailleEnabledAtPageLoad = bNewBrailleEnabled;
			
			long startTime = SystemClock.uptimeMillis();
			javaScriptFile = AccessibleWebView.TranslateJavaScriptFile(context, bBrailleEnabledAtPageLoad); 
			long endTime = SystemClock.uptimeMillis();
			Log.e("EDIT", "JavaScript translation took: " + (endTime-startTime) + "ms.");
			}
		
		//------------------------------//
		// Load the script file
		//------------------------------//

			if (javaScriptFile != null)
				loadUrl(javaScriptFile);
		
		//------------------------------//
		// Check if this is a jump to anchor
		//------------------------------//
		String anchor = null;
		
		if((currentLoadedURL!=null)&&(currentLoadedURL.indexOf('#')!=-1))
		{
			anchor = currentLoadedURL.substring(currentLoadedURL.indexOf('#') + 1);
		}
		
		if(anchor!=null)
			executeScript(ACTION_MOVETOSAMEPAGEANCHOR, 0, 0, anchor);
		
		// Check if the window has the focus
		if((windowHasFocus)) {
			
			if(webListener!=null)
			{
				webListener.onWebPageCompleted();
			}
			else
			{		
				setJumpMode(JM_LINK);
				readFromCurrentPosition();
			}
		}
		} catch(Exception ex) {
			//Exception loading the script
		}
	}
	
	/**
	 * Moves cursor to top of the current page.
	 */
	public void moveToTop()
	{
		if (speaker != null) speaker.stop(20);					
		executeScript(ACTION_MOVETOTOP, 0, 0, null);
		
		pageUp(true);
	}
	
	/**
	 * Moves cursor to bottom of the current page.
	 */
	public void moveToBottom()
	{
		if (speaker != null) speaker.stop(20);					
		executeScript(ACTION_MOVETOBOTTOM, 0, 0, null);
		
		pageDown(true);
	}
	
	/**
	 * Reads the current element under cursor focus.
	 */
	public void readCurrentElement()
	{
		executeScript(ACTION_SPEAKCURRENTELEMENT, 0, 0,	null);
	}
	
	private SharedPreferences preferences = null;
	
	/**
	 * Set the current shared preferences that will be read by this web view to apply some options when needed.
	 * @param preference the SharePreferences instance to be read.
	 */
	public void setSharedPreferences(SharedPreferences preference) {
		preferences = preference;
	}
	
	/**
	 * Sets the translated script loaded on every page; null makes the next page translate it.
	 * @param script the translated javascript code.
	 */
	public void setJavaScriptFile(String script) {
		javaScriptFile = script;
	}
	
	public void setTouchAsArrows(boolean bTouchAsArrows) {
		touchAsArrows = bTouchAsArrows;
	}
	
	@Override
	public boolean onTouchScrollDown(int fingerCount) {
		isContinuousReading = false;

		if(fingerCount>1) 
		{
			moveToBottom();
			return true;
		}
		if(touchAsArrows) return false;
		else
		{
	    	scroll(View.FOCUS_DOWN);
	    	return true;
		}
	}
	
	@Override
	public boolean onTouchScrollUp(int fingerCount) {
		isContinuousReading = false;
		
		if(fingerCount>1) 
		{
			moveToTop();
			return true;
		}
		if(touchAsArrows) return false;
		else
		{
	    	scroll(View.FOCUS_UP);
	    	return true;
		}
	}

	@Override
	public boolean onTouchScrollLeft(int fingerCount) {
		isContinuousReading = false;
		if(touchAsArrows) return false;
		else
		{
	    	scroll(View.FOCUS_LEFT);
	    	return true;
		}
	}

	@Override
	public boolean onTouchScrollRight(int fingerCount) {
		isContinuousReading = false;
		if(touchAsArrows) return false;
		else
		{
	    	scroll(View.FOCUS_RIGHT);
	    	return true;
		}
	}

	@Override
	public boolean onTouchAction() {
		isContinuousReading = false;
		return false;
	}

	@Override
	public void speak(int queue) {
		// Avoid reset after continuous reading
		if(contentLoaded&&(!bIgnoreSpeak)) {
			readCurrentElement();
		}
		bIgnoreSpeak = false;
	}
	
	//----------------------------------//
	// REVIEW MODE EVENTS
	//----------------------------------//
	@Override
	public void onReviewCursorEnter() {
		isContinuousReading = false;		
		
		justEnteredReview = true;

		// Notify page is downloading
		if(isDownloading)
			if (speaker != null) {
				speaker.stop(40);
				speaker.speak(40, context.getString(R.string.access_web_downloadingpage));
				if((webDownloadProgress>0)&&(webDownloadProgress<100))
					speaker.speak(40, webDownloadProgress + "%");
			}
	}

	@Override
	public void onReviewCursorLeave() {
	}	
	
	@Override
	public void onReviewCursorMove(int h, int v) {
		if(isDownloading) return;
		
		// Convert screen coordinates to page coordinates
		int[] viewPortLocation = new int[2];
		this.getLocationOnScreen(viewPortLocation);
		lastReviewPoint.x = (int)((h-viewPortLocation[0])/this.getScale());
		lastReviewPoint.y = (int)((v-viewPortLocation[1])/this.getScale());
		
		// Add the scroll offset on older platforms
		if(Build.VERSION.SDK_INT < 8)
		{
			lastReviewPoint.x += (int)(this.getScrollX()/this.getScale());
			lastReviewPoint.y	+= (int)(this.getScrollY()/this.getScale());
		}
			
		if(justEnteredReview == true) {
			executeScript(ACTION_EVENT_MOUSEDOWN, lastReviewPoint.x, lastReviewPoint.y, null);
		}
		executeScript(ACTION_EVENT_MOUSEMOVE, lastReviewPoint.x, lastReviewPoint.y, null);
	
		justEnteredReview = false;	
	}

	@Override
	public void onReviewCursorDeactivated() {
		executeScript(ACTION_EVENT_MOUSEUP, lastReviewPoint.x, lastReviewPoint.y, null);
	}	
	
	@Override
	public void onReviewMoveToPosition(int arg0, int arg1) {}
	
	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}
	
	//----------------------------------//
	// CUSTOM METHODS FOR JS ACTIONS
	//----------------------------------//
	/**
	 * Starts continuous reading from the top of the page.
	 */
	public void readFromTop() {
		
		if((speaker != null)&&(speaker.isMuted()))
		{
			Log.e("EDIT", "Ignoring continuous reading because speech is muted.");
			return;
		}
		
		isContinuousReading = true;		
		moveToTop();
	}	

    /**
     * Starts a search.
     * @param text the text to search for on the webpage.
     */
    public void startSearch(String text) {
    	if(text==null) return;
    	
        if(speaker!=null)
    	{
        	speaker.stop(20);
        	speaker.speak(20, context.getString(R.string.access_web_searchstarted));
        	speaker.speak(20, text);
        	speaker.speak(20, context.getString(R.string.access_web_searchinstructions));
    	}
        executeScript(ACTION_STARTSEARCH, 0, 0, text);
    }
    
	/**
	 * Starts continuous reading from the current position.
	 */
	public void readFromCurrentPosition() {

		if((speaker != null)&&(speaker.isMuted()))
		{
			Log.e("EDIT", "Ignoring continuous reading because speech is muted.");
			return;
		}
		
		if (speaker != null) speaker.stop(20);		
		isContinuousReading = true;		
		readCurrentElement();
	}
	
	/**
	 * Speaks the title of the current page.
	 */
	public void speakTitle() {
		isContinuousReading = false;
		
		if(speaker!=null)
		{
			speaker.stop(20);
			speaker.speak(20, getTitle());
		}
	}
	
	/**
	 * Speaks a quick summary of the current page.
	 */
	public void speakSummary()
	{
		isContinuousReading = false;
		
		if(speaker!=null)
		{
			speaker.stop(20);
			executeScript(ACTION_SPEAKSUMMARY, 0, 0, null);
		}
	}
	
	//----------------------------------//
	// QUICK MENU
	//----------------------------------//
	@Override
	public void populateQuickMenu(AccessibleOptionsMenu menu)
	{
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext())) return;
		
		// Navigation options
		AccessibleOptionsMenuItem navigationItem = menu.addOption(-1, context.getString(R.string.access_quickmenu_web_navigatiopagename));
		navigationItem.addOption(COMMAND_TOP, context.getString(R.string.access_quickmenu_web_navigatiotop));
		if(!bBrailleEnabledAtPageLoad)
		{
			navigationItem.addOption(COMMAND_JM_CHAR, context.getString(R.string.access_web_jumpchar));
			navigationItem.addOption(COMMAND_JM_WORD, context.getString(R.string.access_web_jumpword));
			navigationItem.addOption(COMMAND_JM_SENTENCE, context.getString(R.string.access_web_jumpsentence));
		}
		navigationItem.addOption(COMMAND_JM_LINK, context.getString(R.string.access_web_jumplinks));
		navigationItem.addOption(COMMAND_JM_NON_LINK, context.getString(R.string.access_web_jumpnonlinks));
		navigationItem.addOption(COMMAND_JM_ANCHOR, context.getString(R.string.access_web_jumpinpagelinks));
		navigationItem.addOption(COMMAND_JM_LISTTABLE, context.getString(R.string.access_web_jumptablelist));
		navigationItem.addOption(COMMAND_JM_LIST, context.getString(R.string.access_web_jumplist));
		navigationItem.addOption(COMMAND_JM_TABLE, context.getString(R.string.access_web_jumptable));
		navigationItem.addOption(COMMAND_JM_SAME, context.getString(R.string.access_web_jumpsamecontrol));
		navigationItem.addOption(COMMAND_JM_DIFF, context.getString(R.string.access_web_jumpdifferencontrol));
		navigationItem.addOption(COMMAND_JM_GRAPH, context.getString(R.string.access_web_jumpgraphicalcontrol));
		navigationItem.addOption(COMMAND_JM_FORM, context.getString(R.string.access_web_jumpforms));
		navigationItem.addOption(COMMAND_JM_EDIT, context.getString(R.string.access_web_jumpeditors));
		navigationItem.addOption(COMMAND_JM_BUTTON, context.getString(R.string.access_web_jumpbuttons));
		navigationItem.addOption(COMMAND_JM_CHECK_RADIO, context.getString(R.string.access_web_jumpcheckboxradio));
		navigationItem.addOption(COMMAND_JM_COMBO_LIST, context.getString(R.string.access_web_jumpcombolistbox));
		navigationItem.addOption(COMMAND_JM_HEADING_FRAME, context.getString(R.string.access_web_jumpheadingsframes));
		navigationItem.addOption(COMMAND_JM_HEADING, context.getString(R.string.access_web_jumpheadings));
		navigationItem.addOption(COMMAND_JM_FRAME, context.getString(R.string.access_web_jumpframes));
		navigationItem.addOption(COMMAND_JM_PARA_BLOCK, context.getString(R.string.access_web_jumpparagraphsblockquotes));
		navigationItem.addOption(COMMAND_JM_PARA, context.getString(R.string.access_web_jumpparagraph));
		navigationItem.addOption(COMMAND_JM_BLOCK, context.getString(R.string.access_web_jumpblockquotes));
		navigationItem.addOption(COMMAND_JM_MOVE2, context.getString(R.string.access_web_jump2p));
		navigationItem.addOption(COMMAND_JM_MOVE5, context.getString(R.string.access_web_jump5p));
		navigationItem.addOption(COMMAND_JM_MOVE10, context.getString(R.string.access_web_jump10p));
		navigationItem.addOption(COMMAND_BOTTOM, context.getString(R.string.access_quickmenu_web_navigatiobottom));
		
		// Reading options
		AccessibleOptionsMenuItem readItem = menu.addOption(-1, context.getString(R.string.access_quickmenu_web_readpagename));
		readItem.addOption(COMMAND_READFROMCURRENTPOS, context.getString(R.string.access_quickmenu_web_readfromcurrentposition));
		readItem.addOption(COMMAND_READFROMTOP, context.getString(R.string.access_quickmenu_web_readfromtop));
		readItem.addOption(COMMAND_READSUMMARY, context.getString(R.string.access_quickmenu_web_readsummary));
		readItem.addOption(COMMAND_READTITLE, context.getString(R.string.access_quickmenu_web_readtitle));
	}
	
	@Override
	public boolean onHandleQuickMenuOptionSelected(int option)
	{
		switch(option)
		{
		case COMMAND_JM_SAME: setJumpMode(JM_SAME); return true;
		case COMMAND_JM_DIFF: setJumpMode(JM_DIFF); return true;
		case COMMAND_JM_GRAPH: setJumpMode(JM_GRAPH); return true;
		case COMMAND_JM_FORM: setJumpMode(JM_FORM); return true;
		case COMMAND_JM_EDIT: setJumpMode(JM_EDIT); return true;
		case COMMAND_JM_BUTTON: setJumpMode(JM_BUTTON); return true;
		case COMMAND_JM_CHECK_RADIO: setJumpMode(JM_CHECK_RADIO); return true;
		case COMMAND_JM_COMBO_LIST: setJumpMode(JM_COMBO_LIST); return true;
		case COMMAND_JM_HEADING_FRAME: setJumpMode(JM_HEADING_FRAME); return true;
		case COMMAND_JM_HEADING: setJumpMode(JM_HEADING); return true;
		case COMMAND_JM_FRAME: setJumpMode(JM_FRAME); return true;
		case COMMAND_JM_LINK: setJumpMode(JM_LINK); return true;
		case COMMAND_JM_NON_LINK: setJumpMode(JM_NON_LINK); return true;
		case COMMAND_JM_ANCHOR: setJumpMode(JM_ANCHOR); return true;
		case COMMAND_JM_MOVE2: setJumpMode(JM_MOVE2); return true;
		case COMMAND_JM_MOVE5: setJumpMode(JM_MOVE5); return true;
		case COMMAND_JM_MOVE10: setJumpMode(JM_MOVE10); return true;
		case COMMAND_JM_PARA_BLOCK: setJumpMode(JM_PARA_BLOCK); return true;
		case COMMAND_JM_PARA: setJumpMode(JM_PARA); return true;
		case COMMAND_JM_BLOCK: setJumpMode(JM_BLOCK); return true;
		case COMMAND_JM_LISTTABLE: setJumpMode(JM_LISTTABLE); return true;
		case COMMAND_JM_LIST: setJumpMode(JM_LIST); return true;
		case COMMAND_JM_TABLE: setJumpMode(JM_TABLE); return true;
		case COMMAND_TOP: moveToTop(); return true;
		case COMMAND_BOTTOM: moveToBottom(); return true;
		case COMMAND_READFROMCURRENTPOS:
			bIgnoreSpeak = true;
			readFromCurrentPosition();
			return true;
		case COMMAND_READFROMTOP:
			bIgnoreSpeak = true;
			readFromTop();
			return true;
		case COMMAND_READSUMMARY:
			bIgnoreSpeak = true;
			speakSummary();
			return true;
		case COMMAND_READTITLE:
			bIgnoreSpeak = true;
			speakTitle();
			return true;
		case COMMAND_JM_CHAR: setJumpMode(JM_CHAR); return true;
		case COMMAND_JM_WORD: setJumpMode(JM_WORD); return true;
		case COMMAND_JM_SENTENCE: setJumpMode(JM_SENTENCE); return true;
		}
		return false;
	}
	
	/**
	 * Stops the page download and announces the cancellation.
	 */
	@Override
	public void stopLoading()
	{
		if(speaker!=null)
		{
			speaker.stop(20);
			speaker.speak(10000, context.getString(R.string.access_web_canceldownload));
		}
		isDownloading = false;
		contentLoaded = true;
		super.stopLoading();
	}
	
	//----------------------//
	// EXTRA FUNCTIONALITY
	//----------------------//
	@Override
	public boolean onBrailleCommand(BrailleKeys gesture) {
		
		int command = gesture.getSuggestedCommand();
		
		switch (command)
		{
			case 64:
				if(webListener!=null)
				{
					webListener.showAddressBar();
				}
				return true;
			case 28:
			case 29:
				toggleStartEndPage();
				return true;
			case 87:
				if (speaker != null) speaker.stop(20);
				executeScript(ACTION_SPEAKCURPERCENTAGE, 0, 0, null);
				return true;
			case 83:
				readFromCurrentPosition();
				return true;
			case 82:
				readFromTop();
				return true;
			}
		
		return false;
	}
	
	/**
	 * Handles the page load events of this WebView.
	 */
	private class CFWebViewClient extends WebViewClient {
	    /**
	     * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
	     * @param view the view in which the URL is being loaded.
	     * @param	url the URL to be loaded.
	     * @return true to indicate that the host application wants to handle loading the URL; otherwise false.
	     */		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	currentFocusSaved = currentFocus;
	    	Log.v ("Web", "Acc CFWebviewclient should override url?");
	        view.loadUrl(url);
	        return true;
	    }
	    
	    /**
	     * Notify the host application that a page has started loading.
	     * @param view is WebView that initiated the callback.
	     * @param url is the URL to be loaded.
	     * @param favicon is the favicon for this page if it already exists in the database.
	     */
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	Log.v("EDIT", "onPageStarted: " + url);
			msgHandler.removeMessages(MSG_PAGELOADED);

			// Page content is not available yet
	    	contentLoaded = false;

	    	// Start downloading
	    	isDownloading=true;
	    	
			// Stop any continuous reading
	    	isContinuousReading = false;
	    	
	    	if(webListener!=null)
	    		webListener.showProgressBar();
	    	
			Log.v("EDIT", "windowHasFocus: " + windowHasFocus + " " + lastProgressReportTime);
			if((windowHasFocus)&&((lastProgressReportTime==0)||((System.currentTimeMillis() - lastProgressReportTime)>PROGRESS_REPORT_TIME)))
			{
				if(speaker!=null)
				{
					speaker.stop(20);
					speaker.speak(20, context.getString(R.string.access_web_downloadingpage));
					
					if(brailleClient!=null)
					{
						brailleClient.displayTransientMessage(context.getString(R.string.access_web_downloadingpage));
					}
				}
				lastProgressReportTime = System.currentTimeMillis();
			}
	    }

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			msgHandler.removeMessages(MSG_PAGELOADED);
			Message msg = Message.obtain();
			msg.what = MSG_PAGELOADED;
			msg.obj = this;
			msgHandler.sendMessageDelayed(msg, 1000);			
		}
	    
	    /**
	     * Notify the host application that a page has finished loading. 
	     * @param view is WebView that initiated the callback.
	     * @param url  is the URL to be loaded.
	     */
	    @Override
	    public void onPageFinished(WebView view, String url) {	    	
	    	Log.v("EDIT", "onPageFinished: " + url);
	    	currentLoadedURL = url;
			msgHandler.removeMessages(MSG_PAGELOADED);
			Message msg = Message.obtain();
			msg.what = MSG_PAGELOADED;
			msg.obj = this;
			msgHandler.sendMessageDelayed(msg, 1000);	    	
	    }
	}
	
	/**
	 * Handles JavaScript dialogs and the page load progress.
	 */
	private class WebViewClientChrome extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
			boolean bHandled = false;
			
	
			if(context instanceof AccessibleActivity) {
				final class JSButtonListener implements DialogInterface.OnClickListener{
					private JsResult result = null;
					
					JSButtonListener(JsResult result) { this.result = result; }
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();						
					}
				}
				((AccessibleActivity)context).getAccessibleActivityUtil().messageBox(0, null, message, context.getString(R.string.access_button_ok_text), null, new JSButtonListener(result), new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which) {}}, true);
				bHandled = true;
				}
			
			return bHandled;
		}
		

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			webDownloadProgress = newProgress;
			
			if((windowHasFocus) && (webListener != null)
					&& (webListener.updateProgress(newProgress) == true)) {
				return;
			}

			if(newProgress < 100)
			{
				if((windowHasFocus)&&((lastProgressReportTime==0)||((System.currentTimeMillis() - lastProgressReportTime)>PROGRESS_REPORT_TIME)))
				{
					if(speaker!=null)
					{
						speaker.stop(20);					
						speaker.speak(20, newProgress + "%");
						
						if(brailleClient!=null)
						{
							brailleClient.displayTransientMessage(newProgress + "%");
						}

					}
					lastProgressReportTime = System.currentTimeMillis();
				}
			}
		}


		@Override
		public boolean onJsPrompt(WebView view, String url, String value, String defaultValue, JsPromptResult result) {
			boolean bMultiline = false;
			boolean bIsPassword = false;
			
			if((value != null)&&(value.compareTo("multiline")==0))
			{				
				bMultiline = true;
				value = "";
			}
			if((defaultValue != null)&&(defaultValue.compareTo("password")==0))
			{		
				bIsPassword = true;
				defaultValue = "";
			}			
			FragmentManager fm = ((AppCompatActivity)parentActivity).getSupportFragmentManager();
			AccessibleWebViewPrompt browserPrompt = new AccessibleWebViewPrompt();
			browserPrompt.setParams(bMultiline, result, bIsPassword, value, defaultValue);
		    browserPrompt.show(fm,"fragment_web_prompt");			
			return true;
		}
	}	

	/**
	 * Interface to handle JS script calls.
	 */
	private class WebViewJavaScriptInterface implements AdapterView.OnItemClickListener {
		/**
		 * Called to clear the options of the last select menu.
		 */
		@JavascriptInterface 
		public void clearSelectOptions() {
			selectOptionsMenu.clearOptions();
		}
		
		/**
		 * Adds an option in an options menu.
		 * @param id is the reference number of this option.
		 * @param label is the label of this option.
		 */
		@JavascriptInterface 
		public void addSelectOption(int id, String label) {
			selectOptionsMenu.addOption(id, label);
		}

		/**
		 * Saves the current focus
		 * @param focus the saved focused word
		 */
		@JavascriptInterface
		public void saveFocus(String focus)
		{
			currentFocus = focus;
		}

		/**
		 * Shows a popup menu with the options of a selection control in the web.
		 * @param controlDOMIndex is the reference to the DOM object representing the select control.
		 * @param defaultSelectedIndex is the reference to the default selected index, represented by the value attribute of the JS option.
		 */
		@JavascriptInterface 
		public void showSelectionDropDown(final int controlDOMIndex, final int defaultSelectedIndex) {
			msgHandler.post(new Runnable(){
				@Override
				public void run() {
					// Store the menu reference to be able to focus the element by the user choice
					selectControlDOMIndex = controlDOMIndex;
					
					// Show the list of options of the select control
					selectOptionsMenu.setDefaultSelectedItem(defaultSelectedIndex);
					selectOptionsMenu.setItemClickListener(WebViewJavaScriptInterface.this);
					selectOptionsMenu.show();
					
					// Notify sound
					if(soundManager!=null)
						soundManager.notifyQuickMenuEvent();					
				}
			});

		}
		
		/**
		 * Output the whole HTML in a file on the sdcard called "data.html"
		 */
		@JavascriptInterface 
		public void writeToFile(String htmlSource) {
			Log.i ("EDIT", "writeToFile called with len: " + htmlSource.length());
			String state = Environment.getExternalStorageState();
			if((state!=null)&&(state.equals(Environment.MEDIA_MOUNTED)))
			{
				try
				{
					BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/data.html"));
					try
					{
						writer.write(htmlSource.getBytes());
						writer.flush();
					}
					finally
					{
						writer.close();
					}
				}
				catch (Exception e)
				{
					Log.e("EDIT", "writeToFile EXCEPTION: " + e);		
				}
			}
			else
			{
				Log.e("EDIT", "writeToFile FAILED: Not mounted");
			}
		}

		/**
		 * Output a log from the JS layer
		 */
		@JavascriptInterface 
		public void log(String message) {
			Log.v("MAJS", "JS LOG: <" + message + ">");		
			}
		
		/**
		 * Implement the vibrate call from the DOM layer.
		 * @param duration is the duration in milliseconds.
		 */
		@JavascriptInterface 
		public void vibrate(int duration) {
			if(soundManager!=null)
				soundManager.notifyFocusExploreEvent();
		}
		
		/**
		 * Executes speech on the main UI thread.
		 * @param text is the text to be output speech.
		 * @param bIgnoreContinuous if true, ignore reading continuation.
		 */
		@JavascriptInterface 
		public void speak(String text, boolean bIgnoreContinuous) {
			if(bIgnoreContinuous==true)
			{
				isContinuousReading = false;
			}
			if(speaker!=null)
			{
				SpeechClientListener listener = new SpeechClientListener() {
					@Override
					public void onSpeechCompleted(String utteranceId) {
						if((isContinuousReading)&&(!speaker.isMuted()))
						{
							executeScript(ACTION_EVENT_NEXTLINE, 0, 0, null);
							}
						}
					};
					
				String textOut = getLocalizedText(text);
				if(textOut!=null)
				{
					if(bIgnoreContinuous==true)
						speaker.speakNotify(20, textOut, null);
					else
						speaker.speakNotify(20, textOut, listener);
				}
			}
		}
		
		/**
		 * Used by JS to Braille by sending localized text
		 * @param text the text to be output
		 */
		@JavascriptInterface
		public void brailleOut(int navigatingForward, String text)
		{
			if((brailleClient!=null)&&(brailleClient.isBrailleEnabled()==true))
				{
					brailleOutFormattedText(text);
			}
		}

		/**
		 * JS to UI to stop any speech the WebView may be outputting.
		 */
		@JavascriptInterface
		public void stopSpeech() {
			if(speaker!=null) speaker.stop(20);
		}
		
		/**
		 * Simulates a real click at the specified position.
		 * @param h is the horizontal position.
		 * @param v is the vertical position.
		 */
		@JavascriptInterface 
		public void simulateRealClick(final int h, final int v) {
			msgHandler.post(new Runnable(){
				@Override
				public void run() {
			//------------------------------//
			// Convert the position
			//------------------------------//
			int x = h - getScrollX();
			int y = v - getScrollY();
			//------------------------------//
			// Simulate a real mouse DOWN + UP event to the view
			//------------------------------//
			// Establish the user press event
			final long downTime = SystemClock.uptimeMillis();
			final long eventTime = SystemClock.uptimeMillis();
	
			// Emulate a mouse DOWN + UP clicked event.
	        MotionEvent evDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
	       MotionEvent evUp = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
	        evUp.setLocation(x, y);
	        evUp.setAction(MotionEvent.ACTION_UP);
	        AccessibleWebView.super.dispatchTouchEvent(evDown);
	        AccessibleWebView.super.dispatchTouchEvent(evUp);
				}
			});
		}
	
		/**
		 * Sends the option chosen in the select options menu to the select control.
		 * @param parent the list holding the options.
		 * @param view the clicked option view.
		 * @param position the position of the chosen option.
		 * @param id the row id of the chosen option.
		 */
		@Override
		@JavascriptInterface 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			selectOptionsMenu.cancel();
			executeScript(ACTION_SETSELECTOPTION, selectControlDOMIndex, position, null);
		}
	}

	/**
	 * Swap between standard mobile view and desktop view by changing the user agent for the web requests.
	 * @param bDesktop indicates whether we want the desktop view or not.
	 */
	public void setForceDesktopView(boolean bDesktop) {
		try 
		{
			// Get user agent preferences
			String userAgent="Android";
			if(bDesktop)
				userAgent = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
			
			// Apply the user agent
			getSettings().setUserAgentString(userAgent);
			
			Log.e ("EDIT", "WebView user agent: " + getSettings().getUserAgentString());
		}
		catch(Exception ex)
		{
			Log.e ("EDIT", "setDesktopView EXCEPTION! " + ex);
		}
	}
   
   public void scroll(int direction) {
	   int xs = computeHorizontalScrollOffset();
	   int xr = computeHorizontalScrollRange()-this.getWidth();
	   int ys = computeVerticalScrollOffset();
	   int yr = computeVerticalScrollRange()-this.getHeight();
	   
	   int inc_h = this.getWidth()-30;
	   int inc_v = this.getHeight()-30;
	   
	   int percent = 0;
	   
	   switch(direction)
	   {
	   case View.FOCUS_UP:
		   ys -= inc_v;
		   percent = (yr!=0) ? (ys*100)/yr : 0;
		   break;
	   case View.FOCUS_DOWN:
		   ys += inc_v;
		   percent = (yr!=0) ? (ys*100)/yr : 0;
		   break;		   
		   
	   case View.FOCUS_LEFT:
		// Horizontal scrolling
		   xs -= inc_h;
		   percent = (xr!=0) ? (xs*100)/xr : 0;
		   break;
		   
	   case View.FOCUS_RIGHT:   
		// Horizontal scrolling
		   xs += inc_h;		   
		   percent = (xr!=0) ? (xs*100)/xr : 0;
		   break;
	   }
	   
	   // Avoid beyond limit
	   if(xs>xr) xs = xr;
	   if(ys>yr) ys = yr;
	   if(xs<0) xs = 0;
	   if(ys<0) ys = 0;
	   
	   // Avoid > 100 or negative like the browser
	   if(percent < 0) percent = 0;
	   else
		   if(percent > 100) percent = 100;
	   
	   scrollTo(xs,ys);
	   
		if (speaker != null) 
		   {
		   	speaker.stop(20);					
		   	speaker.speak(20, percent + "%");
		   }
	   }
   
	/**
	 * Sets the requested zoom scale and applies it through the hidden setNewZoomScale method.
	 * @param scale the new zoom scale.
	 */
	public void setZoomScale(float scale) {
		requestedScale = scale;
		
		// Avoid unecessary zoom changes
		if(getScale()==scale) return; 

		try
		{
				// Change the zoom
				Method method = null;
				method = WebView.class.getDeclaredMethod("setNewZoomScale", new Class[] { float.class, boolean.class });
				method.setAccessible(true);
				method.invoke(this, scale, true);
				return;
		} catch (Exception ex) {
			// Fall back to the three argument version
			try
			{
				Method method = WebView.class.getDeclaredMethod("setNewZoomScale", new Class[] { float.class, boolean.class, boolean.class });
				method.setAccessible(true);
				method.invoke(this, scale, true, true);
			} catch (Exception ex2) {
				// Not available
			}
		}
	}
	

	public void setSingleColumn(boolean bSingle)
	{
		if(Build.VERSION.SDK_INT >= 8)
		{
			this.getSettings().setLayoutAlgorithm(bSingle ? WebSettings.LayoutAlgorithm.SINGLE_COLUMN : WebSettings.LayoutAlgorithm.NORMAL);
		}
	}
	
	@Override
	public void toggleNavigationMode()
	{
		if(jumpMode==JM_LINK) 
			{if(!bBrailleEnabledAtPageLoad) setJumpMode(JM_WORD); else setJumpMode(JM_HEADING);}
		else if(jumpMode==JM_WORD) setJumpMode(JM_CHAR);
		else if(jumpMode==JM_CHAR) setJumpMode(JM_HEADING);
		else if(jumpMode==JM_HEADING) setJumpMode(JM_LIST);
		else if(jumpMode==JM_LIST) setJumpMode(JM_TABLE);
		else if(jumpMode==JM_TABLE) setJumpMode(JM_FORM);
		else setJumpMode(JM_LINK);
		
		if (speaker != null)
		{
			speaker.stop(20);
			switch(jumpMode)
			{
			case JM_FORM:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_forms));
				break;
			case JM_HEADING:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_headings));
				break;
			case JM_LINK:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_links));
				break;
			case JM_LIST:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_lists));
				break;
			case JM_TABLE:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_tables));
				break;
			case JM_CHAR:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_characters));
				break;
			case JM_WORD:
				speaker.speak(20, context.getString(R.string.access_webview_navitoggle_words));
				break;
			}
		}
		
		if(brailleClient!=null)
		{
			switch(jumpMode)
			{
			case JM_FORM:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_forms));
				break;
			case JM_HEADING:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_headings));
				break;
			case JM_LINK:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_links));
				break;
			case JM_LIST:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_lists));
				break;
			case JM_TABLE:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_tables));
				break;
			case JM_CHAR:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_characters));
				break;
			case JM_WORD:
				brailleClient.displayTransientMessage(context.getString(R.string.access_webview_navitoggle_words));
				break;
			}
		}
	}
	
	/**
	 * Set the user preference for using the back button to navigate the web history or not
	 */
	public void setUseBackButton(boolean newValue)
	{ 
		bUseBackButton = newValue;
	}
	
	
	/**
	 * Get the user preference for using the back button to navigate the web history or not
	 */
	public boolean getUseBackButton()
	{
		return bUseBackButton; 
	}
	
	/**
	 * Called to add a new URL to the history
	 */
	private void addToHistory(String newURL)
	{
		Log.i("EDIT", "addToHistory");
		
		// If the new URL is the same as the current history entry then ignore it as we already have it
		if((currentHistoryIndex>=0)&&(currentHistoryIndex<webHistory.size())&&(webHistory.get(currentHistoryIndex).equalsIgnoreCase(newURL)))
		{
			Log.e("Web", "Ignoring history entry");
			return;
		}
		
		// Otherwise, we are adding:
		//	1. New page for the first time, or
		//	2. Page navigating away from current position but we want to avoid duplicates (eg goBack() several times and back button again)
		currentHistoryIndex++;
		webHistory.insertElementAt(newURL, currentHistoryIndex);
		
		// Remove anything ahead by now
		int i=currentHistoryIndex+1;
		while(i<webHistory.size())
			webHistory.removeElementAt(i);
		
		// Trace current history
		printHistory();
	}
	
	private void printHistory()
	{
		for(int i=0; i<webHistory.size(); i++)
		{
			if(currentHistoryIndex==i)
				Log.v("Web", "Current cursor URL -> ");
			Log.v("Web", i + " " + webHistory.get(i));			
		}
	}
	
	
	/**
	 * Called to remove the last entry in the history
	 */
	public void removeLastFromHistory()
	{
		// Make sure there are enough elements
		if(canGoBack())
		{
			// remove from current position, and move back
			webHistory.removeElementAt(currentHistoryIndex);
			currentHistoryIndex--;
			int i=currentHistoryIndex+1;
			while(i<webHistory.size())
				webHistory.removeElementAt(i);
			printHistory();
		}
	}
	
	/**
	 * Called to load a URL. The history is updated once the page has completed loading.
	 */
	public void loadUrlCF(String url)
	{
		// Handle desktop version depending on site
		if(url.contains("orange.fr"))
			setForceDesktopView(true);
		
       	this.loadUrl(url);
	}
	
	/**
	 * Overrides the Backward navigation.
	 */
	@Override
	public boolean canGoBack() {
		return (webHistory.size()>0)&&(currentHistoryIndex > 0);
	}
	
	/**
	 * Overrides the Backward navigation.
	 */
	@Override
	public void goBack() {
		if(currentHistoryIndex>0)
		{
			currentHistoryIndex--;
			loadUrlCF(webHistory.get(currentHistoryIndex));			
		}
	}

	/**
	 * Overrides the Forward navigation.
	 */
	@Override
	public boolean canGoForward() {
		boolean bCan = (currentHistoryIndex>=0)&&(currentHistoryIndex<(webHistory.size()-1));
		Log.i("EDIT", "canGoForward " + bCan + " " + currentHistoryIndex + " " + webHistory.size());
		return bCan;
	}
	
	/**
	 * Overrides the Forward navigation.
	 */
	@Override
	public void goForward() {
		if((currentHistoryIndex>=0)&&(currentHistoryIndex<(webHistory.size()-1)))
		{
			currentHistoryIndex++;
			loadUrlCF(webHistory.get(currentHistoryIndex));			
		}
	}
    
	// ********************************************************************************************************************************
	// L10N FUNCTIONS
	// ********************************************************************************************************************************
    
	/**
	 * A tag in the JS file that is replaced with locale text, with its string resource and Braille role.
	 */
	public static class LocaleEntry
	{
		LocaleEntry(int _id, int _brailleId, String _text)
		{
			id = _id;
			text = _text;
			brailleId = _brailleId;
		}
		public int	id;
		public String text;
		public int	brailleId;
	}
	
	/**
	 * Reads the encrypted JS file and replaces its locale tags with the localized texts.
	 * @param context the context used to read resources.
	 * @param bBrailled if true, the texts are tagged together with their Braille roles.
	 * @return the translated script, or null on error.
	 */
	public static String TranslateJavaScriptFile(Context context, boolean bBrailled)
	{
		try
		{
			ArrayList<LocaleEntry> list = new ArrayList<LocaleEntry>();
			
			list.add(new LocaleEntry(R.string.access_punctuation_space, -1, "access_punctuation_space"));
			
			// Basic links
			list.add(new LocaleEntry(R.string.access_webview_link, 18, "access_webview_link"));
			list.add(new LocaleEntry(R.string.access_webview_thispagelink, 18, "access_webview_thispagelink"));
			list.add(new LocaleEntry(R.string.access_webview_heading, TEMP_HEADING_LEVEL, "access_webview_heading"));
			list.add(new LocaleEntry(R.string.access_webview_summary_prompt, -1, "access_webview_summary_prompt"));
			list.add(new LocaleEntry(R.string.access_webview_summary_frames, -1, "access_webview_summary_frames"));
			list.add(new LocaleEntry(R.string.access_webview_summary_frame, -1, "access_webview_summary_frame"));
			list.add(new LocaleEntry(R.string.access_webview_summary_headings, -1, "access_webview_summary_headings"));
			list.add(new LocaleEntry(R.string.access_webview_summary_heading, -1, "access_webview_summary_heading"));
			list.add(new LocaleEntry(R.string.access_webview_summary_link, -1, "access_webview_summary_link"));
			list.add(new LocaleEntry(R.string.access_webview_summary_elements, -1, "access_webview_summary_elements"));
			list.add(new LocaleEntry(R.string.access_webview_summary_element, -1, "access_webview_summary_element"));
			list.add(new LocaleEntry(R.string.access_webview_summary_and, -1, "access_webview_summary_and"));
			list.add(new LocaleEntry(R.string.access_webview_blockquote_start, -1, "access_webview_blockquote_start"));
			list.add(new LocaleEntry(R.string.access_webview_blockquote_end, -1, "access_webview_blockquote_end"));
			
			list.add(new LocaleEntry(R.string.access_webview_list_end, -1, "access_webview_list_end"));
			list.add(new LocaleEntry(R.string.access_webview_list_summary, 2, "access_webview_list_summary"));
			list.add(new LocaleEntry(R.string.access_webview_items, -1, "access_webview_items"));
			list.add(new LocaleEntry(R.string.access_webview_item, -1, "access_webview_item"));
			list.add(new LocaleEntry(R.string.access_webview_textarea, 1, "access_webview_textarea"));
			list.add(new LocaleEntry(R.string.access_webview_select, 8, "access_webview_select"));
			list.add(new LocaleEntry(R.string.access_webview_endofpage, -1, "access_webview_endofpage"));
			list.add(new LocaleEntry(R.string.access_webview_notitle, -1, "access_webview_notitle"));
			list.add(new LocaleEntry(R.string.access_webview_inputfield, 1, "access_webview_inputfield"));
			list.add(new LocaleEntry(R.string.access_webview_inputradio, 6, "access_webview_inputradio"));
			list.add(new LocaleEntry(R.string.access_webview_inputcheckbox, 4, "access_webview_inputcheckbox"));
			list.add(new LocaleEntry(R.string.access_webview_inputbutton_checked, -1, "access_webview_inputbutton_checked"));
			list.add(new LocaleEntry(R.string.access_webview_inputbutton_notchecked, -1, "access_webview_inputbutton_notchecked"));
			list.add(new LocaleEntry(R.string.access_webview_inputbutton, 5, "access_webview_inputbutton"));
			list.add(new LocaleEntry(R.string.access_webview_imagelink, 18, "access_webview_imagelink"));
			list.add(new LocaleEntry(R.string.access_webview_image, 16, "access_webview_image"));
			
			list.add(new LocaleEntry(R.string.access_webview_tableend, -1, "access_webview_tableend"));
			list.add(new LocaleEntry(R.string.access_webview_tablewith, -1, "access_webview_tablewith"));
			list.add(new LocaleEntry(R.string.access_webview_tablecolumns, -1, "access_webview_tablecolumns"));
			list.add(new LocaleEntry(R.string.access_webview_tablecolumn, -1, "access_webview_tablecolumn"));
			list.add(new LocaleEntry(R.string.access_webview_tablerows, -1, "access_webview_tablerows"));
			list.add(new LocaleEntry(R.string.access_webview_tablerow, -1, "access_webview_tablerow"));
			list.add(new LocaleEntry(R.string.access_webview_table, -1, "access_webview_table"));
			list.add(new LocaleEntry(R.string.access_webview_inputprompttext, -1, "access_webview_inputprompttext"));
			
			String strFile = EncryptUtils.readEncryptedTextFile(context.getResources().openRawResource(R.raw.access_web_js));
			
			for(int i=0; i<list.size(); i++)
			{
				LocaleEntry entry = list.get(i);
				String strTranslateText = context.getString(entry.id);
				String strTranslateBraillePrefix = entry.brailleId==-1 ? null : ("" + entry.brailleId);
				
				if(strFile.indexOf(entry.text)!=-1)
				{
					// Encoded
					if(bBrailled)
						strFile = strFile.replaceAll(entry.text, LOCALE_TAG + LOCALE_SEPARATOR + strTranslateText + LOCALE_SEPARATOR + strTranslateBraillePrefix + LOCALE_TAG); 
					else
						strFile = strFile.replaceAll(entry.text, strTranslateText); 
				}
			}
						
			return strFile;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Returns the localized text.
	 * @param text is the text to be analyzed.
	 * @return the text without locale entries.
	 */
	private String getLocalizedText(String text)
	{
		String strFinalText = null;
		
		if((text==null)||(text.length()==0)) return strFinalText;
		try
		{
			String[] tokens = text.split(LOCALE_TAG);
			for(String token: tokens)
			{
				if(strFinalText==null) strFinalText = new String();
				if(token.startsWith(LOCALE_SEPARATOR))
				{
					String[] components = token.split(LOCALE_SEPARATOR);
					if(components.length==3)
					{
						strFinalText+=components[1];
					}
				}
				else strFinalText+=token; 
			}
		}
		catch(Exception ex)
		{
			Log.e("EDIT", "getSpeechText EXCEPTION: " + ex);		
		}
		return strFinalText;
	}
	
	/**
	 * Sends the tagged text to the Braille display, adding plain texts and roles.
	 * @param text is the text to be analyzed.
	 */
	private void brailleOutFormattedText(String text)
	{
		if((text==null)||(text.length()==0)) return;
		if(brailleClient==null)	return;
		
		brailleClient.setBrailleStartPosition(1);
		try
		{
			String[] tokens = text.split(LOCALE_TAG);
			for(int i=0; i<tokens.length; i++)
			{
				String token = tokens[i].trim();
				if(token.startsWith(LOCALE_SEPARATOR))
				{
					String[] components = token.split(LOCALE_SEPARATOR);
					if(components.length==3)
					{
						String textToSpeak = components[1].trim();
						String textToBraille = components[2].trim();
						if(textToBraille.equalsIgnoreCase("null"))
						{
							Log.i("EDIT", "null: adding speech text " + textToSpeak);
							brailleClient.add(textToSpeak, 0, -1, -1, -1, -1);	
						}
						else
						{
							try
							{
								int brailleId = Integer.parseInt(textToBraille);
								if((brailleId==TEMP_HEADING_LEVEL)&&(i<(tokens.length-1)))
								{
									String nextToken = tokens[i+1].trim();
									Log.e("EDIT", "Parsing nextToken: " + nextToken);
									Log.i("EDIT", "Heading level: " + Integer.parseInt(nextToken.substring(0,1)));
									brailleId = 0;
									try
									{
									// The heading level digit selects the heading role
									switch(Integer.parseInt(nextToken.substring(0,1)))
									{
									case 1:
										brailleId = 19;
										tokens[i+1] = nextToken.substring(1).trim();
										break;
									case 2:
										brailleId = 20;
										tokens[i+1] = nextToken.substring(1).trim();
										break;
									case 3:
										brailleId = 21;
										tokens[i+1] = nextToken.substring(1).trim();
										break;
									case 4:
										brailleId = 22;
										tokens[i+1] = nextToken.substring(1).trim();
										break;
									case 5:
										brailleId = 23;
										tokens[i+1] = nextToken.substring(1).trim();
										break;
									case 6:
										brailleId = 17;
										tokens[i+1] = nextToken.substring(1).trim();
										break;
									}
									}
									catch(Exception ex) {
										Log.e("EDIT", "EXCEPTION CONVERTING HEADING LEVEL: " + ex);									
									}
								}
								brailleClient.appendRole(null, brailleId, -1, -1, 0, -1, -1, -1, -1);
								Log.i("EDIT", "appendControl: " + brailleId);
							}
							catch(Exception ex)
							{
								Log.e("EDIT", "EXCEPTION PARSING: " + ex);
							}
						}
					}
				}
				else if(token.length()>0)
				{
					brailleClient.add(token, 0, -1, -1, -1, -1);		
					Log.i("EDIT", "No locale. Adding: " + token);
				}
			}
			brailleClient.render();
		}
		catch(Exception ex)
		{
			Log.e("EDIT", "brailleOutFormattedText EXCEPTION: " + ex);		
		}
	}	
    
}
