package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

//************************************************************************
//
// A page for mvTask.
// 
// 
//************************************************************************
public class ResetPage extends MVPanel implements EventListener, MethodListener, DataListener
	{
	
	//------------------------------------------------------------------------
	// Members:
	//------------------------------------------------------------------------

	String _persistentData;
	String _target;
	Vector _printservers = new Vector(20,20);
	Vector _printers = new Vector(20,20);
	int _outstandingPrinterCalls;
	int _outstandingPrintServerCalls;
	MVPButton _resetPrintersButton;
	MVPButton _resetPrintServersButton;
	Hashtable _names = new Hashtable(50);
	boolean _confirmReset = true;

	boolean _state;

	Hashtable _localConduitDeviceList = new Hashtable();
	/** Counted down when the local conduit has answered the authorized device list. */
	CountDownLatch _localAnswer;
	private LocalConduit _localConduit = LocalConduit.getInstance();



	//------------------------------------------------------------------------
	//
	// event
	//
	// The confirm-device-reset setting changed.
	// 
	//------------------------------------------------------------------------
	public void event ( String target, String event, Element data )
		{
		// Also fed directly by initialize with the stored value.
		_confirmReset = data.booleanValue();
		}
		
	//------------------------------------------------------------------------
	//
	// initialize
	//
	// Reads the confirmation setting and sorts the targets into printers
	// and print servers.
	// 
	//------------------------------------------------------------------------
	public void initialize()
		{
		try
			{
			// Get the user's persistence.
			_persistentData = _conduit.callRule( "GetPersistentData", new ListElem().add ("user") ).stringValue();
			
			// Add ourself as an observer to the user's persistence.
			_conduit.addObserver( _persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this );

			try
				{
				// A missing setting leaves the default, which is true, so resets are confirmed.
				Element element = _conduit.callMethod (_persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmDeviceReset") );
				event( _persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", element );
				}
			catch ( MethodException e )
				{
				}
			
			
			// For each of the devices we're going to do a printer reset operation
			// on, we need to know whether it is a printer or a print server and its
			// name.  When we have that, at least on the first cut through the list,
			// we need to automatically add any bridged devices to the list.
			Vector devices = new Vector(20,20);
			StringTokenizer stk = new StringTokenizer (_target, ";");
			while (stk.hasMoreTokens())
				{
				devices.addElement (stk.nextToken());
				}
				
			// Two passes. Pass 0 also asks for connectedDevices and queues each bridged device not
			// already known; pass 1 only classifies and names those queued devices, so bridging is
			// followed one level deep.
			for (int j = 0; j < 2; j++)
				{
				Vector request = new Vector (devices.size(), 1);
				for (Enumeration ee = devices.elements(); ee.hasMoreElements ();)
					{
					String device = (String) ee.nextElement();
					request.addElement (device + ".category");
					request.addElement (device + ".getName");
					if (j == 0)
						{
						request.addElement (device + ".connectedDevices");
						}
					}
				

				if (request.size () > 0)
					{
					Hashtable responses = _conduit.getData (request);
		
					// Copy before clearing, because devices is refilled with the newly found
					// bridged devices while the old list is walked.
					Vector oldDevices = (Vector) devices.clone ();
					devices.removeAllElements();
						
					for (Enumeration ee = oldDevices.elements(); ee.hasMoreElements ();)
						{
						String device = (String) ee.nextElement();
						// Assumes every queried device answered category and getName; a missing
						// answer throws NullPointerException. A category other than PrintServer or
						// Printer is named but never reset.
						String nodeCategory = ((Element) responses.get (device + ".category")).stringValue();
						if (nodeCategory.equals ("PrintServer"))
							{
							_printservers.addElement (device);
							}
						else if (nodeCategory.equals ("Printer"))
							{
							_printers.addElement (device);
							}
						_names.put (device, ((Element) responses.get (device + ".getName")).stringValue());
		
						if (j == 0)
							{
							for (ElementIterator e=((Element)responses.get (device + ".connectedDevices")).iterator(); e.hasNext();)
								{
								String devName = e.next().getChild ("name").stringValue();
								// Skip devices already classified, already queued, or already
								// asked about in this pass. A device that appears twice in the
								// target list still lands in _printers or _printservers twice,
								// which raises the outstanding call count.
								if (!_printservers.contains (new String(devName)) && 
										!_printers.contains (new String(devName)) && 
										!devices.contains (new String(devName)) && 
										!request.contains (new String(devName + ".category")) )
									{
									devices.addElement (devName);
									}
								}
							}
						}
					}
				}
				
			// Turn on the buttons we should based upon the stuff in the lists.
			SwingUtilities.invokeLater
				( 
				new Runnable()
					{
					public void run()
						{
						// Null only when the constructor built the unauthorized panel, which has
						// no buttons.
						if ( _resetPrintersButton != null )
							{
							_resetPrintServersButton.setEnabled(_printservers.size()>0);
							_resetPrintersButton.setEnabled(_printers.size()>0);
							}
						}
					} 
				);
			}
			
		catch ( OutputConduitException e )
			{
			}
			
		}
		
	//------------------------------------------------------------------------
	//
	// methodFailed
	//
	// The last requested method call failed.
	// 
	//------------------------------------------------------------------------
	public void methodFailed ( MethodException e )
		{
		// Anything not in _printers is counted as a print server, including an object that is in
		// neither list.
		if (_printers.contains (e.getObjName()))
			{
			_outstandingPrinterCalls--;		
			
			// Calls on this path only decrement, so a failure and a later success for the same
			// object can drive the count below zero, and the buttons are then not re-enabled.
			if ( _outstandingPrinterCalls == 0 )
				{
				// Re-enable the buttons once every outstanding reset has answered.
				SwingUtilities.invokeLater
					( 
					new Runnable()
						{
						public void run()
							{
							_resetPrintersButton.setEnabled(true);
							_resetPrintServersButton.setEnabled(_printservers.size()>0);
							}
						} 
					);
				}
			}
		else
			{
			_outstandingPrintServerCalls--;		
			
			if ( _outstandingPrintServerCalls == 0 )
				{
				// Re-enable the buttons once every outstanding reset has answered.
				SwingUtilities.invokeLater
					( 
					new Runnable()
						{
						public void run()
							{
							_resetPrintersButton.setEnabled(_printers.size()>0);
							_resetPrintServersButton.setEnabled(true);
							}
						} 
					);
				}
			}
			
		// Tell the user.
		super.eventOccurred ( this, 
							  MessageFormat.format ( VisualProxy._labels.getString ( "ErrorResetingX" ), new String[] { (String) _names.get (e.getObjName()) } ), 
							  5 );

		}
		
	//------------------------------------------------------------------------
	//
	// methodSucceeded
	//
	// The last requested method call succeeded.
	// 
	//------------------------------------------------------------------------
	public void methodSucceeded ( String objName, String methodName, ListElem parameters, Element returnValue )
		{
		// A false return value is reported as a failure, which does the count bookkeeping again
		// through methodFailed.
		if (returnValue.booleanValue())
			{
			if (_printers.contains (objName))
				{
				_outstandingPrinterCalls--;		
				
				if ( _outstandingPrinterCalls == 0 )
					{
					// Re-enable the buttons once every outstanding reset has answered.
					SwingUtilities.invokeLater
						( 
						new Runnable()
							{
							public void run()
								{
								_resetPrintersButton.setEnabled(true);
								_resetPrintServersButton.setEnabled(_printservers.size()>0);
								}
							} 
						);
					}
				}
			else
				{
				_outstandingPrintServerCalls--;		
				
				if ( _outstandingPrintServerCalls == 0 )
					{
					// Re-enable the buttons once every outstanding reset has answered.
					SwingUtilities.invokeLater
						( 
						new Runnable()
							{
							public void run()
								{
								_resetPrintersButton.setEnabled(_printers.size()>0);
								_resetPrintServersButton.setEnabled(true);
								}
							} 
						);
					}
				}
				
			// Tell the user.
			super.eventOccurred ( this, 
								  MessageFormat.format ( VisualProxy._labels.getString ( "FinishedResetingX" ), new String[] { (String) _names.get (objName) } ), 
								  7 );
			}
		else
			{
			// The exception carries no cause; only its object name is used.
			methodFailed ( new MethodException ( objName, methodName, parameters, null ) );
			}
		}
	
	//------------------------------------------------------------------------
	//
	// shutDown
	//
	// Stop listening for changes to the confirmation setting.
	// 
	//------------------------------------------------------------------------
	public void shutDown()
		{
		try
			{
			// _persistentData is null if initialize failed before the observer was added; the
			// NullPointerException caught here covers that case.
			_conduit.removeObserver( _persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this, new RemoveObserverAdapter() );
			}
		catch( NullPointerException e )
			{
			}
		}
		
	//------------------------------------------------------------------------
	//
	// onResetPrinters
	//
	// The user clicked on the reset printers button.
	// 
	//------------------------------------------------------------------------
	protected void onResetPrinters()
		{
		// Skips the dialog when the ConfirmDeviceReset setting is off.
		if (!_confirmReset || JOptionPane.showConfirmDialog ( this,
							VisualProxy._labels.getString("VerifyReset"),
							VisualProxy._labels.getString ("ConfirmDeviceReset"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE ) ==  JOptionPane.YES_OPTION)
			{							
			// Both buttons stay disabled until every reset has answered, so a second batch cannot
			// overlap the counters.
			_resetPrintersButton.setEnabled(false);
			_resetPrintServersButton.setEnabled(false);
			
			// Set before any call goes out, so a quick reply cannot bring the count to zero early.
			// With 3 printers it goes 3, 2, 1, 0 and only the last reply re-enables the buttons.
			_outstandingPrinterCalls=_printers.size();
			Enumeration enumer = _printers.elements();
			while ( enumer.hasMoreElements() )
				{
				String nextTarget = (String) enumer.nextElement() ;
				
				// Tell the user.
				super.eventOccurred ( this, 
									  MessageFormat.format ( VisualProxy._labels.getString ( "ResetingX" ), new String[] { (String) _names.get (nextTarget) } ), 
									  7 );			

				_conduit.callMethod ( nextTarget, "reset", this );
				}
			}
		}
		
	//------------------------------------------------------------------------
	//
	// onResetPrintServers
	//
	// The user clicked on the reset print servers button.
	// 
	//------------------------------------------------------------------------
	protected void onResetPrintServers()
		{
		if (!_confirmReset || JOptionPane.showConfirmDialog ( this,
							VisualProxy._labels.getString("VerifyReset"),
							VisualProxy._labels.getString ("ConfirmDeviceReset"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE ) ==  JOptionPane.YES_OPTION)
			{							
			_resetPrintersButton.setEnabled(false);
			_resetPrintServersButton.setEnabled(false);
	
			// Set before any call goes out for the same reason as with printers.
			_outstandingPrintServerCalls=_printservers.size();
			Enumeration enumer = _printservers.elements();
			while ( enumer.hasMoreElements() )
				{
				String nextTarget = (String) enumer.nextElement() ;
				
				// Tell the user.
				super.eventOccurred ( this, 
									  MessageFormat.format ( VisualProxy._labels.getString ( "ResetingX" ), new String[] { (String) _names.get (nextTarget) } ), 
									  7 );

				_conduit.callMethod ( nextTarget, "reset", this );
				}
			}
		}
	
		
	//------------------------------------------------------------------------
	//
	// checkTargetAuthorizedState
	//
	// This method checks the authorized state of the adapter for the given
	// target (for a printer, of its connected device).
	//
	//------------------------------------------------------------------------	
	boolean checkTargetAuthorizedState(Object target)
		{
		boolean authState = false;

		String targetCopy = new String();
		String deviceToCheck = new String();
		targetCopy=(String) target;
		
		// A null or empty target counts as authorized.
		if ( targetCopy == null || targetCopy.equals("") )
			{
			return true;
			}
		else
			{
			// Drops the first 22 characters before the prefix tests, so a target shorter than that
			// throws StringIndexOutOfBoundsException here.
			targetCopy=targetCopy.substring(22);
			}
		
		// if the target is a snmp device, return true
		if ( targetCopy.startsWith("prtSnmp") )
			{
			return true;
			}

		Vector request = new Vector (1, 1);
		request.addElement("SessionBased.AuthorizedDeviceList");
		// Asynchronous: the authorized list arrives later through dataUpdate, and the containsKey
		// test below waits for it.
		_localAnswer = new CountDownLatch(1);
		_localConduit.getData(request, this);
			
		// Create the object for the device to check
		if ( targetCopy.startsWith("prt") )
			{
			try
				{
				// For a printer, the adapter to check is the last MapElem among its connected
				// devices. If none is found, deviceToCheck stays empty and the lookup below fails.
				Element element = _conduit.getData(new String((String)target + ".connectedDevices"));			

				for ( ElementIterator e = element.iterator(); e.hasNext(); )
					{		
					element = e.next();
					if ( element instanceof MapElem )
						{
						deviceToCheck = element.getChild("name").stringValue();
						}
					}
				} 
			catch (Exception e)
				{
				}
			}
		else
			{
			deviceToCheck = (String) target;
			}

		// Authorized if the adapter reports so or if the session list already holds the device.
		try
			{
			// Any failure here, including a bad cast, leaves authState false, so the target counts
			// as unauthorized.
			BooleanElem obj = (BooleanElem) _conduit.getData(new String (deviceToCheck + ".getAdapterAuthorizedState"));
			
			boolean boolvalue = obj.booleanValue();
			// the local conduit answers on its own thread, maybe only after the server's answers
			_localAnswer.await();
			boolean containsKey = _localConduitDeviceList.containsKey(deviceToCheck);
				
			if ( boolvalue || containsKey )
				{
				authState = true;
				}
			else
				{
				authState = false;
				}
			} 
		catch (Exception e)
			{
			}

		return authState;
		}

		
	//------------------------------------------------------------------------
	//
	// dataRequestFailed
	//
	// Handle a data request failure (so we can meet
	// the contract of data listener).
	// 
	//------------------------------------------------------------------------
	public void dataRequestFailed ( GetDataException ex )
		{
		_localAnswer.countDown();
		}

	//------------------------------------------------------------------------
	//
	// dataUpdate
	//
	// Handle a data update. 
	// 
	//------------------------------------------------------------------------
	public void dataUpdate ( Hashtable data )
		{
		MapElem me = (MapElem) data.get("SessionBased.AuthorizedDeviceList");
		// Assumes the reply holds the key; a missing entry throws here.
		if ( me.hasChild("AuthorizedDeviceList") )
			{
			Element tmp = me.getChild("AuthorizedDeviceList");
			// Replaced whole, so devices from earlier updates do not carry over.
			_localConduitDeviceList = (Hashtable) tmp.objectValue();		
			}
		_localAnswer.countDown();
		}


		
	//------------------------------------------------------------------------
	//
	// Constructor():
	//
	//------------------------------------------------------------------------
	public ResetPage ( OutputConduit conduit, Hashtable parameters )
		{
		// Our superclass.
		super( conduit );
			
		// Save the target
		_target=(String)parameters.get( "Target" );
		
		// Define this container this way.
		setLayout( new BorderLayout() );

		// Load the icon shown on the reset buttons.
		ImageIcon checkMark = null;
		try
			{
			checkMark = new ImageIcon(ImageLoader.getImage("/graphics/tasks/RD.gif"));
			}
		catch (IOException ioe)
			{
			System.err.println ("Error loading reset icon: " + ioe.getMessage());
			}

		// Stop at the first target that is not authorized.
		StringTokenizer stk = new StringTokenizer (_target, ";");
		while (stk.hasMoreTokens() && (_state=checkTargetAuthorizedState(stk.nextToken())));
		
		// Add all the components if the state is true
		if ( _state )
			{
			// Create actual content panel.
			JPanel content = new JPanel( new GridBagLayout() );
			// Use a border to add margins to the content panel.
			content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			content.setBackground( Color.white );
			
			// Add the printers button
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.insets = new Insets(0,0,0,10);
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridy = 0;
			
			_resetPrintersButton = new MVPButton( "ResetPrinters", checkMark );
			// Enabled by initialize once the printer and print server lists are known.
			_resetPrintersButton.setEnabled(false);
			_resetPrintersButton.addActionListener
				( 
				new ActionListener()
					{
					public void actionPerformed ( ActionEvent e )
						{
						// Send the request.
						onResetPrinters();
						}
					} 
				);
	
			gridBagConstraints.weightx = 0;
			gridBagConstraints.gridx = 0;
			content.add( _resetPrintersButton, gridBagConstraints );
	
			_resetPrintServersButton = new MVPButton( "ResetPrintServers", checkMark );
			_resetPrintServersButton.setEnabled(false);
			_resetPrintServersButton.addActionListener
				( 
				new ActionListener()
					{
					public void actionPerformed ( ActionEvent e )
						{
						// Send the request.
						onResetPrintServers();
						}
					} 
				);
	
			gridBagConstraints.weightx = 0;
			gridBagConstraints.gridx = 1;
			content.add( _resetPrintServersButton, gridBagConstraints );
			
			gridBagConstraints.weightx = 1;
			gridBagConstraints.gridx = 2;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			// Sits in the weighted last column, so it takes the spare width and keeps the two
			// buttons packed to the left.
			JComponent spacer = new MVPHelpButton(_resetPrintServersButton, "Reset");
			spacer.setBackground(Color.white);
			content.add( spacer, gridBagConstraints );
									
			// Add everything to the task panel.
			add( content, BorderLayout.NORTH );
			}
		else
			{
			String labelString = new String("Oneormoreunauthorizeddevices");
			JPanel losingPanel = new JPanel( new GridBagLayout() );
			losingPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			losingPanel.setBackground( Color.white);
			GridBagConstraints ccc = new GridBagConstraints();
			ccc.anchor = GridBagConstraints.NORTHWEST;
			ccc.gridx = 0; ccc.gridy = 0; ccc.weightx = 1.0; ccc.weighty = 1.0;
			losingPanel.add( new MVPLabel( labelString ), ccc);
			add( losingPanel, BorderLayout.NORTH );
			SwingUtilities.invokeLater
				( 
				new Runnable()
					{
					public void run()
						{
						// Revalidated and repainted later on the event thread so the label appears
						// after construction ends.
						revalidate();
						repaint();
						}
					} 
				);
			}
		}



	}
