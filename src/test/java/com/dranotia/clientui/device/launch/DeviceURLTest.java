package com.dranotia.clientui.device.launch;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.MapElem;

class DeviceURLTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void theBrowserOfThePersonalSettingsOpensTheDevicesAddress() throws Exception {
      // a "browser" that writes down what it is given
      File opened = new File("target/opened.txt");
      opened.delete();
      File browser = new File("target/browser.sh");
      Files.write(browser.toPath(), ("#!/bin/sh\necho \"$@\" > " + opened.getAbsolutePath() + "\n").getBytes());
      browser.setExecutable(true);
      Hashtable settings = new Hashtable();
      settings.put("LocalSettings.Browser", new MapElem().add("BrowserPath", browser.getAbsolutePath()).add("XtraCmdLineParam", ""));
      LocalConduit.getInstance().setData(settings, new com.dranotia.clientui.SetDataAdapter());

      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> devices = DeviceTaskWindow.discover("127.0.0.3");
      DeviceTaskWindow.launch(frame, "Device Web Page");
      DeviceTaskWindow.select(frame, Arrays.asList(devices.get(1)));
      DeviceURL page = waitFor("the page", () -> all(frame.getContentPane(), DeviceURL.class).get(0));
      waitFor("Launch", () -> button(page, "Launch").isEnabled());
      click(button(page, "Launch"));
      waitFor("the browser started", () -> opened.exists() && new String(Files.readAllBytes(opened.toPath())).trim().equals("http://127.0.0.3"));
   }
}
