/*
 * Edits one account group: a name field on top, member and folder-access subpanels obtained from
 * the conduit in the middle, and Undo/Apply buttons below. A target of "NewGroup", or "CopyOf"
 * followed by a group id, puts the panel in new-group mode, where nothing exists remotely until
 * Apply. In that mode initialize() proposes a name, and synchronize() creates the group, switches
 * to the returned id and retargets the subpanels. Remote setName, newGroup and removeGroup
 * notifications arrive through event(). Name edits and child changes pass through eventOccurred(),
 * so Apply is only ever enabled while the trimmed name is non-blank.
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

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AccountGroupPanel extends MVPanel implements DocumentListener, EventListener {
   protected JPanel _subproxyPanel;
   /**
    * Object name of the accounts collection. It is fetched once by initialize() and used for
    * group-level calls and observers.
    */
   String           _accountsObjectName;
   /**
    * Remote id of the edited group. In new-group mode it holds "NewGroup" or the source group's id
    * until synchronize() replaces it with the id returned by newGroup.
    */
   String           _group;
   JTextField       _name                               = new JTextField(25);
   JButton          _undoButton;
   JButton          _applyButton;
   /**
    * True until the group exists remotely. synchronize() clears it before the create call and
    * restores it if that call fails.
    */
   boolean          _newGroup;

   public AccountGroupPanel(OutputConduit conduit) {
      this(conduit, "NewGroup");
   }

   protected AccountGroupPanel(OutputConduit conduit, String group) {
      super(conduit);
      _group = group;
      // A copy counts as new: "CopyOf" plus an id keeps the panel in creation mode, and the prefix
      // is stripped so _group names the group whose name is copied.
      _newGroup = _group.equals("NewGroup") || _group.startsWith("CopyOf");
      if (_group.startsWith("CopyOf")) {
         _group = _group.substring("CopyOf".length());
      }
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setLayout(new BorderLayout());
      JPanel namePanel = new JPanel();
      namePanel.setLayout(new FlowLayout(0));
      namePanel.add(new JLabel(VisualProxy._labels.getString("Name")));
      _name.getDocument().addDocumentListener(this);
      // Stays disabled until initialize() has loaded a name; it is then enabled on the event
      // thread.
      _name.setEnabled(false);
      _name.getAccessibleContext().setAccessibleName("NameTextField");
      namePanel.add(_name);
      add(namePanel, "North");
      _subproxyPanel = new JPanel();
      _subproxyPanel.setLayout(new GridLayout(0, 1));
      _subproxyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      _subproxyPanel.setBackground(Color.white);
      Hashtable proxyArgs = new Hashtable(1);
      // Subpanels get the target exactly as passed in, including any "CopyOf" prefix, not the
      // stripped _group.
      proxyArgs.put("Target", group);
      MVEventSource memberPanel = _conduit.requestVisualProxy("clientui.account.MemberPanel", proxyArgs);
      // Type-2 events from each subpanel come back through eventOccurred(), which re-enables the
      // buttons.
      memberPanel.registerForEvent(2, this);
      ((JComponent) memberPanel).setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), VisualProxy._labels.getString("Accounts")));
      _subproxyPanel.add((JComponent) memberPanel);
      MVEventSource folderAccess = _conduit.requestVisualProxy("clientui.account.FolderAccess", proxyArgs);
      folderAccess.registerForEvent(2, this);
      ((JComponent) folderAccess).setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), VisualProxy._labels.getString("FolderAccess")));
      _subproxyPanel.add((JComponent) folderAccess);
      add(_subproxyPanel, "Center");
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(2));
      // For a new group this button reads Cancel, since there is no stored state for refresh() to
      // reload; refresh() only fires a type-1 event in that case.
      _undoButton = new JButton(VisualProxy._labels.getString(_newGroup ? "Cancel" : "Undo"));
      _undoButton.setEnabled(false);
      _undoButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            refresh();
         }
      });
      buttonPanel.add(_undoButton);
      _applyButton = new JButton(VisualProxy._labels.getString("Apply"));
      _applyButton.setEnabled(false);
      _applyButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            synchronize();
         }
      });
      buttonPanel.add(_applyButton);
      add(buttonPanel, "South");
   }

   public AccountGroupPanel(OutputConduit conduit, Hashtable hashtable) {
      this(conduit, (String) hashtable.get("Target"));
   }

   /**
    * Insertions and removals both go to changedUpdate, so every kind of edit is handled the same
    * way.
    */
   public void insertUpdate(DocumentEvent event) {
      changedUpdate(event);
   }

   public void removeUpdate(DocumentEvent event) {
      changedUpdate(event);
   }

   /**
    * Runs on user edits, because programmatic name changes detach this listener first, and once
    * with a null event from initialize(); the event argument is never read. It reports type 2
    * while the name is non-blank and type 3 when it is empty or only spaces.
    */
   public void changedUpdate(DocumentEvent event) {
      boolean hasName = _name.getText().trim().length() > 0;
      _applyButton.setEnabled(hasName);
      _undoButton.setEnabled(true);
      eventOccurred(this, new String(), hasName ? 2 : 3);
   }

   /**
    * Called more than once. The first run looks up the accounts object and registers observers,
    * and later runs (from refresh()) only reload the name. An OutputConduitException disables the
    * panel.
    */
   public void initialize() {
      try {
         if (_accountsObjectName == null) {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            if (!_newGroup) {
               _conduit.addObserver(_accountsObjectName, "removeGroup", this);
               _conduit.addObserver(_group, "setName", this);
            } else {
               _conduit.addObserver(_accountsObjectName, "newGroup", this);
            }
         }
         // A new group gets a proposed name: a fresh numbered default for "NewGroup", or the
         // localized copy pattern wrapped around the source group's name. Either way it goes
         // through event() like a remote setName.
         if (_newGroup) {
            if (_group.equals("NewGroup")) {
               event(_group, "setName", new StringElem(getUniqueName()));
            } else {
               event(_group, "setName", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), new Object[] { _conduit.callMethod(_group, "getName").stringValue() })));
            }
            // This is queued after the setName runnable that event() queued, so changedUpdate sees
            // the proposed name and can enable Apply.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  changedUpdate(null);
                  eventOccurred(AccountGroupPanel.this, new String(), 10);
               }
            });
         } else {
            // An existing group loads its current name, which event() also stores as OriginalName
            // so synchronize() can detect a rename.
            event(_group, "setName", _conduit.callMethod(_group, "getName"));
         }
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _name.setEnabled(true);
               _name.selectAll();
               _name.requestFocus();
            }
         });
      } catch (OutputConduitException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * A NullPointerException raised while removing observers is ignored, so the subpanels below are
    * still shut down.
    */
   public void shutDown() {
      super.shutDown();
      try {
         RemoveObserverAdapter adapter = new RemoveObserverAdapter();
         if (!_newGroup) {
            _conduit.removeObserver(_group, "setName", this, adapter);
            _conduit.removeObserver(_accountsObjectName, "removeGroup", this, adapter);
         } else {
            _conduit.removeObserver(_accountsObjectName, "newGroup", this, adapter);
         }
      } catch (NullPointerException e) {
      }
      for (int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
         Object component = _subproxyPanel.getComponent(i);
         if (component instanceof VisualProxy) {
            ((VisualProxy) component).shutDown();
         }
      }
   }

   /**
    * Undo handler. Disabling the panel first also turns both buttons off. An existing group then
    * reloads its name on the conduit's thread and refreshes every subpanel.
    */
   public void refresh() {
      setEnabled(false);
      eventOccurred(this, new String(), 3);
      if (!_newGroup) {
         _conduit.post(new Runnable() {
            public void run() {
               initialize();
            }
         });
         for (int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
            Object component = _subproxyPanel.getComponent(i);
            if (component instanceof VisualProxy) {
               ((VisualProxy) component).refresh();
            }
         }
      } else {
         eventOccurred(this, new String(), 1);
      }
   }

   /**
    * Whatever the argument, Apply and Undo end up disabled; only later edits or child events
    * re-enable them.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      _name.setEnabled(enabled);
      for (int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
         Component component = _subproxyPanel.getComponent(i);
         component.setEnabled(enabled);
      }
      _applyButton.setEnabled(false);
      _undoButton.setEnabled(false);
   }

   public boolean eventOccurred(Object source, Object data, int type) {
      // alreadyHandled is checked so a type-2 event is acted on once. When it is acted on, the
      // type is downgraded to 3 if the name is blank.
      if (type == 2 && !alreadyHandled(data, type)) {
         boolean hasName = _name.getText().trim().length() > 0;
         _applyButton.setEnabled(hasName);
         _undoButton.setEnabled(true);
         return super.eventOccurred(source, data, hasName ? 2 : 3);
      } else {
         return super.eventOccurred(source, data, type);
      }
   }

   /**
    * Applies edits on the conduit's thread, while the calling thread at once disables both buttons
    * and reports type 3. The monitor counts one call for the name step and one per subpanel, and
    * finalCall() closes the count.
    */
   public void synchronize(final SynchronizationListener listener) {
      // The name is captured on the calling thread, so the worker uses the text as it was when
      // Apply was pressed.
      final String name = _name.getText().trim();
      final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ApplyingUserGroupChanges") + ": " + name, VisualProxy._labels.getString("FinishedApplyingUserGroupChanges") + ": " + name, VisualProxy._labels.getString("ErrorApplyingUserGroupChanges") + ": " + name);
      _conduit.post(new Runnable() {
         public void run() {
            // Snapshot of the mode, because _newGroup is cleared before the create call and the
            // failure path must know what it was.
            final boolean newGroup = _newGroup;
            // The name step runs only when creating, or when the trimmed text differs from the
            // name last loaded or applied.
            if (_newGroup || !_name.getClientProperty("OriginalName").equals(name)) {
               try {
                  monitor.incrementCalls();
                  Element groups = _conduit.callMethod(_accountsObjectName, "getGroups");
                  // Collects the names of other groups. When renaming, the edited group's own
                  // entry is skipped so its current name is not a clash.
                  Vector existingNames = new Vector(groups.getNumChildren(), 1);
                  for (ElementIterator iterator = groups.iterator(); iterator.hasNext(); ) {
                     String groupId = iterator.next().stringValue();
                     if (_newGroup || !_group.equals(groupId)) {
                        existingNames.addElement(_conduit.callMethod(groupId, "getName").stringValue());
                     }
                  }
                  // Append a numeric suffix until the name differs from every other group's name.
                  String baseName = name;
                  String uniqueName = name;
                  // With "Sales" and "Sales (2)" already taken, the loop tries "Sales (2)" and
                  // settles on "Sales (3)".
                  for (int suffix = 2; existingNames.contains(uniqueName); suffix++) {
                     uniqueName = baseName + " (" + suffix + ")";
                  }
                  if (_newGroup) {
                     // Cleared before newGroup is called, so that event() acts on a newGroup
                     // notification from here on by dropping that observer and announcing the new
                     // id.
                     _newGroup = false;
                     // From here _group is the real remote id, and the panel registers the
                     // observers an existing group uses.
                     _group = _conduit.callMethod(_accountsObjectName, "newGroup", new ListElem().add(uniqueName)).stringValue();
                     try {
                        _conduit.addObserver(_accountsObjectName, "removeGroup", AccountGroupPanel.this);
                        _conduit.addObserver(_group, "setName", AccountGroupPanel.this);
                     } catch (AddObserverException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                           public void run() {
                              setEnabled(false);
                           }
                        });
                     }
                     final String finalName = uniqueName;
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           _undoButton.setText(VisualProxy._labels.getString("Undo"));
                           // The listener is detached so writing the final name is not a user
                           // edit. OriginalName is reset so an unchanged name skips the rename on
                           // the next Apply.
                           _name.getDocument().removeDocumentListener(AccountGroupPanel.this);
                           _name.setText(finalName);
                           _name.putClientProperty("OriginalName", finalName);
                           _name.getDocument().addDocumentListener(AccountGroupPanel.this);
                        }
                     });
                     Hashtable refreshArgs = new Hashtable(1);
                     refreshArgs.put("Target", _group);
                     // Subpanels were built against the placeholder target, so they are retargeted
                     // to the created group before they synchronize below.
                     for (int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
                        Object component = _subproxyPanel.getComponent(i);
                        if (component instanceof VisualProxy) {
                           ((VisualProxy) component).refresh(refreshArgs);
                        }
                     }
                     monitor.methodSucceeded(null, null, null, null);
                  } else {
                     // Completion of the rename is reported through the monitor passed as
                     // callback.
                     _conduit.callMethod(_accountsObjectName, "renameGroup", new ListElem().add(_group).add(uniqueName), monitor);
                  }
               } catch (MethodException e) {
                  // A failed rename still lets the subpanels synchronize. A failed create restores
                  // new-group mode and ends without touching them, since no group was created.
                  monitor.methodFailed(e);
                  if (newGroup) {
                     _newGroup = true;
                     monitor.finalCall();
                     return;
                  }
               }
            }
            for (int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
               Object component = _subproxyPanel.getComponent(i);
               if (component instanceof VisualProxy) {
                  // Each subpanel is counted on the monitor before it is asked to synchronize
                  // against it.
                  monitor.incrementCalls();
                  ((VisualProxy) component).synchronize(monitor);
               }
            }
            monitor.finalCall();
         }
      });
      _applyButton.setEnabled(false);
      _undoButton.setEnabled(false);
      eventOccurred(this, new String(), 3);
   }

   /**
    * For setName the field is updated on the event thread with this listener detached, so loaded
    * or remote names don't enable Undo, and the value becomes OriginalName.
    */
   public void event(String source, String eventName, final Element data) {
      if (eventName.equals("setName")) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _name.getDocument().removeDocumentListener(AccountGroupPanel.this);
               _name.setText(data.stringValue());
               _name.putClientProperty("OriginalName", data.stringValue());
               _name.getDocument().addDocumentListener(AccountGroupPanel.this);
            }
         });
      } else {
         // Acted on only once this panel has created its group: the observer is then removed and
         // the new group id is forwarded as a type-1 event.
         if (eventName.equals("newGroup")) {
            if (!_newGroup) {
               _conduit.removeObserver(_accountsObjectName, "newGroup", this, new RemoveObserverAdapter());
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     eventOccurred(AccountGroupPanel.this, data.stringValue(), 1);
                  }
               });
            }
         } else {
            // Any other event is the accounts removeGroup notification; the panel shuts itself
            // down only when the removed id is its own group.
            if (_group.equals(data.stringValue())) {
               shutDown();
            }
         }
      }
   }

   // Returns the first numbered default group name not used by an existing group.
   private String getUniqueName() throws MethodException {
      String pattern = VisualProxy._labels.getString("AccountGroupX");
      LinkedList existingNames = new LinkedList();
      ElementIterator groups = _conduit.callMethod(_accountsObjectName, "getGroups").iterator();
      while (groups.hasNext()) {
         existingNames.add(_conduit.callMethod(groups.next().stringValue(), "getName").stringValue());
      }
      // Counts up from 1 and returns the first formatted candidate not in the list; if the names
      // for 1 and 2 are taken, it returns the one for 3. The list is finite, so the loop ends.
      int number = 1;
      while (true) {
         String candidate = MessageFormat.format(pattern, new Object[] { String.valueOf(number) });
         boolean unique = true;
         for (Iterator iterator = existingNames.iterator(); iterator.hasNext() && unique;) {
            unique = !candidate.equals(iterator.next());
         }
         if (unique) {
            return candidate;
         }
         number++;
      }
   }
}
