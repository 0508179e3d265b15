/*
 * Builds a Swing panel for listing, installing and removing server plugins: a plugin table
 * obtained from the conduit in initialize() sits in the centre, with Install and Remove buttons
 * below. The table and this panel register with each other for event code 0, through which the
 * table reports its current selection as a semicolon-separated id string that governs the Remove
 * button. Installing picks a .mvp file, asks the plugin manager for a target directory, uploads
 * the file and then calls install, while removing calls the manager once per selected id. Both
 * report outcomes through eventOccurred, with code 5 for failures and 7 for successes.
 * initialize() must run before refresh(), shutDown() or either button action, because _table stays
 * null until then.
 */
package com.dranotia.clientui.plugins;

import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.util.Enumeration;

public class ManagePlugins extends com.dranotia.clientui.MVPanel
{
/*******************************************************************************
	Public data
*******************************************************************************/
	public static final String PLUGIN_MANAGER =
		"pluginManager";

/*******************************************************************************
	Package data
*******************************************************************************/
	static final String PLUGIN_EXTENSION =
		".mvp";

	static final String MVP_PLUGIN_COMPONENT =
		"mvp_client";

	static final String SERVER_PLUGIN_COMPONENT =
		"server";

	/**
	 * Value of the "state" child in a plugin manager reply that marks failure; installPlugin and
	 * removePlugin treat any other state as success.
	 */
	static final String PLUGIN_ERROR_STATE =
		"ERROR";

/*******************************************************************************
	Instance data
*******************************************************************************/
	com.dranotia.clientui.VisualProxy _table =
		null;

	com.dranotia.util.MVPButton _addButton =
		null;

	com.dranotia.util.MVPButton _removeButton =
		null;

	/**
	 * Selection last reported by the table under event code 0, as integer ids separated by
	 * semicolons such as "3;7". An empty string means nothing is selected, which keeps Remove
	 * disabled.
	 */
	String _selectedPlugins =
		"";

	String _persistentData;

/*******************************************************************************
	Methods
*******************************************************************************/
	public ManagePlugins(
		com.dranotia.clientui.OutputConduit conduit)
	{
		super(conduit);

		// Wraps the conduit stored by the superclass constructor, so this must follow
		// super(conduit); every later conduit call in this class goes through the wrapper.
		_conduit = new com.dranotia.clientui.OutputConduitAdapter(_conduit);

		setBorder(
			javax.swing.BorderFactory.createEmptyBorder(5,5,5,5));

		setLayout(new java.awt.BorderLayout());

		com.dranotia.util.MVPLabel pluginsLabel =
			new com.dranotia.util.MVPLabel("PluginsOnServer");

		pluginsLabel.setFont(
			new java.awt.Font(pluginsLabel.getFont().getName(),
					  java.awt.Font.BOLD,
					  pluginsLabel.getFont().getSize()));

		javax.swing.JPanel labelPanel = new javax.swing.JPanel(
			new com.dranotia.util.WrappedFlowLayout(
				java.awt.FlowLayout.LEFT,0,0));

		labelPanel.setBorder(
			javax.swing.BorderFactory.createEmptyBorder());

		labelPanel.setOpaque(false);

		labelPanel.add(pluginsLabel);

		labelPanel.add(
			javax.swing.Box.createHorizontalStrut(25));

		// Clicking the link posts a task that asks the AppLaunchConduit.LaunchURL rule to open the
		// plugins page URL taken from the label bundle.
		com.dranotia.util.MVPLinkLabel linkLabel =
			new com.dranotia.util.MVPLinkLabel("DranotiaPluginsPage");
		linkLabel.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(0,5,0,0));
		linkLabel.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(
					java.awt.event.ActionEvent e)
				{
					_conduit.post(
						new Runnable()
						{
							public void run()
							{
								String url =
									VisualProxy._labels.getString("URL.PluginsPage");
								try
								{
									_conduit.callRule(
										"AppLaunchConduit.LaunchURL",
										new core.ListElem().
											add(url));
								}
								catch (com.dranotia.clientui.RuleException
									ex)
								{
									// If the launch rule fails, the URL is shown in an error
									// dialog so the user can still open it by hand.
									javax.swing.JOptionPane.showMessageDialog(
										null,
										VisualProxy._labels.getString(
											"ErrorLaunchingApplication") +
												": " + url,
										VisualProxy._labels.getString(
											"ErrorLaunchingBrowser"),
										javax.swing.JOptionPane.ERROR_MESSAGE);
								}
							}
						});
				}
			});
		labelPanel.add(linkLabel);
		add(labelPanel,BorderLayout.NORTH);

		javax.swing.JPanel buttons = new javax.swing.JPanel();
		buttons.setLayout(
			new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		_addButton = new com.dranotia.util.MVPButton("InstallPlugin");
		_addButton.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(
					java.awt.event.ActionEvent evt)
				{
					onInstall();
				}
			});
		// Install stays disabled until initialize() has placed the table in the panel.
		_addButton.setEnabled(false);
		buttons.add(_addButton);

		_removeButton = new com.dranotia.util.MVPButton("Remove");
		_removeButton.setEnabled(false);
		_removeButton.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(
					java.awt.event.ActionEvent evt)
				{
					onRemove();
				}
			});
		buttons.add(_removeButton);
		add(buttons,BorderLayout.SOUTH);

		setPreferredSize(
			new java.awt.Dimension(500,200));
	}

	public void initialize()
	{
		// The table is created here rather than in the constructor, so _table is null before this
		// call.
		_table = _conduit.requestVisualProxy(
			"clientui.plugins.PluginTable");
		// Registration runs both ways on code 0: the table sends selection changes here, and this
		// panel's code-0 events go to the table.
		_table.registerForEvent(0,this);
		registerForEvent(0,_table);

		javax.swing.SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					// Adding the table and enabling Install are queued on the event dispatch
					// thread, so Install only becomes usable once the table is in the layout.
					add(
						(javax.swing.JComponent)_table,
						BorderLayout.CENTER);
					_addButton.setEnabled(true);
				}
			});
	}

	public boolean eventOccurred(
		Object source,
		Object value,
		int eventCode)
	{
		// Events are handled only when the superclass accepts them; otherwise false is returned
		// and nothing here changes. Codes 5 and 7 sent from this class pass through super and then
		// match no case.
		if (super.eventOccurred(source,value,eventCode))
		{
			switch (eventCode)
			{
				// Selection in the plugin table changed
				case 0:
				{
					_selectedPlugins = (String)value;

					// The button update is queued on the event dispatch thread; for example, a
					// value of "" disables Remove and "4" enables it.
					javax.swing.SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								_removeButton.setEnabled(
									_selectedPlugins.length() > 0);
							}
						});
				}
				break;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	public void refresh()
	{
		_table.refresh();
	}

	public void shutDown()
	{
		super.shutDown();

		_table.shutDown();
	}

	protected void onInstall()
	{
		// Create a new file chooser, using the previously used directory
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
		String pluginDir = null;
		try
		{
			// Opens the chooser in the directory saved by the last install, falling back to the
			// user's home directory if the setting cannot be read.
			pluginDir = _conduit.getData(
				"LocalSettings.PluginDirectory").stringValue();
		}
		catch (com.dranotia.clientui.GetDataException e)
		{
			pluginDir = System.getProperty("user.home");
		}

		// Set up the dialog
		chooser.setDialogTitle(VisualProxy._labels.getString("InstallPluginFile"));
		chooser.setApproveButtonText(VisualProxy._labels.getString("Install"));
		chooser.setFileSelectionMode(
			javax.swing.JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setCurrentDirectory(
			new java.io.File(pluginDir));
		// Accepts directories, so the user can navigate, and files ending in .mvp in any letter
		// case, such as "Tools.MVP".
		chooser.addChoosableFileFilter(
			new javax.swing.filechooser.FileFilter()
			{
				public boolean accept(java.io.File f)
				{
					return f.isDirectory() ||
						f.getName().toLowerCase().endsWith(
							PLUGIN_EXTENSION);
				}

				public String getDescription()
				{
					return VisualProxy._labels.getString("PlugInFiles");
				}
			});
		// The nearest enclosing Frame serves as the dialog's parent; if none exists, the dialog
		// has no owner.
		if (chooser.showDialog(
			javax.swing.SwingUtilities.getAncestorOfClass(
				java.awt.Frame.class,ManagePlugins.this),
			VisualProxy._labels.getString("InstallPluginFile")) ==
			javax.swing.JFileChooser.APPROVE_OPTION)
		{
			final String path =
				chooser.getCurrentDirectory().getPath();
			final java.io.File selectedFile =
				chooser.getSelectedFile();

			// The confirmation, upload and install happen in a posted task, with a wait cursor
			// shown while installPlugin runs.
			_conduit.post(
				new Runnable()
				{
					public void run()
					{
						setCursor(java.awt.Cursor.getPredefinedCursor(
							java.awt.Cursor.WAIT_CURSOR));
						installPlugin(selectedFile);
						setCursor(java.awt.Cursor.getDefaultCursor());
					}
				});

			// Saves the chosen file's parent directory for the next chooser. This runs straight
			// after posting and does not wait for the install, so the directory is kept even if
			// the user later declines.
			java.util.Hashtable data = new java.util.Hashtable(1);
			data.put("LocalSettings.PluginDirectory",
				new core.StringElem(
					selectedFile.getParent()));

			_conduit.setData(
				data,new com.dranotia.clientui.SetDataAdapter());
		}
	}

	protected void installPlugin(
		java.io.File selectedFile)
	{
		// Get user to confirm that he really wanted to install the plug-in
		String pluginName = pluginName(
			selectedFile);
		// Declining the confirmation returns before any server call is made.
		if (javax.swing.JOptionPane.showConfirmDialog(
			this,
			java.text.MessageFormat.format(
				VisualProxy._labels.getString("PluginInstallConfirmation"),
				new StringBuffer("\"").append(pluginName).append(
					"\"").toString()),
			VisualProxy._labels.getString("InstallPluginFile"),
			javax.swing.JOptionPane.YES_NO_OPTION,
			javax.swing.JOptionPane.QUESTION_MESSAGE)
			!= javax.swing.JOptionPane.OK_OPTION)
		{
			return;
		}

		// Get the target directory for the .mvp file
		boolean callMethodFailed = false;
		core.StringElem targetPath =
			new core.StringElem("");
		try
		{
			// Each failure below sets callMethodFailed, so the later steps are skipped once any
			// step has failed.
			targetPath =(core.StringElem)_conduit.callMethod(
				PLUGIN_MANAGER,
				"getTargetDir");
		}
		catch (com.dranotia.clientui.MethodException e)
		{
			eventOccurred(
				this,
				VisualProxy._labels.getString("PluginInstallPathFailure"),
				5);
			callMethodFailed = true;
		}

		// Copy the .mvp file to the server
		if (!callMethodFailed)
		{
			// The directory and file name are joined with no separator added; for example,
			// "plugins/" and "a.mvp" give "plugins/a.mvp".
			String targetFileName =
				new String(
					targetPath.stringValue() + selectedFile.getName());

			com.dranotia.util.FileStore fileStore =
				new com.dranotia.util.FileStore(_conduit);

			try
			{
				fileStore.putFile(selectedFile,targetFileName);
			}
			catch (com.dranotia.clientui.MethodException e)
			{
				eventOccurred(
					this,
					java.text.MessageFormat.format(
						VisualProxy._labels.getString("PluginUploadFailed"),e.toString()),
					5);
				callMethodFailed = true;
			}
		}

		// Tell the plugin manager to install the plug-in
		if (!callMethodFailed)
		{
			try
			{
				// Install is called with the same joined path the file was uploaded to.
				core.Element results = _conduit.callMethod(
					PLUGIN_MANAGER,
					"install",
					new core.ListElem().
						add(new core.StringElem(
							targetPath.stringValue() +
								selectedFile.getName())));
				boolean errorOccurred =
					((core.StringElem)results.getChild(
						"state")).stringValue().equals(
							PLUGIN_ERROR_STATE);
				if (errorOccurred)
				{
					// Error messages are returned as a map of
					// label/message pairs with key "results"
					core.MapElem resultsMap = (core.MapElem)
						results.getChild("results");

					// Each key in the results map gives its own error message, so one failed
					// install can report several errors.
					Enumeration keys = resultsMap.getChildNames();
					while (keys.hasMoreElements())
					{
						String pluginErrorLabel = (String)keys.nextElement();

						eventOccurred(
							this,
							formatPluginError(
								pluginName,
								pluginErrorLabel,
								resultsMap.getChild(pluginErrorLabel)),
								  5);
					}
				}
				else
				{
					// Success is reported with code 7, which this class uses only for successes.
					eventOccurred(
						this,
						java.text.MessageFormat.format(
							VisualProxy._labels.getString("PluginInstallSuccessful"),
							"\"" + pluginName + "\""),
						7);
				}
			}
			catch (com.dranotia.clientui.MethodException e)
			{
				eventOccurred(
					this,
					java.text.MessageFormat.format(
						VisualProxy._labels.getString("PluginInstallFailed"),e.toString()),
					5);
			}
		} //End if (!callMethodFailed)
	}  // End of installPlugin()

	protected void onRemove()
	{
		if (javax.swing.JOptionPane.showConfirmDialog(
			this,
			VisualProxy._labels.getString("ConfirmPluginRemoval"),
			VisualProxy._labels.getString("Remove"),
			javax.swing.JOptionPane.YES_NO_OPTION,
			javax.swing.JOptionPane.QUESTION_MESSAGE) !=
			javax.swing.JOptionPane.OK_OPTION)
		{
			return;
		}

		// Remove is disabled before the tasks are posted and re-enabled only by a new non-empty
		// selection event.
		_removeButton.setEnabled(false);
		java.util.StringTokenizer st =
			new java.util.StringTokenizer(_selectedPlugins,";");
		while (st.hasMoreElements())
		{
			// Each token must parse as an integer; "3;7" posts two separate removal tasks, one for
			// id 3 and one for id 7.
			final int refId = Integer.parseInt((String)st.nextElement());
			_conduit.post(
				new Runnable()
				{
					public void run()
					{
						setCursor(java.awt.Cursor.getPredefinedCursor(
							java.awt.Cursor.WAIT_CURSOR));
						// The display name is looked up in the table when the task runs, so _table
						// must be a PluginTable.
						removePlugin(
							refId,
							((PluginTable)_table).getName(refId));
						setCursor(
							java.awt.Cursor.getDefaultCursor());
					}
				});
		}
	}

	protected boolean removePlugin(
		int refId,
		String pluginName)
	{
		// Tell the plugin manager to uninstall the plug-in
		try
		{
			core.Element results = _conduit.callMethod(
				PLUGIN_MANAGER,
				"remove",
				new core.ListElem().
					add(new core.IntegerElem(refId)));
			boolean errorOccurred =
				((core.StringElem)results.getChild(
					"state")).stringValue().equals(
						PLUGIN_ERROR_STATE);

			if (errorOccurred)
			{
				// Error messages are returned as a map of
				// label/message pairs with key "results"
				core.MapElem resultsMap = (core.MapElem)
					results.getChild("results");

				Enumeration keys = resultsMap.getChildNames();
				while (keys.hasMoreElements())
				{
					String pluginErrorLabel = (String)keys.nextElement();

					eventOccurred(
						this,
						formatPluginError(
							pluginName,
							pluginErrorLabel,
							resultsMap.getChild(pluginErrorLabel)),
						5);
				}
				// True is returned even when the manager replies with the error state; only a
				// MethodException returns false.
				return true;
			}
			else
			{
				eventOccurred(
					this,
					java.text.MessageFormat.format(
						VisualProxy._labels.getString("PluginRemoveSuccessful"),
						"\"" + pluginName + "\""),
					7);
				return true;
			}
		}
		catch (com.dranotia.clientui.MethodException e)
		{
			eventOccurred(
				this,
				java.text.MessageFormat.format(
					VisualProxy._labels.getString("PluginRemoveFailed"),e.toString()),
				5);
			return false;
		}
	}

	private String formatPluginError(
		String pluginName,
		String errorLabel,
		core.Element errorMsgElem)
	{
		// Every error message must have the plugin name formatted
		// into one of its args
		String errorMsg = java.text.MessageFormat.format(
				VisualProxy._labels.getString(errorLabel),
				new StringBuffer("\"").
					append(pluginName).
					append("\"").
					toString());

		// For these two labels, the reply element holds the names of the affected plugins, and
		// each is added on its own line; for example, children "A" and "B" append "\nA\nB".
		if (errorLabel.equals("PLUGIN_REQUIRED") ||
			errorLabel.equals("PLUGIN_UNINSTALL_REQUIRED"))
		{
			// Get the list of plugins that use the plugin
			// being removed or replaced
			int numRequiredPlugin = errorMsgElem.getNumChildren();
			for (int i=0; i<numRequiredPlugin; i++)
			{
				core.Element usedBy = errorMsgElem.getChild(i);
				errorMsg +=
					"\n" + ((core.StringElem)usedBy).stringValue();
			}

			return errorMsg;
		}
		else
		{
			return errorMsg;
		}
	}

	private String pluginName(
		java.io.File selectedFile)
	{
		String pluginLabel = selectedFile.getName();
		// Open the JAR file, and read the Locale-specific plugin descriptive
		// label
		java.util.jar.JarFile pluginJar = null;
		try
		{
			// A file that cannot be opened as a JAR falls back to the file name.
			pluginJar = new java.util.jar.JarFile(
				selectedFile);
		}
		catch (java.io.IOException ioe)
		{
			// If plugin can't be read, default to file name
			return pluginLabel;
		}
		// The locale-specific entry is tried first; with a default locale of fr_FR this looks for
		// "install/plugin_fr_FR.properties", then for "install/plugin.properties".
		java.util.zip.ZipEntry pluginLabelFile =
			pluginJar.getEntry(
				"install/plugin_" +
					java.util.Locale.getDefault().toString() +
						".properties");

		if (pluginLabelFile == null)
		{
			pluginLabelFile =
				pluginJar.getEntry("install/plugin.properties");
		}

		if (pluginLabelFile == null)
		{
			return pluginLabel;
		}

		try
		{
			java.io.InputStream labelFileIn =
				pluginJar.getInputStream(pluginLabelFile);
			// The displayName value replaces the file name only if reading succeeds; an
			// IOException or a missing key leaves the file name in place.
			pluginLabel =
				new com.dranotia.util.ConfigResource(
					labelFileIn).getValue("displayName");
			labelFileIn.close();
		}
		catch (java.io.IOException ioe)
		{
			// If label can't be read, default to file name
		}
		catch (java.util.MissingResourceException mre)
		{
			// If no descriptive name can be resolved, default to
			// file name
		}

		return pluginLabel;
	}
}
