/*
 * Drives the Schedule task end to end and checks the result both in the window (events table,
 * calendar, day list) and on the server through a separate session. The task window is launched,
 * then the modal ScheduleWizard is opened and walked page by page. wizard clicks its opener on a
 * background thread, because the modal dialog would hold the click until it closes. next and
 * finish poll for their buttons to be enabled before clicking, and finish returns only once the
 * wizard is hidden. The first test adds, edits and removes a weekly job accounting event; the
 * second adds an e-mail of the statistics.
 */
package com.dranotia.clientui.schedule;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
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

public class ScheduleTest {
   /**
    * Indexed by Calendar.DAY_OF_WEEK minus one, because that field runs from 1 for Sunday to 7 for
    * Saturday. The entries match the labels of the wizard's day check boxes.
    */
   static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** The events the stand-in keeps, as another client reads them. */
   public static Element schedule() throws Exception {
      // Opens a fresh session on each call and releases it before returning, so each call reads
      // the server state at that moment.
      CoreSession s = DeviceTaskWindow.session();
      Element list = s.callMethod("serviceManager", "ListSchedule", new ListElem());
      s.releaseSession();
      return list;
   }

   public static Window scheduleTask(MarkVisionFrame frame) throws Exception {
      DeviceTaskWindow.launch(frame, "Schedule");
      // Waits for, and returns, the window that holds a SchedulePage.
      return window(Window.class, w -> !all(w, SchedulePage.class).isEmpty());
   }

   /** Clicks the button (Add or Edit) that opens the wizard, which is modal. */
   public static Window wizard(Window task, String opener) throws Exception {
      // A disabled Swing button ignores a click, so the click waits until the opener is enabled.
      waitFor(opener + " enabled", () -> button(task, opener).isEnabled());
      inBackground(() -> {
         click(button(task, opener));
         return null;
      });
      return window(Window.class, w -> !all(w, ScheduleWizard.class).isEmpty());
   }

   public static void next(Window wizard) throws Exception {
      waitFor("Next enabled", () -> button(wizard, "Next").isEnabled());
      click(button(wizard, "Next"));
   }

   public static void finish(Window wizard) throws Exception {
      waitFor("Finish enabled", () -> button(wizard, "Finish").isEnabled());
      click(button(wizard, "Finish"));
      // Waiting for the close means the caller's next checks run only after the wizard is gone.
      waitFor("the wizard closed", () -> !wizard.isShowing());
   }

   static void type(JTextField field, String text) throws Exception {
      // Swing components are changed on the event thread.
      onEdt(() -> {
         field.setText(text);
         return null;
      });
   }

   /** The rows of the events table: event | description | recurrence (on the event thread). */
   public static List<String> rows(Window task) {
      // Reads the _table of the first ScheduleTable. An empty description shows as two spaces
      // between the bars, as in the assertions below.
      JTable table = all(task, ScheduleTable.class).get(0)._table;
      List<String> rows = new java.util.ArrayList<String>();
      for (int r = 0; r < table.getRowCount(); r++) {
         rows.add(table.getValueAt(r, 0) + " | " + table.getValueAt(r, 1) + " | " + table.getValueAt(r, 2));
      }
      return rows;
   }

   @Test
   void addEditAndRemoveAWeeklyEvent(@TempDir File csv) throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      DeviceTaskWindow.discover("127.0.0.3");
      Window task = scheduleTask(frame);
      Window wizard = wizard(task, "Add");
      click(waitFor("the event", () -> button(wizard, "Billable job accounting from printer disks")));
      next(wizard);
      // weekly, on today's day of the week
      String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
      // The second button labelled Every is the weekly option, which the Every 1 week(s) text
      // checked later confirms.
      click(all(wizard, AbstractButton.class).stream().filter(b -> "Every ".equals(b.getText())).skip(1).findFirst().get());
      click(waitFor("the day", () -> all(wizard, JCheckBox.class).stream().filter(b -> b.getText().equals(today) && b.isEnabled()).findFirst().orElse(null)));
      next(wizard);
      // The database choice is the only combo box with exactly three items.
      JComboBox database = waitFor("the databases", () -> all(wizard, JComboBox.class).stream().filter(c -> c.getItemCount() == 3).findFirst().orElse(null));
      onEdt(() -> {
         database.setSelectedItem("CSV files");
         return null;
      });
      // The directory field is taken as the first text field that is both showing and enabled. The
      // temporary directory's path is later read back under writerData.writerParams.directory.
      type(waitFor("the directory", () -> all(wizard, JTextField.class).stream().filter(f -> f.isShowing() && f.isEnabled()).findFirst().orElse(null)), csv.getPath());
      next(wizard);
      click(waitFor("All printers", () -> button(wizard, "All printers")));
      finish(wizard);

      // waitFor keeps polling while the lambda returns null, so this returns the single row once
      // the table has exactly one.
      String when = waitFor("the event listed", () -> rows(task).size() == 1 ? rows(task).get(0) : null);
      // Only the prefix is compared, so the time after at is not checked.
      assertTrue(when.startsWith("Billable job accounting from printer disks |  | Every 1 week(s) on " + today + " at "), when);
      MapElem event = (MapElem)schedule().getChild(0);
      assertEquals("JobAccountingFromDisk", event.getChild("service").stringValue());
      assertEquals(csv.getPath(), event.getChild("parameters").getChild("writerData").getChild("writerParams").getChild("directory").stringValue());
      assertEquals("all", event.getChild("parameters").getChild("printerSelection").getChild("typeName").stringValue());
      // the calendar marks today and today's list shows the event
      ScheduleCalendar calendar = all(task, ScheduleCalendar.class).get(0);
      // The calendar's day buttons are labelled with the day of the month. Today's button is found
      // by that text and must carry SCHEDULED_COLOR.
      String date = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
      waitFor("today marked", () -> all(calendar, AbstractButton.class).stream()
            .anyMatch(b -> b.getText().equals(date) && b.getBackground().equals(ScheduleCalendar.SCHEDULED_COLOR)));
      waitFor("today's list", () -> all(task, SingleDaySchedulePanel.class).get(0)._list.getModel().getSize() == 1);

      // edit: a description
      JTable table = all(task, ScheduleTable.class).get(0)._table;
      onEdt(() -> {
         table.setRowSelectionInterval(0, 0);
         return null;
      });
      Window edit = wizard(task, "Edit");
      // In the edit wizard, the first showing, enabled text field is taken as the description.
      JTextField description = waitFor("the description", () -> all(edit, JTextField.class).stream().filter(f -> f.isShowing() && f.isEnabled()).findFirst().orElse(null));
      type(description, "Nightly export");
      finish(edit);
      waitFor("the description listed", () -> rows(task).get(0).contains("| Nightly export |"));
      assertEquals("Nightly export", schedule().getChild(0).getChild("schedule").getChild("description").stringValue());

      // remove, after confirming
      onEdt(() -> {
         table.setRowSelectionInterval(0, 0);
         return null;
      });
      waitFor("Remove enabled", () -> button(task, "Remove").isEnabled());
      inBackground(() -> {
         click(button(task, "Remove"));
         return null;
      });
      // Remove opens a confirmation; dismissMessage returns its text and closes it. The removal
      // still goes on, as the empty table and the empty schedule show.
      assertEquals("Delete the selected items?", dismissMessage());
      waitFor("no event listed", () -> rows(task).isEmpty());
      assertEquals(0, schedule().getNumChildren());
   }

   @Test
   void scheduleTheEmailOfTheStatistics() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      Window task = scheduleTask(frame);
      Window wizard = wizard(task, "Add");
      click(waitFor("the event", () -> button(wizard, "E-mail the printer statistics")));
      next(wizard);
      next(wizard);
      // Waits until exactly six text fields are showing. Fields 0 to 2 then take the SMTP server,
      // recipient and sender, which match smtpServer, emailTo and emailFrom below.
      List<JTextField> fields = waitFor("the e-mail settings", () -> {
         List<JTextField> shown = all(wizard, JTextField.class);
         shown.removeIf(f -> !f.isShowing());
         return shown.size() == 6 ? shown : null;
      });
      type(fields.get(0), "localhost");
      type(fields.get(1), "admin@example.com");
      type(fields.get(2), "printers@example.com");
      finish(wizard);

      String when = waitFor("the event listed", () -> rows(task).size() == 1 ? rows(task).get(0) : null);
      // No recurrence was chosen, so the event is listed as Once.
      assertTrue(when.startsWith("E-mail the printer statistics |  | Once on "), when);
      Element event = schedule().getChild(0);
      assertEquals("Statistics", event.getChild("service").stringValue());
      // Here parameters is a list: its first child is the action Email, and its second holds
      // emailConfig.
      assertEquals("Email", event.getChild("parameters").getChild(0).stringValue());
      Element email = event.getChild("parameters").getChild(1).getChild("emailConfig");
      assertEquals("localhost admin@example.com printers@example.com", email.getChild("smtpServer").stringValue() + " "
            + email.getChild("emailTo").stringValue() + " " + email.getChild("emailFrom").stringValue());
   }
}
