/*
 * Builds a Swing operator panel for one printer: an LCD view, menu navigation buttons, Go and Stop
 * buttons, and power and bulb indicators, all placed on a single GridBagLayout grid. Button images
 * are loaded once per class into static icons shared by every instance. Each button press is
 * forwarded by name through onButtonPress. initialize subscribes to the printer's "panelData"
 * updates and applies the current data at once, so the power icon switches between steady and busy
 * images; shutDown tears down the LCD and drops that subscription.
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

public class OptraT2Line extends BaseOpPanel implements EventListener
{
  static      final String    PATH            = "/graphics/oppanel/optrat/";
  static      ImageIcon       _powerOn, _powerBusy, _bulb;
  static      ImageIcon       _menuLeft, _leftPressed, _leftRollover, _menuRight, _rightPressed, _rightRollover;
  static      ImageIcon       _menuSelect, _selectPressed, _selectRollover, _menuReturn, _returnPressed, _returnRollover;
  static      ImageIcon       _menuGo, _goPressed, _goRollover, _menuStop, _stopPressed, _stopRollover;
  /**
   * LCD view obtained from the conduit in the constructor; it is added to the grid as a JComponent
   * and shut down together with this panel.
   */
  VisualProxy     _LCD;
  /**
   * Power indicator whose icon event() swaps between _powerOn and _powerBusy.
   */
  MVPLabel        _indicator;

  /**
   * Runs once when the class loads. The power, bulb, Go and Stop images are read from a different
   * directory than PATH; the menu images use PATH.
   */
  static
  {
    try
    {
      _powerOn       = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerOn.gif"));
      _powerBusy     = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerBusy.gif"));
      _bulb          = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/Bulb.gif"));
      _menuGo        = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuGo.gif"));
      _goPressed     = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoPressed.gif"));
      _goRollover    = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoRollover.gif"));
      _menuStop      = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuStop.gif"));
      _stopPressed   = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopPressed.gif"));
      _stopRollover  = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopRollover.gif"));
      _menuLeft      = new ImageIcon(ImageLoader.getImage(PATH + "MenuLeft.gif"));
      _leftPressed   = new ImageIcon(ImageLoader.getImage(PATH + "LeftPressed.gif"));
      _leftRollover  = new ImageIcon(ImageLoader.getImage(PATH + "LeftRollover.gif"));
      _menuRight     = new ImageIcon(ImageLoader.getImage(PATH + "MenuRight.gif"));
      _rightPressed  = new ImageIcon(ImageLoader.getImage(PATH + "RightPressed.gif"));
      _rightRollover = new ImageIcon(ImageLoader.getImage(PATH + "RightRollover.gif"));
      _menuSelect    = new ImageIcon(ImageLoader.getImage(PATH + "MenuSelect.gif"));
      _selectPressed = new ImageIcon(ImageLoader.getImage(PATH + "SelectPressed.gif"));
      _selectRollover = new ImageIcon(ImageLoader.getImage(PATH + "SelectRollover.gif"));
      _menuReturn    = new ImageIcon(ImageLoader.getImage(PATH + "MenuReturn.gif"));
      _returnPressed = new ImageIcon(ImageLoader.getImage(PATH + "ReturnPressed.gif"));
      _returnRollover = new ImageIcon(ImageLoader.getImage(PATH + "ReturnRollover.gif"));
    }
    catch ( IOException ex )
    {
      // One IOException ends the whole block, so that icon and every icon after it stay null.
      System.err.println ( "Error loading OptraT2Line images: " + ex.getMessage() );
    }
  }

  /**
   * Reads the state of the first entry under "leds": only the exact text "Blink" selects the busy
   * icon, and any other state selects the normal power icon.
   */
  public void event(String printerId, String eventName, Element eventData)
  {
    final boolean blinking = eventData.getChild("leds").getChild(0).getChild("state").stringValue().equals("Blink");

    // The icon change is posted to the Swing event dispatch thread, so the label is touched only
    // on that thread whatever thread delivers the event.
    SwingUtilities.invokeLater (new Runnable()
    {
      public void run()
      {
        _indicator.setIcon(blinking ? _powerBusy : _powerOn);
        // Invalidating and revalidating makes the layout recompute if the new icon differs in
        // size; repaint then redraws it.
        _indicator.invalidate();
        _indicator.revalidate();
        _indicator.repaint();
      }
    });
  }

  public void initialize()
  {
    Element data;

    try
    {
      // The observer is registered before the current data is fetched, so a change made between
      // the read and the subscription still arrives as an event.
      _conduit.addObserver(_printer, "panelData", this);
      data = _conduit.getData(_printer + ".remoteOpPanel.panelData");

      // Feeds the fetched data through the same path as pushed updates, so the indicator matches
      // the printer's state immediately. If either conduit call fails, the exception is swallowed
      // and the indicator keeps its initial power-on icon.
      event(_printer, "panelData", data);
    }
    catch (OutputConduitException ex)
    {}
  }

  public void shutDown()
  {

    super.shutDown();
    _LCD.shutDown();
    // Uses the same printer id, "panelData" key and listener as initialize, so the registration
    // made there is the one removed.
    _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
  }
  
  /**
   * A single GridBagConstraints object is reused for every add, so any field not reset before an
   * add keeps its last value.
   */
  public OptraT2Line(OutputConduit conduit, String printerId)
  {
    super(conduit, printerId);

    JLabel               label;
    AbstractButton       button;
    GridBagConstraints   constraints;
    setLayout(new GridBagLayout());
    setBorder ( BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray,2), BorderFactory.createEmptyBorder(10,10,10,10)) );
    setBackground(BACKGROUND);

    constraints = new GridBagConstraints();
    constraints.fill   = GridBagConstraints.NONE;
    constraints.ipadx  = 0;
    constraints.ipady  = 0;
    constraints.weightx  = 0;
    constraints.weighty  = 0;

    // LCD panel
    _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD",_printer);
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.gridwidth = 6;
    constraints.gridheight = 1;
    // The proxy must be a JComponent or this cast throws ClassCastException. It spans grid columns
    // 1 through 6, which is the full width used by the button rows below.
    add((JComponent)_LCD,constraints);
    
    // Spacer row below the LCD
    constraints.gridy = 2;
    constraints.gridwidth = 1;
    // gridx is still 1 from the LCD, so the blank label sits in column 1 and only gives row 2 its
    // height.
    add(new JLabel(" "),constraints);

    // Menu, Select and Return button labels
    label = new PanelLabel ( "1Menu2" );
    constraints.gridx = 1;
    constraints.gridy = 3;
    constraints.gridwidth = 2;
    // Spans columns 1 and 2, over both menu buttons placed in row 4.
    add (label,constraints );

    label = new PanelLabel ( "Select3" );
    constraints.gridx = 4;
    constraints.gridwidth = 1;
    // gridy stays 3 from the previous label.
    add (label,constraints );

    label = new PanelLabel ( "Return4" );
    constraints.gridx = 6;
    add (label,constraints );

    // Menu left/right, Select and Return buttons
    button = new PanelButton ( _menuLeft, _leftPressed, _leftRollover, "OpPanelPrevious" );
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
         onButtonPress("MenuLeft");
      }
    });
    // Row 4 holds the buttons directly beneath their labels in row 3.
    constraints.gridx = 1;
    constraints.gridy = 4;
    add (button,constraints );

    button = new PanelButton ( _menuRight, _rightPressed, _rightRollover, "OpPanelNext" );
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
         onButtonPress("MenuRight");
      }
    });
    constraints.gridx = 2;
    add (button,constraints );

    button = new PanelButton ( _menuSelect, _selectPressed, _selectRollover, "OpPanelSelect" );
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
         onButtonPress("Select");
      }
    });
    // Adds 4 pixels of left margin inside the Select button.
    button.setMargin(new Insets(0,4,0,0));
    constraints.gridx = 4;
    add (button,constraints );

    button = new PanelButton ( _menuReturn, _returnPressed, _returnRollover, "OpPanelReturn" );
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
         onButtonPress("Return");
      }
    });
    constraints.gridx = 6;
    add (button,constraints );

    // Power
    _indicator = new MVPLabel(_powerOn, "OpPanelPowerIcon");
    constraints.gridx = 1;
    constraints.gridy = 6;
    // Row 5 is left empty, so the indicators and the Go and Stop buttons start at row 6.
    add (_indicator,constraints );

    // Bulb indicator
    label = new MVPLabel(_bulb, "OpPanelBulbIcon");
    // gridx stays 1, placing the bulb directly below the power indicator.
    constraints.gridy = 7;
    add (label,constraints );

    // Go button
    button = new PanelButton( _menuGo, _goPressed, _goRollover, "OpPanelGo" );
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
         onButtonPress("Go");
      }
    });
    // The WEST anchor persists, so the Stop button and both labels below are also left-aligned in
    // their cells.
    constraints.anchor = constraints.WEST;
    constraints.gridx = 3;
    constraints.gridy = 6;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    add (button,constraints );

    // Stop button
    button = new PanelButton ( _menuStop, _stopPressed, _stopRollover, "OpPanelStop" );
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
         onButtonPress("Stop");
      }
    });
    constraints.gridx = 5;
    constraints.gridy = 6;
    add (button,constraints );

    // Go and Stop labels, padded so short texts take a common width
    label = new PanelLabel ( "Go5" );
    constraints.gridx = 3;
    constraints.gridy = 7;
    // Extra width is 39 minus 7 pixels per character, clamped at zero. A 3-character text gets 39
    // - 21 = 18; a 5-character text gets 39 - 35 = 4; 6 or more characters give a negative value
    // and so 0.
    int ipadx = 39 - (7 * label.getText().length());
    constraints.ipadx = ipadx > 0 ? ipadx : 0;
    add (label,constraints );
    label = new PanelLabel ( "Stop6" );
    // gridy stays 7 and gridwidth stays 2, so the Stop label sits under the Stop button with the
    // same span.
    constraints.gridx = 5;
    ipadx = 39 - (7 * label.getText().length());
    constraints.ipadx = ipadx > 0 ? ipadx : 0;
    add (label,constraints );
  }

}
