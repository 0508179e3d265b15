/*
 * Checks the Tips button of a new custom table's editor. It opens the custom-tables tips page of
 * the connected server through the browser set in the personal settings. A recording browser
 * writes the URL it is given into a file, and the test polls that file until it holds the expected
 * page.
 */
package com.dranotia.markvision.tasks;

import static com.dranotia.Gui.*;

import java.awt.Window;
import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.tasks.customtable.CustomTablePanel;
import com.dranotia.markvision.tasks.customtable.CustomTablesPanel;


class TipsLinkTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void tipsOpenTheTipsPageOfTheServerInTheBrowserOfThePersonalSettings() throws Exception {
      // The file appears only when the browser is started, so the poll below cannot pass on a file
      // left from an earlier run.
      File opened = DeviceTaskWindow.recordingBrowser("tips-opened");

      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // Reuses the window opener of the custom tasks tests to reach the tables editor.
      Window tables = CustomTasksTest.open(frame, "Custom Tables", CustomTablesPanel.class);
      waitFor("New", () -> button(tables, "New").isEnabled());
      click(button(tables, "New"));
      CustomTablePanel editor = waitFor("the editor", () -> all(tables, CustomTablePanel.class).get(0));
      // Tips is clicked in the editor of a new table, not in the list window.
      click(button(editor, "Tips"));
      waitFor("the browser started", () -> opened.exists()
            && DeviceTaskWindow.read(opened).equals("http://localhost:9180/markvision/tips_custom_tables.html"));
   }
}
