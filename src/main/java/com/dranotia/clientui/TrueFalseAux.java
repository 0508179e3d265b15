package com.dranotia.clientui;

import com.dranotia.util.MVPCheckBox;

import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * A class to auxillary methods needed by TrueFalsePanel.
 *
 */
abstract public class TrueFalseAux extends MVPanel
    implements ActionListener{

  String _persistentData;
  String _type;
  String _dataKey;
  MVPCheckBox _checkBox;

  /**
   * Catch events in button pushes.
   * <p>
   * Implements <code>ActionListener</code> interface.
   */
  public void actionPerformed(ActionEvent evt) {
    // Event 2 marks the panel dirty. The action listener is removed while the box is set
    // programmatically so that no spurious event 2 is fired.
    eventOccurred(this, new String(), 2);
  }

  /**
   * @see VisualProxy#initialize()
   */
  public void initialize() {
    try {
      // This runs off the Swing thread, and the checkbox is only touched through invokeLater. If
      // the rule fails, the box stays disabled and "lastValue" takes its initial state.
      _persistentData = _conduit.callRule("GetPersistentData",
                                    new ListElem().add(_type)).stringValue();
      final boolean value;
      try {
        value = _conduit.callMethod(_persistentData, "getData",
                           new ListElem().add("MarkVision").add(
                                          _dataKey)).booleanValue();
        // Detaching the listener stops setSelected from firing event 2. "lastValue" holds the
        // server state that isChanged and synchronize compare against.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            _checkBox.removeActionListener(TrueFalseAux.this);
            _checkBox.putClientProperty("lastValue", new Boolean(value));
            _checkBox.setSelected(value);
            _checkBox.addActionListener(TrueFalseAux.this);
            _checkBox.setEnabled(true);
            _checkBox.repaint();
          }
        });
      }
      catch (MethodException e) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // The constructor's initial state is taken as the baseline, so the box becomes usable
            // even without server data.
            _checkBox.putClientProperty("lastValue",
                                        new Boolean(_checkBox.isSelected()));
            _checkBox.setEnabled(true);
          }
        });
      }
    }
    catch (RuleException e) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          _checkBox.putClientProperty("lastValue",
                                      new Boolean(_checkBox.isSelected()));
        }
      });
    }
  }

  /**
   * See {@link VisualProxy#refresh}.
   */
  public void refresh() {
    _checkBox.removeActionListener(this);
    // Throws NullPointerException if "lastValue" has not been set yet, that is before initialize
    // or setSelected.
    _checkBox.setSelected(((Boolean)_checkBox.
                          getClientProperty("lastValue")).booleanValue());
    _checkBox.addActionListener(this);
  }

  /**
   * @see VisualProxy#synchronize
   */
  public void synchronize(SynchronizationListener l) {
    // The one-argument-pair constructor disables this panel until the monitor reports success or
    // failure.
    SynchronizationMonitor sMon = new SynchronizationMonitor(this, l);
    if (_checkBox.isSelected() !=
        ((Boolean)_checkBox.getClientProperty("lastValue")).booleanValue()) {
      // Counted before the call, so an immediate callback cannot bring the count to 0 early.
      sMon.incrementCalls();
      _conduit.callMethod(_persistentData, "putData", new ListElem().
                          add("MarkVision").add(_dataKey).
                          add(_checkBox.isSelected()), sMon);
      _checkBox.putClientProperty("lastValue",
                                  new Boolean(_checkBox.isSelected()));
    }
    // With no change this alone brings the count to 0 and reports success synchronously.
    sMon.finalCall();
    // The panel reports itself clean right away, without waiting for putData to finish.
    eventOccurred(this, new String(), 3);
  }

  /**
   * Indicate whether the checkbox is selected.
   *
   * @return true if the checkbox is selected and false otherwise
   */
  public boolean isSelected() {
    return _checkBox.isSelected();
  }

  /**
   * Set the label for the checkbox.
   *
   * @param text the label for the checkbox
   */
  public void setTextLiteral(String text) {
    _checkBox.setTextLiteral(text);
  }

  /**
   * @see VisualProxy#setEnabled
   */
  public void setEnabled(boolean b) {
    _checkBox.setEnabled(b);
  }

  /**
   * Set the state of the checkbox.
   * @param bool The state to which the checkbox should be set in non-edit mode
   */
  public void setSelected(boolean bool) {
    _checkBox.removeActionListener(this);
    // The new value also becomes the baseline, so after this call isChanged returns false.
    _checkBox.putClientProperty("lastValue", new Boolean(bool));
    _checkBox.setSelected(bool);
    _checkBox.addActionListener(this);
    _checkBox.repaint();
  }

  /**
   * @see VisualProxy#isChanged
   */
  public boolean isChanged() {
    // Needs "lastValue" to be set, the same as refresh.
    return (_checkBox.isSelected() !=
        ((Boolean)_checkBox.getClientProperty("lastValue")).booleanValue());
  }

  /**
   * Construct the panel.
   * @param oc The parent of this panel
   * @param type The value to pass to GetPersistentData
   * @param title The title which to assign to the checkbox
   * @param dataKey The key for the putData method
   * @param isSelected The initial state of the checkbox
   */
  public TrueFalseAux(OutputConduit oc, String type, String title,
                      String dataKey, boolean isSelected) {
    super(oc);
    
    _dataKey = dataKey;
    _type = type;

    setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));    
    setBackground(Color.white);

    _checkBox = new MVPCheckBox(title);
    // Kept disabled until initialize has loaded the stored value.
    _checkBox.setEnabled(false);
    _checkBox.setSelected(isSelected);
    _checkBox.addActionListener(this);
    _checkBox.setBackground(getBackground());
    add(_checkBox);
  }
}
