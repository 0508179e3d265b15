package com.dranotia.clientui.account;

/** Told the folder whose devices to preview (DeviceAccessPanel). */
public interface AccessFoldersListener {
   /**
    * Passed only the folder. Its devices are the listener's to look up.
    */
   void folderDevices(String folder);
}
