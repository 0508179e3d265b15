package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base panel for a sortable accounts-or-groups table with Add/Copy/Edit/Remove/View buttons;
 * subclasses supply the button actions and the selection handling, and keep _selectedElementsList
 * in step with the table selection.
 */
public abstract class AbstractTablePanel extends MVPanel implements EventListener, ListSelectionListener {
    /** The provider key used for the popup menu. */
    protected static final String POPUP_MENU_PROVIDER_KEY = "";

    /** The button used to add an entry to the table. */
    protected MVPButton _addButton;

    /** The button used to copy the selected table entries. */
    protected MVPButton _copyButton;

    /** The button used to edit the selected table entries. */
    protected MVPButton _editButton;

    /** The button used to remove the selected table entries. */
    protected MVPButton _removeButton;

    /** The button used to view the selected table entries. */
    protected MVPButton _viewButton;

    /** The table used to store the accounts or groups. */
    protected ConvSortedTable _table;

    /** The name of the object used to remove accounts or groups. */
    protected String _accountsObjectName;

    /** The mapping from element name to element. */
    protected Map _mapNametoElement;

    /** The task the user has selected. */
    protected TaskEnumerator _task;

    /** The wizard, if one exists. */
    protected MVWizard _wizard;

    /** The dialog, if one exists. */
    protected MVDialog _dialog;

    /** Extra display information (holds the highlight color). */
    protected Map _extraInfo;

    /** <code>true</code> if the user should have to confirm the deletion of accounts/groups. */
    protected boolean _confirmDeletion = true;

    /** The selected elements in the table. */
    protected List _selectedElementsList = new ArrayList();

    /** The list of listeners that should be notified when the other table values change. */
    private List _tableListeners = new ArrayList();

    /**
     * Initializes the panel.  This panel will observe the MarkVision.PersonalSettings.ConfirmAccountGroupDeletion
     * property and enables the Add button.
     */
    public void initialize() {
        try {
            // Any failure here only logs and skips the rest of the try block; _confirmDeletion
            // then keeps its default of true and Add is still enabled below.
            String persistentDataObject = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            String key = (this instanceof GroupsTablePanel) ? "ConfirmGroupDeletion" : "ConfirmAccountDeletion"; // as the settings page stores it
            _conduit.addObserver(persistentDataObject, "MarkVision.PersonalSettings." + key, this);
            Element e = _conduit.callMethod(persistentDataObject, "getData", new ListElem().add("MarkVision").add("PersonalSettings." + key));
            // Feeding the current value through event() applies the stored setting at once instead
            // of waiting for the first change notification, so _confirmDeletion matches the user's
            // preference before any removal.
            event(persistentDataObject, "MarkVision.PersonalSettings." + key, e);
        }
        catch(AddObserverException e) {
            System.out.println("AddObserverException: " + e.getMessage());
        }
        catch(MethodException e) {
            System.out.println("MethodException: " + e.getMessage());
        }
        catch(RuleException e) {
            System.out.println("RuleException: " + e.getMessage());
        }

        // Finally, enable the Add button
        _addButton.setEnabled(true);
    }

    /**
     * Called when the user asks to add an entry.
     */
    protected abstract void onAdd();

    /**
     * Called when the user asks to edit the selected entry.
     */
    protected abstract void onEdit();

    /**
     * Called when the user asks to copy the selected entry.
     */
    protected abstract void onCopy();

    /**
     * Called when the user asks to remove the selected entries.
     */
    protected abstract void onRemove();

    /**
     * Removes the selected entries.
     *
     * @param removeMethod   The name of the remove method.
     * @param confirmMessage The message to display when the user must confirm the deletion.
     */
    protected void remove(String removeMethod, String confirmMessage) {
        // When confirmation is off, returnCode stays 0, which equals JOptionPane.YES_OPTION, so
        // the entries are removed without asking. Closing the dialog or choosing No gives a
        // different code and removes nothing.
        try {
            int returnCode = 0;

            // Confirm the deletion.
            if(_confirmDeletion)
                returnCode = JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString(confirmMessage), VisualProxy._labels.getString("Remove"), JOptionPane.YES_NO_OPTION);

            // If the return code is YES_OPTION, then delete the entries.
            if(returnCode == JOptionPane.YES_OPTION) {
                // The size is read again on each pass; callMethod is not expected to change the
                // selection, so each selected element is removed once, in list order. An empty
                // selection makes no server calls but still refreshes both tables.
                for(int i = 0; i < getSelectedElementList().size(); i++)
                    _conduit.callMethod(_accountsObjectName, removeMethod, new ListElem().add(getSelectedElementList().get(i).toString()));

                // Now refresh the table.
                refresh();
                // Listeners are told only after this table has refreshed, so the other table
                // reloads against data that already reflects the removals.
                refreshOtherTable();
            }
        }
        catch(MethodException e) {
            // A failed remove call stops the loop, so elements after the failing one are not
            // removed and neither table is refreshed.
            System.out.println("MethodException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called when the user asks to view the selected entry.
     */
    protected abstract void onView();

    /**
     * Enables/disables the copy/edit/remove/view buttons.
     *
     * @param enabled <code>true</code> if buttons are to be enabled, <code>false</code> otherwise.
     */
    protected void setButtonsEnabled(boolean enabled) {
        // Add is left out on purpose: it does not depend on a selection and is enabled once, in
        // initialize().
        _copyButton.setEnabled(enabled);
        _editButton.setEnabled(enabled);
        _removeButton.setEnabled(enabled);
        _viewButton.setEnabled(enabled);
    }

    /**
     * Returns the list of selected table elements.
     *
     * @return The list of selected table elements.
     */
    protected List getSelectedElementList() {
        // This returns the live list, not a copy, so callers see and can change the panel's own
        // selection state.
        return(_selectedElementsList);
    }

    /**
     * Adds a listener for when the contents of the other table changes.
     *
     * @param listener The listener to add.
     */
    public void addAccountsGroupsTableListener(AccountsGroupsTableListener listener) {
        _tableListeners.add(listener);
    }

    /**
     * Removes a listener for when the contents of the other table changes.
     *
     * @param listener The listener to remove.
     */
    public void removeAccountsGroupsTableListener(AccountsGroupsTableListener listener) {
        _tableListeners.remove(listener);
    }

    /**
     * Update the contents of the other table (groups if this table contains accounts, accounts if this table contains
     * groups).
     */
    protected void refreshOtherTable() {
        // The cast is unchecked; only AccountsGroupsTableListener instances are added, through
        // addAccountsGroupsTableListener. A listener that adds or removes listeners during this
        // loop would cause a ConcurrentModificationException.
        for(AccountsGroupsTableListener listener : (List<AccountsGroupsTableListener>)_tableListeners)
            listener.valueChanged(this);
    }

    /**
     * Called when the wizard opens.  Does nothing by default.
     *
     * @param state The state information for the wizard.
     */
    public void wizardOpening(Map state) {
    }

    /**
     * Called when the <code>data</code> on <code>targetURI</code> changes.  Stores the new value as the
     * deletion confirmation setting.
     *
     * @param targetURI The URI of the object the change occurred on.
     * @param property  The data that changed.
     * @param data      The new data object.
     */
    public void event(String targetURI, String property, Element data) {
        // Every property this panel observes is read as the deletion confirmation flag, so the
        // panel should observe only that one property.
        if (property.startsWith("MarkVision.PersonalSettings.")) // not the copied group's events (GroupsTablePanel.onCopy)
            _confirmDeletion = data.booleanValue();
    }

    /**
     * Subclasses must update _selectedElementsList here and call setButtonsEnabled, because
     * nothing else in this class enables Copy, Edit, Remove or View.
     */
    public abstract void valueChanged(ListSelectionEvent e);

    /**
     * Intializes the table GUI and adds the listeners.
     *
     * @param conduit               The conduit used to talk to the server.
     * @param accountsObjectName    The name of the object the table displays.
     * @param accountsGroupsTableID The ID of the table to display accounts or groups.
     * @param columnNames           The names the column headers.
     */
    public AbstractTablePanel(OutputConduit conduit, String accountsObjectName, String accountsGroupsTableID, String[] columnNames) {
        super(conduit);

        /* Initialize the GUI */
        setLayout(new BorderLayout(0, 5));
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Create the table that will display the accounts and groups.
        _table = new ConvSortedTable(_conduit, accountsObjectName, POPUP_MENU_PROVIDER_KEY, accountsGroupsTableID, ConvSortedTable.POPUP_MENU_PROVIDER_KEY);
        _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The panel listens to selection changes; valueChanged is abstract, so each subclass
        // decides which buttons a given selection allows.
        _table.getSelectionModel().addListSelectionListener(this);
        // A double-click edits regardless of whether the Edit button is enabled, so onEdit must
        // cope with an empty or multiple selection.
        _table.setDoubleClickAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onEdit();
            }
        });

        // add listeners for the delete key
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteSelected");
        getActionMap().put("deleteSelected", new AbstractAction("deleteSelected") {
            public void actionPerformed(ActionEvent e) {
                // Checking the Remove button ties the Delete key to the same enabling rules as the
                // button, so Delete does nothing when there is no selection.
                if(_removeButton.isEnabled())
                    onRemove();
            }
        });

        // Render cells without the focus border.
        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Passing false for hasFocus stops the focused cell from drawing its focus border,
                // while selection highlighting still shows.
                return(super.getTableCellRendererComponent(table, value, isSelected, false, row, column));
            }
        };

        // Create a table column for each column name
        for(int i = 0; i < columnNames.length; i++) {
            // Column i is bound to model index i, so columnNames must be in the same order as the
            // table model's columns.
            TableColumn col = new TableColumn(i);
            col.setHeaderValue(columnNames[i]);
            col.setCellRenderer(cellRenderer);
            _table.addColumn(col);
        }

        // Give the table a chance to update its appearance/state.
        _table.updateTable();

        // Put the table inside a scroll pane.
        InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        scrollPane.getViewport().setBackground(Color.white);

        // create the panel that holds the action buttons
        JPanel actionButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        actionButtons.setBackground(Color.white);
        _addButton = new MVPButton("Add...");
        _addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        });
        // All buttons start disabled; Add becomes usable only after initialize() runs, and the
        // others only through setButtonsEnabled.
        _addButton.setEnabled(false);
        _copyButton = new MVPButton("Copy");
        _copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCopy();
            }
        });
        _copyButton.setEnabled(false);
        _editButton = new MVPButton("Edit...");
        _editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onEdit();
            }
        });
        _editButton.setEnabled(false);
        _removeButton = new MVPButton("Remove");
        _removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onRemove();
            }
        });
        _removeButton.setEnabled(false);
        _viewButton = new MVPButton("View...");
        _viewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onView();
            }
        });
        _viewButton.setEnabled(false);

        // add the buttons to the panel
        actionButtons.add(_addButton);
        actionButtons.add(_copyButton);
        actionButtons.add(_editButton);
        actionButtons.add(_removeButton);
        actionButtons.add(_viewButton);

        // add the components
        add(scrollPane, BorderLayout.CENTER);
        add(actionButtons, BorderLayout.SOUTH);

        // The map is immutable and holds only the "color" entry; callers that try to add to it get
        // an UnsupportedOperationException.
        _extraInfo = Collections.singletonMap("color", new Color(148, 186, 222));
    }
}
