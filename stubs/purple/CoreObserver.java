// Stand-in for the real server's API, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Receives the events of the (object, event) pairs it observes, on a server thread. */
public interface CoreObserver extends Remote {
   void event(String object, String event, Element data) throws RemoteException;
}
