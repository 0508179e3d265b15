/*
 * JPanel bound to an owning filter panel whose getScrollableTracksViewportWidth always returns
 * true, the Scrollable answer for matching viewport width.
 */
package com.dranotia.clientui.filter;

import javax.swing.JPanel;

class ViewportWidthPanel extends JPanel {
   private final BasicFilterPanel owner;

   public boolean getScrollableTracksViewportWidth() {
      return true;
   }

   ViewportWidthPanel(BasicFilterPanel owner) {
      this.owner = owner;
      this.init(owner);
   }

   private final void init(BasicFilterPanel owner) {
   }
}//end ViewportWidthPanel
