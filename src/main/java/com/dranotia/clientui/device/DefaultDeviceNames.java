/*
 * Shows the order in which device naming rules apply as a reorderable list, and writes that order
 * back. initialize fetches the order with GetDeviceNameDisplayOrder and fills the list model on
 * the Swing thread, enabling the list only once it holds data. refresh disables the list and hands
 * initialize to the conduit's post. A user reorder raises event code 2, and synchronize sends the
 * model's current order with SetDeviceNameDisplayOrder through a SynchronizationMonitor.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.OrderedList;
import com.dranotia.util.OrderedListListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class DefaultDeviceNames extends MVPanel implements OrderedListListener
{

    /**
     * The list's model is the DefaultListModel of label-key strings set in the constructor;
     * initialize casts to that type.
     */
    OrderedList _namingRules;

    public void initialize()
    {
        try
        {
            // A RuleException here is swallowed, leaving the list disabled with its previous
            // contents.
            final Element displayOrder = _conduit.callRule("GetDeviceNameDisplayOrder");
            SwingUtilities.invokeLater(new Runnable() {

                public void run()
                {
                    DefaultListModel defaultlistmodel = (DefaultListModel)_namingRules.getList().getModel();
                    // The model is cleared first, so each call lists the current order once.
                    defaultlistmodel.clear();
                    for(ElementIterator elementiterator = displayOrder.iterator(); elementiterator.hasNext(); defaultlistmodel.addElement(elementiterator.next().stringValue()));
                    // The list is enabled only after a successful load; the constructor and
                    // refresh leave it disabled until then.
                    _namingRules.setEnabled(true);
                    _namingRules.revalidate();
                    _namingRules.repaint();
                }
            });
        }
        catch(RuleException ruleexception) { }
    }

    public void itemReordered(OrderedList orderedlist, Object item)
    {
        // Any reorder raises code 2 with an empty message; the new order reaches the server only
        // when synchronize runs.
        eventOccurred(this, new String(), 2);
    }

    public void refresh()
    {
        _namingRules.setEnabled(false);
        // The reload goes through _conduit.post, and event code 3 is raised in this call whatever
        // the reload's outcome.
        _conduit.post(new Runnable() {

            public void run()
            {
                initialize();
            }
        });
        eventOccurred(this, new String(), 3);
    }

    public void synchronize(SynchronizationListener synchronizationlistener)
    {
        SynchronizationMonitor synchronizationmonitor = new SynchronizationMonitor(this, synchronizationlistener);
        ListElem listelem = new ListElem();
        ListModel listmodel = _namingRules.getList().getModel();
        // The model is copied top entry first, so the server gets the sequence the user sees.
        for(int i = 0; i < listmodel.getSize(); i++)
            listelem.add(listmodel.getElementAt(i));

        // A single counted call is followed by finalCall, marking that no more calls are added to
        // this monitor.
        synchronizationmonitor.incrementCalls();
        _conduit.callRule("SetDeviceNameDisplayOrder", listelem, synchronizationmonitor);
        synchronizationmonitor.finalCall();
        eventOccurred(this, new String(), 3);
    }

    public void shutDown()
    {
        super.shutDown();
        // Detaching the listener stops itemReordered events from this list after shutdown.
        _namingRules.removeListener(this);
    }

    public DefaultDeviceNames(OutputConduit outputconduit)
    {
        super(outputconduit);
        _namingRules = new OrderedList();
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.white);
        setLayout(new BorderLayout());
        _namingRules.getList().getAccessibleContext().setAccessibleName("NamingRulesList");
        _namingRules.setEnabled(false);
        _namingRules.addListener(this);
        _namingRules.setBackground(Color.white);
        JList jlist = _namingRules.getList();
        // 0 is ListSelectionModel.SINGLE_SELECTION, so one entry is selected at a time.
        jlist.setSelectionMode(0);
        jlist.setModel(new DefaultListModel());
        // Entries are label keys; show their localized text
        jlist.setCellRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                return super.getListCellRendererComponent(list, value == null ? value : VisualProxy._labels.getString((String)value), index, isSelected, cellHasFocus);
            }
        });
        jlist.setVisibleRowCount(6);
        // The fixed row height comes from a plain renderer's cell for a single space, which gives
        // six rows of equal height.
        Dimension dimension = (new DefaultListCellRenderer()).getListCellRendererComponent(jlist, " ", -1, false, false).getPreferredSize();
        jlist.setFixedCellHeight(dimension.height);
        add(_namingRules, "Center");
    }
}
