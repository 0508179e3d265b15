/*
 * Receives the reply to the CreateTempFolder rule that ChildManager.setCapability sends for a
 * rule-style capability. On success it stores the folder name on the owner, subscribes the owner
 * to that folder's device add and remove events, then requests its devices. On failure it disables
 * the tree on the Swing thread.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;

import core.Element;
import core.ListElem;

import javax.swing.SwingUtilities;

class CapabilityFolderListener implements RuleListener {
	final ChildManager owner;
	public void ruleFailed(RuleException e) {
    SwingUtilities.invokeLater(new CapabilityFailureRunnable(this));
	}

	public void ruleSucceeded(String ruleName, ListElem params, Element result) {
		owner._capabilityFolder = result.stringValue();
		AddObserverAdapter listener = new AddObserverAdapter();
		owner._conduit.addObserver(owner._capabilityFolder, "newDevices", owner, listener);
		owner._conduit.addObserver(owner._capabilityFolder, "devicesRemoved", owner, listener);
		owner._conduit.callMethod(owner._capabilityFolder, "getDevices", owner);
	}

  CapabilityFolderListener(final ChildManager parent) {
    owner = parent;
  }
}
