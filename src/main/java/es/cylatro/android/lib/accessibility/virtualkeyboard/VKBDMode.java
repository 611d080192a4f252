package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual keyboard mode class
 */

public class VKBDMode {
	private List<VKBDRow> rows = new ArrayList<VKBDRow>();
	private String name;

	/**
	 * Gets the current mode name
	 * @return The current mode name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Resets the data for this virtual keyboard mode
	 */
	public void reset()
	{
		name = null;
		rows.clear();
	}
	
	/**
	 * Sets the current mode name
	 * @param name The mode name to be set
	 */
	public void setName(String name) {
		// A null name throws here. During parsing, a mode without a name attribute makes the whole
		// load fail.
		this.name = name.trim();
	}

	public void addRow(VKBDRow newRow)
	{
		rows.add(newRow);
	}
	
	/**
	 * Gets the VKBDRow element at the specified position in this mode.
	 */
	public VKBDRow getRow(int index)
	{
		// Only the upper bound is checked; index must be non-negative.
		if(rows.size() > index)
			return rows.get(index);
		else
			return null;
	}
	
	/**
	 * Returns the number of rows for this mode
	 * @return The number of rows for this mode
	 */
	public int rowCount()
	{
		return rows.size();
	}
}
