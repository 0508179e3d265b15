/*
 * Hosts a single CustomMVSDIContainer titled with the localized Resources label and configured
 * with a parent class path, a child class path and child parameters that set SendToPrinter to
 * true. The container fills the whole panel at a preferred 800 by 400.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.JComponent;

public class ResourceManagementPanel extends MVPanel{

   public ResourceManagementPanel(OutputConduit conduit){

      super(conduit);

      Hashtable parentChildtable = null;

      //params for the first mvsdi container
      Hashtable params = new Hashtable();
      // This table is nested under ChildParams below, so it reaches the container only through
      // parentChildtable.
      params.put("SendToPrinter",Boolean.TRUE);

      //parent child table
      parentChildtable = new Hashtable();
      parentChildtable.put("Parent","clientui.device.printer.storage.StorageDownloadParent");
      parentChildtable.put("Child","clientui.device.printer.storage.StorageDownloadPanel");
      parentChildtable.put("ChildParams",params);


      //First level mvsdi containers are initialised
      JComponent firstLevelMVSDI = new CustomMVSDIContainer(conduit,parentChildtable,VisualProxy._labels.getString("Resources"));
      firstLevelMVSDI.setPreferredSize(new Dimension(800,400));
      setLayout(new BorderLayout());
      add(firstLevelMVSDI);

   }


}
