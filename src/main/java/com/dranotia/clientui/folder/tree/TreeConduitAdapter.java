/*
 * Wraps a real OutputConduit and fakes a single client-only "new folder" so the tree can show it.
 * Two pseudo-methods create and drop that folder. While the folder exists, calls for its id are
 * answered locally and observer changes for it are ignored, and everything else passes through to
 * the wrapped conduit. The adapter also keeps its own list of "newFolder" observers for each
 * folder, so it can send them newFolder and folderRemoved events itself.
 */
package com.dranotia.clientui.folder.tree;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.util.LabelResourceManager;

import core.IntegerElem;
import core.ListElem;
import core.NullElem;
import core.StringElem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeConduitAdapter extends OutputConduitAdapter {

    /**
     * Maps a folder id to the LinkedList of listeners observing its newFolder event; a folder's
     * entry is dropped once its list is empty.
     */
    HashMap  _eventListeners = new HashMap(20);
    String  _newFolderParent;
    String  _newFolder = null;
    static String NEWFOLDER_DISPLAY = "<" + LabelResourceManager.getLabelResource("Label").getString("NewFolder") + ">";

    public void addObserver(String folder, String event, EventListener eListener, AddObserverListener listener) {
        // While _newFolder is null this test is always true, so every call is forwarded.
        if (!folder.equals(_newFolder)) {
            super.addObserver(folder, event, eListener, listener);
            if (event.equals("newFolder")) {
                if (!_eventListeners.containsKey(folder))
                     _eventListeners.put(folder, new LinkedList());
                ((List)_eventListeners.get(folder)).add(eListener);
            }
        }
    }

    public void removeObserver(String folder, String eventName, EventListener eListener, RemoveObserverListener listener) {
        if (!folder.equals(_newFolder)) {
            super.removeObserver(folder, eventName, eListener, listener);
            if (eventName.equals("newFolder")) {
                List l = (List) _eventListeners.get(folder);
                l.remove(eListener);
                if (l.size() == 0)
                    _eventListeners.remove(folder);
            }
        }
    }

    public void callMethod(String folder, String method, ListElem parameters, MethodListener listener) {
        if (method.equals("TreeConduitAdapter.addNewFolder")) {
            // Pseudo-method replies are sent synchronously, before callMethod returns.
            listener.methodSucceeded(folder, method, parameters, new StringElem(addNewFolder(folder)));
        } else if (method.equals("TreeConduitAdapter.removeNewFolder")) {
            removeNewFolder();
            listener.methodSucceeded(folder, method, parameters, NullElem.getInstance());
        } else if (folder.equals(_newFolder)) {
            // The placeholder has no subfolders, a bracketed localised name and zero devices.
            if (method.equals("getFolders"))
                listener.methodSucceeded(folder, method, parameters, new ListElem());
            else if (method.equals("getName"))
                listener.methodSucceeded(folder, method, parameters, new StringElem(NEWFOLDER_DISPLAY));
            else if (method.equals("getDeviceCount"))
                listener.methodSucceeded(folder, method, parameters, new IntegerElem(0));
            else
                listener.methodFailed(new MethodException(folder, method, parameters, null));
        } else {
            super.callMethod(folder, method, parameters, listener);
        }
    }

    private String addNewFolder(String parentFolder) {
        _newFolderParent = parentFolder;
        // The id is built from the parent, so parent "F12" gives "NewFolderF12". A second call
        // replaces the earlier placeholder, because only one is tracked.
        _newFolder = "NewFolder" + _newFolderParent;

        if (_eventListeners.containsKey(_newFolderParent)) {
            // Listeners are called over a copy of the list, so one that adds or removes observers
            // while handling the event does not break the iteration.
            Iterator i = ((LinkedList)((LinkedList)_eventListeners.get(_newFolderParent)).clone()).iterator();
            while(i.hasNext()) {
                ((EventListener)i.next()).event(_newFolderParent, "newFolder", new StringElem(_newFolder));
            }
        }

        return _newFolder;
    }

    private void removeNewFolder() {
        if (_eventListeners.containsKey(_newFolderParent)) {
            Iterator i = ((LinkedList)((LinkedList)_eventListeners.get(_newFolderParent)).clone()).iterator();
            while(i.hasNext()) {
                ((EventListener)i.next()).event(_newFolderParent, "folderRemoved", new StringElem(_newFolder));
            }
        }

        // After this, calls for the old placeholder id go to the wrapped conduit again.
        _newFolder = null;
    }

    public TreeConduitAdapter(OutputConduit trueConduit) {
        super(trueConduit);
    }
}
