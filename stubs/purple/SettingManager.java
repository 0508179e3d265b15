// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

/**
 * Object "settingManager": the devices' settings, as each Device keeps them (described in
 * DeviceKind.settings). A selector is {typeName deviceIdList, typeData [devices], settingType}.
 * <ul>
 * <li>GetUniqueId: a new id for a SetSetting.</li>
 * <li>GetSettingInfo [selector, [names]]: {name: information} of the first listed device, for the
 * names it has; "current" is its value, the index of its choice for a setting with choices.</li>
 * <li>SetSetting [id, selector, [changes], null]: each change {setting, value[, info][, operation]}
 * on each device; {device: {state, results}}, state SUCCESS, WARNING when some change was refused
 * (results: setting name to the label key of why), ERROR for a device that is gone.</li>
 * </ul>
 */
final class SettingManager extends ServerObject {
   private int nextId = 1;

   SettingManager(Server server) {
      super(server, "settingManager");
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "GetUniqueId":
         return new StringElem("setSetting" + nextId++);
      case "GetSettingInfo":
         return info((Device)server.object(p.getChild(0).getChild("typeData").getChild(0).stringValue()), p.getChild(1));
      case "SetSetting":
         MapElem results = new MapElem();
         for (ElementIterator d = p.getChild(1).getChild("typeData").iterator(); d.hasNext();) {
            String id = d.next().stringValue();
            Device device = server.devices.devices.get(id);
            MapElem refused = new MapElem();
            for (ElementIterator c = (device == null) ? new ListElem().iterator() : p.getChild(2).iterator(); c.hasNext();) {
               Element change = c.next();
               String why = apply(device, change);
               if (why != null) {
                  refused.add(change.getChild("setting").stringValue(), why);
               }
            }
            results.add(id, new MapElem().add("state", (device == null) ? "ERROR" : (refused.getNumChildren() > 0) ? "WARNING" : "SUCCESS")
                  .add("results", refused));
         }
         return results;
      default:
         return super.call(session, method, p);
      }
   }

   /** The information of each named setting the device has. */
   static MapElem info(Device device, Element names) {
      MapElem info = new MapElem();
      for (ElementIterator i = names.iterator(); i.hasNext();) {
         String name = i.next().stringValue();
         if (device.setting(name) == null) {
            continue;
         }
         MapElem setting = (MapElem)device.settings.getChild(name).clone();
         Element value = setting.getChild("value");
         setting.removeChild("value");
         setting.addChild("current", value);
         for (int n = 0; setting.hasChild(n + ".value"); n++) {
            if (setting.getChild(n + ".value").stringValue().equals(value.stringValue())) {
               setting.addChild("current", new IntegerElem(n));
            }
         }
         info.addChild(name, setting);
      }
      return info;
   }

   /**
    * Sets the device's setting as the change says; null when done, else the label key of why the
    * device refuses it. A value is taken by its text: one of the choices, a whole number in range,
    * "true"/"false", a string no longer than the maximum. A list (Composite) takes operation add
    * (a new row), modify (the row whose key is value.modifyName), remove (the row of value's key)
    * and removeAll.
    */
   static String apply(Device device, Element change) {
      String name = change.getChild("setting").stringValue();
      if (device.setting(name) == null) {
         return "SettingNotSupported";
      }
      Element setting = device.settings.getChild(name);
      Element value = change.getChild("value");
      String type = setting.getChild("variableInformation.commandType").stringValue();
      if (type.equals("Composite")) {
         return applyRow(device, name, setting, change.hasChild("operation") ? change.getChild("operation").stringValue() : "add", value);
      }
      String text = value.stringValue();
      if (setting.hasChild("0.value")) {
         for (int n = 0; setting.hasChild(n + ".value"); n++) {
            if (setting.getChild(n + ".value").stringValue().equals(text)) {
               device.setSetting(name, setting.getChild(n + ".value"));
               return null;
            }
         }
         return "ValueNotSupported";
      } else if (type.equals("Integer")) {
         try {
            int number = Integer.parseInt(text.trim());
            if ((number < setting.getChild("minimum").intValue()) || (number > setting.getChild("maximum").intValue())) {
               return "ValueOutOfRange";
            }
            device.setSetting(name, new IntegerElem(number));
         } catch (NumberFormatException e) {
            return "ValueNotSupported";
         }
      } else if (type.equals("Boolean")) {
         device.setSetting(name, BooleanElem.valueOf(text.equals("true")));
      } else if (setting.hasChild("maximumLength") && (text.length() > setting.getChild("maximumLength").intValue())) {
         return "ValueTooLong";
      } else {
         device.setSetting(name, new StringElem(text));
      }
      return null;
   }

   /** A row as a change gives it, less the key it had (modifyName). */
   private static Element row(Element value) {
      MapElem row = (MapElem)value.clone();
      if (row.hasChild("modifyName")) {
         row.removeChild("modifyName");
      }
      return row;
   }

   private static String applyRow(Device device, String name, Element setting, String operation, Element value) {
      String key = setting.getChild("variableInformation.fields").getChild(setting.getChild("variableInformation.primaryKey").intValue())
            .getChild("title").stringValue();
      String find = operation.equals("modify") ? value.getChild("modifyName").stringValue()
            : operation.equals("removeAll") ? null : value.getChild(key).stringValue();
      ListElem rows = new ListElem();
      boolean found = false;
      for (ElementIterator i = device.setting(name).iterator(); i.hasNext();) {
         Element row = i.next();
         boolean match = !operation.equals("removeAll") && row.getChild(key).stringValue().equals(find);
         found |= match;
         if (!operation.equals("removeAll") && !(match && operation.equals("remove"))) {
            rows.add((match && operation.equals("modify")) ? row(value) : row);
         }
      }
      if (operation.equals("add") && found) {
         return "DuplicateNameExists";
      } else if ((operation.equals("modify") || operation.equals("remove")) && !found) {
         return "ValueNotSupported";
      } else if (operation.equals("add")) {
         rows.add(row(value));
      }
      device.setSetting(name, rows);
      return null;
   }
}
