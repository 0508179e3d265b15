/*
 * Prunes the device ID list of job-accounting-from-disk events under the "Device" key. The printer
 * selection sits directly under parameters. The event is removed when no devices remain and
 * rescheduled when only some were dropped.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			DeviceEventUpdater

class JobAccountingFromDiskUpdater extends DeviceEventUpdater {

	public JobAccountingFromDiskUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey)
			throws OutputConduitException {
		super(proxy, conduit, updateKey);
	}

	public void updateSchedule(Element elem) throws OutputConduitException {
		if (_updateKey.equals("Device")) {
			Element printerSelection = elem.getChild("parameters").getChild("printerSelection");
			// Selections of any other type, and all other update keys, leave the event untouched.
			if (printerSelection.getChild("typeName").stringValue().equals("deviceIdList")) {
				Element printerList = printerSelection.getChild("typeData");
				ListElem newList = updateDeviceList(printerList);
				// If every device is gone the event is unscheduled. If fewer remain, typeData is
				// replaced and the event is rescheduled; if none were dropped, nothing is sent.
				if (newList.getNumChildren() == 0)
					removeEvent(elem);
				else if (newList.getNumChildren() < printerList.getNumChildren()) {
					printerSelection.setChild("typeData", newList);
					rescheduleEvent(elem);
				}
			}
		}
	}
}
