/*
 * Runs the Printer Statistics task from collecting through viewing, e-mailing and clearing the
 * archive, and opens the View Statistics page over two printers. The e-mail step is answered by
 * mailServer, a minimal SMTP responder on a loopback socket. Its port reaches the program through
 * a system property, so the sent message can be read back and checked. Steps that open a modal
 * message are clicked in the background and closed with dismissMessage.
 */
package com.dranotia.clientui.device.printer.statistics;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

class PrinterStatisticsTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** A mail server on this machine that takes one message; the text of its DATA when it has come. */
   static AtomicReference<String> mailServer(ServerSocket server) {
      // Set only once the message body ends, and null until then, so that waitFor(mail::get) keeps
      // polling.
      AtomicReference<String> mail = new AtomicReference<String>();
      inBackground(() -> {
         // Accepts a single connection; the loop ends and the streams close when the client hangs
         // up and readLine returns null.
         try (Socket client = server.accept();
               BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
               PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            // Sends the SMTP greeting first, because the client waits for it before it sends any
            // command.
            out.print("220 localhost\r\n");
            out.flush();
            StringBuilder data = null;
            for (String line; (line = in.readLine()) != null;) {
               // While a DATA body is open, every line except the lone dot is body text and gets
               // no reply.
               if ((data != null) && !line.equals(".")) {
                  data.append(line).append('\n');
                  continue;
               }
               // The reply is chosen before data is reset. For example, HELO, MAIL and RCPT each
               // get "250 ok", DATA gets 354 and opens a buffer, the body lines are collected, the
               // ending dot gets "250 taken" and stores the body, and QUIT gets 221.
               String reply = (data != null) ? "250 taken" : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
               if (data != null) {
                  mail.set(data.toString());
               }
               // Only a DATA command opens a buffer; any other line, including the ending dot,
               // closes it.
               data = line.startsWith("DATA") ? new StringBuilder() : null;
               // Replies end in CRLF as SMTP requires, and are flushed at once because the client
               // blocks on each one.
               out.print(reply + "\r\n");
               out.flush();
            }
         }
         return null;
      });
      return mail;
   }

   @Test
   void collectViewEmailAndClearTheArchive() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      DeviceTaskWindow.discover("127.0.0.3", "127.0.0.4");
      DeviceTaskWindow.launch(frame, "Printer Statistics");
      Window task = window(Window.class, w -> !all(w, CollectPrinterStatistics.class).isEmpty());
      // The All printers choice is awaited first, because Collect Now turns on only after it.
      click(waitFor("All printers", () -> button(task, "All printers")));
      waitFor("Collect Now enabled", () -> button(task, "Collect Now").isEnabled());
      click(button(task, "Collect Now"));
      waitFor("collected", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished collecting printer statistics")));

      waitFor("View enabled", () -> button(task, "View...").isEnabled());
      click(button(task, "View..."));
      // View shows its summary in a message box, whose text dismissMessage returns.
      String summary = dismissMessage();
      assertTrue(summary.contains("Records in the archive:  2"), summary);

      // Port 0 takes any free port, and a backlog of 1 is enough for the single connection; the
      // socket closes at the end of the block.
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         // Must be set before Send, so the program connects to this socket and not to a real mail
         // server.
         System.setProperty("purple.smtpPort", String.valueOf(server.getLocalPort()));
         AtomicReference<String> mail = mailServer(server);
         inBackground(() -> {
            click(button(task, "E-mail..."));
            return null;
         });
         Window email = window(Window.class, w -> !all(w, EmailSettings.class).isEmpty());
         List<JTextField> fields = waitFor("the fields", () -> all(email, JTextField.class));
         onEdt(() -> {
            fields.get(0).setText("localhost");
            // The second field becomes the To address, as the check on the received mail shows.
            fields.get(1).setText("admin@example.com");
            fields.get(2).setText("printers@example.com");
            return null;
         });
         waitFor("Send enabled", () -> button(email, "Send").isEnabled());
         click(button(email, "Send"));
         waitFor("sent", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished e-mailing the printer statistics")));
         String text = waitFor("the mail", mail::get);
         assertTrue(text.contains("To: admin@example.com") && text.contains("Printer statistics: 2 record(s)"), text);
      }

      waitFor("Clear enabled", () -> button(task, "Clear...").isEnabled());
      inBackground(() -> {
         click(button(task, "Clear..."));
         return null;
      });
      // Clear asks for confirmation first, and the test checks the question's text.
      assertEquals("Remove all the statistics in the archive?", dismissMessage());
      waitFor("cleared", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished clearing the printer statistics")));
      // With the archive empty, View turns off again.
      waitFor("View disabled", () -> !button(task, "View...").isEnabled());
   }

   @Test
   void viewThePrintersStatisticsTables() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // a printer with statistics; a generic SNMP printer, which reports none
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      DeviceTaskWindow.launch(frame, "View Statistics");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0), devices.get(2)));
      ViewStatisticsPanel page = waitFor("the page", () -> all(frame.getContentPane(), ViewStatisticsPanel.class).get(0));
      // Returning null keeps waitFor polling until the page holds five tables and the fifth has
      // two rows.
      List<JTable> tables = waitFor("five tables read", () -> {
         List<JTable> found = all(page, JTable.class);
         return (found.size() == 5) && (found.get(4).getRowCount() == 2) ? found : null;
      });
      // Both selected devices share one page.
      assertEquals(1, onEdt(() -> all(frame.getContentPane(), ViewStatisticsPanel.class).size()));
      // The cells are read on the event thread and joined with spaces.
      assertEquals("256 Disk", onEdt(() -> tables.get(0).getValueAt(0, 0) + " " + tables.get(0).getValueAt(0, 1)));
      assertEquals("Memory (MB)", onEdt(() -> tables.get(0).getColumnName(0)));
      assertEquals("Black toner 10000 80%", onEdt(() -> tables.get(4).getValueAt(0, 0) + " " + tables.get(4).getValueAt(0, 1) + " " + tables.get(4).getValueAt(0, 2)));
   }
}
