// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.ListElem;
import core.MapElem;

/**
 * The kinds of stand-in device, described here in one place: what the client reads of a device
 * (category, familyId, model, status, capabilities) and, for a printer on a print server, the
 * print server it is connected to. The real server learns these from the devices on the network;
 * these machines have none, so discovery picks a kind for each address it is given (kindOf) and
 * nothing is ever sent to that address.
 *
 * Each kind: printer (prt, category Printer, familyId 0..65535) with its print server (adapter,
 * category PrintServer, familyId below -1), or a generic SNMP printer alone (prtSnmp, as the real
 * server names devices it reaches only by SNMP). deviceType is the profile's "deviceTypes" entry
 * that finds it. A print server with a password asks for it before its settings change
 * (getAdapterAuthorizedState false); the client compares the typed text, upper-cased, with it.
 * The settings (settingManager) and the attributes that settings pages read are the same for every
 * kind: settings(), attributes().
 */
enum DeviceKind {
   /** A network printer with its internal print server, no device password. */
   LASER("DRANOTIA", "Printer Manager Laser 40", 412, "Internal Print Server", -2, "", true),
   /** A printer on an external print server that has a device password. */
   EXTERNAL("DRANOTIA", "Printer Manager Laser 20", 408, "External Print Server 3", -3, "ADMIN7", true),
   /** A printer of another vendor, reached by SNMP only: no print server, no reset. */
   GENERIC("GENERIC SNMP", "Generic SNMP Printer", 65000, null, 0, null, false);

   final String deviceType;
   final String model;
   final int familyId;
   /** The model of the print server, or null when the printer has none. */
   final String adapterModel;
   final int adapterFamilyId;
   /** The print server's device password ("" none). */
   final String password;
   final boolean canReset;

   DeviceKind(String deviceType, String model, int familyId, String adapterModel, int adapterFamilyId,
         String password, boolean canReset) {
      this.deviceType = deviceType;
      this.model = model;
      this.familyId = familyId;
      this.adapterModel = adapterModel;
      this.adapterFamilyId = adapterFamilyId;
      this.password = password;
      this.canReset = canReset;
   }

   /**
    * The kind the stand-in gives an address: by the last number of an IP address (or the length of
    * a host name), modulo 3, in the order above. So 127.0.0.3 is a LASER, .4 an EXTERNAL, .5 a GENERIC.
    */
   static DeviceKind kindOf(String address) {
      String last = address.substring(address.lastIndexOf('.') + 1);
      int n = last.matches("\\d+") ? Integer.parseInt(last) : address.length();
      return values()[n % 3];
   }

   /**
    * The settings of a printer or print server of this kind, by name: what GetSettingInfo gives of
    * each (less "current") with the device's first value under "value" (Device keeps them, see
    * SettingManager). Choices are "<n>.value"/"<n>.text" (texts are label keys); commandType
    * Integer has minimum and maximum, String maximumLength; Composite is a list of rows of its
    * fields, keyed by the field primaryKey.
    */
   MapElem settings(boolean adapter) {
      if (!adapter) {
         return new MapElem().add("quality.resolution", choices(600, 300, "Resolution300", 600, "Resolution600", 1200, "Resolution1200"))
               .add("quality.printDarkness", choices(2, 0, "1 Lightest", 1, "2 Light", 2, "3 Normal", 3, "4 Dark", 4, "5 Darkest"))
               .add("quality.tonerDarkness", setting("Integer", 8).add("minimum", 1).add("maximum", 10))
               .add("setup.powerSaver", setting("Boolean", true))
               .add("general.location", setting("String", "").add("maximumLength", 32));
      }
      MapElem destinations = setting("Composite", new ListElem().add(new MapElem().add("Name", "Sales").add("number", "5550100").add("resolution", "0"))
            .add(new MapElem().add("Name", "Support").add("number", "5550199").add("resolution", "1")));
      destinations.getChild("variableInformation").addChild("fields", new ListElem()
            .add(new MapElem().add("title", "Name").add("maximumLength", 16))
            .add(new MapElem().add("title", "number").add("supportedCharacters", "0123456789-,#*() ").add("maximumLength", 64))
            .add(new MapElem().add("title", "resolution").add("0.value", "0").add("0.text", "Standard").add("1.value", "1").add("1.text", "Fine")));
      destinations.getChild("variableInformation").addChild("primaryKey", new core.IntegerElem(0));
      destinations.getChild("variableInformation").addChild("supportedOperations", new ListElem().add("add").add("modify").add("remove").add("removeAll"));
      return new MapElem().add("general.password", setting("String", password).add("maximumLength", 8))
            .add("general.contactName", setting("String", "").add("maximumLength", 32))
            .add("general.contactLocation", setting("String", "").add("maximumLength", 32))
            .add("fax.general.faxMode", choices(0, 0, "Analog", 1, "FaxServer"))
            .add("destinations.fax", destinations);
   }

   private static MapElem setting(String type, Object value) {
      return new MapElem().add("variableInformation", new MapElem().add("commandType", type)).add("value", value);
   }

   /** A setting with choices: its value, then each choice's value and text. */
   private static MapElem choices(Object value, Object... choices) {
      MapElem setting = setting("Enumeration", value);
      for (int i = 0; i < choices.length; i += 2) {
         setting.add((i / 2) + ".value", choices[i]).add((i / 2) + ".text", choices[i + 1]);
      }
      return setting;
   }

   /**
    * The attributes that settings pages read, beside those every device has: of a printer its
    * memory, of a print server its transport protocols and its fax settings (one map, which the
    * fax page reads and sets whole); n is the device number.
    */
   MapElem attributes(boolean adapter, int n, String address) {
      if (!adapter) {
         return new MapElem().add("configuration", new MapElem().add("memory", new MapElem().add("installed", 64 * 1024 * 1024)));
      }
      return new MapElem().add("configuration", new MapElem().add("transportProtocol", new MapElem()
            .add("tcp", new MapElem().add("enabled", true).add("checkDisable", true)
                  .add("ipAddress", address.matches("[\\d.]+") ? address : "0.0.0.0").add("subnetMask", "255.255.255.0").add("gateway", "0.0.0.0"))
            .add("appleTalk", new MapElem().add("enabled", false).add("checkDisable", true)
                  .add("availableZones", new ListElem().add("Engineering").add("Sales")))
            .add("lexLink", new MapElem().add("enabled", true).add("checkDisable", true).add("nickname", "PS" + n))))
            .add("fax", new MapElem().add("analog", new MapElem().add("stationId", "").add("ringsToAnswer", 1))
                  .add("server", new MapElem().add("address", "")));
   }

   /** The capabilities a device of this kind reports; printers and print servers alike. */
   MapElem capabilities(boolean adapter) {
      MapElem capabilities = new MapElem().add("refresh", "TRUE").add("deviceNames", "TRUE")
            .add("reset", (canReset || adapter) ? "TRUE" : "FALSE")
            // the exports and statistics of the printers of this maker (Services)
            .add("statistics", (adapter || (adapterModel == null)) ? "FALSE" : "TRUE")
            .add("jobAccounting", (adapter || (adapterModel == null)) ? "FALSE" : "TRUE")
            .add("variableChange", (adapter || (adapterModel == null)) ? "FALSE" : "TRUE")
            .add("scanning", (adapter && (this == EXTERNAL)) ? "TRUE" : "FALSE")   // a scan unit (PrinterFacts)
            // the devices of this maker, which the device policies serve
            .add("menuedOpPanel", (adapterModel != null) ? "TRUE" : "FALSE");
      if (adapter) {
         // the print-server tasks: firmware, HTTP links, NetWare, SNMP trap destinations
         capabilities.add("flashable", "TRUE").add("httpSettings", "TRUE").add("netware", "TRUE").add("trapSettings", "TRUE");
      }
      // the printer's disk and flash (Storage)
      return (adapter || (this == GENERIC)) ? capabilities : capabilities.add("storageManagement", Storage.capabilities(this));
   }
}
