/*
 * Lets the user create, copy or edit a stored table definition: a name, an ordered set of columns
 * picked from a catalog, a sort column and direction, and whether the table is listed among the
 * user's frequent tasks. initialize resolves the global and user persistent data objects through
 * the conduit, registers this panel as their observer, and passes the current definition to event,
 * which rebuilds the widgets on the Swing thread. Edits arrive through the pick panel, combo box,
 * radio button, check box and document callbacks, which recheck completeness and enable Apply and
 * Undo. Apply runs synchronize, which reserves a reference for a new table and then calls
 * onSynchronize to write the definition and the frequent task list back. initialize must run
 * before synchronize, because it sets _globalData and _userData.
 */
package com.dranotia.markvision.tasks.customtable;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.OrderedListPickPanel;
import com.dranotia.util.OrderedListPickPanelListener;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CustomTablePanel extends MVPanel implements EventListener, OrderedListPickPanelListener, ActionListener, DocumentListener
{
   // Data
   //////////////////////////////////////////////////////////////////////////////
   String _globalData;
   /**
    * Ids of the persistent data objects returned by the GetPersistentData rule for "global" and
    * "user". The global object holds MarkVision.CustomTables entries and NextCustomTableIndex; the
    * user object holds MarkVision.FrequentTasks.
    */
   String _userData;

   /**
    * Reference of the table being edited, such as "CustomTable3". It is "NewTable" for a new
    * table, or the source reference for a copy, until synchronize reserves a new one.
    */
   String _table;
   /**
    * Stays true until the first apply gives the table its own reference; it decides whether
    * observers are registered and whether a reference must be reserved.
    */
   boolean _newtable;

   // Panel components
   //////////////////////////////////////////////////////////////////////////////
   JTextField _name = new JTextField(15);
   /**
    * The left list holds available catalog columns and the right list holds the ordered columns in
    * use; both contain ListItem objects.
    */
   OrderedListPickPanel _columnLists;

   /**
    * Mirrors the right list of _columnLists and is kept in step by itemAdded, itemRemoved and
    * event.
    */
   MVPComboBox _sortList = new MVPComboBox(new SortedComboBoxModel());
   MVPRadioButton _sortAscendingButton;
   MVPRadioButton _sortDescendingButton;
   /**
    * Id of the chosen sort column, or empty when no column is in use.
    */
   String _sortColumn = new String();
   boolean _sortAscending = true;

   MVPButton _undoButton, _applyButton;
   MVPCheckBox _setOnFrequent;
   
   /**
    * Table references read from the user's FrequentTasks data; replaced on each user-data event
    * and edited in onSynchronize.
    */
   Vector _frequentTasks = new Vector(10, 2);

   // Display strings
   //////////////////////////////////////////////////////////////////////////////
   static String LOADING_DISPLAY = VisualProxy._labels.getString("Loading...");
   
   // Class ListItem
   ///////////////////////////////////////////////////////////////////////////
   class ListItem
   {
      /**
       * _id is the column identifier stored in definitions; _name is the text shown to the user.
       */
      String _id = new String();
      String _name = new String();

      /**
       * Lists and the combo box display this value.
       */
      public String toString()
      {
         return _name;
      }

      /**
       * Declare when two ListItems are equivalent
       *
       */
      public boolean equals(Object othr)
      {
         // Two items are equal only when both id and display name match. setSelectedItem and
         // removeItemFromLeft receive freshly built items, so displayName must give the same text
         // each time.
         if( othr instanceof ListItem )
         {
            if( !( ((ListItem)othr).getId().equals(getId()) )
                 || !( ((ListItem)othr).toString().equals(toString()) ) )
            {
               return false;
            }
            else
            {
               return true;
            }
         }
         else
         {
            // Anything that is not a ListItem falls back to identity comparison.
            return super.equals(othr);
         }
      }

      protected String getId()
      {
         return _id;
      }

      protected void setName(String str)
      {
         _name = str;
      }

      protected ListItem(String id, String name)
      {
         _id = id;
         _name = name;
      }

      protected ListItem(String id)
      {
         // Shows the loading label until setName supplies the real name.
         this(id, LOADING_DISPLAY);
      }
   }

   // Initialization Routines
   //////////////////////////////////////////////////////////////////////////////
   public void initialize()
   {
      // Queued on the Swing thread before any Runnable queued by event, so the left list is filled
      // before columns in use are removed from it.
      loadColumns();

      try
      {
         // The user object is resolved and observed only once; later calls from refresh reuse it.
         if( _userData == null )
         {
            _userData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            _conduit.addObserver(_userData, "MarkVision.FrequentTasks", this);
            try
            {
               // Passes the current list straight to event to prime _frequentTasks. A failed
               // getData leaves the list as it was.
               event(_userData, "MarkVision.FrequentTasks", _conduit.callMethod(_userData, "getData", new ListElem().add("MarkVision").add("FrequentTasks")));
            }
            catch( MethodException aE ){}
         }

         if( _globalData == null )
         {
            _globalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
         }

         // Only stored tables are observed; new tables and copies are registered in synchronize
         // once they have a reference.
         if( !_newtable )
         {
            _conduit.addObserver(_globalData, new StringBuffer("MarkVision.CustomTables.").append(_table).toString(), this);
         }

         if( _newtable  )
         {
            // Default definition: a unique name, the single column "Device.category", the current
            // sort column (empty at this point) and ascending order. event ignores the event name
            // for global data, so null is passed.
            if( _table.equals("NewTable") )  // New
            {
               MapElem lData = new MapElem();
               lData.addChild("name", new StringElem(getUniqueName()));
               lData.addChild("columns", new ListElem().add("Device.category"));
               lData.addChild("sortColumn", new StringElem(_sortColumn));
               lData.addChild("ascending", BooleanElem.valueOf(_sortAscending));

               event(_globalData, null, lData);
            }
            else // Copy
            {
               // Reads the source table and renames it with the CopyOfX pattern; _table still
               // holds the source reference until synchronize replaces it.
               Element lData = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add(new StringBuffer("CustomTables.").append(_table).toString()));
               lData.setChild("name", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), new String[] {lData.getChild("name").stringValue()})));

               event(_globalData, new StringBuffer("MarkVision.CustomTables.").append(_table).toString(), lData);
            }

            // Queued after the Runnable posted by event, so it runs once the widgets are filled.
            // It then recomputes the button state and reports event code 10.
            SwingUtilities.invokeLater( new Runnable() { public void run()
            {
               actionPerformed(null);
               eventOccurred(CustomTablePanel.this, new String(), 10);
            }});
         }
         else // open
         {
            // Opening an existing table reads its stored definition and displays it.
            event(_globalData, new StringBuffer("MarkVision.CustomTables.").append(_table).toString(), _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add(new StringBuffer("CustomTables.").append(_table).toString())));
         }
      }
      catch( OutputConduitException aE )
      {
         // Any conduit failure during loading disables the whole panel.
         SwingUtilities.invokeLater( new Runnable() { public void run()
         {
            setEnabled(false);
         }});
      }
   }

   // Public Methods
   //////////////////////////////////////////////////////////////////////////////
   public boolean isComplete()
   {
      // Complete means a name that is not blank, at least one column in use, and a selected sort
      // column.
      return _name.getText().trim().length() > 0
            && _columnLists.getRightListContents().size() > 0
            && _sortList.getSelectedIndex() != -1;
   }

   /**
    * Shared listener for the radio buttons, the frequent task check box, the sort combo box and
    * name edits. Any change enables Undo, enables Apply only when complete, re-reads the sort
    * order and reports code 2 or 3.
    */
   public void actionPerformed(ActionEvent e)
   {
      boolean lIsComplete = isComplete();
      _applyButton.setEnabled(lIsComplete);
      _undoButton.setEnabled(true);
      _sortAscending = _sortAscendingButton.isSelected();
      eventOccurred(this, new String(), lIsComplete ? 2 : 3);
   }

   public void changedUpdate(DocumentEvent e)
   {
      // insertUpdate and removeUpdate also route here, so every edit to the name counts as a
      // change.
      actionPerformed(null);
   }

   // User wants to sort by a given piece of data
   //////////////////////////////////////////////////////////////////////////////
   protected void onSortSelection()
   {
      // Reports code 2 first, then records the new sort id. An empty combo box yields a null item,
      // and the resulting NullPointerException leaves _sortColumn unchanged.
      if( isComplete() )
      {
         eventOccurred(CustomTablePanel.this, new String(), 2);
      }

      try
      {
         _sortColumn = ((ListItem)_sortList.getSelectedItem()).getId();
      }
      catch( NullPointerException e )
      {
         // No selection
      }
   }

   /**
    * Copies the added column into the sort combo box. If nothing was selected, the first entry of
    * the sorted model becomes the sort column.
    */
   public void itemAdded(ListPickPanel aSrc, Object aO)
   {
      ((SortedComboBoxModel)_sortList.getModel()).addItem(aO);

      if( _sortList.getSelectedIndex() == -1 )
      {
         _sortList.setSelectedIndex(0);
         _sortColumn = ((ListItem)_sortList.getItemAt(0)).getId();
      }

      if( isComplete() )
      {
         eventOccurred(CustomTablePanel.this, new String(), 2);
      }
   }

   /**
    * Keeps the current sort column if it is still in use, otherwise falls back to the first sorted
    * entry. Example: columns A and B sorted by B; removing B makes A the sort column. An empty
    * combo box clears _sortColumn, so isComplete fails and Apply is disabled.
    */
   public void itemRemoved(ListPickPanel aSrc, Object aO)
   {
      ((SortedComboBoxModel)_sortList.getModel()).removeItem(aO);

      if( _sortList.getItemCount() != 0 )
      {
         boolean lKeep = false;

         for( int i = 0; i < _sortList.getItemCount(); i++ )
         {
            if( _sortColumn.equals(((ListItem)_sortList.getItemAt(i)).getId()) )
            {
               lKeep = true;

               break;
            }
         }

         if( !lKeep )
         {
            _sortList.setSelectedIndex(0);
            _sortColumn = ((ListItem)_sortList.getItemAt(0)).getId();
         }
      }
      else
      {
         _sortColumn = new String();
      }

      if( isComplete() )
      {
         eventOccurred(CustomTablePanel.this, new String(), 2);
         _applyButton.setEnabled(true);
      }
      else
      {
         _applyButton.setEnabled(false);
      }
   }

   public void itemReordered(OrderedListPickPanel aPanel, Object aO)
   {
      if( isComplete() )
      {
         eventOccurred(CustomTablePanel.this, new String(), 2);
      }
   }

   /**
    * Observer callback, also called directly by initialize. An id equal to _userData means a
    * frequent task list; any other id is treated as a table definition, and a NullElem for it
    * shuts the panel down.
    */
   public void event(String aID, String aEventName, Element aEvent) 
   {
      if( aID.equals(_userData) )
      {
         final Element data = aEvent;

         // The list is rebuilt from the element's children, each read as a string reference.
         _frequentTasks.removeAllElements();
         for( ElementIterator it = data.iterator(); it.hasNext(); )
         {
            _frequentTasks.addElement(it.next().stringValue());
         }

         SwingUtilities.invokeLater( new Runnable() { public void run()
         {
            // The listener is detached while the check box is set, so loading data does not count
            // as a user change.
            _setOnFrequent.removeActionListener(CustomTablePanel.this);
            _setOnFrequent.setSelected(_frequentTasks.contains(_table));
            _setOnFrequent.addActionListener(CustomTablePanel.this);
         }});

         return;
      }

      if( aEvent instanceof NullElem )
      {
         shutDown();
      }
      else
      {
         final Element data = aEvent;

         SwingUtilities.invokeLater( new Runnable() { public void run()
         {
            // The document listener is detached for the same reason while the stored name is
            // loaded.
            _name.getDocument().removeDocumentListener(CustomTablePanel.this);
            _name.setText(data.getChild("name").stringValue());
            _name.getDocument().addDocumentListener(CustomTablePanel.this);
            _name.setEnabled(true);
            _name.revalidate();
            _name.repaint();

            ElementIterator it = ((ListElem)data.getChild("columns")).iterator();
            // Listeners stay off while the lists are rebuilt, so itemAdded, itemRemoved and
            // actionPerformed do not fire for loaded columns.
            _columnLists.removeListener(CustomTablePanel.this);
            _sortList.removeActionListener(CustomTablePanel.this);

            ((DefaultListModel)_columnLists.getRightList().getModel()).removeAllElements();
            ((SortedComboBoxModel)_sortList.getModel()).removeAllItems();

            while( it.hasNext() )
            {
               String lString = it.next().stringValue();
               ListItem lItem = new ListItem(lString, displayName(lString));

               _columnLists.addItemToRight(lItem);
               // Relies on ListItem equality to hide columns that are already in use from the
               // available list.
               _columnLists.removeItemFromLeft(lItem);
               ((SortedComboBoxModel)_sortList.getModel()).addItem(lItem);
            }

            _sortColumn = data.getChild("sortColumn").stringValue();
            // Selects through an equal ListItem, because the combo box holds different instances.
            _sortList.setSelectedItem(new ListItem(_sortColumn, displayName(_sortColumn)));

            _columnLists.addListener(CustomTablePanel.this);
            _sortList.addActionListener(CustomTablePanel.this);

            // The stored direction is restored with the radio listeners detached.
            _sortAscending = data.getChild("ascending").booleanValue();
            _sortAscendingButton.removeActionListener(CustomTablePanel.this);
            _sortDescendingButton.removeActionListener(CustomTablePanel.this);
            if( _sortAscending )
            {
               _sortAscendingButton.setSelected(true);
            }
            else
            {
               _sortDescendingButton.setSelected(true);
            }
            _sortAscendingButton.addActionListener(CustomTablePanel.this);
            _sortDescendingButton.addActionListener(CustomTablePanel.this);

            _setOnFrequent.setEnabled(true);

            // A freshly loaded definition has no pending edits, so both buttons start disabled.
            _undoButton.setEnabled(false);
            _applyButton.setEnabled(false);

            eventOccurred(this, new String(), 3);

            revalidate();
            repaint();
         }});
      }
   }

   public boolean eventOccurred(Object aSrc, Object aData, int aEvent)
   {
      // Adds to the inherited handling: when the superclass accepts code 2, the button state is
      // recomputed. The superclass result is returned unchanged.
      if( super.eventOccurred(aSrc, aData, aEvent) )
      {
         if( aEvent == 2 )
         {
            _applyButton.setEnabled(isComplete());
            _undoButton.setEnabled(true);
         }

         return true;
      }
      else
      {
         return false;
      }
   }

   public String getTitle()
   {
      return _name.getText();
   }

   public void insertUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   /**
    * Undo or Cancel action. A new table only reports code 1. An existing table reloads its stored
    * definition through initialize on the conduit, discarding edits, and resets the check box from
    * the cached list.
    */
   public void refresh()
   {
      eventOccurred(this, new String(), 3);

      if( _newtable )
      {
         eventOccurred(this, new String(), 1);
      }
      else
      {
         setEnabled(false);
         _conduit.post( new Runnable() { public void run()
         {
            initialize();
         }});
         setEnabled(true);

         _setOnFrequent.setSelected(_frequentTasks.contains(_table));
      }
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   public void setEnabled(boolean aEnabled)
   {
      // Acts only on a real change of state; either way Apply and Undo end up disabled.
      if( isEnabled() != aEnabled )
      {
         super.setEnabled(aEnabled);
         _name.setEnabled(aEnabled);
         _columnLists.setEnabled(aEnabled);
         _sortList.setEnabled(aEnabled);
   
         _undoButton.setEnabled(false);
         _applyButton.setEnabled(false);
      }
   }

   public void shutDown()
   {
      super.shutDown();

      // A NullPointerException from either removal is ignored, so shutdown finishes.
      RemoveObserverAdapter lAdapter = new RemoveObserverAdapter();

      if( !_newtable )
      {
         try
         {
            _conduit.removeObserver( _globalData, new StringBuffer("MarkVision.CustomTables.").append(_table).toString(), this, lAdapter );
         }
         catch( NullPointerException e )
         {
            // No listener
         }
      }

      try
      {
         _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, lAdapter);
      }
      catch( NullPointerException aE )
      {
         // No Listener
      }
   }

   public void synchronize(SynchronizationListener aL)
   {
      // Apply action. Buttons are disabled at once, and the monitor is given start, finish and
      // error messages that include the table name.
      _undoButton.setEnabled(false);
      _applyButton.setEnabled(false);

      final SynchronizationMonitor monitor = new SynchronizationMonitor(
                                                  this, aL, VisualProxy._labels.getString("ApplyingCustomTableChanges") + ": " + _name.getText(),
                                                            VisualProxy._labels.getString("FinishedApplyingCustomTableChanges") + ": " + _name.getText(),
                                                            VisualProxy._labels.getString("ErrorApplyingCustomTableChanges") + ": " + _name.getText());

      _conduit.post( new Runnable() { public void run()
      {
         // A new table first reserves a reference, clears _newtable, observes its own entry and
         // grants the current user a privilege on it. It then relabels Cancel to Undo, reports
         // code 1 with the new reference, and posts onSynchronize.
         if( _newtable )
         {
            try
            {
               monitor.incrementCalls();

               _table = getUniqueReference(); // Get a table name
               // Cleared right after the reservation, so later refresh and shutDown calls treat
               // the table as stored.
               _newtable = false;

               // Listen for any changes now
               try
               {
                  _conduit.addObserver( _globalData, new StringBuffer("MarkVision.CustomTables.").append(_table).toString(), CustomTablePanel.this );
               }
               catch( AddObserverException aE )
               {
                  SwingUtilities.invokeLater( new Runnable() { public void run()
                  {
                     setEnabled(false);
                  }});
               }

               // Add it to the list of data that the current user should have access to
               try
               {
                  // A RuleException from GetCurrentUser is ignored, and the apply continues
                  // without the privilege.
                  _conduit.callMethod( _conduit.callRule("GetCurrentUser").stringValue(), "addPrivilege", new ListElem().add(_table).add(new MapElem()) );
               }
               catch( RuleException aE ){}

               SwingUtilities.invokeLater( new Runnable() { public void run()
               {
                  _undoButton.setText("Undo");

                  eventOccurred(CustomTablePanel.this, _table, 1);

                  _conduit.post(new Runnable() { public void run()
                  {
                     onSynchronize(monitor);
                  }});
               }});

            }
            catch( MethodException aE )
            {
               // A failed conduit method in this block is reported to the monitor, which is then
               // closed without writing the definition.
               monitor.methodFailed(aE);
               monitor.finalCall();
            }
            
         }
         else
         {
            monitor.incrementCalls();
            onSynchronize(monitor);
         }
      }});

      // Reported immediately, before the posted work runs.
      eventOccurred(CustomTablePanel.this, new String(), 3);
   }

   // Off event thread
   //////////////////////////////////////////////////////////////////////////////
   protected void onSynchronize(SynchronizationMonitor aS)
   {
      // The name is made unique among other tables, skipping this table's own entry. Example:
      // "Sales" and "Sales (2)" exist. The first pass matches "Sales" and tries "Sales (2)", which
      // also matches, then tries "Sales (3)", which is stored. If getData fails, the entered name
      // is kept.
      String lString = _name.getText();

      try
      {
         Element lElem = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomTables") );
         boolean lMatches = false;
         int lCount = 2;
         String lName = _name.getText();

         while( !lMatches )
         {
            lMatches = true;

            for( Enumeration en = lElem.getChildNames(); en.hasMoreElements() && lMatches; )
            {
               String lTableName = (String)en.nextElement();

               if( !_newtable && lTableName.equals(_table) )
               {
                  continue;
               }

               lMatches = !lString.equals(lElem.getChild(lTableName).getChild("name").stringValue());
            }

            if( !lMatches )
            {
               lString = new StringBuffer(lName).append(" (").append(lCount).append(")").toString();
            }

            lCount++;
         }
      }
      catch( MethodException aE ){}

      // create the new element
      MapElem lNewTable = new MapElem();
      lNewTable.addChild("name", new StringElem(lString));

      // Re-read from the radio button, so the stored direction matches what is shown.
      _sortAscending = _sortAscendingButton.isSelected();

      // Column ids are stored in the order of the right list.
      Enumeration lEnum = _columnLists.getRightListContents().elements();
      ListElem lColumns = new ListElem();
      while( lEnum.hasMoreElements() )
      {
         lColumns.add(new StringElem(((ListItem)lEnum.nextElement()).getId()));
      }

      lNewTable.addChild("columns", lColumns);
      lNewTable.addChild("sortColumn", new StringElem(_sortColumn));
      lNewTable.addChild("ascending", BooleanElem.valueOf(_sortAscending));

      // Put it into the system, monitored
      aS.incrementCalls();
      // Writes the definition under CustomTables.<reference>, reporting the outcome to the
      // monitor.
      _conduit.callMethod(_globalData, "putData", new ListElem().add("MarkVision").add(new StringBuffer("CustomTables.").append(_table).toString()).add(lNewTable), aS);

      // First update the frequent list, then put the data back
      ListElem lFrequentTasksData = new ListElem();
      // The cached list is updated to match the check box without creating duplicates; the whole
      // list is then written back to the user data.
      if( _setOnFrequent.isSelected() )
      {
         if( !_frequentTasks.contains(_table) )
         {
            _frequentTasks.addElement(_table);
         }
      }
      else
      {
         if( _frequentTasks.contains(_table) )
         {
            _frequentTasks.removeElement(_table);
         }
      }

      for( Enumeration en = _frequentTasks.elements(); en.hasMoreElements(); )
      {
         lFrequentTasksData.add(en.nextElement());
      }

      _conduit.callMethod(_userData, "putData", new ListElem().add("MarkVision").add("FrequentTasks").add(lFrequentTasksData), aS);

      // Called after every monitored write has been issued.
      aS.finalCall();
   }

   // Reserves the next custom table index and returns its reference
   ////////////////////////////////////////////////////////////////////////
   final String getUniqueReference() throws MethodException
   {
      // Reads NextCustomTableIndex, or uses 1 if the read fails, and stores the next value.
      // Example: a stored 4 returns "CustomTable4" and stores 5. A failed write propagates to
      // synchronize.
      int lID;
      try
      {
         lID = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("NextCustomTableIndex")).intValue();
      }
      catch( MethodException aE )
      {
         lID = 1;
      }

      _conduit.callMethod(_globalData, "putData", new ListElem().add("MarkVision").add("NextCustomTableIndex").add(lID + 1));

      return new StringBuffer("CustomTable").append(lID).toString();
   }

   private void loadColumns()
   {
      SwingUtilities.invokeLater( new Runnable() { public void run()
      {
         // Each key under CustomTableColumns maps to a column id, which becomes an available item.
         Enumeration lEnum = VisualProxy._core.getKeys("CustomTableColumns");

         ((SortedListModel)_columnLists.getLeftList().getModel()).removeAllItems();

         while( lEnum.hasMoreElements() )
         {
            String lID = VisualProxy._core.getValue( new StringBuffer("CustomTableColumns.").append((String)lEnum.nextElement()).toString());
            ListItem lItem = new ListItem(lID, displayName(lID));

            _columnLists.addItemToLeft(lItem);
         }
      }});
   }

   private String displayName(String aString)
   {
      // An empty id gives an empty label.
      if( aString.length() == 0 )
      {
         return new String();
      }

      String r = new String();

      // Tries the category label for the full id, then for shorter dot prefixes. For
      // "Device.category.x" it tries "Device.category.x", then "Device.category", then "Device".
      // The first label found becomes a "Label: " prefix.
      for( String s = aString; s.length() > 0; )
      {
         try
         {
            r = new StringBuffer(r).append(VisualProxy._labels.getStringWithException(VisualProxy._core.getValue("AdvancedFilterPanel.categories." + s))).append(": ").toString();

            break;
         }
         catch( MissingResourceException aE )
         {
            if( s.indexOf('.') != -1 )
            {
               s = s.substring(0, s.lastIndexOf('.'));
            }
            else
            {
               s = "";
            }
         }
      }

      try
      {
         // Appends the id's own label; if none exists, only the prefix is returned.
         r = new StringBuffer(r).append(VisualProxy._labels.getString(VisualProxy._charac.getValue(aString))).toString();
      }
      catch( MissingResourceException aE )
      {
      }

      return r;
   }

   private String getUniqueName()
   {
      // The CustomTableX pattern is filled with 1, 2 and so on until no stored table has that
      // name. Example: if the names for 1 and 2 exist, 3 is used. If the read fails, 1 is used.
      String lString = VisualProxy._labels.getString("CustomTableX");

      try
      {
         Element lElem = _conduit.callMethod(_globalData, "getData", new ListElem().add("MarkVision").add("CustomTables") );
         boolean lMatches = true;
         int lCount = 1;

         while( true )
         {
            String lName = MessageFormat.format(lString, new String[] {String.valueOf(lCount)});

            lMatches = true;

            for( Enumeration en = lElem.getChildNames(); en.hasMoreElements() && lMatches; )
            {
               lMatches = !lName.equals(lElem.getChild((String)en.nextElement()).getChild("name").stringValue());
            }

            if( !lMatches )
            {
               lCount++;
            }
            else
            {
               return lName;
            }
         }
      }
      catch( MethodException aE )
      {
         return MessageFormat.format(lString, new String[] {String.valueOf(1)});
      }
   }

   // Constructors
   //////////////////////////////////////////////////////////////////////////////
   public CustomTablePanel(OutputConduit aC, Hashtable aConst)
   {
      // The table reference comes from the "Target" entry.
      this(aC, (String)aConst.get("Target"));
   }

   /**
    * Creates a panel for a new table.
    *
    */
   public CustomTablePanel(OutputConduit aC)
   {
      this(aC, "NewTable");
   }

   /**
    * Constructor
    * @param aTable "NewTable" creates a new table, "CopyOf" followed by a table reference
    *               creates a copy of that table, any other value opens that table.
    */
   private CustomTablePanel(OutputConduit aC, String aTable)
   {
      super(aC);
      _table = aTable;
      // Example: "CopyOfCustomTable2" makes a new table with _table set to "CustomTable2";
      // "NewTable" stays as is.
      _newtable = (_table.equals("NewTable")) || (_table.startsWith("CopyOf"));

      if( _table.startsWith("CopyOf") )
      {
         _table = _table.substring("CopyOf".length());
      }

      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setLayout(new BorderLayout());

      // Add constant fields, namely the name of the table,
      // and whether or not this is a frequent task
      JPanel lTopPane = new JPanel();
      GridBagConstraints lC = new GridBagConstraints();

      lTopPane.setLayout(new GridBagLayout());

      lC.anchor = GridBagConstraints.NORTHWEST;
      lC.fill = GridBagConstraints.HORIZONTAL;
      lC.gridx = 0; lC.weightx = 0; lC.gridy = 0; lC.weighty = 0;
      lC.insets = new Insets(0, 3, 5, 2);

      // --Name
      MVPLabel lLabel = new MVPLabel("Name", _name);
      lTopPane.add(lLabel, lC);

      _name.getDocument().addDocumentListener(this);
      _name.getAccessibleContext().setAccessibleName("NameTextField");
      // Stays disabled until event loads a definition.
      _name.setEnabled(false);

      lC.gridx++;
      lC.weightx = 1.0;
      lTopPane.add(_name, lC);

      // --Set as Frequent task
      _setOnFrequent = new MVPCheckBox("FrequentTask");
      _setOnFrequent.addActionListener(this);

      lC.gridx++;
      lC.anchor = GridBagConstraints.NORTHEAST;
      lC.insets = new Insets(0, 0, 0, 0);
      lTopPane.add(_setOnFrequent, lC);

      add(lTopPane, BorderLayout.NORTH);

      // Column lists in the center, with sorting underneath
      JPanel lMiddle = new JPanel();
      lMiddle.setLayout(new GridBagLayout());

      _columnLists = new OrderedListPickPanel("", "AvailableColumns", "ColumnsInUse", 11, "TableAvailableColumns", "TableColumnsInUse");
      _columnLists.addListener(this);

      lC = new GridBagConstraints();
      lC.anchor = GridBagConstraints.NORTHWEST;
      lC.fill = GridBagConstraints.BOTH;
      lC.gridx = 0;
      lC.gridy = 0;
      lC.weightx = 1; lC.weighty = 1;
      lMiddle.add(_columnLists, lC);

      // --Sort stuff
      JPanel lSortPane = new JPanel();
      lSortPane.setLayout(new GridLayout(0, 1));

      // ----Sort Column
      JPanel lTmp = new JPanel();
      lTmp.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      lTmp.add(new MVPLabel("SortByColumn", _sortList));
      lTmp.add(new MVPHelpButton(_sortList, "TableSort"));
      lSortPane.add(lTmp);
      lTmp = new JPanel();
      lTmp.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      _sortList.getAccessibleContext().setAccessibleName("SortColumnList");
      // Two listeners: this one records the sort column, and the panel's own listener updates the
      // button state.
      _sortList.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e)
      {
         onSortSelection();
      }});
      _sortList.addActionListener(this);
      lTmp.add(_sortList);

      lSortPane.add(lTmp);

      // ----Sort Order
      JPanel lSortOrderPanel = new JPanel();
      lSortOrderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
      MVPRadioButtonGroup lGroup = new MVPRadioButtonGroup();

      _sortAscendingButton = new MVPRadioButton("Ascending");
      _sortAscendingButton.addActionListener(this);
      lSortOrderPanel.add(_sortAscendingButton);
      lGroup.add(_sortAscendingButton);

      _sortDescendingButton = new MVPRadioButton("Descending");
      _sortDescendingButton.addActionListener(this);
      lSortOrderPanel.add(_sortDescendingButton);
      lGroup.add(_sortDescendingButton);

      lSortPane.add(lSortOrderPanel);

      lC.anchor = GridBagConstraints.SOUTHEAST;
      lC.fill = GridBagConstraints.NONE;
      lC.gridy++;
      lC.weighty = 0;
      lC.insets = new Insets(5, 0, 0, 0);
      lMiddle.add(lSortPane, lC);

      add(lMiddle, BorderLayout.CENTER);

      JPanel lButtons = new JPanel();
      lButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

      // Labelled Cancel for an unsaved table; synchronize relabels it Undo after the first apply.
      _undoButton = new MVPButton(_newtable ? "Cancel" : "Undo");
      _undoButton.setEnabled(false);
      _undoButton.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e)
      {
         refresh();
      }});
      lButtons.add(_undoButton);

      _applyButton = new MVPButton("Apply");
      _applyButton.setEnabled(false);
      _applyButton.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e)
      {
         // Calls the inherited no-argument synchronize.
         synchronize();
      }});
      lButtons.add(_applyButton);

      lButtons.add(new MVPContextHelpButton(aC, "tips_custom_tables"));

      add(lButtons, BorderLayout.SOUTH);
   }
}
