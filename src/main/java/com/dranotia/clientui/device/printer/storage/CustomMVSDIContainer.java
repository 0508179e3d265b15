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
 * resources show before any node is chosen.
 */
public class CustomMVSDIContainer extends MVSDIContainer
{
	/**
	 * The resource table shown on the right, or null when none is.
	 */
	public ResourceTablePanel getChild()
	{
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
		eventOccurred(this, title, 0);
	}
}
