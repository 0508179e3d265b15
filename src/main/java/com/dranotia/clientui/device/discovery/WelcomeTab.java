/*
 * Builds a welcome tab with a splash image on top. Below it is a scrollable block of text labels,
 * grouped as bold headings, each followed by indented body lines. The labels are kept in fields so
 * that setEnabled can switch them all together.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class WelcomeTab extends MVPanel{

	JLabel _title;
	JLabel _welcomeMvpIs;
	JLabel _welcomeMvpIs2;
	JLabel _welcomeMvpTheFirstStep;
	JLabel _welcomeMvpTheFirstStep2;
	JLabel _welcomeMvpDiscovering;
	JLabel _welcomeMvpDiscovering2;
	JLabel _welcomeMvpDiscovering3;
	JLabel _welcomeMvpGettingBack;
	JLabel _welcomeMvpGettingBack2;

	//Overriden method from MVPanel
	public void setEnabled(boolean flag)
	{
		super.setEnabled(flag);
		// Labels are switched in order. A NullPointerException from one not yet assigned is
		// ignored, which leaves that label and every label after it unchanged.
		try
		{			
			_title.setEnabled(flag);
			_welcomeMvpIs.setEnabled(flag);
			_welcomeMvpIs2.setEnabled(flag);
			_welcomeMvpTheFirstStep.setEnabled(flag);
			_welcomeMvpTheFirstStep2.setEnabled(flag);
			_welcomeMvpDiscovering.setEnabled(flag);
			_welcomeMvpDiscovering2.setEnabled(flag);
			_welcomeMvpDiscovering3.setEnabled(flag);
			_welcomeMvpGettingBack.setEnabled(flag);
			_welcomeMvpGettingBack2.setEnabled(flag);
		}
		catch (NullPointerException localNullPointerException){}
	}

	public WelcomeTab(final OutputConduit oc){

		super(oc);
		setBackground(Color.white);
		setLayout(new BorderLayout());

		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		gridbagconstraints.anchor = 18;
		gridbagconstraints.fill = 1;
		gridbagconstraints.insets = new Insets(10, 0, 0, 0);
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridy = 0;
		gridbagconstraints.gridwidth = 1;

		ImageIcon _image;
		
		try
		{
			// A failed image load leaves _image null, so the title label is built with a null
			// image instead of the constructor failing.
			_image = new ImageIcon( ImageLoader.getImage( "/graphics/splash.gif" ));
		}
		catch (IOException ioexception)
		{	
			_image = null;
		}
		
		_title = new MVPLabel(_image, SwingConstants.LEFT);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		panel.add(_title, BorderLayout.CENTER);

		add(panel, BorderLayout.NORTH);

		JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setBackground(new Color(0xd0e0f8));

		Insets indent = new Insets(0, 10, 0, 0);
		Insets spacer = new Insets(10, 0, 0, 0);

		GridBagConstraints gridbagconsts = new GridBagConstraints();
		gridbagconsts.fill = GridBagConstraints.BOTH;
		gridbagconsts.anchor = GridBagConstraints.WEST;
		gridbagconsts.gridx = 0;
		gridbagconsts.gridy = 0;
		_welcomeMvpIs = new MVPLabel("WelcomeMvpIs");
		// Headings use SansSerif bold at the same point size as an MVPLabel's default font.
		Font boldFont = new Font("SansSerif",Font.BOLD,_welcomeMvpIs.getFont().getSize());
		// Rows start at gridy 1. The first heading keeps the default zero insets, so unlike the
		// later headings it has no gap above it.
		gridbagconsts.gridy++;
		_welcomeMvpIs = new MVPLabel("WelcomeMvpIs");
		_welcomeMvpIs.setFont(boldFont);
		centerPanel.add(_welcomeMvpIs, gridbagconsts);
		// Insets alternate by role: body lines get indent (10 pixels on the left), and headings
		// after the first get spacer (10 pixels above).
		gridbagconsts.insets = indent;
		gridbagconsts.gridy++;
		_welcomeMvpIs2 = new MVPLabel("WelcomeMvpIs2");
		centerPanel.add(_welcomeMvpIs2, gridbagconsts);
		gridbagconsts.insets = spacer;
		gridbagconsts.gridy++;
		_welcomeMvpTheFirstStep = new MVPLabel("WelcomeMvpTheFirstStep");
		_welcomeMvpTheFirstStep.setFont(boldFont);
		centerPanel.add(_welcomeMvpTheFirstStep, gridbagconsts);
		gridbagconsts.insets = indent;
		gridbagconsts.gridy++;
		_welcomeMvpTheFirstStep2 = new MVPLabel("WelcomeMvpTheFirstStep2");
		centerPanel.add(_welcomeMvpTheFirstStep2, gridbagconsts);
		gridbagconsts.insets = spacer;
		gridbagconsts.gridy++;
		_welcomeMvpDiscovering = new MVPLabel("WelcomeMvpDiscovering");
		_welcomeMvpDiscovering.setFont(boldFont);
		centerPanel.add(_welcomeMvpDiscovering, gridbagconsts);
		gridbagconsts.insets = indent;
		gridbagconsts.gridy++;
		_welcomeMvpDiscovering2 = new MVPLabel("WelcomeMvpDiscovering2");
		centerPanel.add(_welcomeMvpDiscovering2, gridbagconsts);
		// Discovering3 reuses the indent set before Discovering2, so it lines up as a second body
		// line under the same heading.
		gridbagconsts.gridy++;
		_welcomeMvpDiscovering3 = new MVPLabel("WelcomeMvpDiscovering3");
		centerPanel.add(_welcomeMvpDiscovering3, gridbagconsts);
		gridbagconsts.insets = spacer;
		gridbagconsts.gridy++;
		_welcomeMvpGettingBack = new MVPLabel("WelcomeMvpGettingBack");
		_welcomeMvpGettingBack.setFont(boldFont);
		centerPanel.add(_welcomeMvpGettingBack, gridbagconsts);
		gridbagconsts.insets = indent;
		gridbagconsts.gridy++;
		_welcomeMvpGettingBack2 = new MVPLabel("WelcomeMvpGettingBack2");
		centerPanel.add(_welcomeMvpGettingBack2, gridbagconsts);

		gridbagconstraints.gridy++;

		// Scrollbars appear only when the viewport is smaller than the text block. The null border
		// removes the scroll pane's own frame inside the padded container.
		JScrollPane scroll = new JScrollPane(centerPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(null);

		JPanel container = new JPanel(new BorderLayout());
		container.setBackground(Color.white);
		container.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		container.add(scroll, BorderLayout.CENTER);
		add(container, BorderLayout.CENTER);
	}
}
