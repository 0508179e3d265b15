/*
 * Builds a Swing operator panel for one printer: an LCD view obtained from the output conduit,
 * menu and Go/Stop image buttons that pass a fixed name to the inherited onButtonPress, and a
 * power indicator. A static block loads the button and indicator images once, and every instance
 * shares them. After construction, initialize registers the panel as an observer of the printer's
 * panelData element and applies the current data at once. Later event callbacks swap the power
 * icon on the Swing event thread. shutDown undoes the LCD proxy and the observer registration.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 *
 *  Operator panel with an LCD, menu buttons, Go/Stop buttons and a power indicator.
 */
public class OptraS2Line extends BaseOpPanel implements EventListener {

    /**
     *
     *  Path of the image resource files.
     */
    static final String PATH = "/graphics/oppanel/optras/";

    /**
     *
     *  Images for the buttons and indicators.
     */
    static ImageIcon _powerOn;

    static ImageIcon _powerBusy;

    static ImageIcon _bulb;

    static ImageIcon _menuLeft;

    static ImageIcon _leftPressed;

    static ImageIcon _leftRollover;

    static ImageIcon _menuRight;

    static ImageIcon _rightPressed;

    static ImageIcon _rightRollover;

    static ImageIcon _menuSelect;

    static ImageIcon _selectPressed;

    static ImageIcon _selectRollover;

    static ImageIcon _menuReturn;

    static ImageIcon _returnPressed;

    static ImageIcon _returnRollover;

    static ImageIcon _menuGo;

    static ImageIcon _goPressed;

    static ImageIcon _goRollover;

    static ImageIcon _menuStop;

    static ImageIcon _stopPressed;

    static ImageIcon _stopRollover;

    /**
     *
     *  The VisualProxy of the LCD display.
     */
    VisualProxy _LCD;

    /**
     *
     * The power indicator 
     */
    MVPLabel _indicator;

    /**
     *
     *  Static initialization that loads some resources.
     */
    static {
        // All images load in one try block, so an IOException on any image skips every load after
        // it and leaves those fields null.
        try {
            _powerOn = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "PowerOn.gif"));

            _powerBusy = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "PowerBusy.gif"));

            _bulb = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "Bulb.gif"));

            _menuLeft = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuLeft.gif"));

            _leftPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "LeftPressed.gif"));

            _leftRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "LeftRollover.gif"));

            _menuRight = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuRight.gif"));

            _rightPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "RightPressed.gif"));

            _rightRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "RightRollover.gif"));

            _menuSelect = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuSelect.gif"));

            _selectPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "SelectPressed.gif"));

            _selectRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "SelectRollover.gif"));

            _menuReturn = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuReturn.gif"));

            _returnPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "ReturnPressed.gif"));

            _returnRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "ReturnRollover.gif"));

            _menuGo = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuGo.gif"));

            _goPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "GoPressed.gif"));

            _goRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "GoRollover.gif"));

            _menuStop = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "MenuStop.gif"));

            _stopPressed = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "StopPressed.gif"));

            _stopRollover = new ImageIcon(ImageLoader.getImage(OptraS2Line.PATH + "StopRollover.gif"));
        } catch (IOException ioe) {
            // The error is only printed and class initialization still completes, so panels are
            // still built with whatever icons did load.
            System.err.println("Error loading OptraS2Line images: " + ioe.getMessage());
        }
    }

    /**
     *
     *  Called on panelData data events. Shows the busy power icon while
     the first LED blinks, the normal power icon otherwise.
     */
    public void event(String printer, String element, final Element data) {
        Element leds;
	Element ledNode;
	Element stateNode;
	String ledState;

	// Only the state of the first child under "leds" decides the icon; any other LEDs in the data
	// are ignored.
	leds = data.getChild("leds");
	ledNode = leds.getChild(0);
	stateNode = ledNode.getChild("state");
	ledState = stateNode.stringValue();

        // This is an exact, case-sensitive match, so any other state, such as "On" or "Off", shows
        // _powerOn. The value is final because the Runnable below captures it.
        final boolean blinking = ledState.equals("Blink");

        // Swing components should be changed only on the event dispatch thread, so the icon update
        // is queued with invokeLater rather than applied on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                _indicator.setIcon(blinking? _powerBusy : _powerOn);

                // The new icon may differ in size from the old one, so layout is invalidated and
                // redone before the label is repainted.
                _indicator.invalidate();

                _indicator.revalidate();

        _indicator.repaint();
        
            }

        });
    }

    /**
     *
     *  Starts listening for panelData events and shows the current state.
     */
    public void initialize() {
        // If registering or fetching throws OutputConduitException, it is swallowed and the
        // indicator keeps the _powerOn icon set in the constructor.
        try {
            // Subscribing before reading the current data means a change that lands right after
            // the read is still delivered as an event.
            _conduit.addObserver(_printer, "panelData", this);

            // The data path joins the printer name with a fixed suffix, so printer "lp1" reads
            // "lp1.remoteOpPanel.panelData".
            event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
        } catch (OutputConduitException ignore) {
        }
    }

    /**
     *
     *  Stops listening for panelData events.
     */
    public void shutDown() {
        // Base cleanup runs first, then the LCD proxy is shut down, then the panelData observer is
        // removed.
        super.shutDown();

        _LCD.shutDown();

        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }

    /**
     *
     *  Builds the panel with a GridBagLayout.
     */
    public OptraS2Line(OutputConduit conduit, String printer) {
        super(conduit, printer);

        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        setBackground(BaseOpPanel.BACKGROUND);

        // A single constraints object is reused for every add. Any field not reset keeps its value
        // from the previous component, which the placements below rely on.
        GridBagConstraints gc = new GridBagConstraints();

        /**
         *
         *  Default constraint values; of course not relevant for all components.
         */
        gc.fill = GridBagConstraints.NONE;

        gc.ipadx = 0;

        gc.ipady = 0;

        gc.weightx = 0.0d;

        gc.weighty = 0.0d;

        /**
         *
         * Row 1 holds the LCD, row 2 a spacer, rows 3-4 the menu labels and buttons.
         * Rows 6-7 contain the power and bulb indicators on the left and Go/Stop on the right.
         */
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);

        gc.gridx = 1;

        gc.gridy = 1;

        // The LCD spans columns 1 to 6 across the whole panel width.
        gc.gridwidth = 6;

        gc.gridheight = 1;

        // The cast requires the proxy returned by the conduit to be a Swing component.
        add((JComponent) _LCD, gc);

        gc.gridy = 2;

        // The width is reset to 1 so the spacer and later components do not inherit the LCD's span
        // of 6.
        gc.gridwidth = 1;

        add(new JLabel(" "), gc);

        PanelLabel menuLabel = new PanelLabel("Menu");

        gc.gridx = 1;

        gc.gridy = 3;

        // "Menu" spans columns 1 and 2, so it sits above both the left and right buttons in row 4.
        gc.gridwidth = 2;

        add(menuLabel, gc);

        PanelLabel selectLabel = new PanelLabel("Select");

        gc.gridx = 4;

        // The width goes back to 1 for Select and Return, and Return also inherits it.
        gc.gridwidth = 1;

        add(selectLabel, gc);

        PanelLabel returnLabel = new PanelLabel("Return");

        gc.gridx = 6;

        add(returnLabel, gc);

        AbstractButton leftbtn = new PanelButton(_menuLeft, _leftPressed, _leftRollover, "OpPanelPrevious");

        leftbtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButtonPress("MenuLeft");
            }

        });

        gc.gridx = 1;

        // Row 4 places each button under its label in row 3, and each inherits a width of 1.
        gc.gridy = 4;

        add(leftbtn, gc);

        AbstractButton rightbtn = new PanelButton(_menuRight, _rightPressed, _rightRollover, "OpPanelNext");

        rightbtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButtonPress("MenuRight");
            }

        });

        gc.gridx = 2;

        add(rightbtn, gc);

        AbstractButton selectbtn = new PanelButton(_menuSelect, _selectPressed, _selectRollover, "OpPanelSelect");

        selectbtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButtonPress("Select");
            }

        });

        // Only the Select button gets an extra 4-pixel left margin.
        selectbtn.setMargin(new Insets(0, 4, 0, 0));

        gc.gridx = 4;

        add(selectbtn, gc);

        AbstractButton returnbtn = new PanelButton(_menuReturn, _returnPressed, _returnRollover, "OpPanelReturn");

        returnbtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButtonPress("Return");
            }

        });

        gc.gridx = 6;

        add(returnbtn, gc);

        _indicator = new MVPLabel(_powerOn, "OpPanelPowerIcon");

        gc.gridx = 1;

        // No component uses row 5, so in GridBagLayout it takes no height and row 6 sits directly
        // under the buttons.
        gc.gridy = 6;

        add(_indicator, gc);

        gc.gridy = 7;

        // The bulb inherits column 1, so it sits under the power indicator.
        add(new MVPLabel(_bulb, "OpPanelBulbIcon"), gc);

        AbstractButton gobtn = new PanelButton(_menuGo, _goPressed, _goRollover, "OpPanelGo");

        gobtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButtonPress("Go");
            }

        });

        // WEST anchoring applies from here on to Go, Stop and their labels. Earlier components
        // keep the default CENTER.
        gc.anchor = GridBagConstraints.WEST;

        gc.gridx = 3;

        gc.gridy = 6;

        // Go spans columns 3 and 4, and Stop, which inherits this width, spans columns 5 and 6.
        gc.gridwidth = 2;

        gc.gridheight = 1;

        add(gobtn, gc);

        AbstractButton stopbtn = new PanelButton(_menuStop, _stopPressed, _stopRollover, "OpPanelStop");

        stopbtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onButtonPress("Stop");
            }

        });

        gc.gridx = 5;

        gc.gridy = 6;

        add(stopbtn, gc);

        // Pad short labels so they span roughly the width of their button.
        JLabel label = new PanelLabel("Go");

        gc.gridx = 3;

        gc.gridy = 7;

        // The padding allows 7 pixels per character against a 39-pixel target, so "Go" gets 39 -
        // 2*7 = 25 pixels of internal padding.
        int pad = 39 - label.getText().length() * 7;

        // The value is clamped at zero, so text of 6 or more characters, where 39 - 42 = -3, gets
        // no padding.
        gc.ipadx = (pad > 0)? pad : 0;

        add(label, gc);

        label = new PanelLabel("Stop");

        gc.gridx = 5;

        // "Stop" gets 39 - 4*7 = 11 pixels. It is recomputed because gc.ipadx would otherwise keep
        // Go's value of 25.
        pad = 39 - label.getText().length() * 7;

        gc.ipadx = (pad > 0)? pad : 0;

        add(label, gc);
    }
}
