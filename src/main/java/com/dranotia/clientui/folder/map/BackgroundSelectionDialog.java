/*
 * Builds a modal dialog around one text field that holds the picture path. The field starts with
 * the given background, and Browse... overwrites it with the path of a chosen file. OK and Cancel
 * each set _okPressed and then dispose the window, which ends the modal show(). Only after that
 * should the caller read okPressed() and getBackgroundGraphic(). Registrations made through
 * registerForEvent are handed on to _handler.
 */
package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Picks the background picture of a folder's map: a picture file (or resource path), typed or
 * chosen with Browse...; empty for none. Modal: show() returns when the user closes it, then
 * okPressed() tells whether OK closed it and getBackgroundGraphic() gives the choice.
 */
public class BackgroundSelectionDialog extends MVPDialog
{
   /**
    * Holds the listeners passed to registerForEvent.
    */
   MVEventHandler _handler = new MVEventHandler();
   OutputConduit _conduit;
   String _folder;
   /**
    * The only value the dialog returns. It is 30 columns wide and is read back trimmed.
    */
   JTextField _graphic = new JTextField(30);
   /**
    * Stays false unless the OK button closed the dialog.
    */
   boolean _okPressed = false;

   public BackgroundSelectionDialog(JFrame owner, OutputConduit conduit, String folder, String background)
   {
      // The true argument makes the dialog modal, so show() blocks the caller until dispose()
      // runs.
      super(owner, VisualProxy._labels.getString("SetBackground"), true);
      _conduit = conduit;
      _folder = folder;
      _graphic.setText(background);

      JPanel content = new JPanel(new GridBagLayout());
      content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.gridy = 0;
      gc.anchor = GridBagConstraints.WEST;
      // The label spans both columns, so it sits above the text field and the Browse... button.
      gc.gridwidth = 2;
      content.add(new MVPLabel("BackgroundPicture", _graphic), gc);
      gc.gridy++;
      gc.gridwidth = 1;
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      content.add(_graphic, gc);
      MVPButton browse = new MVPButton("Browse...");
      browse.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            JFileChooser chooser = new JFileChooser();
            // If the chooser is cancelled or closed, the field keeps its current text.
            if (chooser.showOpenDialog(BackgroundSelectionDialog.this) == JFileChooser.APPROVE_OPTION)
               _graphic.setText(chooser.getSelectedFile().getPath());
         }
      });
      gc.gridx++;
      gc.weightx = 0.0;
      gc.fill = GridBagConstraints.NONE;
      gc.insets = new Insets(0, 5, 0, 0);
      content.add(browse, gc);

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      MVPButton ok = new MVPButton("Ok");
      ok.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The flag is set before dispose(), so it is already true when the blocked show()
            // returns to the caller.
            _okPressed = true;
            dispose();
         }
      });
      MVPButton cancel = new MVPButton("Cancel");
      cancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onDialogClose();
         }
      });
      buttons.add(ok);
      buttons.add(cancel);
      // Pressing Enter in the text field acts like clicking OK.
      getRootPane().setDefaultButton(ok);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(content, BorderLayout.CENTER);
      getContentPane().add(buttons, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(owner);
   }

   protected void onDialogClose()
   {
      // Cancel comes here. Resetting the flag means a cancel always reports false.
      _okPressed = false;
      dispose();
   }

   public void registerForEvent(int event, MVEventListener listener)
   {
      _handler.registerForEvent(event, listener);
   }

   public boolean okPressed()
   {
      return _okPressed;
   }

   public String getBackgroundGraphic()
   {
      // Trimming turns a path of only spaces into "", which means no background.
      return _graphic.getText().trim();
   }
}
