package com.dranotia.util;

/**
 * An item of an MVPList (or of a combo box list) that supplies its own tool tip.
 */
public interface MVPListCell
{
   /**
    * Returns the tool tip text shown for this item, or null for none.
    */
   public String getToolTipText();
}
