package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/***********************************************************
 * Lets the user view and edit existing user accounts. An
 * administrator login is requested before the first account
 * is created.
 **********************************************************/
public class AccountsPanel extends ListManagementPanel
    implements EventListener
{
   /** The text to display while waiting for the user's name */
   static String LOADING_DISPLAY = VisualProxy._labels.getString("Loading...");

   /** The admin login button */
   JButton _adminLoginButton = null;

   /** The name of the accounts object */
   String _accountsObjectName;

   /**
    * Name of the "user" persistent data object; shutDown removes the setting observer from it.
    */
   String _persistentData;

   /** Flag indicating whether we should prompt the user before deleting an Account */
   boolean _confirmDeletion = true;

   /*******************************************************
    * Change data when there's a notification from the
    * accounts object or the persistent data.
    *******************************************************/
   public void event(String objectName, String eventName, Element data)
   {
      // Arrives both from the persistent data observer and from initialize, which passes the
      // stored value; it only changes whether onRemove asks first.
      if(eventName.equals("MarkVision.PersonalSettings.ConfirmAccountDeletion"))
      {
         _confirmDeletion = data.booleanValue();
      }
      else if(eventName.equals("newUser")) // $NON-NLS-1$
      {
         // Set display item to waiting
         final String userId = data.stringValue();
         // The id is listed at once with a placeholder name so the list is complete before the
         // slower getName call returns.
         addItem(userId, LOADING_DISPLAY);
         // Get the user's name and restore current display
         _conduit.post(
            new Runnable()
            {
               // Runs through the conduit rather than inline, so callers such as the loop in
               // initialize are not held up by one getName call per user.
               public void run()
               {
                  try
                  {
                     // The fetched name is applied by sending this panel a synthetic renameUser
                     // event, so the placeholder is replaced by the same path as a real rename.
                     AccountsPanel.this.event(_accountsObjectName, "renameUser", new ListElem() // $NON-NLS-1$
                                              .add(userId).add(_conduit.callMethod(userId, "getName"))); // $NON-NLS-1$
                  }
                  catch(MethodException error)
                  {                     // Disable the panel
                        // Disabling is passed to the event thread because this runnable may run on
                        // a thread other than the Swing one.
                        SwingUtilities.invokeLater(
                           new Runnable()
                           {
                              public void run()
                              {
                                 AccountsPanel.this.setEnabled(false);
                              }
                           });
                  }
               }
            });
      }
      else if(eventName.equals("removeUser"))  // $NON-NLS-1$
         removeItem(data.stringValue());
      else  // renameUser //$NON-NLS-1$
         updateItem(data.getChild(0).stringValue(), data.getChild(1).stringValue());
  }

  /*******************************************************
   * Prepare the GUI and register for notifications.
   *******************************************************/
  public void initialize()
  {
     try
     {
        // Get current user
        try
        {
           // Used only as a test: when no current user can be found, a RuleException adds the
           // administrator login button; the returned name is ignored.
           _conduit.callRule("GetCurrentUser").stringValue(); // $NON-NLS-1$
        }
        catch (RuleException e)
        {
           JPanel buttonsPanel = new JPanel();
           buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
           _adminLoginButton = new JButton(VisualProxy._labels.getString("AdministratorLogin")); // $NON-NLS-1$
           // Stays disabled until the list model reports at least one account.
           _adminLoginButton.setEnabled(false);
           _adminLoginButton.addActionListener(
                 new ActionListener()
                 {
                    public void actionPerformed(ActionEvent e)
                    {
                       onAdminLogin(false);
                    }
                 });
           buttonsPanel.add(_adminLoginButton);
           // The listener and button are added on the event thread because they touch Swing
           // components and the list model.
           SwingUtilities.invokeLater(
              new Runnable()
              {
                 public void run()
                 {
                     ListModel model = _itemList.getList().getModel();
                     model.addListDataListener(
                        new ListDataListener()
                        {

                           public void contentsChanged(ListDataEvent e)
                           {
                              // Keeps the button in step with the list: it is enabled only while
                              // the panel is enabled and at least one account exists.
                              _adminLoginButton.setEnabled(isEnabled() && model.getSize() > 0);
                           }
                           public void intervalAdded(ListDataEvent e)
                           {
                              contentsChanged(e);
                           }
                           public void intervalRemoved(ListDataEvent e)
                           {
                              contentsChanged(e);
                           }
                        });
                    add(buttonsPanel, "South"); // $NON-NLS-1$
                    revalidate();
                    repaint();
                 }
              });
        }
           // Get the accounts object
           _accountsObjectName = _conduit.callRule("GetAccounts").stringValue(); // $NON-NLS-1$
           // Register for user events
           _conduit.addObserver(_accountsObjectName, "newUser", this); // $NON-NLS-1$
           // Observers are added before the existing users are fetched, so a user added in between
           // is still reported.
           _conduit.addObserver(_accountsObjectName, "removeUser", this); // $NON-NLS-1$
           _conduit.addObserver(_accountsObjectName, "renameUser", this); // $NON-NLS-1$
        // Add current users
        for(ElementIterator i = _conduit.callMethod(_accountsObjectName, "getUsers").iterator(); i.hasNext();) // $NON-NLS-1$
        event(_accountsObjectName, "newUser", i.next()); // $NON-NLS-1$

        // Prepare for confirm deletion settings
        _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

        // Add listeners for settings.
        _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmAccountDeletion", this);

        // Get the stored value for this setting
        try
        {
          // Loads the saved choice through event(); if the setting was never stored, the
          // MethodException leaves _confirmDeletion at true.
          event(_persistentData, "MarkVision.PersonalSettings.ConfirmAccountDeletion",
                                            _conduit.callMethod(_persistentData, "getData", new ListElem().
                                                                                                add("MarkVision").
                                                                                                add("PersonalSettings.ConfirmAccountDeletion")));
        }
        catch (MethodException ex)
        {
          // Specified setting may not exist yet...
        }
     }
     catch (OutputConduitException e)
     {
     // Disable the panel
     SwingUtilities.invokeLater(
        new Runnable()
        {
           public void run()
           {
              AccountsPanel.this.setEnabled(false);
           }
        });
     }
  }

  /*******************************************************
   * Enables/disables this panel.
   *******************************************************/
 public void setEnabled(boolean flag)
 {
     // Without this override, re-enabling the panel could enable the login button while the list
     // is empty.
     super.setEnabled(flag);
     if(_adminLoginButton != null)
        _adminLoginButton.setEnabled(flag && _itemList.getList().getModel().getSize() > 0);
 }

 /*******************************************************
  * Unregister for events.
  *******************************************************/
 public void shutDown()
 {
    super.shutDown();
    // Either object name is still null if initialize failed early; the NullPointerException is
    // swallowed so shutdown can still finish.
    try
    {
      // Unregister user events
      RemoveObserverAdapter roa = new RemoveObserverAdapter();
      _conduit.removeObserver(_accountsObjectName, "newUser", this, roa); // $NON-NLS-1$
      _conduit.removeObserver(_accountsObjectName, "removeUser", this, roa); // $NON-NLS-1$
      _conduit.removeObserver(_accountsObjectName, "renameUser", this, roa); // $NON-NLS-1$
    }
    catch(NullPointerException err)
    {}

   try
   {
      // Remove observer for confirm account deletion
        _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmAccountDeletion",
                                this, new RemoveObserverAdapter());
   }
    catch(NullPointerException err)
    {}
  }

  /********************************************************
   * Get the admin login information.
   *
   * @return <code>true</code> if the dialog was closed with OK
   ********************************************************/
  protected boolean onAdminLogin(boolean flag)
  {
     // The owner frame is given only when the top-level ancestor is a JFrame; otherwise null is
     // passed.
     MVDialog dialog =
        new MVDialog(
           (getTopLevelAncestor() instanceof JFrame) ? (JFrame) getTopLevelAncestor() : null,
           _conduit,
           _conduit.requestVisualProxy(
               "clientui.account.AdministratorPanel", // $NON-NLS-1$
               new Boolean(flag)));
     // Forward the dialog's events 4 to 8, 11 and 12 to this panel
     for(int i = 4; i <= 8; i++)
        dialog.registerForEvent(i, this);
     dialog.registerForEvent(11, this);
     dialog.registerForEvent(12, this);
     // When opened from onNew (flag true), the dialog is first sent event type 2 with an empty
     // message.
     if(flag)
        dialog.eventOccurred(this, new String(), 2);
     dialog.show();
     return dialog.okPressed();
  }

  /*********************************************************
   * Create a new account, asking for an administrator login
   * first if there are no accounts yet.
   *********************************************************/
  protected void onNew()
  {
     // With an empty list, a new account needs a successful administrator login first; once
     // accounts exist, no login is requested.
     if(_items.size() > 0 || (onAdminLogin(true)))
        super.onNew();
  }

   /********************************************************
    * If the user has not specified that they do not want to
    * be prompted, prompt them for confirmation before deleting
    * an account.
    ********************************************************/
   protected void onRemove()
   {
      // Loaded from the user's persistent settings and true by default; when false, accounts are
      // removed without asking.
      if(_confirmDeletion)
      {
         // Confirm with the user that they want to remove the account
         int result;
         // Only YES continues; NO or closing the dialog cancels the removal.
         result = JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("VerifyDeleteAccount"), VisualProxy._labels.getString("ConfirmDelete"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
         if (result == JOptionPane.YES_OPTION)
            super.onRemove();
      }
      else
         super.onRemove();
   }

  /********************************************************
   * Remove a user account.
   ********************************************************/
  protected void removeItem(final String id, final String name)
  {
      // Status is reported through event types 7 for progress and 5 for failure, so listeners of
      // this panel can show it.
      eventOccurred(this, VisualProxy._labels.getString("RemovingUserAccount") + ": " + name, 7); //$NON-NLS-1$ //$NON-NLS-2$
      try
      {
          // The entry is not removed from the list here; that happens when the accounts object
          // sends removeUser.
          _conduit.callMethod(_accountsObjectName, "removeUser", new ListElem().add(id)); //$NON-NLS-1$
          eventOccurred(this, VisualProxy._labels.getString("FinishedRemovingUserAccount") + ": " + name, 7); //$NON-NLS-1$ //$NON-NLS-2$
      }
      catch(MethodException err)
      {
         eventOccurred(this, VisualProxy._labels.getString("ErrorRemovingUserAccount") + ": " + name, 5); //$NON-NLS-1$ //$NON-NLS-2$
      }

  }

  /*********************************************************
   * Create a new <code>AccountsPanel</code>.
   *
   * @param conduit the output conduit
   *********************************************************/
  public AccountsPanel(OutputConduit conduit)
  {
     // Passes the string keys to ListManagementPanel, which builds the shared list and new/remove
     // controls.
     super(   conduit,
              "NewAccount", // $NON-NLS-1$
              "NewUserAccount", // $NON-NLS-1$
              "Accounts", // $NON-NLS-1$
              "AccountList"); // $NON-NLS-1$
  }
}
