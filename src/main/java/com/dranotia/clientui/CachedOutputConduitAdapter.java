package com.dranotia.clientui;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.SoftHashMap;

import core.Element;
import core.ListElem;
import core.NonterminalElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This class performs caching for an output path.
 * 
 * By default getData, callMethod, and callRule results will be cached
 * if the cache is active. Use the cacheAllGetDataResults and
 * cacheAllMethodResults methods to adjust what is actually cached.
 * Use the addMethodToBeCached and addParameterToBeCached methods to specify
 * what objects and parameters should be cached. This class will listen
 * on all events that it is currently caching in order to update or remove
 * the cache to insure the data is current.
 * 
 * This class utilizes soft references for method and rule results so they
 * may be reclaimed by the garbage collector.
 */
public class CachedOutputConduitAdapter extends OutputConduitAdapter {
    SoftHashMap _cachedMethodResults;
    HashMap     _methodsToCache  = null;
    LinkedList  _rulesToCache    = null;
    HashMap     _parametersToCache = null;
    Cache _cache;
    SoftHashMap _cachedRuleResults;
    LinkedList    _methodEventHandlers = new LinkedList();
    LinkedList    _dataEventHandlers = new LinkedList();
    
    /**
     * This method adds a method or group of methods to the method cache. 
     * @param objectName  The object of the method we wish to cache.
     * @param methodName  The method we wish to cache.
     */
    public void addMethodToBeCached(String objectName, String methodName) {
      char[] op = objectName.toCharArray();

      if (_methodsToCache == null) {
        _methodsToCache = new HashMap(10);
        _cachedMethodResults = new SoftHashMap(20);
      }
        
      if (!_methodsToCache.containsKey(op))
        _methodsToCache.put(op, new LinkedList());
      ((LinkedList)_methodsToCache.get(op)).add(methodName);
    }
    
    /**
     * This method adds a parameter or group of parameters to the data cache.
     * @param objectName    The object of the parameter we wish to cache.
     * @param parameterName The parameter we wish to cache.
     */
    public void addParameterToBeCached(String objectName, String parameterName) {
      char[] op = objectName.toCharArray();

      if (_parametersToCache == null) {
        _parametersToCache = new HashMap(10);
        _cache = new Cache();
      }
        
      if (!_parametersToCache.containsKey(op))
        _parametersToCache.put(op, new LinkedList());
        
      ((LinkedList)_parametersToCache.get(op)).add(parameterName);
    }
    
    /**
     * This method adds a rule to the list of rules to be cached.
     * @param ruleName A rule we wish to cache.
     */
    public void addRuleToBeCached(String ruleName) {
      if (_rulesToCache == null) {
      	_rulesToCache = new LinkedList();
        _cachedRuleResults = new SoftHashMap(10);
      }
     
      _rulesToCache.add(ruleName); 
    }
    
    /**
     * This method sets the cache manager to cache all results from the method
     * GetData (unless they are deactivate). 
     */
    public void cacheAllGetDataResults() {
      _parametersToCache = null;
      _cache = new Cache();
    }
    
    /**
     * This method sets the cache manager to cache all results from the method
     * CallMethod (unless they are deactivate). 
     */
    public void cacheAllMethodResults() {
      _methodsToCache = null;
      _cachedMethodResults = new SoftHashMap(20);
    }
    
    /**
     * This method sets the cache manager to cache all results from the methods
     * CallMethod, CallRule and GetData (unless they are deactivate). 
     */
    public void cacheAllResults() {
        cacheAllGetDataResults();     
        cacheAllMethodResults();
        cacheAllRuleResults();
    }
    
    /**
     * This method sets the cache manager to cache all results from the method
     * CallRule (unless they are deactivate). 
     */
    public void cacheAllRuleResults() {
      _rulesToCache = null;
      _cachedRuleResults = new SoftHashMap(10);
    } 
    
    /*
     * Methods on the MethodCaller interface 
     */
    /**
     * This method performs a cached method call.
     */
    public void callMethod(String objectName, 
                           String methodName, 
                           ListElem parameterValues, 
                           MethodListener listener) {
      // Method results are cached only when _cachedMethodResults exists, which is after
      // cacheAllMethodResults or the first addMethodToBeCached; otherwise every call goes straight
      // to the conduit.
      if (_cachedMethodResults != null) {
        try {
          // Results are grouped under the key "object.method" and then by parameter list. Because
          // the entries are soft, a group can disappear between containsKey and get, and the
          // NullPointerException handler below treats that as a miss.
          if (_cachedMethodResults.containsKey(objectName + "." + methodName)) {
            HashMap cachedValues = (HashMap)_cachedMethodResults.get(objectName + "." + methodName);
            Iterator keys = cachedValues.keySet().iterator();
            while (keys.hasNext()) {
              // Parameter lists are compared with isDataEqual by scanning every key, not by hash
              // lookup, so two lists with equal data but different identity still count as a hit.
              NonterminalElem pvs = (ListElem)keys.next();
              if (pvs.isDataEqual(parameterValues)) {
                listener.methodSucceeded(objectName, methodName, parameterValues, (Element)cachedValues.get(pvs));
                return;
              }
            }
          }
        }
        catch (NullPointerException e) {
          // Normal on a lookup
        }
        
        // Check to see if we are caching the results of this method
        boolean cache = false;
        // A null _methodsToCache means cache every method. A non-null map means cache only object
        // patterns and method names that were added explicitly.
        if (_methodsToCache == null)
          cache = true;
        else {
          Iterator methods = _methodsToCache.keySet().iterator();
          while (methods.hasNext() && !cache) {
          	char[] method = (char[])methods.next();
          
            // Object names are matched against the stored pattern with checkObjectName, so one
            // pattern can cover many objects.
            if (checkObjectName(method, objectName)) {
              Iterator names = ((LinkedList)_methodsToCache.get(method)).iterator();
              while (names.hasNext() && !cache)
                cache = methodName.equals(names.next());
            }
          }
        }
        
        if (cache) {
          // Results are stored only when the call succeeds. A failure is passed through, so a
          // later call tries the conduit again.
          super.callMethod(objectName, 
                           methodName, 
                           parameterValues, 
                           new MethodListener() {
                             public void methodFailed(MethodException e) {
                               listener.methodFailed(e);    
                             } 
      
                             public void methodSucceeded(String objectName, String methodName, ListElem parameterValues, Element returnValue) {
                               if (!_cachedMethodResults.containsKey(objectName + "." + methodName))
                                 _cachedMethodResults.put(objectName + "." + methodName, new HashMap(5));
                               ((HashMap)_cachedMethodResults.get(objectName + "." + methodName)).put(parameterValues, returnValue);
                               // The caller is notified before the event handlers register. The
                               // value is already cached, so a re-entrant call from the listener
                               // is answered from the cache.
                               listener.methodSucceeded(objectName, methodName, parameterValues, returnValue);
                               
                               // Every successful cached call offers the handlers a chance to
                               // observe the object. Each handler registers an object at most
                               // once.
                               Iterator handlers = _methodEventHandlers.iterator();
                               while (handlers.hasNext())
                                 ((CallMethodEventHandler)handlers.next()).registerForEvent(objectName, methodName, parameterValues);
                             }          
                         });
        }
        else
          super.callMethod(objectName, methodName, parameterValues, listener);
      }
      else
        super.callMethod(objectName, methodName, parameterValues, listener);
    }
    
    public void callRule(String ruleName, 
                         ListElem parameterValues, 
                         RuleListener listener) {
      // This follows the same scheme as callMethod, except that results are grouped by rule name
      // only.
      if (_cachedRuleResults != null) {
        try {
          if (_cachedRuleResults.containsKey(ruleName)) {
            HashMap cachedValues = (HashMap)_cachedRuleResults.get(ruleName);
            Iterator keys = cachedValues.keySet().iterator();
            while (keys.hasNext()) {
              NonterminalElem pvs = (ListElem)keys.next();
              if (pvs.isDataEqual(parameterValues)) {
                listener.ruleSucceeded(ruleName, parameterValues, (Element)cachedValues.get(pvs));
                return;
              }
            }
          }
        }
        catch (NullPointerException e) {
          // Normal on a lookup
        }
        
        // A null _rulesToCache means every rule is cached. Otherwise only rules named through
        // addRuleToBeCached are cached.
        if (_rulesToCache != null && !_rulesToCache.contains(ruleName))
          super.callRule(ruleName, parameterValues, listener);
        else
          super.callRule(ruleName, 
                         parameterValues, 
                         new RuleListener() {
                           public void ruleFailed(RuleException e) {
                             listener.ruleFailed(e);    
                           } 
      
                           public void ruleSucceeded(String ruleName, ListElem parameterValues, Element returnValue) {
                             if (!_cachedRuleResults.containsKey(ruleName))
                               _cachedRuleResults.put(ruleName, new HashMap(5));
                             ((HashMap)_cachedRuleResults.get(ruleName)).put(parameterValues, returnValue);
                             listener.ruleSucceeded(ruleName, parameterValues, returnValue);
                           }          
                         });
      }
      else
        super.callRule(ruleName, parameterValues, listener);
    }

    /*
     * DataConduit interface implementation
     */
    /**
     * Get the value of parameters from this data conduit.
     */
    public void getData(Vector dataParams, DataListener listener) {
      // _cache exists only after cacheAllGetDataResults or addParameterToBeCached. Without it,
      // reads go straight to the conduit.
      if (_cache != null) {
        _cache.getData(dataParams, new DataListener() {	
          // The cache reports values it does not hold as a failure. Only those parameters, taken
          // from the exception, are fetched from the conduit.
          public void dataRequestFailed(GetDataException e) {
        	// These items were not in the cache so get them from the conduit
            Vector get = new Vector(e.getParams().size(), 1);
            Enumeration p = e.getParams().keys();
            while (p.hasMoreElements())
              get.add(p.nextElement());
                    
             _conduit.getData(get, new DataListener() {     
               public void dataRequestFailed(GetDataException e) {
                 listener.dataRequestFailed(e);    
               } 
          
               public void dataUpdate(Hashtable dataValues) { 
                 // Accumulate all the given values and then cache them 
                 listener.dataUpdate(dataValues);
                 
                 // With no parameter filter, everything fetched is cached and the handlers may
                 // observe every object.
                 if (_parametersToCache == null) {
                   _cache.setData(dataValues, new SetDataAdapter());
                   Iterator handlers = _dataEventHandlers.iterator();
                   while (handlers.hasNext())
                     ((GetDataEventHandler)handlers.next()).registerForEvent(dataValues);
                 }
                 else {
                   Hashtable cache = new Hashtable(dataValues.size());
                   Iterator names = dataValues.keySet().iterator();
                   while (names.hasNext()) {
                   	 String pn = (String)names.next();
                     boolean save = false;
                     Iterator patterns = _parametersToCache.keySet().iterator();
                     while (patterns.hasNext() && !save) {
                       char[] pattern = (char[])patterns.next();
                       if (checkObjectName(pattern, pn)) {
                         Iterator parameters = ((LinkedList)_parametersToCache.get(pattern)).iterator();
                         while (parameters.hasNext() && !save) {
                           String np = (String)parameters.next();
                           // A name is kept when its object part matches the pattern and it ends
                           // with a configured parameter name. For example, pattern "printer.*"
                           // with parameter "level" keeps "printer.tray1.level".
                           if (pn.endsWith(np)) {
                             cache.put(pn, dataValues.get(pn));
                             save = true;
                           }
                         }
                       }
                     }
                   }
                   
                   // Cache the data if needed
                   if (cache.size() > 0) {
                     _cache.setData(cache, new SetDataAdapter());
                     Iterator handlers = _dataEventHandlers.iterator();
                     while (handlers.hasNext())
                       ((GetDataEventHandler)handlers.next()).registerForEvent(cache);
                   }
                 }
               }          
             });
          }        	
                    
          // Values found in the cache are returned without going to the conduit.
          public void dataUpdate(Hashtable dataValues) {
            // Return the given values  
            listener.dataUpdate(dataValues);
          } 
        });
      }
      else
        super.getData(dataParams, listener);
    }
    
    /**
     * This method will set the cache to clear when the specified object data
     * is recieved.
     * @param objectName    The base object name of the data we wish to clear
     *                      the cache for.
     * @param eventName     The event that will trigger this caches clearing.
     * @param eventData     Optional element to determine if this is the cache
     *                      to clear. If not specified this will default to null.
     *                      In this case all caches matching the objectName will
     *                      be cleared.
     */
    public void setEventToClearCache(String objectName, 
                                     String eventName, 
                                     Element eventData) {
      setEventToClearMethodCache(objectName, null, null, eventName, eventData);
      setEventToClearParameterCache(objectName, null, eventName, eventData);
    }
    
    /**
     * This method will set the cache to clear when the specified object data
     * is recieved.
     * @param objectName    The base object name of the data we wish to clear
     *                      the cache for.
     * @param eventName     The event that will trigger this caches clearing.
     */
    public void setEventToClearCache(String objectName, String eventName) {
      setEventToClearCache(objectName, eventName, null);  
    }
    
    /**
     * This method will set the cache to clear when the specified object data
     * is recieved.
     * @param objectName     The object of the data we wish to clear the cache 
     *                       for.
     * @param methodName     The method of the data we wish to clear the cache 
     *                       for.
     * @param parameterValue The parameter values of the cache we wish to clear.
     * @param eventName      The event that will trigger this caches clearing.
     * @param eventData      Optional element to determine if this is the cache
     *                       to clear. If not specified this will default to
     *                       null. In this case all caches matching the
     *                       objectName will be cleared.
     */
    public void setEventToClearMethodCache(String objectName, 
                                           String methodName, 
                                           ListElem parameterValue, 
                                           String eventName, 
                                           Element eventData) {
      // Clear handlers go to the front and update handlers to the back, so on each registration
      // pass the clear handlers are offered objects first.
      _methodEventHandlers.addFirst(new ClearMethodEventHandler(objectName, methodName, parameterValue, eventName, eventData));                                       
    }
    
    /**
     * This method will set the cache to clear when the specified object data
     * is recieved.
     * @param objectName     The object of the data we wish to clear the cache 
     *                       for.
     * @param parameterName  The parameter of the data we wish to clear the 
     *                       cache for.
     * @param eventName      The event that will trigger this caches clearing.
     * @param eventData      Optional element to determine if this is the cache
     *                       to clear. If not specified this will default to
     *                       null. In this case all caches matching the
     *                       objectName/parameterName will be cleared.
     */
    public void setEventToClearParameterCache(String objectName, 
                                              String parameterName, 
                                              String eventName, 
                                              Element eventData) {
      _dataEventHandlers.addFirst(new ClearDataEventHandler(objectName, parameterName, eventName, eventData));                                       
    }
    
    /**
     * This method will set the cache to update when the specified object data
     * is recieved.
     * @param objectName     The object of the method we wish to update the 
     *                       cache for.
     * @param methodName     The method to update the cache for.
     * @param parameterValue The parameters that identify the cache we wish to
     *                       update.
     * @param eventName      The event that will trigger this caches update.
     */
    public void setEventToUpdateMethod(String objectName, 
                                       String methodName,
                                       ListElem parameterValue,
                                       String eventName) {
      _methodEventHandlers.addLast(new CallMethodEventHandler(objectName, methodName, parameterValue, eventName));                                       
    }
    
    /**
     * This method will set the cache to update when the specified object data
     * is recieved.
     * @param objectName     The object of the method we wish to update the 
     *                       cache for.
     * @param methodName     The method we wish to update the cache for.
     * @param eventName      The event that will trigger this caches update.
     */
    public void setEventToUpdateMethod(String objectName, 
                                       String methodName,
                                       String eventName) {
      setEventToUpdateMethod(objectName, methodName, new ListElem(), eventName);                                       
    }
    
    /**
     * This method will set the cache to update when the specified object data
     * is recieved.
     * @param objectName     The object of the parameter we wish to update the 
     *                       cache for.
     * @param parameterName  The parameter we wish to update the cache for.
     * @param eventName      The event that will trigger this caches update.
     */
    public void setEventToUpdateParameter(String objectName, 
                                          String parameterName, 
                                          String eventName) {
      _dataEventHandlers.addLast(new GetDataEventHandler(objectName, parameterName, eventName));
    }
    
    public void shutDown() {
      Iterator handlers = _methodEventHandlers.iterator();
      while (handlers.hasNext())
        ((EventHandler)handlers.next()).shutDown();
      
      handlers = _dataEventHandlers.iterator();
      while (handlers.hasNext())
        ((EventHandler)handlers.next()).shutDown();
      
      super.shutDown();
    }
    
    /**
     * This is the base for handlers that observe an event on matching objects and then update or
     * clear the cache. _registered holds each object name observed, so an object is never observed
     * twice.
     */
    abstract class EventHandler implements EventListener, AddObserverListener {
      char[] _pattern;
      String _event;
      LinkedList _registered = new LinkedList();

      protected EventHandler(String objectName, String eventName) {
        _pattern = objectName.toCharArray();
        _event = eventName;
      }
      
      public void addObserverFailed(AddObserverException e) {
        // In this case we do not care if the add failed   
      }
      
      public void addObserverSucceeded(Vector eventObjects, String name, EventListener listener) {}
      
      public abstract void event(String eventObject, String eventName, Element eventData);
      
      /**
       * All objects this handler observes are removed in one call. The lock keeps the list from
       * changing while the Vector is built.
       */
      protected void shutDown() {
        // Remove all the events we are observing
        synchronized (_registered) {
	      if (_registered.size() > 0) {
	    	Vector obs = new Vector(_registered.size(), 1);
	    	Iterator objects = _registered.iterator();
	    	while (objects.hasNext())
	    	  obs.addElement(objects.next());
	    	removeObserver(obs, _event, this, new RemoveObserverAdapter());
	      }
        }
      }
    }
    
    class CallMethodEventHandler extends EventHandler {
      String _method;
      ListElem _params;

      protected CallMethodEventHandler(String objectName, String methodName, ListElem parameterValue, String eventName) {
        super(objectName, eventName);
        _method = methodName;
        _params = parameterValue;
      }
      
      /**
       * The event data replaces the cached result for the configured parameter list, so later
       * calls are answered without going to the conduit. If the method cache is absent, the
       * NullPointerException is ignored.
       */
      public void event(String eventObject, String eventName, Element eventData) {
        try {
          if (!_cachedMethodResults.containsKey(eventObject + "." + _method))
            _cachedMethodResults.put(eventObject + "." + _method, new HashMap(5));
          ((HashMap)_cachedMethodResults.get(eventObject + "." + _method)).put(_params, eventData);
        }
        catch (NullPointerException e) {
          // Normal on a lookup
        }
      }
      
      /**
       * A handler observes an object only when the object, the method and the parameter data all
       * match its own settings and the event name is set.
       */
      protected void registerForEvent(String object, String method, ListElem params) {
        if ((_event != null) &&
            checkObjectName(_pattern, object) &&
            (method.equals(_method)) &&
            ((NonterminalElem)params).isDataEqual(_params) &&
            !_registered.contains(object)) {
          _registered.add(object);  
          addObserver(object, _event, this, this);
        }
      }
    }
    
    class ClearMethodEventHandler extends CallMethodEventHandler {
      Element _data;

      protected ClearMethodEventHandler(String objectName, String methodName, ListElem parameterValue, String eventName, Element eventData) {
        super(objectName, methodName, parameterValue, eventName);
        _data = eventData;
      }
      
      public void event(String eventObject, String eventName, Element eventData) {
        // A null _data clears on any event. Otherwise only events whose data equals _data cause a
        // clear.
        if ((_data == null) || _data.isDataEqual(eventData)) {
          // With no method name, every method group for the object is dropped. The keys are copied
          // first so removing entries does not disturb the iteration.
          if (_method == null) {
          	HashMap methods = new HashMap(_cachedMethodResults);
          	Iterator names = methods.keySet().iterator();
          	while (names.hasNext()) {
          	  String name = (String)names.next();
          	  if (name.startsWith(eventObject + ".")) 
          	    _cachedMethodResults.remove(name);
          	}
          }
          else {
            try {
              if (_cachedMethodResults.containsKey(eventObject + "." + _method)) {
                // With no parameter list, the whole method group is emptied. With a list, only the
                // entry that is equal to it as a map key is removed.
                if (_params != null)
                  ((HashMap)_cachedMethodResults.get(eventObject + "." + _method)).remove(_params);
                else
                  ((HashMap)_cachedMethodResults.get(eventObject + "." + _method)).clear();
              }
            }
            catch (NullPointerException e) {
              // Normal on a lookup
            }
          }
        }
      }
      
      /**
       * Null method or parameter settings act as wildcards here, so the handler registers for any
       * method or parameter list on a matching object.
       */
      protected void registerForEvent(String object, String method, ListElem params) {
        if ((_event != null) &&
            checkObjectName(_pattern, object) &&
            ((_method == null) || (method.equals(_method))) &&
            ((_params == null) || ((NonterminalElem)params).isDataEqual(_params)) &&
            !_registered.contains(object)) {
          _registered.add(object);  
          addObserver(object, _event, this, this);
        }
      }
    }
    
    class GetDataEventHandler extends EventHandler implements SetDataListener {
      String _parameter;
      /**
       * This counts the dot-separated sections of the object pattern. For example, "printer.*" has
       * 2 sections, and that is how much of a full parameter name forms the object to observe.
       */
      int _objectSections = 1;
      
      protected GetDataEventHandler(String objectName, String parameterName, String eventName) {
        super(objectName, eventName);
        _parameter = parameterName;
        int index = 0;
        // The search starts at index + 1, so a dot in the first character is not counted.
        while ((index = objectName.indexOf('.', index + 1)) != -1)
          _objectSections++;
      }
      
      public void event(String eventObject, String eventName, Element eventData) {
        Hashtable update = new Hashtable(1);
        // The event data is written back under "object.parameter", so the cache holds the pushed
        // value.
        update.put(eventObject + "." + _parameter, eventData);
        _cache.setData(update, this);
      }
      
      public void setDataFailed(SetDataException e) {
        // In this case we do not care if the update failed
      }
      
      public void setDataSucceeded(Vector failed) {}
      
      protected void registerForEvent(Hashtable parameters) {
        if (_event != null) {
          Vector parms = new Vector(parameters.size(), 1);
          Enumeration names = parameters.keys();
		  while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			if (name.endsWith(_parameter) && checkObjectName(_pattern, name)) {
					       
			  int index = 0;	    
					       
			  // This finds the dot that ends the object part. For example, with 2 sections
			  // "printer.tray1.level" becomes "printer.tray1". A name with too few dots is
			  // skipped.
			  for (int i = 0; (i < _objectSections) && (index != -1); i++)
			    index = name.indexOf('.', index + 1);
			  if (index == -1)
			    continue;
					       
			  String object = name.substring(0, index); 
			  if (!_registered.contains(object)) {
			    _registered.add(object);
			    parms.addElement(object);
			  }
			}
		  }
					
		  if (parms.size() > 0)
			addObserver(parms, _event, this, this);
        }
      }
    }

    class ClearDataEventHandler extends GetDataEventHandler implements RemoveDataListener {
      Element _data;
      
      protected ClearDataEventHandler(String objectName, String parameterName, String eventName, Element eventData) {
        super(objectName, parameterName, eventName);
        _data = eventData;
      }
      
      public void event(String eventObject, String eventName, Element eventData) {
        if ((_data == null) || _data.isDataEqual(eventData)) {
          Vector toRemove = new Vector(1, 1);
          // A null parameter removes the entry named by the bare event object.
          toRemove.addElement(eventObject + ((_parameter != null) ? ("." + _parameter) : ""));
          _cache.removeData(toRemove, this);
        }
      }
      
      public void removeDataFailed(RemoveDataException e) {
        // In this case we do not care if the remove failed
      }
      
      public void removeDataSucceeded(Vector remove) {}
      
      protected void registerForEvent(Hashtable parameters) {
        if (_event != null) {
          Vector parms = new Vector(parameters.size(), 1);
          Enumeration names = parameters.keys();
		  while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			if (_parameter != null) {
		      if (name.endsWith(_parameter) && checkObjectName(_pattern, name)) {
		    	int index = 0;	    
					       
			    for (int i = 0; (i < _objectSections) && (index != -1); i++)
			      index = name.indexOf('.', index + 1);
			    if (index == -1)
			      continue;
					       
			    String object = name.substring(0, index); 
			    if (!_registered.contains(object)) {
			      _registered.add(object);
			      parms.addElement(object);
			      // Every new object found in a batch is registered.
			    }
			  }
			}
			else {
			  if (checkObjectName(_pattern, name)) {
			    int index = 0;	    
					       
			    for (int i = 0; (i < _objectSections) && (index != -1); i++)
			      index = name.indexOf('.', index + 1);
			    if (index == -1)
			      continue;
					       
			    String object = name.substring(0, index); 
			    if (!_registered.contains(object)) {
			      _registered.add(object);
			      parms.addElement(object);
			    }
			  }
			}
		  }
		  
		  if (parms.size() > 0)
			addObserver(parms, _event, this, this);
        }
      }
    }

    
    /**
     * A '*' makes every later pattern character search forward in the name instead of matching in
     * place, and this mode never switches off again. For example, "a.*.c" matches "a.xy.c".
     * Unmatched trailing characters in the name are ignored, so "a.b" also matches "a.bc".
     */
    protected boolean checkObjectName(char[] pattern, String object) {
      char[] seg = object.toCharArray();
      int pos = 0;
      int nextMustMatch = 0;
      boolean matched = false;

      for (int i = 0; i < pattern.length; i++)
        if (pattern[i] == '*')
          nextMustMatch = 1;
        else {
          if (nextMustMatch == 1) {
          	// Look for a match
            matched = false;
            // If the forward search runs out of characters, the name does not match.
            while (!matched && (pos < seg.length))
              matched = (pattern[i] == seg[pos++]);
            if (!matched)
              return false;
          }
          else {
            // Before any '*', each pattern character must equal the next character of the name,
            // and the name must not end first.
            if ((pos == seg.length) || (pattern[i] != seg[pos++]))
              return false;
          }
        }

      return true;
    }
    
    /* Constructors
     */
    public CachedOutputConduitAdapter(OutputConduit conduit) {
      // With the single-argument constructor, everything is cached.
      this (conduit, true); 
    }

    public CachedOutputConduitAdapter(OutputConduit conduit, boolean cacheAll) {
      super(conduit);  
        
      if (cacheAll)
        cacheAllResults();
    }
    
    public CachedOutputConduitAdapter(OutputConduit conduit, com.dranotia.util.ConfigResource config, String id) {
      // With the config constructor, only the listed items are cached, so it starts with nothing
      // cached.
      this (conduit, false);
        
      if (config.containsKey(id)) {
        // We start with objects
        if (config.containsKey(id + ".objects")) {
          Enumeration objects = config.getKeys(id + ".objects");
          while (objects.hasMoreElements()) {
            // For each object build our caches
            String object = id + ".objects." + (String)objects.nextElement();
              
            // Each object entry names a pattern. Its parameters and methods are registered for
            // caching under that pattern, and the entry can also set events that update or clear
            // them.
            String objectName = config.getValue(object + ".pattern");
              
            if (config.containsKey(object + ".parameters")) {
              Enumeration parameters = config.getKeys(object + ".parameters");
              while (parameters.hasMoreElements()) {
                String parameter1 = object + ".parameters." + ((String)parameters.nextElement());
                String parameterName = config.getValue(parameter1 + ".parameter");
                
                addParameterToBeCached(objectName, parameterName);
                  
                if (config.containsKey(parameter1 + ".update"))
                  setEventToUpdateParameter(objectName, parameterName, config.getValue(parameter1 + ".update"));
                if (config.containsKey(parameter1 + ".clear"))
                  setEventToClearParameterCache(objectName, parameterName, config.getValue(parameter1 + ".clear.event"), config.containsKey(parameter1 + ".clear.data") ? new StringElem(config.getValue(parameter1 + ".clear.data")) : null);
              }
            }
            
            if (config.containsKey(object + ".methods")) {
              Enumeration methods = config.getKeys(object + ".methods");
              while (methods.hasMoreElements()) {
                String method1 = object + ".methods." + ((String)methods.nextElement());
                String methodName = config.getValue(method1 + ".method");
                  
                addMethodToBeCached(objectName, methodName);
                  
                if (config.containsKey(method1 + ".update"))
                  setEventToUpdateMethod(objectName, methodName, config.getValue(method1 + ".update"));
                if (config.containsKey(method1 + ".clear"))
                  setEventToClearMethodCache(objectName, methodName, null, config.getValue(method1 + ".clear.event"), config.containsKey(method1 + ".clear.data") ? new StringElem(config.getValue(method1 + ".clear.data")) : null);
              }
            }
            
            if (config.containsKey(object + ".clear")) 
              setEventToClearCache(objectName, config.getValue(object + ".clear.event"), config.containsKey(object + ".clear.data") ? new StringElem(config.getValue(object + ".clear.data")) : null);
          }
        }
        
        if (config.containsKey(id + ".rulesToCache")) {
      	  Enumeration rules = config.getKeys(id + ".rulesToCache");
      	  while (rules.hasMoreElements())
      		addRuleToBeCached(config.getValue(id + ".rulesToCache." + (String)rules.nextElement()));
      	}
      }
    }
}
