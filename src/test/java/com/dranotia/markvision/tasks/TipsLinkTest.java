package com.dranotia.markvision.tasks;

import static com.dranotia.Gui.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.markvision.tasks.customtable.CustomTablePanel;
import com.dranotia.markvision.tasks.customtable.CustomTablesPanel;

import core.MapElem;

class TipsLinkTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void tipsOpenTheTipsPageOfTheServerInTheBrowserOfThePersonalSettings() throws Exception {
      // a "browser" that writes down what it is given
      File opened = new File("target/tips-opened.txt");
      opened.delete();
      File browser = new File("target/tips-browser.sh");
      Files.write(browser.toPath(), ("#!/bin/sh\necho \"$@\" > " + opened.getAbsolutePath() + "\n").getBytes());
      browser.setExecutable(true);
      Hashtable settings = new Hashtable();
      settings.put("LocalSettings.Browser", new MapElem().add("BrowserPath", browser.getAbsolutePath()).add("XtraCmdLineParam", ""));
      LocalConduit.getInstance().setData(settings, new com.dranotia.clientui.SetDataAdapter());

      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      Window tables = CustomTasksTest.open(frame, "Custom Tables", CustomTablesPanel.class);
      waitFor("New", () -> button(tables, "New").isEnabled());
      click(button(tables, "New"));
      CustomTablePanel editor = waitFor("the editor", () -> all(tables, CustomTablePanel.class).get(0));
      click(button(editor, "Tips"));
      waitFor("the browser started", () -> opened.exists()
            && new String(Files.readAllBytes(opened.toPath())).trim().equals("http://localhost:9180/markvision/tips_custom_tables.html"));
   }
}
