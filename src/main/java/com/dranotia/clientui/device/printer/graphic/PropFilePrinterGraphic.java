/*
 * Draws a composite printer picture from the device's own images, placed according to a
 * properties-file layout, and frames it in red or yellow by the current status severity.
 * initialize loads the device images and builds the Series list from a family-specific resource
 * bundle, or from a single default image. It also gathers the ";"-delimited features string from
 * duplex, inputs, output options, outputs and connected scanners. It then registers for
 * deviceStatus events and feeds the current status through event. event rebuilds the status string
 * and severity and schedules updateSeries on the Swing thread. updateSeries asks every Series for
 * its bounds, renders them into an off-screen image, and paint copies that image onto the panel.
 */
package com.dranotia.clientui.device.printer.graphic;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PropFilePrinterGraphic extends MVPanel implements EventListener {

    /**
     * Compared against each message's severity field; _severity only ever holds one of these
     * constants.
     */
    static final String SEVERITY_ERROR   = "Error";
    static final String SEVERITY_WARNING = "Warning";
    static final String SEVERITY_OTHER   = "Other";
    static final String SEVERITY_READY   = "Ready";

    String _printer;

    /**
     * Series in bundle order 1, 2, ...
     */
    LinkedList _series = new LinkedList();

    /**
     * Starts with ";" and every token ends with ";", so each token is fully delimited, for example
     * ";DUPLEXER;Tray.1.500;".
     */
    String _features = ";";
    String _status = ";";
    String _severity = SEVERITY_READY;
    /**
     * Maps an output name (spaces turned into dots) to the location text used in status:
     * "type.id.location" for an option output, or the name itself for a built-in one.
     */
    HashMap _outputs = new HashMap(20);

    /**
     * Rendered picture, null until the first updateSeries.
     */
    Image _image = null;

    /**
     * Rebuilds _status as one token per message in the form "messageId[-location][-1|-2];". For
     * example, messageId "Paper Jam" at location "Tray 1" with severity Error gives
     * ";Paper.Jam-Tray.1-1;". An Error always appends "-1" and sets the severity. A Warning
     * appends "-2" only while the severity is still Ready, so only the first warning gets it, and
     * only when no error came before it.
     */
    public void event(String target, String action, Element data) {
        _status = ";";
        _severity = SEVERITY_READY;
        ElementIterator messages = data.iterator();
        while (messages.hasNext()) {
            Element messageEvent = messages.next();
            try {
                _status += messageEvent.getChild("messageId").
                                        stringValue().replace(' ', '.');
                // The location is read only after messageId succeeds, so a message without an id
                // contributes no location either.
                try {
                    String locationId = messageEvent.getChild("locationId").
                                        stringValue().replace(' ', '.');
                    _status += "-" + (_outputs.containsKey(locationId) ?
                               (String)_outputs.get(locationId) : locationId);

                } catch (ObjectStoreException ose) {}
            } catch (ObjectStoreException ose) {}

            try {
                String severity = messageEvent.getChild("severity").
                                                         stringValue();
                if (severity.equals(SEVERITY_ERROR)) {
                    _severity = SEVERITY_ERROR;
                    _status += "-1";
                } else
                if (severity.equals(SEVERITY_WARNING) &&
                        _severity == SEVERITY_READY ) {
                    _severity = SEVERITY_WARNING;
                    _status += "-2";
                }
            } catch (ObjectStoreException ose) {}
            _status += ";";
        }
        // updateSeries changes Swing components and the preferred size, so it runs on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() { updateSeries(); }});
    }

    public void initialize() {

        try {
            Element Image =_conduit.getData(_printer + ".graphics");

            // load images from device

            Element ListOfImages = Image.getChild("ImageIds");
            HashMap imageMap = new HashMap(ListOfImages.getNumChildren());
            MediaTracker tracker = new MediaTracker(this);

            Enumeration imagesIds = ListOfImages.getChildNames();
            while (imagesIds.hasMoreElements()) {
                String id = (String)imagesIds.nextElement();
                Image image = Toolkit.getDefaultToolkit().createImage(
                                    (byte [])ListOfImages.getChild(id).
                                                                objectValue());

                // Every image shares tracker ID 0, so the single wait below covers them all; an
                // interruption just continues with whatever has loaded.
                tracker.addImage(image, 0);
                imageMap.put(id, image);

            }

            try {
                tracker.waitForID(0);
            } catch (InterruptedException ie) {}

            // add series if available
            try {
                // The bundle name is "prop/" plus the core value stored under
                // "PrinterGraphic.<FamilyId>"; if the bundle is missing, the catch below falls
                // back to one default series.
                ResourceBundle series = ResourceBundle.getBundle("prop/" +
                        VisualProxy._core.getValue("PrinterGraphic." +
                                          Image.getChild("FamilyId").
                                          stringValue()), Locale.getDefault());
                try {
                    // Series are numbered from 1 until the Series constructor throws
                    // MissingResourceException, so the numbering in the bundle must have no gaps.
                    int def = 1;
                    while (true) {
                        _series.add(new Series(def, series, imageMap));
                        def++;
                    }
                } catch (MissingResourceException mre) {}

            } catch (MissingResourceException mre) {
                // if series unavailable, add default Image

                Series series = new Series(1, 1, false);
                // The default series shows whichever image the map's iterator yields first, at the
                // origin with no condition, for index 1 only.
                series.addPrinterImage(new PrinterImage(
                                                                (Image)imageMap.
                                                                values().
                                                                iterator().
                                                                    next(),
                                                                new Point(0,0),
                                                                "",
                                                                new Point(0,0),
                                                                new int[] {1, 1}
                                                                                                ));
                _series.add(series);
            }

            // add features of printer

            try {
                if (_conduit.getData(_printer +
                                     ".configuration.summary.duplexCapabilities."
                                                         + "longEdge").
                                                         booleanValue()) {
                    _features += "DUPLEXER;";
                }
            } catch (GetDataException ode) {}

            try {
                // Adds one token per input as "name.capacity;", for example "Tray.1.500;"; a
                // missing child still leaves the partial token closed by ";".
                ElementIterator inputs = _conduit.getData(_printer +
                                         ".configuration.inputs.id").
                                         iterator();
                while (inputs.hasNext()) {
                    try{
                    Element input = inputs.next();
                    _features += input.getChild("name").stringValue().
                                           replace(' ', '.');
                    _features += "." + input.getChild("capacity").stringValue();
                    } catch (ObjectStoreException ose) {}
                    _features += ";";
                }

            } catch (GetDataException gde) {}

            // Installed option id to option type, used below to name the outputs that belong to
            // options.
            HashMap installedOptions = new HashMap(5);
            //install output options
            try {
                ElementIterator options = _conduit.getData(_printer +
                                          ".configuration.outputs.options.id").
                                           iterator();

                while (options.hasNext()) {
                    Element device = options.next();
                    String type = device.getChild("type").stringValue().
                                         replace(' ', '.');
                    String id = device.getChild("id").stringValue().
                                        replace(' ', '.');
                    _features += type.replace(' ', '.') + "." + id + ";";
                    installedOptions.put(id, type);

                }
            } catch (GetDataException gde) {}

            //add outputs
            try {
                // An output whose optionId matches an installed option maps to "type.id.location".
                // Reading optionId only happens while looping over installed options, so with no
                // options installed no output reaches the built-in branch. An output without an
                // optionId child throws and is treated as built-in, adding "name.capacity;" and
                // mapping the name to itself.
                ElementIterator outputs = _conduit.getData(_printer +
                                          ".configuration.outputs.id").
                                           iterator();

                while (outputs.hasNext()) {
                    Element output = outputs.next();
                    try {
                        Iterator iter = installedOptions.keySet().iterator();
                        String optionId;
                        while (iter.hasNext()) {
                            optionId = (String)iter.next();
                            // Compares the option id with the output's optionId value.
                            if (optionId.equals(output.getChild("optionId").
                                                            stringValue())) {
                                _outputs.put(output.getChild("name").
                                                stringValue().replace(' ', '.'),
                                                ((String)installedOptions.
                                                                 get(optionId)) +
                                                "." + optionId + "." +
                                                output.getChild("optionLocation").
                                                                stringValue());
                            }

                        }
                    } catch (ObjectStoreException ose2) {
                        try {
                            String name = output.getChild("name").
                                            stringValue().replace(' ', '.');
                            _features += name;
                            _outputs.put(name, name);
                            _features += "." +
                                            output.getChild("capacity").
                                                stringValue();
                        } catch (ObjectStoreException ose) {}
                        _features += ";";
                    }
                }
            } catch (GetDataException gde) {}

            // add scanning capability
            Enumeration connected = _conduit.getData(_printer +
                                    ".connectedDevices").getChildNames();

            // Adds each scanning-capable connected device's scanner name as a features token.
            while (connected.hasMoreElements()) {
                String that = (String)connected.nextElement();
                try {
                    if (_conduit.getData("deviceFactory.devices." + that +
                                    ".capabilities.scanning").booleanValue()) {
                        _features += _conduit.getData("deviceFactory.devices." +
                                                       that + ".scannerName").
                                                       stringValue().
                                                       replace(' ', '.') +
                                                    ";";
                    }
                } catch (GetDataException gde) {}
            }

            // add event listener
            _conduit.addObserver(_printer, "deviceStatus", this);

            // After registering, the current status is pushed through event once so the first
            // picture already reflects it; if status can't be read, the picture is drawn with an
            // empty status.
            try {
                event(_printer, "deviceStatus", _conduit.
                                                    getData(_printer +
                                                    ".status.deviceStatus")
                                                    );
            } catch (GetDataException gde) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() { updateSeries(); }});
            }

        } catch (OutputConduitException ode) {
            // Replaces any content with a localized error label if the graphics data can't be
            // read.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        removeAll();
                        add(new JLabel(VisualProxy._labels.getString("Error")),
                                                   BorderLayout.NORTH);
                        revalidate();
                        repaint();
                    }
                });
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (_image != null) {
            g.drawImage(_image, 0, 0, this);
        }
    }

    /**
     * Unregisters the deviceStatus observer added in initialize.
     */
    public void shutDown() {
        super.shutDown();
        _conduit.removeObserver(_printer, "deviceStatus", this,
                                new RemoveObserverAdapter());
    }

    /**
     * Unions the bounds of every series. check also records the offsets that paint uses, so it
     * must run before the paint loop.
     */
    protected void updateSeries() {
        Iterator iter;

        Rectangle r = new Rectangle();

        iter = _series.iterator();
        while (iter.hasNext()) {
            r = r.union(((Series)iter.next()).check(_features, _status));
        }
        // 30 pixel margin on each side

        _image = new BufferedImage(r.width + 60, r.height + 60,
                                   BufferedImage.TYPE_INT_RGB);

        setPreferredSize(new Dimension(_image.getWidth(null),
                                       _image.getHeight(null)));
        setMinimumSize(getPreferredSize());

        // Series are painted with the origin moved by 30 pixels, so the bounds' top-left lands at
        // (30,30) in the buffer.
        Graphics g = _image.getGraphics();

        g.setColor(getBackground());
        g.fillRect(0, 0, r.width + 60, r.height + 60);

        iter = _series.iterator();
        while (iter.hasNext()) {
            ((Series)iter.next()).paint(g, new Point(r.x - 30, r.y - 30));
        }

        // severity frame
        if (_severity.equals(SEVERITY_ERROR) || _severity.equals(SEVERITY_WARNING)) {
            if (_severity.equals(SEVERITY_ERROR)) {
                g.setColor(Color.red);
            }
            else {
                g.setColor(Color.yellow);
            }
            // Four nested one-pixel rectangles from inset 8 to 11 form a 4-pixel frame inside the
            // 30-pixel margin; the outermost right edge is at r.width+54, within the r.width+60
            // buffer.
            g.drawRect(11, 11, r.width + 40, r.height + 40);
            g.drawRect(10, 10, r.width + 42, r.height + 42);
            g.drawRect(9, 9, r.width + 44, r.height + 44);
            g.drawRect(8, 8, r.width + 46, r.height + 46);
        }

        revalidate();
        repaint();
    }

    /**
     * printer is the data-path prefix for every lookup and the observer target.
     */
    public PropFilePrinterGraphic(OutputConduit conduit, String printer) {
        super(conduit);
        _printer = printer;

        setLayout(new BorderLayout());
        setBackground(Color.white);
    }

}
