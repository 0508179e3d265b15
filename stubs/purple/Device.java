// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

/**
 * One stand-in device, "deviceFactory.devices.<prt|prtSnmp|adapter><n>", made by Devices.create
 * from its DeviceKind. Attributes (read with getData "<handle>.<path>"): familyId, category,
 * status.deviceStatus [{messageId,severity}], bidiStatus, capabilities.*, connectedDevices {id: {name}}
 * (a printer's print server also with its port, connectedToPrintServerVia),
 * configuration.summary.{modelName,serialNumber,propertyTag}, configuration.{uaa,canonicalUaa,laa}
 * (the hardware address, from n; canonical: its plain digits), configuration.readCommunityName; the getters below are readable
 * as attributes too ("<handle>.getName"). Events: bidiStatus (on refresh), nameChange (StringElem
 * new name), deviceStatus (the new status.deviceStatus). What the printer pages read (supplies,
 * option facts, picture, scanner, operator panel) is added by PrinterFacts.
 *
 * Its settings (settingManager) are kept in settings by name, each with its description and
 * "value" (DeviceKind.settings; read and set through setting/setSetting, see SettingManager). The
 * attributes of DeviceKind.attributes are set with setData like any other, or by the methods of
 * "<handle>.configuration.transportProtocol.<protocol>": changeProtocolState [Yes|No, wait], and
 * for tcp changeIpAddress, changeSubnetMask, changeGateway [address, wait]. A map set on the
 * device's own name ("deviceFactory.devices" attribute "<name>", as the fax page sends it) holds
 * fax settings, merged into its "fax" (see Devices). A print server also has the attributes and
 * methods of PrintServer.
 */
final class Device extends ServerObject {
   static final String[] GETTERS = { "getName", "getDefaultName", "getUserName", "getAddresses", "getAdapterAuthorizedState" };
   /** The tcp address methods and the attribute each sets. */
   static final String[][] TCP_METHODS = { { "changeIpAddress", "ipAddress" }, { "changeSubnetMask", "subnetMask" }, { "changeGateway", "gateway" } };

   final Devices devices;
   final DeviceKind kind;
   final boolean adapter;
   /** The address entered ("a.b.c.d" or a host name); the device is never contacted. */
   final String address;
   /** The discovery profile id that found it, "" for other runs. */
   final String profileId;
   String userName = "";
   /** Settings by name: description and "value". */
   final MapElem settings;
   /** The printer's disk and flash, null when it has none (Storage). */
   final Storage storage;

   Device(Devices devices, int n, DeviceKind kind, boolean adapter, String address, String community, String profileId) {
      super(devices.server, devices.handle + ".devices." + (adapter ? "adapter" : (kind.adapterModel == null) ? "prtSnmp" : "prt") + n);
      this.devices = devices;
      this.kind = kind;
      this.adapter = adapter;
      this.address = address;
      this.profileId = profileId;
      data.add("category", adapter ? "PrintServer" : "Printer");
      data.add("familyId", adapter ? kind.adapterFamilyId : kind.familyId);
      String hardwareAddress = String.format("00:00:00:00:%02X:%02X", (n >> 8) & 255, n & 255);
      data.add("configuration", new MapElem().add("summary", new MapElem().add("modelName", adapter ? kind.adapterModel : kind.model)
            .add("serialNumber", (adapter ? "PS" : "SN") + n).add("propertyTag", ""))
            .add("uaa", hardwareAddress).add("canonicalUaa", hardwareAddress.replace(":", "")).add("laa", "").add("readCommunityName", community));
      data.add("connectedDevices", new MapElem());
      data.add("deviceType", kind.deviceType);
      data.add("capabilities", kind.capabilities(adapter));
      data.add("status", new MapElem().add("deviceStatus", ready()));
      data.add("bidiStatus", "bidiActive");
      Services.describe(this, n);
      settings = kind.settings(adapter);
      MapElem more = kind.attributes(adapter, n, address);
      for (core.ElementIterator i = more.getChild("configuration").iterator(); i.hasNext();) {
         String name = i.nextName();
         data.getChild("configuration").addChild(name, i.next());
      }
      if (more.hasChild("fax")) {
         data.add("fax", more.getChild("fax"));
      }
      if (adapter) {
         PrintServer.describe(this);
      }
      PrinterFacts.add(this);
      storage = adapter ? null : Storage.of(this);
   }

   /**
    * A print server takes some changes its own way (PrintServer.change); the printer pages' facts
    * follow a change, with their events (PrinterFacts).
    */
   void change(String path, Element value) {
      if (!adapter || !PrintServer.change(this, path, value)) {
         super.change(path, value);
      }
      PrinterFacts.changed(this, path);
   }

   /** The value of the setting, or null when the device has none. */
   Element setting(String name) {
      return settings.hasChild(name) ? settings.getChild(name).getChild("value") : null;
   }

   void setSetting(String name, Element value) {
      settings.getChild(name).setChild("value", value);
   }

   /** Its status changes: told to the observers of the path and of "deviceStatus". */
   void status(ListElem status) {
      change("status.deviceStatus", status);
      server.fire(handle, "deviceStatus", status);
   }

   /** The status of a device that is ready. */
   private static ListElem ready() {
      return new ListElem().add(new MapElem().add("messageId", "Ready").add("severity", "Ready"));
   }

   /** Attributes first, then the getters by name. */
   Element get(String path) {
      Element value = super.get(path);
      for (String getter : GETTERS) {
         if ((value == null) && getter.equals(path)) {
            value = call(null, path, new ListElem());
         }
      }
      return value;
   }

   private boolean isIp() {
      return address.matches("[\\d.]+");
   }

   /** The first display rule (Devices.displayOrder) that has a value; user name skipped when !withUser. */
   String name(boolean withUser) {
      for (String rule : devices.displayOrder) {
         String value = rule.equals(Devices.USER) ? (withUser ? userName : "")
               : rule.equals(Devices.HOST) ? (isIp() ? "" : address)
               : rule.equals(Devices.IP) ? (isIp() ? address : "")
               : rule.equals(Devices.MODEL) ? get("configuration.summary.modelName").stringValue() : "";
         if (!value.isEmpty()) {
            return value;
         }
      }
      return address;
   }

   Element call(Session session, String method, ListElem p) {
      // the printer's disk and flash, and its NVRAM variable (Storage)
      if ((storage != null) && (method.startsWith("storageManagement.") || method.contains("Variable"))) {
         return storage.call(method.substring(0, Math.max(method.lastIndexOf('.'), 0)), method.substring(method.lastIndexOf('.') + 1), p);
      }
      if (method.startsWith("configuration.transportProtocol.")) {
         String protocol = method.substring(0, method.lastIndexOf('.'));
         String name = method.substring(protocol.length() + 1);
         if (name.equals("changeProtocolState")) {
            change(protocol + ".enabled", BooleanElem.valueOf(p.getChild(0).stringValue().equals("Yes")));
            return Server.OK;
         }
         for (String[] tcp : TCP_METHODS) {
            if (protocol.endsWith(".tcp") && name.equals(tcp[0])) {
               change(protocol + "." + tcp[1], new StringElem(p.getChild(0).stringValue()));
               return Server.OK;
            }
         }
      }
      switch (method) {
      case "getName":
         return new StringElem(name(true));
      case "getDefaultName":
         return new StringElem(name(false));
      case "getUserName":
         return new StringElem(userName);
      case "setName":
         userName = p.getChild(0).stringValue().trim();
         server.fire(handle, "nameChange", new StringElem(name(true)));
         server.rootFolder.update();
         return Server.OK;
      case "getAddresses":
         return new ListElem().add(new MapElem().add("type", "IP").add("ipAddress", isIp() ? address : "")
               .add("hostName", address).add("ipxAddress", ""));     // no name service here: an IP names itself
      case "getAdapterAuthorizedState":
         return BooleanElem.valueOf(!adapter || setting("general.password").stringValue().isEmpty());
      case "refresh":
         // what the device reports is taken again from its description
         data.setChild("capabilities", kind.capabilities(adapter));
         status(ready());
         change("bidiStatus", new StringElem("bidiActive"));
         return Server.OK;
      case "reset":
         if (!get("capabilities.reset").stringValue().equals("TRUE")) {
            return BooleanElem.FALSE;
         }
         status(ready());
         return BooleanElem.TRUE;
      default:
         Element answer = PrinterFacts.call(this, method, p);
         if ((answer == null) && adapter) {
            answer = PrintServer.call(this, method, p);   // a print server's own
         }
         return (answer != null) ? answer : super.call(session, method, p);
      }
   }
}
