package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPHelpButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Provides the parameterized setting components as rows of labelled JComponents.
 * 
 */

public class SettingsRowPanel
    extends SettingsPanel
{
    
// Overridden Implementation

    /**
     * Returns <code>(0,0)</code> if all of the components are discardable.
     * 
     * @return      A <code>java.awt.Dimension</code> object specifying the maximum size.
     */
    public Dimension getMaximumSize()
    {
        // Any child lacking a true "Discardable" property makes the panel report its normal size;
        // only rows made entirely of discardable labels collapse to zero.
        for (int i = 0; i < this.getComponentCount(); ++i)
        {
            // The cast assumes every child is a JComponent; a plain AWT child would throw
            // ClassCastException here.
            Boolean discardable = (Boolean)((JComponent)this.getComponent(i)).getClientProperty("Discardable");
            
            if (discardable == null || !discardable.booleanValue()) return super.getMaximumSize();
        }
        
        // Also returned when the panel has no children yet, so it takes no space before the
        // deferred row building runs.
        return new Dimension();
    }
    
    /**
     * Returns <code>(0,0)</code> if all of the components are discardable.
     * 
     * @return      A <code>java.awt.Dimension</code> object specifying the minimum size.
     */
    public Dimension getMinimumSize()
    {
        for (int i = 0; i < this.getComponentCount(); ++i)
        {
            Boolean discardable = (Boolean)((JComponent)this.getComponent(i)).getClientProperty("Discardable");
            
            if (discardable == null || !discardable.booleanValue()) return super.getMinimumSize();
        }
        
        return new Dimension();
    }
    
    /**
     * Returns <code>(0,0)</code> if all of the components are discardable.
     * 
     * @return      A <code>java.awt.Dimension</code> object specifying the preferred size.
     */
    public Dimension getPreferredSize()
    {
        for (int i = 0; i < this.getComponentCount(); ++i)
        {
            Boolean discardable = (Boolean)((JComponent)this.getComponent(i)).getClientProperty("Discardable");
            
            if (discardable == null || !discardable.booleanValue()) return super.getPreferredSize();
        }
        
        return new Dimension();
    }
    
    /**
     * Sets the background color of this component and all of its children.
     * 
     * @param color     The desired <code>java.awt.Color</code> background color.
     * @see             #getBackground
     */    
    public void setBackground(Color color)
    {
        // Children are updated after this panel so all rows match the panel's color.
        super.setBackground(color);
        
        for (int i = 0; i < this.getComponentCount(); ++i)
        {
            this.getComponent(i).setBackground(color);
        }
    }

    /**
     * Enables or disables this component and all of its children, as specified by the
     * <code>enabled</code> argument.
     * 
     * @param enabled       If true, enables the components.  Otherwise, disables them.
     */    
    public void setEnabled(boolean enabled)
    {
        // Children follow the panel's enabled state so a disabled panel disables every row.
        super.setEnabled(enabled);
        
        for (int i = 0; i < this.getComponentCount(); ++i)
        {
            this.getComponent(i).setEnabled(enabled);
        }
    }

    /**
     * Sets the foreground color of this component and all of its children.
     * 
     * @param color     The desired <code>java.awt.Color</code> foreground color.
     * @see             #getForeground
     */    
    public void setForeground(Color color)
    {
        super.setForeground(color);
        
        for (int i = 0; i < this.getComponentCount(); ++i)
        {
            this.getComponent(i).setForeground(color);
        }
    }
    
// SettingsPanel Implementation

    /**
     * Creates the components and adds them to this panel.
     */
    protected void onInitialize()
        throws OutputConduitException
    {
        // The listener relays layout after a component changes its own size; it returns true to
        // report the event as handled.
        HashMap components = this.createComponents(_target, new MVEventListener() {
    	    public boolean eventOccurred(Object source, Object data, int action) 
    	    {
                SettingsRowPanel.this.revalidate();
                SettingsRowPanel.this.repaint();

    	        return true;
    	    }
    	});
        
        // With no components nothing is scheduled, and the panel keeps a zero size through the
        // discardable check.
        if (components.size() > 0)
        {
	    	// Rows are added on the event dispatch thread because onInitialize may run on another
	    	// thread.
	    	SwingUtilities.invokeLater(new Runnable() {
	    		public void run()
	    		{
	    	        GridBagConstraints gbc = new GridBagConstraints();
	    	        gbc.anchor = GridBagConstraints.NORTHWEST;
	    	        gbc.insets = new Insets(5, 0, 0, 20);
	    	        gbc.gridwidth = 1;
	    	        
	    	        int index = 0;
	    	        
	            	// Iterating _params rather than the map keeps the rows in the configured order
	            	// and skips parameters without a component.
	            	for (java.util.Iterator iterator = _params.iterator(); iterator.hasNext(); )
	    	    	{
	    	    		String parameter = (String)iterator.next();
	    	    		
	    	    		if (components.containsKey(parameter))
	    	    		{
	    		    		gbc.gridy = index;
	    		    		// Only the last added row takes the vertical weight, pushing every row
	    		    		// to the top; with three components rows 0 and 1 get 0.0 and row 2
	    		    		// gets 1.0.
	    		    		gbc.weighty = (index < (components.size() - 1)) ? 0.0 : 1.0;
	    		    		gbc.gridx = 0;
	    		    		gbc.weightx = 0.0;
		
	    		    		// Labels are discardable, so a panel whose rows are only labels still
	    		    		// reports a zero size.
	    		    		JComponent label = new JLabel(SettingsRowPanel.this.getParameterDisplay(parameter));
	    	        	    label.putClientProperty("Discardable", new Boolean(true));
	    		    		SettingsRowPanel.this.add(label, gbc);
		
	    		    		gbc.gridx = 1;
	    		    		gbc.weightx = 1.0;
		
	    		    		JComponent component = (JComponent)components.get(parameter);

	    		    		// a component without height gets no visible label
	    		    		if (component.getMinimumSize().getHeight() == 0.0)
	    		    		{
	    		    			// The label is removed rather than hidden; zeroing its preferred
	    		    			// size keeps it from taking space if it is added again.
	    		    			label.setPreferredSize(new Dimension(0, 0));
	    		    			SettingsRowPanel.this.remove(label);
	    		    		}

	    		    		// A help ID in the core configuration wraps the component with a help
	    		    		// button; otherwise the component goes straight into column 1.
	    		    		if (VisualProxy._core.containsKey("SettingsPanel.settings." + parameter + ".helpID")) 
	    		    		{
	    		    			String helpID = VisualProxy._core.getValue("SettingsPanel.settings." + parameter + ".helpID");
	    		    			
	    		    			JPanel panel = new JPanel(new GridBagLayout());
	    		    			panel.setBackground(Color.white);
	    		    			
	    		    		    GridBagConstraints helpGbc = new GridBagConstraints();
	    		    			helpGbc.anchor = GridBagConstraints.NORTHWEST;
	    		    			helpGbc.insets = new Insets(0,0,0,7);
	    		    			helpGbc.gridx = 0;
	    		    			helpGbc.gridy = 0;
	    		    			helpGbc.weightx = 0.0;
	    		    			// Inside the wrapper the component keeps its natural width, and
	    		    			// the button's weight takes up the leftover space.
	    		    			panel.add(component, helpGbc);
	    		    			
	    		    			MVPHelpButton help = new MVPHelpButton(component, helpID);
	    		    			help.setBackground(Color.white);
	    		    			helpGbc.gridx = 1;
	    		    			helpGbc.weightx = 1.0;
	    		    			panel.add(help, helpGbc);
	    		    			SettingsRowPanel.this.add(panel, gbc);
	    		    		} 
	    		    		else 
	    		    		{
	    		    			SettingsRowPanel.this.add(component, gbc);
	    		    		}
		    		    		
	    		    		// The row index only advances for parameters that produced a
	    		    		// component, so rows stay contiguous.
	    		    		++index;
	    	    		}
	    	    	}
	            	
	                SettingsRowPanel.this.revalidate();
	                SettingsRowPanel.this.repaint();
	    		}
	    	});
        }
    }

// Constructors

    /**
     * Constructs a new <CODE>SettingsRowPanel</CODE> with the specified <CODE>client</CODE>
     * from the <CODE>Target</CODE>, <CODE>Settings</CODE> and optional
     * <CODE>ConfigResource</CODE> entries of the specified configuration.  Without a
     * <CODE>ConfigResource</CODE> entry the core configuration is used.
     * 
     * @param       client      An <CODE>OutputConduit</CODE>
     * @param       config      The configuration entries; see above
     */
    public SettingsRowPanel(OutputConduit client, Hashtable config)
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

    protected SettingsRowPanel(OutputConduit client, String target, String parameters, ConfigResource configuration)
    {
        super(client, target, parameters, configuration, false, false);

        // The GridBagLayout has to be set before onInitialize adds rows with GridBagConstraints.
        this.setLayout(new GridBagLayout());
        this.setBackground(Color.white);
    }
}
