/*
 * Accepts an insertion only if the resulting text parses as an int; otherwise it is silently
 * dropped, for example a letter, a lone "-" or "2147483648".
 */
package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class IntegerDocument extends PlainDocument
{
   public void insertString( int offs, String str, AttributeSet a )
      throws BadLocationException
   {
      try
      {
         Integer.parseInt( 
            getText( 0, offs ) + str + getText( offs, ( getLength() - offs ) ) );
     
         super.insertString( offs, str, a );
      }
      
      catch( NumberFormatException e )
      {
      }
   }  
}
