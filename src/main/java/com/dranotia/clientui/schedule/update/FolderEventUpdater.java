/*
 * Adds folder pruning to device pruning. A folder path is kept only if calling getName on it
 * through the conduit succeeds.
 */
package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

// Referenced classes of package com.dranotia.clientui.schedule.update:
//			DeviceEventUpdater

abstract class FolderEventUpdater extends DeviceEventUpdater {

	protected FolderEventUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey)
			throws OutputConduitException {
		super(proxy, conduit, updateKey);
	}

	protected ListElem updateFolderList(Element folderList) {
		ListElem newList = new ListElem();
		ElementIterator itr = folderList.iterator();
		do {
			if (!itr.hasNext())
				break;
			try {
				String folderPath = itr.next().stringValue();
				// The result is discarded; the call only tests whether the path still answers. A
				// MethodException skips the add, so that path is dropped silently, while the order
				// of the remaining paths is kept.
				_conduit.callMethod(folderPath, "getName");
				newList.add(folderPath);
			} catch (MethodException e) {
			}
		} while (true);
		return newList;
	}
}
