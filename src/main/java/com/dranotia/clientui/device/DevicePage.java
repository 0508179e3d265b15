package com.dranotia.clientui.device;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This abstract class is the superclass for all device
 * pages. It provides basic
 * <CODE>EventListener</CODE> functionality and maintains a list of the
 * targets the page represents.
 */
abstract class DevicePage extends MVPanel implements EventListener {

   /**
    * Each <CODE>DevicePage</CODE> has an <CODE>_target</CODE> string which
    * is interpreted in various ways for specific implementations.
    */
   String _target;

   /**
    * Each <CODE>DevicePage</CODE> has a <CODE>_type</CODE> string which
    * indicates which type of objects the page deals with.
    */
   String _type;

   /**
    * A list of all targets represented by the <CODE>DevicePage</CODE> object.
    */
   Vector _targets = new Vector(5, 5);

   /**
    * The class name of the <CODE>VisualProxy</CODE> contained in
    * the <CODE>DevicePage</CODE> object.
    */
   String _proxyName;

   /**
    * Parameters to accompany the <CODE>_proxyName</CODE> string
    */
   Hashtable _params;
   
   /**
    * This <CODE>ListElem</CODE> contains the names of the variables
    * which represent the information gathered about the object.
    */     
   ListElem _capability = new ListElem();

   /**
    * The number of outstanding calls to the <CODE>ObjectStore</CODE>.
    */
   int _outstandingCalls = 0;
   /**
    * This <CODE>String</CODE> contains the title of the page.
    */
   String _title = "";
   
   /**
    * Indicates whether we're observing BiDi printers as well as nonBiDi printers.
    */
   boolean _observeBidi;
   
// CONSTRUCTORS
   
   /**
    * Constructs a <CODE>DevicePage</CODE> using the specifications in a
    * <CODE>Hashtable</CODE>.
    *
    * @param conduit <CODE>OutputConduit</CODE> used for retrieving
    * information from the <CODE>ObjectStore</CODE>.
    * @param params Specifications for the <CODE>DevicePage</CODE>
    * @see OutputConduit
    */
   protected DevicePage(OutputConduit conduit, Hashtable params) {
      super(conduit);
      _target = (String) params.get("Target");
      // A missing "DeviceType" means "*", which accepts every family ID. A missing "ObserveBidi"
      // counts as true.
      _type = params.containsKey("DeviceType") 
         ? (String) params.get("DeviceType") : "*";
      _proxyName = (String) params.get("Proxy");
      _params = params.containsKey("Params")
         ? (Hashtable) params.get("Params") : new Hashtable(1);
      _observeBidi = (!params.containsKey("ObserveBidi") 
         || ((Boolean)params.get("ObserveBidi")).booleanValue());
      // Delimiters are returned as tokens. Each "\n" adds the text before it, so "a\n\nb" gives
      // "a" and "", and the final "b" without a newline is not added.
      StringTokenizer st = new StringTokenizer 
         ((String) params.get("Capability"), "\n", true);
      String temp = "";
      while (st.hasMoreTokens()) {
         String str = st.nextToken();
         if (str.equals("\n")) {
            _capability.add(temp);
            temp = "";
         } else temp = str;
         }
      setLayout(new BorderLayout());
   } //constructor

// PUBLIC SERVICE METHODS

   /**
    * Respond to "deviceRemoved" events from the <CODE>ObjectStore</CODE>.
    *
    * @param target Source of the event
    * @param reason Parameter describing the event
    * @param parameters Parameter(s) describing the event
    */
   public void event(String target, String reason, Element parameters) {   
      if (reason.equals("deviceRemoved")) {
         String name = parameters.stringValue();
         if (_targets.contains(name))
            shutDown();
      }
   } //event

   /**
    * Returns the title of the <CODE>DevicePage</CODE>
    *
    * @return Title of this <CODE>DevicePage</CODE>
    */
   public String getTitle() {
      return _title;
   } //getTitle

// VisualProxy.LIFE CYCLE METHODS

   /**
    * Calls methods and gets data from the <CODE>ObjectStore</CODE>
    * to gather information about the object.
    */
   public void initialize() {
      try {
      
         /* Populate the targets list with all targets given
          * and all child targets within parent targets; for
          * example, if a parent target is specified, then
          * all child targets are added to the list.
          */
         Vector fids = new Vector(20, 20);
         // Targets starting with "deviceFactory" are used directly; any other target is expanded
         // into the devices returned by its getDevices.
         StringTokenizer st = new StringTokenizer(_target, ";");
         while (st.hasMoreTokens()) {
            String target = st.nextToken();
            if (target.startsWith("deviceFactory"))
               fids.addElement(target + ".familyId");
            else {
               Element itr = _conduit.callMethod(target, "getDevices");
               for (ElementIterator ei = itr.iterator(); ei.hasNext(); )
               fids.addElement(ei.next().stringValue() + ".familyId");
            }
         }
         
         if (fids.size() > 0) {
            // All family IDs are fetched in one batch. The keys come back with their ".familyId"
            // suffix.
            Hashtable results = _conduit.getData(fids);
            Vector prtfids = new Vector(results.size(), 1);
            for (Enumeration e = results.keys(); e.hasMoreElements(); ) {
               String key = (String) e.nextElement();
               // Strips the suffix: "deviceFactory.devices.prt5.familyId" gives
               // "deviceFactory.devices.prt5".
               String target = key.substring(0, 
                  key.length() - ".familyId".length());
               // Targets of the wrong type are not dropped; their connected devices are checked
               // instead, one level deep.
               if (_type.equals("*") 
               || checkFamilyId(((Element) results.get(key)).intValue()))
                  _targets.addElement(target);
               else prtfids.addElement(target + ".connectedDevices");
            }
         
            if (prtfids.size() > 0) {
               results = _conduit.getData(prtfids);
               prtfids = new Vector(results.size(), 1);
               for (Enumeration e = results.keys(); e.hasMoreElements(); ) {
                  ElementIterator itr = ((Element)
                     results.get((String) e.nextElement())).iterator();
                  while (itr.hasNext()) {
                     String target = itr.next()
                        .getChild("name").stringValue();
                     // Skips devices already accepted and duplicates reached through several
                     // parents.
                     if (!_targets.contains(target) 
                     && !prtfids.contains(target + ".familyId"))
                        prtfids.addElement(target + ".familyId");
                  }
               }
               if (prtfids.size() > 0) {
                  results = _conduit.getData(prtfids);
                  for (Enumeration e = results.keys(); e.hasMoreElements(); ) {
                     String key = (String) e.nextElement();
                     String target = key.substring(0, 
                     key.length() - ".familyId".length());
                     if (_type.equals("*") 
                     || checkFamilyId(((Element)
                        results.get(key)).intValue()))
                        _targets.addElement(target);
                  }
               }
            }
         }
         
         /* Add listeners for the "deviceRemoved" event.
          * Note that we want to be notified when any type of
          * device is removed since the page shuts down when
          * one of its targets is removed.
          */
         _conduit.addObserver
            ("deviceFactory", "deviceRemoved", this);
         
         // Select a title for the device page      
         if (_targets.size() > 0) {
            if (_targets.size() > 1) {
               // For several targets, the label key is "X" plus "Devices" or the type plus "s"
               // (for example "XPrinters"), formatted with the count.
               _title = MessageFormat.format
                  (VisualProxy._labels.getString 
                  (new StringBuffer("X").append
                     (_type.equals("*") ? "Devices" : _type + "s")
                     .toString()), 
                        new Object[] {String.valueOf(_targets.size())});
            } else {
               String target = (String) _targets.firstElement();
               _title = _conduit.callMethod(target, "getName").stringValue();
               // If the model name cannot be read, the title is just the name.
               try {   
                  _title += " (" + _conduit.getData(
                  target + ".configuration.summary.modelName"
                  ).stringValue() + ")";
               } catch (GetDataException e) { }
            }
         }
      
         // If there are no available devices to represent
         if (_targets.size() == 0) {
            // With no matching targets, the page lists the names of the targets it was given. A
            // MethodException while naming them leaves the page unchanged.
            try {
               SortedLinkedList identList = new SortedLinkedList();
               StringTokenizer tkzr = new StringTokenizer(_target, ";");
               while (tkzr.hasMoreTokens()) {
                  String target = tkzr.nextToken();
                  identList.add
                     (_conduit.callMethod(target, "getName").stringValue());
               }      
               final JPanel panel = new JPanel();
               panel.setBorder(BorderFactory.createEmptyBorder
                  (20, 20, 20, 20));
               panel.setLayout(new GridBagLayout());
               GridBagConstraints constraints = new GridBagConstraints();
               constraints.anchor = GridBagConstraints.NORTHWEST;
               constraints.insets = new Insets(0, 0, 5, 0);
               constraints.weightx = 1.;
               constraints.gridx = 0;
               constraints.gridy = 0;
               JLabel notice = new JLabel(VisualProxy._labels.getString
                  ("DeviceIncapableOfTask"));
               // For exactly one name, only the notice is shown. Otherwise the notice comes first
               // and then one name per row.
               if (identList.size() != 1) {
                  constraints.weighty = (identList.size() > 0) ? 0. : 1.;
                  panel.add(notice, constraints);
                  constraints.insets = new Insets(0, 20, 0, 0);
                  Iterator itr = identList.iterator();
                  constraints.gridy = 1;
                  while (itr.hasNext()) {
                     String ident = (String) itr.next();
                     // Only the last row gets weighty 1, which pushes all rows to the top.
                     constraints.weighty = itr.hasNext() ? 0. : 1.;
                     panel.add(new JLabel(ident), constraints);
                     constraints.gridy++;
                  }
               } else {
                  constraints.weighty = 1.;
                  panel.add(notice, constraints);
               }
               SwingUtilities.invokeLater( new Runnable() {
                  public void run() {
                     removeAll();
                     setBorder(null);
                     JScrollPane scrollPane = new JScrollPane(panel);
                     scrollPane.setBorder(BorderFactory.createEmptyBorder());
                     add(scrollPane, BorderLayout.CENTER);
                     revalidate();
                     repaint();
                  }
               });
            } catch (MethodException e) { }
         }
      } catch (OutputConduitException err) {
         // Clearing the targets means a later "deviceRemoved" event can no longer match and shut
         // the page down.
         _targets.removeAllElements();
         SwingUtilities.invokeLater( new Runnable() {
            public void run() {
               setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
               JComponent bar = new JLabel(VisualProxy._labels.getString
                  ("Error"));
               bar.setBackground(Color.white);
               bar.setOpaque(true);
               bar.setBorder(BorderFactory.createCompoundBorder(
                  BorderFactory.createLineBorder(Color.darkGray), 
                  BorderFactory.createEmptyBorder(10, 10, 10, 10)));
               removeAll();
               add(bar, BorderLayout.NORTH); 
               revalidate();
               repaint();
            }
         });
      }
   } //initialize

   /**
    * Removes itself from listening to event notifications from the
    * <CODE>ObjectStore</CODE>.
    */
   public void shutDown() {
      super.shutDown();
      // Removes the same "deviceFactory" / "deviceRemoved" observer that initialize added.
      _conduit.removeObserver
         ("deviceFactory", "deviceRemoved", this, 
            new RemoveObserverAdapter());
   } //shutDown

// PRIVATE METHODS

   /**
    * Use family identification numbers to determine if a specific target
    * qualifies as a printer or print server.
    *
    * @param fid Family identification number of the target
    * @return True if the target is a printer (given <CODE>_type</CODE> is
    * <CODE>Printer</CODE>) or a print server (given <CODE>_type</CODE> is
    * <CODE>PrintServer</CODE>)
    */
   private boolean checkFamilyId(int fid) {
      // An ID below -1 qualifies only for "PrintServer"; for example, -5 fails for "Printer".
      if (fid < -1) return _type.equals("PrintServer");
      // An ID from 0 to 65535 qualifies only for "Printer".
      if (fid > -1 && fid < 65536) return _type.equals("Printer");
      // An ID of -1, or 65536 and above, qualifies for any type.
      return true;
   } //checkFamilyId

}
