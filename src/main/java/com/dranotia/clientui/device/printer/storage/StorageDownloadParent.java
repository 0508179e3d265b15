package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * Shows downloader categories and their resources as a tree and reports the selected node's text
 * upward with code 0.
 */
public class StorageDownloadParent extends MVPanel 
{
	// tree of resources
	private DefaultMutableTreeNode _rootnode;
	private String _resourceName;
	
	// eventOccurred
	//
	//  Passes every event on to the panel that contains this VisualProxy with code 0

	public boolean eventOccurred(Object source, Object data, int code)
	{
		// The source is replaced by this panel, so the anonymous selection listener never appears
		// as the source.
		return super.eventOccurred(this, data, 0);
	}
	
	// Creates a tree and all of its subitems from the Element passed in
	private void createTree(Element categories)
	{
		// root is general name for all categories and resources
		_rootnode = new DefaultMutableTreeNode(VisualProxy._labels.getString("Resources"));
		// With no categories, as when Configure failed, the tree shows only the root.
		if (categories == null)
		{
			return;
		}
		// category is names of all categories
		ElementIterator category = categories.iterator();

		// go through each category
		// takes each category name, changes to localized name of that
		// and makes a node for each
		while(category.hasNext())
		{
			// gets name of the category
			String categoryName = category.nextName();
			// creates a node with a localized name of the category
			// puts this node as an item in the root directory
			DefaultMutableTreeNode categorynode = new DefaultMutableTreeNode(VisualProxy._labels.getString(categoryName));
			_rootnode.add(categorynode);
			// gets a list of all resources in this category
			Element  resources = categories.getChild(categoryName);
			// while there are still resources in the category
			// adds them in as subitems in the tree
			ElementIterator resource = resources.iterator();
			while(resource.hasNext())
			{
				// gets resource name
				// puts node with localized name of resource into the tree
				String resourceName = VisualProxy._labels.getString(resource.nextName());
				DefaultMutableTreeNode resourcenode = new DefaultMutableTreeNode(resourceName);
				categorynode.add(resourcenode);
				resource.next();
			}
			// Advanced only after the category's children are read, matching the nextName()/next()
			// order of the inner loop.
			category.next();
		}
	}

	public StorageDownloadParent(OutputConduit conduit)
	{
		super(conduit);
		Element  extensionTypeConfigNames = null;
		try
		{
			extensionTypeConfigNames = _conduit.callMethod(
					"storageDownloaderService",
					"Configure",
					(new ListElem()).add( "ListStorageDownloaderTypes" ) );
		}
		catch (MethodException e) {
			e.printStackTrace();
		}
	
		// creates a tree of resources by category
		DefaultTreeCellRenderer _renderer = new DefaultTreeCellRenderer();
		// Leaves use the closed-folder icon, so resources look like folders.
		_renderer.setLeafIcon(_renderer.getDefaultClosedIcon());
	
		//create the root node
		createTree(extensionTypeConfigNames);
	
		//create a tree that allows one selection at a time
		final JTree tree = new JTree(_rootnode);
		tree.setCellRenderer(_renderer);
		tree.getSelectionModel().setSelectionMode
		(TreeSelectionModel.SINGLE_TREE_SELECTION);
	
		// Selected before the listener is added, so this initial selection is not reported.
		tree.setSelectionRow(0);
		tree.expandRow(1);
		// Row numbers count visible rows after the previous expansion. If the first category has 3
		// resources, row 5 is the second category, and out-of-range rows have no effect.
		tree.expandRow(5);
		//Listen for when the selection changes.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
				// Null when the selection is cleared.
				if( node == null )
				{
					return;
				}
				_resourceName = node.toString();
				eventOccurred(this,_resourceName,0);
			}
		});
	
		// layout
		setLayout(new BorderLayout(0, 7));
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		setPreferredSize(new Dimension(800, 400));
		add(new MVPLabel("SelectAFolder"),"North");
		add(new InnerScrollPane(tree, true), "Center");
	}
}
