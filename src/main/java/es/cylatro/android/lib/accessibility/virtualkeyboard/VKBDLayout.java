package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual keyboard layout class
 */

public class VKBDLayout {
	private List<VKBDMode> modes = new ArrayList<VKBDMode>();
	private String language;

	/**
	 * Gets the current language
	 * @return The current language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Resets the data for this virtual keyboard layout
	 */
	public void reset()
	{
		// After a reset the language is null. The parser drops any layout whose language is still
		// null.
		language = null;
		modes.clear();
	}
	
	/**
	 * Sets the current language
	 * @param language The language to be set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * No null or duplicate check is made; modes keep insertion order.
	 */
	public void addMode(VKBDMode newMode)
	{
		modes.add(newMode);
	}
	
	/**
	 * Gets the number of modes for this layout
	 * @return the number of modes
	 */
	public int getModeCount()
	{
		return modes.size();
	}
	
	/**
	 * Gets the mode at a specific index
	 * @param idx The index
	 * @return The mode at the requested index
	 */
	public VKBDMode getMode(int idx)
	{
		// Only the upper bound is checked, so idx must be non-negative.
		if(modes.size() > idx)
			return modes.get(idx);
		else
			return null;
	}

}
