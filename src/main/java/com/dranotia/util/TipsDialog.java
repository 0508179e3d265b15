/*
 * Shows one help-set topic in a modal dialog owned by another dialog, with a Close button and the
 * Enter key bound to closing. It reads and writes the shared bounds in TipsFrame._bounds, so tips
 * dialogs and frames open where the last tips window was left. The help set is loaded once per
 * class in the static initializer. The constructor builds the viewer, lays out the window and
 * shows it; because the dialog is modal, the constructor returns only after it closes.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelpContentViewer;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Displays the tips content in a dialog.  Use TipsFrame if a non-modal window
 * is necessary.
 */
public class TipsDialog extends MVPDialog
{
	static HelpSet _helpSet;
	static String _title =
		LabelResourceManager.getLabelResource("Label").getString("Tips");

	static
	{
		try
		{
			// A throwaway instance from the private constructor supplies the class loader for
			// finding the help set; on failure the error is printed and _helpSet stays null.
			ClassLoader cl = new TipsDialog().getClass().getClassLoader();
			URL url = HelpSet.findHelpSet(cl, "help/mvi_helpset");
			_helpSet = new HelpSet(cl, url);
		}
		catch (HelpSetException ex)
		{
			System.err.println("Error occurred loading help set: " +
				ex.getMessage());
		}
	}

	protected void onDialogClose()
	{
		// Enter is handled by clicking the root pane's default button; if no default button is
		// set, the dialog is closed directly.
		JButton button = (JButton) getRootPane().getDefaultButton();
		if (button != null)
		{
			button.doClick();
		}
		else
		{
			dispose();
		}
	}

	/**
	 * Used by the static initializer for its class-loader lookup.
	 */
	private TipsDialog()
	{
	}
	
	/**
	 * Displays the specified id from the help set, centered over the given
	 * dialog the first time.  This id identifies the topic in the HelpSet.
	 */
	public TipsDialog(String id, JDialog jdialog)
	{
		super(jdialog);

		setTitle(_title);

		Rectangle bounds = null;
		// The first tips window is centred 400 by 400 over the owner: an owner at (100, 50) sized
		// 800 by 600 gives (300, 150). That rectangle becomes the shared bounds for later dialogs
		// and frames.
		if (TipsFrame._bounds == null)
		{
			bounds = jdialog.getBounds();
			bounds = new Rectangle(bounds.x + (bounds.width - 400)/2,
				bounds.y + (bounds.height - 400)/2, 400, 400);
			TipsFrame._bounds = bounds;
		}
		else
		{
			bounds = TipsFrame._bounds;
		}

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());

		JHelpContentViewer viewer = new JHelpContentViewer(_helpSet);
		viewer.setCurrentID(id);

		contentPane.add(viewer, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		AbstractButton closeButton = new MVPButton("Close", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttonPanel.add(closeButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		// Releasing Enter anywhere inside the content pane goes through onDialogClose.
		contentPane.registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onDialogClose();
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		);
		
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				// Bounds are remembered only when the window leaves more than 15 percent of the
				// screen free in height or width. Example: on a 1280 by 1024 screen a 1200 by 1000
				// window leaves about 2 and 6 percent, so that near-full size is not saved.
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension size = getSize();
				double heightRatio =
					(double)(Math.max(0, d.height - size.height)) / d.height;
				double widthRatio =
					(double)(Math.max(0, d.width - size.width)) / d.width;
				if (heightRatio > .15f || widthRatio > .15f)
				{
					TipsFrame._bounds = getBounds();
				}
			}
			
			public void componentMoved(ComponentEvent e)
			{
				// Moves are saved by the same rule.
				componentResized(e);
			}
		});

		// Disposing on close fires windowClosed for any window listener.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(bounds);
		setModal(true);
		show();
	}
}
