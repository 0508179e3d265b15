/*
 * Builds a printer operator panel of six status LEDs and three buttons, and keeps the LEDs in step
 * with the printer's "panelData" topic. initialize registers this panel as an observer and feeds
 * the current snapshot through event, so one path handles both the first paint and later updates.
 * event turns each LED state string into an icon on the calling thread and then sets the icons on
 * the Swing event thread. shutDown removes the observer that initialize added, and buttons forward
 * fixed keys to the inherited onButtonPress.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class OptraE
    extends BaseOpPanel
    implements EventListener
{
    /**
     * LED images selected by event: green for "On", off for "Off", blink for "Blink", yellow for
     * any other state.
     */
    static ImageIcon _ledYellow;
    static ImageIcon _ledGreen;
    static ImageIcon _ledOff;
    static ImageIcon _ledBlink;

    static ImageIcon _menuButton;
    static ImageIcon _buttonPressed;
    static ImageIcon _buttonRollover;

    static final String PATH = "/graphics/oppanel/optrae/";

    static
    {
        try
        {
            _ledYellow = new ImageIcon( ImageLoader.getImage( PATH + "lightyellow.gif" ) );
            _ledGreen = new ImageIcon( ImageLoader.getImage( PATH + "lightgreen.gif" ) );
            _ledOff = new ImageIcon( ImageLoader.getImage( PATH + "lightoff.gif" ) );
            // As in the other panels, an IOException leaves this and later icons null, and the
            // error is only printed.
            _ledBlink = new ImageIcon( ImageLoader.getImage( PATH + "lightBlink.gif" ) );

            _menuButton = new ImageIcon( ImageLoader.getImage( PATH + "MenuButton.gif" ) );
            _buttonPressed = new ImageIcon( ImageLoader.getImage( PATH + "ButtonPressed.gif" ) );
            _buttonRollover = new ImageIcon( ImageLoader.getImage( PATH + "ButtonRollover.gif" ) );
        }
        catch( IOException ioe )
        {
            System.err.println( "Error loading OptraE images: " + ioe.getMessage() );
        }
    }

    /**
     * LED labels set up in the constructor and updated only inside the Runnable that event posts.
     */
    MVPLabel _ready;
    MVPLabel _data;
    MVPLabel _loadPaper;
    MVPLabel _paperJam;
    MVPLabel _error;
    MVPLabel _pressButton;

    /**
     * Called on event notification
     */
    public void event( final String printer, final String topic, Element data )
    {
        // Pick each front panel light status
        ElementIterator i = data.getChild( "leds" ).iterator();

        String ledItem = i.next().getChild( "state" ).stringValue();

        // Example: a state of "Blink" gives _ledBlink, while an unrecognised value such as "Warn"
        // falls through every test and gives _ledYellow.
        final ImageIcon ready =
            ledItem.equals( "On" ) ? _ledGreen
                                   : ledItem.equals( "Off" )
                                       ? _ledOff
                                       : ledItem.equals( "Blink" ) ? _ledBlink : _ledYellow;

        ledItem = i.next().getChild( "state" ).stringValue();
        final ImageIcon dataIcon =
            ledItem.equals( "On" ) ? _ledGreen
                                   : ledItem.equals( "Off" )
                                       ? _ledOff
                                       : ledItem.equals( "Blink" ) ? _ledBlink : _ledYellow;

        ledItem = i.next().getChild( "state" ).stringValue();
        final ImageIcon loadPaper =
            ledItem.equals( "On" ) ? _ledGreen
                                   : ledItem.equals( "Off" )
                                       ? _ledOff
                                       : ledItem.equals( "Blink" ) ? _ledBlink : _ledYellow;

        ledItem = i.next().getChild( "state" ).stringValue();
        final ImageIcon paperJam =
            ledItem.equals( "On" ) ? _ledGreen
                                   : ledItem.equals( "Off" )
                                       ? _ledOff
                                       : ledItem.equals( "Blink" ) ? _ledBlink : _ledYellow;

        ledItem = i.next().getChild( "state" ).stringValue();
        final ImageIcon error =
            ledItem.equals( "On" ) ? _ledGreen
                                   : ledItem.equals( "Off" )
                                       ? _ledOff
                                       : ledItem.equals( "Blink" ) ? _ledBlink : _ledYellow;

        ledItem = i.next().getChild( "state" ).stringValue();
        final ImageIcon pressButton =
            ledItem.equals( "On" ) ? _ledGreen
                                   : ledItem.equals( "Off" )
                                       ? _ledOff
                                       : ledItem.equals( "Blink" ) ? _ledBlink : _ledYellow;

        // Update Ui on event thread
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    _ready.setIcon( ready );
                    _data.setIcon( dataIcon );
                    _loadPaper.setIcon( loadPaper );
                    _paperJam.setIcon( paperJam );
                    _error.setIcon( error );
                    _pressButton.setIcon( pressButton );
                    // Revalidate and repaint after the icons change so the panel redraws with the
                    // new images.
                    revalidate();
                    repaint();
                }
            } );
    }

    /**
     * Invoke data provider for information
     */
    public void initialize()
    {
        try
        {
            // The observer is registered before the snapshot is fetched, so updates published
            // after registration also reach event.
            _conduit.addObserver( _printer, "panelData", this );
            Element data =
                _conduit.getData( _printer + ".remoteOpPanel.panelData" );
            // Reuses event so the initial state takes the same mapping and event-thread path as
            // later notifications.
            event( _printer, "panelData", data );
        }
        catch( OutputConduitException oce )
        {
        }
    }

    /**
     * Removes event hooks and cleanup
     */
    public void shutDown()
    {
        super.shutDown();

        // Remove event listener
        _conduit.removeObserver( _printer, "panelData", this,
            new RemoveObserverAdapter() );
    }

    public OptraE( OutputConduit conduit, String printer )
    {
        super( conduit, printer );

        setLayout( new GridBagLayout() );
        setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder( Color.gray, 2 ),
            BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        setBackground( BACKGROUND );

        GridBagConstraints c = new GridBagConstraints();
        // With no fill and zero weights, every cell keeps its preferred size and GridBagLayout
        // centres the whole grid in the spare space.
        c.fill = GridBagConstraints.NONE;
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.gridheight = 1;

        // Add all the LEDs and buttons
        // Ready LED and label
        _ready = new MVPLabel( _ledGreen, "OpPanelReadyData" );
        c.gridx = 1;
        // Column 1 holds the LEDs and buttons and column 2 their labels; rows advance by 2 (2, 4,
        // 6, …), and the skipped odd rows hold no components, so they take no height.
        c.gridy = 2;
        add( _ready, c );
        PanelLabel elabel = new PanelLabel( "Ready" );
        c.gridx = 2;
        add( elabel, c );

        // Data LED and label
        _data = new MVPLabel( _ledOff, "OpPanelData" );
        c.gridx = 1;
        c.gridy += 2;
        add( _data, c );
        elabel = new PanelLabel( "Data" );
        c.gridx = 2;
        add( elabel, c );

        // Load Paper LED and label
        _loadPaper = new MVPLabel( _ledOff, "OpPanelLoadPaper" );
        c.gridx = 1;
        c.gridy += 2;
        add( _loadPaper, c );
        elabel = new PanelLabel( "LoadPaper" );
        c.gridx = 2;
        add( elabel, c );

        // Paper Jam LED and label
        _paperJam = new MVPLabel( _ledOff, "OpPanelPaperJam" );
        c.gridx = 1;
        c.gridy += 2;
        add( _paperJam, c );
        elabel = new PanelLabel( "PaperJam" );
        c.gridx = 2;
        add( elabel, c );

        // Error LED and label
        _error = new MVPLabel( _ledOff, "OpPanelError" );
        c.gridx = 1;
        c.gridy += 2;
        add( _error, c );
        elabel = new PanelLabel( "Error" );
        c.gridx = 2;
        add( elabel, c );

        // spacing
        JLabel spLabel = new JLabel( " " );
        // gridx is still 2 from the previous label, so the spacer sits in the label column at row
        // 12 to open a blank row before the Press Button LED.
        c.gridy += 2;
        add( spLabel, c );

        // Press Button LED and label
        _pressButton = new MVPLabel( _ledOff, "OpPanelPressButton" );
        c.gridx = 1;
        c.gridy += 2;
        add( _pressButton, c );
        elabel = new PanelLabel( "PressButton" );
        c.gridx = 2;
        add( elabel, c );

        // Continue button and label
        AbstractButton pressButton = new PanelButton( _menuButton, _buttonPressed,
            _buttonRollover, "OpPanelContinue" );
        pressButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onButtonPress( "Continue" );
            }
        } );
        c.gridx = 1;
        // Continue lands on row 16, after Press Button on row 14; Detail and Reset follow on rows
        // 18 and 20.
        c.gridy += 2;
        add( pressButton, c );
        elabel = new PanelLabel( "Continue" );
        c.gridx = 2;
        add( elabel, c );

        // Detail button and label
        pressButton = new PanelButton( _menuButton, _buttonPressed,
            _buttonRollover, "OpPanelDetail" );
        pressButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onButtonPress( "Detail" );
            }
        } );
        c.gridx = 1;
        c.gridy += 2;
        add( pressButton, c );
        elabel = new PanelLabel( "Detail" );
        c.gridx = 2;
        add( elabel, c );

        // Reset button and label
        pressButton = new PanelButton( _menuButton, _buttonPressed,
            _buttonRollover, "OpPanelReset" );
        pressButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onButtonPress( "Reset" );
            }
        } );
        c.gridx = 1;
        c.gridy += 2;
        add( pressButton, c );
        elabel = new PanelLabel( "Reset" );
        c.gridx = 2;
        add( elabel, c );
    }
}
