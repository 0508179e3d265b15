/*
 * A panel with a combo box for the per-user apply-changes policy that ApplyDialog reads, mirroring
 * the stored value and writing it back on synchronize. initialize looks up the persistent-data
 * object, observes the setting and loads its current value through event, which records it as
 * "lastValue" and updates the combo box on the Swing thread. A user selection raises event code 2;
 * refresh restores "lastValue" and synchronize writes the selection only when it differs from
 * "lastValue", each then raising event code 3.
 */
package com.dranotia.clientui;

import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class ApplyDialogAux extends MVPanel implements EventListener, ActionListener {
   String _persistentData;
   MVPComboBox _applyChangesAction;

   public void actionPerformed(ActionEvent event) {
      // Any user selection marks the panel as changed with event code 2.
      eventOccurred(this, new String(), 2);
   }

   public void event(String objName, String eventName, Element event) {
      final int value = event.intValue();

      // "lastValue" is the last value seen from the server: the baseline refresh reverts to and
      // synchronize compares against.
      _applyChangesAction.putClientProperty("lastValue", new Integer(value));

      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // The listener is detached while the index is set so a server-side update does not
            // raise event 2 as if the user had chosen it; the box stays disabled until the first
            // value arrives here.
            _applyChangesAction.removeActionListener(ApplyDialogAux.this);
            _applyChangesAction.setSelectedIndex(value);
            _applyChangesAction.addActionListener(ApplyDialogAux.this);
            _applyChangesAction.setEnabled(true);
         }
      });
   }

   public void initialize() {
      try {
         _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

         _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", this);

         try {
            event(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", 
                  _conduit.callMethod(_persistentData, 
                                      "getData", 
                                      new ListElem().add("MarkVision").add("PersonalSettings.ApplyChangesAction")));
         } catch (MethodException e) {
            // If the stored value cannot be read, index 0 (Prompt) is shown and recorded as
            // "lastValue".
            event(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", new IntegerElem(0));
         }

      } catch (OutputConduitException e) {

      }

   }

   public void refresh() {
      _applyChangesAction.removeActionListener(this);
      // Needs event to have stored "lastValue" first; the listener is detached so reverting does
      // not raise event 2.
      _applyChangesAction.setSelectedIndex(((Integer)_applyChangesAction.getClientProperty("lastValue")).intValue());
      _applyChangesAction.addActionListener(this);
      eventOccurred(this, new String(), 3);      
   }

   public void shutDown() {
      super.shutDown();

      try {
         _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ApplyChangesAction", this, new RemoveObserverAdapter());
      } catch (NullPointerException e) {
         // ignore
      }
   }

   public void synchronize(SynchronizationListener listener) {
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);      

      // Writes only on a real change: for example "lastValue" 0 with Always selected (index 1)
      // sends putData with 1, while equal values make no call and leave finalCall alone to finish
      // the monitor.
      if (_applyChangesAction.getSelectedIndex() != ((Integer)_applyChangesAction.getClientProperty("lastValue")).intValue()) {
         monitor.incrementCalls();      

         _conduit.callMethod(_persistentData, 
                             "putData", 
                             new ListElem().add("MarkVision").add("PersonalSettings.ApplyChangesAction").add(_applyChangesAction.getSelectedIndex()), 
                             monitor);
      }

      // Called after any putData has been counted with incrementCalls.
      monitor.finalCall();

      eventOccurred(this, new String(), 3);      
   }

   public ApplyDialogAux(OutputConduit conduit) {
      super(conduit);
      setLayout(new FlowLayout(FlowLayout.LEFT));

      setBackground(Color.white);

      _applyChangesAction = new MVPComboBox(new Object[] { VisualProxy._labels.getString("Changes.Prompt"),
                                                           VisualProxy._labels.getString("Changes.Always"),
                                                           VisualProxy._labels.getString("Changes.Never") });
      _applyChangesAction.addActionListener(this);  
      _applyChangesAction.setEnabled(false);
      add(new MVPLabel("ApplyChangesAction", _applyChangesAction));
      add(_applyChangesAction);  
   }

}
