/*
 * Adds Apply and Undo buttons to NetwareSettingsPanel when the inherited flag is set. The buttons
 * follow events the superclass accepts: type 2 enables both and type 3 disables both. Apply calls
 * synchronize(). Undo calls refresh() and then fires type 3.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ApplyNetwareSettingsPanel extends NetwareSettingsPanel{
  MVPButton _undoButton;
  MVPButton _applyButton;

  /**
   * Only acts when super.eventOccurred accepts the event; otherwise it returns false and leaves
   * the buttons untouched.
   */
  public boolean eventOccurred(Object source, Object data, int type){
    if(super.eventOccurred(source, data, type)){
      if(type == 2){
        if(isIndicatorLightGreen(source)){
          if (_applyButton != null){
            _applyButton.setEnabled(true);
          }
        } else {
          if (_applyButton != null){
            _applyButton.setEnabled(true);
          }
        }
        if (_undoButton != null){
          _undoButton.setEnabled(true);
        }
      } else if(type == 3){
        if (_applyButton != null || _undoButton != null){
          _applyButton.setEnabled(false);
          _undoButton.setEnabled(false);
        }
      }

      return true;
    } else {
      return false;
    }
  }

  public boolean getScrollableTracksViewportHeight() { return true;}
  public boolean getScrollableTracksViewportWidth() { return true;}

  /**
   * After a reload there are no pending edits, so both buttons are disabled if they exist.
   */
  public void refresh(){
    super.refresh();
    if (_applyButton != null && _undoButton != null){
      _applyButton.setEnabled(false);
      _undoButton.setEnabled(false);
    }
  }

  public void setEnabled(boolean value) {
    super.setEnabled(value);
    if (_applyButton != null || _undoButton != null){
      // For example, setEnabled(true) while _dirty is false still leaves both buttons disabled.
      _applyButton.setEnabled(value && _dirty);
      _undoButton.setEnabled(value && _dirty);
    }
  }

  public ApplyNetwareSettingsPanel(OutputConduit conduit, Hashtable controlList) {
    super(conduit, controlList);

    setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 0));

    // When flag is false, no buttons are created and both fields stay null, which is why the other
    // methods check for null.
    if (flag){
      // Assumes the first child component is a JPanel.
      JPanel buttonPanel = (JPanel)this.getComponent(0); //the buttons go into the first component
      _applyButton = new MVPButton("Apply");
      _applyButton.setEnabled(false);
      _applyButton.addActionListener(new ActionListener () {
        public void actionPerformed(ActionEvent event) { synchronize(); }
      });
      _undoButton = new MVPButton("Undo");
      _undoButton.setEnabled(false);
      _undoButton.addActionListener(new ActionListener () {
        public void actionPerformed(ActionEvent event) {
          refresh();
          // Firing type 3 after reloading disables both buttons, provided the superclass accepts
          // the event.
          eventOccurred(this, new String(), 3);
        }
      });
      // Undo goes in at index 0 and Apply at index 1, ahead of any existing children.
      buttonPanel.add(_undoButton, 0);
      buttonPanel.add(_applyButton, 1);
    }
  }
}
