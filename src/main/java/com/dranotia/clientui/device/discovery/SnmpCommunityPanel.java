/*
 * Builds a white panel for entering SNMP read and write community names. A title row with a help
 * button sits above two label-and-field rows. Both fields start as "public", and every part starts
 * disabled until setEnabled(true). Callers use the getters and setters, watch edits through one
 * shared document listener, or take both values at once from toString.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

public class SnmpCommunityPanel extends JPanel
{
	MVPLabel _title;
	MVPLabel _readLabel;
	MVPLabel _writeLabel;
	JTextField _readCommunityName;
	JTextField _writeCommunityName;

	public SnmpCommunityPanel()
	{
		// 12 is the column count that sets each field's preferred width; it does not limit the
		// text length.
		_readCommunityName  = new JTextField("public", 12);
		_writeCommunityName = new JTextField("public", 12);
		setLayout(new GridBagLayout());
		setBackground(Color.white);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor  = GridBagConstraints.NORTHWEST;
		gbc.insets  = new Insets(0,0,0,0);
		gbc.gridx   = 0;
		gbc.gridy   = 0;
		gbc.weighty = 0;
		// The title row spans both the label column and the field column.
		gbc.gridwidth = 2;

		//Title label
		_title = new MVPLabel("SNMPCommunityNames");
		_title.setEnabled(false);

		//Title help button
		JComponent helpLabel = new MVPHelpButton(_title, "CommunityName");
		helpLabel.setBackground(Color.white);
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p1.setBackground(Color.white);
		p1.add(_title);
		p1.add(helpLabel);
		add(p1, gbc);
		gbc.gridy++;
		gbc.gridwidth = 1;  //Reset the gridwidth
		
		//Read Community
		gbc.weightx = 1;
		gbc.insets = new Insets(0,20,5,0); //Indent the label
		_readLabel = new MVPLabel("Read", _readCommunityName);
		_readLabel.setEnabled(false);
		add(_readLabel, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.insets = new Insets(0,5,5,0);
		_readCommunityName.setEnabled(false);
		add(_readCommunityName, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		
		//Write Community
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		// weighty 1 on the last row gives it all spare height, so with the NORTHWEST anchor the
		// rows stay at the top.
		gbc.weighty = 1;
		gbc.insets = new Insets(0,20,5,0); //Indent the label
		_writeLabel = new MVPLabel("Write", _writeCommunityName);
		_writeLabel.setEnabled(false);
		add(_writeLabel, gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		gbc.insets = new Insets(0,5,5,0);
		_writeCommunityName.setEnabled(false);
		add(_writeCommunityName, gbc);
	}

	/**
	 * Adds l to both documents, so one listener hears edits in either field; it is added alongside
	 * any existing listeners rather than replacing them. The casts rely on each field still
	 * holding a PlainDocument, which is the JTextField default.
	 */
	public void setDocumentListener(DocumentListener l)
	{
		((PlainDocument)_readCommunityName.getDocument()).addDocumentListener( l );
		((PlainDocument)_writeCommunityName.getDocument()).addDocumentListener( l );
	}

	public void removeDocumentListener(DocumentListener l)
	{
		((PlainDocument)_readCommunityName.getDocument()).removeDocumentListener( l );
		((PlainDocument)_writeCommunityName.getDocument()).removeDocumentListener( l );
	}

	//get the community name
	public String getReadCommunityName()
	{
		return _readCommunityName.getText();
	}

	public void setWriteCommunityName(String community)
	{
		_writeCommunityName.setText(community);
	}

	public void setReadCommunityName(String community)
	{
		_readCommunityName.setText(community);
	}

	//get the community name
	public String getWriteCommunityName()
	{
		return _writeCommunityName.getText();
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// If a component is still null, the NullPointerException is swallowed and the components
		// after it keep their old enabled state.
		try
		{
			//Enable the sub-components
			_title.setEnabled(b);
			_readLabel.setEnabled(b);
			_readCommunityName.setEnabled(b);
			_writeLabel.setEnabled(b);
			_writeCommunityName.setEnabled(b);
		}
		catch (NullPointerException localNullPointerException)
		{
		}
	}

	public String toString()
	{
		// Joins the two names with a semicolon; the defaults give "public;public".
		return _readCommunityName.getText() + ";" + _writeCommunityName.getText();
	}
}
