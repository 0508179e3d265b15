/*
 * Button that opens a help topic in a popup placed next to the component it explains. The
 * constructor takes the HelpSet shared through MVPHelpButtonHelper and turns the topic id into a
 * map id. Each click in actionPerformed builds a fresh JPopupMenu holding a JHelpContentViewer,
 * stores both in a PopupView, selects the topic and calls showPopup. showPopup gets a screen
 * rectangle from computePopupBounds that fits inside the enclosing dialog or the screen, converts
 * it to button coordinates and shows the menu; hidePopup, reached through the popup's ESC binding,
 * hides it and returns focus to the button.
 */
package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.help.Map;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * This class extends MVPButton and is used to launch the online help for a component. When clicked it will display a PopUp menu
 * and display a pre-determined help topic for the component it was assigned to.
 */
public class MVPHelpButton extends MVPButton implements ActionListener
{
    /**
     * Loaded once for the class; if the image can't be read the error is printed, the field stays
     * null and buttons are built with a null icon.
     */
    private static ImageIcon _icon;

    static
    {
        try
        {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/chiclet.gif"));
        }
        catch (IOException ioe)
        {
            System.err.println("Error loading ChicletHelpButton icon: " + ioe.getMessage());
        }
    }

    /**
     * Read from the Core config each time a button is built; a value that isn't a valid integer
     * makes parseInt throw NumberFormatException, so the button can't be created. Together with
     * the height, it is the size handed to computePopupBounds.
     */
    private int             _defaultWidth   = Integer.parseInt(ConfigResourceManager.getConfigResource("Core").getValue("Chicklet" + ".defaultWidth"));
    private int             _defaultHeight  = Integer.parseInt(ConfigResourceManager.getConfigResource("Core").getValue("Chicklet" + ".defaultHeight"));
    /**
     * Null until the first click, then replaced by a new popup on each click.
     */
    private PopupView       _popupView;
    /**
     * Anchor for popup placement and the starting point of the search for an enclosing dialog.
     */
    private Component       _componentToHelp;
    /**
     * Null when the shared help set failed to load, in which case the popup carries no viewer.
     */
    private HelpSet         _helpset;
    private Map.ID          _mapId;

    @Override
    public void paint(Graphics g)
    {
        // The outline is drawn here because the constructor turns off the default focus painting;
        // the dashed or solid choice matches MVPFocusableLabel.
        super.paint(g);

        if (hasFocus())
        {
            Color oldColor = g.getColor();

            g.setColor(UIManager.getColor("Button.focus"));

            Dimension d = getSize();

            if (UIManager.getLookAndFeel().getName().equals("Windows"))
                BasicGraphicsUtils.drawDashedRect(g, 0, 0, d.width, d.height);
            else
                g.drawRect(0, 0, d.width - 1, d.height - 1);

            g.setColor(oldColor);
        }
    }

    public void actionPerformed(ActionEvent arg0)
    {
        JHelpContentViewer jheditor = null;
        // A new popup and viewer per click means nothing shown in one opening carries over to the
        // next.
        JPopupMenu         jmenu = new JPopupMenu();

        jmenu.setLayout(new BoxLayout(jmenu, BoxLayout.Y_AXIS));
        jmenu.setBorderPainted(true);
        jmenu.setBorder(BorderFactory.createLineBorder(Color.black));
        jmenu.setOpaque(false);
        jmenu.setDoubleBuffered(true);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets ESC close the popup while focus is anywhere
        // inside it, such as in the viewer.
        jmenu.registerKeyboardAction(
                    new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent evt)
                        {
                            hidePopup();
                        }
                    },
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        if (_helpset != null)
        {
            jheditor = new JHelpContentViewer(_helpset);
            jmenu.add(jheditor);
        }
        else
        {
            // With no help set the popup has no viewer, and showPopup then skips focusing the
            // viewer.
            System.out.println("HelpSet was null!");
        }

        _popupView = new PopupView(jmenu, jheditor);
        if (SwingUtilities.getAncestorOfClass(JPopupMenu.class, this) != _popupView.popup)
        {
            // This button isn't inside the popup, so make it the invoker.
            _popupView.popup.setInvoker(this);
        }

        // With no help set the viewer is null and setCurrentID throws; the catch takes any
        // exception here so the popup still opens, just without a selected topic.
        if (_mapId != null)
        {
            try
            {
                _popupView.jheditor.setCurrentID(_mapId);
            }
            catch (Exception e)
            {
                System.out.println("_mapId was null!");
            }
        }

        showPopup();
    }

    public void hidePopup()
    {
        // Valid only after a click has created _popupView; before that the field is null. Focus
        // goes back to the button so keyboard users return to where they started.
        _popupView.popup.setVisible(false);
        requestFocus();
    }

    private void showPopup()
    {
        // Lightweight popups are drawn inside the window when they fit, not in a separate native
        // window.
        _popupView.popup.setLightWeightPopupEnabled(true);

        MVPHelpButton button = this;

        // actionPerformed makes this button the invoker of each freshly built popup, so this
        // normally resolves to the button itself.
        if (_popupView.popup.getInvoker() instanceof MVPHelpButton)
        {
            button = (MVPHelpButton)_popupView.popup.getInvoker();
        }

        Dimension dim = new Dimension(_defaultWidth, _defaultHeight);
        // The result is in screen coordinates, and it may be clipped smaller than the configured
        // default size, so it also becomes the popup's preferred size.
        Rectangle bounds = button.computePopupBounds(dim);
        _popupView.popup.setPreferredSize(bounds.getSize());

        Point location = bounds.getLocation();
        // JPopupMenu.show takes coordinates relative to the invoker, e.g. a popup at screen
        // (500,300) for a button at screen (450,280) is shown at (50,20).
        SwingUtilities.convertPointFromScreen(location, button);

        _popupView.popup.setVisible(false);
        _popupView.popup.show(button, location.x, location.y);

        // move focus to the HelpViewer
        final Runnable focuser = new Runnable()
                    {
                        public void run()
                        {
                            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                            kfm.focusNextComponent();
                        }
                    };

        // The viewer is asked for focus at once, and focusNextComponent is queued with invokeLater
        // so it runs after the events from showing the popup, moving focus on from whatever then
        // holds it.
        if (_popupView.jheditor != null)
            ((JComponent)_popupView.jheditor).requestFocus();
        SwingUtilities.invokeLater(focuser);
    }

    /**
     * Tries placements in a fixed order and returns the first that lies wholly inside
     * screenBounds: below the component, below shifted left, above, above shifted left, right,
     * right shifted up, left, left shifted up. If none fits, the top-left corner of screenBounds
     * is used, clipped to it. Placement is measured from _componentToHelp, not from this button.
     */
    protected Rectangle computePopupBounds(Dimension size)
    {
        Dialog dialog = getDialog();
        boolean hasDialog = (dialog != null);
        Rectangle screenBounds;

        // get the usable screen bounds
        if (hasDialog)
        {
            // For a JDialog the root pane's area is used, which lies inside the title bar and
            // borders; getLocationOnScreen needs the dialog to be showing.
            if (dialog instanceof JDialog)
            {
                // Use the root pane's size at its location on screen
                JRootPane root = ((JDialog)dialog).getRootPane();
                Point dialogLoc = root.getLocationOnScreen();
                screenBounds = root.getBounds();
                screenBounds.x = dialogLoc.x;
                screenBounds.y = dialogLoc.y;
            }
            else
            {
                screenBounds = dialog.getBounds();
            }
        }
        else
        {
            // With no dialog the whole default screen from (0,0) is the limit, e.g. 1920x1080.
            Dimension size1 = Toolkit.getDefaultToolkit().getScreenSize();
            screenBounds = new Rectangle(0,0,size1.width,size1.height);
        }

        // calculate the preferred region
        Rectangle preferredRect;

        // try below (drop down)
        Point belowPoint = new Point(0, _componentToHelp.getBounds().height);
        // The component's bottom-left corner becomes a screen point, so the first candidate hangs
        // directly under the component.
        SwingUtilities.convertPointToScreen(belowPoint, _componentToHelp);
        preferredRect = new Rectangle(
                    belowPoint.x,
                    belowPoint.y,
                    size.width,
                    size.height);

        // try below (drop down) and right aligned (drop left)
        if (SwingUtilities.isRectangleContainingRectangle(screenBounds, preferredRect))
        {
            return preferredRect;
        }
        else
        {
            Rectangle preferredRectRight = new Rectangle(preferredRect);
            // The shift reduces to x = screenBounds.width - width, putting the popup's right edge
            // at screenBounds.width; e.g. x 900, width 300, screen width 1024 gives 900 - (1200 -
            // 1024) = 724.
            preferredRectRight.setLocation(preferredRect.x - (preferredRect.x + preferredRect.width - screenBounds.width), preferredRect.y);

            if (SwingUtilities.isRectangleContainingRectangle(screenBounds, preferredRectRight))
            {
                return preferredRectRight;
            }
        }

        // try above (go up)
        Rectangle aboveRect = new Rectangle(
                    preferredRect.x,
                    preferredRect.y - (preferredRect.height + _componentToHelp.getBounds().height),
                    preferredRect.width,
                    preferredRect.height);

        // try above (go up) right aligned (drop left)
        if (SwingUtilities.isRectangleContainingRectangle(screenBounds, aboveRect))
        {
            // aboveRect starts from the component's bottom and moves up by the popup height plus
            // the component height, so its bottom edge meets the component's top; e.g. bottom 500,
            // component height 20 and popup height 200 give y 280, spanning 280 to 480.
            return aboveRect;
        }
        else
        {
            Rectangle aboveRectRight = new Rectangle(aboveRect);
            // Same leftward shift as for the below candidate, applied to the above one.
            aboveRectRight.setLocation(aboveRect.x - (aboveRect.x + aboveRect.width - screenBounds.width), aboveRectRight.y);

            if (SwingUtilities.isRectangleContainingRectangle(screenBounds, aboveRectRight))
            {
                return aboveRectRight;
            }
        }

        // try to the right (drop right)
        Point rightPoint = new Point(_componentToHelp.getBounds().width, 0);
        // The component's top-right corner on screen, so this candidate sits beside the component,
        // level with its top.
        SwingUtilities.convertPointToScreen(rightPoint, _componentToHelp);
        preferredRect = new Rectangle(
            rightPoint.x,
            rightPoint.y,
            size.width,
            size.height);

        // Then try to the right and top aligned
        if (SwingUtilities.isRectangleContainingRectangle(screenBounds, preferredRect))
        {
            return preferredRect;
        }
        else
        {
            Rectangle preferredRectTop = new Rectangle(preferredRect);
            // The shift reduces to y = screenBounds.height - height, putting the popup's bottom
            // edge at screenBounds.height.
            preferredRectTop.setLocation(
                preferredRectTop.x,
                preferredRect.y - (preferredRect.y + preferredRect.height - screenBounds.height));

            if (SwingUtilities.isRectangleContainingRectangle(screenBounds, preferredRectTop))
            {
                return preferredRectTop;
            }
        }

        // try to the left (drop left)
        Rectangle leftRect = new Rectangle(
                    preferredRect.x - (preferredRect.width + _componentToHelp.getBounds().width),
                    preferredRect.y,
                    preferredRect.width,
                    preferredRect.height);

        // Try to the left and top aligned
        if (SwingUtilities.isRectangleContainingRectangle(screenBounds, leftRect))
        {
            // preferredRect.x is the component's right edge here, so subtracting the popup width
            // and the component width puts the popup's right edge at the component's left edge.
            return leftRect;
        }
        else
        {
            Rectangle leftRectTop = new Rectangle(leftRect);
            leftRectTop.setLocation(leftRectTop.x, leftRect.y - (leftRect.y + leftRect.height - screenBounds.height));

            if (SwingUtilities.isRectangleContainingRectangle(screenBounds, leftRectTop))
            {
                return leftRectTop;
            }
        }

        // otherwise, just position it in the top-left corner of
        // the dialog box
        preferredRect = new Rectangle(
                    screenBounds.x,
                    screenBounds.y,
                    size.width,
                    size.height);

        // computeIntersection clips preferredRect in place to screenBounds and returns it, so a
        // popup larger than the area shrinks to fit.
        if (SwingUtilities.isRectangleContainingRectangle(screenBounds, preferredRect))
            return preferredRect;
        else
            return SwingUtilities.computeIntersection(
                       screenBounds.x,
                       screenBounds.y,
                       screenBounds.width,
                       screenBounds.height,
                       preferredRect);
    }

    /**
     * Returns the Dialog that contains the component this button helps with,
     * or null if it is not inside a Dialog.
     */
    private Dialog getDialog()
    {
        // The search starts at the parent, so a component that is itself a Dialog isn't returned.
        Component c = _componentToHelp.getParent();

        // Every Dialog is a Window, so the loop stops at the first window of any kind; a component
        // inside a JFrame yields null and the popup is fitted to the whole screen.
        while (c != null && !(c instanceof Dialog) && !(c instanceof Window))
        {
            c = c.getParent();
        }

        if (c instanceof Dialog)
            return (Dialog)c;

        return null;
    }

    public MVPHelpButton(JComponent componentToHelp, String idToHelp)
    {
        super(_icon, "MVPHelpButton");
        setBorder(null);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Off because paint draws its own focus outline.
        setFocusPainted(false);
        _componentToHelp    = componentToHelp;
        // Shared by all buttons, and null if loading failed.
        _helpset            = MVPHelpButtonHelper.getInstance().getHelpSet();
        _mapId              = Map.ID.create(idToHelp, _helpset);
        // The button is its own listener, so each click runs actionPerformed.
        addActionListener(this);

        // Repainting on each focus change lets paint show or remove the outline.
        addFocusListener(
                    new FocusListener()
                    {
                        public void focusGained(FocusEvent fe)
                        {
                            repaint();
                        }

                        public void focusLost(FocusEvent fe)
                        {
                            repaint();
                        }
                    });
    }

    /**
     * Pairs a popup with its viewer; jheditor is null when no help set was loaded.
     */
    class PopupView
    {
        public JPopupMenu popup;
        public JHelpContentViewer jheditor;

        public PopupView(JPopupMenu popup, JHelpContentViewer jheditor)
        {
            this.popup = popup;
            this.jheditor = jheditor;
        }
    }
}
