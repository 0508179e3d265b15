/*
 * Builds an administrator login form (a user ID row and a password row, each with a label, field
 * and help button) above a red error label, and listens to both fields' documents. Each edit in
 * either field re-checks only the user ID text: a non-empty ID after an insertion reports events 2
 * and 10, and an empty ID after a removal reports event 9. The constructor builds the layout, so
 * callers can read the entered values through getLoginInfo and flag a failure through setError
 * right after construction.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ServerPasswordPanel extends MVPanel implements DocumentListener
{
	private JTextField _administratorText = new JTextField(25);
	private JPasswordField _password = new JPasswordField(25);
	private MVPLabel _errorLabel = new MVPLabel();

	public void changedUpdate(DocumentEvent event)
	{
	}

	public String getTitle()
	{
		return VisualProxy._labels.getString("AdministratorLogin");
	}

	/**
	 * Fires on insertion into either field, because both documents register this listener; the
	 * password text plays no part in the check, so typing a password while the ID is empty reports
	 * nothing.
	 */
	public void insertUpdate(DocumentEvent event)
	{
		if(_administratorText.getText().length() > 0)
		{
			eventOccurred(this, new String(), 2);
			eventOccurred(this, new String(), 10);
		}
	}

	/**
	 * Also fires for removals in the password field, so while the ID is empty each such removal
	 * reports event 9 again.
	 */
	public void removeUpdate(DocumentEvent event)
	{
		if(_administratorText.getText().length() < 1)
		{
			eventOccurred(this, new String(), 9);
		}
	}

	protected void buildGUI()
	{
		// Create this panel's border
		//
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Set this panel's layout
		//
		setLayout(new BorderLayout(0, 7));

		// Create the login panel
		//
		Container loginPanel = new JPanel(new GridBagLayout());
		// One constraints object is reused for every cell, so each later add changes only the
		// fields it sets and keeps the rest, such as the anchor, insets and horizontal fill.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(5, 5, 5, 5);

		// Add Administrator ID label
		//
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		loginPanel.add(new MVPLabel("AdministrativeUserId", _administratorText), constraints);

		// Add administrator ID text box
		//
		constraints.gridx += 1;
		_administratorText.getDocument().addDocumentListener(this);
		loginPanel.add(_administratorText, constraints);

		// Add administrator ID help button
		//
		constraints.gridx += 1;
		// The help buttons get a smaller horizontal weight than the labels and fields, so extra
		// width goes mostly to the first two columns.
		constraints.weightx = 0.1;
		loginPanel.add(new MVPHelpButton(_administratorText, "WQMAdministratorId"), constraints);

		// Add Password label
		//
		constraints.gridx = 0;
		constraints.gridy += 1;
		constraints.weightx = 1.0;
		loginPanel.add(new MVPLabel("Password", _password), constraints);

		// Add Password text box
		//
		constraints.gridx += 1;
		_password.getDocument().addDocumentListener(this);
		loginPanel.add(_password, constraints);

		// Add Password help button
		//
		constraints.gridx += 1;
		constraints.weightx = 0.1;
		loginPanel.add(new MVPHelpButton(_password, "WQMPassword"), constraints);

		// Create the error panel
		//
		Container errorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// Add the Error label
		//
		_errorLabel.setForeground(Color.red);
		errorPanel.add(_errorLabel);

		// Keep the login information at the top
		// and the error message at the bottom
		//
		add(loginPanel, BorderLayout.NORTH);
		add(errorPanel, BorderLayout.SOUTH);
	}

	/**
	 * Returns a new map on each call with the keys "userID" and "password"; the password's
	 * character array is turned into a String here.
	 */
	protected HashMap getLoginInfo()
	{
		HashMap loginInfo = new HashMap();

		loginInfo.put("userID", _administratorText.getText());
		loginInfo.put("password", new String( _password.getPassword()));

		return loginInfo;
	}

	protected void setError()
	{
		// Sets a fixed text, and nothing in this class clears it again.
		_errorLabel.setText("Error");
	}

	public ServerPasswordPanel(OutputConduit conduit)
	{
		super(conduit);

		buildGUI();
	}
}
