/*
 * Shows a device's status as a label whose icon is picked by severity name and whose text comes
 * from StatusPanel.getStatus, and exposes a sort key of severity rank plus text through toString.
 * initialize registers this label as the deviceStatus observer for its target, shows the current
 * data and also requests it asynchronously; each of these paths ends in event, which updates icon,
 * text and sort key and then queues a listener notification and relayout on the Swing thread. A
 * target containing ";" gets no observer, only the NotConfigurable text and the indeterminate
 * font. Static tables map the five severity names to icons and ranks.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.Font;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Indicates the current device status with a number of possible icons from a set. 
 * 
 */

public class StatusIconPanel
    extends MVLabel
    implements EventListener
{
    /**
     * Sort ranks used as the first character of the sort key; all are single digits, so string
     * order matches rank order, Ready first and Unknown last.
     */
    static final int SEVERITY_LEVEL_READY = 0;
    static final int SEVERITY_LEVEL_WARNING = 1;
    static final int SEVERITY_LEVEL_ERROR = 2;
    static final int SEVERITY_LEVEL_OTHER = 3;
    static final int SEVERITY_LEVEL_UNKNOWN = 4;

    /**
     * Both tables use the same five severity names as keys.
     */
    static Hashtable _severityTable = new Hashtable(5);
    static Hashtable _icons = new Hashtable(5);
    
    static
    {
        // The icons are loaded in order, so an IOException skips every icon after the failing one;
        // _icons.get then returns null for those names and setIcon(null) shows no icon.
        try
        {
            // load the status icons
            _icons.put("Unknown", new ImageIcon(ImageLoader.getImage("/graphics/blue.gif")));
            _icons.put("Ready",  new ImageIcon(ImageLoader.getImage("/graphics/green.gif")));
            _icons.put("Other", new ImageIcon(ImageLoader.getImage("/graphics/magenta.gif")));
            _icons.put("Warning",  new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif"))); 
            _icons.put("Error", new ImageIcon(ImageLoader.getImage("/graphics/red.gif")));
        }
        catch (IOException e)
        {
            System.err.println("Error loading StatusIconPanel icons: " + e.getMessage());
        }
        
        // map the severity name to an integer for sorting
        _severityTable.put("Unknown", new Integer(SEVERITY_LEVEL_UNKNOWN));
        _severityTable.put("Ready", new Integer(SEVERITY_LEVEL_READY));
        _severityTable.put("Other", new Integer(SEVERITY_LEVEL_OTHER));
        _severityTable.put("Warning", new Integer(SEVERITY_LEVEL_WARNING));
        _severityTable.put("Error", new Integer(SEVERITY_LEVEL_ERROR));
    };
    
    String _target;
    String _category;
    /**
     * Until the first event, the rank is Unknown while the text and the sort key are empty.
     */
    int _severity = SEVERITY_LEVEL_UNKNOWN;
    String _status = "";
    String _sortString = "";

		/** Implementation of the EventListener interface; shows the first status entry. */
    public void event(final String target, final String category, Element data)
    {
        // Only the first entry is used; empty data returns early and leaves the previous display
        // and sort key unchanged, with no refresh.
        ElementIterator printers = data.iterator();
        
        if (!printers.hasNext()) return;
        
        Element printer = printers.next();
                        
        try
        {
            int severity = SEVERITY_LEVEL_UNKNOWN;
            // A severity name missing from the tables keeps rank 4 and gets a null icon, so "Busy"
            // would sort as Unknown and show no icon.
            String status = printer.getChild("severity").stringValue();

            Object value;
            
            if ((value = _severityTable.get(status)) != null) // severities have fixed values
            {
                severity = ((Integer)value).intValue();  
            }
            
            // get the icon to display              
            this.setIcon((ImageIcon)_icons.get(status));
                    
            _status = StatusPanel.getStatus(printer);
            this.setText(_status);

            _severity = severity;
            // For severity "Warning" and the status text "Paper low", the key is "1 Paper low".
            _sortString = Integer.toString(_severity) + " " + _status;
        }
        catch (ObjectStoreException e)
        {
            // Any ObjectStoreException from reading the entry shows "Unknown" with the Unknown
            // icon and rank.
            _status = "Unknown";
            this.setText(_status);
            this.setIcon((ImageIcon)_icons.get(_status));
            
            _severity = SEVERITY_LEVEL_UNKNOWN;
            _sortString = Integer.toString(_severity) + " " + _status;
        }

        // Text and icon are set on the calling thread; the notification with action 10 and the
        // relayout are queued on the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run()
        	{
                StatusIconPanel.this.eventOccurred(StatusIconPanel.this, new String(), 10);
                StatusIconPanel.this.revalidate();
                StatusIconPanel.this.repaint();
        	}
        });
    }
    
    /** Returns the displayed status text as the title. */
    public String getTitle()
    {
        return this.getText();
    }
    
// Initialize Methods
    
    /** Registers for device status updates and shows the current status. */
    public void initialize()
    {
        // A target containing ";" takes the else branch and never registers an observer.
        if (_target.indexOf(";") == -1)
        {
	        try
	        {
	            // The observer is registered before the current data is read, and that data is
	            // shown right away.
	            _conduit.addObserver(_target, "deviceStatus", this);
	            this.event(_target, "deviceStatus", _conduit.getData(_target + ".status.deviceStatus"));
	        }
	        catch (OutputConduitException e)
	        {
	            // On failure, event gets a list whose first entry is an empty map instead of the
	            // device data.
	            this.event(_target, "deviceStatus", new ListElem().add(new MapElem()));
	        }
		            
	        // A separate asynchronous request; a failure passes an empty list, which event
	        // ignores, and an update passes the element stored under the full status path.
	        _conduit.getData(_target + ".status.deviceStatus", new DataListener()
            {
	            public void dataRequestFailed(GetDataException exception)
	            {
	                StatusIconPanel.this.event(_target, "deviceStatus", new ListElem());
	            }
	            
	            public void dataUpdate(Hashtable data)
	            {
	                StatusIconPanel.this.event(_target, "deviceStatus", (Element)data.get(_target + ".status.deviceStatus"));
	            }
	        });
        }
        else
        {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run()
        		{
                    StatusIconPanel.this.setText(VisualProxy._labels.getString("NotConfigurable"));
                    StatusIconPanel.this.setFont(ControlFactory.INDETERMINATE_FONT);
                    StatusIconPanel.this.eventOccurred(StatusIconPanel.this, new String(), 10);       
        		}
        	});
        }
    }
    
// Visual Methods
    
    /** Overridden to keep the italic style once the label is italic. */
    public void setFont(Font font)
    {
        // Once the current font is italic, any new font is forced to italic at its own name and
        // size; when no font is set yet, the given font is used as is.
        super.setFont(getFont() != null && getFont().isItalic()
            ? new Font(font.getName(), Font.ITALIC, font.getSize())
            : font
        );
    }   
    
    /** Overridden to return the sort key: the severity followed by the status text. */
    public String toString()
    {
        return _sortString;
    }    

	/** Removes the observers. */
    public void shutDown()
    {
        // Called for every target, including those containing ";" for which no observer was added.
        _conduit.removeObserver(_target, "deviceStatus", this, new RemoveObserverAdapter());
    }

// Constructor

    /**
     * Constructs a new <CODE>StatusIconPanel</CODE> with the specified <CODE>client</CODE>
     * for the device named by the <CODE>Target</CODE> entry of the specified configuration.
     * 
     * @param       client      An <CODE>OutputConduit</CODE>
     * @param       config      The configuration entries; see above
     */
    public StatusIconPanel(OutputConduit client, Hashtable config)
    {
        super(client);

        // The Target entry must be present, since initialize calls indexOf on it.
        _target = (String)config.get("Target");

        this.setVerticalAlignment(JLabel.TOP);
    }
}
