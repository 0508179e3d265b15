// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

/**
 * The file download (rule CallService ["GenericFileDownload", "Control", ["Run", {printerSelection,
 * files [{fileName, name}]}]]): each file, as the file store keeps it (fileName), goes to each
 * selected device (DevicePolicies.selected), which records what it received in its attribute
 * "downloadedFiles" [{name, size}]; nothing is sent to a device. Gives {device: SUCCESS, or ERROR
 * when a file is not in the store}.
 */
final class FileDownloads {
   private final Server server;

   FileDownloads(Server server) {
      this.server = server;
   }

   Element service(String kind, ListElem p) {
      if (!kind.equals("Control") || !p.getChild(0).stringValue().equals("Run")) {
         throw Server.fail("unknown file download call: " + p);
      }
      Element run = p.getChild(1);
      MapElem states = new MapElem();
      for (Device device : server.policies.selected(run.getChild("printerSelection"), null)) {
         ListElem received = (device.get("downloadedFiles") == null) ? new ListElem() : (ListElem)device.get("downloadedFiles").clone();
         String state = "SUCCESS";
         for (ElementIterator i = run.getChild("files").iterator(); i.hasNext();) {
            Element file = i.next();
            byte[] data = server.fileStore.file(file.getChild("fileName").stringValue());
            if (data == null) {
               state = "ERROR";
            } else {
               received.add(new MapElem().add("name", file.getChild("name")).add("size", data.length));
            }
         }
         device.change("downloadedFiles", received);
         states.add(device.handle, state);
      }
      return states;
   }
}
