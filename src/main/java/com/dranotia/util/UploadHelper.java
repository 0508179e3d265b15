package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This class contains helper methods for uploading files to Granite.
 */
public final class UploadHelper {
  /**
   * Singleton instance.
   */
  private static final UploadHelper INSTANCE = new UploadHelper();
  
  /**
   * Return an instance of this class.
   * @return The instance.
   */
  public static UploadHelper getInstance() {
    return INSTANCE;
  }
  
  /**
   * Upload a file to Granite.
   * @param conduit The communication conduit to Granite.
   * @param file The file that the caller wants to upload.
   * @param fileNameWithPath The fully-qualified filename on the Granite device being uploaded to.
   * @param parent Parent component--will be used for the parent window of any error messages.
   * @exception MethodException Thrown when a call on the conduit fails.
   */
  public void transferToGranite(OutputConduit conduit, File file,
                                 String fileNameWithPath, Component parent) throws MethodException {
    FileInputStream fis = null;
    
    try {
      fis = new FileInputStream(file);
      MapElem getKey = new MapElem();
      getKey.addChild("fileName", new StringElem(fileNameWithPath));
      ListElem requestArgs = new ListElem();
      requestArgs.add(getKey);
      // The reply must carry "transactionId" and "transferSize"; the id is reused unchanged in
      // every putNext call.
      Element info = conduit.callMethod("fileStore", "startPutTransaction", requestArgs);
      Element transID = info.getChild("transactionId");
      // transferSize sets the chunk size; zero would create empty chunks and loop forever since
      // the counter would not advance.
      int bufSize = info.getChild("transferSize").intValue();
      long filesize = file.length();
      long totalTransferred = 0L;
      
      while (totalTransferred < filesize) {
        // The last chunk is trimmed to the remaining bytes, e.g. a 2500 byte file with
        // transferSize 1024 sends 1024, 1024 and 452.
        byte[] buf =
          new byte[Math.min(bufSize, (int) (filesize - totalTransferred))];
        // The chunk is filled completely before it is sent; an early end of file raises an
        // IOException.
        new DataInputStream(fis).readFully(buf);
        MapElem putKey = new MapElem();
        putKey.addChild("transactionId", transID);
        putKey.addChild("data", new ObjectElem(buf));
        ListElem putArgs = new ListElem();
        putArgs.add(putKey);
        conduit.callMethod("fileStore", "putNext", putArgs);
        // Counts a full bufSize even for the trimmed last chunk, so the total can pass filesize;
        // that only ends the loop.
        totalTransferred += (long) bufSize;
      }
    } catch (FileNotFoundException e) {
      // File errors are shown to the user and not rethrown; only conduit failures reach the caller
      // as MethodException.
      JOptionPane.showMessageDialog(parent, LabelResourceManager.getLabelResource("Label").getString("ErrorUploadingFiles") + ": " + file.getName());
      e.printStackTrace();
    } catch (IOException e) {
      JOptionPane.showMessageDialog(parent, LabelResourceManager.getLabelResource("Label").getString("ErrorUploadingFiles") + ": " + file.getName());
      e.printStackTrace();
    } finally {
      // Closing runs on every path, including a MethodException from the conduit, so the stream is
      // not left open.
      if (fis != null) {
        try {
          fis.close();
          fis = null;
        } catch (Exception ex) {
          // Ignore any exception while closing the file.
        }
      }
    }
  }
  
  /**
   * Private constructor to prevent instantiation.
   */
  private UploadHelper() {
    // Do nothing.
  }
}
