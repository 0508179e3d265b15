package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * Title: DiscoveryProfilePanel
 * Description: This is the main class for the panel used to create or edit a discovery profile.
 * It has a DiscoveryTabs proxy powering it.
 *
 */

public class DiscoveryProfilePanel extends MVPanel implements EventListener, ActionListener, DocumentListener
{
  /**
   * Name of the service observed for "change" and "taskStatus" events, and the target of the
   * "Control" stop call.
   */
  static final String DISCOVERY_SERVICE = "discoveryService";

  /** Map of device type icons */
  static HashMap _deviceTypeIcons = new HashMap(5);

  /**
   * Builds one icon per key under "DeviceNode", so that a device category can be mapped to its
   * icon. If an image fails to load, the remaining keys are skipped and the map stays partly
   * filled.
   */
  static
  {
    try
    {
      Enumeration nodes = VisualProxy._core.getKeys("DeviceNode");
      while (nodes.hasMoreElements())
      {
        String key = (String)nodes.nextElement();

        // The icon is stored under the bare key, while its image path is read from
        // "DeviceNode.<key>". The new-device label looks icons up by category, so a category with
        // no key here gets a label with no icon.
        _deviceTypeIcons.put(key, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode." + key))));
      }
    }
    catch (IOException except)
    {
      System.err.println("Error loading DiscoveryPane icon: " + except.getMessage());
    }
  }

  /**
   * This holds the profile ID, or "NewProfile" before the first save. After an Add, synchronize()
   * replaces it with the ID that the service returns.
   */
  String          _profile;
  JTextField      _name = new JTextField(20);
  MVPLabel        _nameLabel = new MVPLabel("Name", _name);
  JTextField      _description = new JTextField(20);
  MVPLabel        _descriptionLabel = new MVPLabel("Comment", _description);
  VisualProxy     _profileProxy;
  MVPButton       _applyButton;
  MVPButton       _startButton;
  MVPButton       _stopButton;
  /**
   * True for "NewProfile" and "CopyOf" targets. While it is true, synchronize() sends "Add"
   * instead of "Set" and skips this profile's own ID in the name clash check.
   */
  boolean         _newProfile;
  boolean         _bSynchronizing = false;
  /**
   * Set by onStart() and cleared when the task reports complete or stopped. onStop() sends it as
   * the task to stop.
   */
  String          _activeDiscoveryId = null;
  /**
   * These counters reset only when a task finishes. A stop through onStop() leaves them as they
   * are for the next run.
   */
  int             _discoveredCount = 0;
  int             _removedCount = 0;

  /**
   *
   * This method signals that something changed, so the Apply state gets re-evaluated.
   *
   * @param event ActionEvent - the action (not used)
   * @returns void
   *
   */
  public void actionPerformed (ActionEvent event)
  {
    // Event 2 re-evaluates the Apply and Start state from the current name and address lists.
    eventOccurred(this, new String(), 2);
  }

  /**
   *
   * This method is called when text changes either profile name or description.
   *
   * @param event DocumentEvent - notification of change
   * @returns void
   *
   */
  public void changedUpdate (DocumentEvent event)
  {
    // Every text edit in either field funnels through here, so programmatic setText calls detach
    // this listener first to avoid firing a spurious change.
    actionPerformed (null);
  }

  /**
   *
   * This method keeps us informed about what's going on so we can update accordingly. The object
   * name is the DiscoveryService unique ID, to be used in start/stop calls.
   *
   * @param sourceProxyId String - the object reporting the event
   * @param data String - name of the event
   * @param event Element - the profile data, or status
   * @returns void
   *
   */
  public void event (String sourceProxyId, String data, Element event)
  {
    // Any data name other than "change", "taskStatus" or "deviceRemoved" is treated as a new
    // device notification, with the element's string value as the device object name.
    if (data.equals("change"))
    {
      // There are 3 possible changes: removed, updated, and added. On removed, should shutDown(). On
      // updated, need to refresh that profile. On added, don't really care.
      if (event.getChild(0).stringValue().equals("removed"))
      {
        // Our profile is gone! Close ourself and bail. Shut down the observers we have, too.
        if (event.getChild(1).getChild("id").stringValue().equals(_profile))
        {
          // We're outta here!
          shutDown();
        }
      }
      else if (event.getChild(0).stringValue().equals("updated"))
      {
        // Just re-pull the data and repopulate if we're editing this profile.
        Element protocolSettings = event.getChild(1);
        // These are read before the ID check, so an update for another profile still needs "id",
        // "name" and "comment" present.
        final String id = protocolSettings.getChild("id").stringValue();
        final String name = protocolSettings.getChild("name").stringValue();
        final String comment = protocolSettings.getChild("comment").stringValue();

        // Does this profile match ours?
        if (id.equals (_profile))
        {
          // The listeners are not detached here, so these setText calls also trigger the Apply
          // re-evaluation.
          // on the event thread: off it, the text change can deadlock with the Swing painting
          SwingUtilities.invokeLater(new Runnable() { public void run() { _name.setText(name); _description.setText(comment); invalidate (); } });
          refresh();
        }
      }
    }
    else if (data.equals("taskStatus"))  // discovery is done. Show the summary.
    {
      // Don't forget to stop listening for discovered devices when done!
      try
      {
        // Any status other than "complete" or "stopped" is ignored, so progress updates leave the
        // panel as it is.
        String status = event.getChild(0).stringValue();

        // If the status is complete or stopped, we're great.
        if (status.equals("complete") || status.equals("stopped"))
        {
          // This runs on the event thread, unlike the cleanup that is posted below.
          setEnabled(true);

          // We're all done, so stop the throbber and show what we found.
          _conduit.post(new Runnable ()
          {
            public void run ()
            {
              // The cleanup order matters. The counts are shown before they are reset to zero, and
              // the observers are removed using the task source ID that sent this status.
              _bSynchronizing = false;
              // Here "this" is the Runnable and not the panel, so the panel's handlers receive the
              // inner object as the source.
              eventOccurred (this, new String(), 3);

              // Kill our observers.
              RemoveObserverAdapter removeAdapter = new RemoveObserverAdapter();

              // Show what we found.
              eventOccurred(this, new String(VisualProxy._labels.getString("DiscoveryFinished")), 7);
              // The count shown is the number of newDevice events since the last reset, for
              // example "3" after three notifications.
              eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("DiscoveredXNewDevices"),
                                                       String.valueOf(_discoveredCount)), 8);

              // Stop the throbber.
              eventOccurred(this, new String(), 12);

              // Tell the tabs it's time to say so long.
              eventOccurred(this, new String("DiscoveryProfilePanel:discoveryComplete"), 13);

              _activeDiscoveryId = null;
              _discoveredCount = 0;
              _removedCount = 0;

              // The status observer is removed using the reporting proxy ID. onStart() registered
              // it on DISCOVERY_SERVICE.
              _conduit.removeObserver(sourceProxyId, "taskStatus", DiscoveryProfilePanel.this, removeAdapter);
              _conduit.removeObserver("deviceFactory", "deviceRemoved", DiscoveryProfilePanel.this, removeAdapter);
              _conduit.removeObserver("deviceFactory", "newDevice", DiscoveryProfilePanel.this, removeAdapter);

              // The button state is changed on the Swing thread because this Runnable runs on the
              // conduit.
              SwingUtilities.invokeLater (new Runnable ()
                { public void run() { _startButton.setEnabled(true); _stopButton.setEnabled(false); } });

            }
          });
        }
      }
      catch (ObjectStoreException except)
      {
        // swallow the exception
      }
    }
    else if (data.equals ("deviceRemoved"))
    {
      // This is only counted. It is never shown, and it is reset along with the discovered count.
      _removedCount ++;
    }
    else // It's a new device!
    {
      // The count is incremented right away on the calling thread, even if building the label
      // below fails.
      _discoveredCount ++;

      // This output conduit call is posted, so we continue immediately.
      _conduit.post(new Runnable()
          {
            public void run()
            {
              try
              {
                // toString() joins the text of the child labels, for example "Discovered: "
                // followed by "Printer1 (Laser)". This gives the summary list a readable text
                // form. It assumes that every child is a JLabel.
                JPanel deviceP = new JPanel()
                {
                  public String toString()
                  {
                    String txt = "";
                    for (int i = 0; i < getComponentCount(); i++)
                    {
                      txt += ((JLabel)getComponent(i)).getText();
                    }
                    return txt;
                  }
                };
                deviceP.setBackground(Color.white);
                // The value 0 is FlowLayout.LEFT, with no gaps, so the prefix and the device label
                // sit flush together.
                deviceP.setLayout(new FlowLayout(0, 0, 0));
                deviceP.add(new JLabel(VisualProxy._labels.getString("Discovered") + ": "));
                // Two conduit round trips are made per device, one for the category and one for
                // the name. Any conduit failure drops this device's label without any notice.
                String category = _conduit.getData(event.stringValue() + ".category").stringValue();
                deviceP.add(new JLabel(_conduit.callMethod(event.stringValue(), "getName").stringValue() +
                                       " ("+VisualProxy._labels.getString(category)+")",
                                       (ImageIcon)_deviceTypeIcons.get(category), SwingConstants.LEADING));
                eventOccurred(DiscoveryProfilePanel.this, deviceP, 8);
              }
              catch (OutputConduitException except) {}
            }
          });
    }
  }

  /**
   *
   * This method catches on changes at the object level.
   *
   * @param obj Object - the source of the event
   * @param valid Object - the event data
   * @param event int - the event flag
   * @returns boolean
   *
   */
  public boolean eventOccurred(Object obj, Object valid, int event)
  {
    // Event 3 always disables Apply. Event 2 recomputes it. All events, including these, are still
    // passed on to the superclass.
    switch (event)
    {
      case 3:
        _applyButton.setEnabled(false);

        break;

      case 2:

        // This assumes the DiscoveryTabs data holds both address lists whenever it holds either
        // one. If one of them is missing, the cast result is null and the size check fails.
        MapElem profile = ((DiscoveryTabs)_profileProxy).getData();

        if (profile.hasChild ("includeAddresses") || profile.hasChild ("excludeAddresses"))
        {
          // Edit the lists and set those buttons.
          ListElem includeAddresses = (ListElem)((Element)profile).getChild ("includeAddresses");
          ListElem excludeAddresses = (ListElem)((Element)profile).getChild ("excludeAddresses");

          // If these are both empty, disable Start and Apply. Otherwise, Apply depends on the name.
          if ((includeAddresses.getNumChildren() > 0) || (excludeAddresses.getNumChildren() > 0))
          {
            // A name made only of whitespace counts as empty, so Apply stays disabled.
            boolean bNameOkay = _name.getText().trim().length() > 0;
            // bNameOkay is captured by the anonymous class, so it must stay effectively final.
            SwingUtilities.invokeLater(new Runnable() { public void run() { _applyButton.setEnabled(bNameOkay); } });
            // Pass it on to the defaultTabs panel so it can enable/disable its apply
            return super.eventOccurred(obj, valid, bNameOkay ? 2 : 3);
          }
          else
          {
            // Currently, neither list has anything - disable Start
            _startButton.setEnabled(false);
            _applyButton.setEnabled(false);
          }
        }
        else
        {
          _applyButton.setEnabled(false);
        }
        break;
    }
    return super.eventOccurred(obj, valid, event);
  }

  /**
   *
   * This method gets us our proxies, registers with them, and fills in the fields.
   *
   * @param none
   * @returns void
   *
   */
  public void initialize()
  {
    try
    {
      // This observer lives for the whole life of the panel and is removed only in shutDown().
      _conduit.addObserver(DISCOVERY_SERVICE, "change", this);

      // A brand-new profile has nothing to fetch. The name is generated, and then the method
      // returns before the Get call.
      if (_profile.equals("NewProfile"))
      {
        // First chore is to name this profile. Pull the others and pick the first numbered
        // ProfileX name that isn't already in use.
        String profilenamep = VisualProxy._labels.getString("ProfileX");
        // The profile list is fetched once, so a name claimed by someone else during the loop is
        // not seen.
        Element profiles = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));
        boolean bInUse = false;
        String potential = "";
        int count = 1;

        do
        {
          bInUse = false;
          // The candidates run 1, 2, 3 and so on. If "Profile 1" and "Profile 2" exist, the loop
          // ends with count 3 and uses "Profile 3".
          potential = MessageFormat.format(profilenamep, new Object[] { String.valueOf(count) });

          // Check it.
          for (ElementIterator i = profiles.iterator(); i.hasNext() && !bInUse;)
          {
            Element profile = i.next();

            bInUse = potential.equals (profile.getChild ("name").stringValue());
          }

          // Increment count and set potential again.
          count++;
        } while (bInUse);

        final String finalName = potential;

        // Name this profile.
        SwingUtilities.invokeLater(new Runnable ()
              { public void run() { _name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);_name.setText(finalName); _name.getDocument().addDocumentListener(DiscoveryProfilePanel.this); setEnabled(true); setCursor(Cursor.getDefaultCursor()); ((DiscoveryTabs)_profileProxy).setDefaults(); actionPerformed(null); eventOccurred(DiscoveryProfilePanel.this, new String(), 10); _name.selectAll(); _name.requestFocus(); } });

        return;
      }
      // The target has to be numeric at this point. A non-numeric ID throws NumberFormatException,
      // which is not caught here.
      final IntegerElem getProfileKey = new IntegerElem(new Integer(_profile));
      final Element profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get").add(getProfileKey)));

      if (profile.getNumChildren() != 0)
      {
      }

      SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                _name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
                // A copy gets the label "Copy of" followed by the original name, while keeping the
                // original's settings and comment. It is saved with Add under a new ID.
                _name.setText(_newProfile ? MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), new Object[] { profile.getChild ("name").stringValue() }) : profile.getChild ("name").stringValue());
                _name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
                _description.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
                _description.setText(profile.getChild ("comment").stringValue());
                _description.getDocument().addDocumentListener(DiscoveryProfilePanel.this);

                setEnabled(true);
                setCursor(Cursor.getDefaultCursor());

                // If new profile, signal a change so Apply gets re-evaluated.
                if (_newProfile)
                {
                  actionPerformed(null);
                  // Event 10 is raised only for new or copied profiles, so a copy starts out
                  // marked as changed.
                  eventOccurred(DiscoveryProfilePanel.this, new String(), 10);
                }

                ((DiscoveryTabs)_profileProxy).setData((MapElem)profile);

                _name.selectAll();
                _name.requestFocus();

                setEnabled(true);
              }
            });
    }
    catch (RuleException except)
    {
      // The cursor is not reset on a rule failure, unlike the conduit failure below.
      System.out.println ("Exception caught in initialize() in DisProfilePanel" + except.getMessage ());
    }
    catch (OutputConduitException e)
    {
      System.out.println ("OutputConduitException caught in initialize() in Dis.Profile" + e.getMessage ());
      // The panel stays disabled here. Only the wait cursor is cleared.
      SwingUtilities.invokeLater(new Runnable() { public void run() { setCursor(Cursor.getDefaultCursor()); } });
    }
  }

  /**
   *
   * This method is called when text is inserted. See changedUpdate().
   *
   * @param event DocumentEvent - notification of change
   * @returns void
   *
   */
  public void insertUpdate (DocumentEvent event)
  {
    changedUpdate (event);
  }

  /**
   *
   * Unless this is a new profile, we call the service to get the up-to-date name and comment.
   *
   * @returns void
   *
   */
  public void refresh()
  {
    // disable
    eventOccurred(this, new String(), 3);

    // For an unsaved profile there is nothing on the server to re-read, so it is only signalled
    // with event 1.
    if (_newProfile)
    {
      eventOccurred(this, new String(), 1);
    }
    else
    {
      // The panel is disabled and shows the wait cursor until the Get completes. On a conduit
      // failure only the cursor is restored, so the panel stays disabled.
      setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      _conduit.post(new Runnable()
          {
            public void run()
            {
              try
              {
                // This assumes _profile is a numeric ID, which holds once a new profile has been
                // saved.
                final IntegerElem getProfileKey = new IntegerElem(new Integer(_profile));
                final Element profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get").add(getProfileKey)));

                SwingUtilities.invokeLater(new Runnable()
                    {
                      public void run()
                      {
                        _name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
                        _name.setText(profile.getChild ("name").stringValue());
                        _name.getDocument().addDocumentListener(DiscoveryProfilePanel.this);
                        _description.getDocument().removeDocumentListener(DiscoveryProfilePanel.this);
                        _description.setText(profile.getChild ("comment").stringValue());
                        _description.getDocument().addDocumentListener(DiscoveryProfilePanel.this);

                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                      }
                    });
              }
              catch (OutputConduitException except)
              {
                SwingUtilities.invokeLater (new Runnable () { public void run() { setCursor(Cursor.getDefaultCursor()); } });
              }
            }
          });
    }
  }

  /**
   *
   * This method is called when text is removed.
   *
   * @param event DocumentEvent - notification of change
   * @returns void
   *
   */
  public void removeUpdate (DocumentEvent event)
  {
    changedUpdate (event);
  }

  /**
   *
   * Enabling stuff takes a lot of messages. Some depend on other things (like Apply, which depends
   * on changes and on whether we're valid). To initialize, just disable Apply.
   *
   * @param enabled boolean - true is enabled
   * @return void
   *
   */
  public void setEnabled (boolean enabled)
  {
    super.setEnabled (enabled);

    _nameLabel.setEnabled (enabled);
    _name.setEnabled (enabled);
    _descriptionLabel.setEnabled (enabled);
    _description.setEnabled (enabled);
    ((DiscoveryTabs)_profileProxy).setEnabled (enabled);


    // Apply is always forced off here, whatever the value of "enabled", so any caller that enables
    // the panel leaves Apply off until the next change event.
    _applyButton.setEnabled (false);    // Just to make it explicit

    MapElem profile = ((DiscoveryTabs)_profileProxy).getData ();

    // Start is only ever switched on here, never off. A later emptying of the lists is handled by
    // eventOccurred case 2.
    if (profile.hasChild ("includeAddresses") || profile.hasChild ("excludeAddresses"))
    {
      // Edit the lists and set those buttons.
      ListElem includeAddresses = (ListElem)((Element)profile).getChild ("includeAddresses");
      ListElem excludeAddresses = (ListElem)((Element)profile).getChild ("excludeAddresses");

      // If either list has addresses, Start is good.
      if ((includeAddresses.getNumChildren() > 0) || (excludeAddresses.getNumChildren() > 0))
      {
        // Start is enabled even when "enabled" is false, provided that an address list is not
        // empty.
        _startButton.setEnabled(true);
      }
    }
  }

  /**
   *
   * Here we unregister our observers and free any resources.
   *
   * @param none
   * @return void
   *
   */
  public void shutDown()
  {
    // Only the "change" observer is removed here. Any active discovery observers are cleaned up by
    // task completion or by onStop().
    super.shutDown ();

    RemoveObserverAdapter unregister = new RemoveObserverAdapter();
    _conduit.removeObserver(DISCOVERY_SERVICE, "change", this, unregister);
  }

  /**
   *
   * This method syncs anything the user may have changed. If the target is "NewProfile", we
   * create a new one instead.
   *
   * @param invoker SynchronizationListener - notified on success, failure, etc.
   * @returns void
   */
  public void synchronize(SynchronizationListener invoker)
  {
    // The three status messages capture the name before de-duplication, so they may differ from
    // the saved name, which can have a suffix.
    final SynchronizationMonitor _syncMonitor = new SynchronizationMonitor(this, invoker, VisualProxy._labels.getString("DiscoveryProfileChangesApplying") + ": " + _name.getText().trim(),
                                                                           VisualProxy._labels.getString("DiscoveryProfilesChangesFinished") + ": " + _name.getText().trim(),
                                                                           VisualProxy._labels.getString("DiscoveryProfileChangesError") + ": " + _name.getText().trim());

    // Post that we're on it.
    _conduit.post(new Runnable()
    {
      public void run()
      {
        try
        {
          // Get the name, and make sure no other profile uses it. If one does, append a number.
          String name = _name.getText().trim();
          // The whole check runs on the conduit thread against a single snapshot of the profile
          // list.
          Element profiles = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add("List")));
          boolean bInUse = false;
          String potential = _name.getText().trim();
          // Suffixes start at 2 and are always built on the original base. For example, "Office"
          // becomes "Office (2)", then "Office (3)", and never "Office (2) (2)".
          int count = 2;
          do
          {
            bInUse = false;

            // Check it.
            for (Enumeration p = profiles.getChildNames(); p.hasMoreElements() && !bInUse;)
            {
              Element profile = profiles.getChild((String)p.nextElement());

              // An existing profile keeps its own name because its own ID is excluded. A new or
              // copied profile clashes with every name in the list.
              bInUse = ((_newProfile) || !profile.getChild ("id").stringValue().equals (_profile)) && name.equals(profile.getChild ("name").stringValue());
            }

            if (bInUse)
            {
              name = potential + " (" + count + ")";
            }

            // Increment count and set potential again.
            count++;
          } while (bInUse);

          final String finalName = name;
          // The de-duplicated name is written back without triggering a change event.
          SwingUtilities.invokeLater(new Runnable() { public void run() { _name.getDocument().removeDocumentListener(DiscoveryProfilePanel.this); _name.setText(finalName); _name.getDocument().addDocumentListener(DiscoveryProfilePanel.this); } });

          // Now, do we add or set? We're either communicating with our existing profile (from which
          // we get the ID), or we were created as a new profile.
          MapElem settings = ((DiscoveryTabs)_profileProxy).getData();

          // Set these things straight
          settings.addChild ("name", new StringElem(name));
          // The comment is not trimmed, while the name is.
          settings.addChild ("comment", new StringElem(_description.getText()));

          String op;

          // If the profile already exists, set the ID.
          if (!_newProfile)
          {
            settings.addChild("id", new StringElem(_profile));
            op = "Set";
          }
          else op = "Add";

          // If no protocols are selected, ask the user to confirm before applying.
          MapElem protocols = (MapElem)((Element)settings).getChild ("protocolSettings");

          // With either protocol present, the profile is saved without asking. Otherwise the user
          // must confirm saving with no protocol.
          if (protocols.hasChild("IP_UNICAST") || protocols.hasChild("SLP_MULTICAST"))
          {
            // The service returns the profile ID. After an Add this turns the "NewProfile"
            // placeholder into the real ID used for Get and Set.
            _profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add(op).add(settings))).stringValue();

            if (_newProfile)
            {
              _newProfile = false;
              // Event 1 carries the new ID so that listeners can retarget from the placeholder.
              SwingUtilities.invokeLater(new Runnable() { public void run() { eventOccurred(DiscoveryProfilePanel.this, _profile, 1); } });
            }
          }
          else if (JOptionPane.showConfirmDialog(DiscoveryProfilePanel.this, VisualProxy._labels.getString("ApplyProfileConfirmation"),
                                                 VisualProxy._labels.getString("Apply"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
          {
            _profile = _conduit.callRule("CallService", new ListElem().add("Discovery").add("Configure").add(new ListElem().add(op).add(settings))).stringValue();

            if (_newProfile)
            {
              _newProfile = false;
              SwingUtilities.invokeLater(new Runnable() { public void run() { eventOccurred(DiscoveryProfilePanel.this, _profile, 1); } });
            }
          }
          else
          {
            // Reset baseline - no op, no apply.
            eventOccurred(DiscoveryProfilePanel.this, new String(), 9);
            // When the user declines, nothing is saved, but the sync is still reported as finished
            // below.
            _applyButton.setEnabled(false);
            eventOccurred(DiscoveryProfilePanel.this, new String(), 1);
          }

          _syncMonitor.finalCall();
        }
        catch (RuleException de)
        {
          // Could be contact issue, could be not in service.
          _syncMonitor.ruleFailed(de);
          // The failure is reported through the monitor. The panel's fields keep the user's edits.
          de.printStackTrace();
        }
      }
    });

    // Re-disable Apply.
    eventOccurred(this, new String(), 3);
  }

  /**
   *
   * Start up the discovery process. Just go to it, and record at the class level that we're on it, for
   * Stop.
   *
   * @param none
   * @return void
   *
   */
  protected void onStart()
  {
    // The buttons are switched before any server work, so Stop is available even while the profile
    // is still being saved.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Buh Bye, Start! We be stopping.
        _startButton.setEnabled(false);
        _stopButton.setEnabled(true);
      }
    });

    // OK, things are cool in the UI. Now sync the profile.
    _conduit.post(new Runnable()
      {
        public void run()
        {
          try
          {
            // Event 11 starts the throbber and event 12 stops it. "this" here is the Runnable.
            eventOccurred(this, new String(), 11);
            eventOccurred(this, VisualProxy._labels.getString("StartingDiscovery"), 7);

            // The profile is saved first, so the run uses the current settings. synchronize()
            // itself posts, so the save may still be pending when the run starts.
            synchronize();

            // A fresh task ID is requested for each run. It is kept so that onStop() can cancel
            // this specific task.
            StringElem discoveryId = (StringElem)_conduit.callRule("CallService", new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));
            MapElem startSettings = new MapElem();
            startSettings.addChild("taskId", discoveryId);
            startSettings.addChild("type", new StringElem("profile"));
            startSettings.addChild("profileId", new StringElem(_profile));
            _activeDiscoveryId = discoveryId.stringValue();

            // The observers are registered before the run call, so no early status or device event
            // is missed.
            _conduit.addObserver(DISCOVERY_SERVICE, "taskStatus", DiscoveryProfilePanel.this);
            _conduit.addObserver("deviceFactory", "deviceRemoved", DiscoveryProfilePanel.this);
            _conduit.addObserver("deviceFactory", "newDevice", DiscoveryProfilePanel.this);

            _conduit.callRule("CallService", new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(startSettings)));

          }
          catch (OutputConduitException e)
          {
            // Show we're done
            eventOccurred(this, new String(), 12);

            // Start stays disabled and Stop stays enabled after this failure, because the buttons
            // are not reset.
            eventOccurred(this, VisualProxy._labels.getString("DiscoveryFailed"), 5);
          }
        }
      });
    }

  /**
   *
   * Stop the discovery process. Get the ID from the class level and stop it.
   *
   * @param none
   * @return void
   *
   */
  protected void onStop()
  {
    // Don't forget to stop listening for discovered devices when done!
    RemoveObserverAdapter removeAdapter = new RemoveObserverAdapter();
    // The observers are removed before the stop is requested, so the final "stopped" status never
    // reaches event(). The cleanup and button reset are therefore done by methodSucceeded below.
    _conduit.removeObserver(DISCOVERY_SERVICE, "taskStatus", this, removeAdapter);
    _conduit.removeObserver("deviceFactory", "deviceRemoved", this, removeAdapter);
    _conduit.removeObserver("deviceFactory", "newDevice", this, removeAdapter);

    // Stop the throbber.
    eventOccurred(this, new String(), 12);

    // Ask the discovery service to stop the active task.
    ListElem stopSettings = new ListElem().add("Stop").add(new ListElem().add(new StringElem(_activeDiscoveryId)));

    // This is asynchronous. The result comes back through the listener, not as a return value.
    _conduit.callMethod(DISCOVERY_SERVICE, "Control", stopSettings, new MethodListener()
    {
      public void methodFailed(MethodException e)
      {
        // On failure the observers are already gone and Start stays disabled.
        eventOccurred(DiscoveryProfilePanel.this, VisualProxy._labels.getString("ErrorCancellingDiscovery"), 5);
      }

      public void methodSucceeded(String objName, String eventName, ListElem args, Element result)
      {
        // The panel is re-enabled before the status is posted, and setEnabled also turns Apply
        // off.
        setEnabled(true);

        _bSynchronizing = false;
        eventOccurred(this, new String(), 3);
        eventOccurred(DiscoveryProfilePanel.this, VisualProxy._labels.getString("FinishedCancellingDiscovery"), 7);

        // Stop the throbber.
        eventOccurred(this, new String(), 12);

        SwingUtilities.invokeLater (new Runnable ()
                                    { public void run() { _startButton.setEnabled(true); _stopButton.setEnabled(false); } });
      }
    });
  }

  /**
   *
   * Constructor. Takes the profile from the "Target" parameter.
   *
   * @param conduit OutputConduit - output conduit
   * @param params Hashtable - the parameters from the selection event
   * @returns void
   */
  public DiscoveryProfilePanel (OutputConduit conduit, Hashtable params)
  {
    // A missing "Target" gives null, which fails in the primary constructor.
    this(conduit, (String)params.get("Target"));
  }

  /**
   *
   * Constructor. If no parameters, it's a new profile.
   *
   * @param conduit OutputConduit - output conduit
   * @returns void
   */
  public DiscoveryProfilePanel (OutputConduit conduit)
  {
    // An empty-argument panel is a new profile, with its name generated in initialize().
    this(conduit, "NewProfile");
  }

  /**
   *
   * Constructor. Set everything up and register with the profile proxy for events.
   *
   * @param conduit OutputConduit - output conduit
   * @param profile String - the profile ID
   * @returns void
   */
  private DiscoveryProfilePanel (OutputConduit conduit, String profile)
  {
    super (conduit);

    _profile = profile;
    // A "CopyOf<id>" target loads profile <id> but is saved as a new one.
    _newProfile = _profile.startsWith ("NewProfile") || _profile.startsWith ("CopyOf");

    if (_profile.startsWith ("CopyOf"))
    {
      // For example, "CopyOf42" becomes "42", which is the ID fetched in initialize().
      _profile = _profile.substring ("CopyOf".length ());
    }

    setLayout(new BorderLayout());
    setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));


    // The fields start disabled and are enabled once initialize() has loaded or named the profile.
    _nameLabel.setEnabled (false);
    _name.getDocument ().addDocumentListener  (this);
    _name.setEnabled (false);

    _descriptionLabel.setEnabled (false);
    _description.getDocument ().addDocumentListener (this);
    _description.setEnabled (false);

    JPanel setupGrid = new JPanel ();
    setupGrid.setLayout (new GridBagLayout ());
    GridBagConstraints c = new GridBagConstraints ();
    c.insets = new Insets (0, 0, 5, 5);
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridy = 0;
    c.gridx = 0;
    c.weightx = 0;
    c.weighty = 0;
    setupGrid.add (_nameLabel, c);
    c.weightx = 1;
    c.gridx++;
    setupGrid.add (_name, c);
    c.gridx++;
    c.weightx = 1;
    c.gridx = 0;
    c.gridy++;
    c.weightx = 0;
    c.weighty = 1;
    setupGrid.add (_descriptionLabel, c);
    c.gridx++;
    c.weightx = 1;
    setupGrid.add (_description, c);
    c.gridx++;
    c.weightx = 1;
    add (setupGrid, BorderLayout.NORTH);

    // Get the profile proxy.
    _profileProxy = _conduit.requestVisualProxy ("clientui.device.discovery.DiscoveryTabs");

    // Listen for the changes so we know when to activate things.
    _profileProxy.registerForEvent(4, this);
    _profileProxy.registerForEvent(5, this);        // error status
    _profileProxy.registerForEvent(6, this);
    _profileProxy.registerForEvent(7, this);        // New information - show a new label
    _profileProxy.registerForEvent(8, this);        // New information - update an existing label
    _profileProxy.registerForEvent(11, this);       // throbber
    _profileProxy.registerForEvent(12, this);       // throbber

    // Events 2 and 3 from the tabs feed the Apply logic in eventOccurred.
    _profileProxy.registerForEvent (2, this);
    _profileProxy.registerForEvent (3, this);

    // The cast assumes that the returned proxy is also a Swing component.
    add(new JScrollPane((Component)_profileProxy), BorderLayout.CENTER);

    JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    _startButton = new MVPButton("Start");
    _startButton.setEnabled(false);
    _startButton.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent event) { onStart(); } });
    leftPanel.add(_startButton);

    _stopButton = new MVPButton("Stop");
    _stopButton.setEnabled(false);
    _stopButton.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent event) { onStop(); } });
    leftPanel.add(_stopButton);

    JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    rightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    _applyButton = new MVPButton("Apply");
    _applyButton.setEnabled(false);
    // Apply saves, and then enables Start right away without waiting for the save to complete.
    _applyButton.addActionListener(new ActionListener()
      { public void actionPerformed(ActionEvent event)
          {
            DiscoveryProfilePanel.this.synchronize();
            _startButton.setEnabled(true);
          }});
    rightPanel.add(_applyButton);

    JPanel mainPanel = new JPanel(new GridLayout(1, 2));
    mainPanel.setBackground (Color.white);
    mainPanel.add(leftPanel);
    mainPanel.add(rightPanel);
    add (mainPanel, BorderLayout.SOUTH);
  }
}
