/*
 * Shows a table of addresses to include in discovery and converts between its rows and the element
 * trees exchanged with the rest of the client. Rows come in through one of two setData overloads:
 * a flat "includeAddresses" list, or a "data" map split into IP, IPX and RENDEZVOUS sections whose
 * entries are tagged with a type before they are added. getData walks the table model back into an
 * "includeAddresses" list with upper-cased protocol values, and hasIncludes reports whether any
 * row exists. Changes to the table model and the table's own events are passed on through
 * eventOccurred so the hosting panel can react.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableModelListener;

import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * User interface implementation of the discovery include addresses tab.
 *
 */
public class IncludeTab extends MVPanel
{
    /**
     * Created in the constructor as an IncludeTable, so every method here may use it without a
     * null check once construction has finished.
     */
    AddressTable _addressTable;

    // The supported protocols
    public void setSupportedProtocols(ListElem protocols)
    {
        // Passed straight to the table, which decides what the protocol choices are used for.
        _addressTable.setSupportedProtocols(protocols);
    }
    /**
     * Intentionally empty: restoring defaults leaves the current rows untouched.
     */
    public void onDefaults()
    {
    }

    /**
     * Empty because rows arrive only through the setData overloads.
     */
    public void initialize()
    {
    }
    
    /**
     * Appends one row per map in the "includeAddresses" list; this method itself clears nothing
     * first, so calling it twice without clearing the table elsewhere shows each address twice.
     */
    public void setData(MapElem data, boolean reload)
    {
        if(data.hasChild("includeAddresses"))
        {
            try
            {
                // The child is cast without a check, so the value under "includeAddresses" must be
                // a ListElem whose items are MapElems.
                ElementIterator dataIter = ((ListElem)data.getChild("includeAddresses")).iterator();
                while(dataIter.hasNext())
                {
                    MapElem row = (MapElem)dataIter.next();                    
                    _addressTable.addRowToTable(row);
                }
            } catch(NoSuchElementException e)
            {
                // A lookup failure ends the loop, so rows read before the failure stay in the
                // table and the rest are dropped.
                System.out.println("NoSuchElementException caught in setData() : " + e.getMessage());
            }
        }
        
        // Event 10 is sent even when the key is absent or reading failed, so listeners always
        // learn that loading has finished.
        eventOccurred(this, new String("FinishSettingData"), 10);
    }
    
    /**
     * Expects the addresses one level deeper, under data → protocol section → "include addresses".
     */
    public void setData(MapElem data)
    {
        // we need this to run after other events
        
        // save our data in a final data object
        try
        {
            // Read before anything is queued: if "data" is missing, the exception is caught below
            // and no task is scheduled at all.
            final MapElem data1 = (MapElem)data.getChild("data");
            
           
            // Deferring the work puts it behind any events already waiting on the Swing event
            // thread, and makes the table updates happen on that thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Each protocol section has its own pair of try blocks, so a missing IP
                        // section still lets the IPX and RENDEZVOUS sections load.
                        MapElem ipData = (MapElem)data1.getChild("IP");
                        try
                        {
                            ElementIterator itr = ((ListElem)ipData.getChild("include addresses")).iterator();
                            while(itr.hasNext())
                            {
                                // A "type" entry ("Ip", "Ipx" or "Rendezvous") is added to each
                                // address map before it is added as a row, because the section it
                                // came from is otherwise lost once the rows are merged.
                                MapElem address = (MapElem)itr.next();
                                // add type entry
                                address.add("type", "Ip");
                                _addressTable.addRowToTable(address);
                            }
                        }
                        catch(NoSuchElementException e)
                        {
                            System.out.println("NoSuchElementException in setData() for IP IncludeAddresses: " +
                                    e.getMessage());
                        }
                    }
                    catch(NoSuchElementException e)
                    {
                        System.out.println("NoSuchElementExceptionin setData for IP: " + e.getMessage());
                    }
                    
                    try
                    {
                        // Same pattern as the IP section, with the type set to "Ipx".
                        MapElem ipxData = (MapElem)data1.getChild("IPX");
                        try
                        {
                            ElementIterator itr = ((ListElem)ipxData.getChild("include addresses")).iterator();
                            while(itr.hasNext())
                            {
                                MapElem address = (MapElem)itr.next();
                                // add type entry
                                address.add("type", "Ipx");
                                _addressTable.addRowToTable(address);
                            }
                        }
                        catch(NoSuchElementException e)
                        {
                            System.out.println("NoSuchElementException in setData() for ipx : " + 
                                    e.getMessage());
                        }
                    }
                    catch(NoSuchElementException e)
                    {
                        System.out.println("NoSuchElementException in setData() for ipx : " + 
                                e.getMessage());
                    }
                    
                    try
                    {
                        // Same pattern again, with the type set to "Rendezvous".
                        MapElem rendezvousData = (MapElem)data1.getChild("RENDEZVOUS");
                        try
                        {
                            ElementIterator itr = ((ListElem)rendezvousData.getChild("include addresses")).iterator();
                            while(itr.hasNext())
                            {
                                MapElem address = (MapElem)itr.next();
                                // add type entry
                                address.add("type", "Rendezvous");
                                _addressTable.addRowToTable(address);
                            }
                        }
                        catch(NoSuchElementException e)
                        {
                            System.out.println("NoSuchElementException in setData() for Rendezvous : " + 
                                    e.getMessage());
                        }
                    }
                    catch(NoSuchElementException e)
                    {
                        System.out.println("NoSuchElementException in setData() for Rendezvous : " + 
                                e.getMessage());
                    }
                    
                    // Registered only after the loading above, so those initial additions are not
                    // reported through this listener; each later add, remove or change sends event
                    // 2. A new listener is added on every call to this overload.
                    _addressTable.getModel().addListener(new SortedTableModelListener()
                    {
                        public void intervalRemoved(ListDataEvent e)
                        {
                            contentsChanged(e);
                        }
                        public void intervalAdded(ListDataEvent e)
                        {
                            contentsChanged(e);
                        }
                        public void contentsChanged(ListDataEvent e)
                        {
                            // IncludeTab.this is needed because a bare this here would be the
                            // anonymous listener rather than the panel.
                            eventOccurred(IncludeTab.this, new String(), 2);
                        }
                        public void sortedColumnChanged(SortedTableModel model,
                                int column, boolean ascending)
                        {
                            System.out.println("Sorted column changed!");
                        }
                    
                    });
      
                    // Rows were added after the panel may already have been laid out, so layout
                    // and painting are requested again.
                    revalidate();
                    repaint();                    
                }
            });
        }
        catch(NoSuchElementException e)
        {
            System.out.println("NoSuchElementException in setData in IncludeTab: " + e.getMessage());
        }
    }
    
    /**
     * Replaces any earlier value under "includeAddresses" with a list built from the current model
     * rows, leaving the rest of the map as it was, and returns the same map that was passed in.
     */
    public MapElem getData(MapElem data)
    {
        ListElem addresses = new ListElem();
        
        SortedTableModel model = _addressTable.getModel();
        int modelRows = model.getRowCount();
        for(int i = 0; i < modelRows; i++)
        {
            MapElem rowData = _addressTable.getRowData(model, i);
            StringElem protocol = (StringElem)rowData.getChild("protocol");
            // Upper-cases the stored protocol, e.g. "Ipx" becomes "IPX", and writes the new
            // element back into the row map.
            protocol = new StringElem(protocol.stringValue().toUpperCase());
            rowData.addChild("protocol", protocol);
            // The list position is the model row index, so the output order follows the row order
            // in the model.
            addresses.addChild(i, rowData);
        }
        
        // addChild is used for a new key and setChild for an existing one.
        if(!data.hasChild("includeAddresses"))
        {
            data.addChild("includeAddresses", addresses);
        }
        else
        {
            data.setChild("includeAddresses", addresses);
        }

        return data;
    }
    
    /**
     * Returns true when the table holds at least one row; an empty table gives false.
     */
    public boolean hasIncludes()
    {
        boolean result = false;
        
        int protocolsSelected = _addressTable.getModel().getRowCount();
        if(protocolsSelected > 0)
            result = true;
        
        return result;
    }
      
    /**
     * Builds the single table and registers this panel with it; the table has to exist before any
     * setData or getData call.
     */
    public IncludeTab(OutputConduit conduit)
    {
        super(conduit);
        this.setLayout(new GridBagLayout());
        
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.white);
        
        // Setup the layout constraints for the labels and input fields
        GridBagConstraints constraints = new GridBagConstraints();
        
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.NONE;
        
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        
        String addressColumns[] = { VisualProxy._labels.getString("Type"),
                                    VisualProxy._labels.getString("Address"),
                                    VisualProxy._labels.getString("SNMPCommunityNameRead"),
                                    VisualProxy._labels.getString("SNMPCommunityNameWrite")};
        // The four column headers are localized labels; the two prefix strings are passed through
        // unchanged to the table.
        _addressTable = new IncludeTable(this, _conduit, "DiscoverIncludeThese", addressColumns, "DiscoverInclude");
        
        // Registers this panel for table events 4 through 8, then 2 and 3, so events 2 to 8 all
        // reach this panel.
        for(int i = 4; i <= 8; ++i)
        {
            _addressTable.registerForEvent(i, this);
        }
        _addressTable.registerForEvent(2, this);
        _addressTable.registerForEvent(3, this);
       
        // The table sits in row 1 with both weights set to 1, so it takes up all of the panel's
        // extra space in both directions.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy++;            
        constraints.gridwidth = 1;            
        constraints.weightx = 1;
        constraints.weighty = 1;
        this.add(_addressTable, constraints);       
        
    }

    // inner class to allow for some custom business logic on the table buttons
    static class IncludeTable extends AddressTable
    {
        private final IncludeTab owner;
        public IncludeTable(IncludeTab owner, OutputConduit conduit, String prefix, String[] columns, String protocols)
        {
            super(conduit, prefix, columns, true, protocols);
            this.owner = owner;
            // Replaces the selection listener set up by the base class and attaches this one to
            // the table's selection model.
            _selectionListener = new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // edit only works on a single row, remove and save on any selection
                    if (_table.getSelectedRow() != -1)
                    {
                        // Edit is enabled only for exactly one selected row: with two rows
                        // selected, Edit is off while Remove and Save stay on.
                        if (getSelectedRows().length == 1)
                            _editButton.setEnabled(true);
                        else
                            _editButton.setEnabled(false);

                        _removeButton.setEnabled(true);
                        _saveButton.setEnabled(true);
                    }
                    else
                    {
                        _editButton.setEnabled(false);
                        _removeButton.setEnabled(false);
                        _saveButton.setEnabled(false);
                    }

                    // Here this is the selection listener itself, so the event's source is the
                    // listener rather than the table or the panel.
                    eventOccurred(this, "", 0);
                }
            };

            _table.getSelectionModel().addListSelectionListener(_selectionListener);

        }
    }
    
}
