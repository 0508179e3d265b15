package com.dranotia.clientui.device.launch;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.MVPButton;

import core.ElementIterator;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DeviceURL extends MVPanel {
	/**
	 * Handle taken from the "Target" constructor parameter and used for the address lookup.
	 */
	String      _target;
	/**
	 * Stays null until initialize finds an address; onLaunch checks for null.
	 */
	String      _address;
	MVPButton        _launchButton;
	public DeviceURL( OutputConduit conduit, Hashtable params ) {
		super ( conduit, true, true );
		_target = (String)params.get("Target");

		setLayout ( new BorderLayout() );

		JPanel addressPanel = new JPanel ( new GridBagLayout() );
		addressPanel.setBorder ( BorderFactory.createEmptyBorder(10,10,10,10) );
		addressPanel.setBackground( Color.white );
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = c.NORTHWEST;
		c.insets = new Insets(0,0,0,10);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		_launchButton = new MVPButton( "Launch", 4 );
		// Kept disabled until initialize has looked up the address.
		_launchButton.setEnabled(false);
		_launchButton.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent ae ) {
				onLaunch();
			}
		});
		addressPanel.add( _launchButton, c );

		add ( addressPanel, BorderLayout.NORTH );
	}
	public void initialize() {
		try {
			// use the first address that has an IP address
			for ( ElementIterator iter = _conduit.callMethod( _target, "getAddresses" ).iterator(); iter.hasNext(); ) {
				try {
					// An address without a readable ipAddress throws ObjectStoreException and the
					// loop moves on; the break keeps the first success.
					_address = iter.next().getChild("ipAddress").stringValue();
					break;
				}
				catch ( ObjectStoreException ose ) { }
			}
			// Runs even when no address was found, so a later launch reports the error. If
			// getAddresses throws a MethodException, the button stays disabled.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					_launchButton.setEnabled(true);
				}
			});
		}
		catch ( MethodException me ) { }
	}
	protected void onLaunch() {
		_launchButton.setText( "Launching..." );
		// Blocks repeated clicks while the posted task is still running.
		_launchButton.setEnabled( false );
		// The launch runs on the conduit rather than the Swing thread, so UI updates go back
		// through invokeLater.
		_conduit.post(new Runnable() {
			public void run() {
				if ( _address != null ) {
					String url = "http://" + URLEncoder.encode(_address);
					eventOccurred( DeviceURL.this, _labels.getString("LaunchingPrintServerWebPage") +
					               ": " + url, 7 );
					try {
						_conduit.callRule( "AppLaunchConduit.LaunchURL",
						                   new ListElem().add( url ) );
					}
					catch ( RuleException re ) {
						eventOccurred( DeviceURL.this, _labels.getString("ErrorLaunchingPrintServerWebPage") +
						               ": " + url, 5 );
					}
				}
				else {
					// Reached when initialize found no address.
					eventOccurred( DeviceURL.this, _labels.getString("ErrorLaunchingPrintServerWebPage"), 5 );
				}
				// Reached on every branch, so the button always returns to "Launch" and is enabled
				// again.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_launchButton.setText( "Launch" );
						_launchButton.setEnabled( true );
					}
				});
			}
		});
	}
}
