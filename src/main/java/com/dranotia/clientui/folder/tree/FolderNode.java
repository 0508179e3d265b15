/*
 * A RootNode that also sits as a child under a parent's ChildManager, reporting label changes and
 * its own removal to that manager instead of repainting itself.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.OutputConduit;

class FolderNode extends RootNode {

    ChildManager _parent;

    protected void updateTree(String oldDisplay, boolean nameChanged) {
        try {
            // When no current user is given, the RootNode constructor calls updateTree before
            // _parent is assigned, which is why a null is caught here.
            _parent.nodeChanged(this, oldDisplay, _display, nameChanged);
        }
        catch (NullPointerException e) { 
            // Skip the update if the parent cannot take it yet.
        }
    }

    protected void shutDown() {
        super.shutDown();
        _parent.removeNode(this, _display);
    }

    protected FolderNode(Tree tree, ChildManager parent, String name, OutputConduit conduit,
        String type, String capability, String filter, String currentUser) {
        super(tree, name, conduit, type, capability, filter, currentUser);
        _parent = parent;
        _parent.addNode(this, _display);
    }
}
