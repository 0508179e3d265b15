/*
 * Opens a discovered device's web page with the browser set up for the test. It checks that the
 * browser receives the device's http address, and that the browser's output on standard error
 * leads to no error dialog.
 */
package com.dranotia.clientui.device.launch;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;


class DeviceURLTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void theBrowserOfThePersonalSettingsOpensTheDevicesAddress() throws Exception {
      // a browser that writes a warning, as browsers do
      File opened = DeviceTaskWindow.recordingBrowser("opened");
      // Appends a line that writes a warning to standard error to the script under target.
      java.nio.file.Files.write(new File("target/opened.sh").toPath(), "echo 'a warning' >&2\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);

      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      DeviceTaskWindow.launch(frame, "Device Web Page");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(1)));
      DeviceURL page = waitFor("the page", () -> all(frame.getContentPane(), DeviceURL.class).get(0));
      waitFor("Launch", () -> button(page, "Launch").isEnabled());
      click(button(page, "Launch"));
      // The browser counts as started only once its record exists and holds the expected address.
      waitFor("the browser started", () -> opened.exists() && DeviceTaskWindow.read(opened).equals("http://127.0.0.3"));
      // Gives any error dialog caused by the browser's output time to appear, so the check below
      // does not pass too early.
      Thread.sleep(2000);
      assertTrue(onEdt(() -> Arrays.stream(java.awt.Window.getWindows())
            .noneMatch(w -> w.isShowing() && !all(w, javax.swing.JOptionPane.class).isEmpty())), "no error shown");
   }
}
