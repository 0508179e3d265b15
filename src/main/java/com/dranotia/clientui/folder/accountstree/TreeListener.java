package com.dranotia.clientui.folder.accountstree;

/** Listens to the folder tree of the account screens (AccessFolders). */
public interface TreeListener {
   /** The folder picked in the tree, whose devices are to be shown. */
   void findDevices(String folder);

   /** The checked folders, joined by ';' (e.g. "a;b"), after each check or uncheck. */
   void selectedFolders(String folders);
}
