package es.cylatro.android.lib.accessibility.optionsmenu;

import java.util.Vector;

/**
 * Simple class to store the representation of an
 * AccessibleOptionsMenu element
 *
 */
public class AccessibleOptionsMenuItem
{
    /**
     * The ID of the view item
     * The one assigned with the Menu.add method
     */
    public int id = 0;

    /**
     * The text to display in the view item
     */
    public String itemText = "";

    /**
     * This variable is used to keep the current select/deselect status
     * or the current item.
     * For example, if this items is a checkbox in a multiple choice set,
     * this one will be a toggle element
     */
    public boolean checked = false;

    /**
     * This variable is used to keep the original select/deselect status
     * or the current item, in case the user changes their preference and
     * has to revert back to the old state.
     * For example, if this items is a checkbox in a multiple choice set,
     * this one will be the status of the Checkbox before the item receives
     * the multiple option set input focus.
     */
    public boolean originalChecked = false;

    /**
     * This flag indicates if the item belongs to a multiple options set.
     * This is used to ensure that sub-options are properly set if they
     * have been created as a checkbox.
     */
    public boolean multiple = false;

    /**
     * The sub items of the current view.
     * This vector is used to specify a sub-context menu
     * when sub options are added to the current main option.
     */
    public Vector<AccessibleOptionsMenuItem> subItems = new Vector<AccessibleOptionsMenuItem>();

    /**
     * Standard constructor to create simple elements
     *
     * @param newId
     * @param newItemText
     */
    public AccessibleOptionsMenuItem(int newId,
                             String newItemText)
    {
        // Items built this way are not part of a multiple set, and originalChecked keeps its field
        // default of false.
        id = newId;
        itemText = newItemText;
        checked = false;
        multiple = false;
    }

    /**
     * Constructor to create elements belonging to a multiple options set
     *
     * @param newId
     * @param newItemText
     * @param newChecked
     */
    public AccessibleOptionsMenuItem(int newId,
                             String newItemText,
                             boolean newChecked)
    {
        // This constructor alone sets multiple to true. Setting originalChecked to the same
        // starting value lets a later change of checked be reverted to it.
        id = newId;
        itemText = newItemText;
        checked = newChecked;
        originalChecked = newChecked;
        multiple = true;
    }

    /**
     * Method to add sub-options to the current element.
     * This method creates a simple element and add it
     * to the sub-items vector of the current view item.
     *
     * @param newSubId
     * @param newSubItemText
     * @return The sub option item in the class format
     */
    public AccessibleOptionsMenuItem addOption(int newSubId,
                                String newSubItemText)
    {
        AccessibleOptionsMenuItem newItem = new AccessibleOptionsMenuItem(newSubId,newSubItemText);
        // Sub-items keep insertion order. Ids are not checked, so adding two options with the same
        // id stores both.
        this.subItems.addElement(newItem);
        // The new item is returned so callers can add options to it as well, which builds deeper
        // sub-menus.
        return newItem;
    }

    /**
     * Method to add sub-options to the current element.
     * This method creates a multiple option element and
     * add it to the sub-items vector of the current view item.
     *
     * @param newSubId
     * @param newSubItemText
     * @param newSubChecked
     * @return The sub option item in the class format
     */
    public AccessibleOptionsMenuItem addOption(int newSubId,
                                String newSubItemText,
                                boolean newSubChecked)
    {
        // The three-argument constructor marks the sub-item as multiple, with originalChecked
        // equal to newSubChecked.
        AccessibleOptionsMenuItem newItem = new AccessibleOptionsMenuItem(newSubId,newSubItemText,newSubChecked);
        this.subItems.addElement(newItem);
        return newItem;
    }
}
