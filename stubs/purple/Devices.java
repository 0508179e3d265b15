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
import java.util.regex.Pattern;

/**
 * Object "deviceFactory": the stand-in devices. create() is the one place devices are made (by
 * discovery, and by whatever else finds devices); each also joins the root folder. Events:
 * newDevice, deviceRemoved (StringElem handle) here; newDevices, devicesRemoved (ListElem of
 * handles) on the root folder. Also the rules on devices: RemoveDevice(s), RemoveDevicesByProfile,
 * GetFilteredDevices, Get/SetDeviceNameDisplayOrder (see rule()).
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
    * The devices of the kind the stand-in gives that address, unless it already has one or the kind
    * is not among deviceTypes (null = any): a printer, and its print server when the kind has one.
    * Returns the handles made.
    */
   List<String> create(String address, String community, String profileId, List<String> deviceTypes) {
      List<String> made = new ArrayList<String>();
      DeviceKind kind = DeviceKind.kindOf(address);
      if ((at(address) != null) || ((deviceTypes != null) && !deviceTypes.contains(kind.deviceType))) {
         return made;
      }
      int n = next++;
      Device printer = add(new Device(this, handle + ".devices." + (kind.adapterModel == null ? "prtSnmp" : "prt") + n,
            kind, false, address, community, profileId), made);
      if (kind.adapterModel != null) {
         Device adapter = add(new Device(this, handle + ".devices.adapter" + n, kind, true, address, community, profileId), made);
         printer.get("connectedDevices").addChild(printer.get("connectedDevices").getNumChildren(), new MapElem().add("name", adapter.handle));
         adapter.get("connectedDevices").addChild(0, new MapElem().add("name", printer.handle));
      }
      server.fire(server.rootFolder.handle, "newDevices", handles(made));
      return made;
   }

   private Device add(Device device, List<String> made) {
      devices.put(device.handle, device);
      server.rootFolder.devices.add(device.handle);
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

   /** Removes the devices (with the print servers and printers connected to them). */
   void remove(List<Device> gone) {
      List<String> removed = new ArrayList<String>();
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
         for (int j = 0; j < server.rootFolder.devices.getNumChildren(); j++) {
            if (server.rootFolder.devices.getChild(j).stringValue().equals(device.handle)) {
               server.rootFolder.devices.removeChild(j);
               break;
            }
         }
         removed.add(device.handle);
         server.fire(handle, "deviceRemoved", new StringElem(device.handle));
      }
      if (!removed.isEmpty()) {
         server.fire(server.rootFolder.handle, "devicesRemoved", handles(removed));
      }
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
         return filtered(p.getChild(0), p.getChild(1));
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
         return Server.OK;
      default:
         return null;
      }
      remove(gone);
      return Server.OK;
   }

   /** The devices of the list that pass the filter: an RPN text, or a list of its tokens (DevicePage). */
   private Element filtered(Element filter, Element list) {
      String rpn = "";
      if (filter instanceof ListElem) {
         for (ElementIterator f = filter.iterator(); f.hasNext();) {
            rpn += f.next().stringValue() + "\n";
         }
      } else {
         rpn = filter.stringValue();
      }
      ListElem passed = new ListElem();
      for (ElementIterator i = list.iterator(); i.hasNext();) {
         String name = i.next().stringValue();
         if (devices.containsKey(name) && passes(devices.get(name), rpn)) {
            passed.add(name);
         }
      }
      return passed;
   }

   /**
    * Evaluates a filter in the client's RPN ("path\nvalue\nEQUAL\n...\nAND\n"): operands are
    * attribute paths (a "*" step matches any child) or values (regular expressions, case ignored),
    * operators EQUAL, NOTEQUAL, AND, OR, NOT; "true"/"false" alone are constants.
    */
   static boolean passes(Device device, String rpn) {
      List<Object> stack = new ArrayList<Object>();
      for (String token : rpn.split("\n")) {
         token = token.trim();
         if (token.isEmpty()) {
            continue;
         }
         switch (token) {
         case "EQUAL":
         case "NOTEQUAL":
            String value = (String)pop(stack);
            boolean equal = matches(device, device.data, (String)pop(stack), Pattern.compile(value, Pattern.CASE_INSENSITIVE));
            stack.add(equal == token.equals("EQUAL"));
            break;
         case "AND":
         case "OR":
            boolean b = truth(pop(stack));
            boolean a = truth(pop(stack));
            stack.add(token.equals("AND") ? (a && b) : (a || b));
            break;
         case "NOT":
            stack.add(!truth(pop(stack)));
            break;
         default:
            stack.add(token);
         }
      }
      return (stack.size() == 1) && truth(stack.get(0));
   }

   private static Object pop(List<Object> stack) {
      if (stack.isEmpty()) {
         throw Server.fail("bad filter");
      }
      return stack.remove(stack.size() - 1);
   }

   private static boolean truth(Object o) {
      return (o instanceof Boolean) ? (Boolean)o : "true".equalsIgnoreCase((String)o);
   }

   private static boolean matches(Device device, Element node, String path, Pattern value) {
      if (path.isEmpty()) {
         return (node != null) && !(node instanceof MapElem) && !(node instanceof ListElem) && value.matcher(node.stringValue()).matches();
      }
      int dot = path.indexOf('.');
      String step = (dot < 0) ? path : path.substring(0, dot);
      String rest = (dot < 0) ? "" : path.substring(dot + 1);
      if (step.equals("*") && ((node instanceof MapElem) || (node instanceof ListElem))) {
         for (ElementIterator i = node.iterator(); i.hasNext();) {
            if (matches(device, i.next(), rest, value)) {
               return true;
            }
         }
         return false;
      }
      if ((node == device.data) && !node.hasChild(step)) {
         return matches(device, device.get(step), rest, value);
      }
      return ((node instanceof MapElem) && node.hasChild(step)) && matches(device, node.getChild(step), rest, value);
   }
}
