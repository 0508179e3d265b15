// Stand-in for the real server, run in-process: not the real thing (see Server.java).
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * What a stand-in printer reports to the printer pages (clientui/device/printer), by its kind:
 * - supplies: status.supplyStatus {id: {capacity, type, percentFull}}, configuration.supplies.id
 *   {id: {name, color}};
 * - option facts: configuration.inputs.id [{name, capacity}], .outputs.options.id [{type, id}],
 *   .outputs.id [{name, capacity(, optionId, optionLocation)}], .summary.duplexCapabilities.longEdge,
 *   .summary.colorScheme (the number of colorants);
 * - the picture: graphics {FamilyId, ImageIds {name: image bytes}}, with BINARY_DATA, the
 *   placement table (see showImg.GraphicsInput), for a LASER; graphicIds, the objects of the
 *   picture, worked out from the option facts whenever they change (event deviceGraphics);
 * - scanner, copier and fax: a printer whose print server has a scan unit (the EXTERNAL kind: the
 *   print server's capabilities.scanning and scannerName) reports status.scannerStatus;
 * - page counts: configuration.pageCount {total, user}; resetUserPageCount on
 *   "<device>.configuration" sets the user count back to 0 (a generic printer keeps none);
 * - options: configuration.options.name {name: {name, description, fonts}}, font cartridges among them;
 * - the operator panel: remoteOpPanel.isLocked, remoteOpPanel.panelData {leds [{state}], virtual
 *   {lcd {text}}} (two display lines of LCD characters each), a generic printer's OppanelLEDs
 *   [{state, color, function}]; pushButton [name] on "<device>.remoteOpPanel" changes the display.
 * The images are blank placeholders drawn here. Changes of status.supplyStatus, scannerStatus,
 * remoteOpPanel.panelData and graphicIds send the events the pages observe (Device.status the
 * deviceStatus one). The methods on "<device>.configuration" and "<device>.remoteOpPanel" reach
 * the device as "configuration.<method>" and "remoteOpPanel.<method>" (call).
 */
final class PrinterFacts {
   /** The operator panel of each printer. */
   private static final Map<Device, Panel> PANELS = new WeakHashMap<Device, Panel>();
   /** The characters of a display line. */
   static final int LCD = 18;
   static final String[] MENUS = { "Paper Menu", "Finishing Menu", "Utilities Menu" };
   /** Attribute and the event that carries its new value. */
   private static final String[][] EVENTS = { { "status.supplyStatus", "supplyStatus" }, { "status.scannerStatus", "scannerStatus" },
         { "remoteOpPanel.panelData", "panelData" }, { "graphicIds", "deviceGraphics" } };
   /** The placement table of the LASER family: the body, up to four trays, duplex unit, output expander, scan unit. */
   static final String TABLE = "# id,image,x,y,z,size,common\n1,body.png,0,40,1,0,0\n"
         + "11,tray.png,0,160,1,0,0\n12,tray.png,0,184,1,0,0\n13,tray.png,0,208,1,0,0\n14,tray.png,0,232,1,0,0\n"
         + "20,duplex.png,200,50,0,0,0\n31,expander.png,20,0,2,0,0\n40,scanner.png,0,0,3,0,1\n";

   private PrinterFacts() {
   }

   /** Adds the facts of its kind to a new device. */
   static void add(Device d) {
      if (d.adapter) {
         if (d.kind == DeviceKind.EXTERNAL) {
            d.data.add("scannerName", "Scan Unit " + d.kind.adapterModel.replaceAll("\\D", ""));
         }
         return;
      }
      boolean laser = d.kind == DeviceKind.LASER;
      MapElem summary = (MapElem)d.get("configuration.summary");
      summary.add("colorScheme", laser ? 4 : 1).add("duplexCapabilities", new MapElem().add("longEdge", laser));
      ListElem inputs = new ListElem().add(new MapElem().add("name", "Tray 1").add("capacity", "250"));
      if (laser) {
         inputs.add(new MapElem().add("name", "Tray 2").add("capacity", "500"));
      }
      ListElem outputs = new ListElem().add(new MapElem().add("name", "Standard Bin").add("capacity", "150"));
      ListElem options = new ListElem();
      if (d.kind == DeviceKind.EXTERNAL) {
         options.add(new MapElem().add("type", "Output Expander").add("id", "1"));
         outputs.add(new MapElem().add("name", "Expander Bin").add("capacity", "650").add("optionId", "1").add("optionLocation", "1"));
      }
      MapElem configuration = (MapElem)d.get("configuration");
      configuration.add("inputs", new MapElem().add("id", inputs))
            .add("outputs", new MapElem().add("id", outputs).add("options", new MapElem().add("id", options)));

      MapElem supplies = new MapElem();
      MapElem levels = new MapElem();
      if (laser) {
         String[] colors = { "Black", "Cyan", "Magenta", "Yellow" };
         int[] percent = { 80, 65, 40, 15 };
         for (int i = 0; i < colors.length; i++) {
            supplies.add(String.valueOf(i + 1), new MapElem().add("name", colors[i] + " Toner").add("color", colors[i]));
            levels.add(String.valueOf(i + 1), new MapElem().add("capacity", "6000").add("type", "Toner").add("percentFull", percent[i]));
         }
         supplies.add("5", new MapElem().add("name", "Fuser"));
         levels.add("5", new MapElem().add("capacity", "60000").add("type", "Fuser").add("percentFull", 90));
      } else if (d.kind == DeviceKind.EXTERNAL) {
         supplies.add("1", new MapElem().add("name", "Black Toner").add("color", "Black"));
         levels.add("1", new MapElem().add("capacity", "15000").add("type", "Toner").add("percentFull", 55));
         supplies.add("2", new MapElem().add("name", "Photoconductor"));
         levels.add("2", new MapElem().add("capacity", "30000").add("type", "Photoconductor").add("percentFull", 30));
         d.get("status").addChild("scannerStatus", new MapElem().add("scanner", state("SMM_READY"))
               .add("copy", state("SMM_BUSY")).add("fax", state("SMM_READY")));
      } else {
         supplies.add("1", new MapElem().add("name", "Black Toner"));
         levels.add("1", new MapElem().add("type", "Toner"));        // an SNMP printer that tells no level
         d.data.add("OppanelLEDs", new ListElem().add(new MapElem().add("state", "on").add("color", "green").add("function", "Ready"))
               .add(new MapElem().add("state", "off").add("color", "yellow").add("function", "Attention")));
      }
      configuration.add("supplies", new MapElem().add("id", supplies));
      configuration.add("pageCount", laser ? new MapElem().add("total", 12840).add("user", 340)
            : (d.kind == DeviceKind.EXTERNAL) ? new MapElem().add("total", 48210).add("user", 1200) : new MapElem().add("total", 9311));
      MapElem installed = new MapElem();
      if (d.kind == DeviceKind.EXTERNAL) {
         for (String[] option : new String[][] { { "Font Cartridge 1", "Bar Code Fonts", "12" }, { "Font Cartridge 2", "Asian Fonts", "4" } }) {
            installed.add(option[0], new MapElem().add("name", option[0]).add("description", option[1]).add("fonts", Integer.valueOf(option[2])));
         }
      }
      configuration.add("options", new MapElem().add("name", installed));
      d.get("status").addChild("supplyStatus", levels);

      MapElem images = new MapElem();
      if (laser) {
         images.add("BINARY_DATA", new ObjectElem(TABLE.getBytes(StandardCharsets.US_ASCII)));
         for (String name : new String[] { "body", "tray", "duplex", "expander", "scanner" }) {
            images.add(name + ".png", new ObjectElem(image(name)));
         }
      } else if (d.kind == DeviceKind.EXTERNAL) {
         for (String name : new String[] { "body", "tray", "expander", "scanner" }) {
            images.add(name + ".png", new ObjectElem(image(name)));
         }
      } else {
         images.add("printer.png", new ObjectElem(image("printer")));
      }
      d.data.add("graphics", new MapElem().add("FamilyId", String.valueOf(d.kind.familyId)).add("ImageIds", images));
      d.data.add("graphicIds", graphicIds(d));
      d.data.add("remoteOpPanel", new MapElem().add("isLocked", false));
      PANELS.put(d, new Panel(d));
      PANELS.get(d).show();
   }

   private static MapElem state(String status) {
      return new MapElem().add("currentStatus", status);
   }

   /** A blank placeholder picture of a part, in the size of that part. */
   static byte[] image(String part) {
      int[] size = part.equals("body") ? new int[] { 200, 120 } : part.equals("tray") ? new int[] { 200, 24 }
            : part.equals("duplex") ? new int[] { 20, 100 } : part.equals("expander") ? new int[] { 160, 40 }
            : part.equals("scanner") ? new int[] { 200, 40 } : new int[] { 120, 100 };
      BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      g.setColor(Color.lightGray);
      g.fillRect(0, 0, size[0], size[1]);
      g.setColor(Color.darkGray);
      g.drawRect(0, 0, size[0] - 1, size[1] - 1);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         ImageIO.write(image, "png", out);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      return out.toByteArray();
   }

   /** The objects of the picture: the body 1, tray n 10+n, duplex unit 20, output option n 30+n, scan unit 40. */
   static ListElem graphicIds(Device d) {
      ListElem ids = new ListElem().add(1);
      for (int n = 1; n <= d.get("configuration.inputs.id").getNumChildren(); n++) {
         ids.add(10 + n);
      }
      if (d.get("configuration.summary.duplexCapabilities.longEdge").booleanValue()) {
         ids.add(20);
      }
      for (int n = 1; n <= d.get("configuration.outputs.options.id").getNumChildren(); n++) {
         ids.add(30 + n);
      }
      for (ElementIterator i = d.get("connectedDevices").iterator(); i.hasNext();) {
         Device other = d.devices.devices.get(i.next().getChild("name").stringValue());
         if ((other != null) && (other.get("scannerName") != null)) {
            ids.add(40);
         }
      }
      return ids;
   }

   /** After a change at path: the picture's objects again, and the events of what changed. */
   static void changed(Device d, String path) {
      if (path.startsWith("configuration.") && (d.get("graphicIds") != null) && !graphicIds(d).equals(d.get("graphicIds"))) {
         d.change("graphicIds", graphicIds(d));
      }
      for (String[] event : EVENTS) {
         if ((path.equals(event[0]) || path.startsWith(event[0] + ".") || event[0].startsWith(path + "."))
               && (d.get(event[0]) != null)) {
            d.server.fire(d.handle, event[1], d.get(event[0]));
         }
      }
   }

   /** The answer of the device to a method of its printer pages, or null when it has no such method. */
   static Element call(Device d, String method, ListElem p) {
      if (method.equals("configuration.resetUserPageCount") && (d.get("configuration.pageCount.user") != null)) {
         d.change("configuration.pageCount.user", new core.IntegerElem(0));
         return BooleanElem.TRUE;
      }
      return (method.equals("remoteOpPanel.pushButton") && PANELS.containsKey(d)) ? PANELS.get(d).press(p.getChild(0).stringValue()) : null;
   }

   /** The operator panel: ready, stopped (the power light blinks) or showing a menu; the buttons move between them. */
   static final class Panel {
      final Device device;
      int menu = -1;
      boolean stopped;

      Panel(Device device) {
         this.device = device;
      }

      Element press(String button) {
         switch (button) {
         case "Go":
            stopped = false;
            menu = -1;
            break;
         case "Stop":
            stopped = true;
            menu = -1;
            break;
         case "MenuRight":
            menu = (menu + 1) % MENUS.length;
            break;
         case "MenuLeft":
            menu = ((menu < 0) ? MENUS.length : menu) - 1;
            break;
         case "Return":
            menu = -1;
            break;
         default:
            return BooleanElem.FALSE;
         }
         show();
         return BooleanElem.TRUE;
      }

      void show() {
         String first = (menu >= 0) ? "Menus" : stopped ? "Not Ready" : "Ready";
         String text = String.format("%-" + LCD + "s%-" + LCD + "s", first, (menu >= 0) ? MENUS[menu] : "");
         device.change("remoteOpPanel.panelData", new MapElem().add("leds", new ListElem().add(new MapElem().add("state", stopped ? "Blink" : "On")))
               .add("virtual", new MapElem().add("lcd", new MapElem().add("text", text))));
      }
   }
}
