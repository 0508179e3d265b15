package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;

import core.Element;
import core.MapElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The settings of a policy type as a tree: the type at the root, groups by the parts of the
 * settings' names, and a PolicyNode for each setting (check box, label, control). Checked settings
 * with their values are the policy's settings. Used by the policy editor (PolicyPanel) and, read
 * only, by the conformance details, which mark the settings that differ.
 */
public class PolicyTree extends JTree
{
   OutputConduit _conduit;
   ControlFactory _factory;
   /** Told of every change of a setting's check box or value. */
   ActionListener _listener;
   String _type;

   /** The label of a setting of a policy type, as its node shows it. */
   public static String formatSettingName(String type, String name)
   {
      try
      {
         // The label key is the value stored under "type.name"; when getString finds no label it
         // throws MissingResourceException and the raw setting name is shown.
         return VisualProxy._labels.getString(VisualProxy._charac.getValue(type + "." + name));
      }
      catch (MissingResourceException e)
      {
         return name;
      }
   }

   public PolicyTree(OutputConduit conduit, ControlFactory factory, ActionListener listener)
   {
      // The tree starts with an empty model; loadDataForType installs the real one.
      super(new DefaultTreeModel(null));
      _conduit = conduit;
      _factory = factory;
      _listener = listener;
      // A row height of 0 lets each row take its renderer's preferred height, since setting rows
      // are taller panels than group rows.
      setRowHeight(0);
      setCellRenderer(new TreeCellRenderer()
      {
         public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean focused)
         {
            // Every value in this tree is a Node, which supplies its own component.
            return ((Node) value).getRenderer(selected, focused);
         }
      });
      // a setting is edited in place: its check box and control take the clicks
      setCellEditor(new Editor());
      setEditable(true);
   }

   /**
    * Makes the nodes of a policy type from its settings' information (GetSettingInfoByType: maps of
    * name parts, a setting's information where variableInformation is). May run off the event
    * thread; the tree shows them on it.
    */
   public void loadDataForType(String type, MapElem settingInfo)
   {
      _type = type;
      // The nodes are built in a new model and only swapped in on the event thread, so the shown
      // model is never changed off that thread.
      final DefaultTreeModel model = new DefaultTreeModel(null);
      Node root = new Node(type, model, VisualProxy._labels.getString(type));
      model.setRoot(root);
      Vector settings = new Vector();
      // The root's prefix is empty, so top-level ids are bare parts ("a") and nested ones are
      // dotted paths ("a.b").
      add(root, "", settingInfo, settings);

      // the settings' labels take one width
      int width = 0;
      for (int i = 0; i < settings.size(); i++)
         width = Math.max(width, ((Node) settings.elementAt(i)).getLabelPreferredSize().width);
      // Each label gets the widest width but keeps its own height, so the controls line up in one
      // column.
      for (int i = 0; i < settings.size(); i++)
      {
         Node node = (Node) settings.elementAt(i);
         node.setLabelPreferredSize(new Dimension(width, node.getLabelPreferredSize().height));
      }

      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            setModel(model);
            // getRowCount grows as rows expand, so the loop also reaches rows uncovered by earlier
            // expansions and the whole tree ends up open.
            for (int row = 0; row < getRowCount(); row++)
               expandRow(row);
         }
      });
   }

   /**
    * A child holding "variableInformation" is a setting, a PolicyNode collected in settings; any
    * other child is a group that is recursed into. A group's label key is its part with the first
    * letter upper-cased, e.g. "network" gives "Network". An empty part throws
    * StringIndexOutOfBoundsException, and a missing label throws MissingResourceException.
    */
   void add(Node parent, String prefix, Element info, Vector settings)
   {
      DefaultTreeModel model = parent._model;
      for (Enumeration e = info.getChildNames(); e.hasMoreElements();)
      {
         String part = (String) e.nextElement();
         Element child = info.getChild(part);
         Node node;
         if (child.hasChild("variableInformation"))
         {
            // The id is the full dotted path, e.g. prefix "net." and part "port" give "net.port".
            node = new PolicyNode(prefix + part, model, child, _type, _factory, _listener, _conduit);
            settings.addElement(node);
         }
         else
         {
            node = new Node(prefix + part, model, VisualProxy._labels.getString(Character.toUpperCase(part.charAt(0)) + part.substring(1)));
            add(node, prefix + part + ".", child, settings);
         }
         parent.add(node);
      }
   }

   Node root()
   {
      return (Node) getModel().getRoot();
   }

   /** The node of a setting, or null. */
   Node find(String name)
   {
      // This is a linear depth-first search, and the first node with that id wins. Groups have ids
      // too, so a group's path also matches.
      for (Enumeration e = root().depthFirstEnumeration(); e.hasMoreElements();)
      {
         Node node = (Node) e.nextElement();
         if (node._id.equals(name))
            return node;
      }
      return null;
   }

   /** Shows a policy's settings (name to value). */
   public void updateSettings(Element settings)
   {
      root().updateSettings(settings);
      repaint();
   }

   /** The checked settings and their values. */
   public MapElem getSettings()
   {
      MapElem settings = new MapElem();
      root().getSettings(settings);
      return settings;
   }

   /** Every checked setting has a value, and every value typed is one its setting takes. */
   public boolean isComplete()
   {
      // An invalid typed value makes the tree incomplete even when the nodes themselves report
      // complete.
      for (Enumeration e = root().depthFirstEnumeration(); e.hasMoreElements();)
      {
         Object node = e.nextElement();
         if ((node instanceof PolicyNode) && (((PolicyNode) node)._control instanceof ControlFactory.VMTextFieldControl)
            && !((ControlFactory.VMTextFieldControl) ((PolicyNode) node)._control).isValueValid())
            return false;
      }
      return root().isComplete();
   }

   /** Marks the settings of these names, of the type shown, as differing (shown in red), and shows the first. */
   public void markErrorNodes(Vector names, String type)
   {
      // Names with no node in this tree are skipped. nodeChanged makes the row redraw in its error
      // look.
      for (int i = 0; i < names.size(); i++)
      {
         Node node = find((String) names.elementAt(i));
         if (node != null)
         {
            node.setError(true);
            ((DefaultTreeModel) getModel()).nodeChanged(node);
         }
      }
      // The first name is shown even if it had no node; showEntry then does nothing.
      if (names.size() > 0)
         showEntry((String) names.elementAt(0));
   }

   /** Selects the setting of that name and scrolls to it. */
   public void showEntry(String name)
   {
      Node node = find(name);
      if (node != null)
      {
         TreePath path = new TreePath(node.getPath());
         setSelectionPath(path);
         scrollPathToVisible(path);
      }
   }

   /** Puts the node's own panel in the tree for the user to work its check box and control. */
   class Editor extends AbstractCellEditor implements TreeCellEditor
   {
      Object _value;

      public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded,
         boolean leaf, int row)
      {
         // The edited value is the node itself, so stopping an edit hands back the same node. The
         // edits live in the node's own controls.
         _value = value;
         return ((Node) value).getRenderer(true, true);
      }

      public Object getCellEditorValue()
      {
         return _value;
      }

      public boolean isCellEditable(EventObject event)
      {
         // A mouse event edits the row under the pointer, and any other event edits the selected
         // row. Only setting nodes are editable, never groups or the root.
         TreePath path = (event instanceof MouseEvent) ? getPathForLocation(((MouseEvent) event).getX(), ((MouseEvent) event).getY())
            : getSelectionPath();
         return (path != null) && (path.getLastPathComponent() instanceof PolicyNode);
      }
   }
}
