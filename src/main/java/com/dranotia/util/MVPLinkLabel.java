/*
 * Displays label text as an underlined hyperlink and notifies registered ActionListeners when it
 * is activated. update() strips unescaped { and } markers from the text and records where the link
 * span starts and ends in the stripped text. It then wraps that span in HTML font and underline
 * tags before handing the result to the base class. LinkMouseInputAdapter reads those two indices
 * to switch to a hand cursor and to fire doClick on a single click. Pressing Enter also fires
 * doClick, and focus changes repaint the label so paint can draw or erase the focus rectangle.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.accessibility.AccessibleText;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class MVPLinkLabel extends MVPLabel {
  /**
   * Listeners are kept in registration order and doClick calls them in that order; a listener
   * added twice is called twice, and remove takes out only one copy.
   */
  private List _listeners = new LinkedList();

  private String _actionCommand;
  /**
   * Start (inclusive) and end (exclusive) of the link span within the stripped text; update()
   * recomputes both.
   */
  private int    _linkStartIndex;
  private int    _linkEndIndex;

  private boolean _windows;
  private Color _focusColor;

  private boolean _paintFocus    = true;
  private boolean _allowWrapping = true;

  public void addActionListener(ActionListener a) {
    _listeners.add(a);
  }

  public void removeActionListener(ActionListener a) {
    _listeners.remove(a);
  }

  public String getActionCommand() {
    return _actionCommand;
  }

  public void setActionCommand(String actionCommand) {
    _actionCommand = actionCommand;
  }

  public boolean isFocusPainted()
    { return _paintFocus; }

  public void setFocusPainted(boolean focusPainted)
    { _paintFocus = focusPainted; }

  /**
   * Ties focusability to the enabled state, so a disabled link is skipped in focus traversal and
   * cannot be triggered with Enter.
   */
  public boolean isFocusable()
    { return isEnabled(); }

  public void setUI(LabelUI ui) {
    super.setUI(ui);
    // The look and feel is read once here and cached for paint, so it is refreshed only when a new
    // UI is installed.
    _windows   = UIManager.getLookAndFeel().getName().equals("Windows");
    _focusColor = UIManager.getColor("Button.focus");
  }

  public boolean isWrappingAllowed()
    { return _allowWrapping; }

  public void setWrappingAllowed(boolean allowWrapping) {
    _allowWrapping = allowWrapping;
  }

  public void doClick() {
    // Every listener receives the same event, whose command is whatever was last set and may be
    // null.
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, _actionCommand);
    Iterator i = _listeners.iterator();
    while (i.hasNext()) {
      ActionListener listener = (ActionListener)i.next();
      listener.actionPerformed(event);
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
    if (_paintFocus && hasFocus()) {
      Color clr   = g.getColor();
      g.setColor(_focusColor);
      Dimension d = getSize();
      // The Windows look and feel gets a dashed focus border; other looks get a solid rectangle
      // shrunk by one pixel so its right and bottom edges stay inside the component.
      if (_windows)
        BasicGraphicsUtils.drawDashedRect(g, 0, 0, d.width, d.height);
      else
        g.drawRect(0, 0, d.width - 1, d.height - 1);
      g.setColor(clr);
    }
  }

  protected void update() {
    // The formatting below always rebuilds the text from the unformatted source, so calling
    // update() repeatedly does not stack HTML tags.
    _containsHTML = true;
    _labelText    = _unformattedLabelText;

    // Text that is empty, or that starts or ends with "***", is passed through without link
    // formatting.
    if (getFont() != null && _labelText != null && _labelText.length() > 0 &&
    	!_labelText.startsWith("***") && !_labelText.endsWith("***")) {
    	  
    	String lb   = _labelText;
    	int index   = 0;
    	_linkStartIndex = 0;
    	_linkEndIndex = -1;

    	// Strip the link markers from the original text and save
    	// the index positions of the link text.
    	while ((index = lb.indexOf("{", index)) != -1) {
    		// An unescaped brace is removed and the search resumes at the same index. An escaped
    		// brace keeps the brace and drops only the backslash. If several unescaped braces
    		// appear, the last one wins.
    		if (index == 0 || lb.charAt(index - 1) != '\\') {
    			_linkStartIndex = index;
    			lb = lb.substring(0, index) + lb.substring(index + 1);
    		} else {
    			lb = lb.substring(0, index - 1) + lb.substring(index);
    		}
    	}

    	index = 0;
    	while ((index = lb.indexOf("}", index)) != -1) {
    		if (index == 0 || lb.charAt(index - 1) != '\\') {
    			_linkEndIndex = index;
    			lb = lb.substring(0, index) + lb.substring(index + 1);
    		} else {
    			lb = lb.substring(0, index - 1) + lb.substring(index);
    		}
    	}

    	// With no closing marker the link runs to the end. With no markers at all, the whole text
    	// becomes the link because the start stays at 0.
    	if (_linkEndIndex == -1)
    		_linkEndIndex = lb.length();

    	// For "Click {here} now", lb is "Click here now", the start is 6 and the end is 10, so
    	// only "here" is underlined and coloured blue, or gray when disabled. The font's bold and
    	// italic styles are repeated inside the font tag.
    	_labelText = (_allowWrapping ? "" : "<nobr>") +
                   lb.substring(0, _linkStartIndex) + 
                   "<font face=\"" + getFont().getName() + "\" color=\"" + (isEnabled() ? "blue" : "gray") + "\">" +
                   (getFont().isBold() ? "<b>" : "") + (getFont().isItalic() ? "<i>" : "") + "<u>" +
                   lb.substring(_linkStartIndex, _linkEndIndex) +
                   "</u>" + (getFont().isItalic() ? "</i>" : "") + (getFont().isBold() ? "</b>" : "") + "</font>" +
                   lb.substring(_linkEndIndex) + (_allowWrapping ? "" : "</nobr>");
    }

    // The base class sees the original text in the _unformattedLabelText variable
    // so we need to temporarily override it.
    String origText      = _unformattedLabelText;
    _unformattedLabelText = _labelText;
    super.update();
    _unformattedLabelText = origText;
  }

  static class LinkMouseInputAdapter extends MouseInputAdapter {

    private final MVPLinkLabel label;

    public void mouseDragged(MouseEvent e) {
      AccessibleText ac  = label.getAccessibleContext().getAccessibleText();
      int index = ac.getIndexAtPoint(e.getPoint());
      // The hit test is inclusive at both ends, so the character just after the span also counts
      // as part of the link.
      label.setCursor(index >= label._linkStartIndex && index <= label._linkEndIndex ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
    }

    public void mouseMoved(MouseEvent e) {
      mouseDragged(e);
    }

    public void mousePressed(MouseEvent e) {
      label.requestFocus();
    }

    public void mouseReleased(MouseEvent e) {
      AccessibleText ac  = label.getAccessibleContext().getAccessibleText();
      int index = ac.getIndexAtPoint(e.getPoint());
      // Popup-trigger releases and double clicks are ignored, so a context-menu gesture or a fast
      // second click does not activate the link twice.
      if (!e.isPopupTrigger() && e.getClickCount() == 1 && index >= label._linkStartIndex && index <= label._linkEndIndex)
        label.doClick();
    }

    LinkMouseInputAdapter(MVPLinkLabel label) {
      super();
      this.label = label;
    }
  }

  public MVPLinkLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
    // The base constructor formats the text before this class's fields are initialized.
    update();

    LinkMouseInputAdapter mia = new LinkMouseInputAdapter(this);
    addMouseMotionListener(mia);
    addMouseListener(mia);

    addKeyListener(new KeyAdapter() {
    	// The link activates on release of Enter, not on press, so holding the key down fires it
    	// only once.
    	public void keyReleased(KeyEvent e) {
    		if (e.getKeyCode() == KeyEvent.VK_ENTER)
    			doClick();
    	}
    });

    addFocusListener(new FocusListener() {
    	public void focusGained(FocusEvent e) {
    		repaint();
    	}
    	public void focusLost(FocusEvent e) {
    		focusGained(e);
    	}
    });

  }

  public MVPLinkLabel(String text, Icon icon, int horizontalAlignment, Component labelFor) {
    this(text, icon, horizontalAlignment);
    if (labelFor != null) {
      setLabelFor(labelFor);
      // A non-null labelFor must be a JComponent because it is cast before the accessible
      // information is applied.
      AccessibilityHelper.setAccessibleInfo(text, false, (JComponent)labelFor);
    }
  }

  public MVPLinkLabel(String text, int horizontalAlignment) {
    this(text, null, horizontalAlignment);
  }

  public MVPLinkLabel(String text, int horizontalAlignment, Component labelFor) {
    this(text, null, horizontalAlignment, labelFor);
  }

  public MVPLinkLabel(String text) {
    this(text, null, LEADING);
  }

  public MVPLinkLabel(String text, Component labelFor) {
    this(text, null, LEADING, labelFor);
  }

  public MVPLinkLabel() {
    this("", null, LEADING);
  }

  public MVPLinkLabel(Component labelFor) {
    this("", null, LEADING, labelFor);
  }
}
