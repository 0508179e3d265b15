/*
 * Lets the user choose the folders an account can reach and, optionally, preview the devices in
 * the selected folder. The constructor places an AccessFolders proxy on the left. On the right it
 * puts a preview toggle above a card panel whose cards are blank ("0"), a prompt ("1") and a
 * FindResults device list ("2"). A folder arrives through eventOccurred with id 0 or through
 * folderDevices. Either path stores the folder, refreshes FindResults with it under "Folder" and
 * calls showDevices, which the toggle also calls. synchronize, refresh and shutDown pass through
 * to the child proxies.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

public class DeviceAccessPanel extends MVPanel implements ActionListener, AccessFoldersListener {
    private static final String PATH = "/graphics/";
    /**
     * Loaded once by the static block; if loading throws IOException this field stays null and the
     * toggle is built without an icon.
     */
    private static ImageIcon _showDeviceIcon;
    private VisualProxy _accessFolders;
    private VisualProxy _findResults;
    private JToggleButton _showDevice;
    /**
     * The last folder received. Null or empty makes the preview show the prompt card instead of
     * the device list.
     */
    private String _selectedFolder;
	/**
	 * The layout of _switchPanels; cards are switched by name through it.
	 */
	private CardLayout _cardPane = new CardLayout();
    private JPanel _switchPanels = new JPanel(_cardPane);
    
    static {
		try {
		    _showDeviceIcon = new ImageIcon(ImageLoader.getImage(PATH + "previewseldev.gif"));
		} catch (IOException e) {
		    System.out.println("IO Exception while loading the Image!");
		    e.printStackTrace();
		}
    }

    public DeviceAccessPanel(OutputConduit oc, Map hash) {
		super(oc);
		
		this.setLayout(new BorderLayout());
		
		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		MVPLabel headerLabel = new MVPLabel("ThisAccountWillHaveAccessToDevicesInTheFoldersSelectedBelow");
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, headerLabel.getFont().getSize() + 1));
		headerPanel.add(headerLabel);
		this.add(headerPanel, BorderLayout.NORTH);
		
		// create the access folders panel
		_accessFolders = _conduit.requestVisualProxy("clientui.account.AccessFolders", hash);
		// This panel registers for event ids 2, 1 and 0, but eventOccurred acts only on id 0.
		_accessFolders.registerForEvent(2, this);
		_accessFolders.registerForEvent(1, this);
		_accessFolders.registerForEvent(0, this);
		((AccessFolders)_accessFolders).addAccessFoldersListener(this);
		
		((JComponent)_accessFolders).setBorder(BorderFactory.createEmptyBorder());
		JPanel foldersPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		foldersPanel.add((JComponent)_accessFolders);
		
		// show device gui
		Container showDevicesContainer = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		_showDevice = new JToggleButton(_showDeviceIcon);
		_showDevice.addActionListener(this);
		_showDevice.setPreferredSize(new Dimension(20, 20));
		_showDevice.setMinimumSize(new Dimension(20, 20));
		showDevicesContainer.add(_showDevice, gbc);
		gbc.gridx++;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		MVPLabel showDevicesLabel = new MVPLabel("PreviewSelectedFolderContents");
		showDevicesContainer.add(showDevicesLabel, gbc);
		
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		// devices panel
		JPanel deviceResultsAreaParent = new JPanel(new GridBagLayout());
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.anchor = GridBagConstraints.NORTHWEST;
		gbc2.gridx	= 0;
		gbc2.gridy	= 0;
		gbc2.weightx = 0;
		gbc2.weighty = 0;
		gbc2.insets = new Insets(10, 0, 10, 0);
		gbc2.fill = GridBagConstraints.HORIZONTAL;
		deviceResultsAreaParent.setBackground(Color.white);
		// prompt panel
		JTextArea deviceTextArea = new JTextArea();
		deviceTextArea.setBorder(BorderFactory.createEmptyBorder());
		deviceTextArea.setText(VisualProxy._labels.getString("SelectAFolderToSeeTheDevicesItContains"));
		deviceTextArea.setFont(new Font("",Font.PLAIN,12));
		deviceTextArea.setLineWrap(true);
		deviceTextArea.setWrapStyleWord(true);
		deviceTextArea.setEditable(false);
		deviceResultsAreaParent.setBorder(BorderFactory.createEmptyBorder());
		deviceResultsAreaParent.add(deviceTextArea, gbc2);		
		
		// device list
		hash = Collections.singletonMap("Selection", "None");
		_findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults", new Hashtable(hash));
		((JComponent)_findResults).setBorder(BorderFactory.createEmptyBorder());
		
		// add devices panel
		JPanel panel1 = new JPanel();
		// CardLayout shows the first card added, so the preview area starts on the blank card "0".
		_switchPanels.add(panel1, "0");
		_switchPanels.add(deviceResultsAreaParent, "1");
		_switchPanels.add((JComponent)_findResults, "2");
		
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 5;
		gbc.weighty = 10;
		gbc.gridwidth = 5;
		gbc.gridheight = 10;
		showDevicesContainer.add(_switchPanels, gbc);
		
		JPanel panel = new JPanel(new GridLayout(1, 2, 60, 10));
		panel.add(foldersPanel);
		panel.add(showDevicesContainer);
		
		// The two columns of the grid share this width, separated by a 60-pixel gap.
		panel.setPreferredSize(new Dimension(580, 350));
		this.add(panel, BorderLayout.CENTER);		
		this.setPreferredSize(new Dimension(675, 350));			
	
    }
    
    public void synchronize(SynchronizationListener synchList) {
    	((AccessFolders)_accessFolders).synchronize(synchList);
    }
    
	public void refresh(Map data) {
		((AccessFolders)_accessFolders).refresh(data);
	}
    
	public boolean eventOccurred(Object source, Object data, int id) {
		boolean retVal = false;
		// Other ids return false and change nothing.
		if(id == 0) {
			_selectedFolder = (String)data;
			Hashtable ht = new Hashtable(Collections.singletonMap("Folder", data));
			_findResults.refresh(ht);
			showDevices();
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Updates the shown card when the preview toggle button is pushed.
	 */
	public void actionPerformed(ActionEvent e) {
		showDevices();
	}
	
	public void folderDevices(String folder) {
		_selectedFolder = folder;
		Hashtable ht = new Hashtable(Collections.singletonMap("Folder", folder));
		_findResults.refresh(ht);
		showDevices();
	}
	
	/**
	 * Detaches this panel as a listener before shutting down both child proxies and then itself.
	 */
	public void shutDown() {
		((AccessFolders)_accessFolders).removeAccessFoldersListener(this);
		((AccessFolders)_accessFolders).shutDown();
		((FindResults)_findResults).shutDown();
		super.shutDown();
	}
	
	void showDevices() {
		// With the toggle on and folder "Sales" selected, card 2 shows the device list. With the
		// toggle on and no folder, card 1 shows the prompt. With the toggle off, card 0 is blank
		// whatever the folder.
		if (_showDevice.isSelected()) {
			if(_selectedFolder != null && _selectedFolder.length() > 0) {
				_cardPane.show(_switchPanels, "2");
			} else {
				_cardPane.show(_switchPanels, "1");
			}
		} else {
			_cardPane.show(_switchPanels, "0");
		}		
	}	
}
