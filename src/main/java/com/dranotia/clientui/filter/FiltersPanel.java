/*
 * A list-management panel showing the filters stored in the global persistent data under
 * "MarkVision.Filters". initialize registers an observer and pushes the current data through
 * event, which maps each filter ID to its name for the list. removeItem deletes one filter and
 * reports progress and errors as status events.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class FiltersPanel extends ListManagementPanel implements EventListener
{
    String _persistentData;

    public FiltersPanel(OutputConduit conduit)
    {
        super(conduit, "NewFilter", "NewFilter", "Filters", "FilterList");
    }

    /**
     * Builds a map of filter ID to name from the child names of the result and hands it to
     * updateItemList, which replaces the shown items.
     */
    public void event(String contextID, String string, Element result)
    {
        HashMap map = new HashMap(result.getNumChildren() + 1);

        for (Enumeration e = result.getChildNames(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            map.put(name, result.getChild(name).getChild("name").stringValue());
        }

        updateItemList(map);
    }

    public void initialize()
    {
        try
        {
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            // Registering before the first read means later changes, such as removals by
            // removeItem, reach event.
            _conduit.addObserver(_persistentData, "MarkVision.Filters", this);
            try
            {
                Element result = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters"));
                event(_persistentData, "MarkVision.Filters", result);
            }
            catch (MethodException e){}
        }
        catch (OutputConduitException e)
        {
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
        try
        {
            _conduit.removeObserver(_persistentData, "MarkVision.Filters", this, new RemoveObserverAdapter());
        }
        catch (NullPointerException e)
        {}
    }

    /**
     * Reports start and finish as event type 7 and failure as type 5. The list itself updates
     * through the observer, not here.
     */
    protected void removeItem(String key, String name)
    {
        eventOccurred(this, VisualProxy._labels.getString("RemovingFilter") + ": " + name, 7);
        try
        {
            // The key addresses the filter's entry as "Filters.<id>" under "MarkVision".
            _conduit.callMethod(_persistentData, "deleteData", new ListElem().add("MarkVision").add("Filters." + key));
            eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingFilter") + ": " + name, 7);
        }
        catch (MethodException e)
        {
            eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingFilter") + ": " + name, 5);
        }
    }
}
