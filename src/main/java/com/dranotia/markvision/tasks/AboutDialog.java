package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.AccessibilityHelper;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.StorageSize;

import core.ElementIterator;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

// An "About" dialog box.  Includes detailed version
// information regarding the application's current plugin set.
//
public class AboutDialog extends MVPDialog
{
  private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
  /**
   * Loaded once for the class and shared by every dialog; buildScreen also sizes the content pane
   * from this label's icon.
   */
  private static MVPLabel SPLASH_LABEL;
  static {
      try {
          SPLASH_LABEL = new MVPLabel(new ImageIcon(ImageLoader.getImage("/graphics/splash.gif")),"SplashImage");
      } catch (IOException e) {
          e.printStackTrace();
      }
  }
  private JPanel _pluginPanel;
  /**
   * Counted by the posted plugin job; constructPlugInInfo adds the plugin scroll pane only when
   * this is above zero.
   */
  private int _pluginCount;
  /**
   * Non-null only while a diagnostics view has been built, so doSpecialEffect uses it to tell that
   * the diagnostics view is being left.
   */
  private JTextArea _diagnosticsTextArea;
  /**
   * When true, buildScreen shows the diagnostics view; the initial false shows the plugin list.
   */
  private boolean _plugInInfoShowing;
  private JFrame _parent;
  /**
   * Lock shared by the constructor's wait, the plugin job's notify and each deferred rebuild.
   */
  private Object _sync = new Object();
  private MVPButton _okButton;

  // A map which associates plugin display names with their versions.
  //
  private Map _plugInVersionMap;

  private void buildScreen()
  {
    // Runs before the old content is removed; it animates only if the previous screen was the
    // diagnostics view.
    doSpecialEffect();
    setCursor(Cursor.getDefaultCursor());
    JPanel contentPane = (JPanel) this.getContentPane();
    // Clears the old view so that a rebuild replaces the components rather than stacking them.
    contentPane.removeAll();
    contentPane.add(SPLASH_LABEL,BorderLayout.NORTH);
    if(_plugInInfoShowing)
        contentPane.add(constructDiagnosticInfo(), BorderLayout.CENTER);
    else
        contentPane.add(constructPlugInInfo(), BorderLayout.CENTER);

    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
    panel.add(_okButton);

    contentPane.add(panel,BorderLayout.SOUTH);
    // The width is the splash width and the height is the splash height plus 200, so a 400x300
    // image gives a 400x500 pane.
    contentPane.setPreferredSize(new Dimension(SPLASH_LABEL.getIcon().getIconWidth(), SPLASH_LABEL.getIcon().getIconHeight() + 200)); 
    this.pack();
    _okButton.requestFocus();
    // Mac systems are centered on the screen; other systems are placed relative to the parent
    // frame.
    if(!System.getProperty("os.name").startsWith("Mac OS")) {
            this.setLocationRelativeTo(_parent);
    }
    else {
            // Centers the dialog: a 1280-wide screen and a 400-wide dialog give x = (1280-400)/2 =
            // 440.
            this.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width-this.getSize().width)/2, (Toolkit.getDefaultToolkit().getScreenSize().height-this.getSize().height)/2);
    }

  }

  private JPanel constructPlugInInfo()
  {
    String copyright = MessageFormat.format(LABELS.getString("Copyright"), ConfigResourceManager.getConfigResource("MarkVision").getValue("CopyrightDate"));
    JTextArea copyrightArea = new JTextArea(copyright);
    copyrightArea.setFont(new Font(UIManager.getFont("Label.font").getName(), UIManager.getFont("Label.font").getStyle(), UIManager.getFont("Label.font").getSize()));
    copyrightArea.setForeground(Color.black);
    copyrightArea.setSelectedTextColor(copyrightArea.getForeground());
    copyrightArea.setOpaque(false);
    copyrightArea.setMargin(new Insets(10,120,10,0));
    copyrightArea.setLineWrap(true);
    copyrightArea.setWrapStyleWord(true);
    copyrightArea.setEditable(false);
    // Disabled so that the text can't be edited or selected; the disabled text colour set next
    // keeps it black.
    copyrightArea.setEnabled(false);
    copyrightArea.setDisabledTextColor(Color.black);
    copyrightArea.getAccessibleContext().setAccessibleDescription(copyright);
    copyrightArea.addMouseListener(new AboutMouseAdapter(this));

    JPanel contentPane = new JPanel(new BorderLayout());
    if (_pluginCount > 0) {
        contentPane.add(new JScrollPane(_pluginPanel),BorderLayout.CENTER);
    }
    contentPane.add(copyrightArea,BorderLayout.NORTH);
    return contentPane;
  }

  private JPanel constructDiagnosticInfo()
  {
	StringBuffer diagnostics = new StringBuffer();

        String indentation = "\t";

	// The first four lines end in "\n", while plugin and property lines use the platform line
	// separator.
	diagnostics.append(LABELS.getString("Version")).append(indentation).append(ConfigResourceManager.getConfigResource("MarkVision").getValue("VersionNumber")).append("\n");
	diagnostics.append(LABELS.getString("Build")).append(indentation).append(ConfigResourceManager.getConfigResource("BuildVersion").getValue("BuildVersion")).append("\n");
	diagnostics.append(LABELS.getString("MemoryTotal")).append(indentation).append(new StorageSize(Runtime.getRuntime().totalMemory(), 1, 1.0).getNormalizedString()).append("\n");
	diagnostics.append(LABELS.getString("MemoryFree")).append(indentation).append(new StorageSize(Runtime.getRuntime().freeMemory(), 1, 1.0).getNormalizedString()).append("\n\n");


        String lineSeparator = System.getProperties().getProperty("line.separator");
        // Copying the keys into a TreeSet lists plugins alphabetically, since the HashMap has no
        // order.
        Set sortedPluginSet = new TreeSet(_plugInVersionMap.keySet());
        Iterator pluginIter = sortedPluginSet.iterator();
	while (pluginIter.hasNext()) {
            String pluginName = (String) pluginIter.next();
            diagnostics.append(pluginName).append(indentation).append(_plugInVersionMap.get(pluginName)).append(lineSeparator);
        }

        diagnostics.append(lineSeparator);

        // System property keys are sorted the same way; each key is cast to String.
        Set sortedProperties = new TreeSet(System.getProperties().keySet());
        Iterator sortedIter = sortedProperties.iterator();
        String key = null;
        while (sortedIter.hasNext()) {
            key = (String) sortedIter.next();
            diagnostics.append(key).append(indentation).append(System.getProperty(key));
            // A separator is added only if the value doesn't already end in one, so the
            // "line.separator" entry, whose value is the separator itself, doesn't leave a blank
            // line.
            if(!diagnostics.toString().endsWith(lineSeparator)) diagnostics.append(lineSeparator);
        }

	_diagnosticsTextArea = new JTextArea(diagnostics.toString());

	_diagnosticsTextArea.setEditable(false);
	_diagnosticsTextArea.setFont(UIManager.getFont("List.font"));
	// A tab width of 11 lines the values up in a column after the names.
	_diagnosticsTextArea.setTabSize(11);

	AccessibilityHelper.setAccessibleInfo("AboutDiagnostics", false, _diagnosticsTextArea);

	_diagnosticsTextArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");
	_diagnosticsTextArea.getActionMap().put("enterKey", new AbstractAction() {
		// Enter in the text area clicks the dialog's default button
		public void actionPerformed(ActionEvent ae) {
			AboutDialog.this.getRootPane().getDefaultButton().doClick();
		}
	});

	_diagnosticsTextArea.addMouseListener(new AboutMouseAdapter(this));

	JScrollPane scrollPane = new JScrollPane(_diagnosticsTextArea);

        // Add the scroll pane to the panel
	JPanel dialogContents = new JPanel();
	dialogContents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	dialogContents.setLayout(new BorderLayout());
	dialogContents.add(scrollPane, BorderLayout.CENTER);

        return dialogContents;
  }

  /**
   * Animates the cursor through a series of images when leaving the
   * diagnostics view.
   *
   */
  private void doSpecialEffect()
  {
    // Plays 25 cursor frames, config keys "Map.20" to "Map.44", 25 ms each (about 625 ms),
    // blocking the calling thread.
    if (_diagnosticsTextArea != null)
    {
      Point p = new Point(0,0);

      for(int i=20; i<45; i++)
      {
        try
        {
          Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(ImageLoader.getImage(ConfigResourceManager.getConfigResource("Core").getValue("Map." + i)), p, "Map." + i);
		  this.setCursor(cursor);
          _diagnosticsTextArea.setCursor(cursor);
          try { Thread.sleep(25); } catch(InterruptedException ie) { }
        }
        catch(MissingResourceException mre) {
          System.out.println("Could not load image for special effect: " + mre.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
      }

      // Clearing the field marks the diagnostics view as gone, so the next rebuild doesn't animate
      // again.
      _diagnosticsTextArea = null;
    }
  }

  static class AboutMouseAdapter extends MouseAdapter {
      private final AboutDialog dialog;

      public void mouseClicked(MouseEvent event) {
          // Single clicks are ignored; a double click is consumed and toggles the view.
          if (event.getClickCount() > 1) {
              event.consume();
              this.dialog.alternateTextArea();
          }
      }

      AboutMouseAdapter(AboutDialog dialog) {
          this.dialog = dialog;
      }
  }

  protected void onDialogClose()
  {
    dispose();
  }

  final void alternateTextArea()
  {
    // The flag flips at once, but the rebuild is deferred to the event thread.
    _plugInInfoShowing = !_plugInInfoShowing;
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            // Holding _sync keeps a rebuild from overlapping the constructor's wait-and-build.
            synchronized(AboutDialog.this._sync) {
                AboutDialog.this.buildScreen();
                AboutDialog.this.invalidate();
                AboutDialog.this.repaint();
            }
        }
    });
  }

  // Constructs the "About" dialog.
  //
  public AboutDialog(JFrame parent, OutputConduit conduit)
  {
    // Create the dialog and set its title.
    super(parent);
    _parent = parent;
    this.setTitle(LABELS.getString("About"));

    // Maps display names to build info; it is filled by the posted job and read by
    // constructDiagnosticInfo.
    _plugInVersionMap = new HashMap();

    _pluginPanel = new JPanel();
    _pluginPanel.setLayout(new BoxLayout(_pluginPanel, BoxLayout.Y_AXIS));
    _pluginPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    _pluginPanel.add(new MVPLabel("InstalledPlugins"));

    // Request the information on the plugins from the plugin manager.
    conduit.post(new Runnable()
    {
        public void run()
        {
          try
          {
            // The result is expected to be a MapElem of MapElems, each with "displayName" and
            // "buildInfo" string children.
            MapElem pluginInfoElem = (MapElem) conduit.callMethod("pluginManager", "getPluginInfo");

            ElementIterator iterator = pluginInfoElem.iterator();
            MapElem plugin;
            String pluginName, pluginVersion;
            while (iterator.hasNext()) {
              plugin = (MapElem) iterator.next();
              pluginName = ((StringElem) plugin.getChild("displayName")).stringValue();
              pluginVersion = ((StringElem) plugin.getChild("buildInfo")).stringValue();

              // Add the plugin to the map
              _plugInVersionMap.put(pluginName, pluginVersion);

              // Add the plugin to the panel
              _pluginPanel.add(new JLabel(pluginName));

              // Increase the plugin count by one
              _pluginCount++;
            }
          }
          catch(MethodException e)
          {
        	// On failure, the map and panel keep whatever entries were added before the error, and
        	// the notify below still runs.
        	e.printStackTrace();
          }

          synchronized(_sync) {
                // Wakes the constructor, which may be waiting for the plugin data.
                _sync.notifyAll();
          }
        }
  });

    // Register the keyboard accelerator for showing plugin information
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(LABELS.getString("AboutAlternateAccelerator")), "alternateKey");
    this.getRootPane().getActionMap().put("alternateKey", new AbstractAction("alternateKey") {
        public void actionPerformed(ActionEvent ae) {
            alternateTextArea();
        }
    });

    // To support double-clicking the mouse on the names of plugins
    _pluginPanel.addMouseListener(new AboutMouseAdapter(this));
    // Double clicks on the dialog itself toggle the view too.
    this.addMouseListener(new AboutMouseAdapter(this));

    // The button closes the dialog through onDialogClose, which disposes it.
    _okButton = new MVPButton("Ok",MVPButton.DEFAULT_AND_CANCEL_BUTTON);
    _okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onDialogClose();
      }
    });

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(false);

    // Only marks the dialog as modal; it is not shown here.
    setModal(true);

    synchronized(_sync) {
        try {
            // Waits up to 5000 ms for the plugin job; on timeout, the screen is built with
            // whatever plugin data has arrived so far.
            _sync.wait(5*1000);
        } catch (InterruptedException e) {
        }
        buildScreen();
    }
  }
}
