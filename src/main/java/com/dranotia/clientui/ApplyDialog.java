/*
 * Asks the user whether to apply a VisualProxy's pending changes, or acts without asking,
 * according to a per-user apply policy stored on the server. The constructor calls the
 * "GetPersistentData" rule and blocks on _sync. ruleSucceeded then calls getData for the stored
 * policy, and methodSucceeded or either failure callback sets _applyPolicy and wakes the
 * constructor. A prompt policy builds and shows a modal dialog, always calls onYes and never calls
 * onNo directly. onYes synchronizes the proxy and disposes once that ends, onNo reports event 3 to
 * the proxy and disposes, and dispose writes the radio button choice back while the dialog is
 * visible.
 */
package com.dranotia.clientui;

import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ApplyDialog extends MVPDialog implements MethodListener, RuleListener {

   /**
    * Name of the persistent-data object returned by the "GetPersistentData" rule; getData and
    * putData are called on it.
    */
   String _persistentData;
   OutputConduit _conduit;
   VisualProxy _proxy;
   /**
    * Set by onYes as soon as synchronization is requested and read through yesPressed.
    */
   boolean _yesPressed = false;
   /**
    * Monitor the constructor waits on until a rule or method callback has set _applyPolicy.
    */
   Object _sync = new Object();
   /**
    * Stored policy codes: 0 shows the dialog, 1 applies without asking, 2 discards without asking.
    */
   static final int CHANGES_PROMPT = 0;
   static final int CHANGES_ALWAYS = 1;
   static final int CHANGES_NEVER = 2;
   static final int DEFAULT_CHANGES_PROMPT = CHANGES_PROMPT;

   MVPRadioButton _promptApply;
   MVPRadioButton _alwaysApply;
   MVPRadioButton _neverApply;
   /**
    * Set by the callbacks before they notify _sync; a value other than the three codes falls to
    * the default branch and acts as never.
    */
   int _applyPolicy;

   public void dispose() {
      // The radio buttons exist only when the prompt branch built and showed the dialog, so the
      // write-back runs only while it is visible; with always or never the dialog was never shown
      // and this is skipped.
      if (isVisible() == true) {
         int val;
         if (_promptApply.isSelected()) {
            val = CHANGES_PROMPT; 
         } else if (_alwaysApply.isSelected()) {
            val = CHANGES_ALWAYS; 
         } else {
            val = CHANGES_NEVER;
         }

         // Stores the chosen code under the same key that getData read, so the next ApplyDialog
         // follows it; the outcome is dropped through a plain MethodAdapter.
         _conduit.callMethod(_persistentData, 
                             "putData", 
                             new ListElem().add("MarkVision").add("PersonalSettings.ApplyChangesAction").add(new IntegerElem(val)), 
                             new MethodAdapter());
      }

      super.dispose();
   }

   // begin MethodListener interface

   public void methodFailed(MethodException e) {
      // A failed getData, for example when no policy has been stored yet, falls back to prompting.
      _applyPolicy = CHANGES_PROMPT;
      synchronized(_sync) {
         // Wakes the constructor blocked in _sync.wait().
         _sync.notifyAll();
      }
   }

   public void methodSucceeded(String objName, String methodName, ListElem params, Element result) {
      // The stored value is used directly as the policy code; for example a stored 1 makes the
      // constructor call onYes without showing anything.
      _applyPolicy = result.intValue();

      synchronized(_sync) {
         _sync.notifyAll();
      }
   }

   // end MethodListener interface

   // begin RuleListener interface

   public void ruleFailed(RuleException e) {
      // If the persistent-data object cannot be obtained, the constructor neither prompts nor
      // applies but takes the onNo path.
      _applyPolicy = CHANGES_NEVER;
      synchronized(_sync) {
         _sync.notifyAll();
      }
   }

   public void ruleSucceeded(String ruleName, ListElem args, Element result) {
      // No notify here: the follow-up getData passes this dialog as its MethodListener, so
      // methodSucceeded or methodFailed is what finally wakes the constructor.
      _persistentData = result.stringValue();

      _conduit.callMethod(_persistentData, 
                          "getData", 
                          new ListElem().add("MarkVision").add("PersonalSettings.ApplyChangesAction"), 
                          this);

   }

   // end RuleListener interface

   public boolean yesPressed() {
      return _yesPressed;
   }

   protected void onNo() {
      // Reports event code 3 to the proxy with an empty name, the same code ApplyDialogAux raises
      // after refresh and synchronize.
      _proxy.eventOccurred(_proxy, new String(), 3);      
      dispose();
   }

   protected void onYes() {
      // dispose runs from the listener whether synchronization succeeds or fails, so the dialog
      // closes either way; _yesPressed is set once the request is made, not once it completes.
      _proxy.synchronize(new SynchronizationListener() {        
         public void synchronizationFailed(VisualProxy source) {
            dispose();
         }

         public void synchronizationSucceeded(VisualProxy source) {
            dispose();
         }            
      });
      _yesPressed = true;
   }

   protected void onDialogClose() {
      onNo();
   }

   public ApplyDialog(OutputConduit conduit, VisualProxy proxy) {
      // The owner is the proxy's top-level window only when that window is a Frame; otherwise null
      // is passed and the dialog has no owner.
      super((Frame)(((JComponent)proxy).getTopLevelAncestor() instanceof Frame ? ((JComponent)proxy).getTopLevelAncestor() : null));                
      _conduit = conduit;
      _proxy = proxy;

      // The rule is issued while holding _sync, so a callback on another thread can only notify
      // after wait has released the monitor; an InterruptedException ends the wait with
      // _applyPolicy still at its initial 0, which prompts.
      synchronized(_sync) {
         _conduit.callRule("GetPersistentData", new ListElem().add("user"), this);
         try {
            _sync.wait();
         } catch (InterruptedException e) { };
      }

      switch (_applyPolicy) {
         case CHANGES_PROMPT:               
            setTitle(LabelResourceManager.getLabelResource("Label").getString("ApplyChanges"));
      
            JPanel contentPane = (JPanel)getContentPane();
            contentPane.setLayout(new BorderLayout());
      
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
            JPanel userInputPanel = new JPanel();
            userInputPanel.setLayout(new BoxLayout(userInputPanel, BoxLayout.Y_AXIS));
            userInputPanel.setBorder(BorderFactory.createEtchedBorder());
      
            JPanel tmpPanel1 = new JPanel();
            tmpPanel1.setLayout(new FlowLayout());
            tmpPanel1.add(new MVPLabel("DoYouWantToApplyChanges"));
            userInputPanel.add(tmpPanel1);
      
            tmpPanel1 = new JPanel();
            tmpPanel1.setLayout(new FlowLayout());
      
            // Yes and No route to the same onYes and onNo that the always and never policies call
            // directly.
            AbstractButton yesButton = new MVPButton("Yes", MVPButton.DEFAULT_BUTTON);
            yesButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onYes();
               }
            });

            tmpPanel1.add(yesButton);
      
            AbstractButton noButton = new MVPButton("No", MVPButton.CANCEL_BUTTON);
            noButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onNo();
               }
            });

            tmpPanel1.add(noButton);
            userInputPanel.add(tmpPanel1);
      
            contentPane.add(userInputPanel, BorderLayout.CENTER);
      
            MVPRadioButtonGroup actionChangesGroup = new MVPRadioButtonGroup(); 
            JPanel optionsPanel = new JPanel();
            optionsPanel.setLayout(new GridBagLayout());
            optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
      
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            optionsPanel.add(new MVPLabel("AutomaticallyApplyChanges"), gbc);
      
            tmpPanel1 = new JPanel();
            tmpPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
      
            // Prompt is preselected because this branch runs only when the stored policy is
            // prompt.
            _promptApply = new MVPRadioButton("Prompt");
            _promptApply.setSelected(true);
            tmpPanel1.add(_promptApply);
            actionChangesGroup.add(_promptApply);

            _alwaysApply = new MVPRadioButton("Always");
            tmpPanel1.add(_alwaysApply);
            actionChangesGroup.add(_alwaysApply);

            _neverApply = new MVPRadioButton("Never");
            tmpPanel1.add(_neverApply);
            actionChangesGroup.add(_neverApply);
      
            gbc.weighty = 1.0;
            gbc.gridy = 1;
            optionsPanel.add(tmpPanel1, gbc);            
  
            contentPane.add(optionsPanel, BorderLayout.SOUTH);
      
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setResizable(false);
            // Modal, so the show call below blocks the constructor until the dialog is disposed.
            setModal(true);
      
            pack();
      
            // center the dialog around the control panel
            Window proxyFrame = (Window)((JComponent)proxy).getTopLevelAncestor();
     
            Dimension proxySize = proxyFrame.getSize();
            Dimension dialogSize = getSize();
            Point proxyLocation = proxyFrame.getLocationOnScreen();
            // Centres the dialog on the proxy's window: a 800x600 window at (100,50) and a 300x150
            // dialog give x = 100 + 250 = 350 and y = 50 + 225 = 275; a result at or below 0 is
            // clamped to 1.
            int x = proxyLocation.x + (proxySize.width - dialogSize.width)/2;
            int y = proxyLocation.y + (proxySize.height - dialogSize.height)/2;
            if (x <= 0) {
               x = 1;
            }
            if (y <= 0) {
               y = 1;
            }
     
            setLocation(x, y);
            show();
            break;
         case CHANGES_ALWAYS:
            // Nothing is shown: changes are synchronized at once and dispose skips the write-back
            // because the dialog was never visible.
            onYes();
            break;
         case CHANGES_NEVER:
         // Never and any unknown code discard through onNo.
         default:
            onNo();
            break;
      }
   }

}
