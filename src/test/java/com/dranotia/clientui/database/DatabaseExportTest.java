/*
 * Drives the database export pages through their task windows and checks what the server stores.
 * open launches a task and waits for the window holding the given DatabasePanel subclass, with its
 * database box enabled and holding three entries. apply then picks a database, types into the
 * fields shown directly on the panel's _panel, chooses All or Selected printers and clicks Apply.
 * setting reads a stored value back through a CallService Configure Get call, and readBack
 * disposes the window and opens the task afresh to see what it shows. After each test every window
 * is closed and the task list cleared, so each test finds only its own windows.
 */
package com.dranotia.clientui.database;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** The database export pages (Export menu) against the stand-in's writers. */
class DatabaseExportTest {
   /**
    * Runs after each test whether it passes or fails; without it, a window left showing would
    * match the next test's window lookups.
    */
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** Configure Get of a service's setting, as the server keeps it; null when none is set. */
   static Element setting(String service, String name) throws Exception {
      // A fresh session for each call, released in finally whether the call succeeds or throws.
      CoreSession s = DeviceTaskWindow.session();
      try {
         // The request is the service, then Configure, then a Get list with a map naming the
         // setting. Any exception from the call becomes null, so a failed call and an absent value
         // look the same to the caller.
         return s.callRule("CallService", new ListElem().add(service).add("Configure").add(new ListElem().add("Get").add(new MapElem().add("name", name))));
      } catch (Exception e) {
         return null;
      } finally {
         s.releaseSession();
      }
   }

   /**
    * Returns the task's window only once its database box is loaded, because apply selects from
    * that box and must not run against an empty list.
    */
   static Window open(MarkVisionFrame frame, String task, Class<? extends DatabasePanel> page) throws Exception {
      DeviceTaskWindow.launch(frame, task);
      // Any showing window containing the page class matches, so this relies on earlier windows
      // having been closed or disposed.
      Window window = window(Window.class, w -> !all(w, page).isEmpty());
      // database(window) calls get(0), which throws while the panel is not yet built; waitFor
      // counts that as not yet and polls again.
      waitFor("the databases", () -> database(window).isEnabled() && database(window).getItemCount() == 3);
      return window;
   }

   /**
    * Takes the first combo box, depth-first in component order, inside the window's first
    * DatabasePanel; each get(0) throws IndexOutOfBoundsException when nothing is found.
    */
   static JComboBox database(Window task) {
      return all(all(task, DatabasePanel.class).get(0), JComboBox.class).get(0);
   }

   /** Picks the database and fills its shown fields in order; All printers; Apply. */
   static void apply(Window task, String database, String... texts) throws Exception {
      // Passing null printers makes the overload below choose All printers.
      apply(task, null, database, texts);
   }

   /** The same with the printers chosen under Selected printers (All printers when null). */
   static void apply(Window task, List<String> printers, String database, String... texts) throws Exception {
      // setSelectedItem notifies the box's listeners synchronously on this thread, so fields that
      // the chosen database shows or hides are already in that state when isShowing is checked.
      onEdt(() -> {
         database(task).setSelectedItem(database);
         List<JTextField> fields = all(all(task, DatabasePanel.class).get(0), JTextField.class);
         // Only showing fields whose direct parent is _panel are kept. JPasswordField is a
         // JTextField, so password fields stay in the list in order: for PostgreSQL the texts go
         // to URL, user and password.
         fields.removeIf(f -> !f.isShowing() || (f.getParent() != all(task, DatabasePanel.class).get(0)._panel));
         for (int i = 0; i < texts.length; i++) {
            // More texts than showing fields throws IndexOutOfBoundsException, which onEdt
            // rethrows to the test.
            fields.get(i).setText(texts[i]);
         }
         return null;
      });
      String choice = (printers == null) ? "All printers" : "Selected printers";
      // The radio button can still be disabled right after the database changes, so it is polled
      // until enabled and only then clicked.
      click(waitFor(choice, () -> button(task, choice).isEnabled() ? button(task, choice) : null));
      if (printers != null) {
         // With Selected printers, the given devices are picked on the page's device selection
         // panel before Apply.
         DeviceTaskWindow.pick(all(task, com.dranotia.clientui.device.DeviceSelectionPanel.class).get(0), printers);
      }
      // doClick has no effect on a disabled button, so the test waits until Apply is enabled.
      waitFor("Apply enabled", () -> button(task, "Apply").isEnabled());
      click(button(task, "Apply"));
   }

   /** Reopens the task: the database and directory it reads back. */
   static String readBack(MarkVisionFrame frame, Window task, String name, Class<? extends DatabasePanel> page) throws Exception {
      // The old window is disposed first, so that open finds only the reopened one.
      onEdt(() -> {
         task.dispose();
         return null;
      });
      Window again = open(frame, name, page);
      // The directory field stays empty until the stored settings arrive, and null keeps the poll
      // going. The result joins the database and directory with a space, as in "CSV files"
      // followed by the path.
      return waitFor("the stored writer", () -> {
         DatabasePanel panel = all(again, DatabasePanel.class).get(0);
         return panel._directory.getText().isEmpty() ? null : database(again).getSelectedItem() + " " + panel._directory.getText();
      });
   }

   /**
    * A PostgreSQL target is refused and nothing is stored. CSV files with two chosen printers is
    * then applied, stored for both JobAccounting and DeviceStatus, and shown again in a reopened
    * window.
    */
   @Test
   void jobAccountingRefusesAWrongDatabaseAndKeepsAGoodOne(@TempDir File csv) throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // Indexes 0 and 2 of the returned list are the two printers chosen for Selected printers
      // further down.
      List<String> made = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.6");
      Window task = open(frame, "Job Accounting", TrendAnalysisPage.class);
      // nothing listens on port 1: the stand-in's JDBC connection is refused
      apply(task, "PostgreSQL", "jdbc:postgresql://127.0.0.1:1/markvision", "mv", "secret");
      waitFor("refused", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Job Accounting: the PostgreSQL database could not be reached with these settings.")));
      // Nothing may be stored after the refusal, so setting must come back null.
      assertNull(setting("JobAccounting", "writerData"));

      // the page is enabled again only after the refusal is reported
      click(waitFor("the alerts enabled", () -> all(task, com.dranotia.util.MVPCheckBox.class).get(0).isEnabled() ? all(task, com.dranotia.util.MVPCheckBox.class).get(0) : null));
      apply(task, java.util.Arrays.asList(made.get(0), made.get(2)), "CSV files", csv.getPath());
      waitFor("applied", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished applying Job Accounting changes")));
      Element chosen = setting("JobAccounting", "printerSelection").getChild("typeData");
      // Only the first and last children of typeData are compared, as sets, so the order in which
      // the server stores the printers does not matter.
      assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(made.get(0), made.get(2))), new java.util.HashSet<String>(java.util.Arrays.asList(chosen.getChild(0).stringValue(), chosen.getChild(chosen.getNumChildren() - 1).stringValue())));
      assertEquals(csv.getPath(), setting("JobAccounting", "writerData").getChild("writerParams").getChild("directory").stringValue());
      // The same directory must also appear under DeviceStatus, so applying Job Accounting writes
      // both settings.
      assertEquals(csv.getPath(), setting("DeviceStatus", "writerData").getChild("writerParams").getChild("directory").stringValue());
      assertEquals("CSV files " + csv.getPath(), readBack(frame, task, "Job Accounting", TrendAnalysisPage.class));
      // readBack returns only text, so the reopened window is found again here to check its check
      // box and radio button.
      Window again = window(Window.class, w -> !all(w, TrendAnalysisPage.class).isEmpty());
      waitFor("the alerts ticked", () -> all(again, com.dranotia.util.MVPCheckBox.class).get(0).isSelected());
      waitFor("the selected printers", () -> button(again, "Selected printers").isSelected());
   }

   /**
    * CSV files is applied, Collect Now is clicked and PrinterInventory.csv is read from the
    * temporary directory. It must hold exactly two lines, the first carrying the model, serial
    * number and address of 127.0.0.3.
    */
   @Test
   void printerInventoryCollectNowWritesTheInventory(@TempDir File csv) throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      Window task = open(frame, "Printer Inventory", PrinterInventoryPage.class);
      apply(task, "CSV files", csv.getPath());
      // Collect Now is polled because it stays disabled until the page allows a collection.
      waitFor("Collect Now enabled", () -> button(task, "Collect Now").isEnabled());
      click(button(task, "Collect Now"));
      waitFor("collected", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished collecting the printer inventory")));
      List<String> rows = Files.readAllLines(new File(csv, "PrinterInventory.csv").toPath());
      assertEquals(2, rows.size());
      assertTrue(rows.get(0).contains(",Printer Manager Laser 40,SN1,127.0.0.3"), rows.get(0));
      assertEquals("CSV files " + csv.getPath(), readBack(frame, task, "Printer Inventory", PrinterInventoryPage.class));
   }

   /**
    * A directory that does not exist is refused first. The same window is then applied again with
    * the real directory, and the printer selection is stored as all because apply was given no
    * printers.
    */
   @Test
   void variableChangeAlertsAreAppliedAndReadBack(@TempDir File csv) throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      Window task = open(frame, "Variable Change Alerts", VariableChangeAlertPage.class);
      // The missing subdirectory is never created, so the CSV target cannot be reached.
      apply(task, "CSV files", new File(csv, "missing").getPath());
      waitFor("refused", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.contains("the CSV files database could not be reached")));
      // The second apply reuses the window left open after the refusal, without reopening it.
      apply(task, "CSV files", csv.getPath());
      waitFor("applied", () -> DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith("Finished applying Variable Change Alerts changes")));
      assertEquals("all", setting("VariableChange", "printerSelection").getChild("typeName").stringValue());
      assertEquals("CSV files " + csv.getPath(), readBack(frame, task, "Variable Change Alerts", VariableChangeAlertPage.class));
   }
}
