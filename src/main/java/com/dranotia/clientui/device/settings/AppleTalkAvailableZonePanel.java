package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Multi-line database panel that displays Zones.
 * Uses JLabels and GridBagLayout.  To be used as a table cell.
 */
public class AppleTalkAvailableZonePanel extends MVPanel
{
//===================================================================
// Data Members
//===================================================================

    /**
     * The data property target.
     */
    String _target;

//===================================================================
// binder methods
//===================================================================

    /**
     * @return a NON-UNIQUE string identifying the UI.
     */
    public String getTitle()
    {
        return toString();
    }


//===================================================================
// MVPanel methods
//===================================================================

    /**
     * Collects the data and updates the labels
     */
    public void initialize()
    {
        if (_target.indexOf(";") == -1)
        {
            try
            {
                // Zones are kept sorted, so the order shown does not depend on the order the
                // device returns them.
                final SortedLinkedList availableZones = new SortedLinkedList();

                ElementIterator labels = _conduit.getData(_target + ".configuration.transportProtocol.appleTalk.availableZones").iterator();

                while (labels.hasNext())
                {
                    Element label = labels.next();
                    availableZones.add(label.stringValue());
                }

                // An empty zone list shows the "None" text rather than an empty cell.
                if (availableZones.size() == 0)
                {
                    availableZones.add(VisualProxy._labels.getString("None"));
                }

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Add all of the labels back to the panel.  The layout manager
                        // will handle resizing correctly.
                        removeAll();
                        // The constructor uses BorderLayout; switching here lets each zone take
                        // its own row.
                        setLayout(new GridBagLayout());
                        GridBagConstraints gbc = new GridBagConstraints();
                        gbc.anchor = GridBagConstraints.NORTHWEST;
                        gbc.weightx = 1;
                        gbc.gridx = 0;
                        gbc.gridy = 0;
                        // gridy goes up once per zone, putting each on its own row.
                        for (Iterator it = availableZones.iterator();
                                it.hasNext(); ++gbc.gridy)
                        {
                            String zone = (String) it.next();
                            // Only the last row takes the extra vertical space, so the zones stay
                            // packed at the top.
                            gbc.weighty = (it.hasNext()) ? 0 : 1;
                            add(new JLabel(zone), gbc);
                        }
                        revalidate();
                        repaint();
                        // Reports completion once the labels are in place.
                        eventOccurred(AppleTalkAvailableZonePanel.this, new String(), 10);
                    }
                });
                return;
            }
            catch (GetDataException g)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Completion is still reported when the data cannot be read, so the caller
                        // is not left waiting.
                        eventOccurred(AppleTalkAvailableZonePanel.this, new String(), 10);
                    }
                });
            }
        }
        else
        {
            // Multiple targets: show the not-configurable text.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    JComponent label = new JLabel(VisualProxy._labels.getString("NotConfigurable"));
                    label.setFont(ControlFactory.INDETERMINATE_FONT);
                    // Added beside the existing "--" label in BorderLayout's center, which only
                    // shows the newest component there.
                    add(label, BorderLayout.CENTER);
                    eventOccurred(AppleTalkAvailableZonePanel.this, new String(), 10);
                }
            });
        }
    }


//===================================================================
// Component methods
//===================================================================

    /**
     * Sets the background color of this and children components.
     * This needs to be overridden for the UI to update.
     */
    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        for (int i = 0; i < getComponentCount(); ++i)
            getComponent(i).setBackground(bg);
    }


    /**
     * Sets the enabled state of this and children components.
     * This needs to be overridden for the UI to update.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        for (int i = 0; i < getComponentCount(); ++i)
            getComponent(i).setEnabled(enabled);
    }


    /**
     * Sets the font of this and children components.
     * This needs to be overridden for the UI to update.
     */
    public void setFont(Font f)
    {
        super.setFont(f);
        for (int i = 0; i < getComponentCount(); ++i)
        {
            Component comp = getComponent(i);
            // The italic check is made per child, so only children that are already italic stay
            // italic.
            Font font = (comp.getFont() != null && comp.getFont().isItalic()) ? new Font(f.getName(), Font.ITALIC, f.getSize()) : f;

            comp.setFont(font);
        }
    }


    /**
     * Sets the foreground color of this and children components.
     * This needs to be overridden for the UI to update.
     */
    public void setForeground(Color fg)
    {
        super.setForeground(fg);

        for (int i = 0; i < getComponentCount(); ++i)
            getComponent(i).setForeground(fg);
    }


//===================================================================
// Object overrides
//===================================================================

    public String toString()
    {
        // Uses ", " as the separator, unlike AddressPanel, which uses "," alone.
        String sep = ", ";
        String string = "";
        for (int i = 0; i < getComponentCount(); ++i)
            string += ((string.length() > 0) ? sep : "") + ((JLabel) getComponent(i)).getText();

        return string;
    }


//===================================================================
// Constructors
//===================================================================

    public AppleTalkAvailableZonePanel(OutputConduit conduit, Hashtable settings)
    {
        super(conduit);

        _target = (String) settings.get("Target");

        setLayout(new BorderLayout());

        // Goes through the override, so the "--" label added after it keeps its own background.
        setBackground(Color.white);
        add(new JLabel("--"), BorderLayout.CENTER);

        putClientProperty("Editable", new Boolean(false));
    }
}
