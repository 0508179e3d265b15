// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object "fileStore": the files clients upload to the server (resources, firmware, plug-ins), kept
 * in memory by the file name (a path such as "StorageDownloadFiles/FontTrueType/a.ttf").
 * startPutTransaction [{fileName}] starts the file anew and gives {transactionId, transferSize};
 * putNext [{transactionId, data: the bytes}] adds the next chunk; deleteFile [fileName]. The other
 * parts of the stand-in read the files with file().
 */
final class FileStore extends ServerObject {
   static final int TRANSFER_SIZE = 16384;
   final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<String, ByteArrayOutputStream>();
   private final Map<String, String> transactions = new HashMap<String, String>();

   FileStore(Server server) {
      super(server, "fileStore");
   }

   /** The bytes of a stored file, or null when there is none of that name. */
   byte[] file(String name) {
      return files.containsKey(name) ? files.get(name).toByteArray() : null;
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "startPutTransaction":
         String id = "put" + server.nextId++;
         String name = p.getChild(0).getChild("fileName").stringValue();
         files.put(name, new ByteArrayOutputStream());
         transactions.put(id, name);
         return new MapElem().add("transactionId", id).add("transferSize", TRANSFER_SIZE);
      case "putNext":
         ByteArrayOutputStream file = files.get(transactions.get(p.getChild(0).getChild("transactionId").stringValue()));
         if (file == null) {
            throw Server.fail("no such transaction, or its file was deleted");
         }
         byte[] data = (byte[])p.getChild(0).getChild("data").objectValue();
         file.write(data, 0, data.length);
         return Server.OK;
      case "deleteFile":
         if (files.remove(p.getChild(0).stringValue()) == null) {
            throw Server.fail("no file " + p.getChild(0).stringValue());
         }
         return Server.OK;
      default:
         return super.call(session, method, p);
      }
   }
}
