/*
 * Builds a setup-wizard page with a heading and, beside a logo, a scrolling bulleted list of
 * new-feature descriptions read from numbered localized labels. The constructor keeps the info
 * table and lays out the whole page at once, so the table's "font", "bigFont" and "stepText"
 * entries are read during construction. Afterwards the table is consulted only for its "Step"
 * entry, which lets eventOccurred answer an id 0 event naming this page with an empty-string id 10
 * event.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class NewFeaturesPanel extends MVPanel
{
    
    //
    // +---------+
    // | Members |
    // +---------+
    //
    
    static String _newFeatures;
    /**
     * Shared by every instance and loaded once with the class; if the image cannot be read the
     * error is printed and the field stays null, so the logo label shows no image.
     */
    static ImageIcon _icon = null;
    static
    {
        try 
        {
           _icon = new ImageIcon(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
        }
        catch(IOException ioe)
        {
            System.err.println("Error loading NewFeaturesPanel icon: " + ioe.getMessage());
        }
    }

    /**
     * The info table given to the constructor; buildPanel reads its fonts and step text, and
     * eventOccurred compares against its "Step" entry.
     */
    Hashtable _extraInfo;
    
    
    
    //
    // +--------------------+
    // | EventListener APIs |
    // +--------------------+
    //
    
    public boolean eventOccurred(Object src, Object arg, int id)
    {
        // Only id 0 is intercepted: when the argument equals this page's "Step" entry, an id 10
        // event with an empty string is sent to the superclass in place of the original. Any other
        // event, including id 0 for a different step, reaches the superclass unchanged.
        switch (id)
        {
            case 0:
            
                if (arg instanceof String)
                {
                    if (arg.equals(_extraInfo.get("Step")))
                        return super.eventOccurred(this, new String(""), 10);
                }
                
                break;
        }
        
        return super.eventOccurred(src, arg, id);
    }
    
    
    
    public NewFeaturesPanel(OutputConduit conduit, Hashtable info)
    {
        super(conduit);
        
       // Must be set before buildPanel runs, since building reads the fonts and step text from
       // this table.
       _extraInfo = info;

        buildPanel();              
    }
    
    
    
    /**
     * Both are empty, so this page loads and synchronizes nothing.
     */
    public void initialize() {}
    public void synchronize(SynchronizationListener synchListener) {}
    
    
    
    private void buildPanel()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        
        // Add the header
        Font descriptionFont = (Font)_extraInfo.get("font");
        Font headerFont = (Font)_extraInfo.get("bigFont");
        String descr = (String)_extraInfo.get("stepText");
        String header = VisualProxy._labels.getString("Setup.NewFeatures");
        JComponent centered = new JLabel(descr + header);
        centered.setFont(headerFont);

        centered.requestFocus();
        gbc.weightx = 1.0;
        gbc.weighty = 0.0f;
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(centered, gbc);

        // Each feature comes from its own numbered property; reading stops at
        // the first one that starts with "***".
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setFocusTraversalKeysEnabled(true);
        
        // Add the pretty logo
        JPanel   iconPanel = new JPanel();
                 iconPanel.setBorder(BorderFactory.createEmptyBorder(0,7,0,7));
                 
        Component logo = new JLabel(_icon, SwingConstants.LEFT);
                  logo.setFocusable(false);
        
        iconPanel.add(logo);
        wrapper.add(iconPanel, "West");
        
        // Add the scrolling
        String tempString;
        JPanel list = new JPanel();
               list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
               list.setBorder(BorderFactory.createEmptyBorder());
               list.setBackground(SystemColor.control);
               
        tempString = VisualProxy._labels.getString("SetupDescr.NewFeature1");
        
        // Starts at 2 because key 1 was read above. For example, if NewFeature1 to NewFeature3
        // hold text and NewFeature4 starts with "***", the loop adds three rows and stops after
        // reading key 4.
        int inc = 2;
        while(!tempString.startsWith("***"))
        {
            // Add another feature
            Container featureContainer = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.weightx = 0.0f;
            c.weighty = 0.0f;
            c.gridx = 0;
            c.gridy = 0;

            JTextArea newFeature = new JTextArea(tempString);
            
            newFeature.setFont(descriptionFont);
            newFeature.setWrapStyleWord(true);
            newFeature.setLineWrap(true);
            newFeature.setEditable(false);
            newFeature.setBorder(BorderFactory.createEmptyBorder(0,0,0,20));
            // Matching the panel background and disabling editing and focus make each area read as
            // static text.
            newFeature.setBackground(this.getBackground());
            newFeature.setFocusable(false);

            System.out.println();
            
            // Include the bullet
            c.gridx ++;
            c.insets = new Insets(3,0,0,0);
            JLabel bullet = new JLabel("  -  ");
            // An empty entry adds no row but does not end the loop, so the next numbered key is
            // still read.
            if (tempString.length() != 0)
            {
                featureContainer.add(bullet, c);
                c.gridx ++;        
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.NORTHWEST;
                c.weightx = 1.0f;
                featureContainer.add(newFeature, c);
                list.add(featureContainer);
            }
            tempString = VisualProxy._labels.getString("SetupDescr.NewFeature" + inc);
            inc ++;
        }
        JScrollPane particles = new JScrollPane(list);
        particles.setBorder(BorderFactory.createEmptyBorder());
        particles.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        particles.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        particles.setBorder(BorderFactory.createEmptyBorder());
        particles.setAutoscrolls(false);
        // Starts the view at the top-left so the first feature is visible.
        particles.getViewport().setViewPosition(new Point(0,0));
        wrapper.add(particles, "Center");

        // Add with appropriate insets.
        gbc.insets = new Insets(0,20,0,20);
        gbc.insets.left = 20;
        gbc.insets.right = 20;
        gbc.insets.top = 20;
        gbc.insets.bottom = 0;
        // Moves the list below the header in row 1; weighty 1.0 with BOTH fill gives it all the
        // extra vertical space, while the header row keeps weighty 0.
        gbc.gridy ++;
        gbc.weighty = 1.0f;
        gbc.fill = GridBagConstraints.BOTH;
        add(wrapper, gbc);
    }
}
