package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.ListSelectionDialog;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.PressedButtonModel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MultipleFilterPanel
    extends MVPanel
    implements EventListener, ActionListener, DocumentListener
{
    /** Advanced filter panel */
    VisualProxy _advancedFilterPanel;
    /** Basic filter panel */
    VisualProxy _basicFilterPanel;

    /** toggle button for basic filter interface */
    MVPButton _basicButton;
    /** toggle button for advanced filter interface */
    MVPButton _advancedButton;

    /** button to load predefined filters */
    MVPButton _loadButton = null;

    /** button to save predefined filters */
    MVPButton _saveButton = null;

    /** clear button */
    MVPButton _clearButton;

    /** Ok button on dialog */
    MVPButton _okButton;

    /** Cancel button on dialog */
    MVPButton _cancelButton;

    /** name of saved filter */
    JTextField _nameFilter;

    /** Dialog for saving filter */
    MVPDialog _filterDialog;

    /** mv3 service data from resource */
    String _persistentData;

    /** saved filters from mv3 service data */
    Element _savedFilters;

    /** icon for basic filter */
    static ImageIcon _basicFilterIcon;

    /** icon for advanced filter */
    static ImageIcon _advancedFilterIcon;

    /** advanced filter string containing information about advanced filter
     */
    String _advancedSettings = "false\n";

    /** basic filter string containing information about basic filter
     */
    String _basicSettings = "false\n";

    /** whether the input of the basic filter is complete */
    boolean _basicFilterComplete = true;
    /** whether the input of the advanced filter is complete */
    boolean _advancedFilterComplete = true;

    /**
     *  Load needed images for toggle buttons
     */
    static
    {
        try
        {
            _basicFilterIcon = new ImageIcon(
                ImageLoader.getImage("/graphics/basicfilter.gif"));
            _advancedFilterIcon = new ImageIcon(
                ImageLoader.getImage("/graphics/advancedfilter.gif"));
        }
        catch(IOException e)
        {
            System.err.println(
                "Error loading MultipleFilterPanel images: " +
                e.getMessage());
        }
    }

    /**
     * Called when one of the toggle buttons is pressed; reports the
     * completeness and the current filter of the selected mode.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Event 10 means the selected mode's input is complete and 9 means it is not; the
        // completeness is sent first, then event 0 with the filter of the newly selected mode.
        eventOccurred(this, new String(),
            (_basicButton.isSelected() && _basicFilterComplete) ||
            (_advancedButton.isSelected() && _advancedFilterComplete) ? 10 : 9);
        eventOccurred(this, getFilter(), 0);
    }

    /**
     * Enables the Ok button of the save dialog only while a name is
     * entered.
     */
    public void changedUpdate(DocumentEvent event)
    {
        if(_nameFilter.getText().trim().length() > 0)
            _okButton.setEnabled(true);
        else
            _okButton.setEnabled(false);
    }

    public void insertUpdate(DocumentEvent event)
    {
        changedUpdate(event);
    }

    public void removeUpdate(DocumentEvent event)
    {
        changedUpdate(event);
    }

    /**
     * This method is used to signal a change in the filter preview.
     *
     * @param source The object that raised the event.
     * @param filterString String representation of the filter description.
     * @param eventNum notification of the state of the filter.
     * @return true if the event was handled here, otherwise the result
     * of the super method.
     */
    public boolean eventOccurred(Object source, Object filterString, int eventNum)
    {

        // Events this panel raises itself are passed straight to the superclass so they are not
        // read back as child panel settings.
        if(source != this && !alreadyHandled(filterString, eventNum))
        {
            switch(eventNum)
            {
            // Event 0 carries the child panel's settings string; "false\n" is the empty filter, so
            // Clear and Save stay disabled for it.
            case 0:
            {
                if(_basicButton.isSelected())
                    _basicSettings = (String)filterString;
                else
                    _advancedSettings = (String)filterString;
                _clearButton.setEnabled(isEnabled() &&
                    !filterString.equals("false\n"));
                // The Save button is enabled only after the background privilege check has set its
                // "HasPrivilege" property.
                if(_saveButton != null &&
                    _saveButton.getClientProperty("HasPrivilege") != null)
                    _saveButton.setEnabled(isEnabled() &&
                        !filterString.equals("false\n"));
                // Listeners always get the combined filter, which carries the advanced suffix in
                // advanced mode, rather than the child's raw string.
                super.eventOccurred(this, getFilter(), eventNum);
                break;
            }
            case 9:
            case 10:
            {
                // Completeness is tracked per mode so switching modes reports the state of the
                // mode being shown.
                if(_basicButton.isSelected())
                    _basicFilterComplete = eventNum == 10;
                else
                    _advancedFilterComplete = eventNum == 10;
                super.eventOccurred(this, filterString, eventNum);
                break;
            }

            default:
                break;
            }
            
            return true;
        }

        return super.eventOccurred(source, filterString, eventNum);
    }

    /**
     * This method is used to notify an observer of a change in the data
     * we are watching.  This observer watch the mv3 resource which
     * contains preferences and filters.  The observer is notified of any
     * changes to the filter storage area.
     *
     * Implements EventListener.event().
     *
     * @param action A description of the operation performed on
     * observed item.
     * @param path The path to the item on which action was performed.
     * @param data The data related to the performed action.
     */
    public void event(String action, String path, Element data)
    {
        // Called from the conduit's background thread as well as by observation; button updates
        // are moved to the Swing event thread.
        _savedFilters = data;
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    // Load is possible only while at least one saved filter exists.
                    _loadButton.setEnabled(
                        _savedFilters.getNumChildren() > 0);
                    _loadButton.revalidate();
                    _loadButton.repaint();
                }
            });

    }

    /**
     * Our component container is notifying us that it wishes to know
     * what our preferred size is.  The super method is called to get the
     * basic insets of the component container.  The size of the
     * container is also grabbed.  From there, based on the active
     * display filter panel the appropriate calculations are made to the
     * recommended size.
     *
     * Overrides MVPanel.getPreferredSize().
     *
     * @return The recommended size of this object.
     */
    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        // The superclass size includes whichever child panel is shown; the difference is added
        // when the hidden panel is larger, so the panel does not resize on a mode switch.
        Dimension basic =
            ((JComponent)_basicFilterPanel).getPreferredSize();
        Dimension advanced =
            ((JComponent)_advancedFilterPanel).getPreferredSize();

        if(_basicButton.isSelected())
        {
            size.width += basic.width > advanced.width ?
                0: advanced.width - basic.width;
            size.height += basic.height > advanced.height ?
                0: advanced.height - basic.height;
        }
        else
        {
            size.width += advanced.width > basic.width ?
                0: basic.width - advanced.width;
            size.height += advanced.height > basic.height ?
                0: basic.height - advanced.height;
        }

        return(size);
    }

    /**
     * This method refreshes the filter panel to the specified filter
     * settings.  If the settings are created by the AdvancedFilterPanel,
     * the string will end with "true\nAND\n, else the string is a basic
     * filter.
     *
     * Implements VisualProxy.refresh().
     *
     * @param data The string of settings to which to refresh.
     */

    public void refresh(Object data)
    {
        String settings = (String)data;
        // Advanced settings are marked by the trailing "true\nAND\n" that getFilter() and
        // onOkButton() append; anything else is treated as basic.
        boolean advFilter =
            settings.endsWith(
                "true\nAND\n");
        if(advFilter)
        {
            /* the settings get set with the trailing "true\nAND\n"
             * removed so that they can be GUIed in the
             * AdvancedFilterPanel
             */
            _advancedSettings =
                settings.substring(0,
                settings.length()-"true\nAND\n".length());
            _advancedFilterComplete = true;
            // Only one mode holds a filter at a time; the other is reset to the empty filter
            // "false\n".
            _basicSettings = "false\n";
        }
        else
        {
            _basicSettings = settings;
            _basicFilterComplete = true;
            _advancedSettings = "false\n";
        }
        // Both panels are refreshed before the mode is switched, so onAdvanced()/onBasic() compute
        // the Clear and Save button states from the new settings.
        _advancedFilterPanel.refresh(_advancedSettings);
        _basicFilterPanel.refresh(_basicSettings);

        if(advFilter)
        {
            _advancedButton.setSelected(true);
            onAdvanced();
        }
        else
        {
            _basicButton.setSelected(true);
            onBasic();
        }
    }

    /**
     * This method is used to indicate whether the filter panel should be
     * editable or read-only.
     *
     * Overrides setEnabled in MVPanel.
     *
     * @param enabled Indicates editability.  false indicates read-only
     * mode and true indicates edit mode.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        ((JComponent)_advancedFilterPanel).setEnabled(enabled);
        ((JComponent)_basicFilterPanel).setEnabled(enabled);
        _basicButton.setEnabled(enabled);
        _advancedButton.setEnabled(enabled);
        // Clear follows whether the visible mode holds a non-empty filter.
        _clearButton.setEnabled(
            enabled &&
            (_basicButton.isSelected() ? !_basicSettings.equals("false\n"): !_advancedSettings.equals("false\n")));
        // The load and save buttons exist only when the "LoadAndSave" property was true, and they
        // are created together.
        if(_loadButton != null)
        {
            _loadButton.setEnabled(
                enabled &&
                _savedFilters != null &&
                _savedFilters.getNumChildren() > 0);
            // Save is enabled only with the privilege and only while there is something to clear,
            // that is, a non-empty filter.
            if(_saveButton.getClientProperty("HasPrivilege") != null)
                _saveButton.setEnabled(
                    enabled &&
                    _clearButton.isEnabled());
        }
    }

    /**
     * Our parent component container is shutting down us down.  We need
     * to remove ourselves as an observer of the persistent data store.
     *
     * Overrides MVPanel.shutDown().
     */
    public void shutDown()
    {
        super.shutDown();
        try
        {
            // A NullPointerException is expected when the observer was never registered, for
            // example before _persistentData was set.
            _conduit.removeObserver(
                _persistentData,
                "MarkVision.Filters",
                this,
                new RemoveObserverAdapter());
        }
        catch(NullPointerException e)
        {
            // Do nothing... we will get this if we are not an
            // observer.  There is no call on the conduit to
            // remove ourselves as an observer.
        }
    }

    /**
     * Called when the advanced button is pressed, this method switches
     * the panel display to the advanced filter GUI screen.
     */
    protected void onAdvanced()
    {
        remove((JComponent)_basicFilterPanel);
        add((JComponent)_advancedFilterPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
        _clearButton.setEnabled(isEnabled() && !_advancedSettings.equals("false\n"));
        if(_saveButton != null && _saveButton.getClientProperty("HasPrivilege") != null)
            _saveButton.setEnabled(isEnabled() && !_advancedSettings.equals("false\n"));
        _advancedFilterPanel.refresh();
    }

    /**
     * Called when the basic button is pressed, this method switches
     * the panel display to the basic filter GUI screen.
     */
    protected void onBasic()
    {
        remove((JComponent)_advancedFilterPanel);
        add((JComponent)_basicFilterPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
        _clearButton.setEnabled(isEnabled() && !_basicSettings.equals("false\n"));
        if(_saveButton != null  && _saveButton.getClientProperty("HasPrivilege") != null)
            _saveButton.setEnabled(isEnabled() && !_basicSettings.equals("false\n"));
        _basicFilterPanel.refresh();
    }

    /**
     * Called when the clear button is pressed, this method tells the
     * visual filter panels to change to their original states.
     */
    protected void onClear()
    {
        // Both modes are reset; events 10 and 0 are then raised so listeners see a complete, empty
        // filter.
        _advancedSettings = new String("false\n");
        _advancedFilterComplete = true;
        _advancedFilterPanel.refresh(_advancedSettings);
        _basicSettings = new String("false\n");
        _basicFilterComplete = true;
        _basicFilterPanel.refresh(_basicSettings);
        _clearButton.setEnabled(false);
        if(_saveButton != null)
        {
            _saveButton.setEnabled(false);
        }
        eventOccurred(this, new String(), 10);
        eventOccurred(this, getFilter(), 0);
    }

    /**
     * Display a dialog with a list of currently saved filter names with
     * the option to retrieve a filter by name.
     */
    protected void onLoadFilter()
    {
        String filterName = null;
        int i = 0;
        SortedLinkedList list = new SortedLinkedList();

        // The list collects the saved filter names for the selection dialog.
        for(ElementIterator iter = _savedFilters.iterator();
            iter.hasNext(); i++)
        {
            list.add(
                iter.next().getChild("name").stringValue());
        }

        Object[] filterNameList = list.toArray();
        final ListSelectionDialog l = new ListSelectionDialog(
            this,
            "Name",
            filterNameList,
            "Ok",
            "Cancel");

        if(l.okPressed())
        {
            filterName = l.getSelectedItem().toString();
        }

        if(filterName != null)
        {
            // Every saved filter with the chosen name is applied in turn; the refresh and events
            // fire for each match.
            for(ElementIterator iter = _savedFilters.iterator();
                iter.hasNext();)
            {
                Element filterData = iter.next();
                if(filterData.getChild("name").stringValue().equals(
                    filterName))
                {
                    ElementIterator iter1 =
                        filterData.getChild("settings").iterator();
                    String filterString = "";

                    while(iter1.hasNext())
                    {
                        // Each stored setting becomes one line again, restoring the
                        // newline-separated form produced by the panels.
                        filterString += iter1.next().stringValue()+"\n";
                    }
                    refresh(filterString);
                    eventOccurred(this, new String(), 10);
                    eventOccurred(this, filterString, 0);
                }
            }
        }
    }

    /**
     * Prompt the user for a filter name of the filter we are going to
     * save.
     */
    protected void onSaveFilter()
    {
        _filterDialog = new MVPDialog()
            {
                /**
                 * On closing the dialog, just cancel the dialog.
                 * Overrides MVPDialog.onDialogClose().
                 */
                protected void onDialogClose()
                {
                    onCancelButton();
                }
            };

        // The modal dialog blocks at show() until Ok or Cancel disposes it; closing the window
        // counts as Cancel.
        _filterDialog.setBounds(450, 300, 250, 88);
        _filterDialog.setResizable(false);
        _filterDialog.setTitle(VisualProxy._labels.getString("SaveFilter"));
        _filterDialog.setModal(true);

        JPanel contents = new JPanel(new GridLayout(2, 1));
        Container pane = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 1;
        c.gridy = 1;
        _nameFilter = new JTextField(30);
        pane.add(new MVPLabel("Name", _nameFilter), c);
        c.weightx = 4.0;
        c.gridx++;
        c.gridwidth = 5;
        c.gridheight = 1;
        // The field is seeded with a free default name, so Ok starts enabled; the document
        // listener added next keeps it in step with later typing.
        _nameFilter.setText(getUniqueName());
        _nameFilter.setMinimumSize(new Dimension(180, 20));
        _nameFilter.getDocument().addDocumentListener(this);
        pane.add(_nameFilter, c);

        Container buttonPane = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        _okButton.setPreferredSize(_okButton.getMinimumSize());
        _okButton.setEnabled(true);
        _okButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onOkButton();
                }
            });

        c2.anchor = GridBagConstraints.CENTER;
        c2.gridx = 0;
        c2.gridy = 0;
        c2.weightx = 0.0;
        c2.weighty = 0.0;
        c2.insets = new Insets(5, 5, 5, 5);
        buttonPane.add(_okButton, c2);
        _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
        _cancelButton.setPreferredSize(_cancelButton.getMinimumSize());
        _cancelButton.setEnabled(true);
        _cancelButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onCancelButton();
                }
            });

        c2.gridx++;
        buttonPane.add(_cancelButton, c2);
        contents.add(pane);
        contents.add(buttonPane);
        _filterDialog.getContentPane().add(contents);
        _filterDialog.show();
    }

    /**
     * Save the MapElem representation of the current filter with the
     * name in the _nameFilter text box.
     */
    protected void onOkButton()
    {
        // An empty or blank name disposes the dialog without saving anything.
        if(_nameFilter != null)
        {
            if(_nameFilter.getText().trim().length() > 0)
            {
                String baseName = _nameFilter.getText();
                int nameIncrement = 2;

                boolean uniqueName = false;
                // Appends " (2)", " (3)", ... to the typed name until no saved filter has that
                // name. The suffix always goes on baseName, so "A" becomes "A (2)" and then "A
                // (3)", never "A (2) (3)".
                while(!uniqueName)
                {
                    uniqueName = true;
                    ElementIterator iter = _savedFilters.iterator();
                    while(iter.hasNext() && uniqueName)
                    {
                        Element filterData = iter.next();
                        uniqueName =
                            !_nameFilter.getText().equals(
                                filterData.getChild("name").stringValue());
                    }
                    if(!uniqueName)
                    {
                        _nameFilter.setText(
                            baseName + " (" + nameIncrement + ")");
                    }
                    nameIncrement++;
                }
                MapElem filterMap = new MapElem();
                filterMap.
                    addChild(
                        "name",
                        new StringElem(_nameFilter.getText()));
                ListElem filterList = new ListElem();
                // The saved list mirrors the active mode's settings; advanced settings get the
                // "true\nAND\n" suffix back so refresh() can recognise them on load.
                StringTokenizer tokenizer = new StringTokenizer(
                    _advancedButton.isSelected() ?
                    _advancedSettings + "true\nAND\n":
                    _basicSettings,
                    "\n",
                    true);
                // Each line becomes one list entry: "true" and "false" are stored as booleans,
                // anything else as a string. With the delimiter returned as a token, an empty line
                // leaves nextLiteral "" and stores an empty string; text after the last newline is
                // dropped.
                String nextLiteral = "";
                while(tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();
                    if(token.equals("\n"))
                    {
                        if(nextLiteral.equals("true"))
                        {
                            filterList.add(true);
                        }
                        else if(nextLiteral.equals("false"))
                        {
                            filterList.add(false);
                        }
                        else
                        {
                            filterList.add(nextLiteral);
                        }
                        nextLiteral = "";
                    }
                    else
                    {
                        nextLiteral = token;
                    }
                }
                filterMap.addChild("settings", filterList);
                // The filter is stored under a fresh "FilterN" key, apart from its display name;
                // the observer registration then updates _savedFilters.
                _conduit.callMethod(
                    _persistentData,
                    "putData",
                    new ListElem().
                    add("MarkVision").
                    add("Filters." + getUniqueReference()).add(filterMap),
                    new MethodAdapter());
            }
        }
        _filterDialog.dispose();
    }

    /**
     * Cancel saving the current filter.
     */
    protected void onCancelButton()
    {
        _filterDialog.dispose();
    }

    /**
     * This method is used to retrieve the current filter based upon
     * if we are in basic or advanced mode.
     *
     * @return Return the string value of the current advanced(if
     * displayed) or basic filter panel.
     */
    private String getFilter()
    {
        // Advanced settings get the "true\nAND\n" suffix so refresh() can tell the two kinds
        // apart.
        return _basicButton.isSelected() ?
            _basicSettings :
            _advancedSettings + "true\nAND\n";
    }

    /**
     * Return a unique name for storing a filter in the persistent data
     * store.  If the name generated is already in the list of saved
     * filters, the method increments the number appended to filter
     * unitl a unique name is created.
     *
     * @return A unique name of the form "filterX" where X is an
     * increment of 1.
     */
    private String getUniqueName()
    {
        int i = 1;
        String formatString = VisualProxy._labels.getString("FilterX");

        while(true)
        {
            String result = MessageFormat.format(formatString, new String[] { String.valueOf(i) });
            // isUnique is true when a saved filter already has this name, so the loop returns the
            // first "FilterX" label that nobody uses. With "Filter 1" and "Filter 2" saved it
            // returns the label for 3.
            boolean isUnique = false;
            ElementIterator iter = _savedFilters.iterator();
            while(iter.hasNext() && !isUnique)
            {
                Element filterData = iter.next();
                isUnique =
                    filterData.getChild("name").stringValue().
                    equals(result);
            }
            if(!isUnique)
            {
                return(result);
            }

            i++;
        }
    }

    /**
     * Return a unique reference for storing a filter in the persistent data
     * store.  The number appended is one more than the highest number
     * used by the saved filters.
     *
     * @return A unique reference of the form "FilterX".
     */
    private String getUniqueReference()
    {
        String nextReference = "Filter";
        int i = 0;

        Enumeration uniqueRef = _savedFilters.getChildNames();
        while(uniqueRef.hasMoreElements())
        {
            // Assumes every child name is "Filter" followed by an integer; any other name throws
            // NumberFormatException here. With children Filter1 and Filter4 the result is
            // "Filter5", and with no children it is "Filter1".
            int ref =
                new Integer(
                    ((String)uniqueRef.nextElement()).
                    substring(nextReference.length())).intValue();
            i = ref > i? ref: i;
        }

        nextReference += ++i;
        return(nextReference);
    }

    public MultipleFilterPanel(OutputConduit conduit,
        Hashtable properties)
    {
        super(conduit);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.white);

        String filterString = (String)properties.get("Settings");
        boolean advFilter =
            filterString.endsWith(
                "true\nAND\n");

        JPanel togglePanel = new JPanel();
        togglePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        togglePanel.setBackground(Color.white);
        // draws a line along the bottom of the toggle button row
        togglePanel.setBorder(
            new Border()
            {
                public void paintBorder(Component c, Graphics g, int tx, int ty, int nx, int ny)
                {
                    Color color = g.getColor();
                    g.setColor(Color.black);
                    g.drawLine(tx, ny - 1, nx - 1, ny - 1);
                    g.setColor(color);
                }

                public Insets getBorderInsets(Component c)
                {
                    return new Insets(0, 0, 1, 0);
                }

                public boolean isBorderOpaque()
                {
                    return true;
                }
            });

        ButtonGroup group = new ButtonGroup();

        _basicButton = new MVPButton("Basic", _basicFilterIcon);
        // Replacing the model loses the mnemonic, so it is copied across.
        int mn = _basicButton.getModel().getMnemonic();
        _basicButton.setModel(new PressedButtonModel());
        _basicButton.getModel().setMnemonic(mn);

        _basicButton.setSelected(!advFilter);
        _basicButton.addActionListener(this);
        _basicButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onBasic();
                }

            });
        // On HP-UX and AIX the natural height is kept; elsewhere the toggle buttons are fixed at
        // 25 pixels high.
        String osName = System.getProperty("os.name");
        if (osName.startsWith("HP-UX") || osName.startsWith("AIX"))
              _basicButton.setPreferredSize(new Dimension(_basicButton.getPreferredSize().width, _basicButton.getPreferredSize().height));
        else
        _basicButton.setPreferredSize(new Dimension(_basicButton.getPreferredSize().width, 25));
        group.add(_basicButton);
        togglePanel.add(_basicButton);

        _advancedButton = new MVPButton("Advanced", _advancedFilterIcon);
        mn = _advancedButton.getModel().getMnemonic();
        _advancedButton.setModel(new PressedButtonModel());
        _advancedButton.getModel().setMnemonic(mn);

        _advancedButton.setSelected(advFilter);
        _advancedButton.addActionListener(this);
        _advancedButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onAdvanced();
                }

            });
        if (osName.startsWith("HP-UX") || osName.startsWith("AIX"))
              _advancedButton.setPreferredSize(new Dimension(_advancedButton.getPreferredSize().width, _advancedButton.getPreferredSize().height));
        else
        _advancedButton.setPreferredSize(new Dimension(_advancedButton.getPreferredSize().width, 25));
        group.add(_advancedButton);
        togglePanel.add(_advancedButton);

        add(togglePanel, BorderLayout.NORTH);

        // Both child panels start out empty and report settings (0) and completeness (10/9) back
        // to this panel.
        _advancedFilterPanel =
            _conduit.requestVisualProxy(
                "clientui.filter.AdvancedFilterPanel",
                "false\n");
        _advancedFilterPanel.registerForEvent(
            0,
            this);
        _advancedFilterPanel.registerForEvent(
            10,
            this);
        _advancedFilterPanel.registerForEvent(
            9,
            this);

        _basicFilterPanel =
            _conduit.requestVisualProxy(
                "clientui.filter.BasicFilterPanel",
                "false\n");
        _basicFilterPanel.registerForEvent(
            0,
            this);
        _basicFilterPanel.registerForEvent(
            10,
            this);
        _basicFilterPanel.registerForEvent(
            9,
            this);

        if(advFilter)
        {
            add((JComponent)_advancedFilterPanel, BorderLayout.CENTER);
        }
        else
        {
            add((JComponent)_basicFilterPanel, BorderLayout.CENTER);
        }


        JPanel lastRow = new JPanel();
        lastRow.setLayout(new FlowLayout(FlowLayout.RIGHT));
        lastRow.setBackground(Color.white);

        if(properties.containsKey("LoadAndSave") &&
            ((Boolean)properties.get("LoadAndSave")).booleanValue())
        {
            _loadButton = new MVPButton("LoadFilter...");
            _loadButton.setEnabled(false);
            _loadButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onLoadFilter();
                    }

                });

            lastRow.add(_loadButton);

            _saveButton = new MVPButton("SaveFilterAs...");
            _saveButton.setEnabled(false);
            _saveButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onSaveFilter();
                    }

                });

            lastRow.add(_saveButton);
        }

        _clearButton = new MVPButton("Clear");
        _clearButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    onClear();
                }

            });

        lastRow.add(_clearButton);
        add(lastRow, BorderLayout.SOUTH);

        // Check the save privilege and load the saved filters in the
        // background.
        if(properties.containsKey("LoadAndSave") &&
            ((Boolean)properties.get("LoadAndSave")).booleanValue())
        {
            // Runs off the Swing thread; Swing changes inside it go through invokeLater.
            _conduit.post(
                new Runnable()
                {
                    public void run()
                        {
                            try
                            {
                            boolean hasSaveFilterPrivilege = false;
                            try
                            {
                                // The privilege is granted when the user holds "Filters" directly
                                // or through the first group only; if the current user cannot be
                                // determined, saving is allowed.
                                String myUserName = _conduit.callRule("GetCurrentUser").stringValue();
                                try
                                {
                                    // see if SaveFilter privilege is
                                    // directly assigned to user
                                    _conduit.callMethod(myUserName, "getPrivilege", new ListElem().add("Filters"));
                                    hasSaveFilterPrivilege = true;
                                }
                                catch(MethodException ex1)
                                {
                                    Element myGroups = _conduit.callMethod(myUserName, "getGroups");
                                    if(myGroups.getNumChildren() > 0)
                                    {
                                        try
                                        {
                                            // see if SaveFilter
                                            // privilege is inherited
                                            // from group where the
                                            // user is a member
                                            _conduit.callMethod(myGroups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("Filters"));
                                            hasSaveFilterPrivilege = true;
                                        }
                                        catch(MethodException ex2)
                                        {
                                            // do nothing, @hasSaveFilterPrivilege@ false
                                        }
                                    }
                                }
                            }
                            catch(RuleException ex)
                            {
                                // do nothing, @hasSaveFilterPrivilege@ is true if GetCurrentUser not available
                                hasSaveFilterPrivilege = true;
                            }
                            if(hasSaveFilterPrivilege)
                            {
                                SwingUtilities.invokeLater(
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            _saveButton.putClientProperty("HasPrivilege", new Boolean(true));
                                            _saveButton.setEnabled(isEnabled() &&
                                                (_basicButton.isSelected() ? !_basicSettings.equals("false\n"): !_advancedSettings.equals("false\n")));
                                        }
                                    });
                            }

                            _persistentData = _conduit.callRule(
                                "GetPersistentData",
                                new ListElem().
                                add("global")).stringValue();
                            // The observer is registered before the first read so that later
                            // changes to the filter store are reported through event().
                            _conduit.addObserver(_persistentData,
                                "MarkVision.Filters", MultipleFilterPanel.this);
                            try
                            {
                                event(
                                    _persistentData,
                                    "MarkVision.Filters",
                                    _conduit.callMethod(
                                        _persistentData,
                                        "getData",
                                        new ListElem().
                                            add("MarkVision").
                                            add("Filters")));
                            }
                            catch(MethodException ex)
                            {
                                // A failed read is treated as an empty set of saved filters, which
                                // leaves Load disabled.
                                event(_persistentData,
                                    "MarkVision.Filters", new ListElem());
                            }
                            }
                            catch(OutputConduitException ex)
                            {
                                // Any conduit failure leaves the whole panel read-only.
                                SwingUtilities.invokeLater(
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            setEnabled(false);
                                        }
                                    });
                            }
                        }
                });
        }

        // Applies the initial settings, selects the matching toggle and sets the initial button
        // states.
        refresh(filterString);
    }
}
