// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;

/**
 * Persistent data (rule GetPersistentData): getData([root, key]), putData([root, key, value]),
 * deleteData([root, key]). The parameters before the value are joined by dots into a path, so a
 * value put under "MarkVision", "CustomViews.CustomView1" is a child of what "CustomViews" gives.
 * Observers of "root.key" hear each change (see ServerObject.change).
 */
final class PersistentData extends ServerObject {
   PersistentData(Server server, String handle) {
      super(server, handle);
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "getData":
         Element value = get(path(p, p.getNumChildren()));
         if (value == null) {
            // The callers take a failed getData as "not stored yet" and store their defaults
            // (TaskEnumerator, MarkVisionToolbar, MarkVisionFrame, AccountsPanel...).
            throw Server.fail(handle + " has no data at " + path(p, p.getNumChildren()));
         }
         return value;
      case "putData":
         change(path(p, p.getNumChildren() - 1), p.getChild(p.getNumChildren() - 1));
         return Server.OK;
      case "deleteData":
         change(path(p, p.getNumChildren()), null);
         return Server.OK;
      default:
         return super.call(session, method, p);
      }
   }

   private static String path(ListElem p, int count) {
      StringBuilder path = new StringBuilder();
      for (int i = 0; i < count; i++) {
         path.append(i > 0 ? "." : "").append(p.getChild(i).stringValue());
      }
      return path.toString();
   }
}
