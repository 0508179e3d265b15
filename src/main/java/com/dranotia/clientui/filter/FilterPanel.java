package com.dranotia.clientui.filter;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A MVPanel for adding, copying or modifying a user defined filter.
 */

public class FilterPanel extends MVPanel implements EventListener,
                                                    DocumentListener

{

    /** The name of the persistent data object. */
    String _persistentData;

    /** The filter currently being edited. */
    String _filter;

    /** The filter settings, one per line. */
    String _settings = "false\n";
    /** The components displayed on the screen. */
    JTextField _name = new JTextField(15);
    VisualProxy _proxy;
    MVPButton _applyButton, _undoButton;

    /** False if OK should not be enabled due to data being changed on a different panel. */
    boolean _filterComplete = true, _newFilter;

    /**
     * Notifies any listeners of modifications made in the <CODE>DocumentEvent</CODE>.
     *
     * @param event  The <CODE>DocumentEvent</CODE> defining the event
     */

    public void changedUpdate(DocumentEvent event) {
         // Apply is enabled only when the name has non-blank text, no other panel has reported
         // incomplete data, and the settings are not the "false" placeholder that a brand new
         // filter starts with.
         boolean enabled = _name.getText().trim().length() > 0 && _filterComplete && !_settings.startsWith("false\n");
         if (_applyButton != null) {
            _applyButton.setEnabled(enabled);
            _undoButton.setEnabled(true);
         }
         // Code 2 asks listeners to enable applying and code 3 asks them to disable it. The empty
         // String as data keeps each call distinct for alreadyHandled.
         eventOccurred(this, new String(), enabled ? 2 : 3);
    }

    /**
     * Executes when the property changes.
     *
     * @param domain  The name of the domain that the property belongs to
     *                which triggered the event.
     * @param name    The name of the property that triggered the
     *                event.
     * @param data    The new value of this property.
     */

    public void event(final String domain, final String name, final Element data) {
         // A NullElem means the observed filter no longer exists, so the panel shuts itself down.
         if (data instanceof NullElem) {
            shutDown();
         } else {
            // The settings are flattened into one string with every entry ending in a newline. For
            // example, the entries "a" and "b" give "a\nb\n". synchronize relies on that trailing
            // newline to split them back.
            _settings = "";
            ElementIterator itr = data.getChild("settings").iterator();
            while (itr.hasNext()) {
               _settings += itr.next().stringValue() + "\n";
            }

            // Swing components are only touched on the event dispatch thread, because event may
            // arrive on a conduit thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                     _name.getDocument().removeDocumentListener(FilterPanel.this);
                     _name.setText(data.getChild("name").stringValue());
                     _name.getDocument().addDocumentListener(FilterPanel.this);
                     _proxy.refresh(_settings);
                     setEnabled(true);
                }
            });
         }
    }

    /**
     * Broadcasts an event to all listeners.
     *
     * @param src    The object that received the event and wants to broadcast it.
     * @param data   An object carrying the information about the event, possibly <CODE>null</CODE>.
     * @param event  An integer describing the event that occurred.
     *
     * @return True if the event was consumed by this panel, false otherwise.
     */

    public boolean eventOccurred(Object src, Object data, int event) {
         // A duplicate event is reported as not consumed and is not passed on, which stops it from
         // looping between linked panels.
         if (alreadyHandled(data, event)) {
            return false;
         } else if (src == this) {
            super.eventOccurred(src, data, event);
         } else {  // Event came over the panel's event chain from another panel
            switch (event) {

                // Turn off OK button as soon as one of the filters shows invalid data on a different panel

                case 10:
                    _filterComplete = true;
                    changedUpdate(null);
                    break;
                case 9:
                    _filterComplete = false;
                    changedUpdate(null);
                    break;

                // Code 0 carries the proxy's new settings string. The Apply state is recomputed
                // only when the string actually differs.
                case 0:
                    if (!_settings.equals(data)) {
                       _settings = (String)data;
                       changedUpdate(null);
                    }
                    break;
                default:
                    super.eventOccurred(src, data, event);
            }
         }

         return true;
    }

    /**
     * Returns the title of this panel.
     *
     * @return  The String used to name this panel.
     */

    public String getTitle() {
        return VisualProxy._labels.getString("Filters");
    }

    /**
     * Requests information from the output conduit.
     */

    public void initialize() {
         Element filterElem;

         try {
            if (_persistentData == null) {
               // _persistentData must be known before addObserver and before any getData call. It
               // is fetched only once per panel.
               _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();  // Needs to be set before call to _conduit.addObserver
               // A new or copied filter has no stored entry yet, so the observer is added in
               // synchronize after a reference is assigned.
               if (!_newFilter) {
                  _conduit.addObserver(_persistentData, "MarkVision.Filters." + _filter, this);
               }
            }

            if (_newFilter) {
               if (_filter.equals("NewFilter")) {
                  MapElem newElem = new MapElem();  // Create a new filter from scratch
                  newElem.addChild("name", new StringElem(getUniqueName()));
                  newElem.addChild("settings", new ListElem().add(false));
                  event(_persistentData, null, newElem);
               } else {  // Should be a "copy of _____"
                  filterElem = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters." + _filter));
                  filterElem.setChild("name", new StringElem(MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), filterElem.getChild("name").stringValue())));
                  event(_persistentData, "MarkVision.Filters." + _filter, filterElem);
               }
               // This runs after the invokeLater queued by event, so the name and settings are in
               // place before the Apply state is computed and completion is announced.
               SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                        changedUpdate(null);
                        eventOccurred(FilterPanel.this, new String(), 10);
                   }
               });
            } else {
               filterElem = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters." + _filter));
               event(_persistentData, "MarkVision.Filters." + _filter, filterElem);  // Make it look as if an event happened
            }
         } catch (OutputConduitException e) {
            // Any conduit failure while loading leaves the panel disabled, not partly filled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                   // The data could not be read, so disable the panel.
                   setEnabled(false);
                }
            });
         }
    }

    /**
     * Notifies any listeners of modifications made in the <CODE>DocumentEvent</CODE>.
     *
     * @param event  The <CODE>DocumentEvent</CODE> defining the event
     */

    public void insertUpdate(DocumentEvent event) {
         changedUpdate(event);
    }

    /**
     * Refreshes the data on the panel by requesting updated information from
     * the output conduit.  Users may override this method to correct behavior.
     */

    public void refresh() {
         // For a new filter, Cancel only disables Apply and raises event 1. No stored data is
         // reloaded.
         if (_newFilter) {
            eventOccurred(this, new String(), 3);  // Disable apply button
            eventOccurred(this, new String(), 1);
         } else {
            setEnabled(false);
            if (_applyButton != null) {
               _applyButton.setEnabled(false);
               _undoButton.setEnabled(false);
            }
            // Reloading runs on the conduit's queue so the remote calls stay off the event
            // dispatch thread. The panel stays disabled until event re-enables it.
            _conduit.post(new Runnable() {
                 public void run() {
                    initialize();
                 }
            });
            eventOccurred(this, new String(), 3);  // Disable apply button
         }
    }

    /**
     * Notifies any listeners of modifications made in the <CODE>DocumentEvent</CODE>.
     *
     * @param event  The <CODE>DocumentEvent</CODE> defining the event
     */

    public void removeUpdate(DocumentEvent event) {
         changedUpdate(event);
    }

    /**
     * Enables / disables this panel.
     *
     * @param enable If true, enables the panel.  If false, disables it.
     */

    public void setEnabled(boolean enable) {
        // Disabling or enabling always turns both buttons off. They come back on only through
        // later edits in changedUpdate.
        super.setEnabled(enable);
        _name.setEnabled(enable);
        ((JComponent)_proxy).setEnabled(enable);
        if (_applyButton != null) {
            _undoButton.setEnabled(false);
            _applyButton.setEnabled(false);
        }
    }

    /**
     * Performs all functions neccessary to stop this panel from running.
     * Users may override this method if necessary.  Users MUST call this
     * method at some point in the overridden method if anything is redefined.
     */

    public void shutDown() {
        super.shutDown();
        if (!_newFilter) {
           try {
              // A NullPointerException is ignored here because _persistentData is null when
              // initialize never ran.
              _conduit.removeObserver(_persistentData, "MarkVision.Filters." + _filter, this, new RemoveObserverAdapter());
           } catch (NullPointerException e) {  // _persistentData being null just means it was never set
           }
        }
    }

    /**
     * Applys local variable to remote data on the output conduit that IT owns.
     *
     * @param listener A listener that can perform actions afterwards.  Can be null.
     */

    public void synchronize(final SynchronizationListener listener) {
         final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, VisualProxy._labels.getString("ApplyingFilterChanges") + ": " + _name.getText(),
                                                                                           VisualProxy._labels.getString("FinishedApplyingFilterChanges") + ": " + _name.getText(),
                                                                                           VisualProxy._labels.getString("ErrorApplyingFilterChanges") + ": " + _name.getText());
         _conduit.post(new Runnable() {
               public void run() {
                  final MapElem filterElem;
                  // Numbering of duplicates starts at 2. If "Sales" is taken, the name tries
                  // "Sales (2)", then "Sales (3)", and so on.
                  int counter = 2;
                  boolean unique = false;
                  String name = _name.getText();

                  try {
                     Element filtersElem = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters"));
                     String displayName = _name.getText();  // Base name used when numbering a duplicate name.
                     while (!unique) {
                        unique = true;
                        Enumeration enumeration = filtersElem.getChildNames();
                        while (enumeration.hasMoreElements() && unique) {
                           String key = (String)enumeration.nextElement();
                           // When an existing filter is edited, its own stored entry is skipped so
                           // keeping the same name is not counted as a clash.
                           if (_newFilter || !key.equals(_filter)) {
                              unique = !name.equals(filtersElem.getChild(key).getChild("name").stringValue());
                           }
                        }
                        // Each retry is built from displayName, the original text, so the suffixes
                        // do not pile up.
                        if (!unique)
                           name = displayName + " (" + counter + ")";
                        counter++;
                     }
                  } catch (MethodException e) {
                  }

                  filterElem = new MapElem();
                  filterElem.addChild("name", new StringElem(name));
                  ListElem deliveryMethodSettings = new ListElem();

                  // The delimiters are returned as tokens so that each newline closes one entry.
                  // An empty line still gives an empty entry, and text after the last newline is
                  // dropped.
                  StringTokenizer st = new StringTokenizer(_settings, "\n", true);
                  String part = "";
                  while (st.hasMoreTokens()) {
                     String nextToken = st.nextToken();
                     if (nextToken.equals("\n")) {
                        deliveryMethodSettings.add(part);
                        part = "";
                     } else {
                        part = nextToken;
                     }
                  }
                  filterElem.addChild("settings", deliveryMethodSettings);

                  if (_newFilter) {
                     // The reference is set and _newFilter is cleared before the observer is added
                     // and the data is saved. Later applies then update this entry rather than
                     // creating another.
                     _filter = getUniqueReference();
                     _newFilter = false;
                     try {
                        _conduit.addObserver(_persistentData, "MarkVision.Filters." + _filter, FilterPanel.this);
                     } catch (AddObserverException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                               setEnabled(false);  // The observer could not be added, so disable the panel.
                            }
                        });
                     }

                     final String display = name;
                     SwingUtilities.invokeLater(new Runnable() {
                         public void run() {
                            // The source here is the Runnable, not the panel, so this call takes
                            // the branch for events from other panels.
                            eventOccurred(this, _filter, 1);  // Announce the new filter reference
                            _undoButton.setText(VisualProxy._labels.getString("Undo"));
                            // The listener is detached so replacing the typed name with the final
                            // numbered name does not re-enable Apply or Undo after the save.
                            _name.getDocument().removeDocumentListener(FilterPanel.this);
                            _name.setText(display);
                            _name.getDocument().addDocumentListener(FilterPanel.this);
                            // putData is posted back onto the conduit queue. It therefore runs
                            // only after the panel has shown the new reference and name.
                            _conduit.post(new Runnable() {
                                public void run() {
                                   // incrementCalls and finalCall wrap the single putData call so
                                   // the monitor can report whether the apply finished or failed.
                                   monitor.incrementCalls();
                                   _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("Filters." + _filter).add(filterElem), monitor);
                                   monitor.finalCall();
                                 }
                            });
                         }
                     });
                  } else {
                     monitor.incrementCalls();
                     _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("Filters." + _filter).add(filterElem), monitor);
                     monitor.finalCall();
                  }
               }
         });
         // Apply is disabled straight away, before the posted save runs.
         eventOccurred(this, new String(), 3);  // Disable apply button
    }

    private String getUniqueName() {
         Element elem;
         // Candidate names come from the localized "FilterX" pattern, starting at counter 1. The
         // first name that no stored filter uses is chosen.
         String pattern = VisualProxy._labels.getString("FilterX");
         String name;
         int counter = 1;

         try {
            elem = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters"));
            while (true) {
               name = MessageFormat.format(pattern, String.valueOf(counter));
               boolean unique = true;
               Enumeration itr = elem.getChildNames();
               while (itr.hasMoreElements() && unique) {
                  String key = (String)itr.nextElement();
                  unique = !name.equals(elem.getChild(key).getChild("name").stringValue());
               }
               if (unique) {
                  break;  // We found a unique name
               }
               counter++;
            }
         } catch (MethodException e) {
            // If the stored filters cannot be read, the name for counter 1 is used unchecked.
            name = MessageFormat.format(pattern, String.valueOf(1));
         }

         return name;
    }

    /* Creates a non-localized filter reference value for the _filter field that is guaranteed to be unique. */
    final String getUniqueReference() {
         int maxCounter = 0;
         try {
            Enumeration itr = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("Filters")).getChildNames();
            while (itr.hasMoreElements()) {
               String key = (String)itr.nextElement();
               // Every stored key is assumed to be "Filter" followed by an integer. For keys
               // Filter1 and Filter4, the new reference is "Filter5".
               int counter = Integer.parseInt(key.substring("Filter".length()));
               maxCounter = counter > maxCounter ? counter : maxCounter;
            }
         } catch (MethodException e) {
         }
         return "Filter" + (maxCounter + 1);
    }

    /**
     * Make this panel show some part of the MarkVision server.
     *
     * @param conduit  An output conduit for this panel to communicate through.
     * @param initData Any data that should be used to initialize this object.  Keys
     *                 that all inheritors should use and pay attention to are:
     *                 "Target" -> The object on the MarkVision tree that this panel is
     *                 supposed to show / edit.  The value should be an instance
     *                 of a String, and correspond directly to the name of the object.
     */

    public FilterPanel(OutputConduit conduit, Hashtable initData) {
        // Apply and Undo buttons are shown unless initData maps "Apply" to Boolean false.
        this(conduit, (String)initData.get("Target"), initData.containsKey("Apply") ? ((Boolean)initData.get("Apply")).booleanValue() : true);
    }

    /**
     * Makes this panel be a new filter panel.
     *
     * @param conduit  An output conduit for this panel to communicate through.
     */

    public FilterPanel(OutputConduit conduit) {
        this(conduit, "NewFilter", true);
    }

    private FilterPanel(OutputConduit conduit, String filter, boolean showApplyButton) {
         super(conduit);

         _filter = filter;
         // A target of "NewFilter" or one starting with "CopyOf" makes an unsaved filter. For a
         // copy, the prefix is stripped so _filter names the source filter.
         _newFilter = _filter.equals("NewFilter") || _filter.startsWith("CopyOf");
         if (_filter.startsWith("CopyOf")) {
            _filter = _filter.substring("CopyOf".length());
         }

         setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
         setLayout(new BorderLayout());

         JPanel nameAndDesc = new JPanel();
         nameAndDesc.setLayout(new BoxLayout(nameAndDesc, BoxLayout.X_AXIS));
         nameAndDesc.add(new MVPLabel("Name", _name));
         nameAndDesc.add(new JLabel(" "));

         _name.getDocument().addDocumentListener(this);
         // The name field stays disabled until data has loaded and event calls setEnabled(true).
         _name.setEnabled(false);
         _name.setMinimumSize(new Dimension(40, 20));
         _name.setPreferredSize(new Dimension(40, 20));
         JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
         temp.add(_name);
         nameAndDesc.add(temp);

         add(nameAndDesc, BorderLayout.NORTH);

         Hashtable targetData = new Hashtable(1);
         targetData.put("Settings", "");
         _proxy = _conduit.requestVisualProxy("clientui.filter.MultipleFilterPanel", targetData);
         // The panel listens for settings changes (0) and the completeness reports (10 and 9)
         // handled in eventOccurred.
         _proxy.registerForEvent(0, this);
         _proxy.registerForEvent(10, this);
         _proxy.registerForEvent(9, this);
         add((JComponent)_proxy, BorderLayout.CENTER);

         if (showApplyButton) {  // Undo and apply buttons are only shown when requested
            JPanel controlButtons = new JPanel();
            controlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

            // A new filter has nothing to revert to, so its Undo button reads "Cancel" until the
            // first save relabels it.
            _undoButton = new MVPButton(_newFilter ? "Cancel" : "Undo");
            _undoButton.setEnabled(false);
            _undoButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                   refresh();
                }
            });
            controlButtons.add(_undoButton);

            _applyButton = new MVPButton("Apply");
            _applyButton.setEnabled(false);
            _applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                   synchronize();
                }
            });
            controlButtons.add(_applyButton);
            add(controlButtons, BorderLayout.SOUTH);
         }
    }

}
