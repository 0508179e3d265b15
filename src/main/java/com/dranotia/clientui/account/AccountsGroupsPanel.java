package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The AccountsGroupsPanel is a panel shown when the user clicks on the "Accounts &amp; Groups" Menu on the Navigation Panel. It contains tabs with a table of Accounts and a table of Groups.
 * 
 */
public class AccountsGroupsPanel extends MVPanel implements AccountsGroupsTableListener
{

	//Temporary Password to show when a new Account is entered in the table.	
	public static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
	/* Define the path to the images for the menu items and get the icon for the menu items */
	private static final String PATH = "/graphics/tasks/";
	/**
	 * Left null if loading fails; the tabs are then added without icons.
	 */
	private static ImageIcon _userGroupIcon;
	private static ImageIcon _userAccountIcon;

	static
	{
		try
		{
			_userGroupIcon = new ImageIcon(ImageLoader.getImage(PATH + "AG.gif"));
			_userAccountIcon = new ImageIcon(ImageLoader.getImage(PATH + "A.gif"));
		}
		catch (IOException e)
		{
			// A failed load only logs to stdout and does not stop the class from loading.
			System.out.println("Could not load Accounts/Groups icons!");
		}
	}

	/* Reference for accounts table panel */
	private VisualProxy _accountsTable;

	/* Reference for groups table panel */
	private VisualProxy _groupsTable;

	/**
	 * Initializes the panel. Register for table selection events.
	 */
	public void initialize()
	{

		//Set layout and background to white
		this.setLayout(new BorderLayout());
		this.setBackground(Color.white);

		/////////////////////////////////////  P R O X Y  F O R  A C C O U N T S  T A B L E  //////////////////////////////////////

		_accountsTable = _conduit.requestVisualProxy("clientui.account.AccountsTablePanel");
		((AccountsTablePanel)_accountsTable).addAccountsGroupsTableListener(this);
		((AccountsTablePanel)_accountsTable).setPreferredSize(new Dimension(700, 250));
		// One GridBagConstraints is shared by both tables; BOTH fill lets each table stretch to
		// fill its cell.
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.fill = GridBagConstraints.BOTH;

		JPanel p1 = new JPanel(new GridBagLayout());
		p1.add((JComponent)_accountsTable, gbc1);

		/* add the account panel */
		JPanel accountPanel = new JPanel(new BorderLayout(0, 5));
		accountPanel.add(p1, BorderLayout.CENTER);

		/////////////////////////////////////  P R O X Y  F O R  G R O U P S  T A B L E  //////////////////////////////////////

		_groupsTable = _conduit.requestVisualProxy("clientui.account.GroupsTablePanel");
		((GroupsTablePanel)_groupsTable).addAccountsGroupsTableListener(this);
		((GroupsTablePanel)_groupsTable).setPreferredSize(new Dimension(700, 250));

		JPanel p0 = new JPanel(new GridBagLayout());
		p0.add((JComponent)_groupsTable, gbc1);

		/* add the group panel */
		JPanel groupPanel = new JPanel(new BorderLayout(0, 5));
		groupPanel.add(p0, BorderLayout.CENTER);

		/////////////////////////////////////  T A B B E D  P A N E  //////////////////////////////////////

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

		/* add the user account tab */
		tabbedPane.addTab(VisualProxy._labels.getString("UserAccounts"), _userAccountIcon, accountPanel, VisualProxy._labels.getString("UserAccounts"));

		/* add the user groups tab */
		tabbedPane.addTab(VisualProxy._labels.getString("UserGroups"), _userGroupIcon, groupPanel, VisualProxy._labels.getString("UserGroups"));
		// The accounts tab is shown first.
		tabbedPane.setSelectedIndex(0);

		this.add(tabbedPane);
	}

	/**
	 * Notification events from the table panels. When one table changes, the other table is refreshed.
	 * 
	 * @param AbstractTablePanel p the panel that has intercepted the event
	 */
	public void valueChanged(AbstractTablePanel p)
	{

		// Each table refreshes the other, since account and group membership depend on each other.
		if (p instanceof AccountsTablePanel)
		{
			((GroupsTablePanel)_groupsTable).refresh();
		} else if (p instanceof GroupsTablePanel)
		{
			((AccountsTablePanel)_accountsTable).refresh();

		}
	}

	/**
	 * Deregisters events
	 */
	public void shutDown()
	{
		((AccountsTablePanel)_accountsTable).removeAccountsGroupsTableListener(this);
		((GroupsTablePanel)_groupsTable).removeAccountsGroupsTableListener(this);
		((AccountsTablePanel)_accountsTable).shutDown();
		((GroupsTablePanel)_groupsTable).shutDown();
		// Listeners and child tables are torn down before the superclass shuts down.
		super.shutDown();
	}

	/**
	 * @param c The OutputConduit.
	 */
	public AccountsGroupsPanel(final OutputConduit c)
	{
		super(c);
	}
}
