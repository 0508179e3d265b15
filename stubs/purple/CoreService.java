// Stand-in for the real server's API, run in-process: not the real thing (see Server.java).
package purple;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A server to open sessions on; obtained from CoreServiceFactory. */
public interface CoreService extends Remote {
   /** Opens a session; clientInfo describes the client ("" from Conduit). */
   CoreSession requestSession(String clientInfo) throws RemoteException;
}
