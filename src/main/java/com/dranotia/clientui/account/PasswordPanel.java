package com.dranotia.clientui.account;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordPanel extends MVPanel implements DocumentListener {

   private IndicatorLight _light = new IndicatorLight(
      Color.red
   );
   private JPasswordField _newPassword = new JPasswordField(
      25
   );
   private JPasswordField _confirmPassword = new JPasswordField(
      25
   );


   /** The changedUpdate() method is defined by the DocumentListener interface.
    *  This method is called when the password field is changed.
    *
    *  @param e Document event that was generated.
    */
   public void changedUpdate(DocumentEvent e) {

      // If the two passwords are equal
      if ((new String(_newPassword.getPassword())).equals(
         new String(
            _confirmPassword.getPassword()
         )
      )) {

         // Set the lights to green.
         _light.setColor(
            Color.green
         );

         // Inform the MVPanel that I have been changed.
         super.eventOccurred(
            this,
            new String(),
            2
         );

         // Inform the MVPanel that I can be synchronized.
         super.eventOccurred(
            this,
            new String(),
            10
         );
      }

      // Otherwise, the passwords are not equal
      else {

         // Set the lights to red.
         _light.setColor(
            Color.red
         );

         // Inform the panel that I have been changed and cannot be synchronized with the device.
         super.eventOccurred(
            this,
            new String(),
            9
         );
      }
   }


   /** The getTitle() method is called by the
    *  {@link com.dranotia.clientui.VisualContainer VisualContainer}
    *  as a request for the title of the panel. The title is to be a noun.
    *
    *  @return Title of the panel in the VisualContainer.
    */
   public String getTitle() {

      return VisualProxy._labels.getString(
         "ChangePassword"
      );
   }


   /** The getChangedPassword() method is used by the controlling panel to
    *  verify that the two password fields are equal, and to see what the
    *  value is.
    *
    *  @return The string to change the password to. Returns null if the passwords are not equal.
    */
   public String getChangedPassword() {

      // The light colour is the only record of whether the fields match, so it must stay in step
      // with changedUpdate.
      if (_light.getColor().equals(
             Color.green
          )) {

         // A fresh string is built from the field's characters on each call.
         return new String(
            _newPassword.getPassword()
         );
      }
      else {

         return null;
      }
   }


   /** The insertUpdate() method is defined by the DocumentListener interface.
    *  This method is called when text has been pasted or inserted into a password
    *  field.
    *
    *  @param e Document event that was generated.
    */
   public void insertUpdate(DocumentEvent e) {

      // Typing and deleting are routed to the same check, so the light tracks every keystroke in
      // either field.
      this.changedUpdate(
         e
      );
   }


   /** The removeUpdate() method is defined by the DocumentListener interface.
    *  This method is called when a letter has been removed from a password field.
    *
    *  @param e Document event that was generated.
    */
   public void removeUpdate(DocumentEvent e) {

      this.changedUpdate(
         e
      );
   }


   /** Constructs a Password panel, containing two password fields, a button which
    *  displays a help panel, and an indicator light which turns green when the
    *  passwords match.
    *
    *  @param conduit The connection to the device.
    *
    *  @param options Options passed in by container. Not used.
    */
   public PasswordPanel(OutputConduit conduit, Hashtable options) {

      // The conduit is assigned directly rather than through the superclass constructor as
      // MemberPanel does.
      _conduit = conduit;

      setBorder(
         BorderFactory.createEmptyBorder(
            5,
            5,
            5,
            5
         )
      );

      // Set the layout manager to be a GridBagLayout
      setLayout(
         new GridBagLayout()
      );

      setBackground(
         Color.white
      );

      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.gridwidth = 1;
      c.insets = new Insets(
         5,
         5,
         5,
         5
      );

      this.add(
         new MVPLabel(
            "NewPassword",
            _newPassword
         ),
         c
      );

      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;

      _newPassword.getDocument().addDocumentListener(
         this
      );
      this.add(
         _newPassword,
         c
      );

      c.gridx = 0;
      c.gridy++;

      this.add(
         new MVPLabel(
            "ConfirmNewPassword",
            _confirmPassword
         ),
         c
      );

      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      _confirmPassword.getDocument().addDocumentListener(
         this
      );
      this.add(
         _confirmPassword,
         c
      );

      // The light and help button sit in extra columns to the right of the confirm field on its
      // row, with a smaller horizontal weight than the fields.
      c.gridx++;
      c.weightx = .1;
      _light.setBackground(
         Color.white
      );
      this.add(
         _light,
         c
      );

      c.gridx++;

      JComponent helpButton = new MVPHelpButton(
         _confirmPassword,
         "LDAPChangePassword"
      );
      helpButton.setBackground(
         Color.white
      );
      this.add(
         helpButton,
         c
      );
   }
}
