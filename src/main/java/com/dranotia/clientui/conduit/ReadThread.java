/*
 * Reads an input stream on a daemon thread until end of stream, gathering its characters into a
 * local string, so the thread never keeps the JVM alive; read errors are printed to standard
 * error.
 */
package com.dranotia.clientui.conduit;

import java.io.InputStream;

class ReadThread extends Thread
{
   private InputStream in;

   public ReadThread( InputStream in )
   {
      setDaemon( true );

      this.in = in;
   }

   public void run()
   {
      try
      {
         int ch;
         String msg = "";
         while ( ( ch = in.read() ) != -1 )
         {
            msg += (char)ch;
         }

      }
      catch ( Exception e )
      {
         e.printStackTrace( System.err );
      }
   }
}
