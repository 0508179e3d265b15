/*
 * Serves as the base for the schedule updaters. It holds the proxy, the conduit and the update
 * key, and provides the two actions subclasses take on a schedule entry. removeEvent unschedules
 * the entry, and rescheduleEvent resends it with its current, possibly edited, parameters. Both
 * report start, finish or failure through the proxy, using the service's label.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

abstract class Updater {

	VisualProxy _proxy;
	OutputConduit _conduit;
	/**
	 * This is the key passed to ScheduleUpdater.updateSchedule. Subclasses compare it with
	 * "Device", "Folder" or "DevicePolicy" to decide what to check.
	 */
	String _updateKey;

	protected void removeEvent(Element elem) {
		LabelResource labelRsrc = LabelResourceManager.getLabelResource("Label");
		ConfigResource configRsrc = ConfigResourceManager.getConfigResource("Core");
		String serviceName = elem.getChild("service").stringValue();
		// An "EnhancedServices.<service>" config value of "true", in any letter case, changes the
		// label key. For example, service "X" with first parameter "Y" is looked up as "XY".
		boolean isEnhancedService = "true".equalsIgnoreCase(configRsrc
				.getValue(new StringBuffer("EnhancedServices.").append(serviceName).toString()));
		if (isEnhancedService)
			serviceName = new StringBuffer().append(serviceName)
					.append(elem.getChild("parameters").getChild(0).stringValue()).toString();
		// The label resource maps the key to the display name used in every message below.
		serviceName = labelRsrc.getString(serviceName);
		try {
			// Progress messages use level 7.
			_proxy.eventOccurred(this, new StringBuffer().append(labelRsrc.getString("RemovingScheduledEvent"))
					.append(": ").append(serviceName).toString(), 7);
			// The service element and scheduleId identify the entry to remove.
			_conduit.callMethod("serviceManager", "UnscheduleService", (new ListElem())
					.add(elem.getChild("service")).add(elem.getChild("scheduleId")));
			_proxy.eventOccurred(this, new StringBuffer()
					.append(labelRsrc.getString("FinishedRemovingScheduledEvent")).append(": ")
					.append(serviceName).toString(), 7);
		} catch (MethodException e) {
			// On failure the finished message is skipped and an error is sent at level 5. The
			// MethodException goes no further.
			_proxy.eventOccurred(this, new StringBuffer()
					.append(labelRsrc.getString("ErrorRemovingScheduledEvent")).append(": ").append(serviceName)
					.toString(), 5);
		}
	}

	protected void rescheduleEvent(Element elem) {
		LabelResource labelRsrc = LabelResourceManager.getLabelResource("Label");
		ConfigResource configRsrc = ConfigResourceManager.getConfigResource("Core");
		String serviceName = elem.getChild("service").stringValue();
		// The display-name lookup is identical to the one in removeEvent.
		boolean isEnhancedService = "true".equalsIgnoreCase(configRsrc
				.getValue(new StringBuffer("EnhancedServices.").append(serviceName).toString()));
		if (isEnhancedService)
			serviceName = new StringBuffer().append(serviceName)
					.append(elem.getChild("parameters").getChild(0).stringValue()).toString();
		serviceName = labelRsrc.getString(serviceName);
		try {
			_proxy.eventOccurred(this, new StringBuffer().append(labelRsrc.getString("ApplyingScheduleChanges"))
					.append(": ").append(serviceName).toString(), 7);
			// Subclasses have already replaced typeData or data inside the parameters element.
			// Sending that element therefore submits the pruned selection, along with the
			// unchanged schedule.
			_conduit.callMethod("serviceManager", "RescheduleService", (new ListElem())
					.add(elem.getChild("service")).add(elem.getChild("scheduleId")).add(elem.getChild("schedule"))
					.add(elem.getChild("parameters")));
			_proxy.eventOccurred(this, new StringBuffer()
					.append(labelRsrc.getString("FinishedApplyingScheduleChanges")).append(": ")
					.append(serviceName).toString(), 7);
		} catch (MethodException e) {
			// A failed reschedule is reported at level 5 and not rethrown.
			_proxy.eventOccurred(this, new StringBuffer()
					.append(labelRsrc.getString("ErrorApplyingScheduleChanges")).append(": ").append(serviceName)
					.toString(), 5);
		}
	}

	/**
	 * ScheduleUpdater calls this once for each schedule entry whose service has a matching updater
	 * class.
	 */
	protected abstract void updateSchedule(Element element) throws OutputConduitException;

	/**
	 * Subclasses must expose a public (VisualProxy, OutputConduit, String) constructor, because
	 * ScheduleUpdater looks up exactly that signature by reflection.
	 */
	protected Updater(VisualProxy proxy, OutputConduit conduit, String updateKey) {
		_proxy = proxy;
		_conduit = conduit;
		_updateKey = updateKey;
	}
}
