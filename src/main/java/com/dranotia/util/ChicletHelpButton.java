/*
 * Builds a borderless, hand-cursor button showing a shared help icon, and each click opens a new
 * ChicletHelpPanel for the given component and help key.
 */
package com.dranotia.util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * a help button which shows a floating panel when clicked
 *
 * @see     ChicletHelpPanel
 * @see     FloatingPanel
 */
public class ChicletHelpButton extends JButton {

    /**
     * Loaded once for all buttons by the static block, and left null if loading throws
     * IOException.
     */
    static ImageIcon _icon;

    static {
        try {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/chiclet.gif"));
        } catch (IOException exception) {
            System.err.println("Error loading ChicletHelpButton icon: " +
                    exception.getMessage());
        }
    }

    public ChicletHelpButton(JComponent component, String key) {
        super(_icon);

        setBorderPainted(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The button is sized to the icon's pixel dimensions, and the preferred size follows that
        // minimum.
        setMinimumSize(new Dimension(_icon.getIconWidth(), _icon.getIconHeight()));
        setPreferredSize(getMinimumSize());

        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A fresh panel is created on every click, and earlier panels are not reused.
                new ChicletHelpPanel(component, key);
            }
        });
    }
}
