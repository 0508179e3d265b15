package com.dranotia.clientui;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.UIDefaults;

/**
 * A screen of the client. It is built by OutputConduit.requestVisualProxy, initialized on the
 * conduit's thread, and synchronized to apply its changes.
 */
public interface VisualProxy extends MVEventSource, Pageable, Printable {
   /**
    * Interface fields are static and final, so every screen shares these labels and
    * configurations.
    */
   LabelResource _labels = LabelResourceManager.getLabelResource("Label");
   ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
   /**
    * A resource built from two names, in this order.
    */
   ConfigResource _charac = ConfigResourceManager.getConfigResource(new String[] {"Characteristic", "Products"});
   /** Shared icons by name. */
   UIDefaults _icons = new UIDefaults();

   void addListener(VisualProxyListener listener);

   void removeListener(VisualProxyListener listener);

   String getTitle();

   void initialize();

   void refresh();

   void refresh(Object data);

   void shutDown();

   void synchronize();

   /**
    * Reports the outcome to the listener. DownloadStatusPanel does its work on a conduit thread.
    */
   void synchronize(SynchronizationListener listener);
}
