/*
 * Shows one help-set topic in a non-modal frame with a Close button and the Enter key bound to
 * closing. Its static _bounds holds the last remembered position and size of a tips window,
 * written here and by TipsDialog, so each new tips window opens where the last one was left. The
 * help set is loaded once in the static initializer. The constructor sets the title and icon,
 * builds the content viewer, lays out the frame and shows it, and because a frame is not modal it
 * returns at once.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelpContentViewer;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Displays the tips content in a non-modal frame. 
 */
public class TipsFrame extends MVPFrame
{
	static HelpSet _helpSet;
	static String _title =
		LabelResourceManager.getLabelResource("Label").getString("Tips");
	/**
	 * Null until the first tips window is built; after that it is reused by each new tips window
	 * and updated by their move and resize listeners.
	 */
	static Rectangle _bounds;

	static
	{
		try
		{
			// A throwaway instance from the private constructor supplies the class loader for
			// finding the help set; on failure the error is printed and _helpSet stays null.
			ClassLoader cl = new TipsFrame().getClass().getClassLoader();
			URL url = HelpSet.findHelpSet(cl, "help/mvi_helpset");
			_helpSet = new HelpSet(cl, url);
		}
		catch (HelpSetException ex)
		{
			System.err.println("Error occurred loading help set: " +
				ex.getMessage());
		}
	}

	protected void onFrameClose()
	{
		// Enter is handled by clicking the root pane's default button; if no default button is
		// set, the frame is closed directly.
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
	private TipsFrame()
	{
	}

	/**
	 * Displays the specified id from the help set, centered over the given
	 * container the first time.  This id identifies the topic in the HelpSet.
	 */
	public TipsFrame(String id, Container container)
	{
		setTitle(_title);
		try
		{
			// If the image can't be loaded the error is printed and the frame keeps whatever icon
			// it already had.
			setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
		}
		catch(IOException ex)
		{
			System.err.println("Error loading TipsFrame image: " +
				ex.getMessage());
		}

		Rectangle bounds = null;
		// The first tips window is centred 400 by 400 over the container: one at (0, 0) sized 1000
		// by 800 gives (300, 200). Later windows reuse the stored rectangle.
		if (_bounds == null)
		{
			bounds = container.getBounds();
			bounds = new Rectangle(bounds.x + (bounds.width - 400)/2,
				bounds.y + (bounds.height - 400)/2, 400, 400);
			_bounds = bounds;
		}
		else
		{
			bounds = _bounds;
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

		// Releasing Enter anywhere inside the content pane goes through onFrameClose.
		contentPane.registerKeyboardAction(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onFrameClose();
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		);
		
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				// Bounds are saved only when the frame leaves more than 15 percent of the screen
				// free in height or width. Example: on a 1920 by 1080 screen an 800 by 600 frame
				// leaves about 44 percent of the height, so it is saved.
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension size = getSize();
				double heightRatio =
					(double)(Math.max(0, d.height - size.height)) / d.height;
				double widthRatio =
					(double)(Math.max(0, d.width - size.width)) / d.width;
				if (heightRatio > .15f || widthRatio > .15f)
				{
					_bounds = getBounds();
				}
			}
			
			public void componentMoved(ComponentEvent e)
			{
				// Moves are saved by the same rule.
				componentResized(e);
			}
		});

		// Disposing rather than hiding fires windowClosed, which TipsButton's listener uses to
		// drop this window from its map.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(bounds);
		show();
	}
}
