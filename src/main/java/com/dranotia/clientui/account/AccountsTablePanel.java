/*
 * Fills a sortable accounts table from remote account objects reached through the conduit, and
 * opens wizards or dialogs to add, edit, copy, view and remove accounts. initialize asks the
 * server for each user's name, password, folder count, first group and privileges, adds one
 * RowRenderer per user plus one for the admin, and then hands off to the superclass; refresh
 * reruns it later on the Swing event thread. Selection changes use _mapNametoElement, which
 * initialize fills, to map displayed names back to remote elements, and they enable buttons
 * according to whether the admin row is selected. When no users exist, adding first runs a
 * master-admin wizard, and its closing result can reopen the account wizard.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MVWizardListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class AccountsTablePanel extends AbstractTablePanel implements
        MVEventListener, MVWizardListener {

    /**
     * Header labels, in the same order as the RowRenderer column constants 0 to 5.
     */
    private static final String[] COLUMNS = {
            VisualProxy._labels.getString("AccountName"),
            VisualProxy._labels.getString("GroupAssociation"),
            VisualProxy._labels.getString("PasswordEnabled"),
            VisualProxy._labels.getString("Privileges"),
            VisualProxy._labels.getString("FolderAccess"),
            VisualProxy._labels.getString("LastLoggedIn"), };

    /**
     * Set to true by initialize only when getUsers returns at least one entry, and cleared by
     * refresh. onAdd uses it to decide whether the master-admin wizard must run before the account
     * wizard.
     */
    private boolean _hasUsers;

    private VisualProxy _adminProxy;

    /**
     * Remote handle returned by getAdmin, loaded only when users exist. valueChanged and onEdit
     * compare selected elements against its string value.
     */
    private Element _adminElement;

    /**
     * Comes from the GetCurrentUser rule in the constructor, or falls back to "Administrator".
     * Only that value may edit the admin row.
     */
    private String _currentUser;

    private Map _listenerHash;

    /**
     * Clears the old renderers and the name map, then rebuilds one row per account. Method and
     * rule failures are only printed, and super.initialize still runs, so the table shows whatever
     * rows were added before the failure.
     */
    public void initialize() {
        SortedTableModel tableModel = (SortedTableModel) _table.getModel();
        tableModel.removeAllRenderers();
        _mapNametoElement = new HashMap();
        String user = "";
        try {
            // The accounts object name is the call target for getUsers, getAdmin and copyUser, and
            // it is also passed to every wizard and dialog.
            _accountsObjectName = _conduit.callRule("GetAccounts")
                    .stringValue();
            _task = TaskEnumerator.getInstance(_conduit);
            // Task ids are collected once so that each privilege lookup below is limited to the
            // tasks known to the enumerator.
            Enumeration en = _task.getTasks().elements();
            ListElem taskIds = new ListElem();
            for (; en.hasMoreElements();) {
                taskIds.add(((Task) en.nextElement()).getId());
            }
            Element el1 = _conduit.callMethod(_accountsObjectName, "getUsers");
            for (ElementIterator ee1 = el1.iterator(); ee1.hasNext();) {
                _hasUsers = true;
                Element user1 = ee1.next();
                String name = _conduit.callMethod(user1.stringValue(),
                        "getName").stringValue();
                // Keyed by display name, so a later account with the same name replaces the
                // earlier entry.
                _mapNametoElement.put(name, user1);
                String password = _conduit.callMethod(user1.stringValue(),
                        "getPassword").stringValue();
                // The folder column holds only the number of children returned by getFolders, as a
                // string such as "3".
                String folders = new Integer(_conduit.callMethod(
                        user1.stringValue(), "getFolders").getNumChildren())
                        .toString();
                ListElem groups = (ListElem) _conduit.callMethod(user1
                        .stringValue(), "getGroups");
                String group = "";
                // Only the first group is used; a user with no group gets an empty group string.
                if (groups.getNumChildren() > 0) {
                    group = _conduit.callMethod(
                            groups.getChild(0).stringValue(), "getName")
                            .stringValue();
                }
                String lastLogin = "";
                int userPrivileges = 0;
                List userPrivilegesList = new ArrayList();
                int groupPrivileges = 0;
                // With no tasks, the privilege lookup is skipped, leaving a count of 0 and an
                // empty list.
                if (taskIds.getNumChildren() > 0) {
                    MapElem map = (MapElem) _conduit.callMethod(user1
                            .stringValue(), "getPrivileges", taskIds);
                    userPrivileges = map.getNumChildren();
                    for (Enumeration e = map.getChildNames(); e
                            .hasMoreElements();) {
                        userPrivilegesList.add(e.nextElement());
                    }
                }
                List groupPrivilegesList = new ArrayList();
                if (taskIds.getNumChildren() > 0 && groups.getNumChildren() > 0) {
                    MapElem map2 = (MapElem) _conduit.callMethod(groups
                            .getChild(0).stringValue(), "getPrivileges",
                            taskIds);
                    groupPrivileges = map2.getNumChildren();

                    for (Enumeration e = map2.getChildNames(); e
                            .hasMoreElements();) {
                        groupPrivilegesList.add(e.nextElement());
                    }
                }
                // privileges held both directly and through the group count once
                int duplicates = compareLists(userPrivilegesList,
                        groupPrivilegesList);
                // Example: the user holds tasks A and B directly and the group holds B and C, so
                // the count is 2 + 2 - 1 = 3.
                String privileges = new Integer(userPrivileges
                        + groupPrivileges - duplicates).toString();
                lastLogin = _conduit.callMethod(user1.stringValue(),
                        "getLastLogin").stringValue();
                tableModel.addRenderer(new RowRenderer(name, group, password,
                        folders, lastLogin, privileges));

            }
            // The admin row is added only when at least one user exists. The four-argument
            // renderer leaves folders and privileges empty, but the "Administrator" group makes
            // both columns show "All".
            if (_hasUsers) {
                _adminElement = _conduit.callMethod(_accountsObjectName,
                        "getAdmin");
                String name = _conduit.callMethod(_adminElement.stringValue(),
                        "getName").stringValue();
                _mapNametoElement.put(name, _adminElement);
                String password = _conduit.callMethod(
                        _adminElement.stringValue(), "getPassword")
                        .stringValue();
                String lastLogin = _conduit.callMethod(
                        _adminElement.stringValue(), "getLastLogin")
                        .stringValue();
                tableModel.addRenderer(new RowRenderer(name, "Administrator",
                        password, lastLogin));
            }

        } catch (MethodException me) {
            System.out.println("Method Exception: " + me.getMessage());
        } catch (RuleException re) {
            System.out.println("RuleException: " + re.getMessage());
        }
        super.initialize();
    }

    /**
     * The rebuild is deferred with invokeLater. _adminElement keeps its value from an earlier load
     * because initialize never clears it. If the rebuilt table is empty, LDAP and SSL are switched
     * off on that admin, and any MethodException from those calls is ignored.
     */
    public void refresh() {
        _hasUsers = false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                initialize();
                try {
                    if (_table.getRowCount() <= 0 && _adminElement != null) {
                        _conduit.callMethod(_adminElement.stringValue(),
                                "setLdapStatus", new ListElem()
                                        .add(new StringElem("false")));
                        _conduit.callMethod(_adminElement.stringValue(),
                                "setSSLStatus", new ListElem()
                                        .add(BooleanElem.FALSE));
                    }
                } catch (MethodException e) {
                }
            }
        });
    }

    /**
     * If the result map's "Admin" entry is "open", which is the value onAdd registers with its
     * admin wizard, the account wizard opens next. A null result only refreshes the table.
     */
    public void wizardClosing(java.util.Map results) {
        if (results != null) {
            String value = (String) results.get("Admin");
            if (value.equals("open")) {
                onAddWizard();
            }
        } else
            refresh();
    }

    /**
     * Detaches this panel from the current wizard and drops the dialog reference before the
     * superclass shuts down.
     */
    public void shutDown() {
        if (_wizard != null)
            _wizard.removeMVWizardListener(this);
        if (_listenerHash != null && _dialog != null)
            _dialog.addMVDialogListener(new Hashtable(_listenerHash));
        _dialog = null;
        super.shutDown();
    }

    /**
     * With no users yet, the master-admin panel is shown first in Add mode. This panel subscribes
     * to event types 2 and 3 on that panel and to types 4 through 10 on its wizard.
     */
    protected void onAdd() {
        if (!_hasUsers) {
            Map col = new HashMap(2);
            col.put("Color", new Color(148, 186, 222));
            col.put("Line", new Boolean(true));
            Map addAdmin = new HashMap();
            addAdmin.put("operation", "Add");
            addAdmin.put("accountsObject", _accountsObjectName);
            _adminProxy = _conduit.requestVisualProxy(
                    "clientui.account.MasterAdminPanel", addAdmin);
            ((MasterAdminPanel) _adminProxy).registerForEvent(2, this);
            ((MasterAdminPanel) _adminProxy).registerForEvent(3, this);

            _wizard = new MVWizard(this, _conduit, _adminProxy,
                    _extraInfo);
            for (int b = 4; b <= 8; b++)
                _wizard.registerForEvent(b, this);

            _wizard.registerForEvent(10, this);
            _wizard.registerForEvent(9, this);
            _wizard.addMVWizardListener(this, Collections.singletonMap("Admin",
                    "open"));
            _wizard.show();
        } else {
            onAddWizard();
        }
    }

    /**
     * Opens the three-pane account wizard at pane 0 in Add mode. Only event types 9 and 10 are
     * registered here.
     */
    void onAddWizard() {
        Map addAccountObject = new HashMap(3);
        addAccountObject.put("operation", "Add");
        addAccountObject.put("accountsObject", _accountsObjectName);
        Map accountObjectElements = new HashMap(5);
        accountObjectElements.put("account", addAccountObject);
        accountObjectElements.put("type", "account");
        accountObjectElements.put("numberOfPanels", "3");
        accountObjectElements.put("paneNumber", "0");
        _wizard = new MVWizard(this, _conduit, _conduit
                .requestVisualProxy("clientui.account.AccountsPane",
                        accountObjectElements), _extraInfo);
        _wizard.registerForEvent(10, this);
        _wizard.registerForEvent(9, this);
        _wizard.addMVWizardListener(this, null);
        _wizard.show();
        refreshOtherTable();
    }

    /**
     * When the current user is "Administrator" and the first selected element is the admin, the
     * master-admin panel opens in Edit mode. Any other selection opens the account wizard on the
     * first selected account and its group.
     */
    protected void onEdit() {

        if (_currentUser.equals("Administrator")
                && getSelectedElementList().get(0).toString().equals(
                        _adminElement.stringValue())) {
            Map col = new HashMap(2);
            col.put("Color", new Color(148, 186, 222));
            col.put("Line", new Boolean(true));
            Map editAccountObject = new HashMap();
            editAccountObject.put("operation", "Edit");
            editAccountObject.put("accountsObject", _accountsObjectName);
            _adminProxy = _conduit.requestVisualProxy(
                    "clientui.account.MasterAdminPanel", editAccountObject);
            ((MasterAdminPanel) _adminProxy).registerForEvent(2, this);
            ((MasterAdminPanel) _adminProxy).registerForEvent(3, this);

            _wizard = new MVWizard(this, _conduit, _adminProxy,
                    _extraInfo);
            for (int b = 4; b <= 8; b++)
                _wizard.registerForEvent(b, this);

            _wizard.registerForEvent(2, this);
            _wizard.registerForEvent(3, this);
            _wizard.addMVWizardListener(this, null);
            _wizard.show();

        } else {
            Map editAccountObject = new HashMap(3);
            editAccountObject.put("operation", "Edit");
            editAccountObject.put("accountsObject", _accountsObjectName);
            editAccountObject.put("accountElement", getSelectedElementList()
                    .get(0).toString());
            String group = "";
            Element el = null;
            try {
                // A failed getGroups call is ignored here.
                el = (ListElem) _conduit.callMethod(getSelectedElementList()
                        .get(0).toString(), "getGroups");
            } catch (OutputConduitException e1) {
            }
            try {
                // Only the first group is used; when the list has no child, the group is shown as
                // "None".
                group = ((StringElem) el.getChild(0)).stringValue();
            } catch (NoSuchElementException e) {
                group = "None";
            }
            editAccountObject.put("groupAssociation", group);
            Map accountObjectElements = new HashMap(3);
            accountObjectElements.put("type", "account");
            accountObjectElements.put("account", editAccountObject);
            accountObjectElements.put("numberOfPanels", "3");
            accountObjectElements.put("paneNumber", "0");
            _wizard = new MVWizard(this, _conduit, _conduit
                    .requestVisualProxy("clientui.account.AccountsPane",
                            accountObjectElements), _extraInfo);
            _wizard.registerForEvent(2, this);
            _wizard.registerForEvent(3, this);
            _wizard.addMVWizardListener(this, null);

            _wizard.show();
            refreshOtherTable();
        }
    }

    /**
     * Delegates to the superclass with the remote method to call and the label key of the
     * confirmation message.
     */
    protected void onRemove() {
        remove("removeUser", "VerifyDeleteAccount");
    }

    /**
     * Builds the copy name from the CopyOfX label and adds " (2)", " (3)" and so on until the name
     * is not in _mapNametoElement. Example: if the label gives N, and both N and "N (2)" exist,
     * the copy is named "N (3)".
     */
    protected void onCopy() {
        try {
            String copyWhat = getSelectedElementList().get(0).toString();
            String name = MessageFormat.format(VisualProxy._labels
                    .getString("CopyOfX"), new Object[] {
                    _conduit.callMethod(copyWhat, "getName").stringValue(), });
            int count = 2;
            String copyName = name;
            while (_mapNametoElement.containsKey(copyName)) {
                copyName = name + " (" + count + ")";
                count++;
            }
            _conduit.callMethod(_accountsObjectName, "copyUser",
                    new ListElem().add(copyWhat).add(copyName));
        } catch (MethodException me) {
            System.out.println(" Method exception " + me.getMessage());
        }
        // Both refreshes run even if the copy failed.
        refresh();
        refreshOtherTable();
    }

    /**
     * Shows the first selected account's details in a 550 by 350 dialog. The group is resolved the
     * same way as in onEdit, and "None" is used when there is no group.
     */
    protected void onView() {
        Map viewAccountObject = new HashMap(3);
        viewAccountObject.put("accountsObject", _accountsObjectName);
        viewAccountObject.put("accountElement", getSelectedElementList().get(0)
                .toString());
        viewAccountObject.put("operation", "Edit");
        String group = "";
        Element el = null;
        try {
            el = (ListElem) _conduit.callMethod(getSelectedElementList().get(0)
                    .toString(), "getGroups");

        } catch (OutputConduitException e1) {
        }
        try {
            group = ((StringElem) el.getChild(0)).stringValue();
        } catch (NoSuchElementException e) {
            group = "None";
        }
        viewAccountObject.put("groupAssociation", group);
        Map accountObjectElements = new HashMap(3);
        accountObjectElements.put("type", "account");
        accountObjectElements.put("account", viewAccountObject);
        VisualProxy proxy = _conduit.requestVisualProxy(
                "clientui.account.ViewAccountGroupDetails",
                accountObjectElements);
        _dialog = new MVDialog(this, _conduit, proxy,
                1, true, null, new Dimension(550, 350));
        _dialog.show();
    }

    /**
     * Ignores adjusting events and rebuilds the selected-element list from the final selection.
     * Model column 0 is converted to its view index, so the name is still read correctly when
     * columns are reordered.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            _selectedElementsList = new ArrayList();
            int[] rows = _table.getSelectedRows();
            boolean containsAdmin = false;

            for (int i = 0; i < rows.length; i++) {
                String accountName = (String) _table.getValueAt(rows[i], _table.convertColumnIndexToView(0));
                // Each displayed name must be present in _mapNametoElement, which initialize fills
                // for every row it adds.
                String mapAccount = ((StringElem) _mapNametoElement
                        .get(accountName)).stringValue();
                _selectedElementsList.add(mapAccount);
                if (mapAccount.equals(_adminElement.stringValue())) {
                    containsAdmin = true;
                }
            }
            // For one non-admin row, every button is enabled. For the admin row alone, every
            // button is disabled, and Edit is re-enabled only for "Administrator". With several
            // rows, only Remove is enabled, and only when the admin is not among them. With no
            // rows, every button is disabled.
            if (rows.length == 1) {
                if (containsAdmin) {
                    setButtonsEnabled(false);
                    if (_currentUser.equals("Administrator"))
                        _editButton.setEnabled(true);
                } else
                    setButtonsEnabled(true);

            } else {
                setButtonsEnabled(false);

                if (rows.length > 1 && !containsAdmin)
                    _removeButton.setEnabled(true);
            }
        }

    }

    /**
     * Counts how many elements of the longer list also appear in the shorter one; on equal sizes,
     * list1 is scanned. Example: [A, B] and [B, C] give 1. A repeated element in the scanned list
     * is counted each time it appears.
     */
    private int compareLists(List list1, List list2) {
        int size = 0;
        if (list1.size() >= list2.size()) {
            for (int i = 0; i < list1.size(); i++) {
                if (list2.contains(list1.get(i)))
                    size++;
            }
        } else {
            for (int i = 0; i < list2.size(); i++) {
                if (list1.contains(list2.get(i)))
                    size++;
            }
        }
        return size;
    }

    /**
     * One read-only table row whose display strings are all fixed in the constructor. setValue
     * ignores its input and isEditable is always false.
     */
    class RowRenderer implements SortedTableRenderer {
        /**
         * Columns holding a String report the JLabel class, which is loaded on first use and
         * cached in the static jLabelClass.
         */
        public Class getColumnClass(int column) {
            if (getValue(column) instanceof String) {
                if (jLabelClass == null) {
                    jLabelClass = AccountsTablePanel.loadClass("javax.swing.JLabel");
                }
                return jLabelClass;
            }
            return getValue(column).getClass();
        }

        private static final int COLUMN_ACCOUNT_NAME = 0;

        private static final int COLUMN_GROUP_ASSOCIATION = 1;

        private static final int COLUMN_PASSWORD_ENABLED = 2;

        private static final int COLUMN_PRIVILEGES = 3;

        private static final int COLUMN_DEVICE_ACCESS = 4;

        private static final int COLUMN_LAST_LOGGED_IN = 5;

        String _name = "--";

        String _password = "--";

        String _folders = "--";

        String _groupAssociation = "--";

        String _privileges = "--";

        String _lastLogin = "--";

        public Object getValue(int column) {
            switch (column) {
            case COLUMN_ACCOUNT_NAME:
                return _name;
            case COLUMN_GROUP_ASSOCIATION:
                return _groupAssociation;
            case COLUMN_PASSWORD_ENABLED:
                return _password;
            case COLUMN_PRIVILEGES:
                return _privileges;
            case COLUMN_DEVICE_ACCESS:
                return _folders;
            case COLUMN_LAST_LOGGED_IN:
                return _lastLogin;
            default:
                return "";
            }
        }

        public boolean isEditable(int column) {
            return false;
        }

        public void setValue(int column, Object value) {

        }

        /**
         * Used for the admin row, so folders and privileges are passed as empty strings.
         */
        protected RowRenderer(String name, String group, String password,
                String lastLogin) {
            this(name, group, password, "", lastLogin, "");
        }

        protected RowRenderer(String name, String group, String password,
                String folders, String lastLogin, String privileges) {
            _name = name;

            // A null or empty password shows "No"; any other value shows "Yes".
            if (password == null || (password != null && password.length() == 0)) {
                _password = VisualProxy._labels.getString("No");
            } else {
                _password = VisualProxy._labels.getString("Yes");
            }
            // Only the group name "Administrator" is replaced by its label; every other group name
            // is shown as given.
            if (group.length() > 0 && group.equals("Administrator"))
                _groupAssociation = VisualProxy._labels.getString(group);
            else
                _groupAssociation = group;
            // The Administrator group shows "All". A non-blank count is formatted with XOfAll, for
            // example "3" with that label. Any other value shows "None".
            if (group.equals("Administrator")) {
                _folders = VisualProxy._labels.getString("All");
            } else if (folders.trim().length() > 0) {
                _folders = MessageFormat.format(VisualProxy._labels
                        .getString("XOfAll"), new Object[] { folders });
            } else {
                _folders = VisualProxy._labels.getString("None");
            }
            if (group.equals("Administrator")) {
                _privileges = VisualProxy._labels.getString("All");
            } else if (privileges.trim().length() > 0) {
                _privileges = MessageFormat.format(VisualProxy._labels
                        .getString("XOfAll"), new Object[] { privileges });
            } else {
                _privileges = VisualProxy._labels.getString("None");
            }
            // The server value "n/a" is shown as the "Never" label; any other value is shown
            // unchanged.
            if (lastLogin.trim().equals("n/a")) {
                _lastLogin = VisualProxy._labels.getString("Never");
            } else {
                _lastLogin = lastLogin;
            }

        }

    }

    private static Class jLabelClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * If the GetCurrentUser rule fails with a null message, the current user falls back to
     * "Administrator". A failure with a message leaves _currentUser null.
     */
    public AccountsTablePanel(OutputConduit c) {
        super(c, "AccountsTablePanel", "AccountsTable", COLUMNS);
        try {
            _currentUser = _conduit.callRule("GetCurrentUser").stringValue();
        } catch (RuleException ex) {
            if (ex.getMessage() == null && _currentUser == null) {
                _currentUser = "Administrator";
            }
        }
    }

}
