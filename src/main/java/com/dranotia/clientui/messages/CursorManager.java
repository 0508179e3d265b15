package com.dranotia.clientui.messages;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ListElem;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The CursorManager class will change the cursor on a set of components for all
 * OutputConduit requests from the time that the first request was initiated
 * to the time that the last request terminates. Requests are considered to be
 * complete either when the method or rule call terminates or when the data
 * listener receives the last requested value.
 */
public class CursorManager extends OutputConduitAdapter
{
    /**
     * Private so that every instance comes from createCursorManager and is registered under its
     * conduit's name.
     */
    private CursorManager(OutputConduit conduit)
    {
        super(conduit);
    }

    /**
     * Adds the specified component to the list to have the cursor managed.
     * @param component     The component to add.
     */
    public void addComponent(Component component)
    {
        // Vector allows duplicates. Adding a component twice lists it twice, and removeElement
        // drops only the first occurrence.
        _components.addElement(component);
    }

    /**
     * Calls the requested method on the specified server object.
     * Behavior is undefined if the method cannot be executed or
     * if some error occurs at the server when the method executes.
     *
     * @param objectName    The object's name, as retrieved from the GetData
     *                      rule or the ObjectCreated event.
     * @param methodName    The name of the method to call.
     * @param args          Parameters to the method. May be empty, but cannot
     *                      be null.
     * @param listener      A method listener may be passed as an argument. The
     *                      listener receives an update when the method
     *                      completes.
     */
    public void callMethod( final String objectName, final String methodName,
                            final ListElem args, final MethodListener listener )
    {
        // The count is raised before the request is sent, so a completion reported straight away
        // cannot take it below zero. The listener must not be null, because the wrapper calls it
        // unconditionally.
        startCall();
        super.callMethod( objectName, methodName, args, new MethodListener()
        {
            public void methodSucceeded(String objectName, String methodName,
                                        ListElem args, Element result)
            {
                // The cursor count is released before the caller's listener runs, so an exception
                // thrown by that listener cannot leave the busy cursor showing.
                finishCall();
                listener.methodSucceeded(objectName, methodName, args, result);
            }

            public void methodFailed(MethodException exception)
            {
                finishCall();
                listener.methodFailed(exception);
            }
        });
    }

    /**
     * Calls the specified rule. Behavior is undefined if the method cannot be
     * executed or if some error occurs at the server when the method executes.
     *
     * @param ruleName      The name of the rule to call.
     * @param ruleArgs      Parameters to the rule. Can be null.
     * @param listener      A rule listener may be passed as an argument. The
     *                      listener receives an update when the rule completes.
     */
    public void callRule( final String ruleName, final ListElem ruleArgs,
                          final RuleListener listener )
    {
        startCall();

        super.callRule( ruleName, ruleArgs, new RuleListener()
        {
            public void ruleSucceeded(String ruleName, ListElem ruleArgs,
                                      Element result)
            {
                finishCall();
                listener.ruleSucceeded( ruleName, ruleArgs, result );
            }

            public void ruleFailed(RuleException exception)
            {
                finishCall();
                listener.ruleFailed( exception );
            }
        });
    }

    /*
     * Obtain data from the server for the variables included in the
     * Vector "params". Behavior is undefined if params contains any
     * Strings that are not "Qualified variable names"
     * @param params A Vector of "Qualified Variable Names" (Strings)
     * to retreive data for.
     * @param listener A data listener may be passed as an argument. The
     * listener receives an update when the required information is
     * available.
     */
    public void getData(final Vector params, final DataListener listener)
    {
        startCall();
        super.getData(params, new DataListener()
        {
            // Number of requested values not yet received
            int _dataItems = params.size();

            public void dataUpdate(Hashtable data)
            {
                // Counts down by the number of values each update carries. The call finishes only
                // when the count lands exactly on zero. For example, with 3 params and updates of
                // 2 then 1 values, the count goes 1, then 0, and finishCall runs.
                _dataItems -= data.size();
                if (_dataItems == 0)
                    finishCall();
                listener.dataUpdate(data);
            }

            public void dataRequestFailed(GetDataException exception)
            {
                // Failed values count toward completion as well, so a request that is partly
                // delivered and partly failed still restores the cursor.
                _dataItems -= exception.getParams().size();
                if (_dataItems == 0)
                    finishCall();
                listener.dataRequestFailed(exception);
            }

        });
    }

    /**
     * Removes the specified component from the list of components to have the
     * cursor managed.
     * @param component     The component to remove.
     */
    public void removeComponent(Component component)
    {
        _components.removeElement(component);
    }

    /*
     * Send the data to the server for the variables included in the
     * Hashtable "data". Behavior is undefined if data contains any
     * non-String types for keys as defined by their "Qualified variable names"
     * or if the data cannot be sent for another reason
     * @param data A Hashtable consisting of "Qualified Variable Names"
     * and an associated value to assign
     * @param listener The SetDataListener associated with the VisualProxy
     * for which this request is sent.
     */
    public void setData( final Hashtable data, final SetDataListener listener )
    {
        startCall();
        super.setData(data, new SetDataListener()
        {
            public void setDataFailed(SetDataException exception)
            {
                finishCall();
                listener.setDataFailed(exception);
            }

            public void setDataSucceeded(Vector params)
            {
                finishCall();
                listener.setDataSucceeded(params);
            }
        });
    }

    /**
     * Marks one request as finished; restores the default cursor on all
     * managed components when no requests remain outstanding.
     */
    protected void finishCall()
    {
        // The default cursor comes back only on the transition to zero, so overlapping requests
        // keep the busy cursor until the last one ends.
        _outstandingCalls--;
        if (_outstandingCalls == 0)
        {
            // setCursor runs on the event thread. The component list is read when the runnable
            // runs, so components added before that are reset too.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Enumeration elements = _components.elements();
                    while (elements.hasMoreElements())
                    {
                        Component component = (Component)elements.nextElement();
                        component.setCursor( Cursor.getDefaultCursor() );
                    }
                }
            });
        }
    }

    /**
     * Marks one request as started; shows the busy cursor on all managed
     * components when this is the first outstanding request.
     */
    protected void startCall()
    {
        _outstandingCalls++;
        // The busy cursor is applied only on the 0 to 1 transition; nested requests do not apply
        // it again.
        if (_outstandingCalls == 1)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Enumeration elements = _components.elements();
                    while (elements.hasMoreElements())
                    {
                        Component component = (Component)elements.nextElement();
                        // If the image failed to load, this is null, and AWT then makes each
                        // component inherit its parent's cursor.
                        component.setCursor(ARROWHOURGLASS_CURSOR);
                    }
                }
            });
        }
    }

    //---------------------
    // Static methods
    //---------------------

    /**
     * Creates a cursor manager for the given conduit and registers it under
     * the conduit's name.
     */
    public static CursorManager createCursorManager(OutputConduit conduit)
    {
        CursorManager manager = new CursorManager(conduit);
        // Replaces any manager already registered under the same name. Hashtable rejects null
        // keys, so the conduit name must not be null.
        _cursorManagers.put( conduit.getConduitName(), manager );
        return manager;
    }

    /**
     * Returns the cursor manager registered under the given conduit name, or
     * null if there is none.
     */
    public static CursorManager getCursorManager(String conduitName)
    {
        // Null when no manager was created for that name.
        return (CursorManager)_cursorManagers.get(conduitName);
    }

    //---------------------
    // Members
    //---------------------
    static Hashtable _cursorManagers = new Hashtable(3);

    /**
     * Stays null when the static initializer fails to load the image.
     */
    public static Cursor ARROWHOURGLASS_CURSOR;

    Vector _components = new Vector(5, 5);
    int _outstandingCalls = 0;

    //---------------------
    // Static initializer
    //---------------------
    static
    {
        try
        {
            // Hotspot (0,0) is the image's top-left pixel.
            ARROWHOURGLASS_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(
                                            ImageLoader.getImage(
                                                "/graphics/arrowhourglass.gif"),
                                            new Point(0,0),
                                            "ArrowHourglass" );
        }
        catch (IOException e)
        {
            // A load failure is only logged, so the class still initializes with a null busy
            // cursor.
            System.err.println("Error loading CursorManager image: " +
                               e.getMessage());
        }
    }
}
