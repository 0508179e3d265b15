/*
 * Shows a fixed two-button operator panel: Go and Reset image buttons with a green and an unlit
 * LED between them, all in one GridBagLayout row. Icons are static and loaded once per class. The
 * whole layout is built in the constructor, and clicks call onButtonPress with the fixed names
 * "Go" or "Reset" rather than ids read from printer data.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

public class Optra2Button extends BaseOpPanel
{

   static final String PATH = "/graphics/oppanel/optrac40/";

   static ImageIcon        _ledGreen;
   static ImageIcon        _ledOff;
   static ImageIcon        _menuButton;
   static ImageIcon        _buttonPushed;
   static ImageIcon        _buttonRollover;

   /**
    * An IOException on one image ends loading there, leaving it and every later icon null; only a
    * message is printed.
    */
   static
   {
      try
      {
         _ledGreen       = new ImageIcon ( ImageLoader.getImage ( PATH + "lightgreen.gif" ) );
         _ledOff         = new ImageIcon ( ImageLoader.getImage ( PATH + "lightoff.gif" ) );
         _menuButton     = new ImageIcon ( ImageLoader.getImage ( PATH + "MenuButton.gif" ) );
         _buttonPushed   = new ImageIcon ( ImageLoader.getImage ( PATH + "ButtonPushed.gif" ) );
         _buttonRollover = new ImageIcon ( ImageLoader.getImage ( PATH + "ButtonRollover.gif" ) );
      }
      catch ( IOException e )
      {
         System.err.println ( "Error loading Optra2Button images: " + e.getMessage () );
      }
   }

   /**
    * Components sit in row 2 at odd columns 1, 3, 5 and 7; the even columns stay empty, and every
    * cell keeps width and height 1.
    */
   public Optra2Button ( OutputConduit outputConduit, String com )
   {
      super ( outputConduit, com );

      setLayout ( new GridBagLayout () );
      setBorder ( BorderFactory.createCompoundBorder ( BorderFactory.createLineBorder ( Color.gray, 2 ),
                                                        BorderFactory.createEmptyBorder ( 10, 10, 10, 10 ) ) );
      setBackground ( BACKGROUND );

      PanelButton button;
      MVPLabel label;
      GridBagConstraints c = new GridBagConstraints ();
      c.fill = GridBagConstraints.NONE;
      c.ipadx = 0;
      c.ipady = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth = 1;
      c.gridheight = 1;

      button = new PanelButton ( this, _menuButton, _buttonPushed,
         _buttonRollover, "OpPanelGo" );
      button.addActionListener ( new ActionListener ()
      {
         public void actionPerformed ( ActionEvent e )
         {
            onButtonPress ( "Go" );
         }
      } );
      c.gridx = 1;
      c.gridy = 2;
      add ( button, c );

      // The two LED icons are set once here and nothing in this class changes them afterwards.
      label = new MVPLabel ( _ledGreen );
      c.gridx = 3;
      add ( label, c );

      label = new MVPLabel ( _ledOff );
      c.gridx = 5;
      add ( label, c );

      button = new PanelButton ( this, _menuButton, _buttonPushed,
                               _buttonRollover, "OpPanelReset" );
      button.addActionListener ( new ActionListener ()
      {
         public void actionPerformed ( ActionEvent e )
         {
            onButtonPress ( "Reset" );
         }
      } );
      c.gridx = 7;
      add ( button, c );
   }
}
