/*
 * Holds an in-memory tree addressed by dot-separated paths and notifies registered DataListeners
 * when paths they watch are set or removed. The root is either a SoftHashMap, whose created levels
 * are also SoftHashMaps, or a MapElem of Element children; each lookup walks the path token by
 * token, using get on SoftHashMap levels and getChild on Element levels. setData and removeData
 * report to their own listener first and then call updateDataListeners, which gathers updates and
 * failures per listener before delivering them. Subclasses learn through onFirstDataListener and
 * onLastDataListener when a path gains its first or loses its last listener.
 */
package com.dranotia.clientui;

import com.dranotia.util.SoftHashMap;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class Cache implements DataConduit {
   /**
    * One shared exception instance is placed in every failure table for a path that is not
    * present.
    */
   static protected NoSuchElementException NSE_EXCEPTION = new NoSuchElementException("Not Cached");

   /** 
    * Root container for all observed objects 
    */
   protected Object _root;

   /** 
    * Maps object paths to their lists of DataListeners
    */
   protected HashMap _dataListeners = new HashMap(20);

   /**
    * Paths with no listener so far get a new list and are collected into one batch, so
    * onFirstDataListener is called at most once per call with all newly watched paths; a listener
    * added twice for a path is stored twice.
    */
   public void addListener(Vector objNames, DataListener listener) {
      LinkedList firstDataListener = new LinkedList();
      Iterator i = objNames.iterator();
      String objName;
      while (i.hasNext()) {
         objName = (String)i.next();

         if (_dataListeners.containsKey(objName) == false) {
            _dataListeners.put(objName, new LinkedList());
            firstDataListener.add(objName);
         }

         ((LinkedList)_dataListeners.get(objName)).add(listener);
      }

      if (firstDataListener.size() > 0) {
         onFirstDataListener(firstDataListener, listener);
      }

   }

   /**
    * Answers at once from the cache: resolved paths go to dataUpdate in one Hashtable and
    * unresolved ones to dataRequestFailed, so a listener may get both calls. A path resolves only
    * if every token exists and the last node is an Element; with a SoftHashMap root after setting
    * "a.b" to 5, "a.b" succeeds but "a" fails, since that level is a SoftHashMap, not an Element.
    */
   public void getData(Vector objNames, DataListener listener) {
      Hashtable params = new Hashtable(objNames.size());
      Hashtable e = new Hashtable(objNames.size());

      Object o;
      String path;
      for (Iterator i = objNames.iterator(); i.hasNext(); ) {
         path = (String)i.next();
         try {
            o = _root;
            StringTokenizer st = new StringTokenizer(path, ".");
            // The walk stops at the first missing level; a null or non-Element end node is sorted
            // out by the check below.
            while (st.hasMoreTokens() && (o != null)) {
               if (o instanceof SoftHashMap) {
                  o = ((SoftHashMap)o).get(st.nextToken());
               } else {
                  o = ((Element)o).getChild(st.nextToken());
               }
            }

            if ((o != null) && (o instanceof Element)) {
               params.put(path, o);
            } else {
               e.put(path, NSE_EXCEPTION);
            }
         } catch (ObjectStoreException oe) {
            e.put(path, NSE_EXCEPTION);
         }
      }
      if (params.size() > 0) {
         listener.dataUpdate(params);
      }      
      if (e.size() > 0) {
         listener.dataRequestFailed(new GetDataException(e));
      }

   }

   /**
    * Returns null when the cache was built with a SoftHashMap root.
    */
   public MapElem getRoot() {
      if (_root instanceof MapElem) {
         return (MapElem)_root;
      }

      return null;
   }   

   public void removeData(Vector objNames, RemoveDataListener listener) {
      Vector succeeded = new Vector(objNames.size(), 1);
      Hashtable setMe = new Hashtable(objNames.size());
      Hashtable e = new Hashtable(objNames.size());

      String path;

      for (Iterator i = objNames.iterator(); i.hasNext(); ) {
         path = (String)i.next();
         try {

            Object parent = _root;
            Object o;
            StringTokenizer st = new StringTokenizer(path, ".");
            String nextToken;


            // o trails one step behind parent, so when all tokens are used o is the container of
            // the last token and nextToken is its key; the loop stops early if a level is missing.
            do {
               o = parent;
               nextToken = st.nextToken();
               if (o instanceof SoftHashMap) {
                  parent = ((SoftHashMap)o).get(nextToken);
               } else {
                  parent = ((Element)o).getChild(nextToken);
               } 
            }
            while (st.hasMoreTokens() && (parent != null));

            // Succeeds only if the final node existed; for example removing "a.b" deletes key b
            // from the container at a.
            if (parent != null) {
               if (o instanceof SoftHashMap) {
                  ((SoftHashMap)o).remove(nextToken);
               } else {
                   ((Element)o).removeChild(nextToken);
               }
               succeeded.add(path);
            } else {
               e.put(path, NSE_EXCEPTION);
            }
         } catch (Exception oe) {
            // Any exception while walking or removing is reported against that path.
            e.put(path, oe);
         }
      }
      if (succeeded.size() > 0) {
         listener.removeDataSucceeded(succeeded);
         // Listeners of the removed path and of paths below it no longer resolve and are failed
         // and dropped, while listeners of ancestors receive the ancestor's current value.
         updateDataListeners(succeeded);
      }      
      if (e.size() > 0) {
         listener.removeDataFailed(new RemoveDataException(e));
      }
      if (setMe.size() > 0) {
         setData(setMe, new SetDataAdapter());
      }
   }

   /**
    * Paths left with no listeners are removed from the map and passed together to
    * onLastDataListener; a path that was never listened to raises a NullPointerException, which is
    * ignored.
    */
   public void removeListener(Vector objNames, DataListener listener) {
      LinkedList lastDataListener = new LinkedList();
      String objName;
      LinkedList l;
      for (Iterator i = objNames.iterator(); i.hasNext(); ) {
         objName = (String)i.next();
         try {
            l = (LinkedList)_dataListeners.get(objName);
            l.remove(listener);

            if (l.size() == 0) {
               _dataListeners.remove(objName);
               lastDataListener.add(objName);
            }

         } catch (NullPointerException npe){ }
      }

      if (lastDataListener.size() > 0) {
         onLastDataListener(lastDataListener);
      }

   }

   /**
    * Each key is a dot path and its value the node to store there. Missing levels are created on
    * the way: a SoftHashMap when a SoftHashMap parent's get returns null, a MapElem when an
    * Element parent's getChild throws core.NoSuchElementException. For example setting "a.b" on an
    * empty SoftHashMap root creates a SoftHashMap at a and puts the value under b with put; an
    * Element parent receives it with addChild.
    */
   public void setData(Hashtable setMes, SetDataListener listener) {
      Vector succeeded = new Vector(setMes.size(), 1);
      Hashtable setMe = new Hashtable(setMes.size());
      Hashtable e = new Hashtable(setMes.size());

      Object o;
      Object parent;
      String path;


      for (Iterator i = setMes.keySet().iterator(); i.hasNext(); ) {
         path = (String)i.next();
         try {
            o = _root;

            StringTokenizer st = new StringTokenizer(path, ".");
            String nextToken;

            do {
               parent = o;
               nextToken = st.nextToken();
               if (st.hasMoreTokens()) {
                  try {
                     if (parent instanceof SoftHashMap) {
                        o = ((SoftHashMap)parent).get(nextToken);
                     } else {
                        o = ((Element)parent).getChild(nextToken);                        
                     }
                     if (o == null) {
                        o = new SoftHashMap(10);
                        ((SoftHashMap)parent).put(nextToken, o);
                     }
                  } catch (core.NoSuchElementException au) {
                     o = new MapElem();
                     ((Element)parent).addChild(nextToken, (Element)o);
                  } 
               } else {
                  if (parent instanceof SoftHashMap) {
                     ((SoftHashMap)parent).put(nextToken, setMes.get(path));                 
                  } else {
                     ((Element)parent).addChild(nextToken, (Element)setMes.get(path));
                  }
               }

            }
            while (st.hasMoreTokens());

           succeeded.add(path);

         } catch (Exception oe) {
            // A failed path prints its stack trace and is reported to setDataFailed after the
            // successes.
            oe.printStackTrace();
            e.put(path, oe);
         }
      }
      if (succeeded.size() > 0) {
         listener.setDataSucceeded(succeeded);
         updateDataListeners(succeeded);
      }
      if (e.size() > 0) {
         listener.setDataFailed(new SetDataException(e));
      }
      if (setMe.size() > 0) {
         setData(setMe, new SetDataAdapter());
      }
   }

   /**
    * Every path still listened to is passed to onLastDataListener in one call; _dataListeners
    * itself is left as it is.
    */
   public void shutDown(){
      if (_dataListeners.size() > 0) {
         LinkedList lastDataListener = new LinkedList();
         for (Iterator i = _dataListeners.keySet().iterator(); i.hasNext(); ) {
            lastDataListener.add(i.next());
         }

         onLastDataListener(lastDataListener);
      }
      
     return;
   }

   /**
    * Empty hook for subclasses, given the paths that just gained their first listener and the
    * listener that caused it.
    */
   protected void onFirstDataListener(LinkedList firstDataListener, DataListener listener) {
      return;
   }

   /**
    * Empty hook for subclasses, given paths that lost their last listener or were dropped because
    * they no longer resolve.
    */
   protected void onLastDataListener(LinkedList LastDataListener) {
      return;
   }

   /**
    * Same walk as getData, but throws ObjectStoreException when a level is missing or the final
    * node is not an Element; an ObjectStoreException from getChild propagates as well.
    */
   private Element getElement(String path) throws ObjectStoreException {
      Object o = _root;
      Object parent;

      StringTokenizer st = new StringTokenizer(path, ".");
      do {
         parent = o;
         if (o instanceof SoftHashMap) {
            o = ((SoftHashMap)parent).get(st.nextToken());
         } else {
            o = ((Element)parent).getChild(st.nextToken());
         } 
      }
      while (st.hasMoreTokens() && (o != null));

      if ((o == null) || ((o instanceof Element) == false)) {
         throw new ObjectStoreException(path);
      }

      return (Element)o;
   }

   /**
    * Notifies listeners of the changed paths and of paths beneath them. A listened path under a
    * changed one that no longer resolves is failed and dropped. A listened path matches a changed
    * one when it equals it or lies below it at a dot boundary.
    */
   private void updateDataListeners(Vector paths) {
      // Results are gathered per listener across all changed paths, so each listener gets at most
      // one dataRequestFailed and one dataUpdate call, failures first.
      LinkedList last = new LinkedList();
      HashMap updateDataListeners = new HashMap(10);
      HashMap dataRequestFailedListeners = new HashMap(10);

      Enumeration e = paths.elements();
      String path;
      HashMap listeners = null;

      while (e.hasMoreElements()) {
         path = (String)e.nextElement();

         // A copy is iterated because paths that fail are removed from _dataListeners inside this
         // loop.
         listeners = (HashMap)_dataListeners.clone();
         for (Iterator i = listeners.keySet().iterator(); i.hasNext(); ) {
            String l = (String)i.next();

            // Matches at a dot boundary: for changed path "a.b", listened "a.b" and "a.b.c" match
            // but "a.bc" does not.
            if (l.equals(path) || l.startsWith(path + ".")) {
               try {
                  Element o = getElement(l);
   
                  LinkedList ll = (LinkedList)_dataListeners.get(l);
                  DataListener listener;
                  for (Iterator ii = ll.iterator(); ii.hasNext(); ) {
                     listener = (DataListener)ii.next();
                     if (updateDataListeners.containsKey(listener) == false) {
                        updateDataListeners.put(listener, new Hashtable(paths.size()));
                     }
                     ((Hashtable)updateDataListeners.get(listener)).put(l, o);
                  }
               } catch (ObjectStoreException ose) {
                  LinkedList ll = (LinkedList)_dataListeners.get(l);
                  DataListener listener;
                  for (Iterator ii = ll.iterator(); ii.hasNext(); ) {
                     listener = (DataListener)ii.next();
                     if (dataRequestFailedListeners.containsKey(listener) == false) {
                        dataRequestFailedListeners.put(listener, new Hashtable(paths.size()));
                     }
                     ((Hashtable)dataRequestFailedListeners.get(listener)).put(l, NSE_EXCEPTION);
                  }

                  // A listened path that no longer resolves is dropped and later passed to
                  // onLastDataListener.
                  _dataListeners.remove(l);
                  last.add(l);
               }
            } else if (path.startsWith(l)) {
               // A listened ancestor that does not resolve to an Element is skipped.
               Element o;
               try {
                  o = getElement(l);
               } catch (ObjectStoreException ose) {
                  continue;
               }

               LinkedList ll = (LinkedList)_dataListeners.get(l);
               DataListener listener;
               for (Iterator ii = ll.iterator(); ii.hasNext(); ) {
                  listener = (DataListener)ii.next();
                  if (updateDataListeners.containsKey(listener) == false) {
                     updateDataListeners.put(listener, new Hashtable(paths.size()));
                  }
                  ((Hashtable)updateDataListeners.get(listener)).put(l, o);
               }

            }
         }
      }


      // All failures are delivered before any updates.
      for (Iterator i = dataRequestFailedListeners.keySet().iterator (); i.hasNext(); ) {
         DataListener listener = (DataListener)i.next();

         Hashtable h = (Hashtable)dataRequestFailedListeners.get(listener);
         listener.dataRequestFailed(new GetDataException(h));
      }

      for (Iterator i = updateDataListeners.keySet().iterator(); i.hasNext(); ) {
         DataListener listener = (DataListener)i.next();

         Hashtable h = (Hashtable)updateDataListeners.get(listener);
         listener.dataUpdate(h);
      }

      if (last.size() > 0) {
         onLastDataListener(last);
      }
      
      return;
   }

   /**
    * Deep copy by recursion: lists keep their index order, maps their child names, and each leaf
    * is rebuilt from its value; an Element of any other type yields null.
    */
   public static Element copyElement(Element parent) {

      if (parent instanceof ListElem) {
         ListElem o = new ListElem();

         int i = 0;
         for (ElementIterator it = parent.iterator(); it.hasNext(); i++) {
            o.addChild(i, copyElement(it.next()));
         }

         return o;
      } else if (parent instanceof MapElem) {
         MapElem o = new MapElem();

         String name;
         for (Enumeration e = parent.getChildNames(); e.hasMoreElements(); ) {
            name = (String)e.nextElement();
            o.addChild(name, copyElement(parent.getChild(name)));
         }

         return o;
      } else if (parent instanceof BooleanElem) {
         return BooleanElem.valueOf(parent.booleanValue());
      } else if (parent instanceof IntegerElem) {
          return new IntegerElem(parent.intValue());
      } else if (parent instanceof NullElem) {
         return NullElem.getInstance();
      } else if (parent instanceof StringElem) {
         return new StringElem(parent.stringValue());
      } else if (parent instanceof NumberElem) {
         // The number itself is kept (numbers do not change), so a value that is not an integer
         // is copied too.
         return new NumberElem(parent.numberValue());
      }

      return null;
   }

   /**
    * Prints the tree to System.err, one space of indent per level; a map entry prints its name at
    * depth+1 and its value at depth+2.
    */
   public static void displayParams(Element parent) {
      displayParams(parent, 0);
   }

   private static void displayParams(Element parent, int depth) {
      String s = "";
      for (int i = 0; i < depth; i++) {
         s += " ";
      } 

      if (parent instanceof ListElem) {
         s += "ListElem";
         System.err.println(s);

         ElementIterator it = parent.iterator();
         for (int i = 0; it.hasNext(); i++) {
            displayParams(it.next(), depth + 1);
         }
      } else if (parent instanceof MapElem) {
         s += "MapElem";
         System.err.println(s);

         ElementIterator it = parent.iterator();
         Element e;
         String name;
         for (int i = 0; it.hasNext(); i++) {
            s = "";
 
            for (int ii = 0; ii < (depth + 1); ii++) {
               s += " ";
            } 


            name = it.nextName();
            e = it.next();

            s += name;
            System.err.println(s);

            displayParams(e, depth + 2);
         }
      } else {
         s += parent.stringValue();
         System.err.println(s);
      }
   }

   public Cache() {
      this(true);
   }

   /**
    * true gives a SoftHashMap root whose levels created by setData are SoftHashMaps; false gives a
    * MapElem root, which getRoot returns.
    */
   public Cache(boolean useWeak) {
      if (useWeak) {
         _root = new SoftHashMap(10);
      } else {
         _root = new MapElem();
      }
   }

   /**
    * Uses the given MapElem as the root, so getRoot returns it.
    */
   public Cache(MapElem root) {
      _root = root;
   }
}
