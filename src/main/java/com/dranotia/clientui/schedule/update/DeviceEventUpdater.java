/*
 * Prunes device ID lists inside scheduled events, keeping only the IDs that the discovery-profile
 * comparator does not report as outside the profile. The comparator is created only when the
 * update key is "Device", so subclasses call updateDeviceList only under that key.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.util.LinkedList;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			Updater

abstract class DeviceEventUpdater extends Updater {

	/**
	 * Null unless the update key is exactly "Device"; every caller checks that key before
	 * filtering devices.
	 */
	DiscoveryProfileComparator _comparator;

	protected DeviceEventUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException {
		super(proxy, conduit, updateKey);
		if (_updateKey.equals("Device"))
			_comparator = new DiscoveryProfileComparator(conduit);
	}

	protected ListElem updateDeviceList(Element printerList) throws GetDataException {
		// For example, if the list holds A, B and C and the comparator returns a list containing
		// B, then the result is A and C in their original order. The test uses the list's
		// contains, which compares by equals.
		LinkedList deviceList = _comparator.getDevicesOutsideProfile(printerList);
		ListElem newList = new ListElem();
		ElementIterator itr = printerList.iterator();
		do {
			if (!itr.hasNext())
				break;
			String deviceID = itr.next().stringValue();
			if (!deviceList.contains(deviceID))
				newList.add(deviceID);
		} while (true);
		return newList;
	}
}
