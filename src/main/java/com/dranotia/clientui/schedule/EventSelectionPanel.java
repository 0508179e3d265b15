/*
 * Builds a form with one radio button per key listed under ScheduleWizard in the core settings,
 * plus an optional free-text description field. Each button is enabled only when the current user,
 * or failing that the user's first group, holds the privilege for the service's associated task,
 * or when the server has no GetCurrentUser rule. Clicking a usable button stores its key in
 * _service and raises event 0 with the key, then event 10 with the localized label and the
 * description. Later edits to the description raise event 10 again. refresh selects a button from
 * saved data, and getRunData returns only the description text.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EventSelectionPanel extends MVPanel implements ScheduledService
{
    /**
     * The Font used for the service radio buttons. The font will by
     * default be set to the current look and feels defined font for a label. But
     * it will also be set to be bold.
     */
    public static Font BOLD_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.BOLD,
            UIManager.getFont("Label.font").getSize());

    /**
     * Maps each service key to its radio button, so refresh must compute a _service value that
     * exists here as a key.
     */
    HashMap _buttons = new HashMap(5);
    JTextField _description;
    /**
     * Starts empty, and event 10 is raised only after it has been set by a click or by refresh.
     */
    String _service = new String();

    public void refresh(Object data)
    {
        // The data element needs a service child and a schedule child, and for enhanced services
        // also a parameters child with at least one child.
        Element elem = ((Element)data).getChild("service");
        // For example, service Download with EnhancedServices.Download set to "true" and a first
        // parameter value of Win gives the key DownloadWin; any other setting keeps the key
        // Download.
        String serviceTypeName = elem.stringValue();

        //If the service name is in the "EnhancedServices" group, attach
        //the buildName.  This is done because each enhanced service will need
        //it's own image. ie: Download_Solaris, Download_Windows, etc.
        if("true".equalsIgnoreCase(VisualProxy._core.getValue("EnhancedServices."+serviceTypeName)))
            _service = serviceTypeName + ((Element)data).getChild("parameters").getChild(0).stringValue();

        else
            _service = serviceTypeName;

        Element scheduleElem = ((Element)data).getChild("schedule");
        // With no description child the field is set to a single space, not an empty string.
        _description.setText(scheduleElem.hasChild("description") ? scheduleElem
                .getChild("description").stringValue() : " ");

        ((MVPRadioButton) (_buttons.get(_service))).setSelected(true);
        // Event 10 sends the label and the description joined by a newline, the same text the
        // click and document listeners build.
        eventOccurred(this, new String(VisualProxy._labels.getString(_service.toString()) + "\n" + _description.getText()), 10);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Buttons marked unusable at construction stay disabled even when the panel is enabled.
        Iterator it = _buttons.values().iterator();
        MVPRadioButton tmp = null;
        while(it.hasNext())
        {
            tmp = (MVPRadioButton)it.next();
            if(((Boolean)tmp.getClientProperty("Usable")).booleanValue())
                tmp.setEnabled(enabled);
        }
    }

    public Element getRunData()
    {
        // The chosen service is not part of this result; only the text in the field is returned.
        return new StringElem(_description.getText());
    }

    public EventSelectionPanel(OutputConduit conduit)
    {
        super(conduit);
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = 0;
        c.gridx = 0;
        c.gridy = 0;

        Insets radioInsets = new Insets(0, 5, 1, 0);
        Insets textInsets = new Insets(0, 25, 4, 0);

        add(new MVPLabel("PleaseChooseOneOfTheFollowingEvents"), c);

        final String ruleName = "GetCurrentUser";
        final String method = "getPrivilege";
        final String method2 = "getGroups";
        final String schedWizard = "ScheduleWizard.";

        MVPRadioButtonGroup group = new MVPRadioButtonGroup();
        // Each key adds two rows in enumeration order: a bold radio button, then an indented
        // description label.
        Enumeration data = VisualProxy._core.getKeys("ScheduleWizard");

        while (data.hasMoreElements())
        {
            final String service = (String) data.nextElement();
            String associatedTask = VisualProxy._core.getValue(schedWizard + service
                    + ".associatedTask");

            boolean usable = false;

            try
            {
                // A RuleException here means the server does not support authentication, so the
                // button is treated as usable.
                String user = _conduit.callRule(ruleName).stringValue();
                try
                {
                    //if we can get the privilege, our button should be active
                    _conduit.callMethod(user, method, new ListElem().add(associatedTask));
                    // Reached only if the privilege call returns without throwing a
                    // MethodException.
                    usable = true;
                } catch (MethodException e)
                {
                    //we don't have the privilege of our user - check our groups
                    try
                    {
                        Element groups = _conduit.callMethod(user, method2);
                        // Only the first group is checked, and a user with no groups leaves the
                        // button unusable.
                        if(groups.getNumChildren() > 0)
                        {
                            _conduit.callMethod(groups.getChild(0).stringValue(), method, new ListElem().add(associatedTask));
                            usable = true;
                        }
                    } catch (MethodException ee)
                    {
                    }
                }
            } catch (RuleException e)
            {
                // server doesn't support authentication so assume it is usable.
                usable = true;
            }

            String descKey = schedWizard + service + ".description";
            String serviceDescription = VisualProxy._core.getValue(descKey);

            MVPRadioButton button = new MVPRadioButton(service);
            button.setFont(EventSelectionPanel.BOLD_FONT);
            button.setBorder(null);
            // Unusable buttons get no listener, so they can never change _service.
            if (usable)
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        _service = service;
                        // Event 0 carries the raw service key and is followed by event 10 with the
                        // display text.
                        eventOccurred(EventSelectionPanel.this, new String(service), 0);

                        if (_service.length() > 0)
                            eventOccurred(
                                EventSelectionPanel.this,
                                new String(VisualProxy._labels.getString(service) + "\n"
                                        + _description.getText()), 10);
                    }
                });
            else button.setEnabled(false);
            // setEnabled reads this flag later, so it must be stored on every button.
            button.putClientProperty("Usable",new Boolean(usable));
            _buttons.put(service, button);
            group.add(button);

            c.gridy++;
            c.insets = radioInsets;

            add(button, c);

            c.gridy++;
            c.insets = textInsets;
            add(new MVPLabel(serviceDescription, false), c);
        }

        c.gridy++;
        c.insets = new Insets(35, 0, 0, 0);
        // The field is created after the loop, but the click listeners read it only when fired,
        // which happens after construction.
        _description = new JTextField(30);

        add(new MVPLabel("(Optional)PleaseTypeInADescription", _description), c);

        c.gridy++;
        c.insets = radioInsets;
        // With fill set to NONE the field keeps its preferred width, and the minimum size below
        // stops GridBagLayout from shrinking it when space is short.
        c.fill = GridBagConstraints.NONE;
        _description.setMinimumSize(_description.getPreferredSize());
        // Insert and remove events both go to changedUpdate, so every edit resends event 10 once a
        // service is set.
        _description.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent event)
            {
                changedUpdate(event);
            }

            public void removeUpdate(DocumentEvent event)
            {
                changedUpdate(event);
            }

            public void changedUpdate(DocumentEvent event)
            {
                if (_service.length() > 0)
                    eventOccurred(
                        EventSelectionPanel.this,
                        new String(VisualProxy._labels.getString(_service) + "\n"
                                + _description.getText()), 10);
            }
        });

        add(_description, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        // Giving the last row all the vertical weight keeps the earlier rows packed at the top.
        c.weighty = 1;
        c.gridy++;

        add(new MVPLabel("ForExamplePrintersOnThe5thFloor"), c);
    }
}
