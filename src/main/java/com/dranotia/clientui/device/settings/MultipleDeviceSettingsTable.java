package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.SortedTableModel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Settings table for several devices (the page counts of the selected printers, a custom table),
 * with one row for each device of the target (devices separated by ';') and a column for each
 * parameter of the configured settings group. When the chosen rows change, the listeners hear the
 * chosen devices, separated by ';' (event 0).
 */
public class MultipleDeviceSettingsTable
    extends SettingsTable
{
    /** Row for one device; its cells are read on the conduit thread when the row is made active. */
    class DeviceRowRenderer
        extends AbstractTableRowRenderer
    {
        String _device;

        protected void onSetActive()
        {
            // The cells are read on the conduit thread, and only the finished map is handed to the
            // event thread to fill the row. This keeps the table from waiting on the read.
            _conduit.post(new Runnable() {
                public void run()
                {
                    final HashMap components = createComponents(_device, DeviceRowRenderer.this);

                    // Once the table is shut down, a read that finishes later is dropped and does
                    // not touch the row.
                    if (!_shutDown)
                    {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run()
                            {
                                for (Iterator iterator = components.keySet().iterator(); iterator.hasNext(); )
                                {
                                    Object key = iterator.next();
                                    // Each key of the map is a parameter name. Its place in
                                    // _params is the column of its cell.
                                    _components[_params.indexOf(key)] = (JComponent)components.get(key);
                                }
                                ((SortedTableModel)_table.getModel()).update(DeviceRowRenderer.this);
                            }
                        });
                    }
                }
            });
        }

        /** The row reads all its cells at once, so another sort column needs no reading. */
        protected void onSortColumnChanged()
        {
        }

        protected DeviceRowRenderer(String device)
        {
            _device = device;
        }
    }

    /** Adds a row for each device of the target. */
    protected void onInitialize()
        throws OutputConduitException
    {
        // StringTokenizer skips empty tokens, so "a;;b" gives two rows and an empty target gives
        // none.
        final StringTokenizer devices = new StringTokenizer(_target, ";");

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                while (devices.hasMoreTokens())
                {
                    DeviceRowRenderer renderer = new DeviceRowRenderer(devices.nextToken());
                    // The read is only posted here, so a new row shows "--" cells until its
                    // components arrive.
                    renderer.setActive();
                    ((SortedTableModel)_table.getModel()).addRenderer(renderer);
                }
            }
        });

        // This queues the first sort after the rows queued above, so the sort applies to rows
        // already in the model.
        super.onInitialize();
    }

    /**
     * Constructs a new <CODE>MultipleDeviceSettingsTable</CODE> from the <CODE>Target</CODE>,
     * <CODE>Settings</CODE> and optional <CODE>ConfigResource</CODE> entries of the configuration,
     * as SingleDeviceSettingsTable.
     */
    public MultipleDeviceSettingsTable(OutputConduit client, Hashtable config)
    {
        // Without a ConfigResource entry, the labels and settings come from VisualProxy._core.
        super(
            client,
            (String)config.get("Target"),
            (String)config.get("Settings"),
            config.containsKey("ConfigResource")
                ? (ConfigResource)config.get("ConfigResource")
                : VisualProxy._core
        );

        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Only the final event of a selection change is sent, so a drag across rows gives
                // one event.
                if (!e.getValueIsAdjusting())
                {
                    SortedTableModel model = (SortedTableModel)_table.getModel();
                    String devices = "";

                    // The chosen devices are listed in the model's row order.
                    for (int row = 0; row < model.getRowCount(); row++)
                    {
                        if (model.isSelectedIndex(row))
                        {
                            // For example, the rows "a" and "b" chosen give "a;b".
                            devices += (devices.length() > 0 ? ";" : "") + ((DeviceRowRenderer)model.getRenderer(row))._device;
                        }
                    }
                    // With no row chosen, the listeners get an empty string.
                    eventOccurred(MultipleDeviceSettingsTable.this, devices, 0);
                }
            }
        });
    }
}
