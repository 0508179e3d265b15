/*
 * A button that opens the tips window for one help-set topic id, keeping open windows in a map
 * keyed by id and shared by every instance. A click focuses the window already mapped to that id,
 * or builds one, registers it and removes it when it closes.
 */
package com.dranotia.util;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * Button for displaying help tips.  When clicked, this button will show the
 * tips dialog box.
 */
public class TipsButton extends MVPButton
{
	static HashMap _tipsWindows = new HashMap();
	static ImageIcon _icon;
	static
	{
		try
		{
			// Loaded once for all buttons; if loading fails the error is printed and the icon
			// stays null.
			_icon = new ImageIcon(ImageLoader.getImage("/graphics/tips.gif"));
		}
		catch(IOException ex)
		{
			System.err.println("Error loading tips icon: " + ex.getMessage());
		}
	}

	/**
	 * Constructs a tips button for a given id.  This id identifies the topic
	 * in the HelpSet.
	 */
	public TipsButton(final String id)
	{
		super("Tips", _icon);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The wait cursor shows on the button's top-level window while the tips window is
				// found or built.
				Container c = getTopLevelAncestor();
				c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if (_tipsWindows.containsKey(id))
				{
					Window win = (Window)_tipsWindows.get(id);
					win.requestFocus();
				}
				else
				{
					Window win;
					// Under a modal dialog the tips window is a dialog owned by it; any other
					// ancestor gets a frame.
					if ( c instanceof JDialog && ((JDialog)c).isModal() )
					{
						win = new TipsDialog(id, (JDialog)c);
					}
					else
					{
						win = new TipsFrame(id, c);
					}
					win.addWindowListener(new WindowAdapter()
					{
						public void windowClosed(WindowEvent e)
						{
							_tipsWindows.remove(id);
						}
					});
					_tipsWindows.put(id, win);
				}
				c.setCursor(Cursor.getDefaultCursor());
			}
		});
	}
}
