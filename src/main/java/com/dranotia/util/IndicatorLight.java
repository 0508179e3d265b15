/*
 * A small round light of fixed size that paints a brighter shade of its color when on and a darker
 * shade when off, and can blink on a background thread. setFlashing starts a single worker on
 * first use and wakes it through the shared _sync monitor. The worker toggles _on while _flashing
 * holds, and waits on _sync otherwise. setOn and setOff clear _flashing under the same monitor, so
 * the worker cannot toggle after they set _on. shutDown clears _active and wakes the worker so
 * that its outer loop ends.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * An indicator light that simulates some color.
 */

public class IndicatorLight extends JPanel
{
   
   //----------------------------------------------------------------------------
   
   /**
    * Get the color incorporated into this.
    */ 
   
   public Color getColor()
   {
      return _color;
   }
   
   //----------------------------------------------------------------------------
   
   /**
    * See whether this is flashing.
    */
   
   public boolean isFlashing()
   {
      return _flashing;
   }
   
   //----------------------------------------------------------------------------
   
   /**
    * See whether this is on.
    */
   
   public boolean isOn()
   {
      return _on;
   }
   
   //----------------------------------------------------------------------------
   
   public void paint( Graphics g )
   {
      // super.paint clears the background before the oval is drawn over it. The Graphics color is
      // saved and restored so that later painting with the same Graphics is not affected.
      super.paint( g );
      
      Color clrOld = g.getColor();
      
      g.setColor( _on ? _color.brighter() : _color.darker() );
      
      // Width and height of SIZE - 1 keep the outline's right and bottom edges inside the
      // component; with SIZE 10 the oval covers pixels 0 to 9.
      g.fillOval( 0, 0, SIZE - 1, SIZE - 1 );
      
      g.setColor( Color.black );
      
      g.drawOval( 0, 0, SIZE - 1, SIZE - 1 );
      
      g.setColor( clrOld );
   }

   //----------------------------------------------------------------------------
   
   /**
    * Incorporate the specified color into the light.
    */
   
   public void setColor( Color color )
   {
      _color = color;
      
      // Layout and repaint are requested so the new color shows at once.
      invalidate();
      revalidate();
      repaint();
   }
      
   //----------------------------------------------------------------------------
   
   /**
    * Set the light flashing. 
    * Note the light may not start flashing immediately, but shortly thereafter. 
    * Use isFlashing() to see if the light is flashing. 
    */
   
   public void setFlashing()
   {
      _flashing = true;
      
      // Only one worker is created per light; later calls reuse it by setting the flag and
      // notifying.
      if (_flashThread == null)
      {
         _flashThread = new Thread( 

            new Runnable() 
            {
               public void run() 
               {
         
                  while( _active )
                  {
                     while ( _flashing )
                     {
                        synchronized( _sync )
                        {
                           if ( _flashing )
                              _on = !_on;
                        }
         
                        invalidate();
                        revalidate();
                        repaint();
         
                        try
                        {
                           // The light stays lit for 500 ms and dark for 250 ms, so one blink
                           // cycle lasts 750 ms.
                           Thread.sleep( _on ? 500 : 250 );
                        }
                        catch( InterruptedException e )
                        {
                        }
                     }
                     
                     synchronized( _sync )
                     {
                        try
                        {
                           // The flags are checked while holding the monitor, so a notify sent by
                           // setFlashing or shutDown cannot slip in between this check and the
                           // wait.
                           if ( _active && !_flashing )
                              _sync.wait();
                        }
                        catch( InterruptedException e )
                        {
                        }         
                     }
                  }
               }
            }
         );
      
         _flashThread.start();
      }
      
      synchronized( _sync )
      {
         // Wakes the worker if it is idle because flashing had stopped; since the notify is sent
         // under the lock, the worker either sees _flashing true before waiting or is woken from
         // the wait.
         _sync.notifyAll();
      }
   }
   
   //----------------------------------------------------------------------------
   
   public void setOff()
   {
      // Clearing _flashing only ends the flashing loop after its current sleep, but the worker
      // toggles _on only while _flashing is still set.
      synchronized( _sync )
      {
         _flashing = false;
         _on = false;
      }
            
      invalidate();
      revalidate();
      repaint();
   }

   //----------------------------------------------------------------------------
   
   public void setOn()
   {
      synchronized( _sync )
      {
         // Clearing the flag under the worker's lock means the worker cannot flip _on back after
         // this method sets it.
         _flashing = false;
         _on = true;
      }
            
      invalidate();
      revalidate();
      repaint();
   }

   //----------------------------------------------------------------------------
   
   /**
    * Stop any flashing thread.
    */
   
   public void shutDown()
   {
      // Clearing _active ends both loops, and the notify releases a worker in the idle wait; a
      // worker asleep between toggles finishes only after its sleep.
      _active = false;
      _flashing = false;
                  
      synchronized( _sync )
      {
         _sync.notifyAll();
      }
   }
   
   //----------------------------------------------------------------------------
   
   volatile boolean _flashing = false;
   /**
    * Lights start on, so a new light paints in the brighter shade until it is turned off or
    * flashes.
    */
   volatile boolean _on = true;
   volatile boolean _active = true;
   Object _sync = new Object();
   Thread _flashThread = null;

   Color _color;
   static int SIZE = 10;
   
   //----------------------------------------------------------------------------
   
   public IndicatorLight(
      Color color
   )
   {
      _color = color;
      
      // Preferred, minimum and maximum sizes are all the SIZE square, so layouts neither stretch
      // nor shrink the light.
      setPreferredSize( new Dimension( SIZE, SIZE ) );
      setMaximumSize( getPreferredSize() );
      setMinimumSize( getPreferredSize() );
   }
      
   //----------------------------------------------------------------------------
   
}
