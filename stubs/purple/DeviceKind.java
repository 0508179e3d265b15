// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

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

   /** The capabilities a device of this kind reports; printers and print servers alike. */
   MapElem capabilities(boolean adapter) {
      MapElem capabilities = new MapElem().add("refresh", "TRUE").add("deviceNames", "TRUE")
            .add("reset", (canReset || adapter) ? "TRUE" : "FALSE");
      if (adapter) {
         // the print-server tasks: firmware, HTTP links, NetWare, SNMP trap destinations
         capabilities.add("flashable", "TRUE").add("httpSettings", "TRUE").add("netware", "TRUE").add("trapSettings", "TRUE");
      }
      return capabilities;
   }
}
