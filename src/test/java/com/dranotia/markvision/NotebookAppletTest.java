/*
 * Drives the notebook applet through the applet host and checks what its window shows against a
 * freshly reset server. The run helper turns "name=value" strings into the host's parameter map,
 * starts the host and returns the frame titled after the applet. Each test then polls that frame's
 * component tree with waitFor until the expected parts appear. The after-each hook disposes every
 * window, so the next test finds only its own.
 */
package com.dranotia.markvision;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.clientui.device.printer.TonerPanel;
import com.dranotia.markvision.tasks.customview.CustomView;

import host.AppletHost;

/** The notebook applet in the applet host example, against the stand-in. */
class NotebookAppletTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** The host's window of the notebook applet, run with these parameters. */
   static JFrame run(String... parameters) throws Exception {
      Map<String, String> given = new HashMap<String, String>();
      for (String p : parameters) {
         // Splits at the first '=' only, so a value may itself hold '=': "Address=x" gives key
         // "Address" and value "x"; a parameter with no '=' makes indexOf return -1 and substring
         // throw.
         given.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
      }
      new AppletHost(new NotebookApplet(), given).run();
      // The frame is picked out of all open windows by its title, which must equal the applet's
      // class name.
      return window(JFrame.class, f -> f.getTitle().equals("NotebookApplet"));
   }

   @Test
   void thePrinterAtTheAddressInTheTabsOfTheView() throws Exception {
      // the server's own view of the notebook: the printer's status and supplies
      DeviceTaskWindow.freshServer(false);
      JFrame notebook = run("Address=127.0.0.3");
      // Each lookup sits inside waitFor because the parts appear over time and get(0) on an empty
      // list fails a single try; the steps go tabs, then the view in them, then its status panel.
      JTabbedPane tabs = waitFor("the tabs", () -> all(notebook.getContentPane(), JTabbedPane.class).get(0));
      assertEquals("Printer", tabs.getTitleAt(0));
      CustomView view = waitFor("the view", () -> all(tabs, CustomView.class).get(0));
      StatusPanel status = waitFor("its status part", () -> all(view, StatusPanel.class).get(0));
      waitFor("ready", () -> all(status, JLabel.class).stream().anyMatch(l -> "Ready".equals(l.getText())));
      waitFor("its supplies part", () -> all(view, TonerPanel.class).size() == 1);
   }

   @Test
   void noAddressNoPrinter() throws Exception {
      DeviceTaskWindow.freshServer(false);
      // With no Address parameter there is no printer to reach, so a lost-connection label is
      // expected in place of the tabs.
      JFrame notebook = run();
      waitFor("the connection error", () -> all(notebook.getContentPane(), JLabel.class).stream()
            .anyMatch(l -> "The connection to the server has been lost.".equals(l.getText())));
   }
}
