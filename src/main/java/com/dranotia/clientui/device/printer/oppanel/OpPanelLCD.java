/*
 * Shows a printer's operator-panel LCD text in a bordered text area with an icon strip on its
 * right. initialize registers the panel as the printer's panelData observer and passes the current
 * data through event, which also handles each later update. event extracts the LCD text, wraps it
 * to lcdLength columns and queues the repaint. shutDown removes that same registration.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;

import core.Element;
import core.ElementIterator;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OpPanelLCD extends MVPanel implements EventListener {
    static final Font TEXT_FONT = new Font("Monospaced", 0, 18);
    JTextArea _textArea = new JTextArea(2, 18);
    JPanel _iconArea = new JPanel();
    JPanel _panel = new JPanel();
    Hashtable _params;
    // The text area's size until the Hashtable form sets it (a length of 0 never ends event's line breaking).
    int lcdLength = 18;
    int lcdHeight = 2;
    String _printer;
    OutputConduit conduit;

    /**
     * Only children named "virtual" are read, and the text of the last one wins; with none, a
     * single space is shown.
     */
    public void event(String sourcePrinter, String eventName, Element eventObject) {
        String displayString;
        String outStr;
        String curStr = " ";
        displayString = "";
        try {
            ElementIterator ei = eventObject.iterator();
            while (ei.hasNext()) {
                String name = ei.nextName();
                Element child = ei.next();
                if (name.equals("virtual")) {
                    Element LCD = child.getChild("lcd");
                    Element LCDtext = LCD.getChild("text");
                    curStr = LCDtext.stringValue();
                }
            }
            // Break the text into lines of at most lcdLength characters
            while (curStr.length() > lcdLength) {
                // With lcdLength 18 and a 40-character text, two passes each take 18 characters
                // plus a newline and leave 4, giving lines of 18, 18 and 4; a 36-character text
                // gives two lines with no trailing newline.
                outStr = displayString + curStr.substring(0, lcdLength);
                curStr = curStr.substring(lcdLength);
                if (curStr.length() > 0) {
                    outStr = outStr + "\n";
                }
                displayString = outStr;
            }
            displayString = displayString + curStr;

            final String lcdText = displayString;

            // invokeLater moves the component updates onto the Swing event dispatch thread,
            // whatever thread called event.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _textArea.setColumns(lcdLength);
                    _textArea.setRows(lcdHeight);
                    _textArea.setText(lcdText);
                    _textArea.setBackground(Color.green);
                    _iconArea.setBackground(Color.green);
                    // Pinning minimum and maximum to the preferred size after setColumns and
                    // setRows keeps layouts from stretching or shrinking the LCD.
                    _panel.setMinimumSize(_panel.getPreferredSize());
                    _panel.setMaximumSize(_panel.getPreferredSize());
                    _panel.revalidate();
                    _panel.repaint();
                }
            });
        } catch (ObjectStoreException ex) {
        }
    }

    public void initialize() {
        try {
            // Registering before fetching means an update arriving in between still reaches event.
            _conduit.addObserver(_printer, "panelData", (EventListener) this);
            Element initData = _conduit.getData("" + _printer + ".remoteOpPanel.panelData");

            event(_printer, "panelData", initData);

        } catch (OutputConduitException ex) {
        }
    }

    public void shutDown() {
        super.shutDown();
        _conduit.removeObserver(_printer, "panelData", (EventListener) this, new RemoveObserverAdapter());
    }

    public OpPanelLCD(OutputConduit conduit, String printerId) {

        super(conduit);
        conduit = conduit;

        _printer = printerId;

        setLayout(new GridBagLayout());

        _textArea.setFont(TEXT_FONT);
        _textArea.setEditable(false);

        // Light grey marks an LCD that has had no data yet; event turns both areas green.
        _textArea.setBackground(Color.lightGray);
        _iconArea.setBackground(Color.lightGray);

        _panel.setLayout(new BorderLayout());
        _panel.setBorder(BorderFactory.createLoweredBevelBorder());
        _panel.add(_textArea, BorderLayout.CENTER);
        _panel.add(_iconArea, BorderLayout.EAST);

        add(_panel);
    }

    public OpPanelLCD(OutputConduit conduit, Hashtable params) {
        // lcdLength and lcdHeight stay 18 and 2 unless this constructor sets them.
        this(conduit, (String) params.get("Target"));
        _params = params;
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // A missing key unboxes null and throws NullPointerException; new sizes take effect on the
        // next event.
        lcdLength = (Integer) _params.get("length");
        lcdHeight = (Integer) _params.get("height");
    }

}
