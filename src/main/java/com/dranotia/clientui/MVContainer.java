package com.dranotia.clientui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>VisualProxy</code> that acts as a container to a single parent
 * <code>VisualProxy</code> and multiple child <code>VisualProxy</code>s.
 */
public abstract class MVContainer
      extends MVPanel
      implements VisualProxyListener
{
   // the parent-level VisualProxy
   protected VisualProxy _parent;

   // holds all our child-level VisualProxies
   protected Vector _children = new Vector(5, 5);

   // the proxy name of the child
   protected String _childProxyName;

   // the params to pass on in child creation
   protected Hashtable _childParams;

   // holds the current parameter the parent-level has set
   protected String _param = null;

   /**
    * When the base class takes event 1, a non-empty parameter builds a new child each time. An
    * empty parameter only clears _param. data must not be null, or equals throws.
    */
   public boolean eventOccurred(Object source, Object data, int event)
   {
      // give the baseclass a chance at things
      if (super.eventOccurred(source, data, event))
      // the baseclass accepted the event
      {
         // a non-empty parameter for event 1 creates a new child
         if (event == 1)
            if (!data.equals(""))
            {
               _param = (String) data;
               createChild(_param);
            }
            else
               _param = null;
         return (true);
      }

      return (false);
   }

   public void refresh(Object params)
   {
      // params must be a Hashtable. Parent parameters go only to the parent under "ParentParams".
      Hashtable curParams = (Hashtable) params;

      // ensure the parent VisualProxy masks out its params here
      if (curParams.containsKey("ParentParams"))
         _parent.refresh(curParams.get("ParentParams"));

      // ensure the children VisualProxies mask out their params here
      // we can refresh each VisualProxy

      if (curParams.containsKey("Child"))
         // set up defaults for the child params
      {
         // A "Child" key changes the template for future children. Existing children are not
         // refreshed, and "ChildParams" defaults to an empty table.
         _childProxyName = (String) curParams.get("Child");
         _childParams = curParams.containsKey("ChildParams") ? (Hashtable) curParams
               .get("ChildParams") : new Hashtable(1);
      }
      else if (curParams.containsKey("ChildParams"))
      {
         // Without "Child", "ChildParams" is sent to every existing child.
         Hashtable childParams = (Hashtable) curParams.get("ChildParams");

         Enumeration e = _children.elements();

         while (e.hasMoreElements())
            ((VisualProxy) e.nextElement()).refresh(childParams);

         return;
      }

   }

   /**
    * The parent is shut down before the children. Each listener is removed before its shutDown
    * call, so this container gets no visualProxyShutDown callback for the proxies it closes.
    */
   public void shutDown()
   {
      // execute throughout the entire hierarchy
      super.shutDown();
      _parent.removeListener(this);
      _parent.shutDown();

      // execute throughout the entire hierarchy
      Enumeration e = _children.elements();

      while (e.hasMoreElements())
      {
         VisualProxy child = (VisualProxy) e.nextElement();
         child.removeListener(this);
         child.shutDown();
      }
   }

   public void synchronize(SynchronizationListener listener)
   {
      // defer to our parent for these actions
      _parent.synchronize(listener);

      // also tell our children to synchronize
      Enumeration e = _children.elements();
      while (e.hasMoreElements())
         // tell the child to synchronize itself
         ((VisualProxy) e.nextElement()).synchronize(listener);
   }

   public void visualProxyShutDown(VisualProxy proxy)
   {
      // is it the parent who is shutting down?
      if (proxy == _parent)
      // shut down the entire hierarchy
      {
         // Children here are shut down without being removed from _children, and onChildRemoved is
         // not called for them.
         super.shutDown();

         Enumeration e = _children.elements();

         while (e.hasMoreElements())
         {
            VisualProxy child = (VisualProxy) e.nextElement();
            child.removeListener(this);
            child.shutDown();
         }
      }
      else
      // it must be a child, remove it immediately
      {
         // remove ourselves from being notified of any events from the child
         proxy.removeListener(this);
         // This unregistering must mirror the registrations in createChild. The loop for events 4
         // through 8 is not undone here.
         proxy.unregisterForEvent(2, this);
         proxy.unregisterForEvent(3, this);
         proxy.unregisterForEvent(11, this);
         proxy.unregisterForEvent(12, this);
         proxy.unregisterForEvent(10, this);
         proxy.unregisterForEvent(9, this);

         // ensure the parent isn't notified of any events from the child either
         proxy.unregisterForEvent(1, _parent);

         // remove the VisualProxy
         _children.removeElement(proxy);

         // allow other actions here
         onChildRemoved(proxy);
      }

   }

   /**
    * This function should add any components or other actions while the
    * child panel is quickly changing.
    * @param vp <code>VisualProxy</code> of the new child tab
    */
   protected abstract void onChildCreated(VisualProxy vp);

   /**
    * This function should remove any components or other actions while the
    * child panel is quickly changing.
    * @param vp <code>VisualProxy</code> of the old child tab
    */
   protected abstract void onChildRemoved(VisualProxy vp);

   /**
    * Creates a new child-level <code>VisualProxy</code> with the specified
    * target parameter.
    * 
    * @param target the target parameter to pass to the new
    * <code>VisualProxy</code>
    */
   protected void createChild(String target)
   {
      // clone the parameters
      Hashtable curParams = (Hashtable) _childParams.clone();

      curParams.put("Target", target);

      // holds the newly created VisualProxy
      VisualProxy curProxy = _conduit.requestVisualProxy(_childProxyName,
            curParams);
      // add ourselves as a listener so we are notified when any
      // events are fired from the child-level VisualProxy 
      curProxy.addListener(this);
      // add ourselves as listeners for specific events so that we are
      // notified when any events are fired from the child-level 
      // VisualProxy
      curProxy.registerForEvent(2, this);
      curProxy.registerForEvent(3, this);
      curProxy.registerForEvent(11, this);
      curProxy.registerForEvent(12, this);
      curProxy.registerForEvent(10, this);
      curProxy.registerForEvent(9, this);
      // add the parent as a listener so that it is notified of
      // event 1 fired from the child-level VisualProxy
      curProxy.registerForEvent(1, _parent);

      for (int i = 4; i <= 8; i++)
         curProxy.registerForEvent(i, this);

      // add the new child
      _children.addElement(curProxy);

      // allow other actions here
      onChildCreated(curProxy);
   }

   protected MVContainer(OutputConduit oc, String parentProxyName,
         Object parentParams, String childProxyName, Hashtable childParams)
   {
      super(oc);

      _childProxyName = childProxyName;
      // A null child template becomes an empty table, so createChild can always clone it.
      _childParams = (childParams != null) ? childParams : new Hashtable(1);
      // A null parentParams selects the request overload that takes no parameters.
      _parent = (parentParams != null) ? _conduit.requestVisualProxy(
            parentProxyName, parentParams) : _conduit
            .requestVisualProxy(parentProxyName);

      // we want to be notified when any events are fired from
      // the parent-level VisualProxy
      _parent.addListener(this);
      _parent.registerForEvent(1, this);
      _parent.registerForEvent(2, this);
      _parent.registerForEvent(3, this);
      _parent.registerForEvent(11, this);
      _parent.registerForEvent(12, this);
      _parent.registerForEvent(13, this);
      // the parent is notified of these events fired from ourselves
      registerForEvent(1, _parent);
      registerForEvent(10, _parent);
      registerForEvent(9, _parent);
      registerForEvent(13, _parent);

      for (int i = 4; i <= 8; i++)
         _parent.registerForEvent(i, this);

   }
}
