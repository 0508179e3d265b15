package com.dranotia.util;

/**
 * Listener told when a step of a SequencePane is selected.
 *
 * @see     SequencePane#addSequencePaneListener(SequencePaneListener)
 */
public interface SequencePaneListener
{
   /**
    * Invoked with the selected state of the step; called before setButtonIndex.
    */
   public void setButtonState(boolean selected);

   /**
    * Invoked with the index of the selected step.
    */
   public void setButtonIndex(int index);
}
