/*
 * Caches one ConfigResource per set of property-file names, so repeated requests for the same
 * files share one loaded object; the check, creation and lookup all run under a lock on the cache.
 */
package com.dranotia.util;

import java.io.IOException;
import java.util.Hashtable;

public class ConfigResourceManager
{
	static Hashtable _resources;
	
	public static ConfigResource getConfigResource(String resourceFile)
	{
		return getConfigResource(new String[] { resourceFile });
	}
	
	public static ConfigResource getConfigResource(String[] resourceFiles)
	{
		if(_resources == null)
		{
			_resources = new Hashtable(5, 0.75f);
		}
		
		StringBuffer b = new StringBuffer();
		
		for(int i = 0; i < resourceFiles.length; i++ )
			b.append(resourceFiles[i]);
			
		// The key is the file names joined with no separator, so {"a", "b"} gives "ab".
		String key = b.toString();
		
		ConfigResource result = null;
		
		synchronized(_resources)
		{
			if(! _resources.containsKey(key) )
			{
				try
				{
					_resources.put( key, new ConfigResource(resourceFiles ) );
				}
				catch(IOException e)
				{
					// Nothing is stored on failure, so the caller gets null and a later call tries
					// again.
					System.err.println("Error creating ConfigResource (" + key +
						"): " + e.getMessage());
				}
			}
		
			result = (ConfigResource)_resources.get( key );
		}
		
		return result;
	}
}
