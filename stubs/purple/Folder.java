// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.List;

/**
 * A device folder; the fresh server has only the root (rule GetFolders), with no devices.
 * A folder holds the devices of its parent (the root: all devices) that pass its postfix filter
 * (see Filter); a subfolder's handle is its parent's with "._folders.folders:N" added. A temporary
 * folder (rules CreateTempFolder, DestroyTempFolder) filters the devices of the folder it names, or
 * all devices. Events: newFolder, folderRemoved (StringElem subfolder), folderBeingRemoved,
 * folderNameChanged (StringElem name), filterChanged (the filter), newDevices, devicesRemoved
 * (ListElem of device handles), deviceCount (IntegerElem).
 */
final class Folder extends ServerObject {
   String name;
   final ListElem folders = new ListElem();
   final ListElem devices = new ListElem();
   final Folder parent;
   /** For a temporary folder, the folder it filters (null: all devices). */
   final Folder source;
   final boolean temporary;
   Element filter = new ListElem().add("true");
   final List<Folder> subfolders = new ArrayList<Folder>();

   Folder(Server server, String handle, String name) {
      this(server, handle, name, null, null, false);
   }

   Folder(Server server, String handle, String name, Folder parent, Folder source, boolean temporary) {
      super(server, handle);
      this.name = name;
      this.parent = parent;
      this.source = source;
      this.temporary = temporary;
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
      case "getParentFolder":
         return new StringElem((parent == null) ? "" : parent.handle);
      case "getFilter":
         return filter;
      case "setFilter":
         filter = Filter.list(p.getChild(0));
         server.fire(handle, "filterChanged", filter);
         update();
         return Server.OK;
      case "setName":
         name = p.getChild(0).stringValue();
         server.fire(handle, "folderNameChanged", new StringElem(name));
         return Server.OK;
      case "refresh":
         update();
         return Server.OK;
      case "addFolder":
         Folder folder = new Folder(server, handle + "._folders.folders:" + (server.nextId++), p.getChild(0).stringValue(), this, null, false);
         folder.filter = (p.getNumChildren() > 1) ? Filter.list(p.getChild(1)) : new ListElem().add("false");
         subfolders.add(folder);
         folders.add(folder.handle);
         folder.update();
         server.fire(handle, "newFolder", new StringElem(folder.handle));
         return new StringElem(folder.handle);
      case "removeFolder":
         for (Folder sub : subfolders) {
            if (sub.name.equals(p.getChild(0).stringValue()) || sub.handle.equals(p.getChild(0).stringValue())) {
               server.fire(sub.handle, "folderBeingRemoved", new StringElem(sub.handle));
               subfolders.remove(sub);
               folders.removeChild(indexOf(folders, sub.handle));
               sub.forget();
               server.fire(handle, "folderRemoved", new StringElem(sub.handle));
               return Server.OK;
            }
         }
         throw Server.fail(handle + " has no folder " + p.getChild(0).stringValue());
      default:
         return super.call(session, method, p);
      }
   }

   static int indexOf(ListElem list, String value) {
      for (int i = 0; i < list.getNumChildren(); i++) {
         if (list.getChild(i).stringValue().equals(value)) {
            return i;
         }
      }
      return -1;
   }

   private void forget() {
      for (Folder sub : subfolders) {
         sub.forget();
      }
      server.objects.remove(handle);
   }

   /** The devices this folder draws from. */
   private List<Device> pool() {
      Folder from = temporary ? source : parent;
      List<Device> pool = new ArrayList<Device>();
      if (from == null) {
         pool.addAll(server.devices.devices.values());
      } else {
         for (ElementIterator i = from.devices.iterator(); i.hasNext();) {
            pool.add((Device)server.object(i.next().stringValue()));
         }
      }
      return pool;
   }

   /** Works out the devices again, tells what changed, then does the same for subfolders (from the root: temporary folders too). */
   void update() {
      ListElem now = Devices.filter(pool(), filter);
      ListElem added = new ListElem();
      ListElem removed = new ListElem();
      for (ElementIterator i = now.iterator(); i.hasNext();) {
         String device = i.next().stringValue();
         if (indexOf(devices, device) < 0) {
            added.add(device);
         }
      }
      for (ElementIterator i = devices.iterator(); i.hasNext();) {
         String device = i.next().stringValue();
         if (indexOf(now, device) < 0) {
            removed.add(device);
         }
      }
      while (devices.getNumChildren() > 0) {
         devices.removeChild(0);
      }
      for (ElementIterator i = now.iterator(); i.hasNext();) {
         devices.add(i.next());
      }
      if (added.getNumChildren() > 0) {
         server.fire(handle, "newDevices", added);
      }
      if (removed.getNumChildren() > 0) {
         server.fire(handle, "devicesRemoved", removed);
      }
      if ((added.getNumChildren() > 0) || (removed.getNumChildren() > 0)) {
         server.fire(handle, "deviceCount", new IntegerElem(devices.getNumChildren()));
      }
      for (Folder sub : new ArrayList<Folder>(subfolders)) {
         sub.update();
      }
      if (this == server.rootFolder) {
         for (Folder temp : new ArrayList<Folder>(server.temporaryFolders)) {
            temp.update();
         }
      }
   }
}
