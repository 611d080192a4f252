package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual keyboard row class
 */

public class VKBDRow {
	private List<VKBDKey> keys = new ArrayList<VKBDKey>();

	/**
	 * Resets the data for this virtual keyboard row
	 */
	public void reset()
	{
		keys.clear();
	}
	
	/**
	 * Returns the object string representation
	 */
	@Override
	public String toString()
	{
		// A fixed label; the row contents are not included.
		return "row";
	}
	
	public void addKey(VKBDKey newKey)
	{
		keys.add(newKey);
	}
	
	/**
	 * Gets the VKBDKey element at the specified position in this row.
	 */
	public VKBDKey getKey(int index)
	{
		// Returns null past the end; a negative index still throws.
		if(keys.size() > index)
			return keys.get(index);
		else
			return null;
	}
	
	/**
	 * Returns the number of keys for this row
	 * @return The number of keys for this row
	 */
	public int keyCount()
	{
		return keys.size();
	}
}
