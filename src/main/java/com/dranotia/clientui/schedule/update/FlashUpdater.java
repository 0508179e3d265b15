/*
 * Prunes Flash events, whose device names are the keys of the "data" map in the event parameters.
 * It collects those keys into a list and filters them through updateDeviceList. It then either
 * removes the event or rebuilds the map from only the surviving keys and reschedules.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.util.Enumeration;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			DeviceEventUpdater

class FlashUpdater extends DeviceEventUpdater {

	public FlashUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException {
		super(proxy, conduit, updateKey);
	}

	public void updateSchedule(Element elem) throws OutputConduitException {
		// Other update keys leave the event untouched. The comparator is also null under them.
		if (_updateKey.equals("Device")) {
			ListElem deviceList = new ListElem();
			Element parameters = elem.getChild("parameters");
			Element data = parameters.getChild("data");
			// The loop has no body; the update clause adds each key name of the data map to the
			// list.
			for (Enumeration deviceNames = data.getChildNames(); deviceNames.hasMoreElements(); deviceList.add(deviceNames.nextElement()));
			ListElem newList;
			if ((newList = updateDeviceList(deviceList)).getNumChildren() == 0)
				removeEvent(elem);
			else if (newList.getNumChildren() < deviceList.getNumChildren()) {
				// The new map keeps the original values of surviving keys. For example, data {A:
				// x, B: y} with B filtered out becomes {A: x}. The new map is then stored back
				// into parameters before rescheduling.
				MapElem newData = new MapElem();
				for (ElementIterator i = newList.iterator(); i.hasNext();) {
					String deviceName = i.next().stringValue();
					newData.addChild(deviceName, data.getChild(deviceName));
				}

				parameters.setChild("data", newData);
				rescheduleEvent(elem);
			}
		}
	}
}
