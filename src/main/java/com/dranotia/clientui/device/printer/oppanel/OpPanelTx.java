/*
 * Builds a Swing operator panel for one printer from a layout description fetched over an
 * OutputConduit, then keeps its LED icons in step with state updates the printer pushes. The
 * constructor only stores the conduit and printer name. initialize() must run next: it fetches the
 * configuration, calls buildPanel() (which hands each section to realOpPanel() or
 * virtualOpPanel()), registers this object as the panelData observer and replays the current state
 * through event(). The per-LED and per-button hashtables and the indicator filled during building
 * are the shared state that event() later reads, so building must come before any event.
 * shutDown() removes the observer again.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Generic operator panel, rendered from the panel data sent by the device.
*/
public class OpPanelTx
	extends BaseOpPanel
	implements EventListener
{
	/**
	 * Configuration tree stored by initialize(). buildPanel() picks which builder runs from the
	 * names of its children.
	 */
	private Element opPanelData;
	/**
	 * buildPanel() compares child names against these two strings exactly. A child with any other
	 * name is ignored.
	 */
	private String realPanelDataString = "Real Panel Data";
	private String virtualPanelDataString = "Virtual Panel Data";
	private String _printer;
	private OutputConduit _conduit;
	private JPanel actualOpPanel;
	private JPanel virtualOpPanel;
	/**
	 * Keyed by the LED or button child names from the data. Each value is a Hashtable with height,
	 * length, upperLeftX, upperLeftY, the optional name and a Swing component, under "label" for
	 * LEDs and "button" for buttons; buttons also get selectableId.
	 */
	Hashtable buttonHashReal			= new Hashtable();
	Hashtable buttonHashVirtual		= new Hashtable();
	Hashtable ledHashReal				= new Hashtable();
	Hashtable ledHashVirtual			= new Hashtable();
	/**
	 * Arguments for the LCD proxy request: length, height and the printer name under Target.
	 */
	Hashtable lcdPanelHash			= new Hashtable();

	JPanel						panelReal;
	JPanel						panelVirtual;

	/**
	 * The only LED on the virtual panel; event() sets its icon from every virtual LED state.
	 */
	JLabel							_indicator;

	/**
	 * Hold only the most recently created dedicated virtual button and its caption, because each
	 * button branch overwrites them.
	 */
	PanelLabel					panelLabel;
	PanelButton					panelButton;

	/**
	 * LCD component obtained from the conduit by class name; virtualOpPanel() casts it to
	 * JComponent to place it.
	 */
	VisualProxy					_LCD;

	/**
	 * Icons are static, so they load once per class and all instances share them.
	 */
	static ImageIcon _ledOff;
	static ImageIcon _ledGreen;
	static ImageIcon _ledYellow;
	static ImageIcon _ledBlink;
	static ImageIcon _ledSlowBlink;
	static ImageIcon _ledGreenBlink;
	static ImageIcon _button;
	static ImageIcon _buttonOver;
	static public ImageIcon _buttonShortClick;
	static public ImageIcon _buttonLongClick;
	static public ImageIcon _buttonDoubleClick;

	static ImageIcon _powerOn;
	static ImageIcon _powerBusy;
	static ImageIcon _bulb;

	static ImageIcon _menuGo;
	static ImageIcon _goPressed;
	static ImageIcon _goRollover;
	static ImageIcon _menuStop;
	static ImageIcon _stopPressed;
	static ImageIcon _stopRollover;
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

	/**
	 * Static, so each virtualOpPanel() call overwrites these values for every instance.
	 */
	static int lcdLength;
	static int lcdHeight;

	/**
	 * Folder for the LED and plain button images. The power, Go and Stop images come from the
	 * optras folder, the arrow, Select and Return images from optrat.
	 */
	final static String PATH = "/graphics/oppanel/goptx/";

	static
	{
		// An IOException stops loading at the failing image, so that field and every later field
		// stay null. The error is only printed, so later setIcon and PanelButton calls are then
		// passed null icons.
		try
		{
			_ledOff =		new ImageIcon(ImageLoader.getImage(PATH + "ledOff.gif"));
			_ledGreen = 	new ImageIcon(ImageLoader.getImage(PATH + "ledGreen.gif"));
			_ledGreenBlink = new ImageIcon(ImageLoader.getImage(PATH + "ledAniGreen.gif"));
			_ledBlink =		new ImageIcon(ImageLoader.getImage(PATH + "ledAni.gif"));
			_ledSlowBlink = new ImageIcon(ImageLoader.getImage(PATH + "ledAniSlow.gif"));
			_ledYellow = 	new ImageIcon(ImageLoader.getImage(PATH + "ledYellow.gif"));
			_button =		new ImageIcon(ImageLoader.getImage(PATH + "button.gif"));
			_buttonOver =	new ImageIcon(ImageLoader.getImage(PATH + "buttonOver.gif"));
			_buttonShortClick =	new ImageIcon(ImageLoader.getImage(PATH + "buttonShortClick.gif"));
			_buttonLongClick =	new ImageIcon(ImageLoader.getImage(PATH + "buttonLongClick.gif"));
			_buttonDoubleClick =	new ImageIcon(ImageLoader.getImage(PATH + "buttonDoubleClick.gif"));

			_powerOn = 		new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerOn.gif"));
			_powerBusy = 	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/PowerBusy.gif"));
			_bulb  =		new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/Bulb.gif"));

			_menuGo =		new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuGo.gif"));
			_goPressed =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoPressed.gif"));
			_goRollover =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/GoRollover.gif"));

			_menuStop =		new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/MenuStop.gif"));
			_stopPressed =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopPressed.gif"));
			_stopRollover =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/StopRollover.gif"));

			_menuLeft =		new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuLeft.gif"));
			_leftPressed =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/LeftPressed.gif"));
			_leftRollover =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/LeftRollover.gif"));

			_menuRight =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuRight.gif"));
			_rightPressed =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/RightPressed.gif"));
			_rightRollover =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/RightRollover.gif"));

			_menuSelect =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuSelect.gif"));
			_selectPressed =new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/SelectPressed.gif"));
			_selectRollover =new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/SelectRollover.gif"));

			_menuReturn =	new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/MenuReturn.gif"));
			_returnPressed =new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/ReturnPressed.gif"));
			_returnRollover = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optrat/ReturnRollover.gif"));
		}
		catch(IOException e)
		{
			System.err.println("Error loading Generic Op-Panel images: "+e.getMessage());
			e.printStackTrace( System.err );
		}
	}

	/**
	 * Lays the real and virtual panels side by side, left aligned with a 20 pixel horizontal gap.
	 * When a section name repeats, the later child's panel replaces the earlier one, and only the
	 * later one is added.
	 */
	void buildPanel()
	{
		setLayout(new FlowLayout(FlowLayout.LEFT, 20, 0));

		ElementIterator keys = opPanelData.iterator();
		while(keys.hasNext()){
			String name = keys.nextName();
			Element e = keys.next();
			if (name.equals(realPanelDataString))
				panelReal = (JPanel)realOpPanel(e);
			else if (name.equals(virtualPanelDataString))
				panelVirtual = (JPanel)virtualOpPanel(e);
		}

		add(panelReal);
		add(panelVirtual);
	}

	/**
	 * Builds the panel that mirrors the hardware: a column of LEDs with names beside them, then a
	 * row of buttons with names beneath. Entries are parsed first, then placed by counting keys
	 * down from size-1 to 0. The child names must therefore be the decimal strings 0 to n-1; key
	 * n-1 ends up at the top of the column and at the left of the row.
	 */
	public Component realOpPanel(final Element e)
	{
		actualOpPanel = new JPanel(new GridBagLayout());
		actualOpPanel.setBorder(BorderFactory.createCompoundBorder(
										BorderFactory.createLineBorder(Color.gray, 2),
										BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		GridBagConstraints gbc = new GridBagConstraints();
		actualOpPanel.setBackground(BACKGROUND);

		// No fill and no weights, so every cell gets only its preferred size.
		gbc.fill = GridBagConstraints.NONE;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		gbc.gridy = 0;
		gbc.gridx = 0;

		Element leds = e.getChild("leds");
		ElementIterator leds_i = leds.iterator();

		while(leds_i.hasNext())
		{
			String key = leds_i.nextName();
			Element val = leds_i.next();

			Hashtable h = new Hashtable();
			ledHashReal.put(key, h);

			// getChild throws an unchecked NoSuchElementException, and only name has a catch. A
			// missing height, length, upperLeftX or upperLeftY child therefore propagates out of
			// this method.
			h.put("height", new Integer(val.getChild("height").intValue()));
			h.put("length", new Integer(val.getChild("length").intValue()));
			h.put("upperLeftX", new Integer(val.getChild("upperLeftX").intValue()));
			h.put("upperLeftY", new Integer(val.getChild("upperLeftY").intValue()));
			// When the name child is absent, the entry has no name key and the label beside the
			// LED is passed null text.
			try
			{
				h.put("name", val.getChild("name").stringValue());
			}
			catch (core.NoSuchElementException ex)
			{
				// This name may not exist
			}
			// Empty label; its icon is set in the placement loop below and changed later by
			// event().
			h.put("label", new JLabel());
		}

		// Each LED sits in column 1 with its name in column 2, and the odd rows stay empty. With
		// three LEDs, gridy goes 2, 4, 6 for keys 2, 1, 0.
		for(int j = ledHashReal.size(); j > 0; j--)
		{
			// Insert a blank spot between every other label in order to add more labels:
			gbc.gridx = 1;
			gbc.gridy += 2;

			String ledKey = new Integer(j -1).toString();
			Hashtable h = (Hashtable) ledHashReal.get(ledKey);

			// Add LED images:
			JLabel led = (JLabel) h.get("label");
			actualOpPanel.add(led, gbc);

			// Add corresponding name labels beside the LEDs:
			PanelLabel ledName = new PanelLabel();
			ledName.setTextLiteral((String)h.get("name"));
			ledName.setFont(new Font("SansSerif", Font.PLAIN, 12));
			gbc.gridx = 2;
			actualOpPanel.add(ledName, gbc);

			// Key 5 starts lit green and every other LED starts off, until event() applies the
			// real state.
			if(ledKey.equals("5"))
				((JLabel)h.get("label")).setIcon(_ledGreen);
			else
				((JLabel)h.get("label")).setIcon(_ledOff);
		}
		// Queued on the Swing event thread. It relays out this whole panel, not just
		// actualOpPanel.
		SwingUtilities.invokeLater(new Runnable(){ public void run(){revalidate();  repaint(); }});

		// Spacer two rows under the last LED; the buttons start two rows further down. With three
		// LEDs the spacer is on row 8 and the buttons on row 10.
		JLabel spacer = new JLabel(" ");
		gbc.gridy += 2;
		actualOpPanel.add(spacer, gbc);
		gbc.gridy += 2;
		gbc.gridx = 1;

		Element buttons = e.getChild("buttons");
		ElementIterator buttons_i = buttons.iterator();

		while(buttons_i.hasNext())
		{
			String   key	= buttons_i.nextName();
			Element   val	= buttons_i.next();
			int selectableId = 0;

			Hashtable h = new Hashtable();
			buttonHashReal.put(key, h);

			h.put("height", new Integer(val.getChild("height").intValue()));
			h.put("length", new Integer(val.getChild("length").intValue()));
			h.put("upperLeftX", new Integer(val.getChild("upperLeftX").intValue()));
			h.put("upperLeftY", new Integer(val.getChild("upperLeftY").intValue()));
			try
			{
				h.put("name", val.getChild("name").stringValue());
			}
			catch (core.NoSuchElementException ex)
			{
				// This name may not exist
			}

			// The short-click image is the third icon here; the virtual variant passes only the
			// normal and over images.
			h.put("button", new PanelButton(_button, _buttonOver, _buttonShortClick, ""));

			Element pressInfo = val.getChild("press");
			ElementIterator pressInfo_i = pressInfo.iterator();

			// Press children are read without their names. Each entry overwrites selectableId, so
			// only the last entry's value is kept, and with no entries it stays 0.
			while(pressInfo_i.hasNext())
			{
				Element onePressInfo = pressInfo_i.next();
				selectableId = onePressInfo.getChild("selectableId").intValue();
			}
			h.put("selectableId", new Integer(selectableId));
		}

		// Add the buttons, each with its name below:
		for(int j = buttonHashReal.size(); j > 0; j--)
		{
			// Keys are visited from n-1 down to 0, placing buttons left to right from column 1.
			String buttonKey = new Integer(j -1).toString();
			Hashtable h = (Hashtable) buttonHashReal.get(buttonKey);

			PanelButton pb = (PanelButton) h.get("button");
			// The listener gets the key string, not the selectableId, along with this panel.
			pb.addMouseListener(new ListenToButtonPress(buttonKey, this));
			actualOpPanel.add(pb, gbc);

			// Saved so each name label can go two rows below its button, after which gridy is
			// restored and all buttons share one row.
			int currentRow = gbc.gridy;

			PanelLabel menuName = new PanelLabel();
			menuName.setTextLiteral((String)h.get("name"));
			menuName.setFont(new Font("SansSerif", Font.BOLD, 12));
			gbc.gridy += 2;
			actualOpPanel.add(menuName, gbc);

			gbc.gridy = currentRow;
			gbc.gridx++;
		}
		actualOpPanel.setBounds(0, 0, 855, 603);
		return actualOpPanel;
	}

	/**
	 * Builds the simulated panel: the LCD across the top, one indicator LED, and dedicated image
	 * buttons chosen by each button's selectableId. LEDs and buttons are still parsed into
	 * ledHashVirtual and buttonHashVirtual. The layout, however, comes from fixed grid positions
	 * in each branch rather than from those entries.
	 */
	public Component virtualOpPanel(final Element e)
	{
		Element lcd = e.getChild("lcd");

		// lcd, length and height have no catch, so a missing one ends the build with
		// NoSuchElementException.
		lcdLength = lcd.getChild("length").intValue() ;
		lcdHeight = lcd.getChild("height").intValue();

		lcdPanelHash.put("length", new Integer(lcdLength));
		lcdPanelHash.put("height", new Integer(lcdHeight));
		lcdPanelHash.put("Target", _printer);

		virtualOpPanel = new JPanel(new GridBagLayout());
		virtualOpPanel.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createLineBorder(Color.gray, 2),
								BorderFactory.createEmptyBorder(10, 10, 10, 10)));

		virtualOpPanel.setBackground(BACKGROUND);
		GridBagConstraints gbcv = new GridBagConstraints();
		gbcv.fill = GridBagConstraints.NONE;
		gbcv.ipadx = 0;
		gbcv.ipady = 0;
		gbcv.weightx = 0;
		gbcv.weighty = 0;

		// The conduit creates the proxy from the class name and lcdPanelHash, so the map must be
		// filled before this call.
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", lcdPanelHash);

		gbcv.gridx = 1;
		gbcv.gridy = 1;
		gbcv.gridwidth = 6;
		gbcv.gridheight = 1;
		// The LCD occupies row 1, spanning columns 1 to 6.
		virtualOpPanel.add((JComponent)_LCD, gbcv);

		gbcv.gridy = 2;
		gbcv.gridwidth = 1;
		JLabel spacer = new JLabel(" ");
		virtualOpPanel.add(spacer, gbcv);

		Element leds = e.getChild("leds");
		ElementIterator leds_i = leds.iterator();

		while(leds_i.hasNext())
		{
			String key = leds_i.nextName();
			Element val = leds_i.next();

			Hashtable h = new Hashtable();
			ledHashVirtual.put(key, h);

			h.put("height", new Integer(val.getChild("height").intValue()));
			h.put("length", new Integer(val.getChild("length").intValue()));
			h.put("upperLeftX", new Integer(val.getChild("upperLeftX").intValue()));
			h.put("upperLeftY", new Integer(val.getChild("upperLeftY").intValue()));
			try
			{
				h.put("name", val.getChild("name").stringValue());
			}
			catch (core.NoSuchElementException ex)
			{
				// This name may not exist
			}
			h.put("label", new JLabel());
		}

		// Starts green. event() changes it only when a virtual LED reports a non-zero state.
		_indicator = new JLabel(_ledGreen);

		gbcv.gridx = 1;
		gbcv.gridy = 6;
		virtualOpPanel.add(_indicator, gbcv);

		Element buttons = e.getChild("buttons");
		ElementIterator buttons_i = buttons.iterator();

		while(buttons_i.hasNext())
		{
			String key = buttons_i.nextName();
			Element val = buttons_i.next();
			int selectableId = 0;

			Hashtable h = new Hashtable();
			buttonHashVirtual.put(key, h);

			h.put("height", new Integer(val.getChild("height").intValue()));
			h.put("length", new Integer(val.getChild("length").intValue()));
			h.put("upperLeftX", new Integer(val.getChild("upperLeftX").intValue()));
			h.put("upperLeftY", new Integer(val.getChild("upperLeftY").intValue()));
			try
			{
				h.put("name", val.getChild("name").stringValue());
			}
			catch (core.NoSuchElementException ex)
			{
				// This name may not exist
			}

			h.put("button", new PanelButton(_button, _buttonOver, ""));

			Element pressInfo = val.getChild("press");
			ElementIterator pressInfo_i = pressInfo.iterator() ;

			// As in the real panel, the last press entry's selectableId wins, and it stays 0 with
			// none.
			while(pressInfo_i.hasNext())
			{
				Element onePressInfo = pressInfo_i.next();

				selectableId = onePressInfo.getChild("selectableId").intValue();
			}

			h.put("selectableId", new Integer(selectableId));

			// 64 (Stop) and 2 (Go) go on row 6 in columns 4 and 3, with captions below on row 7.
			// 32 (Return), 16 (Select), 4 and 8 (the arrows) go on row 4 in columns 4, 3, 2 and 1,
			// with captions above on row 3. Any other value gets no dedicated button. Each action
			// passes the id as a string to onButtonPress.
			if(selectableId  == 64)
			{
				panelButton = new PanelButton(_menuStop, _stopPressed, _stopRollover, "");
				panelButton.addActionListener(new ActionListener()
						      		{ public void actionPerformed(ActionEvent ae){ onButtonPress("64");} });

				gbcv.gridwidth = 1;
				gbcv.gridheight = 1;
				gbcv.gridx = 4;
				gbcv.gridy = 6;
				virtualOpPanel.add( panelButton, gbcv );

				panelLabel = new PanelLabel( "Stop" );
				gbcv.gridx = 4;
				gbcv.gridy = 7;
				virtualOpPanel.add( panelLabel, gbcv );

			}
			else if(selectableId  == 2)
			{
				panelButton = new PanelButton(_menuGo, _goPressed, _goRollover, "");
				panelButton.addActionListener(new ActionListener()
							      { public void actionPerformed(ActionEvent ae){ onButtonPress("2");} } );
				// gbcv is shared, so this WEST anchor also applies to every component added after
				// the Go button.
				gbcv.anchor = GridBagConstraints.WEST;
				gbcv.gridx = 3;
				gbcv.gridy = 6;
				gbcv.gridwidth = 1;
				gbcv.gridheight = 1;

				virtualOpPanel.add(panelButton, gbcv );
				panelLabel = new PanelLabel( "Go" );
				gbcv.gridx = 3;
				gbcv.gridy = 7;
				virtualOpPanel.add( panelLabel, gbcv );
			}
			else if(selectableId  == 32)
			{
				gbcv.gridwidth = 1;
				gbcv.gridy = 4;

				panelButton = new PanelButton(_menuReturn, _returnPressed, _returnRollover, "");
				panelButton.addActionListener(new ActionListener()
							      { public void actionPerformed(ActionEvent ae){ onButtonPress("32");} } );

				gbcv.gridx = 4;
				virtualOpPanel.add( panelButton, gbcv );

				gbcv.gridy = 3;
				panelLabel = new PanelLabel( "Return" );
				virtualOpPanel.add( panelLabel, gbcv );
			}
			else if(selectableId  == 16)
			{
				gbcv.gridwidth = 1;
				gbcv.gridy = 4;

				panelButton = new PanelButton(_menuSelect, _selectPressed, _selectRollover, "");
				panelButton.addActionListener(new ActionListener()
							      { public void actionPerformed(ActionEvent ae){ onButtonPress("16");} } );
				// Adds a 4 pixel left margin to the Select image only.
				panelButton.setMargin(new Insets(0,4,0,0));
				gbcv.gridx = 3;
				virtualOpPanel.add( panelButton, gbcv );
				gbcv.gridy = 3;
				panelLabel = new PanelLabel( "Select" );
				virtualOpPanel.add( panelLabel, gbcv );
			}
			else if(selectableId  == 4)
			{
				gbcv.gridwidth = 1;
				gbcv.gridy = 4;
				panelButton = new PanelButton(_menuRight, _rightPressed, _rightRollover, "");
				panelButton.addActionListener(new ActionListener()
							      {public void actionPerformed(ActionEvent ae){ onButtonPress("4");} } );

				gbcv.gridx = 2;
				virtualOpPanel.add( panelButton, gbcv );

				gbcv.gridy = 3;
				// The right-arrow image is captioned MenuMinus, and the left-arrow image (id 8)
				// MenuPlus.
				panelLabel = new PanelLabel( "MenuMinus" );
				virtualOpPanel.add( panelLabel, gbcv );

			}
			else if(selectableId  == 8)
			{
				panelButton = new PanelButton(_menuLeft, _leftPressed, _leftRollover, "");
				panelButton.addActionListener(new ActionListener()
							      { public void actionPerformed(ActionEvent ae){ onButtonPress("8");} } );

				gbcv.gridwidth = 1;
				gbcv.gridx = 1;
				gbcv.gridy = 4;

				virtualOpPanel.add( panelButton, gbcv );

				gbcv.gridy = 3;
				panelLabel = new PanelLabel( "MenuPlus" );
				virtualOpPanel.add( panelLabel, gbcv );
			}
		}
		virtualOpPanel.setBounds(0, 0, 600, 400);
		return virtualOpPanel;
	}

	/**
	 * Applies a panelData update. Each child named real updates the real panel's LEDs, each child
	 * named virtual drives the single indicator, and other children are skipped. ledOnOff and
	 * ledflash live outside the loops, so a virtual LED without a state reuses the last values
	 * read in either section.
	 */
	public void event(String objectName, String dataName, Element value)
	{
		String   key ;
		Element   val ;
		int	  ledOnOff = 0;
		int	  ledflash = 0;

		ElementIterator tx_i = value.iterator() ;

		while(tx_i.hasNext())
		{
			key = tx_i.nextName();
			val = tx_i.next();

			if (key.equals("real"))
			{
				try
				{
					// A missing leds, state, duration or onOff child throws
					// NoSuchElementException. The empty catch then abandons the remaining LEDs of
					// this section but not later sections.
					Element leds = val.getChild("leds");

					ElementIterator leds_i = leds.iterator();

					while (leds_i.hasNext())
					{
						String ledKey = leds_i.nextName();
						Element ledValue = leds_i.next();
						// Only the first state entry is read.
						ElementIterator state_i = ledValue.getChild("state").iterator();

						// LEDs without a state are left unchanged
						if(!state_i.hasNext())
							continue;
						Element stateInfo	= state_i.next();
						ledflash			= stateInfo.getChild("duration").intValue();
						ledOnOff			= stateInfo.getChild("onOff").intValue();

						// ledKey is the same child name realOpPanel used as the key, which matches
						// this update to its label.
						Hashtable h = (Hashtable) ledHashReal.get(ledKey);
						JLabel led = (JLabel) h.get("label");

						// LEDs 0 and 5 use the green icons
						if(ledKey.equals("0") || ledKey.equals("5"))
						{
							// For LEDs 0 and 5: both values zero turns the LED off, any positive
							// duration blinks green, and onOff 1 with no duration is steady green.
							// For example, onOff 2 with duration 0 changes nothing.
							if(ledOnOff == 0 && ledflash == 0) // OFF
								led.setIcon(_ledOff);
							else if(ledOnOff == 1 || ledflash > 0) // On or blinking
							{
								if(ledflash > 0)
									led.setIcon(_ledGreenBlink);
								else
									led.setIcon(_ledGreen);
							}
						}
						else if(ledOnOff == 0 && ledflash == 0)
							led.setIcon(_ledOff);
						else if(ledOnOff == 1 || ledflash > 0)
						{
							// For other LEDs: duration 1 to 1199 shows the slow blink, 1200 or
							// more the fast blink, and onOff 1 with duration 0 or below is steady
							// yellow. For example, 800 gives _ledSlowBlink and 1500 gives
							// _ledBlink.
							if(ledflash > 0 && ledflash < 1200)
							{
								led.setIcon(_ledSlowBlink);
							}
							else if(ledflash >= 1200)
							{
								led.setIcon(_ledBlink);
							}
							else
							{
								led.setIcon(_ledYellow);
							}
						}
					}
				}
				catch(core.NoSuchElementException e){}
				continue;
			}
			if (key.equals("virtual"))
			{
				try
				{
					Element leds = val.getChild("leds");

					ElementIterator leds_i = leds.iterator();

					while(leds_i.hasNext())
					{
						// Child names are not read. Every virtual LED targets the same indicator,
						// so the last LED with a non-zero state decides its icon.
						Element ledValue = leds_i.next();
						ElementIterator state_i = ledValue.getChild("state").iterator();
						if(state_i.hasNext())
						{
							Element stateInfo = state_i.next();
							ledflash		= stateInfo.getChild("duration").intValue();
							ledOnOff = stateInfo.getChild("onOff").intValue();
						}

						// Both values zero leaves the indicator as it was, so an update never
						// switches it off.
						if(ledOnOff == 0 && ledflash == 0)
						{
							;
						}
						else if(ledOnOff == 1 || ledflash > 0)
						{
							if(ledflash > 0 ) // Blinking
								_indicator.setIcon(_ledGreenBlink);
							else
								_indicator.setIcon(_ledGreen);
						}
					}
				}
				catch(core.NoSuchElementException e){}
				continue;
			}
		}
		// Icons are set on the calling thread; only revalidate and repaint are queued on the Swing
		// event thread.
		SwingUtilities.invokeLater(new Runnable(){ public void run(){revalidate();  repaint(); }});
	}

	/**
	 * An OutputConduitException at any step is swallowed and skips the remaining steps. For
	 * example, a failed configuration call leaves the panel empty and unregistered.
	 */
	public void initialize()
	{
		try
		{
			// Passes a new ListElem as the call argument; the result must contain the section
			// children buildPanel() looks for.
			opPanelData = _conduit.callMethod( _printer+".configuration", "opPanel", new ListElem());

			buildPanel();

			// Registered only after buildPanel(), because event() looks up the tables and
			// _indicator that building fills.
			_conduit.addObserver( _printer, "panelData" , this);

			Element _theElement = _conduit.callMethod( _printer+".remoteOpPanel", "panelData" );
			// Replays the current state through the same path as pushed updates, so the icons
			// reflect the device rather than the build-time defaults.
			event(_printer, "panelData", _theElement);
		}
		catch(OutputConduitException e){}
	}


	/**
	 * Stops event() calls by removing the observer added in initialize(), using the same printer
	 * and data name.
	 */
	public void shutDown()
	{
		super.shutDown();

		_conduit.removeObserver( _printer, "panelData", this, new RemoveObserverAdapter() );
	}



	/**
	 * Only stores the conduit and printer name. initialize() must follow before the panel shows
	 * anything.
	 */
	public OpPanelTx(OutputConduit conduit, String printer )
	{
		super(conduit, printer );
		_printer	= printer;
		_conduit	= conduit;
	}
}
