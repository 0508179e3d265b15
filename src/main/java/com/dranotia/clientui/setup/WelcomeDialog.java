/*
 * Shows the setup welcome dialog and, on OK, opens the setup wizard with the steps chosen in the
 * welcome panel. A static table shared by every instance carries the side color, a line flag, the
 * disable-setup checkbox and its font; it is passed to the welcome panel, the dialog superclass
 * and the wizard. The checkbox state is loaded from global persistent data in the constructor and
 * saved on OK by a task posted to the conduit. The OK button follows the ready and not-ready
 * events.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MVWizardListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPCheckBox;

import core.ListElem;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JFrame;

public class WelcomeDialog extends MVDialog implements MVWizardListener {
  static ConfigResource _core = ConfigResourceManager.getConfigResource("Core");

  /**
   * Static, so "selectedSteps" written by onOk stays in the table for later instances.
   */
  static Hashtable _extraInfo;

  static MVPCheckBox _setupDisableCheckBox;
  MVWizard _setupWizard;

  static {
    _extraInfo = new Hashtable(2);

    // load the display color for the left hand side of the panel
    Color sideColor = new Color(148, 186, 222);
    _extraInfo.put("color", sideColor);
    _extraInfo.put("Color", sideColor);
    _extraInfo.put("Line", Boolean.TRUE);

    // One checkbox is shared by every instance, because it is created in the static block.
    _setupDisableCheckBox = new MVPCheckBox("DisableSetupDialog", false);
    _extraInfo.put("setupDisable", _setupDisableCheckBox);

    Font font = _setupDisableCheckBox.getFont();
    _extraInfo.put("font", font);
  }

  /**
   * Runs through _conduit.post; if saving fails, the error is only printed.
   */
  class PersistentDataConsumer implements Runnable {
    public void run() {
      try {
        // Store the preference.
        String global = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

        _conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(
            _setupDisableCheckBox.isSelected()));
      } catch (OutputConduitException e) {
        System.err.println(new StringBuffer("Fail to save the status of Setup Wizard disabling status: ").append(e)
            .toString());
        e.printStackTrace();
      }
    }
  }

  /**
   * Hides the dialog, queues the preference save, disables both buttons, then builds and shows the
   * wizard with the selected steps added to the shared table.
   */
  protected void onOk() {
    setVisible(false);

    _conduit.post(new PersistentDataConsumer());

    _okPressed = true;
    _synchronizing = false;

    _okButton.setEnabled(false);
    _cancelButton.setEnabled(false);

    _extraInfo.put("selectedSteps", ((WelcomePanel) _proxy).getSelectedSteps());
    _setupWizard = new MVWizard((JFrame) _parent, _conduit,
        _conduit.requestVisualProxy("clientui.setup.SetupPane", _extraInfo), _extraInfo);

    // Sends wizard events 4 to 8, 11 and 12 to the frame's message panel; this requires the parent
    // to be a MarkVisionFrame.
    for (int i = 4; i <= 8; i++)
      _setupWizard.registerForEvent(i, ((MarkVisionFrame) _parent).getMessagePanel());

    _setupWizard.registerForEvent(11, ((MarkVisionFrame) _parent).getMessagePanel());
    _setupWizard.registerForEvent(12, ((MarkVisionFrame) _parent).getMessagePanel());

    // Lets wizardClosing clean up when the wizard ends.
    _setupWizard.addMVWizardListener(this, null);

    _setupWizard.show();
  }

  /**
   * The handler sees the event first; the OK button changes only when the handler accepts a status
   * event, and it is enabled only for 10.
   */
  public boolean eventOccurred(Object source, Object data, int eventType) {
    boolean retval = false;

    retval = _handler.eventOccurred(source, data, eventType);

    // 10: ready, 9: not ready
    if (retval && ((eventType == 10) || (eventType == 9))) {
      _okButton.setEnabled(false);

      _okButton.setEnabled(eventType == 10);
    }

    return retval;
  }

  public String getTitle() {
    return _labels.getString("MarkVisionSetup");
  }

  /**
   * Shuts down the welcome panel's proxy, detaches from the wizard, and removes this dialog from
   * the conduit's cursor manager.
   */
  public void wizardClosing(Map h) {
    _proxy.shutDown();

    _setupWizard.removeMVWizardListener(this);

    CursorManager cm = CursorManager.getCursorManager(_conduit.getConduitName());

    cm.removeComponent(this);
  }

  public void wizardOpening(Map h) {
  }

  /**
   * Creates the setup dialog showing the welcome panel.
   * @param parent The parent frame.
   * @param conduit The MarkVision output conduit.
   */
  public WelcomeDialog(JFrame parent, OutputConduit conduit) {
    this(parent, conduit, conduit.requestVisualProxy("clientui.setup.WelcomePanel", _extraInfo), true, _extraInfo);
  }

  /**
   * Constructs a new WelcomeDialog.
   * @param parent The parent frame.
   * @param conduit The MarkVision output conduit.
   * @param proxy The visual proxy.
   * @param showSetupDisableCheckBox Passed on to the dialog superclass.
   */
  private WelcomeDialog(JFrame parent, OutputConduit conduit, VisualProxy proxy, boolean showSetupDisableCheckBox,
      Hashtable hash) {
    super(parent, conduit, proxy, showSetupDisableCheckBox, hash);

    // The shared checkbox is re-enabled on every construction.
    _setupDisableCheckBox.setEnabled(true);

    boolean selected = false;

    String global = null;

    // If the rule fails, global stays null, the lookup is skipped, and the checkbox defaults to
    // unselected.
    try {
      global = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
    } catch (RuleException e) {
    }

    if (global != null) {
      try {
        // The preference may be missing, in which case the default is kept.
        selected = _conduit.callMethod(global, "getData", new ListElem().add("MarkVision").add("DisableSetupDialog"))
            .booleanValue();
      } catch (OutputConduitException o) {
      }
    }

    _setupDisableCheckBox.setSelected(selected);

    // Cleared after loading, so restoring the saved checkbox state does not count as an edit.
    _dirty = false;
    setTitle(getTitle());
    setModal(true);
    pack();

    _okButton.requestFocus();
  }
}
