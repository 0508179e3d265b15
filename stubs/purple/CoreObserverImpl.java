// Stand-in for the real server's API, run in-process: not the real thing (see Server.java).
package purple;

import java.rmi.RemoteException;

/** Base of client observers. The server is in-process, so nothing is exported over RMI. */
public abstract class CoreObserverImpl implements CoreObserver {
   protected CoreObserverImpl() throws RemoteException {
   }
}
