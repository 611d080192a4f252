/*
 * Holds the shared 0..10 volume, pitch and rate scales and two helpers for mapping and clamping
 * values on them.
 */
package es.cylatro.android.lib.accessibility.speech;

public class SpeechCommon
{
	public static final int MIN_VOLUME = 0;
	public static final int MAX_VOLUME = 10;
	public static final int DEFAULT_VOLUME = 10;
	public static final int MIN_PITCH = 0;
	public static final int MAX_PITCH = 10;
	public static final int DEFAULT_PITCH = 5;
	public static final int MIN_RATE = 0;
	public static final int MAX_RATE = 10;
	public static final int DEFAULT_RATE = 5;

	// Converts one range to another range.
	public static float TranslateRange(float in_min, float in_max, float in_x, float in_piv, float out_min, float out_max, float out_piv)
	{
		// Maps linearly on each side of the pivot so in_piv lands on out_piv; for input 0..10 with
		// pivot 5 and output 0..100 with pivot 20, 7.5 gives 60 and 2.5 gives 10.
		if (in_x == in_piv)
		{
			return out_piv;
		}
		else if (in_x >= in_piv)
		{
			return ((in_x - in_piv)) / (in_max - in_piv) * (out_max - out_piv) + out_piv;
		}
		else
		{
			return (((in_x - in_piv)) / (in_piv - in_min) * (out_piv - out_min) + out_piv);
		}
	}

	public static int checkSpeechPropRange(int value)
	{
		// Clamps to 0..10, for pitch as well as rate, since both scales share those bounds.
		if (value < MIN_RATE){
			value = MIN_RATE;
		}
		else if (value > MAX_RATE){
			value = MAX_RATE;
		}
		return value;
	}
}
