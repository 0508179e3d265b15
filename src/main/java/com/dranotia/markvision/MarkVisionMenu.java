package com.dranotia.markvision;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.AccessibilityHelper;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedLinkedList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class creates and manages the main menu in MarkVision Professional.
 * It determines the structure of the menu bar, creates submenus, and adds
 * menu items to submenus.
 */
class MarkVisionMenu extends JMenuBar implements MVEventSource, TaskListener {
    /* Costants */
    /** Used to determine whether we need to explicitly paint the menu background
     * to a color other then the default color.
     */
    private static final boolean MODIFY_MENU_BACKGROUND =
        System.getProperty("java.vm.version").startsWith("1.4.1") &&
        System.getProperty("os.name").indexOf("XP") != -1;

    /** The MarkVision configuration resource. */
    private static final ConfigResource MV_CONFIG = ConfigResourceManager.getConfigResource("MarkVision");

    /** Global localized strings resource. */
    private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

    /** Delimiter between the menu and sub-menu datainfo. */
    private static final String TASK_DELIMITER = "\t";
    /** Delimiter between the position and label datainfo. */
    private static final String SUBTASK_DELIMITER = "\n";

    /* Fields */
    /** The OutputConduit instance for this menu. */
    private OutputConduit _conduit;
    /** The TaskEnumerator instance for this MVFrame's Conduit, used for
     * maintaining a local list of the tasks for this Frame.
     */
    private TaskEnumerator _enumerator;
    /** The MVEventHandler for this class. */
    private MVEventHandler _handler = new MVEventHandler();
    /** The list of all enabled tasks for this ConduitFrame (combo box in MarkVisionFrame). */
    private VisualProxy _allTasksList;
    /** The mapping between task ids and menu keys for this MarkVisionMenu's Conduit. */
    private Map _menuKeys = new HashMap(20);
    /** The mapping between task-id patterns and menu keys for this MarkVisionMenu's
     * Conduit for patterns of form: task-id + <a char>*
     */
    private Map _patternMenuKeys = new HashMap(5);
    /** The tasks for each pattern for this MarkVisionMenu's Conduit for patterns of form:
     * task-id + <a char>*
     */
    private Map _patternTasks = new HashMap(5);
    /** The list of tasks for this MarkVisionMenu's Conduit. */
    private List _tasks = new ArrayList(125);

    /** Initializes the menu. */
    private void initialize() {
        // Applied only when the JVM version starts with 1.4.1 and the OS name contains "XP";
        // otherwise the look-and-feel default background is kept.
        if (MODIFY_MENU_BACKGROUND)
            setBackground(UIManager.getColor("ToolBar.background"));
        // Clears components and all three key maps, because initialize is rerun on event 14 and
        // stale entries would otherwise place items under menus that no longer exist.
        removeAll();
        _menuKeys.clear();
        _patternMenuKeys.clear();
        _patternTasks.clear();

        JMenu menu = new JMenu(LABELS.getString("MarkVision"));
        fixMenuBackground(menu);
        // The File-style menu takes section 0, placement 0 so configured top-level menus sort
        // after it in addMenuItem's placement scan.
        menu.putClientProperty("section", new Integer(0));
        menu.putClientProperty("placement", new Integer(0));
        AccessibilityHelper.setAccessibleInfo("MarkVision", true, menu);
        JMenuItem exitItem = new JMenuItem(LABELS.getString("Exit"));
        // Section 100 keeps Exit after any item placed into this menu, as long as configured
        // sections stay below 100.
        exitItem.putClientProperty("section", new Integer(100));
        exitItem.putClientProperty("placement", new Integer(0));
        AccessibilityHelper.setAccessibleInfo("Exit", true, exitItem);
        exitItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((MarkVisionFrame)getTopLevelAncestor()).confirmClose();
                }
        });
        menu.add(exitItem);
        this.add(menu);

        // The task list is inserted into the menu bar and wired both ways on event id 1, so a
        // selection in either one is mirrored to the other.
        // Made once: built again (event 14), the menu keeps the list that was told the current task.
        if (_allTasksList == null) {
            _allTasksList = _conduit.requestVisualProxy("markvision.MarkVisionTaskList");
            _allTasksList.registerForEvent(1, this);
            this.registerForEvent(1, _allTasksList);
        }
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        panel.add((Component)_allTasksList);
        // This panel stays the last menu-bar component; the scan in addMenuItem stops at
        // getMenuCount() - 1 so it never casts this panel to a menu.
        add(panel);

        // Must run before the pattern loop below, because it fills _menuKeys and _patternMenuKeys
        // from the "Menu" configuration tree.
        getMenuKeys("Menu", "");

        //get the 'none' items first
        Iterator i = _patternMenuKeys.keySet().iterator();
        while (i.hasNext()) {
            String id = (String)i.next();
            _patternTasks.put(id, new LinkedList());
            // Each pattern menu starts with a disabled "None" placeholder, which is removed once a
            // real matching task arrives.
            addMenuItem(new Task(id + "None", LABELS.getString("None"), null, true));
        }

        // The listener is registered before the existing tasks are read, so a task added in
        // between is not missed; a duplicate is tolerated because updateTask removes and re-adds.
        _enumerator.addListener(this);
        Enumeration tasks = _enumerator.getTasks().elements();
        while (tasks.hasMoreElements())
            this.addTask((Task)tasks.nextElement());
    }

    /** Fix background.
     *
     * A non null component is being passed in but a type of JMenuItem is being
     * declared so that a JMenu or JMenuItem can be passed in without requiring
     * duplicated code.
     *
     * @param component which component to fix...
     */
    private void fixMenuBackground(JMenuItem component) {

        if (MODIFY_MENU_BACKGROUND) {
            component.setBackground(UIManager.getColor("ToolBar.background"));
        }
    }

    /** @see TaskListener#addTask(Task) */
    public void addTask(Task task) {
        updateTask(task);
    }

    /**
     * See MVEventSource documentation.
     */
    public boolean eventOccurred(Object source, Object arg, int eventId) {
        if (_handler.eventOccurred(source, arg, eventId)) {
            // Event 14 rebuilds the whole menu on the event thread, because it may arrive from
            // another thread.
            if (eventId == 14) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            initialize();
                            invalidate();
                            repaint();
                        }
                });
            }
            return true;
        }
        // Events not claimed by this menu's handler are forwarded to the task list.
        _allTasksList.eventOccurred(source, arg, eventId);
        return false;
    }

    /** See MVEventSource documentation. */
    public void registerForEvent(int eventId, MVEventListener listener) {
        _handler.registerForEvent(eventId, listener);
    }

    /** @see TaskListener#removeTask(Task) */
    public void removeTask(Task task) {
        if (task.isAccessible()) {
            final Task t = task;
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        removeMenuItem(t);
                        // If the removed task is showing in the task list, selection falls back to
                        // "HomeTask" before the item is dropped.
                        if (((MarkVisionTaskList)_allTasksList).getSelectedItem().equals(t))
                            eventOccurred(this, "HomeTask", 1);
                        _tasks.remove(t);
                    }
            });
        }
    }

    /**
     * See MVEventSource documentation.
     */
    public void unregisterForEvent(int eventId, MVEventListener listener) {
        _handler.unregisterForEvent(eventId, listener);
    }

    /** @see TaskListener#updateTask(Task) */
    public void updateTask(Task task) {
        // Only accessible tasks get menu entries; all menu changes are queued onto the Swing event
        // thread.
        if (task.isAccessible()) {
            final Task t = task;
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // A task already present is removed and re-added so that a changed title
                        // or position is placed again.
                        if (_tasks.indexOf(t) == -1)
                            addMenuItem(t);
                        else {
                            removeMenuItem(t);
                            addMenuItem(t);
                        }
                    }
            });
        }
    }

    /**
     * Adds a menu item to the main menu.  It places it in the menu
     * according to the data that is stored in the task properties file.
     * @param task The menu item to be added.
     */
    protected void addMenuItem(Task task) {
        String menuKey = null;
        JMenuItem menuItem = null;
        boolean isEnabled = true;

        // determine if this is a task and needs '...' appended after it.
        if (_menuKeys.containsKey(task.getId()))
            menuKey = (String)_menuKeys.get(task.getId());
        String provider = "";
        try {
            // A missing provider entry leaves the empty string, which never matches the
            // TaskProvider test below.
            provider = MV_CONFIG.getValue("Tasks." + task.getId() + ".provider");
        } catch (MissingResourceException e) {}
        // Tasks from a TaskProvider, other than message and help providers, get "..." appended.
        // When menuKey is null it stays null, so such a task gets no menu item.
        if (provider.endsWith("TaskProvider") &&
            !provider.startsWith("MessageTaskProvider") &&
            !provider.startsWith("HelpTaskProvider")) {
            if (menuKey != null)
                menuKey += "...";
        } else {
            Iterator i = _patternMenuKeys.keySet().iterator();
            // Only the first pattern whose id prefixes the task id is used; the task title becomes
            // the item name, so pattern items are labelled by title.
            while (i.hasNext() && menuKey == null) {
                String id = (String)i.next();
                if (task.getId().startsWith(id)) {
                    String menuIndex = (String)_patternMenuKeys.get(id);
                    menuKey = menuIndex + task.getTitle();
                    LinkedList tasks = (LinkedList)_patternTasks.get(id);
                    // The "None" placeholder is dropped as soon as a real task joins its pattern
                    // list.
                    if (tasks.size() == 1 && ((Task)tasks.getFirst()).getId().equals(id + "None"))
                        removeMenuItem((Task)tasks.getFirst());
                    tasks.add(task);
                    // The "None" placeholder itself is added disabled.
                    isEnabled = !task.getId().equals(id + "None");
                }
            }
        }

        // if this task's menu position is not in the file continue
        if (menuKey != null) {
           StringTokenizer parser = new StringTokenizer(menuKey, TASK_DELIMITER);
           // menuKey has the form "section.placement\nname" per level, with levels joined by tabs;
           // for example "2.1\nTools\t0.3\nScan" puts Scan at 0.3 inside Tools at 2.1.
           StringTokenizer taskData = new StringTokenizer(parser.nextToken(), SUBTASK_DELIMITER);
           String position = taskData.nextToken();
           String name = taskData.nextToken();
           String label = LABELS.getString(name);
           // The position must contain a '.'; otherwise substring throws.
           Integer section = new Integer(position.substring(0, position.indexOf(".")));
           Integer placement = new Integer(position.substring(position.indexOf(".") + 1));

           int i;
           // check each menu in the main menu
           for (i = 0; i < getMenuCount() - 1 && menuItem == null; i++) {
               JMenu subMenu = getMenu(i);
               Integer menuSection = (Integer)subMenu.getClientProperty("section");
               Integer menuPlacement = (Integer)subMenu.getClientProperty("placement");
               // Labels may differ only by a trailing "(X)" mnemonic suffix; see
               // EqualsExceptForHotKey.
               if (menuSection.equals(section) && menuPlacement.equals(placement) && EqualsExceptForHotKey(label, subMenu.getText()))
                    // item goes in this menu
                    menuItem = addMenuItem(subMenu, parser);
               else if (section.intValue() < menuSection.intValue() ||
                        (section.equals(menuSection) && placement.intValue() <= menuPlacement.intValue()))
                    // there is no submenu for this item, break out now to add it directly to the main menu
                    break;
            }

            // there was no submenu for this item, so add it here
            if (menuItem == null) {
                JMenu subMenu = new JMenu(label);
                fixMenuBackground(subMenu);
                subMenu.putClientProperty("section", section);
                subMenu.putClientProperty("placement", placement);
                AccessibilityHelper.setAccessibleInfo(name, true, subMenu);
                // Inserted at index i so the top-level order stays sorted.
                this.add(subMenu, i);
                this.revalidate();
                menuItem = addMenuItem(subMenu, parser);
            }
        }

        // only add if item was added in the previous block (it will not be added if there was no menu position in the file)
        if (menuItem != null) {
            // The item is stored on the task so removeMenuItem can find it later.
            task.put("menuItem", menuItem);
           // there may be an icon to go with this menu item
            menuItem.setIcon(task.getIcon());
            menuItem.setEnabled(isEnabled);
            final AbstractButton finalItem = menuItem;
            final Task finalTask = task;
            finalItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A menu click is reported as event 1 with the task id, the same form the task
                    // list uses.
                    eventOccurred(MarkVisionMenu.this, finalTask.getId(), 1);
                }
            });
            // add the item to the internal list
            _tasks.add(task);
        }
    }

    /**
     * True when the strings are equal, or when s2 is s1 followed by a one-uppercase-letter hotkey
     * in parentheses, for example s1 "File" and s2 "File(F)". Anything after ')' is ignored.
     */
    protected boolean EqualsExceptForHotKey(String s1, String s2)
    {
        if (s1.equals(s2))
            return true;

        int i1 = s2.indexOf('(');
        // A '(' at index 0 or absent means there is no prefix to compare.
        if (i1 < 1)
            return false;

        int i2 = s2.indexOf(')');
        if (i2 != -1 && i2 == i1 + 2 && Character.isUpperCase(s2.charAt(i1 + 1)))
            if (s1.equals(s2.substring(0, i1)))
                return true;

        return false;
    }

    /**
     * Removes a menu item from the main menu.
     * @param task The menu item to be removed.
     */
    protected void removeMenuItem(Task task) {
        JMenuItem menuItem = (JMenuItem)task.get("menuItem");

        // Tasks without a direct menu key are pattern tasks. When the last real one goes, the
        // "None" placeholder is restored.
        if (!_menuKeys.containsKey(task.getId())) {
            // this is not a menu item, so remove it from the "patternTasks"
            Iterator i = _patternMenuKeys.keySet().iterator();
            while (i.hasNext()) {
                String id = (String)i.next();
                if (task.getId().startsWith(id)) {
                    LinkedList tasks = (LinkedList)_patternTasks.get(id);
                    tasks.remove(task);
                    if (!task.getId().equals(id + "None") && tasks.size() == 0)
                        addMenuItem(new Task(id + "None", LABELS.getString("None"), null, true));
                }
            }
        }

        if (menuItem == null)
            return;

        JMenu menu = null;
        // Walks upward, removing the item and then any submenu it leaves empty, but it stops at a
        // top-level menu.
        do {
            Object parent = menuItem.getAccessibleContext().getAccessibleParent();
            // On newer Java the accessible parent of a menu item is the popup of its menu, which that menu invokes.
            menu = (JMenu)((parent instanceof JPopupMenu) ? ((JPopupMenu)parent).getInvoker() : parent);
            if (menu != null) {
                for (int i = 0; i < menu.getMenuComponentCount(); i++) {
                    if (menu.getMenuComponent(i) == menuItem) {
                        // If the item is bracketed by separators or menu ends, one adjacent
                        // separator is removed too, so no doubled or dangling separator remains.
                        if ((i == 0 || menu.getMenuComponent(i - 1) instanceof JSeparator) &&
                            (i == menu.getMenuComponentCount() - 1 || menu.getMenuComponent(i + 1) instanceof JSeparator)) {
                            if (i > 0)
                                menu.remove(i - 1);
                            else if (i < menu.getMenuComponentCount() - 1)
                                menu.remove(i + 1);
                        }
                        break;
                    }
                }

                menu.remove(menuItem);
                menuItem = menu;
            }
        } while (menu != null && !menu.isTopLevelMenu() && menu.getMenuComponentCount() == 0);
    }

   /** See MVEventSource documentation. */
    protected void shutDown() {
        _enumerator.removeListener(this);
        _allTasksList.shutDown();
    }

    /**
     * Adds a menu item to a menu in the main menu.  It places it in the menu
     * according to the data that is stored in the task properties file.
     * Recursively adds submenus.
     * @param menu The menu where the item is to be added.
     * @param data Tokenizer containing all of the menus not yet added to the main menu.
     * @return The item added.
     */
    private JMenuItem addMenuItem(JMenu menu, StringTokenizer data) {
        // Consumes one tab-delimited level per call; recursion continues while tokens remain.
        StringTokenizer taskData = new StringTokenizer(data.nextToken(), SUBTASK_DELIMITER);
        String position = taskData.nextToken();
        String name = taskData.nextToken();
        String label = new String();
        int i;
        // A "..." in the name is stripped before the label lookup and then put back on the label.
        if ((i = name.indexOf("...")) != -1) {
            name = name.substring(0, i);
            label = LABELS.getString(name) + "...";
        }
        // if item is in a "dynamic menu"
        else if (menu.getText().equals(LABELS.getString("CustomTables"))  ||
                 menu.getText().equals(LABELS.getString("CustomViews"))   ||
                 menu.getText().equals(LABELS.getString("ApplicationLinks")))
            label = name;
        else
            label = LABELS.getString(name);

        Integer section = new Integer(position.substring(0, position.indexOf(".")));
        Integer placement = new Integer(position.substring(position.indexOf(".") + 1));
        int index;                 //  index in menu where this item should be placed
        boolean preceedingSeparator = false;   //  true if a separator should precede this item's position
        Integer lastSection = new Integer(section.intValue()); //  menu section of the preceding item in the menu
        Integer nextSection = new Integer(section.intValue()); //  menu section of the next item in the menu
        Component[] menuItems = menu.getMenuComponents();

        // Finds the insert index by section, then placement, then label. Separators mark section
        // boundaries.
        for (i = 0; i < menuItems.length; i++) {
            // separator
            if (menuItems[i] instanceof JSeparator) {
                if (section.intValue() > lastSection.intValue())
                    // the separator is before this item
                    preceedingSeparator = true;
                else
                    // last separator is after where we should be
                    break;
            }
            else {
                JMenuItem item = (JMenuItem)menuItems[i];
                Integer itemSection = (Integer)item.getClientProperty("section");
                Integer itemPlacement = (Integer)item.getClientProperty("placement");
                if (itemSection.equals(section) && itemPlacement.equals(placement) && EqualsExceptForHotKey(label, item.getText())) {
                    //  this menu will be placed at this location
                    try {
                        // A matching item that is not a JMenu throws ClassCastException. It is
                        // then treated as a non-match, and a new sibling is inserted after it.
                        return addMenuItem((JMenu)item, data);
                    } catch (ClassCastException e) {
                        // menu item at this location is not a sub-menu, drop to the bottom of the while loop
                    }
                }
                else if ((section.intValue() < itemSection.intValue()) ||
                         (section.equals(itemSection) &&
                          ((placement.intValue() < itemPlacement.intValue() ||
                           (placement.intValue() == itemPlacement.intValue() &&
                            SortedLinkedList.compare(label, item.getText(), true) < 0)))))  {
                    // this is where the item should be placed and the menu does not exist
                    nextSection = itemSection;
                    break;
                }

                lastSection = itemSection;
                preceedingSeparator = false;
            }
        }
        index = i;

        // A separator is added before the item when it opens a new section, and another after it
        // when the next item belongs to a later section.
        if (!preceedingSeparator && section.intValue() > lastSection.intValue())
            menu.insertSeparator(index++);
        if (nextSection.intValue() > section.intValue())
            menu.insertSeparator(index);

        if (data.hasMoreTokens()) {
            // Intermediate levels become TightMenu so their popups are sized to their content.
            JMenu subMenu = new TightMenu(this, label);
            subMenu.putClientProperty("section", section);
            subMenu.putClientProperty("placement", placement);
            AccessibilityHelper.setAccessibleInfo(name, true, subMenu);
            menu.insert(subMenu, index);

            return addMenuItem(subMenu, data);
        }
        else {
            JMenuItem item = new JMenuItem(label);
            item.putClientProperty("section", section);
            item.putClientProperty("placement", placement);
            AccessibilityHelper.setAccessibleInfo(name, true, item);
            menu.insert(item, index);

            return item;
        }
    }

    /**
     * Used to initialize the mapping between task-id's and menu placement configuration keys.
     * This is a recursive function that works down the tree of keys in the function's
     * parameter to find all subkeys which map to task-id's
     * @param config The name of the key in the resource file to find.
     * @param subMenus The names of the submenus to add this item as a concatenated string.
     *             as it works its way down the key list in the resource file.
     */
    private void getMenuKeys(String config, String subMenus) {
        String position;
        int menuSection = 0;
        int menuPlacement = 0;
        String menuKey = "";

        // Keys are numbered in enumeration order. Each "Separator*" key starts a new section with
        // placement 0, and every other entry increments placement.
        for (Enumeration e = MV_CONFIG.getKeys(config); e.hasMoreElements(); ) {
            String section = (String)e.nextElement();

            if (section.startsWith("Separator")) {
                menuSection++;
                menuPlacement = 0;
            } else if (section.equals("*")) {
                // menu item to be placed in the special pattern menu
                _patternMenuKeys.put(MV_CONFIG.getValue(config + "." + section),
                                     subMenus + (subMenus.length() > 0 ? TASK_DELIMITER : "") + String.valueOf(menuSection) + "." + String.valueOf(menuPlacement) + SUBTASK_DELIMITER);
            } else {
                menuKey = "";
                // get position from Tasks section of the properties file.
                try {
                    // An explicit Tasks.<id>.position overrides the counted section.placement.
                    position = MV_CONFIG.getValue("Tasks." + section + ".position");
                    menuKey = subMenus + (subMenus.length() > 0 ? TASK_DELIMITER : "") + position + SUBTASK_DELIMITER + section;
                }
                catch (Exception ex) {}

                // menu does not have a position as a task
                if (menuKey == "")
                    menuKey = subMenus + (subMenus.length() > 0 ? TASK_DELIMITER : "") + String.valueOf(menuSection) + "." + String.valueOf(menuPlacement) + SUBTASK_DELIMITER + section;

                // A key with a value is a leaf that maps a task id to its path. A key without a
                // value is a submenu, read recursively with the path so far.
                try {
                    _menuKeys.put(MV_CONFIG.getValue(config + "." + section), menuKey);
                } catch (MissingResourceException ex) {
                    getMenuKeys(config + "." + section, menuKey);
                }

                menuPlacement++;
            }
        }
    }

  /**
   * The constructor method for this class.
   * @param conduit The conduit used to get tasks.
   */
    protected MarkVisionMenu(OutputConduit conduit) {
        _conduit = conduit;
        // get a handle to the _enumerator and rely on it to give us all the tasks
        _enumerator = TaskEnumerator.getInstance(_conduit);
        initialize();
    }

static class TightMenu extends JMenu {
    private final MarkVisionMenu owner;

    public JPopupMenu getPopupMenu() {
        JPopupMenu popupMenu = super.getPopupMenu();
        Insets popupMenuInsets = popupMenu.getInsets();
        MenuElement[] subElements = popupMenu.getSubElements();

        int totalWidth = 0;
        int totalHeight = 0;

        for (int i = 0; i < subElements.length; i++) {
            if (subElements[i] instanceof JMenuItem) {
                try {
                    JMenuItem jmenuItem = (JMenuItem) subElements[i];

                    Font itemFont = jmenuItem.getFont();
                    FontMetrics fontMetrics = jmenuItem.getToolkit().getFontMetrics(itemFont);

                    // getGraphics() is null until the menu is displayed; the resulting
                    // NullPointerException skips the item, so sizing only takes effect on a later
                    // call.
                    int itemWidth = (int) (fontMetrics.getStringBounds(jmenuItem.getText(), getGraphics()).getWidth());
                    int itemHeight = (int) (fontMetrics.getStringBounds(jmenuItem.getText(), getGraphics()).getHeight());

                    if (jmenuItem.getIcon() != null) itemWidth += jmenuItem.getIcon().getIconWidth();

                    Insets borderInsets = popupMenu.getBorder().getBorderInsets(popupMenu);
                    // 34 pixels of extra width are added beyond the text, icon and insets.
                    itemWidth += popupMenuInsets.left+popupMenuInsets.right+borderInsets.left+borderInsets.right+34;
                    itemHeight += popupMenuInsets.top+popupMenuInsets.bottom+borderInsets.top+borderInsets.bottom;

                    totalWidth = Math.max(itemWidth, totalWidth);
                    totalHeight += itemHeight;
                } catch (NullPointerException e) {
                    // getGraphics() is initially null, this will force it to set
                    // width & height on second pass.
                }
            }
        }

        // The preferred size is left unchanged when no item could be measured.
        if (totalWidth > 0 && totalHeight > 0) {
            popupMenu.setPreferredSize(new Dimension(totalWidth, totalHeight));
        }
        return popupMenu;
    }

    public TightMenu(MarkVisionMenu owner, String label) {
        super(label);
        this.owner = owner;
    }
}
}
