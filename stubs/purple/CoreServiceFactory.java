// Stand-in for the real server's API, run in-process: not the real thing (see Server.java).
package purple;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hands out the in-process server for this machine's names only: localhost, 127.x.x.x, ::1 and the
 * machine's own host name and addresses, each optionally with ":port" (any port). Another host is
 * never resolved nor contacted: a name is refused with java.rmi.UnknownHostException, an address
 * with java.rmi.ConnectException, as a failed connection would be.
 */
public class CoreServiceFactory {
   private static final CoreServiceFactory INSTANCE = new CoreServiceFactory();
   private static Set<String> ownNames;

   public static CoreServiceFactory getInstance() {
      return INSTANCE;
   }

   public CoreService getCoreService(String host, int port, String type)
         throws RemoteException, MalformedURLException, NotBoundException {
      if ((port < 0) || (port > 65535)) {
         throw new ConnectException("Connection refused to host: " + host + ":" + port,
               new java.net.ConnectException("bad port " + port));
      }
      return getCoreService(host, type);
   }

   /** type: null or "CoreService" (main window), "SSLCoreService" (login dialogs). */
   public CoreService getCoreService(String host, String type)
         throws RemoteException, MalformedURLException, NotBoundException {
      if ((host == null) || !host.trim().matches("[\\w.\\-:\\[\\]%]+")) {
         throw new MalformedURLException("invalid host name: " + host);
      }
      String name = host.trim().toLowerCase(Locale.ROOT);
      if (name.startsWith("[") && (name.indexOf(']') > 0)) {
         name = name.substring(1, name.indexOf(']'));           // [v6]:port
      } else if ((name.indexOf(':') > 0) && (name.indexOf(':') == name.lastIndexOf(':'))) {
         if (!name.substring(name.indexOf(':') + 1).matches("\\d+")) {
            throw new MalformedURLException("invalid port in " + host);
         }
         name = name.substring(0, name.indexOf(':'));           // name:port or v4:port
      }
      if (!isLocal(name)) {
         if (name.contains(":") || name.matches("[\\d.]+")) {
            throw new ConnectException("Connection refused to host: " + host,
                  new java.net.ConnectException("Connection refused"));
         }
         throw new UnknownHostException("Unknown host: " + host, new java.net.UnknownHostException(host));
      }
      if ((type != null) && !type.equals("CoreService") && !type.equals("SSLCoreService")) {
         throw new NotBoundException(type);
      }
      return new CoreService() {
         public CoreSession requestSession(String clientInfo) {
            return Server.get().openSession();
         }
      };
   }

   static boolean isLocal(String name) {
      return name.equals("localhost") || name.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
            || name.equals("::1") || name.equals("0:0:0:0:0:0:0:1") || ownNames().contains(name);
   }

   /** This machine's host name (and its first label) and the addresses of its interfaces. */
   private static synchronized Set<String> ownNames() {
      if (ownNames == null) {
         ownNames = new HashSet<String>();
         try {
            String own = InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ROOT);
            ownNames.add(own);
            ownNames.add(own.split("\\.")[0]);
         } catch (java.io.IOException e) {
            // no host name: only the loopback names are served
         }
         try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
               for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                  ownNames.add(address.getHostAddress().replaceAll("%.*", "").toLowerCase(Locale.ROOT));
               }
            }
         } catch (Exception e) {
            // no interfaces listed: only the names above are served
         }
      }
      return ownNames;
   }
}
