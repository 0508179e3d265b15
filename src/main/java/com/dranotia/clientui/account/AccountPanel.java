/*
 * Edits one user account in a Swing form: name, two password fields, a group combo box, and
 * stacked sub-panels such as folder access. `initialize` runs on the conduit side. It registers
 * observers on the accounts object and the account, then replays the current values through
 * `event`. `event` applies each remote change on the Swing thread with listeners detached, and
 * keeps `_groups` and the combo box in step. Edits run through `changedUpdate`, which checks the
 * name and the password match to enable Apply. `synchronize` posts one task that creates or
 * renames the account, then applies sub-panels, password and group, counting each call on a
 * `SynchronizationMonitor`.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ChicletHelpButton;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to the three text documents, the group combo box and conduit events, and routes all of
 * them back into the same enable-and-report logic.
 */
public class AccountPanel extends MVPanel implements DocumentListener, ActionListener, 
  EventListener
{
  /* constants */
  static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
  
  /* members */
  protected JPanel _subproxyPanel;
  /**
   * Object name of the accounts collection; null until the first `initialize`, which is also what
   * makes observer registration happen only once.
   */
  String _accountsObjectName;
  /**
   * Object name of the edited account, or "NewAccount"; after a new account is created in
   * `synchronize` it holds the real object name.
   */
  String _account;
  JTextField   _name      = new JTextField(14);
  JPasswordField _password1 = new JPasswordField(22);
  JPasswordField _password2 = new JPasswordField(22);
  /**
   * Shows group display names in sorted order, with the "None" label always present; its client
   * property "OriginalGroup" holds the group object name last received from the server.
   */
  LimitedWidthComboBox _group = new LimitedWidthComboBox(new SortedComboBoxModel());
  JButton _undoButton;
  JButton _applyButton;
  /**
   * Maps group object name to display name; used both to fill the combo box and to turn a selected
   * display name back into an object name.
   */
  Hashtable _groups = new Hashtable(20);
  /**
   * True while the panel edits an account that does not yet exist (blank or copied); `synchronize`
   * clears it when the account is created and sets it again if creation fails.
   */
  boolean _newAccount;
  
  /**
   * Action listener for combo box selection.
  **/
  public void actionPerformed(ActionEvent e)
  {
    // tell the subpanels about the selected group
    
    // check if "None" is selected
    String groupName = (String)_group.getSelectedItem();
    String groupObjectName;
    // The combo box holds display names only, so the selection is mapped back to its object name
    // through `_groups` before the sub-panels are told.
    if (!groupName.equals(VisualProxy._labels.getString("None")))
    {
      // Linear search over the map for the key whose value equals the selected name; if two groups
      // shared a display name, the first one enumerated wins.
      for (Enumeration groups=_groups.keys();groups.hasMoreElements();)
      {
        groupObjectName = (String)groups.nextElement();
        if (groupName.equals(_groups.get(groupObjectName)))
        {
          // Each sub-panel receives the context key "Group" with the group's object name, so it
          // can adjust to that group.
          Hashtable context = new Hashtable(1);
          context.put("Group", groupObjectName);
          
          for (int i=0; i < _subproxyPanel.getComponentCount(); ++i)
          {
            Component panel = _subproxyPanel.getComponent(i);
            if (panel instanceof VisualProxy)
            {
              ((VisualProxy)panel).refresh(context);
            }
          }
          // Stops after the first match, so sub-panels are refreshed only once per selection.
          break;
        }
      }
    }
    else
    {
      // The "None" label maps to the literal "None", the same sentinel used for "OriginalGroup"
      // and in `synchronize`.
      Hashtable context = new Hashtable(1);
      context.put("Group", "None");
      
      for (int i=0; i < _subproxyPanel.getComponentCount(); ++i)
      {
        Component panel = _subproxyPanel.getComponent(i);
        if (panel instanceof VisualProxy)
        {
          ((VisualProxy)panel).refresh(context);
        }
      }
    }
    
    // A group change counts as an edit, so it runs the same validation as typing; the argument is
    // unused, which is also why `initialize` can call this method with null.
    changedUpdate(null);
  }
  
  /**
   * Shared by all three document callbacks. Any edit enables Undo, while Apply needs a non-blank
   * name and identical passwords.
   */
  public void changedUpdate(DocumentEvent e)
  {
    _undoButton.setEnabled(true);
    
    // The name is trimmed first, so "   " counts as empty and keeps Apply off.
    boolean allow = (_name.getText().trim().length() > 0);
    allow = allow && String.valueOf(_password1.getPassword()).equals(String.valueOf(_password2.getPassword()));
    _applyButton.setEnabled(allow);
    // The report type depends on validity: 2 when the form can be applied and 3 when it cannot.
    eventOccurred(this, new String(), allow ? 2 : 3);
  }
  
  /**
   * Implementation of EventListener.
  **/
  public void event(String objectName, String methodName, Element data)
  {
    // Each branch that touches Swing defers to `invokeLater`, because this method is called from
    // conduit callbacks and from `initialize` off the Swing thread.
    if (methodName.equals("setName"))
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // The listener is removed while the text is set, so a value pushed from the server does
          // not count as a user edit and enable Undo or Apply.
          _name.getDocument().removeDocumentListener(AccountPanel.this);
          _name.setText(data.stringValue());
          // `synchronize` compares against this stored name to decide whether a rename is needed.
          _name.putClientProperty("OriginalName", data.stringValue());
          _name.getDocument().addDocumentListener(AccountPanel.this);
          _name.setEnabled(true);
        }
      });
    }
    else if (methodName.equals("addGroup"))
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          String groupObjectName = data.stringValue();
          
          // Detaching the action listener keeps a programmatic selection from refreshing
          // sub-panels and marking the form dirty.
          _group.removeActionListener(AccountPanel.this);
          // If the group is not yet in `_groups`, the selection is left alone but "OriginalGroup"
          // is still recorded; a later "renameGroup" for that id selects it.
          if (_groups.containsKey(groupObjectName))
          {
            _group.setSelectedItem(_groups.get(groupObjectName));
          }
          // Records the server's current group object name, which `synchronize` uses to decide
          // whether to remove and add membership.
          _group.putClientProperty("OriginalGroup", groupObjectName);
          _group.addActionListener(AccountPanel.this);
          _group.setEnabled(true);
        }
      });
    }
    else if (_account.equals(objectName) && methodName.equals("removeGroup"))
    {
      // The account's own "removeGroup" event is checked before the generic one below. So
      // `initialize` passes `_account` as the object name with null data to reach this branch,
      // which never reads the data.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _group.removeActionListener(AccountPanel.this);
          _group.setSelectedItem(VisualProxy._labels.getString("None"));
          _group.putClientProperty("OriginalGroup", "None");
          _group.addActionListener(AccountPanel.this);
          _group.setEnabled(true);
        }
      });
    }
    else if (methodName.equals("newGroup"))
    {
      // Fetching the new group's name is a conduit call, so it runs as a posted task instead of on
      // the calling thread.
      OutputConduit oc = _conduit;
      oc.post(new Runnable()
      {
        public void run()
        {
          try
          {
            String groupObjectName = data.stringValue();
            // Reuses the "renameGroup" branch, which adds an unknown group to the model and to
            // `_groups`.
            event(_accountsObjectName, "renameGroup", new ListElem().add(groupObjectName).add(_conduit.callMethod(groupObjectName, "getName")));
          }
          catch(MethodException f)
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
      });
    }
    else if (methodName.equals("removeGroup"))
    {
      // Removes a deleted group from the combo box model and from `_groups`. The map entry is
      // dropped only after the model lookup has used it.
      final String groupObjectName = data.stringValue();
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // If the removed group is the selected one, the combo box model decides the new
          // selection; the action listener is detached, so sub-panels are not refreshed.
          _group.removeActionListener(AccountPanel.this);
          ((SortedComboBoxModel)_group.getModel()).removeItem(_groups.get(groupObjectName));
          _group.addActionListener(AccountPanel.this);
          _groups.remove(groupObjectName);
        }
      });
    }
    else if (methodName.equals("renameGroup"))
    {
      // The data is a two-item list: the group object name, then its display name.
      final String groupObjectName = data.getChild(0).stringValue();
      final String groupName = data.getChild(1).stringValue();
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _group.removeActionListener(AccountPanel.this);
          String selectedGroup = (String)_group.getSelectedItem();
          SortedListModel model = (SortedComboBoxModel)_group.getModel();
          // For a known group, the old display name is replaced. If it was selected, the selection
          // follows the new name, so renaming "Staff" to "Team" while "Staff" is shown leaves
          // "Team" selected.
          if (_groups.containsKey(groupObjectName))
          {
            String oldGroupName = (String)_groups.get(groupObjectName);
            model.removeItem(oldGroupName);
            if (oldGroupName.equals(selectedGroup))
            {
              selectedGroup = groupName;
            }
          }
          else
          {
            // For an unknown group that is this account's recorded original group, it becomes
            // selected. This covers an "addGroup" that arrived before the group list was loaded.
            if (groupObjectName.equals(_group.getClientProperty("OriginalGroup")))
            {
              selectedGroup = groupName;
            }
          }
          // The name is added after the old one is removed, so the sorted model holds each group
          // once, and the saved selection is then restored.
          model.addItem(groupName);
          _group.setSelectedItem(selectedGroup);
          _group.addActionListener(AccountPanel.this);
          // The map is updated last, after the old name has been read from it above.
          _groups.put(groupObjectName, groupName);
        }
      });
    }
    else if (methodName.equals("newUser"))
    {
      // Reached only after `synchronize` has cleared `_newAccount` for the account it just
      // created. The one-shot "newUser" observer is removed and the new object name is reported
      // with type 1.
      if (!_newAccount)
      {
        _conduit.removeObserver(_accountsObjectName, "newUser", this, new RemoveObserverAdapter());
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // something relating to the current account changed, so toss this panel.
            eventOccurred(AccountPanel.this, data.stringValue(), 1);
          }
        });
      }
    }
    else if (_account.equals(data.stringValue()))
    {
      // something relating to the current account changed, so toss this panel.
      shutDown();
    }
  }
  
  /**
   * Overridden version.
  **/
  public boolean eventOccurred(Object src, Object key, int type)
  {
    // Type-2 reports, including those from the registered folder-access sub-panel, are revalidated
    // here. They are forwarded as 2 only when the name is non-blank and the passwords match, and
    // as 3 otherwise.
    if (type == 2 && !alreadyHandled(key, type))
    {
      _undoButton.setEnabled(true);
      
      boolean allow = (_name.getText().trim().length() > 0);
      allow = allow && String.valueOf(_password1.getPassword()).equals(String.valueOf(_password2.getPassword()));
      _applyButton.setEnabled(allow);
      return super.eventOccurred(src, key, allow ? 2 : 3);
    }
    return super.eventOccurred(src, key, type);
  }
  
  /**
   * Must run where conduit calls are allowed; `refresh` posts it to the conduit and the
   * `synchronize` flow never calls it.
   */
  public void initialize()
  {
    try
    {
      // on first initialization, register for the account list events
      if (_accountsObjectName == null)
      {
        // The accounts object comes from the "GetAccounts" rule; group add, remove and rename
        // events are observed for both new and existing accounts.
        _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
        _conduit.addObserver(_accountsObjectName, "newGroup", this);
        _conduit.addObserver(_accountsObjectName, "removeGroup", this);
        _conduit.addObserver(_accountsObjectName, "renameGroup", this);
        
        // get the group info
        /**
         * Update all the groups.
        **/
        ElementIterator groupNames = _conduit.callMethod(_accountsObjectName, "getGroups", new ListElem()).iterator();
        String groupName;
        // Each group is pushed through the "renameGroup" branch, which fills `_groups` and the
        // sorted combo box the same way live events do.
        while(groupNames.hasNext())
        {
          groupName = groupNames.next().stringValue();
          event(_accountsObjectName, "renameGroup",  new ListElem().add(groupName).add(_conduit.callMethod(groupName, "getName")));
        }
        
        // An existing account observes its own name and group changes plus user removal. A new
        // account waits for "newUser" instead, since it has no object yet.
        if (!_newAccount)
        {
          _conduit.addObserver(_accountsObjectName, "removeUser", this);
          _conduit.addObserver(_account, "setName", this);
          _conduit.addObserver(_account, "addGroup", this);
          _conduit.addObserver(_account, "removeGroup", this);
        }
        else
        {
          _conduit.addObserver(_accountsObjectName, "newUser", this);
        }
      }
      
      if (_newAccount)
      {
        // A brand new account gets a generated "AccountX" name and no group. A copy is named from
        // the "CopyOfX" pattern, and its password fields are cleared below because it is still a
        // new account.
        if (_account.equals("NewAccount"))
        {
          event(_account, "setName", new StringElem(getUniqueName()));
          // Passing `_account` as the object name routes this null-data call to the
          // account-specific "removeGroup" branch, which sets "None".
          event(_account, "removeGroup", null);
        }
        else
        {
          // A copy reads the source account's name; for example, with a "CopyOfX" pattern of the
          // form "Copy of {0}" and a source named "Bob", the field shows "Copy of Bob".
          event(_account, "setName", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), 
                                        _conduit.callMethod(_account, "getName").stringValue())));
        }
        
        // Queued after the name and group updates above, so the sub-panels get the current group
        // and the form is validated once those values are in place.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            actionPerformed(null);
            eventOccurred(AccountPanel.this, new String(), 10);
          }
        });
      }
      else
      {
        // set the initial data
        event(_account, "setName", _conduit.callMethod(_account, "getName"));
      }
      
      // Copies and existing accounts both load password and group from the server account; only a
      // blank new account skips this.
      if (!_account.equals("NewAccount"))
      {
        final String password = _conduit.callMethod(_account, "getPassword").stringValue();
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            _password1.getDocument().removeDocumentListener(AccountPanel.this);
            if (_newAccount)
            {
              _password1.setText("");
            }
            else
            {
              // The real password is never shown. A non-empty one is displayed as the placeholder
              // in both fields, so `synchronize` can tell whether the user typed a new one.
              _password1.setText(password.length() > 0 ? PASSWORD_PLACEHOLDER : "");
            }
            _password1.getDocument().addDocumentListener(AccountPanel.this);
            _password2.getDocument().removeDocumentListener(AccountPanel.this);
            if (_newAccount)
            {
              _password2.setText("");
            }
            else
            {
              _password2.setText(password.length() > 0 ? PASSWORD_PLACEHOLDER : "");
            }
            _password2.getDocument().addDocumentListener(AccountPanel.this);
            _password1.setEnabled(true);
            _password2.setEnabled(true);
          }
        });
        
        // Only the first group is used, so the panel treats membership as at most one group.
        Element groups = _conduit.callMethod(_account, "getGroups");
        if (groups.getNumChildren() > 0)
        {
          event(_account, "addGroup", groups.getChild(0));
        }
        else
        {
          event(_account, "removeGroup", null);
        }
      }
      
      // Focus and full selection of the name field are queued last, after the value updates
      // already queued.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _name.selectAll();
          _name.requestFocus();
        }
      });
    }
    catch (OutputConduitException e)
    {
      // Any conduit failure during loading disables the whole panel, on the Swing thread.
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
   * Insertions and removals share `changedUpdate`, so every text change revalidates the form.
   */
  public void insertUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  
  /**
   * Re-initialize the panel.
  **/
  public void refresh()
  {
    // The panel stays disabled until reloading finishes, and reports type 3 at once so the form
    // reads as not applicable.
    setEnabled(false);
    eventOccurred(this, new String(), 3);
    // An existing account reloads from the server and each sub-panel refreshes. A new account has
    // nothing to reload, so it reports type 1 instead.
    if (!_newAccount)
    {
      OutputConduit oc = _conduit;
      oc.post(new Runnable()
      {
        public void run()
        {
          initialize();
        }
      });
      for (int i=0; i < _subproxyPanel.getComponentCount(); ++i)
      {
        Component panel = _subproxyPanel.getComponent(i);
        if (panel instanceof VisualProxy)
        {
          ((VisualProxy)panel).refresh();
        }
      }
    }
    else
    {
      // This is the path the Cancel button takes for an unsaved account.
      eventOccurred(this, new String(), 1);
    }
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  
  /**
   * Both branches leave Apply and Undo disabled; enabling only makes the fields editable, and the
   * buttons turn on after the next edit.
   */
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    if (enabled)
    {
      _name.setEnabled(true);
      _password1.setEnabled(true);
      _password2.setEnabled(true);
      _group.setEnabled(true);
      _applyButton.setEnabled(false);
      _undoButton.setEnabled(false);
    }
    else
    {
      _name.setEnabled(false);
      _password1.setEnabled(false);
      _password2.setEnabled(false);
      _group.setEnabled(false);
      _applyButton.setEnabled(false);
      _undoButton.setEnabled(false);
    }
    // Sub-panels follow the same enabled state, whether or not they are visual proxies.
    for(int i=0; i < _subproxyPanel.getComponentCount(); ++i)
    {
      _subproxyPanel.getComponent(i).setEnabled(enabled);
    }
  }
  
  /**
   * Removes the same observer set that `initialize` or `synchronize` registered, choosing by
   * `_newAccount`, then shuts down every visual sub-panel.
   */
  public void shutDown()
  {
    super.shutDown();
    // A null-pointer error during removal is swallowed, so the sub-panel shutdown below still
    // runs.
    try
    {
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      if (!_newAccount)
      {
        _conduit.removeObserver(_accountsObjectName, "removeUser", this, adapter);
        _conduit.removeObserver(_account, "setName", this, adapter);
        _conduit.removeObserver(_account, "addGroup", this, adapter);
        _conduit.removeObserver(_account, "removeGroup", this, adapter);
      }
      else
      {
        _conduit.removeObserver(_accountsObjectName, "newUser", this, adapter);
      }
      _conduit.removeObserver(_accountsObjectName, "newGroup", this, adapter);
      _conduit.removeObserver(_accountsObjectName, "removeGroup", this, adapter);
      _conduit.removeObserver(_accountsObjectName, "renameGroup", this, adapter);
    }
    catch (NullPointerException e)
    {
    }
    // Only `VisualProxy` children are shut down; other components are left as they are.
    for(int i=0; i < _subproxyPanel.getComponentCount(); ++i)
    {
      Component panel = _subproxyPanel.getComponent(i);
      if (panel instanceof VisualProxy)
      {
        ((VisualProxy)panel).shutDown();
      }
    }
  }
  
  /**
   * The name is read on the calling thread before posting, and the monitor's three messages carry
   * that name.
   */
  public void synchronize(SynchronizationListener listener)
  {
    final String name = _name.getText().trim();
    // The monitor tracks outstanding calls. Each asynchronous call below is preceded by
    // `incrementCalls`, and `finalCall` marks that no more will be added.
    final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener,
                                                                      VisualProxy._labels.getString("ApplyingUserAccountChanges") + ": " + name,
                                                                      VisualProxy._labels.getString("FinishedApplyingUserAccountChanges") + ": " + name,
                                                                      VisualProxy._labels.getString("ErrorApplyingUserAccountChanges") + ": " + name );
    OutputConduit oc = _conduit;
    // All server work runs as one posted task; the field values it reads are taken when that task
    // runs.
    oc.post(new Runnable()
    {
      public void run()
      {
        // whether the account was new when applying started
        final boolean newAccount = _newAccount;
        
        /* apply the name */
        if (newAccount || !_name.getClientProperty("OriginalName").equals(name))
        {
          try
          {
            // One count covers the create or rename step. For a new account it is closed by
            // `methodSucceeded`; for a rename the monitor is passed to `renameUser`.
            monitor.incrementCalls();
            // collect the names already used by other accounts
            Element users = _conduit.callMethod(_accountsObjectName, "getUsers");
            // Names taken by other accounts are collected. For an existing account its own object
            // is skipped, so keeping or re-casing its current name never conflicts with itself.
            Vector userNames = new Vector(users.getNumChildren(), 1);
            ElementIterator userIter = users.iterator();
            String userObjectName;
            while (userIter.hasNext())
            {
              userObjectName = userIter.next().stringValue();
              // A new account has no object yet, so every user's name counts as taken.
              if (newAccount || !_account.equals(userObjectName))
              {
                userNames.addElement(_conduit.callMethod(userObjectName, "getName").stringValue());
              }
            }
            // The admin account's name is added too, so no account can take it.
            userNames.addElement(_conduit.callMethod(_conduit.callMethod(_accountsObjectName, "getAdmin").stringValue(), "getName").stringValue());
            String baseName = name;
            String currentName = name;
            int i = 0;
            int n = 2;

            // Tries the base name, then numbered variants until one is free; if "Bob" and "Bob
            // (2)" are taken, the result is "Bob (3)".
            while (true)
            {
              if (!userNames.contains(currentName))
              {
                if (newAccount)
                {
                  // Cleared before the account is created so that the newUser event it fires is
                  // taken as this panel's own; set again below if the creation fails.
                  _newAccount = false;
                  _account = _conduit.callMethod(_accountsObjectName, "newUser", new ListElem().add(currentName)).stringValue();
                  final String finalDisp = currentName;
                  // The field is updated with the name actually used, which may carry a suffix,
                  // and Cancel becomes Undo now that the account exists.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                    public void run()
                    {
                      _undoButton.setText(VisualProxy._labels.getString("Undo"));
                      _name.getDocument().removeDocumentListener(AccountPanel.this);
                      _name.setText(finalDisp);
                      _name.putClientProperty("OriginalName", finalDisp);
                      _name.getDocument().addDocumentListener(AccountPanel.this);
                    }
                  });
                  
                  // Sub-panels are refreshed with the new account as "Target" before they
                  // synchronize below, so they write to the created account.
                  Hashtable context = new Hashtable(1);
                  context.put("Target", _account);
                  for (i=0; i < _subproxyPanel.getComponentCount(); ++i)
                  {
                    Component panel = _subproxyPanel.getComponent(i);
                    if (panel instanceof VisualProxy)
                    {
                      ((VisualProxy)panel).refresh(context);
                    }
                  }
                  // Creation is synchronous, so its monitor count is closed here directly.
                  monitor.methodSucceeded(null, null, null, null);
                }
                else
                {
                  // For an existing account the rename is asynchronous and reports to the monitor
                  // itself.
                  _conduit.callMethod(_accountsObjectName, "renameUser", new ListElem().add(_account).add(currentName), monitor);
                }
                break;
              }
              else
              {
                // the name is taken, so try the next numbered variant
                currentName = baseName + " (" + String.valueOf(n) + ")";
                // Numbering starts at 2, so the first variant is "name (2)".
                ++n;
              }
            }
          }
          catch (MethodException e)
          {
            // A failed create restores the new-account flag and ends the task, so no sub-panel,
            // password or group calls are made without an account. A failed rename still goes on
            // with the other changes.
            monitor.methodFailed(e);
            if (newAccount)
            {
              _newAccount = true;
              monitor.finalCall();
              return;
            }
          }
        }
        
        // synchronize the subpanels once the account exists
        for (int i=0; i < _subproxyPanel.getComponentCount(); ++i)
        {
          // Each visual sub-panel adds one count and reports its own outcome to the shared
          // monitor.
          Component panel = _subproxyPanel.getComponent(i);
          if (panel instanceof VisualProxy)
          {
            monitor.incrementCalls();
            ((VisualProxy)panel).synchronize(monitor);
          }
        }
        
        /* apply the password */
        String password = new String(_password1.getPassword());
        // The password is sent for a new account, or when the field no longer holds the
        // placeholder; an emptied field sends an empty password.
        if (newAccount || !password.equals(PASSWORD_PLACEHOLDER))
        {
          monitor.incrementCalls();
          _conduit.callMethod(_account, "setPassword", new ListElem().add(password), monitor);
        }
        
        /* apply the group membership */
        String groupName = (String)_group.getSelectedItem();
        String groupObjectName = "None";
        // The selected display name is turned back into a group object name through `_groups`; the
        // "None" label leaves the sentinel "None".
        if (!groupName.equals(VisualProxy._labels.getString("None")))
        {
          for (Enumeration groups=_groups.keys();groups.hasMoreElements();)
          {
            groupObjectName = (String)groups.nextElement();
            if (_groups.get(groupObjectName).equals(groupName))
            {
              break;
            }
          }
        }

        // Membership changes only when the chosen group differs from the recorded original, or
        // always for a new account: the old group is removed first, then the new one added.
        String origGroup = (String)_group.getClientProperty("OriginalGroup");
        if (newAccount || !groupObjectName.equals(origGroup))
        {
          // With a recorded original "G1" and "G2" selected, this makes two calls, remove G1 and
          // then add G2; choosing "None" makes only the removal call.
          if (!origGroup.equals("None"))
          {
            monitor.incrementCalls();
            _conduit.callMethod(_account, "removeGroup", new ListElem().add(origGroup), monitor);
          }
          if (!groupObjectName.equals("None"))
          {
            monitor.incrementCalls();
            _conduit.callMethod(_account, "addGroup", new ListElem().add(groupObjectName), monitor);
          }
        }
        
        // Called after every `incrementCalls` above, so the monitor can finish once the
        // outstanding asynchronous calls report back.
        monitor.finalCall();
        
        // A created account now has a real object name, so the same observers an existing account
        // gets in `initialize` are registered here; on failure the panel is disabled.
        if (newAccount)
        {
          try
          {
            _conduit.addObserver(_accountsObjectName, "removeUser", AccountPanel.this);
            _conduit.addObserver(_account, "setName", AccountPanel.this);
            _conduit.addObserver(_account, "addGroup", AccountPanel.this);
            _conduit.addObserver(_account, "removeGroup", AccountPanel.this);
          }
          catch (AddObserverException e)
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
      }
    });
    
    // Reported right after posting, before the task runs, so the form reads as not applicable
    // while changes are in flight.
    eventOccurred(this, new String(), 3);
  }
  
  /**
   * Returns a unique account name.
  **/
  private String getUniqueName() throws MethodException
  {
    // The "AccountX" label is a `MessageFormat` pattern with n filled in as a string.
    String formatString = VisualProxy._labels.getString("AccountX");
    String currentValue;
    int n=1;
    boolean conflict;
    LinkedList accounts = new LinkedList();
    
    // get the names of all existing accounts
    ElementIterator allUsers = _conduit.callMethod(_accountsObjectName, "getUsers").iterator();
    while (allUsers.hasNext())
    {
      accounts.add(_conduit.callMethod(allUsers.next().stringValue(), "getName").stringValue());
    }

    while (true)
    {
      conflict = false;
      // Counting starts at 1; if the pattern yields taken names for n=1 and n=2, the loop returns
      // the name for n=3.
      currentValue = MessageFormat.format(formatString, String.valueOf(n));
      // The loop body is empty; the update clause does the comparison and the condition stops at
      // the first match.
      for (Iterator i = accounts.iterator();i.hasNext() && !conflict; conflict = currentValue.equals(i.next()));
      if (!conflict)
      {
        return currentValue;
      }
      ++n;
    }
  }
  
  /**
   * Constructor.
   *
   * @param conduit The conduit to use, must not be <code>null</code>.
   **/
  public AccountPanel(OutputConduit conduit, Hashtable context)
  {
    // Reads the account from the context's "Target" entry, the same key this panel passes to its
    // sub-panels.
    this(conduit, (String)context.get("Target"));
  }
  
  /**
   * Constructor.
   *
   * @param conduit The conduit to use, must not be <code>null</code>.
   **/
  public AccountPanel(OutputConduit conduit)
  {
    // With no target the panel edits a blank new account.
    this(conduit, "NewAccount");
  }
  
  /**
   * Constructor.
   *
   * @param conduit The conduit to use, must not be <code>null</code>.
   * @param target String The account to initialize the panel to or "NewAccount" if it's not.
   **/
  protected AccountPanel(OutputConduit conduit, final String target)
  {
    // The conduit is set up by the superclass, since the panel reads `_conduit` during
    // construction.
    super(conduit);
    
    _account = target;
    // A target prefixed "CopyOf" is a new account based on an existing one; the prefix is
    // stripped, so "CopyOfabc" leaves `_account` as "abc", the source whose name and password
    // `initialize` reads.
    _newAccount = _account.equals("NewAccount") || _account.startsWith("CopyOf");
    if (_account.startsWith("CopyOf"))
    {
      _account = _account.substring("CopyOf".length());
    }
    
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setLayout(new BorderLayout());
    JPanel outerPanel = new JPanel();
    outerPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 5, 10);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    
    JLabel label = new JLabel(VisualProxy._labels.getString("Name"));
    outerPanel.add(label, gbc);
    _name.getDocument().addDocumentListener(this);
    _name.setEnabled(false);
    _name.getAccessibleContext().setAccessibleName("NameTextField");
    // The name row skips a column so its help button sits in column 3, the same column as the
    // confirm row's help button, whose column 2 holds the indicator light.
    ++gbc.gridx;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    outerPanel.add(_name, gbc);
    gbc.gridx += 2;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    final JComponent nameHelpBtn = new ChicletHelpButton(_name, "Help.AccountName");
    outerPanel.add(nameHelpBtn, gbc);
    
    ++gbc.gridy;
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    label = new JLabel(VisualProxy._labels.getString("Password"));
    outerPanel.add(label, gbc);
    _password1.getDocument().addDocumentListener(this);
    _password1.getAccessibleContext().setAccessibleName("PasswordTextField");
    ++gbc.gridx;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    outerPanel.add(_password1, gbc);
    gbc.gridx += 2;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.NONE;
    final JComponent password1HelpBtn = new ChicletHelpButton(_password1, "Help.AccountPassword");
    outerPanel.add(password1HelpBtn, gbc);
    
    ++gbc.gridy;
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    label = new JLabel(VisualProxy._labels.getString("ConfirmNewPassword"));
    outerPanel.add(label, gbc);
    _password2.setMinimumSize(new Dimension(100, 18));
    _password2.getDocument().addDocumentListener(this);
    _password2.getAccessibleContext().setAccessibleName("ConfirmNewPasswordTextField");
    ++gbc.gridx;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    outerPanel.add(_password2, gbc);
    ++gbc.gridx;
    gbc.fill = GridBagConstraints.NONE;
    
    // The light shows whether the two password fields match; the key listener below recolors it.
    final IndicatorLight light = new IndicatorLight(Color.green);
    outerPanel.add(light, gbc);
    
    ++gbc.gridx;
    gbc.weightx = 1.0;
    final JComponent password2HelpBtn = new ChicletHelpButton(_password2, "Help.AccountConfirmPassword");
    outerPanel.add(password2HelpBtn, gbc);
    
    light.setColor(Color.green);
    // Runs on every key release in either password field, recoloring the light and setting Apply
    // with the same name-and-match rule as `changedUpdate`.
    KeyListener tabShifter = new KeyAdapter()
    {
      public void keyReleased(KeyEvent e)
      {
        String name = new String(_name.getText().trim());
        boolean password1Matches = new String(_password1.getPassword()).equals(new String(_password2.getPassword()));
        light.setColor( password1Matches ? Color.green : Color.red);
        _applyButton.setEnabled(password1Matches && !name.equals(""));
      }
    };
    _password1.addKeyListener(tabShifter);
    _password2.addKeyListener(tabShifter);
    // Explicit focus order: name, both passwords, then the three help buttons.
    _name.setNextFocusableComponent(_password1);
    _password1.setNextFocusableComponent(_password2);
    _password2.setNextFocusableComponent(nameHelpBtn);
    nameHelpBtn.setNextFocusableComponent(password1HelpBtn);
    password1HelpBtn.setNextFocusableComponent(password2HelpBtn);
    
    // group (dropdown)
    ++gbc.gridy;
    gbc.weighty = 1.0;
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    label = new JLabel(VisualProxy._labels.getString("AccountGroup"));
    outerPanel.add(label, gbc);
    ((SortedComboBoxModel)_group.getModel()).addItem(VisualProxy._labels.getString("None"));
    // The combo box starts disabled on "None", and the "addGroup" or "removeGroup" handling
    // enables it once the server state is known.
    _group.setEnabled(false);
    _group.setSelectedIndex(0);
    _group.addActionListener(this);
    _group.getAccessibleContext().setAccessibleName("GroupComboBox");
    _group.putClientProperty("OriginalGroup", "None");
    ++gbc.gridx; 
    outerPanel.add(_group, gbc);
    add(outerPanel,BorderLayout.NORTH);
    
    _subproxyPanel = new JPanel();
		// One column with any number of rows, so each sub-panel spans the full width.
		_subproxyPanel.setLayout(new GridLayout(0, 1));
		_subproxyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		_subproxyPanel.setBackground(Color.white);
    
    Hashtable context = new Hashtable(1);
    context.put("Target", target);
    // The folder-access sub-panel gets the same "Target" string, with any "CopyOf" prefix, so it
    // can tell a copy from an existing account.
    MVEventSource requestedPanel =  _conduit.requestVisualProxy("clientui.account.FolderAccess", context);
		// Its type-2 events reach this panel's `eventOccurred`, where they are revalidated against
		// the name and password fields.
		requestedPanel.registerForEvent(2, this);
		((JComponent)requestedPanel).setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), VisualProxy._labels.getString("FolderAccess")));
    _subproxyPanel.add((JComponent)requestedPanel);
    add(_subproxyPanel,BorderLayout.CENTER);
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    // Labeled Cancel until the account exists; `synchronize` relabels it Undo after creation.
    _undoButton = new JButton(VisualProxy._labels.getString(_newAccount ? "Cancel" : "Undo"));
    _undoButton.setEnabled(false);
    _undoButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Undo or Cancel both go through `refresh`, which reloads an existing account or reports
        // type 1 for a new one.
        refresh();
      }
    });
    buttonPanel.add(_undoButton);
    _applyButton = new JButton(VisualProxy._labels.getString("Apply"));
    _applyButton.setEnabled(false);
    _applyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Apply calls the inherited no-argument `synchronize`.
        synchronize();
      }
    });
    buttonPanel.add(_applyButton);
    add(buttonPanel,BorderLayout.SOUTH);
    
    
  }
  
  
}
