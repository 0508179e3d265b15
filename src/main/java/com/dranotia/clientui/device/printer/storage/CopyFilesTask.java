/*
 * Copies every file listed in the panel's _selectedFiles to the device key given at construction,
 * with one conduit "copy" call per file. Progress and outcome for each file are reported through
 * panel.eventOccurred. A failure on one file does not stop the rest. When the loop ends,
 * CopyFilesDone is posted to the Swing event thread.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

class CopyFilesTask implements Runnable
{
 	final StorageDevicePanel panel;
 	private final String toDevice;
 	
	public void run()
	{
		// _selectedFiles is split on ';' and StringTokenizer drops empty tokens, so "a.pcl;;b.pcl"
		// yields two files. An empty string yields none, but CopyFilesDone is still posted.
		StringTokenizer selectedFiles = new StringTokenizer(this.panel._selectedFiles, ";");
		while (selectedFiles.hasMoreTokens())
		{
			String file = selectedFiles.nextToken();
			try
			{
				this.panel.eventOccurred(this.panel, 
									MessageFormat.format(VisualProxy._labels.getString("CopyingXFromYtoZ"), 
														 new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } ), 7);
				
				// The arguments are source device, file, destination device and file again, so
				// each file keeps its name on the destination.
				boolean copyWorked = 
					((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.files", 
													"copy",
													new ListElem().add(panel._device).add(file).add(toDevice).add(file))
													.booleanValue();
				
				String copyMsg;
				if (copyWorked)
					copyMsg = MessageFormat.format(VisualProxy._labels.getString("FinishedCopyingXFromYtoZ"), 
												   new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } );
				else
					copyMsg = MessageFormat.format(VisualProxy._labels.getString("ErrorCopyingXFromYtoZ"), 
												   new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } );

				// Success is reported with code 7, like the progress message. A false result, or a
				// MethodException caught below, is reported with code 5.
				this.panel.eventOccurred(this.panel, copyMsg, (copyWorked) ? 7 : 5);
			}
			catch (MethodException me)
			{
				String errorMsg = MessageFormat.format(VisualProxy._labels.getString("ErrorCopyingXFromYtoZ"), 
											   new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } );
				this.panel.eventOccurred(this.panel, errorMsg, 5);
			}
		}

		SwingUtilities.invokeLater(new CopyFilesDone(this, this.toDevice));
	}
	
	CopyFilesTask(StorageDevicePanel _panel, String _toDevice)
	{
		this.toDevice = _toDevice;
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
