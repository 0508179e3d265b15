package com.dranotia.util;

/**
 * listener interface for user selection of checkbox items in a list
 *
 * @see     CheckBoxList
 */
public interface CheckBoxListListener {

    /**
     * Invoked when an item is checked
     */
    public void checkBoxSelected(CheckBoxList list, Object item);
    /**
     * Invoked when an item is unchecked
     */
    public void checkBoxUnselected(CheckBoxList list, Object item);
}
// end CheckBoxListListener.java
