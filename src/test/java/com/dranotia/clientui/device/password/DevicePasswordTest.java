/*
 * Drives the main window through the device-password tasks on devices discovered at test
 * addresses, and checks each outcome through the window's messages and a separate session. The
 * first test sets a print server's password and sees the printer's settings page ask for it. It
 * then enters a wrong password and the right one for the session, after which the settings and
 * names pages open without asking. The second test enters the password directly into the settings
 * page. Each test opens its own window into frame, which said reads, and closeWindows disposes the
 * windows after each test.
 */
package com.dranotia.clientui.device.password;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.DeviceNames;
import com.dranotia.clientui.device.settings.ComponentSettingsPage;
import com.dranotia.clientui.device.settings.SettingsPage;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.ListElem;

class DevicePasswordTest {
   /**
    * Assigned by each test when it opens the window; said reads its messages, so said only works
    * after that assignment.
    */
   MarkVisionFrame frame;

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /**
    * Sets the text on the event thread, where Swing components must be changed, and waits for it;
    * the lambda returns null because onEdt takes a call that gives a value.
    */
   static void type(JPasswordField field, String text) throws Exception {
      onEdt(() -> {
         field.setText(text);
         return null;
      });
   }

   boolean said(String message) throws Exception {
      // Matches by suffix, so a message with any leading text still counts; true once any message
      // in the list ends with the given text.
      return DeviceTaskWindow.messages(frame).stream().anyMatch(m -> m.endsWith(message));
   }

   @Test
   void setThePasswordThenEnterItForTheSession() throws Exception {
      frame = DeviceTaskWindow.open(false);
      // 127.0.0.3: a printer and its print server, which has no device password yet
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      DeviceTaskWindow.launch(frame, "Set Print Server Password");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(1)));
      SetDevicePassword set = waitFor("the page", () -> all(frame.getContentPane(), SetDevicePassword.class).get(0));
      // Only the second and third password fields are filled, with the same text; the first stays
      // empty.
      List<JPasswordField> fields = all(set, JPasswordField.class);
      type(fields.get(1), "secret");
      type(fields.get(2), "secret");
      // Waits for Apply to be enabled so the click is not made on a disabled button.
      waitFor("Apply", () -> button(set, "Apply").isEnabled());
      click(button(set, "Apply"));
      waitFor("set", () -> said("The password of the selected device is set."));
      // A new session, which has entered no password, must report the adapter as not authorized
      // once the password exists.
      assertFalse(DeviceTaskWindow.session().callMethod(devices.get(1), "getAdapterAuthorizedState", new ListElem()).booleanValue());

      // the printer's settings now ask for it
      DeviceTaskWindow.launch(frame, "Printer Settings");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      SettingsPage asking = waitFor("the question", () -> all(frame.getContentPane(), SettingsPage.class).get(0));
      // Exactly one password field and no component settings page means the page shows only the
      // password question instead of the settings.
      waitFor("no settings", () -> all(asking, JPasswordField.class).size() == 1 && all(asking, ComponentSettingsPage.class).isEmpty());

      DeviceTaskWindow.launch(frame, "Enter Device Password");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(1)));
      UserDevicePassword enter = waitFor("the page", () -> all(frame.getContentPane(), UserDevicePassword.class).get(0));
      JPasswordField password = all(enter, JPasswordField.class).get(0);
      type(password, "wrong");
      click(button(enter, "Apply"));
      waitFor("refused", () -> said("The password is not correct."));
      type(password, "secret");
      click(button(enter, "Apply"));
      waitFor("taken", () -> said("The device password is accepted for this session."));

      DeviceTaskWindow.launch(frame, "Printer Settings");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      // With the password accepted for the session, the same printer's settings page now opens on
      // its settings without asking.
      waitFor("the settings", () -> all(frame.getContentPane(), ComponentSettingsPage.class).size() == 1);
      // nor do the printer's names
      DeviceTaskWindow.launch(frame, "Device Names");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      DeviceNames names = waitFor("the names page", () -> all(frame.getContentPane(), DeviceNames.class).get(0));
      // JPasswordField is a JTextField subclass, so password fields are excluded when waiting for
      // a plain name field to appear.
      waitFor("the name fields", () -> all(names, JTextField.class).stream().anyMatch(f -> !(f instanceof JPasswordField)));
      assertTrue(all(names, JPasswordField.class).isEmpty());
   }

   @Test
   void theSettingsPageAsksForThePassword() throws Exception {
      frame = DeviceTaskWindow.open(false);
      // 127.0.0.4: a printer on a print server with the password ADMIN7
      List<String> devices = DeviceTaskWindow.discover("127.0.0.4");
      DeviceTaskWindow.launch(frame, "Printer Settings");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(0)));
      SettingsPage page = waitFor("the page", () -> all(frame.getContentPane(), SettingsPage.class).get(0));
      // The password field is awaited separately because it may appear after the page itself.
      JPasswordField password = waitFor("the question", () -> all(page, JPasswordField.class).get(0));
      type(password, "wrong");
      click(button(page, "OK"));
      waitFor("refused", () -> said("The password is not correct."));
      // The lower-case text is accepted for the stored upper-case password, so the check here does
      // not depend on case.
      type(password, "admin7");
      click(button(page, "OK"));
      // After the right password, the same page replaces the question with one component settings
      // page.
      waitFor("the settings", () -> all(page, ComponentSettingsPage.class).size() == 1);
   }
}
