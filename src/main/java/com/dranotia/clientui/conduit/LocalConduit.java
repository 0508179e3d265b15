/*
 * Serves the client's local settings through the server conduit interface, holding them in an
 * in-memory Cache that is loaded from a gzip-compressed serialized file in the user's home
 * directory and written back there on shutDown. Each data call (get, set, remove, add or remove
 * listener) is wrapped in a Runnable and queued on one InternalThread. Reads and listener changes
 * use makeCall, while setData and removeData use pushCall. Local observers live in a static table
 * keyed by event source, and notifyLocalEvent treats each one as a FindResults. shutDown waits for
 * queued calls before stopping the thread and cache and saving the root.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.Cache;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RemoveDataListener;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.util.InternalThread;

import core.ListElem;
import core.MapElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LocalConduit implements ServerConduit
{

   /**
    * Created in the constructor from the settings file, or empty if reading fails; after
    * construction it is read and changed through Runnables run on _mainThread.
    */
   Cache _cache;
   InternalThread _mainThread;
   /**
    * Lazily created by getInstance; shutDown clears it so the next getInstance builds a fresh
    * instance that rereads the settings file.
    */
   static LocalConduit _instance    = null;

   /**
    * Maps an event source string to a Vector of listeners; the constructor creates it when null
    * and shutDown sets it back to null.
    */
   static Hashtable _listenertable  = null; 

   
   /**
    * Queued with makeCall like getData, so the registration reaches the cache on the conduit
    * thread rather than the caller's thread.
    */
   public void addListener(final Vector params, final DataListener listener)
   {
      _mainThread.makeCall(new Runnable()
                           {
                              public void run()
                              {
                                 _cache.addListener(params, listener);
                              }
                           });
   }



      //******** observer support  ********
   public void addObserver(  Vector           eventSource, 
                             String           eventName,
                             EventListener    listener,
                             AddObserverListener addObserverListener)
   {
   }

   /**
    * A new Vector is made on the first call for a source; later calls append to the stored one.
    * Duplicates are not checked, so a listener added twice is notified twice.
    */
   public void addLocalObserver(Object listener, String eventSource)
   {

      Vector listeners  = new Vector();

      if (_listenertable.containsKey(eventSource))
         listeners = (Vector)_listenertable.get(eventSource);
      listeners.addElement(listener);

      _listenertable.put(eventSource, listeners);
   }

   /**
    * Removes one occurrence of the listener; an unknown source is ignored, and an emptied Vector
    * stays in the table.
    */
   public void removeLocalObserver(Object listener, String eventSource)
   {
      if (_listenertable.containsKey(eventSource))
         ((Vector)_listenertable.get(eventSource)).removeElement(listener);
   }



   public void callMethod(String objectName, String methodName, ListElem parameters, 
                          MethodListener listener)
   {

   }



      //******** calling rules ********

   public void callRule(   String           ruleName,
                           ListElem         parameters,
                           RuleListener     listener)
   {
   }



   public String getConduitName()  {return "LocalSettings";}



   public String getConduitHost() { return getConduitName(); }



  //******** getData support *******

   public void getData(final Vector params, final DataListener listener)
   {
      // Queued on the conduit thread so the cache is read from that thread only, after the
      // changes queued before it (a device password just entered, then a page that reads it).
      _mainThread.makeCall( new Runnable()
                            {
                               public void run()
                               {
                                  _cache.getData(params, listener);
                               }
                            });
   }



   /**
    * Queued with pushCall, as setData is, rather than the makeCall used for reads and listener
    * changes.
    */
   public void removeData(final Vector params, final RemoveDataListener listener)
   {
      _mainThread.pushCall( new Runnable()
                            {
                               public void run()
                               {
                                  _cache.removeData(params, listener);
                               }
                            });
   }


   public void removeListener(final Vector params, final DataListener listener)
   {
      _mainThread.makeCall( new Runnable()
                            {
                               public void run()
                               {
                                  _cache.removeListener(params, listener);
                               }
                            });
   }



   public void removeObserver(  Vector                eventSource, 
                                String                eventName,
                                EventListener         listener,
                                RemoveObserverListener removeObserverListener)
   {

   }


      
   public void setData( final Hashtable pathObjectMap, final SetDataListener listener )
   {
      _mainThread.pushCall(new Runnable() 
                           {
                              public void run()
                              {
                                 _cache.setData(pathObjectMap, listener);
                              }
                           });
   }



   //*********notify observers *********/

   public void notifyLocalEvent(String eventSource)
   {

      // Every listener under the source gets localEvent("modifiedLocalEntry"); each must be a
      // FindResults or the cast throws ClassCastException and later listeners are skipped. A
      // source with no entry does nothing.
      if (_listenertable.containsKey(eventSource))
      {
         Vector rs = (Vector)_listenertable.get(eventSource);
         for (int i=0; i<rs.size(); i++)
         {
               ((FindResults )rs.elementAt(i)).localEvent("modifiedLocalEntry");  
         }
         return;
      }
      return;
   }


   public void shutDown()
   {
         // kill singleton, so another instance can be created if needed
         _instance = null; 
         _listenertable = null; 

         // block until all calls to "local" device are done
         _mainThread.waitForPendingCalls();

         // shutdown the thread
         _mainThread.shutDown();
                    
         // shutdown the cache 
         _cache.shutDown();
         
         // save the settings in a binary file
         try
         {
            // Written only after the thread and cache are shut down, so no queued change runs
            // during the write; the same path is read by the constructor. Any error is swallowed.
            ObjectOutputStream out = new ObjectOutputStream(
                                         new GZIPOutputStream(new FileOutputStream(new File(System.getProperty("user.home") + File.separator + 
                                                                                                "MarkVision.settings"))));
            out.writeObject(_cache.getRoot());
            out.close();
         } 
         catch (Throwable ee)
         {
         } 
   }



   //******** singleton ********

   public static synchronized LocalConduit getInstance()
   {
      // synchronized so two threads calling at once cannot each build an instance and its worker
      // thread.
      if (_instance == null)
         _instance = new LocalConduit();
      return _instance;
   }



   /**
    * Any failure reading the file, such as a missing file, bad gzip data or a root that is not a
    * MapElem, leaves an empty MapElem root.
    */
   private LocalConduit()
   {
      _mainThread = new InternalThread("LocalConduit");

      MapElem local = null;

      try
      {

            // read in the settings from a binary file
            ObjectInputStream in = new ObjectInputStream(
                                         new GZIPInputStream(new FileInputStream( new File( System.getProperty("user.home") + File.separator + "MarkVision.settings"))));
            local = (MapElem)in.readObject();
            // The cache is built before close; if close throws, the catch replaces it with an
            // empty cache.
            _cache = new Cache( local );
            in.close();
      }
      catch( Throwable e )
      {
            _cache = new Cache(new MapElem());
      }
      // A session starts with no authorized devices: readers take the list without its
      // AuthorizedDeviceList child as none yet.
      Hashtable session = new Hashtable(1);
      session.put("SessionBased.AuthorizedDeviceList", new MapElem());
      // Called on the cache directly: the instance is not yet returned, so no queued call can run
      // before it.
      _cache.setData(session, new SetDataAdapter());
      // Kept when already present; a shutDown sets it to null, so a later instance starts with an
      // empty table.
      if (_listenertable == null)    _listenertable = new Hashtable();
   }

}
