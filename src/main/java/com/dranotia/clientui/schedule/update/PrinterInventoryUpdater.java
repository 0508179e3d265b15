/*
 * Prunes printer-inventory events. Under "Device" it prunes their device ID lists, and under
 * "Folder" it prunes their folder lists. The selection is read directly from parameters. Each
 * branch removes the event when the list empties and reschedules it when the list only shrank.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			FolderEventUpdater

class PrinterInventoryUpdater extends FolderEventUpdater {

	public PrinterInventoryUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey)
			throws OutputConduitException {
		super(proxy, conduit, updateKey);
	}

	public void updateSchedule(Element elem) throws OutputConduitException {
		// The selection is read before any key check. Every event therefore needs
		// parameters/printerSelection, whatever the update key.
		Element printerSelection = elem.getChild("parameters").getChild("printerSelection");
		if (_updateKey.equals("Device") && printerSelection.getChild("typeName").stringValue()
				.equals("deviceIdList")) {
			Element printerList = printerSelection.getChild("typeData");
			ListElem newList = updateDeviceList(printerList);
			// An empty result removes the event. A shorter result writes the survivors into
			// typeData before rescheduling, so the new list is what gets sent.
			if (newList.getNumChildren() == 0)
				removeEvent(elem);
			else if (newList.getNumChildren() < printerList.getNumChildren()) {
				printerSelection.setChild("typeData", newList);
				rescheduleEvent(elem);
			}
		} else if (_updateKey.equals("Folder") && printerSelection.getChild("typeName").stringValue()
				.equals("folderList")) {
			Element folderList = printerSelection.getChild("typeData");
			ListElem newList = updateFolderList(folderList);
			// The folder branch uses the same empty/shorter rule, with survivors judged by
			// updateFolderList.
			if (newList.getNumChildren() == 0)
				removeEvent(elem);
			else if (newList.getNumChildren() < folderList.getNumChildren()) {
				printerSelection.setChild("typeData", newList);
				rescheduleEvent(elem);
			}
		}
	}
}
