// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Object "fileStore": the server's file area, kept in memory (util/FileStore, FlashPanel,
 * ManagePlugins). startPutTransaction [{fileName}] starts (or replaces) a file and gives
 * {transactionId, transferSize}; putNext [{transactionId, data: byte[]}] appends a chunk;
 * deleteFile [fileName]. Names are paths such as "PrintServerUpdates/a.fls".
 */
final class FileStore extends ServerObject {
   static final int TRANSFER_SIZE = 4096;

   /** A stored file: its bytes and when it was last written. */
   static final class StoredFile {
      final ByteArrayOutputStream data = new ByteArrayOutputStream();
      long modified = System.currentTimeMillis();
   }

   final Map<String, StoredFile> files = new TreeMap<String, StoredFile>();
   private final Map<String, StoredFile> transactions = new HashMap<String, StoredFile>();

   FileStore(Server server) {
      super(server, "fileStore");
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "startPutTransaction":
         StoredFile file = new StoredFile();
         files.put(p.getChild(0).getChild("fileName").stringValue(), file);
         String id = "T" + server.nextId++;
         transactions.put(id, file);
         return new MapElem().add("transactionId", id).add("transferSize", TRANSFER_SIZE);
      case "putNext":
         StoredFile open = transactions.get(p.getChild(0).getChild("transactionId").stringValue());
         if (open == null) {
            throw Server.fail("no such transaction: " + p.getChild(0).getChild("transactionId"));
         }
         byte[] data = (byte[])p.getChild(0).getChild("data").objectValue();
         open.data.write(data, 0, data.length);
         open.modified = System.currentTimeMillis();
         return Server.OK;
      case "deleteFile":
         if (files.remove(p.getChild(0).stringValue()) == null) {
            throw Server.fail("no such file: " + p.getChild(0).stringValue());
         }
         return Server.OK;
      default:
         return super.call(session, method, p);
      }
   }

   /** The bytes of a stored file, or null. */
   byte[] read(String name) {
      StoredFile file = files.get(name);
      return (file == null) ? null : file.data.toByteArray();
   }

   /** The names of the files in a folder ("dir/name"). */
   List<String> list(String dir) {
      List<String> names = new ArrayList<String>();
      for (String name : files.keySet()) {
         if (name.startsWith(dir + "/") && (name.indexOf('/', dir.length() + 1) == -1)) {
            names.add(name);
         }
      }
      return names;
   }
}
