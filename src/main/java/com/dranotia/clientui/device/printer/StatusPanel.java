/*
 * Shows a printer's current device status as a vertical list of rows, one per status entry, each
 * with a colored icon picked from its severity and text assembled by getStatus from localized
 * message, location and optional ids. initialize registers the panel as an observer of the target
 * printer's deviceStatus and then passes the current data straight to event, so the list is filled
 * before the first notification arrives. event builds every label on the calling thread and hands
 * the finished list to the Swing event thread, which replaces the whole panel content. shutDown
 * removes the observer registration made by initialize.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class StatusPanel extends MVPanel implements EventListener
{
	/**
	 * The icons are shared by every panel and loaded once by the static block below. If loading
	 * fails partway, icons loaded before the failure are kept and the rest stay null, so labels
	 * that use them show text only.
	 */
	static ImageIcon _red     = null;	      
	static ImageIcon _green   = null;
	static ImageIcon _yellow  = null;
	static ImageIcon _other   = null;
	static ImageIcon _unknown = null;
	
	static final String SEVERITY_ERROR   = "Error";
	static final String SEVERITY_WARNING = "Warning";
	static final String SEVERITY_OTHER   = "Other";
	static final String SEVERITY_READY   = "Ready";
	
	/**
	 * Printer name taken from the "Target" property. It is both the observer target and the prefix
	 * of the data path read in initialize.
	 */
	String _printer;
	
	static 
	{
		try {
	      _red     = new ImageIcon( ImageLoader.getImage("/graphics/red.gif" ));
	      _green   = new ImageIcon( ImageLoader.getImage("/graphics/green.gif" ));
	      _yellow  = new ImageIcon( ImageLoader.getImage("/graphics/yellow.gif" ));
	      _other   = new ImageIcon( ImageLoader.getImage("/graphics/magenta.gif" ));
	      _unknown = new ImageIcon( ImageLoader.getImage("/graphics/blue.gif" ));
		} catch (IOException ioe) {
		   System.err.println("Error loading status icons: " + ioe.getMessage());
		}	
	}
	
	/**
	 * Returns the string representation of the given status	
	 */
	public static String getStatus(Element status)
	{
		Element child = null;
		String val    = null;
		ListElem list = null;
		
		/* Get the Element corresponding to the key messageId */
		
		try {
			// A missing messageId ends the build and yields the localized "Unknown" text. Location
			// and optional ids are each optional, and lookup failures for them are ignored one by
			// one.
			val    = status.getChild("messageId").stringValue();

			try {
				// The lookup has two steps: a characteristic key maps the raw id to a resource
				// key, which is then localized. If no label is found, the raw id is shown with
				// line breaks turned into spaces so the row stays on one line.
				val = VisualProxy._labels.getStringWithException(VisualProxy._charac.getValue("Printer.status.deviceStatus.*.messageId-Options." + val));
			} catch (MissingResourceException mre) {
				val = val.replace('\n', ' ');
			}

			/* Get the Element corresponding to the key locationId */
			try {
				child  = status.getChild("locationId");
				String loc = child.stringValue();
				
				// An empty location adds nothing, so a message with location "" and no optional
				// ids stays just the message. Otherwise each part is appended after " - ": a
				// message, a location and two optional ids give "M - L - O1 - O2".
				if (loc.length() != 0)
				{
					try {
						loc = VisualProxy._labels.getStringWithException(VisualProxy._charac.getValue("Printer.status.deviceStatus.*.locationId-Options." + loc));
						val += " - " + loc;
					} catch (MissingResourceException mre) {
						val += " - " + loc.replace('\n', ' ');
					}
				}
			} catch (ObjectStoreException ose) { 
			}
			
			/* Get the Element corresponding to the key optionalIds */
			
			try {
				child = status.getChild("optionalIds");	    
				list = (ListElem) child;
				if (list.getNumChildren() != 0)
				{
					for (Enumeration e = list.getChildren();e.hasMoreElements();)
					{
						String tmpVal = ((StringElem)e.nextElement()).stringValue();
						try {
							tmpVal = VisualProxy._labels.getStringWithException(VisualProxy._charac.getValue("Printer.status.deviceStatus.*.optionalId-Options." + tmpVal));
							val += " - " + tmpVal;
						} catch (MissingResourceException mre) {
							tmpVal = tmpVal.replace('\n', ' ');
							val += " - " + tmpVal;
						}
					}
				}
			} catch (ObjectStoreException ose) {
			}
		} catch (ObjectStoreException ose) {
			return VisualProxy._labels.getString("Unknown");
		}
		return val;
	}

	/**
	 * Constructor
	 */
	public StatusPanel(OutputConduit oc, Hashtable props)
	{
		super(oc);
		_printer = (String)props.get("Target");
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
		setBackground(Color.white);
	}
	
	public void initialize()
	{
		try {
			// The observer is added before the current data is read, so the panel shows a status
			// before any update arrives.
			_conduit.addObserver(_printer, "deviceStatus", this);
			event(_printer, "deviceStatus", _conduit.getData(_printer + ".status.deviceStatus"));
		} catch (OutputConduitException oce) {
			// When the current status cannot be read, a list holding one empty map is passed in,
			// so the panel still shows a single row instead of staying blank.
			event(_printer, "deviceStatus", (new ListElem()).add(new MapElem()));
		}
	}
	
	public void shutDown()
	{
		_conduit.removeObserver(_printer, "deviceStatus", this, new RemoveObserverAdapter());
	}
	
	public void event(String target, String em, Element eventData)
	{
		// Labels are built here, off the Swing thread, and handed to the event thread only once
		// complete. The vector is final so the Runnable below can read it.
		final Vector lab = new Vector();
		
		ElementIterator i = eventData.iterator();
		
		while (i.hasNext())
		{
			Element e = i.next();
			final MVPFocusableLabel l1 = new MVPFocusableLabel();
			l1.setTextLiteral(getStatus(e));
			try {
				// A missing severity and any unrecognized value both fall back to the blue unknown
				// icon. Ready rows get the green icon and, unlike the other named severities, no
				// severity prefix in their accessible name.
				String sev = e.getChild("severity").stringValue();
				if (sev.equals(SEVERITY_ERROR))
				{
				  l1.setIcon(_red);	
				  l1.getAccessibleContext().setAccessibleName("Error: " + l1.getText());	    
				}
				else if (sev.equals(SEVERITY_WARNING))
				{
				  l1.setIcon(_yellow);
				  l1.getAccessibleContext().setAccessibleName("Warning: " + l1.getText());
				}
				else if (sev.equals(SEVERITY_OTHER))
				{
				  l1.setIcon(_other);
				  l1.getAccessibleContext().setAccessibleName("Other: " + l1.getText());
				}
				else if (sev.equals(SEVERITY_READY))
				{
				  l1.setIcon(_green);	
				}
				else {
				  l1.setIcon(_unknown);	
				}	
				
			} catch (ObjectStoreException ose) {
				l1.setIcon(_unknown);
			}
	
			l1.setOpaque(false);
			l1.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
			lab.addElement(l1);
		}
		
		SwingUtilities.invokeLater(new Runnable() { 
		   public void run()
		   {
		   	  // The whole list is replaced on each event, so rows from an earlier status never
		   	  // remain.
		   	  StatusPanel.this.removeAll();
		   	  GridBagConstraints c = new GridBagConstraints();
		   	  c.anchor = GridBagConstraints.NORTHWEST;
		   	  c.fill   = GridBagConstraints.HORIZONTAL;
		   	  c.weightx = 1.0;
		   	  c.gridx   = 0;
		   	  int index = 0;
		   	  for (Enumeration e = lab.elements();e.hasMoreElements();)
		   	  {
		   	  	JLabel l = (JLabel)e.nextElement();
		   	  	c.gridy = index++;
		   	  	// Only the last row gets vertical weight, so extra height collects below it and
		   	  	// the rows stay packed at the top. With three entries, gridy runs 0, 1, 2 and only
		   	  	// row 2 has weighty 1.0.
		   	  	c.weighty = (e.hasMoreElements() ? 0.0 : 1.0);
		   	  	StatusPanel.this.add(l,c);
		   	  }
		   	  StatusPanel.this.revalidate();
		   	  StatusPanel.this.repaint();
	      }
	    });
	}
}
