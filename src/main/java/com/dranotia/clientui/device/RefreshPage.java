/*
 * Lets the user send a refresh call to every printer or every print server found from a
 * semicolon-separated target list. initialize polls the targets and their directly connected
 * devices. It sorts them by category into _printers and _printservers, records display names in
 * _names, and then enables each button whose list is non-empty. Pressing a button disables both
 * buttons, sends refresh to each device in that list with this page as listener, and sets a
 * countdown. methodSucceeded and methodFailed decrement the countdown, re-enable the buttons when
 * it reaches zero, and report each step through eventOccurred with a formatted label.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RefreshPage extends MVPanel implements MethodListener
{
    //// Member Variables
    
    String _target;
    /**
     * Device ids whose category is PrintServer; devices of any other category go in neither list,
     * though their names are still stored.
     */
    Vector _printservers = new Vector(20,20);
    Vector _printers = new Vector(20,20);
    /**
     * Refresh replies still awaited for the current printer batch; it is set to the list size when
     * the batch starts.
     */
    int _outstandingPrinterCalls;
    int _outstandingPrintServerCalls;
    MVPButton _refreshPrintersButton;
    MVPButton _refreshPrintServersButton;
    /**
     * Maps a device id to the name returned by getName, which fills the message labels.
     */
    Hashtable _names = new Hashtable(50);

    /**
     * Discovery goes one hop. Pass 0 asks each target for category, getName and connectedDevices;
     * pass 1 asks only for category and getName of the newly found devices. For example, with
     * target A;B where A lists B and C as connected, B is skipped because B.category was already
     * requested, so pass 1 queries only C. A GetDataException leaves both buttons disabled.
     */
    public void initialize()
    {
        try
        {
            // determine all of the devices that are reachable from the original targets
            Vector manualDevicesVec = new Vector(20,20);
            // StringTokenizer returns no empty tokens, so A;;B yields two targets.
            for (StringTokenizer st = new StringTokenizer(_target,";"); st.hasMoreTokens();)
                manualDevicesVec.addElement(st.nextToken());
            
            for (int passNum=0;  // Perform two passes of polling for information
                 passNum < 2;
                 passNum++)
            {
                // poll for data on each of the manually discovered devices
                Vector datanamesVec = new Vector(manualDevicesVec.size(),1);
                for (Enumeration it = manualDevicesVec.elements();
                     it.hasMoreElements();)
                {
                    String device = (String)it.nextElement();
                    datanamesVec.addElement(device + ".category"); // Category of the devices
                    datanamesVec.addElement(device + ".getName");
                    if (passNum == 0) // Collect connected device info only once
                        datanamesVec.addElement(device + ".connectedDevices");
                }

                // When a pass has no devices left, getData is skipped.
                if (datanamesVec.size() > 0)
                {
                    // One batched request; the results are looked up by the same data names that
                    // were asked for.
                    Hashtable results = _conduit.getData(datanamesVec);

                    // record the results of polling the manually discovered devices
                    Vector manualDevicesVecOld = (Vector)manualDevicesVec.clone();
                    manualDevicesVec.removeAllElements();

                    for (Enumeration it =  manualDevicesVecOld.elements();
                         it.hasMoreElements();)
                    {
                        String device = (String)it.nextElement();

                        // add the printer and printserver to separate lists
                        String cat = ((Element)results.get(device + ".category")).stringValue();
                        if (cat.equals("PrintServer"))
                            _printservers.addElement(device);
                        else if (cat.equals("Printer"))
                            _printers.addElement(device);

                        // store the devices names
                        _names.put(device,((Element)results.get(device + ".getName")).stringValue());

                        // record any new manual devices, to call discovery on the next pass
                        if (passNum == 0)
                        {
                            for (ElementIterator it2 = ((Element)results.get(device + ".connectedDevices")).iterator();
                                 it2.hasNext();)
                            {
                                String savedDev = it2.next().getChild("name").stringValue();
                                // A connected device is queued only if it is not already
                                // classified, not already queued and not polled in this pass, so
                                // devices already seen are not queued again.
                                if (!_printservers.contains(savedDev) && !_printers.contains(savedDev) &&
                                    !manualDevicesVec.contains(savedDev) &&
                                    !datanamesVec.contains(savedDev + ".category"))
                                {
                                    manualDevicesVec.addElement(savedDev);
                                }
                            } // All connected devices
                        } // If we are on the first pass
                    } // For all devices
                } // If we have devices for this pass                
            } // For all passes
            
            // Button state is changed on the Swing thread. Each button is enabled only when its
            // list has entries, which keeps the refresh handlers from starting a batch with
            // nothing to count down.
            SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _refreshPrintServersButton.setEnabled(_printservers.size() > 0);
                        _refreshPrintersButton.setEnabled(_printers.size() > 0);
                    }
                });
        }
        catch(GetDataException e) {}
    }
    
    
    /**
     * Replies are routed by membership: an object in _printers counts against the printer batch,
     * and any other object counts against the print-server batch. Only a batch's last reply
     * re-enables the buttons; the pressed group's button is always enabled, the other only if its
     * list is non-empty. The failure is then reported with id 5 and the device's display name.
     */
    public void methodFailed(MethodException e)
    {
        if (_printers.contains(e.getObjName()))
        {
            _outstandingPrinterCalls--;
            if (_outstandingPrinterCalls == 0)
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _refreshPrintersButton.setEnabled(true);
                    _refreshPrintServersButton.setEnabled(_printservers.size() > 0);
                }
            });
        }
        else
        {
            _outstandingPrintServerCalls--;
            if (_outstandingPrintServerCalls == 0)
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _refreshPrintersButton.setEnabled(_printers.size() > 0);
                    _refreshPrintServersButton.setEnabled(true);
                }
            });
        }
        
        String s = (String)_names.get(e.getObjName());
        eventOccurred(this,MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"),
                                      new Object[] {s}),5);
    }
    
    
    /**
     * Follows the same steps as methodFailed, but the finished message is reported with id 7. With
     * three printers the counter goes 3, 2, 1, 0, and only the third reply schedules the
     * re-enable.
     */
    public void methodSucceeded(String objName, String methodName, ListElem args, Element data)
    {
        if (_printers.contains(objName))
        {
            _outstandingPrinterCalls--;
            if (_outstandingPrinterCalls == 0)
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _refreshPrintersButton.setEnabled(true);
                    _refreshPrintServersButton.setEnabled(_printservers.size() > 0);
                }
            });
        }
        else
        {
            _outstandingPrintServerCalls--;
            if (_outstandingPrintServerCalls == 0)
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _refreshPrintersButton.setEnabled(_printers.size() > 0);
                    _refreshPrintServersButton.setEnabled(true);
                }
            });
        }
        
        String s = (String)_names.get(objName);
        eventOccurred(this,MessageFormat.format(VisualProxy._labels.getString("FinishedRefreshingX"),
                                      new Object[] {s}),7);
    }
    
    /**
     * Both buttons are disabled before any call goes out, so a print-server batch cannot start
     * while printer replies are being counted. The counter is set to the full list size before the
     * first callMethod, so a reply that arrives while the loop still runs counts down from the
     * right total.
     */
    protected void onRefreshPrinters()
    {
        _refreshPrintersButton.setEnabled(false);
        _refreshPrintServersButton.setEnabled(false);
        
        _outstandingPrinterCalls = _printers.size();
        for (Enumeration it = _printers.elements(); it.hasMoreElements();)
        {
            String printer = (String)it.nextElement();
            String s = (String)_names.get(printer);
            eventOccurred(this,MessageFormat.format(VisualProxy._labels.getString("RefreshingX"),
                                          new Object[] {s}),7);
            _conduit.callMethod(printer,"refresh",this);
        }
    }
    
    /**
     * Same steps as onRefreshPrinters, applied to the print-server list and counter.
     */
    protected void onRefreshPrintServers()
    {
        _refreshPrintersButton.setEnabled(false);
        _refreshPrintServersButton.setEnabled(false);
        
        _outstandingPrintServerCalls = _printservers.size();
        for (Enumeration it = _printservers.elements(); it.hasMoreElements();)
        {
            String printserver = (String)it.nextElement();
            String s = (String)_names.get(printserver);
            eventOccurred(this,MessageFormat.format(VisualProxy._labels.getString("RefreshingX"),
                                          new Object[] {s}),7);
            _conduit.callMethod(printserver,"refresh",this);
        }
    }

    /**
     * Target is read from params as the raw semicolon-separated list that initialize splits. Both
     * buttons start disabled and share one icon, which stays null if loading fails.
     */
    public RefreshPage(OutputConduit conduit, Hashtable params)
    {
        super(conduit);
        _target = (String)params.get("Target");
        
        setLayout(new BorderLayout());

        ImageIcon img = null;
        try
        {
            img = new ImageIcon(ImageLoader.getImage("/graphics/tasks/Refresh.gif"));
        }
        catch(IOException e)
        {
            System.err.println("Error loading refresh icon: " + e.getMessage());
        }
        
        JPanel temp = new JPanel(new GridBagLayout());
        temp.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        temp.setBackground(Color.white);
        GridBagConstraints cons = new GridBagConstraints();
        // The buttons sit in columns 0 and 1 with no extra width and a 10-pixel right gap; the
        // help button in column 2 takes all spare width, which keeps the row packed to the left.
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.insets = new Insets(0,0,0,10);
        cons.weighty = 1.0;
        cons.gridy = 0;
        
        _refreshPrintersButton = new MVPButton("RefreshPrinters",img);
        _refreshPrintersButton.setEnabled(false);
        _refreshPrintersButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onRefreshPrinters();
                }
            });
        cons.weightx = 0.0;
        cons.gridx = 0;
        temp.add(_refreshPrintersButton,cons);
        
        _refreshPrintServersButton = new MVPButton("RefreshPrintServers",img);
        _refreshPrintServersButton.setEnabled(false);
        _refreshPrintServersButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onRefreshPrintServers();
                }
            });
        cons.weightx = 0.0;
        cons.gridx = 1;
        temp.add(_refreshPrintServersButton,cons);

        cons.weightx = 1.0;
        cons.gridx = 2;
        cons.anchor = GridBagConstraints.WEST;
        // The help button is built from the print-servers button and the key Refresh.
        JComponent c = new MVPHelpButton(_refreshPrintServersButton,"Refresh");
        c.setBackground(Color.white);
        temp.add(c,cons);
        
        add(temp,BorderLayout.NORTH);
    }
}
