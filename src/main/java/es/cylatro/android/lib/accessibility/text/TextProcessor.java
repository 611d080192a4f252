package es.cylatro.android.lib.accessibility.text;

import android.content.Context;
import android.content.SharedPreferences;

import es.cylatro.android.lib.accessibility.R;

import java.util.HashMap;

/**
 * Converts text to a speakable string: punctuation names, letter spelling, digit grouping and
 * repeat collapsing, all driven by Settings.
 */
public class TextProcessor {

	public static class Settings {
		public static final int EPunctuationNone = 0;
		public static final int EPunctuationSome = 1;
		public static final int EPunctuationMost = 2;
		public static final int EPunctuationAll = 3;
		public static final int EPunctuationOverTheTop = 4;
		
		public static final int ENumberProcessingNone = 0;
		public static final int ENumberProcessingSingle = 1;
		public static final int ENumberProcessingPairs = 2;
		public static final int ENumberProcessingTriplets = 3;

		public static final int ESpellingNormal = 1;
		public static final int ESpellingPhonetic = 2;

		public int punctuationMode;		// Punctuation announcement mode. (i.e. Some, Most, All, or Over the Top)
		public int numberProcessing;	// How to break up numbers when reading them. (i.e. None, Single Digit, Pairs digits, or Triplet digits)
		public boolean capitalization;	// Should capitalization of letters be announced?
		public int spellMode;			// Should phonetic spelling be used?
		public boolean spellAll;		// Should all text be spelled?
		public boolean eliminateRepeats;		// Should consecutive repeated characters be collapsed? (e.g. ----- becomes ---) NB: Letters and digits are never collapsed.
		public int eliminateRepeatsCount;	// The maximum number of repeats to limit to.

		/**
		 * Numbers shorter than MIN_NUMBER_LENGTH digits are read whole unless spellAll is set.
		 */
		public static final int MIN_NUMBER_LENGTH = 5;
		public static final int LONG_NUMBER_LENGTH = 9;

		public Settings() {
			punctuationMode = EPunctuationMost;
			numberProcessing = ENumberProcessingSingle;
			capitalization = true;
			spellMode = ESpellingNormal;
			spellAll = false;
			eliminateRepeats = true;
			eliminateRepeatsCount = 3;
		}
		
		/**
		 * This is a field-by-field copy, so every new field must also be copied here.
		 */
		public Settings(Settings source) {
			this.punctuationMode = source.punctuationMode;
			this.numberProcessing = source.numberProcessing;
			this.capitalization = source.capitalization;
			this.spellMode = source.spellMode;
			this.spellAll = source.spellAll;
			this.eliminateRepeats = source.eliminateRepeats;
			this.eliminateRepeatsCount = source.eliminateRepeatsCount;
		}
	}
	
	/**
	 * An entry is named when its mode is at or below the current mode. Otherwise it is replaced by
	 * a space, unless always is set, in which case the character is kept.
	 */
	private class PunctuationEntry {
		char c;			// Punctuation character
		boolean always;	// Always speak this character?
		int mode;		// The punctuation mode for which to announce it?
		int resource;	// Resource ID of the string to use

		PunctuationEntry(char c, boolean always, int mode, int resource) {
			this.c = c;
			this.always = always;
			this.mode = mode;
			this.resource = resource;
		}
	}

	private HashMap<Character, PunctuationEntry> punctuationEntries = null;
	private HashMap<Character, Integer> phoneticList = null;

	private Settings settings = new Settings();
	
	private Context context = null;

	/**
	 * A null key reloads every preference. A value that fails to parse aborts the remaining keys
	 * in this call, and settings already read are kept.
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// Wrapped in a try/catch block to get around cases where the stored value of
		// the modified key cannot be cast to the expected type.
		try {

			// Punctuation mode
			if (key == null || key.compareTo("access_commonprefs_punctuation") == 0)
			{
				// The default "2" is EPunctuationMost.
				settings.punctuationMode = new Integer(prefs.getString("access_commonprefs_punctuation", "2"));
			}
	
			// Number processing mode
			if (key == null || key.compareTo("access_commonprefs_numberprocessing") == 0)
			{
				// The default "0" is ENumberProcessingNone, which differs from the Settings
				// constructor's default of Single.
				settings.numberProcessing = new Integer(prefs.getString("access_commonprefs_numberprocessing", "0"));
			}
	
			// Capitalization
			if (key == null || key.compareTo("access_commonprefs_capitalization") == 0)
			{
				settings.capitalization = prefs.getBoolean("access_commonprefs_capitalization", true);
			}
	
			// Use phonetic spelling
			if (key == null || key.compareTo("access_commonprefs_spellphonetically") == 0)
			{
				settings.spellMode = prefs.getBoolean("access_commonprefs_spellphonetically", false) ? Settings.ESpellingPhonetic : Settings.ESpellingNormal;
			}
	
			// Eliminate consecutive repeated characters
			if (key == null || key.compareTo("access_commonprefs_eliminaterepeats") == 0)
			{
				settings.eliminateRepeats = prefs.getBoolean("access_commonprefs_eliminaterepeats", true);
			}			
		} 
		// Ignore values that cannot be read
		catch (Exception e) {
			
		}
	}

	/**
	 * This must run before translate, because context and phoneticList are used there without null
	 * checks.
	 */
	public void Initialize(Context c) {
		this.context = c;
		
		punctuationEntries = new HashMap<Character, PunctuationEntry>();
		// A space is named only in OverTheTop mode; below that it stays a plain space.
		punctuationEntries.put(new Character(' '), new PunctuationEntry(' ', false, Settings.EPunctuationOverTheTop, R.string.access_punctuation_space));
		punctuationEntries.put(new Character(';'), new PunctuationEntry(';', false, Settings.EPunctuationAll, R.string.access_punctuation_semicolon));
		// Entries with always set are kept as the literal character below their mode instead of
		// becoming a space, so "1.000.000" keeps its dots.
		punctuationEntries.put(new Character('.'), new PunctuationEntry('.', true, Settings.EPunctuationAll, R.string.access_punctuation_dot));
		// For example: 1.000.000
		punctuationEntries.put(new Character('!'), new PunctuationEntry('!', true, Settings.EPunctuationAll, R.string.access_punctuation_exclaim));
		punctuationEntries.put(new Character('?'), new PunctuationEntry('?', true, Settings.EPunctuationAll, R.string.access_punctuation_question));
		punctuationEntries.put(new Character('¿'), new PunctuationEntry('¿', false, Settings.EPunctuationAll, R.string.access_punctuation_openquestion));
		punctuationEntries.put(new Character('¡'), new PunctuationEntry('¡', false, Settings.EPunctuationAll, R.string.access_punctuation_openexclaim));
		punctuationEntries.put(new Character(','), new PunctuationEntry(',', true, Settings.EPunctuationAll, R.string.access_punctuation_comma));
		punctuationEntries.put(new Character(':'), new PunctuationEntry(':', false, Settings.EPunctuationMost, R.string.access_punctuation_colon));
		punctuationEntries.put(new Character('\"'), new PunctuationEntry('"', false, Settings.EPunctuationMost, R.string.access_punctuation_quote));
		punctuationEntries.put(new Character('«'), new PunctuationEntry('«', false, Settings.EPunctuationSome, R.string.access_punctuation_opendoubleanglebracket));
		punctuationEntries.put(new Character('»'), new PunctuationEntry('»', false, Settings.EPunctuationSome, R.string.access_punctuation_closedoubleanglebracket));
		punctuationEntries.put(new Character('\''), new PunctuationEntry('\'', true, Settings.EPunctuationAll, R.string.access_punctuation_apostrophe));
		punctuationEntries.put(new Character('('), new PunctuationEntry('(', false, Settings.EPunctuationMost, R.string.access_punctuation_openparen));
		punctuationEntries.put(new Character(')'), new PunctuationEntry(')', false, Settings.EPunctuationMost, R.string.access_punctuation_closeparen));
		punctuationEntries.put(new Character('['), new PunctuationEntry('[', false, Settings.EPunctuationMost, R.string.access_punctuation_openbracket));
		punctuationEntries.put(new Character(']'), new PunctuationEntry(']', false, Settings.EPunctuationMost, R.string.access_punctuation_closebracket));				
		punctuationEntries.put(new Character('{'), new PunctuationEntry('{', false, Settings.EPunctuationSome, R.string.access_punctuation_openbrace));
		punctuationEntries.put(new Character('}'), new PunctuationEntry('}', false, Settings.EPunctuationSome, R.string.access_punctuation_closebrace));
		punctuationEntries.put(new Character('|'), new PunctuationEntry('|', false, Settings.EPunctuationMost, R.string.access_punctuation_bar));
		punctuationEntries.put(new Character('~'), new PunctuationEntry('~', false, Settings.EPunctuationMost, R.string.access_punctuation_tilde));
		punctuationEntries.put(new Character('#'), new PunctuationEntry('#', false, Settings.EPunctuationSome, R.string.access_punctuation_hash));
		punctuationEntries.put(new Character('§'), new PunctuationEntry('§', false, Settings.EPunctuationSome, R.string.access_punctuation_paragraph));
		punctuationEntries.put(new Character('$'), new PunctuationEntry('$', false, Settings.EPunctuationSome, R.string.access_punctuation_dollar));
		punctuationEntries.put(new Character('£'), new PunctuationEntry('£', false, Settings.EPunctuationSome, R.string.access_punctuation_pound));
		punctuationEntries.put(new Character('€'), new PunctuationEntry('€', false, Settings.EPunctuationSome, R.string.access_punctuation_euro));
		punctuationEntries.put(new Character('¢'), new PunctuationEntry('¢', false, Settings.EPunctuationSome, R.string.access_punctuation_cent));
		punctuationEntries.put(new Character('='), new PunctuationEntry('=', false, Settings.EPunctuationSome, R.string.access_punctuation_equals));
		punctuationEntries.put(new Character('>'), new PunctuationEntry('>', false, Settings.EPunctuationMost, R.string.access_punctuation_greater));
		punctuationEntries.put(new Character('<'), new PunctuationEntry('<', false, Settings.EPunctuationMost, R.string.access_punctuation_less));
		punctuationEntries.put(new Character('-'), new PunctuationEntry('-', false, Settings.EPunctuationMost, R.string.access_punctuation_dash));
		punctuationEntries.put(new Character('+'), new PunctuationEntry('+', false, Settings.EPunctuationSome, R.string.access_punctuation_plus));
		punctuationEntries.put(new Character('*'), new PunctuationEntry('*', false, Settings.EPunctuationSome, R.string.access_punctuation_star));
		punctuationEntries.put(new Character('%'), new PunctuationEntry('%', false, Settings.EPunctuationSome, R.string.access_punctuation_percent));
		punctuationEntries.put(new Character('_'), new PunctuationEntry('_', false, Settings.EPunctuationMost, R.string.access_punctuation_underscore));
		punctuationEntries.put(new Character('^'), new PunctuationEntry('^', false, Settings.EPunctuationSome, R.string.access_punctuation_circumflex));
		punctuationEntries.put(new Character('·'), new PunctuationEntry('·', false, Settings.EPunctuationSome, R.string.access_punctuation_middledot));
		punctuationEntries.put(new Character('\\'), new PunctuationEntry('\\', false, Settings.EPunctuationMost, R.string.access_punctuation_backslash));
		punctuationEntries.put(new Character('/'), new PunctuationEntry('/', false, Settings.EPunctuationSome, R.string.access_punctuation_slash));
		punctuationEntries.put(new Character('\t'), new PunctuationEntry('\t', false, Settings.EPunctuationSome, R.string.access_punctuation_tab));
		// '\n' and '\r' share one spoken string.
		punctuationEntries.put(new Character('\n'), new PunctuationEntry('\n', false, Settings.EPunctuationOverTheTop, R.string.access_punctuation_enter));
		punctuationEntries.put(new Character('\r'), new PunctuationEntry('\r', false, Settings.EPunctuationOverTheTop, R.string.access_punctuation_enter));
		
		phoneticList = new HashMap<Character, Integer>();
		// Keys are uppercase only; getSpellCharacter uppercases before the lookup, so lowercase
		// letters match too.
		phoneticList.put(new Character('A'), new Integer(R.string.access_punctuation_phonetic_A));
		phoneticList.put(new Character('B'), new Integer(R.string.access_punctuation_phonetic_B));
		phoneticList.put(new Character('C'), new Integer(R.string.access_punctuation_phonetic_C));
		phoneticList.put(new Character('D'), new Integer(R.string.access_punctuation_phonetic_D));
		phoneticList.put(new Character('E'), new Integer(R.string.access_punctuation_phonetic_E));
		phoneticList.put(new Character('F'), new Integer(R.string.access_punctuation_phonetic_F));
		phoneticList.put(new Character('G'), new Integer(R.string.access_punctuation_phonetic_G));
		phoneticList.put(new Character('H'), new Integer(R.string.access_punctuation_phonetic_H));
		phoneticList.put(new Character('I'), new Integer(R.string.access_punctuation_phonetic_I));
		phoneticList.put(new Character('J'), new Integer(R.string.access_punctuation_phonetic_J));
		phoneticList.put(new Character('K'), new Integer(R.string.access_punctuation_phonetic_K));
		phoneticList.put(new Character('L'), new Integer(R.string.access_punctuation_phonetic_L));
		phoneticList.put(new Character('M'), new Integer(R.string.access_punctuation_phonetic_M));
		phoneticList.put(new Character('N'), new Integer(R.string.access_punctuation_phonetic_N));
		phoneticList.put(new Character('O'), new Integer(R.string.access_punctuation_phonetic_O));
		phoneticList.put(new Character('P'), new Integer(R.string.access_punctuation_phonetic_P));
		phoneticList.put(new Character('Q'), new Integer(R.string.access_punctuation_phonetic_Q));
		phoneticList.put(new Character('R'), new Integer(R.string.access_punctuation_phonetic_R));
		phoneticList.put(new Character('S'), new Integer(R.string.access_punctuation_phonetic_S));
		phoneticList.put(new Character('T'), new Integer(R.string.access_punctuation_phonetic_T));
		phoneticList.put(new Character('U'), new Integer(R.string.access_punctuation_phonetic_U));
		phoneticList.put(new Character('V'), new Integer(R.string.access_punctuation_phonetic_V));
		phoneticList.put(new Character('W'), new Integer(R.string.access_punctuation_phonetic_W));
		phoneticList.put(new Character('X'), new Integer(R.string.access_punctuation_phonetic_X));
		phoneticList.put(new Character('Y'), new Integer(R.string.access_punctuation_phonetic_Y));
		phoneticList.put(new Character('Z'), new Integer(R.string.access_punctuation_phonetic_Z));
	}

	/**
	 * Returns " name " padded with spaces, " " for a symbol dropped at this mode, or null to let
	 * the caller spell the character.
	 */
	private String findPunctuation(char c, int mode) {
		if (punctuationEntries == null) return null;
		
		PunctuationEntry pe = punctuationEntries.get(new Character(c));
		if (pe != null) {

			// A lower entry mode means the symbol is named in more modes. For example, '{' at Some
			// is named in Some, Most, All and OverTheTop.
			if (pe.mode <= mode) {
				
				String s = context.getString(pe.resource);
				
				if (s != null) {
					return " " + s + " ";
				}
			}
			else if (!pe.always) {
				
				return " ";
			}
		}
		
		return null;
	}

	private String getSpellCharacter(char c, boolean phonetic) {
		
		if (phonetic) {
			Integer phoneticChar = phoneticList.get(new Character(Character.toUpperCase(c)));
			
			if (phoneticChar != null) {
				return context.getString(phoneticChar.intValue());
			}
		}
		
		return new String("" + c);
	}
	
	/**
	 * True for a non-letter that is the whole string, or one that stands alone after a space and
	 * before a space or the end. In "a - b" this holds for the '-' at index 2. Digits also
	 * qualify.
	 */
	private boolean isSingleSymbol(String string, int i) {
		
		// Get length of the string
		int length = string.length();
		
		char c = string.charAt(i);
		
		if (Character.isLetter(c)) return false;
		
		// If the string is one character
		if (length == 1) return true;
		
		// If the current character is a space
		if (Character.isSpace(c)) return false;
		
		// If there is no preceding character or it is not a space
		if (i == 0 || !Character.isSpace(string.charAt(i - 1))) return false;
		
		// If the next character does not exist or is a space
		if (i < length - 1 && !Character.isSpace(string.charAt(i + 1))) return false;
		
		return true;
	}
	
	public String translate(String text){
		// Empty input yields null, not "".
		if(text==null || text.length()==0){
			return null;
		}
		// Repeats are collapsed first, so every index below refers to the collapsed text.
		text = doEliminateRepeats(text);
		
		String result = "";
		int length = text.length();
		
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			// A lone symbol gets the highest mode, so any symbol in the table is named.
			int punctuationMode = isSingleSymbol(text, i) ? Settings.EPunctuationOverTheTop : settings.punctuationMode; 
			
			String punctuationResult = null;
			// Keep the separator that follows this character and skip both
			if (c == '¨' && i < length - 1 && text.charAt(i + 1) == ',') {
				result += ",";
				i++;
				continue;
			}
			else if (c == '¨' && i < length - 1 && text.charAt(i + 1) == '.') {
				result += ".";
				i++;
				continue;
			} 
			else if ((punctuationResult = findPunctuation(c, punctuationMode)) != null) {
				result += punctuationResult;
			}
			else {
				
				// If this is a single letter, and the user has chosen phonetic spelling, get the spell character
				boolean phonetic = (length == 1 && settings.spellMode == Settings.ESpellingPhonetic);
				
				String toAppend = getSpellCharacter(c, phonetic);
				
				// If this is a single letter, check to see if it should be spoken as capitalised
				if (length == 1 && Character.isLetter(c) && Character.isUpperCase(c)) {
					// If so, add the word for 'capitalised' before the character
					if (settings.capitalization) {
						// The '*' in the resource string is replaced by the spelled letter.
						toAppend = context.getString(R.string.access_punctuation_capitalization).replace("*", toAppend);
					}
					else {
						// With capitalization off, the phonetic word is replaced by the plain
						// lowercase letter.
						toAppend = "" + Character.toLowerCase(c);
					}
				}
				// If this is a digit, do number processing or not as per the settings.
				else if (Character.isDigit(c)) {
					
					toAppend = "";
					
					char digit = c;
					// This consumes the whole digit run and leaves i one past it; the i-- below
					// lets the loop's i++ land on the first non-digit.
					while (Character.isDigit(digit)) {
						
						toAppend += digit;
						
						if (++i < length) digit = text.charAt(i);
						else break;
					}
					
					i--;
					
					// If all text is spelled or the number has at least MIN_NUMBER_LENGTH digits
					// then process it as either single digit, pairs, or triplets. Unless 
					// number processing is none and the length of the number is 9 or more.
					// The idea behind this is that phone numbers/white page numbers (etc) are
					// easier to remember if read as pairs or triplets of numbers. If the 
					// mode is set to none then assume a short string is better read all in
					// one go, but don't assume this for longer numbers, default to single 
					// digit to improve comprehension of read text.
					if (settings.spellAll || toAppend.length() >= Settings.MIN_NUMBER_LENGTH) {
						
						int space = settings.numberProcessing;
						
						// With mode None, numbers of 9 or more digits still go one digit at a
						// time: "123456789" becomes "1 2 3 4 5 6 7 8 9". Numbers of 5 to 8 digits
						// stay whole.
						if (settings.spellAll || (space == Settings.ENumberProcessingNone && toAppend.length() >= Settings.LONG_NUMBER_LENGTH)) {
							space = Settings.ENumberProcessingSingle;
						}
						
						// Insert a space between each group of digits
				        StringBuffer buffer = new StringBuffer(toAppend);
				        // The group size is the mode value (1, 2 or 3), and offset accounts for
				        // spaces already inserted. For example, "123456" becomes "12 34 56" in
				        // pairs and "123 456" in triplets.
				        if (space > 0) {
				        	int offset = 0;
				        	
				        	for (int ii = 0; ii < toAppend.length(); ii += space) {
				        		
				        		if (ii != 0) {
				        			buffer.insert(ii + offset, ' ');
				        			offset++;
				        		}
				        	}
				        }
				        toAppend = buffer.toString();
					}
				}

				result += toAppend;
			}

			// In spellAll mode every letter is followed by ", ".
			if (Character.isLetter(c)) {
				if (settings.spellAll) {
					result += ", ";
				}
			}
		}
		return result;
	}

	public Settings getSettings() {
        // This returns the live object, so changes to it take effect immediately.
        return this.settings;
    }


	public void setSettings(Settings settings) {
		// The given object is stored, not copied, so later changes to it affect translation.
		this.settings = settings; 
	}
	public Settings getCopyOfSettings() {
		// This is a detached copy; changing it has no effect until passed to setSettings.
		return new Settings(this.settings);
	}
	
	/**
	 * Letters and digits are never collapsed and reset the run. Any other character is kept up to
	 * eliminateRepeatsCount times in a row, so with a count of 3, "------" becomes "---".
	 */
	private String doEliminateRepeats(String text) {
		  
		if (!settings.eliminateRepeats || text == null || text.length() == 0) {
			return text;
		}
		
		String temp = new String();

		int len = text.length();
		char lastChar = 0;
		int repeatCount = 0;
		
		// Cycle through the text
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			
			// Unlikely to have consecutive repeated text, and filtering these out may have interesting and unexpected results
			if (Character.isLetterOrDigit(c)) {
				temp += c;
				lastChar = 0;
				repeatCount = 0;
			} 
			// If this character is differrent from the previous char, append it and skip ahead
			else if (c != lastChar) {
				temp += c;
				lastChar = c;
				repeatCount = 1;				
			}
			// If it repeats, only add it while under the repeat limit.
			else if (repeatCount < settings.eliminateRepeatsCount) {
				repeatCount++;
				temp += c;
			}
		}	
		
		return temp;
	}
	
	/**
	 * Whole words are joined by single spaces up to stringLength characters. A stringLength of 0
	 * returns the input unchanged, and a first word longer than the limit gives "".
	 */
	public static String getStringMax(String string, int stringLength) {
		
		if (string == null || string.length() == 0 || stringLength == 0) {
			return string;
		}
		
		
		int pos = 0;
		String temp = new String();
		
		while (true) {
			String word = TextReaderController.getCurWord(string, pos);
			// The length checked includes the trailing spaces already appended, and the final trim
			// removes the last one.
			if (word == null || temp.length() + word.length() > stringLength) break;
			
			temp += word + " ";
			pos = TextReaderController.findNextWordPos(string, pos);
			
			// Stop when there is no further word position or the end of the string is reached.
			if (pos < 0 || pos == string.length()) break;
		};
		
		temp = temp.trim();
		
		return temp;
	}
}
