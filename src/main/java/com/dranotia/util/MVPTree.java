/*
 * Adds nothing to JTree; each constructor passes its arguments straight to the matching JTree
 * constructor.
 */
package com.dranotia.util;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class MVPTree extends JTree
{
    public MVPTree ()
    {
        super();
    }

    public MVPTree (Hashtable value)
    {
        super(value);
    }   

    public MVPTree (Object [] value)
    {
        super(value);
    }   

    public MVPTree (TreeModel newModel)
    {
        super(newModel);
    }   

    public MVPTree (TreeNode root)
    {
        super(root);
    }   

    public MVPTree (TreeNode root, boolean asksAllowsChildren)
    {
        // With asksAllowsChildren true, a node counts as a leaf when it does not allow children,
        // not when it has none.
        super(root, asksAllowsChildren);
    }   

     public MVPTree (Vector value)
    {
        super(value);
    }   
}
