// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device policies: rule CallService ["DevicePolicy", Configure|Control, [verb, arg]], and the
 * object "devicePolicyService" (GetUniqueId; Configure [verb, arg] called on it directly, as the
 * export and import do). A policy is {policyId, policyName, policyType Printer|PrintServer,
 * policyDescription, settings {setting name: value}}; the value of a table setting (the fax
 * destinations) is its rows as the policy editor gives them, [{setting, value: row, operation add}].
 * <ul>
 * <li>Configure: List (the policies less their settings), Get {name: id}, Add {policyName,
 * policyType, policyDescription, settings} (gives the id), Set {name: id, ...}, Remove {name: id},
 * Export {name: id} (the policy less its id), Import {data: policy} (gives the id),
 * GetSettingInfoByType [type] (the settings a device of the type has, as maps of the parts of their
 * names, each with its information and the "default" a new device has). Names are unique
 * (DuplicateNameExists). Each change is told as event "change" [Saved|Removed, id, policy less
 * settings].</li>
 * <li>Control Run [ApplyPolicy|CheckConformance, {taskId, policyId, printerSelection}]: on each
 * selected device of the policy's type, sets the settings as SetSetting does (SettingManager.apply;
 * a table is emptied, then given the rows) or compares them with the device's; each device is told
 * as event "progress" {taskId, targetId, results, userData {policyId, policyName, policyType}}
 * (results {state, results} as SetSetting's, or {comparisonReport {MismatchedValues {setting:
 * {deviceValue, policyValue}}, SettingsNotFound {setting}}}), then "taskStatus" [complete, taskId].
 * Run [GeneratePolicy, {printerSelection, policyType}] gives {policyType, settings} of the first
 * selected device.</li>
 * </ul>
 * Policies leave the print servers' device password out. A printerSelection is {typeName all|deviceIdList|folderList, typeData: ids, or {devices: ids}}.
 */
final class DevicePolicies extends ServerObject {
   /** A policy sets no device password: the devices' password gate stays as the devices keep it. */
   static final String PASSWORD = "general.password";
   final Map<String, MapElem> policies = new LinkedHashMap<String, MapElem>();

   DevicePolicies(Server server) {
      super(server, "devicePolicyService");
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "GetUniqueId":
         return new StringElem("policyTask" + server.nextId++);
      case "Configure":
         return service("Configure", p);
      default:
         return super.call(session, method, p);
      }
   }

   Element service(String kind, ListElem p) {
      String verb = p.getChild(0).stringValue();
      Element arg = (p.getNumChildren() > 1) ? p.getChild(1) : null;
      if (kind.equals("Control") && verb.equals("Run")) {
         return run(arg.getChild(0).stringValue(), arg.getChild(1));
      }
      switch (verb) {
      case "List":
         ListElem list = new ListElem();
         for (MapElem policy : policies.values()) {
            list.add(summary(policy));
         }
         return list;
      case "Get":
         return policy(arg.getChild("name").stringValue());
      case "Export":
         MapElem exported = (MapElem)policy(arg.getChild("name").stringValue()).clone();
         exported.removeChild("policyId");
         return exported;
      case "Add":
         return save(null, arg);
      case "Import":
         return save(null, arg.getChild("data"));
      case "Set":
         return save(arg.getChild("name").stringValue(), arg);
      case "Remove":
         MapElem gone = policy(arg.getChild("name").stringValue());
         policies.remove(gone.getChild("policyId").stringValue());
         server.fire(handle, "change", new ListElem().add("Removed").add(gone.getChild("policyId")).add(summary(gone)));
         return Server.OK;
      case "GetSettingInfoByType":
         return settingInfo(arg.getChild(0).stringValue());
      default:
         throw Server.fail("unknown policy call: " + p);
      }
   }

   MapElem policy(String id) {
      if (!policies.containsKey(id)) {
         throw Server.fail("no such policy: " + id);
      }
      return policies.get(id);
   }

   private static MapElem summary(MapElem policy) {
      MapElem summary = (MapElem)policy.clone();
      summary.removeChild("settings");
      return summary;
   }

   /** Adds (id null) or replaces a policy; its id. */
   private Element save(String id, Element arg) {
      if (id == null) {
         id = "policy" + server.nextId++;
      } else {
         policy(id);
      }
      String name = arg.getChild("policyName").stringValue();
      for (MapElem other : policies.values()) {
         if (other.getChild("policyName").stringValue().equals(name) && !other.getChild("policyId").stringValue().equals(id)) {
            throw Server.fail("DuplicateNameExists");
         }
      }
      MapElem policy = new MapElem().add("policyId", id).add("policyName", name).add("policyType", arg.getChild("policyType"))
            .add("policyDescription", arg.hasChild("policyDescription") ? arg.getChild("policyDescription") : new StringElem(""))
            .add("settings", arg.hasChild("settings") ? arg.getChild("settings") : new MapElem());
      policies.put(id, policy);
      server.fire(handle, "change", new ListElem().add("Saved").add(id).add(summary(policy)));
      return new StringElem(id);
   }

   /** The information of the settings of a type, by the parts of their names. */
   private static MapElem settingInfo(String type) {
      MapElem info = new MapElem();
      MapElem settings = DeviceKind.LASER.settings(type.equals("PrintServer"));
      for (ElementIterator i = settings.iterator(); i.hasNext();) {
         String name = i.nextName();
         MapElem setting = (MapElem)i.next();
         if (name.equals(PASSWORD)) {
            continue;
         }
         Element value = setting.getChild("value");
         setting.removeChild("value");
         String command = setting.getChild("variableInformation").getChild("commandType").stringValue();
         for (int n = 0; setting.hasChild(n + ".value"); n++) {
            if (setting.getChild(n + ".value").stringValue().equals(value.stringValue())) {
               setting.add("default", n);
            }
         }
         if (command.equals("Integer") || command.equals("String")) {
            setting.add("default", value);
         }
         Element group = info;
         String[] parts = name.split("\\.");
         for (int p = 0; p < parts.length - 1; p++) {
            if (!group.hasChild(parts[p])) {
               group.addChild(parts[p], new MapElem());
            }
            group = group.getChild(parts[p]);
         }
         group.addChild(parts[parts.length - 1], setting);
      }
      return info;
   }

   /** The selected devices of a category (null: any). */
   List<Device> selected(Element selection, String category) {
      Element ids = selection.getChild("typeName").stringValue().equals("all") ? null : selection.getChild("typeData");
      if ((ids != null) && ids.hasChild("devices")) {
         ids = ids.getChild("devices");
      }
      List<Device> found = new ArrayList<Device>();
      for (Device device : server.devices.devices.values()) {
         if (((category == null) || device.get("category").stringValue().equals(category)) && ((ids == null) || listed(device, ids))) {
            found.add(device);
         }
      }
      return found;
   }

   private boolean listed(Device device, Element ids) {
      for (ElementIterator i = ids.iterator(); i.hasNext();) {
         ServerObject named = server.objects.get(i.next().stringValue());
         if ((named == device) || ((named instanceof Folder) && (Folder.indexOf(((Folder)named).devices, device.handle) >= 0))) {
            return true;
         }
      }
      return false;
   }

   private Element run(String task, Element data) {
      if (task.equals("GeneratePolicy")) {
         Device device = selected(data.getChild("printerSelection"), null).get(0);
         MapElem settings = new MapElem();
         for (ElementIterator i = device.settings.iterator(); i.hasNext();) {
            String name = i.nextName();
            Element value = i.next().getChild("value");
            if (!name.equals(PASSWORD)) {
               settings.add(name, value);
            }
         }
         return new MapElem().add("policyType", data.getChild("policyType")).add("settings", settings);
      }
      MapElem policy = policy(data.getChild("policyId").stringValue());
      Element settings = policy.getChild("settings");
      for (Device device : selected(data.getChild("printerSelection"), policy.getChild("policyType").stringValue())) {
         Element results = task.equals("ApplyPolicy") ? apply(device, settings) : new MapElem().add("comparisonReport", compare(device, settings));
         server.fire(handle, "progress", new MapElem().add("taskId", data.getChild("taskId")).add("targetId", device.handle).add("results", results)
               .add("userData", summary(policy)));
      }
      server.fire(handle, "taskStatus", new ListElem().add("complete").add(data.getChild("taskId")));
      return Server.OK;
   }

   /** Sets the settings on the device; {state, results: {setting: why refused}}. */
   private static MapElem apply(Device device, Element settings) {
      MapElem refused = new MapElem();
      for (ElementIterator i = settings.iterator(); i.hasNext();) {
         String name = i.nextName();
         Element value = i.next();
         String why;
         if (value instanceof ListElem) {
            why = SettingManager.apply(device, new MapElem().add("setting", name).add("value", new MapElem()).add("operation", "removeAll"));
            for (ElementIterator r = value.iterator(); r.hasNext() && (why == null);) {
               why = SettingManager.apply(device, r.next());
            }
         } else {
            why = SettingManager.apply(device, new MapElem().add("setting", name).add("value", value));
         }
         if (why != null) {
            refused.add(name, why);
         }
      }
      return new MapElem().add("state", (refused.getNumChildren() > 0) ? "WARNING" : "SUCCESS").add("results", refused);
   }

   /** How the device differs from the settings: {MismatchedValues, SettingsNotFound}. */
   static MapElem compare(Device device, Element settings) {
      MapElem mismatched = new MapElem();
      MapElem notFound = new MapElem();
      for (ElementIterator i = settings.iterator(); i.hasNext();) {
         String name = i.nextName();
         Element want = rows(i.next());
         Element have = device.setting(name);
         if (have == null) {
            notFound.add(name, "");
         } else if ((want instanceof ListElem) ? !want.equals(have) : !want.stringValue().equals(have.stringValue())) {
            mismatched.add(name, new MapElem().add("deviceValue", have.toString()).add("policyValue", want.toString()));
         }
      }
      return new MapElem().add("MismatchedValues", mismatched).add("SettingsNotFound", notFound);
   }

   /** A table's rows, from the changes that give them; another value as it is. */
   private static Element rows(Element value) {
      if (!(value instanceof ListElem)) {
         return value;
      }
      ListElem rows = new ListElem();
      for (ElementIterator i = value.iterator(); i.hasNext();) {
         Element change = i.next();
         rows.add(change.hasChild("value") ? change.getChild("value") : change);
      }
      return rows;
   }

   /** The device is of the policy's type and has its settings (the filter's POLICYCONFORM). */
   boolean conforms(Device device, String id) {
      MapElem policy = policies.get(id);
      if ((policy == null) || !device.get("category").stringValue().equals(policy.getChild("policyType").stringValue())) {
         return false;
      }
      MapElem report = compare(device, policy.getChild("settings"));
      return (report.getChild("MismatchedValues").getNumChildren() == 0) && (report.getChild("SettingsNotFound").getNumChildren() == 0);
   }
}
