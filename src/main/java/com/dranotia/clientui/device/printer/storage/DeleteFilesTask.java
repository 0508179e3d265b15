/*
 * Deletes each file named in the panel's ';'-separated _selectedFiles from the panel's device
 * through a conduit "delete" call. A progress message is posted before every file and a result
 * message after it. A false result and a MethodException both produce the error message with code
 * 5, and the loop moves on to the next file. Once all files are handled, DeleteFilesDone is queued
 * on the Swing event thread.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

class DeleteFilesTask implements Runnable
{
 	final StorageDevicePanel panel;
 	
	public void run()
	{
		StringTokenizer selectedFiles = new StringTokenizer(this.panel._selectedFiles, ";");
		while (selectedFiles.hasMoreTokens())
		{
			// Tokens are used exactly as split, so a name with surrounding spaces is sent with
			// those spaces.
			String file = selectedFiles.nextToken();
			try
			{
				this.panel.eventOccurred(this.panel, 
									MessageFormat.format(VisualProxy._labels.getString("DeletingXFromY"), 
														 new Object[] { file, this.panel._deviceName } ), 7);
				
				boolean deleteWorked = 
					((MVPanel)this.panel)._conduit.callMethod(panel._target + ".storageManagement.files", 
													"delete",
													new ListElem().add(panel._device).add(file))
													.booleanValue();
				
				String deleteMsg;
				if (deleteWorked)
					deleteMsg = MessageFormat.format(VisualProxy._labels.getString("FinishedDeletingXFromY"), 
												   new Object[] { file, this.panel._deviceName } );
				else
					deleteMsg = MessageFormat.format(VisualProxy._labels.getString("ErrorDeletingXFromY"), 
												   new Object[] { file, this.panel._deviceName } );

				// Code 7 marks success and 5 marks failure, the same code the catch block uses.
				this.panel.eventOccurred(this.panel, deleteMsg, (deleteWorked) ? 7 : 5);
			}
			catch (MethodException me)
			{
				String errorMsg = MessageFormat.format(VisualProxy._labels.getString("ErrorDeletingXFromY"), 
											   new Object[] { file, this.panel._deviceName } );
				this.panel.eventOccurred(this.panel, errorMsg, 5);
			}
		}

		SwingUtilities.invokeLater(new DeleteFilesDone(this));
	}
	
	DeleteFilesTask(StorageDevicePanel _panel)
	{
		this.panel = _panel;
		init(_panel);
	}
	
	private final void init(StorageDevicePanel _panel)
	{
	}
}
