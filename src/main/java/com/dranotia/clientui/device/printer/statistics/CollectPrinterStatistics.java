/*
 * Panel for picking printers and driving a server-side statistics service: it can collect
 * statistics, purge the archive, show an archive summary and email the statistics. The constructor
 * embeds a printer selection proxy and four buttons. Selection events arrive through eventOccurred
 * and are kept in _selectedPrinters, which synchronize saves to the persistent object and collect
 * turns into task parameters. initialize must run after construction: it resolves the persistent
 * object, enables buttons when records exist, subscribes to archiveChanged and restores the saved
 * selection, and shutDown removes that subscription. The inner EmailDialog is a modal dialog that
 * applies email settings, runs the email task and tracks its progress events.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Server work is handed to _conduit, either as direct calls or as Runnables queued with
 * _conduit.post, while every button change made from a callback is queued to the Swing thread with
 * SwingUtilities.invokeLater.
 */
public class CollectPrinterStatistics extends MVPanel
{
   /**
    * Every event first goes through super.eventOccurred, and only when that returns true is code 0
    * handled here; the method returns super's answer unchanged.
    */
   public boolean eventOccurred(Object notifier, Object param, int event) {
     if (super.eventOccurred(notifier, param, event)) {
       if (event == 0) {
         // For code 0 the param must be the selection string: "all", "" or semicolon-joined ids
         // such as "uriA;uriB". An empty string disables Collect Now and anything else enables it.
         _selectedPrinters = (String)param;
         _collectNowButton.setEnabled(_selectedPrinters.length() > 0);
       }
       return true;
     }
     return false;
   }
   
   public String getTitle()
   {
      return VisualProxy._labels.getString("PrinterStatistics"); // STR
   }
   
   /**
    * Runs in this order: resolve the persistent object once and cache it, ask the Test command
    * whether records exist, subscribe to archiveChanged, then restore the saved selection. A
    * RuleException skips everything silently. An OutputConduitException in the inner block skips
    * the subscription and onInitialize.
    */
   public void initialize()
   {
      try
      {
         // Lookup the persistent list ref.
         if (_persistentObject == null)
            _persistentObject = _conduit.callRule("GetPersistentData", (new ListElem()).add("global")).stringValue();
         // See if there is at least one record existing
         try
         {
            // The three dependent buttons are only ever enabled here, never disabled, so they keep
            // the disabled state the constructor gave them when Test answers false.
            if (_conduit.callRule("CallService", (new ListElem()).add("Statistics").add("Configure").add((new ListElem()).add("Test")))
               .booleanValue())
            {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     _clearButton.setEnabled(true);
                     _emailButton.setEnabled(true);
                     _viewButton.setEnabled(true);
                  }
               });
            }
            // Register for archive change events from the statistics service
            listener = new EventListener() {
               // Only MapElem payloads count. A numberOfRecords above zero enables Clear, Email
               // and View, and zero or less disables them. Collect Now is left alone because it
               // depends only on the printer selection.
               public void event(String source, String event, Element element) {
                  if (element instanceof MapElem) {
                     int numberOfRecords = element.getChild("numberOfRecords").intValue();
                     if (numberOfRecords > 0) {
                        SwingUtilities.invokeLater(new Runnable() {
                           public void run() {
                              _clearButton.setEnabled(true);
                              _emailButton.setEnabled(true);
                              _viewButton.setEnabled(true);
                           }
                        });
                     } else {
                        SwingUtilities.invokeLater(new Runnable() {
                           public void run() {
                              _clearButton.setEnabled(false);
                              _emailButton.setEnabled(false);
                              _viewButton.setEnabled(false);
                           }                           
                        });
                     }
                  }
               }
            };
            // The Statistics service reference is looked up fresh through serviceManager. The same
            // listener object is kept in the field so shutDown can pass it to removeObserver.
            _conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", (new ListElem()).add("Statistics")).stringValue(),
               "archiveChanged", listener);
            // Reached only after both server calls above succeed. Its OutputConduitException is
            // caught by the handler below.
            onInitialize();
         }
         catch (OutputConduitException ex) {
            // Server is down. Do nothing.
         }
      }
      catch (RuleException ex) {
      }
   }
   
   /**
    * Removes the archiveChanged subscription after super.shutDown. OutputConduitException and
    * NullPointerException are swallowed so that the printer panel is still shut down afterwards.
    */
   public void shutDown()
   {
      super.shutDown();
      try {
         RemoveObserverAdapter adapter = new RemoveObserverAdapter();
         _conduit.removeObserver(_conduit.callMethod("serviceManager", "GetServiceReference", (new ListElem()).add("Statistics")).stringValue(),
            "archiveChanged", listener, adapter);
      }
      catch (OutputConduitException exception) {/* Do nothing */}
      catch (NullPointerException npe) { /* nothing to do about this */}
      _printerPanel.shutDown();      
   }   
   
   /**
    * Saves the current selection as a map with an "all" flag and, when the selection is not "all",
    * a "printers" list. For example, "uriA;uriB" gives all=false and printers=[uriA, uriB], while
    * "all" gives all=true and no printers key. The caller's listener is given to the monitor that
    * tracks the putData call.
    */
   public void synchronize(SynchronizationListener listener ) {
      // store the printer selection
      SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
      MapElem w = new MapElem();						
      // An empty selection is stored as all=false with an empty printers list.
      BooleanElem all = BooleanElem.valueOf(_selectedPrinters.equals("all"));
      w.addChild("all", all);
      if (!_selectedPrinters.equals("all")) {
         ListElem l = new ListElem();
         StringTokenizer t = new StringTokenizer(_selectedPrinters, ";");
         while (t.hasMoreTokens()) {
            String printerURI = t.nextToken();
            l.add(printerURI);
         }
         w.addChild("printers", l);
      }
      // The call count is raised before putData is issued and finalCall comes after it, so the
      // monitor has counted the call before it is told that no more will follow.
      monitor.incrementCalls();
      _conduit.callMethod(_persistentObject, "putData", (new ListElem()).add("MarkVision").add("CSPrinterSelectionPanel").add(w), monitor);
      monitor.finalCall();
      // send event to update button status
      eventOccurred(this, new String(), 3);
   }
   
   /**
    * Disables all four buttons and builds the task parameters from the selection. It then obtains
    * a task id, subscribes to taskStatus events for that id and starts the Run/Collect command.
    * The buttons come back when a terminal status arrives or the call fails.
    */
   protected void collect() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            _collectNowButton.setEnabled(false);
            _clearButton.setEnabled(false);
            _emailButton.setEnabled(false);
            _viewButton.setEnabled(false);
            eventOccurred(this, VisualProxy._labels.getString("CollectingPrinterStatistics"), 7); // STR
         }
      });
      try {
         // Build the parameter map element
         MapElem taskParams = new MapElem();
         MapElem printerEntry = new MapElem();
         if (!_selectedPrinters.equals("all")) {
            // check to see if a folder is selected
            if (_selectedPrinters.indexOf("rootFolder") != -1) {
               printerEntry.addChild("typeName", new StringElem("folderList"));
            } else {
               printerEntry.addChild("typeName", new StringElem("deviceIdList"));
            }   
            ListElem printers = new ListElem();
            StringTokenizer t = new StringTokenizer(_selectedPrinters, ";");
            while (t.hasMoreTokens()) {
               String printerURI = t.nextToken();
               printers.add(printerURI);
            }
            printerEntry.addChild("typeData", printers);
         } else {
           // With "all" no list is built, and typeData is the shared null element.
           printerEntry.addChild("typeName", new StringElem("all"));
           printerEntry.addChild("typeData", NullElem.getInstance());
         }
         taskParams.addChild("printerSelection", printerEntry);
         // The id element goes into the parameters as returned, and its string form is kept final
         // so the listener can compare against it. The observer is registered before the task
         // starts, so status events for this id have a listener waiting.
         Element id = _conduit.callMethod("statisticsService", "GetUniqueId", new ListElem());
         taskParams.addChild("taskId", id);
         final String taskId = id.stringValue();
         // Register for receipt of events
         _conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", (new ListElem()).add("Statistics")).stringValue(),
            "taskStatus", new EventListener() {
               public void event(String source, String event, Element element) {
                  // Task status payloads are lists holding the status at index 0 and the task id
                  // at index 1, and events for other task ids are ignored. Only "stopped" and
                  // "complete" end the task here; any other status leaves the buttons disabled.
                  if (element instanceof ListElem && element.getChild(1).stringValue().equals(taskId)) {
                     String status = element.getChild(0).stringValue();
                        if (status.equals("stopped") || status.equals("complete")) {
                           _conduit.removeObserver(source, "status", this, new RemoveObserverAdapter());
                           if (status.equals("stopped")) {
                              eventOccurred(CollectPrinterStatistics.this, VisualProxy._labels.getString(
                                 "StoppedCollectingPrinterStatistics"), 6);
                           } else {
                              eventOccurred(CollectPrinterStatistics.this, VisualProxy._labels.getString(
                                 "FinishedCollectingPrinterStatistics"), 7);
                           }
                           SwingUtilities.invokeLater(new Runnable() {
                              public void run() {
                                 _collectNowButton.setEnabled(true);
                                 // Collect Now comes back at once, but the other three are enabled
                                 // only if the server's Test answer is true.
                                 setDependentButtonsEnabled();
                              }
                           });
                        }
                     }
                  }
               });
         // start task
         _conduit.callRule("CallService", (new ListElem()).add("Statistics").add("Control").add((new ListElem()).add("Run").add((new ListElem())
               .add("Collect").add(taskParams))));
      }
      catch (OutputConduitException exception) {
         // On a conduit failure the error label is reported with code 5, Collect Now is re-enabled
         // and the dependent buttons are queried again.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               eventOccurred(this, VisualProxy._labels.getString("ErrorCollectingPrinterStatistics"), 5); // STR
               _collectNowButton.setEnabled(true);
               setDependentButtonsEnabled();
            }
         });
      }
   }
   
   /**
    * Reports the clearing label and obtains a task id. It then subscribes to taskStatus events for
    * that id and issues the Purge command. The finished label is reported as soon as the rule
    * returns, and the listener reports again if a matching terminal status arrives.
    */
   protected void clear() {
      try {
         // report status
         eventOccurred(this, VisualProxy._labels.getString("ClearingPrinterStatistics"), 7); // STR
         // get a unique task id
         Element id = _conduit.callMethod("statisticsService", "GetUniqueId", new ListElem());
         final String taskId = id.stringValue();
         // Register for receipt of events
         _conduit.addObserver(_conduit.callMethod("serviceManager", "GetServiceReference", (new ListElem()).add("Statistics")).stringValue(),
            "taskStatus", new EventListener() {
            public void event(String source, String event, Element element) {
               // Uses the same list layout as in collect: index 0 holds the status and index 1 the
               // task id. Unlike collect, no buttons are changed when the task ends.
               if (element instanceof ListElem && element.getChild(1).stringValue().equals(taskId)) {
                  String status = element.getChild(0).stringValue();
                  if (status.equals("stopped") || status.equals("complete")) {
                     _conduit.removeObserver(source, "status", this, new RemoveObserverAdapter());
                     if (status.equals("stopped")) {
                        eventOccurred(CollectPrinterStatistics.this, 
                           VisualProxy._labels.getString("StoppedClearingPrinterStatistics"), 6);
                     } else {
                        eventOccurred(CollectPrinterStatistics.this, 
                           VisualProxy._labels.getString("FinishedClearingPrinterStatistics"), 7);
                     }
                  }
               }
            }
         });
         // start task
         MapElem taskParams = new MapElem();
         taskParams.add("taskId", id);
         // Purge goes through the Configure command with no task parameters attached.
         _conduit.callRule("CallService", (new ListElem()).add("Statistics").add("Configure").add((new ListElem()).add("Purge")));
         eventOccurred(this, VisualProxy._labels.getString("FinishedClearingPrinterStatistics"), 7); // STR
      }
      
      catch (OutputConduitException exception) {
         // report error
         eventOccurred(this, VisualProxy._labels.getString("ErrorClearingPrinterStatistics"), 5); // STR
      }
   }
   
   /**
    * Saves the selection first, because the server-side collection reads it from the persistent
    * data. collect is queued on the conduit only after the save succeeds, and a failed save
    * reports the collecting error with code 5.
    */
   protected void onCollect() {
      synchronize(new SynchronizationListener() {
         public void synchronizationFailed(VisualProxy visualProxy) {
            eventOccurred(CollectPrinterStatistics.this, VisualProxy._labels.getString("ErrorCollectingPrinterStatistics"), 5); // STR
         }
         public void synchronizationSucceeded(VisualProxy visualProxy) {
            _conduit.post(new Runnable() {
               public void run() {
                  collect();
               }
            });
         }
      });
   }
   
   /**
    * A selection of 0 is JOptionPane.YES_OPTION. No, or closing the dialog, returns without saving
    * or clearing anything.
    */
   protected void onClear() {
      int selection = JOptionPane.showConfirmDialog(CollectPrinterStatistics.this, 
        VisualProxy._labels.getString("ConfirmStatisticsRemoval"),
        VisualProxy._labels.getString("ClearPrinterStatistics"), 
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (selection == 0) {
         // As in onCollect, the selection is saved first and clear is queued on the conduit only
         // when the save succeeds.
         synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy visualProxy) {
                eventOccurred(CollectPrinterStatistics.this, VisualProxy._labels.getString("ErrorClearingPrinterStatistics"), 5); // STR
            }
            public void synchronizationSucceeded(VisualProxy visualProxy) {
                _conduit.post(new Runnable() {
                    public void run() {
                       clear();
                    }
                });
            }
         });                           
      }   
   }
   
   protected void onEmail() { 
      // The constructor shows the dialog as modal, so this call returns only after the dialog is
      // closed.
      new EmailDialog(this, this);
   }
   
   /**
    * Restores the saved selection. When the saved all flag is false, the string is rebuilt from
    * only those printers whose getName call succeeds. For example, saved [A, B, C] with B failing
    * gives "A;C". A MethodException from getData leaves the selection untouched and skips the
    * refresh. An OutputConduitException propagates to initialize.
    */
   protected void onInitialize() throws OutputConduitException {
      try {
         Element w = _conduit.callMethod(_persistentObject, "getData", (new ListElem()).add("MarkVision").add("CSPrinterSelectionPanel"));
         if (!w.getChild("all").booleanValue()) {
            _selectedPrinters = "";
            ElementIterator i = w.getChild("printers").iterator();
            while (i.hasNext()) {
               String printerURI = i.next().stringValue();
               // test to ensure that the URI in the persistent list exists as a printer on the server
               try {
                  _conduit.callMethod(printerURI, "getName");
                  // The separator is added only when something is already present, so "A" becomes
                  // "A;C" and never ";A;C".
                  _selectedPrinters += (_selectedPrinters.length() > 0 ? ";" : "") + printerURI;
               } catch (MethodException exception) {
                  continue;
               }
            }
         } else {
            _selectedPrinters = "all";
         }
          // The printer panel is refreshed on the Swing thread with the filtered string, so
          // printers that no longer exist are dropped from the view.
          SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                _printerPanel.refresh(_selectedPrinters);
             }
          });
      }
      catch (MethodException exception) {}
   }
   
   /**
    * Unlike collect and clear, viewing does not save the selection first.
    */
   protected void onView() {
      _conduit.post(new Runnable() {
         public void run() {
            view();
         }
      });
   }
   
   /**
    * Asks the server for the archive summary and shows the record count and the size in KB in a
    * dialog. A conduit failure shows the server-down message instead.
    */
   protected void view() {
      try {
         // retrieve the statistics from the server
         Element result = _conduit.callRule("CallService", (new ListElem()).add("Statistics").add("Configure").add((new ListElem()).add("View")));
         String numberOfRecords = result.getChild("numberOfRecords").stringValue();
         // The size is divided by 1000 with integer division, so 2500 shows as 2 and 999 shows as
         // 0.
         String compressedSize = new String("") + (result.getChild("compressedSize").intValue()/1000);
        // The message is built on the calling thread and held in a final local so the Swing
        // Runnable can capture it.
        final String messageString = new String("")
                + VisualProxy._labels.getString("PrinterStatisticsSummary") + "\n\n" 
                + VisualProxy._labels.getString("RecordsInTheArchive") + ":  " + numberOfRecords + "\n"
                + VisualProxy._labels.getString("TotalSizeOfArchive") + ":  " + compressedSize + VisualProxy._labels.getString("KB") 
                + "\n\n";
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               JOptionPane.showMessageDialog(CollectPrinterStatistics.this, messageString, 
                  VisualProxy._labels.getString("PrinterStatistics"), JOptionPane.INFORMATION_MESSAGE); // STR
            }
         });
      }
      catch (OutputConduitException exception) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               JOptionPane.showMessageDialog(CollectPrinterStatistics.this, VisualProxy._labels.getString("ServerDownMessage"), 
                  VisualProxy._labels.getString("Error"), JOptionPane.ERROR_MESSAGE); // STR
            }
         });
      }
   }

     
   /**
    * Queues a Test query on the conduit and enables Clear, Email and View only when it answers
    * true. It never disables them, and a conduit failure leaves them as they are.
    */
   final void setDependentButtonsEnabled() {
      _conduit.post(new Runnable() {
         public void run() {
            try {
               if (_conduit.callRule("CallService", (new ListElem()).add("Statistics").add("Configure").add((new ListElem()).add("Test")))
                  .booleanValue())
               {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        _clearButton.setEnabled(true);
                        _emailButton.setEnabled(true);
                        _viewButton.setEnabled(true);
                     }
                  });
               }
            }
            catch (OutputConduitException exception) {}
         }
      });
   }
   
   /**
    * Builds the layout: the printer selection proxy sits in the center and a right-aligned row of
    * four buttons sits at the bottom. All four buttons start disabled.
    */
   public CollectPrinterStatistics( OutputConduit conduit ) {
      super( conduit );
      setLayout( new BorderLayout() );
      // get printer selection panel
      HashMap params = new HashMap(1);
      params.put("Capability", "true\n");
      // The requested proxy must also be a JComponent, since it is cast for the background and for
      // add below.
      _printerPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", params);
      ((JComponent )_printerPanel).setBackground(Color.white);
      // This panel is registered for codes 0, 2, 4 through 8, 11 and 12. All of them pass through
      // super.eventOccurred, and only code 0 is handled locally.
      _printerPanel.registerForEvent(0, this);
      _printerPanel.registerForEvent(2, this);
      // Registers codes 4, 5, 6, 7 and 8.
      for (int i = 4; i <= 8; i++) {
         _printerPanel.registerForEvent(i, this);
      }
      _printerPanel.registerForEvent(11, this);
      _printerPanel.registerForEvent(12, this);
      add((JComponent )_printerPanel, BorderLayout.CENTER);
      // add the buttons on a panel to the bottom
      Container buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
             
      _collectNowButton = new MVPButton( "CollectNow" ); // STR
      _collectNowButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {onCollect();}
      });
      // Collect Now is enabled by a code 0 selection event. The other three buttons are enabled by
      // initialize, the archiveChanged listener or setDependentButtonsEnabled.
      _collectNowButton.setEnabled(false);
      buttonPanel.add(_collectNowButton);
      _clearButton = new MVPButton( "Clear..." ); // STR
      _clearButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {onClear();}
      });
      _clearButton.setEnabled(false);
      buttonPanel.add(_clearButton);
      _viewButton = new MVPButton( "View..." ); // STR
      _viewButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {onView();}
      });
      _viewButton.setEnabled(false);
      buttonPanel.add(_viewButton);
      _emailButton = new MVPButton( "EmailStatisticsButton" ); // STR
      _emailButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {onEmail();}
      });
      _emailButton.setEnabled(false);
      buttonPanel.add(_emailButton);
      add(buttonPanel, BorderLayout.SOUTH);
   }
   
     MVPButton _collectNowButton;
     MVPButton _clearButton;	
     MVPButton _emailButton;	
     MVPButton _viewButton;	

     /**
      * The persistent data reference is resolved once in initialize, and synchronize and
      * onInitialize both use it.
      */
     String _persistentObject;
     VisualProxy _printerPanel;
     /**
      * Holds "all", "" or semicolon-separated ids. It starts empty, so the length and equals calls
      * never see null.
      */
     String _selectedPrinters = "";
     /**
      * Stays null until initialize registers the archiveChanged listener; shutDown hands it to
      * removeObserver.
      */
     EventListener listener = null;
     
     /**
      * Modal dialog that wraps the email settings proxy and a progress bar. It listens to
      * taskStatus and progress events itself, and _taskId ties those events to the send it
      * started. Status messages go to the owning panel through _parent.
      */
     class EmailDialog extends MVPDialog implements EventListener {
        /**
         * Does nothing unless the dialog is visible and no settings save is in progress. When it
         * proceeds, it removes the progress subscription, disposes the window and shuts down the
         * settings panel.
         */
        public void dispose() {
           if (isVisible() && !_synchronizing) {
              try {
                 RemoveObserverAdapter adapter = new RemoveObserverAdapter();
                 _conduit.removeObserver(_conduit.callMethod("serviceManager", "GetServiceReference", (new ListElem()).add("Statistics")).stringValue(),
                    "progress", this, adapter);
               }
               catch (OutputConduitException exception) {/*do nothing*/}
               catch (NullPointerException npe) { /* nothing to do about this */}  
               super.dispose();
               _emailSettingsPanel.shutDown();
            }
         }
      
      /**
       * List payloads are task status events holding the status at index 0 and the task id at
       * index 1. Map payloads are progress events. Both are ignored unless their id matches
       * _taskId, which send sets before subscribing.
       */
      public void event(String source, String event, Element element) {
         if (element instanceof ListElem) {
            if (element.getChild(1).stringValue().equals(_taskId.stringValue())) {
               String status = element.getChild(0).stringValue();
               if (status.equals("stopped") || status.equals("complete")) {
                  _conduit.removeObserver(source, "status", this, new RemoveObserverAdapter());
                  // When the task completes after the user pressed Stop, the stop-error label is
                  // reported. A completion without a stop reports nothing here, because send
                  // reports it from the command result.
                  if (status.equals("stopped")) {
                     _parent.eventOccurred(this, new String(VisualProxy._labels.getString("StoppedPrinterStatisticsEmail")), 7); // STR
                  } else if (_emailStopped) {
                     _parent.eventOccurred(this, new String(VisualProxy._labels.getString("ErrorStoppingPrinterStatisticsEmail")), 5); // STR
                  }
                  // Disposal is queued to the Swing thread, so this event thread does not tear
                  // down the window.
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        dispose();
                     }
                  });
               }
            }
         } else if (element instanceof MapElem) {
             if (element.getChild("taskId").stringValue().equals(_taskId.stringValue())) {
                // Progress maps carry taskId, numberCompleted and numberOfTargets.
                final int currentProgress = element.getChild("numberCompleted").intValue();
                final int totalProgress = element.getChild("numberOfTargets").intValue();
                SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                      // Below 9 the bar shows numberCompleted. From 9 on, Stop is disabled and the
                      // bar jumps to numberOfTargets. With the bar's maximum of 10, 3 of 10 shows
                      // 3, while 9 of 10 shows 10.
                      if (currentProgress >= 9) {
                         _stopButton.setEnabled(false);
                         _progressBar.setValue(totalProgress);
                      } else {
                         _progressBar.setValue(currentProgress);
                      }
                   }
                });
             }     
         }
      }
      
      /**
       * Saving is delegated to the settings proxy, which must be an EmailSettings instance. The
       * listener receives that panel's result.
       */
      public void synchronize(SynchronizationListener listener ) {
         ((EmailSettings )_emailSettingsPanel).synchronize(listener);
      }
      
      /**
       * Saves the settings without sending. While _synchronizing is set, dispose is a no-op and
       * all three buttons are off. Success re-enables Send and Close, and failure re-enables Apply
       * and Close with Send still off. Each case reports its label to the owner.
       */
      protected void onApply() {
         _parent.eventOccurred(this, VisualProxy._labels.getString("ApplyingEmailChanges"), 7); // STR
         _dirty = false;
         _synchronizing = true;
         _applyButton.setEnabled(false);
         _sendButton.setEnabled(false);
         _closeButton.setEnabled(false);
         synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy visualProxy) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                      _synchronizing = false;
                      _applyButton.setEnabled(true);
                      _sendButton.setEnabled(false);
                      _closeButton.setEnabled(true);
                  }
               });
               _parent.eventOccurred(this, new String(VisualProxy._labels.getString("ErrorApplyingEmailChanges")), 5); // STR
            }
            public void synchronizationSucceeded(VisualProxy visualProxy) {
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                      _synchronizing = false;
                      _applyButton.setEnabled(false);
                      _sendButton.setEnabled(true);
                      _closeButton.setEnabled(true);
                  }
               });
               _parent.eventOccurred(this, VisualProxy._labels.getString("FinishedApplyingEmailChanges"), 7); // STR
            }
         });      
      }
      
      /**
       * Saves the settings first, and queues send only on success. During the save the settings
       * panel and all buttons are disabled. Success shows the progress bar and enables Stop and
       * Close. Failure restores editing, hides the progress bar and reports the email error with
       * code 5.
       */
      protected void onSend() {
         _parent.eventOccurred(this, new String(VisualProxy._labels.getString("EmailingPrinterStatistics")), 7); // STR
         _dirty = false;
         _synchronizing = true;
         ((EmailSettings )_emailSettingsPanel).setEnabled(false);
         _applyButton.setEnabled(false);
         _sendButton.setEnabled(false);
         _closeButton.setEnabled(false);
         synchronize(new SynchronizationListener() {
            public void synchronizationFailed(VisualProxy visualProxy) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                      _synchronizing = false;
                      _applyButton.setEnabled(true);
                      _sendButton.setEnabled(false);
                      _closeButton.setEnabled(true);
                      _stopButton.setEnabled(false);
                      ((EmailSettings )_emailSettingsPanel).setEnabled(true);
                      _progressBar.setVisible(false);
                      _progressLabel.setVisible(false);
                  }
               });
               _parent.eventOccurred(this, new String(VisualProxy._labels.getString("ErrorEmailingPrinterStatistics")), 5); // STR
            }
            public void synchronizationSucceeded(VisualProxy visualProxy) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                      _synchronizing = false;
                      _applyButton.setEnabled(false);
                      _sendButton.setEnabled(false);
                      _closeButton.setEnabled(true);
                      _stopButton.setEnabled(true);
                      _progressBar.setVisible(true);
                      _progressLabel.setVisible(true);
                  }
               });
               _conduit.post(new Runnable() {
                  public void run() {
                     send();
                  }
               });
            }
         });
      }
      
      /**
       * _emailStopped is set before stop is queued. A later completion event then reports the stop
       * error, and an ERROR result in send is not reported as an email failure.
       */
      protected void onStop() {
          _sendButton.setEnabled(false);
          _applyButton.setEnabled(false);
          _stopButton.setEnabled(false);
          _emailStopped = true;
          _conduit.post(new Runnable() {
             public void run() {
                stop();
             }
          });
      }
      
      /**
       * Obtains the task id before subscribing so that event() can match incoming events. It then
       * subscribes to taskStatus and progress and runs the Email command with the id. ERROR is
       * reported unless a stop was requested, SUCCESS reports the finished label, and any other
       * state reports nothing.
       */
      protected void send() {
         try {
            // get a unique task id
            _taskId = _conduit.callMethod("statisticsService", "GetUniqueId", new ListElem());
            // register for event notification
            _conduit.addObserver(_conduit.callMethod("serviceManager" , "GetServiceReference" , (new ListElem()).add("Statistics")).stringValue(),
               "taskStatus", this);
            _conduit.addObserver(_conduit.callMethod("serviceManager" , "GetServiceReference" , (new ListElem()).add("Statistics")).stringValue(),
               "progress", this);   
            // send the email in a synchronous mode
            MapElem params = new MapElem();
            params.add("taskId", _taskId);
            Element result = _conduit.callRule("CallService", (new ListElem()).add("Statistics").add("Control")
               .add((new ListElem()).add("Run").add((new ListElem()).add("Email").add(params))));
            if (result.getChild("state").stringValue().equals("ERROR")) {
               if (!_emailStopped) {
                  _parent.eventOccurred(this, new String(VisualProxy._labels.getString("ErrorEmailingPrinterStatistics")), 5); // STR
               }
            } else if (result.getChild("state").stringValue().equals("SUCCESS")) {
                _parent.eventOccurred(this, new String(VisualProxy._labels.getString("FinishedEmailingPrinterStatistics")), 7); // STR
            }
         } catch (OutputConduitException exception) {
            _parent.eventOccurred(this, VisualProxy._labels.getString("ErrorEmailingPrinterStatistics"), 5); // STR
         }
      }
      
      /**
       * Reports code 12 with an empty string and issues the Stop control call for _taskId with a
       * MethodListener. That listener reports the stop error with code 5 on failure or sends code
       * 3 on success. Disposal is queued right after the call is issued, without waiting for its
       * result.
       */
      protected void stop() {
         // stop the email process on the server
         try {
            // notify that the email task is being stopped
            _parent.eventOccurred(this, new String(), 12);
            // stop the task
            _conduit.callMethod(
               _conduit.callMethod("serviceManager", "GetServiceReference", (new ListElem()).add("Statistics")).stringValue(), "Control", 
               (new ListElem()).add("Stop").add((new ListElem()).add(
                  new StringElem(_taskId.stringValue()))), new MethodListener() {
                  public void methodFailed(MethodException exception) {
                     _parent.eventOccurred(this, VisualProxy._labels.getString("ErrorStoppingPrinterStatisticsEmail"), 5); // STR
                  }
                  public void methodSucceeded(String obj, String method, ListElem params, Element element) {
                     // send out finished event
                     _parent.eventOccurred(this, new String(), 3);
                  }
            });
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  dispose();
               }
            });
         }
         catch (OutputConduitException exception) {
            // send out error event
            _parent.eventOccurred(this, VisualProxy._labels.getString("ErrorStoppingPrinterStatisticsEmail"), 5); // STR
         }                  
      }
      
      /**
       * Goes through the same visibility and save guard as the Close button.
       */
      protected void onDialogClose() {
         // disable and unhook stuff
         dispose();
      }
      
      /**
       * Uses the owner's top-level JFrame as the parent window, or none when the ancestor is not a
       * JFrame. _complete starts true, so Send can be enabled after the first edit. The
       * constructor builds the settings panel, progress row and buttons, then shows the dialog
       * centered on the parent component.
       */
      public EmailDialog(CollectPrinterStatistics owner, JComponent parent) {
         super( (owner.getTopLevelAncestor() instanceof JFrame ) ? (JFrame )owner.getTopLevelAncestor() : null  );
         // initialize local data
         _dirty = false;
         _complete = true;
         _screenRestricted = false;
         _synchronizing = false;
         _taskId = null;
         _progressBar = null;
         _emailStopped = false;
         _parent = (VisualProxy )parent;
         setTitle(VisualProxy._labels.getString("EmailPrinterStatistics")); // STR
         
         // create the email settings panel
         _emailSettingsPanel = _conduit.requestVisualProxy("clientui.device.printer.statistics.EmailSettings");
            // listener for the email settings panel events
            MVEventListener listener = new MVEventListener() {
            // The settings panel drives the buttons. Code 2 marks the settings dirty, enables
            // Apply and enables Send only if they are complete. Code 3 clears dirty, disables
            // Apply and enables Send. Code 10 marks them complete, sets Apply from dirty and
            // enables Send. Code 9 marks them incomplete and disables both. Every code returns
            // true.
            public boolean eventOccurred(Object source, Object param, int event) {
               switch (event) {
                  case 2:
                     _dirty = true;
                     _applyButton.setEnabled(true);
                     _sendButton.setEnabled(_complete);
                     break;
                  
                  case 3:
                     _dirty = false;
                     _applyButton.setEnabled(false);
                     _sendButton.setEnabled(true);
                     break;
                  
                  case 10:
                     _complete = true;
                     _applyButton.setEnabled(_dirty);
                     _sendButton.setEnabled(true);
                     break;
                  
                  case 9:
                     _complete = false;
                     _applyButton.setEnabled(false);
                     _sendButton.setEnabled(false);
                     break;
               }
               return true;
            }
         };
         // now start building the UI
         JPanel viewPanel = (JPanel )getContentPane();
         viewPanel.setLayout(new BorderLayout());
         viewPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
         viewPanel.add((JComponent )_emailSettingsPanel, BorderLayout.NORTH);

         // add the progress bar to the dialog
         _progressBar = new JProgressBar(0,0,10);
         _progressBar.setVisible(false);
         _progressLabel = new MVPLabel("Sending...", _progressBar);
         _progressLabel.setVisible(false);
         JPanel progressPanel = new JPanel();
         progressPanel.setSize(150,25);
         progressPanel.setMinimumSize(new Dimension(150,25));
         progressPanel.setPreferredSize(new Dimension(150,25));
         progressPanel.add(_progressLabel);
         progressPanel.add(_progressBar);
         viewPanel.add(progressPanel, BorderLayout.CENTER);

         // Create the buttons
         JPanel buttonPanel = new JPanel();
         buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
         buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
         
         _applyButton = new MVPButton( "Apply" );  // STR
         _applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {onApply();}
         });
         _applyButton.setEnabled(false);
         buttonPanel.add(_applyButton);
         
         _sendButton = new MVPButton( "Send", 1 );  // STR
         _sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {onSend();}
         });
         _sendButton.setEnabled(false);
         buttonPanel.add(_sendButton);
         
         _stopButton = new MVPButton( "Stop" );  // STR
         _stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {onStop();}
         });
         _stopButton.setEnabled(false);
         buttonPanel.add(_stopButton);
         
         _closeButton = new MVPButton( "Close", AbstractButton.LEFT );  // STR
         _closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {dispose();}
         });
         buttonPanel.add(_closeButton);
         viewPanel.add(buttonPanel, BorderLayout.SOUTH);
         // The listener is registered only now because its handler uses _applyButton and
         // _sendButton, which exist only after the lines above.
         _emailSettingsPanel.registerForEvent(2, listener);
         _emailSettingsPanel.registerForEvent(3, listener);
         _emailSettingsPanel.registerForEvent(10, listener);
         _emailSettingsPanel.registerForEvent(9, listener);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);

         setResizable(false);
         setModal(true);

         pack();
         // Centers the dialog on the parent component. For a parent of 800x600 at (100,50) and a
         // dialog of 300x200, x = 100 + 250 = 350 and y = 50 + 200 = 250. Results of zero or less
         // are clamped to 1.
         Dimension parentSize = parent.getSize();
         Dimension size = getSize();
         Point point = parent.getLocationOnScreen();
         int newx = point.x + (parentSize.width - size.width) / 2;
         int newy = point.y + (parentSize.height- size.height) / 2;
         setLocation((newx > 0 ? newx : 1), (newy > 0 ? newy : 1));
         // Because the dialog is modal, this call blocks until the dialog is closed, so the
         // constructor returns only after dispose.
         setVisible( true );
      }
      
      /**
       * Set by settings edits and cleared by apply, send and code 3. It decides whether Apply
       * returns after the settings become complete again.
       */
      boolean _dirty;
      /**
       * False while the settings panel reports them incomplete; Send stays off until code 10 sets
       * it again.
       */
      boolean _complete;
      boolean _screenRestricted;
      /**
       * True from the start of an apply or send until its save finishes on the Swing thread, and
       * it blocks dispose for that time.
       */
      boolean _synchronizing;
      MVPButton _applyButton;
      MVPButton _sendButton;
      MVPButton _stopButton;
      MVPButton _closeButton;
      VisualProxy _emailSettingsPanel;
      /**
       * Holds the id element from GetUniqueId; it stays null until send runs.
       */
      Element _taskId;
      JProgressBar _progressBar;
      MVPLabel _progressLabel;
      VisualProxy _parent;
      /**
       * Set only by onStop. It changes how completion events and ERROR results are reported.
       */
      private boolean _emailStopped;
   }
}
