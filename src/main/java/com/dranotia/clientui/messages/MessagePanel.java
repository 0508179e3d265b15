package com.dranotia.clientui.messages;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPList;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * MessagePanel is a component that prints messages beneath the usual
 * MarkVision user interface. It listens for various messages and prints
 * the text of those messages to its output panel.
 */
public class MessagePanel extends MVPanel
    implements EventListener, PopupMenuProvider
{
    /**
     * Date format used to print date-time for events.
     */
    private static final DateFormat MSG_PANEL_DATE_FORMATTER =
        DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );

    /**
     * Max number of lines to display at any one time.
     */
    private static final int MAX_LINES = 2000;

    /**
     * 2000 / 100 = 20. DefaultListModel.removeRange is inclusive at both ends, so indices 0..20
     * go, which is 21 rows. At 2001 rows the list drops to 1980, then 1981 after the add.
     */
    private static final int REMOVE_RANGE = MAX_LINES / 100;

    private static final String POPUP_MENU_PROVIDER_KEY = "messagePanel";

    //---------------------
    // Public methods
    //---------------------

    /**
     * Updates the maximum displayed message level from the message level setting.
     */
    public void event(String modelName, String eventName, Element data )
    {
        // Maps the stored setting onto a display threshold by adding 3. Setting 5
        // (MessagesAux.MESSAGE_DETAIL) gives 8, the same as the initial value; setting 1 gives 4.
        _maximumLevel = data.intValue() + 4 - 1;
    }
    /**
     * Always returns true. Messages above _maximumLevel are dropped without being shown. The
     * timestamp is taken when the message arrives, not when it is displayed.
     */
    public boolean eventOccurred( Object source, final Object message, int level )
    {
        if (level <= _maximumLevel)
        {
            final JComponent component;
            String dateString = MSG_PANEL_DATE_FORMATTER.format(
                                    Calendar.getInstance().getTime() );

            if (message instanceof JPanel)
            {
                /* Put the date label and the message panel into our JPanel */
                JPanel src = (JPanel) message;
                JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

                p.add(new JLabel( dateString + ": " ));
                p.add(src);
                component = p;
            }
            else
            if (message instanceof String)
            {
                String msg = dateString + ": " + (String)message;
                component = new JLabel(msg);

                // Only String messages at level 5 or below turn red. The renderer keeps this
                // colour by testing for the Color.red instance.
                if (level <= 5)
                    component.setForeground(Color.red);
            }
            else
            {
                System.out.println("MessagePanel.eventOccurred() - "
                                    + "Unexpected type: " + message);
                // A null entry is still appended; the renderer draws it as an empty JLabel.
                component = null;
            }

            // Swing isn't thread-safe, so make sure this code gets run on the AWT thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // If we've gotten too long, remove the oldest elements.
                    DefaultListModel listModel = (DefaultListModel)_list.getModel();
                    // Trimming happens before the add, so the list briefly holds MAX_LINES + 1
                    // rows before the next message trims it.
                    if (listModel.getSize() > MAX_LINES)
                    {
                        listModel.removeRange(0, REMOVE_RANGE);
                    }

                    listModel.addElement(component);

                    scrollToBottom();
                }
            });
        }

        return (true);
    }

    /**
     * Tells this panel to have the conduit start returning event messages.
     */
    public void initialize()
    {
        // On OutputConduitException the threshold stays at its default of 8 and no observer is
        // registered.
        try
        {
            // Get the personal settings object.
            Element retval = _conduit.callRule( "GetPersistentData",
                                                new ListElem().add("user") );
            // The observer is registered before the current value is read, so a change made in
            // between still reaches event().
            _persistentData = retval.stringValue();

            // Register a listener on the PersonalSettingsData object so we
            // can change the message level FILTERING immediately if the user
            // changes the setting.
            _conduit.addObserver( _persistentData, "MarkVision.PersonalSettings.MessageLevel",
                                this );

            // Set us up immediately with the current message level from the
            // preferences.
            event( _persistentData, "MarkVision.PersonalSettings.MessageLevel",
                _conduit.callMethod( _persistentData, "getData",
                    new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel") ) );
        }
        catch ( OutputConduitException e ) { }
    }

    /**
     * Tells this panel to have the conduit stop returning event messages.
     */
    public void shutDown()
    {
        try
        {
            // The NullPointerException is swallowed so shutdown carries on. _persistentData is
            // still null when initialize failed before setting it.
            _conduit.removeObserver( _persistentData,
                     "MarkVision.PersonalSettings.MessageLevel", this,
                     new RemoveObserverAdapter() );
        }
        catch( NullPointerException e ) { }
    }


    /**
     * Adds the Clear and Export items to the popup menu.
     */
    public void getPopupMenu(String provider, JPopupMenu menu)
    {
        JMenuItem clearOption = new JMenuItem( VisualProxy._labels.getString( "Clear" ) );

        clearOption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                onClear();
            }
        } );
        menu.add(clearOption);

        JMenuItem exportOption = new JMenuItem( VisualProxy._labels.getString( "Export" ) );
        exportOption.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                onExport();
            }
        } );
        menu.add( exportOption );
    }

    /**
     * Removes all messages from the list.
     */
    protected void onClear()
    {
        DefaultListModel listModel = (DefaultListModel)_list.getModel();
        listModel.clear();

        scrollToBottom();   // Make sure we see the last entry..
    }

    /**
     * Writes the text of all messages to a file chosen by the user.
     */
    protected void onExport()
    {
        JFileChooser exportChooser = new JFileChooser();
        try
        {
            // Reuses the directory from the last export. If it cannot be read, the chooser keeps
            // its default directory.
            File currentDir = new File(_conduit.getData("LocalSettings.MessagePanelDirectory").stringValue());
            exportChooser.setCurrentDirectory( currentDir );
        }
        catch(GetDataException gde) {}
        exportChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        exportChooser.setMultiSelectionEnabled( false );
        exportChooser.setSelectedFile( new File(VisualProxy._labels.getString( "DefaultMessagePanelFilename" ) ) );
        if( exportChooser.showSaveDialog( getTopLevelAncestor() ) == JFileChooser.APPROVE_OPTION)
        {
            // The directory is stored as soon as the dialog is approved, even if the overwrite is
            // declined later. The setData outcome is ignored.
            Hashtable options = new Hashtable(Collections.singletonMap(
                                "LocalSettings.MessagePanelDirectory",
                                new StringElem( exportChooser.getCurrentDirectory().getPath() ) ));
            _conduit.setData( options, new SetDataAdapter());

            // Test to see if the file already exists. If so, ask the user if we
            // should overwrite it.
            File f = exportChooser.getSelectedFile();
            // Defaults to YES so that a new file is written without asking. Closing the overwrite
            // dialog returns a value other than YES, so nothing is written.
            int choice = JOptionPane.YES_OPTION;
            if (f.exists())
            {
                choice = JOptionPane.showOptionDialog(
                            getTopLevelAncestor(),
                            MessageFormat.format(
                                VisualProxy._labels.getString("FileExists"), new Object[]{ f.getName() } ),
                            VisualProxy._labels.getString( "Export" ), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, null, null );
            }

            if (choice == JOptionPane.YES_OPTION)
            {
                try
                {
                    // FileWriter truncates an existing file.
                    PrintWriter out = new PrintWriter( new BufferedWriter(
                                      new FileWriter( f.getCanonicalPath() ) ));

                    // Get the lines from the list component.
                    ListModel listModel = _list.getModel();
                    for (int i = 0; i < listModel.getSize(); i++)
                    {
                        Component element = (Component)listModel.getElementAt(i);

                        // Rows that wrap a JPanel are not JLabels, so they are written with
                        // toString() rather than their text.
                        if (element instanceof JLabel)
                            out.println( ((JLabel)element).getText() );
                        else
                            out.println( element.toString() );
                    }

                    // Only opening the file can raise IOException here. PrintWriter records later
                    // write errors for checkError instead of throwing them.
                    out.close();
                }
                catch( IOException e )
                {
                    JOptionPane.showMessageDialog(  getTopLevelAncestor(),
                                VisualProxy._labels.getString("ErrorWritingFile"),
                                VisualProxy._labels.getString( "DiskError" ),
                                JOptionPane.ERROR_MESSAGE );
                }
            }
        }
    }

    //---------------------
    // Private methods
    //---------------------

    private void scrollToBottom()
    {
        // After a clear the index is -1, which scrolls nothing.
        _list.ensureIndexIsVisible( ((DefaultListModel)_list.getModel()).getSize() - 1 );
        _list.revalidate();
        _list.repaint();
    }

    //---------------------
    // Member variables
    //---------------------
    private MVPList _list;
    private String _persistentData;
    /**
     * With 8, every message at level 8 or below is shown until the stored setting is read.
     */
    private int _maximumLevel = 8;

    //---------------------
    // Constructors
    //---------------------
    /**
     * The only constructor for this class.
     *
     * @param conduit   The conduit this component should use to speak with
     *                  the server.
     */
    public MessagePanel( OutputConduit conduit )
    {
        super( conduit );
        setLayout(new BorderLayout());
        // The same key is given to the MVPList below, so its popup menu is built by getPopupMenu.
        PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY,this);

        // Create the label list and add it to a JScrollPane
        _list = new MVPList( new DefaultListModel(), "MessagePanel", MessagePanel.POPUP_MENU_PROVIDER_KEY );
        // Returns the stored message component itself, so colour and font changes stick to that
        // component between paints.
        _list.setCellRenderer(
            new ListCellRenderer()
            {
                public Component getListCellRendererComponent(JList list,
                                                              Object value,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    Component renderer = new JLabel();

                    if (value != null && value instanceof Component)
                    {
                        renderer = (Component)value;
                    }

                    Color foreground, background;

                    if (isSelected)
                    {
                        foreground = list.getSelectionForeground();
                        background = list.getSelectionBackground();
                    }
                    else
                    {
                        foreground = list.getForeground();
                        background = list.getBackground();
                    }

                    // Keep a red foreground; always apply the list's background.
                    if (renderer.getForeground() != Color.red)
                    {
                        // An identity test against Color.red. Labels set red in eventOccurred keep
                        // red even when the row is selected.
                        renderer.setForeground(foreground);
                    }

                    renderer.setBackground(background);
                    renderer.setEnabled(list.isEnabled());
                    renderer.setFont(list.getFont());
                    ((JComponent)renderer).setOpaque(true);
                    return renderer;
                }
            });

        JScrollPane pane = new JScrollPane(_list);
        pane.setPreferredSize(new Dimension( 100, 50 ));
        add(pane, BorderLayout.CENTER);
    }

}
