/*
 * Edits one device policy. initialize reads it from the DevicePolicy service through the
 * CallService rule, or starts a blank policy, and fills the fields on the Swing thread. load then
 * asks the service for the type's setting info and fills the PolicyTree. Edits to the fields, the
 * type box and the tree all go to changed, which sends event 2 and then 10 or 9. synchronize posts
 * Add or Set on the conduit thread and reports through a SynchronizationMonitor. The _loading flag
 * keeps changes made while a policy is being shown from counting as the user's.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The policy editor beside ManagePoliciesPanel (task DevicePoliciesManage): a policy's name,
 * type, description and settings (PolicyTree). Its target is a policy id, "NewPolicy", or
 * "CopyOf" and the id of the policy to copy; a new policy gets its type chosen, and its id
 * (announced with event 1) when it is first applied.
 */
public class PolicyPanel extends MVPanel implements ActionListener, DocumentListener
{
   /**
    * Index i of this array matches item i of the type combo box; this is used in both directions.
    */
   static final String[] TYPES = { "Printer", "PrintServer" };

   /** The policy edited; null until a new one is saved. */
   String _id;
   /** The policy read: the one edited or copied. */
   String _source;
   boolean _copy;
   /** Changes are not the user's while a policy or type is being shown. */
   boolean _loading = true;

   JTextField _name = new JTextField(25);
   JTextField _description = new JTextField(25);
   MVPComboBox _type = new MVPComboBox(new String[] { VisualProxy._labels.getString(TYPES[0]), VisualProxy._labels.getString(TYPES[1]) });
   PolicyTree _tree;

   public PolicyPanel(OutputConduit conduit, Hashtable params)
   {
      this(conduit, (String) params.get("Target"));
   }

   /** A new policy (the window takes its size from this one). */
   public PolicyPanel(OutputConduit conduit)
   {
      this(conduit, "NewPolicy");
   }

   PolicyPanel(OutputConduit conduit, String target)
   {
      super(conduit);
      _copy = target.startsWith("CopyOf");
      // Examples: "NewPolicy" gives _source and _id null; "CopyOfp12" gives _source "p12" and _id
      // null; "p12" gives both "p12".
      _source = target.equals("NewPolicy") ? null : _copy ? target.substring("CopyOf".length()) : target;
      _id = _copy ? null : _source;

      setLayout(new BorderLayout(0, 10));
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      JPanel fields = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(2, 0, 2, 5);
      c.fill = GridBagConstraints.HORIZONTAL;
      JComponent[] field = { _name, _type, _description };
      String[] label = { "Name", "Type", "Description" };
      // gridy doubles as the row index; each row puts a label at weight 0 and then its field at
      // weight 1, so the fields take the extra width.
      for (c.gridy = 0; c.gridy < field.length; c.gridy++)
      {
         c.weightx = 0;
         fields.add(new MVPLabel(label[c.gridy], field[c.gridy]), c);
         c.weightx = 1;
         fields.add(field[c.gridy], c);
      }
      add(fields, BorderLayout.NORTH);

      _tree = new PolicyTree(_conduit, new ControlFactory(), this);
      JScrollPane scroll = new JScrollPane(_tree);
      scroll.setPreferredSize(new Dimension(450, 350));
      add(scroll, BorderLayout.CENTER);

      _name.getDocument().addDocumentListener(this);
      _description.getDocument().addDocumentListener(this);
      _type.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // A user's type change reloads the tree for the new type with nothing checked. The
            // call from setSelectedIndex in initialize is skipped because _loading is still true.
            if (!_loading)
               load(TYPES[_type.getSelectedIndex()], null);
         }
      });
      // Stays disabled until load's event-thread step enables it.
      setEnabled(false);
   }

   public String getTitle()
   {
      return VisualProxy._labels.getString("DevicePoliciesManage");
   }

   public void initialize()
   {
      try
      {
         // A new policy starts blank with the first type and no settings.
         Element policy = new MapElem().add("policyName", "").add("policyType", TYPES[0]).add("policyDescription", "").add("settings", new MapElem());
         if (_source != null)
         {
            policy = policyService("Configure", new ListElem().add("Get").add(new MapElem().add("name", _source)));
            // A copy keeps the source's type and settings; only the name is changed, through the
            // CopyOfX label.
            if (_copy)
               policy.setChild("policyName", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"),
                  new Object[] { policy.getChild("policyName").stringValue() })));
         }
         final Element shown = policy;
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               _name.setText(shown.getChild("policyName").stringValue());
               _description.setText(shown.getChild("policyDescription").stringValue());
               // Any type other than TYPES[0] shows as index 1.
               _type.setSelectedIndex(shown.getChild("policyType").stringValue().equals(TYPES[0]) ? 0 : 1);
            }
         });
         // Called right after the field update is queued; load posts the tree read to the conduit
         // thread.
         load(policy.getChild("policyType").stringValue(), policy.getChild("settings"));
      }
      catch (OutputConduitException e)
      {
         // Event 5 carries the error message.
         eventOccurred(this, VisualProxy._labels.getString("ErrorLoadingPolicy"), 5);
      }
   }

   Element policyService(String operation, ListElem params) throws RuleException
   {
      return _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add(operation).add(params));
   }

   /** Shows the settings of a type, checked as the policy's settings say (null: none). */
   void load(final String type, final Element settings)
   {
      // Set before the post, so changes made while the tree reloads are ignored until the
      // event-thread step clears it.
      _loading = true;
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               _tree.loadDataForType(type, (MapElem) policyService("Configure",
                  new ListElem().add("GetSettingInfoByType").add(new ListElem().add(type))));
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // With null settings, every setting is left unchecked.
                     if (settings != null)
                        _tree.updateSettings(settings);
                     _loading = false;
                     setEnabled(true);
                     // a new or copied policy can be saved as it is
                     if (_id == null)
                        changed();
                  }
               });
            }
            catch (RuleException e)
            {
               // On failure _loading stays true and the panel stays disabled, so changed sends no
               // events.
               eventOccurred(PolicyPanel.this, VisualProxy._labels.getString("ErrorLoadingPolicy"), 5);
            }
         }
      });
   }

   /** The user changed the policy: it is to be applied, once it has a name and every checked setting a value. */
   void changed()
   {
      if (!_loading)
      {
         eventOccurred(this, new String(), 2);
         // Event 2 always comes first, then 10 when the trimmed name is non-empty and the tree is
         // complete, else 9. Example: a name of "   " gives 9.
         eventOccurred(this, new String(), (_name.getText().trim().length() > 0) && _tree.isComplete() ? 10 : 9);
      }
   }

   /** From the tree: a setting was checked, cleared or changed. */
   public void actionPerformed(ActionEvent e)
   {
      changed();
   }

   public void insertUpdate(DocumentEvent e)
   {
      changed();
   }

   public void removeUpdate(DocumentEvent e)
   {
      changed();
   }

   public void changedUpdate(DocumentEvent e)
   {
      changed();
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      _name.setEnabled(enabled);
      _description.setEnabled(enabled);
      // The type can be changed only until the policy has an id.
      _type.setEnabled(enabled && (_id == null));
      _tree.setEnabled(enabled);
   }

   /** Saves the policy: Add for a new one, whose id is then announced, or Set. */
   public void synchronize(SynchronizationListener listener)
   {
      // The name is saved trimmed; the description is saved as typed.
      final String name = _name.getText().trim();
      final MapElem policy = new MapElem().add("policyName", name).add("policyType", TYPES[_type.getSelectedIndex()])
         .add("policyDescription", _description.getText()).add("settings", _tree.getSettings());
      final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener,
         VisualProxy._labels.getString("ApplyingPolicyChanges") + ": " + name,
         VisualProxy._labels.getString("FinishedApplyingPolicyChanges") + ": " + name,
         VisualProxy._labels.getString("ErrorApplyingPolicyChanges") + ": " + name);
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               if (_id == null)
               {
                  // Add returns the new id. It is kept, so a later synchronize uses Set, and it is
                  // sent as event 1 on the event thread.
                  _id = policyService("Configure", new ListElem().add("Add").add(policy)).stringValue();
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        eventOccurred(PolicyPanel.this, _id, 1);
                     }
                  });
               }
               else
                  policyService("Configure", new ListElem().add("Set").add(policy.add("name", _id)));
               // Reached after either Add or Set.
               monitor.finalCall();
            }
            catch (RuleException e)
            {
               // A failure goes to the monitor; _id stays as it was, so a failed Add is tried as
               // Add again.
               monitor.ruleFailed(e);
            }
         }
      });
      // Event 3 is sent as soon as the save is posted, before it finishes.
      eventOccurred(this, new String(), 3);
   }
}
