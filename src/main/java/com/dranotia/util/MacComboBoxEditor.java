package com.dranotia.util;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * The combo box editor used on Mac OS, where the look and feel's own editor
 * is not a plain text field: a BasicComboBoxEditor, whose editor component is
 * a JTextField that callers may give their own Document.
 */
public class MacComboBoxEditor extends BasicComboBoxEditor
{
   /**
    * Creates the editor.
    */
   public MacComboBoxEditor()
   {
      // Only the superclass constructor runs; this class adds no behaviour of its own.
      super();
   }
}
