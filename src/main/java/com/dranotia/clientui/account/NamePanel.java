/*
 * Builds and drives a Swing form for adding or editing either a user account or a user group,
 * chosen by the "type" entry of the map given to the constructor. The constructor reads the mode
 * ("Add" or "Edit") and any element id, then lays out the account or group widgets. initialize
 * registers observers on the conduit and loads values by calling event, the same method that
 * handles later conduit notifications, so the initial load and live updates share one path. Text
 * and combo listeners recompute a completeness flag and pass it on through eventOccurred.
 * synchronize posts a background job that writes the name, group, password and the linked panels'
 * changes through a SynchronizationMonitor, and shutDown removes the observers that match the
 * mode.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NamePanel extends MVPanel
implements ActionListener, DocumentListener, EventListener
{
    /**
     * In Edit mode this text is written into both password fields when the stored password is
     * non-empty, so the real value never reaches the form. synchronizeAccounts skips setPassword
     * in Edit mode when the field still holds exactly this text.
     */
    static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
    JTextField _name = new JTextField(25);
    JTextField _nameGroup = new JTextField(25);
    JPasswordField _password = new JPasswordField(25);
    private JPasswordField _confirmPassword = new JPasswordField(25);
    /**
     * Sorted combo of group display names whose first entry is the localized "None" label. Its
     * client property "OriginalGroup" holds the group id, or "None", that was last loaded, and
     * synchronizeAccounts compares the current choice against it.
     */
    LimitedWidthComboBox _group = new LimitedWidthComboBox(new SortedComboBoxModel());
    /**
     * Maps group element id to its current display name. It is filled by renameGroup events and
     * searched in reverse (name to id) by actionPerformed and synchronizeAccounts.
     */
    Map _groups = new HashMap(20);
    private MVPHelpButton _nameHelpButton;
    private MVPHelpButton _passwordHelpButton;
    private MVPHelpButton _confirmHelpButton;
    private MVPLabel _passwordLabel;
    private MVPLabel _confirmPasswordlabel;
    VisualProxy _privilege;
    VisualProxy _device;
    VisualProxy _memberProxy;
    private IndicatorLight _light;
    /**
     * Value returned by getBasicInformationPanelComplete. changedUpdate sets it to 10 once the
     * required fields pass its checks and to 9 otherwise; it starts at 9.
     */
    private int _basicInformationFlag = 9;
    /**
     * Either "account" or "group", taken from the constructor map's "type" entry. Every
     * dispatching method compares against these two literals and does nothing for any other value.
     */
    private String _accountsOrGroups;
    String _accountsObject;
    /**
     * Account element id. It comes from the map in Edit mode and is null in Add mode until
     * synchronizeAccounts creates the account with newUser.
     */
    String _accountElement;
    /**
     * Group element id. It comes from the map in Edit mode; otherwise buildGroupsPanel sets it to
     * "NewGroup" until synchronizeGroups creates the group and replaces it.
     */
    String _groupElement;
    private Map _hash;
    private Map _accountsOrGroupsHash;
    /**
     * "Add" or "Edit", read from the "operation" entry of the account or group sub-map.
     */
    String _addOrEdit;
    /**
     * Group id picked in the combo, or "None". actionPerformed sets it, and synchronizeAccounts
     * resets it to "None" right after posting its job.
     */
    private String _groupName;
    /**
     * True when the collection's admin reports LDAP status on. initializeAccounts sets it; it then
     * keeps the password widgets disabled and makes changedUpdate leave the light gray.
     */
    private boolean _ldapStatus;
    private String _persistentData;

    /**
     * Dispatches on the panel type. MethodException and AddObserverException are swallowed, so a
     * failure part-way leaves whatever observers and fields were set before the throw.
     */
    public void initialize()
    {
        try
        {
            if(_accountsOrGroups.equals("account"))
                initializeAccounts();
            else if(_accountsOrGroups.equals("group"))
                initializeGroups();
        }
        catch(MethodException e) {}
        catch(AddObserverException e) {}
    }

    public int getBasicInformationPanelComplete()
    {
        return _basicInformationFlag;
    }

    /**
     * Routes to the account or group variant. hash must hold a "Privilege" entry and a
     * "FolderAccess" entry, which are cast to PrivilegePanel and DeviceAccessPanel.
     */
    public void synchronize(SynchronizationListener listener, Map hash)
    {
        if(_accountsOrGroups.equals("account"))
            synchronizeAccounts(listener, hash);
        else if(_accountsOrGroups.equals("group"))
            synchronizeGroups(listener, hash);
    }

    public void shutDown()
    {
        super.shutDown();
        // All removals share one try, so the first call that throws skips every removal after it;
        // both handlers are empty.
        try
        {
            RemoveObserverAdapter adapter = new RemoveObserverAdapter();
            if(_accountsOrGroups.equals("account"))
            {
                // In Add mode synchronizeAccounts registers these same account-element observers
                // after creating the account, so the Add branch removes them once the account exists.
                if(_addOrEdit.equals("Edit"))
                {
                    _conduit.removeObserver(_accountsObject, "removeUser", this, adapter);
                    _conduit.removeObserver(_accountElement, "setName", this, adapter);
                    _conduit.removeObserver(_accountElement, "addGroup", this, adapter);
                    _conduit.removeObserver(_accountElement, "removeGroup", this, adapter);
                } else
                {
                    if(_accountElement != null)
                    {
                        _conduit.removeObserver(_accountsObject, "removeUser", this, adapter);
                        _conduit.removeObserver(_accountElement, "setName", this, adapter);
                        _conduit.removeObserver(_accountElement, "addGroup", this, adapter);
                        _conduit.removeObserver(_accountElement, "removeGroup", this, adapter);
                    }
                    // initializeAccounts registers the newUser observer only in Add mode. event
                    // removes it once the first newUser arrives for a created account; a throw
                    // here is absorbed by the catch-all below.
                    _conduit.removeObserver(_accountsObject, "newUser", this, adapter);
                }
                // initializeAccounts adds these three collection-level observers in both modes.
                _conduit.removeObserver(_accountsObject, "newGroup", this, adapter);
                _conduit.removeObserver(_accountsObject, "removeGroup", this, adapter);
                _conduit.removeObserver(_accountsObject, "renameGroup", this, adapter);
            } else if(_accountsOrGroups.equals("group"))
            {
                _conduit.removeObserver(_accountsObject, "newGroup", this, adapter);
                _conduit.removeObserver(_accountsObject, "removeGroup", this, adapter);
                _conduit.removeObserver(_accountsObject, "renameGroup", this, adapter);
                _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmGroupDeletion",
                    this, new RemoveObserverAdapter());
                if(_addOrEdit.equals("Edit"))
                {
                    _conduit.removeObserver(_groupElement, "setName", this, adapter);
                    _conduit.removeObserver(_accountsObject, "removeGroup", this, adapter);
                } else
                {
                    // _groupElement stays "NewGroup" until synchronizeGroups replaces it with the
                    // created group's id and registers setName on that id, so before then there is
                    // no setName observer to remove.
                    if(_groupElement != null && !_groupElement.equals("NewGroup"))
                        _conduit.removeObserver(_groupElement, "setName", this, adapter);
                    _conduit.removeObserver(_accountsObject, "newGroup", this, adapter);
                }
            }
        }
        catch(NullPointerException e) {}
        catch(Exception e) {}
    }

    /**
     * Recomputes the light and the flag from scratch on every text edit, every combo action and
     * every explicit call with null; the event argument is never read. Passwords are compared
     * after trim, so "abc " matches "abc". Example: name "bob" with both passwords empty gives a
     * green light and flag 10; typing "x" into the first password only turns the light red and
     * drops the flag to 9.
     */
    public void changedUpdate(DocumentEvent event)
    {
        if((new String(_password.getPassword())).trim().equals((new String(_confirmPassword.getPassword())).trim()))
        // if the text of the two password fields is identical
        {
            if(_light != null) // set the indicator light to green
                _light.setColor(Color.green);
        } else if(_light != null) // else set the indicator light to red
            _light.setColor(Color.red);
        // The name check comes first, so the light is read only when the name is non-empty. Group
        // mode never fills _name and never creates the light, so this check stops there and the
        // group-name branch decides.
        if(_name.getText().trim().length() > 0 && _light.getColor() == Color.green) // if there is some text in the name box and the indicator light is set to green
        {
            _basicInformationFlag = 10;
            // Listeners receive the new flag value as the event code, with an empty string as the
            // data.
            eventOccurred(this, new String(), 10);
        } else if(_nameGroup.getText().trim().length() > 0) // or if there is some text in the group name box
        {
            _basicInformationFlag = 10;
            eventOccurred(this, new String(), 10);
        } else
        {
            _basicInformationFlag = 9;
            eventOccurred(this, new String(), 9);
        }
        // This runs after the flag has been decided, so with LDAP on the light shows gray while
        // the green or red result still set the flag.
        if(_ldapStatus)
            _light.setColor(Color.gray);
    }

    /**
     * Typing and deleting both go through changedUpdate, so every edit re-evaluates the flag.
     */
    public void insertUpdate(DocumentEvent event)
    {
        changedUpdate(event);
    }

    public void removeUpdate(DocumentEvent event)
    {
        changedUpdate(event);
    }

    /**
     * Turns the displayed group name back into its id by scanning the values of _groups. Example:
     * with {"g7"→"Sales"}, choosing "Sales" sets the selected group to "g7". A name with no entry
     * leaves the selection unchanged. Choosing the "None" label stores "None".
     */
    public void actionPerformed(ActionEvent event)
    {
        // This relies on the combo holding only String items.
        String s = (String)_group.getSelectedItem();
        if(!s.equals(VisualProxy._labels.getString("None")))
        {
            String s1;
            for(Iterator iterator = _groups.keySet().iterator(); iterator.hasNext();)
            {
                s1 = (String)iterator.next();
                if(s.equals(_groups.get(s1)))
                {
                    setSelectedGroup(s1);
                    break;
                }
            }

        } else
        {
            setSelectedGroup("None");
        }
        changedUpdate(null);
    }

    /**
     * Handles conduit notifications and is also called directly by the initialize methods to load
     * values. Widget updates are queued with invokeLater, and listeners are detached around
     * programmatic setText and setSelectedItem calls so that loading neither counts as a user edit
     * nor fires actionPerformed. Dispatch goes by panel type and then by event name in a fixed
     * order: a removeGroup whose source is this account is matched before the collection-level
     * removeGroup.
     */
    public void event(final String source, final String eventName, final Element data)
    {
        if(_accountsOrGroups.equals("account"))
            if(eventName.equals("setName"))
            {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        // setText fires remove and insert document events, so the listener is
                        // detached around it. "OriginalName" records the loaded value, which
                        // synchronizeAccounts compares against to decide whether to rename.
                        _name.getDocument().removeDocumentListener(NamePanel.this);
                        _name.setText(data.stringValue());
                        _name.putClientProperty("OriginalName", data.stringValue());
                        _name.getDocument().addDocumentListener(NamePanel.this);
                        _name.setEnabled(true);
                    }

                });
            } else
            if(eventName.equals("addGroup"))
            {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        String s = data.stringValue();
                        _group.removeActionListener(NamePanel.this);
                        // The combo entry is selected only when the id is already in _groups.
                        // "OriginalGroup" stores the id either way. Because invokeLater runs in
                        // order, the renameGroup runnables queued by initializeAccounts fill
                        // _groups before this runnable checks it.
                        if(_groups.containsKey(s))
                            _group.setSelectedItem(_groups.get(s));
                        _group.putClientProperty("OriginalGroup", s);
                        _group.addActionListener(NamePanel.this);
                        _group.setEnabled(true);
                    }

                });
            } else
            if(_accountElement != null && _accountElement.equals(source) && eventName.equals("removeGroup"))
            {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        _group.removeActionListener(NamePanel.this);
                        _group.setSelectedItem(VisualProxy._labels.getString("None"));
                        _group.putClientProperty("OriginalGroup", "None");
                        _group.addActionListener(NamePanel.this);
                        _group.setEnabled(true);
                    }

                });
            } else
            if(eventName.equals("newGroup"))
            {
                // The data is the new group's id. Its name is fetched off the Swing thread through
                // post and then fed back in as a renameGroup event of [id, name], so adding a
                // group runs the same code as renaming one. If the lookup fails, the whole panel
                // is disabled.
                OutputConduit conduit = _conduit;
                conduit.post(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            String s = data.stringValue();
                            NamePanel.this.event(_accountsObject, "renameGroup", (new ListElem()).add(s).add(_conduit.callMethod(s, "getName")));
                        }
                        catch(MethodException e)
                        {
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run()
                                {
                                    NamePanel.this.setEnabled(false);
                                }

                            });
                        }
                    }

                });
            } else
            if(eventName.equals("removeGroup") && data != null)
            {
                // Collection-level removal: the data is the group id. Its display name leaves the
                // combo and the id leaves the map. The id is read here, before invokeLater,
                // because the runnable needs a final value.
                final String group = data.stringValue();

                SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        _group.removeActionListener(NamePanel.this);
                        ((SortedComboBoxModel)_group.getModel()).removeItem(_groups.get(group));
                        _group.addActionListener(NamePanel.this);
                        _groups.remove(group);
                    }
                });
            } else
            if(eventName.equals("renameGroup"))
            {
                // The data holds the group id at child 0 and its display name at child 1, the same
                // shape initializeAccounts builds.
                final String oldName = data.getChild(0).stringValue();
                final String name = data.getChild(1).stringValue();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        _group.removeActionListener(NamePanel.this);
                        String selectedItem = (String)_group.getSelectedItem();
                        SortedListModel model = (SortedComboBoxModel)_group.getModel();
                        // A known id has its old display name removed, and the selection follows
                        // it to the new name. An unknown id that equals "OriginalGroup" is
                        // selected too. Example: with {"g1"→"Ops"} and "Ops" selected,
                        // ["g1","Ops2"] removes "Ops", adds and selects "Ops2", and stores
                        // {"g1"→"Ops2"}.
                        if(_groups.containsKey(oldName))
                        {
                            String s1 = (String)_groups.get(oldName);
                            model.removeItem(s1);
                            if(s1.equals(selectedItem))
                                selectedItem = name;
                        }
                        else if(oldName.equals(_group.getClientProperty("OriginalGroup")))
                            selectedItem = name;
                        model.addItem(name);
                        _group.setSelectedItem(selectedItem);
                        _group.addActionListener(NamePanel.this);
                        _groups.put(oldName, name);
                    }
                });
            } else
            if(eventName.equals("newUser"))
            {
                // Acts only once an account id other than "NewAccount" exists, that is, after
                // synchronizeAccounts has created one. It removes its own newUser observer so
                // later notifications are ignored, then reports event code 1 with the notification
                // data.
                if(_accountElement != null && !_accountElement.equals("NewAccount"))
                {
                    _conduit.removeObserver(_accountsObject, "newUser", this, new RemoveObserverAdapter());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            NamePanel.this.eventOccurred(NamePanel.this, data.stringValue(), 1);
                        }
                    });
                }
            } else
            if(data != null && _accountElement.equals(data.stringValue()))
                shutDown();
        if(_accountsOrGroups.equals("group"))
            if(eventName.equals("setName"))
            {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        _nameGroup.getDocument().removeDocumentListener(NamePanel.this);
                        _nameGroup.setText(data.stringValue());
                        _nameGroup.putClientProperty("OriginalName", data.stringValue());
                        _nameGroup.getDocument().addDocumentListener(NamePanel.this);
                    }
                });
            } else
            if(eventName.equals("newGroup"))
            {
                // In Add mode a newGroup notification is taken once and passed on to listeners as
                // event 1 with the new group id.
                if(_addOrEdit.equals("Add"))
                {
                    // Drops the newGroup observer before forwarding, so only the first
                    // notification is passed on.
                    _conduit.removeObserver(_accountsObject, "newGroup", this, new RemoveObserverAdapter());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            NamePanel.this.eventOccurred(NamePanel.this, data.stringValue(), 1);
                        }
                    });
                }
            } else
            if(_groupElement.equals(data.stringValue()))
                shutDown();
    }

    /**
     * Called with false when a newGroup name lookup fails. It covers the account widgets only, not
     * _nameGroup.
     */
    public void setEnabled(boolean flag)
    {
        super.setEnabled(flag);
        _name.setEnabled(flag);
        _password.setEnabled(flag);
        _confirmPassword.setEnabled(flag);
        _group.setEnabled(flag);
    }

    public String getSelectedGroup()
    {
        return _groupName;
    }

    public void setSelectedGroup(String s)
    {
        _groupName = s;
    }

    /**
     * The order matters. Collection observers are added first, then every group is loaded as a
     * renameGroup event to fill the combo, then the account or newUser observers are registered.
     * After that come the name, password and group values, the LDAP check, and finally focus plus
     * a flag recompute.
     */
    void initializeAccounts()
    throws MethodException, AddObserverException
    {
        _conduit.addObserver(_accountsObject, "newGroup", this);
        _conduit.addObserver(_accountsObject, "removeGroup", this);
        _conduit.addObserver(_accountsObject, "renameGroup", this);
        ElementIterator iterator = _conduit.callMethod(_accountsObject, "getGroups",
            new ListElem()).iterator();
        while(iterator.hasNext())
        {
            String s = iterator.next().stringValue();
            event(_accountsObject, "renameGroup", (new ListElem()).add(s).add(_conduit.callMethod(s, "getName")));
        }
        if(_addOrEdit.equals("Edit"))
        {

            _conduit.addObserver(_accountsObject, "removeUser", this);
            _conduit.addObserver(_accountElement, "setName", this);
            _conduit.addObserver(_accountElement, "addGroup", this);
            _conduit.addObserver(_accountElement, "removeGroup", this);
        } else
        {
            _conduit.addObserver(_accountsObject, "newUser", this);
        }
        if(_addOrEdit.equals("Add"))
        {
            // In Add mode there is no account yet, so a generated unique name is loaded through
            // the setName path, which also sets "OriginalName".
            event(_accountElement, "setName", new StringElem(getUniqueName()));
            event(_accountElement, "removeGroup", null);

        } else
        {
            event(_accountElement, "setName", _conduit.callMethod(_accountElement, "getName"));
            // Only whether the stored password is empty matters; its text is never put into the
            // fields.
            final String password = _conduit.callMethod(_accountElement, "getPassword").stringValue();
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _password.getDocument().removeDocumentListener(NamePanel.this);
                    _password.setText(password.length() > 0 ? PASSWORD_PLACEHOLDER : "");
                    _password.getDocument().addDocumentListener(NamePanel.this);
                    _confirmPassword.getDocument().removeDocumentListener(NamePanel.this);
                    _confirmPassword.setText(password.length() > 0 ? PASSWORD_PLACEHOLDER : "");
                    _confirmPassword.getDocument().addDocumentListener(NamePanel.this);
                }
            });
            // Only the first group the account belongs to is shown; an account with no groups
            // shows "None".
            Element element = _conduit.callMethod(_accountElement, "getGroups");
            if(element.getNumChildren() > 0)
                event(_accountElement, "addGroup", element.getChild(0));
            else
                event(_accountElement, "removeGroup", null);
        }

        // Looks up the collection's admin, then asks that admin for its LDAP status.
        _ldapStatus = _conduit.callMethod(
                _conduit.callMethod((String) _accountsOrGroupsHash.get("accountsObject"), "getAdmin").stringValue(),
                "getLdapStatus", new ListElem()).booleanValue();

        if(_ldapStatus) // if the admin is set to the LDAP status of "on", make the password box uneditable
        {
            _password.setEnabled(false);
            _password.setBackground(Color.gray);
            _confirmPassword.setEnabled(false);
            _confirmPassword.setBackground(Color.gray);
            _passwordLabel.setEnabled(false);
            _confirmPasswordlabel.setEnabled(false);
            _passwordHelpButton.setEnabled(false);
            _confirmHelpButton.setEnabled(false);
            _light.setColor(Color.gray);
        }

        // Queued last, so it runs after the field-filling runnables above and the flag is computed
        // from the loaded values.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                _name.selectAll();
                _name.requestFocus();
                changedUpdate(null);
            }
        });
    }

    void initializeGroups()
    throws MethodException, AddObserverException
    {
        // Edit mode watches for removals and for renames of this group. Add mode watches newGroup
        // so it can learn the created id.
        if(_addOrEdit.equals("Edit"))
        {
            _conduit.addObserver(_accountsObject, "removeGroup", this);
            _conduit.addObserver(_groupElement, "setName", this);
        } else
        {
            _conduit.addObserver(_accountsObject, "newGroup", this);
        }
        if(_addOrEdit.equals("Add"))
        {
            if(_addOrEdit.equals("Add"))
                event(_groupElement, "setName", new StringElem(getUniqueGroupName()));
            else
            {
                event(_groupElement, "setName", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), _conduit.callMethod(_groupElement, "getName").stringValue())));
            }
            // In Add mode the generated name already fills the required field, so listeners also
            // get event code 10 straight away.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    changedUpdate(null);
                    eventOccurred(NamePanel.this, new String(), 10);
                }
            });
        } else
        {
            event(_groupElement, "setName", _conduit.callMethod(_groupElement, "getName"));
        }

        // Runs after the queued setName runnable, so selectAll covers the loaded name.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                _nameGroup.selectAll();
                _nameGroup.requestFocus();
                changedUpdate(null);
            }
        });
    }

    /**
     * Captures the trimmed name on the calling thread and builds a monitor with localized start,
     * finish and error messages that end in that name. The work then runs through post. The
     * selected group reset and event code 3 below do not wait for that job.
     */
    void synchronizeAccounts(SynchronizationListener listener, Map hash)
    {

        _privilege = (PrivilegePanel) hash.get("Privilege");
        _device = (DeviceAccessPanel) hash.get("FolderAccess");
        final String name = _name.getText().trim();

        final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ApplyingUserAccountChanges") + ": " +
                    name, VisualProxy._labels.getString("FinishedApplyingUserAccountChanges") + ": " + name, VisualProxy._labels.getString("ErrorApplyingUserAccountChanges") + ": " + name);
        OutputConduit conduit = _conduit;
        conduit.post(new Runnable() {
            public void run()
            {
                // synchronize the account's name if the name's changed
                if(_addOrEdit.equals("Add") || !_name.getClientProperty("OriginalName").equals(name))
                {
                    // make the name unique among the other accounts and the admin
                    String name1 = name;
                    try
                    {
                        // Counts one call for the name step. The Add path reports success by hand,
                        // while the Edit path passes the monitor to renameUser to report it.
                        monitor.incrementCalls();
                        {
                            Element element = _conduit.callMethod(_accountsObject, "getUsers");
                            List list = new ArrayList(element.getNumChildren());
                            ElementIterator i = element.iterator();
                            {
                                while(i.hasNext())
                                {
                                    String s = i.next().stringValue();
                                    // In Edit mode the account's own current name is left out so
                                    // that it does not clash with itself.
                                    if(!_addOrEdit.equals("Add") && _accountElement.equals(s))
                                        continue;
                                    list.add(_conduit.callMethod(s, "getName").stringValue());
                                }

                                // The admin's name is reserved as well.
                                String s1 = _conduit.callMethod(_accountsObject, "getAdmin").stringValue();
                                s1 = _conduit.callMethod(s1, "getName").stringValue();
                                list.add(s1);
                                String s2 = name;
                                // The suffix starts at 2 and is always added to the original name:
                                // if "bob" is taken the next try is "bob (2)", then "bob (3)".
                                int i1 = 2;
                                for(; list.contains(s2); i1++)
                                    s2 = (new StringBuffer(String.valueOf(name))).append(" (").append(i1).append(")").toString();

                                name1 = s2;
                            }
                        }
                        if(_addOrEdit.equals("Add"))
                        {
                            // newUser returns the new id, which the group, privilege, device and
                            // password steps below all use.
                            _accountElement = _conduit.callMethod(_accountsObject, "newUser", (new ListElem()).add(name1)).stringValue();
                            final String finalDisp = name1;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run()
                                {
                                    _name.getDocument().removeDocumentListener(NamePanel.this);
                                    _name.setText(finalDisp);
                                    _name.putClientProperty("OriginalName", finalDisp);
                                    _name.getDocument().addDocumentListener(NamePanel.this);
                                }
                            });
                            monitor.methodSucceeded(null, null, null, null);
                        } else
                        {
                            _conduit.callMethod(_accountsObject, "renameUser", (new ListElem()).add(_accountElement).add(name1), monitor);
                        }
                    }
                    catch(MethodException e)
                    {
                        // The failure is counted on the monitor, and the steps after this block
                        // still run.
                        monitor.methodFailed(e);
                    }

                }
                // synchronize the account's group if the group's changed
                String s3 = (String)_group.getSelectedItem();
                String s4 = "None";
                if(!s3.equals(VisualProxy._labels.getString("None")))
                {
                    Iterator iterator1 = _groups.keySet().iterator();
                    {
                        do
                        {
                            if(!iterator1.hasNext())
                                break;
                            s4 = (String)iterator1.next();
                            if(_groups.get(s4).equals(s3))
                                break;
                        } while(true);
                    }
                }
                String s5 = (String)_group.getClientProperty("OriginalGroup");
                // Add mode always writes membership; Edit mode writes it only when the id differs
                // from the loaded "OriginalGroup". The old group is removed before the new one is
                // added. Example: original "g1" and chosen "g2" give removeGroup g1 and then
                // addGroup g2, two counted calls.
                if(_addOrEdit.equals("Add") || !s4.equals(s5))
                {
                    if(!s5.equals("None"))
                    {
                        // remove the account from the group it used to have
                        monitor.incrementCalls();
                        _conduit.callMethod(_accountElement, "removeGroup", (new ListElem()).add(s5), monitor);
                    }
                    if(!s4.equals("None"))
                    {
                        monitor.incrementCalls();
                        _conduit.callMethod(_accountElement, "addGroup", (new ListElem()).add(s4), monitor);
                    }
                }
                if(_addOrEdit.equals("Add"))
                {
                    // If the account has been created, register its properties w/ the event system
                    try
                    {
                        // Observers can only be added once the account id exists; failures are
                        // ignored.
                        _conduit.addObserver(_accountsObject, "removeUser", NamePanel.this);
                        _conduit.addObserver(_accountElement, "setName", NamePanel.this);
                        _conduit.addObserver(_accountElement, "addGroup", NamePanel.this);
                        _conduit.addObserver(_accountElement, "removeGroup", NamePanel.this);
                    }
                    catch(AddObserverException e) {}
                }

                // Each linked panel gets one counted call. It is refreshed with this account id,
                // plus the group id for privileges, before it synchronizes against the shared
                // monitor.
                monitor.incrementCalls();
                Map hash1 = new HashMap(2);
                hash1.put("targetAccount", _accountElement);
                hash1.put("group", s4);
                ((PrivilegePanel) _privilege).refresh(hash1);
                ((PrivilegePanel) _privilege).synchronize(monitor);
                monitor.incrementCalls();
                Map hash2 = new HashMap(1);
                hash2.put("targetAccount", _accountElement);
                ((DeviceAccessPanel) _device).refresh(hash2);
                ((DeviceAccessPanel) _device).synchronize(monitor);

                String s6 = new String(_password.getPassword());
                // In Edit mode an unchanged placeholder means the password was left alone. Add
                // mode always sets it, even when it is empty.
                if(_addOrEdit.equals("Add") || !s6.equals(NamePanel.PASSWORD_PLACEHOLDER))
                {
                    monitor.incrementCalls();
                    _conduit.callMethod(_accountElement, "setPassword", (new ListElem()).add(s6), monitor);
                }

                // Called after every counted call has been issued.
                monitor.finalCall();
            }
        });
        setSelectedGroup("None");
        eventOccurred(this, new String(), 3);
    }

    /**
     * Mirrors synchronizeAccounts for groups. The name is made unique among group names, the group
     * is created or renamed, and members, privileges and device access each get one counted call
     * with a shared {"targetGroup"→id} map.
     */
    void synchronizeGroups(SynchronizationListener listener, Map hash)
    {
        _privilege = (PrivilegePanel) hash.get("Privilege");
        _device = (DeviceAccessPanel) hash.get("FolderAccess");
        final String name = _nameGroup.getText().trim();
        final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ApplyingUserGroupChanges") + ": " +
                    name, VisualProxy._labels.getString("FinishedApplyingUserGroupChanges") + ": " + name, VisualProxy._labels.getString("ErrorApplyingUserGroupChanges") + ": " + name);
        OutputConduit conduit = _conduit;
        conduit.post(new Runnable() {
            public void run()
            {
                if(_addOrEdit.equals("Add") || !_nameGroup.getClientProperty("OriginalName").equals(name))
                {
                    String name1 = name;
                    try
                    {
                        monitor.incrementCalls();
                        String s;
                        ElementIterator i;
                        {
                            Element element = _conduit.callMethod(_accountsObject, "getGroups");
                            List list = new ArrayList(element.getNumChildren());
                            for(i = element.iterator(); i.hasNext();)
                            {
                                s = i.next().stringValue();
                                if(_addOrEdit.equals("Add") || !_group.equals(s))
                                    list.add(_conduit.callMethod(s, "getName").stringValue());
                            }

                            s = name;
                            int j = 2;
                            // Same suffix scheme: "Admins" becomes "Admins (2)" if that name is
                            // taken.
                            for(; list.contains(s); j++)
                            {
                                s = (new StringBuffer(String.valueOf(name))).append(" (").append(j).append(")").toString();
                            }

                            name1 = s;
                        }
                        if(_addOrEdit.equals("Add"))
                        {
                            // Create the group
                            _groupElement = _conduit.callMethod(_accountsObject, "newGroup", (new ListElem()).add(name1)).stringValue();
                            // Observers need the created id; failures to register them are
                            // ignored.
                            try
                            {
                                _conduit.addObserver(_accountsObject, "removeGroup", NamePanel.this);
                                _conduit.addObserver(_groupElement, "setName", NamePanel.this);
                            }
                            catch(AddObserverException e) {}

                            final String finalDisp = name1;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run()
                                {
                                    _nameGroup.getDocument().removeDocumentListener(NamePanel.this);
                                    _nameGroup.setText(finalDisp);
                                    _nameGroup.putClientProperty("OriginalName", finalDisp);
                                    _nameGroup.getDocument().addDocumentListener(NamePanel.this);
                                }
                            });
                            monitor.methodSucceeded(null, null, null, null);
                        } else
                        {
                            _conduit.callMethod(_accountsObject, "renameGroup", (new ListElem()).add(_groupElement).add(name1), monitor);
                        }
                    }
                    catch(MethodException e)
                    {
                        monitor.methodFailed(e);
                    }
                }
                monitor.incrementCalls();
                // Built after any creation above, so in Add mode the map holds the real new id.
                // The one read-only map serves all three refresh calls.
                Map hash1 = Collections.singletonMap("targetGroup", _groupElement);
                ((MemberPanel) _memberProxy).refresh(hash1);
                ((MemberPanel) _memberProxy).synchronize(monitor);
                monitor.incrementCalls();
                ((PrivilegePanel) _privilege).refresh(hash1);
                ((PrivilegePanel) _privilege).synchronize(monitor);
                monitor.incrementCalls();
                ((DeviceAccessPanel) _device).refresh(hash1);
                ((DeviceAccessPanel) _device).synchronize(monitor);
                monitor.finalCall();
            }
        });
    }


    /**
     * Collects every user's name, then formats the localized "AccountX" pattern with 1, 2, 3 and
     * so on, returning the first result not in that list. Example: if the pattern yields "Account
     * 1" and "Account 2" and both exist, the result is "Account 3".
     */
    private String getUniqueName()
    throws MethodException
    {
        String s1;
        {
            String s = VisualProxy._labels.getString("AccountX");
            List list = new LinkedList();
            for(ElementIterator iterator = _conduit.callMethod(_accountsObject, "getUsers").iterator(); iterator.hasNext(); list.add(_conduit.callMethod(iterator.next().stringValue(), "getName").stringValue()));
            int i = 1;
            s1 = MessageFormat.format(s, String.valueOf(i));
            // i is already one ahead of the number in s1 when the check runs, so the next format
            // call uses the next number. The test stays true until int overflow, so the loop ends
            // at the first free name.
            for(; i++ > 0;)
            {
                boolean flag = true;
                // flag turns false at the first equal name, so a true flag after the loop means no
                // case-sensitive match.
                for(Iterator iterator1 = list.iterator(); iterator1.hasNext() && flag; flag = !s1.equals(iterator1.next()));
                if(flag)
                    break;
                s1 = MessageFormat.format(s, String.valueOf(i));
            }

        }
        return s1;
    }

    /**
     * Same search as getUniqueName, over group names with the "GroupX" pattern.
     */
    private String getUniqueGroupName()
    throws MethodException
    {
        String s1;
        {
            String s = VisualProxy._labels.getString("GroupX");
            List list = new LinkedList();
            for(ElementIterator iterator = _conduit.callMethod(_accountsObject, "getGroups").iterator(); iterator.hasNext(); list.add(_conduit.callMethod(iterator.next().stringValue(), "getName").stringValue()));
            int i = 1;
            s1 = MessageFormat.format(s, String.valueOf(i));
            for(; i++ > 0;)
            {
                boolean flag = true;
                for(Iterator iterator1 = list.iterator(); iterator1.hasNext() && flag; flag = !s1.equals(iterator1.next()));
                if(flag)
                    break;
                s1 = MessageFormat.format(s, String.valueOf(i));
            }

        }
        return s1;
    }


    /**
     * Lays out the rows: name, password, confirm password with the light, and, after a skipped
     * row, the group combo and then the required-field note. Each row ends in a help button.
     */
    private void buildAccountsPanel()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        gridbagconstraints.insets = new Insets(10, 10, 5, 5);
        // 18 is GridBagConstraints.NORTHWEST, 2 below is HORIZONTAL and 0 is NONE.
        gridbagconstraints.anchor = 18;

        // The Account Name: UI Components
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.weightx = 0.0D;
        MVPLabel mvplabel = new MVPLabel("AccountNameLabel", _name);
        mvplabel.setLabelingRequiredField(true);
        add(mvplabel, gridbagconstraints);
        gridbagconstraints.gridx++;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.fill = 2;
        _name.getDocument().addDocumentListener(this);
        // Preferred size is pinned to the minimum, so the field's 25-column width does not widen
        // the layout; horizontal fill stretches it instead.
        _name.setPreferredSize(_name.getMinimumSize());
        _name.setMinimumSize(_name.getMinimumSize());
        add(_name, gridbagconstraints);
        // Skipping two columns leaves column 2 free in the name and password rows; the confirm row
        // puts the light there.
        gridbagconstraints.gridx += 2;
        gridbagconstraints.fill = 0;
        _nameHelpButton = new MVPHelpButton(_name, "AccountName");
        add(_nameHelpButton, gridbagconstraints);

        // The Password: UI Components
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy++;
        _passwordLabel = new MVPLabel("Password", _password);
        add(_passwordLabel, gridbagconstraints);
        gridbagconstraints.gridx++;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.fill = 2;
        _password.getDocument().addDocumentListener(this);
        _password.setPreferredSize(_password.getMinimumSize());
        _password.setMinimumSize(_password.getMinimumSize());
        add(_password, gridbagconstraints);
        gridbagconstraints.gridx += 2;
        gridbagconstraints.fill = 0;
        _passwordHelpButton = new MVPHelpButton(_name, "AccountPassword");
        add(_passwordHelpButton, gridbagconstraints);


        // The Confirm Password: UI Components
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy++;
        _confirmPasswordlabel = new MVPLabel("ConfirmPasswordLabel", _confirmPassword);
        add(_confirmPasswordlabel, gridbagconstraints);
        gridbagconstraints.gridx++;
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.fill = 2;
        _confirmPassword.getDocument().addDocumentListener(this);
        _confirmPassword.setPreferredSize(_confirmPassword.getMinimumSize());
        _confirmPassword.setMinimumSize(_confirmPassword.getMinimumSize());
        add(_confirmPassword, gridbagconstraints);
        gridbagconstraints.gridx++;
        // Starts green to match the empty password fields, which are equal.
        _light = new IndicatorLight(Color.GREEN);
        add(_light, gridbagconstraints);
        gridbagconstraints.gridx++;
        gridbagconstraints.fill = 0;
        _confirmHelpButton = new MVPHelpButton(_name, "AccountConfirmPassword");
        add(_confirmHelpButton, gridbagconstraints);


        // The Belongs to the Following User Group: UI Components
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy += 2;
        mvplabel = new MVPLabel("BelongsToTheFollowingUserGroup", _group);
        add(mvplabel, gridbagconstraints);
        ((SortedComboBoxModel)_group.getModel()).addItem(VisualProxy._labels.getString("None"));
        _group.setSelectedIndex(0);
        _group.addActionListener(this);
        // "OriginalGroup" starts as "None", so an Add with no group chosen sends no removeGroup.
        _group.putClientProperty("OriginalGroup", "None");
        _group.setPreferredSize(new Dimension(100, 25));
        _group.setMinimumSize(new Dimension(100, 25));
        gridbagconstraints.gridx++;
        gridbagconstraints.fill = 0;
        gridbagconstraints.gridwidth = 2;
        add(_group, gridbagconstraints);

        // Must Fill Information Required To Continue Message
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy += 2;
        MVPLabel requiredLabel = new MVPLabel();
        requiredLabel.format("XIndicatesTheFieldIsRequired",
                new Object[] {VisualProxy._labels.getString("RequiredFieldIndicator")});
        // Makes the required-field note bold and one point larger than the label's default font.
        Font messageFont = new Font("SansSerif", Font.BOLD, requiredLabel.getFont().getSize() + 1);
        requiredLabel.setFont(messageFont);
        add(requiredLabel, gridbagconstraints);

        setPreferredSize(new Dimension(675, 350));
    }

    /**
     * Puts the group name label and field in one left-aligned flow row, with the member list panel
     * below and the required-field note last.
     */
    private void buildGroupsPanel()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        gridbagconstraints.insets = new Insets(10, 10, 10, 10);
        gridbagconstraints.anchor = 18;
        _nameGroup.getDocument().addDocumentListener(this);
        _nameGroup.setPreferredSize(_nameGroup.getMinimumSize());
        _nameGroup.setMinimumSize(_nameGroup.getMinimumSize());
        JPanel panel = new JPanel(new FlowLayout(0, 5, 0));
        MVPLabel mvplabel = new MVPLabel("GroupNameLabel", _nameGroup);
        mvplabel.setLabelingRequiredField(true);
        panel.add(mvplabel);
        gridbagconstraints.weightx = 0.0D;
        gridbagconstraints.fill = 0;
        panel.add(_nameGroup);

        // Target User Group Name
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.weightx = 1.0D;
        gridbagconstraints.weighty = 0.0D;
        gridbagconstraints.gridwidth = 3;
        add(panel, gridbagconstraints);
        gridbagconstraints.gridy++;
        add(new MVPLabel("UserAccountThatBelongToThisGroup", (Component) _memberProxy), gridbagconstraints);
        gridbagconstraints.weightx = 4.5D;
        gridbagconstraints.gridy++;
        gridbagconstraints.gridwidth = 5;
        gridbagconstraints.gridheight = 3;
        panel = new JPanel();
        panel.setLayout(new GridLayout(0, 1));
        // In Add mode the member panel is requested with target "NewGroup", the value shutDown
        // later tests against.
        if(_groupElement == null)
            _groupElement = "NewGroup";
        _memberProxy = _conduit.requestVisualProxy("clientui.account.MemberPanel",
            Collections.singletonMap("Target", _groupElement));
        // Events with code 2 from the member panel are delivered to this panel.
        _memberProxy.registerForEvent(2, this);
        panel.add((JComponent) _memberProxy);
        add(panel, gridbagconstraints);

        // Must Fill Information Required To Continue Message
        gridbagconstraints.gridy++;
        MVPLabel requiredLabel = new MVPLabel();
        requiredLabel.format("XIndicatesTheFieldIsRequired",
                new Object[] {VisualProxy._labels.getString("RequiredFieldIndicator")});
        Font messageFont = new Font("SansSerif", Font.BOLD, requiredLabel.getFont().getSize() + 1);
        requiredLabel.setFont(messageFont);
        add(requiredLabel, gridbagconstraints);

        setPreferredSize(new Dimension(675, 350));
    }


    /**
     * Requires a "type" entry and the matching sub-map with "operation"; the element id is read
     * only in Edit mode. Any other type leaves the sub-map null, so the last line throws
     * NullPointerException. _accountsObject is read after the panel is built.
     */
    public NamePanel(OutputConduit conduit0, Map hash0)
    {
        super(conduit0);
        _hash = hash0;
        _accountsOrGroups = (String) _hash.get("type");
        if(_accountsOrGroups.equals("account"))
        {
            _accountsOrGroupsHash = (Map) _hash.get("account");
            _addOrEdit = (String) _accountsOrGroupsHash.get("operation");
            if(_addOrEdit.equals("Edit"))
            {
                _accountElement = (String) _accountsOrGroupsHash.get("accountElement");
            }
            buildAccountsPanel();
        } else if (_accountsOrGroups.equals("group"))
        {
            _accountsOrGroupsHash = (Map) _hash.get("group");
            _addOrEdit = (String) _accountsOrGroupsHash.get("operation");
            if(_addOrEdit.equals("Edit"))
            {
                _groupElement = (String) _accountsOrGroupsHash.get("groupElement");
            }
            buildGroupsPanel();
        }
        _accountsObject = (String) _accountsOrGroupsHash.get("accountsObject");

    }

}
