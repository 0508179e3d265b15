/*
 * Builds a two-part printer operator panel in Swing from a configuration Element fetched through
 * an OutputConduit, then keeps its icons in step with "panelData" events from the same conduit.
 * initialize fetches the configuration and calls buildPanel, which hands the "real" child to
 * realOpPanel and the "virtual" child to virtualOpPanel. realOpPanel creates the continue and
 * cancel-style buttons and the status LED labels, storing them in string-keyed Hashtables. event
 * later reads those tables, plus listenerForContinue and _indicator, to swap icons. Because of
 * this, the panel must be built before any event is handled, and shutDown removes the observer
 * that initialize registered.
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
import core.NoSuchElementException;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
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

/**
 * The EventListener interface lets the conduit deliver "panelData" notifications to event once
 * initialize has registered this instance as an observer.
 */
public class OpPanelEx extends BaseOpPanel implements EventListener {
	static ImageIcon continueLedOffBlack;
	static ImageIcon continueLedOffShort;
	static ImageIcon continueLedOffLong;
	static ImageIcon continueLedOffDouble;
	static ImageIcon continueLedOffRoll;
	static ImageIcon continueLedOnBlue;
	static ImageIcon continueLedOnBlueShort;
	static ImageIcon continueLedOnBlueLong;
	static ImageIcon continueLedOnBlueDouble;
	static ImageIcon continueLedOnBlueRoll;
	static ImageIcon continueLedOnBlueBlink;
	static ImageIcon continueLedOnBlueBlinkShort;
	static ImageIcon continueLedOnBlueBlinkLong;
	static ImageIcon continueLedOnBlueBlinkDouble;
	static ImageIcon continueLedOnBlueBlinkRoll;
	static ImageIcon cancelNormal;
	static ImageIcon cancelShort;
	static ImageIcon cancelLong;
	static ImageIcon cancelDouble;
	static ImageIcon cancelRoll;
	static ImageIcon ledOff;
	static ImageIcon ledBlue;
	static ImageIcon ledBlueBlinkFast;
	static ImageIcon ledBlueBlinkSlow;
	static ImageIcon ledOrange;
	static ImageIcon ledOrangeBlinkFast;
	static ImageIcon ledOrangeBlinkSlow;
	static ImageIcon data;
	static ImageIcon tonerlow;
	static ImageIcon loadremove;
	static ImageIcon paperjam;
	static ImageIcon error;
	/**
	 * Each five-slot icon set holds normal, short, long, double and roll images in slots 0 to 4,
	 * as filled by the constructor; event uses slot 0 as the plain face and slot 4 as the rollover
	 * face.
	 */
	static ImageIcon continueLedOff_Icons[] = new ImageIcon[5];
	static ImageIcon continueLedOnBlue_Icons[] = new ImageIcon[5];
	static ImageIcon continueLedOnBlueBlink_Icons[] = new ImageIcon[5];
	static ImageIcon cancel_Icons[] = new ImageIcon[5];
	/**
	 * Slot i holds the fixed image drawn beside status LED row i of the real panel, where row i is
	 * the LED whose id is i plus 2.
	 */
	static ImageIcon _ledIconArray[] = new ImageIcon[5];	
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
	 * These are static, so every virtualOpPanel call overwrites them for all instances; the
	 * per-instance copy that reaches the LCD proxy is the one in lcdPanelHash.
	 */
	static int lcdLength, lcdHeight;

	static final String PATH =  "/graphics/oppanel/goptx/";
	/**
	 * Base folder for the continue, cancel, LED and status images loaded below.
	 */
	static final String PATH1 = "/graphics/oppanel/53/";
	/**
	 * Assigned in realOpPanel, and event calls it directly for LED id "1", so event cannot run
	 * before the real panel is built.
	 */
	ListenToButtonPressEx listenerForContinue;
	ListenToButtonPressEx listenerForCancel;
	
	/**
	 * Set by initialize from the printer's configuration and read only by buildPanel.
	 */
	private Element opPanelData;
	
	/**
	 * These texts must equal the child names in the configuration Element; any other child is
	 * ignored by buildPanel.
	 */
	private String realPanelDataString = "Real Panel Data";
	private String virtualPanelDataString = "Virtual Panel Data";
	private String _printer;
	private OutputConduit _conduit;
	private JPanel actualOpPanel;
	private JPanel virtualOpPanel;
	/**
	 * Key "0" is the continue button and keys "1" upward are the configured buttons; each value is
	 * a Hashtable with "button", optional "name" and, for real presses, "selectableId".
	 */
	Hashtable buttonHashReal = new Hashtable();
	Hashtable buttonHashVirtual = new Hashtable();	
	/**
	 * Keyed by LED id minus 2, so id "2" is key "0"; each value holds an optional "name" and the
	 * JLabel whose icon event changes.
	 */
	Hashtable ledHashReal = new Hashtable();
	Hashtable ledHashVirtual = new Hashtable();
	/**
	 * Parameter table handed to the LCD proxy request: the LCD length and height plus the printer
	 * name under "Target".
	 */
	Hashtable lcdPanelHash = new Hashtable();
	JPanel panelReal;
	JPanel panelVirtual;
	JLabel _indicator;
	PanelLabel panelLabel;
	PanelButton panelButton;

	VisualProxy _LCD;
	
	static {
	// Icons load once per class. If any load throws IOException, every field after it in this
	// block keeps null and the error is only printed.
	try
		{
		continueLedOffBlack = new ImageIcon( ImageLoader.getImage( PATH1 + "continueLedOffBlack.gif" ) );
		continueLedOffShort = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOffShort.gif" ) );
		continueLedOffLong = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOffLong.gif" ) );
		continueLedOffDouble = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOffDouble.gif" ) );
		continueLedOffRoll = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOffRoll.gif" ) );

		continueLedOnBlue = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlue.gif" ) );
		continueLedOnBlueShort = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueShort.gif" ) );
		continueLedOnBlueLong = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueLong.gif" ) );
		continueLedOnBlueDouble = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueDouble.gif" ) );
		continueLedOnBlueRoll = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueRoll.gif" ) );

		continueLedOnBlueBlink = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueBlink.gif" ) );
		continueLedOnBlueBlinkShort = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueBlinkShort.gif" ) );
		continueLedOnBlueBlinkLong = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueBlinkLong.gif" ) );
		continueLedOnBlueBlinkDouble = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueBlinkDouble.gif" ) );
		continueLedOnBlueBlinkRoll = new ImageIcon( ImageLoader.getImage(PATH1 + "continueLedOnBlueBlinkRoll.gif" ) );

		cancelNormal = new ImageIcon( ImageLoader.getImage(PATH1 + "cancelNormal.gif" ) );
		cancelShort = new ImageIcon( ImageLoader.getImage(PATH1 + "cancelShort.gif" ) );
		cancelLong = new ImageIcon( ImageLoader.getImage(PATH1 + "cancelLong.gif" ) );
		cancelDouble = new ImageIcon( ImageLoader.getImage(PATH1 + "cancelDouble.gif" ) );
		cancelRoll = new ImageIcon( ImageLoader.getImage(PATH1 + "cancelRoll.gif" ) );

		ledOff = new ImageIcon( ImageLoader.getImage(PATH1 + "ledOff.gif" ) );
		ledBlue = new ImageIcon( ImageLoader.getImage(PATH1 + "ledBlue.gif" ) );
		ledBlueBlinkFast = new ImageIcon( ImageLoader.getImage(PATH1 + "ledBlueBlinkFast.gif" ) );
		ledBlueBlinkSlow = new ImageIcon( ImageLoader.getImage(PATH1 + "ledBlueBlinkSlow.gif" ) );
		ledOrange = new ImageIcon( ImageLoader.getImage(PATH1 + "ledOrange.gif" ) );
		ledOrangeBlinkFast = new ImageIcon( ImageLoader.getImage(PATH1 + "ledOrangeBlinkFast.gif" ) );
		ledOrangeBlinkSlow = new ImageIcon( ImageLoader.getImage(PATH1 + "ledOrangeBlinkSlow.gif" ) );
		
		data = new ImageIcon( ImageLoader.getImage( PATH1 + "data.gif" ) );
		tonerlow = new ImageIcon( ImageLoader.getImage( PATH1 + "tonerlow.gif" ) );
		loadremove = new ImageIcon( ImageLoader.getImage( PATH1 + "loadremove.gif" ) );
		paperjam = new ImageIcon( ImageLoader.getImage( PATH1 + "paperjam.gif" ) );
		error = new ImageIcon( ImageLoader.getImage( PATH1 + "error.gif" ) );
		
		// This order decides which image appears next to which status LED row in realOpPanel.
		_ledIconArray[0] = data;
		_ledIconArray[1] = tonerlow;
		_ledIconArray[2] = loadremove;
		_ledIconArray[3] = paperjam;
		_ledIconArray[4] = error;
		
		// These images use full paths in their own folders instead of PATH1.
		_powerOn = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/PowerOn.gif" ) );
		_powerBusy = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/PowerBusy.gif" ) );
		_bulb = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/Bulb.gif" ) );
		_menuGo = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/MenuGo.gif" ) );
		_goPressed = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/GoPressed.gif" ) );
		_goRollover = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/GoRollover.gif" ) );
		_menuStop = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/MenuStop.gif" ) );
		_stopPressed = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/StopPressed.gif" ) );
		_stopRollover = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optras/StopRollover.gif" ) );
		_menuLeft = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/MenuLeft.gif" ) );
		_leftPressed = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/LeftPressed.gif" ) );
		_leftRollover = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/LeftRollover.gif" ) );
		_menuRight = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/MenuRight.gif" ) );
		_rightPressed = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/RightPressed.gif" ) );
		_rightRollover = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/RightRollover.gif" ) );
		_menuSelect = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/MenuSelect.gif" ) );
		_selectPressed = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/SelectPressed.gif" ) );
		_selectRollover = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/SelectRollover.gif" ) );
		_menuReturn = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/MenuReturn.gif" ) );
		_returnPressed = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/ReturnPressed.gif" ) );
		_returnRollover = new ImageIcon( ImageLoader.getImage( "/graphics/oppanel/optrat/ReturnRollover.gif" ) );

		}
	catch( IOException e )
		{
		System.err.println(
			"Error loading Generic Op-Panel images: " + e.getMessage() );
		e.printStackTrace( System.err );
		}
	
}
	
	/**
	 * Adds the real panel first and the virtual panel second, whatever order the configuration
	 * lists them in. panelReal and panelVirtual hold the result of the last child with each name.
	 */
	void buildPanel()	
	{
		// Left-aligned flow with a 20-pixel horizontal gap and no vertical gap, so the two panels
		// sit side by side.
		setLayout(new FlowLayout(FlowLayout.LEFT, 20, 0));		
		ElementIterator panelElement = opPanelData.iterator();
		while(panelElement.hasNext())
		{
			
			String dataString = panelElement.nextName();
			Element element = panelElement.next();
			
			if(dataString.equals(realPanelDataString))
			{
				panelReal = (JPanel)realOpPanel(element);
			}
			else if(dataString.equals(virtualPanelDataString))
			{				
				panelVirtual = (JPanel)virtualOpPanel(element);
			}	
	
		}						
			
		add(panelReal);
		add(panelVirtual);
		
	}//buildPanel	
	
	/**
	 * Reads the LEDs first, because LED id "1" becomes the continue button under key "0". It then
	 * reads the buttons under keys "1" upward, and only after that lays everything out by counting
	 * keys. The layout loops fetch keys "0" to size-1, so the configuration must yield contiguous
	 * keys.
	 */
	public Component realOpPanel(Element realElem)
	{
		actualOpPanel = new JPanel(new GridBagLayout());
		
		actualOpPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 2),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
	
		//Constrains usage for placing Image and Status Label
		GridBagConstraints cons = new GridBagConstraints();
		// A fixed dark gray, unlike the virtual panel, which uses BaseOpPanel.BACKGROUND.
		actualOpPanel.setBackground( new Color(115,115,115));
		cons.fill = GridBagConstraints.NONE;
		cons.ipadx = 0;
		cons.ipady = 0;
		cons.weightx = 0.0D;
		cons.weighty = 0.0D;
		cons.gridwidth  = 1;
		cons.gridheight = 1;
		cons.gridy = 0;
		cons.gridx = 0;
		/*LedsList Start*/
		int i=0;
		Element led = realElem.getChild("leds");
		ElementIterator it = led.iterator();		
		while(it.hasNext())
		{
			Element led1 = it.next();
			// The id is compared as text, so "1" matches but "01" does not.
			String index=led1.getChild("id").stringValue();						
			// LED "1" is the continue button, the others are status LEDs
			if (index.equals("1"))
			{
				PanelButton b0;
				Hashtable hash = new Hashtable();
			
				// The table is stored before it is filled; the later puts still show up because
				// the map holds the same Hashtable object.
				buttonHashReal.put("0",hash);
				try
				{
					// The name is optional: a NoSuchElementException here is swallowed, and the
					// entry simply has no "name" key.
					hash.put("name", led1.getChild("name").stringValue());
				}
				catch (NoSuchElementException ex){}
			
				// The continue button starts with the LED-off face and its rollover image; event
				// replaces both through listenerForContinue once LED state arrives.
				b0 = new PanelButton(OpPanelEx.this, continueLedOffBlack, continueLedOffRoll, "");
				hash.put( "button", b0 );
			
			
				// Only press entries whose buttonType is "real" set selectableId, and if several
				// match, the last one wins.
				ElementIterator itEvent = led1.getChild("press").iterator();		
				while(itEvent.hasNext())
				{
					Element pressElement=itEvent.next();
					if(pressElement.hasChild("buttonType"))
					{
						if(pressElement.getChild("buttonType").stringValue().equals("real"))
						{
							int pressId = pressElement.getChild("selectableId").intValue();
							hash.put("selectableId", new Integer(pressId));
						}
					}
				}
			
			}//if one
			else
			{
				Hashtable hash = new Hashtable();
				// Status LED ids shift down by two, so id "3" becomes key "1". A non-numeric id
				// throws NumberFormatException from parseInt.
				int index2 = Integer.parseInt(index)-2;
				String newIndex = String.valueOf(index2);
			
				ledHashReal.put(newIndex,hash);
				try
				{
					hash.put("name", led1.getChild("name").stringValue());
				}
				catch (NoSuchElementException ex){}
			
				hash.put("label", new javax.swing.JLabel());
			}
		}
	
		/*LedsList Finish*/
			
		/*ButtonList Start*/
	
		Element leds  = realElem.getChild("buttons");
		ElementIterator it1 = leds.iterator();		
		while(it1.hasNext())
		{
			// Button child names shift up by one, so name "0" becomes key "1", leaving key "0" for
			// the continue button registered above.
			String index1=it1.nextName();
			int index3 = Integer.parseInt(index1)+1;
			String newIndex1 = String.valueOf(index3);
			Element led1 = it1.next();
					
			Hashtable hash = new Hashtable();
			buttonHashReal.put(newIndex1,hash);
			try
			{
				hash.put("name", led1.getChild("name").stringValue());
			}
			catch (NoSuchElementException ex){}
		
			// Every configured button gets the cancel images, whatever its name.
			PanelButton b0 = new PanelButton(OpPanelEx.this, cancelNormal, cancelRoll, "");
			hash.put( "button", b0);
		
			ElementIterator itEvent = led1.getChild("press").iterator();		
			while(itEvent.hasNext())
			{
				Element pressElement=itEvent.next();
				if(pressElement.hasChild("buttonType"))
				{
					if(pressElement.getChild("buttonType").stringValue().equals("real"))
					{
						int pressId = pressElement.getChild("selectableId").intValue();
						hash.put("selectableId",new Integer(pressId));
					}
				}
			}
		
		
		}
	
		/*ButtonList Finish*/
		int buttonListSize = buttonHashReal.size();
		// Walks keys in numeric order. Every key other than "0" overwrites listenerForCancel, so
		// that field ends up holding the listener of the highest key; with keys 0, 1 and 2 it is
		// the one for "2".
		for ( i = 0; i < buttonListSize; i++ ) 
		{
			String h1 = new Integer(i).toString();
			PanelButton button = (PanelButton)((Hashtable)buttonHashReal.get(h1)).get("button");
			
			if(h1.equals("0"))
			{
				listenerForContinue = new ListenToButtonPressEx(h1,OpPanelEx.this);
				button.addMouseListener(listenerForContinue);
			}
			else
			{
				listenerForCancel = new ListenToButtonPressEx(h1,OpPanelEx.this);
				button.addMouseListener(listenerForCancel);
			}
		
			// The continue button goes in column 1 and all others in column 0, one row each. With
			// keys "0" and "1", continue lands at (1,0) and the next button at (0,1).
			cons.gridx = 0;
			if(h1.equals("0"))
			{
			cons.gridx = 1;
			}
			actualOpPanel.add( button, cons );
			cons.gridy++;
		}
	
	
		
		JLabel _indicatorLabel = new JLabel(" ");
		// Moves two rows below the last button row before adding the blank spacer label.
		cons.gridy += 2;
		actualOpPanel.add( _indicatorLabel, cons );
		
		
		int ledListSize = ledHashReal.size();
		//Constraints usage for placing Led & corresponding Image
	
		cons.ipadx = 0;
		cons.ipady = 0;
		cons.weightx = 0.0D;
		cons.weighty = 0.0D;
		cons.gridwidth  = 1;
		cons.gridheight = 1;
		// These insets stay in cons for every LED cell added after this point.
		cons.insets = new Insets(3, 1, 3, 1);		
	
		//LED Table Creation
		for ( i = 0; i < ledListSize; i++ ) 
		{
			cons.gridx = 0;
			cons.gridy ++;
		
			String h1 = new Integer(i).toString();
			JLabel l1 = (JLabel)((Hashtable)ledHashReal.get(h1)).get("label");
			actualOpPanel.add( l1, cons );		
	
			JLabel l2 = new JLabel();
			l2.setIcon(_ledIconArray[i]);
		
			cons.gridx = 1;
			actualOpPanel.add( l2, cons );
		}
	
	
		// Inside the Runnable, revalidate and repaint resolve to the enclosing OpPanelEx, so the
		// whole panel is refreshed later on the event dispatch thread.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				revalidate();
				repaint();
			}
		} );  // invokeLater
	
		actualOpPanel.setBounds(0,0, 855,603);
	
		return actualOpPanel;
	}
	
	/**
	 * Reads the LCD size and requests the LCD from the conduit as a visual proxy. It then stores
	 * geometry for each virtual LED and button, and places one image button per recognised
	 * selectableId at a fixed grid cell. Because cons1 is reused, each placement inherits any
	 * field not reset beforehand.
	 */
	public Component virtualOpPanel(Element virtualElem)
	{
		// The lcd child with its length and height is required; a missing child fails through
		// getChild before any widget is built.
		lcdLength = virtualElem.getChild("lcd").getChild("length").intValue();
		lcdHeight = virtualElem.getChild("lcd").getChild("height").intValue();
	
		lcdPanelHash.put("length", new Integer(lcdLength));
		lcdPanelHash.put("height", new Integer(lcdHeight));
		lcdPanelHash.put("Target", _printer);
	
	
		virtualOpPanel = new JPanel(new GridBagLayout());
		virtualOpPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 2),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			
		virtualOpPanel.setBackground( BaseOpPanel.BACKGROUND );		
		
		//Constraints usage for placing Image and Status Label
		GridBagConstraints cons1 = new GridBagConstraints();
		cons1.fill = GridBagConstraints.NONE;
		cons1.ipadx = 0;
		cons1.ipady = 0;
		cons1.weightx = 0.0D;
		cons1.weighty = 0.0D;
		
		// The proxy returned for this class name is added as a JComponent spanning six columns of
		// row 1, so it must be a Swing component.
		_LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", lcdPanelHash);
		cons1.gridx = 1;
		cons1.gridy = 1;
		cons1.gridwidth  = 6;
		cons1.gridheight = 1;	
		virtualOpPanel.add( (JComponent)_LCD, cons1 );
		
		cons1.gridy = 2;
		cons1.gridwidth  = 1;
		JLabel blank = new JLabel(" ");
		virtualOpPanel.add( blank, cons1);
		
		
		// Each LED is stored under its child name. height, length, upperLeftX and upperLeftY are
		// required, while name is optional.
		Element led  = virtualElem.getChild("leds");
		ElementIterator it2 = led.iterator();		
		while(it2.hasNext())
		{
		
			String index2=it2.nextName();
			Element led2 = it2.next();
					
			Hashtable hash = new Hashtable();
			ledHashVirtual.put(index2,hash);
			hash.put("height", new Integer(led2.getChild("height").intValue()));
			hash.put("length", new Integer(led2.getChild("length").intValue()));
			hash.put("upperLeftX", new Integer(led2.getChild("upperLeftX").intValue()));
			hash.put("upperLeftY", new Integer(led2.getChild("upperLeftY").intValue()));
		
			try
			{				
				hash.put("name", led2.getChild("name").stringValue());
			}
			catch (NoSuchElementException ex){}
			hash.put("label", new javax.swing.JLabel());
		}
		// Starts as the plain LED-off image; event replaces it with the style of the last lit or
		// blinking status LED.
		_indicator = new JLabel( ledOff );
		cons1.gridx = 1;
		cons1.gridy = 6;
		virtualOpPanel.add( _indicator, cons1 );
	
		Element buttons  = virtualElem.getChild("buttons");
		ElementIterator it1 = buttons.iterator();		
		while(it1.hasNext())
		{
			
			
			String it7=it1.nextName();
			Element button = it1.next();
			// Stays 0 when the button has no press entries. Zero matches no branch below, so such
			// a button gets no visible widget.
			int selectableId = 0;		
			Hashtable hash = new Hashtable();
			buttonHashVirtual.put(it7,hash);
			hash.put("height", new Integer(button.getChild("height").intValue()));
			hash.put("length", new Integer(button.getChild("length").intValue()));
			hash.put("upperLeftX", new Integer(button.getChild("upperLeftX").intValue()));
			hash.put("upperLeftY", new Integer(button.getChild("upperLeftY").intValue()));
		
			try
			{
				hash.put("name", button.getChild("name").stringValue());
			}
			catch (NoSuchElementException ex){}
			
			hash.put("button", new PanelButton( OpPanelEx.this, continueLedOffBlack, continueLedOffRoll, "" ));
			
			ElementIterator itEvent = button.getChild("press").iterator();		
			while(itEvent.hasNext())
			{
				Element pressElement=itEvent.next();
				// Unlike the real panel, buttonType is not checked here, and the last press
				// entry's selectableId wins.
				selectableId = pressElement.getChild("selectableId").intValue();
				
			}
			hash.put("selectableId",new Integer(selectableId));	
	
			// selectableId picks the image set, caption and cell. 8 and 4 sit at (1,4) and (2,4),
			// and 16 and 32 at (3,4) and (4,4), with captions above in row 3. 2 and 64 sit at
			// (3,6) and (4,6), with captions below in row 7, beside the indicator at (1,6).
			if(selectableId == 2)
			{
				panelButton = new PanelButton(OpPanelEx.this, _menuGo, _goPressed,_goRollover,"");
				panelButton.addActionListener(  
						new ActionListener() {
							public void actionPerformed(ActionEvent event) 
							{
								// The id is passed as text, matching the branch that built this
								// button.
								onButtonPress("2");
							}
						}
				);
				
				// The WEST anchor stays in cons1 for every component added after this, so widgets
				// placed before a Go button stay centered and later ones are anchored west.
				cons1.anchor = GridBagConstraints.WEST;					
				cons1.gridx = 3;
				cons1.gridy = 6;
				cons1.gridwidth  = 1;
				cons1.gridheight = 1;
				virtualOpPanel.add( panelButton, cons1 );
			
				//Label to show the function name
				panelLabel = new PanelLabel(OpPanelEx.this, "Go");
				cons1.gridx = 3;
				cons1.gridy = 7;	
				virtualOpPanel.add( panelLabel, cons1 );
				
			}
			else if(selectableId == 64)
			{	
				// Each branch sets its own gridwidth, gridx and gridy because cons1 carries the
				// previous branch's values.
				panelButton = new  PanelButton(OpPanelEx.this, _menuStop, _stopPressed,_stopRollover, "" );
				panelButton.addActionListener(  
					new ActionListener() {
						public void actionPerformed(ActionEvent event) 
						{
							onButtonPress("64");
						}
					}
				);
				
				cons1.gridwidth  = 1;
				cons1.gridheight = 1;
				cons1.gridx = 4;
				cons1.gridy = 6;
				
				virtualOpPanel.add( panelButton, cons1 );
				
				panelLabel = new PanelLabel(OpPanelEx.this, "Stop");
				cons1.gridx = 4;
				cons1.gridy = 7;	
				virtualOpPanel.add( panelLabel, cons1 );			
				
			}
			else if(selectableId == 8)
			{
				panelButton  = new PanelButton(OpPanelEx.this, _menuLeft, _leftPressed,_leftRollover,"");
				panelButton.addActionListener(  
						new ActionListener() {
							public void actionPerformed(ActionEvent event) 
							{
								onButtonPress("8");
							}
						}
				 );
				cons1.gridwidth  = 1;
				cons1.gridx = 1;
				cons1.gridy = 4;			
				virtualOpPanel.add( panelButton, cons1 );
				
				//Label to show the function name
				panelLabel = new PanelLabel(OpPanelEx.this, "MenuPlus");
				// Only gridy changes, so the caption sits in the same column one row above its
				// button.
				cons1.gridy = 3;
				virtualOpPanel.add( panelLabel, cons1 );							
			}
			else if(selectableId == 4)
			{
				panelButton = new PanelButton(OpPanelEx.this, _menuRight, _rightPressed,_rightRollover, "" );
				panelButton.addActionListener(  
						new ActionListener() {
							public void actionPerformed(ActionEvent event) 
							{
								onButtonPress("4");
							}
						}
				);
				cons1.gridwidth  = 1;				
				cons1.gridx = 2;
				cons1.gridy = 4;
				virtualOpPanel.add( panelButton, cons1 );
				
				//Label to show the function name
				panelLabel = new PanelLabel(OpPanelEx.this, "MenuMinus");
				cons1.gridy = 3;
				virtualOpPanel.add( panelLabel, cons1 );			
			
			}
			else if(selectableId == 16)
			{
				panelButton = new PanelButton(OpPanelEx.this, _menuSelect, _selectPressed,_selectRollover, "" );
				
				 
				panelButton.addActionListener(  
						new ActionListener() {
							public void actionPerformed(ActionEvent event) 
							{
								onButtonPress("16");
							}
						}
				);
				// A 4-pixel left margin is applied to the select button only.
				panelButton.setMargin(new Insets(0, 4, 0, 0));
			
				cons1.gridwidth  = 1;
				cons1.gridx = 3;
				cons1.gridy = 4;
				virtualOpPanel.add( panelButton, cons1 );
			
				panelLabel = new PanelLabel(OpPanelEx.this, "Select");
				cons1.gridy = 3;
				virtualOpPanel.add( panelLabel, cons1 );   
				
			}
			else if(selectableId == 32)
			{
				panelButton = new PanelButton(OpPanelEx.this, _menuReturn, _returnPressed,_returnRollover, "" );
				
		
				panelButton.addActionListener(  
						new ActionListener() {
							public void actionPerformed(ActionEvent event) 
							{
								onButtonPress("32");
							}
						}
				);
				
				cons1.gridwidth  = 1;
				cons1.gridx = 4;
				cons1.gridy = 4;
				virtualOpPanel.add( panelButton, cons1 );
			
				panelLabel = new PanelLabel(OpPanelEx.this, "Return");
				cons1.gridy = 3;
				virtualOpPanel.add( panelLabel, cons1 );
			
			
			}		
			
		}
	
		virtualOpPanel.setBounds(0,0, 600,400);	
		return virtualOpPanel;
	
	}
	
	/**
	 * Only the "real" child is read. For each LED, the values of its last state entry are kept,
	 * and the id then overrides any color derived from them. Id "1" updates the continue button's
	 * icon set through listenerForContinue; other ids update their status label and may update
	 * _indicatorStyle.
	 */
	public void event(String target, String eventName, Element value)
	{
		// These are declared once for the whole call, so an LED with no state entries reuses the
		// duration and onOff of the LED before it.
		int duration=0,onOff=0,blue=0,green=0,red=0;
		String color = null;
		// Only lit or blinking status LEDs replace this, and an off LED does not reset it. If LED
		// 3 is steady orange and LED 4 is then off, the indicator still shows ledOrange.
		ImageIcon _indicatorStyle = ledOff;
		ElementIterator panelElement = value.iterator();
		
		while(panelElement.hasNext())
		{
		
			String dataString = panelElement.nextName();
			Element panelElem = panelElement.next();
		
			if(dataString.equals("real"))
			{
				try
				{
					Element led  = panelElem.getChild("leds");
					ElementIterator it = led.iterator();									
					while(it.hasNext())
					{
						Element ledElement = it.next();
						String indexStr = ledElement.getChild("id").stringValue();
						ElementIterator it1 = ledElement.getChild("state").iterator();									
						while(it1.hasNext())
						{
							Element stateElement = it1.next();
							duration = stateElement.getChild("duration").intValue();
							onOff = stateElement.getChild("onOff").intValue();
							blue = stateElement.getChild("color").getChild("blue").intValue();
							green = stateElement.getChild("color").getChild("green").intValue();
							red = stateElement.getChild("color").getChild("red").intValue();
							// Only these three exact RGB triples set a color; any other triple
							// leaves color as it was.
							if (blue == 255 && green == 0 && red == 0)
							{
								color = "blue";
							}
							else if (blue == 0 && green == 255 && red == 0)
							{
								color = "green";
							}
							else if (blue == 0 && green == 156 && red == 255)
							{
								color = "orange";
							}
						}
						// LEDs "1" and "2" are shown in blue, all others in orange
						if( indexStr.equals("1") || indexStr.equals("2"))
						{
							color = "blue";
						}
						else
						{
							color = "orange";
						}
				
						if(indexStr.equals("1"))
						{
							// A duration of 0 means steady, and onOff chooses the off or on icon
							// set. Any nonzero duration selects the blinking set.
							if(duration == 0)
							{	
								if(onOff == 0)
								{
									listenerForContinue.populateIconHashtable(continueLedOff_Icons);	
									listenerForContinue.setIcon (continueLedOff_Icons[0]);
									listenerForContinue.setRolloverIcon (continueLedOff_Icons[4]);											
								}
								else
								{
									if(color.equals("blue"))
									{
										listenerForContinue.populateIconHashtable(continueLedOnBlue_Icons);
										listenerForContinue.setIcon (continueLedOnBlue_Icons[0]);
										listenerForContinue.setRolloverIcon (continueLedOnBlue_Icons[4]);											
									}
								} 
							}
							else
							{
								if(color.equals("blue"))
								{
									listenerForContinue.populateIconHashtable(continueLedOnBlueBlink_Icons);
									listenerForContinue.setIcon (continueLedOnBlueBlink_Icons[0]);
									listenerForContinue.setRolloverIcon (continueLedOnBlueBlink_Icons[4]);
																			
								}
							}							
							
						}
						else
						{
							// Uses the same id-minus-2 mapping as realOpPanel, so id "4" updates
							// the label stored under key "2".
							String index1 = String.valueOf(Integer.parseInt(indexStr)-2);
						
							JLabel label =((JLabel)((Hashtable)ledHashReal.get(index1)).get("label"));
							if(duration == 0)
							{   
								if(onOff == 0)
								{
									label.setIcon( ledOff );
								}
								else
								{
									if(color.equals("blue"))
									{
										label.setIcon( ledBlue );
										_indicatorStyle = ledBlue;
									}
									else if (color.equals("orange"))
									{
										label.setIcon( ledOrange );
										_indicatorStyle = ledOrange;
									}
								}
							}
							else
							{	if(duration<1200)
							{
								if(color.equals("blue"))
								{
									label.setIcon( ledBlueBlinkFast );
									_indicatorStyle = ledBlueBlinkFast;
								}
								else if (color.equals("orange"))
								{
									label.setIcon( ledOrangeBlinkFast  );
									_indicatorStyle = ledOrangeBlinkFast;
								}
							}
							else
							{
								if(color.equals("blue"))
								{
									label.setIcon( ledBlueBlinkSlow  );
									_indicatorStyle = ledBlueBlinkSlow;
								}
								else if (color.equals("orange"))
								{
									label.setIcon( ledOrangeBlinkSlow );
									_indicatorStyle = ledOrangeBlinkSlow;
								}
								}
							}
						}
					}
		
				}
				catch (NoSuchElementException ex){ex.printStackTrace();}
			}
			// Runs once for every top-level child, real or not, using the style gathered so far.
			_indicator.setIcon( _indicatorStyle );
		}
		// Queues a revalidate and repaint of the whole panel on the event dispatch thread after
		// all icon changes.
		SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			} );  // invokeLater
	}
	
	/**
	 * The order matters. buildPanel creates the listeners and labels that event needs, the
	 * observer is registered next, and then the current panelData is fetched and applied, so the
	 * display starts in sync without waiting for a notification. Any OutputConduitException skips
	 * the remaining steps and is only printed.
	 */
	public void initialize()
	{		
		try
		{
			opPanelData = _conduit.callMethod( ( _printer + ".configuration" ), "opPanel", new ListElem() );
			buildPanel();
			
			
			_conduit.addObserver(_printer,"panelData",this);
			Element data = _conduit.callMethod(_printer+".remoteOpPanel","panelData");			
			event(_printer,"panelData",data);
		}
		catch (OutputConduitException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the observer with the same printer, event name and listener that initialize used.
	 */
	public void shutDown()
	{
		super.shutDown();
	
		_conduit.removeObserver(_printer,"panelData",this, new RemoveObserverAdapter());
	}
	
	/**
	 * Keeps the conduit and printer name for later calls, and fills the shared static icon arrays
	 * in normal, short, long, double and roll order. Each new instance rewrites those arrays with
	 * the same static icons.
	 */
	public OpPanelEx(OutputConduit conduit, String printer)
	{
		super(conduit, printer);		
		_printer = printer;		
		_conduit = conduit;
		
		continueLedOff_Icons[0] = continueLedOffBlack;
		continueLedOff_Icons[1] = continueLedOffShort;
		continueLedOff_Icons[2] = continueLedOffLong;
		continueLedOff_Icons[3] = continueLedOffDouble;
		continueLedOff_Icons[4] = continueLedOffRoll;
		
		continueLedOnBlue_Icons[0] = continueLedOnBlue;
		continueLedOnBlue_Icons[1] = continueLedOnBlueShort;
		continueLedOnBlue_Icons[2] = continueLedOnBlueLong;
		continueLedOnBlue_Icons[3] = continueLedOnBlueDouble;
		continueLedOnBlue_Icons[4] = continueLedOnBlueRoll;
		
		continueLedOnBlueBlink_Icons[0] = continueLedOnBlueBlink;
		continueLedOnBlueBlink_Icons[1] = continueLedOnBlueBlinkShort;
		continueLedOnBlueBlink_Icons[2] = continueLedOnBlueBlinkLong;
		continueLedOnBlueBlink_Icons[3] = continueLedOnBlueBlinkDouble;
		continueLedOnBlueBlink_Icons[4] = continueLedOnBlueBlinkRoll;
		
		cancel_Icons[0] = cancelNormal;
		cancel_Icons[1] = cancelShort;
		cancel_Icons[2] = cancelLong;
		cancel_Icons[3] = cancelDouble;
		cancel_Icons[4] = cancelRoll;
		
		
	}
	
}
