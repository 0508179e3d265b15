/*
 * Background reconnect attempt started by ServerDownDialog's Retry button. It opens a new session
 * and restores the current user. It stops if the server reports client plugins or an incompatible
 * object model version, handing those cases to error tasks that dispose the dialog. Otherwise it
 * re-registers every observer key, replays parked calls on the conduit's request thread, waits for
 * the discovery service to report ready, and closes the dialog through CloseDialogTask.
 */
package com.dranotia.clientui.conduit;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

class ReconnectTask implements Runnable {
  /**
   * Controls the discovery polling loop; it is cleared once the status reads ready.
   */
  boolean keepRunning;

  // Captured state:
  final Conduit.ServerDownDialog dialog;
  private final Object sync;
  private final Conduit conduit;

  public void run() {
    synchronized (sync) {
      try {
        conduit.connect();

        if (conduit._logging) {
          conduit.logMessage("Reconnected to server\n");
        }
        if (conduit._tracing) {
          System.out.println("Reconnected to server\n");
        }

        // A user is sent again only if one was recorded by a successful SetCurrentUser rule.
        if (conduit._currentUser != null) {
          conduit._coreSession.callRule("SetCurrentUser", new ListElem().add(conduit._currentUser));
        }

        Element results = conduit._coreSession.callRule("version", new ListElem());
        String serverObjectModel = results.hasChild("objectModel") ? results.getChild("objectModel")
            .stringValue() : Conduit.ServerDownDialog._labels.getString("Unknown");
        String clientObjectModel = Conduit.ServerDownDialog._mv.getValue("ServerVersion.ObjectModel");

        boolean hasClientPlugins = false;
        // Any plugin whose components map has an mvp_client child blocks the reconnect; plugins
        // without a components entry are skipped through the caught NoSuchElementException.
        if (results.hasChild("plugins")) {
          Enumeration enumeration = ((MapElem) results.getChild("plugins")).getChildren();
          while (enumeration.hasMoreElements()) {
            Element element = (MapElem) enumeration.nextElement();
            try {
              MapElem components = (MapElem) element.getChild("components");
              Element client = components.getChild("mvp_client");
              if ((ListElem) client != null) {
                hasClientPlugins = true;
              }
            } catch (NoSuchElementException e) {}
          }
        }

        if (hasClientPlugins == true) {
          SwingUtilities.invokeLater(new ShowPluginsErrorTask(this));
          return;
        }

        StringTokenizer server = new StringTokenizer(serverObjectModel, ".");
        StringTokenizer client = new StringTokenizer(clientObjectModel, ".");

        // Compares the dot-separated object model versions. The first parts must match, and when
        // the server gives a second part, that must match too. Server 3.1.7 with client 3.1.2
        // passes; 3.2 with 3.1, or 4.1 with 3.1, shows the mismatch message.
        if (!server.nextToken().equals(client.nextToken())
            || ((server.hasMoreTokens()) && (!server.nextToken().equals(client.nextToken())))) {
          String serverGraniteVersion = results.hasChild("granite") ? results.getChild("granite")
              .stringValue() : Conduit.ServerDownDialog._labels.getString("Unknown");
          String clientGraniteVersion = Conduit.ServerDownDialog._mv.getValue("ServerVersion.Granite");
          SwingUtilities.invokeLater(new ShowGraniteMismatchTask(this, clientGraniteVersion,
              serverGraniteVersion));
          return;
        }

        // Keys are split at the last dot, so object names may contain dots but event names may
        // not. A failed re-add is logged, and the remaining keys continue.
        for (Enumeration enumeration = conduit._eventListeners.keys(); enumeration.hasMoreElements();) {
          String value = (String) enumeration.nextElement();
          String objName = value.substring(0, value.lastIndexOf('.'));
          String event = value.substring(value.lastIndexOf('.') + 1);

          try {
            String temp = "AddObserver(" + objName + "," + event + ")";
            System.out.println(temp);
            conduit._coreSession.addObserver(objName, event, conduit._observer);
          } catch (ObjectStoreException exception) {
            if (conduit._logging) {
              conduit.logMessage("Re-Add Observer FAILED (" + objName + "," + event + ")\n"
                  + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                  + exception.getMessage());
            }
            if (conduit._tracing) {
              System.out.println("Re-Add Observer FAILED (" + objName + "," + event + ")\n"
                  + "  Exception: " + exception.getClass().getName() + "\n" + "  Message:   "
                  + exception.getMessage());
            }
          }
        }

        Stack _pendingCalls;
        // Clones and clears the stack under its lock, so calls parked after this point start a new
        // batch.
        synchronized (conduit._pendingCalls) {
          _pendingCalls = (Stack) conduit._pendingCalls.clone();
          conduit._pendingCalls.removeAllElements();
        }

        // Popping replays the newest parked call first; the status is already connected, so each
        // replayed call goes to the server.
        while (_pendingCalls.size() > 0) {
          conduit._thread.pushCall((Runnable) _pendingCalls.pop());
        }

        dialog._discoveryStatus = "ready";
        // Polls the discovery status every five seconds until it reads ready.
        while (keepRunning) {
          results = conduit._coreSession.callRule("CallService", new ListElem().add("Discovery")
              .add("Status").add(new ListElem().add("Get")));
          dialog._discoveryStatus = ((StringElem) results).stringValue();
          if (!dialog._discoveryStatus.equals("ready")) {
            try {
              Thread.sleep(5000);
            } catch (InterruptedException ignored) {}
          } else
            keepRunning = false;
        }
      } catch (Exception exception) {
        // Any failure, including a failed connect, ends up here, and the dialog is still closed
        // below.
        exception.printStackTrace();
        if (conduit._logging) {
          conduit.logMessage("Cannot reconnect to server\n" + "  Exception: " + exception.getClass().getName()
              + "\n" + "  Message:   " + exception.getMessage());
        }
        if (conduit._tracing) {
          System.out.println("Cannot reconnect to server\n" + "  Exception: " + exception.getClass().getName()
              + "\n" + "  Message:   " + exception.getMessage());
        }
      }

      // Reached after success or a caught exception; the plugin and version branches return
      // earlier and dispose the dialog instead.
      SwingUtilities.invokeLater(new CloseDialogTask(this));
    }
  }

  ReconnectTask(Conduit.ServerDownDialog dialog, Object sync) {
    this.sync = sync;
    this.dialog = dialog;
    conduit = dialog.conduit;
    keepRunning = true;
  }
}
