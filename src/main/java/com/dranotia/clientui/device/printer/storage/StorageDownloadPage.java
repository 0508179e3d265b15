package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The wizard of the resource library's "Send to printer" (ResourceTablePanel): its FinalChoicePanel
 * lists the chosen resources and the disks and flash memories of the printers that can take them,
 * all selected, and Finish sends each selected resource to each selected printer's disk or flash
 * through the storage downloader, with the run data of a scheduled download
 * (StorageDownloadSchedulePage.getRunData). Printers whose print server is not authorized for
 * management are left out, as there.
 */
public class StorageDownloadPage extends MVPanel
{
	private VisualProxy _choice;
	// device id to printer name, per storage type
	private Map _diskPrinters = new HashMap();
	private Map _flashPrinters = new HashMap();

	public String getTitle()
	{
		return VisualProxy._labels.getString("SendToPrinter");
	}

	/**
	 * The choice panel tells whether resources and printers are both chosen; Finish follows it.
	 */
	public boolean eventOccurred(Object source, Object data, int event)
	{
		// Boolean.valueOf gives true only for "true" in any case, and false for anything else,
		// including null. True is sent on from this page as 10, anything else as 9.
		if ((source == _choice) && (event == 0))
			return super.eventOccurred(this, "", Boolean.valueOf((String) data).booleanValue() ? 10 : 9);
		return super.eventOccurred(source, data, event);
	}

	public void initialize()
	{
		// The print servers authorized in this session, by the device password (none before), which
		// the local conduit keeps.
		Map sessionList = new Hashtable();
		try
		{
			// This read goes to the LocalConduit instance and not to _conduit.
			sessionList = (Map) new OutputConduitAdapter(_conduit)
			{
				public void getData(Vector names, DataListener listener)
				{
					LocalConduit.getInstance().getData(names, listener);
				}
			}.getData("SessionBased.AuthorizedDeviceList").getChild("AuthorizedDeviceList").objectValue();
		}
		catch (Exception e)
		{
		}
		try
		{
			// A failure while adding disk printers also skips the flash printers, and entries
			// added before the failure remain.
			addCapablePrinters("Disk", _diskPrinters, sessionList);
			addCapablePrinters("Flash", _flashPrinters, sessionList);
		}
		catch (OutputConduitException e)
		{
		}
		// The table is filled even when the lookups failed, in that case from partly filled or
		// empty maps.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				((FinalChoicePanel) _choice).refreshSelectedPrintersTable(_diskPrinters, _flashPrinters);
			}
		});
	}

	/**
	 * Adds the printers with a storage device of that type whose print server is authorized, by
	 * the server or by a device password entered in this session.
	 */
	private void addCapablePrinters(String storageType, Map printers, Map sessionList) throws OutputConduitException
	{
		ListElem capability = new ListElem().add("configuration.options.name.*.name").add(storageType + ".*").add("EQUAL");
		for (ElementIterator it = _conduit.callRule("GetFilteredDevices", new ListElem().add(capability)).iterator(); it.hasNext();)
		{
			String deviceId = it.next().stringValue();
			for (ElementIterator adapters = _conduit.getData(deviceId + ".connectedDevices").iterator(); adapters.hasNext();)
			{
				String adapterId = adapters.next().getChild("name").stringValue();
				// One authorized adapter is enough to add the printer. A second authorized adapter
				// only writes the same entry again.
				if (_conduit.getData(adapterId + ".getAdapterAuthorizedState").booleanValue() || sessionList.containsKey(adapterId))
					printers.put(deviceId, _conduit.callMethod(deviceId, "getName").stringValue());
			}
		}
	}

	public void synchronize(final SynchronizationListener listener)
	{
		_conduit.post(new Runnable()
		{
			public void run()
			{
				FinalChoicePanel choice = (FinalChoicePanel) _choice;
				ListElem devices = new ListElem();
				// Each resource comes as "fileId=size".
				for (Iterator files = choice.getFinalSelectedResourceFiles().iterator(); files.hasNext();)
				{
					String file = (String) files.next();
					// The split is at the last "=", so a fileId containing "=" stays whole. A
					// string with no "=" throws StringIndexOutOfBoundsException, and a size that
					// is not a number throws NumberFormatException.
					String fileId = file.substring(0, file.lastIndexOf('='));
					// Sizes over 32,000,000 go by FTP: "abc=40000000" goes by FTP and
					// "abc=1000000" by TFTP.
					String method = (Long.parseLong(file.substring(file.lastIndexOf('=') + 1)) > 32000000) ? "FTP" : "TFTP";
					for (int type = 0; type < 2; type++)
					{
						String storageType = (type == 0) ? "Disk" : "Flash";
						Map printers = (type == 0) ? _diskPrinters : _flashPrinters;
						List names = choice.getFinalSelectedDevices(storageType);
						for (Iterator ids = printers.keySet().iterator(); ids.hasNext();)
						{
							String deviceId = (String) ids.next();
							// Selection is matched by printer name, so every printer with a
							// selected name is included.
							if (names.contains(printers.get(deviceId)))
								devices.add(new MapElem().add("fileId", fileId).add("method", method).add("deviceName", deviceId).add("target", storageType));
						}
					}
				}
				MapElem runData = new MapElem().add("printerSelection",
						new MapElem().add("typeName", "deviceIdList").add("typeData", new MapElem().add("devices", devices)));
				try
				{
					// The downloader answers the downloads it could not make, each with its reason.
					Element failed = _conduit.callMethod("storageDownloaderService", "Control", new ListElem().add("Run").add(runData));
					// An empty answer means every download was made. Listed failures still end in
					// synchronizationSucceeded.
					if (failed.getNumChildren() > 0)
					{
						StringBuffer message = new StringBuffer(VisualProxy._labels.getString("ErrorSendingResources"));
						for (ElementIterator it = failed.iterator(); it.hasNext();)
						{
							Element item = it.next();
							String deviceId = item.getChild("deviceName").stringValue();
							String target = item.getChild("target").stringValue();
							// The printer name comes from the map of the failed entry's target
							// type.
							message.append("\n").append((target.equals("Disk") ? _diskPrinters : _flashPrinters).get(deviceId)).append(" (")
								.append(VisualProxy._labels.getString(target)).append("): ").append(VisualProxy._labels.getString(item.getChild("error").stringValue()));
						}
						JOptionPane.showMessageDialog(StorageDownloadPage.this, message.toString(), getTitle(), JOptionPane.WARNING_MESSAGE);
					}
					listener.synchronizationSucceeded(StorageDownloadPage.this);
				}
				catch (OutputConduitException e)
				{
					// Only a conduit failure counts as a failed synchronization.
					JOptionPane.showMessageDialog(StorageDownloadPage.this, VisualProxy._labels.getString("ErrorSendingResources"), getTitle(), JOptionPane.ERROR_MESSAGE);
					listener.synchronizationFailed(StorageDownloadPage.this);
				}
			}
		});
	}

	public void shutDown()
	{
		super.shutDown();
		// The choice panel is shut down together with the page.
		_choice.shutDown();
	}

	public StorageDownloadPage(OutputConduit conduit, Map params)
	{
		super(conduit);
		setLayout(new BorderLayout());
		// The casts to FinalChoicePanel in initialize and synchronize rely on this proxy.
		_choice = _conduit.requestVisualProxy("clientui.device.printer.storage.FinalChoicePanel", params);
		// This registration is what makes the choice panel's event 0 reach eventOccurred.
		_choice.registerForEvent(0, this);
		add((JComponent) _choice, BorderLayout.CENTER);
	}
}
