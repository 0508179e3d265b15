/*
 * Keeps a static registry of label bundles loaded from the "prop/" base name for the default
 * locale, each stored with a sorted list of its keys. getLabelResource loads a bundle on first
 * request. addResource registers one under a name whose text before the first dot picks the
 * bundle. getString and getStringWithException scan the stored key lists and return the text from
 * the first bundle found to hold the key; they differ in what they do when none has it.
 */
package com.dranotia.util;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A class to manage label resources.
 */
public class LabelResourceManager
{
   /**
    * Maps a registered name to its LabelResource; _resourceKeys maps the same name to the sorted
    * Vector of that bundle's keys, and add fills both together.
    */
   static Hashtable _resources = new Hashtable( 5, 0.75f );
   static Hashtable _resourceKeys = new Hashtable( 5, 0.75f );
   
   //----------------------------------------------------------------------------
   
   public static LabelResource getLabelResource( 
      String name 
   )
   {
      // The check and the insert share the _resources lock, so concurrent first requests for one
      // name load the bundle only once.
      synchronized (_resources)
      {
         if ( !_resources.containsKey( name ) )
            add( 
               name, 
               new LabelResource( 
                  ResourceBundle.getBundle( 
                     "prop/" + name,
                     Locale.getDefault()
                  )
               )
            );
         
         return (LabelResource)_resources.get( name );
      }
   }
   
   //----------------------------------------------------------------------------
   
   private static void add( 
      String name,
      LabelResource res 
   )
   {
      _resources.put( name, res );
      
      // ResourceBundle.getKeys also includes keys inherited from parent bundles, so lookups by key
      // cover the locale fallbacks too.
      Enumeration keys = res.getKeys();
      
      Vector vec = new Vector();
      
      while ( keys.hasMoreElements() )
         vec.add( keys.nextElement() );
         
     Collections.sort( vec ); 
      
      _resourceKeys.put( name, vec );     
   }
   
   //----------------------------------------------------------------------------
   
   public static void addResource( String name )
   {
      try { 
         // For the name "labels.properties", bundle prop/labels is loaded but stored under the
         // full name. A name with no dot makes substring throw, and the catch only prints the
         // failure.
         add(  
            name, 
            new LabelResource( 
               ResourceBundle.getBundle( 
                  "prop/" + name.substring( 0, name.indexOf( '.' ) ),
                  Locale.getDefault()
               )
            )
         ); 
      }
      
      catch ( Exception e )
      {
         System.out.println( "addResource() failed, " + e.toString() );
      }
   }
   
   //----------------------------------------------------------------------------
   
   public static void addResource( String name, URLClassLoader loader )
   {
      try { 
         add(  
            name, 
            new LabelResource( 
               ResourceBundle.getBundle( 
                  "prop/" + name.substring( 0, name.indexOf( '.' ) ),
                  Locale.getDefault(),
                  loader
               )
            )
         ); 
      }
      
      catch ( Exception e )
      {
         System.out.println( "addResource() failed, " + e.toString() );
      }
   }
   
   //----------------------------------------------------------------------------
   
   public static String getString( String key )
   {
      // Hashtable enumeration order is unspecified, so when several bundles hold the same key,
      // which one answers is not fixed.
      Enumeration en = _resourceKeys.keys();
      
      while ( en.hasMoreElements() )
      {   
         String temp = (String)en.nextElement();
         
         if ( ((Vector)_resourceKeys.get( temp )).contains( key ) )
         {
            try 
            {
               return ((LabelResource)_resources.get( temp )).getLabelString( key );
            }
            
            catch( MissingResourceException e )
            {
               return "*** " + key + " ***";
            }
         }               
      }
      
      // Returned when no registered key list contains the key; "Cancel" gives "*** Cancel ***".
      return "*** " + key + " ***";
   }
   
   //----------------------------------------------------------------------------
      
   public static String getStringWithException( 
      String key 
   )
   {
      Enumeration en = _resourceKeys.keys();
      
      while ( en.hasMoreElements() )
      {   
         String temp = (String)en.nextElement();
         
         if ( ((Vector)_resourceKeys.get( temp )).contains( key ) )
            return ((LabelResource)_resources.get( temp )).getLabelString( key );
      }   
    
      // Throwing instead of returning the marker string lets callers tell a missing key from a
      // found one.
      throw new MissingResourceException( new String(), "String", key );
   }
   
   //----------------------------------------------------------------------------
}
