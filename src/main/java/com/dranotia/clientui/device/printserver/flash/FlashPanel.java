package com.dranotia.clientui.device.printserver.flash;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPContextHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedLinkedList;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class FlashPanel extends MVPanel implements EventListener, 
                                                   ScheduledService, 
                                                   DataListener {
   /**
    * This nested class represents the panel shown for one flash
    * file id. This panel provides options for selecting a flash
    * file to be used, and removing the selected flash file from
    * the system.
    *
    */
   static class FileSelectionPanel extends JPanel implements ActionListener {
      
      String _fileId;
      String _title;
      JPanel _hasFilesPanel;
      JPanel _noFilesPanel;
      MVPComboBox _files;
      JLabel _lastModifiedLabel;
      JLabel _firmwareLabel;
      MVPButton _removeButton;
      LinkedList _devices;
      final FlashPanel owner;
      
      /**
       * This method responds to changes in the user's selection
       * of flash file names.
       */
      public void actionPerformed(ActionEvent e) {
         owner.broadcastEvent();
      }
      
      /**
       * This method is used to enable/disable this panel's 
       * functionality and user interface components.
       */
      public void setEnabled(boolean enabled) {
         super.setEnabled(enabled);
         _files.setEnabled(enabled);
         _removeButton.setEnabled(enabled);
      }
      
      /**
       * This method gets the title of this panel.
       */
      public String toString() { return _title; }
      
      /**
       * This method adds a device to the file selection panel's
       * targeted device list.
       *
       * @param device specifies the device id to add to the list.
       */
      protected void addDevice(String device) {
         _devices.add(device);
      }
      
      /**
       * This method adds an item to the provided map element
       * which describes the server file the user selected. This
       * method does nothing if the user's selection is <TT>NONE</TT>.
       *
       * @param rundata specifies the map element in which to add the
       * information.
       */
      protected void getFlashInfo(MapElem rundata) {
         Element flashFiles;
         String fileName = (String) _files.getSelectedItem();
         
         // When NONE is selected nothing is added; otherwise only the first _flashFiles entry with
         // this id and display name is used.
         if (! fileName.equals(LABEL_NONE)) {
            ElementIterator e = owner._flashFiles.iterator();
            
            while (e.hasNext()) {
               flashFiles = e.next();
               
               if ((flashFiles.getChild("flashFileId").stringValue().equals(_fileId)) &&
                   (flashFiles.getChild("displayName").stringValue().equals(fileName))) {
                  Iterator drivers = _devices.iterator();
                  
                  while (drivers.hasNext()) {
                     String driver = (String) drivers.next();
                  
                     // Each device gets a list of file names, and files from several panels are
                     // appended to the same list.
                     if (rundata.hasChild(driver)) {
                        ((ListElem) rundata.getChild(driver)).add(
                           flashFiles.getChild("flashFileName"));
                     } else {
                        rundata.addChild(driver, new ListElem().add(
                           flashFiles.getChild("flashFileName")));
                     }
                  }
                  // Exit out of the while loop.
                  break;
               }
            }
         }
      }
      
      /**
       * This method returns a state value indicating if the
       * user has made a selection (file name) for this flash
       * file id.
       *
       * @return true if a file name other than NONE is
       * selected, otherwise false.
       */
      protected boolean isComplete() {
         // This throws if the combo box has no selection.
         return ! _files.getSelectedItem().equals(LABEL_NONE);
      }
      
      /**
       * This method responds to changes in the user's
       * selection of file name from the combo box.
       * Changes to the file name selection effect other things
       * including the enabled state of the remove button.
       */
      protected void onFileSelection() {
         String fileName = (String) _files.getSelectedItem();
         
         // A null selection can occur while the model is being rebuilt, and it is handled the same
         // way as NONE.
         if ((fileName == null) || fileName.equals(LABEL_NONE)) {
            // The file id is NONE.  Disable the remove button and list
            // a blank date and version number since this file has
            // No date or version number.
            _lastModifiedLabel.setText("--");
            _firmwareLabel.setText("--");
            _removeButton.setEnabled(false);
         } else {
            Element flashFiles;
            ElementIterator e = owner._flashFiles.iterator();
            
            while (e.hasNext()) {
               flashFiles = e.next();
               
               if ((flashFiles.getChild("flashFileId").stringValue().equals(_fileId)) &&
                   (flashFiles.getChild("displayName").stringValue().equals(fileName))) {
                  if (flashFiles.hasChild("lastModified")) {
                     _lastModifiedLabel.setText(DateFormat.getDateInstance().format(new Date(flashFiles.getChild("lastModified").numberValue().longValue())));
                  } else {
                     _lastModifiedLabel.setText("--");
                  }
                  // A missing firmwareLevel shows "--" instead of leaving the old value.
                  try {
                     _firmwareLabel.setText(flashFiles.getChild("firmwareLevel").stringValue());
                  } catch (ObjectStoreException osex) {
                     _firmwareLabel.setText("--");
                  }
                  
                  _removeButton.setEnabled(true);
                  break;
               }
            }
         }
         
         revalidate();
         repaint();
      }
      
      /**
       * This method removes a device from the file selection
       * panel's targeted device list.
       *
       * @param device specifies the device id to be removed
       * from this flash panel's list of devives.
       *
       * @return true if this flash file id no longer has a
       * targeted device list.  If this is the case, the id
       * the flash file will be removed as well.
       */
      protected boolean removeDevice(String device) {
         // When the last device is removed the panel deletes itself from the owner's table, which
         // is what makes onRefresh rebuild the UI.
         _devices.remove(device);
         
         if (_devices.size() == 0) {
            // This file panel no longer has a device list.  Go
            // ahead and remove this flash file from the list
            // of displayable flash files.
            owner._fileSelectionPanels.remove(_fileId);
            return true;
         } else {
            return false;
         }
      }
      
      /**
       * This method selects this flash file as the current file
       * selection. It only does so if this is the flash file that
       * needs to be selected and if it currently has a file name
       * selection of NONE.
       *
       * @param flashfile is an element object that has information
       * about the flash file to be selected.
       *
       * @return true if the new file was successfully selected. 
       */
      protected boolean selectFile(Element flashfile) {
         boolean retValue = false;
         
         if (flashfile.getChild("flashFileId").stringValue().equals(_fileId)) {
            if (_files.getSelectedItem().equals(LABEL_NONE)) {
               // The listener is removed during the programmatic change so broadcastEvent is not
               // triggered; the callers broadcast afterwards themselves.
               _files.removeActionListener(this);
               _files.setSelectedItem(flashfile.getChild("displayName").stringValue());
               _files.addActionListener(this);
               // indicate that the file has been selected.
               retValue = true;
            }
         } 
         
         return retValue;
      }
      
      /**
       * This method updates the list of files used by the combo box.
       */
      protected void updateFiles() {
         // disable action listener 
         _files.removeActionListener(this);
         String selected = (String) _files.getSelectedItem();
         // get the combo box data model 
         final SortedComboBoxModel model = (SortedComboBoxModel) _files.getModel();
         // clear list of old files
         model.removeAllItems();
         // add updated list of files
         model.addItem(LABEL_NONE);
         
         for (ElementIterator e = owner._flashFiles.iterator(); e.hasNext();) {
            Element flashFileInfo = e.next();
            
            if (flashFileInfo.getChild("flashFileId").stringValue().equals(_fileId)) {
               model.addItem(flashFileInfo.getChild("displayName").stringValue());
            }
         }
         
         // The previous selection is kept if it still exists and falls back to NONE otherwise.
         _files.setSelectedItem((model.getIndexOf(selected) != -1) ? selected : LABEL_NONE);
         // re-enable action listener 
         _files.addActionListener(this);
         
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // remove old panel
               remove(1);
               // add new panel according to number of items in data model 
               add((model.getSize() > 1) ? _hasFilesPanel : _noFilesPanel, BorderLayout.SOUTH);
         
               revalidate();
               repaint();
            }
         });
      }
      
      /**
       * This method responds to a user's request to remove a flash file
       * from the system.
       */
      protected void onRemove() {
         final String fileName = (String) _files.getSelectedItem();
         
         if (fileName == null) {
            // The combo box is blank.  We will return.
            // This condition should never happen.
            return;
         }
         
         int retValue = JOptionPane.showConfirmDialog(
            this, MessageFormat.format(VisualProxy._labels.getString("ConfirmFileRemoval"), new Object[] { fileName }),
            VisualProxy._labels.getString("Remove"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
         
         if (retValue == JOptionPane.YES_OPTION) {
            // User affirmed deletion - delete the file.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Types 11 and 12 mark the start and end of a long operation; every path below ends
            // with a 12.
            owner.eventOccurred(this, new String(), 11);
            
            try {
               // The file is deleted under FILE_LOCATION using its display name.
               owner._conduit.callMethod("fileStore", "deleteFile", new ListElem().add(new StringElem(FILE_LOCATION + "/" + fileName)));
               owner.eventOccurred(owner, VisualProxy._labels.getString("FileRemoved") + ": " + fileName, 7);
               
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     // remove that file from list
                     ((SortedComboBoxModel) _files.getModel()).removeItem(fileName);
                     ((SortedComboBoxModel) _files.getModel()).setSelectedItem(LABEL_NONE);
     
                     _removeButton.setEnabled(false);
                     setCursor(Cursor.getDefaultCursor());
                     
                     owner.eventOccurred(owner, new String(), 12);
                  }
               });
            } catch (Exception ex) {
               owner.eventOccurred(owner, VisualProxy._labels.getString("ErrorRemovingFile") + ": " + fileName, 5);
         
               setCursor(Cursor.getDefaultCursor());
               owner.eventOccurred(owner, new String(), 12);
            }
         }
      }
      
      /**
       * Overloaded constructor will set the flash file id.
       *
       * @param fileId specifies the id of the flash file
       * for which this file selection panel will be created.
       *
       * @exception MissingResourceException if
       * the requested resource file could not be loaded.
       */
      protected FileSelectionPanel(FlashPanel manager, String fileId) 
         throws MissingResourceException {
         // The panel is built only when fileId is in _flashFileIds; otherwise it stays empty,
         // _removeButton stays null, and the panel is not registered.
         super();
         owner = manager;
         _hasFilesPanel = new JPanel();
         _noFilesPanel = new JPanel();
         _files = new MVPComboBox(new SortedComboBoxModel());
         _lastModifiedLabel = new JLabel("--");
         _firmwareLabel = new JLabel("--");
         _devices = new LinkedList();
         
         Element flashFileIds;
         
         ElementIterator e = owner._flashFileIds.iterator();
         
         while (e.hasNext()) {
            flashFileIds = e.next();
            
            if (flashFileIds.getChild("flashFileId").stringValue().equals(fileId)) {
               // We've matched the flash file id.  List the
               // file extention in the title string.
               _fileId = fileId;
            
               setBackground(Color.white);
               setLayout(new BorderLayout());
               setBorder(BorderFactory.createLineBorder(Color.lightGray));
               _title = (flashFileIds.hasChild("description") ? flashFileIds.getChild("description").stringValue() + "  " : "") + "(*." + _fileId + ")";
         
               Container descriptionPanel = new JPanel();
               descriptionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
               descriptionPanel.add(new JLabel(_title));
               // Add Description of File in the TOP
               add(descriptionPanel, BorderLayout.NORTH);
            
               // Add UI for the new panel
               _noFilesPanel.setBackground(Color.white);
               _noFilesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
               _noFilesPanel.add(new JLabel(VisualProxy._labels.getString("NoRelatedFilesFound")));
               add(_noFilesPanel, BorderLayout.SOUTH);
            
               _hasFilesPanel.setLayout(new GridLayout(1, 2));
         
               JPanel filesPanel = new JPanel();
               filesPanel.setBackground(Color.white);
               filesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
               filesPanel.add(new MVPLabel("DownloadableFiles", _files));
               // add NONE to available selection files
               ((SortedComboBoxModel) _files.getModel()).addItem(LABEL_NONE);
               // set current selection to NONE
               _files.setSelectedItem(LABEL_NONE);
               // update the file details whenever the selection changes
               _files.addActionListener(new ActionListener() { 
                  public void actionPerformed(ActionEvent e) {
                     onFileSelection();
                  }
               });
               // This listener is added after the initial setSelectedItem, so building the panel
               // raises no broadcast.
               _files.addActionListener(FileSelectionPanel.this);
               filesPanel.add(_files);
               _hasFilesPanel.add(filesPanel);
         
               JPanel displayPanel = new JPanel();
               displayPanel.setBackground(Color.white);
               displayPanel.setLayout(new GridBagLayout());
               displayPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
               GridBagConstraints lc = new GridBagConstraints();
               lc.anchor = GridBagConstraints.WEST;
               lc.insets = new Insets(0, 0, 0, 10);
               lc.gridy = 0;
               lc.gridx = 0;
               lc.weightx = 0;
               displayPanel.add(new JLabel(VisualProxy._labels.getString("LastModified")), lc);
               lc.gridx++;
               lc.weightx = 1;
               displayPanel.add(_lastModifiedLabel, lc);
               lc.gridy++;
               lc.gridx = 0;
               lc.weightx = 0;
               displayPanel.add(new JLabel(VisualProxy._labels.getString("NewFirmwareLevel")), lc);
               lc.gridx++;
               lc.weightx = 1;
               displayPanel.add(_firmwareLabel, lc);
               _removeButton = new MVPButton("Remove");
               _removeButton.setEnabled(false);
            
               _removeButton.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                     onRemove();
                  }
               });
            
               lc.gridx++;
               displayPanel.add(_removeButton, lc);
               _hasFilesPanel.add(displayPanel);
               // updateFiles needs _files and _removeButton to exist already; registering last
               // makes the panel visible to the owner only once it is complete.
               updateFiles();
               owner._fileSelectionPanels.put(fileId, this);
               // Exit out of while loop.
               break;
            }
         }
      }
      
   }
   
   static String FILE_LOCATION = "PrintServerUpdates";
   static String LABEL_NONE = VisualProxy._labels.getString("NONE");
   
   VisualProxy _flashStatusPanel;
   JPanel _panel = new JPanel();
   Hashtable _fileSelectionPanels = new Hashtable(10);
   String _devices = "";
   MVPButton _flashButton;
   MVPButton _newFileButton;
   /**
    * The thread id is a random value from 0 to 9, so different panels may share the same conduit
    * posting queue.
    */
   int _threadId = new Random(System.currentTimeMillis()).nextInt(10);
   Element _flashFiles;
   Element _flashFileIds;
   Element _runData;
   
   Hashtable _localConduitDeviceList = new Hashtable();
   /** Counted down when the local conduit has answered the authorized device list. */
   CountDownLatch _localAnswer;
   private LocalConduit _localConduit = LocalConduit.getInstance();
   
   boolean _state;
   boolean _scheduleFlag = false;
   private static Class frameClass;
   
   /**
    * This method is called by the visual proxy service when the flash
    * status changes.  This method is responsible for updating the
    * information displayed to the user.
    */
   public void event(final String objName, String eventName, final Element data) {
      _conduit.post(
         new Runnable() {
            public void run() {
               try {
                  final String status = data.getChild("flashStatusString").stringValue();
                  // The type defaults to 8 and becomes 7 for success or 5 for the two listed error
                  // strings; the status string also serves as the resource key for the message.
                  int type = 8;
                  
                  if (status.equals("Flash update successful")) {
                     type = 7;
                  } else if (status.equals("I/O error downloading flash file") ||
                             status.equals("Flash file is invalid")) {
                     type = 5;
                  }
                  
                  eventOccurred(FlashPanel.this, VisualProxy._labels.getString(status) + ": " + _conduit.callMethod(objName, "getName").stringValue(), type);
               } catch (MethodException mex) {}
            }
         });
      
      // The observer is dropped only when a status reports exactly 100 percent; this runs on the
      // calling thread, not inside the posted task.
      if (data.getChild("percentComplete").intValue() == 100) {
         // 100% flash update completion. 
         _conduit.removeObserver(objName, "FlashStatus", this, new RemoveObserverAdapter());
      }
   }
   
   /**
    * This method is responsible for gathering all of the information on
    * which server flash files will be applied to which print server
    * devices, and the method will return this information in a map element.
    *
    * @return the map element will have the following format:
    *
    <TT><PRE>
      $returnValue{data})
         {&lt;deviceId&gt;})
            [index]) = &lt;flashfilename&gt;
    </PRE></TT>
    */
   public Element getRunData() {
      MapElem dlgData = new MapElem();
      Enumeration panels = _fileSelectionPanels.elements();
      
      while (panels.hasMoreElements()) {
         ((FileSelectionPanel) panels.nextElement()).getFlashInfo(dlgData);
      }
      
      MapElem runData = new MapElem();
      runData.addChild("data", dlgData);
      return(runData);
   }
   
   /**
    * This method returns an indication of whether the height of the panel's
    * preferred layout size can be less than the height of the viewport which
    * typically contains this class.
    */
   public boolean getScrollableTracksViewportHeight() {
      // The height is tracked only while the viewport is shorter than the preferred height.
      return((getParent() instanceof JViewport) && (((JViewport) getParent()).getHeight() < getPreferredSize().height));
   }
   
   public void initialize() {
      try {
         _flashFiles = _conduit.callMethod("Resource", "getResource", new ListElem().add("FlashFiles"));
         _flashFileIds = _conduit.callRule("GetSupportedFlashFileIds");
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // The device list from the constructor is moved into a local and _devices is
               // cleared so onRefresh sees every device as new.
               if (_devices.length() > 0) {
                  String pendingDevices = _devices;
                  _devices = "";
                  onRefresh(pendingDevices, false);
                  onInitialize();
               }
            }
         });
      } catch (OutputConduitException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setEnabled(false);
            }
         });
      }
   }
   
   /**
    * This method enables/disables this panel's functionality and user interface components.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      
      if (_flashStatusPanel != null) {
         ((JComponent) _flashStatusPanel).setEnabled(enabled);
      }
      
      Enumeration panels = _fileSelectionPanels.elements();
      
      // Enable/disable all of the UI components in the FileSelectionPanel.
      while (panels.hasMoreElements()) {
         ((FileSelectionPanel) panels.nextElement()).setEnabled(enabled);
      }
      
      if (_flashButton != null) {
         if (enabled) {
            boolean incomplete = false;
            panels = _fileSelectionPanels.elements();
            
            // The loop stops at the first complete panel, so the flag is true when at least one
            // panel has a file other than NONE selected.
            while (panels.hasMoreElements() && !incomplete) {
               incomplete |= ((FileSelectionPanel) panels.nextElement()).isComplete();
            }
            
            _flashButton.setEnabled(incomplete);
         } else {
            _flashButton.setEnabled(false);
         }
      }
      
      if (_newFileButton != null) {
         _newFileButton.setEnabled(enabled);
      }
   }
   
   /**
    * Shuts down resources held by this class.
    */
   public void shutDown() {
      super.shutDown();
      
      if (_flashStatusPanel != null) {
         _flashStatusPanel.shutDown();
      }
   }
   
   /**
    * This method processes events that occur in the GUI components managed
    * by this class.  A refresh event from another component carries a new
    * device list, which is used to refresh this panel before the event is
    * passed on.
    *
    * @param source      The object on which the <tt>Event</tt> occurred.
    * @param message     This parameter contains additional information about the event.
    * @param type        The type of event that occurred.
    *
    * @return the result of the superclass event handling
    */
   public boolean eventOccurred(Object source, Object message, int type) {
      // Type 0 events from other sources carry a ";"-separated device list; events this panel
      // raises itself are not treated as refreshes.
      if ((type == 0) && !(source instanceof FlashPanel)) {
         // Refresh is skipped until initialize has loaded both resources; until then initialize
         // picks up the device list from _devices.
         if ((_flashFiles != null) && (_flashFileIds != null)) {
            onRefresh((String)message, true);
         }
      }
      
      return(super.eventOccurred(source, message, type));
   }
   
   /**
    * This method broadcasts notification information about the current state
    * of the flash panel to all event listeners.
    */
   protected void broadcastEvent() {
      boolean incomplete = false;
      Enumeration panels = _fileSelectionPanels.elements();
      
      // True as soon as any panel has a selection; the name "incomplete" reads the other way round
      // from what it holds.
      while (panels.hasMoreElements() && !incomplete) {
         incomplete |= ((FileSelectionPanel) panels.nextElement()).isComplete();
      }
      
      if (_flashButton != null) {
         _flashButton.setEnabled(incomplete);
      }
      
      String fileNames = "";
      
      if (incomplete) {
            // generate a list of file names that will be flashed 
            // to the driver(s). If files names are included multiple 
            // times (to multiple drivers) it should be included only once.
            // we will generate that list here
         Element runData = getRunData();
         runData = runData.getChild("data");

         StringTokenizer tok = new StringTokenizer(_devices, ";");

         while (tok.hasMoreTokens()) {
            String driver = tok.nextToken();

            if (runData.hasChild(driver)) {
               for (ElementIterator e = runData.getChild(driver).iterator();
                    e.hasNext();) {
                  String file = e.next().stringValue();
                  
                  // get the file name only (no need to get full path)
                  if (file.indexOf("\\") != -1) {
                     // chop everything up to and including the last '\' char. 
                     file = file.substring(file.lastIndexOf("\\") + 1, file.length());   
                  } else {
                     file = file.substring(file.lastIndexOf("/") + 1, file.length());
                  }

                  // try to add the file to the string list if not already present
                  if (fileNames.indexOf(file) == -1) {
                     fileNames += file + ", ";
                  }               
               }
            } 
         }
            
         // if something was added to list, cut off the last ", "
         if (fileNames.length() > 1) {
            fileNames = fileNames.substring(0, fileNames.length() - 2);
         }
      }
      
      // broadcast list of file names to the listeners
      eventOccurred(this, new String(fileNames), incomplete ? 10 : 9);
   }
   
   /**
    * This method originates from the flash button.  It sends the current set of run data parameters
    * to the flash service.  This method does this as a result of the user's desire to apply
    * a particular set of flash files to a print server device.
    */
   protected void onFlash() {
      // The button is disabled before the job is posted so a second click cannot start another
      // run; broadcastEvent or setEnabled enable it again.
      _flashButton.setEnabled(false);
      _conduit.post(_threadId,
         new Runnable() {
            public void run() {
               try {
                  Element flashData = getRunData();
                  Element devices = flashData.getChild("data");
                  StringTokenizer tok = new StringTokenizer(_devices, ";");
                  
                  while (tok.hasMoreTokens()) {
                     String device = tok.nextToken();
                     
                     // Only devices that receive at least one file are observed for FlashStatus.
                     if (devices.hasChild(device)) {
                        _conduit.addObserver(device, "FlashStatus", FlashPanel.this);
                     }
                  }
                  
                  eventOccurred(FlashPanel.this, VisualProxy._labels.getString("StartingFirmwareDownload"), 7);
                  _conduit.callMethod("flashService", "Control", new ListElem().add("Run").add(flashData));
               } catch (OutputConduitException ocex) {
                  eventOccurred(FlashPanel.this, VisualProxy._labels.getString("ErrorStartingFirmwareDownload"), 5);
               }
            }
         });
   }
   
   /**
    * This method is called from initialize().
    * It is used to initialize the GUI with information related to the run initiating flash
    * device(s).
    */
   protected void onInitialize() {
      if (_runData != null) {
         _conduit.post(_threadId,
            new Runnable() {
               public void run() {
                  // Only the first matching _flashFiles entry for each file name is used, and each
                  // name is looked up once even when it is listed for several devices.
                  final Vector defaultFiles = new Vector(_runData.getNumChildren(), 1);
                  final LinkedList devicesWithDefaultFiles = new LinkedList();
                  Element devices = _runData.getChild("data");
                  
                  for (Enumeration e = devices.getChildNames(); e.hasMoreElements(); ) {
                     Element defaultFile = devices.getChild((String) e.nextElement());
                     
                     for (ElementIterator f = defaultFile.iterator(); f.hasNext(); ) {
                        String driverFile = f.next().stringValue();
                        
                        if (! devicesWithDefaultFiles.contains(driverFile)) {
                           try {
                              Element flashFile;
                              
                              for (ElementIterator g = _flashFiles.iterator(); g.hasNext(); ) {
                                 flashFile = g.next();
                              
                                 if (flashFile.getChild("flashFileName").stringValue().equals(driverFile)) {
                                    defaultFiles.addElement(flashFile);
                                    break;
                                 }
                              }
                           } catch (NullPointerException npex) {}
                           
                           devicesWithDefaultFiles.add(driverFile);
                        }
                     }
                  }
                  
                  if (defaultFiles.size() > 0) {
                     SwingUtilities.invokeLater(
                     new Runnable() {
                        public void run() {
                           for (Enumeration e = defaultFiles.elements(); e.hasMoreElements(); ) {
                              Element flashFile = (Element) e.nextElement();
                              
                              for (Enumeration f = _fileSelectionPanels.elements(); f.hasMoreElements(); ) {
                                 ((FileSelectionPanel) f.nextElement()).selectFile(flashFile);
                              }
                           }
                           
                           broadcastEvent();
                        }
                     });
                     
                     String fileNames = "";
                     Element flashFile;
                     
                     for (int i = 0; i < defaultFiles.size(); ++i) {
                        flashFile = (Element) defaultFiles.elementAt(i);
                        
                        String file = flashFile.getChild("flashFileName").stringValue();
                        
                        if (file.indexOf("\\") != -1) {
                           // Names are cut after the last backslash if there is one, otherwise
                           // after the last "/"; for "x\\y/z.fls" this gives "y/z.fls".
                           fileNames += file.substring(file.lastIndexOf("\\")+1, file.length()) + ((i < defaultFiles.size() - 1) ? ", " : "");
                        } else {
                           fileNames += file.substring(file.lastIndexOf("/")+1, file.length()) + ((i < defaultFiles.size() - 1) ? ", " : "");
                        }
                     }
                     
                     // Inside the anonymous Runnable, "this" is the Runnable itself rather than
                     // the panel, so the source is not a FlashPanel.
                     eventOccurred(this, new String(fileNames), 10);
                  }
               }
            });
      }
   }
   
   /**
    * This method originates from the New File button in the lower right
    * hand corner of the FlashPanel.  It opens a file chooser GUI which
    * allows the user to select a file or range of files from their local
    * file system.  Once the user has made their choice they will be
    * transferred to the server.
    */
   protected void onNewFile() {
      JFileChooser chooser = new JFileChooser();
      
      try {
         File dir = new File(_conduit.getData("LocalSettings.FlashDirectory").stringValue());
         chooser.setCurrentDirectory(dir);
      } catch (GetDataException gd) {}
      
      chooser.setDialogTitle(VisualProxy._labels.getString("NewFile"));
      chooser.setApproveButtonText(VisualProxy._labels.getString("Load"));
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setMultiSelectionEnabled(true);
      // One filter per supported flash file id, plus one for all of them.
      final Vector vector = new Vector(10, 10);
      Element flashFileIds;
      
      for (ElementIterator e = _flashFileIds.iterator(); e.hasNext(); ) {
         flashFileIds = e.next();
         
         final String fileId = flashFileIds.getChild("flashFileId").stringValue().toLowerCase();
         final String filterLabel = (flashFileIds.hasChild("description") ? flashFileIds.getChild("description").stringValue() + " " : "") + "(*." + fileId + ")";
         FileFilter filter = new FileFilter(){
               public boolean accept(File f) {
                  // The filter compares only the end of the name against the id, with no dot, so
                  // an id "fls" also accepts a file named "xfls".
                  return(f.isDirectory() || f.getName().toLowerCase().endsWith(fileId));
               }
               
               public String getDescription() {
                  return(filterLabel);
               }
            };
         chooser.addChoosableFileFilter(filter);
         vector.addElement(fileId);
      }
      
      FileFilter filter = new FileFilter(){
            public boolean accept(File f) {
               if (f.isDirectory()) {
                  return(true);
               } else {
                  for (Enumeration e = vector.elements(); e.hasMoreElements(); ) {
                     if (f.getName().toLowerCase().endsWith((String) e.nextElement())) {
                        return(true);
                     }
                  }
               }
               return(false);
            }
            
            public String getDescription() {
               return(VisualProxy._labels.getString("AllFlashFiles"));
            }
         };
      chooser.addChoosableFileFilter(filter);
      // Removing the accept-all filter limits the choices to the flash filters added above.
      chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
      int retValue = chooser.showDialog(SwingUtilities.getAncestorOfClass(frameClass == null ? (frameClass = loadClass("java.awt.Frame")) : frameClass, this), VisualProxy._labels.getString("Load"));
      
      if (retValue == JFileChooser.APPROVE_OPTION) {
         Hashtable data = new Hashtable(1);
         // The chosen directory is saved so the next dialog opens there; if reading it fails, the
         // dialog opens in the default directory.
         data.put("LocalSettings.FlashDirectory", new StringElem(chooser.getCurrentDirectory().getPath()));
         _conduit.setData(data, new SetDataAdapter());
         final File[] selectedFiles = chooser.getSelectedFiles();
         
         if (selectedFiles.length > 0) {
            eventOccurred(this, new String(), 11);
            _conduit.post(new Runnable() {
                  public void run() {
                     LinkedList addedFiles = new LinkedList();
                     
                     for (int i = 0; i < selectedFiles.length; ++i) {
                        try {
                           eventOccurred(FlashPanel.this, VisualProxy._labels.getString("UploadingFile") + ": " + selectedFiles[i].getName(), 7);
                           FileInputStream inStream = new FileInputStream(selectedFiles[i]);
                           MapElem request = new MapElem();
                           request.addChild("fileName", new StringElem(FILE_LOCATION + "/" + selectedFiles[i].getName()));
                           Element reply = _conduit.callMethod("fileStore", "startPutTransaction", new ListElem().add(request));
                           Element transactionId = reply.getChild("transactionId");
                           int transferSize = reply.getChild("transferSize").intValue();
                           long length = selectedFiles[i].length();
                           
                           // The file is sent in chunks of transferSize bytes with a smaller last
                           // chunk; for example, 2500 bytes with a size of 1000 are sent as 1000,
                           // 1000 and 500.
                           for (long index = 0; index < length; index += transferSize) {
                              byte[] data = new byte[Math.min(transferSize, (int) (length - index))];
                              // The chunk is filled completely before it is sent.
                              new DataInputStream(inStream).readFully(data);
                              MapElem dataSet = new MapElem();
                              dataSet.addChild("transactionId", transactionId);
                              dataSet.addChild("data", new ObjectElem(data));
                              _conduit.callMethod("fileStore", "putNext", new ListElem().add(dataSet));
                           }
                           
                           inStream.close();
                           addedFiles.add(selectedFiles[i].getName());
                           eventOccurred(FlashPanel.this, VisualProxy._labels.getString("FinishedUploadingFile") + ": " + selectedFiles[i].getName(), 7);
                        } catch (Exception exAlias) {
                           eventOccurred(FlashPanel.this, VisualProxy._labels.getString("ErrorUploadingFiles") + ": " + selectedFiles[i].getName(), 5);
                        }
                     }
                     
                     try {
                        // The file list is reloaded from the server after uploading so the new
                        // uploads appear in every combo box.
                        _flashFiles = _conduit.callMethod("Resource", "getResource", new ListElem().add("FlashFiles"));
                        
                        for (Enumeration e = _fileSelectionPanels.elements(); e.hasMoreElements(); ) {
                           ((FileSelectionPanel) e.nextElement()).updateFiles();
                        }
                        
                        Element flashFile;
                        
                        for (ElementIterator e = _flashFiles.iterator(); e.hasNext(); ) {
                           flashFile = e.next();
                           
                           if (addedFiles.contains(flashFile.getChild("displayName").stringValue())) {
                              for (Enumeration f = _fileSelectionPanels.elements(); f.hasMoreElements(); ) {
                                 // selectFile changes only panels whose id matches and whose
                                 // current selection is NONE.
                                 if (((FileSelectionPanel) f.nextElement()).selectFile(flashFile)) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                          public void run() {
                                             broadcastEvent();
                                          }
                                       });
                                 }
                              }
                           }
                        }
                     } catch (MethodException mex) {
                        SwingUtilities.invokeLater(new Runnable() {
                           public void run() {
                              setEnabled(false);
                           }
                        });
                     }
                     
                     // Type 12 matches the type 11 sent before posting and is sent on every path,
                     // success or failure.
                     eventOccurred(FlashPanel.this, new String(), 12);
                  }
               });
         }
      }
   }
   
   /**
    * This method updates the list of target devices and the file
    * selection panels shown for them.
    */
   protected void onRefresh(final String devices, boolean broadcast) {
      // This work runs on the conduit thread for _threadId; the Swing updates are handed back
      // through invokeLater.
      _conduit.post(_threadId,
         new Runnable() {
            public void run() {
               try {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                           // Call the status panel so that it can update itself.
                        if (_flashStatusPanel != null) {
                           _flashStatusPanel.refresh(devices);
                        }
                     }
                  });
                  
                  boolean devicesChanged = false;
                  
                  StringTokenizer old = new StringTokenizer(_devices, ";");
                  
                  while (old.hasMoreTokens()) {
                     String driver = old.nextToken();
                     
                     // Matching compares whole ";"-separated ids, so a driver id that is a
                     // substring of another, such as "dev1" inside "dev10", is still removed.
                     if ((";" + devices + ";").indexOf(";" + driver + ";") == -1) {
                        Enumeration panels = _fileSelectionPanels.elements();
                        
                        while (panels.hasMoreElements()) {
                           devicesChanged |= ((FileSelectionPanel) panels.nextElement()).removeDevice(driver);
                        }
                     }
                  }
                  
                  StringTokenizer tok = new StringTokenizer(devices, ";");
                  Vector drivers = new Vector(tok.countTokens(), 1);
                  
                  while (tok.hasMoreTokens()) {
                     String driver = tok.nextToken();
                     
                     // The same whole-id test decides which drivers are new; only new drivers
                     // have their flashFileIds fetched.
                     if ((";" + _devices + ";").indexOf(";" + driver + ";") == -1) {
                        drivers.addElement(driver + ".flashFileIds");
                     }
                  }
                  
                  if (drivers.size() > 0) {
                     Hashtable data = _conduit.getData(drivers);
                     
                     Enumeration keys = data.keys();
                     
                     while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        // The key was built as driver + ".flashFileIds" above, so stripping that
                        // suffix recovers the driver id.
                        String driver = key.substring(0, key.length() - ".flashFileIds".length());
                        String fileIds = "";
                        
                        for (ElementIterator e = ((Element) data.get(key)).iterator(); e.hasNext(); ) {
                           String fileId = e.next().getChild("flashFileId").stringValue();
                           
                           // A panel registers itself in _fileSelectionPanels from its
                           // constructor, so a second containsKey check is needed to know whether
                           // construction found a matching id.
                           if (! _fileSelectionPanels.containsKey(fileId)) {
                              devicesChanged = true;
                              
                              try {
                                 // The new panel is not assigned here; the constructor puts it
                                 // into _fileSelectionPanels only when the id is listed in
                                 // _flashFileIds.
                                 new FileSelectionPanel(FlashPanel.this, fileId);
                              } catch (MissingResourceException re) {
                                 System.out.println("FileSelectionPanel() constructor failed, missing resource, " + re.toString());
                              }
                           }
                           
                           if (_fileSelectionPanels.containsKey(fileId)) {
                              ((FileSelectionPanel) _fileSelectionPanels.get(fileId)).addDevice(driver);
                           }
                        }
                     }
                  }
                  
                  if (devicesChanged) {
                     // The devices list has changed.  Rebuild the UI.
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           _panel.removeAll();
                           SortedLinkedList displayList = new SortedLinkedList();
                           Enumeration panels = _fileSelectionPanels.elements();
                           
                           while (panels.hasMoreElements()) {
                              displayList.add(panels.nextElement());
                           }
                           
                           GridBagConstraints panelConstraints = new GridBagConstraints();
                           panelConstraints.anchor = GridBagConstraints.NORTH;
                           panelConstraints.fill = GridBagConstraints.HORIZONTAL;
                           panelConstraints.insets = new Insets(0, 0, 2, 0);
                           panelConstraints.gridx = 0;
                           panelConstraints.weightx = 1;
                           Iterator iterator = displayList.iterator();
                           panelConstraints.gridy = 0;
                           
                           while (iterator.hasNext()) {
                              FileSelectionPanel panel = (FileSelectionPanel) iterator.next();
                              // Only the last panel gets vertical weight, so extra space collects
                              // below the list and the panels stay packed at the top.
                              panelConstraints.weighty = (iterator.hasNext() ? 0 : 1);
                              _panel.add(panel, panelConstraints);
                              ++panelConstraints.gridy;
                           }
                           
                           _panel.revalidate();
                           _panel.repaint();
                        }
                     });
                  }
                  
                  // _devices is replaced only after the old and new lists are compared; setting it
                  // earlier would make every driver look unchanged.
                  _devices = devices;
                  
                  if (broadcast) {
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           broadcastEvent();
                        }
                     });
                  }
               } catch (GetDataException gd) {
                  System.out.println("GetDataException(" + gd.toString() + ")");
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        setEnabled(false);
                     }
                  });
               } 
            }
         }, true);
   }

   boolean checkTargetAuthorizedState(Object dev) {
      boolean state = false;
      boolean inLocalConduitList = false;
      String driver = new String();
      String device = (String)dev;
      String devMod;

      // Bypass the check for an empty device id
      if(device == null || device.equals(""))
         return true;
      // The first 22 characters of the id are skipped; ids shorter than 22 characters throw
      // StringIndexOutOfBoundsException here, which the constructor does not catch.
      devMod = device.substring(22);
      Vector vec = new Vector(1,1);
      vec.addElement("SessionBased.AuthorizedDeviceList");
      // The authorized-device list arrives asynchronously through dataUpdate, so
      // _localConduitDeviceList is consulted below once it has come.
      _localAnswer = new CountDownLatch(1);
      _localConduit.getData(vec,this);
      if(devMod.startsWith("prtSnmp"))
         return true;
      // For "prt" ids the driver checked is the name of the last MapElem child of
      // connectedDevices; if there is none, driver stays empty and the adapter lookup uses
      // ".getAdapterAuthorizedState" alone.
      if(devMod.startsWith("prt")) {
         try {
            Element data = _conduit.getData(device+".connectedDevices");
            for(ElementIterator e = data.iterator(); e.hasNext(); ) {
               Element elem = e.next();
               if(elem instanceof MapElem) {
                    driver = elem.getChild("name").stringValue();
               }
            }
         } catch(Exception ex) {}
      }
      else driver = (String)dev;
      try{
         Element adapterElement = _conduit.getData(driver+ ".getAdapterAuthorizedState");
         state = ((BooleanElem)adapterElement).booleanValue();
         _localAnswer.await();
         inLocalConduitList = _localConduitDeviceList.containsKey(driver);
         // The result is true when the adapter reports authorized or the driver is in the local
         // authorized list; any failure reading the adapter state leaves it false.
         if(state == false && inLocalConduitList != true)
           state = false;
         else
           state = true;
      } catch(Exception e) {}
      return state;
   }                                       

   /**
    * This method is required as part of the DataListener interface;
    * failed data requests are ignored.
    */
   public void dataRequestFailed(GetDataException gd) {
      _localAnswer.countDown();
   }
   
   /**
    * This method checks the data source revieved from the conduit and
    * sets the internal device list with the one provided by local
    * conduit if it is there.
    */
   public void dataUpdate(Hashtable DataType) {
      MapElem list2get = (MapElem)DataType.get("SessionBased.AuthorizedDeviceList");
      if(list2get.hasChild("AuthorizedDeviceList")) {
         // The hashtable is replaced only when the reply contains AuthorizedDeviceList; otherwise
         // the earlier contents are kept.
         _localConduitDeviceList = (Hashtable)list2get.getChild("AuthorizedDeviceList").objectValue();
      }
      _localAnswer.countDown();
   }
   
   static Class loadClass(String className) {
      try {
         return(Class.forName(className));
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Creates the flash panel for the target devices given in the data.
    */
   
   public FlashPanel(OutputConduit conduit, Hashtable data) {
      super(conduit, true, false);
      if(data.containsKey("Target"))
         _devices = (String)data.get("Target");
      else if(data.containsKey("InitialData")) {
         _runData = (Element)data.get("InitialData");
         _devices = "";
         // Device ids are joined with ";" in child order, e.g. children "a" and "b" give "a;b".
         for(Enumeration e = _runData.getChild("data").getChildNames(); e.hasMoreElements(); ) {
            _devices = _devices + ((_devices.length() > 0) ? ";" : "") + (String)e.nextElement();
         }
      }
      if(data.containsKey("EnableProxy"))
         _scheduleFlag = true;
      
      setLayout(new BorderLayout());
      
      // _state stays false when _devices is empty because the loop never runs, so an empty target
      // list shows the unauthorized message unless EnableProxy was given.
      StringTokenizer tok = new StringTokenizer(_devices, ";");
      // Set the target authorized state
      while(tok.hasMoreTokens()) {
         _state = checkTargetAuthorizedState(tok.nextToken());
         if(_state == false)
            break;
      }
      
      // Only the unauthorized branch skips creating _flashStatusPanel and the buttons; shutDown
      // and onFlash assume these exist.
      if(_state == false && _scheduleFlag != true) {
         JPanel messagePanel = new JPanel(new GridBagLayout());
         messagePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
         messagePanel.setBackground(Color.white);
         GridBagConstraints gc = new GridBagConstraints();
         gc.anchor = GridBagConstraints.NORTHWEST;
         gc.gridx = 0;
         gc.gridy = 0;
         gc.weightx = 1;
         gc.weighty = 1;
         messagePanel.add(new MVPLabel("Oneormoreunauthorizeddevices"),gc);
         add(messagePanel,BorderLayout.NORTH);
         SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                //  Show the unauthorized devices message.
                revalidate();
                repaint();
             }
         });
      } else {
         Container panel = new JPanel();
         panel.setLayout(new GridLayout(2, 1));
         _flashStatusPanel = _conduit.requestVisualProxy("clientui.device.printserver.flash.FlashStatusPanel", data);
         // Register the UI for events.
         if (data.containsKey("AllowSelection") && ((Boolean) data.get("AllowSelection")).booleanValue()) {
            // Status-panel events are forwarded here only when AllowSelection is true.
            _flashStatusPanel.registerForEvent(0, this);
         }
         panel.add((JComponent) _flashStatusPanel);
         _panel.setBackground(Color.white);
         _panel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
         _panel.setLayout(new GridBagLayout());
         InnerScrollPane panelHolder = new InnerScrollPane(_panel, true);
         panelHolder.setBorder(BorderFactory.createEmptyBorder());
         panelHolder.getViewport().setBackground(Color.white);
         panel.add(panelHolder);
         add(panel, BorderLayout.CENTER);
         JPanel bottomPanel = new JPanel();
         bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
         bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
         
         // Without an AllowFlashing entry, the Start button is shown.
         if (!data.containsKey("AllowFlashing") || ((Boolean) data.get("AllowFlashing")).booleanValue()) {
            _flashButton = new MVPButton("Start");
            _flashButton.setEnabled(false);
                      _flashButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                 onFlash();
                }
             });
             bottomPanel.add(_flashButton);
          }
          
          _newFileButton = new MVPButton("NewFile");
         
          _newFileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                 onNewFile();
                }
             });
          
          bottomPanel.add(_newFileButton);
          bottomPanel.add(new MVPContextHelpButton(conduit, "tips_flash_print_server"));
          add(bottomPanel, BorderLayout.SOUTH);
       }
   }
}
