package com.dranotia.util;

/**
 * Listener told when items are moved between the two lists of a ListPickPanel.
 *
 * @see     ListPickPanel#addListener(ListPickPanelListener)
 */
public interface ListPickPanelListener
{
   /**
    * Invoked when an item is added to the right (picked) list.
    */
   public void itemAdded(ListPickPanel source, Object item);

   /**
    * Invoked when an item is removed from the right (picked) list.
    */
   public void itemRemoved(ListPickPanel source, Object item);
}
