package com.dranotia.util;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListModel;

/**
 * Accessible JList with double-click, delete and context menu support.
 */
public class MVPList extends JList
{
   /**
    * Both actions are read when the event arrives, so the setters take effect at once; null means
    * no action.
    */
   Action _doubleClickAction;
   Action _deleteAction;
   String _popupMenuKey;

   //----------------------------------------------------------------------------

   /**
    * Creates an empty list on a DefaultListModel.
    */
   public MVPList()
   {
      this(new DefaultListModel(), null, null);
   }

   /**
    * Creates a list on a DefaultListModel holding the elements of an array.
    */
   public MVPList(Object[] items)
   {
      this(toModel(items), null, null);
   }

   /**
    * Creates a list on a DefaultListModel holding the elements of a Vector.
    */
   public MVPList(Vector items)
   {
      // The items are copied into a new model, so later changes to the Vector do not reach the
      // list.
      this(toModel(items.toArray()), null, null);
   }

   /**
    * Creates a list on a model.
    */
   public MVPList(ListModel model)
   {
      this(model, null, null);
   }

   /**
    * Creates a list on a model.
    *
    * @param model the list model
    * @param name the label key of the accessible name, description and tool tip, or null
    * @param popupMenuKey the PopupMenuManager key of the context menu, or null for none
    */
   public MVPList(ListModel model, String name, String popupMenuKey)
   {
      super(model);
      initialize(name, popupMenuKey);
   }

   //----------------------------------------------------------------------------

   /**
    * Returns an editable model holding the items, so that callers such as
    * OrderedList can cast the model to DefaultListModel.
    */
   private static DefaultListModel toModel(Object[] items)
   {
      DefaultListModel model = new DefaultListModel();
      for (int i = 0; i < items.length; i++)
         model.addElement(items[i]);
      return model;
   }

   private void initialize(String name, String popupMenuKey)
   {
      _popupMenuKey = popupMenuKey;
      if (name != null)
      {
         setName(name);
         AccessibilityHelper.setAccessibleInfo(name, false, this);
      }

      // The popup is checked on both press and release because the platform decides which of the
      // two is the popup trigger.
      addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent evt)
         {
            maybeShowPopup(evt);
         }

         public void mouseReleased(MouseEvent evt)
         {
            // A release that opened the menu is not also counted as part of a double click.
            if (maybeShowPopup(evt))
               return;
            // indexAt is used because locationToIndex maps a click below the last row to that row,
            // and such a click must not run the action.
            if (evt.getClickCount() == 2 && _doubleClickAction != null
                && isEnabled() && indexAt(evt.getPoint()) != -1)
               _doubleClickAction.actionPerformed(
                  new ActionEvent(MVPList.this, ActionEvent.ACTION_PERFORMED, "doubleClick"));
         }
      });

      // The actions are looked up when the key is pressed, so they can be set at any time.
      getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
      getActionMap().put("delete", new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (_deleteAction != null)
               _deleteAction.actionPerformed(
                  new ActionEvent(MVPList.this, ActionEvent.ACTION_PERFORMED, "delete"));
         }
      });
      if (popupMenuKey != null)
      {
         // Shift+F10 opens the menu from the keyboard. It is centred on the selected row, or on
         // the list when no row is selected or the row has no bounds.
         getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK), "contextMenu");
         getActionMap().put("contextMenu", new AbstractAction()
         {
            public void actionPerformed(ActionEvent e)
            {
               int index = getSelectedIndex();
               Rectangle r = index == -1 ? null : getCellBounds(index, index);
               if (r == null)
                  showPopup(getWidth() / 2, getHeight() / 2);
               else
                  showPopup(r.x + r.width / 2, r.y + r.height / 2);
            }
         });
      }
   }

   //----------------------------------------------------------------------------

   /**
    * Shows the context menu for a popup trigger, first selecting the row
    * under the mouse if it is not selected. Returns true for a popup trigger.
    */
   boolean maybeShowPopup(MouseEvent evt)
   {
      if (!evt.isPopupTrigger() || _popupMenuKey == null)
         return false;
      if (isEnabled())
      {
         int index = indexAt(evt.getPoint());
         // Right-clicking an unselected row selects it first, and Ctrl adds it to the selection.
         // Right-clicking a row already selected keeps a multiple selection intact.
         if (index != -1 && !isSelectedIndex(index))
         {
            if (evt.isControlDown())
               addSelectionInterval(index, index);
            else
               setSelectedIndex(index);
         }
         if (!hasFocus())
            requestFocus();
         showPopup(evt.getX(), evt.getY());
      }
      // True is returned even when the list is disabled and no menu is shown, so a trigger release
      // never fires the double-click action.
      return true;
   }

   /**
    * Returns the index of the item containing a point, or -1 if none does.
    */
   int indexAt(Point p)
   {
      // locationToIndex returns the nearest cell, not only a cell containing the point; the bounds
      // check turns points outside every cell into -1.
      int index = locationToIndex(p);
      Rectangle r = index == -1 ? null : getCellBounds(index, index);
      return r != null && r.contains(p) ? index : -1;
   }

   /**
    * Shows the menu of the popup key at a point, if it has any items.
    */
   void showPopup(int x, int y)
   {
      // The menu is built anew each time, so providers registered later are used.
      JPopupMenu menu = PopupMenuManager.getPopupMenu(_popupMenuKey);
      // An empty menu is not shown, so a key with no provider, or whose provider adds nothing,
      // shows nothing.
      if (menu.getComponentCount() > 0)
         menu.show(this, x, y);
   }

   //----------------------------------------------------------------------------

   /**
    * Sets the action run when an item is double-clicked; null for none.
    */
   public void setDoubleClickAction(Action action)
   {
      _doubleClickAction = action;
   }

   /**
    * Sets the action run when the Delete key is pressed; null for none.
    */
   public void setDeleteAction(Action action)
   {
      _deleteAction = action;
   }

   //----------------------------------------------------------------------------
}
