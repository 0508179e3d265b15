package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.RegularExpression;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The basic filter editor: a list of the device fields a filter can test and, beside it, the
 * entry of the chosen field. A field with text is an active condition (shown in bold); a click on
 * the chosen, active field clears it. The conditions are joined by AND. Settings are postfix
 * tokens one a line, each condition "path\nvalue\nOPERATOR\n" ("false\n" when none is active);
 * the value is the text with the wildcards * and ? as a regular expression. Events: 0 with the
 * settings, 10 (input complete).
 */
public class BasicFilterPanel extends MVPanel implements ListSelectionListener
{
   /** The fields: label key, attribute path, operator. */
   static final String[][] FIELDS = {
      { "FindByName", "getName", "EQUAL" },
      { "FindByModelName", "configuration.summary.modelName", "EQUAL" },
      { "FindByPropertyTag", "configuration.summary.propertyTag", "EQUAL" },
      { "FindBySerialNumber", "configuration.summary.serialNumber", "EQUAL" },
      { "FindByUAALAA", "configuration.uaa", "EQUAL" },
      { "FindByAddress", "getAddresses.*.ipAddress", "CONTAINSIPADDRESS" },
   };

   /** Set when the list selection changes, so a click on the chosen field can be told apart. */
   boolean _newFilterChosen = false;
   /** The entry panel of each field, by its list value (the label). */
   Hashtable _filterPanels = new Hashtable(10);
   JList _filterList;
   DefaultListModel _listModel = new DefaultListModel();
   /**
    * The cards use CardLayout, one card per field, named by its label.
    */
   JPanel _cards = new ViewportWidthPanel(this);
   CardLayout _cardLayout = new CardLayout();
   /**
    * The Hashtable has no order, so this keeps the order of FIELDS for the settings and the
    * enabled state.
    */
   Vector _order = new Vector(10);
   boolean _refreshing = false;

   /** The entry of one field. */
   abstract class FilterPanel extends JPanel
   {
      String _path;
      String _operator;

      FilterPanel(String path, String operator)
      {
         _path = path;
         _operator = operator;
         setBackground(Color.white);
      }

      abstract boolean isActive();

      /** Makes the field active or not; with notify the new settings go out. */
      abstract void setActive(boolean active, boolean notify);

      abstract String getValue();

      abstract void setValue(String value);

      String getFilter()
      {
         // For example, "getName\nx\nEQUAL\n", where x is the value converted from the text.
         return _path + "\n" + getValue() + "\n" + _operator + "\n";
      }
   }

   /** A field entered as text. */
   class TextFieldFilterPanel extends FilterPanel implements DocumentListener
   {
      JTextField _textField = new JTextField(15);

      TextFieldFilterPanel(String label, String path, String operator)
      {
         super(path, operator);
         setLayout(new GridBagLayout());
         GridBagConstraints gc = new GridBagConstraints();
         gc.gridx = 0;
         gc.weightx = 1.0;
         gc.anchor = GridBagConstraints.NORTHWEST;
         gc.fill = GridBagConstraints.HORIZONTAL;
         gc.insets = new Insets(0, 0, 5, 0);
         add(new MVPLabel(label, _textField), gc);
         gc.weighty = 1.0;
         add(_textField, gc);
         _textField.getDocument().addDocumentListener(this);
      }

      boolean isActive()
      {
         // Text of spaces only leaves the field inactive.
         return _textField.getText().trim().length() > 0;
      }

      void setActive(boolean active, boolean notify)
      {
         if (!active)
         {
            new ClearTextFieldTask(this).run();
            // The list is repainted so the field's bold font goes.
            _filterList.repaint();
            if (notify)
               changed();
         }
      }

      String getValue()
      {
         String text = _textField.getText().trim();
         // Addresses are passed as typed. Other text has * and ? turned into a regular expression.
         return _operator.equals("CONTAINSIPADDRESS") ? text : RegularExpression.convertToRegularExpression(text);
      }

      void setValue(String value)
      {
         // The listener is off so that showing a value is not taken as an edit.
         _textField.getDocument().removeDocumentListener(this);
         _textField.setText(_operator.equals("CONTAINSIPADDRESS") ? value : RegularExpression.convertFromRegularExpression(value));
         _textField.getDocument().addDocumentListener(this);
      }

      public void setEnabled(boolean enabled)
      {
         super.setEnabled(enabled);
         _textField.setEnabled(enabled);
      }

      public void changedUpdate(DocumentEvent e)
      {
         // The list is repainted so the bold font follows the text, and the new settings go out.
         _filterList.repaint();
         changed();
      }

      public void insertUpdate(DocumentEvent e)
      {
         changedUpdate(e);
      }

      public void removeUpdate(DocumentEvent e)
      {
         changedUpdate(e);
      }
   }

   public BasicFilterPanel(OutputConduit conduit, String settings)
   {
      super(conduit);
      setLayout(new BorderLayout(10, 0));
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

      _cards.setLayout(_cardLayout);
      _cards.setBackground(Color.white);
      for (int i = 0; i < FIELDS.length; i++)
      {
         // The list, the table and the cards all use the translated label, so two fields with the
         // same label would share one entry.
         String label = VisualProxy._labels.getString(FIELDS[i][0]);
         FilterPanel panel = new TextFieldFilterPanel(FIELDS[i][0], FIELDS[i][1], FIELDS[i][2]);
         _filterPanels.put(label, panel);
         _order.addElement(label);
         _listModel.addElement(label);
         _cards.add(panel, label);
      }

      _filterList = new ViewportSizedList(this, _listModel);
      _filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      _filterList.setCellRenderer(new DefaultListCellRenderer()
      {
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
         {
            super.getListCellRendererComponent(list, value, index, selected, focus);
            // active fields are shown in bold
            setFont(getFont().deriveFont(((FilterPanel)_filterPanels.get(value)).isActive() ? Font.BOLD : Font.PLAIN));
            return this;
         }
      });
      _filterList.addListSelectionListener(this);
      _filterList.addMouseListener(new FilterListMouseHandler(this));
      add(new JScrollPane(_filterList), BorderLayout.WEST);
      add(_cards, BorderLayout.CENTER);
      // The first field starts chosen.
      _filterList.setSelectedIndex(0);
      refresh(settings);
   }

   public void valueChanged(ListSelectionEvent e)
   {
      // Adjusting events and a cleared selection leave the card as it is.
      if (e.getValueIsAdjusting() || _filterList.getSelectedValue() == null)
         return;
      _newFilterChosen = true;
      _cardLayout.show(_cards, (String)_filterList.getSelectedValue());
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      _filterList.setEnabled(enabled);
      for (int i = 0; i < _order.size(); i++)
         ((JPanel)_filterPanels.get(_order.elementAt(i))).setEnabled(enabled);
   }

   /** The settings of the active fields joined by AND, or "false\n". */
   public String getFilter()
   {
      String filter = "";
      int count = 0;
      for (int i = 0; i < _order.size(); i++)
      {
         FilterPanel panel = (FilterPanel)_filterPanels.get(_order.elementAt(i));
         if (panel.isActive())
         {
            filter += panel.getFilter();
            // The AND is postfix and follows each field from the second on. For example, fields A
            // and B give "A B AND".
            if (++count > 1)
               filter += "AND\n";
         }
      }
      return count == 0 ? "false\n" : filter;
   }

   /** Shows the fields of settings made by getFilter. */
   public void refresh(Object data)
   {
      String settings = (String)data;
      _refreshing = true;
      for (int i = 0; i < _order.size(); i++)
         ((FilterPanel)_filterPanels.get(_order.elementAt(i))).setActive(false, false);
      Vector tokens = new Vector();
      for (StringTokenizer st = new StringTokenizer(settings, "\n"); st.hasMoreTokens();)
         tokens.addElement(st.nextToken());
      // A condition needs three tokens (path, value, operator), so a shorter tail is not read.
      for (int t = 0; t + 2 < tokens.size(); t++)
      {
         for (int i = 0; i < _order.size(); i++)
         {
            FilterPanel panel = (FilterPanel)_filterPanels.get(_order.elementAt(i));
            // A condition matches a field only when both its path and its operator are the
            // field's.
            if (panel._path.equals(tokens.elementAt(t)) && panel._operator.equals(tokens.elementAt(t + 2)))
            {
               panel.setValue((String)tokens.elementAt(t + 1));
               // Together with the loop's t++, this skips the whole matched condition. Tokens that
               // match nothing, such as "AND", advance by one.
               t += 2;
               break;
            }
         }
      }
      _refreshing = false;
      _filterList.repaint();
   }

   /** Sends the new settings, input complete. */
   void changed()
   {
      if (_refreshing)
         return;
      final String filter = getFilter();
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // The basic input is always complete, so 10 is sent before the settings.
            eventOccurred(BasicFilterPanel.this, new String(), 10);
            eventOccurred(BasicFilterPanel.this, new String(filter), 0);
         }
      });
   }
}
