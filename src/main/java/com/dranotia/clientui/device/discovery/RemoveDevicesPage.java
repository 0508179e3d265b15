/*
 * Shows a short notice and a Remove button; once the user confirms, the devices listed in the
 * "Target" property are removed one by one. The target string is read once, when the page is
 * constructed. Each device gets its own "RemoveDevice" rule call, and a failure is only printed to
 * the console.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A visual proxy that lets you remove the specified devices.
 */

public class RemoveDevicesPage extends MVPanel
{
    /**
     * A semicolon-separated list of device identifiers taken from the "Target" property.
     */
    String _target;
    MVPButton _removeButton;
    
    public void initialize()
    {
    }

    /**
     * Runs only after the user confirms; any other answer, including closing the dialog, does
     * nothing.
     */
    protected void onRemoveDevices()
    {
        // confirm
        int result = JOptionPane.showConfirmDialog(this, VisualProxy._labels.getString("RemoveSelectedConfirmation"), 
                VisualProxy._labels.getString("Remove"), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE);
        
        if(result == JOptionPane.YES_OPTION)
        {
            // The loop over devices is handed to the conduit as a Runnable rather than run inside
            // the button handler.
            _conduit.post(new Runnable(){
                public void run()
                {
                    // StringTokenizer skips empty tokens, so "a;;b" produces two calls, one for
                    // "a" and one for "b".
                    StringTokenizer tokenizer = new StringTokenizer(_target, ";");
                    while(tokenizer.hasMoreTokens())
                    {
                        // Each identifier gets its own rule call, so a failure for one device does
                        // not stop the calls for the others.
                        final String udn = tokenizer.nextToken();
                        // remove each device
                        _conduit.callRule("RemoveDevice", new ListElem().add(udn), new RuleListener(){
                            public void ruleSucceeded(String ruleName, ListElem params, Element results)
                            {
                            }
                            
                            public void ruleFailed(RuleException exception)
                            {
                                // A failure is only printed to the console; nothing is shown to
                                // the user.
                                System.out.println("Failed to remove device, exception=" + exception.toString());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * "Target" is read once, here, so a later change to the props map has no effect on which
     * devices are removed.
     */
    public RemoveDevicesPage(OutputConduit conduit, Hashtable props)
    {
        super(conduit);

        _target = (String)props.get("Target");
        this.setLayout(new BorderLayout());
        
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setBackground(Color.white);
        
        // Setup the layout constraints for the labels and input fields
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weighty = 1.0d;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(10, 10, 10, 10);

        // Label in column 0 and button in column 1 of a single row.
        MVPLabel label = new MVPLabel("RemoveSelectedBlurb");
        panel.add(label, constraints);

        _removeButton = new MVPButton("Remove");
        _removeButton.setEnabled(true);
        _removeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                onRemoveDevices();
            }
        });
        constraints.weightx = 1.0d;
        constraints.gridx = 1;
        panel.add(_removeButton, constraints);

        constraints.weightx = 1.0d;
        constraints.gridx = 2;

        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.WEST;

        // Placed at the north edge, so the row keeps its preferred height however tall the page
        // is.
        this.add(panel, BorderLayout.NORTH);
     
    }    
}
