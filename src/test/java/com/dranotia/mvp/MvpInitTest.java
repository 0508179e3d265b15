/*
 * Starts the init applet under AppletHost against a policy file that already holds an unrelated
 * grant. The user is asked before a grant for the server's code base is added, and the test
 * dismisses that message. It then checks that the new grant is appended after the old one and that
 * the applet shows an Exit button. A second start, with the entry now present, is expected to open
 * the main window.
 */
package com.dranotia.mvp;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.markvision.MarkVisionFrame;

import host.AppletHost;
import purple.Server;

class MvpInitTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   @Test
   void writesThePolicyEntryAndAsksForARestartThenLogsIn() throws Exception {
      // The policy file read here is the user's own, under the home directory.
      File policy = new File(System.getProperty("user.home"), ".java.policy");
      policy.getParentFile().mkdirs();
      // An unrelated grant written first, so the test can check it is kept.
      String other = "grant codeBase \"file:/opt/tools/-\" {\n   permission java.io.FilePermission \"/tmp/-\", \"read\";\n};\n";
      Files.write(policy.toPath(), other.getBytes());
      Server.reset();

      MvpInit first = new MvpInit();
      // Run in the background because the applet stops on a message that this thread must dismiss.
      AtomicReference<Object> run = inBackground(() -> {
         new AppletHost(first, Collections.<String, String>emptyMap()).run();
         return "run";
      });
      // the user is asked before the entry is added, and agrees
      assertTrue(dismissMessage().contains("grant codeBase \"http://localhost:9180/markvision/-\""));
      // The applet has finished running once the background task returns its marker.
      assertEquals("run", waitFor("the applet", run::get));
      // the grant already there stays
      assertTrue(new String(Files.readAllBytes(policy.toPath())).startsWith(other + "grant codeBase \"http://localhost:9180/markvision/-\" {"));
      assertEquals("Exit", button(first.getContentPane(), "Exit").getText());

      inBackground(() -> {
         new AppletHost(new MvpInit(), Collections.<String, String>emptyMap()).run();
         return null;
      });
      // The second start is expected to show the main window without asking again.
      window(MarkVisionFrame.class, f -> true);
   }
}
