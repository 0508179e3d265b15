/*
 * Provides a shared chooser for servers: a domain list whose selection fills a server list through
 * WinPrintManager, a text field for typing one server name, and a list of chosen computers, with
 * add, remove and remove-all buttons between them. The constructor first lays out the components
 * and registers the listeners, then initialize loads the domains and captures the list models that
 * later steps share. Selection and document events keep the list choice and the typed name from
 * both holding a value, and they switch the buttons on and off. The actual moves are left to the
 * abstract onAdd, onRemove and onRemoveAll, and subclasses record entered credentials in
 * _loginHash.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One instance listens to all three lists and to the text field's document, so valueChanged has to
 * branch on the event source.
 */
public abstract class AbstractServerPanel extends MVPanel implements DocumentListener, ListSelectionListener { 
	
    static final int REFRESH_DELAY = 5000;
    
    JTextField _oneServer = new JTextField(20);
    /**
     * This map is filled by subclasses. ComputerPanel stores the login map from the password panel
     * under the server name, with the leading backslashes stripped.
     */
    HashMap _loginHash = new HashMap();
        
    MVPButton _addButton;
    
    MVPButton _removeButton;
    
    MVPButton _removeAllButton;
    
    // list of domains
    MVPList _listDomain = new MVPList(new SortedListModel(), "ListDomain", null); 
    
    // list of servers
    MVPList _listServer = new MVPList(new SortedListModel(), "ListServer", null); 
    
    // selected computers
    MVPList _listSelectedComputer = new MVPList(new SortedListModel(), "ListComputer", null); 
    
    // selected domain
    String _selectedDomain;
    
    // list models
    SortedListModel _domainModel;
    SortedListModel _serverModel; 
    /**
     * This detached model is replaced by the selected list's own model in initialize, so any reads
     * before that see an empty model.
     */
    SortedListModel _computerModel = new SortedListModel();
          
    /**
     * Assigned by subclasses when they open the password dialog, and read back when that dialog
     * closes.
     */
    VisualProxy _passwordProxy;
    
    Timer _timer;
        
    /**
     * Initialize domain list
     */
    public void initialize() {
    
	    // Each list was built with a SortedListModel, and this cast and the two below rely on
	    // that.
	    _domainModel = (SortedListModel) _listDomain.getModel();
        String[] domains = {};	
        
        try {     	       
        	// If this throws WinPrintException, the domain list stays empty and no error is shown.
        	domains = WinPrintManager.getAllDomains();
        
	        for (int counter = 0; counter < domains.length; ++counter) {
	        	// Names already in the model are skipped, so a result like ["A","B","A"] produces
	        	// two entries.
	        	if (_domainModel.getIndexOf(domains[counter]) == -1) _domainModel.addItem(domains[counter]);        
	        }
        } catch (WinPrintException wpe) {
      	
        }
       
        _serverModel = (SortedListModel) _listServer.getModel();  
        // After this line, _computerModel is the model shown in the selected-computer list.
        // Subclass code that reads it must run after super.initialize().
        _computerModel = (SortedListModel) _listSelectedComputer.getModel();
	        
    }
    
    
    /** 
     * 
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {
    
	    // Events fired while the selection is still settling, for example during a mouse drag, are
	    // ignored, so each branch acts once on the final selection.
	    if (!e.getValueIsAdjusting()) {
	        MVPList chosenList = (MVPList) e.getSource();
	    	
	    	if (chosenList.equals(_listDomain)) {
	
	            // update the server list based on the change selection of domain
	            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	            // The server list is cleared before it is refilled, so servers from the previous
	            // domain never linger. Deselecting a domain leaves the list empty.
	            _serverModel.removeAllItems();
	            _selectedDomain = (String) _listDomain.getSelectedValue();
	            if (_selectedDomain != null) {
	            	try {
		            	// Each entry is a map, and only its "server" value is listed. On
		            	// WinPrintException the server list stays empty.
		            	ArrayList tmpser = WinPrintManager.getAllServers(_selectedDomain);
		            	for (int counter = 0 ; counter < tmpser.size(); ++counter) {
		        			HashMap serHash = (HashMap) tmpser.get(counter);
		                	_serverModel.addItem( serHash.get("server"));
		            	}
		            	
	            	} catch (WinPrintException wpe) {
	          	
	                }
	        
	            }
	
	            // turn the cursor back to the default
	            setCursor(Cursor.getDefaultCursor());
	            // The server list has just been rebuilt with nothing selected, so adding stays off
	            // until a server is picked or a name is typed.
	            _addButton.setEnabled(false);
	            
	        } else if (chosenList.equals(_listServer)) {
	
	            // Choosing from the list clears the typed name, so the two sources never both hold
	            // a value. changedUpdate does the reverse; its clearing leaves the text, which
	            // cannot be set while the field notifies its change.
	            if (_listServer.getSelectedValue() != null) {
	                // When the field held text, this fires removeUpdate and so changedUpdate with
	                // empty text, which disables the add button. Enabling must therefore come
	                // after it.
	                _oneServer.setText("");
	                _addButton.setEnabled(true);
	            } else {
	                _addButton.setEnabled(false);
	            }
	            
	        } else if (chosenList.equals(_listSelectedComputer)) {
	            // The remove buttons are enabled on any settled selection change in this list,
	            // including one that clears the selection.
	            _removeAllButton.setEnabled(true);
	            _removeButton.setEnabled(true);
	        }
	    }
	}
	
	/** 
     * Builds the panel layout and registers the needed listeners.
     * 
     */
    protected void buildGUI() {

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // layout
        setLayout(new GridBagLayout());

        // First get domain and server
        javax.swing.JPanel selectionPanel = new JPanel(new GridBagLayout());
        // These constraints are reused for the four columns of the selection panel: domains,
        // servers, buttons and chosen computers. Each column spans three rows and stretches
        // vertically.
        GridBagConstraints selectConst = new GridBagConstraints();
        selectConst.anchor = GridBagConstraints.NORTHWEST;
        selectConst.gridx = 0;
        selectConst.gridy = 0;
        selectConst.gridwidth = 1;
        selectConst.weightx = 2;
        selectConst.gridheight = 3;
        selectConst.weighty = 2;
        selectConst.insets = new Insets(0, 0, 0, 0);
        selectConst.fill = GridBagConstraints.VERTICAL;
        
        // Add domain panel
        javax.swing.JPanel servPanel = new JPanel(new GridBagLayout());
        // Each column panel follows the same pattern. Row 0 holds a label with its help button in
        // the next cell at a smaller weight, and row 1 holds the list spanning both cells.
        GridBagConstraints servConst = new GridBagConstraints();
        servConst.anchor = GridBagConstraints.NORTHWEST;
        servConst.gridx = 0;
        servConst.gridy = 0;
        servConst.gridwidth = 1;
        servConst.weightx = 0.5;
        servConst.gridheight = 1;
        servConst.weighty = 0.1;
        servConst.insets = new Insets(5, 5, 5, 5);

        // add domain label
        servPanel.add(new MVPLabel("DomainsAndWorkgroups", _listDomain), servConst);
        servConst.gridx = servConst.gridx + 1;
        servConst.weightx = 0.1;
        servPanel.add(new MVPHelpButton(_listDomain, "DomainsAndWorkgroups"), servConst);

        // add domain list
        servConst.gridx = 0;
        // The list sits below the label row, spans both cells and fills both directions, with
        // weighty 2 against 0.1 for the label row, so nearly all spare height goes to the list.
        servConst.gridy = servConst.gridy + 1;
        servConst.gridheight = 3;
        servConst.weighty = 2;
        servConst.gridwidth = 2;
        servConst.weightx = 2;
        servConst.fill = GridBagConstraints.BOTH;

        JComponent domainListPanel = new InnerScrollPane(_listDomain, true);
        domainListPanel.setPreferredSize(new Dimension(100, 300));
        domainListPanel.setMaximumSize(new Dimension(100, 300));
        // The default renderer draws each entry as its toString text.
        _listDomain.setCellRenderer(new DefaultListCellRenderer());
        _listDomain.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        _listDomain.addListSelectionListener(this);

        servPanel.add(domainListPanel, servConst);

        selectionPanel.add(servPanel, selectConst);

        // add server panel
        javax.swing.JPanel busyPanel = new JPanel(new GridBagLayout());
        GridBagConstraints busyConst = new GridBagConstraints();
        busyConst.anchor = GridBagConstraints.NORTHWEST;
        busyConst.gridx = 0;
        busyConst.gridy = 0;
        busyConst.gridwidth = 1;
        busyConst.weightx = 0.5;
        busyConst.gridheight = 1;
        busyConst.weighty = 0.1;
        busyConst.insets = new Insets(5, 5, 5, 5);

        // add server label
        busyPanel.add(new MVPLabel("Server(s)", _listServer), busyConst);
        busyConst.gridx = busyConst.gridx + 1;
        busyConst.weightx = 0.1;
        busyPanel.add(new MVPHelpButton(_listServer, "ServersInDomain"), busyConst);

        // add server list
        busyConst.gridx = 0;
        busyConst.gridy = busyConst.gridy + 1;
        busyConst.gridheight = 3;
        busyConst.weighty = 2;
        busyConst.gridwidth = 2;
        busyConst.weightx = 2;
        busyConst.fill = GridBagConstraints.BOTH;

        JComponent servListPanel = new InnerScrollPane(_listServer, true);
        servListPanel.setPreferredSize(new Dimension(100, 300));
        servListPanel.setMaximumSize(new Dimension(100, 300));
        _listServer.setCellRenderer(new DefaultListCellRenderer());
        _listServer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        _listServer.addListSelectionListener(this);
        // Double-clicking a server does the same as pressing the add button.
        _listServer.setDoubleClickAction(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                onAdd();
            }
        });

        busyPanel.add(servListPanel, busyConst);

        // The server panel goes into column 1 next to the domains.
        selectConst.gridx = selectConst.gridx + 1;

        selectionPanel.add(busyPanel, selectConst);

        // add centering buttons to panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        GridBagConstraints buttonConst = new GridBagConstraints();

        // The three buttons stack in column 0 of their own panel, in rows 0, 1 and 2.
        buttonConst.gridx = 0;
        buttonConst.gridy = 0;
        buttonConst.insets = new Insets(5, 0, 5, 0);
        buttonConst.gridwidth = 1;
        buttonConst.weightx = 0.3;
        buttonConst.anchor = GridBagConstraints.CENTER;

        _addButton = new MVPButton("MoveSelectedItemRight");
        _addButton.setPreferredSize(new Dimension(50, 25));
        // All three buttons start disabled. Only the selection and document listeners, or subclass
        // code, turn them on.
        _addButton.setEnabled(false);
        _addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onAdd();
            }
        });

        buttonPanel.add(_addButton, buttonConst);

        _removeButton = new MVPButton("MoveSelectedItemLeft");
        _removeButton.setPreferredSize(new Dimension(50, 25));
        _removeButton.setEnabled(false);
        _removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onRemove();
            }
        });

        buttonConst.gridy = buttonConst.gridy + 1;

        buttonPanel.add(_removeButton, buttonConst);

        _removeAllButton = new MVPButton("MoveAllItemsLeft");
        _removeAllButton.setPreferredSize(new Dimension(50, 25));
        _removeAllButton.setEnabled(false);
        _removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onRemoveAll();
            }
        });

        buttonConst.gridy = buttonConst.gridy + 1;

        buttonPanel.add(_removeAllButton, buttonConst);

        selectConst.gridy = 0;
        // The button column is placed in column 2. It keeps the vertical fill and three-row height
        // set at the top.
        selectConst.gridx = selectConst.gridx + 1;
        selectConst.gridwidth = 1;
        selectConst.weightx = 0.5;

        selectionPanel.add(buttonPanel, selectConst);
        
        javax.swing.JPanel computerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints computerConst = new GridBagConstraints();
        computerConst.anchor = GridBagConstraints.NORTHWEST;
        computerConst.gridx = 0;
        computerConst.gridy = 0;
        computerConst.gridwidth = 1;
        computerConst.weightx = 0.5;
        computerConst.gridheight = 1;
        computerConst.weighty = 0.1;
        computerConst.insets = new Insets(5, 5, 5, 5);

        computerPanel.add(new MVPLabel("SelectedServers", _listSelectedComputer), computerConst);
        computerConst.gridx = computerConst.gridx + 1;
        computerConst.weightx = 0.1;
        
        computerPanel.add(new MVPHelpButton(_listSelectedComputer, "WQMSelectedServers"), computerConst);
        
        computerConst.gridx = 0;
        computerConst.gridy = computerConst.gridy + 1;
        computerConst.gridheight = 3;
        computerConst.weighty = 2;
        computerConst.gridwidth = 2;
        computerConst.weightx = 2;
        computerConst.fill = GridBagConstraints.BOTH;

        JComponent computerListPanel = new InnerScrollPane(_listSelectedComputer, true);
        computerListPanel.setPreferredSize(new Dimension(100, 300));
        domainListPanel.setMaximumSize(new Dimension(100, 300));
        _listSelectedComputer.setCellRenderer(new DefaultListCellRenderer());
        _listSelectedComputer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        _listSelectedComputer.addListSelectionListener(this);
        // Double-clicking a chosen computer does the same as pressing the remove button.
        _listSelectedComputer.setDoubleClickAction(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                onRemove();
            }
        });

        computerPanel.add(computerListPanel, computerConst);

        selectConst.gridy = 0;
        // The chosen-computer panel takes column 3, spans two columns and fills both directions.
        selectConst.gridx = selectConst.gridx + 1;
        selectConst.gridwidth = 2;
        selectConst.weightx = 1.0;
        selectConst.fill = GridBagConstraints.BOTH;

        selectionPanel.add(computerPanel, selectConst);
        
        // The selection panel takes row 0 of this panel across three columns.
        GridBagConstraints addConst = new GridBagConstraints();
        addConst.gridx = 0;
        addConst.gridy = 0;
        addConst.anchor = GridBagConstraints.NORTHWEST;
        addConst.gridwidth = 3;
        addConst.weightx = 2.0;
        addConst.gridheight = 1;
        addConst.weighty = 2.0;
        addConst.fill = GridBagConstraints.BOTH;

        add(selectionPanel, addConst);
       
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints panelConst = new GridBagConstraints();
        panelConst.anchor = GridBagConstraints.NORTHWEST;
        panelConst.gridx = 0;
        panelConst.gridy = 0;
        panelConst.gridwidth = 1;
        panelConst.weightx = 2;
        panelConst.gridheight = 3;
        panelConst.weighty = 2;
        panelConst.insets = new Insets(0, 0, 0, 0);
        panelConst.fill = GridBagConstraints.VERTICAL;

        // add empty panel
        panel.add(new javax.swing.JPanel(), panelConst);

        JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        textPanel.add(new MVPLabel("Server", _oneServer));
        // Every edit of the field reaches changedUpdate through insertUpdate or removeUpdate.
        _oneServer.getDocument().addDocumentListener(this);
        textPanel.add(_oneServer);

        panelConst.gridx = panelConst.gridx + 1;

        panel.add(textPanel, panelConst);

        addConst.gridy = addConst.gridy + 1;
        // The text row gets weighty 1 against 2 for the selection row, so spare height is split
        // 2:1 in favour of the lists.
        addConst.weighty = 1;

        add(panel, addConst);
       
    }

    /**
     * Retrieve all the password information that is entered during the server
     * selection.
     */
    protected HashMap getLoginHash() {
        // Returns the map itself, so callers see later additions and their own changes reach this
        // panel.
        return _loginHash;
    }

    /** 
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent arg0) {
        // A non-empty typed name takes over from any list selection. Clearing the list fires
        // valueChanged, which leaves the typed text.
        if (_oneServer.getText().length() > 0) {
            // clear selected object in list
            _listServer.clearSelection();
            // clearSelection fires valueChanged with no selection, which disables adding. Enabling
            // therefore has to follow it. Whitespace-only text also counts as a name at this
            // point.
            _addButton.setEnabled(true);
        } else {
            _addButton.setEnabled(false);
        }
    }

    /**
     * Typing and deleting in a plain text field arrive as insert and remove events, so both are
     * routed to the same logic as changedUpdate.
     */
    public void insertUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    public void removeUpdate(DocumentEvent de) {
        changedUpdate(de);
    }

    /**
     * Called from the add button and from a double-click in the server list.
     */
    abstract void onAdd();

    /**
     * Called from the remove button and from a double-click in the chosen-computer list.
     */
    abstract void onRemove();

    /**
     * Called from the remove-all button.
     */
    abstract void onRemoveAll();
    
    public AbstractServerPanel(OutputConduit outputConduit) {
        super(outputConduit);
        // buildGUI creates the buttons that the listeners use. initialize is overridable, and
        // ComputerPanel's version runs here and publishes the starting state.
        buildGUI();
        // fill the domain list
        initialize();
        
    }
   
    
}
