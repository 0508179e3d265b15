package com.dranotia.clientui;

import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Provides a specific type of persistent, sorted, dynamic table. Based upon
 * <code>SortedTable</code>, this table provides an interface to a
 * <code>PersistentData</code>, which in turn persists all the user specified
 * column locations and sort information. Context menu options are provided to
 * change the persisted data and reset to default column locations and sort
 * information.
 * 
 * @see com.dranotia.util.SortedTable
 */
public class ConvSortedTable extends SortedTable implements
      com.dranotia.clientui.EventListener, PopupMenuProvider
{
   public static final String POPUP_MENU_PROVIDER_KEY = "convSortedTable";

   // our conduit
   OutputConduit _conduit;

   // the persistent data string
   String _persistentData;

   // the table key name
   String _key;

   // the table setting name
   String _setting;

   public ConvSortedTable(OutputConduit conduit, String settingName,
         String tableName)
   {
      // An empty context menu name means no context menu is enabled, and an empty preference key
      // is handed to the base table.
      this(conduit, settingName, tableName, "", "");
   }

   public ConvSortedTable(OutputConduit conduit, String settingName,
         String tableName, String prefKey)
   {
      this(conduit, settingName, tableName, prefKey, "");
   }

   /**
    * The persisted path is "MarkVision." + settingName, then "." + tableName with dots turned into
    * underscores if tableName is non-empty. For example, setting "Devices" and table "a.b" give
    * "MarkVision.Devices.a_b". An empty tableName drops the separator, giving
    * "MarkVision.Devices".
    */
   public ConvSortedTable(OutputConduit conduit, String settingName,
         String tableName, String prefKey, String contextMenuName)
   {
      super(prefKey);

      _conduit = conduit;
      _key = tableName;
      _setting = settingName;
      // Registering under a fixed key means the last table built becomes the provider for that
      // key, replacing any earlier instance.
      PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY, this);

      if (!"".equals(contextMenuName))
         enableContextMenu(contextMenuName);
   }

   /**
    * Overrides event() in EventListener interface. This method detects any
    * default or persisted column location or sort information and updates the
    * table model accordingly.
    */
   public void event(String id, String name, final Element data)
   {
      // The property name alone picks the branch, so any name not ending in ".columns" is treated
      // as sort data, including ".sort".
      if (name.endsWith(".columns"))
      // change in column location
      {
         // execute later to be thread safe
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // holds the table model
               TableColumnModel tableColumnModel = getColumnModel();

               // With no persisted layout, each model column i is moved back to view position i.
               // Going in ascending order means every column placed earlier stays fixed while
               // later ones are moved.
               if (data instanceof NullElem)
               // no persisted data
               {
                  for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
                  {
                     // current position of our column
                     int colPosition = convertColumnIndexToView(i);

                     // if not the same position, we need to move the column
                     if (colPosition != i)
                        tableColumnModel.moveColumn(colPosition, i);
                  }
               }
               else
               // persisted data exists
               {
                  // Each child is named by a column identifier. getColumnIndex throws
                  // IllegalArgumentException for an identifier the table no longer has, and it
                  // throws on the event thread, so the columns after it are not restored.
                  Enumeration columns = data.getChildNames();

                  while (columns.hasMoreElements())
                  {
                     String colName = (String) columns.nextElement();
                     Element colData = data.getChild(colName);

                     // Entries are applied one at a time in enumeration order, and each move
                     // shifts the columns between its source and target. The final layout
                     // therefore depends on that order.
                     if (colData.hasChild("index"))
                        tableColumnModel.moveColumn(tableColumnModel
                              .getColumnIndex(colName),
                              colData.getChild("index").intValue());
                  }
               }
            }
         });
      }
      else
      // change in sort information
      {
         // execute later to be thread safe
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // A NullElem leaves the current sort as it is. Otherwise both "sortcolumn" and
               // "sortascending" must be present.
               if (!(data instanceof NullElem))
                  ((SortedTableModel) getModel()).setSortColumn(data.getChild(
                        "sortcolumn").intValue(), data.getChild("sortascending")
                        .booleanValue());
            }
         });
      }
   }

   /**
    * Sets the menu items in a context menu for the table columns. The menu
    * items will include the following options: save column locations, save sort
    * column, reset to default column locations, and reset to default sort
    * column.
    * 
    * @param menuType
    *           the type of context menu to populate
    * @param menu
    *           the context menu to populate for the specified type
    */
   public void getPopupMenu(String menuType, JPopupMenu menu)
   {
      // holds the resource label
      LabelResource forLabel = LabelResourceManager.getLabelResource("Label");
      // create the menu items with handlers
      JMenuItem menuItem = new JMenuItem(forLabel
            .getString("SaveColumnLocations"));
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onSaveColumnLocations();
         }
      });
      menu.add(menuItem);
      menuItem = new JMenuItem(forLabel.getString("SaveSortColumn"));
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onSaveSortColumn();
         }
      });
      menu.add(menuItem);
      menu.addSeparator();
      menuItem = new JMenuItem(forLabel.getString("SetDefaultColumnLocations"));
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onSetDefaultColumnLocations();
         }
      });
      menu.add(menuItem);
      menuItem = new JMenuItem(forLabel.getString("SetDefaultSortColumn"));
      menuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onSetDefaultSortColumn();
         }
      });
      menu.add(menuItem);
   }

   /**
    * Work runs on a conduit thread because callRule and the synchronous callMethod block. The
    * observers are added before the first read, so the read is never left unobserved.
    */
   public void updateTable()
   {
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               // get the persistent data
               _persistentData = _conduit.callRule("GetPersistentData",
                     new ListElem().add("user")).stringValue();
               // add observers
               _conduit.addObserver(_persistentData, "MarkVision." + _setting
                     + (_key.length() > 0 ? "." : "") + _key.replace('.', '_')
                     + ".columns", ConvSortedTable.this);
               _conduit.addObserver(_persistentData, "MarkVision." + _setting
                     + (_key.length() > 0 ? "." : "") + _key.replace('.', '_')
                     + ".sort", ConvSortedTable.this);

               try
               // get the default or persistent data immediately
               {
                  // This calls event directly with the current value, so the table is laid out
                  // before any change notification arrives. A failed read leaves the default
                  // layout.
                  event(
                        _persistentData,
                        "MarkVision." + _setting
                              + (_key.length() > 0 ? "." : "")
                              + _key.replace('.', '_') + ".columns",
                        _conduit.callMethod(_persistentData, "getData",
                              new ListElem().add("MarkVision").add(
                                    _setting + (_key.length() > 0 ? "." : "")
                                          + _key.replace('.', '_') + ".columns")));
               }
               catch (MethodException me)
               { }
               try
               {
                  event(
                        _persistentData,
                        "MarkVision." + _setting
                              + (_key.length() > 0 ? "." : "")
                              + _key.replace('.', '_') + ".sort",
                        _conduit.callMethod(_persistentData, "getData",
                              new ListElem().add("MarkVision").add(
                                    _setting + (_key.length() > 0 ? "." : "")
                                          + _key.replace('.', '_') + ".sort")));
               }
               catch (MethodException me)
               {
                  // the operation is not successful, so we change the data
                  // manually
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        sortedColumnChanged((SortedTableModel) getModel(),
                              _sortedColumn, _ascendingSort);
                     }
                  });
               }
            }
            catch (OutputConduitException oce)
            { }
         }
      });
   }

   /**
    * This uses the same callback object for both removals. A NullPointerException, for instance
    * from updateTable never having run, is swallowed.
    */
   public void shutDown()
   {
      try
      {
         RemoveObserverAdapter callback = new RemoveObserverAdapter();

         // remove observers
         _conduit.removeObserver(_persistentData, "MarkVision." + _setting
               + (_key.length() > 0 ? "." : "") + _key.replace('.', '_')
               + ".columns", this, callback);
         _conduit.removeObserver(_persistentData, "MarkVision." + _setting
               + (_key.length() > 0 ? "." : "") + _key.replace('.', '_')
               + ".sort", this, callback);
      }
      catch (NullPointerException npe)
      { }
   }

   /**
    * Called when the user selects the save column locations menu item in the
    * context menu. Essentially this method persists the current column
    * locations in an <code>OutputConduit</code>'s <code>PersistentData</code>.
    */
   protected void onSaveColumnLocations()
   {
      // The NullPointerException handler covers a missing conduit or a null _persistentData.
      try
      {
         // holds the table model
         TableColumnModel tableColumnModel = getColumnModel();
         // holds the column names with location 
         Element columns = new MapElem();
         // holds the size of the column model
         int size = tableColumnModel.getColumnCount();

         // populate data for persistence
         for (int colIndex = 0; colIndex < size; colIndex++)
            if (colIndex != convertColumnIndexToModel(colIndex))
            {
               TableColumn curColumn = tableColumnModel.getColumn(colIndex);
               Element column = new MapElem();
               column.addChild("index", new IntegerElem(colIndex));
               // Identifiers must be Strings. The cast fails with ClassCastException, which is not
               // caught.
               columns.addChild((String) curColumn.getIdentifier(), column);
            }

         // With nothing to record, the stored entry is deleted instead of being saved as an empty
         // map, so event later sees NullElem and restores the default order.
         if (columns.getNumChildren() > 0)
            _conduit.callMethod(_persistentData, "putData",
                  new ListElem().add("MarkVision").add(
                        _setting + (_key.length() > 0 ? "." : "")
                              + _key.replace('.', '_') + ".columns")
                        .add(columns), new MethodAdapter());
         else
            _conduit.callMethod(_persistentData, "deleteData",
                  new ListElem().add("MarkVision").add(
                        _setting + (_key.length() > 0 ? "." : "")
                              + _key.replace('.', '_') + ".columns"), 
                  new MethodAdapter());
      }
      catch (NullPointerException npe)
      { }
   }

   /**
    * Called when the user selects the save sort column menu item in the context
    * menu. Essentially this method persists the sort information of the main
    * display table's model in an <code>OutputConduit</code>'s
    * <code>PersistentData</code>.
    */
   protected void onSaveSortColumn()
   {
      try
      {
         SortedTableModel model = (SortedTableModel) getModel();
         Element sortColumn = new MapElem();

         sortColumn.addChild("sortcolumn",
               new IntegerElem(model.getSortColumn()));
         sortColumn.addChild("sortascending", BooleanElem.valueOf(model
               .isAscendingSort()));

         _conduit.callMethod(_persistentData, "putData",
               new ListElem().add("MarkVision").add(
                     _setting + (_key.length() > 0 ? "." : "")
                           + _key.replace('.', '_') + ".sort")
                     .add(sortColumn), new MethodAdapter());
      }
      catch (NullPointerException npe)
      { }
   }

   /**
    * Called when the user selects the reset to default column locations menu
    * item in the context menu. Essentially this method resets the table model
    * to the default column locations and removes any existing information from
    * the persistent data.
    */
   protected void onSetDefaultColumnLocations()
   {
      // holds the table model
      TableColumnModel tableColumnModel = getColumnModel();
      // holds the size of the column model
      int size = tableColumnModel.getColumnCount();

      // This uses the same ascending in-place reset as the NullElem branch of event. Here it runs
      // on the caller's thread, not through invokeLater.
      for (int colIndex = 0; colIndex < size; colIndex++)
      {
         int colPosition = convertColumnIndexToView(colIndex);

         if (colPosition != colIndex)
            tableColumnModel.moveColumn(colPosition, colIndex);
      }

      _conduit.callMethod(_persistentData, "deleteData",
            new ListElem().add("MarkVision").add(
               _setting + (_key.length() > 0 ? "." : "")
                     + _key.replace('.', '_') + ".columns"), 
               new MethodAdapter());
   }

   /**
    * Called when the user selects the reset to default sort column menu item in
    * the context menu. Essentially this method removes the persistent sort
    * information from the persistent data and resets the table model to its
    * default sort column and order.
    */
   protected void onSetDefaultSortColumn()
   {
      // The stored entry is deleted before the model is reset. Any observer notification for the
      // deletion then carries NullElem, which leaves the sort unchanged.
      _conduit.callMethod(_persistentData, "deleteData",
            new ListElem().add("MarkVision").add(
                  _setting + (_key.length() > 0 ? "." : "")
                        + _key.replace('.', '_') + ".sort"), new MethodAdapter());
      ((SortedTableModel) getModel()).setSortColumn(((SortedTableModel) getModel()).getDefaultSortColumn(),
            ((SortedTableModel) getModel()).isDefaultAscendingSort());
   }
}
