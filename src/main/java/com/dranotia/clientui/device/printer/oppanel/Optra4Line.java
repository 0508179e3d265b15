/*
 * Builds a printer operator panel that shows an LCD view in the centre, four menu buttons stacked
 * on its right, and Ready and Return buttons along the bottom. The button icons are loaded once
 * per class in the static block and shared by every instance. Each button forwards a fixed key
 * string to the inherited onButtonPress, and shutDown releases the inherited resources and then
 * the LCD proxy obtained in the constructor.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Optra4Line
    extends BaseOpPanel
{
    /**
     * Classpath folder for the images; each file name below is appended to it.
     */
    static final String PATH = "/graphics/oppanel/optra4line/";

    /**
     * Small button icon with its pressed and rollover forms; the large set below follows the same
     * pattern.
     */
    static ImageIcon _menuSmall;
    static ImageIcon _smallPressed;
    static ImageIcon _smallRollover;
    static ImageIcon _menuLarge;
    static ImageIcon _largePressed;
    static ImageIcon _largeRollover;

    static
    {
       // If any load throws IOException, that icon and all later ones in this block stay null, and
       // the error is only printed to standard error.
       try
       {
           _menuSmall = new ImageIcon( ImageLoader.getImage( PATH + "MenuSmall.gif"));
           _smallPressed = new ImageIcon( ImageLoader.getImage( PATH + "SmallPressed.gif"));
           _smallRollover = new ImageIcon( ImageLoader.getImage( PATH + "SmallRollover.gif"));
           _menuLarge = new ImageIcon( ImageLoader.getImage( PATH + "MenuLarge.gif"));
           _largePressed = new ImageIcon( ImageLoader.getImage( PATH + "LargePressed.gif"));
           _largeRollover = new ImageIcon( ImageLoader.getImage( PATH + "LargeRollover.gif"));
       }
       catch( IOException ioe )
       {
           System.err.println("Error loading Optra4Line images: " + ioe.getMessage());
       }
    }


    /** The LCD visual proxy */
    VisualProxy _LCD;

    /**
     * Cleanup resources
     */
    public void shutDown()
    {
        super.shutDown();
        // _LCD is assigned in the constructor, so this relies on the instance having been fully
        // constructed.
        _LCD.shutDown();
    }

    /**
     * Constructs new instance
     */
    public Optra4Line(OutputConduit conduit, String printer)
    {
        super(conduit, printer);

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.gray, 2),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        setBackground(new Color(20, 20, 20));

        // LCD panel with the menu buttons on its right side
        Container LCD = new JPanel();
        LCD.setLayout(new BorderLayout());
        // The LCD view comes from the conduit by name and printer rather than being built here.
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
        // The cast requires the returned proxy to also be a JComponent, otherwise construction
        // fails with a ClassCastException.
        LCD.add((JComponent)_LCD, BorderLayout.CENTER);

        JPanel menuButtonPanel = new JPanel();
        menuButtonPanel.setLayout(new BoxLayout(menuButtonPanel, BoxLayout.Y_AXIS));
        // The 20-pixel left inset separates the button column from the LCD view.
        menuButtonPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 0));

        // The four menu buttons alternate small, large, small, large icon sets from top to bottom.
        PanelButton button = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelMenu1");
        button.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onButtonPress("Menu1");
                    }
                });
        menuButtonPanel.add(button);

        button = new PanelButton(_menuLarge, _largePressed, _largeRollover, "OpPanelMenu2");
        button.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onButtonPress("Menu2");
                    }
                });
        menuButtonPanel.add(button);

        button = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelMenu3");
        button.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onButtonPress("Menu3");
                    }
                });
        menuButtonPanel.add(button);

        button = new PanelButton(_menuLarge, _largePressed, _largeRollover, "OpPanelMenu4");
        button.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onButtonPress("Menu4");
                    }
                });

        menuButtonPanel.add(button);

        LCD.add(menuButtonPanel, BorderLayout.EAST);

        add(LCD, BorderLayout.CENTER);

        // Bottom button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// Glue added before the button boxes takes up the spare width, pushing the Ready and
		// Return boxes to the right edge.
		buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

        // Ready button and label
        Container buttonBox = Box.createVerticalBox();
        button = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelReady");
        button.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onButtonPress("Ready");
                    }
                });
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonBox.add(button);

        JComponent elabel = new PanelLabel("Ready");
        elabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonBox.add(elabel);

        buttonPanel.add(buttonBox);

        // Fixed 20-pixel gap between the Ready and Return boxes.
        buttonPanel.add(Box.createHorizontalStrut(20));

        // Return button and label
        buttonBox = Box.createVerticalBox();
        button = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelReturn");
        button.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        onButtonPress("Return");
                    }
                });
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonBox.add(button);

        elabel = new PanelLabel("Return");
        elabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonBox.add(elabel);

        buttonPanel.add(buttonBox);
        // Trailing 30-pixel strut keeps the Return box off the right border.
        buttonPanel.add(Box.createHorizontalStrut(30));

        add(buttonPanel, BorderLayout.SOUTH);
    }
}
