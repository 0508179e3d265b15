package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPHelpButton;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

//
// This class represents a tabbed pane containing components that make up one
// category of the settings of the application.
//
abstract class AuxSettingsPage extends MVPanel {
	// A vector of the visual proxies on this page.
	//
	Vector _proxies = new Vector(5, 5);

	// Keys used for the status messages to display when applying all changes
	// on this page.
	//
	String _startMessageKey, _finishMessageKey, _errorMessageKey;

	// Refreshes the data on the page.
	//
	public void refresh() {
		// Refresh all the visual proxies on this page.
		//
		Enumeration iterator = _proxies.elements();
		while(iterator.hasMoreElements()) {
			((VisualProxy)iterator.nextElement()).refresh();
		}

		// Raise the refresh complete event.
		//
		eventOccurred(this, new String(), 3);
	}

	// Shuts down the page.
	//
	public void shutDown() {
		super.shutDown();

		// Shut down all the visual proxies on this page.
		//
		Enumeration iterator = _proxies.elements();
		while(iterator.hasMoreElements()) {
			((VisualProxy)iterator.nextElement()).shutDown();
		}
	}

	// Synchronizes all the changed data on the page.
	//
	public void synchronize(SynchronizationListener listener) {
		// Create the synchronization monitor to use for this collection of
		// visual proxies.  Note that the strings for the various events are
		// copied.
		//
		SynchronizationMonitor monitor = new SynchronizationMonitor(this,
																	listener,
																	new String(VisualProxy._labels.getString(_startMessageKey)),
																	new String(VisualProxy._labels.getString(_finishMessageKey)),
																	new String(VisualProxy._labels.getString(_errorMessageKey)));

		// Synchronize all the visual proxies on this page.
		//
		Enumeration iterator = _proxies.elements();
		while(iterator.hasMoreElements()) {
			// The call is counted before each proxy starts. This keeps the monitor's outstanding
			// count from reaching zero while proxies are still being started.
			monitor.incrementCalls();
			((VisualProxy)iterator.nextElement()).synchronize(monitor);
		}

		// Indicate that all visual proxy calls have been executed.
		//
		monitor.finalCall();

	 	// Raise the synchronize complete event.
		//
		eventOccurred(this, new String(), 3);
	}

	// Constructs the settings page based on the specified section of the
	// application resource file.
	//
	protected AuxSettingsPage(OutputConduit conduit, String section, String startMessageKey, String finishMessageKey, String errorMessageKey) {
		super(conduit);

		_startMessageKey = startMessageKey;
		_finishMessageKey = finishMessageKey;
		_errorMessageKey = errorMessageKey;

		// Build the main panel for this page.
		//
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Create a panel to hold the groups.
		//
		JPanel groupsPanel = new JPanel();
		groupsPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;

		// Create all the components for this page which will reside on specific
		// groups.
		//
		ConfigResource resource = ConfigResourceManager.getConfigResource("MarkVision");
		// Each key under the section is a group. Its components are the keys under section.group.
		Enumeration categoriesIterator = resource.getKeys(section);
		while(categoriesIterator.hasMoreElements()) {
			String category = (String)categoriesIterator.nextElement();

			// For each group, add a border containing the label.
			//
			JPanel groupPanel = new JPanel();
			groupPanel.setBorder(BorderFactory.createEmptyBorder(5, 3, 5, 3));
			groupPanel.setLayout(new GridBagLayout());
			GridBagConstraints groupConstraints = new GridBagConstraints();
			groupConstraints.anchor = GridBagConstraints.NORTHWEST;

			// Groups whose key starts with "Untitled" get no title row. Their components begin at
			// the first row.
			if(!category.startsWith("Untitled")) {
				// Try to get the help key for this group.
				//
				String groupHelpKey = null;
				try {
					groupHelpKey = resource.getValue(section + "." + category + ".help");
				}
				catch(MissingResourceException mre) { }

				// Add a label which will serve as the title for the group.
				// If we have a help key, add a help button to provide help
				// information on the group itself.
				//
				JLabel groupLabel = new JLabel(VisualProxy._labels.getString(category));
			    	Font font = UIManager.getFont("TitledBorder.font");
			    	groupLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
				groupConstraints.gridx = 0;
				groupConstraints.fill = GridBagConstraints.NONE;
				groupConstraints.gridwidth = 1;
				// The title takes the spare width unless a help button follows, in which case the
				// button takes it.
				groupConstraints.weightx = (groupHelpKey == null ? 1 : 0);
				groupPanel.add(groupLabel, groupConstraints);

				// Add a component for help, if necessary.
				//
				if(groupHelpKey != null) {
					MVPHelpButton helpButton = new MVPHelpButton(groupLabel, groupHelpKey);
					groupConstraints.weightx = 1;
					groupConstraints.gridx = 1;
					groupConstraints.insets = new Insets(0, 10, 3, 0);
					groupPanel.add(helpButton, groupConstraints);
					// Reset so that later component rows do not inherit the help button's padding.
					groupConstraints.insets = new Insets(0, 0, 0, 0);
				}

				// Update the group row.
				//
				groupConstraints.gridy++;
			}

			// Add all components for this group.
			//
			TaskEnumerator enumerator = TaskEnumerator.getInstance(_conduit);
			Enumeration proxiesIterator = resource.getKeys(section + "." + category);
			while(proxiesIterator.hasMoreElements()) {
				String component = (String)proxiesIterator.nextElement();
				// The "help" key holds the group's help key, not a component.
				if(!component.equals("help")) {
					// Look up the name of the visual proxy.
					//
					String visualProxyName = resource.getValue(section + "." + category + "." + component + ".proxy");

					// Check to see if the proper task is accessible to use
					// this visual proxy.
					//
					boolean isAccessible = true;
					// A component without a .task entry is always shown. With one, it is shown
					// only if that task is accessible.
					try {
						String taskKey = resource.getValue(section + "." + category + "." + component + ".task");
						isAccessible = enumerator.getTask(taskKey).isAccessible();
					}
					catch(MissingResourceException mre) { }

					if(isAccessible) {
						// Request the component from the server.
						//
						MVEventSource proxy = _conduit.requestVisualProxy(visualProxyName);

						// Register for events raised by the component.
						//
						proxy.registerForEvent(2, this);
						proxy.registerForEvent(10, this);
						proxy.registerForEvent(9, this);
						// Registers for events 4 through 8 inclusive.
						for(int i = 4; i <= 8; i++)
							proxy.registerForEvent(i, this);
						proxy.registerForEvent(11, this);
						proxy.registerForEvent(12, this);

						// Add the component to the vector of proxies.
						//
						_proxies.addElement(proxy);

						// Add the component to the group panel.
						//
						groupConstraints.gridx = 0;
						groupConstraints.gridy++;
						// Only the row added when no keys remain takes vertical weight, which
						// pushes earlier rows to the top.
						groupConstraints.weighty = (proxiesIterator.hasMoreElements() ? 0 : 1);
						groupConstraints.gridwidth = 2;
						groupConstraints.fill = GridBagConstraints.HORIZONTAL;
						groupPanel.add((JComponent)proxy, groupConstraints);
					}
				}
			}
			enumerator.removeListener(null);

			// Add the group panel to the groups panel.
			//
			constraints.weighty = (categoriesIterator.hasMoreElements() ? 0 : 1);
			groupsPanel.add(groupPanel, constraints);
			constraints.gridy++;
		}

		// Place the groups panel inside a scroll pane.
		//
		JComponent scrollPane = new InnerScrollPane(groupsPanel, true);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		add(scrollPane, BorderLayout.CENTER);
	}
}
