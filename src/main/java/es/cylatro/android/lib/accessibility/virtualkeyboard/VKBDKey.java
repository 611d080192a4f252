package es.cylatro.android.lib.accessibility.virtualkeyboard;

import java.util.Vector;

/**
 * Class <code>VKBDKey</code>
 * Represents a virtual keyboard key
 * For programming convenience, the keys have a grid size value.
 * The width (and height) of the default key are 1 and the rest of the keys are set proportionally.
 * For example if the width of a key is 3, it is three times greater than the default width.
 */

public class VKBDKey {

	// Speak string and code
	private String speak;
	private String code;
	// Default key flag
	private boolean isDefault;
	// Key size (width and height are proportional to the desired size)
	// 1 = default key size
	private int size;
	// Key physical position
	private int x;
	private int y;
	// Key size
	private int width;
	private int height;
	// Target associated with this key
	private String target;
	// Alternative key list for this key
	private Vector<VKBDKey> alternativeList;
	// Is shifted flag
	private boolean isShifted;
	
	/**
	 * Class constructor
	 */
	public VKBDKey()
	{
		// Start with empty strings rather than null, and a grid size of 1, which is the default
		// key size.
		speak = "";
		code = "";
		isDefault = false;
		x = y = width = height = 0;
		size = 1;
		target = "";
		alternativeList = null;
		isShifted = false;
	}

	/**
	 * Gets the speak string
	 * @return Speak string
	 */
	public String getSpeak() {
		// Checks if the key is shifted
		if(isShifted && (alternativeList != null) && (alternativeList.size() != 0))
			// Returns the first alternative speak
			return alternativeList.get(0).getSpeak();
		
		// Reached when the key is not shifted or has no alternatives; a shifted key speaks as its
		// first alternative instead.
		return speak;
	}

	/**
	 * Sets the speak string
	 * @param speak New speak string
	 */
	public void setSpeak(String speak) {
		this.speak = speak;
	}

	/**
	 * Gets the key code
	 * @return The key code
	 */
	public String getCode() {
		// Checks if the key is shifted
		if(isShifted && (alternativeList != null) && (alternativeList.size() != 0))
			// Returns the first alternative code
			return alternativeList.get(0).getCode();
		
		// Same rule as getSpeak: a shifted key with alternatives reports the code of alternative
		// 0.
		return code;
	}

	/**
	 * Sets the key code
	 * @param code The new key code
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Returns the object string representation
	 */
	@Override
	public String toString()
	{
		// Uses the raw fields, so the shift state does not change this text.
		return "speak: " + speak + "code: " + code;
	}

	/**
	 * Sets the isDefault value
	 * @param isDefault The new isDefault value
	 */
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Gets the isDefault value
	 * @return The isDefault value
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	/**
	 * Sets the size value
	 * @param size The new size value
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Gets the key size
	 * @return The key size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the position for this key
	 * @param x The x position
	 * @param y The y position
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Sets the dimensions for this key
	 * @param width The width dimension
	 * @param height The height dimension
	 */
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Gets the x position from the coordinate position of this key
	 * @return The x position
	 */
	public int getX() {
		return this.x;
	}

	/**
	 * Gets the y position from the coordinate position of this key
	 * @return The y position
	 */
	public int getY() {
		return this.y;
	}

	/**
	 * Gets the width dimension for this key
	 * @return The width dimension
	 */
	public int getWidth() {
		return this.width;
	}

	/**
	 * Gets the height dimension for this key
	 * @return The height dimension
	 */
	public int getHeight() {
		return this.height;
	}

	/**
	 * Checks if the requested point is within the bounds of this key
	 * @return True if the point is within the bounds
	 */
	public boolean contains(int x, int y)
	{
		// Bounds are half-open, so with width 0 or height 0 no point is ever contained.
		if((x >= this.x) && (x < this.x + this.width) && (y >= this.y) && (y < this.y + this.height))
			return true;
		else
			return false;
	}
	
	/**
	 * Adds an alternative key to this key
	 * @param key The alternative key to add
	 */
	public void addAlternativeKey(VKBDKey key)
	{
		// Checks for null
		if(key == null)
			return;
		// Checks for a null alternativeList
		if(alternativeList == null)
			alternativeList = new Vector<VKBDKey>();
		// Adds the new key
		alternativeList.addElement(key);
	}
	
	/**
	 * Gets the next alternative key to the current key
	 * @param currentKey Current alternative key
	 * @return Next alternative key
	 */
	public VKBDKey getNextAlternativeKey(VKBDKey currentKey)
	{
		// Checks for a null alternativeList
		if((alternativeList == null) || (alternativeList.size() <= 0))
			return null;
		// Checks the current key
		int possitionOfTheCurrentKey = -1;
		// The current key is found by identity, not equals; a clone or a key not in the list
		// counts as "before the first".
		int maxKeyPos = alternativeList.size();
		if(currentKey != null)
		{
			// Finds the position of the current key
			for(int i = 0; i < maxKeyPos; i++)
			{
				if(alternativeList.get(i) == currentKey)
				{
					possitionOfTheCurrentKey = i;
					break;
				}
			}
		}
		// Checks if there are keys after the current one
		if(possitionOfTheCurrentKey < maxKeyPos-1)
		{
			// When shifted, slot 0 stands in for the key itself and is skipped. Example with 3
			// alternatives and shifted: null gives index 1, index 1 gives 2, index 2 gives null.
			possitionOfTheCurrentKey++;
			if((possitionOfTheCurrentKey == 0) && (isShifted == true))
				possitionOfTheCurrentKey++;
			
			// Needed when shifted with a single alternative: index 0 moves to 1, which is out of
			// range, so null is returned.
			if((possitionOfTheCurrentKey >= 0) && (possitionOfTheCurrentKey < maxKeyPos))
				return alternativeList.get(possitionOfTheCurrentKey);
		}
		
		// There is no wrap-around; after the last alternative the caller gets null.
		return null;
	}

	/**
	 * Gets the alternative key list for this virtual keyboard key
	 * @return The alternative key list
	 */
	public Vector<VKBDKey> getAlternativeList() {
		// Returns the stored list itself. It may be null, and it ignores the shift state.
		return alternativeList;
	}

	/**
	 * Gets the number of alternative keys that this key has
	 * @return The number of alternative keys that this key has
	 */
	public int getAlternativeCount() {
		if((alternativeList == null) || (alternativeList.size() == 0))
			return 0;
		
		// When shifted, slot 0 is hidden because it already acts as the key, so 3 stored
		// alternatives count as 2.
		if(isShifted)
			return (alternativeList.size() - 1);
		else
			return alternativeList.size();
	}
	
	/**
	 * Gets the alternative key at the requested position
	 * @param idx Index of the alternative key list
	 * @return Alternative key at the requested position, null if not found
	 */
	public VKBDKey getAlternativeAt(int idx)
	{
		if((alternativeList == null) || (alternativeList.size() == 0))
			return null;
		
		// idx counts only the visible alternatives, so when shifted, 0 maps to stored slot 1.
		if(isShifted)
			idx = idx + 1;
		
		if((idx >= 0) && (idx < alternativeList.size()))
			return alternativeList.get(idx);
		
		return null;
	}

	/**
	 * Sets the alternative key list for this virtual keyboard key
	 * @param alternativeList The alternativeList to set
	 */
	public void setAlternativeList(Vector<VKBDKey> alternativeList) {
		// Keeps the caller's vector as given, so later changes to it show up in this key.
		this.alternativeList = alternativeList;
	}

	/**
	 * Sets the target associated with this key
	 * @param target The target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Gets the target associated with this key
	 * @return The target
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Sets the isShifted value
	 * @param isShifted The new isShifted value
	 */
	public void setIsShifted(boolean isShifted) {
		this.isShifted = isShifted;
	}
	
	/**
	 * Creates a deep copy of this key
	 */
	@Override
	public VKBDKey clone()
	{
		// Creates a new key to make the copy
		VKBDKey myClone = new VKBDKey();
		// Copies the trivial data
		myClone.setSpeak(this.speak);
		myClone.setCode(this.code);
		myClone.setTarget(this.getTarget());
		myClone.setPosition(x, y);
		myClone.setDimensions(width, height);
		myClone.setSize(size);
		// isShifted is not copied, so the clone always starts unshifted.
		myClone.setIsDefault(isDefault);
		// Checks if this key has alternatives
		if((this.alternativeList != null) && (this.alternativeList.size() > 0))
		{
			// First add the alternatives to a new list
			Vector<VKBDKey> newAlternativeList = new Vector<VKBDKey>();
			// Each alternative is cloned recursively, so the copy shares no keys with this one.
			for (VKBDKey key : this.alternativeList)
				newAlternativeList.add(key.clone());
			// Finally, it sets this new list into the cloned key
			myClone.setAlternativeList(newAlternativeList);
		}
		
		return myClone;
	}

	/**
	 * Merge an alternative key list into this key alternatives at a given position
	 * @param key The key whose alternatives are merged
	 * @param insertionPoint The position where the insertion will start
	 */
	public void mergeAlternatives(VKBDKey key, int insertionPoint)
	{
		// Checks for the new alternatives
		if((key == null) || (key.getAlternativeList() == null))
			return;
		// Checks this key for a null alternativeList
		if(alternativeList == null)
			alternativeList = new Vector<VKBDKey>();
		// Checks the insertion point
		if(insertionPoint > alternativeList.size())
			insertionPoint = alternativeList.size();
		// Inserts the key with the shifted character
		alternativeList.insertElementAt(key.clone(), insertionPoint);
		// The cloned key occupies the first inserted slot and its alternatives follow it in order.
		// A point past the end is clamped to append, and the point must not be negative.
		insertionPoint++;
		// Inserts the new alternatives
		for (VKBDKey k : key.getAlternativeList()) {
			// The alternatives themselves are inserted uncopied, so both keys share these objects.
			alternativeList.insertElementAt(k, insertionPoint);
			insertionPoint++;
		}
	}
}
