package com.dranotia.markvision.taskprovision;

import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPListCell;

import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

/**
 * A task the user can launch: an id (the key under "Tasks" in the MarkVision
 * configuration), a title, an icon and whether the user may use it. Clients
 * attach their own objects to a task by name (e.g. "menuItem",
 * "toolButton").
 * <p>
 * Tasks compare by identity, so they can serve as hash keys while their
 * titles change.
 */
public class Task implements MVPListCell
{
   String _id;
   String _title;
   ImageIcon _icon;
   boolean _accessible;
   /**
    * This is a Hashtable, so put with a null name or a null value throws NullPointerException.
    */
   Hashtable _properties = new Hashtable();

   //----------------------------------------------------------------------------

   /**
    * Creates a task.
    *
    * @param id the task id
    * @param title the title shown to the user
    * @param icon the icon, or null
    * @param accessible whether the user holds the privilege for the task
    */
   public Task(String id, String title, ImageIcon icon, boolean accessible)
   {
      _id = id;
      _title = title;
      _icon = icon;
      _accessible = accessible;
   }

   //----------------------------------------------------------------------------

   public String getId()
   {
      return _id;
   }

   public String getTitle()
   {
      return _title;
   }

   /**
    * equals and hashCode are not overridden, so changing the title leaves the task's place in hash
    * maps unchanged. toString returns the new title from now on.
    */
   public void setTitle(String title)
   {
      _title = title;
   }

   /**
    * Returns the icon, or null if the task has none.
    */
   public ImageIcon getIcon()
   {
      return _icon;
   }

   public boolean isAccessible()
   {
      return _accessible;
   }

   /**
    * Returns the label "&lt;id&gt;Description" if one is defined, else the
    * title.
    */
   public String getDescription()
   {
      try
      {
         // For example, id "Discovery" looks up "DiscoveryDescription". When that label is
         // missing, the description is the title, which may be null.
         return LabelResourceManager.getStringWithException(_id + "Description");
      }
      catch (MissingResourceException e)
      {
         return _title;
      }
   }

   /**
    * Returns the description.
    *
    * @see MVPListCell#getToolTipText()
    */
   public String getToolTipText()
   {
      return getDescription();
   }

   //----------------------------------------------------------------------------

   /**
    * Attaches an object to the task under a name.
    *
    * @return the object previously attached under the name, or null
    */
   public Object put(String name, Object value)
   {
      // The name and the value must not be null, because Hashtable rejects both.
      return _properties.put(name, value);
   }

   /**
    * Returns the object attached under a name, or null.
    */
   public Object get(String name)
   {
      return _properties.get(name);
   }

   /**
    * Detaches the object attached under a name.
    *
    * @return the detached object, or null
    */
   public Object remove(String name)
   {
      return _properties.remove(name);
   }

   //----------------------------------------------------------------------------

   /**
    * Returns the title, so lists and sorted models show and order tasks by it.
    */
   public String toString()
   {
      // This is null when the task has no title.
      return _title;
   }

   //----------------------------------------------------------------------------
}
