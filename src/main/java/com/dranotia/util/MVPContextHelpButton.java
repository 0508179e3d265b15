package com.dranotia.util;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.taskprovision.URLLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * This class extends <code>MVPButton</code> and is used to launch the URL for a particular help topic.
 */
public class MVPContextHelpButton extends MVPButton
{
    /**
     * Shared by every instance; stays null if the image fails to load, so buttons then show only
     * their text.
     */
    static ImageIcon _icon;

    static
    {
        try
        {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/tips.gif"));
        }
        catch (IOException ioe)
        {
            // Loading failure is only logged so class initialization still succeeds.
            System.err.println("Error loading tips icon: " + ioe.getMessage());
        }
    }


    /**
     * Constructs an <code>MVPContextHelpButton</code> with the given <code>id</code>
     * that launches the help URL for this id.
     * @param id This would be the help id
     */

    public MVPContextHelpButton(final OutputConduit conduit, final String id)
    {
        super("Tips", _icon);

        // This launches the tips URL.
        addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            // The lookup happens on each click, so the URL reflects the label
                            // resource at click time rather than at construction.
                            LabelResource lr = LabelResourceManager.getLabelResource("Label");

                            // The resource key is "URL." followed by the id, e.g. id "Printers"
                            // reads key "URL.Printers".
                            String url = lr.getString("URL." + id);

                            URLLauncher urlLauncher = new URLLauncher();

                            urlLauncher.launchURL(conduit, url, null);
                        }
                    });
    }
}
