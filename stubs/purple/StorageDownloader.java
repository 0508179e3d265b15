// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object "storageDownloaderService": the server's library of printer resources, fonts and overlays,
 * and their download to the printers' disks and flash (Storage). Configure [op, args]:
 * ListStorageDownloaderTypes gives the resource types by category, each with its file extension;
 * List gives the library [{fileId, type, name, size}]; CheckExistence {type, name} whether a
 * resource of that type has that base name; Add {description, path, type} takes the file uploaded
 * to path (FileStore) into the library, answering {} or {Error: label key}; Remove {fileId}.
 * Control ["Run", {printerSelection: {typeData: {devices: [{fileId, deviceName, target}]}}}] writes
 * each resource to that printer's Disk or Flash and answers those it could not write
 * [{fileId, deviceName, target, error: label key}].
 */
final class StorageDownloader extends ServerObject {
   static final MapElem TYPES = new MapElem()
         .add("Fonts", new MapElem().add("FontTrueType", "ttf").add("FontType1", "pfb").add("FontPCL", "sfp"))
         .add("Overlays", new MapElem().add("OverlayPCL", "ovl").add("OverlayPostScript", "eps"));
   /** fileId to {type, name, size, path, description}. */
   private final Map<String, MapElem> library = new LinkedHashMap<String, MapElem>();

   StorageDownloader(Server server) {
      super(server, "storageDownloaderService");
   }

   private static String baseName(String name) {
      return (name.indexOf('.') < 0) ? name : name.substring(0, name.indexOf('.'));
   }

   Element call(Session session, String method, ListElem p) {
      String op = p.getChild(0).stringValue();
      if (method.equals("Control") && op.equals("Run")) {
         return run(p.getChild(1).getChild("printerSelection").getChild("typeData").getChild("devices"));
      } else if (!method.equals("Configure")) {
         return super.call(session, method, p);
      }
      switch (op) {
      case "ListStorageDownloaderTypes":
         return TYPES;
      case "List":
         ListElem list = new ListElem();
         for (Map.Entry<String, MapElem> entry : library.entrySet()) {
            MapElem resource = entry.getValue();
            list.add(new MapElem().add("fileId", entry.getKey()).add("type", resource.getChild("type"))
                  .add("name", resource.getChild("name")).add("size", resource.getChild("size")));
         }
         return list;
      case "CheckExistence":
         for (MapElem resource : library.values()) {
            if (resource.getChild("type").stringValue().equals(p.getChild(1).getChild("type").stringValue())
                  && baseName(resource.getChild("name").stringValue()).equals(p.getChild(1).getChild("name").stringValue())) {
               return BooleanElem.TRUE;
            }
         }
         return BooleanElem.FALSE;
      case "Add":
         Element args = p.getChild(1);
         String path = args.getChild("path").stringValue();
         byte[] file = server.fileStore.file(path);
         if (file == null) {
            return new MapElem().add("Error", "FileNotOnServer");
         }
         // a resource of the same type and name is replaced
         String name = path.substring(path.lastIndexOf('/') + 1);
         for (Iterator<MapElem> i = library.values().iterator(); i.hasNext();) {
            MapElem old = i.next();
            if (old.getChild("type").stringValue().equals(args.getChild("type").stringValue()) && old.getChild("name").stringValue().equals(name)) {
               i.remove();
            }
         }
         library.put("R" + server.nextId++, new MapElem().add("type", args.getChild("type")).add("name", name).add("size", (long)file.length)
               .add("path", path).add("description", args.getChild("description")));
         return new MapElem();
      case "Remove":
         MapElem removed = library.remove(p.getChild(1).getChild("fileId").stringValue());
         if (removed == null) {
            throw Server.fail("no resource " + p.getChild(1).getChild("fileId").stringValue());
         }
         server.fileStore.call(session, "deleteFile", new ListElem().add(removed.getChild("path")));
         return Server.OK;
      default:
         throw Server.fail("unknown storage downloader operation " + op);
      }
   }

   private ListElem run(Element devices) {
      ListElem failed = new ListElem();
      for (ElementIterator i = devices.iterator(); i.hasNext();) {
         Element download = i.next();
         MapElem resource = library.get(download.getChild("fileId").stringValue());
         ServerObject printer = server.objects.get(download.getChild("deviceName").stringValue());
         String reason = (resource == null) ? "ResourceNotFound"
               : !(printer instanceof Device) || (((Device)printer).storage == null) ? "StorageDeviceNotFound"
               : ((Device)printer).storage.receive(download.getChild("target").stringValue(), resource.getChild("name").stringValue(),
                     resource.getChild("size").numberValue().longValue());
         if (reason != null) {
            failed.add(new MapElem().add("fileId", download.getChild("fileId")).add("deviceName", download.getChild("deviceName"))
                  .add("target", download.getChild("target")).add("error", reason.equals("storageFull") ? "DeviceFull" : reason.equals("locked") ? "DeviceLocked"
                  : reason.equals("noSuchDevice") ? "StorageDeviceNotFound" : reason));
         }
      }
      return failed;
   }
}
