package com.dranotia.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a class that implements both ListModel and ListSelectionModel, keeping
 * its objects sorted.  It only takes data that extends Object and has a well implemented
 * toString() method, an equals() method, and hashCode().
 */
public class SortedListModel implements ListModel, ListSelectionModel
{

  /**
   * Constructor
   */
  public SortedListModel()
  {
    super();
    _objects = new SortedLinkedList();
    _selected = new LinkedList();
    _class = null;
    _dataListeners = new LinkedList();
    _selectionListeners = new LinkedList();
    _anchor = null; _lead = null;
    _isAdjusting = false;
    _minimumUpdate = -1; _maximumUpdate = -1;
    _mode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
  }


  /**
   * adds a new item to this model
   * @param value must be an object of the same class of the object then was already added
   */
  public void addItem(Object value)
  {
    // The element is placed by SortedLinkedList ordering, then found with indexOf, which returns
    // the first equal element, not always the one just added.
    _objects.add(value);
    int x = (_objects.indexOf(value));
    if(_class == null)
      _class = value.getClass();
    //notify any associated view
    fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, x, x));
  }




  /**
   * Adds a collection of items to this model.  The collection
   * should contain objects of the same class.
   */
  public void addItems(Vector c)
  {
    int y; //new index
    int min = -1;
    int max = -1;
    for (Enumeration e = c.elements(); e.hasMoreElements();)
    {
      Object item = e.nextElement();
      _objects.add(item);
      y = _objects.indexOf(item);
      //keep track of the max and min indices as you go.
      if (min > y || min == -1)
      {
        min = y;
      }
      if (max < y || max == -1)
      {
        max = y;
      }
      if (_class == null)
      {
        _class = item.getClass();
      }
    }
    //fire a contents changed event, but under AIX only if one
    //or more items were actually added to this model.
    if ((min != -1) ||
        (! System.getProperty ("os.name").startsWith ("AIX")))
    {
      fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, min, max));
    }
  }

  /**
   * adds a listener to changes of the list contents.
   *
   * @param l the listener to add
   */
  public void addListDataListener(javax.swing.event.ListDataListener l)
  {
    _dataListeners.add(l);
  }

  /**
   * adds a listener to changes of the selection.
   *
   * @param lsl the listener to add
   */
  public void addListSelectionListener(ListSelectionListener lsl)
  {
    _selectionListeners.add(lsl);
  }

  public void addSelectionInterval(int index1, int index2)
  {
    int min, max;
    switch (_mode)
    {
      // Cases fall through on purpose: single selection collapses to index2, and both single modes
      // clear before adding.
      case ListSelectionModel.SINGLE_SELECTION:
              index1 = index2;
      case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
              clearSelection();
      case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
                min = index1 < index2 ? index1 : index2;
                max = index1 > index2 ? index1 : index2;
                for ( int i = min; i <= max; ++i)
                {
                  try {
                    // Indexes past the end are skipped, so a range beyond the list selects only
                    // the existing part.
                    if (!_selected.contains(_objects.get(i)))
                      _selected.add(_objects.get(i));
                  } catch (java.lang.IndexOutOfBoundsException e)
                    {}
                }
                try {
                  _anchor = _objects.get(index1);
                  _lead = _objects.get(index2);
                } catch (java.lang.IndexOutOfBoundsException e)
                  {}
                fireListSelectionEvent(min, max);
                break;
    }
  }

  public void clearSelection()
  {
    if (!_selected.isEmpty())
    {
      // Bounds are read before clearing, since they come from the selected objects' positions.
      int min = getMinSelectionIndex();
      int max = getMaxSelectionIndex();
      _selected.clear();
      fireListSelectionEvent(min, max);
    }
  }

  public int getAnchorSelectionIndex()
  {
    // Anchor and lead are stored as objects, so they follow an item when re-sorting moves it.
    return _anchor != null ? _objects.indexOf(_anchor) : -1;
  }

  /**
   * returns the object with the given index
   *
   * @param x The index of the object
   */
  public Object getElementAt(int x)
  {
    if (x < 0)
    {
      return null;
    }
    Object returnObject = null;
    try 
    {
      returnObject =  _objects.get(x);
    } 
    catch (java.lang.ArrayIndexOutOfBoundsException e) 
    {
      try 
      {
        // The fallback value for a bad index is a new empty SortedLinkedList, not an element.
        returnObject = _objects.getClass().newInstance();
      } 
      catch (InstantiationException ee) 
      {
        System.err.println( "Error creating sorted list object: " +
          ee.getClass().getName() + "-" +  ee.getMessage() );
      } 
      catch (IllegalAccessException ee) 
      {
        System.err.println( "Error creating sorted list object: " +
        ee.getClass().getName() + "-" +  ee.getMessage() );
      }
    } 
    catch (java.lang.IndexOutOfBoundsException e) 
    {
      try 
      {
        returnObject = _objects.getClass().newInstance();
      } 
      catch (InstantiationException ee) 
      {
        System.err.println( "Error creating sorted list object: " +
          ee.getClass().getName() + "-" +  ee.getMessage() );
      } 
      catch (IllegalAccessException ee) 
      {
        System.err.println( "Error creating sorted list object: " +
          ee.getClass().getName() + "-" +  ee.getMessage() );
      }
    }
    
    return returnObject;
  }

  public int getIndexOf(Object value)
  {
    return _objects.indexOf(value);
  }

  public int getLeadSelectionIndex()
  {
    return _lead != null ? _objects.indexOf(_lead) : -1;
  }

  public int getMaxSelectionIndex()
  {
    int max = -1;
    for(Iterator i = _selected.iterator(); i.hasNext(); )
    {
      int temp = _objects.indexOf(i.next());
      // A selected object no longer in the list yields -1 and does not raise the maximum.
      max = (temp > max || max == -1) ? temp : max;
    }
    return max;
  }

  public int getMinSelectionIndex()
  {
    int min = -1;
    for(Iterator i = _selected.iterator(); i.hasNext(); )
    {
      int temp = _objects.indexOf(i.next());
      // A selected object missing from the list gives -1, and any later real index replaces it.
      min = (temp < min || min == -1) ? temp : min;
    }
    return min;
  }

  public int getSelectionMode()
  {
    return _mode;
  }


  /**
   * returns the size of the model
   */
  public int getSize()
  {
    return _objects.size();
  }

  public boolean getValueIsAdjusting()
  {
    return _isAdjusting;
  }

  public void insertIndexInterval(int index, int length, boolean before)
  {
    // not implemented
  }

  public boolean isSelectedIndex(int index)
  {
    return (index >= 0) && (index<_objects.size()) && _selected.contains(_objects.get(index));
  }

  public boolean isSelectionEmpty()
  {
    return _selected.isEmpty();
  }

  /**
   * Removes all objects in this model after clearing any selections.
   */
  public void removeAllItems()
  {
    //clear any selections
    for (Iterator i = ((LinkedList)_selected.clone()).iterator(); i.hasNext();)
    {
      Object item = i.next();
      removeSelection(_objects.indexOf(item), _objects.indexOf(item));
    }

    //remove the objects
    _objects.clear();
    int min = _objects.size();
    // Always true, so an INTERVAL_REMOVED of 0 to 0 is fired even when the list was already empty.
    if(min >= 0)
      fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, Math.max(min-1, 0)));
  }

  public void removeIndexInterval(int index, int length)
  {
    //not implemented
  }

  /**
   * removes the first given item
   * @param the object to be removed
   * @return true if successfully removed
   */
  public boolean removeItem(Object value)
  {
    if (_objects.contains(value))
    {
      int x = _objects.indexOf(value);
      if(_selected.contains(value))
        removeSelection(x, x);
      _objects.remove(value);
      if ( (_objects.size() > 0) || (! System.getProperty ("os.name").startsWith ("AIX") ))
      {
        //Do not send out any notifications for this when we're AIX and the list is empty.
        fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, x, x));
      }
      return true;
    }
    return false;
  }

  public void removeListDataListener(javax.swing.event.ListDataListener l)
  {
    _dataListeners.remove(l);
  }

  public void removeListSelectionListener(ListSelectionListener lsl)
  {
    _selectionListeners.remove(lsl);
  }

  public void removeSelectionInterval(int index1, int index2)
  {
    removeSelection(index1, index2);
  }

  public void setAnchorSelectionIndex(int index)
  {
    if (index >= 0 && index < _objects.size())
    {
      _anchor = _objects.get(index);
    }
  }

  /**
   * Removes the item from the model and re-adds it.  This is used when
   * the name of an object had been changed and you want the model re-sort
   * it in the new name order.  If the item was selected, it is selected
   * again at its new position.
   *
   * @param item The item whose state should be considered changed.
   */
  public void setItemChanged(Object item)
  {
    //first set the list to adjusting to avoid any redraws.
    setValueIsAdjusting(true);
    //remember if the item selected or not, if it is
    //that we'll need to re-select it.
    boolean selected = isSelectedIndex(getIndexOf(item));

    //if we removed it successfully, we should readd and
    //re-select it as needed.
    if (removeItem(item) == true)
    {
      addItem(item);

      if (selected)
      {
        int index = getIndexOf(item);
        addSelectionInterval(index, index);
      }
    }

    //turn adjusting back to false, which fires any pending
    //selection change.
    setValueIsAdjusting(false);
  }

  public void setLeadSelectionIndex(int index)
  {
    // Throws IndexOutOfBoundsException for a bad index, unlike setAnchorSelectionIndex.
    _lead = _objects.get(index);
  }

  public void setSelectionInterval(int index1, int index2)
  {
    clearSelection();
    addSelectionInterval(index1, index2);
  }

  public void setSelectionMode(int selectionMode)
  {
    _mode = selectionMode;
  }

  public void setValueIsAdjusting(boolean isAdjusting)
  {
    _isAdjusting = isAdjusting;
    // Replays the union of ranges collected while adjusting, as one event.
    if (!_isAdjusting && _minimumUpdate != -1)
    {
      fireListSelectionEvent(_minimumUpdate, _maximumUpdate);
    }
  }

  protected void fireListDataEvent(ListDataEvent lde)
  {
    // a copy: a listener may be added while the event is told (a list's accessible context)
    for (Iterator i = ((LinkedList) _dataListeners.clone()).iterator(); i.hasNext();)
    {
      ListDataListener listener = (ListDataListener) i.next();
      switch (lde.getType())
      {
        case ListDataEvent.CONTENTS_CHANGED : listener.contentsChanged(lde);
                            break;
        case ListDataEvent.INTERVAL_ADDED : listener.intervalAdded(lde);
                            break;
        case ListDataEvent.INTERVAL_REMOVED : listener.intervalRemoved(lde);
                            break;
      }
    }
  }

  protected void fireListSelectionEvent(int firstIndex, int lastIndex)
  {
    for (Iterator i = _selectionListeners.iterator(); i.hasNext();)
    {
      ((ListSelectionListener) i.next()).valueChanged(new ListSelectionEvent(this, firstIndex, lastIndex, _isAdjusting));
    }
    if (_isAdjusting)
    {
      // While adjusting, events still fire immediately and the range is also merged for one final
      // event.
      _minimumUpdate = (_minimumUpdate == -1) ? firstIndex : (_minimumUpdate < firstIndex ? _minimumUpdate : firstIndex);
      _maximumUpdate = (_maximumUpdate == -1) ? lastIndex : (_maximumUpdate > lastIndex ? _maximumUpdate : lastIndex);
    }
    else
    {
      _minimumUpdate = -1;
      _maximumUpdate = -1;
    }
  }

  protected void removeSelection(int index1, int index2)
  {
    int min = index1 < index2 ? index1 : index2;
    int max = index1 > index2 ? index1 : index2;

    for (int i = min; i <= max; ++i)
    {
      try {
        _selected.remove(_objects.get(i));
      } catch (java.lang.IndexOutOfBoundsException e)
        {}
    }
    fireListSelectionEvent(min, max);
  }

  /**
   * This is the list of objects that are represented.
   */
  SortedLinkedList _objects;
  /**
   * This is the list of selected objects among _objects
   */
  LinkedList _selected;
  /**
   * This is the class of all objects in the list.
   */
  Class _class;
  /**
   * This is the collection of ListDataListeners set to this model.
   */
  LinkedList _dataListeners;
  /**
   * This is the collection of ListSelectionListeners set to this model.
   */
  LinkedList _selectionListeners;
  /**
   * The anchor object of the selection
   */
  Object _anchor;
  /**
   * The lead object of the selection
   */
  Object _lead;
  /**
   * This is either true or false whether we are in isAdjusting mode, which
   * is true while a series of changes is in progress.
   */
   boolean _isAdjusting;
   int _minimumUpdate;
   int _maximumUpdate;
   int _mode;
}
