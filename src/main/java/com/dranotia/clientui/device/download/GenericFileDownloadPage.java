/*
 * A two-step download page: step 0 shows a DownloadStatusPanel for choosing files, and step 1
 * shows a PrinterSelectionPanel for choosing devices. A SequencePane holds the current step, and a
 * CardLayout shows the matching card. Child events and listener callbacks all feed eventOccurred,
 * which updates the _bClean and _bComplete flags and then re-sends clean/dirty (3/2) and
 * complete/incomplete (10/9) events to the parent with a Next/Back/BackNext button hint.
 * initialize must obtain the persistent object id first; onInitialize then loads the saved printer
 * selection from it, and onSynchronize writes that selection back.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.database.PrinterSelectionListener;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GenericFileDownloadPage extends MVPanel implements PrinterSelectionListener,
                                                                DownloadStatusListener, SequencePaneListener
{
   JButton          _downloadButton;
   String           _persistentObject;
   VisualProxy      _printerPanel;
   VisualProxy      _DownloadStatusPanel;
   String           _selectedPrinters = "";

   /**
    * Passed unchanged as the "Capability" option when the PrinterSelectionPanel proxy is requested
    * in the constructor.
    */
   String Capability = "getAddresses.*.ipAddress\n.*\nEQUAL\nconnectedDevices.*.<name>.getAddresses.*.ipAddress\n.*\nEQUAL\nfamilyId\n65535\nGT\nNOT\nOR\nAND\n";
   
   ListElem     files          = new ListElem();

   String id;

   Element _downloadParameter;

   SequencePane sequencePane;

   private CardLayout cardPane;
   
   private JPanel     visualPanel;

   /**
    * Set by event 3 and never cleared here; it decides whether every eventOccurred call re-sends
    * event 3 or event 2.
    */
   private boolean    _bClean;

   /**
    * True when both the file and device steps are complete; it decides whether eventOccurred
    * re-sends event 10 or event 9.
    */
   private boolean    _bComplete;

   /**
    * Used to detect the last step (index 1) when choosing the button hint; it must match the two
    * entries given to the SequencePane.
    */
   int _numberOfPanels = 2;

   /**
    * Id 0 moves between steps, ids 3, 9 and 10 update the flags, and other ids go to the
    * superclass. On every call, whatever the id, the current clean and complete state is re-sent
    * to the parent.
    */
   public boolean eventOccurred(Object source, Object param, int id)
   {
      boolean bGoBack = false;

      if(id == 0)
      {
         int i = sequencePane.getSelectedIndex();
         // Any param other than "Next", including the empty string sent by
         // valueChanged(DownloadStatusPanel), moves back one step; at step 0 it stays put.
         if(param.equals("Next"))
         {
            i++;
            sequencePane.setSelectedIndex(i);
         }
         else
         {
            if(i>0)
            {
               i--;
               sequencePane.setSelectedIndex(i);
            }
         }
         panelSelection();
         // The index is set again after panelSelection, so the SequencePane ends on i whichever
         // card was shown.
         sequencePane.setSelectedIndex(i);
         bGoBack = true;
      }
      else if(id == 3
              || id == 10
                 || id == 9)
      {
         switch(id)
         {
         case 3:
            _bClean = true;
            break;
         case 10:
            // A "FileSelection" param marks the page complete without checking; any other param
            // recomputes completion from both panels.
            if (param.equals("FileSelection"))
            {
               _bComplete = true;
            }
            else if (getCompleteEvent())
            {
               _bComplete = true;
            }
            else
            {
               _bComplete = false;
            }
            break;
         case 9:
            _bComplete = false;
            break;
         }
         bGoBack = true;
      }

      if (_bClean)
         super.eventOccurred(this, new String(), 3);
      else
         super.eventOccurred(this, new String(), 2);

      String sButtonPos = new String();
      // With two panels, index 0 yields "Next" and index 1 yields "Back"; "BackNext" is reached
      // only for an index outside 0..1.
      if(sequencePane.getSelectedIndex() == 0)
      {
         sButtonPos =new String( "Next");
      }
      else if(sequencePane.getSelectedIndex() == _numberOfPanels - 1)
      {
         sButtonPos =new String( "Back");
      }
      else
      {
         sButtonPos = new String("BackNext");
      }
      if (_bComplete)
         super.eventOccurred(this, sButtonPos, 10);
      else
         super.eventOccurred(this, sButtonPos, 9);

      // Ids 0, 3, 9 and 10 are treated as handled here; all other ids return whatever the
      // superclass returns.
      if (bGoBack)
         return true;
      else
         return super.eventOccurred(source, param, id);

   }

   public String getTitle()
   {
      return VisualProxy._labels.getString("GenericFileDownload");
   }

   /**
    * If the GetPersistentData rule throws, the exception is swallowed and super.initialize() is
    * skipped, which leaves _persistentObject null.
    */
   public void initialize()
   {
      try
      {
         if (_persistentObject == null)
         {
            _persistentObject = _conduit.callRule("GetPersistentData", new ListElem()
               .add("global")).stringValue();
         }
         super.initialize();
      }
      catch (RuleException e)
      {
      }
   }

   /**
    * Delegates to the DownloadStatusPanel's synchronize, not to onSynchronize in this class.
    */
   public void synchronize(SynchronizationListener listener)
   {
      ((DownloadStatusPanel)_DownloadStatusPanel).synchronize(listener);
   }

   /**
    * Reads the selection saved under "MarkVision"/"PIPrinterSelectionPanel". If the getData call
    * throws, _selectedPrinters keeps its previous value and no refresh is posted.
    */
   protected void onInitialize() throws OutputConduitException
   {
      try
      {
         Element data = _conduit.callMethod(_persistentObject, "getData", new ListElem().add("MarkVision").add(
                                                                                                               "PIPrinterSelectionPanel"));

         if (!(data.getChild("all")).booleanValue())
         {
            _selectedPrinters = "";

            Element temp1 = data.getChild("printers");

            ElementIterator e1 = temp1.iterator();

            // Only printers whose getName call succeeds are kept, joined with ";". For example,
            // p1, p2 and p3, where p2 fails, give "p1;p3".
            while (e1.hasNext())
            {
               String printer = e1.next().stringValue();

               try
               {
                  _conduit.callMethod(printer, "getName");
                  _selectedPrinters = _selectedPrinters + ((_selectedPrinters.length() > 0) ? ";" : "") + printer;
               }
               catch (MethodException e2)
               {
               }
            }
         }
         else
         {
            _selectedPrinters = "all";
         }

         // The printer panel refresh is queued on the Swing event thread.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               _printerPanel.refresh(_selectedPrinters);
            }
         });

      }
      catch (MethodException e)
      {
      }
   }

   /**
    * Rebuilds the structure read in onInitialize from _selectedPrinters. "p1;p3" becomes all=false
    * with printers ["p1","p3"], "all" becomes all=true with no printers child, and "" becomes an
    * empty printers list.
    */
   protected void onSynchronize(SynchronizationMonitor monitor)
   {
      MapElem data = new MapElem();

      data.addChild("all", BooleanElem.valueOf(_selectedPrinters.equals("all")));

      if (!_selectedPrinters.equals("all"))
      {
         ListElem temp1 = new ListElem();

         StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
         while (st.hasMoreTokens())
         {
            temp1.add(st.nextToken());
         }

         data.addChild("printers", temp1);
      }
      // Counts one more pending call on the monitor before the putData call that is handed that
      // monitor.
      monitor.incrementCalls();
      _conduit.callMethod(_persistentObject, "putData", new ListElem().add("MarkVision").add(
                                                                                  "PIPrinterSelectionPanel").add(data), monitor);
   }

   /**
    * Reads the list from _printerPanel rather than from the argument. A non-empty list is
    * forwarded to the download panel; an empty one is sent as event 9, which clears _bComplete.
    */
   public void valueChanged(PrinterSelectionPanel printerSelection)
   {
      String sMessage = new String();
      sMessage = ((PrinterSelectionPanel)_printerPanel).getUpdatedList();
      if (sMessage.length() > 0)
      {
         ((DownloadStatusPanel)_DownloadStatusPanel).postUpdatedList(sMessage);
      }
      else
      {
         eventOccurred(this, new String(), 9);
      }

   }

   /**
    * Completion for the device step means only that the panel's updated list is non-empty.
    */
   public boolean printerSelectionIsComplete()
   {
      String temp = "";
      temp = ((PrinterSelectionPanel)_printerPanel).getUpdatedList();
      int i = 0;
      boolean blnReturn;
      if (temp.length() > 0)
      {
         blnReturn = true;
      }
      else
      {
         blnReturn = false;
      }

      return blnReturn;
   }

   /**
    * Sends id 0 with an empty param, which eventOccurred treats as Back. From step 1 this returns
    * to step 0.
    */
   public void valueChanged(DownloadStatusPanel downloadsPanel)
   {
      eventOccurred(this, new String(), 0);
   }

   /**
    * Card names "0" and "1" are the ones added in the constructor. Any other index leaves the
    * visible card unchanged.
    */
   public void panelSelection()
   {
      switch(sequencePane.getSelectedIndex())
      {
      case 0:
         cardPane.show(visualPanel, "0");
         break;
      case 1:
         cardPane.show(visualPanel, "1");
         break;

      }
   }

   public void setButtonState(boolean val)
   {

   }

   /**
    * The argument is ignored: the card follows the SequencePane's index, and event 10 or 9 is sent
    * with param "Next" depending on getCompleteEvent.
    */
   public void setButtonIndex(int val)
   {
      panelSelection();
      if (getCompleteEvent())
         eventOccurred(this, "Next", 10);
      else
         eventOccurred(this, "Next", 9);
   }

   /**
    * Complete only when the DownloadStatusPanel reports table data and the printer list is
    * non-empty.
    */
   public boolean getCompleteEvent()
   {
      int i = 0;
      int j = 0;

      boolean fileIsComplete = ((DownloadStatusPanel)_DownloadStatusPanel).getTableData();
      boolean printerIsComplete = printerSelectionIsComplete();

      if (fileIsComplete && printerIsComplete)
      {
         return true;
      }
      else
         return false;

   }

   /**
    * Listeners are removed before the child panels shut down, and the superclass shuts down last.
    */
   public void shutDown()
   {

      sequencePane.removeSequencePaneListener(this);

      ((DownloadStatusPanel)_DownloadStatusPanel).removeDownloadsStatusListener(this);
      ((PrinterSelectionPanel)_printerPanel).removePrinterSelectionListener(this);
      ((DownloadStatusPanel)_DownloadStatusPanel).shutDown();
      ((PrinterSelectionPanel)_printerPanel).shutDown();

      super.shutDown();

   }


   public GenericFileDownloadPage(OutputConduit conduit)
   {
      super(conduit);

      setLayout(new BorderLayout(0, 0));
      JPanel cardPaneContainer = new JPanel();
      // To keep the sequence pane and the card pane within a reasonable
      // screen size, height and width constraints are set on them.
      Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

      // Both panes are limited to 90% of the screen. For a 640x480 screen, 576 <= 695 gives widths
      // of 556, and 432 <= 445 gives a card height of 362.
      int screenWidth = (int)(screenSize.width * .9);
      int screenHeight = (int)(screenSize.height * .9);

      int sequencePaneHeight = 100;
      int screenWidthPadding = 20;
      int screenHeightPadding = 70;

      int sequencePaneWidth = 675;
      int sequencePanelWidth = 675;
      int cardPaneHeight = 375;
      int cardPaneWidth = 675;

      if (screenWidth <= sequencePanelWidth + screenWidthPadding)
      {
         sequencePanelWidth = screenWidth - screenWidthPadding;
         cardPaneWidth = sequencePanelWidth;
         sequencePaneWidth = cardPaneWidth;
      }

      if (screenHeight <= cardPaneHeight + screenHeightPadding)
      {
         cardPaneHeight = screenHeight - screenHeightPadding;
      }

      Dimension sequencePaneDimension = new Dimension(sequencePaneWidth, sequencePaneHeight);
      Dimension cardPaneDimension = new Dimension(cardPaneWidth, cardPaneHeight);
      // describe the steps of the sequence pane

      Vector sequencePaneTable = new Vector();
      Hashtable headerTable = new Hashtable();
      headerTable.put("Index", new Integer(0));
      headerTable.put("Label", "FileSelection");
      sequencePaneTable.addElement(headerTable);
      headerTable = new Hashtable();
      headerTable.put("Index", new Integer(1));
      headerTable.put("Label", "DevicesSelection");

      sequencePaneTable.addElement(headerTable);
      sequencePane = new SequencePane(_conduit, 2, sequencePaneTable);
      sequencePane.addSequencePaneListener(this);
      sequencePane.setMinimumSize(sequencePaneDimension);
      sequencePane.setPreferredSize(sequencePaneDimension);
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      cardPaneContainer.setLayout(gridbag);
      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 11;
      c.gridheight = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      cardPaneContainer.add(sequencePane, c);
      c.gridy += 1;
      c.gridwidth = 11;
      c.gridheight = 5;
      cardPane = new CardLayout(10, 10);
      visualPanel = new JPanel(cardPane);

      // The download panel also sends events 2 and 3, so clean/dirty changes in it reach
      // eventOccurred; the printer panel is registered only for events 4 to 8, 9 and 10.
      _DownloadStatusPanel = _conduit.requestVisualProxy("clientui.device.download.DownloadStatusPanel");
      ((DownloadStatusPanel)_DownloadStatusPanel).addDownloadStatusListener(this);
      for (int i = 4; i <= 8; i++)
      {
         _DownloadStatusPanel.registerForEvent(i, this);
      }
      _DownloadStatusPanel.registerForEvent(2, this);
      _DownloadStatusPanel.registerForEvent(3, this);
      _DownloadStatusPanel.registerForEvent(10, this);
      _DownloadStatusPanel.registerForEvent(9, this);

      HashMap options = new HashMap(1);
      options.put("Capability", Capability);
      options.put("type", "Device");
      options.put("SelectedHelp", "GFDSelectedDevices");

      _printerPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel", options);
      ((PrinterSelectionPanel)_printerPanel).addPrinterSelectionListener(this);

      for (int i = 4; i <= 8; i++)
      {
         _printerPanel.registerForEvent(i, this);
      }

      _printerPanel.registerForEvent(10, this);
      _printerPanel.registerForEvent(9, this);

      // These card names must match the strings used in panelSelection.
      visualPanel.add((JComponent)_DownloadStatusPanel, "0");
      visualPanel.add((JComponent)_printerPanel, "1");

      // Paints a 5-pixel light gray frame set 5 pixels inside the edge. The insets are zero, so
      // the frame takes no layout space.
      visualPanel.setBorder(new javax.swing.border.Border()
      {
         public void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int width, int height)
         {
            g.setColor(new java.awt.Color(224, 224, 224));
            g.fillRect(x + 5, y + 5, width - 10, 5);
            g.fillRect(width - 5, y + 5, 5, height - 10);
            g.fillRect(x + 5, height - 10, width - 10, 5);
            g.fillRect(x + 5, y + 5, 5, height - 10);
         }

         public java.awt.Insets getBorderInsets(java.awt.Component c)
         {
            return new java.awt.Insets(0, 0, 0, 0);
         }


         public boolean isBorderOpaque()
         {
            return true;
         }
      });
      if (true)
      {
         cardPane.show(visualPanel, "0");
      }
      // The card panel goes in the grid row below the sequence pane and fills in both directions;
      // the sequence pane fills only horizontally.
      c.gridheight = 10;
      c.fill = GridBagConstraints.BOTH;
      visualPanel.setMinimumSize(cardPaneDimension);
      visualPanel.setPreferredSize(cardPaneDimension);
      cardPaneContainer.add(visualPanel, c);
      add(cardPaneContainer, "Center");
   }

}
