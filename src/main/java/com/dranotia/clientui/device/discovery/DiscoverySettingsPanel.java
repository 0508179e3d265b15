/*
 * Shows and saves the discovery settings: a session-based quick find checkbox, a checkbox for
 * listening to SLP, and an embedded profile selection panel that picks the profile used for
 * passive listening. initialize reads the stored quick-find flag and the discovery service's
 * passive configuration into the controls. synchronize writes them back through the same conduit.
 * Choosing a profile ticks the SLP checkbox, and the profile list is enabled only while that box
 * is ticked.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPCheckBox;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
* This Panel displays a UI for managing discovery settings
*/
public class DiscoverySettingsPanel extends MVPanel
{
   /**
    * Name of the persistent global data object, which initialize fetches and uses to read the
    * quick-find flag.
    */
   String globalData;
   /**
    * Value registered in the profile list for the All Devices entry.
    */
   static final String ALL_DEVICES = "<ALL_DEVICES>";

   MVPCheckBox _sessionBasedQuickFind;
   MVPCheckBox _listenSLP;
   VisualProxy _profileList;
   

   /**
    *  Overrides the setEnabled method from the superclass.
    */
   public void setEnabled(boolean enabled){
      super.setEnabled(enabled);
     
      // The profile list follows the SLP checkbox, not the argument, so even setEnabled(false)
      // leaves it enabled while listening is ticked.
      if (_listenSLP.isSelected())
        ((JComponent)_profileList).setEnabled(true);
      else
        ((JComponent)_profileList).setEnabled(false);
   }

   /**
    * Sets up ui to represent the current status
    */
   public void initialize()
   {
      // These defaults stay when a call fails: both boxes unticked and an empty profile ID.
      boolean sessionBased = false;
      boolean listenSlp = false;
      String profileID = new String();

      try
      {
         globalData  = (_conduit.callRule("GetPersistentData", new ListElem().add("global"))).stringValue();

         try
         {
            sessionBased = _conduit.callMethod(globalData, "getData", new ListElem().add("MarkVision").add("SessionBasedQuickFind")).booleanValue();
            
            Element result = _conduit.callMethod("discoveryService", "Configure", new ListElem().add("GetPassive"));

            // Either field may be missing from the passive configuration, and only an enabled
            // value of true ticks SLP listening.
            if(result.hasChild("enabled")) {
                if(((BooleanElem) result.getChild("enabled")).booleanValue() == true) {
                    listenSlp = true;
                }
            }
            
            if(result.hasChild("profiles")) {
                ListElem tProf = (ListElem) result.getChild("profiles");
                // Only the first profile is shown. An empty list leaves the ID empty; synchronize
                // writes an empty list for All Devices and when listening is off.
                if(tProf.hasChild(0)) {
                    IntegerElem tInt = (IntegerElem) tProf.getChild(0);
                    profileID = new String(tInt.stringValue());
                }
            }
         }
         catch (MethodException e)
         {
            // A failure here skips the remaining reads, but the controls are still set from
            // whatever was read before it.
            System.out.println("Caught MethodException in Initialize():" + e.getMessage());
         }
      }
      catch (RuleException e)
      {
         System.out.println("Caught RuleException in Initialize():" + e.getMessage());
      }

      _sessionBasedQuickFind.setSelected(sessionBased);
      _listenSLP.setSelected(listenSlp);
      // queued after the profile list's own load (ProfileSelectionPanel.initialize), which setProfileID needs
      final String storedID = profileID;
      SwingUtilities.invokeLater(new Runnable() { public void run() { ((ProfileSelectionPanel)_profileList).setProfileID(storedID); } });
      
      this.eventOccurred(this, new String(), 10);
      setEnabled(true);
   }

   /**
    * Saves the current settings
    */
   public void synchronize(SynchronizationListener listener)
   {
      // The monitor counts the putData call it is passed: incrementCalls comes before that call
      // and finalCall after the last request. Failures are reported to the monitor as well as
      // printed.
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
      try
      {
         // Fetched again into a local, so saving does not depend on initialize having set the
         // field.
         String globalData  = (_conduit.callRule("GetPersistentData", new ListElem().add("global"))).stringValue();

         String profile = ((ProfileSelectionPanel)_profileList).getProfile();
         boolean s = _sessionBasedQuickFind.isSelected();
         boolean l = _listenSLP.isSelected();
         
         monitor.incrementCalls();
         _conduit.callMethod(globalData, "putData", new ListElem().add("MarkVision").add("SessionBasedQuickFind").add(BooleanElem.valueOf(s)), monitor);
         
         MapElem n = new MapElem();
         // When listening is on, the All Devices label sends an empty profile list. Any other
         // selection sends its ID, which must parse as an integer; for example, "3" becomes an
         // IntegerElem of 3. When listening is off, the service is told it is disabled, with an
         // empty list.
         if(_listenSLP.isSelected()) {
             if(profile.equals(VisualProxy._labels.getString("AllDevices"))) {
                 n.addChild("enabled", BooleanElem.valueOf(l));
                 n.addChild("profiles", new ListElem());
             } else {
                 String profileID = ((ProfileSelectionPanel)_profileList).getProfileID();
                 IntegerElem p = new IntegerElem(new Integer(profileID));
                 n.addChild("enabled", BooleanElem.valueOf(l));
                 n.addChild("profiles", new ListElem().add(p));
             }
         } else {
             n.addChild("enabled", BooleanElem.valueOf(false));
             n.addChild("profiles", new ListElem());
         }

         // This call is not given the monitor, so only the putData call is counted by it.
         _conduit.callMethod("discoveryService", "Configure", new ListElem().add("SetPassive").add(n));
         monitor.finalCall();
         
         this.eventOccurred(this, new String(), 3);
      }
      catch (RuleException e)
      {
         System.out.println("Caught RuleException in Synchronize():" + e.getMessage());
         monitor.ruleFailed(e);
      }
      catch (MethodException e)
      {
         System.out.println("Caught MethodException in Synchronize():" + e.getMessage());
         monitor.methodFailed(e);
      }
   }


      /**
    * Creates the necessary UI components
    */
   public DiscoverySettingsPanel(OutputConduit conduit)
   {
      super(conduit);
      
      setLayout(new BorderLayout());

      /**
       * Create the main Panel
       */
       
      JPanel mainPanel = new JPanel(new GridBagLayout());
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
       mainPanel.setBackground(Color.white);

      _sessionBasedQuickFind = new MVPCheckBox("AddQuickFind");
      _sessionBasedQuickFind.setBackground(Color.white);
      _sessionBasedQuickFind.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            DiscoverySettingsPanel.this.eventOccurred(this, new String(), 2);
            // setEnabled(true) reapplies the rule that ties the profile list's enabled state to
            // the SLP checkbox.
            setEnabled(true);
         }
      });

      GridBagConstraints c = new GridBagConstraints();
      // Row 0 holds quick find with zero weight; the SLP checkbox in the next row takes weight 1.
      c.gridx = c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      mainPanel.add(_sessionBasedQuickFind, c);

      JPanel listenPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      listenPanel.setBackground(Color.white);
      listenPanel.add(Box.createHorizontalStrut((int)new JCheckBox().getPreferredSize().getWidth()));
      
      _listenSLP = new MVPCheckBox("ListenSLP");
      _listenSLP.setBackground(Color.white);
      _listenSLP.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            DiscoverySettingsPanel.this.eventOccurred(this, new String(), 2);
            setEnabled(true);
         }
      });
      
      c.weightx = 1;
      c.weighty = 1;
      c.gridy++;
      mainPanel.add(_listenSLP, c);
      
      // create the Profile Selection Panel
      _profileList = _conduit.requestVisualProxy("clientui.device.discovery.ProfileSelectionPanel");
      
      // register the "All Devices" string in the profile list
      ((ProfileSelectionPanel)_profileList).add(VisualProxy._labels.getString("AllDevices"), ALL_DEVICES);

      ((ProfileSelectionPanel)_profileList).addActionListener(new ActionListener ()
      {
         public void actionPerformed(ActionEvent ae)
         {
            // selecting a profile turns on listening for SLP packets
            _listenSLP.setSelected(true);
            // Makes the profile list's enabled state match the checkbox that was just ticked.
            setEnabled(true);
            DiscoverySettingsPanel.this.eventOccurred(this, new String(), 10);
            DiscoverySettingsPanel.this.eventOccurred(this, new String(), 0);
            
         }
      });
      
      // register for the output conditions of the vproxy
      for(int i = 4; i <= 8; i++) {
        _profileList.registerForEvent(i, this);
      }
      _profileList.registerForEvent(10, this);
      _profileList.registerForEvent(9, this);
      _profileList.registerForEvent(11, this);
      _profileList.registerForEvent(12, this);
      _profileList.registerForEvent(0, this);
      _profileList.registerForEvent(2, this);
      _profileList.registerForEvent(3, this);

      
      JPanel listenProfiles = new JPanel(new FlowLayout(FlowLayout.LEFT));
      listenProfiles.setBackground(Color.white);
      // A strut the width of a plain checkbox indents the profile list within its row.
      listenProfiles.add(Box.createHorizontalStrut((int)new JCheckBox().getPreferredSize().getWidth()));
      listenProfiles.add((JComponent)_profileList);
      c.gridy++;
      c.gridx = 0;
      c.weighty = 1;
      mainPanel.add(listenProfiles, c);

      add(mainPanel, BorderLayout.CENTER);
   }

} // End of DiscoverySettingsPanel
