package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The status of the policies being applied (ApplyDevicePolicies): a row for each device (device,
 * policy, status) as the policy service reports it ("progress": {taskId, targetId, results: {state
 * SUCCESS|WARNING|ERROR, results: {setting: label key of why the device refused it}}, userData:
 * {policyName, policyType}}). When a run ends ("taskStatus" [complete, taskId]) the page may apply
 * again. Only the page's devices are reported (the owner knows their names) unless all is set;
 * runs holds the name of the policy of each run reported, by task id.
 */
public class ApplyPolicyStatusPanel extends JTable implements EventListener
{
   OutputConduit _conduit;
   ApplyDevicePolicies _owner;
   Hashtable _runs;
   boolean _all;

   public ApplyPolicyStatusPanel(OutputConduit conduit, ApplyDevicePolicies owner, Hashtable runs, boolean all)
   {
      // Rows are read-only.
      super(new DefaultTableModel(new Object[] { VisualProxy._labels.getString("Device"), VisualProxy._labels.getString("Policy"),
         VisualProxy._labels.getString("Status") }, 0)
      {
         public boolean isCellEditable(int row, int column)
         {
            return false;
         }
      });
      _conduit = conduit;
      _owner = owner;
      _runs = runs;
      _all = all;
      // Both observers are removed in shutDown.
      _conduit.addObserver(ApplyDevicePolicies.DEVICE_POLICY_SERVICE, "progress", this, new AddObserverAdapter());
      _conduit.addObserver(ApplyDevicePolicies.DEVICE_POLICY_SERVICE, "taskStatus", this, new AddObserverAdapter());
   }

   public void event(String objName, String eventName, Element data)
   {
      // Progress without results.state is skipped.
      if (eventName.equals("progress") && data.getChild("results").hasChild("state"))
      {
         String device = _owner.getDeviceName(data.getChild("targetId").stringValue());
         // Devices the owner does not know are dropped, unless all is set, in which case they show
         // by their targetId.
         if ((device == null) && !_all)
            return;
         if (device == null)
            device = data.getChild("targetId").stringValue();
         String policy = data.getChild("userData").getChild("policyName").stringValue();
         String type = data.getChild("userData").getChild("policyType").stringValue();
         // The task is recorded so its "complete" status is recognised. The table is shared with
         // the owner.
         _runs.put(data.getChild("taskId").stringValue(), policy);

         // Only ERROR counts as not applied. WARNING counts as applied.
         String status = VisualProxy._labels.getString(data.getChild("results").getChild("state").stringValue().equals("ERROR") ? "PolicyNotApplied" : "PolicyApplied");
         Element refused = data.getChild("results").getChild("results");
         // Each refused setting adds a clause, for example "Applied; X could not be applied to Y:
         // reason".
         for (Enumeration e = refused.getChildNames(); e.hasMoreElements();)
         {
            String setting = (String) e.nextElement();
            status += "; " + MessageFormat.format(VisualProxy._labels.getString("XCouldNotBeAppliedToYZ"), new Object[] {
               PolicyTree.formatSettingName(type, setting), device, VisualProxy._labels.getString(refused.getChild(setting).stringValue()) });
         }
         addRow(new Object[] { device, policy, status });
      }
      else if (eventName.equals("taskStatus") && data.getChild(0).stringValue().equals("complete")
         && _runs.containsKey(data.getChild(1).stringValue()))
      {
         // Removing the task means its completion is handled once, even if the status repeats.
         final String policy = (String) _runs.remove(data.getChild(1).stringValue());
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               _owner.eventOccurred(_owner, VisualProxy._labels.getString("FinishedApplyingPolicy") + ": " + policy, 7);
               _owner.applyFinished();
            }
         });
      }
   }

   void addRow(final Object[] row)
   {
      // Events arrive off the event thread, so rows are added there. The new last row is scrolled
      // into view.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            ((DefaultTableModel) getModel()).addRow(row);
            scrollRectToVisible(getCellRect(getRowCount() - 1, 0, true));
         }
      });
   }

   public void shutDown()
   {
      _conduit.removeObserver(ApplyDevicePolicies.DEVICE_POLICY_SERVICE, "progress", this, new RemoveObserverAdapter());
      _conduit.removeObserver(ApplyDevicePolicies.DEVICE_POLICY_SERVICE, "taskStatus", this, new RemoveObserverAdapter());
   }
}
