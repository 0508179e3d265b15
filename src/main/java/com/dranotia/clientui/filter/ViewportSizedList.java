/*
 * JList whose preferred viewport size equals its full preferred size, so an enclosing scroll pane
 * asks for room for every item rather than a fixed number of visible rows.
 */
package com.dranotia.clientui.filter;

import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.ListModel;

class ViewportSizedList extends JList{
   private final BasicFilterPanel owner;

   public Dimension getPreferredScrollableViewportSize()  {
      return getPreferredSize();
   }

   ViewportSizedList(BasicFilterPanel owner, ListModel model) {
      super(model);
      this.owner = owner;
      this.init(owner, model);
   }

   private final void init(BasicFilterPanel owner, ListModel model) {
   }
}//end ViewportSizedList
