/*
 * Prunes statistics events, whose printer selection lives in the parameter at index 1. Under
 * "Device" it prunes device ID lists, and under "Folder" it prunes folder lists. It removes the
 * event when nothing remains and reschedules it when only some entries were dropped.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			FolderEventUpdater

class StatisticsUpdater extends FolderEventUpdater {

	public StatisticsUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey)
			throws OutputConduitException {
		super(proxy, conduit, updateKey);
	}

	public void updateSchedule(Element elem) throws OutputConduitException {
		Element printerSelection = null;
		Element parameters = elem.getChild("parameters").getChild(1);
		// An event without a printer selection is left untouched under every key.
		if (!parameters.hasChild("printerSelection"))
			return;
		printerSelection = parameters.getChild("printerSelection");
		if (_updateKey.equals("Device") && printerSelection.getChild("typeName").stringValue()
				.equals("deviceIdList")) {
			Element printerList = printerSelection.getChild("typeData");
			ListElem newList = updateDeviceList(printerList);
			// Zero survivors unschedule the event. A shorter list replaces typeData and
			// reschedules.
			if (newList.getNumChildren() == 0)
				removeEvent(elem);
			else if (newList.getNumChildren() < printerList.getNumChildren()) {
				printerSelection.setChild("typeData", newList);
				rescheduleEvent(elem);
			}
		} else if (_updateKey.equals("Folder")) {
			// Folder selections of any other type are ignored.
			if (printerSelection.getChild("typeName").stringValue().equals("folderList")) {
				Element folderList = printerSelection.getChild("typeData");
				ListElem newList = updateFolderList(folderList);
				if (newList.getNumChildren() == 0)
					removeEvent(elem);
				else if (newList.getNumChildren() < folderList.getNumChildren()) {
					printerSelection.setChild("typeData", newList);
					rescheduleEvent(elem);
				}
			}
		}
	}
}
