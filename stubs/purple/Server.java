// Stand-in for the real server, run in-process: not the real thing. It keeps everything in memory
// and answers only what the client's callers need, from what the client stored.
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;
import core.TerminalElem;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one in-process server of this JVM, shared by all sessions. Calls run one at a time under its
 * lock; arguments and answers are copied, as RMI would. Events go out in order on one daemon
 * thread, to every session's observer of (object, event).
 *
 * Rules are the cases of rule(). Objects are ServerObject kinds known by handle, each answering
 * its methods in call(): "accounts", "accounts.admin", "accounts.users:N", "accounts.groups:N"
 * (Accounts, Account), "persistentData.global", "persistentData.admin|users:N" (PersistentData,
 * the "user" data of that account), "rootFolder._folders.folders:0" (Folder), "pluginManager".
 * "deviceFactory" and its devices (Devices, Device, kinds in DeviceKind), "discoveryService"
 * (Discovery), "settingManager" (SettingManager), "serviceManager" (ServiceManager), "fileStore"
 * (FileStore), "storageDownloaderService" (StorageDownloader); a printer's disk and flash (Storage).
 * "devicePolicyService" (DevicePolicies: the device policies, also CallService DevicePolicy);
 * CallService GenericFileDownload (FileDownloads).
 * "Resource", "flashService" and "Settings" (PrintServer).
 * "services.<service>" (Services: database export, statistics), "dbDriverManager",
 * "statisticsService", "printerInventoryService".
 * Other screens add their rules here and their object kinds beside these.
 *
 * System properties, read at each call: purple.objectModel and purple.granite (rule "version",
 * default "1.0" each) let a test play an older or newer server. reset() gives a fresh server.
 */
public final class Server {
   static final Element OK = BooleanElem.TRUE;
   /** Label key SetCurrentUser gives with state false. */
   static final String BAD_LOGIN = "InvalidAccountNameOrPassword";
   /** Setter rules and the getter rule whose stored value they replace (ConduitAux). */
   private static final Map<String, String> SETTERS = new HashMap<String, String>();
   static {
      SETTERS.put("ChangeStatusPingInterval", "StatusPingInterval");
      SETTERS.put("ChangePollingRate", "PollingRate");
      SETTERS.put("ChangeAlertReregistrationInterval", "AlertReregistrationInterval");
      SETTERS.put("setSessionTimeoutInterval", "getSessionTimeoutInterval");
      SETTERS.put("SetPwdTimeoutInterval", "GetPwdTimeoutInterval");
   }

   private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, "purple-events");
      thread.setDaemon(true);
      return thread;
   });
   private static Server instance = new Server();

   final Map<String, ServerObject> objects = new HashMap<String, ServerObject>();
   /** Observers by "object.event" (the key Conduit itself uses, whatever the split). */
   private final Map<String, List<Registration>> observers = new LinkedHashMap<String, List<Registration>>();
   private final List<Session> sessions = new ArrayList<Session>();
   final Accounts accounts = new Accounts(this);
   final PersistentData global = new PersistentData(this, "persistentData.global");
   {
      // the server's own custom view of the notebook applet (View NotebookApplet): the printer's status and supplies
      global.data.add("MarkVision", new MapElem().add("CustomViews", new MapElem().add("NotebookApplet", new MapElem().add("name", "NotebookApplet")
            .add("tasks", new ListElem().add(new MapElem().add("task", "PrinterStatus").add("x", 0).add("y", 0).add("width", 300).add("height", 100))
                  .add(new MapElem().add("task", "Supplies").add("x", 0).add("y", 100).add("width", 300).add("height", 150))))));
   }
   final Folder rootFolder = new Folder(this, "rootFolder._folders.folders:0", "");
   final PluginManager pluginManager = new PluginManager(this);
   final Devices devices = new Devices(this);
   final List<Folder> temporaryFolders = new ArrayList<Folder>();
   final Discovery discovery = new Discovery(this, devices);
   final SettingManager settingManager = new SettingManager(this);
   final ServiceManager serviceManager = new ServiceManager(this);
   final DevicePolicies policies = new DevicePolicies(this);
   final FileDownloads downloads = new FileDownloads(this);
   final Services services = new Services(this);
   final FileStore fileStore = new FileStore(this);
   final StorageDownloader storageDownloader = new StorageDownloader(this);
   /** The print servers' firmware files, updates and setting rules (PrintServer). */
   final ServerObject flashFiles = new PrintServer.Resource(this);
   final ServerObject flashService = new PrintServer.FlashService(this);
   final ServerObject settingRules = new PrintServer.Settings(this);
   /**
    * Rule Parameter [get|set, name(, value)]: the discovery and transport settings, as text; the
    * timeouts in seconds, as the older discovery screens (DiscoveryPane, AdvancedTab) show them.
    */
   final MapElem parameters = new MapElem().add("device.discovery.IP.retries", "1").add("device.discovery.IP.localRetries", "2")
         .add("transport.NPANT.timeout", "5").add("transport.NPAV0.timeout", "5").add("transport.SNMP.timeout", "5")
         .add("transport.UDP9300V2.timeout", "5").add("device.discovery.SLP.multicast.timeout", "10");
   /** Getter rule name to value: the admin intervals (seconds; session time-out in minutes, 0 = none). */
   final MapElem settings = new MapElem().add("StatusPingInterval", 300).add("PollingRate", 300)
         .add("AlertReregistrationInterval", 24).add("getSessionTimeoutInterval", 0).add("GetPwdTimeoutInterval", "Never");
   final MapElem lastMigration = new MapElem();       // {migratedFrom, migratedTo} once migrated
   String discoveryStatus = "ready";
   int nextId = 1;

   static synchronized Server get() {
      return instance;
   }

   /** For tests: a fresh server, as after a restart. Sessions of the old one are released. */
   public static void reset() {
      Server old;
      synchronized (Server.class) {
         old = instance;
         instance = new Server();
      }
      synchronized (old) {
         for (Session session : new ArrayList<Session>(old.sessions)) {
            old.release(session);
         }
      }
   }

   static ObjectStoreException fail(String message) {
      return new ObjectStoreException(message);
   }

   /** A copy for the other side; terminals are immutable and kept (NullElem stays the instance). */
   static Element copy(Element element) {
      return ((element == null) || (element instanceof TerminalElem)) ? element : (Element)element.clone();
   }

   synchronized Session openSession() {
      Session session = new Session(this);
      sessions.add(session);
      return session;
   }

   synchronized int sessionCount() {
      return sessions.size();
   }

   interface Call {
      Element run();
   }

   /** Runs one call of a session under the server lock; an unexpected failure is refused as such. */
   synchronized Element call(Session session, Call call) throws RemoteException {
      if (session.released) {
         throw new NoSuchObjectException("the session was released");
      }
      try {
         Element result = call.run();
         return (result == null) ? OK : copy(result);
      } catch (ObjectStoreException e) {
         throw e;
      } catch (RuntimeException e) {
         throw fail("bad call: " + e);
      }
   }

   synchronized void release(Session session) {
      session.released = true;
      sessions.remove(session);
      for (List<Registration> list : observers.values()) {
         list.removeIf(r -> r.session == session);
      }
      observers.values().removeIf(List::isEmpty);
   }

   Element rule(Session session, String rule, ListElem p) {
      switch (rule) {
      case "version":
         return new MapElem().add("objectModel", System.getProperty("purple.objectModel", "1.0"))
               .add("granite", System.getProperty("purple.granite", "1.0"));
      case "GetAccounts":
         return new StringElem(accounts.handle);
      case "SetCurrentUser":
         return login(session, p);
      case "GetCurrentUser":
         if ((session.user == null) || (session.user == accounts.admin)) {
            throw fail(session.user == null ? "nobody is logged in" : "the administrator is logged in, no user account");
         }
         return new StringElem(session.user.handle);
      case "GetPersistentData":
         return new StringElem(persistentData(session, p.getChild(0).stringValue()).handle);
      case "AddObservers":
      case "RemoveObservers":
         CoreObserver observer = (CoreObserver)p.getChild(2).objectValue();
         for (ElementIterator i = ((ListElem)p.getChild(0)).iterator(); i.hasNext();) {
            observe(session, i.next().stringValue(), p.getChild(1).stringValue(), observer, rule.equals("AddObservers"));
         }
         return OK;
      case "GetLastMigration":
         return lastMigration;
      case "GetFolders":
         return new StringElem(rootFolder.handle);
      case "CreateTempFolder":
         Element spec = p.getChild(0);
         Folder temp = new Folder(this, rootFolder.handle + "._TempFolder:" + nextId++, "",
               null, spec.hasChild("folder") ? (Folder)object(spec.getChild("folder").stringValue()) : null, true);
         temp.filter = Filter.list(spec.getChild("filter"));
         temporaryFolders.add(temp);
         temp.update();
         return new StringElem(temp.handle);
      case "DestroyTempFolder":
         temporaryFolders.remove(objects.remove(p.getChild(0).stringValue()));
         return OK;
      case "CallService":
         if (p.getChild(0).stringValue().equals("Discovery") && !p.getChild(1).stringValue().equals("Status")) {
            return discovery.service(p.getChild(1).stringValue(), (ListElem)p.getChild(2));
         }
         if (p.getChild(0).stringValue().equals("Discovery") && p.getChild(1).stringValue().equals("Status")
               && p.getChild(2).getChild(0).stringValue().equals("Get")) {
            return new StringElem(discoveryStatus);
         }
         if (p.getChild(0).stringValue().equals("DevicePolicy")) {
            return policies.service(p.getChild(1).stringValue(), (ListElem)p.getChild(2));
         }
         if (p.getChild(0).stringValue().equals("GenericFileDownload")) {
            return downloads.service(p.getChild(1).stringValue(), (ListElem)p.getChild(2));
         }
         if (java.util.Arrays.asList(Services.NAMES).contains(p.getChild(0).stringValue())) {
            return services.call(p.getChild(0).stringValue(), p.getChild(1).stringValue(), (ListElem)p.getChild(2));
         }
         throw fail("unknown service call: " + p);
      case "DiscoverDevices":
         return discovery.discover(p.getChild(0));
      case "AvailableDiscoveryProtocols":
         ListElem protocols = new ListElem();           // the stand-in needs no network for any of them
         for (ElementIterator i = p.iterator(); i.hasNext();) {
            String protocol = i.next().stringValue();
            if (java.util.Arrays.asList("IP_UNICAST", "SLP_MULTICAST", "IPX", "RENDEZVOUS").contains(protocol)) {
               protocols.add(protocol);
            }
         }
         return protocols;
      case "GetSupportedFlashFileIds":
         return PrintServer.FLASH_FILE_IDS;
      case "IpxSupport":
         return new StringElem("IPX");
      case "SlpDeviceDiscoverySupport":
         return new StringElem("SLP");
      case "Parameter":
         if (p.getChild(0).stringValue().equals("set")) {
            parameters.setChild(p.getChild(1).stringValue(), new StringElem(p.getChild(2).stringValue()));
            return OK;
         } else if (parameters.hasChild(p.getChild(1).stringValue())) {
            return parameters.getChild(p.getChild(1).stringValue());
         }
         throw fail("no parameter " + p.getChild(1).stringValue());
      default:
         Element deviceRule = devices.rule(rule, p);   // the rules on devices (Devices.rule)
         if (deviceRule != null) {
            return deviceRule;
         }
         if (settings.hasChild(rule)) {
            return settings.getChild(rule);
         } else if (SETTERS.containsKey(rule)) {
            settings.setChild(SETTERS.get(rule), p.getChild(0));
            return OK;
         }
         throw fail("unknown rule: " + rule);
      }
   }

   /**
    * [account, password]: with no user accounts at all any login succeeds (nobody logged in);
    * otherwise the user or administrator of that name with that password. A wrong login leaves the
    * session as it was. [account] alone (ReconnectTask) resumes as that account without a password.
    */
   private Element login(Session session, ListElem p) {
      if (accounts.users.isEmpty()) {
         session.user = null;
         return new MapElem().add("state", true);
      }
      Account account = accounts.find(p.getChild(0).stringValue());
      if ((account == null) || ((p.getNumChildren() > 1) && !p.getChild(1).stringValue().equals(account.password))) {
         return new MapElem().add("state", false).add("message", BAD_LOGIN);
      }
      session.user = account;
      account.lastLogin = new java.util.Date().toString();
      return new MapElem().add("state", true);
   }

   /** "global", or "user": the data of the session's user (of the administrator when nobody is). */
   private PersistentData persistentData(Session session, String which) {
      if (which.equals("global")) {
         return global;
      } else if (!which.equals("user")) {
         throw fail("no persistent data \"" + which + "\"");
      }
      Account owner = (session.user != null) ? session.user : accounts.admin;
      ServerObject data = objects.get(owner.dataHandle());
      return (data != null) ? (PersistentData)data : new PersistentData(this, owner.dataHandle());
   }

   void loggedOut(Account account) {
      for (Session session : sessions) {
         if (session.user == account) {
            session.user = null;
         }
      }
   }

   ServerObject object(String handle) {
      ServerObject object = objects.get(handle);
      if (object == null) {
         throw fail("no such object: " + handle);
      }
      return object;
   }

   /** A method of an object, or of a part of one: "<handle>.<path>" calls "<path>.<method>" of the object. */
   Element callMethod(Session session, String name, String method, ListElem p) {
      ServerObject object = resolve(name);
      if (object == null) {
         throw fail("no such object: " + name);
      }
      String path = object.pathOf(name);
      return object.call(session, path.isEmpty() ? method : path + "." + method, p);
   }

   /** The object whose handle is the longest prefix of "handle[.path]", or null. */
   ServerObject resolve(String name) {
      for (int end = name.length(); end > 0; end = name.lastIndexOf('.', end - 1)) {
         if (objects.containsKey(name.substring(0, end))) {
            return objects.get(name.substring(0, end));
         }
      }
      return null;
   }

   Element getAttributes(ListElem names) {
      MapElem result = new MapElem();
      for (ElementIterator i = names.iterator(); i.hasNext();) {
         String name = i.next().stringValue();
         ServerObject object = resolve(name);
         Element value = (object == null) ? null : object.get(object.pathOf(name));
         if (value != null) {
            result.addChild(name, copy(value));
         }
      }
      return result;
   }

   Element setAttribute(String name, String attribute, Element value) {
      ServerObject object = resolve(name);
      if (object == null) {
         throw fail("no such object: " + name);
      }
      String path = object.pathOf(name);
      object.change(path.isEmpty() ? attribute : path + "." + attribute, value);
      return OK;
   }

   /** Observers are taken for any object name, as the objects of other screens may come later. */
   void observe(Session session, String object, String event, CoreObserver observer, boolean add) {
      String key = object + "." + event;
      List<Registration> list = observers.get(key);
      if (list == null) {
         list = new ArrayList<Registration>();
         observers.put(key, list);
      }
      list.removeIf(r -> (r.session == session) && (r.observer == observer));
      if (add) {
         list.add(new Registration(session, observer));
      } else if (list.isEmpty()) {
         observers.remove(key);
      }
   }

   Iterable<String> observedKeys() {
      return new ArrayList<String>(observers.keySet());
   }

   /** Queues event(object, event, data or NullElem) for each observer of that pair. */
   void fire(final String object, final String event, Element data) {
      List<Registration> list = observers.get(object + "." + event);
      if (list == null) {
         return;
      }
      final List<Registration> to = new ArrayList<Registration>(list);
      final Element value = copy((data == null) ? NullElem.getInstance() : data);
      EVENTS.execute(() -> {
         for (Registration r : to) {
            try {
               if (!r.session.released) {
                  r.observer.event(object, event, copy(value));
               }
            } catch (Throwable t) {
               // a client whose callback fails is skipped, as with a lost RMI callback
            }
         }
      });
   }

   private static final class Registration {
      final Session session;
      final CoreObserver observer;

      Registration(Session session, CoreObserver observer) {
         this.session = session;
         this.observer = observer;
      }
   }
}
