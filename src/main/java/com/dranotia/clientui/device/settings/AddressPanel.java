package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Multi-line panel that displays hierarchical data - mainly IP
 * address and its members (e.g. subnet mask).
 * Uses JLabels and GridLayout.  To be used as a table cell.
 */
public class AddressPanel extends MVPanel
{
//===================================================================
// Data Members
//===================================================================

    static String PAD = "0000";

    /**
     * The data property target.
     */
    String _target;

    /**
     * The member requested.
     * Example: ipAddress.
     */
    String _varName;

    /**
     * Whether the panel should be read-only.
     */
    boolean _readonly;


//===================================================================
// binder methods
//===================================================================

    /**
     * @return a NON-UNIQUE string identifying the UI.
     */
    public String getTitle()
    {
        // Joins every label with ",", so several addresses give one comma-separated title.
        String title = "";

        for (int i = 0; i < getComponentCount(); ++i)
            title += (title.length() > 0 ? "," : "") +
                ((JLabel) getComponent(i)).getText();

        // should allow access and i18n of literal: ","

        return title;
    }


//===================================================================
// MVPanel methods
//===================================================================

    /**
     * Collects the data and updates the labels
     */
    public void initialize()
    {
        // A semicolon in the target means several devices are selected, so their addresses cannot
        // be shown together and the not-configurable text is used instead.
        if (_target.indexOf(";") == -1)
        {
            try
            {
                final LinkedList labels = new LinkedList();

                ElementIterator ipSettings =
                    _conduit.callMethod(_target, "getAddresses").iterator();

                while (ipSettings.hasNext())
                {
                    // A member missing from one entry skips that entry and keeps the others.
                    try
                    {
                        Element ipSetting = ipSettings.next();

                        JLabel label = new JLabel(ipSetting.getChild(_varName).stringValue());
                        label.setVerticalAlignment(JLabel.TOP);
                        labels.add(label);
                    }
                    catch (ObjectStoreException i) {}
                }

                // Labels are built off the event thread and only swapped into the panel on it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // When no label was built, the "--" placeholder stays in place instead of
                        // leaving the panel empty.
                        if (labels.size() > 0)
                        {
                            removeAll();
                            for (Iterator it = labels.iterator(); it.hasNext();)
                                add((JLabel) it.next());
                            revalidate();
                            repaint();
                        }
                        // The panel reports it has finished loading in every branch, including
                        // failure, so the caller is never left waiting.
                        eventOccurred(AddressPanel.this, new String(), 10);
                    }
                });
                return;
            }
            catch (MethodException m)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        eventOccurred(AddressPanel.this, new String(), 10);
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
                    // Relies on the constructor's "--" label still being at index 0.
                    JLabel label = (JLabel) getComponent(0);
                    label.setText(VisualProxy._labels.getString("NotConfigurable"));
                    label.setFont(ControlFactory.INDETERMINATE_FONT);
                    revalidate();
                    repaint();
                    eventOccurred(AddressPanel.this, new String(), 10);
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
     * Sets the font of this and children components.
     * This needs to be overridden for the UI to update.
     */
    public void setFont(Font f)
    {
        // Keeps italic when the panel already has an italic font, so the indeterminate style
        // survives a font change.
        Font font = (getFont() != null && getFont().isItalic()) ? new Font(f.getName(), Font.ITALIC, f.getSize()) : f;

        super.setFont(font);
        for (int i = 0; i < getComponentCount(); ++i)
            getComponent(i).setFont(font);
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
        String text = ((JLabel)getComponent(0)).getText();
        // Only ipAddress values are padded; the "--" placeholder, the not-configurable text and
        // other members are returned as they are.
        if (!_varName.equals("ipAddress") || text.equals("--") || _target.indexOf(";") != -1)
            return text;
        // Both '.' and '/' split, so a prefix length after a slash is padded as one more part.
        StringTokenizer st = new StringTokenizer(text, "./");
        String newText = "";
        while (st.hasMoreTokens())
        {
          String current = st.nextToken();
          newText += PAD.substring(current.length()) + current + ".";
        }
        return newText;
    }

//===================================================================
// Constructors
//===================================================================

    public AddressPanel(OutputConduit conduit, Hashtable settings)
    {
        super(conduit);

        _target = (String) settings.get("Target");
        String parameter = (String) settings.get("Parameter");
        // Keeps everything after the '*' and the one character that follows it; a parameter
        // without '*' gives indexOf -1, so the first character is dropped instead.
        _varName = parameter.substring(parameter.indexOf('*') + 2);
        _readonly = ((Boolean) settings.get("ReadOnly")).booleanValue();

        // Zero rows with one column gives one row per label, however many there are.
        setLayout(new GridLayout(0, 1));

        JLabel label = new JLabel("--");
        label.setVerticalAlignment(JLabel.TOP);
        add(label);

        putClientProperty("Editable", new Boolean(false));
    }
}
