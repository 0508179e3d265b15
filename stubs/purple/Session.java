// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.Element;
import core.ListElem;

import java.rmi.RemoteException;

/** One client's session on the in-process server; user is null while nobody is logged in. */
final class Session implements CoreSession {
   private final Server server;
   volatile boolean released;
   Account user;

   Session(Server server) {
      this.server = server;
   }

   private static ListElem params(ListElem params) {
      return (params == null) ? new ListElem() : (ListElem)params.clone();
   }

   public Element callRule(final String rule, ListElem params) throws RemoteException {
      final ListElem p = params(params);
      return server.call(this, () -> server.rule(this, rule, p));
   }

   public Element callMethod(final String object, final String method, ListElem params) throws RemoteException {
      final ListElem p = params(params);
      return server.call(this, () -> server.callMethod(this, object, method, p));
   }

   public Element getAttributes(ListElem names) throws RemoteException {
      final ListElem p = params(names);
      return server.call(this, () -> server.getAttributes(p));
   }

   public void setAttribute(final String object, final String attribute, Element value) throws RemoteException {
      final Element v = Server.copy(value);
      server.call(this, () -> server.setAttribute(object, attribute, v));
   }

   public void addObserver(final String object, final String event, final CoreObserver observer) throws RemoteException {
      server.call(this, () -> {
         server.observe(this, object, event, observer, true);
         return Server.OK;
      });
   }

   public void releaseSession() {
      server.release(this);
   }
}
