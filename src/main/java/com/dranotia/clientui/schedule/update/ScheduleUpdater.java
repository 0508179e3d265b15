/*
 * Walks the service manager's schedule and hands each entry to an updater chosen by the entry's
 * service name. It creates each updater by reflection and caches it per call of updateSchedule. A
 * service with no matching updater class is skipped. An OutputConduitException, whether thrown by
 * an updater's constructor or by its updateSchedule, stops the walk and reaches the caller.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ScheduleUpdater {

	OutputConduit _conduit;
	VisualProxy _proxy;

	public void updateSchedule(String updateKey) throws OutputConduitException {
		// The cache lives only for one call, so each updater class is built at most once per pass
		// over the schedule.
		HashMap updaterServiceName = new HashMap(5);
		Element schedule = _conduit.callMethod("serviceManager", "ListSchedule");
		for (ElementIterator itr = schedule.iterator(); itr.hasNext();) {
			Element entry = itr.next();
			Element serviceName = entry.getChild("service");
			String serviceNameString = serviceName.stringValue();
			try {
				// The class name is built from the service name. For example, service "Flash" maps
				// to com.dranotia.clientui.schedule.update.FlashUpdater, whose (VisualProxy,
				// OutputConduit, String) constructor is invoked.
				if (!updaterServiceName.containsKey(serviceNameString))
					updaterServiceName.put(serviceNameString, Class.forName(new StringBuffer()
							.append("com.dranotia.clientui.schedule.update.").append(serviceNameString)
							.append("Updater").toString()).getConstructor(new Class[] {
							Class.forName("com.dranotia.clientui.VisualProxy"),
							Class.forName("com.dranotia.clientui.OutputConduit"), updateKey.getClass() })
							.newInstance(new Object[] { _proxy, _conduit, updateKey }));
				Updater updater = (Updater) updaterServiceName.get(serviceNameString);
				// The updater receives the whole schedule entry, with its service, scheduleId,
				// schedule and parameters.
				updater.updateSchedule(entry);
			} catch (ClassNotFoundException e) {
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				// Only an OutputConduitException thrown by a constructor is rethrown. Other
				// constructor failures are printed, and the entry is skipped without being cached.
				Throwable actualException = e.getTargetException();
				if (actualException instanceof OutputConduitException)
					throw (OutputConduitException) actualException;
				actualException.printStackTrace();
			}
		}

	}

	public ScheduleUpdater(OutputConduit conduit, VisualProxy proxy) {
		// The adapter wraps the given conduit. All updaters created here share it.
		_conduit = new CachedOutputConduitAdapter(conduit);
		_proxy = proxy;
	}
}
