/*
 * Builds a panel that asks the storage downloader service for its downloader types and hosts a
 * resource table proxy fed with those types, the target resource and the send-to-printer flag. The
 * proxy's events with codes 10 and 9 come back to this panel.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class StorageDownloadPanel extends MVPanel 
{
	Element _extensionData;
	String _resourceName;

	public StorageDownloadPanel(OutputConduit conduit, Hashtable params)
	{
		super(conduit);
		// Target is required, since toString on a missing value throws before the try below.
		_resourceName = params.get("Target").toString();
		// SendToPrinter may be absent, in which case null is passed through.
		Boolean sendToPrinter = (Boolean) params.get("SendToPrinter");
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		try
		{
			_extensionData = _conduit.callMethod("storageDownloaderService", "Configure", (new ListElem()).add( "ListStorageDownloaderTypes" ));
			
			JPanel masterPanel = new JPanel(new BorderLayout(0,5));
			Hashtable contextMap = new Hashtable();
			contextMap.put("Resource", _resourceName);
			contextMap.put("ExtensionData", _extensionData);
			contextMap.put("SendToPrinter", sendToPrinter);
			MVEventSource proxyInfo = _conduit.requestVisualProxy("clientui.device.printer.storage.ResourceTablePanel", contextMap );
			proxyInfo.registerForEvent( 10, this );
			proxyInfo.registerForEvent( 9, this );
			// The proxy is assumed to also be a Swing component.
			masterPanel.add((JComponent)proxyInfo, "Center" );
			add(masterPanel);
		}
		catch (Exception e)
		{
			// On any failure the panel is left empty and the error goes only to standard error.
			e.printStackTrace();
		}
	}
	
}
