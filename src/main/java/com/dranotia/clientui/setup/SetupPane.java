/*
 * Builds the setup wizard: a step indicator (the sequence pane) sits above a card stack holding
 * one visual proxy per selected step, with a checkbox for disabling the wizard at the bottom. The
 * constructor reads the step list from the supplied hashtable and calls buildPanel, initialize
 * wires event registrations and shutDown removes them. eventOccurred is the hub: it tracks the
 * clean state and each step's completeness, moves the selection, and passes button states on to
 * its own listeners. synchronize saves every proxy, can start a device discovery run with a
 * profile received through event 13, and stores the checkbox state. event() turns the discovery
 * service's status and device notifications into progress events on the conduit's posted thread.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * SetupPane is a GUI interface for the setup wizard.
 */
public class SetupPane extends MVPanel implements SequencePaneListener, EventListener
{
	/**
	 * Step id that, when it appears in the selected steps, sets _discovery so that synchronize may
	 * offer to start a discovery run.
	 */
	static final String DISCOVERY_STEPID = "DeviceDiscovery";
	

    /**
     * Maps each key under the core "DeviceNode" node to its icon; event() looks icons up here by a
     * device's category key.
     */
    static HashMap _deviceTypeIcons = new HashMap( 5 );
	
    static ImageIcon[] TAB_ICON = new ImageIcon[4];

	static 
	{
		// Any IOException in this block abandons every load after it, so later TAB_ICON slots and
		// all device icons stay unset.
		try
		{
			TAB_ICON[0] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/WC.gif"));
			TAB_ICON[1] = new ImageIcon(ImageLoader.getImage("/graphics/printers.gif"));
			TAB_ICON[2] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/JT.gif"));
			TAB_ICON[3] = new ImageIcon(ImageLoader.getImage("/graphics/tasks/SL.gif"));

            Enumeration enumeration = VisualProxy._core.getKeys( "DeviceNode" );
            while (enumeration.hasMoreElements())
            {
                String key = (String) enumeration.nextElement();
                // The core value stored at "DeviceNode.<key>" is used as the image path for that
                // key.
                ImageIcon icon = new ImageIcon(ImageLoader.getImage(VisualProxy._core.
                                                       getValue( "DeviceNode."
                                                                 + key )) );
                _deviceTypeIcons.put(key, icon);
            }

		}
		catch (IOException ioEx)
		{
			System.err.println("Error loading DiscoveryPane icon: " + ioEx.getMessage());
		}
	}


	/**
	 * Reference to the sequence pane object.
	 */
	SequencePane _sequencePane;

	/**
	 * A vector of all of the panels used to create the sequence pane.
	 * stored in a vector for initialization.
	 */
	Vector _panelVector = new Vector(5, 1);

	/**
	 * Our CardLayout pane which holds each of the panels correlating with the
	 * sequence pane.
	 */
	private CardLayout _cardPane;

	/**
	 * A vector of all of the panels used in our CardLayout pane,
	 * stored in a vector for initialization.
	 */
	Vector _proxies = new Vector(5, 1);

	/**
	 * Supplied by the caller under "setupDisable"; synchronize saves its selection as the
	 * MarkVision DisableSetupDialog setting.
	 */
	MVPCheckBox _setupDisableCheckBox;
	
	/**
	 * private variable used to hold number of panels in the sequence pane.
	 */
	private int _numberOfPanels;

	/**
	 * private variable used to hold the value associated with the panel currently selected
	 * in the CardPane.
	 */
	private int _paneNumber;

	/**
	 * A vector for the status of every step.
	 */
	Vector _stepStatus = new Vector(5,2);

	/**
	 * This variable holds a list of the selected Steps, this will be used to create a menu
	 * item for every step.
	 */
	Vector _selectedSteps;
	/**
	 * Configuration table given to the constructor; this class reads the keys "selectedSteps",
	 * "font" and "setupDisable" from it.
	 */
	Hashtable _hash;

	/**
	 * Clean state reported by the panels through events 3 (clean) and 2 (not clean).
	 */
	private boolean _bClean;

	/**
	 * True when no step is marked as not complete.
	 */
	private boolean _bComplete;

	/**
	 * Card container whose cards are named "0" to "n-1", in the same order as _proxies and
	 * _panelVector.
	 */
	private JPanel _visualPanel;
	
	/**
	 * Set by buildPanel when the discovery step is among the selected steps.
	 */
	private boolean _discovery = false;
    /**
     * Counts newDevice notifications; the count goes into the "DiscoveredXNewDevices" message when
     * the task ends.
     */
    private int _discoveredCount = 0;
    /**
     * Cached object name returned by the GetPersistentData rule for "global", so synchronize
     * fetches it only once.
     */
    private String _globalData = null;
    /**
     * Discovery profile received from a panel through event 13; runDiscovery runs only when it is
     * set.
     */
    private MapElem _map = null;
    /**
     * Set when a step reports completion with the value "DiscoveryProfileChanged"; together with
     * _discovery it makes synchronize ask whether to start discovery.
     */
    private boolean _profileConfigured = false;
    private int _removedCount = 0;
    /**
     * Set only when the user answers yes in synchronize's confirmation dialog.
     */
    private boolean _runDiscovery = false;

	/** *******************************************************
	 * event - handles discovery task status and device events.
	 **********************************************************/
	public void event(final String objName, String eventName, Element e)
	{
		// Only "taskStatus", "deviceRemoved" and "newDevice" are observed (see runDiscovery), so
		// the final branch handles new devices.
		if (eventName.equals("taskStatus"))
		{
			try
			{
				// The first child of the status element holds the task state; any other state,
				// such as a running one, is ignored.
				String state = e.getChild(0).stringValue();
				if (state.equals("complete") || state.equals("stopped"))
				{
					setEnabled(true);
                    _conduit.post(new Runnable() {
                        public void run()
                        {
                            // These events are raised from the posted Runnable, so the Runnable is
                            // their source; 3 marks the pane clean, 7 and 8 carry status texts, 12
                            // ends the discovery display and 13 carries a string that the event-13
                            // branch does not handle, so it goes to the listeners.
                            eventOccurred(this, new String(), 3);
                            RemoveObserverAdapter removeObserverAdapter = new RemoveObserverAdapter();
                            eventOccurred( this,
                            			   VisualProxy._labels.getString("DiscoveryFinished"),
                                           7 );
                            eventOccurred( this,
                                MessageFormat.format(
                                                           VisualProxy._labels.getString("DiscoveredXNewDevices"),
                                                       new String[] { String.valueOf(_discoveredCount) }),
                                           8 );
                            eventOccurred( this, new String(), 12 );
							eventOccurred(this,
										  new String("DiscoveryProfilePanel:discoveryComplete"),
										  13);

							_removedCount = 0;
							// Undoes the three addObserver calls from runDiscovery, so no further
							// notifications reach this pane once the task is complete or stopped.
							_conduit.removeObserver(objName, "taskStatus",
													SetupPane.this,
													removeObserverAdapter);
							_conduit.removeObserver("deviceFactory",
													"deviceRemoved",
													SetupPane.this,
													removeObserverAdapter);
							_conduit.removeObserver("deviceFactory",
													"newDevice",
													SetupPane.this,
													removeObserverAdapter);
						}
					});
				}
			}
			catch (ObjectStoreException ex)
			{
			}
		}
		else if (eventName.equals("deviceRemoved"))
		{
			_removedCount++;
		}
        else
		{
			_discoveredCount++;
			// Copied into a final local so the anonymous Runnable can read it.
			final Element element = e;

            // The device lookups go through the conduit, so the label is built inside the posted
            // Runnable.
            _conduit.post(new Runnable() {
				public void run()
				{
					try
					{
						JPanel comp = new JPanel()
						{
							// Joins the text of its child labels, which assumes every child is a
							// JLabel; here both children are.
							public String toString()
							{
								String s = "";
								for (int i = 0; i < getComponentCount(); i++)
									s += ((JLabel)getComponent(i)).getText();
								return (s);
							}
						};

						comp.setBackground(Color.white);
						comp.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

                        comp.add( new JLabel (
                            VisualProxy._labels.getString("Discovered") +
                                              ": "));

						// The element's string value is the device object's name; its category
						// selects both the localized category text and the icon, and an unmapped
						// category gives a label with no icon.
						String category = _conduit.getData(element.stringValue() + ".category").stringValue();
                        String label = _conduit.
                                       callMethod(element.stringValue(),
                                                  "getName")
                                       .stringValue() + " (" +
                                       VisualProxy._labels.getString(category) +
                                       ")";

                        JLabel jLabel = new JLabel(label,
                                                   (ImageIcon)
                                                   _deviceTypeIcons.get(
                                category), JLabel.LEADING);

						comp.add(jLabel);

                        // Event 8 hands the finished label row to this pane's listeners.
                        eventOccurred( SetupPane.this, comp, 8 );
					}
					catch (OutputConduitException ex)
					{
					}
				}
			});
		}
	}


	/*
	 Event 0 selects a panel ("Next", "Previous" or an index), events 2 and 3 set the
	 clean state, events 9 and 10 mark the current step as not complete or complete.
	 The resulting button states are passed on to the listeners.
	 */
	public boolean eventOccurred(Object source, Object value, int eventId) {
		// bHandled decides whether the event is also forwarded to this pane's listeners through
		// super.
		boolean bHandled = false;
		// Read before any change; "Next" and "Previous" adjust this local copy, while a numeric
		// index updates only the sequence pane.
		int index = _sequencePane.getSelectedIndex();

		if (eventId == 0 || eventId == 3 || eventId == 2 || eventId == 10 || eventId == 9)
		{
			bHandled = true;
			switch (eventId)
			{
				case 0:
				{
					boolean buttonIndexTaken = true;
					// panelSelection sends event 0 with a step name; that value is not a number,
					// so the NumberFormatException path leaves bHandled false, and the button
					// states below are refreshed and the step name is passed on to the panels
					// without selecting again.
					if (value.equals("Next"))
					{
						index++;
						_sequencePane.setSelectedIndex(index);
					}
					else if (value.equals("Previous"))
					{
						index--;
						_sequencePane.setSelectedIndex(index);
					}
					else
					{
						try
						{
							_sequencePane.setSelectedIndex(new Integer((String) value).intValue());
						}
						catch (NumberFormatException nfe)
						{
							buttonIndexTaken = false;
							bHandled = false;
						}
					}
					if (buttonIndexTaken)
					{
						// Deferred so that the card shown is updated after this event has finished
						// changing the sequence pane's selection.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								panelSelection();
							}
						});
					}
					break;
				}
				case 2:
					_bClean = false;
					break;
				case 3:
					_bClean = true;
					break;
				case 9:
					// PANEL IS NOT COMPLETE
					_bComplete = false;
					// Marks only the selected step; the step keeps this status until a later event
					// 10 for it.
					_stepStatus.setElementAt(new Integer(9), index);
					break;
				case 10:
				{
					// PANEL IS COMPLETE
					if (value instanceof String && value.equals("DiscoveryProfileChanged"))
						_profileConfigured = true;
					// After recording this step, any other step still at 9 keeps the wizard
					// incomplete; the initial value 3 counts as not incomplete.
					_stepStatus.setElementAt(new Integer(10), index);
					_bComplete = true;
					Enumeration enum1 = _stepStatus.elements();
					while (enum1.hasMoreElements())
					{
						Integer o = (Integer) enum1.nextElement();
						if (_bComplete && o.intValue() == 9)
							_bComplete = false;
					}
					break;
				}
				default:
					break;
			}

			// The clean state is re-sent on every handled event, not only on events 2 and 3.
			if (_bClean)
				super.eventOccurred(this, new String(), 3);
			else
				super.eventOccurred(this, new String(), 2);

			/* determine what buttons will need to be accessible based on the position in the sequence pane */
			String nextState;
			// Example with 3 panels: index 0 gives "Next", index 2 gives "Back" and index 1 gives
			// "BackNext"; with a single panel index 0 gives "".
			if (index == 0)
			{
				if (_numberOfPanels == 1)
					nextState = new String("");
				else
					nextState = new String("Next");
			}
			else if (index == _numberOfPanels - 1)
			{
				nextState = new String("Back");
			}
			else
			{
				nextState = new String("BackNext");
			}

			// When complete, the step index and the navigation buttons are both sent with 10;
			// otherwise the navigation buttons are sent with 9 and the index carries that step's
			// own status.
			if (_bComplete)
			{
				super.eventOccurred(this, new String(new Integer(index).toString()), 10);
				super.eventOccurred(this, nextState, 10);
			}
			else
			{
				if (((Integer)_stepStatus.elementAt(index)).intValue() == 9)
					super.eventOccurred(this, new String(new Integer(index).toString()), 9);
				else
					super.eventOccurred(this, new String(new Integer(index).toString()), 10);
				super.eventOccurred(this, nextState, 9);
			}
		}

		// A MapElem carried by event 13 is kept as the discovery profile instead of being
		// forwarded; event 13 with any other value goes to the listeners.
		if (eventId == 13 && value instanceof MapElem)
		{
			_map = (MapElem)value;
			bHandled = true;
		}

		if (!bHandled)
			return super.eventOccurred(source, value, eventId);
		else
			return true;
	}	// eventOccurred()

	/*
	getTitle() - gets title for the setup wizard
	*/
	public String getTitle()
	{
		return(VisualProxy._labels.getString("MarkVisionSetup"));
	}




	/*
	initialize() registers for events with its components and the sequence pane,
	then triggers the initial panel selection.
	*/
	public void initialize() 
	{
		// Each proxy reports events 2 to 13 to this pane, and this pane reports event 0 to each
		// proxy; shutDown must undo the same set.
		Iterator it = _proxies.iterator();
		int count = 0;
		while (it.hasNext() )
		{
			MVEventSource element = (VisualProxy)it.next();

			for (int i = 4;i <= 8;i++)
				element.registerForEvent(i, this);
			element.registerForEvent( 11, this ) ;
			element.registerForEvent( 12, this ) ;

			element.registerForEvent(2, this);
			element.registerForEvent(3, this);
			element.registerForEvent(10, this);
			element.registerForEvent(9, this);
			element.registerForEvent(13, this);
			
			registerForEvent(0, element);

			// Gives _stepStatus one entry per proxy, which cases 9 and 10 index by the selected
			// step, so events 9 and 10 expect initialize to have run.
			_stepStatus.addElement(new Integer(3));

			count ++;

		}

		/* register setuppane and the sequence panes events to handle completeness of steps */
		registerForEvent(10, _sequencePane);
		registerForEvent(9, _sequencePane);

		// Deferred to run after the pane is set up: event 10 marks the selected step complete and
		// sends the first button states, then event 0 with "0" selects the first step and shows
		// its card.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				/* handle Initialization for setup pane */
				eventOccurred(this, new String(), 10);
				eventOccurred(this, new String("0"), 0);
			}
		});
	}

	public void setButtonState(boolean state) 
	{
	}

	/**
	 * Turns an index from the sequence pane into event 0, which selects that step and shows its
	 * card.
	 */
	public void setButtonIndex(int index) 
	{
		eventOccurred(this, new Integer(index).toString(), 0);
	}



	/**
	 * Reverses initialize's registrations and also shuts down every proxy before the base class.
	 */
	public void shutDown()
	{
		_sequencePane.removeSequencePaneListener(this);
		VisualProxy vp;
		for(Iterator it= _proxies.iterator(); it.hasNext() ;)
		{
			vp = (VisualProxy)it.next();
			for (int i = 4;i <= 8;i++)
				vp.unregisterForEvent(i, this);


			vp.unregisterForEvent(11, this);
			vp.unregisterForEvent(12, this);

			vp.unregisterForEvent(2, this);
			vp.unregisterForEvent(3, this);
			vp.unregisterForEvent(10, this);
			vp.unregisterForEvent(9, this);
			vp.unregisterForEvent(13, this);

			unregisterForEvent(0, vp);
			vp.shutDown();
		}
		unregisterForEvent(10, _sequencePane);
		unregisterForEvent(9, _sequencePane);
		super.shutDown();
	}

	public void synchronize( final SynchronizationListener listener )
	{    
        // The question is asked on the calling thread before the saving work is posted.
        if(_discovery && _profileConfigured){
            if( JOptionPane.showConfirmDialog(
                this, "  " + VisualProxy._labels.getString("Setup.StartDiscovery"), getTitle(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION ){
                _runDiscovery = true;
            }
        }

        // Proxies are saved in step order; an exception from any of them skips success reporting,
        // discovery and saving the checkbox, and reports failure instead.
        _conduit.post( new Runnable() {
        	public void run()
        	{
	    		try
				{
	        		Enumeration e = _proxies.elements();
	        		while(e.hasMoreElements())
	        			((VisualProxy)e.nextElement()).synchronize(listener);

	    		    // Success is reported before discovery starts and before the checkbox state is
	    		    // saved.
	    		    if (listener != null)
	    				listener.synchronizationSucceeded(SetupPane.this);
        			
        		    // Needs both the user's yes and a profile received through event 13.
        		    if(_runDiscovery ){
        		    	if(_map!=null) {
        	            	runDiscovery();
        		    	}
        		    }
        		    
        			// A failure to save the checkbox state is only logged; it does not turn a
        			// reported success into a failure.
        			try
        			{
        			    if (_globalData == null) {
        			        _globalData = _conduit.callRule("GetPersistentData",
        			                                        new ListElem().add("global")).
        			                           stringValue();
        			    }

        			    _conduit.callMethod(_globalData,
        			                        "putData",
        			                        new ListElem().add(
        			        "MarkVision").add(
        			        "DisableSetupDialog").add(
        			        _setupDisableCheckBox.isSelected()));
        			}
        			catch (OutputConduitException ex)
        			{
        				System.err.println("Fail to save the status of Setup Wizard disabling status: " + ex);
        				ex.printStackTrace();
        			}
        			
				}
				catch(Exception e)
				{
					if (listener != null)
	    				listener.synchronizationFailed(SetupPane.this);
				}
        	}
		});
		
        // Marks the pane clean whatever the outcome of the posted work.
        eventOccurred(this, new String(), 3);
    }
	/* ********************************************************************
	   buildPanel() - This method creates sets the layout for itself and adds its components.
	******************************************************************** */

	protected void buildPanel() 
	{
		setLayout(new BorderLayout(0,0));
		
		
		
		// Example on an 800x600 screen: the limits are 720x540; 720 <= 820 gives a width of 700
		// and 540 <= 690 gives a height of 470, and both flags are passed to every step panel.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int maxWidth = (int)(screenSize.width*.9);
		int maxHeight = (int)(screenSize.height*.9);

		int prefWidth = 800;
		int prefHeight = 620;
		
		// Fixed height given to the sequence pane; the card area takes the remaining height.
		int sequencePaneVspacing = 100;
		int pgUpPgDwnHeight = 70;
		
		int spareWidth = 20;

		boolean notEnoughWidth = false;
		boolean notEnoughHeight = false;
		if (maxWidth <= (prefWidth + spareWidth)) {
			prefWidth = maxWidth - spareWidth;
			notEnoughWidth = true;
		}
		if (maxHeight <= (prefHeight + pgUpPgDwnHeight)) {
			prefHeight = maxHeight - pgUpPgDwnHeight;
			notEnoughHeight = true;
		}
		
		/*
		 Initialize variable that determines the preferred size of the dialog. Preferred size is defined as the
		 same size set for the card Pane that feeds the setupPaneDialog.
		 create sequence pane object size object and set object to preferred size.
		*/
		Dimension sequencePaneSize = new Dimension(prefWidth,sequencePaneVspacing);
		Dimension preferredSize = new Dimension(prefWidth,prefHeight);
		// Read from the step list because the sequence pane and the button logic in eventOccurred
		// both use this count.
		_numberOfPanels = _selectedSteps.size();
		_paneNumber = 0;

		JPanel courier = new JPanel();

		_cardPane = new CardLayout(10,10);
		_visualPanel = new JPanel(_cardPane);


		Enumeration enum1 = _selectedSteps.elements();
		int nCounter = 0;

		// get big and small font
		Font font = (new JLabel(" ")).getFont();
		String fontName = font.getName();
		Font bigFont = new Font ( fontName, Font.PLAIN, 13 );
		Font smallFont = new Font ( fontName, Font.PLAIN, 11 );
		Font appFont = (Font)_hash.get("font");
		Integer fontSize = new Integer (12);
		

		while(enum1.hasMoreElements())
		{
		    String sStep = (String)enum1.nextElement();
		    if (sStep.equals(DISCOVERY_STEPID)) {
		    	_discovery = true;
		    }
		    // Step numbers are 1-based in the text, while "Index" and the card names are 0-based.
		    String stepText = MessageFormat.format(VisualProxy._labels.getString("Step"),
												   new Integer(
			nCounter + 1).toString()) + " ";

		    // Initialize the sPath for the access to core database (labels)
			String labelPath = "SetupWizard.Panels." + sStep;
			String sPath = labelPath + ".labels";

			//Initialize the vector panelLabels that would hold the text content
			//for the panels
			Vector panelLabels = new Vector(1, 2);

		    // Every child key under SetupWizard.Panels.<step>.labels contributes one label line,
		    // in the order the core returns them.
		    Enumeration enum2 = VisualProxy._core.getKeys(sPath);

		    /* Populate the vector panelLabels with Text for every panel title
	     * this is done through the tree returned from the core data
	     * using the key value
	     */
			while (enum2.hasMoreElements()) 
			{
				String lineText = (String)enum2.nextElement();
				panelLabels.add(VisualProxy._core.getValue(sPath + "." + lineText));
			}


			Hashtable paramHash= new Hashtable();
			paramHash.put("Step", sStep);
			paramHash.put("Label",panelLabels);
			paramHash.put("Index",new Integer(nCounter));
			paramHash.put("stepText", stepText);
			paramHash.put("bigFont", bigFont);
			paramHash.put("smallFont", smallFont);
			paramHash.put("font", appFont);
			paramHash.put("FontSize", fontSize);
			paramHash.put("notEnoughWidth", new Boolean(notEnoughWidth));
			paramHash.put("notEnoughHeight", new Boolean(notEnoughHeight));
			paramHash.put("descriptionColor", new Color(222, 231, 255)); 
			
			// _panelVector, _proxies and the cards are filled in the same order, so position i
			// means the same step in each; panelSelection and the sequence pane depend on this.
			_panelVector.add(paramHash);
			
			// The proxy class is chosen from the step id, as in "clientui.setup.<step>Panel", and
			// it must be a JComponent to be added as a card.
			VisualProxy panel = _conduit.requestVisualProxy("clientui.setup." + sStep + "Panel", paramHash);
			_visualPanel.add((JComponent)panel, new Integer(nCounter).toString());
			_proxies.add(panel);
			nCounter ++;
		}

		// Created after the loop because it needs every step's parameter table.
		_sequencePane = new SequencePane(_conduit, _numberOfPanels, _panelVector);

		/*
		add SetupPane to the action listener list
		*/
		_sequencePane.addSequencePaneListener(this);

		_sequencePane.setPreferredSize(sequencePaneSize);
		_sequencePane.setMinimumSize(sequencePaneSize);
		_sequencePane.setMaximumSize(sequencePaneSize);


		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints cs = new GridBagConstraints();
	
		courier.setLayout(gbl);
	
		cs.anchor = GridBagConstraints.NORTHWEST;
	
		cs.gridx = 0;
		cs.gridy = 0;
		cs.fill = GridBagConstraints.HORIZONTAL;
	
		courier.add(_sequencePane, cs);
	

		// Paints four light grey bars, five pixels wide and inset five pixels from each edge; the
		// zero insets leave the content area unchanged, so the bars are drawn over it.
		_visualPanel.setBorder(new Border(){
					 
					 
				 public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
					g.setColor(new Color(224,224,224));
					g.fillRect(x+5, y + 5, width -10, 5);
					g.fillRect(width-5,y+5,5,height-10);
					g.fillRect(x+5,height-10,width-10,5);
					g.fillRect(x+5,y+5,5,height-10);
				 }
				 public Insets getBorderInsets(Component c) {
					 return new Insets(0,0,0,0);
				 }
				 public boolean isBorderOpaque() {
					 return true;
				 }
		});
		
		
		
		// _paneNumber was just set to 0, so the first card is shown.
		if(_paneNumber == 0)
			_cardPane.show(_visualPanel, "0");
		cs.gridy++;
		// The card area in the second row takes all extra vertical space, while the sequence pane
		// keeps its fixed height.
		cs.weighty = 1;
		cs.fill = GridBagConstraints.BOTH;
		
		courier.add(_visualPanel, cs);
		this.add(courier, BorderLayout.CENTER);
		
		_setupDisableCheckBox = (MVPCheckBox) _hash.get("setupDisable");
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 30, 0));
		southPanel.add(_setupDisableCheckBox);
		this.add(southPanel, BorderLayout.SOUTH);
		
		this.setMinimumSize(preferredSize);
		this.setPreferredSize(preferredSize);
	}



	/**
	 * Shows the panel selected in the sequence pane and passes its step name on to the panels.
	 */
	void panelSelection()
	{
		int selectedIndex;
		int panelIndex2;

		// The sequence pane's selection is the single source for which card is shown.
		selectedIndex = _sequencePane.getSelectedIndex();
		panelIndex2 = selectedIndex;
		_cardPane.show(_visualPanel, new Integer(panelIndex2).toString());

		// The step id stored with this index is sent as event 0; see the step-name path in
		// eventOccurred.
		Hashtable hashtable = (Hashtable)_panelVector.elementAt(selectedIndex);
		String paramSeed = "";
		String step = (String)hashtable.get("Step");
		eventOccurred(this, step, 0);
	}

	/**
	 *  Start full device discovery (as directed by the user)
	 *
	 */
	private void runDiscovery()
	{
		// Stores the profile as the AddDevicesSettings setting; if that fails, event 5 reports it
		// and the run is still attempted.
		try{
			// Update MarkVision's Discovery Settings using the
			// Discovery Profile the user configured with the
			// Profile Wizard
			_globalData = _conduit.callRule("GetPersistentData",
					new ListElem()
					.add("global") ).stringValue();

			_conduit.callMethod(_globalData,
					"putData",
					new ListElem().add( "MarkVision")
					.add( "AddDevicesSettings")
					.add( _map ));
		}
		catch (OutputConduitException ex){
			eventOccurred(this,
					VisualProxy._labels.getString("ErrorApplyingDiscoveryChanges"),
					5 );
		}

		try
		{
            // The unique id obtained from the discovery service becomes the task id of this run.
            StringElem idResult = (StringElem)_conduit.
                                  callRule(
                                          "CallService",
                                  new ListElem().add("Discovery").
                                  add("GetUniqueId").add(
                                          new ListElem().add("MDID")));

			MapElem parameters = new MapElem();
			parameters.addChild("taskId", idResult);

			// Get the setup profile id and add it to the parms.
			if( _map.getNumChildren() != 0 )
			{

				parameters.addChild("type", new StringElem("profile"));

				String profileId = null;

				try
				{
					// A profile without an "id" child leaves profileId null, so the id saved in
					// persistent data is used instead.
					profileId = ((StringElem)((Element)_map).getChild("id")).stringValue();
				}
				catch ( NoSuchElementException e )
				{}

				if( profileId == null )
				{
					String globalData = _conduit.callRule("GetPersistentData",
							new ListElem()
							.add("global") ).stringValue();

					profileId = ((IntegerElem)_conduit.callMethod(
							globalData,
							"getData",
							new ListElem().add("MarkVision")
							.add("SetupDiscoveryProfileId"))).stringValue();
				}
				parameters.addChild("profileId", new StringElem(profileId));
			}

			// Listen for discovery progress and device changes

			_conduit.addObserver( "discoveryService",
					"taskStatus",
					this );
			_conduit.addObserver("deviceFactory",
					"deviceRemoved",
					this);
			_conduit.addObserver("deviceFactory",
					"newDevice",
					this);

			// Event 11 starts the discovery display, which event 12 ends on completion or failure.
			eventOccurred( this, new String(), 11 );
            eventOccurred( this,
                           VisualProxy._labels.getString("StartingDiscovery"),
                           7 );
            _conduit.callRule( "CallService",
                               new ListElem()
                               .add( "Discovery" )
                               .add( "Control" )
                               .add( new ListElem().add( "run" ).add(
                                       parameters )));
        }
        catch( OutputConduitException ex )
        {
            /* Device Discovery Failed */
            eventOccurred( this, new String(), 12 );
            eventOccurred( this,
                           VisualProxy._labels.getString(
                                   "DiscoveryFailed"),
                           5 );
        }
    }

	/**
	 * Delegates with no configuration table.
	 */
	public SetupPane(OutputConduit conduit)
	{
		this(conduit, null);
	}

	public SetupPane(OutputConduit conduit, Hashtable hashtable)
	{
		super(conduit);
		_hash = hashtable;
		// buildPanel needs the step list, so it is read before building.
		_selectedSteps = (Vector)_hash.get("selectedSteps");

		buildPanel();
	}
}
