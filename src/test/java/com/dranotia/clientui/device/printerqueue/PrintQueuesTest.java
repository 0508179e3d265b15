/*
 * Runs the Remove Print Queues wizard from the main window against a print server. It picks the
 * server from a domain's list, logs into it first with a wrong password and then the right one,
 * selects one queue and removes it. It then checks the server's remaining queues through the print
 * manager. Clicks that open a dialog are made in the background, and each message is read with
 * dismissMessage in the order it appears. closeWindows disposes the windows after the test.
 */
package com.dranotia.clientui.device.printerqueue;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.MarkVisionPanel;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.WizardTaskProvider;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPList;

class PrintQueuesTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Lists a server's queue names through the print manager, given the server in UNC form with two
    * leading backslashes; each entry is a map whose printerName is read.
    */
   static List<String> queues(String server) throws Exception {
      List<String> names = new ArrayList<String>();
      for (Object queue : WinPrintManager.getAllPrinters("\\\\" + server)) {
         names.add((String)((Map)queue).get("printerName"));
      }
      return names;
   }

   @Test
   void removeAQueueOfAServerLoggedInto() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // The task is offered only on Windows 2000 and XP (TaskEnumerator): started as the main
      // window starts a wizard task (MarkVisionPanel.launchTask), with its config.
      MarkVisionPanel panel = waitFor("the main panel", () -> all(frame.getContentPane(), MarkVisionPanel.class).get(0));
      Task task = new Task("RemovePrintObjects", "Remove Print Queues", new ImageIcon(ImageLoader.getImage("/graphics/tasks/removequeues.gif")), true);
      // Activated on the event thread with the window's conduit, the frame and the main panel.
      onEdt(() -> new WizardTaskProvider().activateTask(DeviceTaskWindow.conduit(frame), task, frame, panel));
      // The provider is itself the wizard window, found by its type.
      WizardTaskProvider wizard = window(WizardTaskProvider.class, w -> true);
      ComputerPanel computers = waitFor("the computer step", () -> all(wizard, ComputerPanel.class).get(0));
      // Takes the domain list only once its model has entries.
      MVPList domains = waitFor("the domains", () -> (computers._domainModel.getSize() > 0) ? computers._listDomain : null);
      onEdt(() -> {
         domains.setSelectedValue("WORKGROUP", false);
         return null;
      });
      // Two servers are expected in WORKGROUP before one is chosen.
      waitFor("the servers", () -> computers._serverModel.getSize() == 2);
      onEdt(() -> {
         computers._listServer.setSelectedValue("PRINTSRV1", false);
         return null;
      });
      // a name typed while a server is chosen takes over from the choice; choosing again clears it
      onEdt(() -> {
         computers._oneServer.replaceSelection("P");   // what a key typed does
         assertEquals("P", computers._oneServer.getText());
         assertNull(computers._listServer.getSelectedValue());
         computers._listServer.setSelectedValue("PRINTSRV1", false);
         assertEquals("", computers._oneServer.getText());
         return null;
      });
      // Add opens the login window, so it is clicked in the background.
      inBackground(() -> {
         click(computers._addButton);
         return null;
      });
      Window login = window(Window.class, w -> !all(w, ServerPasswordPanel.class).isEmpty());
      onEdt(() -> {
         // The user field is the first text field that is not a password field, since
         // JPasswordField extends JTextField.
         all(login, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get().setText("administrator");
         all(login, JPasswordField.class).get(0).setText("wrong");
         return null;
      });
      inBackground(() -> {
         click(button(login, "OK"));
         return null;
      });
      // The wrong password leaves the login window open, so the password is retyped in the same
      // window.
      assertEquals("The user name or password is not correct for this server.", dismissMessage());
      onEdt(() -> {
         all(login, JPasswordField.class).get(0).setText("printers");
         return null;
      });
      // Clicked directly this time, as the right password opens no message.
      click(button(login, "OK"));
      // One entry in the chosen computers means the login succeeded.
      waitFor("the server chosen", () -> computers._computerModel.getSize() == 1);
      click(waitFor("Next", () -> button(wizard, "Next").isEnabled() ? button(wizard, "Next") : null));
      // Three queues on the server are awaited; column 1 holds each queue's full name.
      JTable table = waitFor("the queues", () -> {
         JTable t = all(all(wizard, QueuePanel.class).get(0), JTable.class).get(0);
         return (t.getRowCount() == 3) ? t : null;
      });
      onEdt(() -> {
         for (int row = 0; row < table.getRowCount(); row++) {
            // Selects the queue to remove by its full UNC name.
            if (table.getValueAt(row, 1).equals("\\\\PRINTSRV1\\Laser-Floor2")) {
               table.setRowSelectionInterval(row, row);
            }
         }
         return null;
      });
      inBackground(() -> {
         click(waitFor("Finish", () -> button(wizard, "Finish").isEnabled() ? button(wizard, "Finish") : null));
         return null;
      });
      // Two messages in turn: the confirmation, then the notice that the queues will be removed.
      assertEquals("Remove the selected print queues?", dismissMessage());
      assertEquals("The selected print queues will be removed.", dismissMessage());
      // Removal may finish after the notice, so the server's list is polled.
      waitFor("removed", () -> !queues("PRINTSRV1").contains("\\\\PRINTSRV1\\Laser-Floor2"));
      // Three queues less the one removed leaves two.
      assertEquals(2, queues("PRINTSRV1").size());
   }
}
