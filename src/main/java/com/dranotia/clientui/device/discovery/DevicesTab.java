package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPCheckBox;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The Devices tab of the single-profile discovery screens (DiscoveryPane): the include and the
 * exclude addresses of the one profile, in the IncludeTab and ExcludeTab of the profile screens,
 * and whether devices found by Quick Find are added to it.
 *
 * The profile keeps its addresses by protocol, {data:{IP:{"include addresses",
 * "exclude addresses", ...}, IPX:{...}}}; the tables keep one row per address with its protocol.
 */
public class DevicesTab extends MVPanel
{
   VisualProxy _includeTab;
   VisualProxy _excludeTab;
   MVPCheckBox _cbAddQuickFound;
   // The profile as set, for the settings this tab does not show
   MapElem _profile;

   /**
    * paneData is DiscoveryPane's {profile, addQuickFound, ipxSupport, ...}. The tables fill on the
    * event thread; once they have, the tab reports itself clean and "DevicesTab:setDataComplete"
    * (13).
    */
   public void setData(MapElem paneData)
   {
      // Event 11 goes out before the tables are filled. Events 3, 12 and 13 go out only after they
      // are.
      eventOccurred(this, new String(), 11);

      // Kept for getData, which rebuilds from it and replaces only the address lists.
      _profile = (MapElem)paneData.getChild("profile").clone();

      // IP_UNICAST is always offered. IPX is offered only when paneData's ipxSupport is true.
      ListElem protocols = new ListElem().add("IP_UNICAST");
      if (paneData.getChild("ipxSupport").booleanValue())
         protocols.add("IPX");
      ((IncludeTab)_includeTab).setSupportedProtocols(protocols);
      ((ExcludeTab)_excludeTab).setSupportedProtocols(protocols);

      // The profile lists no protocol in its address entries; the table rows are known by theirs
      MapElem tabData = new MapElem();
      // The tables read this marked copy: IncludeTab gets the profile, ExcludeTab the map around
      // it. getData strips "protocol" and "type" again.
      tabData.addChild("profile", (MapElem)_profile.clone());
      // For example, an address in IP's "include addresses" gets "protocol":"IP". A protocol the
      // data lacks is skipped.
      markProtocol(tabData.getChild("profile").getChild("data"), "IP");
      markProtocol(tabData.getChild("profile").getChild("data"), "IPX");
      ((IncludeTab)_includeTab).setData((MapElem)tabData.getChild("profile"));
      ((ExcludeTab)_excludeTab).setData(tabData);

      // Read now but applied only in the queued step, after the tables have loaded.
      final boolean bAddQuickFound = paneData.getChild("addQuickFound").booleanValue();
      // Queued after the tables' own loading, so it runs once their rows are in
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _cbAddQuickFound.setSelected(bAddQuickFound);
            eventOccurred(DevicesTab.this, new String(), 3);
            eventOccurred(DevicesTab.this, new String(), 12);
            // Sent last, once the check box and the tables show paneData.
            eventOccurred(DevicesTab.this, new String("DevicesTab:setDataComplete"), 13);
         }
      });
   }

   /**
    * {profile:{data:{IP,IPX}}, addQuickFound}: the profile as set, its address lists replaced by
    * the rows of the tables.
    */
   public MapElem getData()
   {
      // Starts from the profile as set, so settings this tab does not show go back unchanged.
      MapElem profile = (MapElem)_profile.clone();
      Element data = profile.getChild("data");
      // Both lists of every protocol are emptied first. A protocol with no rows keeps its section,
      // with empty lists.
      for (ElementIterator iter = data.iterator(); iter.hasNext();)
      {
         Element protocol = iter.next();
         protocol.setChild("include addresses", new ListElem());
         protocol.setChild("exclude addresses", new ListElem());
      }

      // Both tables write into one map. It is read back as "includeAddresses" and
      // "excludeAddresses".
      MapElem rows = ((IncludeTab)_includeTab).getData(new MapElem());
      ((ExcludeTab)_excludeTab).getData(rows);
      // A row of a protocol the profile lacks creates that section (addRows).
      addRows(data, rows.getChild("includeAddresses"), "include addresses");
      addRows(data, rows.getChild("excludeAddresses"), "exclude addresses");

      MapElem map = new MapElem();
      map.addChild("profile", profile);
      map.addChild("addQuickFound", BooleanElem.valueOf(_cbAddQuickFound.isSelected()));
      return map;
   }

   public boolean hasIncludes()
   {
      return ((IncludeTab)_includeTab).hasIncludes();
   }

   public void setEnabled(boolean b)
   {
      super.setEnabled(b);
      ((IncludeTab)_includeTab).setEnabled(b);
      ((ExcludeTab)_excludeTab).setEnabled(b);
      _cbAddQuickFound.setEnabled(b);
   }

   /**
    * Gives each address of the protocol's lists the protocol the tables show it by.
    */
   static void markProtocol(Element data, String protocol)
   {
      // A profile without this protocol, or a section without one of the lists, is left as it is.
      if (!data.hasChild(protocol))
         return;
      Element section = data.getChild(protocol);
      String lists[] = { "include addresses", "exclude addresses" };
      for (int i = 0; i < lists.length; i++)
      {
         if (section.hasChild(lists[i]))
         {
            // Each address must be a MapElem, or the cast throws.
            for (ElementIterator iter = section.getChild(lists[i]).iterator(); iter.hasNext();)
               ((MapElem)iter.next()).add("protocol", protocol);
         }
      }
   }

   /**
    * Puts each table row under its protocol's list, as the profile keeps it: without the protocol
    * and type of the row. An IPX section the profile did not have gets the IPX method.
    */
   static void addRows(Element data, Element rows, String list)
   {
      // Each row carries "protocol" and "type", which the profile does not keep.
      for (ElementIterator iter = rows.iterator(); iter.hasNext();)
      {
         // The profile gets a clone of the row, without the two table-only keys.
         MapElem address = (MapElem)iter.next().clone();
         String protocol = address.getChild("protocol").stringValue();
         address.removeChild("protocol");
         address.removeChild("type");
         // getData has emptied or made both lists in every existing section, and a new section
         // gets both here, so the add always finds its list.
         if (!data.hasChild(protocol))
         {
            MapElem section = new MapElem();
            // Only an IPX section made here gets a methods list. Any other protocol gets none.
            if (protocol.equals("IPX"))
               section.addChild("methods", new ListElem().add("IPX Broadcast"));
            section.addChild("include addresses", new ListElem());
            section.addChild("exclude addresses", new ListElem());
            data.addChild(protocol, section);
         }
         ((ListElem)data.getChild(protocol).getChild(list)).add(address);
      }
   }

   public DevicesTab(OutputConduit conduit)
   {
      super(conduit);
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setBackground(Color.white);

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 1;
      constraints.weighty = 1;

      // Include goes above exclude, since each tab takes the next grid row.
      _includeTab = _conduit.requestVisualProxy("clientui.device.discovery.IncludeTab");
      _excludeTab = _conduit.requestVisualProxy("clientui.device.discovery.ExcludeTab");
      VisualProxy tabs[] = { _includeTab, _excludeTab };
      for (int t = 0; t < tabs.length; t++)
      {
         // This tab hears events 2 through 8, 11 and 12 from both tables.
         for (int i = 4; i <= 8; ++i)
            tabs[t].registerForEvent(i, this);
         tabs[t].registerForEvent(2, this);
         tabs[t].registerForEvent(3, this);
         tabs[t].registerForEvent(11, this);
         tabs[t].registerForEvent(12, this);
         // Both tables share the extra space: weight 1, filled both ways.
         add((JComponent)tabs[t], constraints);
         constraints.gridy++;
      }

      _cbAddQuickFound = new MVPCheckBox("AddQuickFound", true);
      _cbAddQuickFound.setBackground(Color.white);
      _cbAddQuickFound.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            // A click sends event 2, the same number the tables send this tab.
            eventOccurred(DevicesTab.this, new String(), 2);
         }
      });
      // The check box keeps its own size below the tables.
      constraints.fill = GridBagConstraints.NONE;
      constraints.weighty = 0;
      add(_cbAddQuickFound, constraints);
   }
}
