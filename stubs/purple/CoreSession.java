// Stand-in for the real server's API, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * One client's session. A refused call throws ObjectStoreException; a released session throws
 * RemoteException (java.rmi.NoSuchObjectException).
 */
public interface CoreSession extends Remote {
   Element callRule(String rule, ListElem params) throws RemoteException, ObjectStoreException;

   Element callMethod(String object, String method, ListElem params) throws RemoteException, ObjectStoreException;

   /** A MapElem keyed by each requested "object.path" name that has a value; others are left out. */
   Element getAttributes(ListElem names) throws RemoteException, ObjectStoreException;

   void setAttribute(String object, String attribute, Element value) throws RemoteException, ObjectStoreException;

   void addObserver(String object, String event, CoreObserver observer) throws RemoteException, ObjectStoreException;

   /** Ends the session and drops its observers. Declares no ObjectStoreException (Conduit:1499). */
   void releaseSession() throws RemoteException;
}
