/*
 * Tests the login dialog's Browse... list of servers found by SLP, with the test itself bound to
 * the local SLP socket so it can answer the requests. One test runs a responder thread and checks
 * the server row, the Hide Details column switch, that Cancel leaves the server field empty, and
 * that OK fills it and the login ends logged in. The other test answers one request with chosen
 * load attributes and checks how they show in the table. The login dialog is built on a background
 * thread whose result is kept in a field, and that result is only set once the dialog's
 * construction returns.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.util.CustomJComboBox;

import purple.Server;
import purple.SlpResponder;

class SlpBrowseTest {
   /**
    * Bound before each test and closed after it, so each test holds the port alone.
    */
   DatagramSocket socket;

   @BeforeEach
   void slpPortOfThisMachine() throws Exception {
      Server.reset();
      // Core: SLP.Address 127.0.0.1, SLP.Port 427
      socket = new DatagramSocket(427, InetAddress.getByName("127.0.0.1"));
   }

   @AfterEach
   void close() throws Exception {
      // Closing the socket also ends an answering thread still blocked in receive, whose exception
      // the thread catches.
      socket.close();
      disposeAll();
   }

   /**
    * Null until the dialog built in the background returns from its constructor, so waiting on get
    * waits for the dialog to finish.
    */
   AtomicReference<Object> result;

   MultiServerLoginDialog login() throws Exception {
      result = inBackground(() -> new MultiServerLoginDialog(false, false));
      return window(MultiServerLoginDialog.class, d -> true);
   }

   /** Browse... opens the modal server list, so it is pressed without waiting for it. */
   JTable browse(MultiServerLoginDialog login) throws Exception {
      // invokeLater returns at once while the click still runs on the event thread, so the modal
      // list can open without blocking this thread.
      SwingUtilities.invokeLater(button(login.getContentPane(), "Browse...")::doClick);
      SlpDialog dialog = window(SlpDialog.class, d -> true);
      JTable table = all(dialog.getContentPane(), JTable.class).get(0);
      // Rows arrive as replies come in, so the table is polled until it has one.
      waitFor("a server", () -> table.getRowCount() > 0);
      return table;
   }

   @Test
   void browseListsTheServerOfThisMachineAndOkFillsTheLogin() throws Exception {
      new Thread(new SlpResponder(socket)).start();
      MultiServerLoginDialog login = login();
      JTable table = browse(login);
      assertEquals("localhost", onEdt(() -> table.getValueAt(0, 0)));
      assertEquals("1.0", onEdt(() -> table.getValueAt(0, 1)));
      SlpDialog dialog = window(SlpDialog.class, d -> true);
      click(button(dialog.getContentPane(), "Hide Details"));
      // Hide Details leaves a single column.
      waitFor("details hidden", () -> table.getColumnCount() == 1);
      click(button(dialog.getContentPane(), "Cancel"));
      CustomJComboBox servers = all(login.getContentPane(), CustomJComboBox.class).get(0);
      // Cancel must leave the server field as it was, empty.
      assertEquals("", onEdt(servers::getText));

      JTable again = browse(login);
      onEdt(() -> {
         again.setRowSelectionInterval(0, 0);
         return null;
      });
      click(button(window(SlpDialog.class, d -> true).getContentPane(), "OK"));
      waitFor("the server field", () -> "localhost".equals(servers.getText()));
      // The background construction must end with the dialog logged in to the chosen server, with
      // no further button pressed here.
      assertTrue(((MultiServerLoginDialog)waitFor("the login", result::get)).isLoggedIn());
   }

   /** Answers the next request as a server with these load figures would. */
   void answer(Map<String, String> attributes) {
      new Thread(() -> {
         try {
            byte[] buffer = new byte[1500];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            socket.receive(request);
            // The reply is built from the received request bytes so that it answers that request.
            byte[] reply = SlpResponder.reply(buffer, "service:MVServer+1.0.Dranotia://127.0.0.1:9190", attributes);
            // The reply goes back to the request's own source address.
            socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
         } catch (Exception e) {
            // the socket closed
         }
      }).start();
   }

   @Test
   void loadIsTheShareOfMemoryInUseAndMissingFiguresShowDashes() throws Exception {
      Map<String, String> figures = new HashMap<String, String>();
      figures.put("FreeMemory", "250");
      figures.put("TotalMemory", "1000");
      figures.put("ThreadCount", "12");
      answer(figures);
      JTable table = browse(login());
      assertEquals("127.0.0.1:9190", onEdt(() -> table.getValueAt(0, 0)));
      // Load is the share of memory in use: (1000 − 250) / 1000 × 100 = 75.0.
      assertEquals("75.0", onEdt(() -> table.getValueAt(0, 2)));
      assertEquals("12", onEdt(() -> table.getValueAt(0, 3)));
      // The fifth column's figure is absent from the attributes, so it shows "--".
      assertEquals("--", onEdt(() -> table.getValueAt(0, 4)));
      click(button(window(SlpDialog.class, d -> true).getContentPane(), "Cancel"));
      click(button(window(MultiServerLoginDialog.class, d -> true).getContentPane(), "Cancel"));
      // Cancelling the login lets the background construction return, which this wait confirms.
      waitFor("the login closed", result::get);
   }
}
