/*
 * Lists all account groups and keeps the list in step with the accounts object's newGroup,
 * removeGroup and renameGroup notifications. Every group, whether present at startup or added
 * later, enters through event("newGroup"). There it is shown with a loading placeholder, and its
 * name is fetched on the conduit's thread and applied as a synthetic renameGroup. Deleting asks
 * for confirmation only while the user's persistent ConfirmGroupDeletion setting is true.
 * removeItem performs the remote removal and reports start, finish or error messages.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AccountGroupsPanel extends ListManagementPanel implements EventListener {
   String  _persistentData;
   String  _accountsObjectName;
   /**
    * Defaults to true and stays true if the setting cannot be read.
    */
   boolean _confirmDeletion = true;
   static String LOADING_DISPLAY = VisualProxy._labels.getString("Loading...");

   public AccountGroupsPanel(OutputConduit conduit) {
      super(conduit, "NewGroup", "NewUserGroup", "AccountGroups", "GroupList");
   }

   public void initialize() {
      try {
         _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
         _conduit.addObserver(_accountsObjectName, "newGroup", this);
         _conduit.addObserver(_accountsObjectName, "removeGroup", this);
         _conduit.addObserver(_accountsObjectName, "renameGroup", this);
         ElementIterator groups = _conduit.callMethod(_accountsObjectName, "getGroups", new ListElem()).iterator();
         while (groups.hasNext()) {
            // Groups that already exist take the same path as live additions.
            event(_accountsObjectName, "newGroup", groups.next());
         }
         _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
         // Registered before the first read, so later changes to the setting still arrive through
         // event().
         _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmGroupDeletion", this);
         try {
            event(_persistentData, "MarkVision.PersonalSettings.ConfirmGroupDeletion", _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmGroupDeletion")));
         } catch (MethodException e) {
            return;
         }
      } catch (OutputConduitException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setEnabled(false);
            }
         });
      }
   }

   public void shutDown() {
      super.shutDown();
      try {
         RemoveObserverAdapter adapter = new RemoveObserverAdapter();
         _conduit.removeObserver(_accountsObjectName, "newGroup", this, adapter);
         _conduit.removeObserver(_accountsObjectName, "removeGroup", this, adapter);
         _conduit.removeObserver(_accountsObjectName, "renameGroup", this, adapter);
      } catch (NullPointerException e) {
      }
      // A separate try, so a NullPointerException from the group observers does not stop this
      // removal.
      try {
         _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmGroupDeletion", this, new RemoveObserverAdapter());
      } catch (NullPointerException e) {
      }
   }

   public void event(String source, String eventName, Element data) {
      if (eventName.equals("MarkVision.PersonalSettings.ConfirmGroupDeletion")) {
         _confirmDeletion = data.booleanValue();
      } else {
         if (eventName.equals("newGroup")) {
            final String groupId = data.stringValue();
            addItem(groupId, LOADING_DISPLAY);
            // The display name is fetched later and delivered as a rename.
            _conduit.post(new Runnable() {
               public void run() {
                  try {
                     // Runs off the event thread; a MethodException disables the whole panel.
                     event(_accountsObjectName, "renameGroup", new ListElem().add(groupId).add(_conduit.callMethod(groupId, "getName")));
                  } catch (MethodException e) {
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           setEnabled(false);
                        }
                     });
                  }
               }
            });
         } else {
            if (eventName.equals("removeGroup")) {
               // This resolves to the one-argument overload, not the two-argument override below.
               removeItem(data.stringValue());
            } else {
               // renameGroup data is a two-element list of group id and new display name, the same
               // shape the posted name lookup builds.
               updateItem(data.getChild(0).stringValue(), data.getChild(1).stringValue());
            }
         }
      }
   }

   protected void onRemove() {
      // The dialog is skipped when confirmation is off; otherwise only a Yes answer proceeds.
      if (!_confirmDeletion || JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("VerifyDeleteGroup"), VisualProxy._labels.getString("ConfirmDelete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
         super.onRemove();
      }
   }

   protected void removeItem(String groupId, String displayName) {
      // Progress is reported as type-7 messages before and after the remote call, and the error
      // case uses type 5.
      eventOccurred(this, VisualProxy._labels.getString("RemovingUserGroup") + ": " + displayName, 7);
      try {
         _conduit.callMethod(_accountsObjectName, "removeGroup", new ListElem().add(groupId));
         eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingUserGroup") + ": " + displayName, 7);
      } catch (MethodException e) {
         eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingUserGroup") + ": " + displayName, 5);
      }
   }
}
