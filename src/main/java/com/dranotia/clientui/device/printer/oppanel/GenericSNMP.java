/*
 * Shows a printer's operator panel as an LCD view on top with a vertical stack of LED labels
 * beneath it. The constructor builds that layout. initialize reads the LED list once from the
 * conduit, turns each entry's state, color and function into an icon and caption, and then swaps
 * the labels into the LED panel on the Swing event thread. The five LED icons are loaded once per
 * class and shared by every instance.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GenericSNMP extends BaseOpPanel
{

    /**
     *
     * Constructor
     *
     * @param conduit
     * @param printer
     */

    public GenericSNMP(OutputConduit conduit, String printer)
    {
        super(conduit, printer);

        setLayout(new BorderLayout());

        // Create an LCD visual proxy.
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", printer);

        // Instance field initializers run after super(...) returns, so _ledPanel already exists
        // here.
        _ledPanel.setLayout(new BoxLayout(_ledPanel, BoxLayout.Y_AXIS));

        // The cast requires the proxy returned for the LCD name to be a Swing component; otherwise
        // construction ends with a ClassCastException.
        add((JComponent)_LCD, BorderLayout.NORTH);

        add(_ledPanel, BorderLayout.CENTER);
    }

    /**
     *
     * initialize( )
     *
     */

    public void initialize()
    {
        try
        {
            Vector v = new Vector(2, 2);

            String path = _printer + ".OppanelLEDs";

            // If getData throws GetDataException, no labels are built and the LED panel is left as
            // it was.
            ElementIterator ei = _conduit.getData(path).iterator();

            while(ei.hasNext())
            {
                MapElem el = (MapElem) ei.next();

                final JLabel label = new JLabel();

                try
                {
                    String state = el.getChild("state").stringValue();

                    // State is compared exactly while color is lower-cased first. For example,
                    // "blink" with "Yellow" gives the yellow blink icon, and "on" with "Red" gives
                    // green. Any other state, including "On", shows the off icon.
                    if (state.equals("on"))
                    {
                        label.setIcon(el.getChild("color").stringValue().toLowerCase().equals("yellow") ?
                            GenericSNMP._ledYellow : GenericSNMP._ledGreen);
                    }
                    else if (state.equals("blink"))
                    {
                        label.setIcon(el.getChild("color").stringValue().toLowerCase().equals("yellow") ?
                            GenericSNMP._ledYellowBlink : GenericSNMP._ledGreenBlink);
                    }
                    else
                    {
                        label.setIcon(GenericSNMP._ledOff);
                    }

                    label.setText(el.getChild("function").stringValue());
                }
                catch (ObjectStoreException e1)
                {
                }

                // When a child lookup throws ObjectStoreException the label is still added as far
                // as it got, e.g. with neither icon nor text if "state" is absent.
                v.addElement(label);
            }

            final Vector leds = v;

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Clearing first makes a repeated initialize replace the LEDs instead of
                    // appending to them.
                    GenericSNMP.this._ledPanel.removeAll();

                    Enumeration e = leds.elements(); // PMD Suppress AccessorMethodGeneration

                    while (e.hasMoreElements())
                    {
                        GenericSNMP.this._ledPanel.add(Box.createHorizontalStrut(5)); // PMD Suppress AccessorMethodGeneration
                        GenericSNMP.this._ledPanel.add((JLabel)e.nextElement()); // PMD Suppress AccessorMethodGeneration
                    }
                }
            });
        }
        catch (GetDataException e1)
        {
        }
    }

    /**
     *
     * shutDown( )
     *
     */

    public void shutDown()
    {
        super.shutDown();
        _LCD.shutDown();
    }

    /**
     *
     * statics
     *
     */

    static final String PATH = "/graphics/oppanel/genericSNMP/";

    static ImageIcon _ledYellow;
    static ImageIcon _ledGreen;
    static ImageIcon _ledOff;
    static ImageIcon _ledYellowBlink;
    static ImageIcon _ledGreenBlink;

    // LCD and LEDs
    VisualProxy _LCD;
    JPanel _ledPanel = new JPanel();

    static
    {
        try
        {
            _ledYellow = new ImageIcon(ImageLoader.getImage(PATH + "lightYellow.gif"));
            _ledGreen = new ImageIcon(ImageLoader.getImage(PATH + "lightGreen.gif"));
            _ledOff = new ImageIcon(ImageLoader.getImage(PATH + "lightOff.gif"));
            _ledYellowBlink = new ImageIcon(ImageLoader.getImage(PATH + "lightYellowBlink.gif"));
            _ledGreenBlink = new ImageIcon(ImageLoader.getImage(PATH + "lightGreenBlink.gif"));
        }
        catch (IOException e)
        {
            // The message is printed, and the icon being loaded and every one after it stay null;
            // e.g. a failure on lightOff.gif leaves _ledOff and both blink icons null.
            System.err.println("Error loading GenericSNMP oppanel icons: " + e.getMessage());
        }
    }
}
