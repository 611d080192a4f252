package es.cylatro.android.lib.accessibility.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocaleCommon {
	/*
	 *  Maps three-letter language codes to ISO 639-3 language codes.
	 */
	public static final Map<String, String> localeMap = initMap();

	private static Map<String, String> initMap() {
		// Create the map.
		Map<String, String> aMap = new HashMap<String, String>();

		aMap.put("ARW", "ara"); //Arabic
		aMap.put("BAE", "eus"); //Basque 
		aMap.put("BGB", "bul"); //Bulgarian
		aMap.put("CAH", "yue"); //Cantonese (Traditional, Hong Kong)
		aMap.put("VAE", "cat"); //Catalan [Valencian] (Catalan)
		aMap.put("CAE", "cat"); //Catalan (Catalan)
		aMap.put("MNC", "zho"); //Chinese (Simplified, PRC)
		aMap.put("MNT", "zho"); //Chinese (Traditional, Taiwan)
		aMap.put("CZC", "ces"); //Czech
		aMap.put("DAD", "dan"); //Danish		
		aMap.put("DUB", "nld"); //Dutch (Belgium)
		aMap.put("DUN", "nld"); //Dutch (Netherlands)
        aMap.put("ENU", "eng"); // English (USA)
        aMap.put("ENS", "eng"); // Spanish English (USA)
        aMap.put("ENG", "eng"); // English (United Kingdom)
        aMap.put("ENA", "eng"); // English (Australia)
        aMap.put("ENI", "eng"); // English (India)
        aMap.put("ENE", "eng"); // English (Ireland)
        aMap.put("ENZ", "eng"); // English (New Zealand)
		aMap.put("FIF", "fin"); //Finnish
		aMap.put("FRC", "fra"); //French (Canada)
		aMap.put("FRF", "fra"); //French (France)
		aMap.put("GLE", "glg"); //Galician (Galician)
		aMap.put("GED", "deu"); //German (Germany)
		aMap.put("GRG", "ell"); //Greek
		aMap.put("HEI", "heb"); //Hebrew
		aMap.put("HII", "hin"); //Hindi
		aMap.put("HUH", "hun"); //Hungarian
		aMap.put("IDI", "ind"); //Indonesian
		aMap.put("ITI", "ita"); //Italian		
		aMap.put("JPJ", "jpn"); //Japanese
		aMap.put("KOK", "kor"); //Korean
		aMap.put("NON", "nob"); //Norwegian(Bokmål) (Norwegian, Nynorsk)
		aMap.put("PLP", "pol"); //Polish
		aMap.put("PTB", "por"); //Portuguese (Brazil)
		aMap.put("PTP", "por"); //Portuguese (Portugal)
		aMap.put("ROR", "ron"); //Romanian (Romania)
		aMap.put("RUR", "rus"); //Russian (Russia)
		aMap.put("SKS", "slk"); //Slovak
		aMap.put("SWS", "swe"); //Swedish (Sweden)		
        aMap.put("SPE", "spa"); //Spanish (Spain)
        aMap.put("SPA", "spa"); //Spanish (Mexico)
        aMap.put("SPC", "spa"); //Spanish (Colombia)
        aMap.put("SPM", "spa"); //Spanish (Argentina)
        aMap.put("SPL", "spa"); //Spanish (Latin America)
        aMap.put("THT", "tha"); //Thai
		aMap.put("TRT", "tur"); //Turkish
		
		// Additional languages
		aMap.put("TAI", "tam"); //Tamil (Tamil)
		aMap.put("TEI", "tel"); //Telugu (Telugu)
		aMap.put("BEI", "ben"); //Indian Bengali
		aMap.put("HRH", "hrv"); //Croatian (HRH)
		aMap.put("MAI", "mar"); //Indian Marathi (MAR=Maratha)
		aMap.put("KAI", "kan"); //Indian Kannada (KAN=Kanara)
		aMap.put("BHI", "bho"); //Bhojpuri ISO-639-3 code (BHO)

		// Return an immutable wrapper class to disallow any changes later on
		return Collections.unmodifiableMap(aMap);
	}
}
