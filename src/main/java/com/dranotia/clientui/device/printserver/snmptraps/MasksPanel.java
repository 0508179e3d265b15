/*
 * Edits one SNMP trap destination shared by several devices: an IP address field plus ten
 * event-mask check boxes. The constructor builds the form and calls setValues, which scans each
 * device's trapDestinations map for the entry whose address equals the panel's address, records
 * its index and its "Yes" masks, and sets the boxes per device. Document and action listeners
 * enable Apply only when IPDocument accepts the typed address and at least one box is not clear.
 * synchronize turns the form into per-device address and mask entries keyed by the stored indices,
 * sends them through the conduit and reports progress through a SynchronizationMonitor, while
 * shutDown opens an ApplyDialog if edits are still pending.
 */
package com.dranotia.clientui.device.printserver.snmptraps;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.TSCheckBox;

import core.ElementIterator;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class MasksPanel
   extends MVPanel
   implements ActionListener,
              DocumentListener
{
   /**
    * Ten mask boxes whose positions match _maskNames, so box i always stands for mask name i.
    */
   TSCheckBox          _maskBox[] = new TSCheckBox[10];
   String              _devices;
   TrapDestinationsPanel    _parent;
   JTextField          _ipaddress;
   /**
    * Device name to the Integer index of its matching destination entry, used to build the keys
    * written in synchronize.
    */
   Hashtable         _indices = new Hashtable(20,5);
   /**
    * Device name to a Vector of the mask keys currently set to "Yes" for that destination;
    * synchronize edits these vectors in place.
    */
   Hashtable         _members = new Hashtable(20,5);
   String            _address;
   MVPButton         _apply,_cancel;
   String            _maskNames[] = new String[10];
   /**
    * Localized display name to the mask key used in the device data.
    */
   Hashtable         _maskLabels;
   /**
    * Table given to the constructor, read again whenever Undo restores the form.
    */
   Hashtable         _result;
   boolean           _masksEmpty = true;
   boolean           _validAddress;
   MVPHelpButton     _helpButton;
   JPanel            _helpButtonPanel;
   /**
    * Mirrors whether Apply is enabled, so shutDown knows there are unapplied edits.
    */
   boolean           _complete;

   /**
    * Recounts the boxes on every toggle; a state of 0 counts as clear and any other state counts
    * as set, so Apply needs a valid address and at least one set or partly set box.
    */
   public void actionPerformed(ActionEvent e)
   {
      int count=0;
      for (int i=0; i < 10;i++)
         if (_maskBox[i].getState() != 0)
            count++;
      _masksEmpty = (count == 0);
      _cancel.setEnabled(true);
      _apply.setEnabled(
         ((IPDocument)_ipaddress.getDocument()).isValidAddress() &&
         !_masksEmpty);
      _complete = _apply.isEnabled();
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   /**
    * Text edits cannot change the boxes, so the cached _masksEmpty from the last toggle or load is
    * reused here.
    */
   public void changedUpdate(DocumentEvent e)
   {
      _cancel.setEnabled(true);
      _apply.setEnabled(
         ((IPDocument)_ipaddress.getDocument()).isValidAddress() &&
         !_masksEmpty);
      _complete = _apply.isEnabled();
   }

   public void insertUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   /**
    * For devices "p1;p2" it looks up keys such as
    * "p1.configuration.trapSettings.ip.trapDestinations"; devices lacking that key, or lacking an
    * entry with a matching address, get no index or member list.
    */
   public void setValues(Hashtable table)
   {
      StringTokenizer st = new StringTokenizer(_devices,";");
      while (st.hasMoreTokens())
      {
         String device = st.nextToken();
         if (table.containsKey(device + 
                               ".configuration.trapSettings.ip.trapDestinations"))
         {
            ElementIterator iter = ((MapElem)table.get(device + 
                                              ".configuration."+
                                              "trapSettings.ip."+
                                              "trapDestinations")).iterator();
            while (iter.hasNext())
            {
               MapElem elem = (MapElem)iter.next();
               String address = elem.getChild("address").stringValue();
               if (address.equals(_address))
               {
                  final String f_device = device;
                  Integer index = (Integer)elem.getChild("index").numberValue();
                  _indices.put(device,index);
                  // The listener is removed while the field is filled so that loading data does
                  // not enable Apply or Cancel as if the user had typed.
                  _ipaddress.getDocument().removeDocumentListener(this);
                  _ipaddress.setText(address);
                  _ipaddress.getDocument().addDocumentListener(this);
                  Vector list = new Vector(10,1);

                  // For a new destination the masks are not read, so its member list stays empty
                  // and every box keeps its current state.
                  if (!_address.equals("0.0.0.0"))
                  {
                     _validAddress = true;
                     MapElem mask = (MapElem)elem.getChild("mask");
                     for (int j =0; j < 10; j++)
                     {
                        final int f_j = j;
                        final String value = mask.getChild(_maskLabels.get(_maskNames[j]).toString()).stringValue();
                        if (value.equals("Yes"))
                        {
                           list.addElement(_maskLabels.get(_maskNames[j]));
                           _masksEmpty = false;
                        }
                        // Box updates are posted to the event thread; setSelected takes the device
                        // name, so each box keeps a separate state for each device.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              _maskBox[f_j].setSelected(f_device,(value.equals("Yes")));
                           }
                        });
                     }
                  }
                  _members.put(device,list);
               }
            }
         }
      }
   }

   /**
    * Address document whose isValidAddress first needs isValidIP, then applies rules that depend
    * on whether the panel edits a new or an existing destination.
    */
   class IPDocument
      extends AddressDocument
   {
      private IPDocument()
      {
         super(true,false,false);
      }

      private boolean isValidAddress()
      {
         try
         {
            String value = getText(0,getLength());
            if (isValidIP())
            {
               if (_address.equals("0.0.0.0"))
               {
                  return (!value.equals("0.0.0.0") &&
                            !_parent.getDestinations().contains(value));
               }
               else
               {
                  if (value.equals("0.0.0.0"))
                     return false;
                  if (_parent.getDestinations().contains(value))
                     return (value.equals(_address));
                  return true;
               }
            }
            return false;
         }
         catch (BadLocationException ble)
         {
            return false;
         }
      }
   }
   /**
    * After the base shutdown, pending edits are handed to an ApplyDialog together with this panel.
    */
   public void shutDown()
   {
      super.shutDown();
      if (_complete)
         new ApplyDialog(_conduit,this);
   }

   public void synchronize(SynchronizationListener listener)
   {
      final SynchronizationMonitor monitor = new SynchronizationMonitor(_parent,
         listener,
         VisualProxy._labels.getString("ApplyingSNMPTrapsChanges"),
         VisualProxy._labels.getString("FinishedApplyingSNMPTrapsChanges"),
         VisualProxy._labels.getString("ErrorApplyingSNMPTrapsChanges"));

      Hashtable table = new Hashtable(20,5);
      String ipaddress = new String(_ipaddress.getText());
      StringElem add = new StringElem(ipaddress);
      Vector mask = new Vector(10,1);
      Vector remove = new Vector(10,1);
      // State 1 adds the mask to every device and state 0 removes it; any other state leaves each
      // device's own setting as it was.
      for (int i=0; i < 10;i++)
      {
         int value = _maskBox[i].getState();
         if (value == 1)
            mask.addElement(_maskLabels.get(_maskNames[i]));
         else
            if (value == 0)
               remove.addElement(_maskLabels.get(_maskNames[i]));
      }

      StringTokenizer st = new StringTokenizer(_devices,";");
      while (st.hasMoreTokens())
      {
         String device = (String)st.nextToken();
         // Only devices that setValues matched are written; the others have no index to address.
         if (!_members.containsKey(device))
            continue;
         // Produces keys such as "p1.configuration.trapSettings.ip.trapDestinations.3.address",
         // all sharing one StringElem.
         table.put(device + ".configuration.trapSettings."+
                   "ip.trapDestinations." +
                   _indices.get(device) + ".address",add);
         // The stored vector is changed in place, so _members holds the applied membership for the
         // next apply.
         Vector members = (Vector)_members.get(device);
         for (int i =0; i < mask.size();i++)
         {
            String value = (String)mask.elementAt(i);
            if (!members.contains(value))
               members.addElement(value);
         }
         for (int i =0; i < remove.size();i++)
         {
            String value = (String)remove.elementAt(i);
            if (members.contains(value))
               members.removeElement(value);
         }
         // Every member gets "Yes" and each of the ten mask keys not in members gets "No", so the
         // mask map always carries all ten keys.
         MapElem elem = new MapElem();
         for (int i =0; i < members.size();i++)
         {
            String name = (String)members.elementAt(i);
            elem.addChild(name,new StringElem("Yes"));
         }
         for (int i =0; i < 10;i++)
         {
            if (!members.contains(_maskLabels.get(_maskNames[i])))
               elem.addChild((String)_maskLabels.get(_maskNames[i]),new StringElem("No"));
         }
         table.put(device + ".configuration."+
                   "trapSettings.ip."+
                   "trapDestinations." + 
                    _indices.get(device) + 
                   ".mask",elem);
      }

      // Nothing is sent when no device matched; the monitor expects one call per table entry and
      // is told after setData that no more calls follow.
      if (table.size() > 0)
      {
         monitor.incrementCalls(table.size());
         _conduit.setData(table, new SetDataListener()
         {
            public void setDataFailed(SetDataException e)
            {
               monitor.setDataFailed(e);
            }
            public void setDataSucceeded(Vector results)
            {
               monitor.setDataSucceeded(results);
               _parent.refresh();
               // When a new destination is saved, the parent receives the address that was typed.
               if (_address.equals("0.0.0.0"))
               {
                  _parent.applyPressed(_ipaddress.getText());
               }
            }
         });
         monitor.finalCall();
     }
     // The buttons are disabled and the pending flag cleared whether or not anything was sent.
     _cancel.setEnabled(false);
     _apply.setEnabled(false);
     _complete = false;
   }

   public MasksPanel(OutputConduit conduit,String devices,
                     String address,Hashtable table,TrapDestinationsPanel parent)
   {
      super(conduit);
      _devices = devices;
      _address = address;
      _parent = parent;
      _result = table;
      setLayout(new BorderLayout());
      setBackground(Color.white);
      JPanel northPanel = new JPanel();
      northPanel.setBorder(BorderFactory.createEmptyBorder(10,5,0,0));
      northPanel.setBackground(Color.white);
      _ipaddress = new JTextField(20);
      northPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
      northPanel.add(new MVPLabel("IP Address",_ipaddress));
      _ipaddress.setDocument(new IPDocument());
      northPanel.add(_ipaddress);
      // Four by three cells hold the ten boxes and the help button panel, leaving one cell empty.
      JPanel centerPanel = new JPanel(new GridLayout(4,3));
      centerPanel.setBackground(Color.white);
      centerPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      String names[] = { VisualProxy._labels.getString("OutputFull"),
                         VisualProxy._labels.getString("LoadPaper"),
                         VisualProxy._labels.getString("PaperJam"),
                         VisualProxy._labels.getString("TonerLow"),
                         VisualProxy._labels.getString("ServiceRequired"),
                         VisualProxy._labels.getString("DiskError"),
                         VisualProxy._labels.getString("CoverOpen"),
                         VisualProxy._labels.getString("PageComplexityError"),
                         VisualProxy._labels.getString("Offline"),
                         VisualProxy._labels.getString("PrinterMIB")};
      // mask keys as used in the device data
      String labels[] = { "Output Full","Load Paper","Paper Jam",
                          "Toner Low","Service Required","Disk Error",
                          "Cover Opened","Page Complexity Error","Offline",
                          "Printer MIB (RFC 1759)"};
      // Pairs each localized name with its data key by position, so names and labels must stay in
      // the same order.
      _maskLabels = new Hashtable(labels.length,1);
      for (int i =0; i < labels.length;i++)
         _maskLabels.put(names[i],labels[i]);
      for (int i =0; i < labels.length;i++)
      {
         _maskNames[i] = new String(names[i]);
         _maskBox[i]= new TSCheckBox(_maskNames[i]);
         _maskBox[i].setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
         _maskBox[i].setBackground(Color.white);
         _maskBox[i].addActionListener(this);
         centerPanel.add(_maskBox[i]);
      }
      // The help button is tied to the last mask box.
      _helpButton = new MVPHelpButton(_maskBox[9],"NetworkSNMPtraps");
      _helpButton.setBackground(Color.white);
      _helpButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      _helpButtonPanel.setBackground(Color.white);
      _helpButtonPanel.add(_helpButton);
      centerPanel.add(_helpButtonPanel);
      JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,5,0));
      southPanel.setBorder(BorderFactory.createEmptyBorder(0,0,10,5));
      southPanel.setBackground(Color.white);
      _apply = new MVPButton("Apply");
      // A new destination gets Cancel; an existing one gets Undo, which starts disabled until
      // something changes.
      _cancel = new MVPButton((address.equals("0.0.0.0") ? "Cancel" : "Undo"));
      if (_cancel.getActionCommand().equals(VisualProxy._labels.getString("Undo")))
         _cancel.setEnabled(false);
      southPanel.add(_cancel);
      southPanel.add(_apply);
      _apply.setEnabled(false);
      add(northPanel,BorderLayout.NORTH);
      add(centerPanel,BorderLayout.CENTER);
      add(southPanel,BorderLayout.SOUTH);
      // The listener is attached after the IPDocument is installed, so it watches that document.
      _ipaddress.getDocument().addDocumentListener(this);
      // Apply runs the panel's synchronization and then hides the panel.
      _apply.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e) 
         {
            synchronize();
            setVisible(false);
         }
      });
      _cancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Undo clears the field and every box, disables itself, then reloads from the original
            // table; Cancel hides the panel and tells the parent.
            if (!e.getActionCommand().equals(VisualProxy._labels.getString("Cancel")))
            {
               _ipaddress.setText("");
               for (int i =0; i < _maskBox.length;i++)
                  _maskBox[i].setSelected(false);
               _cancel.setEnabled(false);
               setValues(_result);
            }
            else
            {
               setVisible(false);
               _parent.cancel();
            }
            _complete = false;
         }
      });
      // Fills the form from the supplied table; for a new destination only the address text is
      // set.
      setValues(_result);
   }
}
