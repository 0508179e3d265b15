package com.dranotia.util;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Supplies the items of a context menu. A provider is registered under a key
 * with PopupMenuManager.setProvider and is asked for its items whenever a menu
 * is requested for a key it prefixes.
 * <p>
 * The two methods call each other, so an implementer overrides one of them
 * (overriding neither recurses without end).
 *
 * @see     PopupMenuManager
 */
public interface PopupMenuProvider
{
   /**
    * Adds this provider's items to the given menu.
    *
    * @param key the key the menu was requested for
    * @param menu the menu to fill
    */
   public default void getPopupMenu(String key, JPopupMenu menu)
   {
      // Adding a component to another container removes it from this one.
      Component[] items = getPopupMenu(key).getComponents();
      // The array is taken before any add because each add shrinks the source menu; walking that
      // menu by a live index would skip every other item.
      for (int i = 0; i < items.length; i++)
         menu.add(items[i]);
   }

   /**
    * Returns a new menu holding this provider's items.
    *
    * @param key the key the menu was requested for
    */
   public default JPopupMenu getPopupMenu(String key)
   {
      JPopupMenu menu = new JPopupMenu();
      getPopupMenu(key, menu);
      return menu;
   }
}
