/*
 * Builds the welcome page of a setup wizard and tracks which setup steps the user has chosen. The
 * constructor stores the caller's extra info and calls buildPanel, which lays out a splash image,
 * intro text, and one checkbox per step key read from core configuration under STEPS_KEY.
 * initialize must run after that: it registers with the task enumerator, hides checkboxes for
 * steps the user may not use, and preselects the rest from configured values. _selectedSteps is
 * shared by initialize, itemStateChanged and getSelectedSteps, and eventOccurred fires with code 9
 * or 10 when the selection becomes empty or non-empty.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class WelcomePanel extends MVPanel implements ItemListener, TaskListener
{
    /**
     * The keys that core returns for this prefix are used directly as step names, and
     * "SetupWizard.Options." plus a step name holds that step's default selection.
     */
    final static String STEPS_KEY   = "SetupWizard.Options";
    /**
     * Folder name that must appear in the user's folder list, or in the list of the user's first
     * group, before the Folders step is shown.
     */
    final static String ROOT_FOLDER = "rootFolder._folders.folders:0";
    
    /**
     * Checkboxes in the order buildPanel creates them, one per step key, and initialize walks them
     * in the same order.
     */
    protected Vector        _stepCheckBoxVector = new Vector(5, 1);
    /**
     * Names of the currently selected steps, without duplicates because every change goes through
     * addSelectedSteps.
     */
    protected Vector        _selectedSteps      = new Vector(5, 1);
    
    SortedSet         _allTasks = new TreeSet(); 
    /**
     * Reassigned for each privilege token in hasPrivilege, because an Enumeration cannot be
     * rewound.
     */
    Enumeration       _enumAllTask;
    TaskEnumerator    _enumerator;
    
    MVPCheckBox       _setupDisableCheckBox;
    /**
     * The constructor replaces this table, and buildPanel reads the "font" and "setupDisable"
     * entries from it.
     */
    Hashtable         _extraInfo = new Hashtable(3);
    
    /**
     * Task callbacks are ignored, so the task list is read only once, when initialize checks
     * privileges.
     */
    public void addTask(Task task) { }
    
    public String getTitle()
    {
        return VisualProxy._labels.getString("MarkVisionSetup");
    }
    
    /**
     * Gets the vector of steps that are selected
     * 
     * @return vector of setup steps
     */
    
    public Vector getSelectedSteps()
    {
        // Walks the configured keys rather than _selectedSteps, so the result follows
        // configuration order, not click order. With keys A, B, C and clicks on C then A, the
        // result is [A, C].
        Vector setupKeys = new Vector();
        Enumeration e = VisualProxy._core.getKeys(STEPS_KEY);
        
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            
            if (_selectedSteps.contains(key))
            {
                setupKeys.add(key);
            }
        }
        
        return setupKeys;
    }
    
    /**
     * Initialize the panel
     */
    public void initialize() 
    {
        // add ourselves to the task enumerater
        _enumerator = TaskEnumerator.getInstance(_conduit);
        // Registering first gives hasPrivilege the enumerator it queries through getTasks.
        _enumerator.addListener(this);
        
        /*
         * Check the task privileges of each setup step to see if the step
         * is available to the current user.
         */
        
        MVPCheckBox checkBox;
        
        // for each step
        for (Iterator it = _stepCheckBoxVector.iterator(); it.hasNext(); ) 
        {
            checkBox = (MVPCheckBox)it.next();
            // Removes the "Setup." prefix that buildPanel put on the label id, which yields the
            // configured step key again.
            String step = checkBox.getLabelLookUpId().substring("Setup.".length());
            boolean enabled = hasPrivilege(step);
            
            // The Folders step also needs root folder access, and those remote calls are made only
            // when the privilege check has already passed.
            if (step.equals("Folders"))
            {
                if (enabled) 
                {
                    enabled = hasRightFolderAccess();
                }
            }
            
            if (enabled)
            {
                String tmp = "SetupWizard.Options." + step;
                // Boolean parsing selects the box only for the text "true" in any letter case; any
                // other value, including null, leaves it unselected.
                boolean isSelected = new Boolean(VisualProxy._core.getValue(tmp)).booleanValue();
                checkBox.setSelected(isSelected);
                // The listener is attached after setSelected, so the initial state fires no
                // itemStateChanged and sends no selection events.
                checkBox.addItemListener(this);
                addSelectedSteps(step, isSelected);
            }
            else
            {
                System.out.println("You do not have right to access: " + step);
                // A hidden box gets no listener and is never added to _selectedSteps, so it cannot
                // affect the selection count.
                checkBox.setVisible(false);
            }        
        }    
    }
    
    /**
     * Called when a step checkbox changes; signals when the selection
     * becomes empty or non-empty again
     */
    
    public void itemStateChanged(final ItemEvent event)
    {
        MVPCheckBox checkBox = (MVPCheckBox)event.getItemSelectable();
        // Compares the size before and after the update. Unchecking the only selected step goes
        // from 1 to 0 and posts code 9, checking a step when none were selected goes from 0 to 1
        // and posts code 10, and a change such as 2 to 3 posts nothing.
        int oldSize = _selectedSteps.size();
        addSelectedSteps(checkBox.getLabelLookUpId().substring("Setup.".length()), checkBox.isSelected());
        int size = _selectedSteps.size();
        
        if ((oldSize != 0) && (size == 0))
        {
            // invokeLater posts the notification to run after the current item event has finished,
            // with an empty string as the message.
            SwingUtilities.invokeLater(new Runnable() { public void run() { eventOccurred(WelcomePanel.this, new String(), 9); } });
        }
        else if ((oldSize == 0) && (size != 0))
        {
            SwingUtilities.invokeLater(new Runnable() { public void run() { eventOccurred(WelcomePanel.this, new String(), 10); } });
        }
    }
    
    public void removeTask(Task task) {}
    
    public void updateTask(Task task) {}
    
    /**
     * Adds or removes the key so that _selectedSteps acts as a set. Adding a key that is already
     * present, or removing one that is absent, changes nothing.
     */
    private void addSelectedSteps(String key, boolean isSelected)
    {
        if (isSelected)
        {
            if (!_selectedSteps.contains(key))
            {
                _selectedSteps.add(key);
            }
        }
        else
        {
            if (_selectedSteps.contains(key))
            {
                _selectedSteps.remove(key);
            }
        }
    }
    
    /**
     * Builds the panel UI
     */
    
    private void buildPanel()
    {
        this.setLayout(new BorderLayout(0, 0));
        this.setBackground(Color.white);

        // label fonts
        Font contentFont = (Font)_extraInfo.get("font");        
        // The content size is capped at 12 points, so 14 becomes 12 and 10 stays 10. This size
        // applies to both the intro text and the step checkboxes.
        int contentFontSize = contentFont.getSize();
        
        if (contentFontSize > 12)
        {
            contentFontSize = 12;
        }
        
        // create the image panel for the back ground of the wizard panels
        JPanel welcomePanel = new JPanel(new BorderLayout());
        JPanel stepsPanel   = new JPanel();
        
        // get the image
        ImageIcon splashImage = null;
        try
        {
            splashImage = new ImageIcon(ImageLoader.getImage("/graphics/splash.gif"));
        }
        catch (IOException ioe)
        {
        }
        
        // create panel to house logo image
        JLabel logoJPanel  = new JLabel(splashImage, SwingConstants.LEFT);
        welcomePanel.setBackground(Color.white);
        welcomePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        welcomePanel.add(logoJPanel, BorderLayout.CENTER);
        this.add(welcomePanel, BorderLayout.NORTH);
        
        // panel holding the steps panel
        JPanel pageJPanel = new JPanel(new BorderLayout());
        pageJPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
    
        stepsPanel.setLayout(gbl);
        // Paints four light grey bars, each 5 pixels thick and inset 5 pixels from the edge, which
        // form a frame. getBorderInsets reserves 5 pixels on every side for it.
        stepsPanel.setBorder(new Border()
            {
                public    void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height)
                {
                    graphics.setColor(new Color(224, 224, 224));
                    graphics.fillRect(x+5, y+5, width-10, 5);
                    graphics.fillRect(width-10, y+5, 5, height-10);
                    graphics.fillRect(x+5, height-10, width-10, 5);
                    graphics.fillRect(x+5, y+5, 5, height-10);
                }
                
            public      Insets getBorderInsets(Component c) { return new Insets(5, 5, 5, 5); }
            
            public        boolean isBorderOpaque() { return true; }
            });
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        
        // description text
        JPanel msgPanel = new JPanel(new BorderLayout());
        // Builds two paragraphs, each indented by four spaces and separated by a newline.
        String introMsg = "    ";
        introMsg    += VisualProxy._labels.getString("SetupDescr.MVPIntroduction");
        introMsg    += "\n";
        introMsg    += "    ";
        introMsg    += VisualProxy._labels.getString("SetupDescr.SetupIntroduction");
        JTextPane txtPane = new JTextPane();
        txtPane.setBackground(msgPanel.getBackground());
        txtPane.setEditable(false);
        txtPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        String regular = "regular";
        
        // create the default message text
        Style regularStyle = txtPane.addStyle(regular, 
            StyleContext.getDefaultStyleContext().getStyle(
             StyleContext.DEFAULT_STYLE));
        
        // add the text, font, & background to the style
        StyleConstants.setFontSize(regularStyle, contentFontSize); 
        StyleConstants.setFontFamily(regularStyle, contentFont.getFamily()); 
        StyleConstants.setBackground(regularStyle, msgPanel.getBackground()); 
        
        Document doc = txtPane.getDocument();
        try 
        {
            doc.insertString(doc.getLength(), introMsg, txtPane.getStyle(regular));
        }
        catch (BadLocationException ble)
        {
            System.err.println("Couldn't insert initial text.");
        }
        
        JScrollPane msgBox = new JScrollPane(txtPane);
        msgBox.setBorder(BorderFactory.createEmptyBorder());
        msgBox.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        msgBox.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        msgBox.setBorder(BorderFactory.createEmptyBorder());
        // The text box is exactly as wide as the splash image minus 25 pixels and 150 pixels high.
        // Its preferred, minimum and maximum sizes are equal, so the layout cannot resize it.
        Dimension msgSize = new Dimension(splashImage.getIconWidth() - 25, 150);
        msgBox.setPreferredSize(msgSize);
        msgBox.setMaximumSize(msgSize);
        msgBox.setMinimumSize(msgSize);
        // Moving the caret to the start makes the scroll pane show the top of the text rather than
        // the end that insertString left it at.
        txtPane.setCaretPosition(0);
        msgPanel.add(msgBox, BorderLayout.CENTER);
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 10, 10, 5);
        stepsPanel.add(msgPanel, c);
        
        // welcome panel checkboxes
        JPanel checkboxPanel = new JPanel(new GridBagLayout());
        GridBagConstraints checkboxPanelC = new GridBagConstraints();
        checkboxPanelC.weightx = 1.0;
        checkboxPanelC.weighty = 0.0;
        checkboxPanelC.fill = GridBagConstraints.HORIZONTAL;
        checkboxPanelC.anchor = GridBagConstraints.NORTHWEST;
        checkboxPanelC.gridx = 0;
        checkboxPanelC.gridy = 0;
        checkboxPanelC.insets = new Insets(0, 30, 0, 0);
        
        // A blank label takes row 0, and each checkbox increments gridy before it is added, so the
        // n steps fill rows 1 to n.
        checkboxPanel.add(new JLabel("   "), checkboxPanelC);
        
        // add a checkbox to the panel for each option in core
        Enumeration keys = VisualProxy._core.getKeys(STEPS_KEY);
        
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String prefix = "Setup.";
            // The "Setup." prefix builds the label lookup id, and initialize and itemStateChanged
            // strip the same prefix to recover the step key.
            MVPCheckBox checkBox = new MVPCheckBox(prefix + key, false);
            checkBox.setFont(new Font(contentFont.getFontName(), contentFont.getStyle(), contentFontSize));
            _stepCheckBoxVector.add(checkBox);
            checkboxPanelC.gridy++;
            checkboxPanelC.weightx = 1.0;
            checkboxPanel.add(checkBox, checkboxPanelC);
        }
        
        c.gridy++;
        c.weighty = 0.0;
        c.insets = new Insets(0, 20, 5, 20);
        stepsPanel.add(checkboxPanel, c);
        c.gridy++;
        // This filler label alone has weighty 1.0, so it takes all extra vertical space and keeps
        // the text and checkboxes at the top.
        c.weighty = 1.0;
        stepsPanel.add(new JLabel("   "), c);
        
        pageJPanel.add(stepsPanel, BorderLayout.CENTER);
        this.add(pageJPanel, BorderLayout.CENTER);
        
        // show the setup wizard option
        JPanel msgPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 30, 0));
        // The disable checkbox comes from the caller through extraInfo and sits at the bottom of
        // the page.
        _setupDisableCheckBox = (MVPCheckBox)_extraInfo.get("setupDisable");
        msgPanel2.add(_setupDisableCheckBox);
        this.add(msgPanel2, BorderLayout.SOUTH);
    }
    
    /**
     * Copies the string value of each child into a set and tests membership, so an empty folder
     * list returns false.
     */
    private boolean hasFolder(ListElem folderList, String rootFolder)
    {
        boolean gotIt = false;
        Enumeration en = folderList.getChildren();
        Set folders = new TreeSet();
        
        while (en.hasMoreElements())
        {
            StringElem f = (StringElem)en.nextElement();
            folders.add(f.stringValue());
        }
        
        gotIt = folders.contains(rootFolder);
        
        return gotIt;
    }
    
    /**
     * Reads the ';'-separated task PRs configured for a step and checks
     * that the user has access to all of them.
     */
    private boolean hasPrivilege(String step)
    {
        // Each ';'-separated token is a task id, and the step is allowed only if every id matches
        // an accessible task. With the value "A;B", where A is accessible and B is missing, the
        // loop stops at B and returns false. A value with no tokens leaves the result false.
        boolean  bole = false;
        
        String myPR = "SetupWizard.Panels." + step + ".privilege";
        try
        {
            String prString = VisualProxy._core.getValue(myPR);
            StringTokenizer tokens = new StringTokenizer(prString,";");
            
            while (tokens.hasMoreTokens())
            {
                bole = false;
                String tempTask = tokens.nextToken();
                
                // The task list is fetched again for each token, because the previous token's scan
                // used up the enumeration.
                _enumAllTask = _enumerator.getTasks().elements();
                
                while( _enumAllTask.hasMoreElements() )
                {                    
                    Task task = ( Task ) ( _enumAllTask.nextElement() );
                    
                    if( task.getId().equals(tempTask) && task.isAccessible() )
                    {
                        bole = true;
                        break;
                    }
                }                   
                
                if( bole == false ) // if user doesn't have this Task PR, return false to user.
                    break;                                           
            }
        }
        catch (MissingResourceException mre)
        {
            // if there is no value then give them privilege becuase 
            // a missing value means there is no PR 
            bole = true; 
        }
        return bole;
    }
    
    /**
     * Asks the conduit for the current user's folders and, if the root folder is not among them,
     * checks the folders of the first group returned by getGroups. If getting the user fails,
     * access is granted. If a later call fails, the result is whatever was found before the
     * failure.
     */
    private boolean hasRightFolderAccess()
    {
        boolean hasFolder = false;
        
        try
        {  
            String name = _conduit.callRule("GetCurrentUser").stringValue();
            // This empty list is only a placeholder, and the folder list returned by the conduit
            // replaces it.
            ListElem fList = new ListElem();
            
            try
            {
                fList = (ListElem)_conduit.callMethod(name, "getFolders");

                // check for folder
                hasFolder = hasFolder(fList, ROOT_FOLDER);

                if (!hasFolder)
                {
                    Element egList = _conduit.callMethod(name, "getGroups");

                    // Only the first group is checked, and a user with no groups keeps the result
                    // from the user's own folders.
                    if (egList.getNumChildren() > 0)
                    {
                        name = egList.getChild(0).stringValue();

                        fList = (ListElem)_conduit.callMethod(name, "getFolders");

                        hasFolder = hasFolder(fList, ROOT_FOLDER);
                    }
                }
            }
            catch (OutputConduitException oce)
            {       
            }
        }
        catch (OutputConduitException oce)
        {
            hasFolder = true;
        }
        
        return hasFolder;
    }
    
    public WelcomePanel(OutputConduit conduit, Hashtable extraInfo)
    {
        super(conduit);
        // The assignment has to come before buildPanel, which reads the font and the disable
        // checkbox from this table.
        _extraInfo = extraInfo;
        buildPanel();
    }  

}
