/*
 * Operator-panel view for one printer model, laid out on a GridBagLayout. The LCD proxy spans six
 * columns in row 1, labels sit in row 3 and four blue navigation buttons in row 4. The power
 * indicator and bulb take column 1 of rows 6–7, and the green Start and black PrintBuffer buttons
 * with their labels fill rows 6–7. Each button sends a fixed name through onButtonPress.
 * initialize registers for "panelData" updates and applies the current value. event shows the busy
 * power icon when the first LED's state is "Blink", and the on icon otherwise. The icons are
 * static and loaded once per class; shutDown stops the LCD proxy and removes the observer.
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
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public
class Color4079Plus extends BaseOpPanel
                    implements EventListener
{
    public
    Color4079Plus(OutputConduit conduit, String printer)
    {
        super( conduit, printer );
        setLayout( new GridBagLayout() );

        // Gray frame with inner spacing
        setBorder( BorderFactory.createCompoundBorder(
                         BorderFactory.createLineBorder( Color.gray, 2 ),
                         BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        setBackground( BACKGROUND );

        // One constraints object is reused for every add, so each field keeps its last value until
        // it is set again. For example, gridheight stays 1 throughout, and the Menu+ button
        // inherits gridwidth 1 from the Select label.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.NONE;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;

        // LCD Display
        _LCD = _conduit.requestVisualProxy( "clientui.device.printer.oppanel.OpPanelLCD",  _printer);

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 6;
        constraints.gridheight = 1;
        add( (JComponent)_LCD, constraints );

        PanelLabel label = new PanelLabel( Color4079Plus.this, "Menu" );
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        add( label, constraints );

        label = new PanelLabel( Color4079Plus.this, "Select" );
        constraints.gridx = 4;
        constraints.gridwidth = 1;
        add( label, constraints );

        label = new PanelLabel( Color4079Plus.this, "Return" );
        constraints.gridx = 6;
        add( label, constraints );

        // Menu+ Button
        AbstractButton button = new PanelButton( Color4079Plus.this, _menuBlue, _bluePressed, _blueRollover, "OpPanelPrevious" );
        button.addActionListener(
            new ActionListener()
            {
                public
                void
                actionPerformed(ActionEvent event)
                {
                    onButtonPress( "MenuPlus" );
                }
            }
        );
        constraints.gridx = 1;
        constraints.gridy = 4;
        add( button, constraints );

        // Menu- Button
        button = new PanelButton( Color4079Plus.this, _menuBlue, _bluePressed, _blueRollover, "OpPanelRight" );
        button.addActionListener(
            new ActionListener()
            {
                public
                void
                actionPerformed(ActionEvent event)
                {
                    onButtonPress( "MenuMinus" );
                }

            }
        );
        constraints.gridx = 2;
        add( button, constraints );

        // Select Button
        button = new PanelButton( Color4079Plus.this, _menuBlue, _bluePressed, _blueRollover, "OpPanelSelect" );
        button.addActionListener(
            new ActionListener()
            {
                public
                void
                actionPerformed(ActionEvent event)
                {
                    onButtonPress( "Select" );
                }

            }
        );
        // Only the Select button gets a 4-pixel left margin, which shifts its icon right of the
        // other flat buttons.
        button.setMargin( new Insets( 0, 4, 0, 0 ) );

        constraints.gridx = 4;
        add( button, constraints );

        // Return Button
        button = new PanelButton( Color4079Plus.this, _menuBlue, _bluePressed, _blueRollover, "OpPanelReturn" );
        button.addActionListener(
            new ActionListener()
            {
                public
                void
                actionPerformed(ActionEvent event)
                {
                    onButtonPress( "Return" );
                }

            }
        );
        constraints.gridx = 6;
        add( button, constraints );

        // Indicator
        _indicator = new MVPLabel( _powerOn, "OpPanelPowerIcon" );
        constraints.gridx = 1;
        constraints.gridy = 6;
        add( _indicator, constraints );

        // Bulb icon
        MVPLabel indicatorText = new MVPLabel( _bulb, "OpPanelBulbIcon" );
        indicatorText.setBorder( null );
        constraints.gridy = 7;
        add( indicatorText, constraints );

        // Start Button
        button = new PanelButton( Color4079Plus.this, _menuGreen, _greenPressed, _greenRollover, "OpPanelStart" );
        button.addActionListener(
            new ActionListener()
            {
                public
                void
                actionPerformed(ActionEvent event)
                {
                    onButtonPress( "Ready" );
                }

            }
        );
        // WEST anchor and gridwidth 2 set here are never reset. The PrintBuffer button and the
        // Start and PrintBuffer labels below therefore also span two columns and hug the left
        // edge.
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 3;
        constraints.gridy = 6;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        add( button, constraints );

        // Print Buffer Button
        button = new PanelButton( Color4079Plus.this, _menuBlack, _blackPressed, _blackRollover, "OpPanelPrintBuffer" );
        button.addActionListener(
            new ActionListener()
            {
                public
                void
                actionPerformed(ActionEvent event)
                {
                    onButtonPress( "StartStop" );
                }

            }
        );
        constraints.gridx = 5;
        constraints.gridy = 6;
        add( button, constraints );

        // Start text
        label = new PanelLabel( Color4079Plus.this, "Start" );
        constraints.gridx = 3;
        constraints.gridy = 7;
        add( label, constraints );

        // Print Buffer text
        label = new PanelLabel( Color4079Plus.this, "PrintBuffer" );
        constraints.gridx = 5;
        add( label, constraints );
    }

    public
    void
    dataUpdate(Hashtable data)
    {
    }

    public
    void
    dataRequestFailed(Vector names)
    {
    }

    public
    void
    event(String printer, String name, Element element)
    {
        // The state is read on the calling thread; only the icon change is deferred to the Swing
        // thread. It uses the "state" child of the first entry under "leds", and the match with
        // "Blink" is case-sensitive.
        final boolean blinking = ( element.getChild( LEDS ).getChild( 0 ).getChild( LED_STATE_KEY ).stringValue()).equals( LEDS_BLINK_KEY );

        SwingUtilities.invokeLater(
            new Runnable()
            {
                public
                void
                run()
                {
                    _indicator.setIcon( blinking ? _powerBusy : _powerOn );
                    _indicator.revalidate();
                    _indicator.repaint();
                }

            }
        );
    }

    public
    void
    initialize()
    {
        try
        {
            // The observer is registered before the current data is read, so no update between the
            // two steps is lost. On a conduit failure the indicator keeps its power-on icon.
            _conduit.addObserver( _printer, PANEL_DATA, this );
            event(
                     _printer,
                     PANEL_DATA,
                     _conduit.getData( _printer + "." + REMOTE_OP_PANEL + "." + PANEL_DATA ));
        }
        catch( OutputConduitException e )
        {
        }
    }

    public
    void
    shutDown()
    {
        // Shuts down the superclass, then the LCD proxy this panel requested, then removes the
        // panel data observer.
        super.shutDown();
        _LCD.shutDown();

        _conduit.removeObserver( _printer, PANEL_DATA, this, new RemoveObserverAdapter() );
    }

    MVPLabel _indicator;
    VisualProxy _LCD;

    static ImageIcon _menuBlue;
    static ImageIcon _bluePressed;
    static ImageIcon _blueRollover;

    static ImageIcon _powerOn;
    static ImageIcon _powerBusy;

    static ImageIcon _bulb;

    static ImageIcon _menuGreen;
    static ImageIcon _greenPressed;
    static ImageIcon _greenRollover;

    static ImageIcon _menuBlack;
    static ImageIcon _blackPressed;
    static ImageIcon _blackRollover;

    private static final String BLACK_PRESSED = "BlackPressed.gif";
    private static final String BLACK_ROLLOVER = "BlackRollover.gif";
    private static final String BLUE_PRESSED = "BluePressed.gif";
    private static final String BLUE_ROLLOVER = "BlueRollover.gif";
    private static final String BULB = "Bulb.gif";
    private static final String GREEN_PRESSED = "GreenPressed.gif";
    private static final String GREEN_ROLLOVER = "GreenRollover.gif";
    private static final String MENU_BLACK = "MenuBlack.gif";
    private static final String MENU_BLUE = "MenuBlue.gif";
    private static final String MENU_GREEN = "MenuGreen.gif";
    static final String PATH_4079 = "/graphics/oppanel/4079/";
    static final String PATH_OPTRAS = "/graphics/oppanel/optras/";
    private static final String POWER_BUSY = "PowerBusy.gif";
    private static final String POWER_ON = "PowerOn.gif";

    /**
     * Runs once when the class loads. Button icons come from the 4079 folder, and the power and
     * bulb icons from the optras folder. If one load throws IOException, the fields after it stay
     * null and only a message is printed.
     */
    static
    {
        try
        {
            _menuBlue = new ImageIcon( ImageLoader.getImage( PATH_4079 + MENU_BLUE ) );
            _bluePressed = new ImageIcon( ImageLoader.getImage( PATH_4079 + BLUE_PRESSED ) );
            _blueRollover = new ImageIcon( ImageLoader.getImage( PATH_4079 + BLUE_ROLLOVER ) );

            _powerOn = new ImageIcon( ImageLoader.getImage( PATH_OPTRAS + POWER_ON ) );
            _powerBusy = new ImageIcon( ImageLoader.getImage( PATH_OPTRAS + POWER_BUSY ) );

            _bulb = new ImageIcon( ImageLoader.getImage( PATH_OPTRAS + BULB ) );

            _menuGreen = new ImageIcon( ImageLoader.getImage( PATH_4079 + MENU_GREEN ) );
            _greenPressed = new ImageIcon( ImageLoader.getImage( PATH_4079 + GREEN_PRESSED ) );
            _greenRollover = new ImageIcon( ImageLoader.getImage( PATH_4079 + GREEN_ROLLOVER ) );

            _menuBlack = new ImageIcon( ImageLoader.getImage( PATH_4079 + MENU_BLACK ) );
            _blackPressed = new ImageIcon( ImageLoader.getImage( PATH_4079 + BLACK_PRESSED ) );
            _blackRollover = new ImageIcon( ImageLoader.getImage( PATH_4079 + BLACK_ROLLOVER ) );

        }
        catch( IOException exception )
        {
            System.err.println( "Error loading Color4079Plus images: " + exception.getMessage() );
        }
    }

    /**
     * Used both as the observer name and as the last segment of the data path
     * "<printer>.remoteOpPanel.panelData".
     */
    private static final String PANEL_DATA = "panelData";

    // Needed for Panel Data
    private static final String REMOTE_OP_PANEL = "remoteOpPanel";

    private static final String LEDS = "leds";
    private static final String LEDS_BLINK_KEY = "Blink";
    private static final String LED_STATE_KEY = "state";
}
