package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.CheckBoxList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MemberPanel extends MVPanel implements ListSelectionListener,
                                                    EventListener {

   private static String LOADING_DISPLAY =
           VisualProxy._labels.getString("Loading...");
   private static String MEMBEROF_PATTERN =
           VisualProxy._labels.getString("MemberOfX");

   String _accountsObjectName;

   // The group that an account must be a member of to be placed in the list
   private String _target;

   // The list that displays the member panel's information
   private CheckBoxList _list
           = new CheckBoxList(new SortedListModel());

   // Maps account ID to the account object in the list
   private Map _accounts = new HashMap(20);

   // Maps group name to display name
   private Map _groups = new HashMap(20);


   /**
    * This method implements the EventListener's <c>event()</c> method.
    *
    * @param objectName Name of the observable object
    *
    * @param eventName Name of the event that occurred
    *
    * @param data Data for the event
    */
   public void event(String objectName, String eventName, Element data) {

      // Handle a new account added
      if (eventName.equals("newUser")) {

         final String name = data.stringValue();
         final Account account = new Account(name);

         // The map is updated on the calling thread, before the model insert runs on the event
         // thread, so later events for this user already find its Account here.
         _accounts.put(name,
            account
         );

         // Swing models must only be touched on the event dispatch thread, so the visible insert
         // is queued rather than done here.
         SwingUtilities.invokeLater(
            new Runnable() {

               public void run() {

                  ((SortedListModel)_list.getModel()).addItem(
                     account
                  );
               }
            }
         );

         // Remote calls are posted to the conduit so that fetching names and groups does not block
         // the thread delivering the event.
         _conduit.post(
            new Runnable() {

               public void run() {

                  try {

                     // Get the users group list and name
                     _conduit.addObserver(
                        name,
                        "addGroup",
                        MemberPanel.this
                     );

                     _conduit.addObserver(
                        name,
                        "removeGroup",
                        MemberPanel.this
                     );

                     // Fake a renameUser event
                     event(
                        _accountsObjectName,
                        "renameUser",
                        new ListElem().add(
                           name
                        ).add(
                           _conduit.callMethod(
                              name,
                              "getName"
                           )
                        )
                     );

                     // Fake an addGroup event for each existing group
                     ElementIterator iterator = _conduit.callMethod(
                        name,
                        "getGroups"
                     ).iterator();

                     // Each existing group membership is replayed as an addGroup event, so an
                     // account is marked exactly as if the change had arrived live.
                     while (iterator.hasNext()) {

                        event(
                           name,
                           "addGroup",
                           iterator.next()
                        );
                     }
                  }
                  catch (OutputConduitException e) {

                     SwingUtilities.invokeLater(
                        new Runnable() {

                           public void run() {

                              MemberPanel.this.setEnabled(
                                 false
                              );
                           }
                        }
                     );
                  }
               }
            }
         );
      }

      // Handle a user being removed
      else if (eventName.equals("removeUser")) {

        // Remove visually
         final String name = data.stringValue();

         // The Account is fetched before it is removed from the map because the queued removal
         // below still needs the object itself.
         final Account account = (Account)_accounts.get(
            name
         );

         _accounts.remove(
            name
         );

         SwingUtilities.invokeLater(
            new Runnable() {

               public void run() {

                  ((SortedListModel)_list.getModel()).removeItem(
                     account
                  );
               }
            }
         );

         // Remove from conduit
         RemoveObserverAdapter adapter = new RemoveObserverAdapter();

         // Both per-user observers registered in newUser are removed so no group events arrive for
         // an account that is no longer listed.
         _conduit.removeObserver(
            name,
            "addGroup",
            this,
            adapter
         );

         _conduit.removeObserver(
            name,
            "removeGroup",
            this,
            adapter
         );
      }

      // Handle a user being renamed
      else if (eventName.equals("renameUser")) {

         SwingUtilities.invokeLater(
            new Runnable() {

               public void run() {

                  // The lookup runs on the event thread, after the newUser insert already queued
                  // there, so the account is in the map by the time this runs.
                  Account account = (Account)_accounts.get(
                     data.getChild(
                        0
                     ).stringValue()
                  );

                  account.setName(
                     data.getChild(
                        1
                     ).stringValue()
                  );

                  ((SortedListModel)_list.getModel()).setItemChanged(
                     account
                  );
               }
            }
         );
      }

      // Handle a new group being added
      else if (eventName.equals("newGroup")) {

         final String name = data.stringValue();

         // The group shows the loading text until the posted getName call returns and the
         // renameGroup branch replaces it.
         _groups.put(
            name,
            LOADING_DISPLAY
         );

         _conduit.post(
            new Runnable() {

               public void run() {

                  try {

                     // Fake a renameGroup event
                     event(
                        _accountsObjectName,
                        "renameGroup",
                        new ListElem().add(
                           name
                        ).add(
                           _conduit.callMethod(
                              name,
                              "getName"
                           )
                        )
                     );
                  }
                  catch (MethodException e) {

                     SwingUtilities.invokeLater(
                        new Runnable() {

                           public void run() {

                              MemberPanel.this.setEnabled(
                                 false
                              );
                           }
                        }
                     );
                  }
               }
            }
         );
      }

      // Handle a group being removed
      else if (objectName.equals(_accountsObjectName)
              && eventName.equals("removeGroup")) {
         _groups.remove(
            data.stringValue()
         );
      }

      // Handle a group being renamed
      else if (eventName.equals("renameGroup")) {

         // Child 0 is the group name and child 1 its display name; repainting lets toString pick
         // up the new "member of" text.
         _groups.put(
            data.getChild(
               0
            ).stringValue(),
            data.getChild(
               1
            ).stringValue()
         );

         _list.revalidate();
         _list.repaint();
      }

      // Handle a user being added to a group
      else if (eventName.equals("addGroup")) {

         final String groupName = data.stringValue();

         final Account account = (Account)_accounts.get(
            objectName
         );

         account.setGroup(
            groupName
         );

         // Joining the target group means the account gets checked, so it is added to the current
         // selection; joining any other group only changes its label.
         if (groupName.equals(_target)) {

            SwingUtilities.invokeLater(
               new Runnable() {

                  public void run() {

                     int indexOf = ((SortedListModel)_list.getModel()).getIndexOf(
                        account
                     );

                     if (!_list.isSelectedIndex(
                            indexOf
                         )) {

                        // The listener is detached while the selection is set here, so this
                        // device-driven change is not reported as a user edit.
                        _list.removeListSelectionListener(
                           MemberPanel.this
                        );

                        int[] selectedIndices = _list.getSelectedIndices();
                        // Build the new selection as the old one plus this index; for example {1,
                        // 4} with index 2 becomes {1, 4, 2}.
                        int[] indices = new int[selectedIndices.length + 1];

                        for (int i = 0; i < selectedIndices.length; i++) {

                           indices[i] = selectedIndices[i];
                        }

                        indices[selectedIndices.length] = indexOf;

                        _list.setSelectedIndices(indices);

                        _list.addListSelectionListener(
                           MemberPanel.this
                        );
                     }
                  }
               }
            );
         }
         else {

            _list.revalidate();
            _list.repaint();
         }
      }

      // Handle a user being removed from a group
      else if (eventName.equals("removeGroup")) {

         final Account account = (Account)_accounts.get(
            objectName
         );

         account.setGroup(
            null
         );

         // The Account's group is cleared first, then the check is dropped only if the group left
         // was the target.
         if (data.stringValue().equals(
                _target
             )) {

            SwingUtilities.invokeLater(
               new Runnable() {

                  public void run() {
                     int indexOf = ((SortedListModel)_list.getModel()).getIndexOf(
                        account
                     );

                     if (_list.isSelectedIndex(
                            indexOf
                         )) {

                        _list.removeListSelectionListener(
                           MemberPanel.this
                        );

                        int[] selectedIndices = _list.getSelectedIndices();
                        // Assumes the index appears once in the current selection, which
                        // isSelectedIndex has just confirmed; for example {1, 2, 4} without 2
                        // becomes {1, 4}.
                        int[] indices = new int[selectedIndices.length - 1];

                        int i2 = 0;

                        for (int i = 0; i < selectedIndices.length; i++) {

                           if (selectedIndices[i] != indexOf) {

                              indices[i2++] = selectedIndices[i];
                           }
                        }

                        _list.setSelectedIndices(
                           indices
                        );

                        _list.addListSelectionListener(
                           MemberPanel.this
                        );
                     }
                  }
               }
            );
         }
         else {

            _list.revalidate();
            _list.repaint();
         }
      }
   }


   /**
    * This method is overridden to perform once per load operations.
    */
   public void initialize() {

      try {

         // The rule returns the name of the object that holds all accounts and groups; every
         // observer below is registered on it.
         _accountsObjectName = _conduit.callRule(
            "GetAccounts"
         ).stringValue();

         // Group observers and the group list are set up before users, so display names exist when
         // account labels start showing "member of".
         _conduit.addObserver(
            _accountsObjectName,
            "newGroup",
            this
         );

         _conduit.addObserver(
            _accountsObjectName,
            "removeGroup",
            this
         );

         _conduit.addObserver(
            _accountsObjectName,
            "renameGroup",
            this
         );

         ElementIterator iterator = _conduit.callMethod(
            _accountsObjectName,
            "getGroups"
         ).iterator();

         // Each existing group is fed through the newGroup branch, which starts fetching its
         // display name.
         while (iterator.hasNext()) {

            event(
               _accountsObjectName,
               "newGroup",
               iterator.next()
            );
         }

         // Each observer is registered before its list is read, so an addition made between the
         // two steps is not lost.
         _conduit.addObserver(
            _accountsObjectName,
            "newUser",
            this
         );

         _conduit.addObserver(
            _accountsObjectName,
            "removeUser",
            this
         );

         _conduit.addObserver(
            _accountsObjectName,
            "renameUser",
            this
         );

         iterator = _conduit.callMethod(
            _accountsObjectName,
            "getUsers"
         ).iterator();

         while (iterator.hasNext()) {

            event(
               _accountsObjectName,
               "newUser",
               iterator.next()
            );
         }

         // The panel is enabled only after every call above succeeded; any conduit failure leaves
         // it disabled instead.
         SwingUtilities.invokeLater(
            new Runnable() {

               public void run() {

                  MemberPanel.this.setEnabled(
                     true
                  );
               }
            }
         );
      }
      catch (OutputConduitException e) {

         SwingUtilities.invokeLater(
            new Runnable() {

               public void run() {

                  MemberPanel.this.setEnabled(
                     false
                  );
               }
            }
         );
      }
   }


   /** The refresh() method is defined by the Visual Proxy interface. This
    *  method is called by the VisualContainer when the panel is to be refreshed.
    *  This method is never explicitly called by the MVPanel. The refresh()
    *  method is called when the controlling panel is shown to allow the panel to
    *  synchronize itself with its internal state.
    */
   public void refresh() {

      // Disable ourselves to make sure that the list doesn't change out from
      // under us.  If we have no data, then this will not have been set false
      // yet.  If we do have data, then this does no harm.
      setEnabled(
         false
      );

      // Select each item in the list that is currently set as _target
      ListModel model = _list.getModel();

      // Figure out how many items we need to select
      int count = 0;

      // The first pass only counts target members, so the index array can be sized exactly before
      // the second pass fills it.
      for (int i = 0; i < model.getSize(); i++) {

         if (((Account)model.getElementAt(
             i
         )).isMemberOfTarget()) {

            count++;
         }
      }

      // Create an array of integers for all the indices we need to select
      int[] indices = new int[count];
      int n = 0;

      for (int i = 0; i < model.getSize(); i++) {

         if (((Account)model.getElementAt(
             i
         )).isMemberOfTarget()) {

            indices[n++] = i;
         }
      }

      // The selection is rebuilt with the listener detached, so matching the device state is not
      // reported as a user change.
      _list.removeListSelectionListener(
         this
      );

      _list.setSelectedIndices(
         indices
      );

      _list.addListSelectionListener(
         this
      );

      // Report that this list hasn't been changed.
      eventOccurred(
         this,
         new String(),
         3
      );

      setEnabled(
         true
      );
   }


   /** Takes the target group from the "targetGroup" entry of the given
    *  options map.
    */
   public void refresh(Object options) {

      // The cast assumes the options object is a Map; a missing key sets the target to null.
      _target = (String)((Map)
                         options).get(
         "targetGroup"
      );
   }


   /**
    * This method is overridden to handle enabling the list as well.
    */
   public void setEnabled(boolean enabled) {

      // The list is enabled or disabled together with the panel, so a disabled panel also blocks
      // checkbox edits.
      super.setEnabled(
         enabled
      );

      _list.setEnabled(
         enabled
      );
   }


   /**
    * Overridden to perform shutdown steps
    */
   public void shutDown() {

      // The NullPointerException catch covers shutdown before initialize set the accounts object
      // name.
      super.shutDown();

      try {

         RemoveObserverAdapter adapter = new RemoveObserverAdapter();
         Iterator iterator = _accounts.keySet().iterator();

         while (iterator.hasNext()) {

            String accountName = (String)iterator.next();

            _conduit.removeObserver(
               accountName,
               "addGroup",
               this,
               adapter
            );

            _conduit.removeObserver(
               accountName,
               "removeGroup",
               this,
               adapter
            );
         }

         _conduit.removeObserver(
            _accountsObjectName,
            "newGroup",
            this,
            adapter
         );

         _conduit.removeObserver(
            _accountsObjectName,
            "removeGroup",
            this,
            adapter
         );

         _conduit.removeObserver(
            _accountsObjectName,
            "renameGroup",
            this,
            adapter
         );

         _conduit.removeObserver(
            _accountsObjectName,
            "newUser",
            this,
            adapter
         );

         _conduit.removeObserver(
            _accountsObjectName,
            "removeUser",
            this,
            adapter
         );

         _conduit.removeObserver(
            _accountsObjectName,
            "renameUser",
            this,
            adapter
         );
      }
      catch (NullPointerException e) {}
   }


   /**
    * Overridden to perform synchronizing steps.
    */
   public void synchronize(final SynchronizationListener listener) {

      // The add and remove calls run on the conduit, and the monitor tracks how many are
      // outstanding before it reports to the listener.
      _conduit.post(
         new Runnable() {

            public void run() {

               SynchronizationMonitor monitor = new SynchronizationMonitor(
                  MemberPanel.this,
                  listener
               );

               ListModel model = _list.getModel();

               // Iterate all items in the list
               for (int i = 0; i < model.getSize(); i++) {

                  Account account = (Account)model.getElementAt(
                     i
                  );

                  // If it is not currently a member but could be a member and
                  // if it is selected
                  if (!account.isMemberOfTarget()
                      && account.isPotentialMemberOfTarget()
                      && _list.isSelectedIndex(
                            i
                         )) {

                     monitor.incrementCalls();

                     _conduit.callMethod(
                        _target,
                        "addUser",
                        new ListElem().add(
                           account.getAccount()
                        ),
                        monitor
                     );
                  }
                  else if (account.isMemberOfTarget()
                           && !_list.isSelectedIndex(
                                  i
                               )) {

                     monitor.incrementCalls();

                     _conduit.callMethod(
                        _target,
                        "removeUser",
                        new ListElem().add(
                           account.getAccount()
                        ),
                        monitor
                     );
                  }
               }

               // finalCall follows the loop so the monitor knows no more calls will be counted,
               // even when none were made.
               monitor.finalCall();
            }
         }
      );

      eventOccurred(
         this,
         new String(),
         3
      );
   }


   /** The valueChanged() method is defined by the ListSelectionListener interface.
    *  This method is called when the value of the list selection changes. If
    *  the selection of an account changes to include or unselect an account that
    *  is a potential member of this group, then an eventOccurred dependency
    *  message is sent indicating that the selection has changed.
    *
    *  @param event The event that is occurring.
    */
   public void valueChanged(ListSelectionEvent event) {

      ListModel model = _list.getModel();

      // Only a change touching an account that can join the target is reported, since other
      // accounts cannot be checked or unchecked.
      for (int i = event.getFirstIndex(); i <= event.getLastIndex(); i++) {

         // If the selection of an account changes
         if (((Account)model.getElementAt(
             i
         )).isPotentialMemberOfTarget()) {

            // Send an event indicating that the selection has been changed.
            eventOccurred(
               this,
               new String(),
               2
            );

            break;
         }
      }
   }


   public MemberPanel(OutputConduit conduit, Map options) {

      super(
         conduit
      );

      _target = (String)options.get(
         "Target"
      );

      // A name beginning with "CopyOf" is replaced by the fixed name "NewGroup" as the target.
      if (_target.startsWith(
             "CopyOf"
          )) {

         _target = "NewGroup";
      }

      setLayout(
         new FlowLayout()
      );

      _list.setCellRenderer(
         new ListCellRenderer() {

            // One checkbox is reused to paint every cell, so each field is set on every call to
            // avoid carrying over the previous row's state.
            JCheckBox _checkBox = new JCheckBox();
            Border _noFocusBorder = BorderFactory.createEmptyBorder(
               1,
               1,
               1,
               1
            );

            public Component getListCellRendererComponent(
               JList list,
               Object value,
               int index,
               boolean isSelected,
               boolean hasFocus) {

               if (value != null) {

                  Account account = (Account)value;

                  _checkBox.setText(
                     account.toString()
                  );

                  _checkBox.setComponentOrientation(
                     list.getComponentOrientation()
                  );

                  // An account in another group always paints unchecked and disabled, even if its
                  // row is selected.
                  _checkBox.setSelected(
                     isSelected
                     && account.isPotentialMemberOfTarget()
                  );

                  _checkBox.setBackground(
                     list.getBackground()
                  );

                  _checkBox.setForeground(
                     list.getForeground()
                  );

                  _checkBox.setEnabled(
                     list.isEnabled()
                     && account.isPotentialMemberOfTarget()
                  );

                  _checkBox.setFont(
                     list.getFont()
                  );

                  _checkBox.setBorder(
                     hasFocus
                            ? UIManager.getBorder(
                                  "List.focusCellHighlightBorder"
                               )
                            : _noFocusBorder
                  );
               }

               return _checkBox;
            }
         }
      );

      // The list's model also serves as its selection model.
      _list.setSelectionModel(
         (ListSelectionModel)_list.getModel()
      );

      // Monitor list selection events so that selection changes are reported.
      _list.addListSelectionListener(
         this
      );

      // The list starts disabled until initialize finishes loading the accounts.
      _list.setEnabled(
         false
      );

      _list.getAccessibleContext().setAccessibleName(
         "MemberList"
      );

      JComponent scrollPane = new JScrollPane(_list);

      scrollPane.setPreferredSize(
         new Dimension(
            375,
            175
         )
      );

      add(
         scrollPane,
         0
      );
   }


   /**
    * This class represents an account object in the MemberPanel's list
    */
   class Account {

      String _account;
      String _group = null;
      String _name = LOADING_DISPLAY;


      public String toString() {

         // The "member of" suffix appears only for a group other than the target, using that
         // group's display name.
         return _name +
                (_group != null && !_group.equals(
                    _target
                 )
                 ? (" (" + MessageFormat.format(
                        MEMBEROF_PATTERN,
                        new Object[]{
                           _groups.get(
                              _group
                           )
                        }
                     ) + ")")
                 : "");
      }


      protected String getAccount() {

         return _account;
      }


      protected boolean isMemberOfTarget() {

         return _group != null && _group.equals(
            _target
         );
      }


      protected boolean isPotentialMemberOfTarget() {

         // An account with no group, or already in the target, can be toggled; membership in any
         // other group blocks it.
         return _group == null || isMemberOfTarget();
      }


      protected void setGroup(String group) {

         _group = group;
      }


      protected void setName(String name) {

         _name = name;
      }


      protected Account(String account) {

         _account = account;
      }
   }
}
