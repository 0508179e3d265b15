/*
 * A Swing form in a setup wizard that collects the master administrator's account name, a password
 * typed twice and, when the configuration allows, an LDAP choice with an authentication mechanism.
 * initialize reads the stored administrator through the conduit and fills the fields with the
 * document listener detached. It then blocks until eventOccurred receives event 13, and only then
 * runs the first validation. Every edit to the fields or the LDAP controls raises event 1, which
 * rebuilds _panelInfo with the wizard button states and hands it to the superclass. onSynchronize
 * later writes the changes back, so initialize must have set _initialName before it runs.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel is itself the document listener of the name field and both password fields, so every
 * keystroke in them reaches changedUpdate.
 */
public class AdministratorPanel extends MVPanel 
   implements DocumentListener
{
   /**
    * Handle string of the administrator account that getAdmin returned in initialize; the later
    * getName, getPassword, getLdapStatus, getAuthType and setPassword calls go to it.
    */
   private String _administrator;
   
   /**
    * Configuration map given to the constructor; this class reads "hasLdapConfiguration" (a
    * Boolean) and "accountsObject" (a String) from it.
    */
   private Map _hash;
   /**
    * Reassigned from the GetAccounts rule on each onSynchronize rather than taken from _hash.
    */
   private String _accountsObject;
   
   private JTextField     _name        = new JTextField(25);
   private JPasswordField _password1   = new JPasswordField(25);
   private JPasswordField _password2   = new JPasswordField(25);

   /**
    * Shows whether the two password fields match; changedUpdate sets it green or red.
    */
   private IndicatorLight _indicatorLight;

   /**
    * The checkbox and combo below are always created, even when the LDAP rows are not added,
    * because eventOccurred and onSynchronize query them unconditionally.
    */
   private MVPCheckBox _useLdapCheckBox;

   private MVPComboBox _authenticateCombo;
   /**
    * Stays null when the LDAP rows are not built, which is why initialize checks it before use.
    */
   private MVPLabel _authenticateLabel;
   
   /**
    * Stored name read in initialize; onSynchronize compares the trimmed field text with it to
    * decide between setAdmin and setPassword.
    */
   private String   _initialName;
   /**
    * Stored password, read only when a stored name exists; it is sent in place of the placeholder
    * when the account is renamed without a new password.
    */
   private String   _initialPassword;

   /**
    * Replaced on every event 1, so getPanelInfo returns the result of the latest validation.
    */
   private Map _panelInfo;
   /**
    * Lock and flag for the handshake between the thread running initialize and the delivery of
    * event 13.
    */
   private Object _sync = new Object();
   private boolean _parentInitialized = false;

   
   /*********************************
    * Construction
    *********************************/

   public AdministratorPanel
   (
      OutputConduit conduit
   )
   {
      // An empty map has no "hasLdapConfiguration" entry, so the LDAP rows are shown.
      this(conduit, new HashMap());
   }

   public AdministratorPanel
   (
      OutputConduit conduit,
      Map           hash
   )
   {
      // The superclass keeps the conduit as _conduit, which initialize and onSynchronize use for
      // every remote call.
      super(conduit);
      
      _hash = hash;
      
      // LDAP settings are shown unless the configuration says otherwise
      boolean hasLdapConfiguration = true;
      // The value must be a Boolean if present; any other type makes this cast throw
      // ClassCastException.
      Boolean hasLdap = (Boolean) hash.get("hasLdapConfiguration");
      if (hasLdap != null) {
         hasLdapConfiguration = hasLdap.booleanValue();
      }
      
      // create the title panel
      setLayout(new GridBagLayout());
      JPanel titlePanel = new JPanel(new BorderLayout());

      JTextArea titleLabel = new JTextArea();
      titleLabel.setFont(new Font("", Font.BOLD, 16));
      // Giving the text area the panel's background makes it read as a plain heading rather than
      // an input.
      titleLabel.setBackground(titlePanel.getBackground());
      titleLabel.setText(VisualProxy._labels.getString("MasterAdministratorAccount"));
      titleLabel.setLineWrap(false);
      titleLabel.setWrapStyleWord(false);
      // Read-only and unfocusable, so tabbing moves straight to the form fields.
      titleLabel.setEditable(false);
      titleLabel.setFocusable(false);
      titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
      titlePanel.add(titleLabel, BorderLayout.CENTER);
      
      titlePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

      // create the description panel
      JPanel descriptionPanel = new JPanel(new BorderLayout());

      JTextArea descriptionLabel = new JTextArea();
      descriptionLabel.setFont(new Font("", Font.PLAIN, 12));
      descriptionLabel.setText(VisualProxy._labels.getString("BeforeContinuingWithTheCreationOfANewUserAnAdministratorHavingFullPrivilegseMustBeFirstCreated"));
      descriptionLabel.setBackground(new Color(222, 231, 255));
      descriptionLabel.setLineWrap(true);
      descriptionLabel.setWrapStyleWord(true);
      descriptionLabel.setEditable(false);
      descriptionLabel.setFocusable(false);
      descriptionPanel.add(descriptionLabel, BorderLayout.CENTER);
      
      // create the header label panel
      JPanel labelPanel = new JPanel(new GridLayout(2,1));
      // GridLayout(2,1) gives the title and the description rows of equal height.
      labelPanel.add(titlePanel);
      labelPanel.add(descriptionPanel);

      // create the header panel to contain the text
      JPanel headerPanel = new JPanel(new BorderLayout());
      headerPanel.add(labelPanel, BorderLayout.CENTER);
      
      // create the form panel
      JPanel formPanel = new JPanel(new GridBagLayout());

      // Column 0 holds labels and column 1 the fields. Column 2 is filled only by the indicator
      // light on the confirm row, and the help buttons sit in column 3.
      GridBagConstraints gridConstraints = new GridBagConstraints();
      gridConstraints.anchor    = GridBagConstraints.NORTHWEST;
      gridConstraints.gridx     = 0;
      gridConstraints.gridy     = 0;
      gridConstraints.insets    = new Insets(5, 5, 5, 5);
      gridConstraints.weightx   = 0;
      gridConstraints.weighty   = 0;
      gridConstraints.fill      = GridBagConstraints.NONE;
   
      MVPLabel accountNameLabel = new MVPLabel("AccountNameLabel", _name);
      // Only the account name is marked with the required-field indicator.
      accountNameLabel.setLabelingRequiredField(true);
      formPanel.add(accountNameLabel, gridConstraints);
      gridConstraints.gridx++;
      gridConstraints.weightx = 1;
      gridConstraints.fill    = GridBagConstraints.HORIZONTAL;
      _name.getDocument().addDocumentListener(this);
      formPanel.add(_name, gridConstraints);
      // Adding 2 skips column 2, so this help button lines up in column 3 with the confirm row's
      // help button, which follows the light at column 2.
      gridConstraints.gridx   += 2;
      formPanel.add(new MVPHelpButton(_name, "AccountName"), 
                    gridConstraints);
      
      gridConstraints.gridx = 0;
      gridConstraints.gridy++;
      gridConstraints.weightx = 1;
      formPanel.add(new MVPLabel("Password", _password1), 
                    gridConstraints);
      gridConstraints.gridx++;
      gridConstraints.weightx = 1;
      gridConstraints.fill    = GridBagConstraints.HORIZONTAL;
      _password1.getDocument().addDocumentListener(this);
      formPanel.add(_password1, gridConstraints);
      gridConstraints.gridx   += 2;
      gridConstraints.weightx = 1;
      // Fill is reset to NONE so the help button keeps its preferred size instead of stretching
      // like the field.
      gridConstraints.fill    = GridBagConstraints.NONE;
      formPanel.add(new MVPHelpButton(_password1, "AccountPassword"), 
                    gridConstraints);
      
      gridConstraints.gridx = 0;
      gridConstraints.gridy++;
      gridConstraints.weightx = 1;
      formPanel.add(new MVPLabel("ConfirmPasswordLabel", _password2), 
                    gridConstraints);
      gridConstraints.gridx++;
      gridConstraints.weightx = 1;
      gridConstraints.fill    = GridBagConstraints.HORIZONTAL;
      _password2.getDocument().addDocumentListener(this);
      formPanel.add(_password2, gridConstraints);
      gridConstraints.gridx++;
      gridConstraints.weightx = 0;
      gridConstraints.fill    = GridBagConstraints.NONE;

      // Starts green because both password fields are empty and therefore equal.
      _indicatorLight = new IndicatorLight(java.awt.Color.green);
      formPanel.add(_indicatorLight, gridConstraints);

      gridConstraints.gridx++;
      gridConstraints.weightx = 0;
      formPanel.add(new MVPHelpButton(_password2, "AccountConfirmPassword"), 
                    gridConstraints);

      // LDAP settings 
      _useLdapCheckBox = new MVPCheckBox("AuthenticateWithAnLDAPServer");
      SortedComboBoxModel model = new SortedComboBoxModel();
      model.addItem(VisualProxy._labels.getString("Kerberos"));
      model.addItem(VisualProxy._labels.getString("SimpleLdap"));
      _authenticateCombo = new MVPComboBox(model);
      
      // When false, the checkbox and combo are never added, no listeners are attached and
      // _authenticateLabel stays null.
      if (hasLdapConfiguration) 
      {
         gridConstraints.gridx = 0;
         gridConstraints.gridy++;
         // Ticking or unticking enables or disables the mechanism controls, then revalidates so
         // the buttons follow the new LDAP choice.
         _useLdapCheckBox.addActionListener(new ActionListener() 
         {
            public void actionPerformed(ActionEvent e) 
            {
               boolean enable = _useLdapCheckBox.isSelected();
               
               _authenticateLabel.setEnabled(enable);
               _authenticateCombo.setEnabled(enable);
               // For event 1, eventOccurred ignores the source and info, so an empty string is
               // enough.
               eventOccurred(this, new String(), 1);
            }
         });
         formPanel.add(_useLdapCheckBox, gridConstraints);
         // The mechanism stays disabled until the checkbox is ticked.
         _authenticateCombo.setEnabled(false);
         // A Swing combo sends one item event for the deselected entry and one for the selected
         // entry, so a change of selection runs validation twice with the same result.
         _authenticateCombo.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e) 
            {
               eventOccurred(this, new String(), 1);
            }
         });
         gridConstraints.gridy++;
         gridConstraints.gridx = 0;
         _authenticateLabel = new MVPLabel("AuthenticationMechanism", _authenticateCombo);
         _authenticateLabel.setEnabled(false);
         formPanel.add(_authenticateLabel, gridConstraints);
         gridConstraints.gridx++;
         formPanel.add(_authenticateCombo, gridConstraints);
      }
      
      // add the required field indicator
      gridConstraints.gridx   = 0;
      // The required-field note is added to this outer panel, not the form. With the LDAP rows the
      // form's last row is 4, so the note gets row 6; without them it gets row 4. Either way it
      // falls below the form at outer row 1, and empty grid rows take no height.
      gridConstraints.gridy   += 2;
      gridConstraints.weightx = 0;

      MVPLabel requiredFieldLabel = new MVPLabel();
      // The localized indicator string is substituted into the formatted message.
      requiredFieldLabel.format("XIndicatesTheFieldIsRequired",
                                    new Object[]{VisualProxy._labels.getString("RequiredFieldIndicator")});
      requiredFieldLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

      add(requiredFieldLabel, gridConstraints);

      // create form constraints
      GridBagConstraints formConstraints = new GridBagConstraints();

      formConstraints.anchor    = GridBagConstraints.NORTHWEST;
      formConstraints.fill      = GridBagConstraints.BOTH;
      formConstraints.gridx     = 0;
      formConstraints.gridy     = 0;
      formConstraints.insets    = new Insets(3, 10, 3, 10);

      // Header at outer row 0, form at row 1; fill BOTH lets them take the panel's width.
      add(headerPanel, formConstraints);

      formConstraints.gridy++;
      add(formPanel, formConstraints);
   }

   /*********************************
    * MVPanel methods
    *********************************/

   public String getTitle()
   {
      // Wizard title text from the shared label bundle.
      return VisualProxy._labels.getString("AdministratorLogin");
   }


   /*********************************
    * Synchronization and event handling
    *********************************/

   public void initialize()
   {
      try
      {
         // The accounts handle comes from the configuration map here, while onSynchronize asks the
         // GetAccounts rule instead.
         String values = (String) _hash.get("accountsObject");
         
         _administrator = _conduit.callMethod(values, "getAdmin").stringValue();
            
         _initialName = _conduit.callMethod(_administrator, "getName").stringValue();
            
            // A non-empty stored name means an administrator already exists. The fields then show
            // the placeholder, and the real password is kept only in _initialPassword.
            if (_initialName.length() > 0)
        {
            _initialPassword = _conduit.callMethod(_administrator, "getPassword").stringValue();
           
            // Field updates run on the Swing event thread; the listener is removed around setText
            // so loading the stored name does not fire a validation event before the panel is
            // ready.
            // They are filled before the LDAP choice below and the validation raise their events.
            SwingUtilities.invokeAndWait(new Runnable() 
            {
               public void run()
               {
                  _name.getDocument().removeDocumentListener(AdministratorPanel.this);
                  _name.setText(_initialName);
                  _name.getDocument().addDocumentListener(AdministratorPanel.this);
                  _name.setEnabled(true);

                  _password1.getDocument().removeDocumentListener(AdministratorPanel.this);
                  // The same placeholder in both fields keeps them equal, so the light stays
                  // green, and onSynchronize recognizes an untouched field as unchanged.
                  _password1.setText(AccountsGroupsPanel.PASSWORD_PLACEHOLDER);
                  _password1.getDocument().addDocumentListener(AdministratorPanel.this);
                  _password1.setEnabled(true);

                  _password2.getDocument().removeDocumentListener(AdministratorPanel.this);
                  _password2.setText(AccountsGroupsPanel.PASSWORD_PLACEHOLDER);
                  _password2.getDocument().addDocumentListener(AdministratorPanel.this);
                  _password2.setEnabled(true);
               }
            });
           
            
            // The status arrives as a BooleanElem; the empty ListElem passes no arguments.
            boolean useLdap = ((BooleanElem) _conduit.callMethod
                      (_administrator, "getLdapStatus", new ListElem())).booleanValue();

             // When LDAP is off, the constructor defaults stay: the box unticked and the mechanism
             // disabled.
             if (useLdap) 
             {
                // A programmatic setSelected does not fire the checkbox's ActionListener, so the
                // enabling that listener would do is repeated by hand below.
                _useLdapCheckBox.setSelected(true);
                
               if (_authenticateLabel != null) _authenticateLabel.setEnabled(true);
               _authenticateCombo.setEnabled(true);
               _authenticateCombo.setVisible(true);
               if (_authenticateLabel != null) _authenticateLabel.setVisible(true);
               
               String authType = _conduit.callMethod(_administrator, 
                                                 "getAuthType", new ListElem()).stringValue();
               // An empty stored type leaves the combo's current selection unchanged.
               if (authType.length() > 0)
               {
                  _authenticateCombo.setSelectedItem(authType);
               }
          }
         }
         else
         {
            // No administrator exists yet: propose the localized default name and leave both
            // passwords empty, which still match.
            _name.getDocument().removeDocumentListener(this);
            _name.setText(VisualProxy._labels.getString("Administrator"));
            _name.getDocument().addDocumentListener(this);
            _name.setEnabled(true);
            
            _password1.setEnabled(true);
            
            _password2.setEnabled(true);
          }
      }
      catch (OutputConduitException oce)
      {
         // As the other account panels do, a panel that could not be read is disabled; its fields
         // are turned off too, so no name can be typed and Finish is not offered without the
         // stored name that synchronize compares against.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
               _name.setEnabled(false);
               _password1.setEnabled(false);
               _password2.setEnabled(false);
            }
         });
      }
      catch (InterruptedException | java.lang.reflect.InvocationTargetException e)
      {
      }
      // Blocks until eventOccurred receives event 13 and calls notifyAll. The flag is checked
      // under the lock, so a notify cannot land between the check and wait().
      try
      {
        // The while loop also absorbs spurious wakeups, waiting again until the flag is really
        // set.
        synchronized(_sync)
        {
        while (!_parentInitialized)
        {
            _sync.wait();
        }
        }
        }
        catch (InterruptedException ie)
        {
        }
      // Validates the loaded values once the parent is ready. With a stored name, matching
      // placeholders and LDAP off, this enables Finish only.
      eventOccurred(this, new String(), 1);
      _name.requestFocus();
   }

   public void onSynchronize(SynchronizationMonitor monitor)
    throws MethodException, RuleException
   {
      // The password field returns a char array, turned into a String for comparison with the
      // placeholder.
      String password = new String(_password1.getPassword());

      // check whether the user name has been changed
      if (!_initialName.equals(_name.getText().trim()))
      {
         // A fresh accounts handle is fetched for the rename path.
         _accountsObject = _conduit.callRule("GetAccounts").stringValue();
         Element userAccounts = _conduit.callMethod(_accountsObject, "getUsers");
         // One getName call is made per user, so the check costs a remote call per existing
         // account.
         List accountNames = new ArrayList(userAccounts.getNumChildren());
         
         for (ElementIterator iter = userAccounts.iterator(); 
              iter.hasNext(); )
         {
            accountNames.add(_conduit.callMethod(iter.next().stringValue(), "getName").stringValue());
         }
         
         // make sure the account name doesn't conflict
         if (accountNames.contains(_name.getText().trim()))
         {
            throw new MethodException(_accountsObject,
                                      "setAdmin",
                                      new ListElem().
                                         add(_name.getText().trim()).
                                         add(password.equals(AccountsGroupsPanel.PASSWORD_PLACEHOLDER)?_initialPassword:password),
                                      null);
         }
         
         // set the administrator account info
         monitor.incrementCalls();
         // When the password field still holds the placeholder, the stored password from
         // initialize is sent, so a rename keeps the old password.
         _conduit.callMethod(_accountsObject,
                             "setAdmin",
                             new ListElem().
                                add(_name.getText().trim()).
                                add(password.equals(AccountsGroupsPanel.PASSWORD_PLACEHOLDER)?_initialPassword:password), 
                             monitor);
         
         monitor.methodSucceeded(null, null, null, null);
      }
      else if (!password.equals(AccountsGroupsPanel.PASSWORD_PLACEHOLDER))
      {
         // set the password if it changed
         monitor.incrementCalls();
         _conduit.callMethod(_administrator,
                             "setPassword", 
                             new ListElem().
                                add(password),
                             monitor);
         
         monitor.methodSucceeded(null, null, null, null);
      }
      
      // The administrator is looked up again through GetAccounts instead of reusing
      // _administrator, so the LDAP settings go to whatever account getAdmin returns after the
      // writes above.
      _accountsObject = _conduit.callRule("GetAccounts").stringValue();
      String adminAccount = _conduit.callMethod(_accountsObject, "getAdmin").stringValue();
      
      monitor.incrementCalls();
      // The status is sent as the string "true" or "false" and is written on every synchronize,
      // changed or not.
      _conduit.callMethod(adminAccount, "setLdapStatus", 
                          new ListElem().add(new StringElem(Boolean.valueOf(_useLdapCheckBox.isSelected()).toString())),
                          monitor);
      monitor.methodSucceeded(null, null, null, null);
      
      // The mechanism is written only when LDAP is ticked and the combo has a selection.
      if ((_authenticateCombo.getSelectedItem() != null) && (_useLdapCheckBox.isSelected()))
      {
         monitor.incrementCalls();
         _conduit.callMethod(adminAccount, "setAuthType", 
                             new ListElem().add(new StringElem(_authenticateCombo.getSelectedItem().toString())));
         monitor.methodSucceeded(null, null, null, null);
      }
   }

   /**
    * Event 1 recomputes the button states and event 13 releases initialize; any other id returns
    * false.
    */
   public boolean eventOccurred(Object          source,
                                Object          info,
                                int             eventId)
   {
      boolean handled = false;

      // verify the user has entered the user name and each password properly
      if (eventId == 1)
      {
         _panelInfo = new HashMap();
         // Each validation result carries panel index 0 and, below, a button-state map under
         // "buttonState".
         _panelInfo.put("panel", new Integer(0));
         Map panelButtonState = null;

         // Both conditions are needed: the two passwords must be equal and the trimmed name
         // non-empty. For example, name "root" with both passwords "abc" and LDAP unticked enables
         // Finish only. Two empty passwords also count as equal.
         if (new String(_password1.getPassword()).equals(new String(_password2.getPassword())) &&
            _name.getText().trim().length() > 0)
         {
            if (_useLdapCheckBox.isSelected()) 
            {
               if (_authenticateCombo.getSelectedItem() != null)
               {
               Map mechanism = new HashMap();
               // The selected combo entry is passed on under "authentication" inside a "mechanism"
               // map.
               mechanism.put("authentication", _authenticateCombo.getSelectedItem());
               _panelInfo.put("mechanism", mechanism);
               
               // When LDAP is used and a mechanism is selected, enable the next and finish buttons
               panelButtonState = new HashMap();
               panelButtonState.put("Finish", new Boolean(true));
               panelButtonState.put("Next", new Boolean(true));
               panelButtonState.put("Back", new Boolean(false));
               _panelInfo.put("buttonState", panelButtonState);
               
               // Whether the event counts as handled is whatever the superclass returns for this
               // panel info.
               handled = super.eventOccurred(this, _panelInfo, eventId);
               }
               else // no mechanism selected, disable all buttons
               {
                  // LDAP is ticked but no mechanism is chosen, so the wizard cannot proceed.
                  panelButtonState = new HashMap();
                  panelButtonState.put("Finish", new Boolean(false));
                  panelButtonState.put("Next", new Boolean(false));
                  panelButtonState.put("Back", new Boolean(false));
                  _panelInfo.put("buttonState", panelButtonState);

                  handled = super.eventOccurred(this, _panelInfo, eventId);
               }
            }
            else
            {
               // Without LDAP only Finish is offered, since no mechanism step follows. Back is
               // false in every branch.
               panelButtonState = new HashMap();
               panelButtonState.put("Finish", new Boolean(true));
               panelButtonState.put("Next", new Boolean(false));
               panelButtonState.put("Back", new Boolean(false));
               _panelInfo.put("buttonState", panelButtonState);

               handled = super.eventOccurred(this, _panelInfo, eventId);
            }
         }
         else
         {
            // Mismatched passwords or a blank name disable every button.
            panelButtonState = new HashMap();
            panelButtonState.put("Finish", new Boolean(false));
            panelButtonState.put("Next", new Boolean(false));
            panelButtonState.put("Back", new Boolean(false));
            _panelInfo.put("buttonState", panelButtonState);

            handled = super.eventOccurred(this, _panelInfo, eventId);
         }
      }
      else if (eventId == 13)
      {
         // Setting the flag lets the waiting loop in initialize exit once it is woken.
         _parentInitialized = true;
         synchronized(_sync)
         {
            _sync.notifyAll();
            handled = true;
         }
      }

      return handled;
   }

   /*********************************
    * DocumentListener methods
    *********************************/

   public void changedUpdate(DocumentEvent e)
   {
      // The light reflects only whether the passwords match; the blank-name rule affects the
      // buttons alone.
      boolean passwordsEqual = new String(_password1.getPassword())
      .equals(new String(_password2.getPassword()));
      
      eventOccurred(this, new String(), 1);
      _indicatorLight.setColor(passwordsEqual ? Color.green : Color.red);
   }

   public void insertUpdate(DocumentEvent e)
   {
      // Insertions and removals take the same path as attribute changes, so every kind of edit
      // revalidates.
      changedUpdate(e);
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }
   
   /**
    * Returns null until the first event 1 has been handled.
    */
   public Map getPanelInfo()
   {
        return _panelInfo;
   }

}
