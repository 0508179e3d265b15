/*
 * Mirrors a six-LED, three-button operator panel. The constructor lays out the LEDs and buttons in
 * a grid, with ready shown green and the others off. initialize registers this panel as the
 * "panelData" observer and then runs the current data through event once, so the first paint and
 * every later change follow one path. event picks each LED icon on the calling thread and applies
 * all six on the event thread, while each button sends its fixed name to onButtonPress.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class LexNpa40 extends BaseOpPanel implements EventListener
{

    /**
     *
     * event( )
     *
     */

    public void event(String server, String changePoint, Element data)
    {
        // Recover the LED data.
        final ElementIterator ei = data.getChild("leds").iterator();
        // The children of "leds" are read by position: ready, toner, load paper, paper jam, error,
        // press button. The data must list at least six in that order, and any further children
        // are ignored.
        String state;

        state = ei.next().getChild("state").stringValue();
        // Matching is exact and case-sensitive. "On" gives green for ready and press button and
        // yellow for the other four, "Off" gives the off icon, and "Blink" gives the blink icon.
        // Any other text, such as "on", falls through to yellow for every LED.
        final ImageIcon readyIcon = state.equals("On") ? _ledGreen : state.equals("Off") ? _ledOff : state.equals("Blink") ? _ledBlink : _ledYellow;

        state = ei.next().getChild("state").stringValue();
        final ImageIcon tonerIcon = state.equals("On") ? _ledYellow : state.equals("Off") ? _ledOff : state.equals("Blink") ? _ledBlink : _ledYellow;

        state = ei.next().getChild("state").stringValue();
        final ImageIcon loadPaperIcon = state.equals("On") ? _ledYellow : state.equals("Off") ? _ledOff : state.equals("Blink") ? _ledBlink : _ledYellow;

        state = ei.next().getChild("state").stringValue();
        final ImageIcon paperJamIcon = state.equals("On") ? _ledYellow : state.equals("Off") ? _ledOff : state.equals("Blink") ? _ledBlink : _ledYellow;

        state = ei.next().getChild("state").stringValue();
        final ImageIcon errorIcon = state.equals("On") ? _ledYellow : state.equals("Off") ? _ledOff : state.equals("Blink") ? _ledBlink : _ledYellow;

        state = ei.next().getChild("state").stringValue();
        final ImageIcon pressButtonIcon = state.equals("On") ? _ledGreen : state.equals("Off") ? _ledOff : state.equals("Blink") ? _ledBlink : _ledYellow;

        // Only the setIcon calls are moved onto the Swing event thread; revalidate and repaint
        // follow so the grid redraws with the new icons.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                _ready.setIcon(readyIcon);
                _toner.setIcon(tonerIcon);
                _loadPaper.setIcon(loadPaperIcon);
                _paperJam.setIcon(paperJamIcon);
                _error.setIcon(errorIcon);
                _pressButton.setIcon(pressButtonIcon);

                LexNpa40.this.revalidate(); // PMD Suppress AccessorMethodGeneration
                LexNpa40.this.repaint(); // PMD Suppress AccessorMethodGeneration
            }
        });
    }

    /**
     *
     * initialize( )
     *
     */

    public void initialize()
    {
        try
        {
            // Registering before the fetch leaves no gap before change events start. The direct
            // event call then paints the current state at once rather than waiting for the first
            // change. If either call throws OutputConduitException, the constructor's icons
            // remain, and an observer added before a failed fetch stays registered.
            _conduit.addObserver(_printer, "panelData", this);
            event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
        }
        catch (OutputConduitException e)
        {
        }
    }

    /**
     *
     * shutDown( )
     *
     */

    public void shutDown()
    {
        super.shutDown();
        // The printer, change point and listener match the registration in initialize, so that
        // same observer is removed.
        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }

    /**
     *
     * statics
     *
     */

    static final String PATH = "/graphics/oppanel/optrae/";

    static ImageIcon _ledYellow;
    static ImageIcon _ledGreen;
    static ImageIcon _ledOff;
    static ImageIcon _ledBlink;
    static ImageIcon _menuButton;
    static ImageIcon _buttonPressed;
    static ImageIcon _buttonRollover;

    static
    {
        try
        {
            _ledYellow = new ImageIcon(ImageLoader.getImage(PATH + "lightyellow.gif"));
            _ledGreen  = new ImageIcon(ImageLoader.getImage(PATH + "lightgreen.gif"));
            _ledOff    = new ImageIcon(ImageLoader.getImage(PATH + "lightoff.gif"));
            _ledBlink  = new ImageIcon(ImageLoader.getImage(PATH + "lightBlink.gif"));
            _menuButton = new ImageIcon(ImageLoader.getImage(PATH + "MenuButton.gif"));
            _buttonPressed = new ImageIcon(ImageLoader.getImage(PATH + "ButtonPressed.gif"));
            _buttonRollover = new ImageIcon(ImageLoader.getImage(PATH + "ButtonRollover.gif"));
        }
        catch (IOException e)
        {
            // The icon being loaded and all later ones in the block stay null after the message is
            // printed; the seven icons are shared by every instance.
            System.err.println("Error loading OptraE images: " + e.getMessage());
        }
    }

    // Embedded components

    MVPLabel _ready;
    MVPLabel _toner;
    MVPLabel _loadPaper;
    MVPLabel _paperJam;
    MVPLabel _error;
    MVPLabel _pressButton;

    /**
     *
     * Constructor
     *
     * @param conduit
     * @param printer
     */

    public LexNpa40(OutputConduit conduit, String printer)
    {
        super(conduit, printer);

        // Column 1 holds LEDs and buttons and column 2 their captions. Rows start at 2 and step by
        // 2: ready 2, toner 4, load paper 6, paper jam 8, error 10, spacer 12, press button 14,
        // continue 16, detail 18, reset 20.
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        setBackground(BACKGROUND);

        GridBagConstraints gbc = new GridBagConstraints();

        // These settings are made once and reused by every add below; only gridx and gridy change
        // per component.
        gbc.fill = GridBagConstraints.NONE;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        // Ready

        _ready = new MVPLabel(_ledGreen, "OpPanelReadyData");
        gbc.gridx = 1;
        gbc.gridy = 2;
        add(_ready, gbc);
        final JLabel readyDataLabel = new PanelLabel("ReadyData");
        gbc.gridx = 2;
        add(readyDataLabel, gbc);

        // Toner Low

        _toner = new MVPLabel(_ledOff, "OpPanelTonerLow");
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(_toner, gbc);
        final JLabel tonerLowLabel = new PanelLabel("TonerLow");
        gbc.gridx = 2;
        add(tonerLowLabel, gbc);

        // Load Paper

        _loadPaper = new MVPLabel(_ledOff, "OpPanelLoadPaper");
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(_loadPaper, gbc);
        final JLabel loadPaperLabel = new PanelLabel("LoadPaper");
        gbc.gridx = 2;
        add(loadPaperLabel, gbc);

        // Paper Jam

        _paperJam = new MVPLabel(_ledOff, "OpPanelPaperJam");
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(_paperJam, gbc);
        final JLabel paperJamLabel = new PanelLabel("PaperJam");
        gbc.gridx = 2;
        add(paperJamLabel, gbc);

        // Error

        _error = new MVPLabel(_ledOff, "OpPanelError");
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(_error, gbc);
        final JLabel errorLabel = new PanelLabel("Error");
        gbc.gridx = 2;
        add(errorLabel, gbc);

        // Spacer label

        final JLabel stubLabel = new JLabel(" ");
        // gridx is not reset, so the spacer lands in column 2 at row 12, opening a blank row
        // between error and press button.
        gbc.gridy += 2;
        add(stubLabel, gbc);

        // Press Button

        _pressButton = new MVPLabel(_ledOff, "OpPanelPressButton");
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(_pressButton, gbc);
        final JLabel pressButtonLabel = new PanelLabel("PressButton");
        gbc.gridx = 2;
        add(pressButtonLabel, gbc);

        // Continue

        final AbstractButton continueButton = new PanelButton(LexNpa40._menuButton, LexNpa40._buttonPressed, LexNpa40._buttonRollover, "OpPanelContinue");
        // Each of the three buttons shares the same three icons and differs only in the name it
        // passes to onButtonPress: "Continue", "Detail" or "Reset".
        continueButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LexNpa40.this.onButtonPress("Continue"); // PMD Suppress AccessorMethodGeneration
            }
        });
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(continueButton, gbc);
        final JLabel continueLabel = new PanelLabel("Continue");
        gbc.gridx = 2;
        add(continueLabel, gbc);

        // Detail

        final AbstractButton detailButton = new PanelButton(LexNpa40._menuButton, LexNpa40._buttonPressed, LexNpa40._buttonRollover, "OpPanelDetail");
        detailButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LexNpa40.this.onButtonPress("Detail"); // PMD Suppress AccessorMethodGeneration
            }
        });
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(detailButton, gbc);
        final JLabel detailLabel = new PanelLabel("Detail");
        gbc.gridx = 2;
        add(detailLabel, gbc);

        // Reset

        final AbstractButton resetButton = new PanelButton(LexNpa40._menuButton, LexNpa40._buttonPressed, LexNpa40._buttonRollover, "OpPanelReset");
        resetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LexNpa40.this.onButtonPress("Reset"); // PMD Suppress AccessorMethodGeneration
            }
        });
        gbc.gridx = 1;
        gbc.gridy += 2;
        add(resetButton, gbc);
        final JLabel resetLabel = new PanelLabel("Reset");
        gbc.gridx = 2;
        add(resetLabel, gbc);
    }
}
