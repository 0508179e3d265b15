package com.dranotia.util;

/**
 * Listener of an OrderedListPickPanel: told of items added and removed, and
 * of items moved up or down in the right list.
 *
 * @see     OrderedListPickPanel
 */
public interface OrderedListPickPanelListener extends ListPickPanelListener
{
   /**
    * Invoked after an item of the right list has been moved.
    */
   public void itemReordered(OrderedListPickPanel source, Object item);
}
