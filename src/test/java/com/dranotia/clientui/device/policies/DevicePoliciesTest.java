package com.dranotia.clientui.device.policies;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** The device policy tasks from the program's start against the stand-in's devices. */
class DevicePoliciesTest {
   MarkVisionFrame frame;

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** A call of the policy service, as another client. */
   static Element policies(String operation, ListElem params) throws Exception {
      CoreSession s = DeviceTaskWindow.session();
      try {
         return s.callRule("CallService", new ListElem().add("DevicePolicy").add(operation).add(params));
      } finally {
         s.releaseSession();
      }
   }

   /** The stored policy of that name, or null. */
   static Element stored(String name) throws Exception {
      for (core.ElementIterator i = policies("Configure", new ListElem().add("List")).iterator(); i.hasNext();) {
         Element policy = i.next();
         if (policy.getChild("policyName").stringValue().equals(name)) {
            return policies("Configure", new ListElem().add("Get").add(new MapElem().add("name", policy.getChild("policyId"))));
         }
      }
      return null;
   }

   /** The node of a setting in the editor's tree, once shown. */
   static PolicyNode node(PolicyPanel editor, String setting) throws Exception {
      return waitFor(setting, () -> (PolicyNode)editor._tree.find(setting));
   }

   /** Checks a setting and gives it a value through its control, as the user does. */
   static void set(PolicyNode node, String text) throws Exception {
      onEdt(() -> {
         if (!node._checkBox.isSelected()) {
            node._checkBox.doClick();
         }
         if (all(node._control, JComboBox.class).isEmpty()) {
            all(node._control, JTextField.class).get(0).setText(text);
         } else {
            all(node._control, JComboBox.class).get(0).setSelectedItem(text);
         }
         return null;
      });
   }

   /** The names the policy list shows (on the event thread). */
   static List<String> items(Window task) {
      JList list = all(all(task, ManagePoliciesPanel.class).get(0), JList.class).get(0);
      List<String> names = new ArrayList<String>();
      for (int i = 0; i < list.getModel().getSize(); i++) {
         names.add(list.getModel().getElementAt(i).toString());
      }
      return names;
   }

   static void select(Window task, String name) throws Exception {
      JList list = all(all(task, ManagePoliciesPanel.class).get(0), JList.class).get(0);
      onEdt(() -> {
         for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i).toString().equals(name)) {
               list.setSelectedIndex(i);
            }
         }
         return null;
      });
   }

   /** The editor of the policy of that name once it has read it, another than the one before. */
   static PolicyPanel editor(Window task, String name, PolicyPanel before) throws Exception {
      return waitFor("the editor of " + name, () -> {
         PolicyPanel editor = all(task, PolicyPanel.class).get(0);
         return (editor != before) && editor.isEnabled() && editor._name.getText().equals(name) ? editor : null;
      });
   }

   static void apply(Window task) throws Exception {
      waitFor("Apply", () -> button(task, "Apply").isEnabled());
      click(button(task, "Apply"));
   }

   /** Picks the file in the file chooser the client shows. */
   static void choose(File file) throws Exception {
      JFileChooser chooser = waitFor("the file chooser", () -> {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && !all(w, JFileChooser.class).isEmpty()) {
               return all(w, JFileChooser.class).get(0);
            }
         }
         return null;
      });
      onEdt(() -> {
         chooser.setSelectedFile(file);
         chooser.approveSelection();
         return null;
      });
   }

   @Test
   void managePoliciesCreateCopyEditRemoveExportImport() throws Exception {
      frame = DeviceTaskWindow.open(false);
      DeviceTaskWindow.launch(frame, "Manage Device Policies");
      Window task = window(Window.class, w -> !all(w, ManagePoliciesPanel.class).isEmpty());

      // a new printer policy: resolution and toner darkness
      waitFor("New", () -> button(task, "New").isEnabled());
      click(button(task, "New"));
      PolicyPanel editor = editor(task, "", null);
      onEdt(() -> {
         editor._name.setText("Office printers");
         editor._description.setText("Fine print");
         return null;
      });
      set(node(editor, "quality.resolution"), "1200 dpi");
      set(node(editor, "quality.tonerDarkness"), "11");
      waitFor("out of range refused", () -> !button(task, "Apply").isEnabled());
      set(node(editor, "quality.tonerDarkness"), "9");
      apply(task);
      waitFor("the new policy", () -> items(task).contains("Office printers") && (stored("Office printers") != null));
      Element office = stored("Office printers");
      assertEquals("Printer", office.getChild("policyType").stringValue());
      assertEquals("Fine print", office.getChild("policyDescription").stringValue());
      assertEquals(new MapElem().add("quality.resolution", 1200).add("quality.tonerDarkness", 9), office.getChild("settings"));

      // a copy, renamed and edited
      select(task, "Office printers");
      waitFor("Copy", () -> button(task, "Copy").isEnabled());
      click(button(task, "Copy"));
      PolicyPanel copy = editor(task, "Copy of Office printers", editor);
      PolicyNode resolution = node(copy, "quality.resolution");
      waitFor("the copied settings", () -> resolution._checkBox.isSelected() && resolution._control.toString().equals("1200 dpi"));
      apply(task);
      waitFor("the copy", () -> items(task).contains("Copy of Office printers"));
      assertEquals(office.getChild("settings"), stored("Copy of Office printers").getChild("settings"));
      select(task, "Copy of Office printers");
      PolicyPanel edit = editor(task, "Copy of Office printers", copy);
      PolicyNode toner = node(edit, "quality.tonerDarkness");
      waitFor("the settings shown", () -> toner._checkBox.isSelected());
      onEdt(() -> {
         edit._name.setText("Lab printers");
         toner._checkBox.doClick();
         return null;
      });
      set(node(edit, "quality.resolution"), "300 dpi");
      apply(task);
      waitFor("the edited policy", () -> items(task).contains("Lab printers") && !items(task).contains("Copy of Office printers"));
      assertEquals(new MapElem().add("quality.resolution", 300), stored("Lab printers").getChild("settings"));

      // removed, once confirmed
      select(task, "Lab printers");
      waitFor("Remove", () -> button(task, "Remove").isEnabled());
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      assertEquals("Remove the selected policy?", dismissMessage());
      waitFor("removed", () -> !items(task).contains("Lab printers") && (stored("Lab printers") == null));

      // exported to a file and imported back under a numbered name
      File file = new File(System.getProperty("user.home"), "office.xml");
      file.delete();
      select(task, "Office printers");
      waitFor("Export", () -> button(task, "Export...").isEnabled());
      inBackground(() -> {
         click(button(task, "Export..."));
         return null;
      });
      choose(file);
      waitFor("the export", () -> file.length() > 0);
      inBackground(() -> {
         click(button(task, "Import..."));
         return null;
      });
      choose(file);
      waitFor("the import", () -> items(task).contains("Office printers (2)"));
      Element imported = stored("Office printers (2)");
      assertEquals("Fine print", imported.getChild("policyDescription").stringValue());
      assertEquals(office.getChild("settings"), imported.getChild("settings"));
   }
}
