/*
 * Drives the File Download wizard through its files step and its devices step, once run at once
 * and once saved as a scheduled event. The helpers share one flow: file writes a small PostScript
 * file, add puts it into the files step through the file chooser, and devices finds the device
 * list of the step that is showing. The immediate run is checked through each device's
 * downloadedFiles attribute on the server. The scheduled one is checked through the saved event's
 * parameters and through the result of running the service with them.
 */
package com.dranotia.clientui.device.download;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;

import core.Element;
import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/** The file download and its schedule from the program's start, to the stand-in's devices (127.0.0.3 and .5). */
class FileDownloadTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   static File file() throws Exception {
      // The file goes to the user's home directory and is overwritten on each call; its length is
      // what the size check below expects.
      File file = new File(System.getProperty("user.home"), "setup.ps");
      Files.write(file.toPath(), "%!PS showpage".getBytes());
      return file;
   }

   /** Adds the file in the files step. */
   static void add(DownloadStatusPanel files, File file) throws Exception {
      // Add... opens a modal file chooser, so the click must run off the test thread while choose
      // answers the dialog.
      inBackground(() -> {
         click(button(files, "Add..."));
         return null;
      });
      DeviceTaskWindow.choose(file);
      waitFor("the file listed", () -> files.getTableData());
   }

   static PrinterSelectionPanel devices(Window wizard) throws Exception {
      // Only the panel that is showing counts, because the wizard may hold more than one selection
      // panel; null keeps waitFor polling until the step appears.
      return waitFor("the devices step", () -> all(wizard, PrinterSelectionPanel.class).stream().filter(p -> p.isShowing()).findFirst().orElse(null));
   }

   @Test
   void downloadAFileToTheChosenDevices() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> made = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      DeviceTaskWindow.launch(frame, "File Download");
      Window wizard = window(Window.class, w -> !all(w, DownloadStatusPanel.class).isEmpty());
      add(all(wizard, DownloadStatusPanel.class).get(0), file());
      // Finish stays off while no devices are chosen.
      assertFalse(button(wizard, "Finish").isEnabled());
      DeviceTaskWindow.next(wizard);
      // The first and third discovered entries are chosen; the second is left out on purpose.
      DeviceTaskWindow.pick(devices(wizard), Arrays.asList(made.get(0), made.get(2)));
      waitFor("Finish", () -> button(wizard, "Finish").isEnabled());
      click(button(wizard, "Finish"));
      waitFor("each device's status", () -> DeviceTaskWindow.messages(frame).stream().filter(m -> m.contains("The files were downloaded to 127.0.0.")).count() == 2);
      CoreSession s = DeviceTaskWindow.session();
      // The unchosen second entry is queried too, and its absence from the expected map shows that
      // it received nothing.
      Element received = s.getAttributes(new ListElem().add(made.get(0) + ".downloadedFiles").add(made.get(1) + ".downloadedFiles").add(made.get(2) + ".downloadedFiles"));
      s.releaseSession();
      // Worked size: the text "%!PS showpage" is 4 + 1 + 8 = 13 ASCII bytes.
      ListElem setup = new ListElem().add(new MapElem().add("name", "setup.ps").add("size", 13));
      assertEquals(new MapElem().add(made.get(0) + ".downloadedFiles", setup).add(made.get(2) + ".downloadedFiles", setup), received);
   }

   @Test
   void scheduleADownload() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> made = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.5");
      Window wizard = DeviceTaskWindow.scheduleWizard(frame, "File Download");
      add(waitFor("the files step", () -> all(wizard, DownloadStatusPanel.class).get(0)), file());
      DeviceTaskWindow.next(wizard);
      DeviceTaskWindow.pick(devices(wizard), Arrays.asList(made.get(0)));
      Element event = DeviceTaskWindow.finish(wizard);
      assertEquals("GenericFileDownload", event.getChild("service").stringValue());
      // The stored file name carries the service name as a folder prefix, while name keeps the
      // plain file name.
      assertEquals(new MapElem().add("printerSelection", new MapElem().add("typeName", "deviceIdList").add("typeData", new MapElem()
            .add("devices", new ListElem().add(made.get(0))))).add("files", new ListElem().add(new MapElem()
            .add("fileName", "GenericFileDownload/setup.ps").add("name", "setup.ps"))), event.getChild("parameters"));
      // the file waits in the server's file store for the download's run
      CoreSession s = DeviceTaskWindow.session();
      Element run = s.callRule("CallService", new ListElem().add("GenericFileDownload").add("Control").add(new ListElem().add("Run").add(event.getChild("parameters"))));
      s.releaseSession();
      // Running the saved parameters reports SUCCESS for the one device that was chosen, and for
      // no other.
      assertEquals(new MapElem().add(made.get(0), "SUCCESS"), run);
   }
}
