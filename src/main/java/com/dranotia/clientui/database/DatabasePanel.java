/*
 * Lets a user pick one of the database drivers the server reports and fill in whichever URL, user
 * id, password and directory fields that driver declares, then sends that choice to a service.
 * `initialize` asks the conduit for the driver list and wraps each entry in a `DatabaseDriver`,
 * indexed both by display name and by server type. It then loads stored writer parameters, either
 * from initial data or from a Get call, and copies them into the widgets on the Swing event
 * thread. Choosing an item in the combo runs `onTypeSelection`, which saves the old driver's field
 * values, restores or defaults the new driver's values and rebuilds the grid through
 * `layoutPanel`. Every selection or text edit goes through `actionPerformed` to `eventOccurred`.
 * `synchronize` sends the same parameter tree as `getRunData`, first as a Test and then as a Set,
 * or sends an empty Set when nothing is selected.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * `_databaseName` is the display name of the current selection, or `DISPLAY_NONE`. Several steps
 * depend on it: `setEnabled`, `layoutPanel`, `getRunData` and `synchronize`. The panel registers
 * itself on its own combo and on all four text documents, so every user change comes back through
 * `actionPerformed`.
 */
public class DatabasePanel extends com.dranotia.clientui.MVPanel
    implements com.dranotia.clientui.schedule.ScheduledService,
               java.awt.event.ActionListener,
               javax.swing.event.DocumentListener 
{
    /**
     * The event argument is never read, which is why `changedUpdate` can pass null. Two events go
     * out in order: code 2 with an empty string, then the selected item and the URL joined by a
     * newline. The second carries 9 when `isComplete` is false and 10 when it is true. For
     * example, a selection "Sales" with URL "x" sends "Sales\nx".
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        /////////////////////////////////////////////
        // Signal that configuration is changing   //
        /////////////////////////////////////////////
        eventOccurred(this, new String(), 2);

        //////////////////////////////////////////////
        // Signal whether the panel is complete,    //
        // with data-critical event data            //
        //////////////////////////////////////////////
        eventOccurred(this, new String(_dbType.getSelectedItem().toString() + '\n' + _url.getText()),
            ((!isComplete())? 9 : 10));
    }

    //////////////////////////////////
    // Abstract methods implemented //
    //////////////////////////////////
    public boolean isComplete() {
        /////////////////////////////////////////////////////////////////////////
        // Determine if the panel is complete.                                 //
        //                                                                     //
        // First, check to see if a database type has been selected.           //
        // Second, check that either the URL or the Directory is filled in.    //
        // If the URL and Directory are both empty, the panel is not complete. //
        /////////////////////////////////////////////////////////////////////////
        return !( (_dbType.getSelectedItem().equals(DISPLAY_NONE)) ||
                  (_url.getText().length() <= 0 &&
                   _directory.getText().length() <= 0));
    }

    /**
     * `insertUpdate` and `removeUpdate` also forward here, so every edit in the URL, user id,
     * password or directory document re-runs the `actionPerformed` notifications.
     */
    public void changedUpdate(javax.swing.event.DocumentEvent e) 
    {
        actionPerformed(null);
    }

    /**
     * The driver is found by the selected display name in `_databaseDrivers`. `DISPLAY_NONE` is
     * never a key there, so a real driver must be selected before this is called. Only the entries
     * the driver declares are added, so the shape of the tree changes from one driver to another.
     */
    public Element getRunData() {
        //////////////////////////////////////////////////////////////////////////
        // Collect data from panel and construct into an Element tree:          //
        //                                                                      //
        //   <MapElem>                                                          //
        //     writerData=<MapElem>                                             //
        //       writerName=<StringElem>                                        //
        //       writerParams=<MapElem>                                         //
        //         type, url, dbDriverClassName, userId,                        //
        //         userPassword, directory=<StringElem>                         //
        //////////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////
        // Collect the current writer configuration information //
        //////////////////////////////////////////////////////////
        MapElem element = new MapElem();
        // `writerParams` is declared here but created only after `writerName` has been added.
        MapElem writerData = new MapElem(),
                writerParams;

        ///////////////////////////////////
        // Build DB Writer-specific data //
        ///////////////////////////////////
        DatabaseDriver driver = (DatabaseDriver)_databaseDrivers.get(_databaseName);
        // `writerName` comes from the driver description the server supplied, not from any widget.
        writerData.addChild("writerName", new StringElem(driver.getWriter()));
        writerParams = new MapElem();
        // `type` holds `_databaseType`, the server's key for the driver rather than its display
        // name. `initialize` maps it back through `_databaseDriversByType` when the stored
        // configuration is reloaded.
        writerParams.addChild("type", new StringElem(_databaseType));
        // Each optional parameter is added only when the driver's `fields` map named it. The
        // `dbDriverClassName` parameter depends instead on the driver element having that child.
        if (driver.hasUrl())
{
            writerParams.addChild("url", new StringElem(_url.getText()));
}
        if (driver.hasDriverClass())
{
            // The driver class name has no widget. It is copied straight from the driver
            // description.
            writerParams.addChild("dbDriverClassName", new StringElem(driver.getDriverClass()));
}
        if (driver.hasUserid())
{
            writerParams.addChild("userId", new StringElem(_userId.getText()));
}
        if (driver.hasPassword())
        {
            // `getPassword` returns a char array, so it is turned into a String before it is
            // compared with the placeholder.
            String thePassword = java.lang.String.valueOf(_password.getPassword());
            // If the field still shows the placeholder that `initialize` put there, the stored
            // `_initialPassword` is sent instead. A stored password therefore goes back out
            // unchanged without ever being shown. A password typed equal to the placeholder is
            // also replaced by the stored one.
            writerParams.addChild("userPassword", new StringElem(
                (thePassword.equals(PASSWORD_PLACEHOLDER)?
                     _initialPassword : thePassword)));
        }
        if (driver.hasDirectory())
{
            writerParams.addChild("directory", new StringElem(_directory.getText()));
}
        writerData.addChild("writerParams", writerParams);
        // The result nests as `writerData` under the outer map. `synchronize` builds the same
        // `writerData` shape but wraps it under `data`.
        element.addChild("writerData", writerData);

        //////////////////////////////
        // Return configuration     //
        //////////////////////////////
        return element;
    }

    /**
     * Runs on the conduit side, posted by `refresh`, which is why every widget change below is
     * wrapped in `invokeLater`. The driver list is loaded first, and stored parameters second. Any
     * failure to read stored parameters still fills the combo and enables the panel.
     */
    public void initialize()
    {
        Element dbs = null;

        /////////////////////////////////////////////////////////////////////
        // Retrieve all of the database drivers types supported by server. //
        // Then update appropriate GUI data in Swing-safe manner.          //
        /////////////////////////////////////////////////////////////////////
        try {
            ///////////////////////////////////////////////
            // fetch the list of database drivers...     //
            ///////////////////////////////////////////////
            dbs = _conduit.callMethod("dbDriverManager", "ListDbDrivers");
        }
        catch (com.dranotia.clientui.MethodException ex) {
            // When the driver list cannot be fetched, nothing is added to the combo and
            // `setEnabled(true)` is never queued, so a panel that `refresh` disabled stays
            // disabled.
            return;
        }

        //////////////////////////////////////////////
        // Fill the _databaseDrivers Hashtable...   //
        //////////////////////////////////////////////
        Element mapElem;
        // This is final so the Runnables below can read it after this method returns. It starts
        // with capacity 5 and grows by 1.
        final java.util.Vector typeNames = new java.util.Vector(5, 1);
        // Each child of the reply describes one driver, and the child's name is the server's type
        // key for it.
        for (ElementIterator itr = dbs.iterator(); itr.hasNext(); ) {
            mapElem = itr.next();
            //////////////////////////////////////////////////////////
            // add the driver given the type and the element tree.  //
            //////////////////////////////////////////////////////////
            String typeName = mapElem.getName();
            DatabaseDriver driver = new DatabaseDriver(typeName, mapElem);
            // Two indexes of the same driver objects: by display name, which is what the combo
            // holds, and by type, which is what stored configuration holds. A repeated name or
            // type replaces the earlier Hashtable entry.
            _databaseDrivers.put(driver.getName(), driver);
            _databaseDriversByType.put(typeName, driver);
            // The combo is given display names, so `getSelectedItem` always returns a key into
            // `_databaseDrivers` or `DISPLAY_NONE`.
            typeNames.addElement(driver.getName());
        }

        ///////////////////////////
        // Retrieve data, if any //
        ///////////////////////////
        try {
    
            Element writerData;
            // Initial data passed to the constructor takes precedence. When it exists, the service
            // is not asked at all.
            if (_initialData != null)
            {
                // The expected path is `writerData` then `writerParams`. The cast requires
                // `writerData` to be a `MapElem`.
                writerData = ((MapElem) _initialData.getChild("writerData")).getChild("writerParams");
            }
            else
            {
                // This builds the Get request `CallService [service, "Configure", ["Get", {name:
                // "writerData"}]]`, and the `writerParams` child of the reply is kept.
                MapElem params = new MapElem();
                params.addChild("name", new StringElem("writerData"));
                writerData = _conduit.callRule("CallService",
                                   new ListElem()
                                       .add(_service)
                                       .add("Configure")
                                       .add(new ListElem()
                                                    .add("Get")
                                                    .add(params)))
                                                        .getChild("writerParams");
            }

            ///////////////////////////////////////////////
            // Remember the stored password, if any.     //
            ///////////////////////////////////////////////
            _initialPassword =
                (writerData.hasChild("userPassword")? writerData.getChild("userPassword").stringValue() : "");

            // By this point `_initialPassword` has been set off the event thread, and it is an
            // empty string when no password was stored. The final copy lets the Runnable read the
            // stored parameters.
            final Element result = writerData;
            // The queued update runs later on the event thread. The `onInitialize` call that
            // follows can therefore run before the widgets are filled.
            SwingUtilities.invokeLater(
                new Runnable()
            {
                public void run() 
                {
                    // Only the panel's own listeners are detached, so the filling below fires no
                    // `actionPerformed` per change. The anonymous listener that calls
                    // `onTypeSelection` stays attached.
                    _dbType.removeActionListener(DatabasePanel.this);
                    _userId.getDocument().removeDocumentListener(DatabasePanel.this);
                    _password.getDocument().removeDocumentListener(DatabasePanel.this);
                    _url.getDocument().removeDocumentListener(DatabasePanel.this);
                    _directory.getDocument().removeDocumentListener(DatabasePanel.this);

                    ((com.dranotia.util.SortedComboBoxModel) _dbType.getModel())
                        .addItems(typeNames);
                    _dbType.setEnabled(true);
                    // The stored type key is mapped to its driver's display name and selected.
                    // This runs `onTypeSelection`, which lays out the driver's fields and fills
                    // them with cached or default values; the stored values set next then
                    // overwrite those.
                    _dbType.setSelectedItem(((DatabaseDriver)_databaseDriversByType.get(result.getChild("type").stringValue())).getName());
                    // url and userId are read separately, so a missing entry skips only its own
                    // field.
                    try {
                        _url.setText(result.getChild("url").stringValue());
                    }
                    catch (NoSuchElementException ex) {
                        ;
                    }
                    try {
                        _userId.setText(result.getChild("userId").stringValue());
                    }
                    catch (NoSuchElementException ex) {
                        ;
                    }
                    // The real password is never put into the widget. When a password was stored,
                    // the placeholder stands in for it. When none was stored, the field keeps
                    // whatever `onTypeSelection` set, such as the driver default.
                    if (_initialPassword.length() > 0)
                    {
                        _password.setText(PASSWORD_PLACEHOLDER);
                    }
                    try {
                        _directory.setText(result.getChild("directory").stringValue());
                    }
                    catch (NoSuchElementException ex) {
                        ;
                    }

                    // The same five listeners removed above are reattached, so from here on only
                    // user edits trigger notifications.
                    _dbType.addActionListener(DatabasePanel.this);
                    _userId.getDocument().addDocumentListener(DatabasePanel.this);
                    _password.getDocument().addDocumentListener(DatabasePanel.this);
                    _url.getDocument().addDocumentListener(DatabasePanel.this);
                    _directory.getDocument().addDocumentListener(DatabasePanel.this);
                    // This re-enables the panel after `refresh` disabled it. Whether the fields
                    // become usable depends on `_databaseName`, which `onTypeSelection` has just
                    // updated.
                    setEnabled(true);

                    /////////////////////////////////////////
                    // Signal that configuration is new.   //
                    /////////////////////////////////////////
                    eventOccurred(DatabasePanel.this, new String(_dbType.getSelectedItem().toString() + '\n' + _url.getText()),
                        ((_dbType.getSelectedItem().equals(DISPLAY_NONE))? 9 : 10));
                }
            });

            ///////////////////////////////////////////////////////////////
            // Call onInitialize() for Panel subclasses                  //
            ///////////////////////////////////////////////////////////////
            onInitialize();
        }
        catch (ObjectStoreException objstoreex) {
            //////////////////////////////////////////////////
            // No stored configuration; fill the driver list. //
            //////////////////////////////////////////////////
            SwingUtilities.invokeLater(
                new Runnable()
            {
                // On this fallback path the combo receives the driver names but keeps its current
                // selection. With `DISPLAY_NONE` selected, only the combo becomes usable once
                // enabled.
                public void run() 
                {
                    ((com.dranotia.util.SortedComboBoxModel) _dbType.getModel())
                        .addItems(typeNames);
                    setEnabled(true);
                }
            });
        }
        catch (com.dranotia.clientui.OutputConduitException ex) {
            //////////////////////////////////////////////////
            // No stored configuration; fill the driver list. //
            //////////////////////////////////////////////////
            SwingUtilities.invokeLater(
                new Runnable()
            {
                // This repeats the fallback above for an `OutputConduitException`. That exception
                // can also come from a subclass's `onInitialize`, in which case the names are
                // queued a second time.
                public void run() 
                {
                    ((com.dranotia.util.SortedComboBoxModel) _dbType.getModel())
                        .addItems(typeNames);
                    setEnabled(true);
                }
            });
        }
    }


    /**
     * An insert is handled exactly like an attribute change.
     */
    public void insertUpdate(javax.swing.event.DocumentEvent e) 
    {
        changedUpdate(e);
    }

    /**
     * The panel stays disabled until the Runnables queued by `initialize` call `setEnabled(true)`.
     * The code 3 notification is sent after `post` returns, independent of when `initialize` runs.
     */
    public void refresh() 
    {
        /////////////////////////////////////////////////////////
        // Disable GUI panel and all interactions pending the  //
        // data to be retrieved from the respective Server tag //
        /////////////////////////////////////////////////////////
        setEnabled(false);

        //////////////////////////////////////////
        // Get current configuration of Server. //
        //////////////////////////////////////////
        _conduit.post(
            new Runnable()
                {
                public void run()
                {
                    // Re-reads the driver list and the stored configuration each time `refresh` is
                    // called.
                    initialize();
                }
                });

        /////////////////////////////////////////////
        // Signal that configuration is refreshing //
        /////////////////////////////////////////////
        eventOccurred(this, new String(), 3);
    }

    /**
     * The argument is ignored. Unlike `actionPerformed`, only the selection is checked here, not
     * `isComplete`. A driver selected with empty URL and directory reports 10 here, but 9 from
     * `actionPerformed`.
     */
    public void refresh(Object data) 
    {
        //////////////////////////////////////////////////////////////////
        // Notify of the current selection and URL.                     //
        //////////////////////////////////////////////////////////////////
        eventOccurred(this, new String(_dbType.getSelectedItem().toString() + '\n' + _url.getText()),
            ((_dbType.getSelectedItem().equals(DISPLAY_NONE))? 9 : 10));
    }

    /**
     * A removal is handled exactly like an attribute change.
     */
    public void removeUpdate(javax.swing.event.DocumentEvent e) 
    {
        changedUpdate(e);
    }

    /**
     * The combo follows `enabled` directly. The field widgets and their labels are enabled only
     * when `enabled` is true and a real driver is selected. For example, `setEnabled(true)` with
     * `DISPLAY_NONE` selected gives an enabled combo and disabled fields. Help buttons made by
     * `layoutPanel` are not changed here.
     */
    public void setEnabled(boolean enabled) {
        /////////////////////////////////////////////////
        // Enable GUI panel. The database fields are
        // not enabled while "None" is selected.
        /////////////////////////////////////////////////
        super.setEnabled(enabled);
        _dbType.setEnabled(enabled);
        // `&=` combines the request with the selection rule, so this can only turn `enabled` from
        // true to false.
        enabled &= !(_databaseName.equals(DISPLAY_NONE)); 
        _userId.setEnabled(enabled);
        _userIdLabel.setEnabled(enabled);
        _password.setEnabled(enabled);
        _passwordLabel.setEnabled(enabled);
        _url.setEnabled(enabled);
        _urlLabel.setEnabled(enabled);
        _directory.setEnabled(enabled);
        _directoryLabel.setEnabled(enabled);
        _browseButton.setEnabled(enabled);
    }

    /////////////////////////////////////////
    // ScheduledService interface operation
    /////////////////////////////////////////
    public void synchronize(com.dranotia.clientui.SynchronizationListener listener) {
        ////////////////////////////
        // Call before executing. //
        ////////////////////////////
        final com.dranotia.clientui.SynchronizationMonitor monitor = 
            new com.dranotia.clientui.SynchronizationMonitor(this, listener);

        ////////////////////////////////////////////////////////////////////
        // Send the panel's configuration to the service.                 //
        ////////////////////////////////////////////////////////////////////
        _conduit.post(
            new Runnable()
                {
                // Runs on the conduit side. On success it calls the `onSynchronize` hook and then
                // `monitor.finalCall`. A `RuleException` instead sends event code 5 with the
                // localized DatabaseNotFound text, formatted with the title and the driver name,
                // then calls `incrementCalls` and then `ruleFailed`.
                public void run()
                {
                try {
                    // With nothing selected, no Test is sent. A Set with an empty `data` map is
                    // sent for `writerData`.
                    if (_databaseName.equals(DISPLAY_NONE))
                    {
                        ////////////////////////////////////////////////////
                        // Configure the server to No Database Selected.  //
                        ////////////////////////////////////////////////////
                        MapElem dbConfigParams = new MapElem();
                        dbConfigParams.addChild("name", new StringElem("writerData"));
                        // The empty map is the value stored under `writerData` for this case.
                        dbConfigParams.addChild("data", new MapElem());

                        _conduit.callRule("CallService", 
                            new ListElem()
                                .add(_service)
                                .add("Configure")
                                .add(new ListElem()
                                         .add("Set")
                                         .add(dbConfigParams)));
                    }
                    else
                    {
                        ///////////////////////////////////////
                        // Set DB test data for verification //
                        ///////////////////////////////////////
                        ListElem testParams =
                            new ListElem()
                                .add("Test");

                        // This builds `{name: "writerData", data: {writerName, writerParams}}`.
                        // The parameters follow the same rules as `getRunData`, including the
                        // placeholder substitution for the password.
                        MapElem elem = new MapElem();
                        elem.addChild("name", new StringElem("writerData"));

                        MapElem writerData = new MapElem();
                        // As in `getRunData`, the driver is looked up by display name. This branch
                        // runs only when the selection is not `DISPLAY_NONE`.
                        DatabaseDriver driver = (DatabaseDriver)_databaseDrivers.get(_databaseName);
                        writerData.addChild("writerName", new StringElem(driver.getWriter()));
                        MapElem writerParams = new MapElem();
                        writerParams.addChild("type", new StringElem(_databaseType));
                        if (driver.hasUrl())
                        {
                            writerParams.addChild("url", new StringElem(_url.getText()));
                        }
                        if (driver.hasUserid())
                        {
                            writerParams.addChild("userId", new StringElem(_userId.getText()));
                        }
                        if (driver.hasDriverClass())
                        {
                            writerParams.addChild("dbDriverClassName", new StringElem(driver.getDriverClass()));
                        }
                        if (driver.hasPassword())
                        {
                            String thePassword = java.lang.String.valueOf(_password.getPassword());
                            writerParams.addChild("userPassword", new StringElem(
                                (thePassword.equals(PASSWORD_PLACEHOLDER)?
                                     _initialPassword : thePassword)));
                        }
                        if (driver.hasDirectory())
                        {
                            writerParams.addChild("directory", new StringElem(_directory.getText()));
                        }
                        writerData.addChild("writerParams", writerParams);
                        elem.addChild("data", writerData);
                        // `testParams` becomes `["Test", elem]`. It is sent as the third element
                        // of the Configure command.
                        testParams.add(elem);

                        ////////////////////////
                        // Configure Commands //
                        ////////////////////////
                        ListElem configureCmd =
                            new ListElem()
                                .add(_service) // Service ID
                                .add("Configure") // Dispatch ID
                                .add(testParams); // Data elements

                        /////////////////////////
                        // Execute the command //
                        /////////////////////////
                        Element results =
                            _conduit.callRule("CallService", configureCmd); 
	
                        //////////////////////////////
                        // Break if an error occurs //
                        //////////////////////////////
                        if (results.getChild("state").stringValue().equals("ERROR"))
                        {
                             // Only a reply whose `state` is "ERROR" stops the process before the
                             // Set. The thrown exception is caught below and reported as
                             // DatabaseNotFound; any other state goes on to the Set.
                             throw new com.dranotia.clientui.RuleException(
                                 "Configure", testParams, new Exception());
                        }

                        ///////////////////////
                        // Apply GUI entries //
                        ///////////////////////           
                        testParams.setChild(0, new StringElem("Set"));
                        // The command is sent a second time after the first element of
                        // `testParams` has been switched from Test to Set. A Set is therefore
                        // issued only after the Test reply was not ERROR.
                        _conduit.callRule("CallService", configureCmd); 
                    }

                    ///////////////////////////////////////////////
                    // Call onSynchronize() for Panel subclasses //
                    ///////////////////////////////////////////////
                    onSynchronize(monitor);
                    ////////////////////////////////////////////////////////////////////
                    // Notify the monitor that all calls have been made.              //
                    ////////////////////////////////////////////////////////////////////
                    monitor.finalCall();
                }
                catch (com.dranotia.clientui.RuleException ex) {
                    /////////////////////////////////////////////////////////////////
                    // Notify that configuration has been invalidated.             //
                    /////////////////////////////////////////////////////////////////
                    eventOccurred(DatabasePanel.this, java.text.MessageFormat.format(
                            VisualProxy._labels.getString("DatabaseNotFound"),
                                new Object[] {DatabasePanel.this.getTitle(), _databaseName}),
                            5);
                    ////////////////////////////////////////////////////////////////////
                    // Notify the monitor that a call has been made.                  //
                    ////////////////////////////////////////////////////////////////////
                    monitor.incrementCalls();
                    /////////////////////////////////////////////////////////////////
                    // Notify that an RuleException has occurred                   //
                    // while attempting to execute the main synchronization.       //
                    /////////////////////////////////////////////////////////////////
                    monitor.ruleFailed(ex);
                }
                }
            }
        );
    }

    /**
     * The row built here (label, combo and help button in columns 0 to 2 of row 0) is never placed
     * in `_panelFields`, so `layoutPanel` never removes it. Placing `_panel` at NORTH keeps it at
     * its preferred height.
     */
    protected void initializePanel() {
        setLayout(new java.awt.BorderLayout());

        _panel = new JPanel();
        _panel.setLayout(new java.awt.GridBagLayout());
        _panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 0, 10));
        // The subclass gets an outer empty border, a dark line border and a white inner
        // background. Later help buttons copy this background.
        if (this instanceof com.dranotia.clientui.database.DatabasePanelWithPS)
        {
            ////////////////////////////////////////////////////
            // If Database Panel is attached to Print Server, //
            //    then add a border around the panel.        //
            ////////////////////////////////////////////////////
            setBorder(javax.swing.BorderFactory.createCompoundBorder(
                          javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10),
                          javax.swing.BorderFactory.createLineBorder(java.awt.Color.darkGray)));
            _panel.setBackground(java.awt.Color.white);
        }

        java.awt.GridBagConstraints con = new java.awt.GridBagConstraints();
        con.anchor = java.awt.GridBagConstraints.NORTHWEST;
        con.fill = java.awt.GridBagConstraints.HORIZONTAL;
        con.gridx = 0;
        con.gridy = 0;
        con.weightx = 0.0;
        con.weighty = 0.0;
        // Each cell gets 5 pixels of space below and to the right.
        con.insets = new java.awt.Insets(0, 0, 5, 5);
        _panel.add(new MVPLabel("Database", _dbType), con);

        con.gridx++;
        _panel.add(_dbType, con);

        _dbTypeHelp = new MVPHelpButton(_dbType, "Database");
        // This copies the background set above, so it must run after the subclass branch.
        _dbTypeHelp.setBackground(_panel.getBackground());
        con.gridx++;
        // The help button cell takes the spare width, but with fill NONE the button itself keeps
        // its preferred size.
        con.weightx = 1.0;
        con.fill = java.awt.GridBagConstraints.NONE;
        _panel.add(_dbTypeHelp, con);

        add(_panel, java.awt.BorderLayout.NORTH);

    }

    /**
     * Rebuilds the fields for the selected driver. Components from the previous call are removed
     * first, then a row block is added for each field the driver declares. The constraints object
     * is shared, so each block resets `gridx`, `gridy`, `fill` and `insets` before it adds
     * anything.
     */
    protected void layoutPanel() {
        java.awt.GridBagConstraints con = new java.awt.GridBagConstraints();
        con.anchor = java.awt.GridBagConstraints.NORTHWEST;

        ////////////////////////////////////////
        // Remove all current panel subfields //
        ////////////////////////////////////////
        java.util.Enumeration components = _panelFields.elements();
        // `_panelFields` holds exactly what the last call added, including its help buttons, so
        // every dynamic component is removed before new ones are added.
        while (components.hasMoreElements()) {
           _panel.remove((JComponent)components.nextElement());
        }
        _panelFields.removeAllElements();
      
        /////////////////////////////////
        // Layout all of the relevant panel subcomponents //
        /////////////////////////////////
        DatabaseDriver driver = (DatabaseDriver)(_databaseDrivers.get(_databaseName)); 
            // `DISPLAY_NONE` has no driver entry, so after the removal only the fixed type row
            // remains.
            if (driver == null)
                return;

            ////////////////////////////////////////
            // URL                                //
            ////////////////////////////////////////
            if (driver.hasUrl()) {
                // The URL block occupies row 0, columns 5 to 7, to the right of the type row.
                con.gridx = 5;
                con.gridy = 0;
                con.fill = java.awt.GridBagConstraints.HORIZONTAL;
                con.insets = new java.awt.Insets(0, 0, 5, 5);
                _panel.add(_urlLabel, con);
                con.gridx++;
                con.weightx = 1.0;
                _panel.add(_url, con);

                // A new help button is created on every layout and recorded below, so the next
                // call can remove it.
                JComponent c = new MVPHelpButton(_url, "URL");
                c.setBackground(_panel.getBackground());
                con.gridx++;
                con.weightx = 0.0;
                con.fill = java.awt.GridBagConstraints.NONE;
                _panel.add(c, con);
      
                //////////////////////////////////
                // Remember panel subcomponents //
                //////////////////////////////////
                _panelFields.add(_urlLabel);
                _panelFields.add(_url);
                _panelFields.add(c);

            }

            ////////////////////////////////////////
            // User ID                            //
            ////////////////////////////////////////
            if (driver.hasUserid()) {
                // The user id block occupies row 1, columns 0 to 2, under the type label and
                // combo.
                con.gridx = 0;
                con.gridy = 1;
                con.weightx = 0.0;
                con.fill = java.awt.GridBagConstraints.HORIZONTAL;
                con.insets = new java.awt.Insets(0, 0, 5, 5);
                _panel.add(_userIdLabel, con);
                con.gridx++;
                _panel.add(_userId, con);

                JComponent c = new MVPHelpButton(_userId, "UserName");
                c.setBackground(_panel.getBackground());
                con.gridx++;
                con.fill = java.awt.GridBagConstraints.NONE;
                _panel.add(c, con);
      
                //////////////////////////////////
                // Remember panel subcomponents //
                //////////////////////////////////
                _panelFields.add(_userIdLabel);
                _panelFields.add(_userId);
                _panelFields.add(c);

            }
      
            ////////////////////////////////////////
            // Password                           //
            ////////////////////////////////////////
            if (driver.hasPassword()) {
                // The password block occupies row 1, columns 5 to 7, under the URL.
                con.gridx = 5;
                con.gridy = 1;
                con.weightx = 0.0;
                con.fill = java.awt.GridBagConstraints.HORIZONTAL;
                con.insets = new java.awt.Insets(0, 0, 5, 5);
                _panel.add(_passwordLabel, con);
                con.gridx++;
                con.weightx = 1.0;
                _panel.add(_password, con);

                JComponent c = new MVPHelpButton(_password, "Password");
                c.setBackground(_panel.getBackground());

                con.gridx++;
                con.weightx = 0.0;
                con.fill = java.awt.GridBagConstraints.NONE;
                _panel.add(c, con);
      
                //////////////////////////////////
                // Remember panel subcomponents //
                //////////////////////////////////
                _panelFields.add(_passwordLabel);
                _panelFields.add(_password);
                _panelFields.add(c);

            }
      
            ////////////////////////////////////////
            // Directory                          //
            ////////////////////////////////////////
            if (driver.hasDirectory()) {
                // The directory block occupies row 2, columns 0 to 3: label, field, Browse button
                // and help.
                con.gridx = 0;
                con.gridy = 2;
                con.weightx = 1.0;
                con.weighty = 0.0;
                con.fill = java.awt.GridBagConstraints.HORIZONTAL;
                con.insets = new java.awt.Insets(0, 0, 5, 5);
                _panel.add(_directoryLabel, con);

                con.gridx++;
                _panel.add(_directory, con);
                con.gridx++;
                con.weightx = 0.0;
                _panel.add(_browseButton, con);

                JComponent c = new MVPHelpButton(_directory, "Directory");
                c.setBackground(_panel.getBackground());
                con.gridx++;
                con.fill = java.awt.GridBagConstraints.NONE;
                _panel.add(c, con);
      
                //////////////////////////////////
                // Remember panel subcomponents //
                //////////////////////////////////
                _panelFields.add(_directoryLabel);
                _panelFields.add(_directory);
                _panelFields.add(_browseButton);
                _panelFields.add(c);

            }
    }

    /**
     * Called by `initialize` only when the stored parameters were read, after the widget update
     * has been queued. A throw here is handled by `initialize`'s fallback branch.
     */
    protected void onInitialize() throws com.dranotia.clientui.OutputConduitException {
        //////////////////////////////////////
        // Hook for subclasses; no effect   //
        //////////////////////////////////////
    }

    /**
     * Called by `synchronize` after a successful Set, just before `monitor.finalCall`. It is not
     * called when a `RuleException` occurs.
     */
    protected void onSynchronize(com.dranotia.clientui.SynchronizationMonitor monitor) {
       //////////////////////////////////////
       // Hook for subclasses; no effect   //
       //////////////////////////////////////
    }


    /**
     * Runs on every combo action, including the selection made by `initialize`. The previous
     * driver's fields are saved as `{userId, password, url, directory}` under its display name.
     * When the user returns to that driver, for example from A to B and back to A, A's edits come
     * back. A saved placeholder stays a placeholder, which `getRunData` still maps to the stored
     * password.
     */
    protected void onTypeSelection() {
        // Remember existing panel values
        if (!_databaseName.equals(DISPLAY_NONE))
            _databaseCurrentData.put(_databaseName,
                new String[] {
                    _userId.getText(),
                    new String(_password.getPassword()),
                    _url.getText(),
                    _directory.getText()});
        
        // Set the drivers other data
        _databaseName = (String)_dbType.getSelectedItem();
        // Choosing `DISPLAY_NONE` clears every field and the type key. Nothing is cached for it.
        if ( _databaseName.equals(DISPLAY_NONE)) {
            _userId.setText("");
            _password.setText("");
            _url.setText("");
            _directory.setText("");
            _databaseType = "";
        } else
        {
            // `_databaseType` is the server type key that later goes into the `type` parameter.
            _databaseType = ((DatabaseDriver)_databaseDrivers.get(_databaseName)).getType();
            // Set the default values if none have been modified
            if (_databaseCurrentData.containsKey(_databaseName))
            {
                String[] result = (String[])_databaseCurrentData.get(_databaseName);
                _userId.setText(result[0]);
                _password.setText(result[1]);
                _url.setText(result[2]);
                _directory.setText(result[3]);
            }
            else
            {
                // Defaults are an empty string for a declared field that has no default. They are
                // null for a field the driver does not declare, and `setText` treats null as
                // empty.
                _userId.setText(((DatabaseDriver)_databaseDrivers.get(_databaseName)).getDefaultUserid());
                _password.setText(((DatabaseDriver)_databaseDrivers.get(_databaseName)).getDefaultPassword());
                _url.setText(((DatabaseDriver)_databaseDrivers.get(_databaseName)).getDefaultUrl());
                _directory.setText(((DatabaseDriver)_databaseDrivers.get(_databaseName)).getDefaultDirectory());
            }
        }
        // Relayout and redisplay the panel
        layoutPanel();
        // Re-applies the enabling rule for the new `_databaseName` without changing the panel's
        // own enabled state.
        setEnabled(isEnabled());
        // The child components have changed, so the layout is recomputed and the panel repainted.
        revalidate();
        repaint();
    
    }

    /**
     * The chooser opens at the folder saved in the client setting `LocalSettings.CSVDirectory`. If
     * that read fails, the chooser's default folder is used. On approval, the folder the chooser
     * was showing is saved back to that setting, and the chosen folder's absolute path goes into
     * the directory field.
     */
    protected void onBrowse()
    {
        javax.swing.JFileChooser dialog = new javax.swing.JFileChooser();
        dialog.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);

        try {
            dialog.setCurrentDirectory(new java.io.File(_conduit.getData("LocalSettings.CSVDirectory").stringValue()));
        } catch (com.dranotia.clientui.GetDataException gde) {
            ;
        }

        dialog.setDialogTitle(VisualProxy._labels.getString("Browse"));

        if (dialog.showOpenDialog(DatabasePanel.this) == javax.swing.JFileChooser.APPROVE_OPTION)
        {
            java.util.Hashtable settings = new java.util.Hashtable(1);
            settings.put("LocalSettings.CSVDirectory", new StringElem(dialog.getCurrentDirectory().getPath()));
            _conduit.setData(settings, new com.dranotia.clientui.SetDataAdapter());

            _directory.setText(dialog.getSelectedFile().getAbsolutePath());
        }         
    }

    /////////////////////////////////
    // Constructors                //
    /////////////////////////////////
  
    public DatabasePanel(com.dranotia.clientui.OutputConduit inConduit, String inService) {
        // The private constructor builds every widget. `_service` is then set, and it becomes the
        // first element of every `CallService` command.
        this(inConduit);
        _service = inService;
    }

    /**
     * Reads the "Service" and "InitialData" keys. A missing "InitialData" leaves `_initialData`
     * null, which makes `initialize` ask the service instead. When present, it must hold
     * `writerData` then `writerParams`.
     */
    public DatabasePanel(com.dranotia.clientui.OutputConduit inConduit, java.util.HashMap inParameters) {
        this(inConduit);
        _service = (String)(inParameters.get("Service"));
        _initialData = (Element)(inParameters.get("InitialData"));
    }

    //////////////////////////////////////////////////////////
    // Nested class describing a database driver supported //
    // by the server.                                       //
    //////////////////////////////////////////////////////////
    public class DatabaseDriver {

       /**
        * `type` is the driver's key in the server list, and `displayableName` and `writerName` are
        * read as `StringElem` values. `_hasDriverClass` is set only after the class name has been
        * read. Each field named in the optional `fields` map sets its flag and default, and
        * unrecognised names are ignored. For example, `fields {url: {default: "x"}, userId: {}}`
        * gives a URL default of "x" and a user id default of "".
        */
       public DatabaseDriver(String type, Element elem) {
          _type = type;

          _name = ((StringElem)elem.getChild("displayableName")).stringValue();
          _writerName = ((StringElem)elem.getChild("writerName")).stringValue();
          try {
              _driverClassName = ((StringElem)elem.getChild("dbDriverClassName")).stringValue();
              _hasDriverClass = true;
          } catch (NoSuchElementException nsx) {
              ;
          }

          if (elem.hasChild("fields"))
          {
             Element fieldsMapElem = elem.getChild("fields");
             java.util.Enumeration fieldNames = fieldsMapElem.getChildNames();
             // The null check covers an element that returns no enumeration of child names.
             while (fieldNames != null && fieldNames.hasMoreElements())
             {
                String theName = (String)fieldNames.nextElement();

                if (theName.equals("url")) {
                    _hasUrl = true;
                    _defaultUrl = getDefault(fieldsMapElem, theName);
                } else if (theName.equals("userId")) {
                    _hasUserid = true;
                    _defaultUserid = getDefault(fieldsMapElem, theName);
                } else if (theName.equals("userPassword")) {
                    _hasPassword = true;
                     _defaultPassword = getDefault(fieldsMapElem, theName);
                } else if (theName.equals("directory")) {
                    _hasDirectory = true;
                    _defaultDirectory = getDefault(fieldsMapElem, theName);
                }
             }
          }
       }


       ////////////////////////////////////////////////////////////////
       // getter methods                                             //
       ////////////////////////////////////////////////////////////////
       public String getName() { return _name; }
       public String getType() { return _type; }
       public String getWriter() { return _writerName; }
       public String getDriverClass() { return _driverClassName; }
       public String getDefaultUrl() { return _defaultUrl; }
       public String getDefaultUserid() { return _defaultUserid; }
       public String getDefaultPassword() { return _defaultPassword; }
       public String getDefaultDirectory() { return _defaultDirectory; }

       public boolean hasUrl() { return _hasUrl; }
       public boolean hasUserid() { return _hasUserid; }
       public boolean hasPassword() { return _hasPassword; }
       public boolean hasDirectory() { return _hasDirectory; }
       public boolean hasDriverClass() { return _hasDriverClass; }

       /**
        * Any exception, such as a missing `default` child or a non-map field entry, yields an
        * empty string rather than failing the driver.
        */
       private String getDefault(Element elem, String field) {
           try {
               return new String(((StringElem)((MapElem)elem.getChild(field)).getChild("default")).stringValue());
           }
           catch (Exception ex) {
               return new String();
           }
       }

       // the driver's type name in the list of available drivers
       String _type;
       // user friendly version to display intstead of type
       String _name;
       // name of the writer for this driver
       String _writerName;
       /**
        * This stays null unless the driver element has `dbDriverClassName`.
        */
       String _driverClassName;
       // default values for the writer parameters
       String _defaultUrl;
       /**
        * Each default stays null when its field is not declared.
        */
       String _defaultUserid;
       String _defaultPassword;
       String _defaultDirectory;

       /**
        * Each flag stays false unless the `fields` map names the matching field.
        */
       boolean _hasUrl = false;
       boolean _hasUserid = false;
       boolean _hasPassword = false;
       boolean _hasDirectory = false;
       boolean _hasDriverClass = false;
    }

    /**
     * Builds the widgets shared by both public constructors. The driver tables must exist before
     * the renderer and the listeners that read them. `DISPLAY_NONE` is selected before any
     * listener is attached, so that first selection fires nothing.
     */
    private DatabasePanel(com.dranotia.clientui.OutputConduit inConduit) 
    {
       /////////////////////////////////
       // Call the parent bc          //
       /////////////////////////////////
       super(inConduit);
   
       /////////////////////////////////
       // Create the driver tables    //
       /////////////////////////////////
       _databaseCurrentData = new java.util.Hashtable(5);
       _databaseDrivers = new java.util.Hashtable(5);
       _databaseDriversByType = new java.util.Hashtable(5);

       // configure renderer to convert type values to custom values.
       _dbType.setRenderer(new javax.swing.DefaultListCellRenderer() {
            // Items other than `DISPLAY_NONE` are looked up in `_databaseDrivers`, which is keyed
            // by display name, so each one is drawn with its driver's name.
            public java.awt.Component getListCellRendererComponent(
                javax.swing.JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus)
            {
                return super.getListCellRendererComponent(list,
                         (((value == null) ||
                           (value.equals(DISPLAY_NONE)))?
                               value :
                               ((DatabaseDriver)_databaseDrivers.get(value)).getName()),
                            index,
                            isSelected,
                            cellHasFocus);
            }
       });
       
       /////////////////////////////////////////
       // Start with no database selected     //
       /////////////////////////////////////////
       ((com.dranotia.util.SortedComboBoxModel) _dbType.getModel()).addItem(DISPLAY_NONE);
       // This sets the starting selection that matches `_databaseName`.
       _dbType.setSelectedItem(DISPLAY_NONE);

       ////////////////////////////////////////////////////////////////////////
       // Add change handlers to each component of interest                  //
       ////////////////////////////////////////////////////////////////////////
       _dbType.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // This listener, registered first, keeps the field layout and the cached
                    // values in step with the selection.
                    onTypeSelection();
                }
            }
       );
       // The panel also receives combo actions, which reach `actionPerformed`'s notifications.
       _dbType.addActionListener(this);
   
       
       ////////////////////////////////////////////////////////////////////////
       // Create the field labels and listen to field changes                //
       ////////////////////////////////////////////////////////////////////////
       _urlLabel = new MVPLabel("URL", _url);
       // Listeners are registered on the current Document objects, so any field whose document is
       // later replaced must be registered again.
       _url.getDocument().addDocumentListener(this);
       _userIdLabel = new MVPLabel("UserName", _userId);
       _userId.getDocument().addDocumentListener(this);
       _passwordLabel = new MVPLabel("Password", _password);
       _password.getDocument().addDocumentListener(this);
       _directoryLabel = new MVPLabel("Directory", _directory);
       // The directory document is replaced before the listener is added. The listener therefore
       // lands on the new document, which is the one the field uses.
       _directory.setDocument(new LimitInputCharactersDocument(255));
       _directory.getDocument().addDocumentListener(this);
       _browseButton.addActionListener(new java.awt.event.ActionListener() {
           public void actionPerformed(java.awt.event.ActionEvent e) {
               // The Browse button only opens the chooser. Its result reaches the panel through
               // the directory document's listener.
               onBrowse(); 
           }
       });
   
       /////////////////////////////////
       // Initialize the panel        //
       /////////////////////////////////
       initializePanel();
   
       ////////////////////////////////////////
       // Layout panel subcomponents         //
       ////////////////////////////////////////
       layoutPanel();
   }

   // Database Drivers, their names, and their user, passwords, and url
   Hashtable _databaseDrivers;
   /**
    * Holds the same drivers as `_databaseDrivers`, keyed by server type. It is used to turn a
    * stored `type` back into a display name.
    */
   Hashtable _databaseDriversByType;
   /**
    * Keyed by display name. Each value is a String array in the order user id, password, URL,
    * directory.
    */
   Hashtable _databaseCurrentData;
   /**
    * This is an empty string while nothing is selected. Otherwise it holds the server type key of
    * the selected driver.
    */
   String _databaseType = "";
   /**
    * The display name of the selection. It starts as `DISPLAY_NONE`, matching the combo's first
    * item.
    */
   String _databaseName = DISPLAY_NONE;

   /**
    * Optional stored configuration from the constructor parameters. When it is set, `initialize`
    * skips the Get call.
    */
   Element _initialData;

   JPanel _panel;
   String _service;
   /**
    * Holds the components the last `layoutPanel` call added, so the next call can remove them.
    */
   java.util.Vector _panelFields = new java.util.Vector(5, 1);

   /**
    * The placeholder is compared by string equality in `getRunData` and `synchronize`. Only
    * `initialize` puts it into the password field.
    */
   static String PASSWORD_PLACEHOLDER = "+_)(*&^%$#@!";

   /**
    * Built once when the class loads, from the localized "None" label wrapped in angle brackets.
    * It serves both as a combo item and as the "nothing selected" marker.
    */
   static String DISPLAY_NONE = new StringBuffer().append("<").append(VisualProxy._labels.getString("None")).append(">").toString();
   LimitedWidthComboBox _dbType = new LimitedWidthComboBox(new com.dranotia.util.SortedComboBoxModel());
   JTextField _userId = new JTextField(15);
   MVPLabel _userIdLabel;
   JPasswordField _password = new JPasswordField(15);
   MVPLabel _passwordLabel;
   /**
    * Stays null until `initialize` reads the stored parameters, and is an empty string when none
    * were stored.
    */
   java.lang.String _initialPassword;
   JTextField _url = new JTextField(20);
   MVPLabel _urlLabel;
   JTextField _directory = new JTextField(30);
   MVPLabel _directoryLabel;
   /**
    * The button's action is attached in the constructor, and it is placed only when the driver
    * declares a directory.
    */
   MVPButton _browseButton = new com.dranotia.util.MVPButton("Browse...");

   // Help button for the database type
   MVPHelpButton _dbTypeHelp;
}
