/*
 * Keeps one DeviceRenderer per device of the observed folder in _renderers. initialize() registers
 * for device-change notifications and then feeds the current device list through event(). event()
 * updates the map right away on the calling thread and queues the panel changes on the Swing event
 * thread. The saved centers in _locations are read by savedLocation for each new renderer.
 * arrange() lines up the renderers that are not placed, and a drag marks a renderer as placed.
 * Mouse presses rewrite _selected and send it out through eventOccurred. Incoming device targets
 * also rewrite _selected, and markSelection repaints the borders to match.
 */
package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.MapElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * The map of a folder: a DeviceRenderer per device of the folder (or of its filtered folder) over
 * the background picture. Icons are placed at their saved centers (locations: device to
 * {x, y}); the others are lined up at the top. Where editing is allowed, icons are dragged to new
 * places (event 2). A click picks a device, a control-click adds one; the picked devices go out
 * as event 0 joined by ';'. Events 0 and 1 coming in with device ids mark those as picked.
 */
public class IconPanel extends MVPanel implements EventListener
{
   /**
    * The horizontal pitch of lined-up icons; rows are 80 px apart. At a width of 400, perRow is
    * 400 / 110 = 3.
    */
   static final int SPACING = 110;

   String _folder;
   /**
    * If set before initialize(), this folder is observed instead of _folder.
    */
   String _filteredFolder = null;
   /**
    * The folder whose notifications are registered. It is null before initialize() and after
    * shutDown(), and event() ignores every other object.
    */
   String _observed = null;
   boolean _allowEditing = false;
   boolean _showLabels = true;
   Image _background = null;
   /** Renderers by device. */
   Hashtable _renderers = new Hashtable(20);
   /** Saved centers by device, for devices not yet shown. */
   MapElem _locations = new MapElem();
   /**
    * Picked device ids in pick order. They are joined by ';' when sent out.
    */
   Vector _selected = new Vector(5);
   /**
    * The press point inside the renderer. While it is null, drags do nothing.
    */
   Point _dragOffset = null;
   /**
    * Records whether the current press actually moved an icon, so that a plain click sends no
    * event 2.
    */
   boolean _dragged = false;

   public IconPanel(OutputConduit conduit, String folder)
   {
      super(conduit);
      _folder = folder;
      // With no layout manager, positions come only from arrange() and drags, and
      // getPreferredSize() works out the extent.
      setLayout(null);
      setBackground(Color.white);
      setOpaque(true);
   }

   public void setFilteredFolder(String folder)
   {
      _filteredFolder = folder;
   }

   public void setAllowEditing(boolean allow)
   {
      _allowEditing = allow;
   }

   public void showLabels(final boolean show)
   {
      _showLabels = show;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
               ((DeviceRenderer)e.nextElement()).showLabel(show);
            revalidate();
            repaint();
         }
      });
   }

   /** A resource path or a file; "" for none. */
   public void setBackgroundGraphic(String graphic)
   {
      Image image = null;
      // A null or empty graphic clears the background.
      if (graphic != null && graphic.length() > 0)
      {
         try
         {
            image = ImageLoader.getImage(graphic);
         }
         catch (IOException e)
         {
            // This fallback runs only when ImageLoader fails. If the path is not an existing file,
            // the image stays null and no background is shown.
            if (new File(graphic).isFile())
               image = new ImageIcon(graphic).getImage();
         }
      }
      _background = image;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            revalidate();
            repaint();
         }
      });
   }

   public void setIconLocations(MapElem locations)
   {
      // Kept so that devices reported later also start at their saved centers through
      // savedLocation.
      _locations = locations;
      for (Enumeration e = _renderers.keys(); e.hasMoreElements();)
      {
         final String device = (String)e.nextElement();
         // The location is looked up now, on the calling thread. A device with no entry becomes
         // unplaced and is lined up again by arrange().
         final Point p = savedLocation(device);
         final DeviceRenderer renderer = (DeviceRenderer)_renderers.get(device);
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               if (p != null)
               {
                  renderer.setIconLocation(p);
                  renderer.setPlaced(true);
               }
               else
                  renderer.setPlaced(false);
               arrange();
            }
         });
      }
   }

   /** Adds the centers of the shown icons to locations. */
   public void getIconLocations(MapElem locations)
   {
      for (Enumeration e = _renderers.keys(); e.hasMoreElements();)
      {
         String device = (String)e.nextElement();
         DeviceRenderer renderer = (DeviceRenderer)_renderers.get(device);
         // Only dragged or saved icons are written out, each as a map with int "x" and "y".
         // Lined-up icons are left out, so they are lined up again next time.
         if (renderer.isPlaced())
         {
            Point p = renderer.getIconLocation();
            MapElem point = new MapElem();
            point.addChild("x", new IntegerElem(p.x));
            point.addChild("y", new IntegerElem(p.y));
            locations.addChild(device, point);
         }
      }
   }

   /** Lines all icons up again. */
   public void resetIconLocations()
   {
      // Clearing the saved centers also makes devices that arrive later start unplaced.
      _locations = new MapElem();
      for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
         ((DeviceRenderer)e.nextElement()).setPlaced(false);
      arrange();
   }

   /** Reads the devices and watches the folder for changes. */
   public void initialize()
   {
      // setFilteredFolder must therefore be called before initialize() to have any effect.
      _observed = _filteredFolder != null ? _filteredFolder : _folder;
      // Observers are registered before the device list is read. A device reported twice in that
      // gap is skipped by the containsKey check in event().
      _conduit.addObserver(_observed, "newDevices", this, new AddObserverAdapter());
      _conduit.addObserver(_observed, "devicesRemoved", this, new AddObserverAdapter());
      try
      {
         Element devices = _conduit.callMethod(_observed, "getDevices");
         // The initial list goes through the same path as a notification, with _observed as the
         // object so the check passes.
         event(_observed, "newDevices", devices);
      }
      catch (MethodException e) {}
   }

   public void shutDown()
   {
      super.shutDown();
      if (_observed != null)
      {
         _conduit.removeObserver(_observed, "newDevices", this, new RemoveObserverAdapter());
         _conduit.removeObserver(_observed, "devicesRemoved", this, new RemoveObserverAdapter());
         _observed = null;
      }
      // The renderers are copied before the map is cleared. They are shut down at once, while
      // removing them from the panel waits for the event thread.
      final Vector renderers = new Vector(_renderers.values());
      _renderers.clear();
      for (int i = 0; i < renderers.size(); i++)
         ((DeviceRenderer)renderers.elementAt(i)).shutDown();
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            for (int i = 0; i < renderers.size(); i++)
               remove((DeviceRenderer)renderers.elementAt(i));
            repaint();
         }
      });
   }

   /** newDevices / devicesRemoved of the observed folder. */
   public void event(String object, String name, Element data)
   {
      if (!object.equals(_observed))
         return;
      // Any name other than "newDevices" is handled as a removal.
      final boolean added = name.equals("newDevices");
      for (ElementIterator i = data.iterator(); i.hasNext();)
      {
         final String device = i.next().stringValue();
         // Devices already shown are skipped, and removing an unknown device does nothing.
         if (added && !_renderers.containsKey(device))
         {
            final DeviceRenderer renderer = new DeviceRenderer(device, _conduit, _showLabels, savedLocation(device));
            // The map is updated on the calling thread, so later ids in the same batch see the new
            // entry even before the panel shows it.
            _renderers.put(device, renderer);
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  addRenderer(renderer);
               }
            });
         }
         else if (!added && _renderers.containsKey(device))
         {
            final DeviceRenderer renderer = (DeviceRenderer)_renderers.remove(device);
            renderer.shutDown();
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  remove(renderer);
                  // A removed device is also dropped from the picks.
                  _selected.removeElement(device);
                  repaint();
               }
            });
         }
      }
   }

   /** Device targets from the target pane mark the picked icons. */
   public boolean eventOccurred(Object source, Object data, int type)
   {
      // Events that this panel sent itself are not parsed again. Their source is this, as in
      // mousePressed.
      if ((type == 0 || type == 1) && source != this && data instanceof String && !alreadyHandled(data, type))
      {
         String target = (String)data;
         // Folder-level targets leave the picks unchanged. A target of "d1;d2" makes the picks
         // [d1, d2].
         if (!target.startsWith("rootFolder") && !target.equals("NoFolder"))
         {
            _selected.removeAllElements();
            for (java.util.StringTokenizer st = new java.util.StringTokenizer(target, ";"); st.hasMoreTokens();)
               _selected.addElement(st.nextToken());
            markSelection();
         }
      }
      return super.eventOccurred(source, data, type);
   }

   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
         ((DeviceRenderer)e.nextElement()).setEnabled(enabled);
   }

   public Dimension getPreferredSize()
   {
      // The result is at least 400x300 and grows to the background and the farthest icon edge. For
      // example, an icon at x=500 with width 100 gives width 600. An image that is not yet loaded
      // reports -1, which the max ignores.
      int width = 400;
      int height = 300;
      if (_background != null)
      {
         width = Math.max(width, _background.getWidth(this));
         height = Math.max(height, _background.getHeight(this));
      }
      for (int i = 0; i < getComponentCount(); i++)
      {
         width = Math.max(width, getComponent(i).getX() + getComponent(i).getWidth());
         height = Math.max(height, getComponent(i).getY() + getComponent(i).getHeight());
      }
      return new Dimension(width, height);
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      // Drawn after the opaque white fill, at the top-left, beneath the icons.
      if (_background != null)
         g.drawImage(_background, 0, 0, this);
   }

   Point savedLocation(String device)
   {
      try
      {
         // A missing or malformed "x"/"y" entry throws a RuntimeException and yields null, so that
         // device is lined up.
         if (_locations.hasChild(device))
         {
            Element p = _locations.getChild(device);
            return new Point(p.getChild("x").intValue(), p.getChild("y").intValue());
         }
      }
      catch (RuntimeException e) {}
      return null;
   }

   /** On the event thread: shows a renderer and lets the user pick and move it. */
   void addRenderer(final DeviceRenderer renderer)
   {
      add(renderer);
      // Needed because the null layout does not size children.
      renderer.setSize(renderer.getPreferredSize());
      renderer.setEnabled(isEnabled());
      MouseAdapter mouse = new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            String device = renderer.getDevice();
            // Control toggles this device in the picks, while a plain press replaces them all. For
            // example, click d1 and then control-click d2 to send "d1;d2".
            if (e.isControlDown())
            {
               if (_selected.contains(device))
                  _selected.removeElement(device);
               else
                  _selected.addElement(device);
            }
            else
            {
               _selected.removeAllElements();
               _selected.addElement(device);
            }
            _dragOffset = e.getPoint();
            _dragged = false;
            markSelection();
            String selection = "";
            for (int i = 0; i < _selected.size(); i++)
               selection += (i > 0 ? ";" : "") + _selected.elementAt(i);
            eventOccurred(IconPanel.this, new String(selection), 0);
         }

         public void mouseDragged(MouseEvent e)
         {
            if (!_allowEditing || _dragOffset == null)
               return;
            // The new position is the current one plus the pointer's move from the press point,
            // kept at 0 or more. For example, with the renderer at x=100, a press at 20 and a drag
            // at 35, x becomes 115.
            int x = Math.max(0, renderer.getX() + e.getX() - _dragOffset.x);
            int y = Math.max(0, renderer.getY() + e.getY() - _dragOffset.y);
            // Once placed, arrange() leaves the icon where it is and getIconLocations() saves it.
            renderer.setPlaced(true);
            renderer.superSetLocation(x, y);
            _dragged = true;
            revalidate();
            repaint();
         }

         public void mouseReleased(MouseEvent e)
         {
            // Event 2 goes out only when editing is allowed and the press actually moved the icon.
            if (_allowEditing && _dragOffset != null && _dragged)
               eventOccurred(IconPanel.this, new String(), 2);
            _dragOffset = null;
            _dragged = false;
         }
      };
      renderer.addMouseListener(mouse);
      renderer.addMouseMotionListener(mouse);
      arrange();
      markSelection();
   }

   /** On the event thread: lines up the icons that have no place, left to right. */
   void arrange()
   {
      int slot = 0;
      // Only unplaced renderers take slots, and placed ones keep their positions. Every child is
      // cast to DeviceRenderer, so the panel must hold nothing else.
      int perRow = Math.max(1, Math.max(getWidth(), 400) / SPACING);
      for (int i = 0; i < getComponentCount(); i++)
      {
         DeviceRenderer renderer = (DeviceRenderer)getComponent(i);
         renderer.setSize(renderer.getPreferredSize());
         if (!renderer.isPlaced())
         {
            // With 3 per row, slot 4 lands at x = 10 + 1 * 110 = 120 and y = 10 + 1 * 80 = 90.
            renderer.superSetLocation(10 + (slot % perRow) * SPACING, 10 + (slot / perRow) * 80);
            slot++;
         }
      }
      revalidate();
      repaint();
   }

   void markSelection()
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
            {
               DeviceRenderer renderer = (DeviceRenderer)e.nextElement();
               // Both borders are 2 px wide, so picking or unpicking an icon does not change its
               // size.
               renderer.setBorder(_selected.contains(renderer.getDevice())
                  ? BorderFactory.createLineBorder(Color.blue, 2)
                  : BorderFactory.createEmptyBorder(2, 2, 2, 2));
            }
            repaint();
         }
      });
   }
}
