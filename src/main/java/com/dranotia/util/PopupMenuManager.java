package com.dranotia.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPopupMenu;

/**
 * Registry of context menu providers by key. A menu requested for a key is
 * filled by the provider registered under the longest key that the requested
 * key starts with, e.g. a provider of "deviceFactory" serves
 * "deviceFactory.devices.x".
 *
 * @see     PopupMenuProvider
 */
public final class PopupMenuManager
{
   /**
    * A Hashtable locks each call, but enumerating its keys needs the table locked for the whole
    * loop, as getPopupMenu does.
    */
   static Hashtable _providers = new Hashtable();

   //----------------------------------------------------------------------------

   private PopupMenuManager()
   {
   }

   //----------------------------------------------------------------------------

   /**
    * Registers a provider under a key, replacing any provider of that key;
    * a null provider removes the key.
    */
   public static void setProvider(String key, PopupMenuProvider provider)
   {
      if (provider == null)
         _providers.remove(key);
      else
         _providers.put(key, provider);
   }

   //----------------------------------------------------------------------------

   /**
    * Returns a new menu for the key, filled by the provider with the longest
    * registered key prefixing it; the menu is empty if there is none.
    */
   public static JPopupMenu getPopupMenu(String key)
   {
      JPopupMenu menu = new JPopupMenu();
      // A null key gives an empty menu, which MVPList then does not show.
      if (key == null)
         return menu;

      String best = null;
      PopupMenuProvider provider = null;
      synchronized (_providers)
      {
         for (Enumeration e = _providers.keys(); e.hasMoreElements();)
         {
            String k = (String)e.nextElement();
            // Matching is plain startsWith, not split at dots, so "device" would also serve
            // "deviceFactory". With both "deviceFactory" and "deviceFactory.devices" registered,
            // "deviceFactory.devices.x" goes to the longer key.
            if (key.startsWith(k) && (best == null || k.length() > best.length()))
               best = k;
         }
         if (best != null)
            provider = (PopupMenuProvider)_providers.get(best);
      }
      // The provider runs after the lock is released, so a slow provider does not hold up
      // setProvider on other threads.
      if (provider != null)
         provider.getPopupMenu(key, menu);
      return menu;
   }

   //----------------------------------------------------------------------------
}
