/*
 * Edits conduit-wide settings: status ping interval, polling rate, alert reregistration interval,
 * session timeout and password expiration period. refresh hands initialize to the conduit's post
 * method, and initialize reads each value through callRule, then fills and enables the controls
 * through invokeLater, detaching this panel's listener around each fill. User changes reach
 * actionPerformed, which reports event 2 and then 10 or 9, depending on whether every required
 * input has a value. synchronize sends every setting back through callRule under one
 * SynchronizationMonitor, updates the local session expiry timeout and warns when the session
 * timeout changed.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AccountHelper;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;
import com.dranotia.util.RadioSpinner;
import com.dranotia.util.SessionExpiryHandle;

import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Type for managing the conduit's more obscure settings, such as those that
 * are less mission critical than many of the others.
 *
 */
public class ConduitAux extends MVPanel implements ActionListener
{
   /**** Data Members ****/

   /** 
    * Determines the interval in minutes the appliance is polled for status
    * messages.
    */
   private final MVPNumberSpinner _pingInterval = new MVPNumberSpinner (1, 60);

   /**
    * Determines the interval in minutes the appliance is polled.
    */
   private final MVPNumberSpinner _pollingRate = new MVPNumberSpinner (1, 60);

   /**
    * Determines the interval when the appliance should be reregistered for
    * alerts.
    */
   private final MVPNumberSpinner _alertRegInterval =
      new MVPNumberSpinner (1, 96);

   /**
    * Controls the session timeout between this application (client) and
    * the conduit.  The default units are minutes.
    */
   private final RadioSpinner _sessionTimeoutInterval = new RadioSpinner (
      new String[] { VisualProxy._labels.getString ("Never") }, 10, 60, 10);

   /**
    * Contains options for password expiration period.
    */
   private static final String[] PASSWORD_EXPIRATION_OPTIONS =
      { VisualProxy._labels.getString ("Never"), "30", "60", "90" };

   /**
    * Is the dropdown list containing PASSWORD_EXPIRATION_OPTIONS.
    */
   private MVPComboBox _passwordExpirationPeriod =
      new MVPComboBox (PASSWORD_EXPIRATION_OPTIONS);
            
   /**
    * Last session timeout interval considered by the appliance.
    * Initially, will be the timeout interval as fetched from the conduit.
    */
   int _lastExpirationInterval;

   /**
    * Session timeout interval, indicated by user.
    */
   int _latestExpirationInterval;

   /**
    * Each control change reports event 2, then event 10 when every required input has a value and
    * 9 otherwise.
    */
   public void actionPerformed (ActionEvent evtSource)
   {
      eventOccurred (this, new String(), 2);
      eventOccurred (this, new String(), areSpinnersComplete() ?
         10 : 9);      
   }

   /**
    * Initialize to the conduit's global defaults.
    * This method call acesses the network, so it should be run in another
    * thread from the AWT event thread.
    */
   public void initialize()
   {
      // Ping interval and polling rate are divided by 60 for display and multiplied by 60 in
      // synchronize, so 300 from the conduit shows as 5; integer division drops the remainder, so
      // 90 shows as 1. The alert interval is passed through unscaled.
      try
      {
         final int pingInterval = _conduit.callRule ("StatusPingInterval")
            .intValue() / 60;
         final int pollingRate = _conduit.callRule ("PollingRate").intValue()
            / 60;
         final int alertRegistrationInterval = _conduit.callRule (
            "AlertReregistrationInterval").intValue();
         final int sessionTimeoutInterval = _conduit.callRule (
            "getSessionTimeoutInterval").intValue();

         // Both copies start out equal, so synchronize can spot a changed session timeout by
         // comparing them.
         _lastExpirationInterval = sessionTimeoutInterval;
         _latestExpirationInterval = sessionTimeoutInterval;

         // The string is later selected directly in the combo box, whose entries are
         // PASSWORD_EXPIRATION_OPTIONS.
         final String passwordExpirationPeriodString =
            _conduit.callRule ("GetPwdTimeoutInterval").stringValue();
		
         // once data has been fetched, switch to AWT thread to display it
         SwingUtilities.invokeLater (new Runnable()
            {
               public void run()
               {
                  // Listeners are detached around each setValue so loading values does not run
                  // actionPerformed as if the user had changed them.
                  _pingInterval.removeActionListener (ConduitAux.this);
                  _pingInterval.setValue (pingInterval);
                  _pingInterval.addActionListener (ConduitAux.this);

                  _pollingRate.removeActionListener (ConduitAux.this);
                  _pollingRate.setValue (pollingRate);
                  _pollingRate.addActionListener (ConduitAux.this);

                  _alertRegInterval.removeActionListener (ConduitAux.this);
                  _alertRegInterval.setValue (alertRegistrationInterval);
                  _alertRegInterval.addActionListener (ConduitAux.this);

                  _sessionTimeoutInterval.removeActionListener (ConduitAux.this);
					// A timeout of zero or less means no expiry and selects the Never choice; any
					// positive value goes into the spinner.
					if (sessionTimeoutInterval <= 0)
						_sessionTimeoutInterval.setSelectedChoice (
							VisualProxy._labels.getString ("Never"));
					else
						_sessionTimeoutInterval.setSpinnerValue (sessionTimeoutInterval);
                  _sessionTimeoutInterval.addActionListener (ConduitAux.this);
               
					_passwordExpirationPeriod.removeActionListener (ConduitAux.this);
					_passwordExpirationPeriod.setSelectedItem (
						passwordExpirationPeriodString);
					_passwordExpirationPeriod.addActionListener (ConduitAux.this);
                              
                  // The controls stay disabled from construction until this point; the session
                  // timeout is enabled only when AccountHelper reports accounts for this conduit.
                  _pingInterval.setEnabled (true);
                  _pollingRate.setEnabled (true);
                  _alertRegInterval.setEnabled (true);
                  _sessionTimeoutInterval.setEnabled (
                     AccountHelper.getInstance().accountsExist (_conduit));
                  _passwordExpirationPeriod.setEnabled(true);
               }
            });
      }
      catch (RuleException exc)
      {
      }
   }

   public void refresh()
   {
      // initialize is run through the conduit's post because it makes network calls that its own
      // note keeps off the AWT event thread.
      _conduit.post (new Runnable()
         {
            public void run()
            {
               ConduitAux.this.initialize();
            }
         });
   }

   /**
    * Implementation-defined behavior of synchronization.
    * Sends the settings to the conduit and reports completion through the
    * given listener.
    * @param sync a non-null reference to the event to notify listeners of.
    * 
    */
   public void synchronize (SynchronizationListener sync)
   {
      // Each callRule is preceded by incrementCalls, so the monitor has counted five calls by the
      // time finalCall runs.
      boolean restartRequired = false;
      SynchronizationMonitor monitor = new SynchronizationMonitor (
         this, sync);

      monitor.incrementCalls();
      // Spinner minutes are sent as seconds: 5 becomes 300.
      _conduit.callRule ("ChangeStatusPingInterval", new ListElem().
         add(_pingInterval.getIntValue()*60), monitor);

      monitor.incrementCalls();
      _conduit.callRule ("ChangePollingRate", new ListElem().
         add(_pollingRate.getIntValue()*60), monitor);
      
      monitor.incrementCalls();
      _conduit.callRule ("ChangeAlertReregistrationInterval",
         new ListElem().add (_alertRegInterval.getIntValue()), monitor);
	  
      monitor.incrementCalls();
	   // A null selected choice means the spinner is in use and its value is sent; otherwise Never
	   // is sent as 0, which initialize reads back as Never through its test for values of zero or
	   // less.
	   if (_sessionTimeoutInterval.getSelectedChoice() == null)
	   {
	      _conduit.callRule ("setSessionTimeoutInterval",
	         new ListElem().add (_sessionTimeoutInterval.getSpinnerValue()), monitor);
       _latestExpirationInterval = _sessionTimeoutInterval.getSpinnerValue();
	   }
	   else
       {
         _conduit.callRule ("setSessionTimeoutInterval",
           new ListElem().add (0), monitor);
         _latestExpirationInterval = 0;
       }
	        
      // A timeout that differs from the last known one, for example 20 after 10, sets
      // restartRequired.
      if (_latestExpirationInterval != _lastExpirationInterval)
         restartRequired = true;

      /* 
         Update the session expiry handler's timeout (in milliseconds).
      */
      if (_sessionTimeoutInterval.isSpinnerChosen())
      {
         // Spinner minutes become milliseconds here: 10 gives 10 * 60 * 1000 = 600000.
         SessionExpiryHandle.getInstance().setSessionTimeout(
            _sessionTimeoutInterval.getSpinnerValue() * 60 * 1000);
      }

      if (restartRequired)
      {
          JOptionPane.showMessageDialog (this, VisualProxy._labels.getString (
              "RestartTheMVPAppToSeeTheEffectOfTheChanges"),
              VisualProxy._labels.getString ("Warning"),
              JOptionPane.WARNING_MESSAGE);
              
          // Recording the new value means that saving the same timeout again does not repeat the
          // warning.
          _lastExpirationInterval = _latestExpirationInterval;
      }
              
      monitor.incrementCalls();
      _conduit.callRule ("SetPwdTimeoutInterval",
         new ListElem().add(_passwordExpirationPeriod.getSelectedItem()),
         monitor);
      // finalCall comes after the last callRule has been issued; eventOccurred then reports event
      // 3.
      monitor.finalCall();
      eventOccurred (this, new String(), 3);
   }


   /**
    * Checks whether all of the spinners requiring user inputs have been 
    * completed.
    * @return Returns TRUE if they are all complete.
    */
   private boolean areSpinnersComplete()
   {
      // Empty text in any of the three number spinners, or no session timeout selection, makes
      // this false; the password combo box is not checked.
      return _pingInterval.getText().length() > 0 &&
         _pollingRate.getText().length() > 0 &&
         _alertRegInterval.getText().length() > 0 &&
         _sessionTimeoutInterval.isSelectionMade();
   }

   public ConduitAux (OutputConduit conduit)
   {
      super (conduit);

      // Five rows, each holding a label, a control and a help button, anchored to the top left;
      // the help buttons take the spare width, and weighty 1 from the third row onward spreads the
      // spare height over the last three rows.
      setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
      setBackground (Color.white);
      setLayout (new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets (0, 0, 5, 5);

      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      add (new MVPLabel ("PingInterval", _pingInterval), constraints);
      _pingInterval.addActionListener (this);
      // Each control starts disabled and listening; initialize enables it once its value is
      // loaded.
      _pingInterval.setEnabled (false);
      ++constraints.gridx;
      add (_pingInterval, constraints);
      final JComponent pingHelp = new MVPHelpButton (_pingInterval,
         "AdminSettingsPingInterval");
      pingHelp.setBackground (Color.white);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (pingHelp, constraints);

      ++constraints.gridy; constraints.gridx = 0; constraints.weightx = 0.0;
      add (new MVPLabel ("PollingRate", _pollingRate), constraints);
      _pollingRate.addActionListener (this);
      _pollingRate.setEnabled (false);      
      ++constraints.gridx;
      add (_pollingRate, constraints);
      final JComponent pollingHelp = new MVPHelpButton (_pollingRate,
         "AdminSettingsPollingRate");
      pollingHelp.setBackground (Color.white);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (pollingHelp, constraints);

      ++constraints.gridy; constraints.weighty = 1.0; constraints.gridx = 0;
      constraints.weightx = 0.0;
      add (new MVPLabel ("AlertReregistrationInterval", _alertRegInterval),
         constraints);
      _alertRegInterval.addActionListener (this);
      _alertRegInterval.setEnabled (false);
      ++constraints.gridx;
      add (_alertRegInterval, constraints);
      final JComponent alertHelp = new MVPHelpButton (_alertRegInterval,
         "AdminSettingsAlertInterval");
      alertHelp.setBackground (Color.white);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (alertHelp, constraints);

		++constraints.gridy; constraints.weighty = 1.0; constraints.gridx = 0;
      constraints.weightx = 0.0;
      add (new MVPLabel ("ActiveSessionExpirationInterval",
			_sessionTimeoutInterval), constraints);
      _sessionTimeoutInterval.setBackground (Color.WHITE);
      _sessionTimeoutInterval.addActionListener (this);
      _sessionTimeoutInterval.setEnabled (false);
      ++constraints.gridx;
      add (_sessionTimeoutInterval, constraints);
      final JComponent sessionTimeoutHelp = new MVPHelpButton (
         _sessionTimeoutInterval, "ActiveSessionExpirationInterval");
      sessionTimeoutHelp.setBackground (Color.white);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (sessionTimeoutHelp, constraints);

      ++constraints.gridy; constraints.weighty = 1.0; constraints.gridx = 0;
      constraints.weightx = 0.0;
      add (new MVPLabel ("PasswordExpirationPeriod",
         _passwordExpirationPeriod), constraints);
      _passwordExpirationPeriod.addActionListener (this);
      _passwordExpirationPeriod.setEnabled (false);
      ++constraints.gridx;
      add (_passwordExpirationPeriod, constraints);
      final JComponent passwordExpirationPeriodHelp = new MVPHelpButton (
         _passwordExpirationPeriod, "PasswordExpirationInterval");
      passwordExpirationPeriodHelp.setBackground (Color.white);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (passwordExpirationPeriodHelp, constraints);
   }
}
