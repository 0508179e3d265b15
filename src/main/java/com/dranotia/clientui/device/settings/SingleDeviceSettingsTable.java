/*
 * Builds a settings table for one target in which each row is one data set found under the
 * target's data and each cell is a settings component created on demand. onInitialize reads the
 * child names of the data node named by the first parameter and, on the Swing thread, adds one
 * activated SingleTableRowRenderer per child, or a single read-only placeholder row when there are
 * none. Each row renderer fills its missing cells by posting the creation work to the conduit,
 * then writes the results back and refreshes the SortedTableModel on the Swing thread. Every
 * posted job is bracketed by incrementCalls and decrementCalls.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.SortedTableModel;

import core.Element;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Settings table for a single device, with one row for each data set of the configured settings group.
 * 
 */

public class SingleDeviceSettingsTable
    extends SettingsTable
{
    /**
     * One table row bound to a single data set; its _components array is indexed like _params, and
     * a null entry means that cell has not been requested yet.
     */
    class SingleTableRowRenderer
        extends AbstractTableRowRenderer
    {
        /**
         * Child name from the target's data; it is passed with _target to createComponent and
         * createComponents to pick this row's values.
         */
        String _dataSet;
        
        protected void onSetActive()
        {
            // Collects the parameter names of every cell that is still null, so they can all be
            // created in a single posted call.
            LinkedList list = new LinkedList();
            
            for (int i = 0; i < _components.length; ++i)
            {
                if (_components[i] == null)
                {
                    // Marking the cell before the job runs keeps a later onSetActive or
                    // onSortColumnChanged, which only look for null, from requesting it a second
                    // time.
                    _components[i] = UNKNOWN_COMPONENT;
                    list.add(_params.get(i));
                }
            }
            
            if (list.size() > 0)
            {
                // Paired with decrementCalls at the end of the posted job, which is reached
                // whether or not any component was created.
                incrementCalls();
                OutputConduit client = _conduit;
                                
                client.post(new Runnable() {
                    public void run()
                    {
                    	// Runs inside the posted job, not on the thread that called onSetActive.
                    	final HashMap components = createComponents(_target, _dataSet, list, SingleTableRowRenderer.this);
                        
                        // Nothing is applied once the table is shut down; parameters missing from
                        // the result keep UNKNOWN_COMPONENT and are not requested again.
                        if (components.size() > 0 && !_shutDown)
                        {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run()
                                {
                                    for (Iterator iterator = components.keySet().iterator(); iterator.hasNext(); )
                                    {
                                    	Object key = iterator.next();
                                    	// Keys are parameter names, so indexOf maps each back to
                                    	// its column; with _params [a, b, c] and a result key "c",
                                    	// _components[2] is filled.
                                    	_components[_params.indexOf(key)] = (JComponent)components.get(key);
                                    }
                                        
                                    ((SortedTableModel)_table.getModel()).update(SingleTableRowRenderer.this);
                                }
                            });
                        }
                        
                        decrementCalls();
                    }
                });
            }
        }
        
        /**
         * Creates only the component of the newly sorted column when it is still null, with the
         * same mark, post and apply steps as onSetActive.
         */
        protected void onSortColumnChanged()
        {
            if (_components[_sortedColumn] == null)
            {
                // Copied to a final local so the posted job and the Swing callback fill the column
                // that was sorted now, even if _sortedColumn changes later.
                final int column = _sortedColumn;
                
                _components[column] = UNKNOWN_COMPONENT;
                
                incrementCalls();
                OutputConduit client = _conduit;
                
                client.post(new Runnable() {
                    public void run()
                    {
                    	JComponent component = createComponent(_target, _dataSet, (String)_params.get(column), SingleTableRowRenderer.this);
                        
                        // A null component leaves the cell as UNKNOWN_COMPONENT.
                        if (component != null && !_shutDown)
                        {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run()
                                {
                                    _components[column] = component;
                                    ((SortedTableModel)_table.getModel()).update(SingleTableRowRenderer.this);
                                }
                            });
                        }
                        
                        decrementCalls();
                    }
                });
            }
        }
        
        protected SingleTableRowRenderer(String dataSet)
        {
            super();
            
            _dataSet = dataSet;
        }
    }
    
    /** Retrieves the available data sets and adds a row for each, or a placeholder row when there is none. */
    protected void onInitialize()
        throws OutputConduitException
    {
        String title = _table.getPrintTitle();
        
        if (title != null)
        {
            // The print title gets the device name from the target's getName method appended, for
            // example "Settings: " plus that name.
            _table.setPrintTitle(title + ": " + _conduit.callMethod(_target, "getName").stringValue());
        }
        
        // The data path is the text between the first "." and ".*" of the first parameter; for
        // "settings.tray.*.size" the substring runs from index 9 to 13, giving "tray", so the
        // target's ".tray" node is read. _params must not be empty and its first entry needs both
        // markers.
        String firstParam = (String)_params.get(0);
        Element data = _conduit.getData(_target
                                      + "."
                                      + firstParam.substring(firstParam.indexOf(".") + 1, firstParam.indexOf(".*")));
        
        if (data.getNumChildren() > 0)
        {
        	// Captured as final so the Swing callback can walk the child names after this method
        	// returns.
        	final Enumeration childNames = data.getChildNames();
        	
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    SortedTableModel model = (SortedTableModel)_table.getModel();
                    
                    while (childNames.hasMoreElements())
                    {
                    	// Each child name becomes the data set of one row, which is activated
                    	// before it is added to the model.
                    	SingleTableRowRenderer renderer = new SingleTableRowRenderer((String)childNames.nextElement());
                        renderer.setActive();
                        model.addRenderer(renderer);
                    }
                }
            });
        }
        else
        {
        	// toString returns the label text, so the table's string form of these cells is "None"
        	// and a blank.
        	final JLabel firstLabel = new JLabel(VisualProxy._labels.getString("None"))
            {
                public String toString() { return getText(); }
            };
            
            final JLabel otherLabel = new JLabel(" ")
            {
                 public String toString() { return getText(); }
            };
        
            // Placeholder row: every column reports JLabel, edits are ignored, no cell is
            // editable, and the activation and sort hooks do nothing.
            final AbstractTableRowRenderer renderer = new AbstractTableRowRenderer()
            {           
                public void setValue(int column, Object value) {}
                
                public Class getColumnClass(int columnIndex)
                {
                    // The class is looked up on first use and kept in the static jLabelClass for
                    // every later placeholder row.
                    if (jLabelClass == null) jLabelClass = class$("javax.swing.JLabel");
                    return jLabelClass;
                }
                
                public Object getValue(int columnIndex) { return columnIndex == 0 ? firstLabel : otherLabel; }
                
                public boolean isEditable(int columnIndex) { return false; }
                
                protected void onSetActive() {};
                
                protected void onSortColumnChanged() {};
            };
        	
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    renderer.setActive();
                    ((SortedTableModel)_table.getModel()).addRenderer(renderer);
                }
            });
        }

        // Runs after the row additions are queued; they are applied later on the Swing thread.
        super.onInitialize();
    }

// Utility Methods

    /** Loads the named class, reporting a missing class as a NoClassDefFoundError. */
    static Class class$(String className)
    {
        try { return Class.forName(className); } 
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
    
    /**
     * Stays null until a placeholder row first asks for its column class.
     */
    private static Class jLabelClass;

// Constructors

    /**
     * Constructs a new <CODE>SingleDeviceSettingsTable</CODE> with the specified <CODE>client</CODE>
     * from the <CODE>Target</CODE>, <CODE>Settings</CODE> and optional
     * <CODE>ConfigResource</CODE> entries of the specified configuration.  Without a
     * <CODE>ConfigResource</CODE> entry the core configuration is used.
     * 
     * @param client      An <CODE>OutputConduit</CODE>
     * @param config      The configuration entries; see above
     */
    public SingleDeviceSettingsTable(OutputConduit client, Hashtable config)
    {
        this(
            client,
            (String)config.get("Target"),
            (String)config.get("Settings"),
            config.containsKey("ConfigResource")
                ? (ConfigResource)config.get("ConfigResource")
                : VisualProxy._core
        );
    }
    
    protected SingleDeviceSettingsTable(OutputConduit conduit, String target, String params, ConfigResource config)
    {
        super(new CachedOutputConduitAdapter(conduit), target, params, config);
    }    
}
