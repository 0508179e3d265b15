// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.StringElem;

/** A device folder; the fresh server has only the root (rule GetFolders), with no devices. */
final class Folder extends ServerObject {
   final String name;
   final ListElem folders = new ListElem();
   final ListElem devices = new ListElem();

   Folder(Server server, String handle, String name) {
      super(server, handle);
      this.name = name;
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "getName":
         return new StringElem(name);
      case "getFolders":
         return folders;
      case "getDevices":
         return devices;
      case "getDeviceCount":
         return new IntegerElem(devices.getNumChildren());
      default:
         return super.call(session, method, p);
      }
   }
}
