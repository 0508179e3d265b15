/*
 * Builds a Swing operator panel for one printer. It places an LCD visual proxy from the output
 * conduit, six image buttons, text labels, and power and bulb icons on a GridBagLayout. Each
 * button passes a fixed command name to onButtonPress. initialize subscribes the panel to the
 * printer's "panelData" and feeds the current data through event once; later updates reach the
 * same method. shutDown undoes that subscription and shuts down the LCD. All images are static,
 * loaded once when the class initializes, and shared by every instance.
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

public class OptraT2Metallic extends BaseOpPanel implements EventListener
{
	/**
	 * Follows data to its "leds" element, takes its first child, and reads that child's "state".
	 * The exact string "Blink" picks the busy icon and any other value picks the power-on icon.
	 * The flag is computed on the calling thread. invokeLater runs the component change on the
	 * Swing event dispatch thread.
	 */
	public void event( String printer_source, String name, Element data )
	{
		final boolean blinking = data //
				.getChild( "leds" ).getChild( 0 ) //
				.getChild( "state" ).stringValue().equals( "Blink" );
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// The two icons may differ in size, so the label is invalidated and revalidated to
				// redo the layout before repainting.
				_indicator.setIcon( blinking ? _powerBusy : _powerOn );
				_indicator.invalidate();
				_indicator.revalidate();
				_indicator.repaint();
			}
		} );
	}

	public void initialize()
	{
		try
		{
			// Subscribing before the initial read means a change between the two calls still
			// arrives as an event. An OutputConduitException from either call is swallowed, and
			// the indicator then keeps the power-on icon set in the constructor.
			_conduit.addObserver( _printer, "panelData", this );
			event( _printer, "panelData",
					_conduit.getData( _printer + ".remoteOpPanel.panelData" ) );
		}
		catch ( OutputConduitException ocx )
		{}
	}

	/**
	 * Besides the base-class shutdown, this releases the LCD proxy and removes the observer that
	 * initialize registered.
	 */
	public void shutDown()
	{
		super.shutDown();
		_LCD.shutDown();
		_conduit.removeObserver( _printer, "panelData", this,
				new RemoveObserverAdapter() );
	}

	/**
	 * One GridBagConstraints object is reused for every add, so each field keeps its last value
	 * until overwritten. Row 1 holds the LCD, row 2 a blank spacer, rows 3 and 4 the menu labels
	 * and buttons, and rows 6 and 7 the indicators and the Go and Stop controls.
	 */
	public OptraT2Metallic( OutputConduit outputConduit, String printer )
	{
		super( outputConduit, printer );
		setLayout( new GridBagLayout() );

		setBorder( BorderFactory.createCompoundBorder( BorderFactory
				.createLineBorder( Color.gray, 2 ), BorderFactory
				.createEmptyBorder( 10, 10, 10, 10 ) ) );
		setBackground( BACKGROUND );

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		// The proxy is added as a component, so the object returned must be a JComponent or the
		// cast fails.
		_LCD = _conduit.requestVisualProxy(
				"clientui.device.printer.oppanel.OpPanelLCD", _printer );
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 6;
		gbc.gridheight = 1;
		add( ( JComponent )_LCD, gbc );

		// gridx is still 1 from the LCD, and the width drops back to one cell for this spacer.
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		add( new JLabel( " " ), gbc );

		JLabel menuLabel = new PanelLabel( "1Menu2" );
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		add( menuLabel, gbc );

		JLabel selectLabel = new PanelLabel( "Select3" );
		gbc.gridx = 4;
		gbc.gridwidth = 1;
		add( selectLabel, gbc );

		// gridy 3 and width 1 carry over from the select label, so only the column changes.
		JLabel returnLabel = new PanelLabel( "Return4" );
		gbc.gridx = 6;
		add( returnLabel, gbc );

		AbstractButton leftButton = new PanelButton( _menuLeft, _leftPressed,
				_leftRollover, "OpPanelPrevious" );
		leftButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onButtonPress( "MenuLeft" );
			}
		} );
		// Width 1 is inherited from the select label, so each arrow button fills one column.
		gbc.gridx = 1;
		gbc.gridy = 4;
		add( leftButton, gbc );

		AbstractButton rightButton = new PanelButton( _menuRight, _rightPressed,
				_rightRollover, "OpPanelNext" );
		rightButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onButtonPress( "MenuRight" );
			}
		} );
		gbc.gridx = 2;
		add( rightButton, gbc );

		AbstractButton selectButton = new PanelButton( _menuSelect,
				_selectPressed, _selectRollover, "OpPanelSelect" );
		selectButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onButtonPress( "Select" );
			}
		} );
		// Adds four pixels on the left inside the select button only.
		selectButton.setMargin( new Insets( 0, 4, 0, 0 ) );
		gbc.gridx = 4;
		add( selectButton, gbc );

		AbstractButton returnButton = new PanelButton( _menuReturn,
				_returnPressed, _returnRollover, "OpPanelReturn" );
		returnButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onButtonPress( "Return" );
			}
		} );
		gbc.gridx = 6;
		add( returnButton, gbc );

		// This is the label whose icon event switches between power-on and busy.
		_indicator = new MVPLabel( _powerOn, "OpPanelPowerIcon" );
		gbc.gridx = 1;
		gbc.gridy = 6;
		add( _indicator, gbc );

		JLabel bulbIcon = new MVPLabel( _bulb, "OpPanelBulbIcon" );
		gbc.gridy = 7;
		add( bulbIcon, gbc );

		AbstractButton goButton = new PanelButton( _menuGo, _goPressed,
				_goRollover, "OpPanelGo" );
		goButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onButtonPress( "Go" );
			}
		} );

		// WEST applies to this and every later add, because nothing resets it. Earlier components
		// keep the default CENTER anchor.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 3;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		add( goButton, gbc );

		AbstractButton stopButton = new PanelButton( _menuStop, _stopPressed,
				_stopRollover, "OpPanelStop" );
		stopButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				onButtonPress( "Stop" );
			}
		} );
		gbc.gridx = 5;
		gbc.gridy = 6;
		add( stopButton, gbc );

		JLabel goLabel = new PanelLabel( "Go5" );
		gbc.gridx = 3;
		gbc.gridy = 7;
		// Internal padding grows the label toward a common width of 39 pixels at 7 per character.
		// A 3-character text gets 39 − 21 = 18 pixels, a 5-character text gets 4, and 6 or more
		// characters are clamped to 0.
		int padding = 39 - ( 7 * goLabel.getText().length() );
		gbc.ipadx = ( padding > 0 ) ? padding : 0;
		add( goLabel, gbc );

		JLabel stopLabel = new PanelLabel( "Stop6" );
		gbc.gridx = 5;
		padding = 39 - ( 7 * stopLabel.getText().length() );
		gbc.ipadx = ( padding > 0 ) ? padding : 0;
		add( stopLabel, gbc );
	}

	/**
	 * Shared between the constructor and event, which swaps its icon later on the event thread.
	 */
	MVPLabel _indicator;

	/**
	 * Kept so shutDown can shut the LCD down along with the panel.
	 */
	VisualProxy _LCD;

	/**
	 * Most images come from this folder; the bulb image is loaded from a separate path.
	 */
	static final String PATH = "/graphics/oppanel/metallic/";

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
	 * An IOException stops loading at the failing image, and every icon after it stays null. Only
	 * a message is printed to standard error, so the class still initializes.
	 */
	static
	{
		try
		{
			_powerOn = new ImageIcon( ImageLoader.getImage( PATH
					+ "PowerOn.gif" ) );
			_powerBusy = new ImageIcon( ImageLoader.getImage( PATH
					+ "PowerBusy.gif" ) );
			_bulb = new ImageIcon( ImageLoader
					.getImage( "/graphics/oppanel/optras/Bulb.gif" ) );
			_menuGo = new ImageIcon( ImageLoader.getImage( PATH + "MenuGo.gif" ) );
			_goPressed = new ImageIcon( ImageLoader.getImage( PATH
					+ "GoPressed.gif" ) );
			_goRollover = new ImageIcon( ImageLoader.getImage( PATH
					+ "GoRollover.gif" ) );
			_menuStop = new ImageIcon( ImageLoader.getImage( PATH
					+ "MenuStop.gif" ) );
			_stopPressed = new ImageIcon( ImageLoader.getImage( PATH
					+ "StopPressed.gif" ) );
			_stopRollover = new ImageIcon( ImageLoader.getImage( PATH
					+ "StopRollover.gif" ) );

			_menuLeft = new ImageIcon( ImageLoader.getImage( PATH
					+ "MenuLeft.gif" ) );
			_leftPressed = new ImageIcon( ImageLoader.getImage( PATH
					+ "LeftPressed.gif" ) );
			_leftRollover = new ImageIcon( ImageLoader.getImage( PATH
					+ "LeftRollover.gif" ) );
			_menuRight = new ImageIcon( ImageLoader.getImage( PATH
					+ "MenuRight.gif" ) );
			_rightPressed = new ImageIcon( ImageLoader.getImage( PATH
					+ "RightPressed.gif" ) );
			_rightRollover = new ImageIcon( ImageLoader.getImage( PATH
					+ "RightRollover.gif" ) );

			_menuSelect = new ImageIcon( ImageLoader.getImage( PATH
					+ "MenuSelect.gif" ) );
			_selectPressed = new ImageIcon( ImageLoader.getImage( PATH
					+ "SelectPressed.gif" ) );
			_selectRollover = new ImageIcon( ImageLoader.getImage( PATH
					+ "SelectRollover.gif" ) );
			_menuReturn = new ImageIcon( ImageLoader.getImage( PATH
					+ "MenuReturn.gif" ) );
			_returnPressed = new ImageIcon( ImageLoader.getImage( PATH
					+ "ReturnPressed.gif" ) );
			_returnRollover = new ImageIcon( ImageLoader.getImage( PATH
					+ "ReturnRollover.gif" ) );
		}
		catch ( IOException iox )
		{
			System.err.println( "Error loading OptraT2Metallic images: "
					+ iox.getMessage() );
		}
	}
}
