package com.dranotia.clientui.account;

/** Told by an accounts or groups table when its selection changes (AbstractTablePanel). */
public interface AccountsGroupsTableListener {
   /**
    * Gets the panel, so the listener reads the new selection from it.
    */
   void valueChanged(AbstractTablePanel panel);
}
