/*
 * Base panel for one way of populating a folder. Subclasses turn their settings into a filter list
 * and read them back from a shared list, starting at a given index and returning the index where
 * they stopped.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;

import core.ListElem;

public abstract class FolderPopulation extends MVPanel
{
   boolean _active = false;
   String _folder;

   /**
    * Calls onActivate on the first call only; later calls do nothing.
    */
   protected void activate()
   { if (!_active)
     { onActivate();
       _active = true;
     }
   }

   protected abstract ListElem getFilter();
   protected boolean isComplete()
   { return true;
   }
   protected void onActivate()
   { }
   protected abstract int setFilter(ListElem data, int startIndex);

   protected void setFolder(String folder) throws OutputConduitException
   { _folder = folder;
   }

   protected FolderPopulation(OutputConduit conduit,String folder)
   { super(conduit);
     _folder = folder;
   }
}
