// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Object "pluginManager": the server's plugins. A plugin file (.mvp) is a jar with
 * install/plugin.properties (name, displayName, version, buildInfo) and, for the client, the jar
 * mvp_client.jar. getTargetDir gives the file-store folder a plugin file is sent to; install
 * [path] installs the stored file, remove [referenceID] removes a plugin, each answering
 * {state: SUCCESS|ERROR, results: {label: [..]}} and telling the observers of pluginChanged
 * {pluginInstalled|pluginRemoved: the plugin}; getPluginInfo lists them by referenceID, each
 * {referenceID, name, displayName, version, buildInfo, date, userId}.
 *
 * The client loads an installed plugin's client jar from http://host:9180/~plugins/<id>/mvp_client.jar
 * (MarkVisionPanel), where the real server serves its web pages; the stand-in serves that one
 * path, on this machine's loopback address, from the first install of this JVM on.
 */
final class PluginManager extends ServerObject {
   static final String TARGET_DIR = "plugins/";
   static final int WEB_PORT = 9180;
   private static HttpServer web;

   final MapElem plugins = new MapElem();
   /** The client jar of each plugin that has one, by referenceID. */
   final Map<String, byte[]> clientJars = new HashMap<String, byte[]>();

   PluginManager(Server server) {
      super(server, "pluginManager");
   }

   Element call(Session session, String method, ListElem p) {
      switch (method) {
      case "getPluginInfo":
         return plugins;
      case "getTargetDir":
         return new StringElem(TARGET_DIR);
      case "install":
         return install(session, p.getChild(0).stringValue());
      case "remove":
         String id = p.getChild(0).stringValue();
         if (!plugins.hasChild(id)) {
            throw Server.fail("no plugin " + id);
         }
         MapElem plugin = (MapElem)plugins.getChild(id).clone();
         plugins.removeChild(id);
         clientJars.remove(id);
         server.fire(handle, "pluginChanged", new MapElem().add("pluginRemoved", plugin.add("date", now()).add("userId", user(session))));
         return new MapElem().add("state", "SUCCESS").add("results", new MapElem());
      default:
         return super.call(session, method, p);
      }
   }

   private Element install(Session session, String path) {
      byte[] file = server.fileStore.file(path);
      Properties descriptor = new Properties();
      byte[] clientJar = null;
      boolean found = false;
      try (ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream((file == null) ? new byte[0] : file))) {
         for (ZipEntry entry = jar.getNextEntry(); entry != null; entry = jar.getNextEntry()) {
            if (entry.getName().equals("install/plugin.properties")) {
               descriptor.load(jar);
               found = true;
            } else if (entry.getName().equals("mvp_client.jar")) {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               byte[] buffer = new byte[4096];
               for (int n = jar.read(buffer); n > 0; n = jar.read(buffer)) {
                  bytes.write(buffer, 0, n);
               }
               clientJar = bytes.toByteArray();
            }
         }
      } catch (IOException e) {
         found = false;
      }
      if (!found) {
         return new MapElem().add("state", "ERROR").add("results", new MapElem().add("PLUGIN_INVALID", new ListElem()));
      }
      String name = descriptor.getProperty("name", descriptor.getProperty("displayName", path.substring(path.lastIndexOf('/') + 1)));
      for (java.util.Enumeration<String> e = plugins.getChildNames(); e.hasMoreElements();) {
         String other = e.nextElement();
         if (plugins.getChild(other).getChild("name").stringValue().equals(name)) {
            plugins.removeChild(other);              // a newer version of an installed plugin replaces it
            clientJars.remove(other);
            break;
         }
      }
      String id = String.valueOf(server.nextId++);
      String version = descriptor.getProperty("version", "1.0");
      MapElem plugin = new MapElem().add("referenceID", Integer.parseInt(id)).add("name", name)
            .add("displayName", descriptor.getProperty("displayName", name)).add("version", version)
            .add("buildInfo", descriptor.getProperty("buildInfo", version)).add("date", now()).add("userId", user(session));
      plugins.add(id, plugin);
      if (clientJar != null) {
         clientJars.put(id, clientJar);
         serveClientJars();
      }
      server.fire(handle, "pluginChanged", new MapElem().add("pluginInstalled", plugin));
      return new MapElem().add("state", "SUCCESS").add("results", new MapElem());
   }

   private static String now() {
      return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(new java.util.Date());
   }

   /** Who did it: the logged-in account, else the administrator. */
   private String user(Session session) {
      Account account = (session.user != null) ? session.user : server.accounts.admin;
      return account.name.isEmpty() ? "administrator" : account.name;
   }

   /** Starts the web path of the client jars once per JVM (on a daemon thread, so it ends with the program). */
   private static synchronized void serveClientJars() {
      if (web != null) {
         return;
      }
      Thread start = new Thread(() -> {
         try {
            web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), WEB_PORT), 0);
            web.createContext("/~plugins/", exchange -> {
               String[] parts = exchange.getRequestURI().getPath().split("/");  // "", "~plugins", id, "mvp_client.jar"
               byte[] jar;
               synchronized (Server.get()) {
                  jar = ((parts.length == 4) && parts[3].equals("mvp_client.jar")) ? Server.get().pluginManager.clientJars.get(parts[2]) : null;
               }
               exchange.sendResponseHeaders((jar == null) ? 404 : 200, (jar == null) ? -1 : jar.length);
               try (OutputStream out = exchange.getResponseBody()) {
                  if (jar != null) {
                     out.write(jar);
                  }
               }
            });
            web.start();
         } catch (IOException e) {
            System.err.println("The stand-in cannot serve the plugins' client jars on port " + WEB_PORT + ": " + e);
         }
      }, "purple-web");
      start.setDaemon(true);
      start.start();
      try {
         start.join();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
