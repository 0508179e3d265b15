/*
 * Lets the user edit one quadrant of the MarkVision home view: a heading and an ordered choice of
 * accessible tasks, loaded from and saved back to a persistent data object over the output
 * conduit. initialize asks a rule for the persistent data name, reads this quadrant's stored title
 * and task ids, then fills the pick lists from the task enumerator, whose TaskListener callbacks
 * keep them current. Every Swing change is queued with invokeLater. While it runs, the panel
 * detaches itself as listener so that only user edits raise change events. synchronize rereads the
 * stored data, replaces this quadrant's title and tasks, and writes it back through the conduit's
 * post, reporting progress to a SynchronizationMonitor.
 */
package com.dranotia.markvision.tasks.home;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.OrderedListPickPanel;
import com.dranotia.util.OrderedListPickPanelListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CustomizePanel extends MVPanel implements TaskListener,
                                                       OrderedListPickPanelListener,
                                                       ActionListener,
                                                       DocumentListener {
      
    /**
     * Name of the persistent data object returned by the GetPersistentData rule; it stays null
     * until initialize succeeds, and both getData and putData calls address it.
     */
    String _persistentData;
    /**
     * Index of the child of the stored HomeTask data that this panel edits, taken from the Index
     * argument.
     */
    int    _quadrant;

    JTextField             _heading  = new JTextField(30);
    /**
     * The left list holds tasks that can be added and the right list the chosen tasks in display
     * order; synchronize saves the right list's order.
     */
    OrderedListPickPanel   _taskList = new OrderedListPickPanel("AvailableTasks",
                                                                "SelectedTasks");    
    /**
     * Task id strings, not Task objects, in stored order; only initialize fills it, and addTask
     * reads it to rebuild the right list.
     */
    Vector                 _selectedTasks = new Vector(5, 5);
    
    /**
     * Set in initialize after the stored data is read, so it stays null if a conduit call fails
     * first.
     */
    TaskEnumerator         _enumerator;
    
    String                 _title;
      
    /**
     * The argument table must hold an Integer under Index and a String under Title; a missing
     * Index fails on unboxing with a NullPointerException.
     */
    public CustomizePanel(OutputConduit conduit, Hashtable argument) {
        super(conduit);
        
        _quadrant = ((Integer) argument.get("Index")).intValue();
        _title    = (String) argument.get("Title");
            
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
        // Determine icons for task list
        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            // Both lists hold Task objects, so each non-null value is cast to Task and its icon is
            // shown beside the default text.
            public Component getListCellRendererComponent(JList     list,
                                                          Object    value,
                                                          int       index,
                                                          boolean   isSelected,
                                                          boolean   cellHasFocus)
            {
                JLabel label;
                label = (JLabel) super.getListCellRendererComponent(list,
                                                                    value,
                                                                    index,
                                                                    isSelected,
                                                                    cellHasFocus);
                if (value != null) {
                    label.setIcon(((Task) value).getIcon());
                }
                return label;
            }
        };
        _taskList.getLeftList().setCellRenderer(renderer);
        _taskList.getRightList().setCellRenderer(renderer);    
        
        // Disabled until initialize has loaded the stored heading and enables the whole panel.
        _heading.setEnabled(false);
        _heading.getDocument().addDocumentListener(this); 
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        MVPLabel headingLabel = new MVPLabel("Heading", _heading);
        labelPanel.add(headingLabel);
        labelPanel.add(_heading);        
        add(labelPanel, BorderLayout.NORTH);

        
        _taskList.addListener(this);
        JPanel pickPanel = new JPanel();
        pickPanel.setLayout(new BorderLayout());
        pickPanel.add(_taskList, BorderLayout.CENTER);
        add(pickPanel, BorderLayout.CENTER);          
    }

    
    /**
     * Any action event reports the same change code 2 as list and heading edits.
     */
    public void actionPerformed(ActionEvent ae) {
        eventOccurred(this, new String(), 2);
    }
    
    
    /**
     * Filters out inaccessible tasks and HomeTask on the calling thread, then changes the lists on
     * the Swing event thread.
     */
    public void addTask(final Task task) {
        // Only offer tasks accessible to the user, and never the HomeTask itself
        if(!task.isAccessible() || task.getId().equals("HomeTask"))
        {
            return;
        }
        
        Runnable addTaskRunnable = new Runnable() {
            public void run() {
                // Detaching first keeps these list changes from reaching itemAdded and being
                // reported as user edits.
                _taskList.removeListener(CustomizePanel.this);    
                // A stored task causes the whole right list to be rebuilt from _selectedTasks,
                // resolving each id through the enumerator and skipping ids that are unknown or no
                // longer accessible. For example, with stored ids A and C and tasks arriving as A
                // then B, A rebuilds the right list in stored order and B is appended to the left
                // list.
                if(_selectedTasks.contains(task.getId())) {
                    // We need to get the vector in the correct order
                    // and accessibility in case this might have changed
                    // since we were last displayed.         
                    Vector vector = new Vector(_selectedTasks.size(), 1);
                    for(Enumeration e = _selectedTasks.elements(); e.hasMoreElements(); ) {
                        // This local task shadows the method parameter; the parameter is used only
                        // for the contains test.
                        Task task = _enumerator.getTask((String) e.nextElement());
                        if(task != null && task.isAccessible()) {
                            vector.addElement(task);    
                        }    
                    }
                    _taskList.setRightList(vector);
                } else {
                    _taskList.addItemToLeft(task);
                }
                _taskList.addListener(CustomizePanel.this);        
            }
        };
        SwingUtilities.invokeLater(addTaskRunnable);
    }

    /**
     * Every heading change reports code 2, then 10 while the text is non-empty or 9 when it has
     * been cleared.
     */
    public void changedUpdate(DocumentEvent de) {
        eventOccurred(this, new String(), 2);
        // The heading may not be empty
        eventOccurred(this, new String(), _heading.getText().length() > 0 ? 10 : 9);    
    }

    public String getTitle() {
        // Combines the localized Customize label with the Title argument, for example a title
        // Quadrant 1 gives the Customize label, a dash, then Quadrant 1.
        return VisualProxy._labels.getString("Customize") + " - " + _title;    
    }
    
    public void initialize () {
        
        try {            
            // Get persistent data variable
            ListElem whatever = new ListElem().add("user");
            Element rulePayload = _conduit.callRule("GetPersistentData", whatever);
            _persistentData = rulePayload.stringValue();

            // get variable for current task set up
            ElementIterator i;
            // The payload is indexed by quadrant, and the chosen child must have a tasks list and
            // a title string, or the calls below fail.
            Element methodPayload = _conduit.callMethod(_persistentData,
                                                        "getData",
                                                        new ListElem().add("MarkVision").add("HomeTask"));
            final Element element = methodPayload.getChild(_quadrant);
            // Stored ids are collected before the enumerator is queried, so addTask can already
            // place each task in the proper list.
            for(i = element.getChild("tasks").iterator(); i.hasNext(); ) {
                _selectedTasks.addElement(i.next().stringValue());
            }
                            
            Runnable initRunnable = new Runnable() {
                public void run() {
                    // set up heading
                    _heading.getDocument().removeDocumentListener(CustomizePanel.this);
                    _heading.setText(element.getChild("title").stringValue());
                    _heading.getDocument().addDocumentListener(CustomizePanel.this);
                    // Enabling happens only after the stored heading is in place, so the user
                    // cannot edit an empty field first.
                    setEnabled(true);                
                }
            };
            SwingUtilities.invokeLater(initRunnable);
            
            // The listener is registered before the existing tasks are added, so tasks announced
            // meanwhile still reach addTask.
            _enumerator = TaskEnumerator.getInstance(_conduit);
            _enumerator.addListener(this);    
        
            for(Enumeration e = _enumerator.getTasks().elements(); e.hasMoreElements(); ) {
                addTask((Task) e.nextElement());    
            }
        }
        catch (OutputConduitException oce) {
            // If any conduit call fails the panel is disabled, and _enumerator may still be null.
            Runnable notAvailRunnable = new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            };
            SwingUtilities.invokeLater(notAvailRunnable);
        }
            
    }
    
    /**
     * Insertions and removals are handled exactly like changes, including the empty-heading check.
     */
    public void insertUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    /**
     * User edits of the pick lists report change code 2; programmatic edits arrive with this
     * listener detached.
     */
    public void itemAdded(ListPickPanel list, Object item) {
        eventOccurred(this, new String(), 2);
    }
    
        
    public void itemRemoved(ListPickPanel list, Object item) {
        eventOccurred(this, new String(), 2);
    }
    
    
    public void itemReordered(OrderedListPickPanel list, Object item) {
        eventOccurred(this, new String(), 2);
    }
    
    
    /**
     * Only accessible tasks are ever listed, so others are ignored. An accessible task is removed
     * from both lists, since it may be in either one.
     */
    public void removeTask(final Task task) {
        
        // Only tasks accessible to the user are listed
        if(!task.isAccessible())
        {
        	return;	
        }

        Runnable removeTaskRunnable = new Runnable() {
            public void run() {   
                _taskList.removeListener(CustomizePanel.this);
                _taskList.removeItemFromRight(task);        
                _taskList.removeItemFromLeft(task);        
                _taskList.addListener(CustomizePanel.this);                
            }
        };
        SwingUtilities.invokeLater(removeTaskRunnable);
    }
    
    public void removeUpdate(DocumentEvent de) {
        changedUpdate(de);
    }
    
    /**
     * Passes the enabled state to the heading field and the pick lists, which the panel's own
     * state does not reach.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _heading.setEnabled(enabled);
        _taskList.setEnabled(enabled);
    }
    
    
    public void shutDown() {
        super.shutDown();
        try {
            // _enumerator is null when initialize failed before setting it, so the resulting
            // NullPointerException is ignored.
            _enumerator.removeListener(this);
        } catch(NullPointerException npe) {}
    }
    
    
    /**
     * Reports code 3, then builds a monitor whose start, finish and error messages name the
     * current heading, counting one call for the putData below.
     */
    public void synchronize(SynchronizationListener slistener) {
        
        eventOccurred(this, new String(), 3);
        
        final SynchronizationMonitor monitor = new SynchronizationMonitor(this,
                                                                          slistener,
                                                                          VisualProxy._labels.getString("ApplyingHomeTaskChanges") + ": " + _heading.getText(),
                                                                          VisualProxy._labels.getString("FinishedApplyingHomeTaskChanges") + ": " + _heading.getText(),
                                                                          VisualProxy._labels.getString("ErrorApplyingHomeTaskChanges") + ": " + _heading.getText()
                                                                         );
        monitor.incrementCalls();
        
        // Copied to a final local so the anonymous Runnable can use it.
        final OutputConduit conduit = _conduit;
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    // Stored data is read again, so the children of other quadrants are written
                    // back as stored and only this quadrant's title and tasks change.
                    Element methodPayload = conduit.callMethod(_persistentData,
                                                               "getData",
                                                               new ListElem().add("MarkVision").add("HomeTask")
                                                              );
                    Element element = methodPayload.getChild(_quadrant);
                    element.setChild("title", new StringElem(_heading.getText()));
                    ListElem tasks = new ListElem();
                    // Task ids are saved in right-list order, which is the order addTask later
                    // restores.
                    for(Enumeration e = _taskList.getRightListContents().elements(); e.hasMoreElements(); ) {
                        tasks.add(((Task) e.nextElement()).getId());    
                    }
                    element.setChild("tasks", tasks);
                    
                    // putData receives the monitor to report its own outcome; a failure in getData
                    // or putData before that goes to methodFailed.
                    conduit.callMethod(_persistentData,  
                                       "putData",
                                       new ListElem().add("MarkVision").add("HomeTask").add(methodPayload),
                                       monitor);
                                       
                } catch(MethodException me) {
                    monitor.methodFailed(me);
                }  
            }
        });
        
        // Called right after posting, without waiting for the posted work to run.
        monitor.finalCall();    
    }
    
    
    public void updateTask(Task task) {
        // List contents are left unchanged; only an accessible task triggers a re-layout and
        // repaint so that a new name or icon shows.
        if(task.isAccessible()) {
            _taskList.revalidate();
            _taskList.repaint();        
        }
    }
    
    
}
