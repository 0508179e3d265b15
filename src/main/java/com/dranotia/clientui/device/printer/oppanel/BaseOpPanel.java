/*
 * Base for printer operator-panel views. It keeps the printer name and turns a button name into a
 * remote "pushButton" call on "<printer>.remoteOpPanel", with that name as the only parameter. Two
 * nested components give the panel its flat look. PanelButton is borderless and transparent with
 * rollover enabled, and it shows its rollover icon while focused and its default icon otherwise.
 * PanelLabel uses the shared background, black text and a bold italic 12-point sans-serif font.
 * Subclasses lay out these components and connect button actions to onButtonPress.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.ListElem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract
class BaseOpPanel extends MVPanel
{
    public
    BaseOpPanel(OutputConduit conduit, String printer)
    {
        super( conduit );
        _printer = printer;
        setBackground( Color.white );
    }

    /**
     * For printer "p" and button "Select", this calls pushButton on "p.remoteOpPanel" with the
     * list ["Select"]. A new MethodAdapter is passed as the callback, and no result is handled
     * here.
     */
    protected
    void
    onButtonPress(String button)
    {
        ListElem parameters = new ListElem();
        parameters.add( button );

        _conduit.callMethod( _printer + "." + REMOTE_OP_PANEL, PUSH_BUTTON, parameters, new MethodAdapter() );
    }

    static
    class PanelButton extends MVPButton
                      implements FocusListener
    {
        public
        PanelButton(BaseOpPanel panel, ImageIcon defaultIcon, ImageIcon rolloverIcon, String name)
        {
            // Every shorter constructor delegates to the five-argument one; a null pressed icon
            // leaves the button's existing pressed icon in place.
            this( panel, defaultIcon, null, rolloverIcon, name );
        }

        public
        PanelButton(ImageIcon defaultIcon, ImageIcon rolloverIcon, String name)
        {
            this( (BaseOpPanel)null, defaultIcon, null, rolloverIcon, name );
        }

        public
        PanelButton(ImageIcon defaultIcon, ImageIcon pressedIcon, ImageIcon rolloverIcon, String name)
        {
            this( null, defaultIcon, pressedIcon, rolloverIcon, name );
        }

        public
        PanelButton(BaseOpPanel panel, ImageIcon defaultIcon, ImageIcon pressedIcon, ImageIcon rolloverIcon, String name)
        {
            super( defaultIcon, name );

            _panel = panel;
            // Kept separately because focusGained replaces the button's icon, and focusLost needs
            // the original to restore it.
            this.defaultIcon = defaultIcon;

            if( pressedIcon != null )
                setPressedIcon( pressedIcon );

            setRolloverIcon( rolloverIcon );
            setRolloverEnabled( true );
            setBackground( BACKGROUND );

            // No border, no focus ring, zero margin and no opaque fill make the icon the whole
            // visible button.
            setBorder( null );
            setFocusPainted( false );
            setMargin( new Insets( 0, 0, 0, 0 ) );
            setOpaque( false );

            // The button listens to its own focus changes to switch between default and rollover
            // icons.
            addFocusListener( this );
        }

        /**
         * Changes the pressed icon and reapplies the same flat styling that the constructor sets.
         */
        public
        void
        pressedButton(ImageIcon pressedIcon)
        {
            setPressedIcon( pressedIcon );
            setBackground( BACKGROUND );

            setBorder( null );
            setFocusPainted( false );
            setMargin( new Insets( 0, 0, 0, 0 ) );
            setOpaque( false );
        }

        public
        void
        focusGained(FocusEvent focusEvent)
        {
            // Without a rollover icon, gaining focus leaves the current icon unchanged.
            Icon icon = getRolloverIcon();

            if( icon != null )
                setIcon( icon );
        }

        public
        void
        focusLost(FocusEvent focusEvent)
        {
            // The default icon is restored even if focusGained made no change.
            setIcon( defaultIcon );
        }

        // Enclosing panel.
        private final BaseOpPanel _panel;

        Icon defaultIcon;
    }

    static
    class PanelLabel extends MVPLabel
    {
        public
        PanelLabel()
        {
            // The shorter constructors default to no panel, empty text and centered alignment.
            this( null, EMPTY_STRING, CENTER );
        }

        public
        PanelLabel(String name)
        {
            this( null, name, CENTER );
        }

        public
        PanelLabel(BaseOpPanel panel)
        {
            this( panel, EMPTY_STRING, CENTER );
        }

        public
        PanelLabel(BaseOpPanel panel, String name)
        {
            this( panel, name, CENTER );
        }

        public
        PanelLabel(BaseOpPanel panel, String name, int alignment)
        {
            super( name, alignment );
            _panel = panel;
            setBackground( BACKGROUND );
            setForeground( FOREGROUND );
            setFont( LABEL_FONT );
        }

        // Enclosing panel.
        private final BaseOpPanel _panel;
    }

    protected String _printer;

    /**
     * This background is shared by labels, buttons and subclass panels so they blend together.
     */
    static final Color BACKGROUND = new Color( 224, 224, 220 );
    static final Color FOREGROUND = Color.black;
    static final Font LABEL_FONT = new Font( "SansSerif", Font.BOLD | Font.ITALIC, 12 );

    private static final String EMPTY_STRING = "";

    private static final String REMOTE_OP_PANEL = "remoteOpPanel";

    private static final String PUSH_BUTTON = "pushButton";
}
