// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object "discoveryService" and the rule CallService ["Discovery", op, args]: the discovery profiles
 * (ids "1", "2"...; given as integer or as text alike), the older single profile (Configure Get/Set
 * without id), passive listening, and runs. A run goes through the included addresses one at a
 * time on its own thread (STEP ms each, so it can be stopped) and has Devices.create make the
 * device of each; no address is ever contacted. Events here: change [added|updated|removed,
 * {id,name,comment}], progress {taskId, done, total}, taskStatus [complete|stopped, taskId].
 */
final class Discovery extends ServerObject {
   static final long STEP = 100;
   /** The most addresses one range or subnet entry stands for. */
   static final int MAX_ADDRESSES = 256;
   /** An IP address "a.b.c.d". */
   static final String IP = "\\d+(\\.\\d+){3}";

   final Devices devices;
   final Map<Integer, MapElem> profiles = new LinkedHashMap<Integer, MapElem>();
   MapElem legacy = new MapElem().add("data", new MapElem());
   MapElem passive = new MapElem().add("enabled", false).add("profiles", new ListElem());
   /** Task ids of the runs not yet ended. */
   final Set<String> running = new HashSet<String>();
   private int nextProfile = 1;
   private int nextTask = 1;

   Discovery(Server server, Devices devices) {
      super(server, "discoveryService");
      this.devices = devices;
   }

   Element call(Session session, String method, ListElem p) {
      String op = p.getChild(0).stringValue();
      if (method.equals("Control") && op.equals("Stop")) {
         String task = p.getChild(1).getChild(0).stringValue();
         if (!running.remove(task)) {
            throw Server.fail("no discovery " + task + " is running");
         }
         return Server.OK;
      } else if (method.equals("Configure") && op.equals("GetPassive")) {
         return passive;
      } else if (method.equals("Configure") && op.equals("SetPassive")) {
         passive = (MapElem)p.getChild(1);
         return Server.OK;
      }
      return super.call(session, method, p);
   }

   private static int id(Element id) {
      return Integer.parseInt(id.stringValue().trim());
   }

   private MapElem profile(Element id) {
      MapElem profile = profiles.get(id(id));
      if (profile == null) {
         throw Server.fail("no discovery profile " + id.stringValue());
      }
      return profile;
   }

   private static MapElem summary(MapElem profile) {
      return new MapElem().add("id", profile.getChild("id")).add("name", profile.getChild("name"))
            .add("comment", profile.hasChild("comment") ? profile.getChild("comment") : new StringElem(""));
   }

   /** CallService "Discovery" op args. */
   Element service(String op, ListElem args) {
      String what = (args.getNumChildren() > 0) ? args.getChild(0).stringValue() : "";
      switch (op + " " + what) {
      case "Configure List":
         ListElem list = new ListElem();
         for (MapElem profile : profiles.values()) {
            list.add(summary(profile));
         }
         return list;
      case "Configure Get":
         return (args.getNumChildren() > 1) ? profile(args.getChild(1)) : legacy;
      case "Configure Set":
         if (!args.getChild(1).hasChild("id")) {
            legacy = (MapElem)args.getChild(1);
            return Server.OK;
         }
         profile(args.getChild(1).getChild("id"));
         return save((MapElem)args.getChild(1), id(args.getChild(1).getChild("id")), "updated");
      case "Configure Add":
         return save((MapElem)args.getChild(1), nextProfile++, "added");
      case "Configure Remove":
         MapElem removed = profile(args.getChild(1));
         profiles.remove(id(args.getChild(1)));
         server.fire(handle, "change", new ListElem().add("removed").add(summary(removed)));
         return Server.OK;
      case "Configure GenerateDefaultProfile":
         return new MapElem().add("name", args.getChild(1)).add("comment", "")
               .add("includeAddresses", new ListElem().add(address("192.0.2.1-192.0.2.6")))
               .add("excludeAddresses", new ListElem())
               .add("protocolSettings", new MapElem().add("IP_UNICAST", new MapElem().add("retries", 1).add("timeout", 3000))
                     .add("SLP_MULTICAST", new MapElem().add("timeout", 5000)))
               .add("deviceTypes", new ListElem().add("DRANOTIA").add("GENERIC SNMP"));
      case "Configure GetMigratedProfileIndex":
         throw Server.fail("no profile was migrated");
      case "GetUniqueId MDID":
      case "GetUniqueId MDFD":
         return new StringElem(what + (nextTask++));
      case "Control run":
         return run((MapElem)args.getChild(1));
      default:
         throw Server.fail("unknown discovery call: " + op + " " + args);
      }
   }

   private static MapElem address(String address) {
      return new MapElem().add("protocol", "IP").add("type", "Ip").add("address", address)
            .add("readCommunityName", "public").add("writeCommunityName", "public");
   }

   private Element save(MapElem profile, int id, String change) {
      if (!profile.hasChild("name") || profile.getChild("name").stringValue().trim().isEmpty()) {
         throw Server.fail("a discovery profile needs a name");
      }
      profile.setChild("id", new StringElem(String.valueOf(id)));
      profiles.put(id, profile);
      server.fire(handle, "change", new ListElem().add(change).add(summary(profile)));
      return new StringElem(String.valueOf(id));
   }

   /** One address to look at, with the read community of its entry. */
   private static final class Target {
      final String address;
      final String community;

      Target(String address, String community) {
         this.address = address;
         this.community = community;
      }
   }

   /** Control run {taskId, type profile|full|specified|session-based|cleanup, profileId | data}. */
   private Element run(MapElem settings) {
      final String task = settings.getChild("taskId").stringValue();
      String type = settings.hasChild("type") ? settings.getChild("type").stringValue() : "full";
      final List<Target> targets = new ArrayList<Target>();
      List<String> types = null;
      String profileId = "";
      if (type.equals("profile")) {
         MapElem profile = profile(settings.getChild("profileId"));
         profileId = profile.getChild("id").stringValue();
         targets.addAll(targets(profile.getChild("includeAddresses"), profile.getChild("excludeAddresses"), "address", "readCommunityName"));
         types = new ArrayList<String>();
         for (ElementIterator i = profile.getChild("deviceTypes").iterator(); i.hasNext();) {
            types.add(i.next().stringValue());
         }
      } else if (!type.equals("cleanup")) {
         // specified and session-based runs (Quick Find) bring their addresses; a full run takes the stored ones
         MapElem data = (MapElem)(settings.hasChild("data") ? settings.getChild("data") : legacy.hasChild("data") ? legacy.getChild("data") : new MapElem());
         for (ElementIterator i = data.iterator(); i.hasNext();) {
            Element protocol = i.next();
            targets.addAll(targets(protocol.hasChild("include addresses") ? protocol.getChild("include addresses") : new ListElem(),
                  protocol.hasChild("exclude addresses") ? protocol.getChild("exclude addresses") : new ListElem(), "address", "readCommunityName"));
         }
      }
      running.add(task);
      server.discoveryStatus = "running";
      final List<String> deviceTypes = types;
      final String found = profileId;
      Thread thread = new Thread(() -> {
         int done = 0;
         for (Target target : targets) {
            try {
               Thread.sleep(STEP);
            } catch (InterruptedException e) {
               break;
            }
            synchronized (server) {
               if (!running.contains(task)) {
                  break;
               }
               devices.create(target.address, target.community, found, deviceTypes);
               server.fire(handle, "progress", new MapElem().add("taskId", task).add("done", ++done).add("total", targets.size()));
            }
         }
         synchronized (server) {
            boolean stopped = !running.remove(task);
            server.discoveryStatus = running.isEmpty() ? "ready" : "running";
            server.fire(handle, "taskStatus", new ListElem().add(stopped ? "stopped" : "complete").add(task));
         }
      }, "purple-discovery-" + task);
      thread.setDaemon(true);
      thread.start();
      return Server.OK;
   }

   /**
    * Rule DiscoverDevices [{<protocol>: {methods, adapter types, include addresses [{address,
    * readCommunityName, writeCommunityName}]}}] (the notebook applet): the devices at those
    * addresses, made at once where the stand-in has none yet, as {devices: [handle]}. An entry
    * without an address is refused.
    */
   MapElem discover(Element data) {
      ListElem found = new ListElem();
      for (ElementIterator i = data.iterator(); i.hasNext();) {
         for (ElementIterator e = i.next().getChild("include addresses").iterator(); e.hasNext();) {
            if (!(e.next().getChild("address") instanceof StringElem)) {
               throw Server.fail("a device to discover needs an address");
            }
         }
      }
      for (ElementIterator i = data.iterator(); i.hasNext();) {
         for (Target target : targets(i.next().getChild("include addresses"), new ListElem(), "address", "readCommunityName")) {
            devices.create(target.address, target.community, "", null);
            Device printer = devices.at(target.address);
            found.add(printer.handle);
            for (ElementIterator c = printer.get("connectedDevices").iterator(); c.hasNext();) {
               found.add(c.next().getChild("name"));
            }
         }
      }
      return new MapElem().add("devices", found);
   }

   /** The addresses of the include entries that no exclude entry covers. */
   private static List<Target> targets(Element include, Element exclude, String addressKey, String communityKey) {
      Set<String> excluded = new HashSet<String>();
      for (ElementIterator i = exclude.iterator(); i.hasNext();) {
         excluded.addAll(expand(i.next().getChild(addressKey).stringValue()));
      }
      List<Target> targets = new ArrayList<Target>();
      for (ElementIterator i = include.iterator(); i.hasNext();) {
         Element entry = i.next();
         String community = entry.hasChild(communityKey) ? entry.getChild(communityKey).stringValue() : "public";
         for (String address : expand(entry.getChild(addressKey).stringValue())) {
            if (!excluded.contains(address)) {
               targets.add(new Target(address, community));
            }
         }
      }
      return targets;
   }

   /**
    * The addresses an entry stands for: itself (an address, host name or IPX address), each of a
    * range or the hosts of a subnet (bounds); at most MAX_ADDRESSES.
    */
   static List<String> expand(String entry) {
      List<String> addresses = new ArrayList<String>();
      long[] bounds = bounds(entry);
      if (bounds == null) {
         addresses.add(entry.trim());
         return addresses;
      }
      for (long a = bounds[0]; (a <= bounds[1]) && (addresses.size() < MAX_ADDRESSES); a++) {
         addresses.add((a >> 24) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "." + (a & 255));
      }
      return addresses;
   }

   /** The first and last address, as numbers, of a range "a.b.c.d-e.f.g.h" or of the hosts of a subnet "a.b.c.d/n"; else null. */
   static long[] bounds(String entry) {
      entry = entry.trim();
      if (entry.matches(IP + "-" + IP)) {
         long from = ip(entry.substring(0, entry.indexOf('-')));
         long to = ip(entry.substring(entry.indexOf('-') + 1));
         return new long[] { Math.min(from, to), Math.max(from, to) };
      } else if (entry.matches(IP + "/\\d+")) {
         long size = 1L << (32 - Math.min(32, Integer.parseInt(entry.substring(entry.indexOf('/') + 1))));
         long from = ip(entry.substring(0, entry.indexOf('/'))) & ~(size - 1);
         return (size > 2) ? new long[] { from + 1, from + size - 2 } : new long[] { from, from + size - 1 };
      }
      return null;
   }

   static long ip(String text) {
      long value = 0;
      for (String part : text.split("\\.")) {
         value = (value << 8) | Integer.parseInt(part);
      }
      return value;
   }
}
