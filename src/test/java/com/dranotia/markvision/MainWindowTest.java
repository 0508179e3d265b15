/*
 * Covers the main window for the account ann, created before each test on a reset server. The
 * tests check the first menu and home page, and that window bounds and split positions come back
 * after a confirmed close. They also check the message panel's level filter, export and clear, the
 * Retry and close paths of the server-down dialog, and the password prompt after a session
 * time-out. start logs in with ann's password and waits for that exact frame. asAnn and putSetting
 * each open their own session as ann to change server state or her stored MarkVision settings.
 * hasButton and items read dialog buttons and menu texts for the lookups and asserts.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.messages.MessagePanel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.SessionExpiryHandle;

import core.BooleanElem;
import core.IntegerElem;
import core.ListElem;
import purple.CoreServiceFactory;
import purple.CoreSession;
import purple.Server;

class MainWindowTest {
   MarkVisionFrame frame;

   @BeforeEach
   void accountOnAFreshServer() throws Exception {
      // The reset comes first so that ann is the only account and the login must use her password.
      Server.reset();
      LoginTest.addAccount("ann", "secret");
   }

   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** Logs in as ann and opens the main window, as MarkVision.init does. */
   MarkVisionFrame start() throws Exception {
      frame = MarkVision.open(new SingleServerLoginDialog("localhost", false, false, true, "ann", "secret"));
      return window(MarkVisionFrame.class, f -> f == frame);
   }

   /** A rule of ann's session beside the client's, as another client would call it. */
   static void asAnn(String rule, ListElem params) throws Exception {
      CoreSession s = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
      // SetCurrentUser binds the new session to ann, so the rule that follows acts as her.
      s.callRule("SetCurrentUser", new ListElem().add("ann").add("secret"));
      s.callRule(rule, params);
      s.releaseSession();
   }

   /** Stores one of ann's settings, as the settings pages do. */
   static void putSetting(String key, core.Element value) throws Exception {
      CoreSession s = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
      s.callRule("SetCurrentUser", new ListElem().add("ann").add("secret"));
      // GetPersistentData with "user" gives her per-user data object; putData files the value
      // under MarkVision and the key.
      String data = s.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
      s.callMethod(data, "putData", new ListElem().add("MarkVision").add(key).add(value));
      s.releaseSession();
   }

   static boolean hasButton(JDialog dialog, String text) {
      // Only the content pane is searched; buttons elsewhere in the dialog are not counted.
      for (AbstractButton b : all(dialog.getContentPane(), AbstractButton.class)) {
         if (text.equals(b.getText())) {
            return true;
         }
      }
      return false;
   }

   static List<String> items(JMenu menu) {
      List<String> texts = new ArrayList<String>();
      for (int i = 0; i < menu.getItemCount(); i++) {
         // Separators come back as null items and are skipped, so the list holds only real menu
         // texts.
         if (menu.getItem(i) != null) {
            texts.add(menu.getItem(i).getText());
         }
      }
      return texts;
   }

   @Test
   void mainWindowShowsAccountTasksAndHomeAndKeepsItsPlace() throws Exception {
      start();
      // The title ends with the server and account, here "localhost / ann".
      waitFor("the title", () -> frame.getTitle().endsWith("localhost / ann"));
      JMenu menu = frame.getJMenuBar().getMenu(0);
      assertEquals("Printer Manager", menu.getText());
      assertEquals(java.util.Arrays.asList("Home", "Personal Settings...", "Change Password...", "Exit"), items(menu));
      waitFor("the home page", () -> all(frame.getContentPane(), MVPLinkLabel.class).stream().anyMatch(l -> l.getText().contains("Customize")));
      onEdt(() -> {
         // These bounds, 40, 30, 900 by 650, are compared with the reopened frame below.
         frame.setBounds(40, 30, 900, 650);
         return null;
      });
      // the dividers of the messages and of the target pane, where the user drags them
      JSplitPane targets = targetSplit(frame);
      onEdt(() -> {
         frame._split.setDividerLocation(300);
         java.awt.Component divider = ((javax.swing.plaf.basic.BasicSplitPaneUI)frame._split.getUI()).getDivider();
         // A drag of the main divider ends in a mouse release, so one is sent on the divider after
         // moving it; the target split is only moved.
         divider.dispatchEvent(new java.awt.event.MouseEvent(divider, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
         targets.setDividerLocation(620);
         return null;
      });

      // closing asks first when the user has set it
      putSetting("PersonalSettings.ConfirmProgramClose", BooleanElem.TRUE);
      // With ConfirmProgramClose stored as true, closing brings up a message that dismissMessage
      // answers before the frame goes away.
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      dismissMessage();
      waitFor("the window closed", () -> !frame.isDisplayable());

      MarkVisionFrame old = frame;
      start();
      // A new frame is built, yet it takes back the bounds and divider positions saved before the
      // close.
      assertNotSame(old, frame);
      assertEquals(new Rectangle(40, 30, 900, 650), onEdt(frame::getBounds));
      JSplitPane targetsAgain = targetSplit(frame);
      waitFor("the dividers where they were left", () -> frame._split.getDividerLocation() == 300 && targetsAgain.getDividerLocation() == 620);
   }

   /** The split pane of the target pane and the task page. */
   static JSplitPane targetSplit(MarkVisionFrame frame) throws Exception {
      // The first horizontal split found is taken as the target pane's split; it is polled because
      // it may not exist yet.
      return waitFor("the target pane", () -> all(frame.getContentPane(), JSplitPane.class).stream()
            .filter(p -> p.getOrientation() == JSplitPane.HORIZONTAL_SPLIT).findFirst().orElse(null));
   }

   @Test
   void messagesAreShownByLevelClearedAndExported() throws Exception {
      // Level 2 is stored before login, so the panel starts with it. Of the messages below, the
      // one sent with 5 is listed and the one with 7 is not, giving one row.
      putSetting("PersonalSettings.MessageLevel", new IntegerElem(2));
      start();
      MessagePanel messages = all(frame.getContentPane(), MessagePanel.class).get(0);
      JList list = all(messages, JList.class).get(0);
      messages.eventOccurred(this, "Refreshing the list", 7);
      messages.eventOccurred(this, "Printer lobby is offline", 5);
      waitFor("the message", () -> list.getModel().getSize() == 1);
      // Each list entry is a JLabel whose text ends with the message.
      assertTrue(onEdt(() -> ((javax.swing.JLabel)list.getModel().getElementAt(0)).getText()).endsWith("Printer lobby is offline"));

      JPopupMenu menu = PopupMenuManager.getPopupMenu("messagePanel");
      // Item 1 of the shared messagePanel popup exports and item 0 clears, as the later click
      // uses.
      AbstractButton export = (JMenuItem)menu.getComponent(1);
      File file = new File(System.getProperty("user.home"), "messages.txt");
      // The file is removed first so that its existence afterwards proves the export wrote it.
      file.delete();
      // The export click runs in the background while DeviceTaskWindow.choose answers the file
      // chooser it brings up.
      inBackground(() -> {
         click(export);
         return null;
      });
      DeviceTaskWindow.choose(file);
      waitFor("the export", () -> file.exists() && file.length() > 0);
      assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Printer lobby is offline"));

      click((JMenuItem)PopupMenuManager.getPopupMenu("messagePanel").getComponent(0));
      assertEquals(0, onEdt(() -> ((DefaultListModel)list.getModel()).getSize()));
   }

   @Test
   void serverDownRetryReconnectsAndCloseEndsTheWindow() throws Exception {
      start();
      // Resetting the server under the open window makes the next conduit call fail and raise the
      // dialog with Retry.
      Server.reset();
      // The call waits on that dialog, so it runs in the background.
      inBackground(() -> frame._conduit.callRule("version"));
      JDialog down = window(JDialog.class, d -> hasButton(d, "Retry"));
      click(button(down.getContentPane(), "Retry"));
      waitFor("the reconnect", () -> !down.isShowing());
      // After Retry the same conduit answers again, with object model 1.0.
      assertEquals("1.0", frame._conduit.callRule("version").getChild("objectModel").stringValue());

      Server.reset();
      inBackground(() -> frame._conduit.callRule("version"));
      // The second dialog has to be a new window, not the first one still being found.
      JDialog again = window(JDialog.class, d -> d != down && hasButton(d, "Retry"));
      click(button(again.getContentPane(), "Close Printer Manager"));
      waitFor("the window closed", () -> !frame.isDisplayable());
   }

   @Test
   void afterTheSessionTimeOutThePasswordIsAskedAgain() throws Exception {
      // The interval of 1 is set on ann's account before she logs in.
      asAnn("setSessionTimeoutInterval", new ListElem().add(new IntegerElem(1)));
      start();
      // the server's time-out is a minute; a test does not wait that long
      SessionExpiryHandle.getInstance().setSessionTimeout(200);
      // The timer is restarted so that the shorter value takes effect at once.
      SessionExpiryHandle.getInstance().restartSessionTimeoutTimer();
      MarkVisionFrame.SessionExpirationDialog dialog = window(MarkVisionFrame.SessionExpirationDialog.class, d -> true);
      onEdt(() -> {
         dialog._password.setText("wrong");
         return null;
      });
      click(button(dialog.getContentPane(), "OK"));
      // The wrong password brings up a message; once it is dismissed, the dialog is expected to be
      // showing again.
      dismissMessage();
      waitFor("the dialog again", dialog::isShowing);
      onEdt(() -> {
         dialog._password.setText("secret");
         return null;
      });
      click(button(dialog.getContentPane(), "OK"));
      waitFor("the dialog closed", () -> !dialog.isShowing());
      // The right password closes the dialog and leaves the main window open.
      assertTrue(frame.isShowing());
   }
}
