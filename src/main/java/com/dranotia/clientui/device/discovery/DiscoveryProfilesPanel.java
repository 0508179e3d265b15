package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;

import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * The list of discovery profiles beside DiscoveryProfilePanel, which edits the one chosen here
 * (its id), a new one ("NewProfile") or a copy ("CopyOf" + id).
 */
public class DiscoveryProfilesPanel extends ListManagementPanel implements EventListener
{
    public DiscoveryProfilesPanel(OutputConduit conduit)
    {
        super(conduit, "NewProfile", "NewProfile", "DiscoveryProfiles", "DiscoveryProfileList");
    }

    /** Profile ID to name, as last heard from the service. */
    HashMap _profiles = new HashMap();

    /**
     * A profile was added, updated or removed: [added|updated|removed, {id, name, comment}].
     */
    public void event(String contextID, String string, Element result)
    {
        // result[1] always carries the id. The name is read only when the profile was not removed.
        String id = result.getChild(1).getChild("id").stringValue();
        if (result.getChild(0).stringValue().equals("removed"))
        {
            // Removing an id never heard of does nothing.
            _profiles.remove(id);
        }
        else
        {
            _profiles.put(id, result.getChild(1).getChild("name").stringValue());
        }
        // The list gets a shallow copy, so later events do not change the map it holds.
        updateItemList((HashMap)_profiles.clone());
    }

    public void initialize()
    {
        try
        {
            // The observer is added before the first read so no change is missed.
            _conduit.addObserver(DiscoveryProfilePanel.DISCOVERY_SERVICE, "change", this);
            // Asks ["Discovery", "Configure", ["List"]]. Each profile returned has an id and a
            // name.
            Element profiles = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));
            for (ElementIterator i = profiles.iterator(); i.hasNext(); )
            {
                Element profile = i.next();
                // A profile already put by a change event is overwritten with its listed name.
                _profiles.put(profile.getChild("id").stringValue(), profile.getChild("name").stringValue());
            }
            updateItemList((HashMap)_profiles.clone());
        }
        catch (OutputConduitException e)
        {
            // initialize runs off the event thread, so the list is disabled there through
            // invokeLater.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setEnabled(false);
                }
            });
        }
    }

    public void shutDown()
    {
        super.shutDown();
        // The listener form declares no exception, so shutDown has no failure to handle.
        _conduit.removeObserver(DiscoveryProfilePanel.DISCOVERY_SERVICE, "change", this, new RemoveObserverAdapter());
    }

    /**
     * Progress goes out as event 7 and failure as event 5; the profile is removed by its ID.
     */
    protected void removeItem(String key, String name)
    {
        eventOccurred(this, VisualProxy._labels.getString("RemovingProfile") + ": " + name, 7);
        try
        {
            // The service takes the id as an integer: key "42" goes out as IntegerElem 42.
            _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Remove").add(new IntegerElem(Integer.parseInt(key)))));
            eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingProfile") + ": " + name, 7);
        }
        catch (OutputConduitException e)
        {
            // _profiles is not changed here. Only a "removed" change event takes the profile out.
            eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingProfile") + ": " + name, 5);
        }
    }
}
