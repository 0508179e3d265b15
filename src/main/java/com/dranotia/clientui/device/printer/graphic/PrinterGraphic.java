/*
 * Shows a white panel with the printer's model name, the name of the first scanner found among its
 * connected devices, and a picture of the printer. The picture comes from one of two visual
 * proxies. If a bundled DAT resource exists for the printer's family, or the device's graphics
 * data holds BINARY_DATA, the proxy is ShowPrtPrinterGraphic; otherwise it is
 * PropFilePrinterGraphic. The constructor must run first, because it sets the printer path that
 * prefixes every data lookup. initialize then does the data reads on the calling thread and posts
 * all component changes to the Swing event thread. shutDown also shuts down the chosen proxy.
 */
package com.dranotia.clientui.device.printer.graphic;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.showImg.FamilyId;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;

import core.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PrinterGraphic extends MVPanel {

    /**
     * Picture proxy chosen by initialize; it stays unset until then, and shutDown tolerates that.
     */
    VisualProxy _imageProxy;

    /**
     * Data path of the printer, taken from the "Target" config entry; every lookup appends a
     * suffix such as ".familyId".
     */
    String _printer;

    public void initialize() {
        try {
            // Wrapper around the conduit, used for the graphics, connected-device and scanner
            // reads and for two of the three proxy requests.
            OutputConduitAdapter cond = new CachedOutputConduitAdapter(
                                                _conduit);

            //look for dat file for model
            String family = String.valueOf(FamilyId.map(_conduit.getData(
                                         _printer + ".familyId").intValue()));
            // The mapped family id picks the resource name, so a family value of 7 gives
            // "/graphics/bin/DAT7.BIN"; the stream serves only as an existence test and is closed
            // at once.
            InputStream in = getClass().getResourceAsStream("/graphics/bin/DAT"
                                                            + family + ".BIN");

            // When true, the picture row gets a 10-pixel inset on every side; otherwise it gets a
            // tight left inset and no bottom inset.
            boolean showPrinter = false;

            if (in != null) {
                // found DAT file for model, show using ShowPrtPrinterGraphic
                try {
                    in.close();
                } catch (IOException ex) {}

                // ShowPrtPrinterGraphic is told which printer to draw, and whether to use the
                // bundled local files or the images sent by the device.
                Hashtable config =  new Hashtable(2);
                config.put("Target", _printer);
                config.put("LocalFiles", new Boolean(true));
                _imageProxy = _conduit.requestVisualProxy("clientui.device.printer.graphic.ShowPrtPrinterGraphic",
                                                               config);
                showPrinter = true;
            } else {
               Element Image = cond.getData(_printer + ".graphics");


            // A BINARY_DATA child under ImageIds means the device supplies images for
            // ShowPrtPrinterGraphic; without it, PropFilePrinterGraphic builds the picture from
            // its properties layout and takes the bare printer path, not a Hashtable.
            if (Image.getChild("ImageIds").hasChild("BINARY_DATA")) {
                Hashtable config =  new Hashtable(2);
                config.put("Target", _printer);
                config.put("LocalFiles", new Boolean(false));
                _imageProxy = cond.requestVisualProxy("clientui.device.printer.graphic.ShowPrtPrinterGraphic",
                                                          config);
                showPrinter = true;
            } else {
                _imageProxy = cond.requestVisualProxy("clientui.device.printer.graphic.PropFilePrinterGraphic",
                                                          _printer);
            }
            }

            //modelName is required
            String model = _conduit.getData(_printer + ".configuration.summary.modelName").
                               stringValue();

            // Stays null when no connected device can scan, and then the scanner row is left out.
            String scannerName = null;

            Enumeration connected = cond.getData(_printer + ".connectedDevices").getChildNames();

            // Stops at the first scanning-capable device; a device whose capability or name lookup
            // throws GetDataException is skipped.
            while (connected.hasMoreElements() && scannerName == null) {
                String that = "deviceFactory.devices." + (String) connected.nextElement();
                try {
                    if (cond.getData(that + ".capabilities.scanning").booleanValue()) {
                        scannerName = cond.getData(that + ".scannerName").
                                          stringValue();
                    }

                } catch (GetDataException edc) {}

            }

            // Copies into final locals so the anonymous Runnable can read them.
            final boolean finalShowPrinter = showPrinter;
            final String finalModelName = model;
            final String finalScannerName = scannerName;

            // Grid layout: row 0 holds the printer label and model, an optional next row holds the
            // scanner, and the last row holds the picture spanning both columns with weighty 1 so
            // it takes the spare height.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GridBagConstraints d = new GridBagConstraints();
                        d.anchor = d.NORTHWEST;
                        d.gridx = 0;
                        d.gridy = 0;
                        d.weightx = 0.0;
                        d.weighty = 0.0;
                        d.insets = new Insets(10,10,0,0);
                        JLabel label = new MVPLabel("PrinterSemicolon");
                        add(label, d);
                        d.gridx++;
                        d.weightx = 1.0;

                        MVPFocusableLabel model = new MVPFocusableLabel();
                        model.setTextLiteral(finalModelName);
                        String name = label.getAccessibleContext().
                                                            getAccessibleName();
                        // The value's accessible name is the label's name followed by the value,
                        // so a screen reader announces both together.
                        model.getAccessibleContext().setAccessibleName(name + finalModelName);
                        add(model, d);

                        if (finalScannerName != null) {
                            d.gridx = 0;
                            d.gridy++;
                            d.weightx = 0.0;
                            d.insets = new Insets(5,10,0,0);
                            label = new MVPLabel("ScanUnitSemicolon");
                            add(label, d);
                            d.gridx++;
                            d.weightx = 1.0;

                            MVPFocusableLabel scanner = new MVPFocusableLabel();
                            scanner.setTextLiteral(finalScannerName);
                            name = label.getAccessibleContext().getAccessibleName();
                            scanner.getAccessibleContext().setAccessibleName(name + finalScannerName);
                            add(scanner, d);
                        }

                        d.gridx = 0;
                        d.gridy++;
                        d.weighty = 1.0;
                        d.gridwidth = 2;
                        if(finalShowPrinter) d.insets = new Insets(10,10,10,10);
                        else d.insets = new Insets(10,3,0,0);
                        // The cast relies on the requested proxy being a Swing component.
                        add((JComponent) _imageProxy, d);

                        revalidate();
                        repaint();
                    }
                });
        } catch (GetDataException ode) {
            // Any failed data read in the steps above leaves only an error label, and the printer
            // rows are never added.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setLayout(new BorderLayout());
                        add(new MVPFocusableLabel("Error"), BorderLayout.NORTH);

                        revalidate();
                        repaint();
                    }
                });
        }
    }

    /**
     * The proxy may still be unset if initialize never assigned it, so the exception from calling
     * it is swallowed.
     */
    public void shutDown() {
        super.shutDown();
        try {
            _imageProxy.shutDown();
        } catch(NullPointerException e) {}
    }

    /**
     * Expects config to hold the printer path under "Target".
     */
    public PrinterGraphic(OutputConduit conduit, Hashtable config) {

        super(conduit);

        _printer = (String) config.get("Target");

        setLayout(new GridBagLayout());
        setBackground(Color.white);
    }

}
