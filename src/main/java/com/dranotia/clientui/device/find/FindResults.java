package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MVPanel;

/**
 * The devices found by a search or held by a folder. A change to a local entry it watches
 * (LocalConduit.notifyLocalEvent) makes it read its devices again.
 */
public class FindResults extends MVPanel
{
   public void localEvent(String event)
   {
      refresh();
   }
}
