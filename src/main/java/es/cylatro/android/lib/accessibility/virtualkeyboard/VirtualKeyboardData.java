package es.cylatro.android.lib.accessibility.virtualkeyboard;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Virtual keyboard data class.
 * It contains the data handling to parse the xml resource and the virtual keyboard data extracted from that resource.
 */

public class VirtualKeyboardData {
	
	private static final String TOUCH_KEYBOARD = "touch_keyboard";
	private static final String LAYOUT = "layout";
	private static final String MODE = "mode";
	private static final String ROW = "row";
	private static final String KEY = "key";
	private static final String SPEAK = "speak";
	private static final String CODE = "code";
	private static final String DEFAULT = "default";
	private static final String SIZE = "size";
	private static final String TARGET = "target";
	private static final String LANGUAGE = "language";
	private static final String	NAME = "name";
	private static final String ALTERNATIVEKEY = "alternative-key";
	
	/**
	 * Filled by loadFromResource. On a parse error it still holds the layouts completed before the
	 * failure.
	 */
	public List<VKBDLayout> vkbd_layouts = new ArrayList<VKBDLayout>();
	
	private VKBDLayout currentLayout = null;
	private VKBDMode currentMode = null;
	private VKBDRow currentRow = null;
	private VKBDKey currentKey = null;
	private VKBDKey currentAlternativeKey = null;
	
	/**
	 * Loads the Virtual Keyboard data from the requested resource
	 * @param VirtualKeyboardXMLStream Resource stream to be loaded
	 * @return true if the file was successfully parsed
	 */
	public boolean loadFromResource(InputStream VirtualKeyboardXMLStream)
	{
		// Resets the data
		vkbd_layouts.clear();
		// The builder fields are cleared so that nothing from an earlier load leaks into this one.
		currentLayout = null;
		currentMode = null;
		currentRow = null;
		currentKey = null;
		currentAlternativeKey = null;
		
		/**
		 * We define our listeners.
		 */
		RootElement virtualKeyboardRoot = new RootElement(TOUCH_KEYBOARD);
		// With requireChild, a parent missing any of these children fails the parse;
		// alternative-key uses getChild and is optional.
		Element layoutTag = virtualKeyboardRoot.requireChild(LAYOUT);
		Element modeTag = layoutTag.requireChild(MODE);
		Element rowTag = modeTag.requireChild(ROW);
		Element keyTag = rowTag.requireChild(KEY);
		Element alternativeKeyTag = keyTag.getChild(ALTERNATIVEKEY);
		
		layoutTag.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes) {
				// Creates the new layout object
				currentLayout = new VKBDLayout();
				// The listeners assume strict nesting: each end handler adds the object built by
				// the matching start handler to its enclosing parent.
				currentLayout.reset();
				
				// Reads the language
			    String language = attributes.getValue("", LANGUAGE);
			    // A missing language attribute leaves null here, which makes the end handler
			    // discard the layout.
			    currentLayout.setLanguage(language);
			}
		});
		
		layoutTag.setEndElementListener(new EndElementListener()
		{
			public void end() {
				// Adds this layout to vkbd
				if((currentLayout != null) && (currentLayout.getLanguage() != null))
					vkbd_layouts.add(currentLayout);
			}
		});

		modeTag.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes) {
				// Creates the new mode object
				currentMode = new VKBDMode();
				currentMode.reset();
				
				// Reads the mode name
			    String modeName = attributes.getValue("", NAME);
			    // setName trims the name and throws if the attribute is absent.
			    currentMode.setName(modeName);
			}
		});
		
		modeTag.setEndElementListener(new EndElementListener()
		{
			public void end() {
				// Adds this mode to the current layout
				currentLayout.addMode(currentMode);
			}
		});

		rowTag.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes) {
				// Creates the new row object
				currentRow = new VKBDRow();
				currentRow.reset();
			}
		});

		rowTag.setEndElementListener(new EndElementListener()
		{
			public void end() {
				// Adds this row to the current mode
				currentMode.addRow(currentRow);
			}
		});
		
		keyTag.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes) {
				// Creates the new key object
				currentKey = new VKBDKey();
				
				// Reads the speak string
			    String speak = attributes.getValue("", SPEAK);
			    // A missing attribute stores null, replacing the empty-string default; the same
			    // applies to code.
			    currentKey.setSpeak(speak);
			    
			    // Reads the code for this key
			    String code = attributes.getValue("", CODE);
			    currentKey.setCode(code);
			    
			    // Reads the isDefault value
			    String isDefault = attributes.getValue("", DEFAULT);
			    // Only "true", in any letter case, sets the flag; anything else leaves it false.
			    if((isDefault != null) && (isDefault.compareToIgnoreCase("true") == 0))
			    	currentKey.setIsDefault(true);
			    
			    // Reads the key size
			    String size = attributes.getValue("", SIZE);
			    if(size != null)
			    	currentKey.setSize(Integer.valueOf(size));
			    
			    // Reads the target
			    String target = attributes.getValue("", TARGET);
			    // Target is set only when present, so it otherwise stays as the empty string.
			    if(target != null)
			    	currentKey.setTarget(target);
			}
		});
		
		keyTag.setEndElementListener(new EndElementListener()
		{
			public void end() {
				// Adds this key to the current row
				currentRow.addKey(currentKey);
			}
		});
		
		alternativeKeyTag.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes) {
				// Creates the new alternative key object
				currentAlternativeKey = new VKBDKey();
				
				// Reads the speak string
			    String speak = attributes.getValue("", SPEAK);
			    currentAlternativeKey.setSpeak(speak);
			    
			    // Reads the code for this key
			    String code = attributes.getValue("", CODE);
			    currentAlternativeKey.setCode(code);
			}
		});
		
		alternativeKeyTag.setEndElementListener(new EndElementListener()
		{
			public void end() {
				// Adds this alternative key to the current key
				currentKey.addAlternativeKey(currentAlternativeKey);
			}
		});
		// Ok. Now we parse.
		try 
		{
	        // The stream must be UTF-16 encoded. True is returned only when the whole document has
	        // been parsed. A SAX parser from javax (the platform's own, or the JDK's where the
	        // native one behind Xml.parse is missing) takes the same handler.
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XMLReader reader = factory.newSAXParser().getXMLReader();
	        reader.setContentHandler(virtualKeyboardRoot.getContentHandler());
	        InputSource source = new InputSource(VirtualKeyboardXMLStream);
	        source.setEncoding("UTF-16");
	        reader.parse(source);
	        return true;
		} catch (Exception e) 
		{
	        Log.e("EDIT","EXCEPTION PARSING XML: " + e);
	    }
		
		return false;
	}
}
