// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

/**
 * Object "settingManager": GetSettingInfo [{typeName deviceIdList, typeData [devices], settingType},
 * [setting names]] gives {name: {current}} of the first listed device, for the settings the
 * stand-in devices have: general.password (the print server's device password, DeviceKind),
 * http.link1.link (the rules of a link URL, PrintServer).
 */
final class SettingManager extends ServerObject {
   SettingManager(Server server) {
      super(server, "settingManager");
   }

   Element call(Session session, String method, ListElem p) {
      if (!method.equals("GetSettingInfo")) {
         return super.call(session, method, p);
      }
      Device device = (Device)server.object(p.getChild(0).getChild("typeData").getChild(0).stringValue());
      MapElem info = new MapElem();
      for (ElementIterator i = p.getChild(1).iterator(); i.hasNext();) {
         String name = i.next().stringValue();
         if (name.equals("general.password") && device.adapter) {
            info.add(name, new MapElem().add("current", device.kind.password));
         }
         // the rules of a print server's link URL (HttpSettingsPanel)
         if (name.equals("http.link1.link") && device.adapter) {
            info.add(name, PrintServer.LINK_RULES);
         }
      }
      return info;
   }
}
