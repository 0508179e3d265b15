/*
 * Decides which connected devices fall outside the current discovery profile, and can add those
 * devices to it. The constructor fetches the profile through the conduit's CallService rule. It
 * turns the profile's IP and IPX include and exclude entries into comparator objects held in four
 * lists. Each public entry point first resolves the given device ids into a map from id to address
 * elements that carry a read community name. It then tests every address against the comparators,
 * and a device counts as inside once any one of its addresses is included and not excluded.
 * addDevicesOutsideProfile writes the devices that are outside into the profile's include lists
 * and sends the whole profile back with a Set request.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to determine if a MarkVision device falls outside the
 * discovery profile.
 */
public class DiscoveryProfileComparator
{
   /**
    * This method adds to a discovery profile any devices that it can't see.
    * @param connectedDevices list of connected devices.
    */
   public void addDevicesOutsideProfile(Element connectedDevices)
      throws OutputConduitException
   {
   	  // Both steps use the same map. Every id from connectedDevices gets an entry in it, so each
   	  // id reported as outside can be looked up below. An empty result leaves the profile
   	  // untouched and sends nothing.
   	  HashMap devMap = getAddressesAndCommunityNames(connectedDevices);
   	  LinkedList devices = getDevicesOutsideProfile(connectedDevices, devMap);
   	  if (devices.size() > 0)
   	  {
   	     Element dataElem = _profile.getChild("data");
   	     ListElem ipElem;
   	  try
   	  {
   	     // A missing IP section or include list raises ObjectStoreException, and a fresh list is
   	     // used instead; it is attached to the profile further down. An existing list is appended
   	     // to in place.
   	     ipElem = (ListElem)dataElem.getChild("IP").getChild("include addresses");
   	  }
   	  catch (ObjectStoreException e)
   	  {
   	     ipElem = new ListElem();
   	  }
   	  ListElem ipxElem;
   	  try
   	  {
   	     ipxElem = (ListElem)dataElem.getChild("IPX").getChild("include addresses");
   	  }
   	  catch (ObjectStoreException e)
   	  {
   	     ipxElem = new ListElem();
   	  }
   	  Iterator it = devices.iterator();
   	  while (it.hasNext())
   	  {
   	     String address = (String)it.next();
   	     Element addressElem = (Element)devMap.get(address);
   	     // Only the device's first address element is copied into the profile.
   	     addressElem = addressElem.getChild(0);
   	     MapElem n = new MapElem();
   	     // An IP entry stores the host name as its address and fills both community fields from
   	     // the device's read community name. Any other type is taken as IPX and stores only the
   	     // IPX address.
   	     if (addressElem.getChild("type").stringValue().equals("IP"))
   	     {
   	       n.addChild("address", addressElem.getChild("hostName"));
   	       n.addChild("readCommunityName", addressElem.getChild("readCommunityName"));
   	       n.addChild("writeCommunityName", addressElem.getChild("readCommunityName"));
   	       ipElem.add(n);
   	     }
   	     else
   	     {
   	       n.addChild("address", addressElem.getChild("ipxAddress"));
   	   	   ipxElem.add(n);
   	     }
   	  }
   	  if (ipElem.getNumChildren() > 0)
   	  {
      	 // A missing IP section is created with default adapter types and discovery methods. The
      	 // include list is set on it afterwards, which also attaches a list that came from the
      	 // catch above.
      	 if (!dataElem.hasChild("IP"))
      	 {
   	        MapElem n = new MapElem();
   	        ListElem adaptorTypes = new ListElem();
   	        adaptorTypes.add("Dranotia");
   	        adaptorTypes.add("Generic SNMP");
   	        ListElem methods = new ListElem();
   	        methods.add("IP Unicast");
   	        methods.add("SLP Multicast");
   	        methods.add("SLP Listen");
   	        n.addChild("adapter types", adaptorTypes);
   	        n.addChild("methods", methods);
   	        dataElem.addChild("IP", n);
         }
         dataElem.getChild("IP").addChild("include addresses", ipElem);
   	  }
   	  if (ipxElem.getNumChildren() > 0)
   	  {
      	 // A missing IPX section is created with IPX Broadcast as its only method before its
      	 // include list is set.
      	 if (!dataElem.hasChild("IPX"))
      	 {
   	        MapElem n = new MapElem();
   	        ListElem methods = new ListElem();
   	        methods.add("IPX Broadcast");
   	        n.addChild("methods", methods);
   	        dataElem.addChild("IPX", n);
         }
         dataElem.getChild("IPX").addChild("include addresses", ipxElem);
   	  }
   	  // The whole profile, including every section it already had, is sent back as a Set request
   	  // to the Discovery service.
   	  _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(_profile)));
   	  }
   }
   /**
    * This method uses the devices provides and returns a list of the device
    * addresses that can't be seen using this discovery profile.
    */
   public LinkedList getDevicesOutsideProfile(Element connectedDevices)
      throws GetDataException
   {
   	  HashMap devMap = null;
   	  try
   	  {
   	     devMap = getAddressesAndCommunityNames(connectedDevices);
   	  }
   	  catch (GetDataException e)
   	  {
   	     // If the device data cannot be fetched, an empty map is used. Every id then has no
   	     // addresses, so every id is returned as outside the profile.
   	     devMap = new HashMap();   	     
   	  }
   	  LinkedList devices = getDevicesOutsideProfile(connectedDevices, devMap);
      return devices;
   }
   /**
    * Returns a new IPComparator based on the address/range.
    */
   private IPComparator createIPComparator(String address, String communityName)
   {
   	  try
   	  {
   	     int pos = address.indexOf('-');
   	     if(pos != -1)
   	     {
   	        return new IPRangeComparator(getIPAddress(address.substring(0, pos)),
   	                getIPAddress(address.substring(pos+1)), communityName);   	                	        
   	     }
   	     return new IPAddressComparator(getIPAddress(address), getIPMask(address), communityName);
   	  }
   	  catch(NumberFormatException e)
   	  {
   	     // A part that is not a number, as in a host name like printserver, makes parsing throw
   	     // NumberFormatException. The entry is then matched as an exact host name.
   	     return new IPHostNameComparator(address, communityName);
   	  }
   }
   /**
    * Returns a map of addresses and community names for each device in the
    * passed in list of connected devices.
    */
   private HashMap getAddressesAndCommunityNames(Element connectedDevices)
   	  throws GetDataException
   {
   	  //Get families of devices in connectedDevices
   	  Vector familyIds = new Vector(connectedDevices.getNumChildren(), 1);
   	  ElementIterator iter = connectedDevices.iterator();
   	  while(iter.hasNext())
   	  {
   	     familyIds.addElement((iter.next()).stringValue() + ".familyId");
   	  }
   	  // One batched getData call returns a table keyed by the requested strings, so each value is
   	  // found again under id + ".familyId".
   	  Hashtable hash = _conduit.getData(familyIds);
   	  //Get connected devices for devices whose family id is in range
   	  HashMap childMap = new HashMap(connectedDevices.getNumChildren());
   	  Vector connectedIds = new Vector(connectedDevices.getNumChildren(), 1);
   	  iter = connectedDevices.iterator();
   	  while(iter.hasNext())
   	  {
   	     String id = (iter.next()).stringValue();
   	     int familyVal = ((Element)hash.get(id + ".familyId")).intValue();
   	     // Only ids whose family value lies in 0 to 65535 have their connectedDevices fetched.
   	     // Every other id is treated as a device itself below.
   	     if(familyVal > -1 && familyVal < 65536)
   	     {
   	        connectedIds.addElement(id + ".connectedDevices");   	        
   	     }
      }
      if(connectedIds.size() > 0)
      {
   	     hash = _conduit.getData(connectedIds);
   	     Enumeration keys = hash.keys();
   	     String key;
   	     while(keys.hasMoreElements())
   	     {
   	        key = (String)keys.nextElement();
   	        // Strips the suffix so childMap is keyed by the original id; for example,
   	        // dev7.connectedDevices becomes dev7.
   	        childMap.put(key.substring(0, key.length() - ".connectedDevices".length()), hash.get(key));
   	     }
      }
      //Get real list of devices from connectedDevices
   	  Vector devices = new Vector(connectedDevices.getNumChildren() * 2, 3);
   	  iter = connectedDevices.iterator();
   	  while(iter.hasNext())
   	  {
   	     String child = (iter.next()).stringValue();
   	     if(childMap.containsKey(child))
   	     {
   	        ElementIterator childIter = ((Element)childMap.get(child)).iterator();
   	        while(childIter.hasNext())
   	        {
   	           // The child's name replaces the parent id in this local, so the child device is
   	           // requested rather than the parent.
   	           child = ((childIter.next()).getChild("name")).stringValue();
   	           if(!devices.contains(child + ".getAddresses"))
   	           {
   	              devices.addElement(child + ".getAddresses");
   	              devices.addElement(child + ".configuration.readCommunityName");   	              
   	           }
   	        }
   	     }
   	     else if (!devices.contains(child + ".getAddresses"))
   	     {
   	        devices.addElement(child + ".getAddresses");
   	        devices.addElement(child + ".configuration.readCommunityName");
   	     }
   	  }
   	  //Construct map of real devices and their addresses/communityNames
   	  hash = _conduit.getData(devices);
   	  HashMap result = new HashMap(connectedDevices.getNumChildren()); 
   	  String child;
   	  ElementIterator addressIter;
   	  iter = connectedDevices.iterator();
   	  while(iter.hasNext())
   	  {
   	     child = (iter.next()).stringValue();
   	     ListElem addresses = new ListElem();
   	     if(childMap.containsKey(child))
   	     {
   	        ElementIterator childIter = ((Element)childMap.get(child)).iterator();
   	        while(childIter.hasNext())
   	        {
   	           String newChild = ((childIter.next()).getChild("name")).stringValue();
   	           Element cn = (Element)hash.get(newChild + ".configuration.readCommunityName");
   	           addressIter = ((Element)hash.get(newChild + ".getAddresses")).iterator();
   	           while(addressIter.hasNext())
   	           {
   	              Element e = addressIter.next();
   	              // The community name is added onto each returned address element itself. Later
   	              // checks read it as readCommunityName beside the address fields.
   	              e.addChild("readCommunityName", cn);
   	              addresses.add(e);
   	           }
   	        }
   	     }
   	     else
   	     {
   	        Element cn = (Element)hash.get(child + ".configuration.readCommunityName");
   	        addressIter = ((Element)hash.get(child + ".getAddresses")).iterator();
   	        while(addressIter.hasNext())
   	        {
   	           Element e = addressIter.next();
   	           e.addChild("readCommunityName", cn);
   	           addresses.add(e);
   	        }
   	     }
   	     // Each entry is keyed by the id that was passed in, not by child names, and may hold an
   	     // empty list.
   	     result.put(child, addresses);
   	  }
   	  return result;
   }
   /**
    * This method uses the address/community name map along with the list of
    * devices we are checking for to figure out which if any devices don't
    * fall under the discovery profile.
    */
   private LinkedList getDevicesOutsideProfile(Element connectedDevices, HashMap devMap)
   {
   	  // Collects ids in input order for which no address is accepted. An id missing from devMap,
   	  // or with an empty list, counts as outside.
   	  LinkedList devices = new LinkedList();
   	  ElementIterator iter = connectedDevices.iterator();
   	  while(iter.hasNext())
   	  {
   	     boolean found = false;
   	     String address = iter.next().stringValue();
         Element addresses = (Element)devMap.get(address);
         if (addresses != null)
         {
         	Iterator it2;
            ElementIterator addressIter = addresses.iterator();
            // Stops at the first accepted address. An address that is included but then excluded
            // leaves found false, so the next address is tried.
            while (addressIter.hasNext() && !found)
            {
      	       Element e = addressIter.next();
     	       if (e.hasChild("ipAddress"))
      	       {
      	          String ipAddress = (e.getChild("ipAddress")).stringValue();
      	          String hostName = (e.getChild("hostName")).stringValue();
      	          String communityName = (e.getChild("readCommunityName")).stringValue();
      	          IPComparator comp;
      	          it2 = _ipIncludeComparators.iterator();
      	          while (it2.hasNext() && !found)
      	          {
      	             comp = (IPComparator)it2.next();
      	             // Include entries also need the community name to match, and either the
      	             // numeric address or the host name may match.
      	             found = comp.checkAddress(ipAddress, communityName) ||
      	             			 comp.checkAddress(hostName, communityName);
      	          }
      	          it2 = _ipExcludeComparators.iterator();
      	          // Each exclude entry turns found off if it matches either form, whatever the
      	          // community name; the loop ends at the first match.
      	          while (it2.hasNext() && found)
      	          {
      	             comp = (IPComparator)it2.next();
      	             found = !comp.checkAddress(ipAddress) && !comp.checkAddress(hostName);
      	          }
               }
               else if (e.hasChild("ipxAddress"))
               {
                  // IPX addresses are matched by prefix against the include entries and then the
                  // exclude entries, in the same way. An address element with neither field is
                  // skipped.
                  it2 = _ipxIncludeComparators.iterator();
      	          while (it2.hasNext() && !found)
      	          {
      	             found = ((IPXComparator)it2.next()).checkAddress((e.getChild("ipxAddress")).stringValue());
      	          }
      	          it2 = _ipxExcludeComparators.iterator();
      	          while (it2.hasNext() && found)
      	          {
      	             found = !((IPXComparator)it2.next()).checkAddress((e.getChild("ipxAddress")).stringValue());
      	          }
               }
            }
         }
         if (!found)
         {
         	devices.add(address);
         }
      }
      return devices;
   }
   /**
    * This interface is used by the comparator classes.
    */
   public interface IPComparator {
   /**
    * Returns true if the incoming address and community name is contained in this
    * range.
    */
   boolean checkAddress(String address, String communityName);
   /**
    * Returns true if the incoming address is contained in any ranges.
    */
   boolean checkAddress(String address);
   } // End of IPComparator
   /**
    * utility function used to convert an address into a binary representation.
    */
   protected static long getIPAddress(String address)
      throws NumberFormatException
   {
      StringTokenizer tokens = new StringTokenizer(address, "./");
      long result = 0;
      result = Long.parseLong(tokens.nextToken()) * 65536 * 256;
      result += Long.parseLong(tokens.nextToken()) * 65536;
      result += Long.parseLong(tokens.nextToken()) * 256;
      result += Long.parseLong(tokens.nextToken());
      return result;
   }
   /**
    * utility function used to convert an address into a subnet mask.
    */
   protected static long getIPMask(String address)
      throws NumberFormatException
   {
      long result = 0;
      long mask = 1;
      // Sets the low (32 - bits) bits, which cover the host part. For example, /24 gives 255 and
      // /16 gives 65535. Without a slash the mask is 0, so the address must match exactly.
      int pos = address.indexOf("/");
      if(pos != -1)
      {
         long e = Long.parseLong(address.substring(pos + 1));
         for(long i = 0; i < (32 - e); i++)
         {
            result += mask;
            mask *= 2;
         }
      }
      return result;
   }
   /**
    * This class is used to compare single IP addresses.
    */
   class IPAddressComparator implements IPComparator
   {
 	  long _address;
	  long _mask;
      String _communityName;
      public boolean checkAddress(String address, String communityName)
      {
   	     // Community names must match exactly before the address is tested; the address test is
   	     // skipped otherwise.
   	     return communityName.equals(_communityName) && checkAddress(address);
      }
      public boolean checkAddress(String address)
      {
   	     try
   	     {
   	        return (_address | _mask) == (getIPAddress(address) | _mask);
   	     }
   	     catch (NumberFormatException nfe)
   	     {
   	     }
   	     return false;
      }
      protected IPAddressComparator(long address, long mask, String communityName)
      {
   	     _address = address;
   	     _mask = mask;
         _communityName = communityName;
      }
   } // End of IPAddressComparator
   /**
    * This class is used to compare hostnames
    */
   class IPHostNameComparator implements IPComparator
   {
 	  String _hostName;
      String _communityName;
      public boolean checkAddress(String address, String communityName)
      {
   	     return communityName.equals(_communityName) && checkAddress(address);
      }
      public boolean checkAddress(String address)
      {
   	     // Host names must match exactly, including case.
   	     return address.equals(_hostName);
      }
      protected IPHostNameComparator(String hostName, String communityName)
      {
   	     _hostName = hostName;
         _communityName = communityName;
      }
   } // End of IPHostNameComparator
   /**
    * This class is used to compare a range of IP addresses.
    */
   class IPRangeComparator implements IPComparator
   {
 	  long _lowAddress;
	  long _highAddress;
      String _communityName;
      public boolean checkAddress(String address, String communityName)
      {
   	     return communityName.equals(_communityName) && checkAddress(address);
      }
      public boolean checkAddress(String address)
      {
   	     try
   	     {
   	        long e = getIPAddress(address);
   	        // Both bounds are inclusive, and an address that does not parse is never in range.
   	        return e >= _lowAddress && e <= _highAddress;
   	     }
   	     catch (NumberFormatException nfe)
   	     {
   	     }
   	     return false;
      }
      protected IPRangeComparator(long lowAddress, long highAddress, String communityName)
      {
   	     _lowAddress = lowAddress;
   	     _highAddress = highAddress;
         _communityName = communityName;
      }
   } // End of IPRangeComparator
   /**
    * This class is used to compare an IPX address.
    */
   class IPXComparator
   {
 	  String _networkAddress;
 	  public boolean checkAddress(String address)
 	  {
 	  	 // An IPX address matches when it begins with the configured network address text.
 	  	 return address.startsWith(_networkAddress);
 	  }
   	  protected IPXComparator(String networkAddress)
   	  {
   		  _networkAddress = networkAddress;
   	  }
   } // End of IPXComparator

   OutputConduit _conduit;
   /**
    * Holds the profile as fetched in the constructor; addDevicesOutsideProfile changes it and
    * sends it back.
    */
   Element _profile;
   /**
    * These four lists are filled only in the constructor. Entries added by
    * addDevicesOutsideProfile are therefore not seen by later checks on this object.
    */
   LinkedList _ipIncludeComparators = new LinkedList();
   LinkedList _ipExcludeComparators = new LinkedList();
   LinkedList _ipxIncludeComparators = new LinkedList();
   LinkedList _ipxExcludeComparators = new LinkedList();
   /**
    * Construct a new DiscoveryProfileComparator.
    */
   public DiscoveryProfileComparator(OutputConduit conduit)
   	  throws RuleException
   {
   	  _conduit = conduit;
   	  // The profile is fetched once, and a RuleException from this call propagates out of the
   	  // constructor.
   	  _profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
   	  Element dataElem = _profile.getChild("data");
   	  if (dataElem.hasChild("IP"))
   	  {
   	     if (dataElem.getChild("IP").hasChild("include addresses"))
   	     {
   	        Element subEntry = dataElem.getChild("IP").getChild("include addresses");
   	        ElementIterator iter = subEntry.iterator();
   	        Element subSubEntry;
   	        while (iter.hasNext())
   	        {
   	           subSubEntry = iter.next();
   	           _ipIncludeComparators.add(createIPComparator((subSubEntry.getChild("address")).stringValue(),
   	                                     (subSubEntry.getChild("readCommunityName")).stringValue()));
   	        }
   	     }
   	     if (dataElem.getChild("IP").hasChild("exclude addresses"))
   	     {
   	        Element subEntry = dataElem.getChild("IP").getChild("exclude addresses");
   	        ElementIterator iter = subEntry.iterator();
   	        Element subSubEntry;
   	        while (iter.hasNext())
   	        {
   	           subSubEntry = iter.next();
   	           // Exclude entries carry no community name, so they are only ever tested with the
   	           // one-argument checkAddress.
   	           _ipExcludeComparators.add(createIPComparator((subSubEntry.getChild("address")).stringValue(), null));
   	        }
   	     }
   	  }
   	  if (dataElem.hasChild("IPX"))
   	  {
   	     if (dataElem.getChild("IPX").hasChild("include addresses"))
   	     {
   	        Element subEntry = dataElem.getChild("IPX").getChild("include addresses");
   	        ElementIterator iter = subEntry.iterator();
   	        while (iter.hasNext())
   	        {
   	           // Each IPX include or exclude entry becomes a prefix comparator on its address
   	           // text.
   	           _ipxIncludeComparators.add(new IPXComparator((iter.next().getChild("address")).stringValue()));
   	        }
   	     }
   	     if (dataElem.getChild("IPX").hasChild("exclude addresses"))
   	     {
   	        Element subEntry = dataElem.getChild("IPX").getChild("exclude addresses");
   	        ElementIterator iter = subEntry.iterator();
   	        while (iter.hasNext())
   	        {
   	           _ipxExcludeComparators.add(new IPXComparator((iter.next().getChild("address")).stringValue()));
   	        }
   	     }
   	  }
   }
}
