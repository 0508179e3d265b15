/*
 * Checks scheduled events against current policies, devices or folders, depending on the update
 * key. Under "DevicePolicy" it asks the DevicePolicy service for the event's policy and
 * unschedules the event if that rule fails. Under "Device" or "Folder" it prunes the event's
 * printer selection, which is read from the second parameter. It removes the event when nothing is
 * left and reschedules it when only some entries were dropped.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			FolderEventUpdater

class DevicePolicyUpdater extends FolderEventUpdater {

	public DevicePolicyUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException {
		super(proxy, conduit, updateKey);
	}

	public void updateSchedule(Element elem) throws OutputConduitException {
		if (_updateKey.equals("DevicePolicy"))
			try {
				MapElem m = new MapElem();
				// The policy ID comes from the parameter at index 1. It is wrapped as the "name"
				// of a Configure/Get request.
				m.addChild("name", elem.getChild("parameters").getChild(1).getChild("policyId"));
				ListElem parameters = (new ListElem()).add("DevicePolicy").add("Configure").add((new ListElem()).add("Get").add(m));
				// The returned value is ignored. Only success or failure matters here, and success
				// leaves the event unchanged.
				_conduit.callRule("CallService", parameters);
			} catch (RuleException e) {
				// Any RuleException unschedules the whole event.
				removeEvent(elem);
			}
		else {
			Element parameters = elem.getChild("parameters");
			Element printerSelection = parameters.getChild(1).getChild("printerSelection");
			Element typeData = printerSelection.getChild("typeData");
			String typeName = printerSelection.getChild("typeName").stringValue();
			if (typeName.equals("deviceIdList") && _updateKey.equals("Device")) {
				ListElem newList = updateDeviceList(typeData);
				// There are three outcomes. An empty list removes the event. A shorter list
				// replaces typeData and reschedules, so 3 devices with 1 gone are rescheduled with
				// 2. An unchanged count does nothing.
				if (newList.getNumChildren() == 0)
					removeEvent(elem);
				else
				if (newList.getNumChildren() < typeData.getNumChildren()) {
					printerSelection.setChild("typeData", newList);
					rescheduleEvent(elem);
				}
			} else if (typeName.equals("folderList") && _updateKey.equals("Folder")) {
				// The folder branch follows the same rule, with survivors decided by
				// updateFolderList.
				ListElem newList = updateFolderList(typeData);
				if (newList.getNumChildren() == 0)
					removeEvent(elem);
				else
				if (newList.getNumChildren() < typeData.getNumChildren()) {
					printerSelection.setChild("typeData", newList);
					rescheduleEvent(elem);
				}
			}
		}
	}
}
