/*
 * Three tests drive the Custom menu of the main window end to end: each opens a list-and-editor
 * window through its Manage item and makes an item with New. It then applies the item, polls the
 * session's persistent data until the record appears, opens the item as a menu task for the
 * selected printers, and finally removes it. The static helpers find menu items by a path of
 * labels, find lists by an item they offer, and dispatch synthetic mouse events on the event
 * thread. The open and reopen helpers and the list lookups are also used by other tests.
 */
package com.dranotia.markvision.tasks;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.clientui.device.printer.TonerPanel;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.tasks.applicationlink.AppLinkPanel;
import com.dranotia.markvision.tasks.applicationlink.AppLinksPanel;
import com.dranotia.markvision.tasks.applicationlink.LaunchPanel;
import com.dranotia.markvision.tasks.customtable.CustomTablePanel;
import com.dranotia.markvision.tasks.customtable.CustomTablesPanel;
import com.dranotia.markvision.tasks.customview.CustomView;
import com.dranotia.markvision.tasks.customview.CustomViewPanel;
import com.dranotia.markvision.tasks.customview.CustomViewsPanel;
import com.dranotia.markvision.tasks.home.HomeTask;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.SortedTable;

import core.Element;
import core.ListElem;
import purple.CoreSession;

/** Custom views, custom tables and application links from the main window's Custom menu, over the stand-in's printers. */
class CustomTasksTest {
   @AfterEach
   void closeWindows() throws Exception {
      // Runs after every test; list and window lookups below scan all windows, so each test starts
      // from its own freshly opened main window.
      disposeAll();
   }

   /** The item at that path of labels in the main window's menu bar. */
   static JMenuItem item(MarkVisionFrame frame, String... path) throws Exception {
      // The joined path only labels the wait, e.g. "Custom > Manage Custom Views"; find does the
      // lookup each time it is polled.
      return waitFor(String.join(" > ", path), () -> find(frame, path));
   }

   /** The item at that path of labels in the main window's menu bar, or null. */
   static JMenuItem find(MarkVisionFrame frame, String... path) {
      // Starts at the menu bar and descends one label at a time, so each label of the path is
      // looked for only among the children of the previous match.
      Component at = frame.getJMenuBar();
      for (String label : path) {
         // A JMenu keeps its items in its popup, reached by getMenuComponents; the menu bar itself
         // is a plain Container whose children are the top menus.
         Component[] items = (at instanceof JMenu) ? ((JMenu)at).getMenuComponents() : ((Container)at).getComponents();
         // Reset before the scan so that a label matching no child ends the walk with null instead
         // of keeping the parent.
         at = null;
         for (Component c : items) {
            // Dots are stripped so "Manage Custom Views..." matches "Manage Custom Views"; there
            // is no break, so when two children match, the later one is taken.
            if ((c instanceof JMenuItem) && ((JMenuItem)c).getText().replace("...", "").equals(label)) {
               at = c;
            }
         }
         if (at == null) {
            return null;
         }
      }
      return (JMenuItem)at;
   }

   /** Opens the list-and-editor window of that Custom menu item. */
   static Window open(MarkVisionFrame frame, String item, Class<? extends Component> list) throws Exception {
      JMenuItem found = item(frame, "Custom", "Manage " + item);
      // The click is handed to inBackground and not awaited here, so this thread goes straight on
      // to look for the window the click opens.
      inBackground(() -> {
         click(found);
         return null;
      });
      // The window is recognised by its content: any window holding at least one component of the
      // given list class.
      return window(Window.class, w -> !all(w, list).isEmpty());
   }

   /** Closes the window; the task stays in the Custom menu and the All tasks list, and opens again. */
   static void reopen(MarkVisionFrame frame, Window window, String item, Class<? extends Component> list) throws Exception {
      onEdt(() -> {
         // A WINDOW_CLOSING event is what the title-bar close button sends, so the window's own
         // closing handling runs rather than a bare dispose.
         window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING));
         return null;
      });
      waitFor("closed", () -> !window.isShowing());
      // The first combo box in the menu bar is taken as the All tasks list; its items are compared
      // by their toString text.
      javax.swing.JComboBox tasks = all(frame.getJMenuBar(), javax.swing.JComboBox.class).get(0);
      assertTrue(onEdt(() -> java.util.stream.IntStream.range(0, tasks.getItemCount()).anyMatch(i -> item.equals(tasks.getItemAt(i).toString()))));
      // Opening again through the Manage item shows the menu item still works after the window was
      // closed.
      open(frame, item, list);
   }

   /**
    * Reads a stored record from persistent data: the rule gives the name of the global store, and
    * getData takes a path of the application's key and the dotted key, e.g.
    * "CustomViews.CustomView1".
    */
   static Element stored(CoreSession s, String key) throws Exception {
      String global = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      return s.callMethod(global, "getData", new ListElem().add("MarkVision").add(key));
   }

   static void mouse(Component c, int id, int x, int y) throws Exception {
      onEdt(() -> {
         // Only a drag carries BUTTON1_DOWN_MASK, so listeners see the button held while moving;
         // the click count is 1, it is not a popup trigger, and x and y are relative to the
         // component.
         c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), (id == MouseEvent.MOUSE_DRAGGED) ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
         return null;
      });
   }

   @Test
   void aCustomViewIsMadeEditedShownAndRemoved() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // Only the first discovered device is kept, so the view is shown for a single printer.
      List<String> printer = DeviceTaskWindow.discover("127.0.0.3").subList(0, 1);
      Window views = open(frame, "Custom Views", CustomViewsPanel.class);
      waitFor("New", () -> button(views, "New").isEnabled());
      click(button(views, "New"));
      CustomViewPanel editor = waitFor("the editor", () -> all(views, CustomViewPanel.class).get(0));
      // two parts from the task list that New shows
      for (String task : Arrays.asList("Printer Status", "Supplies")) {
         click(tip(editor, "Add a part"));
         // The task picker is found as any showing list that offers the task's name, since its
         // window is not known here.
         JList list = waitFor("the task list", () -> list(task));
         onEdt(() -> {
            // Selects without scrolling; the part is added only on the release below, not on
            // selection.
            list.setSelectedValue(task, false);
            return null;
         });
         // The release lands at (5, 5) inside the list, over its first rows.
         mouse(list, MouseEvent.MOUSE_RELEASED, 5, 5);
         waitFor("the part", () -> parts(editor).stream().anyMatch(p -> p.getText().equals(task)));
      }
      // the new part (Supplies) is selected: dragged 100 to the right and 60 down
      MVPFocusableLabel supplies = parts(editor).get(0);
      // Location before the drag, in the parent's coordinates, which is what the stored x and y
      // are compared with later.
      java.awt.Point from = supplies.getLocation();
      mouse(supplies, MouseEvent.MOUSE_PRESSED, 10, 10);
      // Press at (10, 10), drag to (110, 70): the label moves by the difference, 100 right and 60
      // down; e.g. from (20, 30) it ends at (120, 90).
      mouse(supplies, MouseEvent.MOUSE_DRAGGED, 110, 70);
      // Checked at once without waiting, since the dragged event was dispatched on the event
      // thread before onEdt returned.
      assertEquals(new java.awt.Point(from.x + 100, from.y + 60), supplies.getLocation());
      waitFor("Apply", () -> button(editor, "Apply").isEnabled());
      click(button(editor, "Apply"));
      CoreSession s = DeviceTaskWindow.session();
      waitFor("stored", () -> stored(s, "CustomViews.CustomView1").getChild("tasks").getNumChildren() == 2);
      // the editor then shows the view as stored, its parts made anew
      waitFor("the stored view shown", () -> (parts(editor).size() == 2) && !parts(editor).contains(supplies));

      // the status part chosen and removed: the view keeps the supplies where they were dragged
      MVPFocusableLabel status = parts(editor).get(1);
      // A press alone selects the part for the Remove button; no drag follows.
      mouse(status, MouseEvent.MOUSE_PRESSED, 10, 10);
      click(tip(editor, "Remove the selected parts"));
      waitFor("Apply", () -> button(editor, "Apply").isEnabled());
      click(button(editor, "Apply"));
      waitFor("stored", () -> stored(s, "CustomViews.CustomView1").getChild("tasks").getNumChildren() == 1);
      Element part = stored(s, "CustomViews.CustomView1").getChild("tasks").getChild(0);
      // The stored x and y are the dragged location, so the move survived Apply, the rebuild and
      // the removal of the other part.
      assertEquals(Arrays.asList("Supplies", from.x + 100, from.y + 60), Arrays.asList(part.getChild("task").stringValue(),
            part.getChild("x").intValue(), part.getChild("y").intValue()));

      // the view is a task of the Custom menu: its parts for the selected printer
      click(item(frame, "Custom", "Custom Views", "Custom view 1"));
      // The view's parts show data only once a printer is selected in the main window.
      DeviceTaskWindow.select(frame, printer);
      CustomView view = waitFor("the view", () -> all(frame.getContentPane(), CustomView.class).get(0));
      // The Supplies part is drawn as a TonerPanel inside the view.
      waitFor("its supplies part", () -> all(view, TonerPanel.class).size() == 1);

      // copied, then the first one removed
      select(views, "Custom view 1");
      click(button(views, "Copy"));
      // Copy opens a second editor; it is picked out by its title, not by position.
      CustomViewPanel copy = waitFor("the copy", () -> all(views, CustomViewPanel.class).stream().filter(p -> p.getTitle().equals("Copy of Custom view 1")).findFirst().get());
      waitFor("Apply", () -> button(copy, "Apply").isEnabled());
      click(button(copy, "Apply"));
      // The copy is stored under the next number and keeps the one remaining part.
      waitFor("stored", () -> stored(s, "CustomViews.CustomView2").getChild("tasks").getNumChildren() == 1);
      select(views, "Custom view 1");
      click(button(views, "Remove"));
      waitFor("removed", () -> !stored(s, "CustomViews").hasChild("CustomView1"));
      // Removing the original drops only its own menu item; the copy's item stays.
      waitFor("its task gone", () -> (find(frame, "Custom", "Custom Views", "Custom view 1") == null)
            && (find(frame, "Custom", "Custom Views", "Copy of Custom view 1") != null));
      // the view was open: the main window shows Home, then the tasks launched
      waitFor("Home", () -> all(frame.getContentPane(), CustomView.class).isEmpty() && all(frame.getContentPane(), HomeTask.class).get(0).isShowing());
      DeviceTaskWindow.launch(frame, "Printer Status");
      waitFor("the status", () -> all(frame.getContentPane(), StatusPanel.class).size() == 1);
      click(item(frame, "Custom", "Custom Views", "Copy of Custom view 1"));
      waitFor("the copy", () -> all(frame.getContentPane(), CustomView.class).size() == 1);
      // The Custom Views window, still open from the start, is closed and reopened.
      reopen(frame, views, "Custom Views", CustomViewsPanel.class);
      // Releases the session that DeviceTaskWindow.session() gave for the storage checks.
      s.releaseSession();
   }

   @Test
   void aCustomTableIsMadeEditedShownAndRemoved() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> printers = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      // Keeps only the device names containing ".prt", so only printers become table rows.
      printers.removeIf(d -> !d.contains(".prt"));
      Window tables = open(frame, "Custom Tables", CustomTablesPanel.class);
      waitFor("New", () -> button(tables, "New").isEnabled());
      click(button(tables, "New"));
      CustomTablePanel editor = waitFor("the editor", () -> all(tables, CustomTablePanel.class).get(0));
      // the name field is enabled once the new table is shown: it empties the columns in use
      waitFor("the new table", () -> all(editor, JTextField.class).get(0).isEnabled());
      // the device column it starts with, then the model and the page count, the page count moved up
      for (String column : Arrays.asList("Printer: Model", "Printer: Page count")) {
         // The column is looked up in whichever showing list offers that name, then moved into the
         // table with Add.
         select(tables, column);
         click(button(editor, "Add >"));
      }
      select(tables, "Printer: Page count");
      // The arrow button pointing north moves the selected column one place up.
      click(all(editor, com.dranotia.util.MVPArrowButton.class).stream().filter(b -> b.getDirection() == javax.swing.SwingConstants.NORTH).findFirst().get());
      waitFor("Apply", () -> button(editor, "Apply").isEnabled());
      click(button(editor, "Apply"));
      CoreSession s = DeviceTaskWindow.session();
      // Three columns: the device column the new table starts with, plus the two added.
      waitFor("stored", () -> stored(s, "CustomTables.CustomTable1").getChild("columns").getNumChildren() == 3);
      Element columns = stored(s, "CustomTables.CustomTable1").getChild("columns");
      // Page count comes before the model because it was moved up; the stored values are property
      // paths, not the labels shown.
      assertEquals(Arrays.asList("Device.category", "Printer.configuration.pageCount.total", "Printer.configuration.summary.modelName"),
            Arrays.asList(columns.getChild(0).stringValue(), columns.getChild(1).stringValue(), columns.getChild(2).stringValue()));

      // the table is a task of the Custom menu: a row per selected printer
      click(item(frame, "Custom", "Custom Tables", "Custom table 1"));
      DeviceTaskWindow.select(frame, printers);
      SortedTable table = waitFor("the table", () -> all(frame.getContentPane(), SortedTable.class).get(0));
      // Compared row by row through cells: address, page count and model for each printer, in this
      // row order.
      waitFor("the rows", () -> cells(table).equals(Arrays.asList(
            "127.0.0.3", "12840", "Printer Manager Laser 40", "127.0.0.5", "9311", "Generic SNMP Printer")));

      select(tables, "Custom table 1");
      click(button(tables, "Remove"));
      waitFor("removed", () -> !stored(s, "CustomTables").hasChild("CustomTable1"));
      waitFor("its task gone", () -> find(frame, "Custom", "Custom Tables", "Custom table 1") == null);
      // Closes and reopens the tables window to check it still opens after the removal.
      reopen(frame, tables, "Custom Tables", CustomTablesPanel.class);
      s.releaseSession();
   }

   @Test
   void anApplicationLinkIsMadeLaunchedEditedAndRemoved() throws Exception {
      // a "program" that writes down what it is given
      java.io.File given = new java.io.File("target/applink.txt");
      // Deleted first because the script appends; a leftover file would add stale lines.
      given.delete();
      java.io.File program = new java.io.File("target/applink.sh");
      // A shell script that appends its arguments as one line to the output file, one line per
      // launch.
      java.nio.file.Files.write(program.toPath(), ("#!/bin/sh\necho \"$@\" >> " + given.getAbsolutePath() + "\n").getBytes());
      // Must be executable so the link can start it directly by its path.
      program.setExecutable(true);

      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> printers = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      printers.removeIf(d -> !d.contains(".prt"));
      Window links = open(frame, "Application Links", AppLinksPanel.class);
      waitFor("New", () -> button(links, "New").isEnabled());
      click(button(links, "New"));
      AppLinkPanel editor = waitFor("the editor", () -> all(links, AppLinkPanel.class).get(0));
      // New fills in a numbered default name; waiting on it confirms the editor shows the new
      // link.
      waitFor("the name", () -> all(editor, JTextField.class).get(0).getText().equals("Application link 1"));
      onEdt(() -> {
         // Field 1 holds the program path and field 2 the command line; the placeholders use the
         // labels shown to the user.
         all(editor, JTextField.class).get(1).setText(program.getAbsolutePath());
         all(editor, JTextField.class).get(2).setText("$(IP address) $(Model)");
         return null;
      });
      waitFor("Apply", () -> button(editor, "Apply").isEnabled());
      click(button(editor, "Apply"));
      CoreSession s = DeviceTaskWindow.session();
      waitFor("stored", () -> stored(s, "ApplicationLinks").hasChild("ApplicationLink1"));
      // The stored command line has the placeholder labels turned into property paths.
      assertEquals("$(Device.getAddresses.*.ipAddress) $(Printer.configuration.summary.modelName)",
            stored(s, "ApplicationLinks.ApplicationLink1").getChild("commandLine").stringValue());

      // the link is a task of the Custom menu: launched once for each selected printer, with its values
      click(item(frame, "Custom", "Application Links", "Application link 1"));
      DeviceTaskWindow.select(frame, printers);
      LaunchPanel launch = waitFor("the page", () -> all(frame.getContentPane(), LaunchPanel.class).get(0));
      waitFor("Launch", () -> button(launch, "Launch").isEnabled());
      click(button(launch, "Launch"));
      // Compared as sets because one separate launch runs per printer and the order the lines
      // arrive in is not fixed.
      waitFor("both started", () -> given.exists() && new java.util.TreeSet<String>(java.nio.file.Files.readAllLines(given.toPath()))
            .equals(new java.util.TreeSet<String>(Arrays.asList("127.0.0.3 Printer Manager Laser 40", "127.0.0.5 Generic SNMP Printer"))));

      // edited: one program for all the devices, their values separated by commas
      select(links, "Application link 1");
      onEdt(() -> {
         // Switched on the event thread together with setting field 4, which holds the separator
         // between the devices' values.
         button(editor, "Launch once for all the devices").doClick();
         all(editor, JTextField.class).get(4).setText(",");
         return null;
      });
      waitFor("Apply", () -> button(editor, "Apply").isEnabled());
      click(button(editor, "Apply"));
      // The switch is stored as launchSeparately false, and the separator is stored as typed.
      waitFor("stored", () -> !stored(s, "ApplicationLinks.ApplicationLink1").getChild("launchSeparately").booleanValue()
            && stored(s, "ApplicationLinks.ApplicationLink1").getChild("separator").stringValue().equals(","));

      select(links, "Application link 1");
      click(button(links, "Remove"));
      waitFor("removed", () -> !stored(s, "ApplicationLinks").hasChild("ApplicationLink1"));
      // The link also has to vanish from every showing list, which list reports as null.
      waitFor("its task gone", () -> (find(frame, "Custom", "Application Links", "Application link 1") == null) && (list("Application link 1") == null));
      s.releaseSession();
   }

   /** The texts of a table's cells, row by row. */
   static List<String> cells(javax.swing.JTable table) {
      List<String> cells = new java.util.ArrayList<String>();
      for (int row = 0; row < table.getRowCount(); row++) {
         for (int column = 0; column < table.getColumnCount(); column++) {
            Object value = table.getValueAt(row, column);
            // Cells holding a JLabel give its text; any other value, null included, goes through
            // String.valueOf.
            cells.add((value instanceof javax.swing.JLabel) ? ((javax.swing.JLabel)value).getText() : String.valueOf(value));
         }
      }
      return cells;
   }

   /** Selects the item of that name in the list of a list-and-editor window. */
   static void select(Window window, String name) throws Exception {
      // The list is found through list(name), which searches every showing window for a list
      // offering that name.
      JList list = waitFor(name, () -> list(name));
      onEdt(() -> {
         for (int i = 0; i < list.getModel().getSize(); i++) {
            if (name.equals(list.getModel().getElementAt(i).toString())) {
               // Every matching entry is selected in turn, so with duplicates the last one ends
               // selected.
               list.setSelectedIndex(i);
            }
         }
         return null;
      });
   }

   static javax.swing.AbstractButton tip(Container root, String tip) {
      // The first button whose tool tip equals the text; get() throws NoSuchElementException when
      // none has it.
      return all(root, javax.swing.AbstractButton.class).stream().filter(b -> tip.equals(b.getToolTipText())).findFirst().get();
   }

   /** A showing list that offers that item. */
   static JList list(Object item) {
      for (Window w : Window.getWindows()) {
         for (JList list : all(w, JList.class)) {
            // Lists that are not showing are skipped by the loop condition, so hidden windows'
            // lists never match.
            for (int i = 0; list.isShowing() && i < list.getModel().getSize(); i++) {
               if (item.equals(list.getModel().getElementAt(i).toString())) {
                  return list;
               }
            }
         }
      }
      return null;
   }

   /** The parts of the view being edited, the last added first. */
   static List<MVPFocusableLabel> parts(CustomViewPanel editor) {
      // Only labels inside the editor's first ScrollablePanel count as parts, so labels elsewhere
      // in the editor are left out.
      return all(all(editor, com.dranotia.util.ScrollablePanel.class).get(0), MVPFocusableLabel.class);
   }
}
