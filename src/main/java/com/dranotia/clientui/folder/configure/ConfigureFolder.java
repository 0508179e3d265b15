/*
 * Provides a Swing panel that edits a device folder's name and, except for the root folder, the
 * filter deciding which devices it holds, working against a remote folder through the conduit. The
 * target string selects the mode: ROOT_FOLDER, an existing folder, or "NewFolder" followed by a
 * parent identifier, where the folder is only created on apply. initialize registers observers and
 * feeds the name and filter through event(), which fills the name field and the two
 * FolderPopulation tabs. Edits raise event type 2, which eventOccurred turns into 2 or 3 by
 * checking completeness, also enabling the buttons. synchronize hands a Runnable to the conduit's
 * post that renames or creates the folder and sends the merged filter, counting calls on a
 * SynchronizationMonitor, and Swing changes go back through invokeLater.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ConfigureFolder extends MVPanel implements EventListener, DocumentListener
{
  // Tab information when folder is being configured
  static ImageIcon[] TAB_ICON = new ImageIcon[2];
  /**
   * Titles, icons and proxy names share indices: entry i of each array describes the same tab.
   */
  static String[] TAB_TITLE = { VisualProxy._labels.getString("Filter"),
                                VisualProxy._labels.getString("ManualSelection") };

  /**
   * Passed to requestVisualProxy in the constructor, whose result is cast to FolderPopulation.
   */
  static String[] TAB_PROXY = { "clientui.folder.configure.PopulateByFilter",
                                "clientui.folder.configure.PopulateByManualSelection" };

  /**
   * For this identifier only the name is edited: no population tabs are built and no filter is
   * read or sent.
   */
  static String ROOT_FOLDER = "rootFolder._folders.folders:0";

  static
  {
    try
    {
      TAB_ICON[0] = new ImageIcon(ImageLoader.getImage("/graphics/filter.gif"));
      TAB_ICON[1] = new ImageIcon(ImageLoader.getImage("/graphics/manual.gif"));
    }
    catch (IOException e)
    {
      // A failed load leaves the remaining icon entries null, so those tabs are added without an
      // icon.
      System.err.println("Error loading filter icon: " + e.getMessage());
    }
  }

  /**
   * A value starting with "NewFolder" carries the parent folder's identifier after the prefix;
   * synchronize replaces it with the created folder's identifier.
   */
  String _folder;

  // Identifying information
  JTextField _name = new JTextField(20);

  // Device population
  JTabbedPane _tabbedPane;
  /**
   * Null for the root folder, so each use is guarded by a ROOT_FOLDER check.
   */
  FolderPopulation[] _folderPopulation;

  // Apply and undo buttons
  MVPButton _undoButton;
  /**
   * Both buttons stay null when the panel is built without control buttons; code tests only
   * _applyButton before touching both.
   */
  MVPButton _applyButton;

  /**
   * Set after the first initialize, so observers are registered and the starting tab chosen once
   * even when refresh reruns initialize.
   */
  boolean _initialized = false;

  // True if a new folder was created
  boolean _newFolder = false;

  public void changedUpdate(DocumentEvent evt)
  {
    // Insert, remove and attribute changes all land here and are reported from this panel as event
    // type 2, which eventOccurred re-evaluates.
    eventOccurred(this, new String(), 2);
  }

  // Implemented from clientui.EventListener
  public void event(final String device, String method, final Element data)
  {
    // Runs the field update through invokeLater; an empty folder name is shown as the AllDevices
    // label.
    if (method.equals("folderNameChanged"))
    {
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            String name = data.stringValue();
            if (name.length() == 0)
            {
              name = VisualProxy._labels.getString("AllDevices");
            }
  
            // The listener is detached while the text is set, so this programmatic change is not
            // reported as an edit, which would enable Undo.
            _name.getDocument().removeDocumentListener(ConfigureFolder.this);
            _name.setText(name);
            // Keeps the name last received from the folder; synchronize compares against it to
            // decide whether a rename is needed.
            _name.putClientProperty("OriginalName", name);
            _name.getDocument().addDocumentListener(ConfigureFolder.this);
          }
        });
    }
    else if (method.equals("filterChanged"))
    {
      // Each tab reads its part of the filter list starting at synchronizedIndex and returns the
      // index for the next tab; after every tab but the first, one more element is skipped for the
      // "OR" that synchronize appends, so if the second tab returns 5 the index becomes 6.
      int synchronizedIndex = 0;

      for (int i = 0 ; i < _folderPopulation.length ; i++)
      {
        synchronizedIndex = _folderPopulation[i].setFilter((ListElem)data, synchronizedIndex);

        // Skip the OR entry
        if (i > 0)
        {
          synchronizedIndex++;
        }
      }
    }
    else if (method.equals("newFolder"))
    {
      // Only a folder this panel created in synchronize reacts; the parent's newFolder observer is
      // dropped at once and the event's string is raised as event type 1.
      if (_newFolder)
      {
        _conduit.removeObserver(device, "newFolder", this, new RemoveObserverAdapter());

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            eventOccurred(ConfigureFolder.this, data.stringValue(), 1);
          }
        });
      }
    }
    else
    {
      // Of the events registered in this class, only folderBeingRemoved reaches here, closing the
      // panel.
      shutDown();
    }
  }

  public boolean eventOccurred(Object source, Object message, int eventType)
  {
    // The panel is complete when the trimmed name is non-empty and, except for the root folder,
    // every tab reports isComplete; the loop stops at the first incomplete tab, and the event is
    // forwarded as 2 when complete and 3 when not.
    if ((eventType == 2) && !alreadyHandled(message, eventType))
    {
      boolean childComplete = true;

      if (!_folder.equals(ROOT_FOLDER))
      {
        for (int i = 0 ; (i < _folderPopulation.length) && childComplete; i++)
        {
          childComplete = childComplete && _folderPopulation[i].isComplete();
        }
      }

      boolean complete = _name.getText().trim().length() > 0 && childComplete;

      // Any such change enables Undo, while Apply follows completeness: a name of only spaces
      // enables Undo but disables Apply.
      if (_applyButton != null)
      {
        _undoButton.setEnabled(true);
        _applyButton.setEnabled(complete);
      }

      return super.eventOccurred(source, message, complete ? 2 : 3);
    }
    else
    {
      return super.eventOccurred(source, message, eventType);
    }
  }

  public String getTitle()
  {
    return VisualProxy._labels.getString("FolderConfiguration");
  }

  /**
   * Reached directly or from refresh through conduit.post; a failed conduit call replaces the
   * whole panel with an error label.
   */
  public void initialize()
  {
    try
    {
      if (!_initialized)
      {
        // Folders do not support the following calls.  Ignore them if the folder is new.
        if (!_folder.startsWith("NewFolder"))
        {
          _conduit.addObserver(_folder, "folderNameChanged", this);
        }
        if (!_folder.equals(ROOT_FOLDER))
        {
          if (!_folder.startsWith("NewFolder"))
          {
            _conduit.addObserver(_folder, "filterChanged", this);
            _conduit.addObserver(_folder, "folderBeingRemoved", this);
          }
          else
          {
            // A new folder does not exist remotely, so its parent, the text after the prefix, is
            // watched for newFolder instead.
            _conduit.addObserver(_folder.substring("NewFolder".length()), "newFolder", this);
          }
        }
      }

      // The folder does not support "callMethod()" calls before it has been saved.  Artificially feed the
      // values to avoid these exceptions.
      if (_folder.startsWith("NewFolder"))
      {
        // A new folder gets locally made values: the first free FolderX name and a filter list
        // holding only false.
        event(_folder, "folderNameChanged", new StringElem(getUniqueName()));
        event(_folder, "filterChanged", new ListElem().add(false));
      }
      else
      {
        event(_folder, "folderNameChanged", _conduit.callMethod(_folder, "getName"));

        if (!_folder.equals(ROOT_FOLDER))
        {
          event(_folder, "filterChanged", _conduit.callMethod(_folder, "getFilter"));

          if (!_initialized)
          {
            // Select the first tab whose filter is in use, or the first tab if none is
            boolean filter = true;
            int selectedIndex = 0;

            for (int i = 0 ; (i < _folderPopulation.length) && filter ; i++)
            {
              // The first tab whose filter does not start with the string "false" is selected,
              // otherwise tab 0; if tab 0 starts with "false" and tab 1 does not, tab 1 is
              // selected.
              Element data = ((Element)_folderPopulation[i].getFilter()).getChild(0);

              if (!data.stringValue().equals("false"))
              {
                selectedIndex = i;
                filter = false;
              }
            }

            final int finalIndex = selectedIndex;

            SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  _tabbedPane.setSelectedIndex(finalIndex);
                }
              });
          }
        }
      }

      _initialized = true;

      // The panel is enabled only after loading; for a new folder, changedUpdate(null) runs the
      // completeness check so Apply can be enabled at once, then event type 10 is raised.
      SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              ConfigureFolder.this.setEnabled(true);

              if (_folder.startsWith("NewFolder"))
              {
                changedUpdate(null);
                eventOccurred(ConfigureFolder.this, new String(), 10);
              }

              _name.selectAll();
            }
          });
    }
    catch (OutputConduitException e)
    {
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            removeAll();
            add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
            revalidate();
            repaint();
          }
        });
    }
  }

  public void insertUpdate(DocumentEvent evt)
  {
    changedUpdate(evt);
  }

  public void refresh()
  {
    // Used by Undo and Cancel: raises type 3 and disables the panel, including both buttons.
    eventOccurred(this, new String(), 3);

    setEnabled(false);

    if (_folder.startsWith("NewFolder"))
    {
      // A new folder has nothing to reload, so event type 1 is raised and the panel stays
      // disabled.
      eventOccurred(this, new String(), 1);
    }
    else
    {
      _conduit.post(new Runnable()
        {
          public void run()
          {
            // initialize re-enables the panel once the name and filter are loaded again.
            initialize();
          }
        });
    }
  }

  public void removeUpdate(DocumentEvent evt)
  {
    changedUpdate(evt);
  }

  public void setEnabled(boolean enabled)
  {
    // Both buttons are disabled whether enabling or disabling, so they stay off until the next
    // edit.
    super.setEnabled(enabled);

    _name.setEnabled(enabled);

    if (!_folder.equals(ROOT_FOLDER))
    {
      _tabbedPane.setEnabled(enabled);

      for (int i = 0 ; i < _folderPopulation.length ; i++)
      {
        _folderPopulation[i].setEnabled(enabled);
      }
    }

    if (_applyButton != null)
    {
      _undoButton.setEnabled(false);
      _applyButton.setEnabled(false);
    }
  }

  // Overrides clientui.MVPanel
  public void shutDown()
  {
    // Mirrors the registrations; once synchronize has created the folder, _folder no longer has
    // the prefix, so the existing-folder branch applies.
    super.shutDown();

    RemoveObserverAdapter adapter = new RemoveObserverAdapter();

    if (!_folder.startsWith("NewFolder"))
    {
      _conduit.removeObserver(_folder, "folderNameChanged", this, adapter);

      if (!_folder.equals(ROOT_FOLDER))
      {
        _conduit.removeObserver(_folder, "filterChanged", this, adapter);
        _conduit.removeObserver(_folder, "folderBeingRemoved", this, adapter);

        for (int i = 0 ; i < _folderPopulation.length ; i++)
        {
          _folderPopulation[i].shutDown();
        }
      }
    }
    else
    {
      _conduit.removeObserver(_folder.substring("NewFolder".length()), "newFolder", this,
                              adapter);
    }
  }

  public void synchronize(SynchronizationListener listener)
  {
    String name = _name.getText().trim();
    // The monitor's messages use the name as it is when Apply is pressed, before any suffix is
    // added for uniqueness.
    final SynchronizationMonitor monitor =
      new SynchronizationMonitor(this, listener,
                                 VisualProxy._labels.getString("ApplyingFolderChanges") + ": " + name,
                                 VisualProxy._labels.getString("FinishedApplyingFolderChanges") + ": " + name,
                                 VisualProxy._labels.getString("ErrorApplyingFolderChanges") + ": " + name);

    _conduit.post(new Runnable()
      {
        public void run()
        {
          String name = _name.getText().trim();

          // The folder name has changed
          if (_folder.startsWith("NewFolder") || !name.equals(_name.getClientProperty("OriginalName")))
          {
            monitor.incrementCalls();

            try
            {
              // Sibling names exclude this folder's own, and a clash gets a counter suffix: if
              // "Lab" and "Lab (2)" exist, the name becomes "Lab (3)".
              if (!_folder.equals(ROOT_FOLDER))
              {
                // Make sure the name is unique
                LinkedList names = new LinkedList();
                ElementIterator iterator;
                // The parent is the text after the prefix for a new folder, otherwise the folder's
                // reported parent.
                String folder = _folder.startsWith("NewFolder") ? _folder.substring("NewFolder".length())
                                                                : _conduit.callMethod(_folder, "getParentFolder").stringValue();

                iterator = _conduit.callMethod(folder, "getFolders").iterator();
                while (iterator.hasNext())
                {
                  String folderCandidateID = iterator.next().stringValue();

                  if (!folderCandidateID.equals(_folder))
                  {
                    names.add(_conduit.callMethod(folderCandidateID, "getName").stringValue());
                  }
                }

                if (names.contains(name))
                {
                  String originalName = name;
                  int index = 2;

                  while (names.contains(name))
                  {
                    name = originalName + " (" + index++ + ")";
                  }
                }
              }

              // Context of the current folder is new.
              if (_folder.startsWith("NewFolder"))
              {
                // Set before addFolder, so a newFolder event from the parent that arrives after
                // the call finds it true.
                _newFolder = true;
                // From here _folder holds the created folder's identifier, so the filter step
                // below targets the new folder.
                _folder = _conduit.callMethod(_folder.substring("NewFolder".length()),
                                              "addFolder",
                                              new ListElem().add(name)).stringValue();

                final String displayName = name;

                // The button label switches from Cancel, and the field shows the final, possibly
                // suffixed name without being reported as an edit.
                SwingUtilities.invokeLater(new Runnable()
                  {
                    public void run()
                    {
                      // The undo button should now be labeled "undo" because the operation was successfull
                      if (_undoButton != null)
                      {
                        _undoButton.setText("Undo");
                      }

                      _name.getDocument().removeDocumentListener(ConfigureFolder.this);
                      _name.setText(displayName);

                      _name.putClientProperty("OriginalName", displayName);
                      _name.getDocument().addDocumentListener(ConfigureFolder.this);
                    }
                  });

                //  Set the observers and enabled the folder for editing
                try
                {
                  // The created folder gets the same three observers an existing folder gets in
                  // initialize, and each tab is pointed at it; a failed registration disables the
                  // panel.
                  _conduit.addObserver(_folder, "folderNameChanged", ConfigureFolder.this);
                  _conduit.addObserver(_folder, "filterChanged", ConfigureFolder.this);
                  _conduit.addObserver(_folder, "folderBeingRemoved", ConfigureFolder.this);

                  for (int i = 0 ; i < _folderPopulation.length ; i++)
                  {
                    _folderPopulation[i].setFolder(_folder);
                  }
                }
                catch (OutputConduitException e)
                {
                  SwingUtilities.invokeLater(new Runnable()
                    {
                      public void run()
                      {
                        setEnabled(false);
                      }
                    });
                }

                // addFolder is called without the monitor, so its success is reported here by
                // hand.
                monitor.methodSucceeded(null, null, null, null);
              }
              else
              {
                // The monitor is passed to this call and receives its outcome.
                _conduit.callMethod(_folder, "setName",
                                    new ListElem().add(name), monitor);
              }
            }
            catch (MethodException e)
            {
              // Any failing call in this block, including the sibling name lookups, counts as a
              // failure, and the filter step below still runs.
              monitor.methodFailed(e);
            }
          }

          if (!_folder.equals(ROOT_FOLDER))
          {
            // Tab elements are appended in tab order with "OR" after every tab but the first, the
            // layout the filterChanged branch of event reads; the whole list is sent as the single
            // argument to setFilter.
            ListElem filter = new ListElem();
            
            for (int i = 0 ; i < _folderPopulation.length ; i++)
            {
              ElementIterator iterator = ((Element)_folderPopulation[i].getFilter()).iterator();

              while (iterator.hasNext())
              {
                filter.add(iterator.next());
              }
              
              if (i > 0)
              {
                filter.add("OR");
              }
            }

            monitor.incrementCalls();

            _conduit.callMethod(_folder, "setFilter", new ListElem().add(filter),
                                monitor);
          }

          // Called after both counted calls are issued.
          monitor.finalCall();
        }
      });

    // Raised without waiting for the posted work.
    eventOccurred(this, new String(), 3);
  }

  /**
   * Counts up from 1, formatting the FolderX label with the index, until the result matches no
   * existing subfolder name; if the names for 1 and 2 are taken, 3 is used.
   */
  private String getUniqueName() throws MethodException
  {
    String folderPath = _folder.substring("NewFolder".length());
    Vector names = new Vector(10, 10);

    ElementIterator iterator = _conduit.callMethod(folderPath, "getFolders").iterator();

    while (iterator.hasNext())
    {
      folderPath =iterator.next().stringValue();

      names.addElement(_conduit.callMethod(folderPath, "getName").stringValue());
    }

    int index = 1;
    String name;
    String base = VisualProxy._labels.getString("FolderX");

    while (names.contains(name = MessageFormat.format(base, new Object[] { String.valueOf(index) })))
    {
      index++;
    }

    return name;
  }

  /**
   * Target comes from "Target"; "Apply" decides whether buttons are built and defaults to true
   * when absent.
   */
  public ConfigureFolder(OutputConduit conduit, Hashtable args)
  {
    this(conduit, (String)args.get("Target"),
         args.containsKey("Apply") ? ((Boolean)args.get("Apply")).booleanValue() : true);
  }

  public ConfigureFolder(OutputConduit conduit)
  {
    // Builds a panel for the placeholder target "Dummy" with control buttons.
    this(conduit, "Dummy", true);
  }

  private ConfigureFolder(OutputConduit conduit, String folder, boolean controlButtons)
  {
    super(conduit);

    _folder = folder;

    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JPanel namePanel = new JPanel();
    namePanel.setLayout(new WrappedFlowLayout(FlowLayout.LEFT));
    namePanel.add(new MVPLabel("Name", _name));

    // Backslashes are not allowed in folder names
    _name.setDocument(new PlainDocument()
                      {
                        // Text containing a backslash is dropped whole, so a pasted string loses
                        // every character, not only the backslash.
                        public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
                        {
                          if (text.indexOf('\\') == -1)
                          {
                            super.insertString(offset, text, attributes);
                          }
                        }
                      });
    // Stays disabled until initialize has loaded the folder.
    _name.setEnabled(false);
    _name.getDocument().addDocumentListener(this);
    namePanel.add(_name);

    add(namePanel, BorderLayout.NORTH);

    JPanel buttonPanel = new JPanel();

    if (controlButtons)
    {
      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

      // Both labels trigger refresh; synchronize relabels Cancel to Undo once the folder exists.
      _undoButton = new MVPButton(_folder.startsWith("NewFolder") ? "Cancel" : "Undo");
      _undoButton.setEnabled(false);
      _undoButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            refresh();
          }
        });
      buttonPanel.add(_undoButton);

      _applyButton = new MVPButton("Apply");
      _applyButton.setEnabled(false);
      _applyButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            synchronize();
          }
        });
      buttonPanel.add(_applyButton);
    }

    // Non-root folders show the tabs in the center with buttons below; the root shows a
    // description label and buttons stacked in one panel.
    if (!_folder.equals(ROOT_FOLDER))
    {
      TitledBorder border = new TitledBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
                                             VisualProxy._labels.getString("Devices"));
      border.setTitleFont(new Font(border.getTitleFont().getName(), Font.BOLD, border.getTitleFont().getSize()));

      _tabbedPane = new JTabbedPane(JTabbedPane.TOP);
      _tabbedPane.setBorder(border);
      _tabbedPane.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            // Selecting a tab activates that tab's population view.
            _folderPopulation[_tabbedPane.getSelectedIndex()].activate();
          }
        });
      _tabbedPane.getAccessibleContext().setAccessibleName("FolderPopulationTabbedPane");

      _folderPopulation = new FolderPopulation[2];
      for (int i = 0 ; i < TAB_PROXY.length ; i++)
      {
        _folderPopulation[i] = (FolderPopulation)_conduit.requestVisualProxy(TAB_PROXY[i], _folder);
        // Registers this panel for the tab's event type 2, so tab edits go through the
        // completeness check in eventOccurred.
        _folderPopulation[i].registerForEvent(2, this);
        _tabbedPane.addTab(TAB_TITLE[i], TAB_ICON[i], _folderPopulation[i]);
      }

      add(_tabbedPane, BorderLayout.CENTER);
      add(buttonPanel, BorderLayout.SOUTH);
    }
    else
    {
      JPanel panel = new JPanel();

      TitledBorder border = new TitledBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0),
                                             VisualProxy._labels.getString("Devices"));
      border.setTitleFont(new Font(border.getTitleFont().getName(), Font.BOLD, border.getTitleFont().getSize()));

      panel.setBorder(border);
      panel.setLayout(new GridBagLayout());

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.NORTH;
      constraints.gridx = 0;
      constraints.weightx = 1;
      constraints.gridy = 0;
      constraints.weighty = 0;
      constraints.insets = new Insets(0, 0, 0, 5);

      JLabel descriptionLabel = new JLabel(VisualProxy._labels.getString("ConfigureRootFolder"));
      descriptionLabel.setOpaque(true);
      descriptionLabel.setBackground(Color.white);
      descriptionLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      panel.add(descriptionLabel, constraints);

      constraints.gridy++;
      // The button row takes all extra height, keeping the description at the top.
      constraints.weighty = 1;
      constraints.insets = new Insets(5, 0, 0, 0);
      panel.add(buttonPanel, constraints);

      add(panel, BorderLayout.CENTER);
    }
  }
}
