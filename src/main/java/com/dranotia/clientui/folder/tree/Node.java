/*
 * Base for every node in the folder tree. It holds an id (_name) and a shown label (_display), and
 * toString returns the label so the tree renders it. Subclasses supply shutDown and the capability
 * and filter setters. Icons default to Swing's standard open, closed and leaf icons, chosen by
 * whether children are allowed.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.util.LabelResourceManager;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

abstract class Node extends DefaultMutableTreeNode {
    
    String _name;
    String _display;
    
    abstract protected void shutDown();
    abstract protected void setCapability(String capability);
    abstract protected void setFilter(String filter);

    protected Node(String name) {
        // New nodes show the localised "Loading..." label until their real name arrives.
        this(name, LOADING_DISPLAY);
    }

    protected Node(String name, String display) {
        _name    = name;
        _display = display;
    }
    
    public String toString() {
        return _display;
    }
    
    protected String getName() { 
        return _name; 
    }
    
    protected void getSelectedPaths(TreePath parentPath, String target, Vector found) {        
        TreePath path = parentPath.pathByAddingChild(this);
        // The search is depth-first from this node. Once a node matches, its subtree is not
        // searched, so a matching descendant of a match is not reported.
        if (!_name.equals(target)) {
            Enumeration e = children();
            while (e.hasMoreElements())
                ((Node)e.nextElement()).getSelectedPaths(path, target, found);
        } else
            found.addElement(path);
    }
    
    protected Icon getIcon(boolean expanded) {
        if (getAllowsChildren())
            return expanded ? _expandedIcon : _collapsedIcon;
        else
            return _leafIcon;
    }
    
    static Icon _collapsedIcon = new DefaultTreeCellRenderer().getDefaultClosedIcon();
    static Icon _expandedIcon  = new DefaultTreeCellRenderer().getDefaultOpenIcon();
    static Icon _leafIcon      = new DefaultTreeCellRenderer().getDefaultLeafIcon();
    
    protected boolean isAccessible() { return true; }

    static String LOADING_DISPLAY = LabelResourceManager.getLabelResource("Label").getString("Loading...");
}
