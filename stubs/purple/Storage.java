// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The disk and flash memory of a stand-in printer (Device.storage), as the storage screens reach
 * them ("<printer>.<path>" below). A LASER printer has a 20 GB disk and a 4 MB flash, an EXTERNAL
 * one a 2 MB flash, each with some files; a GENERIC printer has none. Device attributes kept up to
 * date: configuration.options.name.<Disk|Flash>.{name,size,freeSpace}, configuration.physicalPorts.id,
 * storageManagement.devices.Disk.bufferOverheadInBytes (the buffer partition).
 *
 * Methods: storageManagement.devices.<d> getCapacity, getFreeSpace, getFileCount, format, optimize
 * (flash: frees the room of deleted files, which a flash keeps until then), lock [password],
 * unlock [password]; storageManagement.devices setBufferPartitionSize [percent], setPortBuffering
 * [port, Yes|No|Auto], isPasswordSet [d, "write"], getBufferingSummary {ports: {<port>:
 * {isBufferedAfterNextPor}}, bufferPartitionSize}; storageManagement.files listing [d] {listing:
 * [{fileName, size, type, isSystemFile}]}; storageManagement.<d>.<file> copyTo|moveTo [<d2>.<file>],
 * renameTo [name], delete; and on the printer getNvramVariableInfo / setOfflineNvramVariable / getVariable of
 * nvram.jobAccountingFromDisk. A refused call gives the reason in its context, {values: [reason],
 * failcode: {flags: [code]}} (MethodException.getContext): storageFull, locked, noSuchFile,
 * fileExists, wrongPassword, systemFile.
 */
final class Storage {
   static final String JOB_ACCOUNTING = "nvram.jobAccountingFromDisk";

   /** One disk or flash memory. */
   static final class Medium {
      final String id;
      final long capacity;
      /** File name to {size, 1 for a system file}. */
      final Map<String, long[]> files = new LinkedHashMap<String, long[]>();
      /** Flash: the room of deleted files, free again only once optimized. */
      long deleted;
      /** The lock password, null while unlocked. */
      String password;
      int bufferPercent;

      Medium(String id, long capacity) {
         this.id = id;
         this.capacity = capacity;
      }

      Medium file(String name, long size, boolean system) {
         files.put(name, new long[] { size, system ? 1 : 0 });
         return this;
      }

      long free() {
         long used = deleted;
         for (long[] file : files.values()) {
            used += file[0];
         }
         return capacity - used;
      }
   }

   final Device printer;
   final Map<String, Medium> media = new LinkedHashMap<String, Medium>();
   final Map<String, String> portBuffering = new LinkedHashMap<String, String>();
   int jobAccounting;

   private Storage(Device printer) {
      this.printer = printer;
   }

   /** The storage of a printer of that kind, or null when it has none. */
   static Storage of(Device printer) {
      Storage storage = new Storage(printer);
      if (printer.kind == DeviceKind.LASER) {
         storage.add(new Medium("Disk", 20L << 30).file("Courier.ttf", 86420, false).file("Letterhead.ovl", 2400000, false)
               .file("JobStatistics.log", 4096, true));
         storage.add(new Medium("Flash", 4L << 20).file("Logo.ovl", 1500000, false).file("Barcode.ttf", 2000000, false));
      } else if (printer.kind == DeviceKind.EXTERNAL) {
         storage.add(new Medium("Flash", 2L << 20).file("Logo.ovl", 1500000, false));
      } else {
         return null;
      }
      storage.portBuffering.put("Parallel", "Auto");
      storage.portBuffering.put("USB", "Auto");
      ListElem ports = new ListElem();
      for (String port : new String[] { "Parallel", "USB", "Internal Network" }) {
         ports.add(new MapElem().add("name", port));
      }
      printer.data.getChild("configuration").addChild("physicalPorts", new MapElem().add("id", ports));
      storage.update();
      return storage;
   }

   private void add(Medium medium) {
      media.put(medium.id, medium);
   }

   /** The storage capabilities a printer of that kind reports (DeviceKind.capabilities). */
   static MapElem capabilities(DeviceKind kind) {
      MapElem flash = new MapElem().add("disableLock", false).add("optimize", true);
      MapElem disk = new MapElem().add("disableLock", false).add("basicJobBuffering", true).add("jobBufferingVersion", 1)
            .add("jobAccounting", true);
      return (kind == DeviceKind.LASER) ? new MapElem().add("Disk", disk).add("Flash", flash) : new MapElem().add("Flash", flash);
   }

   /** Writes what the client reads as attributes. */
   private void update() {
      Element options = printer.get("configuration.options.name");     // beside the other options (PrinterFacts)
      MapElem devices = new MapElem();
      for (Medium medium : media.values()) {
         options.setChild(medium.id, new MapElem().add("name", medium.id).add("size", medium.capacity).add("freeSpace", medium.free()));
         devices.add(medium.id, new MapElem().add("bufferOverheadInBytes", medium.capacity / 100 * medium.bufferPercent));
      }
      printer.data.setChild("storageManagement", new MapElem().add("devices", devices));
   }

   static ObjectStoreException refused(String reason) {
      return new ObjectStoreException(reason, new MapElem().add("values", new ListElem().add(reason))
            .add("failcode", new MapElem().add("flags", new ListElem().add(0))));
   }

   private Medium medium(String id) {
      if (!media.containsKey(id)) {
         throw Server.fail(printer.handle + " has no storage device " + id);
      }
      return media.get(id);
   }

   private Medium unlocked(String id) {
      Medium medium = medium(id);
      if (medium.password != null) {
         throw refused("locked");
      }
      return medium;
   }

   /**
    * Writes a file of that size to the disk or flash (a copy, or a resource from the server's
    * library); null when done, else the reason it was not.
    */
   String receive(String target, String name, long size) {
      Medium medium = media.get(target);
      String reason = (medium == null) ? "noSuchDevice" : (medium.password != null) ? "locked"
            : (medium.free() + (medium.files.containsKey(name) ? medium.files.get(name)[0] : 0) < size) ? "storageFull" : null;
      if (reason == null) {
         medium.file(name, size, false);
         update();
      }
      return reason;
   }

   private void remove(Medium medium, String name) {
      long[] file = medium.files.remove(name);
      if (medium.id.startsWith("Flash")) {
         medium.deleted += file[0];
      }
   }

   /** A method of the printer's storage; path is below the printer ("" for the printer itself). */
   Element call(String path, String method, ListElem p) {
      Element result = path.startsWith("storageManagement.devices.") ? device(medium(path.substring(26)), method, p)
            : path.equals("storageManagement.devices") ? buffering(method, p)
            : path.equals("storageManagement.files") && method.equals("listing") ? listing(medium(p.getChild(0).stringValue()))
            : path.equals("") ? nvram(method, p)
            : file(path.substring(path.indexOf('.') + 1), method, p);
      update();
      return result;
   }

   private Element device(Medium medium, String method, ListElem p) {
      switch (method) {
      case "getCapacity":
         return new NumberElem(medium.capacity);
      case "getFreeSpace":
         return new NumberElem(medium.free());
      case "getFileCount":
         return new NumberElem(medium.files.size());
      case "format":
         unlocked(medium.id).files.clear();
         medium.deleted = 0;
         return new StringElem(medium.id);
      case "optimize":
         unlocked(medium.id).deleted = 0;
         return new StringElem(medium.id);
      case "lock":
         unlocked(medium.id).password = p.getChild(0).stringValue();
         return Server.OK;
      case "unlock":
         if ((medium.password != null) && !medium.password.equals(p.getChild(0).stringValue())) {
            throw refused("wrongPassword");
         }
         medium.password = null;
         return Server.OK;
      default:
         throw Server.fail("storage devices have no method " + method);
      }
   }

   private Element buffering(String method, ListElem p) {
      if (method.equals("isPasswordSet")) {
         return BooleanElem.valueOf(medium(p.getChild(0).stringValue()).password != null);
      } else if (method.equals("getBufferingSummary")) {
         MapElem ports = new MapElem();
         for (Map.Entry<String, String> port : portBuffering.entrySet()) {
            ports.add(port.getKey(), new MapElem().add("isBufferedAfterNextPor", port.getValue()));
         }
         return new MapElem().add("ports", ports).add("bufferPartitionSize", medium("Disk").bufferPercent);
      }
      Medium disk = unlocked("Disk");
      if (method.equals("setBufferPartitionSize")) {
         disk.bufferPercent = p.getChild(0).intValue();
      } else if (method.equals("setPortBuffering") && portBuffering.containsKey(p.getChild(0).stringValue())) {
         portBuffering.put(p.getChild(0).stringValue(), p.getChild(1).stringValue());
      } else {
         return BooleanElem.FALSE;
      }
      return BooleanElem.TRUE;
   }

   private Element listing(Medium medium) {
      ListElem listing = new ListElem();
      for (Map.Entry<String, long[]> file : medium.files.entrySet()) {
         String name = file.getKey();
         listing.add(new MapElem().add("fileName", name).add("size", file.getValue()[0])
               .add("type", name.substring(name.lastIndexOf('.') + 1).toUpperCase()).add("isSystemFile", file.getValue()[1] == 1));
      }
      return new MapElem().add("listing", listing);
   }

   /** path: "<d>.<file name>" (the name may hold dots). */
   private Element file(String path, String method, ListElem p) {
      Medium medium = unlocked(path.substring(0, path.indexOf('.')));
      String name = path.substring(path.indexOf('.') + 1);
      long[] file = medium.files.get(name);
      if (file == null) {
         throw refused("noSuchFile");
      } else if (file[1] == 1) {
         throw refused("systemFile");
      }
      switch (method) {
      case "copyTo":
      case "moveTo":
         String to = p.getChild(0).stringValue();
         String reason = medium.id.equals(to.substring(0, to.indexOf('.'))) ? "fileExists" : receive(to.substring(0, to.indexOf('.')), to.substring(to.indexOf('.') + 1), file[0]);
         if (reason != null) {
            throw refused(reason);
         } else if (method.equals("moveTo")) {
            remove(medium, name);
         }
         return Server.OK;
      case "renameTo":
         String newName = p.getChild(0).stringValue();
         if (medium.files.containsKey(newName)) {
            throw refused("fileExists");
         }
         medium.files.put(newName, medium.files.remove(name));
         return Server.OK;
      case "delete":
         remove(medium, name);
         return Server.OK;
      default:
         throw Server.fail("files have no method " + method);
      }
   }

   /** The billable job accounting switch: 2 keeps job accounting on the disk, 0 does not. */
   private Element nvram(String method, ListElem p) {
      if (method.equals("getNvramVariableInfo")) {
         return new MapElem().add(JOB_ACCOUNTING, new MapElem().add("current", jobAccounting)
               .add("variableInformation", new MapElem().add("commandType", "Integer").add("values", new ListElem().add(0).add(2))));
      } else if (method.equals("getVariable") && p.getChild(0).stringValue().equals(JOB_ACCOUNTING)) {
         return new MapElem().add(JOB_ACCOUNTING, jobAccounting);
      } else if (method.equals("setOfflineNvramVariable") && p.getChild(1).stringValue().equals(JOB_ACCOUNTING)) {
         jobAccounting = p.getChild(3).intValue();
         return new MapElem().add(JOB_ACCOUNTING, jobAccounting);
      }
      throw Server.fail(printer.handle + " has no method " + method);
   }
}
