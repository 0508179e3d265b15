package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LabelResource;

import core.Element;
import core.MapElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A node of a PolicyTree: the policy type at the root, a group of settings (the parts of their
 * names: "quality" of "quality.resolution"), or a setting (PolicyNode, the leaves). A group shows
 * its title; what it is asked (complete, selected, settings) it answers for the settings under it.
 */
class Node extends DefaultMutableTreeNode
{
   /**
    * Fonts are taken from the look and feel when the class loads.
    */
   static final Font NORMAL_FONT = UIManager.getFont("Label.font");
   static final Font BOLD_FONT = NORMAL_FONT.deriveFont(Font.BOLD);
   static LabelResource _labels = VisualProxy._labels;

   /** The setting's name, or the group's path ("fax.general"). */
   String _id;
   DefaultTreeModel _model;
   JPanel _renderer;

   Node(String id, DefaultTreeModel model)
   {
      _id = id;
      _model = model;
   }

   /** A group titled by a label. */
   Node(String id, DefaultTreeModel model, String title)
   {
      this(id, model);
      _renderer = new JPanel();
      _renderer.setBackground(Color.white);
      _renderer.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
      _renderer.add(new JLabel(title));
   }

   /** Every setting checked under here has a value. */
   protected boolean isComplete()
   {
      // The loop uses &= without short-circuit, so every child is asked. An empty group counts as
      // complete.
      boolean complete = true;
      for (Enumeration e = children(); e.hasMoreElements();)
         complete &= ((Node) e.nextElement()).isComplete();
      return complete;
   }

   /** Some setting under here is checked. */
   protected boolean checkSelections()
   {
      // An empty group reports that nothing is selected.
      boolean selected = false;
      for (Enumeration e = children(); e.hasMoreElements();)
         selected |= ((Node) e.nextElement()).checkSelections();
      return selected;
   }

   protected JComponent getRenderer(boolean selected, boolean focused)
   {
      return _renderer;
   }

   /** Adds the checked settings under here, by name, to the map. */
   protected void getSettings(MapElem map)
   {
      for (Enumeration e = children(); e.hasMoreElements();)
         ((Node) e.nextElement()).getSettings(map);
   }

   /** Shows the settings of a policy (name to value): those it has are checked, the others not. */
   protected void updateSettings(Element settings)
   {
      for (Enumeration e = children(); e.hasMoreElements();)
         ((Node) e.nextElement()).updateSettings(settings);
   }

   /**
    * A group has no label, so its size is 0×0. Only settings size their labels.
    */
   protected Dimension getLabelPreferredSize()
   {
      return new Dimension(0, 0);
   }

   protected void setLabelPreferredSize(Dimension size)
   {
   }

   public void setError(boolean isInError)
   {
   }

   public String toString()
   {
      // The tree's text for a group is its title label's text.
      return ((JLabel) _renderer.getComponent(0)).getText();
   }
}
