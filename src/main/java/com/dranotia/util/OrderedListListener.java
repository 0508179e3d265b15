package com.dranotia.util;

/**
 * Listener told when an item of an OrderedList is moved up or down.
 *
 * @see     OrderedList#addListener(OrderedListListener)
 */
public interface OrderedListListener
{
   /**
    * Invoked after an item has been moved.
    */
   public void itemReordered(OrderedList source, Object item);
}
