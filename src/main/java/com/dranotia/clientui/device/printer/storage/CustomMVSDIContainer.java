package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVSDIContainer;
import com.dranotia.clientui.OutputConduit;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

/**
 * The resource library's split pane: the resource tree (StorageDownloadParent) on the left and,
 * on the right, the resources of the chosen tree node (StorageDownloadPanel, which holds a
 * ResourceTablePanel). The title is the name of the tree's root node, which it opens on, so all
 * resources show before any node is chosen. The table's selection events reach this container's
 * listeners (StorageDownloadSchedulePage) and not the tree.
 */
public class CustomMVSDIContainer extends MVSDIContainer
{
	/**
	 * The resource table shown on the right, or null when none is.
	 */
	public ResourceTablePanel getChild()
	{
		// Only the first child is searched, depth first through nested containers. The first
		// ResourceTablePanel found is returned.
		return _children.isEmpty() ? null : find((Container) _children.firstElement());
	}

	private static ResourceTablePanel find(Container container)
	{
		if (container instanceof ResourceTablePanel)
			return (ResourceTablePanel) container;
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++)
		{
			ResourceTablePanel found = (components[i] instanceof Container) ? find((Container) components[i]) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	public CustomMVSDIContainer(OutputConduit conduit, Hashtable params, String title)
	{
		super(conduit, params);
		// The tree takes any event as the choice of a node (StorageDownloadParent.eventOccurred),
		// so the resource table's selection events (9, 10) go only to this container's listeners.
		unregisterForEvent(10, _parent);
		unregisterForEvent(9, _parent);
		// Choosing the root node by its name at construction fills the right side before the user
		// picks anything.
		eventOccurred(this, title, 0);
	}
}
