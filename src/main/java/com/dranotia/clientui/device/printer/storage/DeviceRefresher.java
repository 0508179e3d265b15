/*
 * Reads the current state of the panel's storage device through the conduit. Each result goes to a
 * small Runnable posted with SwingUtilities.invokeLater, so Swing components are changed on the
 * event thread. Size and free space are read on every run. Lock state, buffering settings and job
 * accounting are read only when the matching component carries a "Supported" client property, and
 * the last two only for devices whose name starts with "Disk". Posted tasks run in posting order,
 * so RefreshPanelTask runs after every updater queued before it.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.StorageSize;

import core.Element;
import core.ListElem;

import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

class DeviceRefresher implements Runnable
{
 	final StorageDevicePanel panel;
 	
	public void run()
	{
		// An OutputConduitException from any conduit call ends the run quietly. Every read and
		// post after the failing call is skipped, including the final RefreshPanelTask.
		try
		{
			// With _target "printer" and _device "Disk0", the path read is
			// "printer.configuration.options.name.Disk0.size". freeSpace uses the same prefix.
			StorageSize size = 
				new StorageSize(((MVPanel)this.panel)._conduit.getData(panel._target + ".configuration.options.name." + panel._device + ".size").numberValue().longValue(),
								2,
								1.0);
			StorageSize free = 
				new StorageSize(((MVPanel)this.panel)._conduit.getData(panel._target + ".configuration.options.name." + panel._device + ".freeSpace").numberValue().longValue(),
								1,
								1.0);
								
			//Update the size labels
			SwingUtilities.invokeLater(new SizeLabelUpdater(this, size, free));
						
			//Check whether a write password is set
			if (this.panel._lockButton.getClientProperty("Supported") != null)
			{
				// The "write" argument asks whether a write password is set. The answer decides
				// whether LockStateUpdater selects the lock or the unlock button.
				boolean isLocked = 
					((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.devices", 
													"isPasswordSet", 
													new ListElem().add(panel._device).add("write")).booleanValue();
													
				if (isLocked)
					SwingUtilities.invokeLater(new LockStateUpdater(this, true));
				else
					SwingUtilities.invokeLater(new LockStateUpdater(this, false));
			}
			
			//If this is the disk, get other info
			if (this.panel._device.startsWith("Disk"))
			{
				//Get the buffering settings
				if (this.panel._bufferPortsPanel.getClientProperty("Supported") != null)
				{
					Element bufferSummary = ((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.devices", "getBufferingSummary");
					Element ports = bufferSummary.getChild("ports");

					Enumeration portItems = ports.getChildNames();
					while (portItems.hasMoreElements())
					{
						// Each child name under "ports" is the key into _comboHolder. That child's
						// value becomes the combo's selected item before the panel is added as
						// item listener.
						String selPort = (String) portItems.nextElement();
						String isBufferedAfterNextPort = ports.getChild(selPort).getChild("isBufferedAfterNextPor").stringValue();
						JComboBox portCombo = (JComboBox) this.panel._comboHolder.get(selPort);
						portCombo.setSelectedItem(isBufferedAfterNextPort);
						portCombo.addItemListener(this.panel);
					}
					this.panel._bufferPortsPanel.putClientProperty("Changed", null);
					
					// The slider check sits inside the ports check, so when the ports panel is not
					// supported the slider is neither updated nor reset.
					if (this.panel._bufferSizeSlider.getClientProperty("Supported") != null)
					{
						int bufferSize = bufferSummary.getChild("bufferPartitionSize").intValue();
						SwingUtilities.invokeLater(new BufferSizeUpdater(this, bufferSize));
					}
					else
					{
						SwingUtilities.invokeLater(new BufferSizeResetter(this));
					}
				}

				//Get the job accounting
				if (this.panel._enableJobAccounting.getClientProperty("Supported") != null)
				{
					Element jobAccounting = ((MVPanel)this.panel)._conduit.callMethod(panel._target, "getVariable", new ListElem().add("nvram.jobAccountingFromDisk"));
					boolean enabled = jobAccounting.getChild("nvram.jobAccountingFromDisk").booleanValue();
					SwingUtilities.invokeLater(new JobAccountingUpdater(this, enabled));
				}
			}
			
			//Refresh everything else
			SwingUtilities.invokeLater(new RefreshPanelTask(this));
		}
		catch (OutputConduitException oce)
		{
			//Ignore errors here
		}
	}
	
	DeviceRefresher(StorageDevicePanel _panel)
	{
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
