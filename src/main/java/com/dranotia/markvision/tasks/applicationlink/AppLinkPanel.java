/*
 * Edits one application link, stored under ApplicationLinks in the server's global persistent
 * data, and whether its reference appears in the user's FrequentTasks list. The constructor builds
 * the form; initialize resolves the two persistent-data objects, registers observers and loads the
 * link; event copies server data into the widgets on the Swing thread with listeners detached.
 * Every edit passes through actionPerformed, which decides whether Apply is enabled. synchronize
 * gives a new link a server reference before onSynchronize writes the link map and the
 * frequent-task list. Command lines are stored with $(tag) markers but shown with display names,
 * and the nested caret, document and keymap make those markers behave as single units.
 */
package com.dranotia.markvision.tasks.applicationlink;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AccessibilityHelper;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;

/**
 * Displays the dialog where the properties of an Application Link can be edited.
 */
public class AppLinkPanel extends MVPanel implements EventListener, ActionListener, DocumentListener {

    static ConfigResource _res = ConfigResourceManager.getConfigResource("MarkVision");
    /* Information about various data that can be inserted. Key is the core Model tag; value
     * is the internationalized name shown to the user.
     */
    static Hashtable _insertedData = new Hashtable(10);
    static {
        // Fills the table once, when the class loads. Each key listed under "AppLinkPanel" in
        // VisualProxy._core yields a tag. That tag is looked up in VisualProxy._charac, and the
        // result is looked up in VisualProxy._labels to get the display text. A tag that appears
        // twice keeps the last text. The values of this table are the names that the caret, the
        // document and the insert popup recognise inside $(...).
        Enumeration keys =
                VisualProxy._core.getKeys("AppLinkPanel");
        while (keys.hasMoreElements()) {
            String tag =
                    VisualProxy._core.getValue("AppLinkPanel." +
                            (String) keys.nextElement());
            String data = VisualProxy._charac.getValue(tag);
            String text = VisualProxy._labels.getString(data);
            _insertedData.put(tag, text);
        }
    }
    /**
     * Reference of the link being edited, used as the key below ApplicationLinks. It holds
     * "NewLink" for a blank link and the source reference while a copy is unsaved. After
     * synchronize it holds the server-issued reference.
     */
    String _link;
    /**
     * Stays true until synchronize obtains a reference. While it is true, no observer is
     * registered on the link's entry and shutDown does not try to remove one.
     */
    boolean _newLink;
    /**
     * Name of the per-user persistent-data object, resolved once in initialize. event compares its
     * category with this value to tell frequent-task updates from link updates.
     */
    String _userData;
    /**
     * Name of the global persistent-data object that holds every link and the next-index counter.
     * It is resolved once in initialize.
     */
    String _persistentData;
    JTextField _name = new JTextField(20);
    MVPRadioButton _appType = new MVPRadioButton("Application");
    JTextField _location = new JTextField(30);
    MVPButton _browseButton = new MVPButton("Browse...");
    JTextField _cmdParam = new JTextField(30);
    MVPLabel _cmdParamLabel = new MVPLabel("CommandLineParameters", _cmdParam);
    MVPButton _appInsertButton = new MVPButton("Insert");
    MVPRadioButton _urlType = new MVPRadioButton("URL");
    JTextField _url = new JTextField(30);
    MVPButton _urlInsertButton = new MVPButton("Insert");
    MVPRadioButton _launchSeparately = new MVPRadioButton("LaunchNewProcessForEachDevice");
    MVPRadioButton _launchTogether = new MVPRadioButton("LaunchOneProcess");
    JTextField _separator = new JTextField(2);
    MVPLabel _separatorLabel = new MVPLabel("SeparatorForMultipleDevices", _separator);
    MVPCheckBox _missParam = new MVPCheckBox("DonotLaunchOnMissingData");
    /**
     * Created in the constructor rather than here. Its state is written back to the frequent-task
     * list when the panel is synchronized.
     */
    MVPCheckBox _setOnFrequent;
    /**
     * Labelled "Cancel" for a new link and "Undo" for an existing one, and relabelled "Undo" once
     * a new link is saved. Either label runs refresh.
     */
    MVPButton _undoButton;
    MVPButton _applyButton = new MVPButton("Apply");
    /**
     * Local copy of the user's frequent-task references. It is replaced wholesale on every
     * user-data event and sent back in full by onSynchronize.
     */
    Vector _frequentTasks = new Vector(10, 2);

    /**
     * Converts command line tags to the names shown to the user.
     */
    protected String convertFromCommandLine(String value) {
        // For each known tag, every "$(tag)" is rewritten as "$(display name)", keeping the
        // surrounding "$(" and ")". The search restarts from the beginning after each replacement.
        // For example, with tag ip shown as Address, "ping $(ip) -n 1" becomes "ping $(Address) -n
        // 1". Text without markers, or with an unknown tag, comes back unchanged.
        Enumeration e = _insertedData.keys();
        while (e.hasMoreElements()) {
            String tag = (String) e.nextElement();
            String desc = (String) _insertedData.get(tag);
            int i = value.indexOf("$(" + tag + ")");
            while (i != -1) {
                value =
                        value.substring(0, i + 2) + desc + value.substring(i + 2 + tag.length(),
                                value.length());
                i = value.indexOf("$(" + tag + ")");
            }
        }
        return value;
    }

    /**
     * Converts user viewable strings to command line tags.
     */
    protected String convertToCommandLine(String value) {
        // Inverse of convertFromCommandLine: display names between "$(" and ")" become tags again
        // before storage. With the same pair, "ping $(Address)" returns to "ping $(ip)". Only the
        // exact display text between the markers is matched.
        Enumeration e = _insertedData.keys();
        while (e.hasMoreElements()) {
            String tag = (String) e.nextElement();
            String desc = (String) _insertedData.get(tag);
            int i = value.indexOf("$(" + desc + ")");
            while (i != -1) {
                value =
                        value.substring(0, i + 2) + tag + value.substring(i + 2 + desc.length(),
                                value.length());
                i = value.indexOf("$(" + desc + ")");
            }
        }
        return value;
    }

    protected void onBrowse() {
        JFileChooser chooser = new JFileChooser();

        // Set the current directory to the last directory visited
        try {
            // The last directory used is kept in LocalSettings.AppLinkDirectory. If it cannot be
            // read, the chooser keeps its own starting directory.
            String dir = _conduit.getData("LocalSettings.AppLinkDirectory").stringValue();
            chooser.setCurrentDirectory(new File(dir));
        } catch (GetDataException e) {
            // do nothing
        }

        // Set the chooser's dialog title
        chooser.setDialogTitle(VisualProxy._labels.getString("Browse"));

        // Show the browse dialog
        if ((chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)) {
            // Save the current directory for later use
            Hashtable values = new Hashtable(1);
            // Stores the directory the user ended in, not the file, so the next browse opens
            // there. The write goes through a SetDataAdapter rather than being awaited.
            values.put("LocalSettings.AppLinkDirectory",
                    new StringElem(chooser.getCurrentDirectory().getPath()));
            _conduit.setData(values, new SetDataAdapter());
            // Setting the text fires the document listener, which re-runs the Apply check.
            _location.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    protected void onInsert(final JTextField field) {
        // Builds one menu item per display name. Picking an item inserts "$(name)" into the field
        // and gives focus back to the field.
        final JPopupMenu menu = new JPopupMenu();
        Enumeration elements = _insertedData.elements();
        while (elements.hasMoreElements()) {
            final JMenuItem item = new JMenuItem((String) elements.nextElement());
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent d) {
                    String text = field.getText();
                    // The insertion point is the caret's mark, which is the anchor of any
                    // selection, and the selected text is kept. Example: with "abc" and the mark
                    // at 1, choosing Address gives "a$(Address)bc".
                    int i = field.getCaret().getMark();
                    // setText replaces the whole document, so the document listener fires and the
                    // Apply check runs again.
                    field.setText(text.substring(0, i) + "$(" + item.getText() + ")" +
                            text.substring(i));
                    field.requestFocus();
                }
            });
            menu.add(item);
        }
        // Opens the menu against the field's right edge, level with its top.
        menu.show(field, field.getSize().width, 0);
    }

    protected void onSynchronize(SynchronizationMonitor monitor) {

        // Check that the name is unique
        String name = _name.getText().trim();
        // Makes the name unique among the other links. Each pass compares the name with every
        // stored link's name and, on a clash, retries with the typed name plus " (n)". Example:
        // typing Viewer when Viewer and Viewer (2) already exist yields Viewer (3). If the list
        // cannot be read, the typed name is kept.
        try {
            Element reply =
                    _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision")
                            .add("ApplicationLinks"));
            // Starts at 2 because the first pass tests the bare name. The index rises after every
            // pass, so after k clashes the suffix is k+1.
            int index = 2;
            String originalName = _name.getText().trim();
            boolean uniqueName = false;
            while (!uniqueName) {
                uniqueName = true;
                Enumeration links = reply.getChildNames();
                while (links.hasMoreElements() && uniqueName) {
                    String key = (String) links.nextElement();
                    // When _newLink is set, every entry counts as another link. Otherwise the
                    // entry under this link's own reference is skipped, so saving an unchanged
                    // name is not a clash.
                    if (_newLink || !key.equals(_link)) {
                        Element link = reply.getChild(key);
                        uniqueName = !name.equals(link.getChild("name").stringValue());
                    }
                }
                if (!uniqueName) {
                    name = originalName + " (" + index + ")";
                }
                ++index;
            }
        } catch (MethodException e) {
            // do nothing
        }

        // Create the data
        MapElem data = new MapElem();
        // commandLine holds the URL for URL links or the parameters for applications, converted to
        // tag form. location is written only for applications, and separator only for one-process
        // launches.
        data.addChild("name", new StringElem(name));
        data.addChild("url", BooleanElem.valueOf(_urlType.isSelected()));
        if (_urlType.isSelected()) {
            data.addChild("commandLine", new StringElem(convertToCommandLine(_url.getText())));
        } else {
            data.addChild("location", new StringElem(_location.getText()));
            data.addChild("commandLine",
                    new StringElem(convertToCommandLine(_cmdParam.getText())));
        }
        data.addChild("launchSeparately", BooleanElem.valueOf(_launchSeparately.isSelected()));
        if (_launchTogether.isSelected()) {
            data.addChild("separator", new StringElem(_separator.getText()));
        }
        data.addChild("quitOnMissingParam", BooleanElem.valueOf(_missParam.isSelected()));

        // Send the data to the server
        monitor.incrementCalls();
        // The call count was raised just before this write, and its result is reported to the
        // monitor asynchronously. The frequent-task write below uses the same monitor.
        _conduit.callMethod(_persistentData, "putData",
                new ListElem().add("MarkVision").add("ApplicationLinks." +
                        _link).add(data), monitor);

        // Synchronize the frequent tasks
        ListElem elem = new ListElem();
        // This link's reference is added or removed at most once, so the list never gains a
        // duplicate. The whole list is then copied into a ListElem and sent in full.
        if (_setOnFrequent.isSelected()) {
            if (!_frequentTasks.contains(_link)) {
                _frequentTasks.addElement(_link);
            }
        } else {
            if (_frequentTasks.contains(_link)) {
                _frequentTasks.removeElement(_link);
            }
        }
        Enumeration e = _frequentTasks.elements();
        while (e.hasMoreElements()) {
            elem.add(e.nextElement());
        }
        _conduit.callMethod(_userData, "putData",
                new ListElem().add("MarkVision").add("FrequentTasks").add(elem),
                monitor);

        // Called only after both asynchronous writes have been issued.
        monitor.finalCall();
    }

    /**
     * Fills the localized ApplicationLinkX pattern with 1, 2, 3 and so on, and returns the first
     * result that no stored link already uses. Example: if the names for 1 and 2 exist, the name
     * for 3 is returned. No entry is skipped, because a link being created has no stored entry
     * yet. If the list cannot be read, the name for 1 is returned.
     */
    private String getUniqueName() {
        String label = VisualProxy._labels.getString("ApplicationLinkX");
        try {
            Element reply =
                    _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision")
                            .add("ApplicationLinks"));
            int index = 1;
            boolean uniqueName = false;
            String name = "";
            while (!uniqueName) {
                name = MessageFormat.format(label, new Object[]{ String.valueOf(index) });
                uniqueName = true;
                Enumeration links = reply.getChildNames();
                while (links.hasMoreElements() && uniqueName) {
                    String key = (String) links.nextElement();
                    Element link = reply.getChild(key);
                    uniqueName = !name.equals(link.getChild("name").stringValue());
                }
                ++index;
            }
            return name;
        } catch (MethodException e) {
            return MessageFormat.format(label, new Object[]{ String.valueOf(1) });
        }
    }

    /**
     * Issues a fresh reference from the NextApplicationLinkIndex counter. Example: with 7 stored,
     * it writes 8 and returns ApplicationLink7. A counter that is missing or unreadable counts as
     * 1. A failure while writing the counter propagates as MethodException, which synchronize
     * reports on its monitor.
     */
    final String getUniqueReference() throws MethodException {
        int index;
        try {
            index =
                    _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision")
                            .add("NextApplicationLinkIndex")).intValue();
        } catch (MethodException e) {
            index = 1;
        }
        _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision")
                .add("NextApplicationLinkIndex")
                .add(index + 1));
        return "ApplicationLink" + index;
    }

    /**
     * Runs on every edit and every radio or checkbox action, and with a null event from the
     * document callbacks and initialize, so the event is never read. Apply needs a non-blank name
     * plus either a non-blank location for an application or a non-blank URL for a URL link. With
     * neither type selected, Apply stays off. Undo is always enabled, and the panel reports 2 when
     * it can be applied and 3 when it cannot.
     */
    public void actionPerformed(ActionEvent event) {
        // Check that we can apply the contents of the panel
        boolean enabled = (_name.getText().trim().length() > 0);
        if (_appType.isSelected()) {
            enabled =
                    enabled &&
                            (_location.getText().trim().length() > 0);
        } else if (_urlType.isSelected()) {
            enabled =
                    enabled &&
                            (_url.getText().trim().length() > 0);
        } else {
            enabled = false;
        }
        _applyButton.setEnabled(enabled);
        _undoButton.setEnabled(true);
        eventOccurred(this, new String(), enabled ? 2 : 3);
    }

    /**
     * Attribute changes, inserts and removals in every watched field end here, so each keystroke
     * re-validates the form.
     */
    public void changedUpdate(DocumentEvent d) {
        actionPerformed(null);
    }

    /**
     * Serves both as observer callback and as loader. A category equal to _userData means the
     * frequent-task list changed. Any other category carries this link's data, where a NullElem
     * means the entry is gone and the panel shuts down.
     */
    public void event(String cat, String key, Element data) {
        if (cat.equals(_userData)) {
            // The list is rebuilt on the calling thread, while the checkbox is updated later on
            // the Swing thread.
            _frequentTasks.removeAllElements();
            ElementIterator eli = data.iterator();
            while (eli.hasNext()) {
                Element elem = eli.next();
                _frequentTasks.addElement(elem.stringValue());
            }
            // Update the UI
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // The panel's listener is detached while the state is set, so a server update
                    // is not handled as a user edit that would enable Undo.
                    _setOnFrequent.removeActionListener(AppLinkPanel.this);
                    _setOnFrequent.setSelected(_frequentTasks.contains(_link));
                    _setOnFrequent.addActionListener(AppLinkPanel.this);

                }
            });
        } else {
            if (data instanceof NullElem) {
                shutDown();
            } else {

                // Show the application link
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        // Each field is filled with this panel detached as its document listener,
                        // because setText fires document events that would otherwise count as
                        // edits. The URL branch leaves the application fields as they were, and
                        // the application branch leaves the URL field as it was. Both command-line
                        // fields show display names in place of tags.
                        _name.getDocument().removeDocumentListener(AppLinkPanel.this);
                        _name.setText(data.getChild("name").stringValue());
                        _name.getDocument().addDocumentListener(AppLinkPanel.this);

                        // Set the type of link
                        if (data.getChild("url").booleanValue()) {
                            _urlType.removeActionListener(AppLinkPanel.this);
                            _urlType.setSelected(true);
                            _urlType.addActionListener(AppLinkPanel.this);
                            _url.getDocument().removeDocumentListener(AppLinkPanel.this);
                            _url.setText(convertFromCommandLine(data.getChild("commandLine")
                                    .stringValue()));
                            _url.getDocument().addDocumentListener(AppLinkPanel.this);
                        } else {
                            _appType.removeActionListener(AppLinkPanel.this);
                            _appType.setSelected(true);
                            _appType.addActionListener(AppLinkPanel.this);
                            _location.getDocument().removeDocumentListener(AppLinkPanel.this);
                            _location.setText(data.getChild("location").stringValue());
                            _location.getDocument().addDocumentListener(AppLinkPanel.this);
                            _cmdParam.getDocument().removeDocumentListener(AppLinkPanel.this);
                            _cmdParam.setText(convertFromCommandLine(data.getChild("commandLine")
                                    .stringValue()));
                            _cmdParam.getDocument().addDocumentListener(AppLinkPanel.this);
                        }

                        // Set the multiple devices behavior
                        if (data.getChild("launchSeparately").booleanValue()) {
                            _launchSeparately.removeActionListener(AppLinkPanel.this);
                            _launchSeparately.setSelected(true);
                            _launchSeparately.addActionListener(AppLinkPanel.this);
                        } else {
                            _launchTogether.removeActionListener(AppLinkPanel.this);
                            _launchTogether.setSelected(true);
                            _launchTogether.addActionListener(AppLinkPanel.this);
                            _separator.getDocument().removeDocumentListener(AppLinkPanel.this);
                            _separator.setText(data.getChild("separator").stringValue());
                            _separator.getDocument().addDocumentListener(AppLinkPanel.this);
                        }

                        // Set the "quit on missing parameter" state
                        _missParam.removeActionListener(AppLinkPanel.this);
                        _missParam.setSelected(data.getChild("quitOnMissingParam").booleanValue());
                        _missParam.addActionListener(AppLinkPanel.this);

                        // Enables the controls that fit the selections just made and turns Undo
                        // and Apply off, leaving the panel with no pending change after a load.
                        setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Can be called repeatedly. The two persistent-data names, and the observers tied to them, are
     * set up only while the names are still null, so the later calls made by refresh only reload
     * the link.
     */
    public void initialize() {
        try {
            // Observe the user's frequent tasks
            if (_userData == null) {
                // GetPersistentData with "user" gives the per-user object. The current list is
                // fetched and passed through event so the checkbox is correct before any change
                // notification arrives. A missing list is not treated as an error.
                _userData =
                        _conduit.callRule("GetPersistentData",
                                new ListElem().add("user")).stringValue();
                _conduit.addObserver(_userData, "MarkVision.FrequentTasks", this);

                // We don't need to throw an exception to the user if this fails
                try {
                    Element eli =
                            _conduit.callMethod(_userData, "getData",
                                    new ListElem().add("MarkVision").add("FrequentTasks"));
                    event(_userData, "MarkVision.FrequentTasks", eli);
                } catch (MethodException e) {
                    // the data may not exist yet
                }
            }
            if (_persistentData == null) {
                _persistentData =
                        _conduit.callRule("GetPersistentData",
                                new ListElem().add("global")).stringValue();
                // A new link has no server entry yet, so its observer is added in synchronize once
                // a reference exists.
                if (!_newLink) {
                    _conduit.addObserver(_persistentData,
                            "MarkVision.ApplicationLinks." +
                                    _link, this);
                }
            }
            // Get the application link
            if (_newLink) {
                // A blank link gets defaults: application type, empty location and parameters, one
                // process per device, and a generated unique name. It goes through event with the
                // global category, so it is displayed exactly like stored data.
                if (_link.equals("NewLink")) {
                    MapElem data = new MapElem();
                    data.addChild("name", new StringElem(getUniqueName()));
                    data.addChild("url", BooleanElem.FALSE);
                    data.addChild("location", new StringElem(""));
                    data.addChild("commandLine", new StringElem(""));
                    data.addChild("launchSeparately", BooleanElem.TRUE);
                    data.addChild("quitOnMissingParam", BooleanElem.FALSE);

                    event(_persistentData, null, data);
                } else {
                    // A copy loads the source link, whose reference is still in _link, and renames
                    // it with the CopyOfX pattern. The copy reaches the server only on Apply.
                    Element data =
                            _conduit.callMethod(_persistentData, "getData",
                                    new ListElem().add("MarkVision")
                                            .add("ApplicationLinks." +
                                                    _link));
                    data.setChild("name", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"),
                            new Object[]{ data.getChild("name").stringValue() })));
                    event(_persistentData, "MarkVision.ApplicationLinks." + _link,
                            data);
                }
                // Allow this panel to be applied immediately
                SwingUtilities.invokeLater(new Runnable() {

                    // Queued after the Runnable that event queued, so it runs once the fields are
                    // filled and setEnabled has cleared Apply. It then enables Apply if the
                    // defaults or the copy already pass validation, and reports 10.
                    public void run() {
                        actionPerformed(null);
                        eventOccurred(AppLinkPanel.this, new String(), 10);
                    }
                });
            } else {
                // An existing link is fetched and displayed. Later changes to it arrive through
                // the observer registered above.
                Element data =
                        _conduit.callMethod(_persistentData, "getData",
                                new ListElem().add("MarkVision")
                                        .add("ApplicationLinks." +
                                                _link));
                event(_persistentData, "MarkVision.ApplicationLinks." + _link,
                        data);
            }
        } catch (OutputConduitException e) {
            // On an OutputConduitException, the whole form is disabled on the Swing thread.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    setEnabled(false);
                }
            });
        }
    }

    public void insertUpdate(DocumentEvent d) {
        changedUpdate(d);
    }

    /**
     * Backs out unsaved edits. After reporting 3 and disabling the form, a new link is not
     * reloaded; the panel just reports 1. An existing link is reloaded by running initialize on
     * the conduit, and the checkbox is reset at once from the cached list.
     */
    public void refresh() {
        eventOccurred(this, new String(), 3);
        setEnabled(false);
        if (_newLink) {
            eventOccurred(this, new String(), 1);
        } else {
            _conduit.post(new Runnable() {

                public void run() {
                    initialize();
                }
            });
            _setOnFrequent.setSelected(_frequentTasks.contains(_link));
        }
    }

    public void removeUpdate(DocumentEvent d) {
        changedUpdate(d);
    }

    /**
     * Master switch for the form. Dependent controls follow both this flag and the selected radio
     * buttons; for example, the URL field is enabled only when enabled is true and URL is
     * selected. Undo and Apply are turned off whatever the flag, so they come on again only
     * through actionPerformed after the next edit.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _name.setEnabled(enabled);
        _appType.setEnabled(enabled);
        _location.setEnabled(enabled && _appType.isSelected());
        _browseButton.setEnabled(enabled && _appType.isSelected());
        _cmdParam.setEnabled(enabled && _appType.isSelected());
        _cmdParamLabel.setEnabled(enabled && _appType.isSelected());
        _appInsertButton.setEnabled(enabled && _appType.isSelected());
        _urlType.setEnabled(enabled);
        _url.setEnabled(enabled && _urlType.isSelected());
        _urlInsertButton.setEnabled(enabled && _urlType.isSelected());
        _launchSeparately.setEnabled(enabled);
        _launchTogether.setEnabled(enabled);
        _separatorLabel.setEnabled(enabled && _launchTogether.isSelected());
        _separator.setEnabled(enabled && _launchTogether.isSelected());
        _missParam.setEnabled(enabled);
        _undoButton.setEnabled(false);
        _applyButton.setEnabled(false);
    }

    /**
     * Removes both observers. A new link never registered one on its entry, so that removal is
     * skipped. A NullPointerException from either removal is swallowed, so the second removal
     * still runs.
     */
    public void shutDown() {
        super.shutDown();
        RemoveObserverAdapter adapter = new RemoveObserverAdapter();
        if (!_newLink) {
            try {
                _conduit.removeObserver(_persistentData,
                        "MarkVision.ApplicationLinks." +
                                _link, this, adapter);
            } catch (NullPointerException e) {
            }
        }
        try {
            _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, adapter);
        } catch (NullPointerException e) {

        }
    }

    /**
     * The monitor's three messages carry the name as it is typed now. The server work is posted to
     * the conduit, and this method returns right after reporting 3.
     */
    public void synchronize(SynchronizationListener partner) {
        final SynchronizationMonitor monitor =
                new SynchronizationMonitor(this, partner,
                        VisualProxy._labels.getString("ApplyingApplicationLinkChanges") +
                                ": " +
                                _name.getText(),
                        VisualProxy._labels.getString("FinishedApplyingApplicationLinkChanges") +
                                ": " +
                                _name.getText(),
                        VisualProxy._labels.getString("ErrorApplyingApplicationLinkChanges") +
                                ": " +
                                _name.getText());

        _conduit.post(new Runnable() {

            public void run() {
                // A new link needs a reference on the server first
                if (_newLink) {
                    // For a new link, the reference is issued first and _newLink is cleared, then
                    // the entry is observed. If observing fails, the form is disabled but the save
                    // continues.
                    try {
                        monitor.incrementCalls();
                        _link = getUniqueReference();
                        _newLink = false;

                        // Observe this link object
                        try {
                            _conduit.addObserver(_persistentData,
                                    "MarkVision.ApplicationLinks." +
                                            _link, AppLinkPanel.this);
                        } catch (AddObserverException e) {
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    setEnabled(false);
                                }
                            });
                        }

                        // Give the current user a privilege on this link
                        try {
                            // Grants the current user a privilege on the new reference, with an
                            // empty map. A RuleException from looking up the user is ignored; a
                            // MethodException from granting the privilege ends the save through
                            // the handler below.
                            String principal =
                                    _conduit.callRule("GetCurrentUser").stringValue();
                            _conduit.callMethod(principal, "addPrivilege", new ListElem().add(_link)
                                    .add(new MapElem()));
                        } catch (RuleException e) {
                            // This can be ignored
                        }

                        // Now let the other panels know this has just been created.
                        SwingUtilities.invokeLater(new Runnable() {

                            // On the Swing thread, Cancel becomes Undo and listeners are told of
                            // the new reference with code 1. Only then is onSynchronize posted
                            // back to the conduit, so the announcement comes before the writes.
                            public void run() {
                                _undoButton.setText("Undo");
                                eventOccurred(AppLinkPanel.this, _link, 1);

                                // Finish the synchronize through the conduit
                                _conduit.post(new Runnable() {

                                    public void run() {
                                        onSynchronize(monitor);
                                    }
                                });
                            }
                        });
                    } catch (MethodException e) {
                        // Without a reference nothing can be written, so the failure is recorded
                        // and the monitor is closed.
                        monitor.methodFailed(e);
                        monitor.finalCall();
                    }
                } else {
                    // An existing link already has its reference, so it is written straight away.
                    monitor.incrementCalls();
                    onSynchronize(monitor);
                }
            }
        });
        eventOccurred(this, new String(), 3);
    }

    /**
     * Creates a Panel where the properties of an Application Link can be edited.
     * 
     * @param conduit The OutputConduit to use
     * @param context The data used to initialize this panel, contains information about the app
     *            link.
     */
    public AppLinkPanel(OutputConduit conduit, Hashtable context) {
        // Opens the reference held under the context's "Target" key. That value may also be
        // NewLink or a reference prefixed with CopyOf.
        this(conduit, (String) context.get("Target"));
    }

    /**
     * Creates a Panel where the properties of an Application Link can be edited.
     * 
     * @param conduit The OutputConduit to use
     */
    public AppLinkPanel(OutputConduit conduit) {
        // Opens a blank new link.
        this(conduit, "NewLink");
    }

    /**
     * NewLink, or a CopyOf prefix, marks the link as new. For a copy the prefix is stripped, so
     * "CopyOfApplicationLink3" edits a new link seeded from ApplicationLink3. The form's fields
     * start disabled until initialize loads data.
     */
    private AppLinkPanel(OutputConduit conduit, String context) {
        super(conduit);
        _link = context;
        _newLink =
                _link.equals("NewLink") ||
                        _link.startsWith("CopyOf");
        if (_link.startsWith("CopyOf")) {
            _link = _link.substring("CopyOf".length());
        }

        // Set up the panel
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setLayout(new BorderLayout());

        // Configure the north panel
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.weightx = 0.0;
        c.gridy = 0;
        c.weighty = 0.0;
        c.insets = new Insets(0, 3, 5, 2);
        panel.add(new MVPLabel("Name", _name), c);

        c.gridx = 1;
        c.weightx = 1;
        _name.setEnabled(false);
        _name.getDocument().addDocumentListener(this);
        c.gridx = 2;
        panel.add(_name, c);

        c.gridx = 3;
        c.weightx = 2.0;
        c.anchor = GridBagConstraints.EAST;
        // The checkbox only triggers validation here; its value is read in onSynchronize.
        _setOnFrequent = new MVPCheckBox("FrequentTask");
        _setOnFrequent.addActionListener(this);
        panel.add(_setOnFrequent, c);
        add(panel, BorderLayout.NORTH);

        // Configure the center panel
        JPanel cent = new JPanel(new GridBagLayout());
        cent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        cent.setBackground(Color.white);
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.insets = new Insets(0, 0, 10, 0);
        c.gridx = 0;
        c.weightx = 1.0;

        // Set up the "type of app link" panel
        panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.white);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                VisualProxy._labels.getString("ApplicationLinkType")),
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5))));
        MVPRadioButtonGroup group = new MVPRadioButtonGroup();
        GridBagConstraints c2 = new GridBagConstraints();
        c2.anchor = GridBagConstraints.WEST;
        c2.insets = new Insets(0, 0, 0, 5);
        c2.gridx = 0;
        c2.gridy = 0;
        c2.weightx = 1;
        c2.weighty = 0;

        // Add the launch an application panel
        _appType.setBackground(Color.white);
        _appType.setEnabled(false);
        // Selecting Application enables the path, browse, parameter and insert controls and
        // disables the URL controls. The panel is added as a second listener so that the choice is
        // also validated.
        _appType.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                _location.setEnabled(true);
                _location.requestFocus();
                _browseButton.setEnabled(true);
                _cmdParamLabel.setEnabled(true);
                _cmdParam.setEnabled(true);
                _appInsertButton.setEnabled(true);
                _url.setEnabled(false);
                _urlInsertButton.setEnabled(false);
            }
        });
        _appType.addActionListener(this);
        group.add(_appType);
        panel.add(_appType, c2);
        AccessibilityHelper.setAccessibleInfo("ApplicationPath", false, _location);
        _location.setEnabled(false);
        _location.getDocument().addDocumentListener(this);
        c2.gridy++;
        c2.fill = GridBagConstraints.HORIZONTAL;
        panel.add(_location, c2);
        _browseButton.setEnabled(false);
        _browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                onBrowse();
            }
        });
        c2.gridx = 1;
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        panel.add(_browseButton, c2);
        c2.gridy = 2;
        c2.insets = new Insets(5, 0, 0, 0);
        c2.gridx = 0;

        _cmdParamLabel.setEnabled(false);
        panel.add(_cmdParamLabel, c2);
        c2.gridy = 3;
        c2.insets = new Insets(0, 0, 0, 5);
        c2.weightx = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        _cmdParam.setEnabled(false);
        // These three replacements make display-name markers act as single units. The keymap is
        // built from the field before setKeymap runs, so it wraps the field's original keymap. The
        // document listener is added after setDocument because it must be attached to the
        // replacement document.
        _cmdParam.setCaret(new CommandLineCaret(this));
        _cmdParam.setKeymap(new CommandLineKeymap(_cmdParam));
        _cmdParam.setDocument(new CommandLineDocument(this));
        _cmdParam.getDocument().addDocumentListener(this);
        panel.add(_cmdParam, c2);
        _appInsertButton.setEnabled(false);
        _appInsertButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onInsert(_cmdParam);
            }
        });
        c2.gridx = 1;
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        panel.add(_appInsertButton, c2);
        c2.gridx = 2;
        c2.weightx = 1.0;

        // Add the help button
        JComponent help = new MVPHelpButton(_appInsertButton, "AppsInsert");
        help.setBackground(Color.white);
        panel.add(help, c2);

        // Add the launch a URL panel
        c2.gridx = 0;
        c2.gridy = 4;
        c2.insets = new Insets(10, 0, 0, 0);
        c2.weightx = 1.0;
        _urlType.setBackground(Color.white);
        _urlType.setEnabled(false);
        // Mirrors the Application listener: the URL controls are enabled and the application
        // controls disabled.
        _urlType.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                _location.setEnabled(false);
                _browseButton.setEnabled(false);
                _cmdParamLabel.setEnabled(false);
                _cmdParam.setEnabled(false);
                _appInsertButton.setEnabled(false);
                _url.setEnabled(true);
                _url.requestFocus();
                _urlInsertButton.setEnabled(true);
            }
        });
        _urlType.addActionListener(this);
        group.add(_urlType);
        panel.add(_urlType, c2);
        c2.gridy = 5;
        c2.insets = new Insets(0, 0, 0, 5);
        c2.weighty = 1.0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        AccessibilityHelper.setAccessibleInfo("ApplicationURL", false, _url);
        _url.setEnabled(false);
        // The same three replacements as for the parameter field, in the same order and for the
        // same reasons.
        _url.setCaret(new CommandLineCaret(this));
        _url.setKeymap(new CommandLineKeymap(_url));
        _url.setDocument(new CommandLineDocument(this));
        _url.getDocument().addDocumentListener(this);
        panel.add(_url, c2);
        _urlInsertButton.setEnabled(false);
        _urlInsertButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onInsert(_url);
            }
        });
        c2.gridx = 1;
        c2.weightx = 0.0;
        c2.fill = GridBagConstraints.NONE;
        panel.add(_urlInsertButton, c2);

        // Add the panel to the center
        c.gridy = 0;
        c.weighty = 0.0;
        cent.add(panel, c);

        // Set up the multiple devices behavior panel
        panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.white);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                VisualProxy._labels.getString("WhenMultipleDevicesAreProvided")),
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5))));
        group = new MVPRadioButtonGroup();
        c2 = new GridBagConstraints();
        c2.anchor = GridBagConstraints.WEST;
        c2.gridx = 0;
        c2.gridy = 0;
        c2.weightx = 1.0;

        // Add the launch separately option
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.setBackground(Color.white);
        _launchSeparately.setBackground(Color.white);
        _launchSeparately.setEnabled(false);
        _launchSeparately.addActionListener(new ActionListener() {

            // With one process per device no separator is needed, so its label and field are
            // disabled. The one-process option below enables them again.
            public void actionPerformed(ActionEvent ev) {
                _separatorLabel.setEnabled(false);
                _separator.setEnabled(false);
            }
        });
        _launchSeparately.addActionListener(this);
        group.add(_launchSeparately);
        buttonPanel.add(_launchSeparately);
        help = new MVPHelpButton(_launchSeparately, "AppsLaunchMultiple");
        help.setBackground(Color.white);
        buttonPanel.add(help);
        panel.add(buttonPanel, c2);
        c2.gridy = 1;
        c2.gridx = 0;
        _launchTogether.setBackground(Color.white);
        _launchTogether.setEnabled(false);
        _launchTogether.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                _separatorLabel.setEnabled(true);
                _separator.setEnabled(true);
            }
        });
        _launchTogether.addActionListener(this);
        group.add(_launchTogether);
        panel.add(_launchTogether, c2);
        c2.gridy = 2;
        c2.gridx = 0;
        c2.weighty = 1.0;
        // Indents the separator row under the one-process option.
        c2.insets = new Insets(0, 12, 0, 0);
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttonPanel.setBackground(Color.white);
        buttonPanel.add(_separatorLabel);
        _separator.setEnabled(false);
        _separator.getDocument().addDocumentListener(this);
        buttonPanel.add(_separator);
        help = new MVPHelpButton(_separator, "AppsSeparator");
        help.setBackground(Color.white);
        buttonPanel.add(help);
        panel.add(buttonPanel, c2);

        // Add the panel to the center
        c.gridy++;
        cent.add(panel, c);

        // Add the other controls
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttonPanel.setBackground(Color.white);
        _missParam.setBackground(Color.white);
        _missParam.setEnabled(false);
        _missParam.addActionListener(this);
        buttonPanel.add(_missParam);
        help = new MVPHelpButton(_missParam, "AppsMissingData");
        help.setBackground(Color.white);
        buttonPanel.add(help);
        c.gridy++;
        c.weighty = 1.0;
        cent.add(buttonPanel, c);
        add(cent, BorderLayout.CENTER);

        // Set up the buttons
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Apply calls the inherited no-argument synchronize.
        _undoButton = new MVPButton(_newLink ? "Cancel" : "Undo");
        _undoButton.setEnabled(false);
        _undoButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                refresh();
            }
        });
        buttonPanel.add(_undoButton);
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                synchronize();
            }
        });
        buttonPanel.add(_applyButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    // Keeps the caret from landing inside an inserted $(...) tag
    static class CommandLineCaret extends DefaultCaret {

        /**
         * Drag extension and direct placement both pass through adjustDotPosition. The arrow keys
         * also arrive here, through CommandLineKeymap.onArrow calling setDot.
         */
        public void moveDot(int position) {
            super.moveDot(adjustDotPosition(position));
        }

        public void setDot(int position) {
            super.setDot(adjustDotPosition(position));
        }

        /**
         * The mouse point is resolved to an offset, adjusted, and converted back to the centre of
         * that offset's view rectangle. A new event at that point is handed to DefaultCaret so
         * that its own lookup lands on the adjusted offset. If the offset cannot be mapped, the
         * event is dropped.
         */
        protected void moveCaret(MouseEvent e) {
            try {
                Rectangle r =
                        getComponent().getUI().modelToView(getComponent(),
                                adjustDotPosition(getComponent().getUI()
                                        .viewToModel(getComponent(), e.getPoint())));
                Point p = new Point(r.x + (r.width / 2), r.y + (r.height / 2));
                super.moveCaret(new MouseEvent((Component) e.getSource(), e.getID(),
                        e.getWhen(), e.getModifiers(), p.x, p.y,
                        e.getClickCount(), e.isPopupTrigger()));
            } catch (BadLocationException ble) {
            }
        }

        /**
         * Applies the same translation to the initial click.
         */
        protected void positionCaret(MouseEvent e) {
            try {
                Rectangle r =
                        getComponent().getUI().modelToView(getComponent(),
                                adjustDotPosition(getComponent().getUI()
                                        .viewToModel(getComponent(), e.getPoint())));
                Point p = new Point(r.x + (r.width / 2), r.y + (r.height / 2));
                super.positionCaret(new MouseEvent((Component) e.getSource(), e.getID(),
                        e.getWhen(), e.getModifiers(), p.x, p.y,
                        e.getClickCount(), e.isPopupTrigger()));
            } catch (BadLocationException ble) {
            }
        }

        /**
         * Moves a position that falls after "$(" and up to the ")" of a known display name out of
         * that marker. It goes past the marker when the mark lies before the position, and to the
         * marker's start otherwise. Example: in "a $(Name) b" the marker spans offsets 2 to 8, so
         * position 5 becomes 9 with the mark at 0, and 2 with the mark at 10.
         */
        private int adjustDotPosition(int newPosition) {
            String s = getComponent().getText();
            int i = s.indexOf("$(", 0);
            while (i != -1) {
                int j = s.indexOf(")", i);
                if (newPosition > i && newPosition <= j
                        && _insertedData.contains(s.substring(i + 2, j))) {
                    if (getMark() <
                            newPosition) {
                        newPosition = j + 1;
                    } else {
                        newPosition = i;
                    }
                }
                // Continues the scan from the next character, so each "$(" in the text is checked.
                i = s.indexOf("$(", i + 1);
            }
            return newPosition;
        }
        
        private final AppLinkPanel panel;
        
        CommandLineCaret(AppLinkPanel apppanel){
            panel = apppanel;
        }
    }

    // Removes inserted $(...) tags as a whole
    static class CommandLineDocument extends PlainDocument {

        /**
         * Widens a removal so that every known-name marker it touches is removed in full. Example:
         * in "x $(Name) y", deleting one character at offset 5 first moves the start back to 2
         * (length 4). It then stretches the end past the ")" at 8 (length 7), so exactly "$(Name)"
         * is removed.
         */
        public void remove(int offset, int length) throws BadLocationException {
            try {
                String s = getText(0, getLength());
                int i = s.indexOf("$(", 0);
                // Stops at the first marker that starts at or after the current end, which may
                // already have been widened.
                while (i != -1 && i < offset + length) {
                    int j = s.indexOf(")", i);
                    // Only a marker whose ")" is at or after the start of the range can overlap
                    // it. A missing ")" gives -1 and is skipped.
                    if (j >= offset) {
                        if (_insertedData.contains(s.substring(i + 2, j))) {
                            if (i <
                                    offset) {
                                length += offset - i;
                                offset = i;
                            }
                            if (j > offset + length) {
                                length += j - (offset + length) + 1;
                            }
                        }
                    }
                    i = s.indexOf("$(", i + 1);
                }
            } catch (BadLocationException ble) {
            }
            // If the text could not be read, the original range is removed unchanged.
            super.remove(offset, length);
        }
        
        private final AppLinkPanel panel;
        
        CommandLineDocument(AppLinkPanel apppanel){
            panel = apppanel;
        }
    }

    // Replaces the left and right arrow actions so they step over inserted tags
    class CommandLineKeymap implements Keymap {

        /**
         * The keymap the field had before this one replaced it. Every call except the two
         * plain-arrow lookups delegates to it.
         */
        Keymap _defaultKeymap;

        Action _leftArrowAction;

        Action _rightArrowAction;

        public void addActionForKeyStroke(KeyStroke key, Action action) {
            _defaultKeymap.addActionForKeyStroke(key, action);
        }

        /**
         * Only Left and Right without modifiers are replaced. Every other keystroke, including
         * modified arrows, resolves through the wrapped keymap.
         */
        public Action getAction(KeyStroke key) {
            if (key.equals(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0))) {
                return _rightArrowAction;
            } else if (key.equals(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0))) {
                return _leftArrowAction;
            } else {
                return _defaultKeymap.getAction(key);
            }
        }

        /**
         * Reports the wrapped keymap's actions with its plain-arrow actions swapped for the
         * replacements, so a caller listing actions sees what getAction returns.
         */
        public Action[] getBoundActions() {
            Action[] actions = _defaultKeymap.getBoundActions();
            Action rightAction =
                    _defaultKeymap.getAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
            Action leftAction =
                    _defaultKeymap.getAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            for (int i = 0; i < actions.length; ++i) {
                if (actions[i].equals(rightAction)) {
                    actions[i] = _rightArrowAction;
                } else if (actions[i].equals(leftAction)) {
                    actions[i] = _leftArrowAction;
                }
            }
            return actions;
        }

        public KeyStroke[] getBoundKeyStrokes() {
            return _defaultKeymap.getBoundKeyStrokes();
        }

        public Action getDefaultAction() {
            return _defaultKeymap.getDefaultAction();
        }

        public KeyStroke[] getKeyStrokesForAction(Action action) {
            // Inverse of getAction for the two replacement actions. Any other action is looked up
            // in the wrapped keymap.
            if (action.equals(_rightArrowAction)) {
                return new KeyStroke[]{ KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0) };
            } else if (action.equals(_leftArrowAction)) {
                return new KeyStroke[]{ KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0) };
            } else {
                return _defaultKeymap.getKeyStrokesForAction(action);
            }
        }

        public String getName() {
            return _defaultKeymap.getName();
        }

        public Keymap getResolveParent() {
            return _defaultKeymap.getResolveParent();
        }

        public boolean isLocallyDefined(KeyStroke key) {
            return _defaultKeymap.isLocallyDefined(key);
        }

        public void removeBindings() {
            _defaultKeymap.removeBindings();
        }

        public void removeKeyStrokeBinding(KeyStroke key) {
            _defaultKeymap.removeKeyStrokeBinding(key);
        }

        public void setDefaultAction(Action a) {
            _defaultKeymap.setDefaultAction(a);
        }

        public void setResolveParent(Keymap parent) {
            _defaultKeymap.setResolveParent(parent);
        }

        /**
         * Moves one visual position and passes it to setDot, so CommandLineCaret carries the caret
         * over a whole marker. From offset 2, just before "$(Name)", Right first reaches 3 and is
         * pushed to 9. From 9, Left reaches 8 and is pushed back to 2. Clearing the magic position
         * drops any remembered column, and a BadLocationException leaves the caret where it was.
         */
        protected void onArrow(JTextComponent comp, int direction) {
            try {
                Caret caret = comp.getCaret();
                caret.setDot(comp.getUI().getNextVisualPositionFrom(comp,
                        caret.getDot(), Position.Bias.Forward, direction,
                        new Position.Bias[1]));
                caret.setMagicCaretPosition(null);
            } catch (BadLocationException e) {

            }
        }

        /**
         * Both actions take their field from the event source. The default keymap is captured from
         * comp when this object is built, before the field's keymap is replaced.
         */
        protected CommandLineKeymap(JTextComponent comp) {
            _leftArrowAction = new AbstractAction() {

                public void actionPerformed(ActionEvent ev) {
                    onArrow((JTextComponent) ev.getSource(), SwingConstants.WEST);
                }
            };
            _rightArrowAction = new AbstractAction() {

                public void actionPerformed(ActionEvent ev) {
                    onArrow((JTextComponent) ev.getSource(), SwingConstants.EAST);
                }
            };

            _defaultKeymap = comp.getKeymap();
        }
    }
}
