/*
 * Launches printer tasks over discovered test printers and checks what their pages show. The open
 * helper discovers the printers, keeps the printer entries, launches the task, selects those
 * entries and returns the page. It fills the caller's list so a test can reach those printers'
 * server objects afterwards. The texts, cells and display helpers read labels, table cells and
 * operator panel text. Pages load asynchronously, so every check polls. Some tests change server
 * attributes through a core session and then wait for the open page to follow.
 */
package com.dranotia.clientui.device.printer;

import static com.dranotia.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dranotia.clientui.device.MultiDeviceMultiProxyPage;
import com.dranotia.clientui.device.printer.graphic.PropFilePrinterGraphic;
import com.dranotia.clientui.device.printer.graphic.ShowPrtPrinterGraphic;
import com.dranotia.clientui.device.printer.oppanel.GenericSNMP;
import com.dranotia.clientui.device.printer.oppanel.OpPanelLCD;
import com.dranotia.clientui.device.printer.oppanel.OptraT2Line;
import com.dranotia.markvision.DeviceTaskWindow;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPProgressBar;

import core.ListElem;
import core.MapElem;
import purple.CoreSession;

/**
 * The printer pages from the menu, over printers the stand-in discovers: 127.0.0.3 a colour laser
 * with its print server, 127.0.0.4 a printer whose print server has a scan unit, 127.0.0.5 a
 * generic SNMP printer.
 */
class PrinterPagesTest {
   @AfterEach
   void closeWindows() throws Exception {
      disposeAll();
   }

   /** The main window with that task launched over the printers at these addresses. */
   static MultiDeviceMultiProxyPage open(String task, List<String> printers, String... addresses) throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      // Only entries containing ".prt" are kept. They are added to the caller's list rather than
      // returned, so the test still holds the page as its result.
      printers.addAll(DeviceTaskWindow.discover(addresses).stream().filter(d -> d.contains(".prt")).collect(Collectors.toList()));
      DeviceTaskWindow.launch(frame, task);
      DeviceTaskWindow.select(frame, printers);
      return waitFor("the pages", () -> all(frame.getContentPane(), MultiDeviceMultiProxyPage.class).get(0));
   }

   static List<String> texts(java.awt.Container page) {
      return all(page, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
   }

   @Test
   void supplyLevelsOfEachPrinter() throws Exception {
      MultiDeviceMultiProxyPage page = open("Supplies", new java.util.ArrayList<String>(), "127.0.0.3", "127.0.0.5");
      waitFor("a page per printer", () -> all(page, TonerPanel.class).size() == 2);
      // The bar strings are compared in page order, so the order of the bars matters as much as
      // their values.
      waitFor("the levels", () -> all(page, MVPProgressBar.class).stream().map(MVPProgressBar::getString).collect(Collectors.toList())
            .equals(Arrays.asList("80%", "65%", "40%", "15%", "90%", "unknown")));
      assertTrue(texts(page).containsAll(Arrays.asList("Cyan Toner", "Fuser", "6,000", "Toner", "--")));
   }

   @Test
   void pictureFromThePlacementTableAndFromThePropertyFile() throws Exception {
      List<String> printers = new java.util.ArrayList<String>();
      MultiDeviceMultiProxyPage page = open("Printer Picture", printers, "127.0.0.3", "127.0.0.4");
      // the laser: body and two trays from the table the server sends, with the duplex unit beside them
      ShowPrtPrinterGraphic table = waitFor("the table picture", () -> all(page, ShowPrtPrinterGraphic.class).get(0));
      // The size is polled because the picture is drawn from server data that arrives after the
      // page opens.
      waitFor("drawn", () -> table.getPreferredSize().equals(new java.awt.Dimension(220, 168)));
      // the other printer: its series (body, tray, output expander, scan unit) from prop/PrinterPicture408
      PropFilePrinterGraphic described = waitFor("the described picture", () -> all(page, PropFilePrinterGraphic.class).get(0));
      waitFor("drawn", () -> described.getPreferredSize().equals(new java.awt.Dimension(260, 284)));
      assertTrue(texts(page).containsAll(Arrays.asList("Printer Manager Laser 40", "Printer Manager Laser 20", "Scan unit:", "Scan Unit 3")));

      // a third tray put in: the server's objects of the picture change, and the picture with them
      CoreSession s = DeviceTaskWindow.session();
      // Reads the current list of inputs so the new tray can be appended to it.
      ListElem trays = (ListElem)s.getAttributes(new ListElem().add(printers.get(0) + ".configuration.inputs.id"))
            .getChild(printers.get(0) + ".configuration.inputs.id");
      // Writes the whole list back under its id key, with a third tray added.
      s.setAttribute(printers.get(0) + ".configuration.inputs", "id", trays.add(new MapElem().add("name", "Tray 3").add("capacity", "500")));
      // One more tray raises the preferred height from 168 to 192, which is 24 pixels.
      waitFor("redrawn", () -> table.getPreferredSize().height == 192);
      s.releaseSession();
   }

   @Test
   void scannerFaxAndCopierStatus() throws Exception {
      List<String> printers = new java.util.ArrayList<String>();
      MultiDeviceMultiProxyPage page = open("Scanner, Fax and Copier Status", printers, "127.0.0.3", "127.0.0.4");
      // only the printer whose print server has a scan unit gets a page
      waitFor("its state", () -> texts(page).containsAll(Arrays.asList("Scanner: Ready", "Fax: Ready", "Copier: Busy")));
      // Exactly one status panel exists; the printer without a scan unit gets none.
      assertEquals(1, all(page, OptraImageStatusPanel.class).size());

      CoreSession s = DeviceTaskWindow.session();
      // Changing the fax's current status on the server must reach the open page without launching
      // the task again.
      s.setAttribute(printers.get(1) + ".status.scannerStatus.fax", "currentStatus", new core.StringElem("SMM_BUSY"));
      waitFor("the fax busy", () -> texts(page).contains("Fax: Busy"));
      s.releaseSession();
   }

   @Test
   void fontCartridgesAmongTheOptions() throws Exception {
      MultiDeviceMultiProxyPage page = open("Font Cartridges", new java.util.ArrayList<String>(), "127.0.0.4");
      com.dranotia.util.SortedTable table = waitFor("the table", () -> all(page, com.dranotia.util.SortedTable.class).get(0));
      waitFor("the cartridges", () -> {
         List<String> cells = cells(table);
         java.util.Collections.sort(cells);
         // The cells are sorted as strings, so "12" comes before "4" and digits come before
         // letters.
         return cells.equals(Arrays.asList("12", "4", "Asian Fonts", "Bar Code Fonts", "Font Cartridge 1", "Font Cartridge 2"));
      });
   }

   @Test
   void resetTheUserPageCountOfTheChosenPrinters() throws Exception {
      MarkVisionFrame frame = DeviceTaskWindow.open(false);
      List<String> printers = DeviceTaskWindow.discover("127.0.0.3", "127.0.0.4").stream().filter(d -> d.contains(".prt")).collect(Collectors.toList());
      DeviceTaskWindow.launch(frame, "Page Counts");
      DeviceTaskWindow.select(frame, printers);
      PageCountPage page = waitFor("the page", () -> all(frame.getContentPane(), PageCountPage.class).get(0));
      javax.swing.AbstractButton reset = button(page, "Reset User Page Count");
      // Reset stays off until rows are chosen.
      assertFalse(reset.isEnabled());
      // a row per printer: name, total and user counts
      com.dranotia.util.SortedTable table = waitFor("the table", () -> all(page, com.dranotia.util.SortedTable.class).get(0));
      // cells reads row by row, giving name, total and user count for each printer in turn.
      waitFor("the counts", () -> cells(table).equals(Arrays.asList("127.0.0.3", "12840", "340", "127.0.0.4", "48210", "1200")));
      // both rows chosen, then reset
      onEdt(() -> {
         table.setRowSelectionInterval(0, 1);
         return null;
      });
      assertTrue(reset.isEnabled());
      click(reset);
      CoreSession s = DeviceTaskWindow.session();
      // Each printer's user count is polled separately; the lambda can capture printer because an
      // enhanced for variable is effectively final.
      for (String printer : printers) {
         waitFor("reset", () -> s.getAttributes(new ListElem().add(printer + ".configuration.pageCount.user"))
               .getChild(printer + ".configuration.pageCount.user").intValue() == 0);
      }
      s.releaseSession();
      // the table read again
      waitFor("the new counts", () -> cells(all(page, com.dranotia.util.SortedTable.class).get(0))
            .equals(Arrays.asList("127.0.0.3", "12840", "0", "127.0.0.4", "48210", "0")));
   }

   /** The texts of a table's cells, row by row. */
   static List<String> cells(javax.swing.JTable table) {
      List<String> cells = new java.util.ArrayList<String>();
      for (int row = 0; row < table.getRowCount(); row++) {
         for (int column = 0; column < table.getColumnCount(); column++) {
            // A cell holding a JLabel gives its text; anything else goes through String.valueOf,
            // so an empty cell reads as "null".
            Object value = table.getValueAt(row, column);
            cells.add((value instanceof JLabel) ? ((JLabel)value).getText() : String.valueOf(value));
         }
      }
      return cells;
   }

   /** The text of a panel's display. */
   static String display(java.awt.Container panel) {
      // Takes the first LCD in the panel and the first text area inside it.
      return all(all(panel, OpPanelLCD.class).get(0), JTextArea.class).get(0).getText();
   }

   @Test
   void operatorPanelOfTheFamilyAndTheGenericOne() throws Exception {
      MultiDeviceMultiProxyPage page = open("Operator Panel", new java.util.ArrayList<String>(), "127.0.0.3", "127.0.0.5");
      OptraT2Line family = waitFor("the family's panel", () -> all(page, OptraT2Line.class).get(0));
      waitFor("ready", () -> display(family).startsWith("Ready"));
      click(all(family, javax.swing.AbstractButton.class).get(1));     // the second button: menu right
      // Each display line is padded to 18 characters, so the text is "Menus" with 13 spaces, a
      // newline, then "Paper Menu" with 8 spaces.
      waitFor("the first menu", () -> display(family).equals(String.format("%-18s\n%-18s", "Menus", "Paper Menu")));
      // Stop: the power light blinks
      JLabel power = all(family, com.dranotia.util.MVPLabel.class).stream().filter(l -> l.getIcon() != null).findFirst().get();
      javax.swing.Icon on = power.getIcon();
      // The sixth button is Stop.
      click(all(family, javax.swing.AbstractButton.class).get(5));
      // Both must change: the display leaves Ready and the power light's icon is replaced.
      waitFor("not ready", () -> display(family).startsWith("Not Ready") && (power.getIcon() != on));

      // the generic panel of a family with none of its own: display and lights
      GenericSNMP generic = waitFor("the generic panel", () -> all(page, GenericSNMP.class).get(0));
      // The generic panel shows display text and its lights as labels, and both are polled.
      waitFor("its display", () -> display(generic).startsWith("Ready"));
      waitFor("its lights", () -> texts(generic).containsAll(Arrays.asList("Ready", "Attention")));
   }
}
