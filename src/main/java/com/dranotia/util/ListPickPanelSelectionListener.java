package com.dranotia.util;

import javax.swing.event.ListSelectionEvent;

/**
 * Listener told when the selection changes in either list of a ListPickPanel.
 *
 * @see     ListPickPanel#addSelectionListener(ListPickPanelSelectionListener)
 */
public interface ListPickPanelSelectionListener
{
   /**
    * Invoked when the selection of one of the lists changes.
    *
    * @param source the panel
    * @param side ListPickPanel.LEFT or ListPickPanel.RIGHT
    * @param e the event of the list
    */
   public void valueChanged(ListPickPanel source, int side, ListSelectionEvent e);
}
