/*
 * Extends JFileChooser so its dialog can carry an extra caller-supplied panel below the chooser
 * and use a caller-chosen size. buildCustomGUI and setSize only store values. createDialog, which
 * JFileChooser's show methods call, reads them when it builds the modal dialog, so they must be
 * set before the dialog is shown.
 */
package com.dranotia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public class CustomFileChooser extends JFileChooser
{
	protected Dimension _dimension;
	protected JPanel _customPanel;
	protected int _relativeHeight;
	protected int _relativeWeight;
	/**
	 * Frame's Class object, looked up by name on first use and reused afterwards.
	 */
	private static Class frameClass;
	
	protected JDialog createDialog(Component parent) throws HeadlessException
	{
	    // The owner is the parent itself when it is a Frame, otherwise its nearest Frame ancestor,
	    // which may be null.
	    Frame frame = (parent instanceof Frame) ? (Frame)parent :
		    (Frame)SwingUtilities.getAncestorOfClass((frameClass == null) ? 
		    (frameClass = classForName("java.awt.Frame")) : frameClass, parent);
	    String title = getUI().getDialogTitle(this);
	    final JDialog dialog = new JDialog(frame, title, true);
	    Container contentPane = dialog.getContentPane();
	    contentPane.setLayout(new GridBagLayout());
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.gridx = 0;
	    gbc.gridx = 0;
	    gbc.gridwidth = 3;
	    gbc.weightx = 2;
	    gbc.gridheight = 2;
	    gbc.weighty = 2;
	    gbc.insets = new Insets(5,0,5,0);
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    contentPane.add(this, gbc);
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.NONE;
		// gridy starts as RELATIVE (-1), so the increment gives 0 and adding 3 puts the custom
		// panel on row 3, below the two rows the chooser spans.
		++gbc.gridy;
		gbc.gridy += 3;
		if(_customPanel != null)
		{
	    	// The caller's height and weight set how much vertical room the panel gets next to the
	    	// chooser's gridheight and weighty of 2.
	    	gbc.gridheight = _relativeHeight;
	    	gbc.weighty = _relativeWeight;
	    	contentPane.add(_customPanel, gbc);
		}
	
	    if(JDialog.isDefaultLookAndFeelDecorated()) 
	    {
		boolean supportsWindowDecorations = 
		    UIManager.getLookAndFeel().getSupportsWindowDecorations();
		if(supportsWindowDecorations) 
		{
		    dialog.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
		}
	    }
	    // With no stored size the dialog falls back to 560 by 380.
	    if(_dimension != null)
	    {
	    		dialog.setSize(_dimension);
	    }
	    else
	    {
	    		dialog.setSize(560, 380);
	    }
	    dialog.pack();
	    dialog.setLocationRelativeTo(parent);
		dialog.setResizable(false);
	    return dialog;
	}

	/**
	 * Stores the size for the dialog that createDialog builds instead of resizing the chooser
	 * itself.
	 */
	public void setSize(Dimension dim)
	{
		_dimension = dim;
	}
	
	public void buildCustomGUI(JPanel panelToAdd, int relativeHeight, int relativeWeight)
	{
		_customPanel = panelToAdd;
		_relativeHeight = relativeHeight;
		_relativeWeight = relativeWeight;
	}

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch ( ClassNotFoundException exc )
        {
            // Turns the checked lookup failure into an Error, so callers need no catch.
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }
	
    public CustomFileChooser()
    {
    		super();
    }
    
    public CustomFileChooser(String currentDirectoryPath)
    {
    		super(currentDirectoryPath);
    }
    
    public CustomFileChooser(File currentDirectory)
    {
    		super(currentDirectory);
    }
    
    public CustomFileChooser(FileSystemView fsv)
    {
    		super(fsv);
    }
    
    public CustomFileChooser(File currentDirectory, FileSystemView fsv)
    {
    		super(currentDirectory, fsv);
    }
    
    public CustomFileChooser(String currentDirectoryPath, FileSystemView fsv)
    {
    		super(currentDirectoryPath, fsv);
    }
}
