/*
 * Groups a column of labelled radio buttons with one extra, blank radio button whose row holds an
 * MVPNumberSpinner, so the user either picks a fixed choice or enters a number. The constructors
 * fill _radioButtons with the choices, then initialize appends the spinner's button, so the last
 * list entry is always that button and the choice methods skip it. Choosing a fixed button
 * disables the spinner, and choosing the spinner's button enables and focuses it. Action events
 * from every button and from the spinner are re-sent to this panel's own listeners.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.accessibility.AccessibleContext;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioSpinner extends JPanel
   implements ActionListener
{
   AccessibleContext _accessibleContext = null;
   /**
    * ActionListeners registered through addActionListener; a listener added twice is called twice,
    * and removeActionListener drops only its first occurrence.
    */
   LinkedList _listeners;
   /**
    * The fixed choice buttons in input order, followed by the spinner's button that initialize
    * appends last.
    */
   LinkedList _radioButtons;
   RadioSpinnerButtonGroup _group;
   MVPNumberSpinner _spinner;

   public void actionPerformed(ActionEvent e)
   {
      // Re-created with this panel as the source, so listeners see the RadioSpinner rather than
      // the button or spinner that fired; the event id and command string are carried over.
      ActionEvent event = new ActionEvent(this, e.getID(), e.getActionCommand());
      Iterator it = _listeners.iterator();
      while (it.hasNext()) {
         ((ActionListener)it.next()).actionPerformed(event);
      }
   }

   public void addActionListener(ActionListener listener)
   {
      _listeners.add(listener);
   }

   public void clearSelection()
   {
      _group.clearSelection();
      // With no button selected the spinner must not take input, so it is disabled here as well.
      _spinner.setEnabled(false);
   }

   public AccessibleContext getAccessibleContext()
   {
      // Created on the first request and reused afterwards.
      if (_accessibleContext == null) {
         _accessibleContext = new AccessibleRadioSpinner(this);
      }
      return _accessibleContext;
   }

   public String getSelectedChoice()
   {
      // Stops before the last entry, the spinner's button, so a chosen spinner returns null just
      // as no selection does.
      for (int i=0; i < _radioButtons.size()-1; ++i) {
         JRadioButton button = (JRadioButton)_radioButtons.get(i);
         if (button.isSelected()) {
            return button.getText();
         }
      }

      return null;
   }

   public int getSpinnerValue()
   {
      return _spinner.getIntValue();
   }

   public boolean isSelectionMade()
   {
      // With the spinner chosen, a selection counts only if the spinner holds a value; otherwise
      // any selected fixed choice counts, and with no choices the answer is false.
      if (((JRadioButton)_radioButtons.getLast()).isSelected()) {
         return _spinner.isValueSet();
      }
      boolean answer=false;
      for (int i=0; i < _radioButtons.size()-1 && !answer; ++i) {
         JRadioButton button = (JRadioButton)_radioButtons.get(i);
         answer = button.isSelected();
      }

      return answer;
   }

   public boolean isSpinnerChosen()
   {
      return ((JRadioButton)_radioButtons.getLast()).isSelected();
   }

   public void removeActionListener(ActionListener listener)
   {
      _listeners.remove(listener);
   }

   public void setBackground(Color color)
   {
      super.setBackground(color);
      // The catch absorbs the NullPointerException raised when this runs before the constructor
      // has built _radioButtons and _spinner, such as during the JPanel constructor; the panel
      // itself is still updated first.
      try {
         Iterator it = _radioButtons.iterator();
         while (it.hasNext()) {
            JRadioButton button = (JRadioButton)it.next();
            button.setBackground(color);
         }
         _spinner.setBackground(color);
      } catch (NullPointerException e) {
      }
   }

   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      try {
         Iterator it = _radioButtons.iterator();
         while (it.hasNext()) {
            JRadioButton button = (JRadioButton)it.next();
            button.setEnabled(enable);
         }
         // The spinner stays disabled unless the panel is enabled and the spinner's button is
         // selected, matching the listeners installed in initialize.
         _spinner.setEnabled(enable && ((JRadioButton)_radioButtons.getLast()).isSelected());
      } catch (NullPointerException e) {
      }
   }

   public void setForeground(Color color)
   {
      super.setForeground(color);
      // Same guard as setBackground for calls made before construction finishes.
      try {
         Iterator it = _radioButtons.iterator();
         while (it.hasNext()) {
            JRadioButton button = (JRadioButton)it.next();
            button.setForeground(color);
         }
         _spinner.setForeground(color);
      } catch (NullPointerException e) {
      }
   }

   public void setFont(Font font)
   {
      super.setFont(font);
      // Same guard as setBackground for calls made before construction finishes.
      try {
         Iterator it = _radioButtons.iterator();
         while (it.hasNext()) {
            JRadioButton button = (JRadioButton)it.next();
            button.setFont(font);
         }
         _spinner.setFont(font);
      } catch (NullPointerException e) {
      }
   }

   public void setSelectedChoice(String exampleChoice)
   {
      for (int i=0; i < _radioButtons.size()-1; ++i) {
         JRadioButton button = (JRadioButton)_radioButtons.get(i);
         // Selects the first fixed choice whose text equals the argument; no match, or null,
         // leaves the selection unchanged. Selecting this way fires no action event, so listeners
         // are not told.
         if (button.getText().equals(exampleChoice)) {
            button.setSelected(true);
            break;
         }
      }
   }

   public void setSpinnerValue(int value)
   {
      ((JRadioButton)_radioButtons.getLast()).setSelected(true);
      // setSelected fires no action event, so the enabling listener from initialize does not run
      // and the spinner is enabled here before taking the value.
      _spinner.setEnabled(true);
      _spinner.setValue(value);
   }

   public void setToolTipText(String text)
   {
      super.setToolTipText(text);
      Iterator p = _radioButtons.iterator();
      while (p.hasNext()) {
         JRadioButton button = (JRadioButton)p.next();
         button.setToolTipText(text);
      }
      _spinner.setToolTipText(text);
   }

   private void initialize(int minSpinner, int maxSpinner, int defSpinner)
   {
      // Set up the RadioSpinner
      setLayout(new GridBagLayout());

      // Layout all the buttons
      GridBagConstraints gca = new GridBagConstraints();
      // Fixed choices sit in column 0 spanning both columns, one per row from row 0, anchored
      // top-left.
      gca.anchor = GridBagConstraints.NORTHWEST;
      gca.gridx = 0;
      gca.gridwidth = 2;
      gca.weightx = 1.0;
      gca.weighty = 0.0;
      Iterator it = _radioButtons.iterator();
      gca.gridy = 0;
      while (it.hasNext()) {
         JRadioButton button = (JRadioButton)it.next();
         button.setBorder(null);
         button.addActionListener(this);
         // Each fixed button forwards its actions through this panel and also disables the spinner
         // when chosen.
         button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               _spinner.setEnabled(false);
            }
         });
         _group.add(button);
         add(button, gca);
         ++gca.gridy;
      }

      // Create the optional spinner
      _spinner = new MVPNumberSpinner(minSpinner, maxSpinner);

      //////////////////////////////////////////
      // Create the Radio Button for the Spinner
      //////////////////////////////////////////
      JRadioButton button = new JRadioButton(" ");
      // Choosing the spinner's button forwards the action and then enables and focuses the
      // spinner.
      button.addActionListener(this);
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            _spinner.setEnabled(true);
            _spinner.requestFocus();
         }
      });
      // Appended after the fixed choices, which every getLast call relies on.
      _radioButtons.add(button);
      _group.add(button);

      // Init the spinner
      _spinner.setValue(defSpinner);
      // Starts disabled because no button is selected yet; the default value stays set for when
      // the spinner's button is chosen.
      _spinner.setEnabled(false);
      // Spinner actions are forwarded to this panel's listeners too.
      _spinner.addActionListener(this);

      // Layout the optional spinner
      ++gca.gridy;
      // gridy is already one past the last choice before the increment, so this row is n+1: with 3
      // choices the choice rows are 0 to 2 and the spinner row is 4. The button column gets no
      // horizontal weight so the spinner takes the spare width, and weighty 1.0 gives this row the
      // spare height, keeping the rows above at the top.
      gca.gridwidth = 1;
      gca.weightx = 0.0;
      gca.weighty = 1.0;
      add(button, gca);
      ++gca.gridx;
      gca.weightx = 1.0;
      add(_spinner, gca);
   }

   public RadioSpinner(Collection choices,
                       int minSpinner, int maxSpinner, int defSpinner)
   {
      // Init the class variables
      _listeners = new LinkedList();
      _radioButtons = new LinkedList();
      // The lists and the group must exist before initialize, which iterates _radioButtons and
      // adds each button to _group.
      _group = new RadioSpinnerButtonGroup(this);

      // Create the radio buttons
      Iterator it = choices.iterator();
      while (it.hasNext()) {
         // Each element is cast to String, so a non-String element throws ClassCastException.
         _radioButtons.add(new JRadioButton((String)it.next()));
      }

      initialize(minSpinner, maxSpinner, defSpinner);
   }

   public RadioSpinner(String[] choices,
                       int minSpinner, int maxSpinner, int defSpinner)
   {
      // Init the class variables
      _listeners = new LinkedList();
      _radioButtons = new LinkedList();
      _group = new RadioSpinnerButtonGroup(this);

      // Create the radio buttons
      for (int i=0; i < choices.length; ++i) {
         _radioButtons.add(new JRadioButton(choices[i]));
      }

      initialize(minSpinner, maxSpinner, defSpinner);
   }

   protected static class AccessibleRadioSpinner extends JPanel.AccessibleJPanel
   {
      private final RadioSpinner owner;

      public void setAccessibleName(String name)
      {
         super.setAccessibleName(name);
         // Child names derive from the given name: with name "Size" and a choice "Large", the
         // spinner becomes "Size-Spinner", that choice "Size-Large" and the spinner's button
         // "Size-SpinnerRadioButton".
         owner._spinner.getAccessibleContext().setAccessibleName(name + "-Spinner");
         // buttons 
         for (int i=0; i < owner._radioButtons.size()-1; ++i) {
            JRadioButton button = (JRadioButton)owner._radioButtons.get(i);
            button.getAccessibleContext().setAccessibleName(name + "-" + button.getText());
         }
         // last, which is the spinners button
         JRadioButton button = (JRadioButton)owner._radioButtons.getLast();
         button.getAccessibleContext().setAccessibleName(name + "-SpinnerRadioButton");
      }

      AccessibleRadioSpinner(RadioSpinner owner_) {
         // AccessibleJPanel is an inner class of JPanel, so it is built with the owning panel as
         // its enclosing instance.
         owner_.super();
         owner = owner_;
      }
   }

   static class RadioSpinnerButtonGroup extends MVPRadioButtonGroup
   {
      private final RadioSpinner owner;

      public void clearSelection()
      {
         // Dis-Select all from the group
         // Overriding MVPRadioButtonGroup clearSelection, because we need to be able
         // to clear the radio button group, when we have selected spinner value, or any
         // other RadioButton.
         //
         // Unfortunately the MVPRadioButtonGroup prevents someone programically
         // from clearing the radio button group.
         super.setSelected(null, true);
      }

      RadioSpinnerButtonGroup(RadioSpinner owner_) {
         super();
         owner = owner_;
      }
   }
}
