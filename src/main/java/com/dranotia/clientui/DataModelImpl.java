package com.dranotia.clientui;

import com.dranotia.util.InternalThread;

import core.ListElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Class implements the <code>DataModel</code> interface. This class aggregates
 * multiple named <code>ServerConduit</code>s and a default
 * <code>ServerConduit</code>, routing each request to the conduit whose name
 * prefix matches the requested data.
 */
public class DataModelImpl extends OutputConduitAdapter
   implements DataModel
{
   /**
    * This is the size of the worker pool. getFreeThread returns indexes 0 to NUM_THREADS-1.
    */
   static final int NUM_THREADS = 10;
   // holds our <DataModelListener>s
   Vector _modelListeners = new Vector(3, 3);
   // holds our named conduits keyed by data prefix
   Hashtable _namedConduits;

   ServerConduit _serverConduit;

   /**
    * A thread to execute commands in a round robin manner.
    */
   InternalThread _thread = new InternalThread("DataModel", NUM_THREADS);

   public void addListener(DataModelListener listener)
   {
      // add the listener
      _modelListeners.addElement(listener);
   }

   /**
    * Each entry owned by a named conduit is sent on its own. Everything left over goes to the
    * server conduit in a single batched call, and only when at least one entry remains.
    */
   public void addListener(Vector data, DataListener listener)
   {
      // clone the input data
      Vector data2 = (Vector) data.clone();

      // look at each piece of data we have been requested to add
      Enumeration e = data.elements();

      while (e.hasMoreElements())
      {
         String curData = (String) e.nextElement();
         // get the conduit to perform the add
         DataConduit curConduit = getConduit(curData);

         // if this is not the server conduit it can perform the add itself
         // when we get to the server conduit, we want to make a single call
         // for all data
         if (curConduit != _serverConduit)
         {
            // make the input 
            Vector data3 = new Vector(1, 1);
            data3.addElement(curData);
            // add this listener for this data to this conduit
            curConduit.addListener(data3, listener);
            // we are done with this data and we don't want to add it to the
            // server conduit
            data2.removeElement(curData);
         }
      }

      // do we have any more data we need to add?
      if (data2.size() > 0)
         // tell the server conduit to add the remaining data
         _serverConduit.addListener(data2, listener);
   }

   public void addObserver(Vector observableName, String propertyName,
         EventListener observer, AddObserverListener callback)
   {
      // is this data actually managed by a named conduit?
      ServerConduit curConduit = getConduit((String)observableName.firstElement());
      // perform the call
      curConduit.addObserver(observableName, propertyName, observer, callback);
   }

   public void callMethod(String receiver, String name, ListElem parameters,
         MethodListener callback)
   {
      // is this data actually managed by a named conduit?
      ServerConduit curConduit = getConduit(receiver);
      // perform the call
      curConduit.callMethod(receiver, name, parameters, callback);
   }

   /**
    * Rules are routed by the rule name itself, matched against the same prefixes as data names.
    */
   public void callRule(String name, ListElem parameters,
         RuleListener callback)
   {
      // is this data actually managed by a named conduit?
      ServerConduit curConduit = getConduit(name);
      // perform the call
      curConduit.callRule(name, parameters, callback);
   }

   public String getConduitName()
   {
      return _serverConduit.getConduitName();
   }

   public String getConduitHost()
   {
      return _serverConduit.getConduitHost();
   }

   public void getData(Vector data, DataListener callback)
   {
      // clone the input data
      Vector data2 = (Vector) data.clone();
      // look at each piece of data we have been requested to getData
      Enumeration e = data.elements();

      while (e.hasMoreElements())
      {
         String curData = (String) e.nextElement();
         // get the conduit to perform the getData
         DataConduit curConduit = getConduit(curData);

         // if this is not the server conduit it can perform the getData itself
         // when we get to the server conduit, we want to make a single call
         // for all data
         if (curConduit != _serverConduit)
         {
            // make the input 
            Vector data3 = new Vector(1, 1);
            data3.addElement(curData);
            // getData for this data from this conduit
            curConduit.getData(data3, callback);
            // we are done with this data and we don't want to getData it from
            // the server conduit
            data2.removeElement(curData);
         }
      }

      // do we have any more data we need to getData?
      if (data2.size() > 0)
         // tell the server conduit to getData the remaining data
         _serverConduit.getData(data2, callback);
   }

   public void post(Runnable command)
   {
      // put the runnable object on the thread 
      _thread.makeCall(command);
   }

   public void post(int threadIndex, Runnable command)
   {
      // put the runnable object on the thread
      _thread.makeCall(command, threadIndex);
   }

   public void post(int threadIndex, Runnable command, boolean onlyIfNotBusy)
   {
      // put the runnable object on the thread
      _thread.makeCall(command, threadIndex, onlyIfNotBusy);
   }

   /**
    * This returns the lowest idle worker index. When all workers are busy, it picks a random index
    * in 0 to NUM_THREADS-1, which may queue behind a busy one.
    */
   public int getFreeThread()
   {
      for (int i = 0; i < NUM_THREADS; i++)
         if (!_thread.isBusy(i))
            return i;

      return new Random(System.currentTimeMillis()).nextInt(NUM_THREADS);
   }

   public void removeData(Vector data, RemoveDataListener callback)
   {
      // clone the input data
      Vector data2 = (Vector) data.clone();
      // look at each piece of data we have been requested to removeData
      Enumeration e = data.elements();

      while (e.hasMoreElements())
      {
         String curData = (String) e.nextElement();
         // get the conduit to perform the removeData
         DataConduit curConduit = getConduit(curData);

         // if this is not the server conduit it can perform the removeData
         // itself when we get to the server conduit, we want to make a 
         // single call for all data
         if (curConduit != _serverConduit)
         {
            // make the input 
            Vector data3 = new Vector(1, 1);
            data3.addElement(curData);
            // removeData for this data from this conduit
            curConduit.removeData(data3, callback);
            // we are done with this data and we don't want to removeData it
            // from the server conduit
            data2.removeElement(curData);
         }
      }

      // do we have any more data we need to removeData?
      if (data2.size() > 0)
         // tell the server conduit to removeData the remaining data
         _serverConduit.removeData(data2, callback);
   }

   public void removeListener(DataModelListener listener)
   {
      _modelListeners.removeElement(listener);
   }

   public void removeListener(Vector data, DataListener listener)
   {
      // clone the input data
      Vector data2 = (Vector) data.clone();

      // look at each piece of data we have been requested to remove
      Enumeration e = data.elements();

      while (e.hasMoreElements())
      {
         String curData = (String) e.nextElement();
         // get the conduit to perform the remove
         DataConduit curConduit = getConduit(curData);

         // if this is not the server conduit it can perform the remove itself
         // when we get to the server conduit, we want to make a single call
         // for all data
         if (curConduit != _serverConduit)
         {
            // make the input 
            Vector data3 = new Vector(1, 1);
            data3.addElement(curData);
            // remove this listener for this data from this conduit
            curConduit.removeListener(data3, listener);
            // we are done with this data and we don't want to remove it from
            // the server conduit
            data2.removeElement(curData);
         }
      }

      // do we have any more data we need to remove?
      if (data2.size() > 0)
         // tell the server conduit to remove the remaining data
         _serverConduit.removeListener(data2, listener);
   }

   public void removeObserver(Vector observableName, String propertyName,
         EventListener observer, RemoveObserverListener callback)
   {
      // is this data actually managed by a named conduit?
      ServerConduit curConduit = getConduit((String)observableName.firstElement());
      // perform the call
      curConduit.removeObserver(observableName, propertyName, observer, 
            callback);
   }

   public void setData(Hashtable data, SetDataListener callback)
   {
      // clone the input data
      Hashtable data2 = (Hashtable) data.clone();

      // look at each piece of data we have been requested to setData
      Enumeration e = data.keys();

      while (e.hasMoreElements())
      {
         String curData = (String) e.nextElement();
         // get the conduit to perform the setData
         DataConduit curConduit = getConduit(curData);

         // if this is not the server conduit it can perform the setData itself
         // when we get to the server conduit, we want to make a single call
         // for all data
         if (curConduit != _serverConduit)
         {
            // make the input 
            Hashtable data3 = new Hashtable(1);
            data3.put(curData, data.get(curData));
            // setData for this data from this conduit
            curConduit.setData(data3, callback);
            // we are done with this data and we don't want to setData it from
            // the server conduit
            data2.remove(curData);
         }
      }

      // do we have any more data we need to setData?
      if (data2.size() > 0)
         // tell the server conduit to setData the remaining data
         _serverConduit.setData(data2, callback);
   }

   /**
    * The order is: notify listeners, drain the queued commands, then stop the workers. Conduits
    * shut down last, so pending commands can still reach them.
    */
   public void shutDown()
   {
      // notify all <DataModelListener>s that we were shutdown
      Enumeration e = _modelListeners.elements();

      while (e.hasMoreElements())
         ((DataModelListener) e.nextElement()).modelShutDown(this);

      // wait for all the current commands to finish executing
      _thread.waitForPendingCalls();
      // shutdown the thread
      _thread.shutDown();

      // iterate over the conduits and shut each one down
      e = _namedConduits.elements();
      while (e.hasMoreElements())
         ((ServerConduit) e.nextElement()).shutDown();

      // shut down the server conduit
      _serverConduit.shutDown();
   }

   /**
    * Gets the appropriate conduit to handle the given data requests.
    * 
    * @param data the name of the data to be retrieved from a conduit
    * @return the <code>ServerConduit</code> used to retrieve the given data
    */
   private ServerConduit getConduit(String data)
   {
      // iterate over the conduits
      Enumeration e = _namedConduits.keys();

      while (e.hasMoreElements())
      {
         String curPrefix = (String) e.nextElement();
         // does this data match this prefix?
         if (data.startsWith(curPrefix))
            // return this conduit
            return (ServerConduit) _namedConduits.get(curPrefix);
      }

      // does not match anything, but the real server can handle it
      return _serverConduit;
   }

   public DataModelImpl(ServerConduit serverConduit, Hashtable namedConduits)
   {
      // This passes no wrapped model to the adapter. This class supplies the conduit operations
      // itself.
      super ((DataModel) null);

      _serverConduit = serverConduit;
      _namedConduits = namedConduits;
   }

   public DataModelImpl(ServerConduit serverConduit)
   {
      // One empty named-conduit table means every request goes to the server conduit.
      this(serverConduit, new Hashtable(1));
   }
}
