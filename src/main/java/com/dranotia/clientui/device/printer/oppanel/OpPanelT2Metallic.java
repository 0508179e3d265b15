/*
 * Builds a metallic-style operator panel for one printer: an LCD proxy, image buttons for menu
 * left/right, Select, Return, Go and Stop, and a power indicator whose icon follows the printer's
 * LED state. initialize fetches the panel configuration over the conduit first, then buildGUI
 * reads button ids from it and lays out the components on a GridBagLayout. Each button click calls
 * onButtonPress with the selectable id found for that button's name. After layout the panel
 * observes the printer's panelData and passes the current value to event once, so the indicator is
 * correct before any update arrives. shutDown releases the LCD and the observer registration.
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
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class OpPanelT2Metallic extends BaseOpPanel implements EventListener {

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

  VisualProxy _LCD;
  MVPLabel _indicator;

  private Element _opPanelData;

  /**
   * Loads every icon once, when the class is initialized, and shares them across all instances. An
   * IOException on one image ends the block at that point, so that icon and every one after it
   * stay null and only a message is printed.
   */
  static
  {
    try
    {
      _powerOn = new ImageIcon( ImageLoader.getImage( PATH + "PowerOn.gif"));
      _powerBusy = new ImageIcon( ImageLoader.getImage( PATH + "PowerBusy.gif"));
      _bulb  = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/Bulb.gif"));

      _menuGo         = new ImageIcon( ImageLoader.getImage( PATH + "MenuGo.gif"));
      _goPressed      = new ImageIcon( ImageLoader.getImage( PATH + "GoPressed.gif"));
      _goRollover     = new ImageIcon( ImageLoader.getImage( PATH + "GoRollover.gif"));
      _menuStop       = new ImageIcon( ImageLoader.getImage( PATH + "MenuStop.gif"));
      _stopPressed    = new ImageIcon( ImageLoader.getImage( PATH + "StopPressed.gif"));
      _stopRollover   = new ImageIcon( ImageLoader.getImage( PATH + "StopRollover.gif"));
      _menuLeft       = new ImageIcon( ImageLoader.getImage( PATH + "MenuLeft.gif"));
      _leftPressed    = new ImageIcon( ImageLoader.getImage( PATH + "LeftPressed.gif"));
      _leftRollover   = new ImageIcon( ImageLoader.getImage( PATH + "LeftRollover.gif"));
      _menuRight      = new ImageIcon( ImageLoader.getImage( PATH + "MenuRight.gif"));
      _rightPressed   = new ImageIcon( ImageLoader.getImage( PATH + "RightPressed.gif"));
      _rightRollover  = new ImageIcon( ImageLoader.getImage( PATH + "RightRollover.gif"));
      _menuSelect     = new ImageIcon( ImageLoader.getImage( PATH + "MenuSelect.gif"));
      _selectPressed  = new ImageIcon( ImageLoader.getImage( PATH + "SelectPressed.gif"));
      _selectRollover = new ImageIcon( ImageLoader.getImage( PATH + "SelectRollover.gif"));
      _menuReturn     = new ImageIcon( ImageLoader.getImage( PATH + "MenuReturn.gif"));
      _returnPressed  = new ImageIcon( ImageLoader.getImage( PATH + "ReturnPressed.gif"));
      _returnRollover = new ImageIcon( ImageLoader.getImage( PATH + "ReturnRollover.gif"));

    }
    catch ( IOException ex )
    {
      System.err.println(
        "Error loading OptraT2Metallic images: " + ex.getMessage());
    }
  }

  /**
   * Order matters: buildGUI reads _opPanelData, so the configuration call must come first. Any
   * OutputConduitException skips all remaining steps and leaves the panel without components or
   * observer.
   */
  public void initialize()
  {
    try
    {
      _opPanelData = _conduit.callMethod( _printer + ".configuration", "opPanel", new ListElem());

      buildGUI();
      // Registering before reading the current value means any change after this point still
      // reaches event; the direct call below then seeds the indicator with the present state.
      _conduit.addObserver( _printer, "panelData", this);
      event( _printer, "panelData", _conduit.getData( _printer + ".remoteOpPanel.panelData"));
    }
    catch ( OutputConduitException e )
    {
    }
  }

  /**
   * Ignores source and key and reads the duration of the first state of the first LED in the real
   * data; durations under 1200 count as blinking. Example: 500 gives true and the busy icon, while
   * 1200 or 3000 give false and the steady power icon. The flag is computed on the calling thread
   * and only the icon swap is queued onto the Swing event thread.
   */
  public void event( String source, String key, final Element panelData)
  {
    // a short LED state duration means the power light is blinking
    final boolean blinking = panelData.getChild( "real").getChild( "leds").getChild(0).
      getChild( "state").getChild(0).getChild( "duration").intValue() < 1200;

    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        _indicator.setIcon( blinking ? _powerBusy : _powerOn);
        _indicator.invalidate();
        _indicator.revalidate();
        _indicator.repaint();
      }
    });
  }

  public void shutDown()
  {
    super.shutDown();
    // _LCD is null when initialize failed before buildGUI requested it.
    if ( _LCD != null)
      _LCD.shutDown();
    _conduit.removeObserver( _printer, "panelData", this, new RemoveObserverAdapter());
  }

  void buildGUI()
  {
    Element buttonElem;

    // The path "Real Panel Data" then "buttons" must exist in the configuration, or this throws
    // before any component is added.
    Element buttons = _opPanelData.getChild( "Real Panel Data").getChild( "buttons");

    final Hashtable buttonIds = new Hashtable();
    // Maps each button name to the selectableId of its first press entry (child "0"); a duplicate
    // name keeps the id of the last one seen.
    for ( Enumeration e = buttons.getChildren(); e.hasMoreElements();)
    {
      buttonElem = (Element)e.nextElement();
      buttonIds.put( buttonElem.getChild( "name").stringValue(),
          new Integer( buttonElem.getChild( "press").getChild( "0").getChild( "selectableId").intValue()));
    }


    setLayout( new GridBagLayout());
    setBorder(
          BorderFactory.createCompoundBorder(
              BorderFactory.createLineBorder( Color.gray, 2),
              BorderFactory.createEmptyBorder( 10, 10, 10, 10)));
    setBackground( BACKGROUND);

    // One constraints object is reused for every add, so each field keeps its last value until set
    // again; each block below only changes what differs from the previous component.
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.NONE;
    c.ipadx = 0;
    c.ipady = 0;
    c.weightx = 0.0;
    c.weighty = 0.0;

    // Row 1 holds the LCD proxy spanning columns 1 to 6; row 2 gets a blank label as a spacer.
    _LCD = _conduit.requestVisualProxy( "clientui.device.printer.oppanel.OpPanelLCD", _printer);
    c.gridx = 1;
    c.gridy = 1;
    c.gridwidth = 6;
    c.gridheight = 1;
    add( (JComponent)_LCD, c);

    c.gridy = 2;
    c.gridwidth = 1;
    add( new JLabel( " "), c);

    PanelLabel label;

    // Spans columns 1 and 2 so it sits above both arrow buttons placed in row 4.
    label = new PanelLabel( this, "1Menu2");
    c.gridx = 1;
    c.gridy = 3;
    c.gridwidth = 2;
    add( label, c);

    label = new PanelLabel( this, "Select3");
    c.gridx = 4;
    c.gridwidth = 1;
    add( label, c);

    label = new PanelLabel( this, "Return4");
    c.gridx = 6;
    add( label, c);

    PanelButton button;

    button = new PanelButton( this, _menuLeft, _leftPressed, _leftRollover, "OpPanelPrevious");
    // Each name looked up here must be in buttonIds, or get returns null and toString throws. The
    // id is turned into a final string so the listener can capture it.
    final String lbutton = buttonIds.get( "Menu -").toString();
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e)
        {
          onButtonPress( lbutton);
        }
      } );
    c.gridx = 1;
    c.gridy = 4;
    add( button, c);

    button = new PanelButton( this, _menuRight, _rightPressed, _rightRollover, "OpPanelNext");
    final String rbutton = buttonIds.get( "Menu +").toString();
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e)
        {
          onButtonPress( rbutton);
        }
      } );
    c.gridx = 2;
    add( button, c);

    button = new PanelButton( this, _menuSelect, _selectPressed, _selectRollover,
        "OpPanelSelect");
    final String sbutton = buttonIds.get( "Select").toString();
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e)
        {
          onButtonPress( sbutton);
        }
      } );
    button.setMargin( new Insets( 0, 4, 0, 0));
    c.gridx = 4;
    add( button, c);

    button = new PanelButton( this, _menuReturn, _returnPressed, _returnRollover,
        "OpPanelReturn");
    final String rtButton = buttonIds.get( "Return").toString();
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e)
        {
          onButtonPress( rtButton);
        }
      } );
    c.gridx = 6;
    add( button, c);

    // Power indicator at column 1, row 6, with the static bulb icon directly below it in row 7.
    _indicator = new MVPLabel( _powerOn, "OpPanelPowerIcon");
    c.gridx = 1;
    c.gridy = 6;
    add( _indicator, c);

    c.gridy = 7;
    add( new MVPLabel( _bulb, "OpPanelBulbIcon"), c);

    button = new PanelButton( this, _menuGo, _goPressed, _goRollover, "OpPanelGo");
    final String goButton = buttonIds.get( "Go").toString();
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e)
        {
          onButtonPress( goButton);
        }
      } );
    // The WEST anchor and width of 2 set here carry over to the Stop button and both labels in row
    // 7.
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 3;
    c.gridy = 6;
    c.gridwidth = 2;
    c.gridheight = 1;
    add( button, c);

    button = new PanelButton( this, _menuStop, _stopPressed, _stopRollover, "OpPanelStop");
    final String stopButton = buttonIds.get( "Stop").toString();
    button.addActionListener(
      new ActionListener()
      {
        public void actionPerformed( ActionEvent e)
        {
          onButtonPress( stopButton);
        }
      } );
    c.gridx = 5;
    c.gridy = 6;
    add( button, c);

    label = new PanelLabel( this, "Go5");
    c.gridx = 3;
    c.gridy = 7;
    // Pads short labels to about the same width: text of length 2 gives ipadx 39 - 14 = 25, while
    // length 6 gives 39 - 42, which is negative and becomes 0.
    int l = label.getText().length();
    c.ipadx = ( 39 - l*7 > 0) ? 39 - l*7 : 0;
    add( label, c);

    label = new PanelLabel( this, "Stop6");
    c.gridx = 5;
    l = label.getText().length();
    c.ipadx = ( 39 - l*7 > 0) ? 39 - l*7 : 0;
    add( label, c);
  }

  public OpPanelT2Metallic( OutputConduit outputConduit, String target)
  {
    super( outputConduit, target);
  }
}
