/*
 * Shows a device's name with an icon chosen from its family id, as a read-only label. A static
 * block loads one ImageIcon per "DeviceNode" key from the core when the class loads, shared by
 * every instance. initialize fetches the target's familyId and getName in one getData call and
 * picks an icon key from the id. It then sets the icon and text on the Swing event thread and
 * fires event type 10. If the fetch fails, only the event fires, so the label keeps its "--" text.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import core.Element;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CategoryIconPanel extends MVLabel
{
//===================================================================
// Data Member(s)
//===================================================================

    static Hashtable _icons = new Hashtable(5);

    static
    {
        try
        {
            // Icons are stored under the DeviceNode key names. initialize looks them up as
            // "PrintServer", "Printer" or "SNMPPrinter", so a key with none of these names gives a
            // null lookup and no icon.
            Enumeration deviceNodes = VisualProxy._core.getKeys("DeviceNode");
            while (deviceNodes.hasMoreElements())
            {
                String deviceNode = (String) deviceNodes.nextElement();
                _icons.put(deviceNode, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode." + deviceNode))));
            }
        }
        catch (IOException i)
        {
            // The catch is outside the loop, so an IOException skips every icon after the failing
            // one, but the class still loads.
            System.err.println("Error loading CategoryIconPanel icons: " + i.getMessage());
        }
    }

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
        return getText();
    }


//===================================================================
// MVPanel methods
//===================================================================

    /**
     * Collects the data and updates the label
     */
    public void initialize()
    {
        try
        {
            // The returned Hashtable is keyed by the same full path strings that were requested,
            // which the two lookups below rely on.
            Hashtable data = _conduit.getData(new String[] { _target + ".familyId", _target + ".getName" });

            int family_id = ((Element) data.get(_target + ".familyId")).intValue();
            final String type;
            // For example, -2 gives PrintServer, -1 or 65536 gives Printer, and 65537 gives
            // SNMPPrinter.
            if (family_id < -1)
                type = "PrintServer";
            else if (family_id <= 65536)
                type = "Printer";
            else
                type = "SNMPPrinter";

            final String name = ((Element)data.get(_target + ".getName")).stringValue();

            // The label changes run on the event thread. type and name are final so the Runnable
            // can capture them.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setIcon((ImageIcon) _icons.get(type));
                    setText(name);
                    revalidate();
                    repaint();
                    eventOccurred(CategoryIconPanel.this, new String(), 10);
                }
            });
        }
        catch (GetDataException g)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The type-10 event fires even on failure, so each initialize call ends with
                    // one such event.
                    eventOccurred(CategoryIconPanel.this, new String(), 10);
                }
            });
        }
    }


//===================================================================
// Component methods
//===================================================================

    /**
     * Sets the font, keeping the italic style if the current font has it.
     * This needs to be overridden for the UI to update.
     */
    public void setFont(Font f)
    {
        // Only the italic style is carried over from the current font. For example, an italic
        // label given bold 14pt Serif becomes plain-italic 14pt Serif.
        Font font = (getFont() != null && getFont().isItalic()) ? new Font(f.getName(), Font.ITALIC, f.getSize()) : f;

        super.setFont(font);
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
        return getText();
    }


//===================================================================
// Constructors
//===================================================================

    public CategoryIconPanel(OutputConduit conduit, Hashtable settings)
    {
        super(conduit);

        // Set some data properties.
        _target = (String) settings.get("Target");

        setVerticalAlignment(JLabel.TOP);
        setText("--");

        // The client property marks this cell as not editable.
        putClientProperty("Editable", new Boolean(false));
    }
}
