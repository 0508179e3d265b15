/*
 * Wraps one ResourceBundle. getLabelString looks up a key in that bundle only, while getString and
 * getStringWithException ignore it and delegate to LabelResourceManager, which searches every
 * registered bundle.
 */
package com.dranotia.util;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A class to represent label resources.
 */
public class LabelResource
{
   ResourceBundle _res;

   //----------------------------------------------------------------------------
      
   public Enumeration getKeys()
   {
      return _res.getKeys();
   }
   
   //----------------------------------------------------------------------------
      
   public String getString(
      String key
   )
   {
      return LabelResourceManager.getString( key );
   }
   
   //----------------------------------------------------------------------------
      
   public String getStringWithException(
      String key
   )
   {
      return LabelResourceManager.getStringWithException( key );
   }
   
   //----------------------------------------------------------------------------
      
   public String getLabelString(
      String key
   )
   {
      String str;

      // A missing key yields the key wrapped in markers instead of an exception, so a missing
      // "Save" gives "*** Save ***".
      try { str = _res.getString(key); }
      catch( MissingResourceException e )
         { str = "*** " + key + " ***"; }

      return str;
   }
   
   //----------------------------------------------------------------------------
   
   public LabelResource( ResourceBundle res )
   {
      _res = res;
      
   }
   
   //----------------------------------------------------------------------------
}
