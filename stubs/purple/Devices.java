// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices the server knows ("deviceFactory.devices.prtN"), and the stand-in's own network:
 * device descriptions placed at addresses (plugIn), which nothing reaches over a real network.
 * A discovery run (CallService "Discovery" "Control" ["run", {data: {IP: {include addresses}}}])
 * or nothing else turns the descriptions found at its addresses into devices; it ends with the
 * "discoveryService" event taskStatus [state, taskId]. A device answers getName/setName (event
 * nameChange) and keeps the attributes the client reads (getName, familyId, category,
 * configuration.summary.{modelName,propertyTag,serialNumber}, configuration.{uaa,canonicalUaa,laa},
 * getAddresses, status.deviceStatus, bidiStatus, getAdapterAuthorizedState).
 */
public final class Devices {
   final Server server;
   final List<Device> all = new ArrayList<Device>();
   /** The stand-in network: address to description. */
   final Map<String, MapElem> network = new LinkedHashMap<String, MapElem>();
   MapElem configuration = new MapElem();
   int nextTask = 1;

   Devices(Server server) {
      this.server = server;
   }

   /** For tests: puts a device description on the stand-in network of the current server. */
   public static void plugIn(String address, MapElem description) {
      Server server = Server.get();
      synchronized (server) {
         server.devices.network.put(address, description);
      }
   }

   /** A printer's description, as its adapter would report it. */
   public static MapElem printer(String name, String model, String serial, String hardwareAddress) {
      return new MapElem().add("getName", name).add("familyId", 0x10010).add("category", "Printer")
            .add("configuration", new MapElem().add("summary", new MapElem().add("modelName", model)
                  .add("propertyTag", "").add("serialNumber", serial))
                  .add("uaa", hardwareAddress).add("canonicalUaa", hardwareAddress).add("laa", ""))
            .add("status", new MapElem().add("deviceStatus", new ListElem().add(new MapElem().add("severity", "Ready"))))
            .add("bidiStatus", "bidiActive").add("connectedDevices", new ListElem());
   }

   Element call(String method, ListElem p) {
      switch (method) {
      case "Configure":
         if (p.getChild(0).stringValue().equals("Get")) {
            return configuration;
         }
         configuration = (MapElem)p.getChild(1);
         return Server.OK;
      case "GetUniqueId":
         return new StringElem(p.getChild(0).stringValue() + (nextTask++));
      case "Control":
         if (p.getChild(0).stringValue().equals("run")) {
            MapElem task = (MapElem)p.getChild(1);
            run(task.getChild("data").getChild("IP").getChild("include addresses"));
            server.fire("discoveryService", "taskStatus", new ListElem().add("complete").add(task.getChild("taskId").stringValue()));
            return Server.OK;
         }
         break;
      default:
      }
      throw Server.fail("unknown discovery call: " + method);
   }

   /** Each description at one of the addresses (a pattern allows "*" and "a-b" parts) becomes a device once. */
   private void run(Element addresses) {
      boolean added = false;
      for (ElementIterator i = addresses.iterator(); i.hasNext();) {
         String pattern = i.next().getChild("address").stringValue();
         for (Map.Entry<String, MapElem> entry : network.entrySet()) {
            if ((entry.getKey().equals(pattern) || Filter.inRange(entry.getKey(), pattern)) && (find(entry.getKey()) == null)) {
               all.add(new Device(this, "deviceFactory.devices.prt" + (server.nextId++), entry.getKey(), entry.getValue()));
               added = true;
            }
         }
      }
      if (added) {
         server.rootFolder.update();
      }
   }

   private Device find(String address) {
      for (Device device : all) {
         if (device.address.equals(address)) {
            return device;
         }
      }
      return null;
   }

   /** The devices, of those given, that pass the filter. */
   static ListElem filter(List<Device> devices, Element filter) {
      ListElem passed = new ListElem();
      for (Device device : devices) {
         if (Filter.matches(Filter.list(filter), device)) {
            passed.add(device.handle);
         }
      }
      return passed;
   }

   static final class Device extends ServerObject {
      final String address;

      Device(Devices devices, String handle, String address, MapElem description) {
         super(devices.server, handle);
         this.address = address;
         for (ElementIterator i = description.iterator(); i.hasNext();) {
            String name = i.nextName();
            data.addChild(name, Server.copy(i.next()));
         }
         data.setChild("getAddresses", new ListElem().add(new MapElem().add("ipAddress", address).add("hostName", "")));
         data.setChild("getAdapterAuthorizedState", BooleanElem.TRUE);
      }

      Element call(Session session, String method, ListElem p) {
         switch (method) {
         case "getName":
            return data.getChild("getName");
         case "setName":
            data.setChild("getName", new StringElem(p.getChild(0).stringValue()));
            server.fire(handle, "nameChange", data.getChild("getName"));
            server.rootFolder.update();
            return Server.OK;
         default:
            return super.call(session, method, p);
         }
      }
   }
}
