/*
 * Shows and edits the local browser settings, a browser path and extra command-line parameters,
 * kept under the key LocalSettings.Browser in the LocalConduit singleton. The constructor
 * registers this panel as a listener for that key and requests its data. dataUpdate or
 * dataRequestFailed then fill and enable both text fields on the Swing event thread. User edits
 * reach eventOccurred through the DocumentListener methods, while programmatic fills detach the
 * listener first so they report nothing. synchronize writes the current field text back as one
 * map, and shutDown drops the listener registration made by the constructor.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Type of panel for browser settings such as where the browser is located.
 * 
 */
public class BrowserSelectionPanel
   extends MVPanel
   implements DataListener, ActionListener, DocumentListener
{
   /**** Data Members ****/
   
   JTextField _browserPath   = new JTextField (25);
   /**
    * Holds extra command-line parameters, stored as XtraCmdLineParam; like the path field it stays
    * disabled from construction until data arrives or the request fails.
    */
   JTextField _xtraCmdLine   = new JTextField (25);

   /**
    * Reports event code 2, the same call that edits to either text field make.
    */
   public void actionPerformed (ActionEvent evtSource)
   {
      eventOccurred (this, new String(), 2);
   }
   
   /* (non-Javadoc)
    * Implementation of DocumentListener
    * 
    */
   public void changedUpdate (DocumentEvent evt)
   {
      // Any edit to either field reaches here, including insertions and removals forwarded by the
      // other two DocumentListener methods, and reports event code 2.
      eventOccurred (this, new String(), 2);
   }

   /**
    * Called when the local conduit holds no browser settings; the fields get defaults so the panel
    * can still be edited and saved.
    */
   public void dataRequestFailed (GetDataException exc)
   {
      // data did not exist in local conduit
      SwingUtilities.invokeLater (new Runnable()
         {
            public void run ()
            {
               // The listener is removed around setText so filling in the default does not count
               // as a user edit and fire eventOccurred.
               _browserPath.getDocument().removeDocumentListener (
                  BrowserSelectionPanel.this);
               _browserPath.setText ("netscape");
               _browserPath.getDocument().addDocumentListener (
                  BrowserSelectionPanel.this);
               // Enabling happens only here or in dataUpdate, since the constructor leaves both
               // fields disabled.
               _browserPath.setEnabled (true);
               _xtraCmdLine.getDocument().removeDocumentListener (
                  BrowserSelectionPanel.this);
               _xtraCmdLine.setText ("");
               _xtraCmdLine.getDocument().addDocumentListener (
                  BrowserSelectionPanel.this);
               _xtraCmdLine.setEnabled (true);
            }
         });
   }

   /**
    * Only the LocalSettings.Browser entry is read, and getChild is called on BrowserPath without a
    * check, so that entry and child are expected to be present.
    */
   public void dataUpdate (final java.util.Hashtable result)
   {
      SwingUtilities.invokeLater (new Runnable()
         {
            public void run ()
            {
               Element browserSettings = (Element) result.get (
                  "LocalSettings.Browser");
                  
               // Same detach, set and reattach pattern as in dataRequestFailed, keeping loaded
               // values from being reported as changes.
               _browserPath.getDocument().removeDocumentListener (
                  BrowserSelectionPanel.this);
               _browserPath.setText (
                  browserSettings.getChild ("BrowserPath").stringValue());
               _browserPath.getDocument().addDocumentListener (
                  BrowserSelectionPanel.this);
               _browserPath.setEnabled (true);
         
               _xtraCmdLine.getDocument().removeDocumentListener (
                  BrowserSelectionPanel.this);
               // XtraCmdLineParam is optional in the stored settings; when absent the field is
               // cleared to an empty string.
               _xtraCmdLine.setText (
                  browserSettings.hasChild ("XtraCmdLineParam")
                  ? browserSettings.getChild ("XtraCmdLineParam").stringValue()
                  : "");
               _xtraCmdLine.getDocument().addDocumentListener (
                  BrowserSelectionPanel.this);
               _xtraCmdLine.setEnabled (true);
            }
         });
   }

   public String getTitle()
   {
      return (VisualProxy._labels.getString ("BrowserInformation"));
   }

   /* (non-Javadoc)
    * Implementation of DocumentListener
    * 
    */
   public void insertUpdate (DocumentEvent e)
   {
      // Insertions are handled the same way as attribute changes.
      changedUpdate (e);
   }

   /**
    * Asks for the settings again; the reply comes back through dataUpdate or dataRequestFailed on
    * this panel.
    */
   public void refresh()
   {
      // get information about this appliance's browser settings from local
      // conduit
      java.util.Vector browserSettings = new java.util.Vector (1, 1);
      browserSettings.addElement ("LocalSettings.Browser");

      LocalConduit local = LocalConduit.getInstance();
      local.getData (browserSettings, this);
   }

   /* (non-Javadoc)
    * Implementation of DocumentListener
    * 
    */
   public void removeUpdate (DocumentEvent e)
   {
      changedUpdate (e);
   }

   /* (non-Javadoc)
    * Stop listening to the local conduit to free up resources.
    * 
    */
   public void shutDown()
   {
      super.shutDown();

      // remove listener for browser settings
      java.util.Vector browserOnly = new java.util.Vector (1, 1);
      browserOnly.addElement ("LocalSettings.Browser");
      LocalConduit local = LocalConduit.getInstance();
      // Undoes the addListener registration from the constructor, using the same single key.
      local.removeListener (browserOnly, this);
   }

   /**
    * Implementation-defined behavior of synchronization.
    * Writes the browser settings to the local conduit and reports
    * completion through the given listener.
    * @param sync a non-null reference to the event to notify listeners of.
    * 
    */
   public void synchronize (final SynchronizationListener sync)
   {
      // incrementCalls is given the number of keys written, here 1, before setData, and finalCall
      // follows once that call has been issued.
      SynchronizationMonitor monitor = new SynchronizationMonitor (this, sync);
      
      // Both fields are always written, so an empty parameter field stores an empty string instead
      // of dropping XtraCmdLineParam.
      MapElem browserSettings = new MapElem();
      browserSettings.addChild ("BrowserPath", new StringElem (
         _browserPath.getText()));
      browserSettings.addChild ("XtraCmdLineParam", new StringElem (
         _xtraCmdLine.getText()));

      java.util.Hashtable syncSettings = new java.util.Hashtable (1);
      syncSettings.put ("LocalSettings.Browser", browserSettings);
      
      monitor.incrementCalls (syncSettings.size());
      LocalConduit.getInstance().setData (syncSettings, monitor);

      monitor.finalCall();
   }

   /**
    * Receives browse events and displays a file chooser for the user to
    * select the location of the browser.
    */
   protected void onBrowse()
   {
      // An empty path becomes null so JFileChooser opens in its default directory.
      String path = null;
      if (!_browserPath.getText().equals (""))
         path = _browserPath.getText();

      final JFileChooser fileChooser = new JFileChooser (path);
      fileChooser.setDialogTitle (VisualProxy._labels.getString ("NewFile"));
      fileChooser.setApproveButtonText (VisualProxy._labels.getString ("Load"));
      fileChooser.setFileSelectionMode (JFileChooser.FILES_ONLY);

      // The dialog is parented on the enclosing Frame, if there is one; only an approved choice
      // changes the path, and that setText fires the document listener just like a typed edit.
      if (fileChooser.showDialog (
         (Frame) SwingUtilities.getAncestorOfClass (
            Frame.class, BrowserSelectionPanel.this),
         VisualProxy._labels.getString ("Load")) == JFileChooser.APPROVE_OPTION)
      {
         _browserPath.setText (
            fileChooser.getSelectedFile().getAbsolutePath());
      }
   }
      

   /**** Class Initializer ****/

   /**
    * Constructor sets up the widgets based on the given output conduit
    * and registers with the local conduit for browser settings.
    * @param conduit an initialized output conduit.
    *
    */
   public BrowserSelectionPanel (OutputConduit conduit)
   {
      super (conduit);
      
      // initialize defaults
      setBackground (Color.white);
      // Two grid bag rows, each holding a label, a text field and a button; the text fields take
      // the spare width through weightx 1.
      setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
      setLayout (new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets (0, 0, 5, 5);
      
      // set up widgets
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      add (new MVPLabel ("BrowserPath", _browserPath), constraints);
      _browserPath.getDocument().addDocumentListener (this);
      // Disabled until the local conduit answers, so nothing can be typed before the stored value
      // is loaded.
      _browserPath.setEnabled (false);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (_browserPath, constraints);
      MVPButton browsePaths = new MVPButton ("Browse...");
      browsePaths.addActionListener (new ActionListener()
         {
            public void actionPerformed (ActionEvent evt)
            {
               onBrowse();
            }
         });
      ++constraints.gridx;
      add (browsePaths, constraints);
      constraints.gridx = 0; constraints.weightx = 0.0;
      // weighty 1 on the last row absorbs the spare height, keeping both rows at the top.
      ++constraints.gridy; constraints.weighty = 1.0;
      add (new MVPLabel ("AdditionalBrowserParams", _xtraCmdLine), constraints);
      _xtraCmdLine.getDocument().addDocumentListener (this);
      _xtraCmdLine.setEnabled (false);
      ++constraints.gridx; constraints.weightx = 1.0;
      add (_xtraCmdLine, constraints);
      ++constraints.gridx;
      final JComponent optionHelp = new MVPHelpButton (_xtraCmdLine,
         "AdditionalBrowserParams");
      optionHelp.setBackground (java.awt.Color.white);
      add (optionHelp, constraints);
      
      // get information about this appliance's browser settings from local
      // conduit
      java.util.Vector browserSettings = new java.util.Vector (1, 1);
      browserSettings.addElement ("LocalSettings.Browser");

      LocalConduit local = LocalConduit.getInstance();
      // addListener subscribes this panel to the key, which shutDown later undoes; getData then
      // asks for the current value.
      local.addListener (browserSettings, this);
      local.getData (browserSettings, this);
   }
}
