package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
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
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Build the Account or Group panel.
 *
 */
abstract public class AbstractPane extends MVPanel
    implements SequencePaneListener {

  protected CardLayout _cardPane = null;
  protected SequencePane _sequencePane = null;
  protected JPanel _visualPanel = null;
  protected int _numberOfPanels;
  protected int _paneNumber;
  protected String _accountsOrGroups;
  protected Map _accountsOrGroupsHash;
  protected String _addOrEdit;
  protected VisualProxy _nameProxy;
  protected VisualProxy _privilegeProxy;
  protected VisualProxy _deviceAccessProxy;
  protected Map _hash;
  protected String _addTitleKey;
  protected String _editTitleKey;
  protected boolean _bClean;
  protected boolean _bComplete;
  
  /**         
   * Construct the panel.
   * @param oc The parent of this panel
   * @param accountsOrGroupsHash Data describing the Addition of a new Account
   *                             or Group
   * @param key The type of hashtable I expect- something like "AccountData"
   * @param addTitleKey Title of this object when adding.
   * @param editTitleKey Title of this object when editing.
   */
  public AbstractPane(OutputConduit oc, Map accountsOrGroupsHash, String key, 
                      String addTitleKey, String editTitleKey) {
    super(oc);
      
    //Get the main hashtable
    _hash = accountsOrGroupsHash;

    // Grab this (Account or Group) hashtable (perhaps getData?)
    _accountsOrGroupsHash = (Map)_hash.get(key);

    //Grab what we are supposed to be doing
    _addOrEdit = (String)_accountsOrGroupsHash.get("operation");
      
    // Find out how many panels and where I am in the sequence.
    _numberOfPanels = Integer.parseInt((String) _hash.get("numberOfPanels"));
    
    // Both counts must be numeric strings present in the map, or parsing throws; the "operation"
    // entry must be present too.
    _paneNumber = Integer.parseInt((String) _hash.get("paneNumber"));

    //Create local strings we need
    _addTitleKey = addTitleKey;
    _editTitleKey = editTitleKey;

    // Actually construct the GUI
    buildGUI();
  }

  /**
   * Construct the GUI
   */      
  protected void buildGUI() {
    setLayout(new BorderLayout(0, 0));

    // Default sizes. Each is clamped so it plus its margin fits within 90% of the screen. For
    // example, a 700-pixel-wide screen gives max 630, which is at most 695, so the width becomes
    // 610.
    int s_Width = 675;
    int s_Height = 375;
    int seq_Height = 100;
    int width_limiter = 20;
    int height_limiter = 70;

    // Find out how big the screen is.
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize(); 
    int max_Width = (int)(d.width * 0.9);
    int max_Height = (int)(d.height * 0.9);
    
    // Adjust dimensions that are bigger then the display size.
    if (max_Width <= (s_Width + width_limiter)) {
      s_Width = max_Width - width_limiter;
    }
    if (max_Height <= (s_Height + height_limiter)) {
      s_Height = max_Height - height_limiter;
    }
    Dimension d1 = new Dimension(s_Width, seq_Height);
    Dimension d2 = new Dimension(s_Width, s_Height);
    
    // The values in the sequence pane are 1 less then the panel numbers
    List seqs = new ArrayList();

    // Indexes 0 to 2 match the card names "0" to "2" used for the panels below.
    Map seq = new HashMap(2);
    seq.put("Index", new Integer(0));
    seq.put("Label", "BasicInformation");
    seqs.add(seq);

    seq = new HashMap(2);
    seq.put("Index", new Integer(1));
    seq.put("Label", "Privileges");      
    seqs.add(seq);

    seq = new HashMap(2);
    seq.put("Index", new Integer(2));
    seq.put("Label", "FolderAccess");      
    seqs.add(seq);

    // 3 is the step count and must match the number of entries in seqs and of cards.
    _sequencePane = new SequencePane(_conduit, 3, new Vector(seqs));
    _sequencePane.addSequencePaneListener(this);
    
    _sequencePane.setMinimumSize(d1);
    _sequencePane.setPreferredSize(d1);
    
    JPanel panels = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();

    // Add the sequence pane to the top left corner.
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 10;
    gbc.gridheight = 1;
    gbc.insets = new Insets(5,0,5,0);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panels.add(_sequencePane, gbc);

    // The card panel sits in the row under the sequence pane, spanning the same 10 columns.
    gbc.gridy = gbc.gridy + 1;
    
    _nameProxy =
        _conduit.requestVisualProxy("clientui.account.NamePanel", _hash);
    visualProxyEventRegistration(_nameProxy, true);

    _privilegeProxy =
        _conduit.requestVisualProxy("clientui.account.PrivilegePanel", _hash);
    visualProxyEventRegistration(_privilegeProxy, true);

    _deviceAccessProxy =
        _conduit.requestVisualProxy("clientui.account.DeviceAccessPanel",
                                    new Hashtable(_hash));
    visualProxyEventRegistration(_deviceAccessProxy, true);
    
    // Setup the card layout to house the name, privilege and 
    // device access panel
    _cardPane = new CardLayout(10, 10);
    _visualPanel = new JPanel(_cardPane);
    _visualPanel.add((JComponent)_nameProxy, "0");
    _visualPanel.add((JComponent)_privilegeProxy, "1");
    _visualPanel.add((JComponent)_deviceAccessProxy, "2");

    _visualPanel.setBorder(new Border() {

      /**
       * Get the insets of this border.
       * @param c The component for which this border insets
       *      value applies
       * @return the border insets
       */
      public Insets getBorderInsets(Component c) {
        return new Insets(0, 0, 0, 0);
      }

      /**
       * Set whether or not this border is opaque.
       * @return <code>true</code> if the border is set to opaque;
       *          <code>false</code> otherwise
       */
      public boolean isBorderOpaque() {
        return true;
      }

      /**
       * Paint the border in the specified component.
       * @param c The component this border is to be painted in
       * @param g The graphics
       * @param x The x position to set the border
       * @param y The y position to set the border
       * @param width The specified width
       * @param height The specified height
       */
      public void paintBorder(Component c, Graphics g,
          int x, int y, int width, int height) {
        // The border paints 5-pixel strips inset 5 pixels from the edge, while getBorderInsets
        // reports zero, so the strips overlap the content.
        g.setColor(new Color(224, 224, 224));

        // Paint the top portion of the border
        g.fillRect(x+5, y+5, width-10, 5);

        // Paint the right portion of the border
        g.fillRect(width-5, y+5, 5, height-10);

        // Paint the bottom portion of the border
        g.fillRect(x+5, height-10, width-10, 5);

        // Paint the left portion of the border
        g.fillRect(x+5, y+5, 5, height-10);                    
      }
    });

    // Display the initial panel 
    if (_paneNumber == 0) {
      // For any other pane number, CardLayout shows the first card added, which is also "0".
      _cardPane.show(_visualPanel, "0");
    }
        
    _visualPanel.setMinimumSize(d2);
    _visualPanel.setPreferredSize(d2);

    gbc.gridheight = 10;
    gbc.fill = GridBagConstraints.BOTH;
    panels.add(_visualPanel, gbc);

    add(panels, BorderLayout.CENTER);
  }

  abstract public void setButtonIndex(int state);

  /**
   * Allows the outer pane to set the button state.  We only want to do
   * this last minute.
   * @param state checks whether or not the Finish button is enabled.
   */
  public void setButtonState(boolean state) {
  }

  /**
   * Catch events from the <code>NamePanel</code>,<code>PrivilegePanel</code>
   * and the <code>DeviceAccessPanel</code>.
   * @param source The <code>VisualProxy</code> on which the event occurred
   * @param o arbitrary object assigned by the firing source
   * @param what What happened
   * @return true if the event is processed.
   */
  public boolean eventOccurred(Object source, Object o, int what) {
    boolean handled = false;

    // Move the sequence pane forwards or backwards
    if (what == 0) {
      // Event 0 moves one step; any object other than "Next" means back. No bounds check is made
      // here.
      int index = _sequencePane.getSelectedIndex();
      if (o.equals("Next")) {
        ++index;
      }
      else {
        --index;
      }
      _sequencePane.setSelectedIndex(index);    
      handled = true;    
    }

    // Track the clean and complete state reported by the child panels
    else if (what == 3 || what == 2 || what == 10 || what == 9) {
      switch (what) {
        
        case 2:
          _bClean = false;
          break;
          
        case 3:
          _bClean = true;
          break;
          
        case 9:
          _bComplete = false; 
          break;
          
        case 10:
          _bComplete = true;
          break;
      }
      handled = true;      
    }

    // Always re-broadcasts the aggregate clean state and complete state, whatever the event, so
    // the outer frame stays in step.
    super.eventOccurred(this, new String(), _bClean ? 3 : 2);

    String buttonType;
    // Index 0 is tested first, so with a single panel the buttons are "Next".
    if (_sequencePane.getSelectedIndex() == 0) {
      buttonType = new String("Next");
    }
    else if (_sequencePane.getSelectedIndex() == _numberOfPanels - 1) {
      buttonType = new String("Back");
    }
    else {
      buttonType = new String("BackNext");
    }
    super.eventOccurred(this, buttonType, _bComplete ? 10 : 9);
    
    boolean mainAnswer = true;
    // Events handled here return true and are not passed up with their original source.
    if (!handled) {
      mainAnswer = super.eventOccurred(source, o, what);
    }
    return mainAnswer;
  }
  
  /**
   * Get a title to display in the main frame.
   * @return The main frame title
   */
  public String getTitle() {
    String title = "";

    if (_addOrEdit.equals("Add")) {
      title =
          VisualProxy._labels.getString(_addTitleKey);
    }
    else if (_addOrEdit.equals("Edit")) {
      title =
          VisualProxy._labels.getString(_editTitleKey);
    }
      
    return title;
  }
  
  /**
   * Execute actions to save information to _accountsOrGroupsHash.
   * required by the SequencePaneListener interface
   * @param listener <code>SynchronizationListener</code> to be notified
   *     when the appropriate response is received from the server
   *     triggered by the sync executed by this method
   */
  public void synchronize(SynchronizationListener listener) {
    Map objects = new HashMap(2);
    objects.put("Privilege", _privilegeProxy);
    objects.put("FolderAccess", _deviceAccessProxy);
    // The name panel's monitor tells the listener once the server has replied.
    ((NamePanel)_nameProxy).synchronize(listener, objects);
    // Report the pane as clean again.
    eventOccurred(this, new String(), 3);
  }
 
   /**
    * The AbstractPane class needs to listen for events generated by 
    * the <code>NamePanel</code>,<code>PrivilegePanel</code> and
    * <code>DeviceAccessPanel</code>.  This method simply adds listeners 
    * for all these events.    
    * @param vp The <code>VisualProxy</code> on which the event occurred
    * @param register Setting this to true will register to listen for these 
    *           events and setting it to false will remove any listeners.
    */
  private void visualProxyEventRegistration(VisualProxy vp, boolean register) {
    if (register) {
      // Subscribes to events 4 through 8 plus 9 and 10. It does not subscribe to 2 and 3, so dirty
      // and clean tracking relies on those events reaching this pane some other way.
      for (int i = 4; i <= 8; i++) {
        vp.registerForEvent(i, this);
      }   
      vp.registerForEvent(10, this);
      vp.registerForEvent(9, this);
    }
    else {
      for (int i = 4; i <= 8; i++) {
        vp.unregisterForEvent(i, this);
      }   
      vp.unregisterForEvent(10, this);
      vp.unregisterForEvent(9, this);
    }    
  }
}
