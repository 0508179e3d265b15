package com.dranotia.clientui.device.download;

/** Told by a DownloadStatusPanel when its files change. */
public interface DownloadStatusListener
{
   /**
    * Gets the panel, so the listener reads the files from it.
    */
   void valueChanged(DownloadStatusPanel panel);
}
