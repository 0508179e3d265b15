/*
 * Shows the installed plugins in a sortable four-column table (name, version, installed date,
 * installed by), with data fetched from "pluginManager" through the output conduit. refresh posts
 * initialize to the conduit; initialize subscribes once to "pluginChanged", empties the model,
 * calls getPluginInfo and builds one RowRenderer per plugin, indexing each by reference ID in
 * _rowRenderers. event then adds rows for installs and queues row removals on the Swing thread.
 * Selection runs both ways: the list listener reports a user's pick through eventOccurred, and
 * selections sent from elsewhere reselect matching rows with that listener detached so they are
 * not echoed back.
 */
package com.dranotia.clientui.plugins;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.storage.CustomTableCellEditor;
import com.dranotia.clientui.device.printer.storage.CustomTableCellRenderer;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PluginTable extends MVPanel implements EventListener, MVEventListener
{
    /**
     * Sorted table whose model holds one RowRenderer per displayed plugin.
     */
    ConvSortedTable _table;
	/**
	 * Reference ID as a decimal string mapped to its RowRenderer; used to find a row on removal
	 * and to shut every renderer down.
	 */
	Hashtable _rowRenderers = new Hashtable(50);
	/**
	 * Prefix joined to a row's ID when matching selection tokens in eventOccurred.
	 */
	static final String POPUP_MENU_PROVIDER_KEY = "";
	/**
	 * Plugin maps from the last getPluginInfo call plus any added by install events; getName
	 * searches it, and it stays null until initialize gets a result.
	 */
	MapElem _plugins;
	ListSelectionListener _listListener;
	/**
	 * Set after the observer is registered so later initialize calls do not subscribe again; a
	 * failed registration leaves it false so the next call retries.
	 */
	boolean _listening = false;
	InnerScrollPane _scrollPane;
	    
    /**
     * Set the ideal size for table
     */
	public void setPreferredScrollableViewportSize(Dimension size)	
	{		
		_table.setPreferredScrollableViewportSize(size);
	}	
  
    /**
     * Post an initialize to the output conduit.
     **/
    public void refresh()
    {
    	// Wrapped so initialize runs wherever the conduit runs posted work rather than on the
    	// caller's thread.
    	Runnable init = new Runnable()
    	{
     	    public void run()
    	    {
    	    	initialize();
            }
        };

    	_conduit.post(init);
    }
    
    /**
     * @param   source    Source of the event
     * @param   value     Semicolon-separated reference IDs of plugins
     * @param   modifiers Event modifiers; 0 or 1 update the selection
     */
    public boolean eventOccurred(Object source, Object value, int modifiers)
    {	
    	// Nothing is done unless the superclass accepts the event.
    	if (super.eventOccurred(source, value, modifiers))
        {
	    	// Events this panel sent itself are skipped, since its table already shows that
	    	// selection; other modifier values are accepted but leave the selection alone.
	    	if (source != this && (modifiers == 0 || modifiers == 1))
	    	{
	    		// A value of "12;7" yields the tokens "12" and "7".
	    		StringTokenizer st = new StringTokenizer((String)value, ";");
	    		SortedTableModel model = (SortedTableModel)_table.getModel();
	    		// The listener is detached around the clear so clearing is not reported back as a
	    		// new selection.
	    		_table.getSelectionModel().removeListSelectionListener(_listListener);					
				_table.clearSelection();				
				_table.getSelectionModel().addListSelectionListener(_listListener);
	    		while (st.hasMoreTokens())
	    		{
	    			String aValue = st.nextToken();
	    			// Each token is checked against every row and unmatched tokens are ignored;
	    			// under the single-selection mode set in the constructor each added interval
	    			// replaces the previous one, so the last matching token's row stays selected.
	    			for (int k = 0; k < model.getRowCount(); k++)
	    			{
	    				if ((POPUP_MENU_PROVIDER_KEY + ((RowRenderer)model.getRenderer(k)).getID()).equals(aValue))	    				
	    				{
				    		_table.getSelectionModel().removeListSelectionListener(_listListener);
				    		_table.addRowSelectionInterval(k, k);
				    		_table.getSelectionModel().addListSelectionListener(_listListener);
	    				}
	    			}
	    		}
	    	}

	    	// True whenever the superclass accepted the event, even if no row matched.
	    	return true;
        }
        else
        	return false;
    }    
    
    /**
	 * Allows for multiple subscriptions to events based on "key"
	 * eventName
	 *      Name of event
	 * key
	 *      Usually an object reference serialized by the underlying system
	 * value
	 *      An Element value denoting extra information
	 */
    public void event(final String eventName, String key, Element value)
    {	
    	// The key is tested, not eventName; any other key is ignored.
    	if (key.equals("pluginChanged"))
        {
    		MapElem pluginMap = null;

    		try
    		{
        		// getChild throws when the child is absent, which skips straight to the removal
        		// check, so one event may carry an install, a removal or both.
        		pluginMap = (MapElem)value.getChild("pluginInstalled");
        		
        		// The new row is added on the calling thread, and it is also indexed so a later
        		// removal event can find it.
        		RowRenderer rr = new RowRenderer(pluginMap);
           		((SortedTableModel)_table.getModel()).addRenderer(rr);
           		_rowRenderers.put(Integer.toString(rr.getID()), rr);
           		// getName finds a plugin installed while the table shows, too.
           		_plugins.addChild(Integer.toString(rr.getID()), pluginMap);
        		revalidate();
        		repaint();
        	}
        	catch (NoSuchElementException nsee) {}

    		try
    		{
        		MapElem removePluginMap = (MapElem)value.getChild("pluginRemoved");
        		// Held in a final local so the Runnable below can read it.
        		final int refID = removePluginMap.getChild("referenceID").intValue();
     
		    	Runnable remove = new Runnable()
		    	{
	    		 	public void run()
	    		 	{
	    		 		// Looked up with the same string key used when the row was added; an
	    		 		// unknown ID does nothing.
	    		 		RowRenderer rr = (RowRenderer)_rowRenderers.get(Integer.toString(refID));

	    		 		if (rr != null)
	    		 		{	    		 		
			    			((SortedTableModel)_table.getModel()).removeRenderer(rr);
			    			_rowRenderers.remove(Integer.toString(refID));
			    	   		revalidate();
			        		repaint();	
			    		}
		        	}
		    	};
	     		// Removal is queued on the Swing event thread, so the row may still show briefly
	     		// after this returns.
	     		SwingUtilities.invokeLater(remove);		
        	}
    		catch (NoSuchElementException nsee)	{}    		
        } 
    }
    
    /**
     * Add any observers, fetch all rendering data
     */
    public void initialize()
    {
        if (!_listening)
        {
            try
            {
                _conduit.addObserver("pluginManager","pluginChanged",this);
                _listening = true;
            }
            catch (OutputConduitException oce)
            {}
        }

        try
        {
        	SortedTableModel model = (SortedTableModel)_table.getModel();
        	// The model is emptied first so a repeated refresh does not duplicate rows.
        	model.removeAllRenderers();
        	
        	// If this call throws MethodException, the table stays empty and the panel is disabled
        	// below.
        	_plugins = (MapElem) _conduit.callMethod("pluginManager", "getPluginInfo");
	    	
        	Element aPluginMap;
        	// Each child of the returned map is one plugin's map with referenceID, name, version,
        	// date and userId.
        	for (ElementIterator it = ((Element)_plugins).iterator(); it.hasNext(); )
    		{
        		aPluginMap = it.next();
    	    	RowRenderer rr = new RowRenderer(aPluginMap);
    	   		model.addRenderer(rr);
    	   		_rowRenderers.put(Integer.toString(rr.getID()), rr);
    		}
    	}
        catch (MethodException me)
        {
	    	// Disabling is queued on the Swing thread because this code may run on the conduit's
	    	// thread.
	    	Runnable disable = new Runnable()
	    	{
     	 		public void run()
	    	 	{
	    	 		setEnabled(false);
	        	}
	    	};
	     	SwingUtilities.invokeLater(disable);

        }
    }
	
	/**
	 * Passes the state on to the table so it greys out along with the panel.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_table.setEnabled(enabled);
	}
	    
	/**
	 * Scans _plugins linearly for an entry whose referenceID matches and returns its name; entries
	 * lacking either child are skipped, and if none match the ID itself comes back, so 42 yields
	 * "42".
	 */
	public String getName(int referenceID)
    {
		Element aPluginMap;
		Element referenceMap;
		Element nameMap;
		
		for (ElementIterator it = ((Element)_plugins).iterator(); it.hasNext(); )
		{
		    aPluginMap = it.next();
		    
		    try
		    {
			    referenceMap = aPluginMap.getChild("referenceID");
			    if (referenceMap.intValue() == referenceID)
			    {
			    	nameMap = aPluginMap.getChild("name");
			    	return nameMap.stringValue();
			    }
			}
			catch (java.util.NoSuchElementException nsee) {}
		}

    	return (Integer.toString(referenceID));
    }
    
    public void shutDown()
    {
    	super.shutDown();
    	// Walks the renderers, not the keys, despite the variable name.
    	Enumeration keys = _rowRenderers.elements();
		RowRenderer rr;
		
		while (keys.hasMoreElements())
		{
			rr = (RowRenderer)keys.nextElement();
			rr.shutDown();	
		}
	
		_table.shutDown();
	    
        try
        {
            RemoveObserverAdapter roa = new RemoveObserverAdapter();
            // A NullPointerException from this call is swallowed so shutdown still completes.
            _conduit.removeObserver("pluginManager", "pluginChanged", this, roa);
        }
        catch(NullPointerException npe){}
	}
    
    /**
     * Builds the plugin table with localized column headings inside a scroll pane.
     */
    public PluginTable(OutputConduit con)
    {
		super(con);
	
		this.setLayout(new BorderLayout());

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		    
		// Built before the listener and columns below, which both use it.
		_table = new ConvSortedTable(_conduit, "Plugins", "", "PluginTable", "");
		
		// Only one plugin row can be selected at a time.
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setBackground(Color.white);
		    
		DefaultTableCellRenderer cellRenderer = new CustomTableCellRenderer();

		   // Reports the selected row's ID to eventOccurred with modifiers 0, or the prefix alone
		   // when the selection is empty (row -1).
		   _listListener = new ListSelectionListener()
	       {
		   		public void valueChanged(ListSelectionEvent e)
		   		{
		   			String refID = new String(POPUP_MENU_PROVIDER_KEY);
		   			
		   			int selectedRow = _table.getSelectedRow();
		   			if (selectedRow != -1)
		   				refID = Integer.toString(((RowRenderer)((SortedTableModel)_table.getModel()).getRenderer(selectedRow)).getID());
		   			// Passing this panel as source lets the superclass see the event while
		   			// eventOccurred skips reselecting rows.
		   			eventOccurred(PluginTable.this, refID, 0);
		   		}
	       };
	       
	       _table.getSelectionModel().addListSelectionListener(_listListener);

		   // Header labels come from the shared localized resource bundle, in the same order as
		   // RowRenderer's column constants.
		   final String colNames[] = {VisualProxy._labels.getString("Name"),VisualProxy._labels.getString("Version"),VisualProxy._labels.getString("InstalledDate"),VisualProxy._labels.getString("InstalledBy")};
		    
		    
		    for (int i = 0; i < colNames.length; i++)
		    {
				// TableColumn(i) binds the view column to model index i, which
				// RowRenderer.getValue maps to name, version, date and user for 0 to 3.
				TableColumn column = new TableColumn(i);
				column.setHeaderValue(colNames[i]);
				column.setCellRenderer(cellRenderer);
				
	    	    column.setCellEditor(new CustomTableCellEditor());
                	
	            _table.addColumn(column);
			}
		    
		    _table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		    _table.updateTable();

	        _scrollPane = new InnerScrollPane(_table, true)
	        {
	            // Returning false lets revalidate pass through the scroll pane to the enclosing
	            // container, so the panel's layout is recomputed when rows change.
	            public boolean isValidateRoot()
	            {
	                return false;
	            }
	        };

            _scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
            _scrollPane.getViewport().setBackground(Color.white);

		    add(_scrollPane, BorderLayout.CENTER);
	}

	/**
	 * One plugin row, whose field values are copied out of the plugin map once at construction.
	 */
	class RowRenderer implements SortedTableRenderer
	{
	    static final int COLUMN_NAME = 0;
	    static final int COLUMN_VERSION = 1;
	    static final int COLUMN_INSTALLED_DATE = 2;
	    static final int COLUMN_INSTALLED_BY = 3;    
	    Element _pluginMap;
	    int _referenceID;
	    /**
	     * "--" remains for any field that could not be read from the map.
	     */
	    String _name = "--";
	    String _version = "--";
	    String _installedDate = "--";
	    String _installedBy = "--";
	 
	    protected RowRenderer(Element pluginMap)
	    {
	    	try
	    	{
	            _pluginMap = pluginMap;
	       	    
	       	    // Any exception, from a missing child or a child of another type, ends reading
	       	    // early: fields read before it keep their values and the rest keep their defaults,
	       	    // so a map lacking "version" shows its name but "--" for version, date and user,
	       	    // and one lacking referenceID gets ID 0.
	       	    try
	       	    {	    
		    		_referenceID = ((IntegerElem)_pluginMap.getChild("referenceID")).intValue();
		    		_name = ((StringElem)_pluginMap.getChild("name")).stringValue();
			    	_version = ((StringElem)_pluginMap.getChild("version")).stringValue();
			    	_installedDate = ((StringElem)_pluginMap.getChild("date")).stringValue();
			    	_installedBy = ((StringElem)_pluginMap.getChild("userId")).stringValue();
		    	}
		    	catch(Exception e){	}
	       	}
	       	catch (java.util.NoSuchElementException nsee)
	    	{
	    		nsee.printStackTrace();
	    	}
	    
	    }

	    /**
	     * Returns JLabel for string values, otherwise the class of the value.
	     */
	    public Class getColumnClass(int column)
	    {    	
	    	// Every value here is a String, so every column reports JLabel.
	    	if (getValue(column) instanceof java.lang.String)
	    		return JLabel.class;
	    	else
	    		return getValue(column).getClass();	
	    }

	    /**
	     * Provides the value of a particular column in the row.
	     **/
	    public Object getValue(int column)
	    {
	    	switch (column)
	    	{
	    	    case COLUMN_NAME:
	        		return _name;
	    	    case COLUMN_VERSION:
	    	    	return _version;
	    	    case COLUMN_INSTALLED_DATE:
	      	    	return _installedDate;
	    	    case COLUMN_INSTALLED_BY:
	      	    	return _installedBy;
	    	}
	        // A column outside 0 to 3 falls back to the name.
	        return _name;
	    }
	    
	    /**
	     * Provides the plugin name of the row.
	     **/
	    public String getName()
	    {
	        return (String)getValue(COLUMN_NAME);
	    }
	    
	    public int getID()
	    {
	    	return _referenceID;
	    }

	    /**
	     * No column is editable.
	     **/
	    public boolean isEditable(int column)
	    {
	        return false;
	    }

	    /**
	     * Does nothing
	     **/
	    public void setValue(int column, Object value)
	    {
	    	return;
	    }

	    protected void shutDown()
	    {
	    	// A row holds no resources, so there is nothing to release.
	    	return;	
	    }
	}
}
