package com.dranotia.markvision;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.TrueFalseAux;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;

import core.BooleanElem;
import core.Element;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * AlwaysConnectServerAux
 */
public class AlwaysConnectServerAux extends TrueFalseAux implements DataListener
{
    /** The local conduit */
    private LocalConduit _localConduit = LocalConduit.getInstance();

    /** The loginSettings */
    private Element _loginSettings;

    /**
     * A data request has failed.
     * 
     * @param ex The exception that indicates what went wrong.
     */
    public void dataRequestFailed(GetDataException ex)
    {
        // Nothing to do
    }

    /**
     * Update with the requested data from the server.
     * 
     * @param result A Hashtable containing the requested data indexed by the data names.
     */
    public void dataUpdate(Hashtable result)
    {
        // A missing setting gives null here and the next line throws NullPointerException, so this
        // relies on the local data being present.
        _loginSettings = (Element) result.get("LocalSettings.MultiServerLoginDialog");

        if (_loginSettings.hasChild("hostname"))
        {
            final String serverName = _loginSettings.getChild("hostname").stringValue();
            final String formatString = VisualProxy._labels.getString("AlwaysConnectServer");
            // Swing state is changed on the event thread because data callbacks may arrive on
            // other threads.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setTextLiteral(MessageFormat.format(formatString, serverName));

                    boolean isSelected = false;

                    // A host with no stored checkbox value shows the box unchecked.
                    if (_loginSettings.hasChild("isCheckBoxSelected"))
                    {
                        isSelected = _loginSettings.getChild("isCheckBoxSelected").booleanValue();
                    }

                    setSelected(isSelected);
                    invalidate();
                    repaint();
                }
            });
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setSelected(false);
                    invalidate();
                    repaint();
                }
            });
        }
    }

    /**
     * Synchronize this visual component with the server.
	 *
     * @param synchronizationListener The listener to call back upon completion.
     */
    public void synchronize(SynchronizationListener synchronizationListener)
    {
        // _loginSettings must already be loaded by dataUpdate; the flag is written into that same
        // Element and then sent back whole.
        if (isChanged())
        {
            // Set LocalSettings.MultiServerLoginDialog
            _loginSettings.addChild("isCheckBoxSelected", BooleanElem.valueOf(isSelected()));
            Map data = Collections.singletonMap("LocalSettings.MultiServerLoginDialog",
                            _loginSettings);
            _localConduit.setData(new Hashtable(data), new SetDataAdapter());

            // Passes event code 3 with an empty string after the local save is sent.
            eventOccurred(this, new String(), 3);
        }
    }

    /**
     * Constructor
     * 
     * @param conduit Request data from this conduit.
     */
    public AlwaysConnectServerAux(OutputConduit conduit)
    {
        super(conduit, "user", "AlwaysConnectServer", "LocalSettings.MultiServerLoginDialog", false);

        // Request initial values.
        Vector dataNames = new Vector(Collections.singletonList("LocalSettings.MultiServerLoginDialog"));
        _localConduit.getData(dataNames, this);
    }
}
