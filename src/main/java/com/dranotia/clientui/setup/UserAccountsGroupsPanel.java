/*
 * Builds a setup step that shows an account panel and a group panel as two tabs, below a title, an
 * intro text with an icon, and a "use task later" note. The constructor builds every component
 * from the supplied extra-info table. initialize must be called afterwards to wire events between
 * this panel and the two child proxies, and shutDown removes the same wiring. Ready and not-ready
 * events from the children are combined, so the step reports not-ready if either tab is not-ready,
 * and it reports nothing until the step has been viewed. An extra-info event decides whether the
 * tabs or the bottom note take the spare height, and the grid is then rebuilt.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class UserAccountsGroupsPanel extends MVPanel implements ChangeListener {
  /**
   * Table supplied by the creator; buildPanel reads fonts, flags and text from it, and
   * eventOccurred compares its "Step" value against incoming view events.
   */
  Hashtable _extraInfo;

  VisualProxy _accountProxy;
  VisualProxy _groupProxy;

  boolean _hasAdminPanel = false;
  boolean lowResolution = false;

  JPanel _introPanel;
  JPanel _useTaskLaterPanel;

  /**
   * Maps each child's panel name to the last status code it reported; initialize seeds both
   * entries with 3.
   */
  Hashtable _stepStatus = new Hashtable(2);

  JTabbedPane _tabbedPane;
  JLabel _titleLabel;

  /**
   * Becomes true on the first view event for this step; until then status events are swallowed and
   * synchronize does nothing.
   */
  boolean _viewed = false;

  /**
   * Handles three cases: extra-info events (3) relayout the panel, status events (10 or 9) update
   * and combine the per-tab status, and a view event (0) for this step is re-sent with the
   * selected tab's name; anything else is passed straight to the superclass.
   */
  public boolean eventOccurred(Object source, Object value, int eventType) {
    boolean extraInfoChange = false;

    // 3: extra information event
    if (eventType == 3) {
      // Any String other than "hasAdminPanel" clears the flag; a non-String value leaves it as it
      // was.
      if (value instanceof String) {
        if (((String) value).equals("hasAdminPanel"))
          _hasAdminPanel = true;
        else
          _hasAdminPanel = false;
      }

      // The relayout is queued on the Swing event thread instead of running inside this event
      // call.
      SwingUtilities.invokeLater(() -> {
        paintPanel();
        invalidate();
        revalidate();
        repaint();
      });

      extraInfoChange = true;
    }

    String accountsTitle = ((SetupPanel) _accountProxy).getPanelName();
    String groupsTitle = ((SetupPanel) _groupProxy).getPanelName();
    boolean newStatus = false;
    boolean readyStatus = true;

    // 10: ready, 9: not ready
    if ((eventType == 10) || (eventType == 9)) {
      newStatus = true;

      // A value that matches neither child's name leaves the map unchanged, but the combined
      // status is still recomputed.
      if (value instanceof String) {
        if (((String) value).equals(accountsTitle)) {
          _stepStatus.put(accountsTitle, new Integer(eventType));
        } else if (((String) value).equals(groupsTitle)) {
          _stepStatus.put(groupsTitle, new Integer(eventType));
        }
      }

      // if one panel is NOT_READY, this must be NOT_READY
      for (Enumeration e = _stepStatus.keys(); e.hasMoreElements();) {
        String title = (String) e.nextElement();

        // Only 9 counts as not ready, so the seeded 3 does not block; for example, accounts 10 and
        // groups 3 gives ready, while accounts 10 and groups 9 gives 9.
        if (((Integer) _stepStatus.get(title)).intValue() == 9) {
          readyStatus = false;
          break;
        }
      }
    } else if ((eventType == 0) && (value instanceof String)) {
      if (value.equals(_extraInfo.get("Step"))) {
        if (!_viewed)
          _viewed = true;

        int index = _tabbedPane.getSelectedIndex();
        // Both tabs added in buildPanel are SetupPanel proxies, so the cast holds for either
        // index.
        String title = ((SetupPanel) _tabbedPane.getComponentAt(index)).getPanelName();

        // Forwards the selected tab's panel name with this panel as the source.
        return super.eventOccurred(this, new String(title), 0);
      }
    }

    // A status event that arrives before the step is viewed is not forwarded, and the method falls
    // through to return true.
    if (newStatus) {
      if (_viewed) {
        if (readyStatus)
          return super.eventOccurred(this, value, 10);

        return super.eventOccurred(this, value, 9);
      }
    } else
      return super.eventOccurred(source, value, eventType);

    return true;
  }

  public Hashtable getExtraInfo() {
    return _extraInfo;
  }

  /**
   * Must run after the constructor, because buildPanel creates the proxies. Events 4 to 8, 10 and
   * 9 flow from the children to this panel, event 0 flows from this panel to both children, and
   * event 3 goes from the account proxy to this panel and from this panel to the group proxy.
   */
  public void initialize() {
    for (int i = 4; i <= 8; i++) {
      _accountProxy.registerForEvent(i, this);
      _groupProxy.registerForEvent(i, this);
    }

    _accountProxy.registerForEvent(3, this);
    registerForEvent(3, _groupProxy);

    _accountProxy.registerForEvent(10, this);
    _accountProxy.registerForEvent(9, this);
    registerForEvent(0, _accountProxy);

    _groupProxy.registerForEvent(10, this);
    _groupProxy.registerForEvent(9, this);
    registerForEvent(0, _groupProxy);

    // Each tab switch re-sends this step's view event, so the newly selected tab's name is
    // announced.
    _tabbedPane.addChangeListener(this);

    // Seeds both tabs with 3, which the status check treats as not blocking.
    _stepStatus.put(((SetupPanel) _accountProxy).getPanelName(), new Integer(3));
    _stepStatus.put(((SetupPanel) _groupProxy).getPanelName(), new Integer(3));
  }

  /**
   * If the step was never viewed, neither child is synchronized.
   */
  public void synchronize(SynchronizationListener l) {
    if (_viewed) {
      _accountProxy.synchronize(l);
      _groupProxy.synchronize(l);
    }
  }

  public void stateChanged(ChangeEvent e) {
    // Uses the "Step" value, so the check in eventOccurred matches and the selected tab's name is
    // forwarded.
    eventOccurred(this, new String((String) _extraInfo.get("Step")), 0);
  }

  /**
   * Removes exactly the registrations made in initialize, then shuts down both children before the
   * superclass.
   */
  public void shutDown() {
    for (int i = 4; i <= 8; i++) {
      _accountProxy.unregisterForEvent(i, this);
      _groupProxy.unregisterForEvent(i, this);
    }

    _accountProxy.unregisterForEvent(3, this);
    unregisterForEvent(3, _groupProxy);

    _accountProxy.unregisterForEvent(10, this);
    _accountProxy.unregisterForEvent(9, this);
    unregisterForEvent(0, _accountProxy);

    _groupProxy.unregisterForEvent(10, this);
    _groupProxy.unregisterForEvent(9, this);
    unregisterForEvent(0, _groupProxy);

    _tabbedPane.removeChangeListener(this);

    _accountProxy.shutDown();
    _groupProxy.shutDown();

    super.shutDown();
  }

  /**
   * Expects "bigFont", "font", "stepText" and a Boolean "notEnoughHeight" in _extraInfo; a missing
   * font or flag fails with a null dereference.
   */
  private void buildPanel() {
    Font biggerFont = (Font) _extraInfo.get("bigFont");
    Font basicFont = (Font) _extraInfo.get("font");

    lowResolution = ((Boolean) _extraInfo.get("notEnoughHeight")).booleanValue();

    // place the step title in a label above the intro text
    String displayText = (String) _extraInfo.get("stepText");

    // The localized step title is appended to the step-number text supplied by the creator.
    displayText += VisualProxy._labels.getString("Setup.UserAccountsGroups");

    _titleLabel = new JLabel(displayText);
    _titleLabel.setFont(biggerFont);

    _introPanel = new JPanel(new BorderLayout());

    String introText = "    " + VisualProxy._labels.getString("SetupDescr.UserAccountsGroups");

    JTextPane textPane = new JTextPane();
    textPane.setBackground(getBackground());
    textPane.setEditable(false);

    String regularStyle = "regular";
    StyleContext sc = StyleContext.getDefaultStyleContext();
    Style style = sc.getStyle(StyleContext.DEFAULT_STYLE);

    // Derives a style from the default style, with the size and family of the basic font.
    Style regular = textPane.addStyle(regularStyle, style);
    StyleConstants.setFontSize(regular, basicFont.getSize());

    StyleConstants.setFontFamily(regular, basicFont.getFamily());
    StyleConstants.setBackground(regular, getBackground());

    Document doc = textPane.getDocument();

    try {
      doc.insertString(doc.getLength(), introText, textPane.getStyle(regularStyle));
    } catch (BadLocationException ble) {
      // If the insert fails, the error is logged and the text pane stays empty.
      System.err.println("Couldn't insert initial text.");
    }

    _introPanel.add(textPane, BorderLayout.CENTER);

    JPanel pane = new JPanel();
    pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    ImageIcon actionImage = null;

    // If the icon fails to load, the icon stays null and the label shows no image.
    try {
      actionImage = new ImageIcon(ImageLoader.getImage("/graphics/tasks/AG.gif"));
    } catch (IOException ioe) {
    }

    pane.add(new JLabel(actionImage, JLabel.LEFT));
    _introPanel.add(pane, BorderLayout.WEST);

    // The child panels get only these three keys, not the whole table.
    Hashtable tempHashtable = new Hashtable();
    tempHashtable.put("font", _extraInfo.get("font"));
    tempHashtable.put("notEnoughWidth", _extraInfo.get("notEnoughWidth"));
    tempHashtable.put("descriptionColor", _extraInfo.get("descriptionColor"));

    // now create the tabbed pane and set up the displays within
    _tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    // The account tab is added first, so it sits at index 0 and the group tab at index 1.
    _accountProxy = _conduit.requestVisualProxy("clientui.setup.AccountSetupPanel", tempHashtable);
    _tabbedPane.add(((SetupPanel) _accountProxy).getTitle(), (JComponent) _accountProxy);

    _groupProxy = _conduit.requestVisualProxy("clientui.setup.GroupSetupPanel", tempHashtable);
    _tabbedPane.add(((SetupPanel) _groupProxy).getTitle(), (JComponent) _groupProxy);

    // Sets both the preferred and the minimum size, so the layout does not shrink the tabs below
    // 600 by 160.
    _tabbedPane.setPreferredSize(new Dimension(600, 160));
    _tabbedPane.setMinimumSize(new Dimension(600, 160));

    // the bottom panel is the "Use Task Later" instructions
    String useLaterText = "   " + MessageFormat.format(VisualProxy._labels.getString("Setup.UseTaskLater"),
        VisualProxy._labels.getString("UserAccounts") + "/" + VisualProxy._labels.getString("UserGroups"),
        VisualProxy._labels.getString("AccountsGroups"));

    _useTaskLaterPanel = new JPanel(new BorderLayout());
    _useTaskLaterPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

    JTextPane useLaterPane = new JTextPane();
    useLaterPane.setBorder(BorderFactory.createEmptyBorder());
    useLaterPane.setBackground(_useTaskLaterPanel.getBackground());
    useLaterPane.setEditable(false);
    regular = useLaterPane.addStyle(regularStyle, style);
    StyleConstants.setFontSize(regular, basicFont.getSize());

    StyleConstants.setFontFamily(regular, basicFont.getFamily());
    StyleConstants.setBackground(regular, _useTaskLaterPanel.getBackground());

    doc = useLaterPane.getDocument();

    try {
      doc.insertString(doc.getLength(), useLaterText, textPane.getStyle(regularStyle));
    } catch (BadLocationException ble) {
      System.err.println("Couldn't insert initial text.");
    }

    _useTaskLaterPanel.add(useLaterPane, BorderLayout.CENTER);

    paintPanel();
  }

  /**
   * Rebuilds the panel from scratch as four grid rows (title, intro, tabs, note) and can safely
   * run again after the components already exist.
   */
  private void paintPanel() {
    removeAll();
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.weighty = 0;
    c.gridx = 0;
    c.gridy = 0;
    add(_titleLabel, c);

    // Left insets grow by row (20, 40, then 65), indenting each block further than the one above.
    c.insets = new Insets(5, 20, 0, 20);
    c.gridy++;
    add(_introPanel, c);

    // add the tabbed pane and the "Use Task Later" instructions
    c.insets = new Insets(5, 40, 0, 20);
    c.gridy++;
    // With an admin panel, the tabs take the spare height and fill both ways; without one, the
    // note row takes it, so the content stays at the top.
    c.weighty = _hasAdminPanel ? 1 : 0;
    c.fill = _hasAdminPanel ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
    add(_tabbedPane, c);

    c.gridy++;
    c.weighty = _hasAdminPanel ? 0 : 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, 65, 0, 25);
    add(_useTaskLaterPanel, c);
  }

  /**
   * Builds the components at once, so _extraInfo must already hold its keys; the event wiring
   * still needs initialize.
   */
  public UserAccountsGroupsPanel(OutputConduit conduit, Hashtable h) {
    super(conduit);

    _extraInfo = h;

    buildPanel();
  }
}
