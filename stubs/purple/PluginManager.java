// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;

/** Object "pluginManager": no plugins are installed; observers of pluginChanged are taken. */
final class PluginManager extends ServerObject {
   final MapElem plugins = new MapElem();

   PluginManager(Server server) {
      super(server, "pluginManager");
   }

   Element call(Session session, String method, ListElem p) {
      return method.equals("getPluginInfo") ? plugins : super.call(session, method, p);
   }
}
