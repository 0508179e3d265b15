/*
 * Wraps an OutputConduit so device names from deviceFactory objects reach callers with their :key:
 * segments replaced by localized labels. Results of getName and getDefaultName calls and of
 * matching data requests are translated inside wrapped listeners. For nameChange events the
 * adapter registers itself upstream once per name, and _listeners records every caller for that
 * name. event then translates each incoming value and hands it to each listener recorded for its
 * source. addObserver and removeObserver keep the map and the upstream registrations in step under
 * the _listeners lock.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DeviceNameConduitAdapter extends OutputConduitAdapter
    implements EventListener
{
    /**
     * Maps an observed name to a LinkedList of EventListeners. A name is present only while its
     * list is non-empty, and its presence means this adapter is registered upstream for it.
     */
    HashMap _listeners = new HashMap(100);
    /**
     * Label resource in which translateName looks up DeviceName.* keys.
     */
    public static LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    public void addObserver(Vector names, String eventName, EventListener eventlistener, AddObserverListener addobserverlistener)
    {
        // Only the first name's prefix decides the routing, so the whole vector is handled one
        // way.
        if(eventName.equals("nameChange") && ((String)names.firstElement()).startsWith("deviceFactory"))
        {
            synchronized(_listeners)
            {
                Vector newNames = new Vector(names.size(), 1);
                Vector observedNames = new Vector(names.size(), 1);
                for(Enumeration enumeration1 = names.elements(); enumeration1.hasMoreElements();)
                {
                    String name = (String)enumeration1.nextElement();
                    // The first caller for a name triggers one upstream registration. Later
                    // callers are only appended and confirmed at once. A listener added twice is
                    // listed twice and receives each event twice.
                    if(!_listeners.containsKey(name))
                    {
                        _listeners.put(name, new LinkedList());
                        newNames.addElement(name);
                    } else
                    {
                        observedNames.addElement(name);
                    }
                    ((LinkedList)_listeners.get(name)).add(eventlistener);
                }

                // New names are registered upstream with this adapter as the listener; names
                // already observed are confirmed to the caller directly.
                if(newNames.size() > 0)
                    super.addObserver(newNames, eventName, this, addobserverlistener);
                if(observedNames.size() > 0)
                    addobserverlistener.addObserverSucceeded(observedNames, eventName, eventlistener);
            }
        } else
        {
            super.addObserver(names, eventName, eventlistener, addobserverlistener);
        }
    }

    public void callMethod(String objectName, String methodName, ListElem listelem, MethodListener methodlistener)
    {
        // Only getName and getDefaultName on deviceFactory objects get a translating wrapper;
        // other calls go through unchanged.
        if((methodName.equals("getName") || methodName.equals("getDefaultName")) && objectName.startsWith("deviceFactory"))
            super.callMethod(objectName, methodName, listelem, new MethodListener() {

                public void methodFailed(MethodException methodexception)
                {
                    methodlistener.methodFailed(methodexception);
                }

                public void methodSucceeded(String resultObjectName, String resultMethodName, ListElem arguments, Element element)
                {
                    // Only the result element is translated; object name, method name and
                    // arguments pass through as received.
                    methodlistener.methodSucceeded(resultObjectName, resultMethodName, arguments, translateName(element));
                }
            });
        else
            super.callMethod(objectName, methodName, listelem, methodlistener);
    }

    public void event(String source, String eventName, Element element)
    {
        Element translated = translateName(element);
        // The lookup and the copy of the listener list are made under _listeners; an event for a
        // source with no entry is dropped.
        LinkedList linkedlist;
        synchronized(_listeners)
        {
            linkedlist = (LinkedList)_listeners.get(source);
            if(linkedlist == null)
                return;
            // The copy lets listeners run after the _listeners lock is released, while
            // removeObserver may change the shared list.
            linkedlist = new LinkedList(linkedlist);
        }
        synchronized(linkedlist)
        {
            for(ListIterator listiterator = linkedlist.listIterator(); listiterator.hasNext();)
            {
                EventListener eventlistener = (EventListener)listiterator.next();
                eventlistener.event(source, eventName, translated);
            }

        }
    }

    public void getData(Vector names, DataListener datalistener)
    {
        Vector otherNames = null;
        Vector deviceNames = null;
        for(Enumeration enumeration = names.elements(); enumeration.hasMoreElements();)
        {
            String name = (String)enumeration.nextElement();
            // Names split into two lazily created groups, so a group with no names makes no
            // upstream request. For example, [deviceFactory1.getName, x.y] yields one translated
            // request and one plain request.
            if((name.endsWith("getName") || name.endsWith("getDefaultName")) && name.startsWith("deviceFactory"))
            {
                if(deviceNames == null)
                    deviceNames = new Vector(names.size(), 1);
                deviceNames.addElement(name);
            } else
            {
                if(otherNames == null)
                    otherNames = new Vector(names.size(), 1);
                otherNames.addElement(name);
            }
        }

        if(deviceNames != null)
            super.getData(deviceNames, new DataListener() {

                public void dataRequestFailed(GetDataException getdataexception)
                {
                    datalistener.dataRequestFailed(getdataexception);
                }

                public void dataUpdate(Hashtable hashtable)
                {
                    // Each value is replaced in the same table before the caller's listener gets
                    // it.
                    for(Enumeration enumeration1 = hashtable.keys(); enumeration1.hasMoreElements();)
                    {
                        String key = (String)enumeration1.nextElement();
                        hashtable.put(key, translateName((Element)hashtable.get(key)));
                    }

                    datalistener.dataUpdate(hashtable);
                }
            });
        if(otherNames != null)
            super.getData(otherNames, datalistener);
    }

    public void removeObserver(Vector names, String eventName, EventListener eventlistener, RemoveObserverListener removeobserverlistener)
    {
        if(eventName.equals("nameChange") && ((String)names.firstElement()).startsWith("deviceFactory"))
        {
            synchronized(_listeners)
            {
                Vector unobservedNames = new Vector(names.size(), 1);
                Vector remainingNames = new Vector(names.size(), 1);
                for(Enumeration enumeration1 = names.elements(); enumeration1.hasMoreElements();)
                {
                    String name = (String)enumeration1.nextElement();
                    // A name with no entry, or with listeners left, is reported to the caller as
                    // removed without an upstream call. Only a name whose list becomes empty is
                    // dropped and unregistered upstream, with this adapter as the listener as at
                    // registration.
                    if(_listeners.containsKey(name))
                    {
                        LinkedList linkedlist = (LinkedList)_listeners.get(name);
                        linkedlist.remove(eventlistener);
                        if(linkedlist.size() == 0)
                        {
                            unobservedNames.addElement(name);
                            _listeners.remove(name);
                        } else
                        {
                            remainingNames.addElement(name);
                        }
                    } else
                    {
                        remainingNames.addElement(name);
                    }
                }

                if(unobservedNames.size() > 0)
                    super.removeObserver(unobservedNames, eventName, this, removeobserverlistener);
                if(remainingNames.size() > 0)
                    removeobserverlistener.removeObserverSucceeded(remainingNames, eventName, eventlistener);
            }
        } else
        {
            super.removeObserver(names, eventName, eventlistener, removeobserverlistener);
        }
    }

    // Replaces each ":key:" segment with the label "DeviceName.key"; unknown keys are kept as they are
    protected Element translateName(Element element)
    {
        // Colons are returned as tokens, and a token between two ":" tokens is taken as a key and
        // trimmed. "Printer :model: 3" splits into "Printer ", ":", "model", ":", " 3". If
        // DeviceName.model is found, the result is "Printer " + label + " 3"; if the lookup
        // throws, the text is kept unchanged.
        String value = element.stringValue();
        // A value with no colon returns the same element object.
        if(value.indexOf(":") != -1)
        {
            StringTokenizer stringtokenizer = new StringTokenizer(value, ":", true);
            String result = "";
            String previous = "";
            String current = stringtokenizer.nextToken();
            while(stringtokenizer.hasMoreTokens())
            {
                String next = stringtokenizer.nextToken();
                if(previous.equals(":") && next.equals(":"))
                {
                    try
                    {
                        String key = "DeviceName." + current.trim();
                        result = result + _labels.getStringWithException(key);
                        // Blanking current and next stops the key and its closing colon from being
                        // appended, and stops that colon from opening another key.
                        current = "";
                        next = "";
                    }
                    catch(MissingResourceException missingresourceexception)
                    {
                        result = result + previous;
                    }
                } else
                {
                    result = result + previous;
                }
                previous = current;
                current = next;
            }

            // After the loop the last two tokens are still held in previous and current, so they
            // are appended here.
            result = result + previous;
            result = result + current;
            return new StringElem(result);
        } else
        {
            return element;
        }
    }

    public DeviceNameConduitAdapter(OutputConduit outputconduit)
    {
        super(outputconduit);
    }
}
