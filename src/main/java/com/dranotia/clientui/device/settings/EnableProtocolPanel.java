/*
 * Shows and edits whether one transport protocol is enabled on one or more targets, given as a
 * semicolon-separated list. The constructor reads Target, Protocol and ReadOnly from the table and
 * shows a "--" placeholder label. initialize asks the conduit for each target's checkDisable flag,
 * then on the Swing event thread either puts in a Yes/No checkbox or rewrites the label, firing
 * event 10 in each branch. Toggling the checkbox marks the panel dirty and fires event 2.
 * synchronize then sends changeProtocolState to every target and fires event 3.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MDCheckBox;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class EnableProtocolPanel extends MVPanel {
   String _protocol;
   String _target;
   MDCheckBox _enable;
   /**
    * Set by the checkbox listener and cleared by synchronize; synchronize sends calls only while
    * this is true.
    */
   boolean _dirty = false;
   boolean _readonly;

   public String getTitle() {
      return this.toString();
   }

   public void initialize() {
      try {
         StringTokenizer tokenizer = new StringTokenizer(this._target, ";");
         // With target "a;b" and protocol "p", this collects
         // "a.configuration.transportProtocol.p.checkDisable" and the same path for "b".
         Vector vector = new Vector(tokenizer.countTokens(), 1);

         while(tokenizer.hasMoreTokens()) {
            vector.addElement(tokenizer.nextToken() + ".configuration.transportProtocol." + this._protocol + ".checkDisable");
         }

         // Editable only if not read-only and every target reports a true checkDisable value
         boolean isChangeable = !this._readonly;
         Enumeration dataEnumeration = this._conduit.getData(vector).elements();

         // Stops at the first false value; if no data comes back, editability is just the inverse
         // of _readonly.
         while(dataEnumeration.hasMoreElements() && isChangeable) {
            isChangeable = ((Element)dataEnumeration.nextElement()).booleanValue();
         }

         if (isChangeable) {
            this._enable = new MDCheckBox("Yes", "No");
            this._enable.setBackground(Color.white);
            // The current enabled state is read only for a single target; with several targets the
            // checkbox keeps whatever state it was created with.
            if (this._target.indexOf(";") == -1) {
               this._enable.setSelected(this._conduit.getData(this._target + ".configuration.transportProtocol." + this._protocol + ".enabled").booleanValue());
            }

            this._enable.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                  EnableProtocolPanel.this._dirty = true;
                  EnableProtocolPanel.this.eventOccurred(EnableProtocolPanel.this, new String(), 2);
               }
            });
            // Component changes are deferred to the event thread; removeAll drops the placeholder
            // label before the checkbox goes in.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  EnableProtocolPanel.this.removeAll();
                  EnableProtocolPanel.this.add(EnableProtocolPanel.this._enable, "Center");
                  EnableProtocolPanel.this.revalidate();
                  EnableProtocolPanel.this.repaint();
                  EnableProtocolPanel.this.putClientProperty("Editable", new Boolean(true));
                  EnableProtocolPanel.this.eventOccurred(EnableProtocolPanel.this, new String(), 10);
               }
            });
         } else if (this._target.indexOf(";") == -1) {
            final boolean enabled = this._conduit.getData(this._target + ".configuration.transportProtocol." + this._protocol + ".enabled").booleanValue();
            // Component 0 is still the placeholder label from the constructor, since the checkbox
            // is only added in the editable branch.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ((JLabel)EnableProtocolPanel.this.getComponent(0)).setText(VisualProxy._labels.getString(enabled ? "Yes" : "No"));
                  EnableProtocolPanel.this.revalidate();
                  EnableProtocolPanel.this.repaint();
                  EnableProtocolPanel.this.eventOccurred(EnableProtocolPanel.this, new String(), 10);
               }
            });
         } else {
            // Several targets that cannot all be changed share no single state, so the label shows
            // NotConfigurable in the indeterminate font.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  ((JLabel)EnableProtocolPanel.this.getComponent(0)).setText(VisualProxy._labels.getString("NotConfigurable"));
                  ((JLabel)EnableProtocolPanel.this.getComponent(0)).setFont(ControlFactory.INDETERMINATE_FONT);
                  EnableProtocolPanel.this.revalidate();
                  EnableProtocolPanel.this.repaint();
                  EnableProtocolPanel.this.eventOccurred(EnableProtocolPanel.this, new String(), 10);
               }
            });
         }
      } catch (GetDataException e) {
         // If a fetch fails, the placeholder stays as it is, but event 10 is still sent.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               EnableProtocolPanel.this.eventOccurred(EnableProtocolPanel.this, new String(), 10);
            }
         });
      }

   }

   public void setEnabled(boolean isEnabled) {
      super.setEnabled(isEnabled);

      // Passes the state to the child currently held, either the label or the checkbox; the three
      // setters below do the same.
      for(int index = 0; index < this.getComponentCount(); ++index) {
         this.getComponent(index).setEnabled(isEnabled);
      }

   }

   public void setFont(Font font) {
      super.setFont(font);

      for(int index = 0; index < this.getComponentCount(); ++index) {
         this.getComponent(index).setFont(font);
      }

   }

   public void setBackground(Color color) {
      super.setBackground(color);

      for(int index = 0; index < this.getComponentCount(); ++index) {
         this.getComponent(index).setBackground(color);
      }

   }

   public void setForeground(Color color) {
      super.setForeground(color);

      for(int index = 0; index < this.getComponentCount(); ++index) {
         this.getComponent(index).setForeground(color);
      }

   }

   public void synchronize(SynchronizationListener listener) {
      // Every call is counted with incrementCalls before it is dispatched, and finalCall runs
      // after the loop even when nothing was sent.
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
      if (this._dirty) {
         // One "Yes"/"No" element is shared by every target's argument list, which holds this
         // state and false.
         StringElem elem = new StringElem(this._enable.isSelected() ? "Yes" : "No");
         StringTokenizer tokenizer = new StringTokenizer(this._target, ";");

         while(tokenizer.hasMoreTokens()) {
            monitor.incrementCalls();
            this._conduit.callMethod(tokenizer.nextToken() + ".configuration.transportProtocol." + this._protocol, "changeProtocolState", (new ListElem()).add(elem).add(false), monitor);
         }

         // The flag is cleared as soon as the calls are dispatched, not when they complete.
         this._dirty = false;
         this.eventOccurred(this, new String(), 3);
      }

      monitor.finalCall();
   }

   public String toString() {
      // The checkbox state is translated through the labels table; without a checkbox, the label's
      // current text is used. getTitle returns this value.
      return this._enable != null ? VisualProxy._labels.getString(this._enable.isSelected() ? "Yes" : "No") : ((JLabel)this.getComponent(0)).getText();
   }

   public EnableProtocolPanel(OutputConduit outputConduit, Hashtable table) {
      super(outputConduit);
      this._target = (String)table.get("Target");
      this._protocol = (String)table.get("Protocol");
      // ReadOnly must be present in the table as a Boolean, or this cast and unboxing fail.
      this._readonly = ((Boolean)table.get("ReadOnly")).booleanValue();
      this.setLayout(new BorderLayout());
      this.setBackground(Color.white);
      this.add(new JLabel("--"), "Center");
      this.putClientProperty("Editable", new Boolean(false));
   }
}
