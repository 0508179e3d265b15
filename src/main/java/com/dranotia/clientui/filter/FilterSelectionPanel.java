/*
 * A Swing panel that lets the user pick a named filter, a per-user temporary filter or none, and
 * turns the choice into a newline-separated filter expression sent to listeners through
 * eventOccurred with event type 0. initialize checks the Filters privilege, registers for changes
 * to the global "MarkVision.Filters" data and loads both the saved filters and the user's
 * temporary settings. Each change to the global filter data arrives through event, which rebuilds
 * the combo box. Selecting an entry runs actionPerformed, and the edit button runs onEdit, which
 * opens a dialog for the temporary or saved filter. initialize should run before shutDown, which
 * unregisters the same observer.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class FilterSelectionPanel extends MVPanel implements EventListener, ActionListener
{

    MVPLabel _filterLabel;
    MVPComboBox _filters;
    MVPButton _editButton;
    /**
     * Object IDs returned by the GetPersistentData rule: the global one holds the shared filters,
     * the user one holds this panel's temporary settings.
     */
    String _persistentGlobalData;
    String _persistentUserData;
    /**
     * Filter ID to display name. It is searched by name to recover the ID of the selected entry,
     * so the lookup relies on names being distinct.
     */
    Hashtable _savedFilters;

    static ImageIcon _filtersIcon;
    static String FILTERS_NONE = "<" + VisualProxy._labels.getString("None") + ">";
    static String FILTERS_TEMPORARY = "<" + VisualProxy._labels.getString("Temporary") + ">";

    /**
     * Filter ID to the settings Element whose children's string values, each followed by a
     * newline, form that filter's expression.
     */
    Hashtable _savedSettings;
    /**
     * Expression used for the Temporary entry. It starts as "false\n" until the user's stored
     * settings or a dialog replaces it.
     */
    String _temporarySettings;
    /**
     * Stays false until the temporary filter has been accepted once in the dialog. Until then,
     * choosing Temporary opens the editor instead of applying the settings.
     */
    boolean _temporaryEdited;
    /**
     * Last applied selection, restored when the temporary editor is cancelled and used to decide
     * whether the edit button is enabled.
     */
    String _currentSelection;
    boolean _hasFiltersPrivilege;

    /**
     * Loads the shared edit icon once. If loading fails, only a message is printed and
     * _filtersIcon stays null.
     */
    static
    {
        try
        {
            _filtersIcon = new ImageIcon(ImageLoader.getImage("/graphics/filter.gif"));
        }
        catch (IOException e)
        {
            System.err.println("Error loading FindFolders images: " + e.getMessage());
        }
    };

    public FilterSelectionPanel(OutputConduit conduit)
    {
        super(conduit);

        _filters = new LimitedWidthComboBox(new SortedComboBoxModel());
        _hasFiltersPrivilege = false;
        _savedFilters = new Hashtable(10);
        _savedSettings = new Hashtable(10);
        _temporarySettings = "false\n";
        _temporaryEdited = false;
        _currentSelection = FILTERS_NONE;

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        setBackground(Color.white);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = gc.WEST;
        gc.insets = new Insets(0, 0, 0, 5);

        gc.weighty = 1.0;
        gc.gridy = 0;
        _filterLabel = new MVPLabel("Filter", _filters);

        gc.weightx = 0.0;
        gc.gridx = 0;
        add(_filterLabel, gc);
        // Pinning the sizes computed before any item is added stops later long filter names from
        // changing the combo box's size through its preferred size.
        _filters.setMinimumSize(_filters.getMinimumSize());
        _filters.setPreferredSize(_filters.getPreferredSize());
        SortedComboBoxModel model = (SortedComboBoxModel) _filters.getModel();
        model.addItem(FILTERS_NONE);
        model.addItem(FILTERS_TEMPORARY);
        _filters.setSelectedItem(FILTERS_NONE);
        _filters.addActionListener(this);
        gc.weightx = 1.0;
        gc.gridx++;
        gc.fill = gc.HORIZONTAL;
        add(_filters, gc);

        _editButton = new MVPButton(_filtersIcon, "EditFilter");
        _editButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onEdit(false);
            }
        });
        // HP-UX and AIX get a larger edit button (43x40 instead of 28x25).
        String osName = System.getProperty("os.name");
        if (osName.startsWith("HP-UX") || osName.startsWith("AIX"))
            _editButton.setPreferredSize(new Dimension(43, 40));
        else
            _editButton.setPreferredSize(new Dimension(28, 25));
        // Starts disabled because the initial selection is None.
        _editButton.setEnabled(false);
        gc.weightx = 0.0;
        gc.gridx++;
        gc.fill = gc.NONE;
        add(_editButton, gc);
    }

    /**
     * The edit button is enabled only when the panel is enabled, a filter other than None is
     * selected and the user has the Filters privilege.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        _filterLabel.setEnabled(enabled);
        _filters.setEnabled(enabled);
        _editButton.setEnabled(enabled && !_currentSelection.equals(FILTERS_NONE) && _hasFiltersPrivilege);
    }

    /**
     * Runs the privilege check, then loads the shared filters and the user's temporary settings.
     * Any conduit failure disables the panel on the event thread.
     */
    public void initialize()
    {
        try
        {
            // Check privilege
            try
            {
                String user = _conduit.callRule("GetCurrentUser").stringValue();

                try
                {
                    // Success means the user holds the privilege directly. A MethodException falls
                    // through to checking the user's groups.
                    _conduit.callMethod(user, "getPrivilege", new ListElem().add("Filters"));
                    _hasFiltersPrivilege = true;
                }
                catch (MethodException e)
                {
                    // Only the first group returned is checked. A user with no groups gets no
                    // privilege.
                    Element ret = _conduit.callMethod(user, "getGroups");

                    if (ret.getNumChildren() > 0)
                    {
                        try
                        {
                            _conduit.callMethod(ret.getChild(0).stringValue(), "getPrivilege", new ListElem().add("Filters"));
                            _hasFiltersPrivilege = true;
                        }
                        catch (MethodException ee)
                        {
                            _hasFiltersPrivilege = false;
                        }
                    }
                    else
                    {
                        _hasFiltersPrivilege = false;
                    }
                }
            }
            catch (RuleException e)
            {
                // If the GetCurrentUser rule itself fails, the privilege is granted rather than
                // withheld.
                _hasFiltersPrivilege = true;
            }

            _persistentGlobalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            // The observer is registered before the first read, and the first read is pushed
            // through event, so the initial list and later updates take the same path.
            _conduit.addObserver(_persistentGlobalData, "MarkVision.Filters", this);
            try
            {
                Element result = _conduit.callMethod(_persistentGlobalData, "getData", new ListElem().add("MarkVision").add("Filters"));
                event(_persistentGlobalData, "MarkVision.Filters", result);
            }
            catch (MethodException e)
            {}
            _persistentUserData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            try
            {
                Element result = _conduit.callMethod(_persistentUserData, "getData",
                                                     new ListElem().add("MarkVision").add("FilterSelectionPanel"));
                // Replaces the "false\n" default with the user's stored temporary expression. When
                // nothing is stored, the default stays.
                _temporarySettings = result.stringValue();
            }
            catch (MethodException e)
            {}

        }
        catch (OutputConduitException e)
        {
            // Called off the Swing thread, so the component change is queued to the event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setEnabled(false);
                }
            });
        }
    }

    /**
     * Any NullPointerException from the removal is swallowed, so shutDown never raises it, for
     * example when initialize did not obtain the global data ID.
     */
    public void shutDown()
    {
        try
        {
            _conduit.removeObserver(_persistentGlobalData, "MarkVision.Filters", this, new RemoveObserverAdapter());
        }
        catch (NullPointerException e)
        {}
    }

    /**
     * Observer callback for the global filter data. It keeps the selection on the same filter ID
     * even if that filter was renamed, then rebuilds the list. For example, if "A" with ID f1 is
     * selected and f1 is renamed "B", "B" becomes selected.
     */
    public void event(String contextID, String object, Element result)
    {
        String selection = (String) _filters.getSelectedItem();
        String temp;

        if (selection.equals(FILTERS_NONE) || selection.equals(FILTERS_TEMPORARY))
        {
            temp = selection;
        }
        else
        {
            String key = "";

            // Reverse lookup from the selected display name to its filter ID in the maps from
            // before the update.
            for (Enumeration e = _savedFilters.keys(); e.hasMoreElements() && key == "";)
            {
                String id = (String)e.nextElement();

                if (_savedFilters.get(id).equals(selection))
                    key = id;
            }

            try
            {
                // Finds the selected filter's name in the new data. If the ID is gone, the
                // ObjectStoreException leaves null, which later falls back to None.
                temp = result.getChild(key).getChild("name").stringValue();
            }
            catch (ObjectStoreException e)
            {
                temp = null;
            }
        }

        // Both maps are rebuilt from the new data rather than merged, so deleted filters
        // disappear.
        _savedFilters.clear();
        _savedSettings.clear();

        for (Enumeration e = result.getChildNames(); e.hasMoreElements(); )
        {
            String filterID = (String)e.nextElement();

            _savedFilters.put(filterID, result.getChild(filterID).getChild("name").stringValue());
            _savedSettings.put(filterID, result.getChild(filterID).getChild("settings"));
        }
        final String selected = temp;

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The listener is detached while the model is rebuilt so that emptying and
                // refilling it does not trigger actionPerformed.
                _filters.removeActionListener(FilterSelectionPanel.this);

                SortedComboBoxModel model;
                model = (SortedComboBoxModel) _filters.getModel();
                model.removeAllItems();
                model.addItem(FILTERS_NONE);
                model.addItem(FILTERS_TEMPORARY);

                for (Enumeration e = _savedFilters.elements(); e.hasMoreElements(); )
                    model.addItem(e.nextElement());

                // For a saved filter or None, the listener is attached before selecting, so
                // actionPerformed runs and sends the filter's possibly changed expression.
                if (selected == null || !selected.equals(FILTERS_TEMPORARY))
                {
                    _filters.addActionListener(FilterSelectionPanel.this);
                    _filters.setSelectedItem(selected == null ? FILTERS_NONE : selected);
                }
                else
                {
                    // Temporary is reselected with the listener detached. Otherwise
                    // actionPerformed could reopen the temporary editor or resend unchanged
                    // settings.
                    _filters.setSelectedItem(selected);
                    _filters.addActionListener(FilterSelectionPanel.this);
                }
            }
        });
    }

    /**
     * Turns the current selection into an expression: "true\n" for None, the temporary settings
     * for Temporary, and otherwise the saved filter's settings joined with newlines.
     */
    public void actionPerformed(ActionEvent e)
    {
        final String selection = (String) _filters.getSelectedItem();

        // The first time Temporary is chosen, the editor opens on a later event-thread turn with
        // OK enabled. The temporary filter is applied only if the user accepts.
        if (!_temporaryEdited && selection.equals(FILTERS_TEMPORARY))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (!onEdit(true))
                    {
                        _filters.removeActionListener(FilterSelectionPanel.this);
                        // On cancel, the previous selection is restored without firing this
                        // listener again.
                        _filters.setSelectedItem(_currentSelection);
                        _filters.addActionListener(FilterSelectionPanel.this);
                    }
                    else
                    {
                        _temporaryEdited = true;
                        _currentSelection = FILTERS_TEMPORARY;
                        _editButton.setEnabled(true);
                    }
                }
            });
            return;
        }

        _currentSelection = selection;
        // The temporary filter stays editable without the Filters privilege, while saved filters
        // require it.
        _editButton.setEnabled(!selection.equals(FILTERS_NONE) &&
                               (selection.equals(FILTERS_TEMPORARY) || _hasFiltersPrivilege));

        if (selection.equals(FILTERS_NONE))
        {
            // Call blank filter expression
            eventOccurred(this, new String("true\n"), 0);
            return;
        }
        else if (selection.equals(FILTERS_TEMPORARY))
        {
            // Call temporary settings
            eventOccurred(this, _temporarySettings, 0);
            return;
        }

        String id = null;
        for (Enumeration en = _savedFilters.keys(); en.hasMoreElements();)
        {
            String key = (String)en.nextElement();

            if (_savedFilters.get(key).equals(selection))
            {
                id = key;
                break;
            }
        }

        if (id == null)
            return;

        // The settings children are joined into the expression. For example, children "category",
        // "T" and "EQUAL" give "category\nT\nEQUAL\n".
        Element result = (Element) _savedSettings.get(id);

        id = "";
        for (ElementIterator i = result.iterator(); i.hasNext(); )
        {
            String string = i.next().stringValue();
            id = id + string + "\n";
        }

        eventOccurred(this, id, 0);
    }

    /**
     * Opens the editor for the selected entry and returns true only if OK was pressed.
     * defaultEnableOk sets whether OK starts enabled for the temporary filter.
     */
    protected boolean onEdit(boolean defaultEnableOk)
    {
        String selection = (String)_filters.getSelectedItem();
        String id = null;

        if (selection.equals(FILTERS_TEMPORARY))
        {
            Hashtable parms = new Hashtable(3);
            parms.put("Settings", _temporarySettings);
            parms.put("LoadAndSave", new Boolean(true));
            parms.put("EnableOk", new Boolean(defaultEnableOk));
            parms.put("AllowFalse", new Boolean(false));
            Container top = getTopLevelAncestor();
            FilterDialog fd = (top instanceof JFrame) ?
                  new FilterDialog(_conduit, (JFrame)top, FILTERS_TEMPORARY, parms, "tips_folder_filter")
                : new FilterDialog(_conduit,    (JDialog)top, FILTERS_TEMPORARY, parms, "tips_folder_filter");

            // The dialog is expected to block until closed, since okPressed and getFilters are
            // read right after.
            fd.show();

            if (fd.okPressed())
            {
                _temporarySettings = fd.getFilters();
                // The accepted settings are stored to the user's persistent data through an
                // asynchronous MethodAdapter call and sent to listeners immediately.
                _conduit.callMethod(_persistentUserData, "putData",
                                    new ListElem().add("MarkVision").add("FilterSelectionPanel").add(_temporarySettings),
                                    new MethodAdapter());
                eventOccurred(this, new String(_temporarySettings), 0);
                return true;
            }
        }
        else
        {
            for (Enumeration e = _savedFilters.keys(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();

                if (_savedFilters.get(key).equals(selection))
                {
                    id = key;
                    break;
                }
            }

            // A selection with no matching ID, such as None, opens no dialog.
            if (id == null)
                return false;

            Hashtable parms = new Hashtable(2);
            // The dialog edits the saved filter whose ID is given as Target. Apply is false.
            parms.put("Target", id);
            parms.put("Apply", new Boolean(false));

            MVDialog filterDialog;
            Container top = getTopLevelAncestor();

            if (top instanceof JFrame)
            {
                filterDialog = new MVDialog((JFrame)top, _conduit,
                    _conduit.requestVisualProxy("clientui.filter.FilterPanel", parms),
                    0);
            }
            else
            {
                filterDialog = new MVDialog((JDialog)top, _conduit,
                    _conduit.requestVisualProxy("clientui.filter.FilterPanel", parms),
                    0);
            }

            // forward the dialog's change events (4 through 8) and its ok/cancel events
            for (int i = 4; i <= 8; i++)
            {
                filterDialog.registerForEvent(i, this);
            }

            filterDialog.registerForEvent(11, this);
            filterDialog.registerForEvent(12, this);

            filterDialog.show();

            // For saved filters, the new settings come back through the global data observer and
            // event, not from this return value.
            return filterDialog.okPressed();
        }

        return false;
    }
}
