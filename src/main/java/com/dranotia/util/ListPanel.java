/*
 * An abstract Swing panel that pairs a sorted list with a row of buttons; subclasses build the
 * layout in initialize. Buttons whose indices are in _selected act on the current selection, so
 * they are enabled only while something is selected. Listeners on the list's selection, on its
 * data model and on the remove button keep those buttons in step. A double click runs the edit
 * listener, and the list's delete action runs the remove listener. Each constructor stores
 * _selected and sets up the selection model before calling initialize, because createButtons reads
 * _selected.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ListPanel extends JPanel
{
  MVPList _list = new MVPList(new SortedListModel());
  MVPButton[] _buttons;
  /**
   * Indices into _buttons of the buttons that need a non-empty list selection.
   */
  int[] _selected;

  public void enableButton(int i, boolean state)
  {
    // A button cannot be enabled while the panel itself is disabled, whatever state is passed.
    _buttons[i].setEnabled(isEnabled() && state);
  }

  public MVPButton getButton(int i)
  {
    return _buttons[i];
  }

  public JList getList()
  {
    return _list;
  }

  public ListModel getModel()
  {
    return _list.getModel();
  }

  public void setBackground(Color color)
  {
    super.setBackground(color);
    // Only direct child components get the new colour; nested components keep their own.
    for (int i = 0; i < getComponentCount(); ++i)
      getComponent(i).setBackground(color);
  }

  /**
   * Enabling turns every button on, then turns the selection-dependent ones back off if the list
   * has no selection.
   */
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    _list.setEnabled(enabled);
    for (int i = 0; i < _buttons.length; ++i)
      _buttons[i].setEnabled(enabled);

    if (enabled && (_list.getSelectedIndices().length == 0))
      for (int i = 0; i < _selected.length; ++i)
        _buttons[_selected[i]].setEnabled(false);
  }

  public void setModel(ListModel model)
  {
    _list.setModel(model);
  }

  public void setSelectionModel(ListSelectionModel lsm)
  {
    _list.setSelectionModel(lsm);
  }

  /**
   * The names and listeners arrays are parallel: button i gets names[i] and listeners[i]. An
   * editIndex or removeIndex of -1 means that button does not exist.
   */
  protected void createButtons(
    String[] names, final ActionListener[] listeners, int doneIndex, final int editIndex, final int removeIndex)
  {
    int i;

    _buttons = new MVPButton[names.length];
    for (i = 0; i < _buttons.length; ++i) {
      _buttons[i] = new MVPButton(names[i]);
      _buttons[i].addActionListener(listeners[i]);
    }
    // The list starts with no selection, so the selection-dependent buttons start disabled.
    for (i = 0; i < _selected.length; ++i)
      _buttons[_selected[i]].setEnabled(false);

    _list.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        for (int i = 0; i < _selected.length; ++i)
          _buttons[_selected[i]].setEnabled(!_list.isSelectionEmpty());
      }
    });

    // Adding or removing items can change whether anything is selected, so every data change
    // re-checks the selection-dependent buttons as well.
    _list.getModel().addListDataListener(new ListDataListener()
    {
      public void contentsChanged(ListDataEvent e)
      {
        for (int i = 0; i < _selected.length; ++i)
          _buttons[_selected[i]].setEnabled(!_list.isSelectionEmpty());
      }

      public void intervalAdded(ListDataEvent e)
      {
        contentsChanged(e);
      }

      public void intervalRemoved(ListDataEvent e)
      {
        contentsChanged(e);
      }
    });

    if (editIndex != -1)
      _list.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          // The synthetic event uses the edit button as its source, so the edit listener sees the
          // same source as it would for a real button click.
          if (_buttons[editIndex].isEnabled() && (e.getClickCount() >= 2))
            listeners[editIndex].actionPerformed(
              new ActionEvent(_buttons[editIndex], ActionEvent.ACTION_PERFORMED, ""));
        }
      });

    if (removeIndex != -1)
    {
      // After a remove, the selection may be empty, so the selection-dependent buttons are
      // re-checked.
      _buttons[removeIndex].addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          for (int i = 0; i < _selected.length; ++i)
            _buttons[_selected[i]].setEnabled(!_list.isSelectionEmpty());
        }
      });

      _list.setDeleteAction(new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The delete action only forwards when the remove button is enabled, so deleting from
          // the keyboard follows the same rule as the button.
          if (_buttons[removeIndex].isEnabled())
            listeners[removeIndex].actionPerformed(e);
        }
      });
    }
  }

  protected abstract void initialize(String title, String[] names, ActionListener[] listeners, int doneIndex, int editIndex, int removeIndex, String hString);

  public ListPanel(String title, String[] names, ActionListener[] listeners, int[] selected, int doneIndex, int editIndex, int removeIndex)
  {
    _selected = selected;
    // The cast requires the list's model to also implement ListSelectionModel, so one object
    // serves as both the data model and the selection model.
    _list.setSelectionModel((ListSelectionModel)_list.getModel());
    initialize(title, names, listeners, doneIndex, editIndex, removeIndex, null);
  }
  
  public ListPanel(String title, String[] names, ActionListener[] listeners, int[] selected, int doneIndex, int editIndex, int removeIndex, String hString)
  {
    _selected = selected;
    _list.setSelectionModel((ListSelectionModel)_list.getModel());
    initialize(title, names, listeners, doneIndex, editIndex, removeIndex, hString);
  }

  public ListPanel(
    String title,
    ActionListener doneListener,
    ActionListener newListener,
    ActionListener copyListener,
    ActionListener editListener,
    ActionListener removeListener)
  {
    // Buttons are created only for non-null listeners, always in the order Done, New, Copy, Edit,
    // Remove; Copy, Edit and Remove count as selection-dependent. For example, if only the done,
    // edit and remove listeners are given, then size is 3, the names are Done, Edit, Remove,
    // doneIndex is 0, editIndex is 1, removeIndex is 2, and _selected is {1, 2}.
    int size = 0, selectedSize = 0;
    if (doneListener != null)
      ++size;
    if (newListener != null)
      ++size;
    if (copyListener != null)
    {
      ++size;
      ++selectedSize;
    }
    if (editListener != null)
    {
      ++size;
      ++selectedSize;
    }
    if (removeListener != null)
    {
      ++size;
      ++selectedSize;
    }

    String[] names = new String[size];
    ActionListener[] actions = new ActionListener[size];
    _selected = new int[selectedSize];

    int j = 0, k = 0, doneIndex = -1, editIndex = -1, removeIndex = -1;
    if (doneListener != null)
    {
      names[j] = "Done";
      actions[j] = doneListener;
      doneIndex = j++;
    }
    if (newListener != null)
    {
      names[j] = "New";
      actions[j++] = newListener;
    }
    if (copyListener != null)
    {
      names[j] = "Copy";
      actions[j] = copyListener;
      _selected[k++] = j++;
    }
    if (editListener != null)
    {
      names[j] = "Edit";
      actions[j] = editListener;
      _selected[k++] = j;
      editIndex = j++;
    }
    if (removeListener != null)
    {
      names[j] = "Remove";
      actions[j] = removeListener;
      _selected[k++] = j;
      removeIndex = j;
    }

    _list.setSelectionModel((ListSelectionModel)_list.getModel());
    initialize(title, names, actions, doneIndex, editIndex, removeIndex, null);
  }
}
