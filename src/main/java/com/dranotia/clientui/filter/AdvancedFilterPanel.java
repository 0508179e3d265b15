/*
 * Edits a filter as rows of conditions under a device type and an All/Any choice, and turns them
 * into postfix settings for the surrounding screen. refresh parses incoming settings into
 * Condition rows through each row's value panel, and layoutRows lays the rows out. Any edit to the
 * top panel, an operation, a parameter or a value panel ends in changed. changed builds the
 * settings with getFilter and checks them with isComplete, then queues the events. While refresh
 * runs, _refreshing keeps those events from going out.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The advanced filter editor: the device type and the All/Any choice (FilterTopPanel) above rows
 * of conditions, each a parameter, an operation and a value panel (the AdvancedFilter*Value class
 * named for the parameter under the Core keys AdvancedFilterPanel.parameters). Settings are the
 * rows' postfix filters joined by AND (all) or OR (any), then the device type clause
 * "category\nX\nEQUAL\n" joined by AND; "false\n" with neither. Events: 0 with the settings, 10 when
 * every row has a value, 9 otherwise.
 */
public class AdvancedFilterPanel extends MVPanel implements ActionListener, MVEventListener
{
   /**
    * Supplies the device type clause and the row conjoiner, and on refresh splits off the part of
    * the settings that the rows parse.
    */
   FilterTopPanel _topPanel = new FilterTopPanel();
   JPanel _rows = new JPanel(new GridBagLayout());
   /**
    * The rows, in the order they are shown and in the order their filters are joined.
    */
   Vector _conditions = new Vector(5);
   MVPButton _addButton;
   /**
    * True only inside refresh, so that rebuilding rows and combo boxes sends no events.
    */
   boolean _refreshing = false;

   /** One condition row. */
   class Condition extends JPanel implements ActionListener
   {
      MVPComboBox _parameter = new MVPComboBox();
      MVPComboBox _operation = new MVPComboBox();
      AdvancedFilterValue _value;
      MVPButton _remove = new MVPButton("Remove");

      Condition(String parameter)
      {
         super(new FlowLayout(FlowLayout.LEFT));
         setBackground(Color.white);
         DefaultListCellRenderer labels = new DefaultListCellRenderer()
         {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
            {
               // Items are parameter or operation keys shown through their labels; a null item (an
               // empty combo box) renders as nothing.
               return super.getListCellRendererComponent(list, value == null ? null : VisualProxy._labels.getString((String)value), index, selected, focus);
            }
         };
         _parameter.setRenderer(labels);
         _operation.setRenderer(labels);
         // The combo box lists the keys in the order the enumeration gives them; the Add button
         // takes the first of these as a new row's parameter.
         for (Enumeration e = VisualProxy._core.getKeys("AdvancedFilterPanel.parameters"); e.hasMoreElements();)
            _parameter.addItem(e.nextElement());
         _parameter.setSelectedItem(parameter);
         _remove.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // layoutRows rebuilds the panel from the remaining rows and gives the top panel the
               // new row count.
               _conditions.removeElement(Condition.this);
               layoutRows();
               changed();
            }
         });
         // Runs before the listeners are attached, so filling the combo boxes here sends nothing
         // to actionPerformed.
         setValuePanel();
         _parameter.addActionListener(this);
         _operation.addActionListener(this);
      }

      /** A new parameter gets its value panel and operations. */
      void setValuePanel()
      {
         if (_value != null)
            remove(_value);
         String parameter = (String)_parameter.getSelectedItem();
         try
         {
            // The class is "com.dranotia.clientui.filter." plus the configured value, built with
            // (OutputConduit, String). Any failure (no key, no class, no such constructor, wrong
            // type) falls to the plain AdvancedFilterValue below.
            _value = (AdvancedFilterValue)Class.forName("com.dranotia.clientui.filter." + VisualProxy._core.getValue("AdvancedFilterPanel.parameters." + parameter))
               .getConstructor(new Class[] { OutputConduit.class, String.class }).newInstance(new Object[] { _conduit, parameter });
         }
         catch (Exception e)
         {
            _value = new AdvancedFilterValue();
         }
         // Edits in the value panel come back as event 2, which eventOccurred turns into changed.
         _value.registerForEvent(2, AdvancedFilterPanel.this);
         _value.initialize();
         // removeAllItems, addItem and setSelectedItem fire action events. Without detaching,
         // actionPerformed would pass each one to the new value panel and call changed while the
         // list is half built.
         _operation.removeActionListener(this);
         _operation.removeAllItems();
         for (Iterator i = _value.getOperations().iterator(); i.hasNext();)
            _operation.addItem(i.next());
         _operation.setSelectedItem(_value.getOperation());
         _operation.addActionListener(this);
         // Rebuilds the row in a fixed order: parameter, operation, value, Remove.
         removeAll();
         add(_parameter);
         add(_operation);
         add(_value);
         add(_remove);
         revalidate();
         repaint();
      }

      public void actionPerformed(ActionEvent e)
      {
         // A null operation (an empty list) is not passed on, but changed still runs.
         if (e.getSource() == _parameter)
            setValuePanel();
         else if (_operation.getSelectedItem() != null)
            _value.setOperation((String)_operation.getSelectedItem());
         changed();
      }

      public void setEnabled(boolean enabled)
      {
         super.setEnabled(enabled);
         _parameter.setEnabled(enabled);
         _operation.setEnabled(enabled);
         _value.setEnabled(enabled);
         _remove.setEnabled(enabled);
      }
   }

   public AdvancedFilterPanel(OutputConduit conduit, String settings)
   {
      super(conduit);
      setLayout(new BorderLayout(0, 10));
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      add(_topPanel, BorderLayout.NORTH);
      _rows.setBackground(Color.white);
      // room for a few conditions; more scroll
      JScrollPane scroll = new JScrollPane(_rows);
      scroll.setBorder(BorderFactory.createEmptyBorder());
      // About 560 by 150 pixels; taller content scrolls.
      scroll.setPreferredSize(new Dimension(560, 150));
      add(scroll, BorderLayout.CENTER);
      _addButton = new MVPButton("Add");
      _addButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _conditions.addElement(new Condition((String)VisualProxy._core.getKeys("AdvancedFilterPanel.parameters").nextElement()));
            layoutRows();
            changed();
         }
      });
      _topPanel.addActionListener(this);
      refresh(settings);
   }

   void layoutRows()
   {
      _rows.removeAll();
      GridBagConstraints gc = new GridBagConstraints();
      gc.gridx = 0;
      gc.anchor = GridBagConstraints.NORTHWEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.weightx = 1.0;
      for (int i = 0; i < _conditions.size(); i++)
      {
         ((Condition)_conditions.elementAt(i)).setEnabled(isEnabled());
         _rows.add((Component)_conditions.elementAt(i), gc);
      }
      // The Add button is last and takes the spare height (weighty 1), which keeps the rows at the
      // top.
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.NONE;
      gc.insets = new Insets(5, 5, 0, 0);
      _rows.add(_addButton, gc);
      _topPanel.setConditions(_conditions.size());
      _rows.revalidate();
      _rows.repaint();
   }

   /** A value panel changed (event 2). */
   public boolean eventOccurred(Object source, Object data, int type)
   {
      // Only value-panel events are handled here; the events changed sends with this panel as
      // source go to super.
      if (type == 2 && source != this)
      {
         changed();
         return true;
      }
      return super.eventOccurred(source, data, type);
   }

   /** The device type or All/Any changed. */
   public void actionPerformed(ActionEvent e)
   {
      changed();
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      _topPanel.setEnabled(enabled);
      _addButton.setEnabled(enabled);
      for (int i = 0; i < _conditions.size(); i++)
         ((Condition)_conditions.elementAt(i)).setEnabled(enabled);
   }

   /** The settings of the rows and the device type. */
   public String getFilter()
   {
      String filter = "";
      int count = 0;
      for (int i = 0; i < _conditions.size(); i++)
      {
         String condition = ((Condition)_conditions.elementAt(i))._value.getFilter();
         // Rows with no value, or whose filter starts with "false", are left out and do not count.
         if (condition.length() > 0 && !condition.startsWith("false"))
         {
            filter += condition;
            // The conjoiner follows the second and each later filter (postfix). For rows A, B, C
            // with Any the result is A B OR C OR.
            if (++count > 1)
               filter += _topPanel.getConjoiner();
         }
      }
      String type = _topPanel.getDeviceTypeFilter();
      if (type.length() > 0)
         filter = count > 0 ? filter + type + "AND\n" : type;
      return filter.length() == 0 ? "false\n" : filter;
   }

   protected boolean isComplete()
   {
      // With no rows the loop never runs and the settings count as complete; any row with an empty
      // or "false" filter makes them incomplete.
      for (int i = 0; i < _conditions.size(); i++)
      {
         String condition = ((Condition)_conditions.elementAt(i))._value.getFilter();
         if (condition.length() == 0 || condition.startsWith("false"))
            return false;
      }
      return true;
   }

   /** Shows the rows of settings made by getFilter. */
   public void refresh(Object data)
   {
      _refreshing = true;
      // Keeps the top panel's own refresh from reaching actionPerformed.
      _topPanel.removeActionListener(this);
      String expression = _topPanel.refresh((String)data);
      LinkedList tokens = new LinkedList();
      for (StringTokenizer st = new StringTokenizer(expression, "\n"); st.hasMoreTokens();)
         tokens.add(st.nextToken());
      _conditions.removeAllElements();
      boolean all = true;
      int position = 0;
      while (position < tokens.size())
      {
         String path = (String)tokens.get(position);
         String parameter = null;
         // A token names a parameter when it equals the text after the key's first dot; the first
         // such key wins.
         for (Enumeration e = VisualProxy._core.getKeys("AdvancedFilterPanel.parameters"); e.hasMoreElements() && parameter == null;)
         {
            String key = (String)e.nextElement();
            if (key.substring(key.indexOf('.') + 1).equals(path))
               parameter = key;
         }
         if (parameter == null)
         {
            // a conjoiner between rows, or what no row reads
            if (path.equals("OR"))
               all = false;
            position++;
            continue;
         }
         Condition condition = new Condition(parameter);
         // The value panel reads its own tokens, starting after the path, and returns the position
         // of the next token to read.
         position = condition._value.setFilter(tokens, position + 1);
         // Shows the parsed operation without sending it back to the value panel through
         // actionPerformed.
         condition._operation.removeActionListener(condition);
         condition._operation.setSelectedItem(condition._value.getOperation());
         condition._operation.addActionListener(condition);
         _conditions.addElement(condition);
      }
      _topPanel.setAll(all);
      _topPanel.addActionListener(this);
      // Also gives the top panel the row count and each row the panel's enabled state.
      layoutRows();
      _refreshing = false;
   }

   /** Sends the settings and whether they are complete. */
   void changed()
   {
      if (_refreshing)
         return;
      // Both values are taken now, so the queued events carry the state at the time of the change.
      final String filter = getFilter();
      final boolean complete = isComplete();
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // Completeness (10 or 9) goes out before the settings (0), both later on the event
            // thread.
            eventOccurred(AdvancedFilterPanel.this, new String(), complete ? 10 : 9);
            eventOccurred(AdvancedFilterPanel.this, new String(filter), 0);
         }
      });
   }
}
