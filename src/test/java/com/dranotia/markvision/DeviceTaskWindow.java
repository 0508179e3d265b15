package com.dranotia.markvision;

import static com.dranotia.Gui.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.device.find.TargetSelectionPanel;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.Server;

/** Opens the main window on a fresh stand-in and launches tasks from its menus, for the device and discovery tests. */
public final class DeviceTaskWindow {
   private DeviceTaskWindow() {
   }

   /** A session of another client on the stand-in, nobody logged in (no accounts). */
   public static CoreSession session() throws Exception {
      return CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
   }

   /** A fresh server with no accounts; the setup wizard is off unless wizard. */
   public static void freshServer(boolean wizard) throws Exception {
      Server.reset();
      CoreSession s = session();
      String global = s.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
      s.callMethod(global, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(!wizard));
      s.releaseSession();
      // the device passwords entered are kept for the program's run, and the fresh server's devices have the same names
      java.util.Hashtable none = new java.util.Hashtable();
      none.put("SessionBased.AuthorizedDeviceList", new MapElem().add("AuthorizedDeviceList", new java.util.Hashtable()));
      com.dranotia.clientui.conduit.LocalConduit.getInstance().setData(none, new com.dranotia.clientui.SetDataAdapter());
   }

   /** A fresh server (see freshServer); the main window, logged in. */
   public static MarkVisionFrame open(boolean wizard) throws Exception {
      freshServer(wizard);
      return login("", "");
   }

   /** The main window on the server as it is, logged in as that account. */
   public static MarkVisionFrame login(String name, String password) throws Exception {
      MarkVisionFrame frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, name, password));
      return window(MarkVisionFrame.class, f -> f == frame);
   }

   /** The output conduit of the main window, through which the client builds its screens. */
   public static com.dranotia.clientui.OutputConduit conduit(MarkVisionFrame frame) {
      return frame._conduit;
   }

   /** Clicks the menu item of that text in the menu bar. */
   public static void launch(MarkVisionFrame frame, String item) throws Exception {
      JMenuItem found = waitFor(item, () -> {
         for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = frame.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
               if ((menu.getItem(i) != null) && menu.getItem(i).getText().startsWith(item)) {
                  return menu.getItem(i);
               }
            }
         }
         return null;
      });
      click(found);
   }

   /** Selects devices as the target pane does when the user picks them. */
   public static void select(MarkVisionFrame frame, List<String> devices) throws Exception {
      TargetSelectionPanel pane = waitFor("the target pane", () -> all(frame.getContentPane(), TargetSelectionPanel.class).get(0));
      onEdt(() -> ((MVPanel)pane).eventOccurred(pane, String.join(";", devices), 1));
   }

   /** Picks a Quick Find type, types the text and presses Find. */
   public static void find(com.dranotia.clientui.device.find.FindDevicesByType quickFind, String type, String text) throws Exception {
      onEdt(() -> {
         all(quickFind, javax.swing.JComboBox.class).get(0).setSelectedItem(type);
         return null;
      });
      com.dranotia.clientui.device.find.FindByFilter panel = waitFor("the " + type + " panel", () -> all(quickFind, com.dranotia.clientui.device.find.FindByFilter.class).stream().filter(com.dranotia.clientui.device.find.FindByFilter::isShowing).findFirst().orElse(null));
      javax.swing.JComboBox combo = all(panel, javax.swing.JComboBox.class).get(0);
      waitFor("the entry enabled", combo::isEnabled);
      onEdt(() -> {
         ((javax.swing.JTextField)combo.getEditor().getEditorComponent()).setText(text);
         return null;
      });
      click(button(panel, "Find"));
   }

   /** The texts of the main window's messages. */
   public static List<String> messages(MarkVisionFrame frame) throws Exception {
      List<String> texts = new ArrayList<String>();
      javax.swing.ListModel model = all(all(frame.getContentPane(), com.dranotia.clientui.messages.MessagePanel.class).get(0), javax.swing.JList.class).get(0).getModel();
      for (int i = 0; i < model.getSize(); i++) {
         Object m = model.getElementAt(i);
         texts.add((m instanceof javax.swing.JLabel) ? ((javax.swing.JLabel)m).getText() : String.valueOf(m));
      }
      return texts;
   }

   /** Has the stand-in discover these addresses with a new profile (as another client would); the devices it made. */
   public static List<String> discover(String... addresses) throws Exception {
      CoreSession s = session();
      ListElem include = new ListElem();
      for (String address : addresses) {
         include.add(new MapElem().add("protocol", "IP").add("type", "Ip").add("address", address).add("readCommunityName", "public"));
      }
      MapElem profile = new MapElem().add("name", "Test " + addresses[0]).add("comment", "").add("includeAddresses", include)
            .add("excludeAddresses", new ListElem()).add("protocolSettings", new MapElem().add("IP_UNICAST", new MapElem()))
            .add("deviceTypes", new ListElem().add("DRANOTIA").add("GENERIC SNMP"));
      String id = call(s, "Configure", new ListElem().add("Add").add(profile)).stringValue();
      List<String> before = devices(s);
      call(s, "Control", new ListElem().add("run").add(new MapElem().add("taskId", "T" + id).add("type", "profile").add("profileId", id)));
      waitFor("the discovery", () -> s.callRule("CallService", new ListElem().add("Discovery").add("Status").add(new ListElem().add("Get"))).stringValue().equals("ready"));
      List<String> made = devices(s);
      made.removeAll(before);
      s.releaseSession();
      return made;
   }

   static core.Element call(CoreSession s, String op, ListElem args) throws Exception {
      return s.callRule("CallService", new ListElem().add("Discovery").add(op).add(args));
   }

   /** The devices of the root folder, as the folder pane reads them. */
   public static List<String> devices(CoreSession s) throws Exception {
      List<String> list = new ArrayList<String>();
      String root = s.callRule("GetFolders", new ListElem()).stringValue();
      for (core.ElementIterator i = s.callMethod(root, "getDevices", new ListElem()).iterator(); i.hasNext();) {
         list.add(i.next().stringValue());
      }
      return list;
   }

   /** Chooses the devices in a device finder as the user does: the Folders tab, the root folder, then the devices' rows in its results. */
   public static void chooseInResults(TargetSelectionPanel finder, List<String> devices) throws Exception {
      onEdt(() -> {
         all(finder, javax.swing.JTabbedPane.class).get(0).setSelectedIndex(1);
         return null;
      });
      javax.swing.JTree tree = waitFor("the folders", () -> all(finder, javax.swing.JTree.class).stream().filter(t -> t.isShowing() && t.getRowCount() > 0).findFirst().orElse(null));
      onEdt(() -> {
         tree.setSelectionRow(0);
         return null;
      });
      javax.swing.JList list = waitFor("the results", () -> all(finder, com.dranotia.clientui.device.find.FindResults.class).stream().filter(r -> r.isShowing()).findFirst().map(r -> all(r, javax.swing.JList.class).get(0)).orElse(null));
      waitFor("the devices chosen", () -> {
         int[] rows = new int[devices.size()];
         for (int i = 0; i < rows.length; i++) {
            // a printer and its print server show the same name; the row's device is told by its id
            for (rows[i] = list.getModel().getSize() - 1; (rows[i] >= 0) && !devices.get(i).equals(id(list.getModel().getElementAt(rows[i]))); rows[i]--) {
            }
            if (rows[i] < 0) {
               return false;
            }
         }
         list.setSelectedIndices(rows);
         return true;
      });
   }

   static Object id(Object row) throws Exception {
      java.lang.reflect.Field id = row.getClass().getDeclaredField("_id");
      id.setAccessible(true);
      return id.get(row);
   }

   /** Picks devices in a device selection panel as the user does: chosen in its finder's results, then added. */
   public static void pick(java.awt.Container selection, List<String> devices) throws Exception {
      chooseInResults(waitFor("the device finder", () -> all(selection, TargetSelectionPanel.class).get(0)), devices);
      waitFor("Add", () -> button(selection, "Add >").isEnabled());
      click(button(selection, "Add >"));
   }

   /** Opens the wizard of a new scheduled event of the Schedule task and goes to the event's own steps. */
   public static Window scheduleWizard(MarkVisionFrame frame, String event) throws Exception {
      DeviceTaskWindow.launch(frame, "Schedule");
      Window task = window(Window.class, w -> !all(w, com.dranotia.clientui.schedule.SchedulePage.class).isEmpty());
      waitFor("Add", () -> button(task, "Add").isEnabled());
      inBackground(() -> {
         click(button(task, "Add"));
         return null;
      });
      Window wizard = window(Window.class, w -> !all(w, com.dranotia.clientui.schedule.ScheduleWizard.class).isEmpty());
      click(waitFor("the event", () -> button(wizard, event)));
      next(wizard);
      next(wizard);
      return wizard;
   }

   public static void next(Window wizard) throws Exception {
      waitFor("Next", () -> button(wizard, "Next").isEnabled());
      click(button(wizard, "Next"));
   }

   /** Finishes the wizard; the one event the stand-in then keeps. */
   public static Element finish(Window wizard) throws Exception {
      waitFor("Finish", () -> button(wizard, "Finish").isEnabled());
      click(button(wizard, "Finish"));
      CoreSession s = DeviceTaskWindow.session();
      Element event = waitFor("the event scheduled", () -> {
         Element list = s.callMethod("serviceManager", "ListSchedule", new ListElem());
         return (list.getNumChildren() == 1) ? list.getChild(0) : null;
      });
      s.releaseSession();
      return event;
   }

   /** Picks the file in the file chooser the client shows. */
   public static void choose(File file) throws Exception {
      JFileChooser chooser = waitFor("the file chooser", () -> {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
               return all(w, JFileChooser.class).get(0);
            }
         }
         return null;
      });
      onEdt(() -> {
         if (chooser.isMultiSelectionEnabled()) {
            chooser.setSelectedFiles(new File[] { file });
         } else {
            chooser.setSelectedFile(file);
         }
         chooser.approveSelection();
         return null;
      });
   }

   /** A "browser" in the personal settings that writes down what it is given, in target/<name>.txt. */
   public static File recordingBrowser(String name) throws Exception {
      File opened = new File("target/" + name + ".txt");
      opened.delete();
      File browser = new File("target/" + name + ".sh");
      java.nio.file.Files.write(browser.toPath(), ("#!/bin/sh\necho \"$@\" > " + opened.getAbsolutePath() + "\n").getBytes());
      browser.setExecutable(true);
      java.util.Hashtable settings = new java.util.Hashtable();
      settings.put("LocalSettings.Browser", new MapElem().add("BrowserPath", browser.getAbsolutePath()).add("XtraCmdLineParam", ""));
      com.dranotia.clientui.conduit.LocalConduit.getInstance().setData(settings, new com.dranotia.clientui.SetDataAdapter());
      return opened;
   }

   /** What the recording browser wrote down. */
   public static String read(File opened) throws Exception {
      return new String(java.nio.file.Files.readAllBytes(opened.toPath())).trim();
   }
}
