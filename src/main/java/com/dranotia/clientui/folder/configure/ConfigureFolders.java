/*
 * Lets the user browse, add and remove folders in a folder tree, and optionally lists the devices
 * in the selected folder in a results view below it. Tree selection events (ids 0 and 1) arrive in
 * eventOccurred, which updates _selected, the button states and the results view. The panel and
 * the tree are registered for each other's events. onNew inserts a temporary "NewFolder" entry
 * through the tree conduit and tracks it in _newFolder until the selection moves away. onDelete
 * drops a real folder on the remote side in a posted task, keeping _removingFolder set until it
 * finishes. initialize and shutDown load and save the confirmation setting, the checkbox state and
 * the divider position.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.folder.tree.TreeConduitAdapter;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Panel for configuring the folder tree and showing the devices in the selected folder
 */
public class ConfigureFolders extends MVPanel
                              implements EventListener
{
   String _persistentData;      // path to the client side persistent data store
   String _selected = "";       // full path to the folder currently selected in the tree
   JSplitPane _split;           // for adjusting how the view is split up
   MVPButton _addButton;             // to add a sub folder
   MVPButton _deleteButton;          // to remove a folder
   MVPCheckBox _showDevices;         // to display the devices in the folder
   VisualProxy _tree;           // for displaying the folder tree
   VisualProxy _findResults;    // for displaying the devices in the folder
   String _root;                // folder root
   boolean _confirmDeletion=true; // confirm before deleting?
   TreeConduitAdapter _treeConduit;
   /**
    * Name returned by addNewFolder while a new, unsaved folder entry is being edited; null
    * otherwise. While it is set, selection events from any source are accepted.
    */
   String _newFolder = null;
   /**
    * True from the moment a remote removal is posted until its task finishes, so the Remove button
    * cannot start a second removal in the meantime.
    */
   boolean _removingFolder = false;

   /**
    * Observer callback for the ConfirmFolderDeletion personal setting; initialize also calls it
    * once with the stored value.
    */
   public void event(String path, String notification, Element data)
   { _confirmDeletion = data.booleanValue();
   }

   /**
    * Ids 0 and 1 carry a selected folder path. Id 10 re-enables the panel, for example after onNew
    * disabled it. Any other id is passed to the superclass.
    */
   public boolean eventOccurred(Object source, Object data, int id)
   { switch (id)
     { case 0:
       case 1:
             // Returns false for an event that alreadyHandled reports as seen. Otherwise returns
             // true, even when the selection was ignored.
             if (!alreadyHandled(data, id))
             { if (!data.equals(_selected))
               { if (source == _tree || _newFolder != null) // only enable on selections from the tree or edits
                 { _selected = (String)data;
                   // The add button is off for an empty selection and for a "NewFolder"
                   // placeholder, so a sub folder cannot be added under a folder that is not yet
                   // saved.
                   _addButton.setEnabled(_selected.length() > 0 && !_selected.startsWith("NewFolder"));
                   // The root and a folder whose removal is still pending cannot be removed.
                   _deleteButton.setEnabled(_selected.length() > 0 && !_selected.equals(_root) && !_removingFolder);
                   if (_showDevices.isSelected())
                   { Hashtable table = new Hashtable(1);
                     // A placeholder has no remote folder yet, so the results view is given an
                     // empty folder instead of its name.
                     table.put("Folder", _selected.startsWith("NewFolder")?"":_selected);
                     _findResults.refresh(table);
                   }
                   // The selection has moved off the folder being created, so the placeholder is
                   // dropped from the tree. If the tree made the change, or the selection is now
                   // empty, the event goes to the superclass. Otherwise it is passed to the tree
                   // directly so the tree shows the new selection.
                   if (_newFolder != null && !_newFolder.equals(data))
                   { _newFolder = null; // no longer editing the new folder string
                     if (source == _tree || _selected.length() == 0)
                     { super.eventOccurred(source,data,id);
                       try
                       { _treeConduit.callMethod("","TreeConduitAdapter.removeNewFolder");
                       }
                       catch(MethodException e)
                       { }                          
                     }
                     else
                     { try
                       { _treeConduit.callMethod("","TreeConduitAdapter.removeNewFolder");
                         _tree.eventOccurred(source,data,id);
                       }
                       catch(MethodException e)
                       { }
                     }
                   }
                   else
                     super.eventOccurred(source,data,id);
                 }
               }
               return true;
             }
             return false;
       // After re-enabling, execution falls through to the default case, so the superclass still
       // gets the id 10 event.
       case 10:
             setEnabled(true);
       default:
             return super.eventOccurred(source,data,id);
     }
   }

   /**
    * Reads the folder root path and the per-user persistent store path, then watches the
    * deletion-confirmation setting. Failure of either rule call disables the panel. A missing
    * stored setting is ignored, and the defaults stay in place.
    */
   public void initialize()
   { try
     { _root = _conduit.callRule("GetFolders").stringValue();
       // The confirmation setting is applied once here because the observer only reports later
       // changes.
       _persistentData = _conduit.callRule("GetPersistentData",new ListElem().add("user")).stringValue();
       _conduit.addObserver(_persistentData,"MarkVision.PersonalSettings.ConfirmFolderDeletion", this);
       try
       { event(_persistentData,"MarkVision.PersonalSettings.ConfirmFolderDeletion",_conduit.callMethod(_persistentData,"getData",new ListElem().add("MarkVision").add("PersonalSettings.ConfirmFolderDeletion")));
       }
       catch(MethodException exception)
       { }
       // The checkbox starts selected. If the saved state is false, doClick unchecks it and fires
       // onShowDevices. This is deferred with invokeLater so it runs on the Swing event thread.
       try
       { if (!_conduit.callMethod(_persistentData,"getData",new ListElem().add("MarkVision").add("ConfigureFolders")).booleanValue())
           SwingUtilities.invokeLater(new Runnable()
                                      { public void run()
                                        { _showDevices.doClick();
                                        }
                                      }
                                     );
       }
       catch(MethodException exception)
       { }
     }
     catch(OutputConduitException exception)
     { SwingUtilities.invokeLater(new Runnable()
                                  { public void run()
                                    { setEnabled(false);
                                    }
                                  }
                                 );
     }
   }

   /**
    * Unlike eventOccurred, the add button here depends on _newFolder being null, so it stays off
    * while a new folder is still being edited.
    */
   public void setEnabled(boolean enabled)
   { super.setEnabled(enabled);
     _split.setEnabled(enabled);
     ((JComponent)_tree).setEnabled(enabled);
     _addButton.setEnabled(enabled && _selected.length() > 0 && _newFolder == null);
     _deleteButton.setEnabled(enabled && _selected.length() > 0 && !_selected.equals(_root) && !_removingFolder);
     ((JComponent)_findResults).setEnabled(enabled);
   }

   /**
    * Saves the checkbox state to the persistent store and, if sensible, the divider position to
    * local settings. The constructor reads the divider position back.
    */
   public void shutDown()
   { super.shutDown();
     _tree.shutDown();
     _findResults.shutDown();
     // A NullPointerException is swallowed so the divider position is still saved. This can happen
     // if initialize failed before _persistentData was set.
     try
     { _conduit.removeObserver(_persistentData,"MarkVision.PersonalSettings.ConfirmFolderDeletion",this,new RemoveObserverAdapter());
       _conduit.callMethod(_persistentData,"putData",new ListElem().add("MarkVision").add("ConfigureFolders").add(_showDevices.isSelected()),new MethodAdapter());
     }
     catch(NullPointerException exception)
     { }
     int number = _split.getDividerLocation();
     // The divider is saved only if it is more than 10 pixels from both edges. For a height of 400
     // with zero insets, only locations 11 to 389 are kept, so a collapsed split is not restored.
     if (number > (_split.getInsets().top + 10) && number < (_split.getHeight() - _split.getInsets().bottom - 10))
     { MapElem data = new MapElem();
       data.addChild("splitlocation",new IntegerElem(number));
       data.addChild("lastsplitlocation",new IntegerElem(_split.getLastDividerLocation()));
       Hashtable table = new Hashtable(1);
       table.put("LocalSettings.ConfigureFolders",data);
       _conduit.setData(table,new SetDataAdapter());
     }
   }

   /**
    * Asks for confirmation only while the ConfirmFolderDeletion setting is true.
    */
   protected void onDelete()
   { if (!_confirmDeletion || JOptionPane.showConfirmDialog(this,VisualProxy._labels.getString("RemoveFolderWarning"),VisualProxy._labels.getString("ConfirmFolderDeletion"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
     { final String selected = _selected;
       // go ahead and remove it from the tree, but if it is not a "New Folder" string then remove it from the remote master
       eventOccurred(this,new String(),3);
       // The empty string clears the selection. If a placeholder was being edited, eventOccurred
       // then removes it from the tree, because the new selection is empty.
       eventOccurred(this,new String(),1);
       // A placeholder has no remote folder, so only real folders are removed from the remote
       // side.
       if (!selected.startsWith("NewFolder"))
       { _removingFolder = true;
         _conduit.post(new Runnable()
                       { public void run()
                         { try
                           { String name = _conduit.callMethod(selected,"getName").stringValue();
                             // Id 7 events carry progress messages, and id 5 events carry error
                             // messages.
                             eventOccurred(ConfigureFolders.this,VisualProxy._labels.getString("DeletingFolder") + ": " + name, 7);
                             try
                             { String rule = "removeFolder";
                               ListElem data = new ListElem().add(name);
                               String folder = _conduit.callMethod(selected,"getParentFolder").stringValue();
                               // The folder is removed by calling removeFolder on its parent with
                               // the folder's short name, not its full path.
                               _conduit.callMethod(folder,rule,data);
                               new ScheduleUpdater(_conduit,ConfigureFolders.this).updateSchedule("Folder");
                               eventOccurred(ConfigureFolders.this,VisualProxy._labels.getString("FinishedDeletingFolder") + ": " + name,7);
                             }
                             catch(OutputConduitException exception)
                             { eventOccurred(ConfigureFolders.this,VisualProxy._labels.getString("ErrorDeletingFolder") + ": " + name, 5);
                             }
                           }
                           catch(MethodException e)
                           { eventOccurred(ConfigureFolders.this,VisualProxy._labels.getString("ErrorDeletingFolder") + ": " + selected, 5);
                           }
                           // The flag is cleared and the Remove button re-evaluated on the Swing
                           // event thread once the remote work has finished or failed.
                           SwingUtilities.invokeLater(new Runnable()
                                                      { public void run()
                                                        { _removingFolder = false;
                                                          _deleteButton.setEnabled(isEnabled() && _selected.length() > 0 && !_selected.equals(_root));
                                                        }
                                                      }
                                                     );
                         }
                       }
                      );
       }
     }
   }

   /**
    * Disables the whole panel while the placeholder is being created. The panel is re-enabled here
    * only if the call fails. Otherwise it waits for an id 10 event.
    */
   protected void onNew()
   { setEnabled(false);
     try
     { _newFolder = _treeConduit.callMethod(_selected,"TreeConduitAdapter.addNewFolder").stringValue();
       // _newFolder is set before this call, so eventOccurred accepts this selection even though
       // it does not come from the tree.
       eventOccurred(this,_newFolder,1);
     }
     catch(MethodException exception)
     { setEnabled(true);
     }
   }

   /**
    * An unchecked box or a placeholder selection refreshes the results view with an empty folder.
    * The view is also disabled whenever the box is unchecked.
    */
   protected void onShowDevices()
   { Hashtable table = new Hashtable(1);
     table.put("Folder",_showDevices.isSelected() && !_selected.startsWith("NewFolder")?_selected:"");
     _findResults.refresh(table);
     ((JComponent)_findResults).setEnabled(_showDevices.isSelected());
   }

   public ConfigureFolders(OutputConduit conduit)
   { super(conduit);
     setLayout(new BorderLayout());
     // The validate override resets the split to preferred sizes when the top component is shorter
     // than its minimum height. It then skips the check on the next validate, so the reset does
     // not repeat on every pass.
     _split = new JSplitPane(JSplitPane.VERTICAL_SPLIT)
              { boolean _check = true;
                public void validate()
                { if (_check)
                  { JComponent left = (JComponent)getLeftComponent();
                    if (left != null && left.getMinimumSize().height > left.getSize().height)
                    { resetToPreferredSizes();
                      _check = false;
                    }
                  }
                  else
                    _check = true;
                  super.validate();
                }
              };
     _split.setOneTouchExpandable(true);
     _split.setDividerSize(8);
     JPanel treePanel = new JPanel();
     treePanel.setLayout(new BorderLayout());
     Hashtable table = new Hashtable(3);
     table.put("DeviceType","None");
     table.put("Selection","Single");
     table.put("EditFromMenu",new Boolean(false));
     // The tree is requested through a TreeConduitAdapter so that eventOccurred and onNew can call
     // its addNewFolder and removeNewFolder methods.
     _treeConduit = new TreeConduitAdapter(_conduit);
     _tree = _treeConduit.requestVisualProxy("clientui.folder.tree.Tree", table);
     // Registration runs both ways for ids 0 and 1: the tree reports selections to this panel, and
     // this panel forwards selection changes back to the tree.
     _tree.registerForEvent(0,this);
     _tree.registerForEvent(1,this);
     registerForEvent(1,_tree);
     registerForEvent(0,_tree);
     JScrollPane scroll = new JScrollPane((JComponent)_tree);
     treePanel.add(scroll,BorderLayout.CENTER);
     JPanel buttonPanel = new JPanel();
     buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
     _addButton = new MVPButton("New");
     _addButton.addActionListener(new ActionListener()
                                  { public void actionPerformed(ActionEvent event)
                                    { onNew();
                                    }
                                  }
                                 );
     // Both buttons stay off until the first selection arrives through eventOccurred.
     _addButton.setEnabled(false);
     buttonPanel.add(_addButton);
     _deleteButton = new MVPButton("Remove");
     _deleteButton.addActionListener(new ActionListener()
                                     { public void actionPerformed(ActionEvent event)
                                       { onDelete();
                                       }
                                     }
                                    );
     _deleteButton.setEnabled(false);
     buttonPanel.add(_deleteButton);
     treePanel.add(buttonPanel,BorderLayout.SOUTH);
     _split.setTopComponent(treePanel);
     JPanel devicePanel = new JPanel();
     devicePanel.setLayout(new BorderLayout());
     JPanel checkPanel = new JPanel();
     checkPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
     checkPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
     _showDevices = new MVPCheckBox("ShowFolderContents");
     _showDevices.setSelected(true);
     _showDevices.addActionListener(new ActionListener()
                                    { public void actionPerformed(ActionEvent e)
                                      { onShowDevices();
                                      }
                                    }
                                   );
     checkPanel.add(_showDevices);
     devicePanel.add(checkPanel,BorderLayout.NORTH);
     table = new Hashtable(2);
     table.put("Selection","None");
     _findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults",table);
     devicePanel.add((JComponent)_findResults,BorderLayout.CENTER);
     _split.setBottomComponent(devicePanel);
     add(_split,BorderLayout.CENTER);
     // The saved divider can only be applied once the split has a real height. The listener waits
     // for a resize where the saved location fits above the bottom margin, then removes itself.
     try
     { Element data = _conduit.getData("LocalSettings.ConfigureFolders");
       final int intValue = data.getChild("splitlocation").intValue();
       final int intLastValue = data.getChild("lastsplitlocation").intValue();
       _split.addComponentListener(new ComponentAdapter()
                                   { public void componentResized(ComponentEvent event)
                                     { if (intValue < (_split.getHeight() - _split.getInsets().bottom - 10))
                                       { _split.setDividerLocation(intValue);
                                         _split.setLastDividerLocation(intLastValue);
                                         _split.removeComponentListener(this);
                                       }
                                     }
                                   }
                                  );
     }
     catch(GetDataException exception)
     { _split.addComponentListener(new ComponentAdapter()
                                   { public void componentResized(ComponentEvent event)
                                     { if (_split.getHeight() > 0)
                                       { _split.setDividerLocation(0.5);
                                         _split.setLastDividerLocation(_split.getDividerLocation());
                                         _split.removeComponentListener(this);
                                       }
                                     }
                                   }
                                  );
     }
   }
}
