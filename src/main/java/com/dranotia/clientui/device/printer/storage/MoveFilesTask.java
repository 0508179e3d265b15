/*
 * Moves each file in the panel's ';'-separated _selectedFiles from the panel's device to the
 * destination device key, with one conduit "move" call per file. Every file gets a progress
 * message and then a finished or error message through eventOccurred. A failed file does not stop
 * the loop. MoveFilesDone is posted to the Swing event thread after the last file, even when no
 * files were listed.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

class MoveFilesTask implements Runnable
{
 	final StorageDevicePanel panel;
 	private final String toDevice;
 	
	public void run()
	{
		StringTokenizer selectedFiles = new StringTokenizer(this.panel._selectedFiles, ";");
		while (selectedFiles.hasMoreTokens())
		{
			String file = selectedFiles.nextToken();
			try
			{
				// The destination key is also a key into VisualProxy._labels, giving the readable
				// device name used as the third format argument.
				this.panel.eventOccurred(this.panel, 
									MessageFormat.format(VisualProxy._labels.getString("MovingXFromYtoZ"), 
														 new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } ),
									7);
				
				// The arguments are source device, file, destination device and the same file
				// name, so the file keeps its name after the move.
				boolean moveWorked = 
					((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.files", 
													"move", 
													new ListElem().add(panel._device).add(file).add(toDevice).add(file))
													.booleanValue();
				
				String moveMsg;
				if (moveWorked)
					moveMsg = MessageFormat.format(VisualProxy._labels.getString("FinishedMovingXFromYtoZ"), 
												   new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } );
				else
					moveMsg = MessageFormat.format(VisualProxy._labels.getString("ErrorMovingXFromYtoZ"), 
												   new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } );

				this.panel.eventOccurred(this.panel, moveMsg, (moveWorked) ? 7 : 5);
			}
			catch (MethodException me)
			{
				String errorMsg = MessageFormat.format(VisualProxy._labels.getString("ErrorMovingXFromYtoZ"), 
											   new Object[] { file, this.panel._deviceName, VisualProxy._labels.getString(this.toDevice) } );
					
				this.panel.eventOccurred(this.panel, errorMsg, 5);
			}
		}

		SwingUtilities.invokeLater(new MoveFilesDone(this, this.toDevice));
	}
	
	MoveFilesTask(StorageDevicePanel _panel, String _toDevice)
	{
		this.toDevice = _toDevice;
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
