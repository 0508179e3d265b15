package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.OutputConduit;

class FolderNode extends RootNode {

    ChildManager _parent;

    /**
     * Reports the change to the parent manager instead of the model.
     */
    protected void updateTree(String oldDisplay, boolean nameChanged) {
        try {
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
        String displaySetting, String deviceSetting, String capability, String skip) {
        super(tree, name, conduit, displaySetting, deviceSetting, capability, skip);
        _parent = parent;
        _parent.addNode(this, _display);
    }
}
