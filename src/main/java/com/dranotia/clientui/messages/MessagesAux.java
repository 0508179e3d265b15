package com.dranotia.clientui.messages;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.AccessibilityHelper;
import com.dranotia.util.CustomJSlider;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This <code>MessagesAux</code> component displays a slider bar, and some
 * mnemonics, used to select the level of messages to suppress.
 *
 */
public class MessagesAux extends MVPanel implements ChangeListener
{
    /** The value for the message level slider range.  */
    public final static int MESSAGE_SEVERE = 1;

    /**
     * The slider runs from 1 to 5; lower values are more severe.
     */
    public final static int MESSAGE_ERROR = 2;

    public final static int MESSAGE_WARNING = 3;

    public final static int MESSAGE_STATUS = 4;

    public final static int MESSAGE_DETAIL = 5;

    public final static int DEFAULT_MESSAGE_LEVEL = MESSAGE_DETAIL;

    /**
     * Default M-V constructor
     */

    public MessagesAux(OutputConduit conduit)
    {
        super( conduit );

        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBackground(Color.white);

        // Slider range MESSAGE_SEVERE..MESSAGE_DETAIL, starting at DEFAULT_MESSAGE_LEVEL (5).
        _messageLevel = new CustomJSlider(1, MESSAGE_SEVERE, MESSAGE_DETAIL, DEFAULT_MESSAGE_LEVEL);
        // lastValue holds the level last read from or written to the server. refresh restores it
        // and synchronize compares against it.
        _messageLevel.putClientProperty("lastValue", new Integer(DEFAULT_MESSAGE_LEVEL));
        _messageLevel.addChangeListener(this);
        // Stays disabled until initialize has a value from the server, or has given up reading
        // one.
        _messageLevel.setEnabled( false );
        _messageLevel.setPaintLabels( true );
        _messageLevel.setPaintTrack( true );
        _messageLevel.setSnapToTicks( true );
        _messageLevel.setPaintTicks( true );
        _messageLevel.setMajorTickSpacing( 1 );
        _messageLevel.setBackground(getBackground());
        AccessibilityHelper.setAccessibleInfo( "MessageLevel", false, _messageLevel );

        // Add Alt+mnemonic keystrokes that select each message level.
        JLabel labelSevere =
            new MVPLabel( "MessageLevel.Severe" );
        JLabel labelError =
            new MVPLabel( "MessageLevel.Error" );
        JLabel labelWarning =
            new MVPLabel( "MessageLevel.Warning" );
        JLabel labelStatus =
            new MVPLabel( "MessageLevel.Status" );
        JLabel labelDetail =
            new MVPLabel( "MessageLevel.Detail" );
        // WHEN_IN_FOCUSED_WINDOW lets Alt+mnemonic pick a level even when the slider lacks focus.
        InputMap imap = _messageLevel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        imap.put( KeyStroke.getKeyStroke( labelSevere.getDisplayedMnemonic(), KeyEvent.ALT_MASK ), "severeKey" );
        imap.put( KeyStroke.getKeyStroke( labelError.getDisplayedMnemonic(), KeyEvent.ALT_MASK ), "errorKey" );
        imap.put( KeyStroke.getKeyStroke( labelWarning.getDisplayedMnemonic(), KeyEvent.ALT_MASK ), "warningKey" );
        imap.put( KeyStroke.getKeyStroke( labelStatus.getDisplayedMnemonic(), KeyEvent.ALT_MASK ), "statusKey" );
        imap.put( KeyStroke.getKeyStroke( labelDetail.getDisplayedMnemonic(), KeyEvent.ALT_MASK ), "detailKey" );

        ActionMap amap = _messageLevel.getActionMap();
        amap.put( "severeKey", new AbstractAction( "severeKey" )
        {
            public void actionPerformed( ActionEvent e )
            {
                // The change listener is attached, so a keystroke marks the dialog changed just as
                // dragging does.
                _messageLevel.setValue( MESSAGE_SEVERE );
            }
        } );
        amap.put( "errorKey", new AbstractAction( "errorKey" )
        {
            public void actionPerformed( ActionEvent e )
            {
                _messageLevel.setValue( MESSAGE_ERROR );
            }
        } );
        amap.put( "warningKey", new AbstractAction( "warningKey" )
        {
            public void actionPerformed( ActionEvent e )
            {
                _messageLevel.setValue( MESSAGE_WARNING );
            }
        } );
        amap.put( "statusKey", new AbstractAction( "statusKey" )
        {
            public void actionPerformed( ActionEvent e )
            {
                _messageLevel.setValue( MESSAGE_STATUS );
            }
        } );
        amap.put( "detailKey", new AbstractAction( "detailKey" )
        {
            public void actionPerformed( ActionEvent e )
            {
                _messageLevel.setValue( MESSAGE_DETAIL );
            }
        } );

        // Label the slider
        Hashtable labelTable = new Hashtable(5);
        labelTable.put( new Integer(MESSAGE_SEVERE), labelSevere );
        labelTable.put( new Integer(MESSAGE_ERROR), labelError );
        labelTable.put( new Integer(MESSAGE_WARNING), labelWarning );
        labelTable.put( new Integer(MESSAGE_STATUS), labelStatus );
        labelTable.put( new Integer(MESSAGE_DETAIL), labelDetail );
        _messageLevel.setLabelTable( labelTable );

        Dimension size = _messageLevel.getPreferredSize();
        // Half the preferred height; the width is unchanged.
        size = new Dimension( size.width,  size.height / 2);
        _messageLevel.setPreferredSize(size);

        add( _messageLevel );
    }

    /**
     * initialize() gets the current settings for this component.
     *
     * @see MVPanel#initialize
     */
    public void initialize()
    {
        try
        {
            // Get the personal settings object.
            Element retval = _conduit.callRule( "GetPersistentData",
                                                new ListElem().add("user") );
            _persistentData = retval.stringValue();

            try
            {
                // On initialize, this component should default itself to highlight the
                //   current server message level
                // While this is occurring set the value of the slider to disallow
                //   firing of an event
                final int value = _conduit.callMethod( _persistentData, "getData",
                        new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel") ).intValue();

                // The listener is detached around setValue so that loading the server value does
                // not mark the dialog as changed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                         _messageLevel.removeChangeListener( MessagesAux.this );
                         _messageLevel.setValue( value );
                        _messageLevel.addChangeListener( MessagesAux.this );
                        // Since this method can be called multiple times, create
                        //   a client property on the JSlider value making the field
                        //   the value of the server in case the user hits cancel.
                        _messageLevel.putClientProperty("lastValue", new Integer(value));
                        _messageLevel.setEnabled( true );
                        _messageLevel.repaint();
                    }
                });
            }
            catch( MethodException e )
            {
                // If the value cannot be read, the slider's current value becomes the baseline, so
                // synchronize sends nothing until the user moves it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _messageLevel.putClientProperty("lastValue", new Integer(_messageLevel.getValue()));
                        _messageLevel.setEnabled( true );
                    }
                });
            }
        }
        catch( RuleException e )
        {
            // If the settings object cannot be found, the slider stays disabled and
            // _persistentData stays null.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _messageLevel.putClientProperty("lastValue", new Integer(_messageLevel.getValue()));
                }
            });
        }
    }

    /**
     * Resets the message level slider to the last value read from or
     *   stored to the server.
     *
     * <p>Ensures that the slider does not send a ChangeEvent.
     *
     * @see MVPanel#refresh
     */
    public void refresh()
    {
         _messageLevel.removeChangeListener( this );
         // lastValue is set in the constructor, so the cast never sees null. The listener is
         // detached so the reset is not reported as a user change.
         _messageLevel.setValue( ( (Integer) _messageLevel.getClientProperty( "lastValue" ) ).intValue() );
        _messageLevel.addChangeListener( this );

        eventOccurred( this, new String(), 3 );
    }

    /**
     * Notifies the parent dialog that something has changed.
     *
     * @param evt The <code>ChangeEvent</code> created when the
     * slider was changed.
     */
    public void stateChanged( ChangeEvent evt )
    {
        // Notifies the dialog of change so OK/Apply can be activated.
        // The new value is not sent to the server until synchronize is called.
        eventOccurred( this, new String(), MessagesAux.MESSAGE_ERROR );
    }

    /**
     * Synchronize the client side data with the server data
     *
     */
    public void synchronize(SynchronizationListener listener)
    {
        SynchronizationMonitor monitor = new SynchronizationMonitor( this, listener );

        // Only update the server if the slider value has changed.
        if( _messageLevel.getValue() != ((Integer)_messageLevel.getClientProperty( "lastValue" )).intValue() )
        {
            // Store the new message level
            monitor.incrementCalls();
            _conduit.callMethod( _persistentData, "putData", new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel").add(_messageLevel.getValue()), monitor );
            // The baseline moves before the server answers, so a later synchronize with the same
            // value sends nothing.
            _messageLevel.putClientProperty("lastValue", new Integer(_messageLevel.getValue()));
        }

        // Must follow every incrementCalls. When the level is unchanged, the monitor is finished
        // with no calls counted.
        monitor.finalCall();

        eventOccurred( this, new String(), 3 );
    }

    // The JSlider that controlls the server setting of message levels
    CustomJSlider _messageLevel;

    String _persistentData;
}
