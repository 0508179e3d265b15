package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * A device policy as the policy lists show it (ApplyDevicePolicies, CheckPolicyConformance): its
 * name, which is its text, its type (Printer or PrintServer), description and id, and whether the
 * devices of the page include one of its type (capable).
 */
public class PolicyLabel
{
   // The icons of the policy types in the shared icons (ApplyDevicePolicies' list renderer).
   static
   {
      try
      {
         VisualProxy._icons.put("PRINTER INDEX", new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode.Printer"))));
         VisualProxy._icons.put("SERVER INDEX", new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode.PrintServer"))));
      }
      catch (IOException e)
      {
         System.err.println("Error loading Policy icons: " + e.getMessage());
      }
   }

   String _name;
   String _type;
   String _description;
   String _id;
   /**
    * A policy can be applied until setCapable(false) is called.
    */
   boolean _capable = true;

   public PolicyLabel(String name, String type, String description)
   {
      _name = name;
      _type = type;
      _description = description;
   }

   public PolicyLabel(String name, String type, String description, String id)
   {
      this(name, type, description);
      _id = id;
   }

   public String getId()
   {
      return _id;
   }

   public void setId(String id)
   {
      _id = id;
   }

   public String getType()
   {
      return _type;
   }

   public String getDescription()
   {
      return _description;
   }

   /** The policy can be applied: some device of the page is of its type. */
   public boolean isEnabled()
   {
      // isEnabled gives the same answer as isCapable.
      return _capable;
   }

   public boolean isCapable()
   {
      return _capable;
   }

   public void setCapable(boolean capable)
   {
      _capable = capable;
   }

   public String toString()
   {
      return _name;
   }
}
