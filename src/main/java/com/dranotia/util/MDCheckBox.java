/*
 * Implements a three-state check box whose state lives in `_state` (unselected, selected or
 * indeterminate) instead of the button model's selected flag. It maps that state to one of two
 * caller-supplied strings through `getValue` and `setSelected(String)`. The constructor picks one
 * of three inner icon classes by the current look and feel and installs it for every button state,
 * so the icon alone decides how each state looks. It does this by reading `_state` and the model's
 * pressed, armed and enabled flags. An item listener advances `_state` on each model change, while
 * `setSelected` and `clearState` set it directly and repaint.
 */
package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class MDCheckBox extends JCheckBox implements AWTEventListener
{
  /**
   * Values of `_state`; `isSelected`, `getValue` and the three icons read these, never the model's
   * selected flag.
   */
  public static final int STATE_UNSELECTED = 0;
  public static final int STATE_SELECTED = 1;
  public static final int STATE_INDETERMINATE = 2;
  
  /**
   * Starts indeterminate, so a new box reports neither value and `getValue` returns "" until it is
   * clicked or set.
   */
  int _state = STATE_INDETERMINATE;
  private String _onValue;
  private String _offValue;
  
  private Toolkit _toolkit;
  
  /**
   * Relies on `_toolkit`, which the constructor assigns as its last step; `addNotify` runs only
   * once the box joins a displayable hierarchy, after construction.
   */
  public void addNotify()
  {
    super.addNotify();
    _toolkit.addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK);
    _toolkit.addAWTEventListener(this, AWTEvent.ACTION_EVENT_MASK);
    _toolkit.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
  }
  
  /**
   * One removal drops this listener for all three masks registered in `addNotify`.
   */
  public void removeNotify()
  {
    _toolkit.removeAWTEventListener(this);
    super.removeNotify();
  }
  
  public void clearState()
  {
    _state = STATE_INDETERMINATE;
    invalidate();
    revalidate();
    repaint();
  }

  public void eventDispatched(AWTEvent event) {
	}
  
  public int getState()
  {
  	return _state;
  }
  
  /**
   * Reads `_state` rather than the model, so an indeterminate box answers false just like an
   * unselected one.
   */
  public boolean isSelected()
  {
  	return _state == STATE_SELECTED;
  }
  
  /** Paint the component. */
  public void paint(Graphics g)
  {
    super.paint(g);
    if (hasFocus()) {
      Color save = g.getColor();
      g.setColor(UIManager.getColor("CheckBox.focus"));
      Dimension size = getSize();
      if (UIManager.getLookAndFeel().getName().equals("Windows"))
      {
      	BasicGraphicsUtils.drawDashedRect(g, 0, 0, size.width, size.height);  
      }
      else
      {
      	g.drawRect(0, 0, size.width - 1, size.height - 1);
      }
      g.setColor(save);
    }
  }

  /**
   * Installing the same icon for every button state leaves all visual differences to the icon's
   * own `paintIcon`.
   */
  public void setIcon(Icon icon)
  {
  	super.setIcon(icon);
    setDisabledIcon (icon);
    setDisabledSelectedIcon (icon);
    setPressedIcon (icon);
    setRolloverIcon(icon);
    setRolloverSelectedIcon(icon);    
    setSelectedIcon(icon);
  }
  
  /**
   * Sets only `_state` and never calls the superclass, so the model is untouched and the item
   * listener from the constructor does not fire for this call.
   */
  public void setSelected(boolean b)
  {
  	_state = b ? STATE_SELECTED : STATE_UNSELECTED;
    invalidate();
    revalidate();
    repaint();
  }
  
  /**
   * This has the side-effect of overwriting the current value 
   */
  public void setSelected(String value)
  {
  	// `value` must be non-null, since `equals` is called on it; any string other than `_onValue`
  	// gives unselected, e.g. with on "Y" and off "N", "Y" selects while "N" or "maybe" unselects.
  	if (value.equals(_onValue))
  	{
  		_state = STATE_SELECTED;
  	}
  	else
  	{
  		_state = STATE_UNSELECTED;
  	}
    invalidate();
    revalidate();
    repaint();
  }
  
  /**
   * With values "Y"/"N": selected returns "Y", unselected "N", indeterminate keeps the initial "".
   */
  public String getValue()
  {
  	String value = "";
  	if (_state == STATE_SELECTED)
  	{
  		value = _onValue;
  	}
  	else if(_state == STATE_UNSELECTED)
  	{
  		value = _offValue;
  	}
  	return value;
  }
  
  public MDCheckBox(String onValue, String offValue)
  {
    this(onValue, offValue, "");
  }
  
  public MDCheckBox(String onValue, String offValue, String text)
  {
    super(text);
    _onValue = onValue;
    _offValue = offValue;
    
    // The icon is chosen once from the look-and-feel ID; any ID other than Windows or Motif gets
    // the Metal icon, and a later look-and-feel change does not replace it.
    String lookAndFeel = UIManager.getLookAndFeel().getID();
    if (lookAndFeel.equals("Windows"))
    {
      setIcon(new WindowsIcon());
    }
    else if (lookAndFeel.equals("Motif"))
    {
      setIcon(new MotifIcon());
    }
    //default to Metal
    else
    {
      setIcon(new MetalIcon());
    }
    
    // Each model item event advances `_state` whatever the event's own state: unselected and
    // indeterminate both go to selected, so the first click on a fresh box selects it.
    addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        switch (_state)
        {
          case STATE_UNSELECTED:
          case STATE_INDETERMINATE: 
            _state = STATE_SELECTED;
            break;
          case STATE_SELECTED:
            _state = STATE_UNSELECTED;
            break;
        }
      }
    });
    
    // Repainting on focus changes lets `paint` add or drop the focus outline.
    addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent event)
      {
        repaint();
      }
      
      public void focusLost(FocusEvent event)
      {
        repaint();
      }
    });
    
    // The listeners are registered toolkit-wide in addNotify and removed in removeNotify.
    // eventDispatched is empty, so they have no effect beyond that registration.
    _toolkit = getToolkit();
  }
  
  /**
   * A 13-pixel Windows-style box built from nested 3D rectangles, with the mark drawn from
   * single-pixel lines inside the inner area.
   */
  class WindowsIcon implements Icon {
    int csize = 13;
    public void paintIcon(Component c, Graphics g, int x, int y) {
      ButtonModel model = MDCheckBox.this.getModel();

      g.setColor(UIManager.getColor("CheckBox.background"));
      g.fill3DRect( x, y, csize, csize, false );

      g.setColor(UIManager.getColor("CheckBox.shadow"));
      g.fill3DRect( x + 1, y + 1, csize - 2, csize - 2, false );

      // The inner area gets the background colour when pressed and armed, disabled, or
      // indeterminate, and the highlight otherwise, so an indeterminate mark sits on the dimmer
      // fill.
      if( ( model.isPressed() && model.isArmed()) || !model.isEnabled() || _state ==  STATE_INDETERMINATE ) {
        g.setColor(UIManager.getColor("CheckBox.background"));
      } else {
        g.setColor(UIManager.getColor("CheckBox.highlight"));
      }
      g.fillRect( x + 2, y + 2, csize - 4, csize - 4);
      
      // Only a disabled, indeterminate box draws its mark in the lighter shadow colour; every
      // other case uses the dark shadow.
      if ( model.isEnabled() || _state != STATE_INDETERMINATE ) {
        g.setColor(UIManager.getColor("CheckBox.darkShadow"));
      } else {
        g.setColor(UIManager.getColor("CheckBox.shadow"));
      }

      // Indeterminate draws the same mark as selected and differs only by the fill and, when
      // disabled, the mark colour.
      if (_state == STATE_SELECTED || _state == STATE_INDETERMINATE )
      	{
		      g.drawLine( x + 9, y + 3, x + 9, y + 3);
		      g.drawLine( x + 8, y + 4, x + 9, y + 4);
		      g.drawLine( x + 7, y + 5, x + 9, y + 5);
		      g.drawLine( x + 6, y + 6, x + 8, y + 6);
		      g.drawLine( x + 3, y + 7, x + 7, y + 7);
		      g.drawLine( x + 4, y + 8, x + 6, y + 8);
		      g.drawLine( x + 5, y + 9, x + 5, y + 9);
		      g.drawLine( x + 3, y + 5, x + 3, y + 5);
		      g.drawLine( x + 3, y + 6, x + 4, y + 6);
      	}
    }

    public int getIconWidth() {
      return csize;
    }

    public int getIconHeight() {
      return csize;
    }
  }
  
  /**
   * Colours are read from `UIManager` once, when the icon is created, so later defaults changes do
   * not reach it.
   */
  class MotifIcon implements Icon  {
    int csize = 13;
    
    Color control = UIManager.getColor("control");
    Color foreground = UIManager.getColor("CheckBox.foreground");
    Color shadow = UIManager.getColor("controlShadow");
    Color highlight = UIManager.getColor("controlHighlight");
    Color lightShadow = UIManager.getColor("controlLightShadow");

    public void paintIcon(Component c, Graphics g, int x, int y) {
      ButtonModel model = MDCheckBox.this.getModel();
      
      boolean pressed = model.isPressed();
      boolean armed = model.isArmed();
      // Indeterminate counts as selected here; the mark colour in `drawCheckBezel` later tells the
      // two apart.
      boolean selected = _state == STATE_UNSELECTED ? false : true;

      x += 2;
      // Traced cases: pressed, armed and unselected gives a lighter bezel without mark; pressed,
      // armed and selected gives a lighter, shadowed bezel; not pressed and selected gives a bezel
      // with mark; not pressed and unselected gives only the outline.
      if( ( pressed && !armed && selected ) ||
          ( pressed && armed && !selected ) ) {
        drawCheckBezel(g, x, y, csize, true, false, false);
      } else if( ( pressed && !armed && !selected ) ||
                 ( pressed && armed && selected ) ) {
        drawCheckBezel(g, x, y, csize, true, true, false);
      } else if( ( !pressed && armed && selected ) ||
                 ( !pressed && !armed && selected ) ) {
        drawCheckBezel(g, x, y, csize, false, false, true);
      } else {
        drawCheckBezelOut(g, x, y, csize);
      }
    }

    public int getIconWidth() {
      return csize;
    }

    public int getIconHeight() {
      return csize;
    }

  /**
   * Draws the lighted outline of a raised checkbox without filling
   * the interior.
   */
  protected void drawCheckBezelOut( Graphics g, int x, int y, int shadowWidth ){
    int width = shadowWidth, height = shadowWidth;
    Color oldColor = g.getColor();

    g.translate( x, y );
    g.setColor( highlight );
    g.drawLine( 0, 0, 0, height - 1 );
    g.drawLine( 1, 0, width - 1, 0 );

    g.setColor( shadow );
    g.drawLine( 1, height - 1, width - 1, height - 1 );
    g.drawLine( width - 1, height - 1, width - 1, 1 );

    g.translate( -x, -y );
    g.setColor( oldColor );
  }

    /**
     * Draws a beveled border around an arbitrary checkbox.
     */
    protected void drawCheckBezel(Graphics g, int x, int y, int size, boolean lighter, boolean slightShadow, boolean check) {

	Color oldColor = g.getColor();

	g.translate(x, y);

	// Fill
	if (slightShadow)
	    {
		g.setColor(control);
		g.fillRect(0, 0, size, size);
	    }
	else
	    {
		g.setColor(lightShadow);
		g.fillRect(0, 0, size, size);
	    }

	// unshade(inner)
	g.setColor(slightShadow ? shadow : highlight);
	g.drawLine(1, size - 1, size - 2, size - 1);

	if (lighter)
	    {
		g.drawLine(2, size - 2, size - 3, size - 2);
		g.drawLine(size - 2, 2, size - 2, size - 1);

		// shade(inner)
		g.setColor(slightShadow ? highlight : shadow);

		g.drawLine(1, 2, 1, size - 2);
		g.drawLine(1, 1, size - 3, 1);
		g.setColor(slightShadow ? shadow : highlight);
	    }

	g.drawLine(size - 1, 1, size - 1, size - 1);

	// shade(outer)
	g.setColor(slightShadow ? highlight : shadow);

	g.drawLine(0, 1, 0, size - 1);
	g.drawLine(0, 0, size - 1, 0);

	if (check)
	    {
		// Reached for selected and indeterminate boxes: foreground marks a selected box, shadow an
		// indeterminate one.
		g.setColor(_state == STATE_SELECTED ? foreground : shadow);
		g.drawLine(size - 2, 1, size - 2, 2);
		g.drawLine(size - 3, 2, size - 3, 3);
		g.drawLine(size - 4, 3, size - 4, 4);
		g.drawLine(size - 5, 4, size - 5, 6);
		g.drawLine(size - 6, 5, size - 6, 8);
		g.drawLine(size - 7, 6, size - 7, 10);
		g.drawLine(size - 8, 7, size - 8, 10);
		g.drawLine(size - 9, 6, size - 9, 9);
		g.drawLine(size - 10, 5, size - 10, 8);
		g.drawLine(size - 11, 5, size - 11, 7);
		g.drawLine(size - 12, 6, size - 12, 6);
	    }

	g.translate(-x, -y);
	g.setColor(oldColor);
    }
  }
  
  /**
   * A Metal-style box that reads the model from the component handed to `paintIcon`.
   */
  class MetalIcon implements Icon {
    int csize = 13;
    public void paintIcon(Component c, Graphics g, int x, int y) {
      AbstractButton button = (AbstractButton) c;
      ButtonModel model = button.getModel();
      if (model.isEnabled() ) {          
        if (model.isPressed() && model.isArmed()) {
          g.setColor(MetalLookAndFeel.getControlShadow());
          g.fillRect(x, y, csize-1, csize-1);
          drawPressed3DBorder(g, x, y);
        }
        else {
          drawFlush3DBorder(g, x, y);
        }
        // The mark is drawn in control info when selected and in control shadow when
        // indeterminate; a disabled box uses control shadow for both.
        g.setColor(_state == STATE_SELECTED ? MetalLookAndFeel.getControlInfo() : MetalLookAndFeel.getControlShadow());
      }
      else {
        g.setColor(MetalLookAndFeel.getControlShadow());
        g.drawRect(x, y, csize-1, csize-1);
      }

		// With csize 13 the mark is a 2x5 block at (x+3, y+5) plus two lines from (x+9, y+3) to
		// (x+5, y+7) and from (x+9, y+4) to (x+5, y+8).
		if (_state != STATE_UNSELECTED)
      	{
	      	g.fillRect(x+3, y+5, 2, csize-8);
	      	g.drawLine(x+(csize-4), y+3, x+5, y+(csize-6));
	      	g.drawLine(x+(csize-4), y+4, x+5, y+(csize-5));
      	}
	}	
    
    public int getIconWidth() {
      return csize;
    }
    
    public int getIconHeight() {
      return csize;
    }

    /**
     * Draws a flush 3D border
     * to <i>g</i> at (<i>x</i>, <i>y</i>) with the dimensions
     * <code>csize</code>x<code>csize</code>.
     */
    protected void drawFlush3DBorder(Graphics g, int x, int y) {
      g.translate(x, y);
      g.setColor(MetalLookAndFeel.getControlDarkShadow());
      g.drawRect(0, 0, csize-2, csize-2);
      g.setColor(MetalLookAndFeel.getControlHighlight());
      g.drawRect(1, 1, csize-2, csize-2);
      g.setColor(MetalLookAndFeel.getControl());
      g.drawLine(0, csize-1, 1, csize-2);
      g.drawLine(csize-1, 0, csize-2, 1);
      g.translate(-x, -y);
    }

    /**
     * Draws a pressed 3D border
     * to <i>g</i> at (<i>x</i>, <i>y</i>) with the dimensions
     * <code>csize</code>x<code>csize</code>.
     */
    protected void drawPressed3DBorder(Graphics g, int x, int y) {
      g.translate(x, y);
      drawFlush3DBorder(g, 0, 0);
      g.setColor(MetalLookAndFeel.getControlShadow());
      g.drawLine(1, 1, 1, csize-2);
      g.drawLine(1, 1, csize-2, 1);
      g.translate(-x, -y);
    }
  }
}
