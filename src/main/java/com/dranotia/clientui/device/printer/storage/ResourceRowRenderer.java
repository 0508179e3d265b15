/*
 * Holds one resource file as four strings and serves three of them as table cells: name, size and
 * a localized type. The file id is never displayed; FinalChoicePanel reads it with the size to
 * build its id=size entries.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedTableRenderer;

class ResourceRowRenderer implements SortedTableRenderer {

   public void setValue(int index,Object value){}

   public Class getColumnClass(int columnIndex) {return String.class;}

   public Object getValue(int index){
      String retval = "";

      switch(index){

         case 0:retval = _resourceFileName;break;
         case 1:retval = _resourceFileSize;break;
         // The type text is looked up in the Label bundle, so _resourceType must be a key there;
         // indexes beyond 2 give an empty string.
         case 2:retval = LabelResourceManager.getLabelResource("Label").getString(_resourceType);break;

      }
      return retval;
   }

   public boolean isEditable(int index){return false;}

   ResourceRowRenderer(String fileId,String resourceFileName,String resourceFileSize,String resourceType){

      _fileId = fileId;
      _resourceFileName = resourceFileName;
      _resourceFileSize = resourceFileSize;
      _resourceType = resourceType;

   }

   public String getFileId(){return this._fileId;}
   public String getResourceFileName(){return this._resourceFileName;}
   public String getResourceFileSize(){return this._resourceFileSize;}
   public String getResourceType(){return this._resourceType;}

   private String _fileId;
   private String _resourceFileName;
   private String _resourceFileSize;
   private String _resourceType;
}
