/*
 * Shows the storage-device settings for one or more printer targets and asks for a session
 * password when a device is not yet authorized. The constructor splits the ';'-separated Target
 * into device paths and checks each one against the server's adapter state and the locally stored
 * session list. It then builds one of three views: a password prompt for a single unauthorized
 * target, a notice for several targets, or the storage page itself. onOk compares the input with
 * the password that initialize fetched, so it depends on initialize having set _passwordString and
 * _adapterName. A correct password adds the adapter to the session list, writes that list through
 * the local conduit and swaps in the storage page, which holds one requested StorageDevicePanel
 * proxy per Disk or Flash option.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.SortedLinkedList;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StorageDevices extends MVPanel implements EventListener, DataListener, DocumentListener, SetDataListener 
{
	/**
	 * Maps each Disk/Flash option name to the proxy built for it in enableSettingPage; its values
	 * are used both as VisualProxy and as JComponent.
	 */
	HashMap _devicePanels = new HashMap(2);
	/**
	 * May hold several device paths separated by ';'.
	 */
	String _target;
	private LocalConduit _localConduit = LocalConduit.getInstance();
	private JPasswordField _oldPassword = new JPasswordField(17);
	private MVPButton _okButton;
	/**
	 * Current device password fetched by initialize; onOk compares the uppercased input against
	 * it.
	 */
	private String _passwordString;
	/**
	 * True only when Target holds at most one path; gates the password prompt and the lookup in
	 * initialize.
	 */
	private boolean _setFlag;
	/**
	 * Cleared as soon as any path in Target fails checkTargetAuthorizedState.
	 */
	private boolean _authorizedFlag;
	private Hashtable _params;
	/**
	 * Session list of authorized adapters, keyed by adapter name with the device name as value;
	 * replaced by dataUpdate and extended by onOk.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();
	/** Counted down when the local conduit has answered the authorized device list. */
	CountDownLatch _localAnswer;
	/**
	 * Adapter whose password is checked and which onOk adds to the session list; set by
	 * initialize.
	 */
	private String _adapterName = new String();

	//
	// EventListener interface
	//
	
	public void event( String path, final String tag, final Element data )
	{
		// Observer callbacks arrive off the Swing thread, so enabling and refreshing are moved
		// onto it.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					// a manual bidi connection refreshes every device panel
					if( data.stringValue().equals( "bidiActive" ) )
					{
						StorageDevices.this.setEnabled( true );
						for( VisualProxy proxy : (Collection<VisualProxy>)_devicePanels.values() )
						{
							proxy.refresh();
						}
					}
					else
					{
						// Any other bidi status disables the whole panel, and setEnabled passes
						// that on to every device panel.
						StorageDevices.this.setEnabled( false );
					}
				}
			}
		);
	}
	
	public boolean eventOccurred( Object source, Object data, int code )
	{
		// Code 2 carries a device name; that panel's table is refreshed and the event is consumed.
		// Other codes, and code 2 with an empty name, go to MVPanel.
		if( code == 2 && ((String)data).length() > 0 )
		{
			((VisualProxy)_devicePanels.get( data ) ).refresh("Table");
			return true;
		}
		
		return super.eventOccurred( source, data, code );
	}
	
	public void initialize()
	{
		// Only a single-target panel reads a password; prtSnmp targets skip the lookup and leave
		// _passwordString unset.
		if (_setFlag)
		{
			MapElem  data = new MapElem ();
			ListElem  typeData = new ListElem();
			ListElem  keys = new ListElem();
			
			if( !_target.startsWith( "deviceFactory.devices.prtSnmp" ) )
			{
				// For a prt target the adapter is the name of the last MapElem among its connected
				// devices, and a failed read keeps the previous name. Any other target is its own
				// adapter.
				if( _target.startsWith( "deviceFactory.devices.prt" ) )
				{
					try
					{
						ElementIterator i = _conduit.getData( _target + ".connectedDevices" ).iterator();
						while( i.hasNext() )
						{
							Element info = i.next();
							if( info instanceof MapElem )
							{
								_adapterName = info.getChild( "name" ).stringValue();
							}
						}
					}
					catch (Exception e) 
					{
					}
				}
				else
				{
					_adapterName = _target;
				}

				// Asks the setting manager for this adapter's PrintServer general.password
				// setting; the call's arguments are the query map followed by the key list.
				data.addChild( "typeName" , new StringElem("deviceIdList") );
				typeData.add( new StringElem(_adapterName));
				data.addChild( "typeData", typeData );
				data.addChild( "settingType" , new StringElem("PrintServer" ));
				keys.add( new StringElem( "general.password" ));

				try
				{
					Element info = _conduit.callMethod( "settingManager",
						"GetSettingInfo",
						(new ListElem()).add( data ).add( keys ));

					// Only a map answer holding general.password with a current entry sets the
					// password; any other answer or an exception leaves it as it was.
					if( (info instanceof MapElem) && info.hasChild( "general.password" ))
					{
						info = (Element)((MapElem )info).getChild( "general.password" );
						if( info.hasChild( "current" ) )
						{
							_passwordString = info.getChild( "current" ).stringValue();
						}
					}
				}
				catch (Exception ex) 
				{
				}
			}
		}
	}
	
	public void setEnabled( boolean state )
	{
		super.setEnabled( state );
		
		for( JComponent item : (Collection<JComponent>)_devicePanels.values() )
		{
			item.setEnabled( state );
		}
	}
	
	public void shutDown()
	{
		super.shutDown();
		
		// Removes the bidiStatus observer added in enableSettingPage, then shuts down each device
		// proxy.
		_conduit.removeObserver( _target, "bidiStatus", this, new RemoveObserverAdapter() );

		for( VisualProxy item : (Collection<VisualProxy>)_devicePanels.values() )
		{
			item.shutDown();
		}
	}

	//
	// DataListener interface
	//
	public void dataRequestFailed(GetDataException ex)
	{
		// Releases a waiting checkTargetAuthorizedState even when the local read fails, so it
		// continues with the list it already has.
		_localAnswer.countDown();
	}

	public void dataUpdate(Hashtable values)
	{
		MapElem value = (MapElem)values.get( "SessionBased.AuthorizedDeviceList" );
		if( value.hasChild( "AuthorizedDeviceList" ) )
		{
			// The session list is replaced only when the answer carries it; the latch is released
			// either way.
			_localConduitDeviceList = (Hashtable)((Element)value).getChild( "AuthorizedDeviceList" ).objectValue();
		}
		_localAnswer.countDown();
	}

	//
	// SetDataListener interface
	//
	public void setDataSucceeded(Vector paths)
	{
		 // Tells other local listeners that onOk's write of the session list went through.
		 _localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	public void setDataFailed(SetDataException ex)
	{
	}
	
	/**
	 * Returns whether one device path may be shown without a password. The session list is
	 * requested from the local conduit, which answers on another thread while the server is
	 * queried. The adapter counts as authorized when the server reports it authorized or the
	 * session list contains it. A null or empty path counts as authorized, and any exception
	 * leaves it unauthorized.
	 */
	boolean checkTargetAuthorizedState( Object data )
	{
		boolean isObjectAuthorized = false;
		String adapterName = new String();
		String deviceType;
		String target = (String)data;
		Vector paths = new Vector( 1, 1 );
		
		paths.addElement( "SessionBased.AuthorizedDeviceList" );
		// A fresh latch for each call, because the constructor calls this once per path and the
		// two DataListener callbacks count down whichever latch is current.
		_localAnswer = new CountDownLatch(1);
		_localConduit.getData( paths, this );

		if( target != null && !target.equals( "" ) )
		{
			// strip the "deviceFactory.devices." prefix
			deviceType = target.substring( 22 );
			// A prtSnmp device is authorized outright, without waiting for the local answer.
			if( deviceType.startsWith( "prtSnmp" ) )
			{
				isObjectAuthorized = true;
			}
			else
			{
				if( deviceType.startsWith( "prt" ) )
				{
					try
					{
						ElementIterator i = _conduit.getData( target + ".connectedDevices" ).iterator();
						while( i.hasNext() )
						{
							Element info = i.next();
							if( info instanceof MapElem )
							{
								adapterName = info.getChild( "name" ).stringValue();
							}
						}
					}
					catch (Exception e) 
					{
					}
				}
				else
				{
					adapterName = (String)data;
				}

				try
				{		
					// A non-Boolean answer throws ClassCastException, which is caught below, so
					// the device stays unauthorized.
					boolean adapterBoolean = (((BooleanElem)_conduit.getData( adapterName + ".getAdapterAuthorizedState" )).booleanValue());
					// the local conduit answers on its own thread, maybe only after the server's answers
					_localAnswer.await();
					// The lookup key is the same adapter name that onOk stores.
					boolean deviceAuthorizedBoolean = _localConduitDeviceList.containsKey( adapterName );
					if( adapterBoolean || deviceAuthorizedBoolean )
						isObjectAuthorized = true;
				}
				catch (Exception e) 
				{
				}
			}
		}
		else
		{
			isObjectAuthorized = true;
		}
		
		return isObjectAuthorized;
	}

	//
	// DocumentListener interface
	//
	public void insertUpdate( final DocumentEvent e )
	{
		// Insert, remove and attribute changes all go through changedUpdate, so every edit
		// re-evaluates the OK button.
		changedUpdate( e );
	}
	
	public void removeUpdate( final DocumentEvent e )
	{
	   changedUpdate( e );
	}

	public void changedUpdate( final DocumentEvent e )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// OK stays disabled while the field is empty.
				_okButton.setEnabled(_oldPassword.getText().length() > 0);
				StorageDevices.this.repaint();
			}
		});
	}
	void onOk()
	{
		MapElem value = new MapElem();
		
		try
		{		
			// The typed text is uppercased before the comparison; any exception thrown here is
			// swallowed, which leaves the prompt unchanged.
			if( _passwordString.equals( (new String(_oldPassword.getPassword())).toUpperCase())  )
			{
				Element n = _conduit.getData( _adapterName + ".getName" );
				String name = n.stringValue();
				// The whole table, including earlier entries, is written back as the session list.
				_localConduitDeviceList.put( _adapterName, name );
				value.add( "AuthorizedDeviceList", _localConduitDeviceList );
				Hashtable data = new Hashtable( 1 );
	 			data.put( "SessionBased.AuthorizedDeviceList", value );
				_localConduit.setData( data, this );
				_oldPassword.setText("");
				_okButton.setEnabled(false);
				// Code 7 reports success and code 5 a rejected password, both through
				// eventOccurred.
				eventOccurred(this,new String(VisualProxy._labels.getString( "SuccessfullyEnteredPasswordForThisSession" )),7);
				// Replaces the prompt with the storage page inside this same panel.
				enableSettingPage();
			}
			else
			{
				eventOccurred(this,new String(VisualProxy._labels.getString( "InvalidPassword" )),5);
			}
		}
		catch (Exception e) 
		{
		}
	}

	void enableSettingPage()
	{
		// Clears the prompt or any earlier page before rebuilding; the queued revalidate makes the
		// removal visible.
		removeAll();
		SwingUtilities.invokeLater(new Runnable()
		  {
		    public void run()
		    {
				StorageDevices.this.revalidate();
				StorageDevices.this.repaint();
		    }
			});
		
		JPanel panel = new JPanel();
		panel.setLayout( new FlowLayout( FlowLayout.RIGHT,0,5 ));
		panel.add(new MVPContextHelpButton( _conduit, "tips_storage") );
		add( panel, BorderLayout.SOUTH);
		
		try
		{
			// bidiStatus changes reach event, which enables or disables the page.
			_conduit.addObserver( _target, "bidiStatus", this );
			SortedLinkedList children = new SortedLinkedList();
			Enumeration names = _conduit.getData( _target + ".configuration.options.name" ).getChildNames();
			while( names.hasMoreElements() )
			{
				String name = (String) names.nextElement();
				// Only options whose names start with Disk or Flash get a panel.
				if( name.startsWith( "Disk" ) || name.startsWith( "Flash" ) )
				{
					children.add( name );
				}
			}

			final ScrollablePanel p = new ScrollablePanel( true, false );
			p.setLayout( new GridBagLayout() );
			p.setBackground( Color.white );
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			
			Iterator iter = children.iterator();
			gbc.gridy = 0;
			while (iter.hasNext())
			{
				String name = (String) iter.next();
				HashMap contextMap = new HashMap(3);
				contextMap.put("Target", _target);
				contextMap.put("StorageDevice", name);
				// Each panel also receives the full collection of storage device names.
				contextMap.put("StorageDevices", children);
			    MVEventSource proxyInfo = _conduit.requestVisualProxy("clientui.device.printer.storage.StorageDevicePanel", contextMap );
			    
			    // The page listens for codes 2 to 8, 11 and 12 from each panel, but only code 2 is
			    // handled here and not passed to MVPanel.
			    for (int i=4; i<=8; i++)
			    	proxyInfo.registerForEvent(i, this);
			    
			    proxyInfo.registerForEvent( 11, this );
			    proxyInfo.registerForEvent( 12, this );
			    
			    proxyInfo.registerForEvent( 2, this );
			    proxyInfo.registerForEvent( 3, this );
			    
			    // Keyed by option name, which is what a code 2 event carries back to
			    // eventOccurred.
			    _devicePanels.put( name, proxyInfo );
			    
			    p.add((JComponent)proxyInfo, gbc);
				// One row per device, so three devices fill rows 0, 1 and 2, and the 1.0 weights
				// share extra space among them.
				gbc.gridy++;
			}
			
			final InnerScrollPane pane = new InnerScrollPane( p, true );
			pane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ));
			
			// The scroll pane is added on the Swing thread, after the help button already placed
			// south.
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					StorageDevices.this.add( pane, "Center" );
					StorageDevices.this.revalidate();
					StorageDevices.this.repaint();
				}
			});
		}
		catch (OutputConduitException ex)
		{
			// A conduit failure shows an error label instead of the device list; proxies requested
			// before the failure stay in _devicePanels.
			SwingUtilities.invokeLater(new Runnable()
			  {
			    public void run()
			    {
			    	setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
						
					JComponent oops = new JLabel( VisualProxy._labels.getString( "Error" ));
					oops.setBackground( Color.white );
					oops.setOpaque( true );
					oops.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.darkGray ),
						BorderFactory.createEmptyBorder( 10, 10, 10, 10 )));
					
					StorageDevices.this.add( oops, "North" );
					StorageDevices.this.revalidate();
					StorageDevices.this.repaint();
			    }
			  });
		}
	}

	public StorageDevices(OutputConduit conduit, Hashtable params)
	{
		super( conduit, true, true );
		_target = (String)params.get( "Target" );
		_params = params;
		setLayout( new BorderLayout() );
		int ii =0;
        _setFlag = true;
		_authorizedFlag = true;
		// Stops at the first unauthorized path, so the remaining paths are not checked.
		StringTokenizer tokens = new StringTokenizer( _target, ";" );
		while( tokens.hasMoreTokens() )
		{
			String devicePath = tokens.nextToken();
			if( !checkTargetAuthorizedState( devicePath ) )
			{
				_authorizedFlag = false;
				break;
			}
		}
		
		// more than one target disables the password entry
		tokens = new StringTokenizer( _target, ";" );
		// Counts at most two tokens: "a;b" reaches ii = 2 and clears _setFlag, while "a" or an
		// empty Target keeps it set.
		while( tokens.hasMoreTokens() )
		{
			ii++;
			tokens.nextToken();
			if( ii > 1 )
			{
				_setFlag = false;
				break;
			}
		}
		// Single unauthorized target: instructions, a password row and an OK button that calls
		// onOk.
		if (_setFlag && !_authorizedFlag)
		{
			JPanel panel = new JPanel(new GridBagLayout() );
			panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 )  );
			panel.setBackground( Color.white );
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 3;
			
			MVPLabel instructions = new MVPLabel( "UnauthorizeddeviceSingle" );
			panel.add( instructions, gbc );
			JPanel pane = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
			pane.setBackground(Color.white );
			MVPLabel label = new MVPLabel( "DevicePassword" );
			pane.add( label );
			_oldPassword.getDocument().addDocumentListener( this );
			pane.add( _oldPassword );
			gbc.gridx = 0;
			gbc.gridy += 1;
			// gridy is raised twice, so the password row sits at row 2 and row 1 stays empty.
			gbc.gridy += 1;
			gbc.gridwidth = 1;
			panel.add( pane, gbc );
			add( panel, BorderLayout.NORTH );
			pane = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
			pane.setBackground( Color.white );
			// OK starts disabled until changedUpdate sees text in the field.
			_okButton = new MVPButton( "Ok", 1 );
			_okButton.setEnabled( false );
			_okButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					onOk();
				}
			});
			pane.add( _okButton );
			add( pane, BorderLayout.CENTER );
		
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					StorageDevices.this.revalidate();
					StorageDevices.this.repaint();
					// Puts the caret in the password field once the prompt is laid out.
					_oldPassword.requestFocus();
				}
			});
		}
		else if (!_setFlag && !_authorizedFlag)
		{
			// Several targets with at least one unauthorized: only a notice, with no password
			// entry.
			JPanel panel = new JPanel(new GridBagLayout() );
			panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 )  );
			panel.setBackground( Color.white );
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
		
			MVPLabel instructions = new MVPLabel( "Oneormoreunauthorizeddevices" );
			panel.add( instructions, gbc );
			add( panel, BorderLayout.NORTH );
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					StorageDevices.this.revalidate();
					StorageDevices.this.repaint();
				}
			});
		}
		else
		{
		// All paths authorized, so the storage page is built at once.
		enableSettingPage();
		}
	}
}
