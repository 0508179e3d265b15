/*
 * Device selection panel for print servers that can be prefilled from saved schedule data:
 * initialize joins the child names of the InitialData element's "data" map with ";" and passes the
 * result to refresh. broadcastEvent first reports event 10 when any device is selected and 9
 * otherwise, then lets the parent broadcast. getRunData returns a new empty map on each call.
 */
package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.DeviceSelectionPanel;
import com.dranotia.clientui.schedule.ScheduledService;

import core.Element;
import core.MapElem;

import java.util.Enumeration;
import java.util.HashMap;

public class PrintServerSelectionPanel extends DeviceSelectionPanel implements ScheduledService
{
	Element                    _initialData;

	public Element getRunData()
	{
		return new MapElem();
	}

	public void initialize()
	{
		if( _initialData != null)
		{
			String serverNames = "";
			MapElem mElement =(MapElem) _initialData.getChild("data");

			for (Enumeration childNames = mElement.getChildNames(); childNames.hasMoreElements();)
			{
				String                          serverName         = (String)childNames.nextElement();
				serverNames = serverNames + ( serverNames.length() > 0 ? ";" : "") + serverName;
			}
			refresh(serverNames);
		}
	}

	protected void broadcastEvent()
	{
		eventOccurred(this, new String( "Selected Print Servers"), (_devices.size() > 0 ? 10 : 9));
		super.broadcastEvent();
  }

	public PrintServerSelectionPanel(OutputConduit conduit, HashMap parms)
	{
		// Capability is cast to String. InitialData is optional, and without it initialize does
		// nothing.
		super(conduit, "PrintServer", (String)parms.get("Capability"), false, false, null);

		// Save the initial data
		//
		if( parms.containsKey( "InitialData"))
			_initialData = (Element)parms.get( "InitialData");
	}
}
