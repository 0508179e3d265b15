package com.dranotia.clientui;

import java.util.Hashtable;

/**
 * A subclass of <code>OutputConduitException</code> for use in failed
 * getData operations.
 */
public class GetDataException extends OutputConduitException
{
   // holds the parameters of the data that could not be retrieved
   Hashtable _params;

   /**
    * Gets the parameters of the data that could not be retrieved.
    * 
    * @return the parameters of the data that could not be retrieved
    */
   public Hashtable getParams()
   {
      return _params;
   }

   /**
    * params may be null. It is returned exactly as stored.
    */
   public GetDataException(Hashtable params)
   {
      _params = params;
   }

   public GetDataException(Hashtable params, String extraInfo)
   {
      super (extraInfo);
      _params = params;
   }
}
