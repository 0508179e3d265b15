/*
 * A JList whose rows are drawn as check boxes and whose left clicks toggle a row's selection
 * instead of replacing it. An inner selection model wraps the list's original ListSelectionModel
 * and handles mouse press, drag and release itself. Its standard public interval setters do
 * nothing, so selection changes come only from its super... helpers, the keyboard actions and the
 * list's own setters. Every constructor runs initialize, which installs one shared JCheckBox
 * renderer and the wrapping model, then rebinds the navigation keys to actions that add to the
 * selection rather than replace it.
 */
package com.dranotia.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

/**
 * A list with JCheckBoxs as entries.
 */

public class CheckBoxList extends JList {
  /**
   * <code>CheckBoxListSelectionModel</code> wraps an underlying
   * ListSelectionModel so that the user can toggle, as well as extend, the
   * selection with the mouse. The public interval setters are ignored; the
   * selection is changed through the <code>super...</code> methods.
   */

  class CheckBoxListSelectionModel implements MouseListener,
      MouseMotionListener, ListSelectionModel {

    /**
     * @see javax.swing.ListSelectionModel#addListSelectionListener
     */

    public void addListSelectionListener(ListSelectionListener x) {
      // Listeners go straight onto the wrapped model, so they receive the events fired when the
      // super... helpers change it.
      _model.addListSelectionListener(x);
    }

    /**
     * Left empty, so a caller using the standard setter leaves the selection unchanged; additions
     * go through superAddSelectionInterval.
     */
    public void addSelectionInterval(int anchor, int lead) {
    }

    public void clearSelection() {
      // Deselects rows 0..size-1 of the list's data model through the helper, which also repaints;
      // with an empty model nothing is called.
      int numItems = getModel().getSize();
      if (numItems > 0) {
        superRemoveSelectionInterval(0, numItems - 1);
      }
    }

    /**
     * @see javax.swing.ListSelectionModel#getAnchorSelectionIndex
     */

    public int getAnchorSelectionIndex() {
      return _model.getAnchorSelectionIndex();
    }

    /**
     * @see javax.swing.ListSelectionModel#getLeadSelectionIndex
     */

    public int getLeadSelectionIndex() {
      return _model.getLeadSelectionIndex();
    }

    /**
     * @see javax.swing.ListSelectionModel#getMaxSelectionIndex
     */

    public int getMaxSelectionIndex() {
      return _model.getMaxSelectionIndex();
    }

    /**
     * @see javax.swing.ListSelectionModel#getMinSelectionIndex
     */

    public int getMinSelectionIndex() {
      return _model.getMinSelectionIndex();
    }

    /**
     * Returns -1 since this CheckBoxList handles its own selection.
     * 
     * @return -1
     */

    public int getSelectionMode() {
      // -1 matches none of the ListSelectionModel mode constants, and setSelectionMode below
      // ignores any mode given.
      return -1;
    }

    /**
     * @see javax.swing.ListSelectionModel#getValueIsAdjusting
     */

    public boolean getValueIsAdjusting() {
      return _model.getValueIsAdjusting();
    }

    /**
     * @see javax.swing.ListSelectionModel#insertIndexInterval
     */

    public void insertIndexInterval(int index, int length, boolean before) {
      _model.insertIndexInterval(index, length, before);
    }

    /**
     * @see javax.swing.ListSelectionModel#isSelectedIndex
     */

    public boolean isSelectedIndex(int index) {
      return _model.isSelectedIndex(index);
    }

    /**
     * @see javax.swing.ListSelectionModel#isSelectionEmpty
     */

    public boolean isSelectionEmpty() {
      return _model.isSelectionEmpty();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
      // Only unmodified left-button drags on an enabled list are handled; shift or control drags
      // fall into the empty branch.
      if (SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
        if (e.isShiftDown() || e.isControlDown()) {
        } else {
          int row = convertYToRow(e.getY());
          if (row != -1) {
            Rectangle cellBounds = getCellBounds(row, row);
            if (cellBounds != null) {
              CheckBoxList.this.scrollRectToVisible(cellBounds);
              // The call resolves to this model's own empty setSelectionInterval, so a drag
              // scrolls the row under the pointer into view and leaves the selection as it was.
              setSelectionInterval(row, row);
            }
          }
        }
      }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
        // Focus is taken on press because every key binding installed in initialize is
        // WHEN_FOCUSED.
        if (!CheckBoxList.this.hasFocus()) {
          CheckBoxList.this.requestFocus();
        }
        int row = convertYToRow(e.getY());
        if (row != -1) {
          // Marks the change as in progress until mouseReleased clears the flag, so listeners that
          // check getValueIsAdjusting can wait for the release; a press below the last row skips
          // this, but the release still clears it.
          setValueIsAdjusting(true);
          int anchorIndex = getAnchorSelectionIndex();
          // Shift-click adds anchor..row without removing anything else; with no anchor only the
          // clicked row is added. Example: anchor 1, shift-click row 4 adds 1..4.
          if (e.isShiftDown()) {
            superAddSelectionInterval(
                anchorIndex != -1 ? anchorIndex : row, row);
          } else if (isSelectedIndex(row)) {
            superRemoveSelectionInterval(row, row);
          } else {
            superAddSelectionInterval(row, row);
          }
        }
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        setValueIsAdjusting(false);
      }
    }

    /**
     * @see javax.swing.ListSelectionModel#removeIndexInterval
     */

    public void removeIndexInterval(int index0, int index1) {
      _model.removeIndexInterval(index0, index1);
    }

    public void removeListSelectionListener(ListSelectionListener x) {
      _model.removeListSelectionListener(x);
    }

    public void removeSelectionInterval(int index0, int index1) {
    }

    /**
     * @see javax.swing.ListSelectionModel#setAnchorSelectionIndex
     */

    public void setAnchorSelectionIndex(int index) {
      _model.setAnchorSelectionIndex(index);
    }

    /**
     * @see javax.swing.ListSelectionModel#setLeadSelectionIndex
     */

    public void setLeadSelectionIndex(int index) {
      _model.setLeadSelectionIndex(index);
    }

    public void setSelectionInterval(int index0, int index1) {
    }

    public void setSelectionMode(int selectionMode) {
    }

    /**
     * @see javax.swing.ListSelectionModel#setValueIsAdjusting
     */

    public void setValueIsAdjusting(boolean valueIsAdjusting) {
      _model.setValueIsAdjusting(valueIsAdjusting);
    }

    /**
     * Only swaps the wrapped model; listeners added earlier stay registered on the old one.
     */
    protected void setSelectionModel(ListSelectionModel model) {
      _model = model;
    }

    /**
     * Adds <code>anchor</code> to <code>lead</code> to the selection (does
     * not clears the previous selection).
     * 
     * @see javax.swing.ListSelectionModel#addSelectionInterval
     */

    protected void superAddSelectionInterval(int anchor, int lead) {
      // Revalidate and repaint make the renderer redraw each check box with its new state.
      _model.addSelectionInterval(anchor, lead);
      CheckBoxList.this.revalidate();
      CheckBoxList.this.repaint();
    }

    /**
     * Removes the interval from the selection and refreshes the CheckBoxList.
     */

    protected void superRemoveSelectionInterval(int index0, int index1) {
      _model.removeSelectionInterval(index0, index1);
      CheckBoxList.this.revalidate();
      CheckBoxList.this.repaint();
    }

    protected void superSetSelectionInterval(int anchor, int lead) {
      _model.setSelectionInterval(anchor, lead);
      CheckBoxList.this.revalidate();
      CheckBoxList.this.repaint();
    }

    private int convertYToRow(int y) {
      // Scans every row in order and tests x = 0, so only the vertical position decides the row; a
      // y below the last cell gives -1.
      int i = 0;
      for (i = 0; i < getModel().getSize(); i++) {
        Rectangle bounds = getCellBounds(i, i);
        if (bounds.contains(0, y)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Construct a <code>CheckBoxListSelectionModel</code> and register it as
     * mouse listener on the CheckBoxList.
     */

    protected CheckBoxListSelectionModel() {
      // The model listens to mouse events on the enclosing list itself; initialize creates it
      // once, so the listeners are added once.
      addMouseListener(this);
      addMouseMotionListener(this);
    }

    /**
     * Captures the list's current selection model when this instance is built, which in initialize
     * is the default model, before super.setSelectionModel replaces it with the wrapper.
     */
    ListSelectionModel _model = getSelectionModel();
  }

  class IncrementLeadSelectionAction implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      int index = getNextIndex();
      // Out-of-range targets do nothing: with the lead on row 0, Up gives -1 and is ignored.
      if ((index >= 0) && (index < getModel().getSize())) {
        // The cast holds because initialize installs the wrapper as the list's selection model.
        CheckBoxListSelectionModel sm = (CheckBoxListSelectionModel) getSelectionModel();
        switch (_selectionType) {
          // Moves only the lead and leaves which rows are checked unchanged.
          case CHANGE_LEAD:
            sm.setLeadSelectionIndex(index);
            break;
          // Adds the target row without clearing others: from lead 3, Down checks row 4 and row 3
          // stays checked.
          case CHANGE_SELECTION:
            sm.superAddSelectionInterval(index, index);
            break;
          case EXTEND_SELECTION:
            // Extends from the anchor, or from the target itself when there is no anchor, then
            // sets anchor and lead again explicitly so the next extension starts from the same
            // anchor.
            int anchorIndex = getAnchorSelectionIndex();
            if (anchorIndex == -1) {
              anchorIndex = index;
            }
            sm.superAddSelectionInterval(anchorIndex, index);
            sm.setAnchorSelectionIndex(anchorIndex);
            sm.setLeadSelectionIndex(index);
            break;
        }
        // Scrolls the target row into view after any of the three kinds of change.
        ensureIndexIsVisible(index);
      }
    }

    protected int getNextIndex() {
      int index = getLeadSelectionIndex();
      int size = getModel().getSize();
      // With no lead, a positive step starts at the first row and a negative one at the last; on
      // an empty model -1 is returned and actionPerformed rejects it. Otherwise lead 5 with amount
      // -1 gives 4.
      if (index == -1) {
        if (size > 0) {
          index = (_amount > 0) ? 0 : size - 1;
        }
      } else {
        index += _amount;
      }
      return index;
    }

    protected IncrementLeadSelectionAction(int selectionType) {
      // The default step is -1, one row up.
      this(selectionType, -1);
    }

    protected IncrementLeadSelectionAction(int selectionType, int amount) {
      _amount = amount;
      _selectionType = selectionType;
    }

    int _amount;
    int _selectionType;
  }

  class HomeAction extends IncrementLeadSelectionAction {
    protected int getNextIndex() {
      // Always row 0; on an empty model the size check in actionPerformed rejects it.
      return 0;
    }

    protected HomeAction(int selectionType) {
      super(selectionType);
    }
  }

  class EndAction extends IncrementLeadSelectionAction {
    protected int getNextIndex() {
      // Last row, or -1 on an empty model, which actionPerformed rejects.
      return getModel().getSize() - 1;
    }

    protected EndAction(int selectionType) {
      super(selectionType);
    }
  }

  /**
   * The renderer uses this border for cells without focus, so their text keeps a 1-pixel inset.
   */
  public static Border _noFocusBorder = BorderFactory.createEmptyBorder(
      1, 1, 1, 1);

  class PageUpAction extends IncrementLeadSelectionAction {
    protected int getNextIndex() {
      // Goes to the first visible row; only when the lead is already there does it jump one
      // viewport higher. Example: viewport y=200, height=100 probes y=100, clamped at 0.
      int index = getFirstVisibleIndex();
      if (getSelectionModel().getLeadSelectionIndex() == index) {
        Rectangle r = getVisibleRect();
        r.y = Math.max(0, r.y - r.height);
        index = locationToIndex(r.getLocation());
      }
      return index;
    }

    protected PageUpAction(int selectionType) {
      super(selectionType);
    }
  }

  class PageDownAction extends IncrementLeadSelectionAction {
    protected int getNextIndex() {
      // Goes to the last visible row, or the model's last row if none is reported; when the lead
      // is already there it probes the bottom of the next page, e.g. y=0, height=100 probes y=199,
      // falling back to the last row on -1.
      int index = getLastVisibleIndex();
      if (index == -1) {
        index = getModel().getSize() - 1;
      }
      if (getSelectionModel().getLeadSelectionIndex() == index) {
        Rectangle r = getVisibleRect();
        r.y += (r.height + r.height - 1);
        index = locationToIndex(r.getLocation());
        if (index == -1) {
          index = getModel().getSize() - 1;
        }
      }
      return index;
    }

    protected PageDownAction(int selectionType) {
      super(selectionType);
    }
  }

  /**
   * Changes the selected index.
   */

  public void setSelectedIndex(int index) {
    ((CheckBoxListSelectionModel) getSelectionModel())
        .superSetSelectionInterval(index, index);
  }

  public void setSelectedIndices(int[] indices) {
    CheckBoxListSelectionModel m = (CheckBoxListSelectionModel) getSelectionModel();
    // Clears first, so the result holds exactly the given rows; duplicate indices just add the
    // same row again, and each add repaints.
    m.clearSelection();
    for (int i = 0; i < indices.length; i++) {
      m.superAddSelectionInterval(indices[i], indices[i]);
    }
  }

  /**
   * Sets the underlying ListSelectionModel on the actual CheckBoxListSelectionModel.
   * 
   * @param selectionModel -
   *          the ListSelectionModel that this JLIst uses.
   */

  public void setSelectionModel(ListSelectionModel selectionModel) {
    ((CheckBoxListSelectionModel) getSelectionModel())
        .setSelectionModel(selectionModel);
  }

  protected void initialize() {
    // One shared JCheckBox is configured per call, so its checked state shows isSelected and its
    // look follows the list.
    setCellRenderer(new ListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus) {
        // A null element is drawn with empty text.
        _checkBox.setText((value == null) ? "" : value.toString());
        _checkBox.setComponentOrientation(list.getComponentOrientation());
        _checkBox.setSelected(isSelected);
        _checkBox.setBackground(list.getBackground());
        _checkBox.setForeground(list.getForeground());
        _checkBox.setEnabled(list.isEnabled());
        _checkBox.setFont(list.getFont());
        // The focused cell gets the look-and-feel focus border; the others get the plain border.
        _checkBox
            .setBorder((cellHasFocus) ? UIManager
                .getBorder("List.focusCellHighlightBorder") : _noFocusBorder);
        return _checkBox;
      }
    });
    // Installed through super because this class's setSelectionModel casts the current model to
    // the wrapper, which would fail while the default model is still in place.
    super.setSelectionModel(new CheckBoxListSelectionModel());
    // Clears any bindings held for these keystrokes before the replacements below are registered.
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke("KP_UP"));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
        InputEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke("shift KP_UP"));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke("KP_DOWN"));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
        InputEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke("shift KP_DOWN"));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
        InputEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_END,
        InputEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 1));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 1));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_A,
        InputEvent.CTRL_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,
        InputEvent.CTRL_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH,
        InputEvent.CTRL_MASK));
    // Plain Up/Down move by one row and add it; the shift variants extend from the anchor.
    registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, -1),
        KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, -1),
        KeyStroke.getKeyStroke("KP_UP"), WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION,
        -1), KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK),
        WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION,
        -1), KeyStroke.getKeyStroke("shift KP_UP"), WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, 1),
        KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(CHANGE_SELECTION, 1),
        KeyStroke.getKeyStroke("KP_DOWN"), WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION,
        1), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK),
        WHEN_FOCUSED);
    registerKeyboardAction(new IncrementLeadSelectionAction(EXTEND_SELECTION,
        1), KeyStroke.getKeyStroke("shift KP_DOWN"), WHEN_FOCUSED);
    // Home and End jump to the first or last row, adding it or extending from the anchor.
    registerKeyboardAction(new HomeAction(CHANGE_SELECTION), KeyStroke.getKeyStroke(
        KeyEvent.VK_HOME, 0), WHEN_FOCUSED);
    registerKeyboardAction(new HomeAction(EXTEND_SELECTION), KeyStroke
        .getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK), WHEN_FOCUSED);
    registerKeyboardAction(new EndAction(CHANGE_SELECTION), KeyStroke.getKeyStroke(
        KeyEvent.VK_END, 0), WHEN_FOCUSED);
    registerKeyboardAction(new EndAction(EXTEND_SELECTION), KeyStroke
        .getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK), WHEN_FOCUSED);
    // Page Up and Page Down move by a page, adding the target row or extending from the anchor.
    registerKeyboardAction(new PageUpAction(CHANGE_SELECTION), KeyStroke
        .getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_FOCUSED);
    registerKeyboardAction(new PageUpAction(EXTEND_SELECTION), KeyStroke
        .getKeyStroke(KeyEvent.VK_PAGE_UP, 1), WHEN_FOCUSED);
    registerKeyboardAction(new PageDownAction(CHANGE_SELECTION), KeyStroke
        .getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_FOCUSED);
    registerKeyboardAction(new PageDownAction(EXTEND_SELECTION), KeyStroke
        .getKeyStroke(KeyEvent.VK_PAGE_DOWN, 1), WHEN_FOCUSED);
    // Ctrl+A and Ctrl+/ select rows 0..size-1 through the wrapper's setter, which replaces the
    // current selection.
    ActionListener selectAll = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        ((CheckBoxListSelectionModel) getSelectionModel())
            .superSetSelectionInterval(0, getModel().getSize() - 1);
      }
    };
    registerKeyboardAction(selectAll, KeyStroke.getKeyStroke(KeyEvent.VK_A,
        InputEvent.CTRL_MASK), WHEN_FOCUSED);
    registerKeyboardAction(selectAll, KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,
        InputEvent.CTRL_MASK), WHEN_FOCUSED);
    registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The list's clearSelection passes to the wrapper's clearSelection, which deselects every
        // row.
        clearSelection();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, InputEvent.CTRL_MASK),
        WHEN_FOCUSED);
  }

  /**
   * The kinds of change an IncrementLeadSelectionAction applies to its target row.
   */
  static final int CHANGE_LEAD = 0;
  static final int CHANGE_SELECTION = 1;
  static final int EXTEND_SELECTION = 2;

  /**
   * Constructs a CheckBoxList that displays the elements in the specified,
   * non-null model.
   * 
   * @param dataModel -
   *          the data model for this list
   * 
   * @exception IllegalArgumentException -
   *              if model is null
   */
  
  public CheckBoxList(ListModel dataModel) {
    super(dataModel);
    // Each constructor runs initialize after the JList constructor, so the default selection model
    // already exists to be wrapped.
    initialize();
  }

  /**
   * Constructs a CheckBoxList that displays the elements in the specified array.
   * 
   * @param listData -
   *          the array of Objects to be loaded into the data model
   */
  
  public CheckBoxList(Object[] listData) {
    super(listData);
    initialize();
  }

  /**
   * Constructs a CheckBoxList that displays the elements in the specified Vector.
   * 
   * @param listData -
   *          the Vector to be loaded into the data model
   */
  
  public CheckBoxList(Vector listData) {
    super(listData);
    initialize();
  }

  /**
   * Constructs a CheckBoxList with an empty model.
   */
  public CheckBoxList() {
    super();
    initialize();
  }

  /**
   * The single component returned for every cell; the renderer rewrites its text, state and border
   * on each call, so its settings apply only to the cell being painted.
   */
  public JCheckBox _checkBox = new JCheckBox();
}
