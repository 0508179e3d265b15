/*
 * Builds and runs the main application window: it opens a connection to a server route, layers a
 * data model on that connection, and splits the window between the main panel above and a message
 * panel below. The constructor decides whether to show the setup and Oracle warning dialogs, wires
 * panel events to the status bar, message panel and throbber, and restores the saved window bounds
 * before showing the frame. The outermost data model layer, kept in _conduit, carries every later
 * rule, method and data call, and many of those calls run in tasks handed to its post method. A
 * replacement AWT event queue restarts the session timer on user input. When the session expires,
 * a modal password dialog either logs the user back in or shuts the application down. Closing the
 * window goes through a confirm prompt, after which shutDown saves the layout and tears everything
 * down.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.AppLaunchConduit;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.ConduitListener;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.clientui.messages.StatusBar;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.clientui.setup.WelcomeDialog;
import com.dranotia.util.AccountHelper;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SessionExpirationListener;
import com.dranotia.util.SessionExpiryHandle;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.ObjectElem;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import util.Parse;

/**
 *  The application frame
 */
public class MarkVisionFrame extends javax.swing.JFrame implements ConduitListener, EventListener, SessionExpirationListener
{
    /**
     * Default fraction of the split pane height given to the upper main panel; in a 600-pixel-high
     * pane the divider lands at about pixel 516.
     */
    private static final double DIVIDER_LOCATION = 0.86;
    private static final int PREFERRED_WIDTH = 800;
    private static final int PREFERRED_HEIGHT = 600;

    /**
     * Plugin resources whose short names start with "Charac" or "Product" are added to this
     * resource during construction.
     */
    private static final ConfigResource CHARACTERISTICS =
        ConfigResourceManager.getConfigResource(new String[] {"Characteristic", "Products"});
    public static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    public static final ConfigResource CORE = ConfigResourceManager.getConfigResource("Core");
    public static final ConfigResource MARKVISION = ConfigResourceManager.getConfigResource("MarkVision");

    /**
     * Obtained through the same getInstance call the constructor uses when building the conduit
     * table; shutDown writes the emptied authorized device list through it.
     */
    static final LocalConduit _localConduit = LocalConduit.getInstance();

    /**
     * Created in the constructor as a MarkVisionPanel and placed in the upper half of the split
     * pane; it also sends events to the message panel, status bar and throbber.
     */
    VisualProxy _mvPanel;
    /**
     * Requested from the data model as a visual proxy and placed in the lower half of the split
     * pane; it receives events 4 through 8.
     */
    VisualProxy _messagePanel;
    /**
     * Outermost data model layer (the Throbber); the server calls in this class and in
     * SessionExpirationDialog go through it.
     */
    OutputConduit _conduit;
    /**
     * Account path of the current user; it stays null until the name observer is registered and
     * the first name lookup succeeds.
     */
    String _account;

    JSplitPane _split;

    /**
     * Set to true by shouldShowSetupDialog when the last migration crossed startVersion;
     * showSetupDialog then records startVersion as the viewed version.
     */
    private boolean _isFromOldVersion;
    /**
     * Fraction of the split pane height at which the divider sits. It is restored from saved
     * settings, updated on resize and on divider drags, and written back by shutDown.
     */
    double _dividerLocation = DIVIDER_LOCATION;
    /**
     * Both flags are computed once in the constructor, before the GUI is built, and read only when
     * the frame is first shown.
     */
    private boolean _bShowSetupDialog;
    private boolean _bShowOracleWarningDialog;
    /**
     * Read from the "SetupWizard.startVersion" core setting, with "0" when that setting is
     * missing; it is filled only when DisableSetupDialog is true.
     */
    private String startVersion;

    /**
     * Shuts the application down when the conduit is disconnected
     *
     * @param conduit Conduit that is disconnected
     */
    public void conduitDisconnected(Conduit conduit)
    {
        // The shutdown is queued through the data model's post method instead of running inside
        // the disconnect callback.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                shutDown();
            }
        });
    }

    /**
     * Called when an event is received from core
     *
     * @param eventID ID of the event received from core
     * @param mode Mode of the event
     * @param args Arguments sent with the event
     */
    public void event(String eventID, String mode, Element args)
    {
        // Update the title bar
        Runnable updateUI = new Runnable()
        {
            public void run()
            {
                // The event's arguments are taken as the account's new name, while eventID and
                // mode are not read; the title format matches the one set after the first name
                // lookup.
                setTitle(LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - " + _conduit.getConduitName() + " / " + args.stringValue());
            }
        };
        // Make sure we do the changing of the titlebar on the AWT thread.
        SwingUtilities.invokeLater(updateUI);
    }

    /**
     * @return Returns the message panel.
     */
    public VisualProxy getMessagePanel()
    {
        return _messagePanel;
    }

    /**
     * Called when the session timeout has been reached.
     */
    public void sessionExpired()
    {
        // Provider tasks are stopped before the dialog opens. The dialog is modal, so show does
        // not return until the user logs back in or cancels.
        MarkVisionPanel.killAllProviderTasks();
        SessionExpirationDialog newDiag = new SessionExpirationDialog(this);
        newDiag.show();
    }

    /**
     * Determines whether the setup dialog should be shown, based on the persistent settings,
     * the last migration and the setup privilege of the current user.
     */
    private boolean shouldShowSetupDialog()
    {
        // The decision has stages. First read DisableSetupDialog. If it is set, check whether the
        // last migration crossed startVersion. If it did and that version's dialog was not yet
        // viewed, clear the flag. When the flag ends up clear, show the dialog only if the user or
        // its first group holds the MarkVisionSetup privilege.
        boolean showSetupDialog = false;
        boolean dontShowSetupDialog = false;

        String user = null;
        String startupSettingsPath = null;
        try
        {
            // If this rule fails, startupSettingsPath stays null, so DisableSetupDialog counts as
            // false and the dialog is still considered.
            startupSettingsPath = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
        }
        catch (RuleException re)
        {
            // ignore the exception
        }

        if (startupSettingsPath != null)
        {
            try
            {
                dontShowSetupDialog = _conduit.callMethod(startupSettingsPath, "getData", new ListElem().add("MarkVision").add("DisableSetupDialog")).booleanValue();
            }
            catch (OutputConduitException oce)
            {
                // ignore the exception
            }
        }
        // check if MV version is old
        if( dontShowSetupDialog)
        {
            try
            {
                // startVersion is the threshold that the last migration is compared with.
                startVersion = CORE.getValue("SetupWizard.startVersion");
            }
            catch( java.util.MissingResourceException exc)
            {
                System.out.println( "Getting migrated version exception in DeviceDiscoveryPanel: ");
                System.err.println(exc);
                startVersion = "0";
            }

            try
            {
                MapElem lastmigration = (MapElem)_conduit.callRule("GetLastMigration");
                // Only a result with exactly two children is examined; any other count leaves
                // _isFromOldVersion false.
                if (lastmigration.getNumChildren() == 2)
                {
                    try
                    {
                        String version_migration_from = lastmigration.getChild("migratedFrom").stringValue();
                        String version_migration_to = lastmigration.getChild("migratedTo").stringValue();
                        // A result of -1 is read as "older than". With startVersion "5.0", a
                        // migration from "4.2" to "5.0" gives -1 and then 0, which sets the flag.
                        // A migration starting at "5.0", or one ending at "4.9", leaves the flag
                        // false.
                        if( Parse.compareJavaVersionStrings(version_migration_from, startVersion) == -1)
                        {
                            int res = Parse.compareJavaVersionStrings(version_migration_to, startVersion);
                            if( res == 0 || res == 1)
                            {
                                _isFromOldVersion = true;
                            }
                        }

                    }
                    catch( core.NoSuchElementException exc)
                    {
                        System.out.println("GetLastMigration() returns an element w/ no children.");
                    }
                }
            }
            catch (RuleException e)
            {
            }
        }

        // After an upgrade across startVersion, the saved DisableSetupDialog flag holds only if
        // the stored viewed version equals startVersion. Any other stored version, or a failed
        // read, shows the dialog again.
        if( _isFromOldVersion && startupSettingsPath != null)
        {
            boolean checkVersion = false;
            try
            {
                String viewedVersion = "";
                viewedVersion = _conduit.callMethod(startupSettingsPath, "getData", new ListElem().add("MarkVision").add("ViewedSetupDialogVersion")).stringValue();
                int res = Parse.compareJavaVersionStrings(viewedVersion, startVersion);
                if( res == 0)
                {
                    checkVersion = true;
                }

            }
            catch( OutputConduitException e)
            {
            }
            if( !checkVersion)
            {
                dontShowSetupDialog = false;
            }
        }

        if (!dontShowSetupDialog)
        {
            // From here, showing is the default, so a failed GetCurrentUser call leaves it true.
            showSetupDialog = true;

            try
            {
                user = _conduit.callRule("GetCurrentUser").stringValue();

                try
                {
                    // The result is ignored; only whether the call throws matters. A
                    // MethodException falls back to checking the first group's privilege.
                    _conduit.callMethod(user, "getPrivilege", new ListElem().add("MarkVisionSetup"));
                }
                catch (MethodException me)
                {
                    try
                    {
                        Element groups = _conduit.callMethod(user, "getGroups");

                        if (groups.getNumChildren() > 0)
                        {
                            // Only the first group is checked; if this call throws, the catch
                            // below turns the dialog off.
                            _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("MarkVisionSetup"));
                        }
                        else
                        {
                            showSetupDialog = false;
                        }
                    }
                    catch (MethodException me2)
                    {
                        showSetupDialog = false;
                    }
                }
            }
            catch (RuleException re)
            {
                // ignore the exception
            }
        }

        return showSetupDialog;
    }

    private void showSetupDialog()
    {
        // For upgraded installations, startVersion is then stored as ViewedSetupDialogVersion, so
        // the check in shouldShowSetupDialog keeps the dialog hidden on later starts while
        // DisableSetupDialog stays set.
        new WelcomeDialog(this, _conduit).show();
        if( _isFromOldVersion)
        {
            _conduit.post( new Runnable()
            {
               public void run()
               {
                   try
                   {
                       // The settings path is fetched again because shouldShowSetupDialog kept it
                       // only in a local variable.
                       String startupSettingsPath = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
                       _conduit.callMethod(startupSettingsPath, "putData", new ListElem().add("MarkVision").add("ViewedSetupDialogVersion").add(startVersion));
                   }
                   catch (OutputConduitException e)
                   {
                       e.printStackTrace();
                   }
               }
            });
        }
    }

    /**
     * Determines if the Oracle driver was removed
     *
     * @return True if the Oracle warning dialog should be shown; otherwise, false is returned
     */
    private boolean shouldShowOracleWarningDialog()
    {
        // A failure reading the path or the flag leaves the result false, so the warning is
        // skipped.
        boolean isOracleDriverRemoved = false;

        try
        {
            String startupSettingsPath = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            isOracleDriverRemoved = _conduit.callMethod(startupSettingsPath, "getData", new ListElem().add("MarkVision").add("OracleDriverRemoved")).booleanValue();
        }
        catch (OutputConduitException oce)
        {
            // ignore the exception
        }

        return isOracleDriverRemoved;
    }

    private void showOracleWarningDialog(OutputConduit conduit)
    {
        // After the warning is shown, the stored OracleDriverRemoved flag is reset to false, so
        // later starts skip it unless the flag becomes true again.
        new OracleWarningDialog(conduit, this).show();

        try
        {
            String startupSettingsPath = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            _conduit.callMethod(startupSettingsPath, "putData", new ListElem().add("MarkVision").add("OracleDriverRemoved").add(BooleanElem.FALSE));
        }
        catch (OutputConduitException oce)
        {
            // ignore the exception
        }
    }

    /**
     * Prompts the user before closing the application
     */
    protected void confirmClose()
    {
        // The per-user setting is a server call, so the whole check runs as a posted task and the
        // confirm prompt is shown from inside it.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Reads the per-user settings object; when its ConfirmProgramClose flag is
                    // true, the user must answer Yes before shutDown runs.
                    String user = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
                    if (_conduit.callMethod(user, "getData",
                            new ListElem().add("MarkVision").add("PersonalSettings.ConfirmProgramClose")).booleanValue())
                    {
                        // ask the user if it is OK to close MarkVision
                        int result =
                            JOptionPane.showConfirmDialog(MarkVisionFrame.this, new JLabel(LABELS.getString("VerifyProgramClose")),
                                                          LABELS.getString("ConfirmProgramClose"),
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.QUESTION_MESSAGE);
                        // Any answer other than Yes, including closing the prompt, returns without
                        // shutting down.
                        if (result != JOptionPane.YES_OPTION)
                        {
                            return;
                        }
                    }

                    shutDown();
                }
                catch (OutputConduitException oce)
                {
                    // the method may fail if the service is not running anymore,
                    // or if the property was deleted.
                    shutDown();
                }
            }
        });
    }

    /**
     * Called to close the application.
     */
    protected void shutDown()
    {
        // All teardown runs on the event thread because it reads the frame's size and disposes
        // Swing components.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Set up to shutdown
                _mvPanel.shutDown();
                // Both panels are shut down before the layout is saved and the connection is
                // closed.
                _messagePanel.shutDown();

                // Save the position and size unless the frame nearly fills the screen
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension appSize = getSize();
                // Math.max keeps a frame larger than the screen from giving a negative gap.
                // Example: on a 1600 by 1000 screen, a 1200 by 950 frame has gaps of 0.25 and
                // 0.05, so its settings are saved. A 1550 by 960 frame has gaps of about 0.03 and
                // 0.04, so nothing is saved.
                double dif1 = Math.max(0, screenSize.height - appSize.height);
                double dif2 = Math.max(0, screenSize.width - appSize.width);
                if ((dif1 / screenSize.height > .1f) || (dif2 / screenSize.width > .1f))
                {
                    // Save the last user settings...
                    MapElem tree = new MapElem();
                    // The splitlocation, location and size keys are the ones the constructor reads
                    // back from LocalSettings.MarkVision at start.
                    tree.addChild("splitlocation", new NumberElem(new Double(_dividerLocation)));
                    tree.addChild("location", new ObjectElem(getLocation()));
                    tree.addChild("size", new ObjectElem(getSize()));
                    Hashtable table = new Hashtable(1);
                    table.put("LocalSettings.MarkVision", tree);
                    _conduit.setData(table, new SetDataAdapter());
                }

                // Empties the session's authorized device list in the local conduit. If that write
                // fails, dataNotSet disposes the frame and shuts the connection down itself.
                MapElem mapElem = new MapElem();
                mapElem.add("AuthorizedDeviceList", new Hashtable());
                Hashtable authMap = new Hashtable(1);
                authMap.put("SessionBased.AuthorizedDeviceList", mapElem);
                _localConduit.setData(authMap, new SetDataAdapter()
                {
                    public void dataNotSet(String ID, String path)
                    {
                        MarkVisionFrame.this.dispose();
                        _conduit.shutDown();
                    }
                });

                // Remove name listeners
                if (_account != null)
                {
                    // Removes the setName observer that the constructor's posted task registered.
                    _conduit.removeObserver(_account, "setName", MarkVisionFrame.this,
                                            new RemoveObserverAdapter());
                }

                // Remove only listener
                SessionExpiryHandle.getInstance().removeSessionExpirationListener();

                // The frame is disposed and the connection shut down last, after the layout and
                // device list writes have been handed to the data model.
                MarkVisionFrame.this.dispose();
                _conduit.shutDown();
            }
        });
    }

    final void setupSessionTimeout()
    {
        // The timeout applies only when accounts exist and the current user is password protected;
        // otherwise no listener is added. SessionExpirationDialog also calls this after a
        // successful login.
        if ( AccountHelper.getInstance().accountsExist(_conduit))
        {
            String currentUserName = AccountHelper.getInstance().getCurrentUserName(_conduit);

            if (AccountHelper.getInstance().isPasswordProtected(_conduit, currentUserName))
            {
                try
                {
                    // The interval is in minutes, so 15 becomes 15 * 60 * 1000 = 900000 ms. Zero
                    // or a negative value leaves the timeout unset, and a RuleException is only
                    // printed.
                    int timeout = _conduit.callRule("getSessionTimeoutInterval").intValue();
                    if (timeout > 0)
                    {
                        SessionExpiryHandle.getInstance().setSessionTimeout(timeout * 60 * 1000);
                        SessionExpiryHandle.getInstance().addSessionExpirationListener(this);
                        SessionExpiryHandle.getInstance().restartSessionTimeoutTimer();
                    }
                }
                catch (RuleException re)
                {
                    re.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a new Frame
     *
     * @param param ArrayList containing parameters for creation
     *              The parameters contained will be in the following order:
     *              <ul>
     *              <li>route</li>
     *              <li>user</li>
     *              <li>password</li>
     *              <li>secure</li>
     *              <li>use local conduit</li>
     *              </ul>
     * @param authorizedDeviceSet not used
     * @param pluginResources ArrayList of the plugin resource names
     */
    public MarkVisionFrame(List param, Boolean authorizedDeviceSet, List pluginResources)
    {
        // The param list must hold at least five entries in the documented order, with the last
        // two as Booleans, or the get and cast calls throw. authorizedDeviceSet is not read.
        Conduit conduit = null;
        String route = (String)param.get(0);
        String user = (String)param.get(1);
        String password = (String)param.get(2);
        boolean secure = ((Boolean)param.get(3)).booleanValue();
        boolean useLocalConduit = ((Boolean)param.get(4)).booleanValue();
        EventQueue eventQueue = getToolkit().getSystemEventQueue();

        // Because this queue is pushed first, every later AWT event, including those of this
        // frame's dialogs, passes through it and can restart the session timer.
        eventQueue.push(new ActivityEventQueue(this));

        // Create a new connection to the given server route
        try
        {
            // If the connection fails, an error is shown and frame construction stops with an
            // exception carrying the cause.
            conduit = new Conduit(route, useLocalConduit, secure, true);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, MessageFormat.format(LABELS.getString("ErrorConnectingToX"), route),
                                          LABELS.getString("Error"), JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException(MessageFormat.format(LABELS.getString("ErrorConnectingToX"), route), ex);
        }

        // The login result comes back through a listener; a failure is only printed and
        // construction continues.
        conduit.callRule("SetCurrentUser", new ListElem().add(user).add(password), new RuleListener()
        {
            public void ruleFailed(RuleException ex)
            {
                ex.printStackTrace();
            }

            public void ruleSucceeded(String path, ListElem params, Element results)
            {
            }
        });

        // Registers for disconnect notification, which reaches conduitDisconnected and then
        // shutDown.
        conduit.addListener(this);

        try
        {
            setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
        }
        catch (IOException ex)
        {
            System.err.println("Error loading MarkVisionFrame image: " + ex.getMessage());
        }

        //Load the plugin Resource files
        Iterator plugins = pluginResources.iterator();
        while (plugins.hasNext())
        {
            String className = (String)plugins.next();
            // Only the part after the last "/" is matched, so "plugins/CoreSnmp" becomes
            // "CoreSnmp" and goes to CORE. A name with no "/" is used whole, because lastIndexOf
            // returns -1. Names matching none of the prefixes are ignored.
            String resourceClass = className.substring(className.lastIndexOf("/") + 1);

            try
            {
                if (resourceClass.startsWith("Core"))
                {
                    MarkVisionFrame.CORE.addResource(resourceClass);
                }
                else if (resourceClass.startsWith("Charac") || resourceClass.startsWith("Product"))
                {
                    MarkVisionFrame.CHARACTERISTICS.addResource(resourceClass);
                }
                else if (resourceClass.startsWith("MarkVision"))
                {
                    MarkVisionFrame.MARKVISION.addResource(resourceClass);
                }
                else if (resourceClass.startsWith("Label"))
                {
                    if (resourceClass.indexOf("_") == -1) //only add top level labels.
                    {
                        LabelResourceManager.addResource(resourceClass);
                    }
                }
            }
            catch (IOException ex)
            {
                // An I/O failure on one resource is printed, and the loop moves on to the next
                // resource.
                System.out.println("Exception loading plugin resource: " + ex.toString());
            }
        }

        // Create dataModel
        Hashtable conduits = new Hashtable(2);
        ServerConduit launch = new AppLaunchConduit(conduit, this);
        conduits.put(launch.getConduitName(), launch);

        ServerConduit local = LocalConduit.getInstance();
        conduits.put(local.getConduitName(), local);

        DataModelImpl tempDataModel = new DataModelImpl(conduit, conduits);

        // Wrap the DataModel with the CacheDataModelImpl
        CachedOutputConduitAdapter cacheDataModel = new CachedOutputConduitAdapter(tempDataModel, ConfigResourceManager.getConfigResource("MarkVision"), "Cache");

        // Now wrap the above CacheDataModelImpl with the DeviceNameDataModelImpl
        DeviceNameConduitAdapter dmAdddl = new DeviceNameConduitAdapter(cacheDataModel);

        CursorManager cm = CursorManager.createCursorManager(dmAdddl);

        // Registers the frame with the cursor manager, which is built around the device name
        // layer.
        cm.addComponent(this);

        StatusBar status = new StatusBar(cm);
        final Throbber throbber = new Throbber(status);

        // Each layer above is built around the one before it, and the Throbber comes last.
        // _conduit must be set before the dialog checks below, because they call through it.
        _conduit = throbber;

        //Show setup dialog prior to everything else loading.
        _bShowSetupDialog = shouldShowSetupDialog();

        // Both checks call the server directly inside the constructor; their results are acted on
        // only once the frame is visible.
        _bShowOracleWarningDialog = shouldShowOracleWarningDialog();

        // setup the GUI
        {
            JPanel panel = (JPanel)getContentPane();
            panel.setLayout(new BorderLayout());

            // The panel receives the data model and this frame; its initialize step is queued
            // through post instead of running inside the constructor.
            _mvPanel = new MarkVisionPanel(_conduit, this);
            _conduit.post(new Runnable()
            {
                public void run()
                {
                    _mvPanel.initialize();
                }
            });

            // On Mac OS the throbber goes into the MarkVision panel, elsewhere into the menu bar
            if (System.getProperty("os.name").startsWith("Mac OS"))
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        ((MarkVisionPanel)_mvPanel).addThrobber(throbber);
                    }
                });
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Deferred with invokeLater, so the menu bar is looked up only after the
                        // constructor's other work.
                        MarkVisionFrame.this.getJMenuBar().add(throbber);
                    }
                });
            }

            // The message panel is requested from the data model by class name instead of being
            // constructed here.
            _messagePanel = _conduit.requestVisualProxy("clientui.messages.MessagePanel");

            // VERTICAL_SPLIT puts _mvPanel on top and the message panel below; both proxies must
            // also be JComponents for these casts to succeed.
            _split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, (JComponent)_mvPanel, (JComponent)_messagePanel);
            _split.setOneTouchExpandable(true);
            _split.setDividerSize(8);

            panel.add(_split, BorderLayout.CENTER);
            panel.add(status, BorderLayout.SOUTH);
        }

        // wire up the events
        {
            // events 4 through 8 go to the message panel and the status bar
            int i = 4;

            while (i <= 8)
            {
                // Each of events 4, 5, 6, 7 and 8 is registered once per receiver, giving ten
                // registrations in all.
                _mvPanel.registerForEvent(i, _messagePanel);
                _mvPanel.registerForEvent(i, status);
                ++i;
            }

            // events 11 and 12 go to the status bar and the throbber
            _mvPanel.registerForEvent(11, status);
            _mvPanel.registerForEvent(12, status);
            _mvPanel.registerForEvent(11, throbber);
            _mvPanel.registerForEvent(12, throbber);
        }

        // wire up the window listener to confirm close
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(final WindowEvent evt)
            {
                // Closing only starts confirmClose; the frame stays open unless the user agrees or
                // the settings read fails.
                confirmClose();
            }
        });

        // tell everyone else to do nothing
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // listen for resize and move events....we save the divider location when it's done moving
        _split.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent evt)
            {
                // Stores the divider position as a fraction of the pane height; a divider at 430
                // in a 500-pixel pane stores 0.86.
                double div = _split.getDividerLocation();
                double tot = _split.getHeight();
                _dividerLocation = div / tot;
            }
        });
        BasicSplitPaneUI bui = (BasicSplitPaneUI)_split.getUI();
        bui.getDivider().addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent evt)
            {
                if (_mvPanel != null)
                {
                    // Uses the same ratio as on resize, recorded when a drag of the divider ends.
                    double tempProp = ((double)_split.getDividerLocation()) / ((double)_split.getHeight());
                    _dividerLocation = tempProp;
                }
            }
        });

        // get the previous user settings and wire up the property change listener
        try
        {
            // A direct read of the saved layout, whose keys match those written in shutDown. If
            // the read fails, the catch below uses the default size and a centered position.
            final Element map = _conduit.getData("LocalSettings.MarkVision");
            // The saved fraction replaces DIVIDER_LOCATION before the frame is shown.
            _dividerLocation = map.getChild("splitlocation").numberValue().doubleValue();

            // display the frame when we get a return from the server
            // or the getData times out
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setSize((Dimension)map.getChild("size").objectValue());
                    setLocation((Point)map.getChild("location").objectValue());
                    setVisible(true);
                    // The divider is placed after setVisible so the pane has a real height; a
                    // fraction of 0.86 in a 600-pixel pane gives pixel 516. The setup dialog and
                    // then the warning open over the visible frame.
                    _split.setDividerLocation((int)Math.round(_dividerLocation * _split.getHeight()));
                    if (_bShowSetupDialog)
                    {
                        showSetupDialog();
                    }
                    if (_bShowOracleWarningDialog)
                    {
                        showOracleWarningDialog(_conduit);
                    }
                }
            });
        }
        catch (GetDataException gde)
        {
            // display the frame when we get a return from the server
            // or the getData times out
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Without saved settings, the frame is 800 by 600 and centered; on a 1920 by
                    // 1080 screen its top-left corner lands at 560, 240.
                    setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
                    setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width) / 2,
                                (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height) / 2);
                    setVisible(true);
                    _split.setDividerLocation((int)Math.round(_dividerLocation * _split.getHeight()));
                    if (_bShowSetupDialog)
                    {
                        showSetupDialog();
                    }
                    if (_bShowOracleWarningDialog)
                    {
                        showOracleWarningDialog(_conduit);
                    }
                }
            });
        }

        _conduit.post( new Runnable()
        {
            public void run()
            {
                // The account path is fetched inside the posted task. Registering the observer,
                // the first name lookup and the title update then follow in nested callbacks.
                final String accountPath = AccountHelper.getInstance().getCurrentUser(_conduit).stringValue();

                // watch for name changes
                _conduit.addObserver(accountPath, "setName", MarkVisionFrame.this, new AddObserverAdapter()
                {
                    public void addObserverSucceeded(Vector objNames, String event, EventListener listener)
                    {
                        _conduit.callMethod(accountPath, "getName", new MethodAdapter()
                        {
                            public void methodSucceeded(String ID, String method, ListElem args, Element ret)
                            {
                                // _account is set only after a successful lookup, which is what
                                // allows shutDown to remove the observer.
                                _account = accountPath;
                                setTitle(LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - " + _conduit.getConduitName() + " / " + ret.stringValue());
                            }
                        });
                    }
                });
            }
        });

        // setup session timeout
        setupSessionTimeout();
    }

    /**
     * Each event is dispatched normally first; after that, user input restarts the session timer.
     */
    private static class ActivityEventQueue
        extends EventQueue
    {
        private final MarkVisionFrame frame;

        protected void dispatchEvent(AWTEvent event)
        {
            super.dispatchEvent(event);
            // Every listed case falls through to the restart call. Other events, such as key
            // typed, mouse clicked and mouse wheel, do nothing more.
            switch (event.getID())
            {
                case KeyEvent.KEY_PRESSED:
                case KeyEvent.KEY_RELEASED:

                case MouseEvent.MOUSE_PRESSED:
                case MouseEvent.MOUSE_RELEASED:
                case MouseEvent.MOUSE_MOVED:
                case MouseEvent.MOUSE_DRAGGED:

                case InputMethodEvent.INPUT_METHOD_TEXT_CHANGED:
                case InputMethodEvent.CARET_POSITION_CHANGED:
                    SessionExpiryHandle.getInstance().restartSessionTimeoutTimer();

                default:
                    break;
            }
        }

        public ActivityEventQueue(MarkVisionFrame frame)
        {
            super();
            this.frame = frame;
        }
    }

    /**
     * A correct password closes the dialog and sets up the session timer again, while Cancel shuts
     * the whole application down.
     */
    public static class SessionExpirationDialog
        extends MVPDialog
    {
        JPasswordField _password;
        String _currentUserName;
        final MarkVisionFrame frame;

        /**
         * Called when the dialog is closing
         */
        public void onDialogClose()
        {
            // The Cancel button calls this, so dismissing the dialog ends the application through
            // the frame's shutDown.
            frame.shutDown();
        }

        private void buildScreen()
        {
            setTitle(LABELS.getString("EnterPassword"));
            setModal(true);
            setResizable(false);

            MVPLabel instructions = new MVPLabel("CurrentSessionExpiredReenterPassword");
            JPanel instructionPanel = new JPanel(new FlowLayout());
            instructionPanel.add(instructions);

            MVPLabel passwordLabel = new MVPLabel("Password", 11, _password);
            JPanel passwordPanel = new JPanel(new FlowLayout());
            passwordPanel.add(passwordLabel);
            passwordPanel.add(_password);

            MVPButton ok = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
            ok.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onOk();
                }
            });

            MVPButton cancel = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
            cancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onDialogClose();
                }
            });

            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(ok);
            buttonPanel.add(cancel);

            JPanel contentPanel = (JPanel)getContentPane();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(instructionPanel, BorderLayout.NORTH);
            contentPanel.add(passwordPanel, BorderLayout.CENTER);
            contentPanel.add(buttonPanel, BorderLayout.SOUTH);

            pack();
            setLocationRelativeTo(frame);
        }

        private void onOk()
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The login call is handed to post. The wait cursor set here is reset through
            // invokeLater once the result has been checked.
            frame._conduit.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Logs back in as the user resolved in the constructor with the typed
                        // password; the result's "state" child tells whether it succeeded.
                        Element result = frame._conduit.callRule("SetCurrentUser", new ListElem().add(_currentUserName)
                                                                 .add(String.valueOf(_password.getPassword())));
                        boolean loggedInSuccessfully = result.getChild("state").booleanValue();
                        if (loggedInSuccessfully)
                        {
                            hide();
                            dispose();
                            frame.setupSessionTimeout();
                        }
                        else
                        {
                            // A rejected password and a RuleException both lead to the error
                            // prompt. On the exception path the invokeLater reset is skipped, but
                            // displayBadPasswordDialog resets the cursor itself.
                            displayBadPasswordDialog();
                        }
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        });
                    }
                    catch (RuleException re)
                    {
                        displayBadPasswordDialog();
                    }
                }
            });
        }

        final void displayBadPasswordDialog()
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The dialog is hidden while the error message is showing, then reopened for another
            // try.
            hide();
            JOptionPane.showMessageDialog(frame, LABELS.getString("PasswordDoesNotMatch"), LABELS.getString("Error"), JOptionPane.ERROR_MESSAGE);
            show();
        }

        /**
         * Constructs a new SessionExpirationDialog
         *
         * @param frame Frame that called this dialog
         */
        private SessionExpirationDialog(MarkVisionFrame frame)
        {
            super(frame);

            this.frame = frame;

            // 17 is the password field's column count.
            _password = new JPasswordField(17);

            {
                try
                {
                    // Normally uses the current user's account name; if GetCurrentUser fails, it
                    // uses the name of the accounts' administrator. If every lookup fails,
                    // _currentUserName stays null and the failure is only printed.
                    Element userResult = frame._conduit.callRule("GetCurrentUser");
                    _currentUserName = frame._conduit.callMethod(userResult.stringValue(), "getName").stringValue();
                }
                catch (RuleException re)
                {
                    try
                    {
                        String accounts = frame._conduit.callRule("GetAccounts").stringValue();
                        Element adminResult = frame._conduit.callMethod(accounts, "getAdmin");
                        _currentUserName = frame._conduit.callMethod(adminResult.stringValue(), "getName").stringValue();
                    }
                    catch (RuleException exp)
                    {
                        System.out.println("Administrator Login Failed: " + exp.getDetail());
                    }
                    catch (MethodException mex)
                    {
                        System.out.println("Administrator Login Failed: " + mex.getDetail());
                    }
                }
                catch (MethodException me)
                {
                    System.out.println("Method Call Failed: " + me.getMessage());
                }
            }

            // Built last because the screen uses _password and frame, which are set above.
            buildScreen();
        }
    }
}
