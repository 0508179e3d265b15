/*
 * Runs a three-step setup of a master administrator account (basic information, LDAP,
 * certificates), with one child proxy per step shown in a card layout and a SequencePane for
 * moving between steps. Each child reports its state as a type-1 event carrying a map with
 * buttonState, panel and optionally mechanism. This panel caches that map per step, enables or
 * disables the step buttons, and passes a button string up to its parent with type 10 when
 * allProxiesFinished holds, or 9 otherwise. Switching steps through setButtonIndex replays the
 * cached map for the newly shown step. synchronize later applies the administrator and LDAP steps
 * under one monitor on the conduit's posting queue.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MasterAdminPanel
  extends MVPanel
  implements SequencePaneListener
{
  /**
   * Shared data handed to the child proxies. The administrator proxy gets this map itself, while
   * LDAP and certificates get Hashtable copies of it.
   */
  private Map _hash;
  private SequencePane _sequencePane;
  private VisualProxy _adminProxy;
  private VisualProxy _ldapProxy;
  private VisualProxy _certificatesProxy;
  private int _curPane;
  private int _paneNumber;
  private CardLayout _cardPane;
  private JPanel _visualPanel;
  private final static String PANE_0 = "0";
  private final static String PANE_1 = "1";
  private final static String PANE_2 = "2";
  private Object _authenticate;
  /**
   * Last authentication mechanism pushed into the LDAP panel. It stays null until the first
   * mechanism event arrives, and is used to skip refreshes when the value has not changed.
   */
  private String _mechanism;
  /**
   * Last state map reported by each step, read back by panelSelection when the user switches
   * steps.
   */
  private Map _adminHash;
  private Map _ldapHash;
  private Map _certHash;

  /**
   * Method thats listens for UINotify events
   *
   * @param source  the source of the event
   * @param data    object data associated with the event
   * @param type    type of event
   */
  public boolean eventOccurred(Object source, Object data, int type) {

    boolean eventHandled = false;

    // Type 0 moves the sequence one step: "Next" goes forward and any other data goes back,
    // starting from the currently selected index.
    if (type == 0) {
      _curPane = _sequencePane.getSelectedIndex();
      if (data.equals("Next")) {
        _curPane++;
        _sequencePane.setSelectedIndex(_curPane);
      } else {
        _curPane--;
        _sequencePane.setSelectedIndex(_curPane);
      }
      eventHandled = true;
    } else if (type == 1) {
      if (data instanceof Map) {
        Map theData = (Map)data;
        if (theData.containsKey("mechanism")) {
          _authenticate = (String)((Map)theData.get("mechanism")).get("authentication");
          // The first mechanism sets and refreshes the LDAP panel. Later, only a different value
          // triggers a refresh.
          if (_mechanism == null) {
            ((LDAPPanel)_ldapProxy).setAuthenticationMechanism((String)_authenticate);
            _ldapProxy.refresh(_authenticate);
            _mechanism = (String)_authenticate;
            _ldapHash = ((LDAPPanel)_ldapProxy).getPanelInfo();
          } else if (!_mechanism.equals(_authenticate)) {
            _ldapProxy.refresh(_authenticate);
            _mechanism = (String)_authenticate;
            // On a later change theData is replaced by the LDAP panel's own info, so the button
            // states read below come from that panel rather than the incoming event.
            _ldapHash = theData = ((LDAPPanel)_ldapProxy).getPanelInfo();
          }
        }
        
        Map buttonStates = (Map)theData.get("buttonState");
        boolean done = allProxiesFinished();
        boolean next = ((Boolean)buttonStates.get("Next")).booleanValue();
        boolean back = ((Boolean)buttonStates.get("Back")).booleanValue();
        int panel = ((Integer)theData.get("panel")).intValue();
        // Later assignments win: back overrides "Next", and both together give "BackNext". For
        // example, panel 0 with Next true and Back false yields "Next", enables step 1 and
        // disables step 2.
        String buttons = "";
        if (panel == 0) {
          _adminHash = theData;
        } else if (panel == 1) {
          _ldapHash = theData;
        } else if (panel == 2) {
          _certHash = theData;
        }
        if (next) {
          buttons = "Next";
          if (panel == 0) {
            _sequencePane.setEnableStepButtons(new int[] {1}, true);
            _sequencePane.setEnableStepButtons(new int[] {2}, false);
          } else if (panel == 1) {
            _sequencePane.setEnableStepButtons(new int[] {1, 2}, true);
          }
        } else if (panel == 0) {
          _sequencePane.setEnableStepButtons(new int[] {1, 2}, false);
        } else if(panel == 1) {
          _sequencePane.setEnableStepButtons(new int[] {2}, false);
        }
        if (back) {
          buttons = "Back";
          if (panel == 1) {
            _sequencePane.setEnableStepButtons(new int[] {1}, true);
            _sequencePane.setEnableStepButtons(new int[] {2}, false);
          } else if (panel == 2) {
            _sequencePane.setEnableStepButtons(new int[] {1, 2}, true);
          }
        }
        if (next && back) {
          buttons = "BackNext";
          if (panel == 1) {
            _sequencePane.setEnableStepButtons(new int[] {1, 2}, true);
          }
        }
        // The button string goes to the parent as type 10 when every required step is finished,
        // otherwise as type 9.
        if (done) {
          super.eventOccurred(this, new String(buttons), 10);
        } else {
          super.eventOccurred(this, new String(buttons), 9);
        }
        eventHandled = true;
      } else {
        eventHandled = false;
      }
    }
    // Non-map type-1 data and all other event types fall through to the parent's handling.
    return eventHandled ? true : super.eventOccurred(source, data, type);
  }

  public String getTitle() {
    return VisualProxy._labels.getString("CreateMasterAdministratorAccount");
  }

  public void synchronize(final SynchronizationListener listener) {
    // Runs on the conduit's posting queue rather than the caller's thread, so the caller's
    // listener hears the outcome through the monitor.
    _conduit.post(new Runnable() {
      public void run() {

        SynchronizationMonitor monitor = new SynchronizationMonitor(
                                      MasterAdminPanel.this,
                                      listener,
                                      VisualProxy._labels.getString("ApplyingAdministratorAccountChanges"),
                                      VisualProxy._labels.getString("FinishedApplyingAdministratorAccountChanges"),
                                      VisualProxy._labels.getString("ErrorApplyingAdministratorAccountChanges"),true);
        try {
          // Three calls are counted before the two child synchronizations run, and finalCall
          // follows; a caught failure is reported and ends it there.
          monitor.incrementCalls(3);
          ((AdministratorPanel)_adminProxy).onSynchronize(monitor);
          ((LDAPPanel)_ldapProxy).onSynchronize(monitor);
        } catch (MethodException me) {
          monitor.methodFailed(me);
          return;
        } catch (RuleException re) {
          monitor.ruleFailed(re);
          return;
        }
        monitor.finalCall();
        monitor.synchronizationSucceeded(MasterAdminPanel.this);
      }
    });
  }

  public void shutDown() {
    // Shuts down all three children before the panel itself.
    _adminProxy.shutDown();
    _ldapProxy.shutDown();
    _certificatesProxy.shutDown();
    super.shutDown();
  }

  public void setButtonState(boolean nextEnabled) {
  }

  /**
   * The index argument is ignored. panelSelection reads the index straight from the sequence pane.
   */
  public void setButtonIndex(int index) {
    panelSelection();
  }

  /**
   * Shows the card for the selected step and re-sends its button string. Steps 0 and 1 use cached
   * maps, so nothing is sent until that step has reported once. Step 2 always queries the
   * certificates panel for fresh info. Step buttons are not changed here.
   */
  void panelSelection() {
    Map temp = null;
    switch(_sequencePane.getSelectedIndex()) {
      case 0:
        temp = _adminHash;
        _cardPane.show(_visualPanel, PANE_0);
        break;
      case 1:
        temp = _ldapHash;
        _cardPane.show(_visualPanel, PANE_1);
        break;
      case 2:
        temp = ((CertificatesPanel)_certificatesProxy).getPanelInfo();
        _certHash = temp;
        _cardPane.show(_visualPanel, PANE_2);
        break;
    }
    if (temp != null) {
      Map buttonStates = (Map)temp.get("buttonState");
      boolean done = allProxiesFinished();
      boolean next = ((Boolean)buttonStates.get("Next")).booleanValue();
      boolean back = ((Boolean)buttonStates.get("Back")).booleanValue();
      int panel = ((Integer)temp.get("panel")).intValue();
      String buttons = "";

      if (next) {
        buttons = "Next";
      }
      if (back) {
        buttons = "Back";
      }
      if (next && back) {
        buttons = "BackNext";
      }
      if (done) {
        super.eventOccurred(this, new String(buttons), 10);
      } else {
        super.eventOccurred(this, new String(buttons), 9);
      }
    }
  }

  /**
   * Walks the steps in order and stops at the first unfinished step (false), or at the first
   * finished step that does not require Next (true). For example, an administrator step with
   * Finish true and Next false returns true without checking LDAP. With Finish and Next both true,
   * an LDAP step with Finish false gives false.
   */
  private boolean allProxiesFinished() {
    boolean state = false;
    List buttonInfo = new ArrayList();

    buttonInfo.add(((AdministratorPanel)_adminProxy).getPanelInfo());
    buttonInfo.add(((LDAPPanel)_ldapProxy).getPanelInfo());
    buttonInfo.add(((CertificatesPanel)_certificatesProxy).getPanelInfo());

    for (Iterator iter = buttonInfo.iterator(); iter.hasNext();) {
      Map tmp = (Map)iter.next();
      state = proxyFinished(tmp);
      if (state) {
        if (!nextProxyRequired(tmp)) {
          break;
        }
      } else {
        break;
      }
    }
    return state;
  }

  private boolean nextProxyRequired(Map buttonInfo) {
    boolean nextRequired = false;
    // Missing info counts as not requiring a following step.
    if (buttonInfo != null) {
      Map buttonStates = (Map)buttonInfo.get("buttonState");
      nextRequired = ((Boolean)buttonStates.get("Next")).booleanValue();
    }
    return nextRequired;
  }

  private boolean proxyFinished(Map buttonInfo) {
    boolean finished = true;
    // Missing info counts as finished, so a step with no info does not block completion.
    if (buttonInfo != null) {
      Map buttonStates = (Map)buttonInfo.get("buttonState");
      finished = ((Boolean)buttonStates.get("Finish")).booleanValue();
    }
    return finished;
  }


  /**
   * Constructor
   */
  public MasterAdminPanel(OutputConduit conduit, Map sharedData) {
    super(conduit);

    _hash = sharedData;
    setLayout(new BorderLayout(0, 0));
    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

    // Panel size is capped at 90% of the screen. A 640-pixel-wide screen gives w = 576, which is
    // at most 695, so panelWidth becomes 556.
    int w = (int)(dimension.width  * .9);
    int h = (int)(dimension.height * .9);
    int panelWidth = 675;
    int panelHeight = 375;
    int sequenceHeight = 100;
    int paddWidth = 20;
    int paddHeight = 70;

    if (w <= (panelWidth + paddWidth)) {
      panelWidth = w - paddWidth;
    }
    /// bump to a standard small resolution
    if (h <= (panelHeight + paddHeight)) {
      panelHeight = h - paddHeight;
    }

    Dimension sequencePaneDimension = new Dimension(panelWidth, sequenceHeight);
    Dimension visualPane = new java.awt.Dimension(panelWidth, panelHeight);

    Map m1;
    // Each map gives a step index and a label key for the sequence pane. The indices 0 to 2 match
    // the PANE_ card names used by panelSelection.
    java.util.List paneList = new ArrayList();

    // Create & add the first panel
    m1 = new HashMap();
    m1.put("Index", new Integer(0));
    m1.put("Label", "BasicInformation");
    paneList.add(m1);

    // Create & add the second panel
    m1 = new HashMap();
    m1.put("Index", new Integer(1));
    m1.put("Label", "LDAP");
    paneList.add(m1);

    // Create & add the third panel
    m1 = new HashMap();
    m1.put("Index", new Integer(2));
    m1.put("Label", "Certificates");
    paneList.add(m1);

    _sequencePane = new SequencePane(_conduit, 3, new Vector(paneList));
    _sequencePane.addSequencePaneListener(this);
    _sequencePane.setMinimumSize(sequencePaneDimension);
    _sequencePane.setPreferredSize(sequencePaneDimension);
    // Only the first step can be selected until a child enables later ones through a type-1 event.
    _sequencePane.setEnableStepButtons(new int [] {1, 2}, false);

    JPanel mainPanel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    mainPanel.setLayout(gbl);
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 10;
    c.gridheight = 1;
    c.insets = new Insets(5, 0, 5, 0);
    c.fill = GridBagConstraints.HORIZONTAL;
    mainPanel.add(_sequencePane, c);
    c.gridy = c.gridy + 1;

    _adminProxy = _conduit.requestVisualProxy("clientui.account.AdministratorPanel", _hash);
    _adminProxy.registerForEvent(1, this);
    // The administrator proxy also receives this panel's own type-13 events.
    registerForEvent(13, _adminProxy);

    _ldapProxy = _conduit.requestVisualProxy("clientui.account.LDAPPanel", new Hashtable(_hash));
    _ldapProxy.registerForEvent(1, this);

    _certificatesProxy = _conduit.requestVisualProxy("clientui.account.CertificatesPanel", new Hashtable(_hash));
    _certificatesProxy.registerForEvent(1, this);

    _cardPane = new CardLayout(10, 10);
    _visualPanel = new JPanel(_cardPane);

    _visualPanel.add((JComponent)_adminProxy, PANE_0);
    _visualPanel.add((JComponent)_ldapProxy, PANE_1);
    _visualPanel.add((JComponent)_certificatesProxy, PANE_2);

    // Paints a 5-pixel light grey frame inset 5 pixels from the edge. The zero insets mean the
    // border reserves no space, so the cards lay out over the full panel area.
    _visualPanel.setBorder(
      new javax.swing.border.Border() {
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
          g.setColor(new Color(224, 224, 224));
          //top
          g.fillRect(x+5, y+5, w-10, 5);
          //right side
          g.fillRect(w-5, y+5, 5, h-10);
          //bottom
          g.fillRect(x+5, h-10, w-10, 5);
          //left side
          g.fillRect(x+5, y+5, 5, h-10);
        }

        public Insets getBorderInsets(Component c) {
          return new Insets(0,0,0,0);
        }
        public boolean isBorderOpaque() {
          return true;
        }
      }
    );

    // _paneNumber is never assigned in this class, so it keeps its default 0 and the first card is
    // shown.
    if (_paneNumber == 0) {
      _cardPane.show(_visualPanel, PANE_0);
    }
    // The card panel takes row 1, below the sequence pane, and fills both directions.
    c.gridheight = 10;
    c.fill = GridBagConstraints.BOTH;
    _visualPanel.setMinimumSize(visualPane);
    _visualPanel.setPreferredSize(visualPane);
    mainPanel.add(_visualPanel, c);
    add(mainPanel, BorderLayout.CENTER);
  }

  /**
   * Passes null as the shared data.
   */
  public MasterAdminPanel(OutputConduit conduit) {
    this(conduit, null);
  }
}
