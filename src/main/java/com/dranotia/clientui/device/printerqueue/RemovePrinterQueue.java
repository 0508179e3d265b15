package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Two-step wizard: choose computers, then choose queues to remove. The card names "0" and "1"
 * match the sequence pane indexes.
 */
public class RemovePrinterQueue extends MVPanel implements
		SequencePaneListener
{

	// //////////////////////////
	// Private instance data
	// //////////////////////////

	private int _curPane;
	private ArrayList _computerList;
	private CardLayout _cardPane = new CardLayout();
	private HashMap _loginHash;
	private JPanel _visualPanel;
	private SequencePane _sequencePane;
	private VisualProxy _serverProxy;
	private VisualProxy _queueProxy;
    

	/**
	 * Event loop for all of the panels
	 * 
	 * 
	 * @param parameter
	 *            The user defined parameter for the event.
	 * @param object
	 *            The Object that is the subject of the event.
	 * @param id
	 *            The id of the event, if the id is 0 then it is a default
	 *            action.
	 * 
	 * @return boolean If the event was handled return true, otherwise the
	 *         event is propagated up.
	 * 
	 */
	public boolean eventOccurred(Object parameter, Object object, int id)

	{
		HashMap buttonState;
		boolean handled = false;
		boolean back = false;
		boolean isQueuePanel = false;
		String command = "";
		int panelSelected = 0;

		// Event id 0 is navigation. Only the exact string "Next" moves forward; any other subject
		// moves back one step.
		if (id == 0)
		{
		    _curPane = _sequencePane.getSelectedIndex();
			if (object.equals("Next"))
			{
				_curPane++;
				_sequencePane.setSelectedIndex(_curPane);
			}
			else
			{
				_curPane--;
				_sequencePane.setSelectedIndex(_curPane);
			}
			handled = true;
		}
		else if ((id == 1) && (object instanceof Map))
		{
			// For id 1 the map must hold "buttonState" with Boolean values for "Next", "Back" and
			// "Finish", or the unboxing below fails.
			Map subjectMap = (Map) object;

			// Determine the panel selected
			if (subjectMap.containsKey("computers"))
			{
				panelSelected = 0;
				// Only a map carrying "computers" replaces the stored computer list and login
				// details used by the queue step.
				_computerList = (ArrayList)subjectMap.get("computers");
				_loginHash = (HashMap)subjectMap.get("login");
			}
			else if (subjectMap.containsKey("queues"))
			{
				panelSelected = 1;
				isQueuePanel = true;
			}
			buttonState = (HashMap) subjectMap.get("buttonState");
			boolean next = ((Boolean) buttonState.get("Next"))
					.booleanValue();
			back = ((Boolean) buttonState.get("Back"))
					.booleanValue();
			boolean finish = ((Boolean) buttonState
					.get("Finish")).booleanValue();

			if (next)
			{
				command = "Next";
				// The queue step button is enabled only while Next is allowed, so the user cannot
				// jump ahead with nothing chosen.
				_sequencePane.setEnableStepButtons(new int[]
				{ 1 }, true);
			}
			else
			{
				_sequencePane.setEnableStepButtons(new int[]
				{ 1 }, false);
			}
			if (back)
			{
				// When both Next and Back are allowed, Back wins as the forwarded command.
				command = "Back";
			}
			if (finish )
			{
			    // Finish selects event 0x0a; otherwise the command is forwarded as 0x09.
			    super.eventOccurred(this, new String(command), 0x0a);
			}
			else
			{
			    super.eventOccurred(this, new String(command), 0x09);
			}
			handled = true;
		}

		if (!handled)
		{
			// Anything not handled here propagates to the parent.
			return super.eventOccurred(parameter, object, id);
		}
		else
		{
			return true;
		}
	}

    /**
     * Initialize the component.This method does the initial processing to
     * integrate the panel into the frame work.
     */
    public void initialize()
    {
        super.initialize();
        
        Map map = new HashMap();
        map.put("buttonState", getButtonState(false, false, false));
        // Starts with every wizard button disabled.
        eventOccurred(this, map, 1);
        
    }

	// //////////////////////////
	// From SequencePaneListener
	// //////////////////////////

	public void setButtonState(boolean back)
	{
	}

	public void setButtonIndex(int newIndex)
	{
		// Every index change on the sequence pane switches the visible card.
		panelSelection();
	}

	// ///////////////////////
	// End SequencePaneListener
	// ///////////////////////
    /**
     * We override this method to handle any processing that needs to occur
     * before we can be shut down.
     * 
     * Any registered event handlers can be removed here and any other objects
     * that we need to remove from or tell explicitly to go away are handled
     * here as well.
     */
    public void shutDown()
    {
        
        // Unregisters the listener and shuts down both child panels so they release their own
        // resources.
        _sequencePane.removeSequencePaneListener(this);
        _serverProxy.shutDown();
        _queueProxy.shutDown();
    }
	/**
	 * This method handles the Synchronize event by passing it along to the
	 * queue panel.
	 * 
	 */
	public void synchronize(SynchronizationListener synchronizationListener)
	{
		// Let the queue panel remove the selected queues.
		if (((QueuePanel) _queueProxy).onSynchronize(_loginHash))
		{
			// Success here only means the user confirmed and at least one queue was queued for
			// removal.
			synchronizationListener.synchronizationSucceeded(this);
		}
		else
		{
			synchronizationListener.synchronizationFailed(this);
			//We need to set the buttons appropriately after failure
			//return focus back to the queue panel.
			super.eventOccurred(this, new String("Back"), 0x0a);
        }
	}

	/**
	 * Setup the UI for this panel
	 */
	protected void buildGUI()
	{
		///////////////////////////////////////////////////
		//  Determine the screen resolution and set panel sizes
        //  appropriately. 
		///////////////////////////////////////////////////
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Caps the layout at 90% of the screen. For a 640x480 screen the cap is 576x432, so the
		// inner height drops to 432 - 60 = 372 while the width stays 550.
		int maxWidth = (int) (d.width * 0.9);
		int maxHeight = (int) (d.height * 0.9);
		int sequenceWidth = 550;
		int sequenceHeight = 90;
		int innerPaneHeight = 460;
		int panelBorderMargin = 20;
		int totalVerticalMargins = 60;
		if (maxWidth <= sequenceWidth + panelBorderMargin)
		{
			sequenceWidth = maxWidth - panelBorderMargin;
		}
		if (maxHeight <= innerPaneHeight + totalVerticalMargins)
		{
			innerPaneHeight = maxHeight - totalVerticalMargins;
		}
		/////////////////////////////////////////////
		//  The drawing panel has a fixed size.
		////////////////////////////////////////////
		Dimension sequenceDim = new Dimension(sequenceWidth, sequenceHeight);
		Dimension innerPanelDimension = new Dimension(sequenceWidth,
				innerPaneHeight);
		/////////////////////////////////
		//  Sequence Pane
		/////////////////////////////////
		Vector panes = new Vector();

		Hashtable data = new Hashtable();
		data.put("Index", new Integer(0));
		data.put("Label", "Computer");
		panes.addElement(data);

		data = new Hashtable();
		data.put("Index", new Integer(1));
		data.put("Label", "Queues");
		panes.addElement(data);

		// The step count of 2 must match the number of entries in panes.
		_sequencePane = new SequencePane(_conduit, 2,
				panes);
		_sequencePane.addSequencePaneListener(this);
		_sequencePane.setMinimumSize(sequenceDim);
		_sequencePane.setPreferredSize(sequenceDim);
		// The queue step starts disabled until the computer step enables Next.
		_sequencePane.setEnableStepButtons(new int[]
		{ 1 }, false);

		JPanel innerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 6;
		gbc.weightx = 1.0;
		gbc.gridheight = 1;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		innerPanel.add(_sequencePane, gbc);

		gbc.gridy++;

		gbc.gridheight = 4;
		gbc.weighty = 1.0;

		//////////////////////////////
		// Drawing Panel
		/////////////////////////////
		_visualPanel = new JPanel(_cardPane);
		_serverProxy = _conduit
				.requestVisualProxy("clientui.device.printerqueue.ComputerPanel");
		_serverProxy.registerForEvent(1, this);
		// Both child panels forward events 1, 0x0a and 0x09 to this panel.
		_serverProxy.registerForEvent(0x0a, this);
		_serverProxy.registerForEvent(0x09, this);
		
		Map computerMap = new HashMap();
		_queueProxy = _conduit.requestVisualProxy(
				"clientui.device.printerqueue.QueuePanel", computerMap);
		_queueProxy.registerForEvent(1, this);
		_queueProxy.registerForEvent(0x0a, this);
		_queueProxy.registerForEvent(0x09, this);

		// The card names must match the case values used in panelSelection.
		_visualPanel.add((JComponent) _serverProxy, "0");
		_visualPanel.add((JComponent) _queueProxy, "1");

		// Add component
		_visualPanel.setBorder(new Border()
		{
			public void paintBorder(Component component, Graphics graphics,
					int x, int y, int width, int height)
			{
				graphics.setColor(new Color(224, 224, 224));
				// Paints a 5-pixel light-grey frame set 5 pixels inside the edge. That is why the
				// insets reserve 10 pixels on each side.
				graphics.fillRect(x + 5, y + 5, width - 10, 5);
				graphics.fillRect(width - 5, y + 5, 5, height - 10);
				graphics.fillRect(x + 5, height - 10, width - 10, 5);
				graphics.fillRect(x + 5, y + 5, 5, height - 10);
			}

			public Insets getBorderInsets(Component comp)
			{
				return new Insets(10, 10, 10, 10);
			}

			public boolean isBorderOpaque()
			{
				return true;
			}
		});
		_visualPanel.setMinimumSize(innerPanelDimension);
		_visualPanel.setPreferredSize(innerPanelDimension);
		//this is where we add the main window containing the
		//computer panel and the queue panel.
		innerPanel.add(_visualPanel, gbc);
		//////////////////////////////
		//  End Drawing Panel
		/////////////////////////////

		_cardPane.show(_visualPanel, "0");
		add(innerPanel, BorderLayout.CENTER);
	}

	/**
	 * Called to build a hashmap of all of the buttons with boolean values True
	 * determines if the button is enabled.
	 * 
	 * @param next
	 *            next button state
	 * @param back
	 *            back button state
	 * @param finish
	 *            finish button state
	 * @return the state of the buttons as a map of Booleans with keys
	 *         "Next", "Back" and "Finish"
	 */
	private HashMap getButtonState(boolean next, boolean back, boolean finish)
	{
		HashMap buttonState = new HashMap();
		buttonState.put("Next", new Boolean(next));
		buttonState.put("Back", new Boolean(back));
		buttonState.put("Finish", new Boolean(finish));
		return buttonState;
	}

	/**
	 * Called when the selected index is changed on the SequencePane
	 * 
	 */
	private void panelSelection()
	{
		int selection = _sequencePane.getSelectedIndex();

		switch (selection)
		{
		// Server Panel
		case 0:
			_serverProxy.refresh();
			_cardPane.show(_visualPanel, "0");
			break;

		// Queue Panel
		case 1:
			HashMap computerMap = new HashMap();
			computerMap.put("computers", _computerList);
			computerMap.put("login", _loginHash);
			// The queue panel gets the current computers and logins on every visit, so changes
			// made on step 0 are picked up.
			_queueProxy.refresh(computerMap);
			_cardPane.show(_visualPanel, "1");
			break;
		}
	}

	public RemovePrinterQueue(OutputConduit output)
	{
		super(output);
		buildGUI();
	}
}
