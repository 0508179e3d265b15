/*
 * Gathers five printer statistics tables into one bordered column. The constructor requests each
 * from the conduit as a visual proxy for the same target, varying only the Settings key, and
 * stacks them in a grid spanning the panel's width. shutDown shuts each proxy down after the panel
 * itself.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ViewStatisticsPanel extends MVPanel {
    String _target;
    String _key;
    VisualProxy _installedTable;
    VisualProxy _paperTable;
    VisualProxy _jobsTable;
    VisualProxy _sidesTable;
    VisualProxy _suppliesTable;

    public void initialize() {
        super.initialize();
    }

    public void shutDown() {
        super.shutDown();

        // Proxies are shut down in construction order; a null one throws NullPointerException,
        // which is caught, so it and every later proxy are skipped.
        try {
            _installedTable.shutDown();
            _paperTable.shutDown();
            _jobsTable.shutDown();
            _sidesTable.shutDown();
            _suppliesTable.shutDown();
        } catch (NullPointerException e) {
        }
    }

    public ViewStatisticsPanel(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _target = (String) params.get("Target");
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // 18 is GridBagConstraints.NORTHWEST and 2 is HORIZONTAL, so the container sits top left
        // and stretches across, with weightx 1.0 giving it the spare width.
        gbc.anchor = 18;
        gbc.fill = 2;
        gbc.weightx = 1.0D;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;

        // One Hashtable goes to every request, with Settings replaced before each call; _key ends
        // up holding the Supplies key.
        Hashtable tableParams = new Hashtable();
        tableParams.put("Target", _target);

        _key = "ViewPrinterStatistics.tables.Installed";
        tableParams.put("Settings", _key);
        _installedTable = _conduit.requestVisualProxy("clientui.device.printer.statistics.StatisticsTable", tableParams);

        _key = "ViewPrinterStatistics.tables.Paper";
        tableParams.put("Settings", _key);
        _paperTable = _conduit.requestVisualProxy("clientui.device.printer.statistics.StatisticsTable", tableParams);

        _key = "ViewPrinterStatistics.tables.Jobs";
        tableParams.put("Settings", _key);
        _jobsTable = _conduit.requestVisualProxy("clientui.device.printer.statistics.StatisticsTable", tableParams);

        _key = "ViewPrinterStatistics.tables.Sides";
        tableParams.put("Settings", _key);
        _sidesTable = _conduit.requestVisualProxy("clientui.device.printer.statistics.StatisticsTable", tableParams);

        _key = "ViewPrinterStatistics.tables.Supplies";
        tableParams.put("Settings", _key);
        _suppliesTable = _conduit.requestVisualProxy("clientui.device.printer.statistics.MultiRowStatisticsTable", tableParams);

        JPanel statisticsTableContainerPanel = new JPanel();
        statisticsTableContainerPanel.setBackground(Color.white);
        // Five rows in one column give each table an equal share of the height, in the order
        // added.
        statisticsTableContainerPanel.setLayout(new GridLayout(5, 1));
        statisticsTableContainerPanel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        // Each proxy is cast to JComponent, so one that is not throws ClassCastException.
        statisticsTableContainerPanel.add((JComponent) _installedTable);
        statisticsTableContainerPanel.add((JComponent) _paperTable);
        statisticsTableContainerPanel.add((JComponent) _jobsTable);
        statisticsTableContainerPanel.add((JComponent) _sidesTable);
        statisticsTableContainerPanel.add((JComponent) _suppliesTable);
        add(statisticsTableContainerPanel, gbc);
    }
}
