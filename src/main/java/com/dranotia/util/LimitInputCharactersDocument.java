/*
 * Rejects any insertion that would make the text longer than the limit set in the constructor or
 * by setLimit, throwing BadLocationException. With a limit of 5 and 4 characters present,
 * inserting "ab" fails. A null string passes the check and goes on to PlainDocument.
 */
package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitInputCharactersDocument extends PlainDocument
{
   int _characterLimits;
   
   public void setLimit( int totalCharacters )
   {
      _characterLimits = totalCharacters;
   }
   
   public void insertString( 
      int offs, 
      String str, 
      AttributeSet a 
   ) throws BadLocationException 
   {
      if ( str != null && ( str.length() + getLength() ) > _characterLimits )
         throw new BadLocationException( "Location beyond limit", offs );
         
      super.insertString( offs, str, a );
   }
   
   public LimitInputCharactersDocument( int totalCharacters )
   {
      super();
      
      _characterLimits = totalCharacters;
   }
}
