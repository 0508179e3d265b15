// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.nio.charset.StandardCharsets;

/**
 * What the stand-in's print servers (Device, adapter) report and do besides the device's own:
 * firmware (flashFileIds [{flashFileId, codeLevel}], FlashStatus {flashStatusString,
 * percentComplete}, event FlashStatus), HTTP links (configuration.httpSettings, method
 * resetAllLinks there; the setting http.link1.link gives the rules of a link URL) and SNMP trap destinations (configuration.trapSettings.ip.trapDestinations:
 * four slots {address, index, mask}, "0.0.0.0" = free) and NetWare (configuration.netwareSettings, see
 * netware(), and configuration.transportProtocol.ipx; method resetNetwareProtocol). Nothing is sent
 * to a device.
 *
 * Also the objects "Resource" (getResource ["FlashFiles"]: the firmware files stored under
 * PrintServerUpdates/ of the file store), "flashService" (Control ["Run", {data: {device: [file]}}])
 * and "Settings" (Settings.PrintServer.http: the rules of a link URL), and the rule
 * GetSupportedFlashFileIds (Server.rule).
 */
final class PrintServer {
   /** The firmware files the server takes: the extension, and what it is. */
   static final ListElem FLASH_FILE_IDS = new ListElem().add(new MapElem().add("flashFileId", "fls").add("description", "Print server firmware"));
   static final String FLASH_DIRECTORY = "PrintServerUpdates";
   static final String[] TRAP_MASKS = { "Output Full", "Load Paper", "Paper Jam", "Toner Low", "Service Required", "Disk Error",
         "Cover Opened", "Page Complexity Error", "Offline", "Printer MIB (RFC 1759)" };
   /** The rules of a link URL: what may be typed, and a whole URL (empty, or http/https/ftp). */
   static final MapElem LINK_RULES = new MapElem().add("syntacticRegex", "[\\x21-\\x7e]*")
         .add("semanticRegex", "(https?|ftp)://[\\x21-\\x7e]+");
   /** How long each step of a firmware update takes, in milliseconds. */
   static final int FLASH_STEP = 200;

   private PrintServer() {
   }

   /** The attributes and settings a print server has from its start. */
   static void describe(Device device) {
      MapElem data = device.data;
      ((MapElem)data.getChild("configuration.transportProtocol")).add("ipx", new MapElem().add("enabled", true).add("checkDisable", true));
      ((MapElem)data.getChild("configuration")).add("netwareSettings", netware(device.kind == DeviceKind.LASER));
      device.settings.add("http.link1.link", new MapElem().add("value", "").add("syntacticRegex", LINK_RULES.getChild("syntacticRegex"))
            .add("semanticRegex", LINK_RULES.getChild("semanticRegex")));
      data.add("flashFileIds", new ListElem().add(new MapElem().add("flashFileId", "fls").add("codeLevel", "1.0")));
      MapElem configuration = (MapElem)data.getChild("configuration");
      configuration.add("httpSettings", new MapElem().add("type", "HttpCapabilitiesVer1").add("httpEnabled", "Yes")
            .add("httpConfigEnabled", "Yes").add("httpLinks", defaultLinks()));
      MapElem destinations = new MapElem();
      for (int i = 1; i <= 4; i++) {
         MapElem mask = new MapElem();
         for (String name : TRAP_MASKS) {
            mask.add(name, "No");
         }
         destinations.add(String.valueOf(i), new MapElem().add("address", "0.0.0.0").add("index", i).add("mask", mask));
      }
      configuration.add("trapSettings", new MapElem().add("ip", new MapElem().add("trapDestinations", destinations)));
   }

   /**
    * The NetWare settings of a print server as it leaves the factory: the internal print server has
    * the printer's integrated port, the external one two parallel ports. regex gives the rules of
    * the text fields (a semantic rule matches what is wrong), supportedLanguages the languages of
    * its notices.
    */
   static MapElem netware(boolean internal) {
      String[] ports = internal ? new String[] { "integratedPort1" } : new String[] { "parallelPort1", "parallelPort2" };
      MapElem enabled = new MapElem();
      MapElem banners = new MapElem();
      MapElem polling = new MapElem();
      MapElem printServers = new MapElem();
      for (String port : ports) {
         enabled.add(port, true);
         banners.add(port, false);
         polling.add(port, 5);
         printServers.add(port, "");
      }
      return new MapElem().add("loginName", internal ? "PSINT" : "PSEXT").add("printMode", "PSERVER").add("portsEnabled", enabled)
            .add("broadcastSearch", true).add("preferredFileServer", "").add("sapInterval", 60)
            .add("frameTypes", new MapElem().add("ethernetType2", true).add("ethernet8022", true).add("ethernet8023", false).add("ethernetSnap", false))
            .add("pserverMode", new MapElem().add("ndsTree", "").add("ndsContext", "").add("assignedFileServers", new ListElem())
                  .add("bannerPages", banners).add("pollingRates", polling).add("packetBurst", true).add("packetSize", 1024)
                  .add("notifyLanguage", "English").add("jobNotification", false))
            .add("rprinterMode", new MapElem().add("assignedPrintServers", printServers))
            .add("regex", new MapElem().add("loginNameSyntacticRegex", "[\\w\\-]*").add("ndsTreeSyntacticRegex", "[\\w\\-]*")
                  .add("assignedFileServersSyntacticRegex", "[\\w\\-, ]*").add("assignedFileServersSemanticRegex", "\\s*,.*|.*,\\s*,.*"))
            .add("supportedLanguages", new ListElem().add("English").add("French").add("German").add("Italian").add("Spanish"));
   }

   /**
    * A print server takes what is set on its NetWare settings as changes to merge (only what the
    * client changed comes), and ipx.enabled as Yes or No; false when the change is no such one.
    */
   static boolean change(Device device, String path, Element value) {
      if (path.startsWith("configuration.netwareSettings") && (value instanceof MapElem) && !path.endsWith(".regex")) {
         for (ElementIterator i = value.iterator(); i.hasNext();) {
            String name = path + "." + i.nextName();
            Element part = i.next();
            if (!change(device, name, part)) {
               device.change(name, part);
            }
         }
         return true;
      }
      if (path.equals("configuration.transportProtocol.ipx.enabled") && !(value instanceof core.BooleanElem)) {
         device.change(path, core.BooleanElem.valueOf(value.stringValue().equals("Yes")));
         return true;
      }
      return false;
   }

   /** The six links of a print server as it leaves the factory. */
   private static MapElem defaultLinks() {
      MapElem links = new MapElem();
      for (int i = 1; i <= 6; i++) {
         links.add(String.valueOf(i), new MapElem().add("label", "").add("url", "").add("linkState", "Default Link"));
      }
      return links;
   }

   /** The print-server methods ("<path>.<method>" for a part of it); null when it is not one of them. */
   static Element call(Device device, String method, ListElem p) {
      if (method.equals("resetNetwareProtocol")) {
         device.change("configuration.netwareSettings", netware(device.kind == DeviceKind.LASER));
         device.change("configuration.transportProtocol.ipx.enabled", core.BooleanElem.TRUE);
         return Server.OK;
      }
      if (method.equals("configuration.httpSettings.resetAllLinks")) {
         device.change("configuration.httpSettings.httpLinks", defaultLinks());
         return Server.OK;
      }
      return null;
   }

   /** The first line of a firmware file names its level; null when it has none. */
   static String level(byte[] file) {
      String text = new String(file, StandardCharsets.ISO_8859_1);
      String first = text.contains("\n") ? text.substring(0, text.indexOf('\n')).trim() : text.trim();
      return first.matches("[\\w.\\-]{1,20}") ? first : null;
   }

   /** Object "Resource": the firmware files in the file store. */
   static final class Resource extends ServerObject {
      Resource(Server server) {
         super(server, "Resource");
      }

      Element call(Session session, String method, ListElem p) {
         if (!method.equals("getResource") || !p.getChild(0).stringValue().equals("FlashFiles")) {
            return super.call(session, method, p);
         }
         ListElem list = new ListElem();
         for (String name : server.fileStore.files.keySet()) {
            String displayName = name.substring(name.indexOf('/') + 1);
            if (!name.startsWith(FLASH_DIRECTORY + "/") || (displayName.indexOf('/') != -1)) {
               continue;
            }
            MapElem file = new MapElem().add("flashFileId", displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase())
                  .add("displayName", displayName).add("flashFileName", name);
            String level = level(server.fileStore.file(name));
            if (level != null) {
               file.add("firmwareLevel", level);
            }
            list.add(file);
         }
         return list;
      }
   }

   /**
    * Object "flashService": Control ["Run", {data: {device: [file name]}}] updates each print
    * server with its files, one after the other, in the background; each step is a FlashStatus
    * event of the device. A file of an id the device does not take, or with no level, is invalid;
    * a file no longer stored fails to download.
    */
   static final class FlashService extends ServerObject {
      FlashService(Server server) {
         super(server, "flashService");
      }

      Element call(Session session, String method, ListElem p) {
         if (!method.equals("Control") || !p.getChild(0).stringValue().equals("Run")) {
            return super.call(session, method, p);
         }
         Element data = p.getChild(1).getChild("data");
         for (java.util.Enumeration<?> e = data.getChildNames(); e.hasMoreElements();) {
            String handle = (String)e.nextElement();
            final Device device = (Device)server.object(handle);
            final ListElem files = (ListElem)data.getChild(handle).clone();
            Thread run = new Thread(() -> flash(device, files), "purple-flash " + handle);
            run.setDaemon(true);
            run.start();
         }
         return Server.OK;
      }

      private void flash(Device device, ListElem files) {
         for (ElementIterator i = files.iterator(); i.hasNext();) {
            String name = i.next().stringValue();
            step(device, "Downloading flash file", 0);
            byte[] file;
            synchronized (server) {
               file = server.fileStore.file(name);
            }
            if (file == null) {
               step(device, "I/O error downloading flash file", 100);
               continue;
            }
            String id = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String level = level(file);
            Element entry = null;
            for (ElementIterator ids = device.get("flashFileIds").iterator(); ids.hasNext();) {
               Element candidate = ids.next();
               entry = candidate.getChild("flashFileId").stringValue().equals(id) ? candidate : entry;
            }
            if ((entry == null) || (level == null)) {
               step(device, "Flash file is invalid", 100);
               continue;
            }
            step(device, "Writing flash file", 50);
            synchronized (server) {
               entry.setChild("codeLevel", new StringElem(level));
            }
            step(device, "Flash update successful", 100);
         }
      }

      private void step(Device device, String status, int percent) {
         try {
            Thread.sleep(FLASH_STEP);
         } catch (InterruptedException e) {
            return;
         }
         synchronized (server) {
            device.change("FlashStatus", new MapElem().add("flashStatusString", status).add("percentComplete", percent));
         }
      }
   }

   /** Object "Settings": the rules of the settings of several print servers at once. */
   static final class Settings extends ServerObject {
      Settings(Server server) {
         super(server, "Settings");
         data.add("PrintServer", new MapElem().add("http", new MapElem().add("link1.link", LINK_RULES)));
      }
   }
}
