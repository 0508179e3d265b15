// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NonterminalElem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A server object, known by its handle. Each kind answers its methods in call() and keeps its
 * stored data (attributes, or the tree of persistent data) in data, where dotted paths walk.
 */
abstract class ServerObject {
   final Server server;
   final String handle;
   final MapElem data = new MapElem();

   ServerObject(Server server, String handle) {
      this.server = server;
      this.handle = handle;
      server.objects.put(handle, this);
   }

   /** Unknown here: each kind handles its own methods first. */
   Element call(Session session, String method, ListElem p) {
      throw Server.fail(handle + " has no method " + method);
   }

   /** "handle.a.b" gives "a.b"; the handle alone gives "". */
   String pathOf(String name) {
      return (name.length() == handle.length()) ? "" : name.substring(handle.length() + 1);
   }

   /** The value stored at a dotted path ("" = all), or null. */
   Element get(String path) {
      Element node = data;
      for (String segment : path.isEmpty() ? new String[0] : path.split("\\.")) {
         if (!(node instanceof NonterminalElem) || !node.hasChild(segment)) {
            return null;
         }
         node = node.getChild(segment);
      }
      return node;
   }

   /**
    * Stores value at the path (null deletes; deleting what is absent does nothing) and tells the
    * observers: event(handle, path, value|NullElem), then each observed path below it whose value
    * changed, then each path above it with its whole new value.
    */
   void change(String path, Element value) {
      Map<String, Element> below = new LinkedHashMap<String, Element>();
      for (String key : server.observedKeys()) {
         if (key.startsWith(handle + "." + path + ".")) {
            below.put(pathOf(key), get(pathOf(key)));
         }
      }
      if (!put(path, value)) {
         return;
      }
      server.fire(handle, path, value);
      for (Map.Entry<String, Element> entry : below.entrySet()) {
         if (!Objects.equals(entry.getValue(), get(entry.getKey()))) {
            server.fire(handle, entry.getKey(), get(entry.getKey()));
         }
      }
      for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.', dot - 1)) {
         server.fire(handle, path.substring(0, dot), get(path.substring(0, dot)));
      }
   }

   /** Missing maps on the way are made; false when there was nothing to delete. */
   private boolean put(String path, Element value) {
      if (path.isEmpty()) {
         throw Server.fail(handle + ": no key given");
      }
      String[] segments = path.split("\\.");
      Element node = data;
      for (int i = 0; i < segments.length - 1; i++) {
         if (!node.hasChild(segments[i])) {
            if (value == null) {
               return false;
            }
            node.addChild(segments[i], new MapElem());
         }
         node = node.getChild(segments[i]);
         if (!(node instanceof NonterminalElem)) {
            throw Server.fail(handle + ": " + path + " goes through a value, not a map");
         }
      }
      String last = segments[segments.length - 1];
      if (value != null) {
         node.setChild(last, value);
      } else if (node.hasChild(last)) {
         node.removeChild(last);
      } else {
         return false;
      }
      return true;
   }
}
