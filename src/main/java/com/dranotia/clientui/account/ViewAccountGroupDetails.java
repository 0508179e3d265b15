/*
 * Shows which tasks an account or user group may run, in a sorted list on the left, next to a
 * folder-access view on the right. The constructor reads the "type" entry of the parameter map,
 * picks the nested account or group map and takes the target element id from it. It then builds
 * both columns and creates the list model. initialize later posts the privilege lookup to the
 * conduit and fills that model. For an account, tasks granted through its first group are added
 * first and kept in _groupTasks, which the cell renderer uses to mark them.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class ViewAccountGroupDetails extends MVPanel
{
    /**
     * Created in the constructor from the same parameter map and shut down before the panel
     * itself.
     */
    private VisualProxy _folderProxy;

    /**
     * Holds Task objects, or only the "NoPrivileges" string when the lookup found none.
     */
    private SortedListModel _listModel;

    private TaskEnumerator _enumerator;

    /**
     * Ids of every task the enumerator knows; each getPrivileges call gets this as its argument.
     */
    private ListElem _listTasks;

    /**
     * Element id that the remote getPrivileges and getGroups calls are addressed to.
     */
    private String _targetAccountOrGroup;
    
    /**
     * Either "account" or "group"; any other value leaves the target null and adds no tasks.
     */
    private String _accountsOrGroups;
    
    private Map _accountsOrGroupsHash;
    
    /**
     * Tasks granted through the account's group; empty for groups, and checked by the renderer to
     * mark inherited privileges.
     */
    List _groupTasks = new ArrayList();

    public void initialize()
    {
       // The lookups run in a Runnable handed to _conduit.post, not during construction, and they
       // fill the model created in the constructor.
       _conduit.post(new Runnable() {
        public void run()
        {
            try
            {
                _enumerator = TaskEnumerator.getInstance(_conduit);

                _listTasks = new ListElem();

                for (Enumeration en = _enumerator.getTasks().elements();
                     en.hasMoreElements(); ) {
                    _listTasks.add(((Task) en.nextElement()).getId());
                }
                
                // For a group, each child name of the returned map is the id of a granted task.
                if(_accountsOrGroups.equals("group"))
                {
	                for (Enumeration en = ((MapElem) _conduit.callMethod(_targetAccountOrGroup, "getPrivileges", _listTasks)).getChildNames(); en.hasMoreElements(); ) {
	                    String name = en.nextElement().toString();
	                    _listModel.addItem(_enumerator.getTask(name));
	                }
                }
                if(_accountsOrGroups.equals("account"))
                {
                	List userTask = new ArrayList();
                	ListElem groups = (ListElem)_conduit.callMethod(_targetAccountOrGroup, "getGroups");
                	// Only the first group is consulted; an account in several groups shows the
                	// privileges of the first one alone.
                	if(groups.getNumChildren()>0)
                	{
                		String groupName = ((Element) groups).getChild(0).stringValue();
                		for (Enumeration en = ((MapElem) _conduit.callMethod(groupName, "getPrivileges", _listTasks)).getChildNames(); en.hasMoreElements(); ) 
	                	{
		                    String name = en.nextElement().toString();
		                    Task task = _enumerator.getTask(name);
		                    _groupTasks.add(task);
		                    _listModel.addItem(task);
		                }
                	}
                	// Snapshot of the group's tasks, so the account's own grants add only tasks
                	// not already listed. Example: group grants A and B, account grants B and C;
                	// the list holds A, B, C, and B is marked as coming from the group.
                	for(int i=0;i<_listModel.getSize();i++)
                	{
                		userTask.add(_listModel.getElementAt(i));
                	}
	                for (Enumeration en = ((MapElem) _conduit.callMethod(_targetAccountOrGroup, "getPrivileges", _listTasks)).getChildNames(); en.hasMoreElements(); ) 
	                {
	                    String name = en.nextElement().toString();
	                    if(!userTask.contains(_enumerator.getTask(name)))
	                    {
	                    	_listModel.addItem(_enumerator.getTask(name));
	                    }
	                }
                }
                
                // The placeholder is a label key that the renderer translates. If a call throws,
                // this step is skipped and the list keeps what was added before the failure.
                if(_listModel.getSize() < 1){
                	_listModel.addItem(new String("NoPrivileges"));
                }
            }
            catch(MethodException ex)
            {
                System.out.println(" MethodExcption :: "+ex);
            }
        }});
    } // initialize

    public void shutDown()
    {
        // The folder proxy is shut down before the panel's own shutDown.
        _folderProxy.shutDown();
        super.shutDown();
    }

    public String getTitle()
    {
        String title = "";
        // Any type other than account or group gives an empty title.
        if (_accountsOrGroups.equals("account"))
        {
            title = VisualProxy._labels.getString("ViewUserAccounts");
        }
        else if (_accountsOrGroups.equals("group"))
        {
            title = VisualProxy._labels.getString("ViewUserGroups");
        }
        return title;
    }

    public ViewAccountGroupDetails(OutputConduit c)
    {
        this(c, null);
    } // ViewAccountGroupDetails

    public ViewAccountGroupDetails(OutputConduit c, Map parameters)
    {
        super(c);
        // The "type" value picks the nested map: "account" with key "accountElement", or "group"
        // with key "groupElement".
        _accountsOrGroups = (String)parameters.get("type");
        if(_accountsOrGroups.equals("account"))
        {
        	_accountsOrGroupsHash = (Map)parameters.get("account");
        	_targetAccountOrGroup = (String)_accountsOrGroupsHash.get("accountElement");
        }else if(_accountsOrGroups.equals("group"))
        {
        	_accountsOrGroupsHash = (Map)parameters.get("group");
        	_targetAccountOrGroup = (String)_accountsOrGroupsHash.get("groupElement");
        }
        
        // One row of two equal columns with a 10 pixel gap between them.
        setLayout(new GridLayout(1,2,10,0));
        // Paints nothing but reserves 10 pixels on every side, so it works as padding.
        setBorder(new Border() {
            public Insets getBorderInsets(Component c) {
                return new Insets(10, 10, 10, 10);
            }
            public boolean isBorderOpaque()
            {
                return true;
            }
            public void paintBorder(Component c, Graphics g, int x, int y,
                                    int width, int height) {

            }
        });

        MVPLabel taskLabel = new MVPLabel("Task");
        JPanel tabPnl = new JPanel(new BorderLayout(0,5));
        MVPLabel privilegeLbl = new MVPLabel("Privileges");
        privilegeLbl.setFont(new Font("", Font.BOLD, 12));
        tabPnl.add(privilegeLbl, BorderLayout.NORTH);
        // Created here, before initialize posts the work that adds to it.
        _listModel = new SortedListModel();
        JList _list = new MVPList(_listModel);
        _list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if( value == null )
                    return label;
                // The placeholder gets translated text and no icon; every other non-null value is
                // treated as a Task.
                if( value.equals( "NoPrivileges" ) )
                {
                    label.setIcon(null);
                    label.setText(VisualProxy._labels.getString(value.toString()));
                }
                else
                {
                    label.setIcon(((Task) value).getIcon());
                    // Group-granted tasks are drawn in bold with a translated suffix appended to
                    // their text.
                    if(_groupTasks != null && _groupTasks.size()>0 && _groupTasks.contains(value))
                    {
                    	label.setFont(new Font("Dialog", Font.BOLD, 11));
                    	label.setText(label.getText() + " ("+VisualProxy._labels.getString("AccessibleViaGroup")+")");
                    }
                }
                return label;
            }
        });
        tabPnl.add(new InnerScrollPane(_list, true), BorderLayout.CENTER);

        JPanel secondTabPnl = new JPanel(new BorderLayout(0,5));
        MVPLabel folderLabel = new MVPLabel("Folder");
        folderLabel.setFont(new Font("", Font.BOLD, 12));
        secondTabPnl.add(folderLabel, BorderLayout.NORTH);
        _folderProxy = _conduit.requestVisualProxy("clientui.account.AccessFolders", parameters);
        _folderProxy.registerForEvent(2, this);
        ((JComponent) _folderProxy).setBorder(BorderFactory.createEmptyBorder());
        secondTabPnl.add(new InnerScrollPane((JComponent) _folderProxy, true), BorderLayout.CENTER);

        // Privileges go in the left column, folders in the right.
        add(tabPnl);
        add(secondTabPnl);

    }
}
