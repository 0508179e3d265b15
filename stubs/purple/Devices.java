// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object "deviceFactory": the stand-in devices. create() is the one place devices are made (by
 * discovery: profile runs, Quick Find by address); the folders then take them in (Folder.update).
 * Events: newDevice, deviceRemoved (StringElem handle) here; the folders' events (Folder). Also
 * the rules on devices: RemoveDevice(s), RemoveDevicesByProfile, GetFilteredDevices [filter(,
 * devices)] (see Filter), Get/SetDeviceNameDisplayOrder (see rule()).
 */
final class Devices extends ServerObject {
   /** The device-name display rules (label keys), in the server's default order. */
   static final String USER = "DeviceNameRule.UserName";
   static final String HOST = "DeviceNameRule.HostName";
   static final String IP = "DeviceNameRule.IPAddress";
   static final String MODEL = "DeviceNameRule.ModelName";

   final Map<String, Device> devices = new LinkedHashMap<String, Device>();
   List<String> displayOrder = new ArrayList<String>(Arrays.asList(USER, HOST, IP, MODEL));
   private int next = 1;

   Devices(Server server) {
      super(server, "deviceFactory");
   }

   /** The printer (prt/prtSnmp) at that address, or null. */
   Device at(String address) {
      for (Device device : devices.values()) {
         if (device.address.equals(address) && !device.adapter) {
            return device;
         }
      }
      return null;
   }

   /**
    * The devices of the kind the stand-in gives that address, unless it already has one, the kind
    * is not among deviceTypes (null = any), or the address does not resolve (numbers that are no IP
    * address, such as 127.1.1.300): a printer, and its print server when the kind has one.
    * Returns the handles made.
    */
   List<String> create(String address, String community, String profileId, List<String> deviceTypes) {
      List<String> made = new ArrayList<String>();
      DeviceKind kind = DeviceKind.kindOf(address);
      if ((at(address) != null) || ((deviceTypes != null) && !deviceTypes.contains(kind.deviceType))
            || (address.matches("[\\d.]+") && !address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"))) {
         return made;
      }
      int n = next++;
      Device printer = add(new Device(this, n, kind, false, address, community, profileId), made);
      if (kind.adapterModel != null) {
         Device adapter = add(new Device(this, n, kind, true, address, community, profileId), made);
         printer.get("connectedDevices").addChild(adapter.handle.substring(handle.length() + 9), new MapElem().add("name", adapter.handle)
               .add("connectedToPrintServerVia", "1"));
         adapter.get("connectedDevices").addChild(printer.handle.substring(handle.length() + 9), new MapElem().add("name", printer.handle));
         printer.data.setChild("graphicIds", PrinterFacts.graphicIds(printer));
      }
      server.rootFolder.update();
      return made;
   }

   private Device add(Device device, List<String> made) {
      devices.put(device.handle, device);
      made.add(device.handle);
      server.fire(handle, "newDevice", new StringElem(device.handle));
      return device;
   }

   private static ListElem handles(List<String> list) {
      ListElem result = new ListElem();
      for (String h : list) {
         result.add(h);
      }
      return result;
   }

   /**
    * A map set on a device's own name ("devices.<name>", as the fax page sends it) is that device's
    * fax settings: each value in it replaces the one at its path under the device's "fax".
    */
   void change(String path, Element value) {
      Device device = devices.get(handle + "." + path);
      if (device == null) {
         super.change(path, value);
         return;
      }
      merge(device, "fax", value);
   }

   private static void merge(Device device, String path, Element value) {
      if (!(value instanceof MapElem)) {
         device.change(path, value);
         return;
      }
      for (ElementIterator i = value.iterator(); i.hasNext();) {
         String name = i.nextName();
         merge(device, path + "." + name, i.next());
      }
   }

   /** Removes the devices (with the print servers and printers connected to them). */
   void remove(List<Device> gone) {
      for (int i = 0; i < gone.size(); i++) {
         Device device = gone.get(i);
         if (devices.remove(device.handle) == null) {
            continue;
         }
         for (ElementIterator c = device.get("connectedDevices").iterator(); c.hasNext();) {
            Device other = devices.get(c.next().getChild("name").stringValue());
            if (other != null) {
               gone.add(other);
            }
         }
         server.objects.remove(device.handle);
         server.fire(handle, "deviceRemoved", new StringElem(device.handle));
      }
      server.rootFolder.update();
   }

   /** The rules on devices; null when the rule is not one of them. */
   Element rule(String rule, ListElem p) {
      List<Device> gone = new ArrayList<Device>();
      switch (rule) {
      case "RemoveDevice":
         gone.add((Device)server.object(p.getChild(0).stringValue()));
         break;
      case "RemoveDevices":
         gone.addAll(devices.values());
         break;
      case "RemoveDevicesByProfile":
         // the id comes as an integer here and as text elsewhere: both name the same profile
         for (Device device : devices.values()) {
            if (device.profileId.equals(p.getChild(0).stringValue())) {
               gone.add(device);
            }
         }
         break;
      case "GetFilteredDevices":
         List<Device> from = new ArrayList<Device>(devices.values());
         if (p.getNumChildren() > 1) {
            from.clear();
            for (ElementIterator i = p.getChild(1).iterator(); i.hasNext();) {
               Device device = devices.get(i.next().stringValue());
               if (device != null) {
                  from.add(device);
               }
            }
         }
         return filter(from, p.getChild(0));
      case "GetDeviceNameDisplayOrder":
         return handles(displayOrder);
      case "SetDeviceNameDisplayOrder":
         List<String> order = new ArrayList<String>();
         for (ElementIterator i = p.iterator(); i.hasNext();) {
            order.add(i.next().stringValue());
         }
         if (!order.containsAll(displayOrder) || (order.size() != displayOrder.size())) {
            throw Server.fail("not an order of the display rules: " + p);
         }
         displayOrder = order;
         for (Device device : devices.values()) {
            server.fire(device.handle, "nameChange", new StringElem(device.name(true)));
         }
         server.rootFolder.update();
         return Server.OK;
      default:
         return null;
      }
      remove(gone);
      return Server.OK;
   }

   /** The devices, of those given, that pass the filter (see Filter). */
   static ListElem filter(List<Device> devices, Element filter) {
      ListElem tokens = Filter.list(filter);
      ListElem passed = new ListElem();
      for (Device device : devices) {
         if (Filter.matches(tokens, device)) {
            passed.add(device.handle);
         }
      }
      return passed;
   }
}
