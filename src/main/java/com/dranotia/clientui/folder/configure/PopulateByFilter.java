/*
 * Populates a folder from a filter panel, keeping the filter as newline-terminated lines. The
 * filter panel's events update the filter text and track whether the filter is complete.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PopulateByFilter extends FolderPopulation
{
   VisualProxy _proxy;
   String _filter = "false\n";
   boolean _filterComplete = true;

   /**
    * Id 0 stores the new filter text and re-posts the change to this panel as id 2, which goes to
    * the superclass. Ids 9 and 10 mark the filter incomplete or complete.
    */
   public boolean eventOccurred(Object source,Object data,int id)
   { if (!alreadyHandled(data,id))
     { switch(id)
       { case 0:
              _filter = (String)data;
              eventOccurred(this,new String(),2);
              break;
         case 9:
              _filterComplete = false;
              break;
         case 10:
              _filterComplete = true;
              break;
         default:
              super.eventOccurred(source,data,id);
       }
       return true;
     }
     return false;
   }

   protected boolean isComplete()
   { return _filterComplete;
   }

   public void setEnabled(boolean enabled)
   { ((JComponent)_proxy).setEnabled(enabled);
   }

   public void shutDown()
   { super.shutDown();
     _proxy.shutDown();
   }

   /**
    * Splits _filter into one entry per newline-terminated line, keeping empty lines. "a\n\nb\n"
    * yields ["a", "", "b"], and text after the last newline is dropped.
    */
   protected ListElem getFilter()
   { ListElem filter    = new ListElem();
     String   filterStr = "";

     StringTokenizer st = new StringTokenizer(_filter, "\n", true);

     while(st.hasMoreTokens())
     {
        String token = st.nextToken();
        if(token.equals("\n"))
        { filter.add(filterStr);
          filterStr = "";
        }
        else
          filterStr = token;
     }

     return filter;
   }

   /**
    * Reads entries starting at next until the end, a "globals." entry or a "false" entry, and
    * returns the index where it stopped. If the first entry is "false", it alone sets the filter.
    * Otherwise ["a", "b", "globals.x"] from 0 gives "a\nb\n" and returns 2.
    */
   protected int setFilter(ListElem data, int next)
   { if (data.getChild(next).stringValue().equals("false"))
     { _filter = "false\n";
       while ((++next < data.getNumChildren()) && !data.getChild(next).stringValue().startsWith("globals.") && !data.getChild(next).stringValue().equals("false"));
     }
     else
     { _filter = "";
       for(;(next < data.getNumChildren()) && !data.getChild(next).stringValue().startsWith("globals.") && !data.getChild(next).stringValue().equals("false");next++)
       { String f = _filter;
         _filter = f + data.getChild(next).stringValue() + "\n";
       }
     }
     // The filter panel is refreshed on the Swing event thread.
     SwingUtilities.invokeLater(new Runnable()
                                { public void run()
                                  { _proxy.refresh(_filter);
                                  }
                                }
                               );
     return next;
   }

   public PopulateByFilter(OutputConduit conduit,String folder)
   { super(conduit,folder);
     setLayout(new BorderLayout());
     setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10,10,10,10),BorderFactory.createLineBorder(Color.gray)));
     Hashtable table = new Hashtable(3);
     table.put("Settings",_filter);
     table.put("LoadAndSave",new Boolean(true));
     table.put("DeviceType", new Boolean(true));
     _proxy = _conduit.requestVisualProxy("clientui.filter.MultipleFilterPanel",table);
     ((JComponent)_proxy).setEnabled(false);
     _proxy.registerForEvent(2,this);
     _proxy.registerForEvent(0,this);
     _proxy.registerForEvent(10,this);
     _proxy.registerForEvent(9,this);
     add((JComponent)_proxy,BorderLayout.CENTER);
   }
}
