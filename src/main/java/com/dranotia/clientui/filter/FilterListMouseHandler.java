/*
 * Lets a click on the already selected filter deactivate it. A press clears
 * owner._newFilterChosen, and on release, if nothing set it back in between, the selected value's
 * panel in _filterPanels is deactivated when active.
 */
package com.dranotia.clientui.filter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FilterListMouseHandler extends MouseAdapter {
   private final BasicFilterPanel owner;

   public void mousePressed(MouseEvent e) {
      owner._newFilterChosen = false;
   }

   public void mouseReleased(MouseEvent e) {
      if (!owner._newFilterChosen) { // user clicked on the selected filter
         BasicFilterPanel.FilterPanel filterPanel = (BasicFilterPanel.FilterPanel)owner._filterPanels.get(owner._filterList.getSelectedValue());
         if (filterPanel.isActive()) {
            filterPanel.setActive(false, true);
         }
      }
   }

   FilterListMouseHandler(BasicFilterPanel owner) {
      this.owner = owner;
      this.init(owner);
   }

   private final void init(BasicFilterPanel owner) {
   }
}//end FilterListMouseHandler
