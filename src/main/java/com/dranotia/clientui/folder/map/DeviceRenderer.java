package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Device renderer utility class.
 */
class DeviceRenderer extends MVPFocusableLabel implements EventListener
{
  /**
   * The icon cache is shared by all renderers and keyed by familyId. Each family's image is loaded
   * once.
   */
  static Hashtable _icons = new Hashtable(10);

  // Icon severity definitions
  private static final String SEVERITY_ERROR = "Error";
  private static final String SEVERITY_WARNING = "Warning";
  private static final String SEVERITY_READY = "Ready";

  private static final String STATUS_UNKNOWN = MVPLabel.LABELS.getString("Unknown");

  // Default preferred sizes
  private static final int PREFERREDWIDTH_WITHLABEL = 100;
  private static final int PREFERREDHEIGHT_WITHLABEL = 60;
  private static final int PREFERREDWIDTH_WITHOUTLABEL = 40;
  private static final int PREFERREDHEIGHT_WITHOUTLABEL = 40;

  // Painting work areas
  private static Rectangle iconRectangle = new Rectangle();
  private static Rectangle textRectangle = new Rectangle();
  private static Rectangle viewRectangle = new Rectangle();
  private static Insets viewInsets = new Insets(0,0,0,0);

  // Object references
  String _device;                               // Printer reference
  String _category = "PrintServer";             // Device category; "PrintServer" until a category
                                                // is received from the back end.
  private OutputConduit _conduit;               // Output conduit
  private String _name = MVPLabel.LABELS.getString("Loading...");   // Display name
  String _model = STATUS_UNKNOWN;
  private String _severity = SEVERITY_READY;    // Icon severity (error, warning)
  private String _status = STATUS_UNKNOWN;      // Device status text
  private boolean _placed = false;              // Location is set for preferred size
  private boolean _showLabel;                   // Name to be displayed in body of label
  private boolean _active = false;              // If enabled

  /**
   * Packet event handler.  The device name and the packet data are passed to the handler.
   *
   * @param device  The device name key.
   * @param eventName  The event name.
   * @param data  The event data.
   */
  public void event(String device, String eventName, Element data)
  {
    if (eventName.equals("bidiStatus"))
    {
      _active = data.stringValue().equals("bidiActive");
      // The Swing state change is queued onto the event dispatch thread because event() may be
      // called from the conduit's thread.
      SwingUtilities.invokeLater(new Runnable(){public void run() {setEnabled(_active);}});
      if (_active)
      {
        _conduit.getData(_device + ".status.deviceStatus", new DataListener()
        {
          public void dataUpdate(Hashtable ds)
          {
            event(_device,
              "deviceStatus",
              (Element)ds.get(_device + ".status.deviceStatus"));
          }
          public void dataRequestFailed(GetDataException e)
          {
            // A failed status request is passed through the same path as a real status event, but
            // with an empty list.
            event(_device,
              "deviceStatus",
              new ListElem());
          }
        });
      }
      else
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            _status = STATUS_UNKNOWN;

            // Category is set to STATUS_UNKNOWN so that the status part is shown in the tool tip
            _category = STATUS_UNKNOWN;
            setToolTipText();
            revalidate();
            repaint();
          }
        });
      }
    }

    if (eventName.equals("nameChange"))
    {
      _name = data.stringValue();
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if (_showLabel) setTextLiteral(_name);
          getAccessibleContext().setAccessibleName(_name);
          setToolTipText();
          revalidate();
          repaint();
        }
      });
      return;
    }

    // This block runs for every event that did not return earlier. That includes deviceStatus
    // events and the synthetic ones built by the getData listener. It expects the status data as
    // the first child.
    try
    {
      _severity = data.getChild(0).getChild("severity").stringValue();
      _status = StatusPanel.getStatus(data.getChild(0));
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setToolTipText();
          revalidate();
          repaint();
        }
      });
    }
    catch (ObjectStoreException e)
    {
      // If the status data cannot be read, severity falls back to Ready so paint draws no marker.
      // The previous status text is kept.
      _severity = SEVERITY_READY;
    }
  }

  /**
   * Overridden to draw decorations over icon.
   */
  public void paint(Graphics g)
  {
    // The marker is drawn only when the renderer is enabled and the severity is Error or Warning.
    // It is drawn before super.paint, so the label's icon and text paint over it.
    if (isEnabled() &&
      (_severity.equals(SEVERITY_ERROR) || _severity.equals(SEVERITY_WARNING)))
    {
      // Determine icon location
      viewInsets = this.getInsets(viewInsets);
      viewRectangle.x = viewInsets.left;
      viewRectangle.y = viewInsets.top;
      viewRectangle.width = getWidth() - (viewInsets.left + viewInsets.right);
      viewRectangle.height = getHeight() - (viewInsets.top + viewInsets.bottom);
      // The output rectangles are cleared before layoutCompoundLabel fills them, because the same
      // static instances are reused on every paint.
      iconRectangle.setBounds(0, 0, 0, 0);
      textRectangle.setBounds(0, 0, 0, 0);

      SwingUtilities.layoutCompoundLabel(
        this,
        g.getFontMetrics(),
        getText(),
        getIcon(),
        getVerticalAlignment(),
        getHorizontalAlignment(),
        getVerticalTextPosition(),
        getHorizontalTextPosition(),
        viewRectangle,
        iconRectangle,
        textRectangle,
        getIconTextGap());

      // Draw marker
      Color oldColor = g.getColor();
      if (_severity.equals(SEVERITY_ERROR))
      {
        g.setColor(Color.red);
      }
      else
      {
        g.setColor(Color.yellow);
      }
      // Two outlines are drawn, 1 px and 2 px outside the icon. The 2 px empty border set in the
      // constructor leaves room for them.
      g.drawRect(
        iconRectangle.x - 1,
        iconRectangle.y - 1,
        iconRectangle.width + 2,
        iconRectangle.height + 2);
      g.drawRect(
        iconRectangle.x - 2,
        iconRectangle.y - 2,
        iconRectangle.width + 4,
        iconRectangle.height + 4);
      // The caller's color is restored so super.paint draws with its own color.
      g.setColor(oldColor);
    }

    super.paint(g);
  }

  /**
   * Override to keep disabled while the device is not active.
   */
  public void setEnabled(boolean cond)
  {
    // The result is ANDed with _active, so no caller can enable this renderer until a "bidiActive"
    // bidiStatus has arrived. The constructor's setEnabled(false) and later enable requests cannot
    // override that.
    super.setEnabled(cond && _active);
  }

  /**
   * Override to keep from being repositioned during layout.  Resets should be
   * done only by this object.
   */
  public void setLocation(int x, int y)
  {
    // Once placed, calls from layout managers are ignored so the device keeps its workspace
    // position. This class moves itself through superSetLocation instead.
    if (!_placed) superSetLocation(x, y);
  }

  /**
   * Custom to return device name, so that key strokes
   * in panel match on device name.
   */
  public String toString()
  {
    // The name is returned here because key strokes in the panel are matched against toString. It
    // reads "Loading..." until a nameChange event arrives.
    return _name;
  }

  /**
   * @return Device name key.
   */
  protected String getDevice()
  {
    return _device;
  }

  /**
   * @return The center point of the device.
   */
  protected Point getIconLocation()
  {
    Point p = getLocation();
    // Offsets are half the preferred size, so the point is the component's center. With a label
    // the size is 100x60, giving +50,+30. Without a label it is 40x40, giving +20,+20. These must
    // change together with the PREFERRED* constants.
    return new Point(
      p.x + (_showLabel ? 50 : 20),
      p.y + (_showLabel ? 30 : 20));
  }

  /**
   * @return True if this renderer is placed in the workspace.
   */
  protected boolean isPlaced()
  {
    return _placed;
  }

  /**
   * Set center location of icon.
   */
  protected void setIconLocation(Point p)
  {
    // This is the inverse of getIconLocation. For example, a center of (200,100) with a label
    // gives a top-left of (150,70).
    Point newp = new Point(
      p.x - (_showLabel ? 50 : 20),
      p.y - (_showLabel ? 30 : 20));
    superSetLocation(newp.x, newp.y);
  }

  /**
   * Set when device is placed in workspace
   */
  protected void setPlaced(boolean cond)
  {
    _placed = cond;
  }

  /**
   * Updates tool tip text.
   */
  protected void setToolTipText()
  {

    // The tooltip is HTML and uses the component's own font name. The status section below is
    // appended only when _category differs from "PrintServer".
    StringBuffer sb = new StringBuffer("<html><font face=\"" + this.getFont().getName() + "\"><b>&nbsp ");
    sb.append(MVPLabel.LABELS.getString("Name"));
    sb.append(": </b><br>&nbsp&nbsp ");
    sb.append(_name);
    sb.append("<br><b>&nbsp ");
    sb.append(MVPLabel.LABELS.getString("Model"));
    sb.append(": </b><br>&nbsp&nbsp ");
    sb.append(_model);

    // Add status part into tooltip only if the category is not "PrintServer"
    if (!_category.equals("PrintServer"))
    {
      sb.append("<br><b>&nbsp ");
      sb.append(MVPLabel.LABELS.getString("Status"));
      sb.append(": </b><br>&nbsp&nbsp ");
      sb.append(_status);
    }

    sb.append("</font></html>");
    setToolTipText(sb.toString());
  }

  /**
   * Set the name visibility to be shown in label.
   *
   * @param cond True to show name in label.
   */
  protected void showLabel(boolean cond)
  {
    _showLabel = cond;
    setTextLiteral(_showLabel ? _name : "");
    setPreferredSize(new Dimension(
      _showLabel ? PREFERREDWIDTH_WITHLABEL : PREFERREDWIDTH_WITHOUTLABEL,
      _showLabel ? PREFERREDHEIGHT_WITHLABEL : PREFERREDHEIGHT_WITHOUTLABEL));

    // Only a placed renderer is shifted. An unplaced one is positioned by layout.
    if (_placed)
    {
      Point p = getLocation();
      // This keeps the center fixed when the size changes. Width changes by 100-40=60 and height
      // by 60-40=20, so the corner shifts by half of each, 30 and 10. Turning the label on moves
      // the corner up and left; turning it off moves it down and right.
      superSetLocation(p.x + (_showLabel ? -30 : 30), p.y + (cond ? -10 : 10));
    }

    revalidate();
    repaint();
  }

  /**
   * Remove observers associated with this object.
   */
  protected void shutDown()
  {
    // The same event names used in the constructor are unregistered, so the conduit stops calling
    // event() on this renderer.
    RemoveObserverAdapter observerRemover = new RemoveObserverAdapter();
    _conduit.removeObserver(_device, "nameChange", this, observerRemover);
    _conduit.removeObserver(_device, "deviceStatus",  this, observerRemover);
    _conduit.removeObserver(_device, "bidiStatus",  this, observerRemover);
  }

  /**
   * Final call for setLocation.
   */
  protected void superSetLocation(int x, int y)
  {
    super.setLocation(x, y);
  }

  /**
   * Utility to load icon.
   */
  static void loadIcon(final String familyId)
    throws MissingResourceException, IOException
  {
    // A familyId already in the cache is not reloaded. A failed load leaves no entry, so the next
    // request for that family tries again.
    if (_icons.containsKey(familyId)) return;

    _icons.put(
      familyId,
      new ImageIcon(
        ImageLoader.getImage(
          ConfigResourceManager.getConfigResource("Core").
            getValue("Map." + familyId))));
  }

  /**
   * Constructor.
   *
   * @param device  The device key.
   * @param conduit  Output conduit.
   * @param location  Workspace location
   */
  protected DeviceRenderer(String device, OutputConduit conduit, boolean showLabel, Point location)
  {
    super();
    _device = device;
    _conduit = conduit;
    _showLabel = showLabel;

    // Set size defaults
    setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    setPreferredSize(new Dimension(
      _showLabel ? PREFERREDWIDTH_WITHLABEL : PREFERREDWIDTH_WITHOUTLABEL,
      _showLabel ? PREFERREDHEIGHT_WITHLABEL : PREFERREDHEIGHT_WITHOUTLABEL));
    setHorizontalTextPosition(SwingConstants.CENTER);
    setVerticalTextPosition(SwingConstants.BOTTOM);
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.BOTTOM);

    // Set location
    if (location != null)
    {
      // The given location is treated as the icon center, using the same offsets as
      // setIconLocation. Only a non-null location marks the renderer as placed.
      superSetLocation(
        location.x - (_showLabel ? 50 : 20),
        location.y - (_showLabel ? 30 : 20));
      _placed = true;
    }

    // Set initial state
    setEnabled(false);

    // Set data listeners
    AddObserverAdapter observerAdder = new AddObserverAdapter();
    // These three registrations are matched by the removals in shutDown. Any event name added here
    // must also be removed there.
    _conduit.addObserver(_device, "nameChange", this, observerAdder);
    _conduit.addObserver(_device, "deviceStatus",  this, observerAdder);
    _conduit.addObserver(_device, "bidiStatus",  this, observerAdder);

    // Request values
    _conduit.getData(
      new String[]
      {
        _device + ".bidiStatus",
        _device + ".category",
        _device + ".familyId",
        _device + ".configuration.summary.modelName",
        _device + ".getName"
      },
      new DataListener()
      {
        public void dataUpdate(Hashtable ds)
        {
          // Name and model are handled first, so the tooltip shows them as soon as the data
          // arrives.
          if (ds.containsKey(_device + ".getName"))
          {
            event(
              _device,
              "nameChange",
              (Element)ds.get(_device + ".getName"));
          }
          
          if (ds.containsKey(_device + ".configuration.summary.modelName"))
          {
            _model = ((Element)ds.
              get(_device + ".configuration.summary.modelName")).
              stringValue();
          
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run() {setToolTipText();}
            });
          }

          if (ds.containsKey(_device + ".familyId"))
          {
            final String familyId = ((Element)ds.get(
              _device + ".familyId")).stringValue();
            try
            {
              DeviceRenderer.loadIcon(familyId);

              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  setIcon((ImageIcon)_icons.get(familyId));
                  revalidate();
                  repaint();
               }
              });
            }
            catch (Exception e)
            {
              System.err.println("Error loading Map icons: " + familyId);
            }
          }

          // The category is stored before bidiStatus is processed below. That way, the tooltip
          // updates triggered by that event already see it.
          if (ds.containsKey(_device + ".category"))
          {
              _category = ((Element)ds.get(_device + ".category")).stringValue();
          }
          
          if (ds.containsKey(_device + ".bidiStatus"))
          {
            event(
              _device,
              "bidiStatus",
              (Element)ds.get(_device + ".bidiStatus"));
          }
        }

        public void dataRequestFailed(GetDataException e)
        {
        }
      });
  }
}
