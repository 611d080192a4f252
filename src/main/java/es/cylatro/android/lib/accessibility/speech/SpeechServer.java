/*
 * Runs a bound Android service that queues speak and stop requests from clients and from the
 * braille client. It voices them through the Nuance Vocalizer engine, or through the platform
 * TextToSpeech once Vocalizer fails or the voice name "system" is chosen. speak and stop only
 * append an item to speechQueue and post a SPEAK_MSG, removing any pending one, so a burst of
 * calls is handled in one pass of processNextSpeechItem. That pass drops items overridden by a
 * later stop of equal or higher priority, then hands at most one speak item to an engine, tracked
 * in currentSpeechItem and callbackList under its generated id. A completion notifies the client's
 * callback, clears the current item and runs the next pass; nothing is processed until
 * onStateChanged marks the service initialized.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.nuance.android.vocalizer.VocalizerEngine;
import com.nuance.android.vocalizer.VocalizerEngineListener;
import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SpeechServer extends Service implements VocalizerEngineListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {	
	/**
	 * A queued request either speaks text or stops a current item of equal or lower priority.
	 */
	private enum eSpeechItemType {
      SPEECH_SPEAK,
      SPEECH_STOP
    }
	
	/**
	 * One queued request; priority decides which stops override it, and text, props and callback
	 * are only set for speak items.
	 */
	private class SpeechItem
    {
      public int priority;
      public eSpeechItemType type;
      public String text;
      private SpeechItemProperties props;
      public ISpeechCallback callback;
      private String id;

      SpeechItem()
      {
        // The id serves as the utterance id for both engines and as the callbackList key; idCount
        // is the service's counter, so ids stay distinct within one service instance while the int
        // does not wrap.
        id = (SpeechServer.class).toString() + "_"+ (idCount++);
      } 
    }

	private static final String TAG = "SpeechServer";
	
	/**
	 * The list is trimmed only when it already holds more than this, so it can reach 101 entries:
	 * at 100 an add makes 101, and at 101 one entry is removed before the add.
	 */
	private static final int MAX_CALLBACK_LIST = 100;
	/**
	 * Items handed to an engine or muted, keyed by id, so a completion id can be mapped back to
	 * its item and callback.
	 */
	private Hashtable<String, SpeechItem> callbackList = new Hashtable<String, SpeechItem>();
	private int idCount = 0;

	/**
	 * The item being spoken; while it is non-null, queued speak items wait.
	 */
	private SpeechItem currentSpeechItem = null;

	private VocalizerEngine vocalizerEngine;
	
	private static final int SPEAK_MSG = 1;
	private static final int SPEECH_NOTIFY_MSG = 2;

	private Handler handler = null;

	private Vector<SpeechItem> speechQueue = new Vector<SpeechItem>();

	/**
	 * Delay in milliseconds before a scheduled pass; at 0 the pass runs on the next turn of the
	 * message loop.
	 */
	private int SPEAK_DELAY = 0;
	private boolean bInitialized = false;
	
	private TextToSpeech systemTts = null;
	private boolean bSystemTtsInitialized = false;

	private boolean bMuted = false;
	private boolean bUseSystemTts = false;
	/**
	 * Set once Vocalizer fails, so setVoiceName keeps the platform engine whatever name is asked
	 * for.
	 */
	private boolean bForceSystemTts = false;

	private BrailleClient brailleClient = null;
	
	public SpeechServer()
	{
		// Created in the constructor, so it uses the Looper of the thread that builds the service,
		// which is the main thread for an Android service; queue passes and completion handling
		// run there.
		handler = new Handler() 
		{
			public void handleMessage(Message message)
			{
				if (message.what == SPEAK_MSG) {
					processNextSpeechItem();
				}
				else if (message.what == SPEECH_NOTIFY_MSG) {
					onSpeakElementCompleted((String)message.obj);
				}
			}
		};	
	}
	
	@Override
    public void onCreate() 
    {
		Log.w(TAG, "SpeechServer onCreate");
        super.onCreate();
        
        this.brailleClient = new BrailleClient(this);
        // Registered so that the braille server reads its settings through this client, and what
        // it has to say is spoken here while no screen holds the braille focus.
        this.brailleClient.setCallback(new es.cylatro.android.lib.accessibility.braille.BrailleClientCallbackAdapter() {
        	@Override
        	public void onBrailleSpeak(int priority, String text) {
        		speak(priority, text, new SpeechItemProperties(), null);
        	}

        	@Override
        	public void onBrailleStop(int priority) {
        		stop(priority);
        	}
        });
        this.brailleClient.connect();
        
        // Vocalizer reports its progress to onStateChanged; bInitialized stays false until that
        // first call.
        this.vocalizerEngine = new VocalizerEngine(this);
        this.vocalizerEngine.setListener(this);
        this.vocalizerEngine.initialize();
    }

    @Override
    public void onDestroy() 
    {
    	Log.w(TAG, "SpeechServer onDestroy");
        super.onDestroy();
        
        if (this.brailleClient != null) {
        	this.brailleClient.release();
        }
        
        // Pending passes and completion messages are removed so that no queued message reaches the
        // released engines.
        cancelSpeakTimer();

        handler.removeMessages(SPEECH_NOTIFY_MSG);
        
		if (vocalizerEngine != null) {
			vocalizerEngine.release();
			vocalizerEngine = null;
		}

		shutDownSystemTts();
        // Binder speak and stop calls are ignored from here on.
        bInitialized = false;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Only a bind whose action is the interface's class name gets the binder; any other intent
        // gets null.
        if (ISpeechServer.class.getName().equals(intent.getAction())) {
            return mBinder;
        }
        return null;
    }

    private final ISpeechServer.Stub mBinder = new ISpeechServer.Stub() {
        public void stop(int priority) 
        {
        	// Requests that arrive before Vocalizer's first state change are dropped, not queued;
        	// the braille path calls the outer methods and queues regardless.
        	if (bInitialized == false) return;

        	SpeechServer.this.stop(priority);
        }

        public void speak(int priority, String text, SpeechItemProperties props, ISpeechCallback callback) 
        {
        	if (bInitialized == false) return;
        	
        	SpeechServer.this.speak(priority, text, props, callback);
        }
        
        public void setVoiceName(String voiceName)
        {
        	SpeechServer.this.setVoiceName(voiceName);
        }

        public boolean isMuted()
        {
        	return bMuted;
        }

        public void setMute(boolean bMuted)
        {
        	// Muted speech still passes through the queue and the braille history; it only
        	// completes without being voiced.
        	SpeechServer.this.bMuted = bMuted;
        }
    };
    
    public void onStateChanged(int state) 
    {
    	Log.i(TAG, "OnStateChanged " + state);
    	
    	// Any state, failure included, marks the service ready, because a failure switches to the
    	// platform engine.
    	bInitialized = true;
    	
        // State 2 loads the first available voice; state 6 is an initialization failure
        if (state == 2) {
        	try {
        		// An empty or missing voice list throws here too and takes the same fallback as a
        		// failed load.
        		vocalizerEngine.loadVoice(vocalizerEngine.getVoiceList()[0]);
        	} catch (Exception e) {
        		Log.e(TAG, "Exception loading voice: " + e);
        		Log.e(TAG, "Defaulting to system voice");
        		
        		bForceSystemTts = true;
                bUseSystemTts = true;
        	}
        } else if (state == 6) {
        	Log.e(TAG, "Initialization Failed. Defaulting to system voice.");
        	
        	bForceSystemTts = true;
        	bUseSystemTts = true;
        }     	

        // The fallback starts the system TTS here, as setVoiceName does, so speech that comes
        // without a voice name (the braille client's) is spoken too.
        if (bUseSystemTts && systemTts == null) {
        	initializeSystemTts();
        }
    }
    
    /**
     * Called by Vocalizer directly, and for the platform engine and muted items through
     * SPEECH_NOTIFY_MSG. The client hears of completion only when the item carried both a textId
     * and a callback; a remote exception is logged and does not halt the queue.
     */
    public void onSpeakElementCompleted(String strId)
	{
    	if (bInitialized == false) return;
    	
		SpeechItem item = callbackList.get(strId);

		if (item != null)
		{
			removeFromCallbackList(item);

			Log.i(TAG, item.props.textId + " " + item.callback);
			if ((item.props.textId != null) && (item.callback != null)) {
				try {
					item.callback.onSpeechItemComplete(item.props.textId);
				} catch (Exception e) {
					Log.e(TAG, "exception calling remotely: " + e);
				}
			}
		}
		
		// Only the completion of the current utterance frees the engine; a late one for an item
		// that was already stopped leaves the playing utterance alone.
		if ((currentSpeechItem != null) && currentSpeechItem.id.equals(strId)) {
			currentSpeechItem = null;
		}

		// The next pass runs even for an unknown id, so waiting speak items start as soon as the
		// engine is free.
		processNextSpeechItem();
	}
    
    @Override
    public void onSpeakElementStarted(String str) {
    }
    
    public void onVoiceListChanged() {}
    
    private void addToCallbackList(SpeechItem item)
    {
    	if (item == null) return;

    	if (callbackList.size() > MAX_CALLBACK_LIST) { 
    		// Hashtable key order is not insertion order, so the dropped entry is an arbitrary
    		// one, not the oldest; its completion then fires no callback.
    		callbackList.remove(callbackList.keys().nextElement());
    	}

    	callbackList.put(item.id, item);
	}

    private void removeFromCallbackList(SpeechItem item)
    {
    	if (item == null) return;

    	removeFromCallbackList(item.id);
    }

    private void removeFromCallbackList(String id)
    {
    	if (id == null) return;
    	
    	callbackList.remove(id);
    }

    public void cancelSpeakTimer()
    {
      // remove any pending speak messages
      handler.removeMessages(SPEAK_MSG);
    }
    
    public void stop(int priority)
    {
    	// A stop is only queued; the next pass decides, by priority, whether it interrupts the
    	// current item.
    	SpeechItem item = new SpeechItem();
    	item.priority = priority;
    	item.type = eSpeechItemType.SPEECH_STOP;
    	speechQueue.addElement(item);

    	// Removing the pending pass before posting a new one leaves one pass for any number of
    	// calls, and that pass handles the whole queue.
    	cancelSpeakTimer();
    	
    	Message msg = Message.obtain();
    	msg.what = SPEAK_MSG;
    	msg.obj = this;

    	Log.w(TAG, "stop " + priority);
    	
    	handler.sendMessageDelayed(msg, SPEAK_DELAY);
    }

    /**
     * props must be non-null for a voiced item, since rate, pitch and textId are read from it.
     */
    public void speak(int priority, String text, SpeechItemProperties props, ISpeechCallback callback)
    {
    	SpeechItem item = new SpeechItem();
    	item.priority = priority;
    	item.type = eSpeechItemType.SPEECH_SPEAK;
    	item.text = text;
    	item.props = props;
    	item.callback = callback;
    	speechQueue.addElement(item);

    	cancelSpeakTimer();

    	Message msg = Message.obtain();
    	msg.what = SPEAK_MSG;
    	msg.obj = this;

    	Log.i(TAG, "Scheduling speak: " + priority + " " + text);
    	
    	handler.sendMessageDelayed(msg, SPEAK_DELAY);
    }
    
    private void processNextSpeechItem()
    {
    	if (bInitialized == false) return;
    	
    	Log.v(TAG, "processNextSpeechItem");
    	
    	// A current item whose engine has gone quiet is treated as finished, so a lost completion
    	// cannot block the queue.
    	if ((currentSpeechItem != null) && (!isSpeaking())) {
    		Log.e(TAG, "Engine failed to report completion of item. Clearing");
    		currentSpeechItem = null;
    	}

    	if (currentSpeechItem != null) {
    		Log.v(TAG, "currentSpeechItem priority: " + currentSpeechItem.priority);
    	}
    	
    	// Drop queued items that are superseded by a later stop of equal or higher priority
    	for (int i = 0; i < speechQueue.size(); i++)
    	{
    		SpeechItem item = speechQueue.elementAt(i);

    		// Example: current speak at priority 1 and queued stop at priority 2; the engine is
    		// stopped, current is cleared and the stop removed, so later queued speech can start
    		// in this pass.
    		if ((currentSpeechItem != null) && (item.type == eSpeechItemType.SPEECH_STOP) && (item.priority >= currentSpeechItem.priority)) {
        		removeFromCallbackList(currentSpeechItem);
        		
        		currentSpeechItem = null;
        		
        		if (bUseSystemTts == false) {
        			vocalizerEngine.stop();
        		}
        		else
        		{
        			if (this.bSystemTtsInitialized) {
        				systemTts.stop();
        			}
        		}

        		speechQueue.removeElementAt(i);
        		// Decrementing keeps the index on the element that shifted into this slot.
        		i--;
			}
    		else
    		{
    			for (int j = i + 1; j < speechQueue.size(); j++) {
    				SpeechItem nextItem = speechQueue.elementAt(j);

    				// Example: the queue [speak 1, stop 2, speak 1] loses its first speak here;
    				// the stop stays, since the item after it is a speak.
    				if ((item.type == eSpeechItemType.SPEECH_SPEAK) && (nextItem.type == eSpeechItemType.SPEECH_STOP) && (nextItem.priority >= item.priority)) {
    					removeFromCallbackList(item);
    					speechQueue.removeElementAt(i);
    					i--;
    					break;
    				}

    				// A stop followed by a stop of equal or higher priority is redundant, as the
    				// later one covers at least the same items.
    				if ((item.type == eSpeechItemType.SPEECH_STOP) && (nextItem.type == eSpeechItemType.SPEECH_STOP) && (nextItem.priority >= item.priority)) {
    					speechQueue.removeElementAt(i);
    					i--;
    					break;
    				}
    				
    			}
    		}
    	}

    	while (speechQueue.size() > 0)
    	{
    		SpeechItem item = speechQueue.elementAt(0);

    		if (item.type == eSpeechItemType.SPEECH_SPEAK)
    		{
    			// Only one utterance at a time; the item stays queued until the completion pass.
    			if (this.currentSpeechItem != null) {
    				break;
    			}

    			String text = item.text;
    			
    			// Send the speech through to the braille 
    			if (this.brailleClient != null) {
    				this.brailleClient.addToSpeechHistory(text);
    			}
    			
    			// A muted item becomes current and completes through a posted SPEECH_NOTIFY_MSG,
    			// so its callback still fires; continue lets queued stops run, while the next
    			// speak waits for that message.
    			if (bMuted) {
    				addToCallbackList(item);
    				currentSpeechItem = item;
    				
    				speechQueue.removeElementAt(0);

    				onUtteranceCompleted(item.id);
    				continue;
    			}
    			
				if (this.bUseSystemTts == false) {
					// Translate the speech settings to the Nuance scale
					float rate = SpeechCommon.TranslateRange(0.0f, 10.0f, SpeechCommon.checkSpeechPropRange(item.props.rate), 5.0f, 50.0f, 250.0f, 100.0f);
					float pitch = SpeechCommon.TranslateRange(0.0f, 10.0f, SpeechCommon.checkSpeechPropRange(item.props.pitch), 5.0f, 50.0f, 200.0f, 100.0f);

					vocalizerEngine.setSpeechVolume(100);
					vocalizerEngine.setSpeechRate((int)rate); 
					vocalizerEngine.setSpeechPitch((int)pitch);
					
					Log.i(TAG, "Calling speak");
					// A null return means the engine did not take the text; the item is then
					// dropped with no callback.
					if (vocalizerEngine.speak(text, false, item.id) != null) {
						addToCallbackList(item);
						currentSpeechItem = item;
					} else {
						currentSpeechItem = null;
					}
					Log.i(TAG, "Speak called");
					
					// The item leaves the queue whether or not speak succeeded.
					speechQueue.removeElementAt(0);
				}
				else
				{
					// Until onInit succeeds the item stays at the head of the queue and the loop
					// breaks; onInit posts a new pass.
					if (bSystemTtsInitialized)
					{
						systemTts.setSpeechRate(SpeechCommon.TranslateRange(0.0f, 10.0f, SpeechCommon.checkSpeechPropRange(item.props.rate), 5.0f, 0.5f, 3.0f, 1.0f));
						systemTts.setPitch(SpeechCommon.TranslateRange(0.0f, 10.0f, SpeechCommon.checkSpeechPropRange(item.props.pitch), 5.0f, 0.5f, 3.0f, 1.0f));

                        HashMap<String, String> params = new HashMap<String,String>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, item.id);
						// QUEUE_ADD with the item id as utterance id lets onUtteranceCompleted
						// report this item.
						int retVal = systemTts.speak(text, TextToSpeech.QUEUE_ADD, params);
						
						if (retVal == TextToSpeech.SUCCESS) {
							addToCallbackList(item);
							currentSpeechItem = item;
						} else {
							currentSpeechItem = null;
						}
						
						speechQueue.removeElementAt(0);
					}
				}
    			
				// At most one speak item is handed to an engine per pass.
				break;
    		}
    		else
    		{
    			if (item.type == eSpeechItemType.SPEECH_STOP)
    			{
    				// A stop interrupts the current item only when its priority is equal or
    				// higher; otherwise it is simply discarded.
    				if ((currentSpeechItem == null) || (currentSpeechItem.priority <= item.priority)) {
    					removeFromCallbackList(currentSpeechItem);

    					Log.i(TAG, "calling stop");
    					if (bUseSystemTts == false) {
    						vocalizerEngine.stop();
    					}
    					else
    					{
    						if (bSystemTtsInitialized) {
    							systemTts.stop();
    						}
    					}
    					Log.i(TAG, "stop called");

    					currentSpeechItem = null;
    				}

    				speechQueue.removeElementAt(0);
    			}
    		}
    	}	

    	Log.v(TAG, "processNextSpeechItem DONE!");
    }
    
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			bSystemTtsInitialized = true;
			
			systemTts.setOnUtteranceCompletedListener(this);
			
			Log.i(TAG, "system TTS initialized");
			
			Message msg = Message.obtain();
			msg.what = SPEAK_MSG;
			msg.obj = this;

			handler.sendMessageDelayed(msg, SPEAK_DELAY);
		}
		else
		{
    		// On failure every queued item is discarded, as no engine can speak them;
    		// bUseSystemTts stays set.
    		speechQueue.clear();
		}
	}
    
    @Override
	public void onUtteranceCompleted(String utteranceId) {
    	Log.e(TAG, "onUtteranceCompleted: " + utteranceId);
    	
    	Message msg = Message.obtain();
    	msg.what = SPEECH_NOTIFY_MSG;
    	msg.obj = utteranceId;

    	handler.sendMessage(msg);
	}

	private void shutDownSystemTts() {
		if (systemTts != null) {
			Log.i(TAG, "Shutting down system TTS");
			
			systemTts.stop();
			systemTts.shutdown();
			// Nulling the reference lets setVoiceName and onStateChanged create a fresh engine
			// later.
			systemTts = null;
		}
		
		bSystemTtsInitialized = false;
	}
	
	private void initializeSystemTts() {
		if (bSystemTtsInitialized) {
			return;
		}

		Log.i(TAG, "initializeSystemTts");
		
		// Construction returns before the engine is ready; onInit sets bSystemTtsInitialized, and
		// speak items wait until then.
		this.systemTts = new TextToSpeech(this, (TextToSpeech.OnInitListener)this);
		this.bSystemTtsInitialized = false;

		if (this.vocalizerEngine != null) {
			// Vocalizer is silenced so the two engines do not talk over each other.
			this.vocalizerEngine.stop();
		}
		
		Log.i(TAG, "initializeSystemTts COMPLETE!");
	}
	
	private void setVoiceName(String voiceName) {
		// bForceSystemTts wins over the name; otherwise only the exact name system chooses the
		// platform engine.
		bUseSystemTts = bForceSystemTts || ((voiceName != null) && (voiceName.equals("system")));

		// Before initialization only the flag changes; onStateChanged then starts the platform
		// engine if it is chosen.
		if (bInitialized) {
            if (bUseSystemTts && systemTts == null) {
                initializeSystemTts();
            } else if (! bUseSystemTts) {
                shutDownSystemTts();

                // Attempt to find a close match to the existing voice name, but with other qualities...
                try {
                    VocalizerVoice currentVoice = vocalizerEngine.getCurrentVoice();

                    // A name with fields separated by *, such as lang*f*hq, gives sex f and
                    // quality hq; missing fields become null, and a null name yields no fields.
                    StringTokenizer nameTokenizer = new StringTokenizer(voiceName == null ? "" : voiceName, "*");
                    if (nameTokenizer.hasMoreTokens()) nameTokenizer.nextToken(); // skip language name
                    String sex = nameTokenizer.hasMoreTokens() ? nameTokenizer.nextToken() : null;
                    String quality = nameTokenizer.hasMoreTokens() ? nameTokenizer.nextToken() : null;

                    VocalizerVoice[] voiceList = vocalizerEngine.getSortedVoiceList(sex, quality, 0);
                    if ((voiceList != null) && (voiceList.length > 0)) {
                        // The voice is reloaded only when the best match differs by name, ignoring
                        // case.
                        if (! voiceList[0].getVoiceName().equalsIgnoreCase(currentVoice.getVoiceName())) {
                            Log.i(TAG, "Changing Vocalizer Voice to: " + voiceList[0].getVoiceName());
                            vocalizerEngine.loadVoice(voiceList[0]);
                        }
                    }
                } catch (Exception e) {
        			// Ignore exceptions here.
                }
            }
        }
	}
	
	/**
	 * The platform engine answers only when it is in use and exists; in every other case Vocalizer
	 * is asked.
	 */
	private boolean isSpeaking() {
		if (bUseSystemTts && systemTts != null) {
			return systemTts.isSpeaking();
		}
		
		return vocalizerEngine.isSpeaking();
	}
}
