/*
 * Shows one table row per printer supply, with its name, capacity in sheets, type and a percentage
 * bar. initialize reads the supply ids from the printer's supplyStatus data and fetches each
 * supply's configuration. It then creates the row widgets, records the capacity, type and bar
 * widgets in three tables keyed by supply id, and lays everything out on the Swing thread. After
 * registering as an observer for supplyStatus, it passes the current data to event, which also
 * receives every later update. event looks up the widgets for each id in those tables and rewrites
 * their values on the Swing thread.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPProgressBar;

import core.Element;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class TonerPanel extends MVPanel implements EventListener
{
	/**
	 * These tables hold the progress bar, capacity label and type label for each supply id.
	 * initialize fills them on the calling thread before any update is queued, and event reads
	 * them to find the widgets to change.
	 */
	private Hashtable _bars = new Hashtable(8);
	private Hashtable _capacity = new Hashtable(8);
	private Hashtable _types = new Hashtable(8);
	private String _printer;
	/**
	 * A four-column grid holding the header row and then one row per supply. A row count of zero
	 * lets the grid add rows as needed.
	 */
	private JPanel p;
	
	/**
	 * Light tints for yellow, cyan and magenta supplies. Dark gray is used for every other color
	 * and for supplies with no color.
	 */
	private final static Color COLOR_YELLOW = new Color(255,255,112);
	private final static Color COLOR_CYAN = new Color(112,255,255);
	private final static Color COLOR_MAGENTA = new Color(255,112,255);
	private final static Color COLOR_DARKGRAY = new Color(64,64,64);
	
	/**
	 * Constructor
	 * 
	 * @param oc OutputConduit instance to associate with
	 */
	public TonerPanel(OutputConduit oc, Hashtable props)
	{
		super(oc);
		
		_printer = (String)props.get("Target");

		setLayout(new java.awt.BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		p = new JPanel();
		p.setLayout(new GridLayout(0,4,10,3));
		p.setBackground(Color.white);
	}
	
	public void event(String target, String em, Element eventData)
	{
		for (Enumeration e = eventData.getChildNames();e.hasMoreElements();)
		{
			// Stays "--" when the supply has no type child. A type with no translation is shown as
			// the raw id.
			String idStr = "--";
			
			final String id = (String)e.nextElement();
			
			String tmpText = null;
			
			/* Get the capacity */
			try {
				String capacity = eventData.getChild(id).getChild("capacity").stringValue();
				long cap = new Long(capacity).longValue();
				// The grouping pattern turns a capacity of "12000" into "12,000", using the
				// default locale's separator. A missing capacity shows "--".
				tmpText = MessageFormat.format("{0,number,###,###,###,###}", new Long(cap));
			} catch (ObjectStoreException ose) {
				tmpText = "--";
			}
			final String capText = tmpText;
			
			/* get the supply type */
			try {
				idStr = eventData.getChild(id).getChild("type").stringValue();
				idStr = VisualProxy._labels.getStringWithException(idStr);
			} catch (ObjectStoreException ose) {
			} catch (MissingResourceException mre) {			
				// no translation: the raw type id is shown
			}
			final String typeText = idStr;
			
			int tmpLevel;
			/* get the percent full */
			try {
				tmpLevel = eventData.getChild(id).getChild("percentFull").intValue();
				tmpText = MessageFormat.format(VisualProxy._labels.getString("XPercent"), new Integer(tmpLevel));	
			} catch (ObjectStoreException ose) {
				// Without percentFull the bar is emptied and labelled with the localized "Unknown"
				// text.
				tmpLevel = 0;
				tmpText =  VisualProxy._labels.getString("Unknown");
			}
			// The values are copied into finals because the Runnable below runs later, on the
			// event thread.
			final int level = tmpLevel;
			final String pctText = tmpText;
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					MVPProgressBar p = (MVPProgressBar)_bars.get(id);
					
					// Ids that initialize skipped, or that appear after it ran, have no widgets,
					// so their updates are dropped.
					if (p != null)
					{
						p.setValue(level);
						p.setString(pctText);
						MVPFocusableLabel l = (MVPFocusableLabel) TonerPanel.this._capacity.get(id);
						l.setTextLiteral(capText);
						l.getAccessibleContext().setAccessibleName(VisualProxy._labels.getString("Capacity(Sheets)") + ": " + capText);
						l = (MVPFocusableLabel) TonerPanel.this._types.get(id);
						l.setTextLiteral(typeText);
						l.getAccessibleContext().setAccessibleName(VisualProxy._labels.getString("Type") + ": " + typeText);
						TonerPanel.this.revalidate();
						TonerPanel.this.repaint();
					}
				}
			});
				
		}
	
	}

	public void initialize()
	{
		try {
			final Vector labels = new Vector(8,8);
			final Vector bars = new Vector(8,8);
			final Vector capacity = new Vector(8,8);
			final Vector types = new Vector(8,8);
			
			// The same data drives both the set of rows here and the first event call below. Every
			// id that event sees at startup therefore has a row, unless its configuration lookup
			// failed.
			Element supplyStatus = _conduit.getData(_printer + ".status.supplyStatus");
			
			Color c = null;
			Color c2 = null;
			
			// The current progress-bar text colors are saved so the global defaults can be
			// restored once all bars exist.
			c = UIManager.getColor("ProgressBar.selectionForeground");
			c2 = UIManager.getColor("ProgressBar.selectionBackground");
			
			int index = 0;
			for (Enumeration e = supplyStatus.getChildNames();e.hasMoreElements();index++)
			{
				String id = (String) e.nextElement();
				Element supply = null;
				String name = null;
				
				try {
					supply = _conduit.getData(_printer + ".configuration.supplies.id." + id); 		
				} catch (GetDataException gde) {
					// A supply with no configuration entry gets no row and no widgets, so event
					// ignores it.
					continue;
				}
				
				name = supply.getChild("name").stringValue();
			
				try {
					name = VisualProxy._labels.getStringWithException(name);
				} catch (MissingResourceException mre) { 
					// no translation: the raw name is shown
				}
				
				MVPFocusableLabel l = new MVPFocusableLabel();
				l.setTextLiteral(name);
				l.getAccessibleContext().setAccessibleName(VisualProxy._labels.getString("Name") + ": " + name);
				labels.addElement(l);
				
				// Type and capacity start with a placeholder until event supplies real values.
				l = new MVPFocusableLabel("DoubleDash");
				types.addElement(l);
				_types.put(id,l);
				
				l = new MVPFocusableLabel("DoubleDash");
				capacity.addElement(l);
				_capacity.put(id,l);
				String color = null;
				
				if (supply.hasChild("color")) 
				{
					color = supply.getChild("color").stringValue();
					// The text colors are set in the shared UIManager defaults just before each
					// bar is created, because Swing's basic progress-bar UI reads them when the
					// bar installs its UI. Light yellow, cyan and magenta fills get black text;
					// all other fills get white text. Text over the unfilled white part is black
					// in every case.
					if (color.equals("Yellow") ||
					    color.equals("Cyan")   ||
					    color.equals("Magenta")) 
					{
						UIManager.put("ProgressBar.selectionForeground",Color.black);
						UIManager.put("ProgressBar.selectionBackground",Color.black);
					}
					else 
					{
						UIManager.put("ProgressBar.selectionForeground",Color.white);
						UIManager.put("ProgressBar.selectionBackground",Color.black);
					}
				}
				else
				{
					UIManager.put("ProgressBar.selectionForeground",Color.white);
					UIManager.put("ProgressBar.selectionBackground",Color.black);
				}
				
				MVPProgressBar j = new MVPProgressBar("PercentageProgressBar");
				j.setBorder(BorderFactory.createLineBorder(Color.gray));
				j.setStringPainted(true);
				j.setBackground(Color.white);
				j.setFont(new Font("SansSerif", Font.BOLD, 11));
				j.setString(VisualProxy._labels.getString("Unknown"));
				j.setValue(0);
				
				if (supply.hasChild("color")) 
				{
					color = supply.getChild("color").stringValue();
					// The fill color follows the supply color, so a bar matches the ink it
					// measures.
					if (color.equals("Yellow")) 
					{
						j.setForeground(COLOR_YELLOW);
					}
					else if (color.equals("Cyan"))
					{
						j.setForeground(COLOR_CYAN);
					}		
					else if (color.equals("Magenta"))
					{
						j.setForeground(COLOR_MAGENTA);
					}
					else 
					{
						j.setForeground(COLOR_DARKGRAY);
					}
				}
				else
				{
					j.setForeground(COLOR_DARKGRAY);
				}
				
				bars.addElement(j);
			
				_bars.put(id,j);			
			}
			
			// Restoring the saved defaults keeps progress bars created later elsewhere from
			// inheriting the last supply's text colors.
			UIManager.put("ProgressBar.selectionForeground",c);
			UIManager.put("ProgressBar.selectionBackground",c2);
			
			// underline-only border for the column headers
			Border b = new Border()
			{
			    // Draws a single black line along the bottom edge. The one-pixel bottom inset
			    // keeps the header text clear of that line.
			    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			    {
			        Color oldColor = g.getColor();
			        
			        g.setColor(Color.black);
		            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		            g.setColor(oldColor);
			    }	
			        
			    public Insets getBorderInsets(Component c)
			    {
			        return new Insets(0, 0, 1, 0);
			    }
			        
			    public boolean isBorderOpaque()
			    {
			        return true;
			    }
			};
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JComponent l;
					
			   			// The header order must match the order in which each row adds its cells
			   			// below.
			   			l = new MVPLabel("Name",false);
							l.setBorder(b);
		    			    p.add(l);
		    
		    			l = new MVPLabel("Capacity(Sheets)");
		    				l.setBorder(b);
		    			    p.add(l);
		    
		    			l = new MVPLabel("Type");
		    				l.setBorder(b);
		    			    p.add(l);
		    
		    			l = new MVPLabel("Percentage");
		    				l.setBorder(b);
		    			    p.add(l);
					// Each supply adds four cells, so element i of all four vectors must belong to
					// the same supply. They are appended together in the loop above, which keeps
					// them aligned.
					for (int i = 0;i < labels.size();i++)
					{			    
		    			    p.add((MVPLabel)labels.elementAt(i));
					    p.add((MVPLabel)capacity.elementAt(i));
					    p.add((MVPLabel)types.elementAt(i));
					    p.add((MVPProgressBar)bars.elementAt(i));	    	
					    add(p,BorderLayout.NORTH);
			  		}
			  		  	
				    TonerPanel.this.revalidate();
				    TonerPanel.this.repaint();
				}
			});
			
			// The panel registers as an observer first and then applies the current data at once,
			// so values appear before the first notification.
			_conduit.addObserver(_printer,"supplyStatus",this);
			try {
				event(_printer, "supplyStatus",_conduit.getData(_printer + ".status.supplyStatus"));
			} catch (GetDataException gde) {
				return;
			}
		} catch (OutputConduitException oce) {			
				// If the supply data cannot be read at all, a single "Unknown" label is put in the
				// grid in place of the rows.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
					    p.add(new MVPFocusableLabel("Unknown"),BorderLayout.NORTH);
					    TonerPanel.this.revalidate();
					    TonerPanel.this.repaint();
					}
				});
		}
	}
	
	public void shutDown()
	{
		// The base class shuts down first, then the supplyStatus registration made in initialize
		// is removed.
		super.shutDown();
		_conduit.removeObserver(_printer,"supplyStatus", this, new RemoveObserverAdapter());
	}
}
