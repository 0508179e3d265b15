package com.dranotia.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds settings parsed from bracketed property text as nested Hashtables, where a key followed by
 * "[" opens a child scope and "key=value" stores a String; _keys mirrors each scope's key list
 * under a "Root."-prefixed path.
 */
public class ConfigResource
{
	//the tree-structure that actually holds the settings
	//the root directive, essentially, is encapsulated in this Hashtable object reference
	Hashtable	_settings = new Hashtable(10);
	
	//this Hashtable holds "reference" tables that store the Enumeration of keys in their
	//scope. The keys in this hashtable are composed of the entire directive that has 
	//"trickled" down from the root--and the Root directive at that, at the root level. That
	//is, if the highest-level, or first "tier" key of the settings Hashtable were "GUI"
	//and the second-tier were "Debugging", and thirdtier were "level", the key setup would be 
	//like: Root.GUI.Debugging.level
	//This Hashtable is used by the getKeys() and getKeys(String..) methods for constant-time
	//access to the keys in a given directive scope.
	Hashtable	_keys = new Hashtable(50);
	
	//this variable is used by the dump(String) method for debugging/testing purposes
	int			_tabCount;
	
	public boolean containsKey(String key)
	{
		// Fast path via the scope index; otherwise walk the tree, joining the remaining segments
		// once a non-table is met, so a value key containing dots, like "a.b" inside scope X,
		// still matches "X.a.b".
		if( _keys.containsKey("Root." + key) )
		{
			return true;
		}
		else
		{
			Hashtable tmp = _settings;
			StringTokenizer  st = new StringTokenizer(key, ".");
			String directive = null;
			
			while( st.hasMoreTokens() ) 
			{
				directive = st.nextToken();

				if( tmp.containsKey(directive) && (tmp.get(directive) instanceof Hashtable))
				{
					tmp = (Hashtable)tmp.get(directive);
				}
				else
				{
					while(st.hasMoreTokens())
						directive += "." + st.nextToken();
					if( tmp.containsKey(directive) )	
						return true;
					else
						return false;
				}
			}
		}//--end else( tmp.containsKey(key))[test for key "long hand"]
		
		return false;
	}
	
	/**
	Returns the enumeration of keys at the given scope.
	*/
	public Enumeration getKeys(String resource)
	   throws MissingResourceException
	{
		Enumeration keys = null;

		if( _keys.containsKey("Root." + resource))
		{
            keys = ((Vector)_keys.get( "Root." + resource )).elements();
		}
		else
		{
			throw new MissingResourceException("Missing Resource: " + resource, 
				this.getClass().getName(), resource);
		}
		
		return keys;
	}
	
	/**
	Returns the keys at the root scope
	*/
	public Enumeration getKeys()
	{
		return 	((Vector)_keys.get( "Root" )).elements();	
	}

	public Hashtable getSettings(String resource)
		throws MissingResourceException
	{
		try
		{
			Hashtable tmp = _settings;
			StringTokenizer  st = new StringTokenizer(resource, ".");
			String directive = null;
			
			while( st.hasMoreTokens() ) 
			{
				directive = st.nextToken();

				if( !st.hasMoreTokens())
				{
					if( tmp.containsKey(directive) )
					{
						// Returns a deep copy of the nested tables so callers cannot change the
						// stored tree; the leaf Strings are shared.
						return getSettings((Hashtable)tmp.get(directive));
					}
				}
				else
				{
					tmp = (Hashtable)tmp.get(directive);
				}

			}//--end while( st.hasMoreTokens() ) 
		}
		catch(Exception e){}	//--if there's an error "ClassCastException" or "NullPointerException" then
								//--the value we're looking for can't be found, so throwing the exception
		throw new MissingResourceException("Missing Resource: " + resource,
				this.getClass().getName(), resource);
	}

	/**
	Returns the most specific value of the given directive--more specific being more deeply nested,
	i.e.:[
			[GUI]
			[GUI.Specific]
			[GUI.Specific.Value]
		  ]
	*/
	public String getValue(String resource)
	{
		Hashtable tmp = _settings;
		StringTokenizer  st = new StringTokenizer(resource, ".");
		String directive = null;

		while( st.hasMoreTokens() ) 
		{
			directive = st.nextToken();

			if( tmp.containsKey(directive) && (tmp.get(directive) instanceof Hashtable))
			{
			    tmp = (Hashtable)tmp.get(directive);
			}
			else
		   	{
		   		while(st.hasMoreTokens())
		   			directive += "." + st.nextToken();
		   		if( tmp.containsKey(directive) )
		   		{
		   			return (String)tmp.get(directive);
		   		}
		   		else
		   		{
		   			throw new MissingResourceException("Missing Resource: " + resource, 
							this.getClass().getName(), resource);
		   		}
		   	}
		}
		
		throw new MissingResourceException("Missing Resource: " + resource, 
				this.getClass().getName(), resource);
	}

	public void addResource(String propertyFile)
		throws IOException
	{
		DataInputStream dataInputStream = new DataInputStream(
			new BufferedInputStream(
				this.getClass().getResourceAsStream("/prop/" + propertyFile))); 
		// getFile() on a resource inside a jar yields a path no File can stat, so length() is 0
		// and the stream-only overload is used.
		File propFile = new File(this.getClass().getResource( "/prop/" + propertyFile).getFile());
		//--use the file length as the size to read when it is known
		if( propFile != null && propFile.length() > 0 )
		{
			addSettings(dataInputStream, propFile.length());
		}
		else
		{
			addSettings(dataInputStream);
		}
		dataInputStream.close();
	}
	
	public void addResource(String propertyFile, URLClassLoader cl)
		throws IOException
	{
		// A class loader takes resource names without the leading "/" that Class.getResource takes.
		DataInputStream dataInputStream = new DataInputStream(
			new BufferedInputStream(
				cl.getResourceAsStream("prop/" + propertyFile))); 
		File propFile = new File(cl.getResource( "prop/" +
            propertyFile).getFile());
		
		//--use the file length as the size to read when it is known
		if( propFile != null && propFile.length() > 0 )
		{
			addSettings(dataInputStream, propFile.length());
		}
		else
		{
			addSettings(dataInputStream);
		}
		dataInputStream.close();
	}
	
	public String toString()
	{
		return _settings.toString();
	}
	
	/**
	Dumps the contents of a given key, or, if null, dumps the entire settings hashtable
	*/
	public void dump(String key)
	{
		Enumeration keys = null;
		if(key == null)
		{
			keys = getKeys();
			// Starts at -1 so the increment before the loop puts top-level keys at zero indent.
			_tabCount = -1;
		}
		else
		{
			try
			{
				keys = getKeys(key);
			}
			catch(MissingResourceException mre)
			{
				//--this is a child key...
				for(int t = 0; t < _tabCount; t++ )
					System.out.print("   ");
				System.out.print(key.substring((key.lastIndexOf(".") > -1) ? key.lastIndexOf(".") + 1
					: 0, key.length()));
				System.out.print("=");
				System.out.println(getValue(key));
				return;
			}
		}
		
		if( key != null )
		{
			for(int t = 0; t < _tabCount; t++ )
				System.out.print("   ");
			System.out.println(key.substring((key.lastIndexOf(".") > -1) ? key.lastIndexOf(".") + 1
				: 0, key.length()));
			for(int t = 0; t < _tabCount; t++ )
				System.out.print("   ");
			System.out.println("[");
		}
		
		_tabCount++;
		
		while(keys.hasMoreElements())
		{
			String keyValue = (String)keys.nextElement();
			dump( (key == null) ? keyValue : key + "." + keyValue);
		}
		
		_tabCount--;
		
		if(key != null)
		{
			for(int t = 0; t < _tabCount; t++ )
				System.out.print("   ");
			System.out.println("]");
		}

	}
	
	private void addSettings(DataInputStream dis, long numBytesToRead)
		throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] byteReadBuffer = new byte[4096];
		int read;
		// The stream is read to its end whatever available() or numBytesToRead report.
		while( (read = dis.read(byteReadBuffer)) != -1 )
		{
			bytes.write(byteReadBuffer, 0, read);
		}
		buffer.append(new String(bytes.toByteArray()));

		// Delimiters are returned as tokens so readSettings can react to brackets, "=", "#" and
		// line ends; a key on one line and "=" on the next still pair up because lastToken carries
		// over.
		StringTokenizer st = new StringTokenizer(new String(buffer), "[]=#\n\r\t", true);

		//--parse the string tokens adding them to their correct scopes..
		readSettings(st, "Root", _settings);
	}
	
	private void addSettings(DataInputStream dis)
		throws IOException
	{
		// The size hint is not needed; the stream is read to its end.
		addSettings(dis, dis.available());
	}
	
	//--to support enumerations from the property files, going to
	//--make a list holding the relative groups as you go through
	//--the key/value pairs
	private void buildKeyTable(Hashtable settings, String keyName)
	{
		Enumeration keys = settings.keys();
		SortedLinkedList list = new SortedLinkedList();
		String key = null;
		Object value = null;
		
		while (keys.hasMoreElements())
		{
			key = (String)keys.nextElement();
			value = settings.get(key);
			list.add(key);
			
			if(value instanceof Hashtable)
			{
				buildKeyTable( (Hashtable)value, keyName + "." + key);
			}
		}
		
		_keys.put(keyName, new Vector(list));
	}
	
	private Hashtable getSettings(Hashtable htIn)
	{
		Hashtable htOut = new Hashtable(htIn.size());
		Enumeration keys = htIn.keys();
		
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			Object value = htIn.get(key);
			
			if(value instanceof Hashtable)
			{
				htOut.put(key, getSettings((Hashtable)value));
			}
			else
			{
				htOut.put(key,value);
			}
		}
		return htOut;
	}
	
	private void readSettings(StringTokenizer st, String keyName, 
		Hashtable settings)
	{
		String token = null;
		String value = null;
		String lastToken = "";
		Vector keys = null;
		
		if(_keys.containsKey(keyName))
		{
			keys = (Vector)_keys.get(keyName);
		}
		else
		{
			keys = new Vector(10, 10);
		}
		
		while( st.hasMoreTokens() ) 
		{
			token = st.nextToken();

			if( token.equals("[") )
			{
				Hashtable nextLevel = null;
				// Reopening a scope already seen, in the same or a later file, merges into the
				// existing table; it is cast to Hashtable, so a name first used for a plain value
				// fails here.
				if(settings.containsKey(lastToken))
				{
					nextLevel = (Hashtable)settings.get(lastToken);
				}
				else
				{
					nextLevel = new Hashtable(10);
					settings.put(lastToken, nextLevel);
					keys.addElement(lastToken);
				}
				
				readSettings(st, keyName + "." + lastToken, nextLevel);
			}
			else if( token.equals("]") )
			{
				// Returning on "]" hands the shared tokenizer back to the parent scope, which
				// continues after the closing bracket.
				break;
			}
			else if( token.equals("=") )
			{
				 // The value is the single token after "=", so it ends at the next delimiter; a
				 // value containing "#", "]", "[" or "=" is cut short there.
				 value = st.nextToken().trim();
				 
				 //--strip out leading and trailing double quotes if present...
				 if(value.length() > 0 && value.charAt(0) == '"' && value.charAt(value.length()
					- 1) == '"')
				 {
					value = value.substring(1, value.length() - 1);
				 }
				 settings.put(lastToken, value);
				 if(!keys.contains(lastToken))
				 {
				 	keys.addElement(lastToken);
				 }
			}
			else if( token.equals("#") )
			{
				//--we're at the beginning of a comment...loop through
				//--until next 'newline' character...
				while( st.hasMoreTokens() && ! (token.equals("\n") ||
					token.equals("\r")) )
				{
					token = st.nextToken();
				}
			}
			else if( ! (token.equals("\n") || token.equals("\r") || token.equals("\t")) )
			{
				// Whitespace-only tokens keep the previous key, so "GUI [" names the "GUI" scope
				// rather than a blank one.
				lastToken = (token.trim().length() > 0) ? token.trim() : lastToken;
				if(lastToken.length() > 0 && lastToken.charAt(0) == '"' && lastToken.charAt
					(lastToken.length() - 1) == '"')
				{
					lastToken = lastToken.substring(1, lastToken.length() - 1);
				}
			}
		}
		
		// Stored even when empty, so every opened scope, including "Root", is listed in _keys.
		_keys.put(keyName, keys);
	}

	public ConfigResource(String[] propertyFiles) 
		throws IOException
	{
		for(int i = 0; i < propertyFiles.length; i++ )
		{
			File propFile = new File(this.getClass().getResource( "/prop/" +
				propertyFiles[i] + ".properties").getFile());
			DataInputStream dataInputStream = new DataInputStream(
				new BufferedInputStream(
					this.getClass().getResourceAsStream("/prop/" +
					propertyFiles[i] + ".properties"))); 

			//--use the file length as the size to read when it is known
			if( propFile != null && propFile.length() > 0 )
			{
				addSettings(dataInputStream, propFile.length());
			}
			else
			{
				addSettings(dataInputStream);
			}
			
			dataInputStream.close();
		}
	}
	
	public ConfigResource(InputStream importedStream)
		throws IOException
	{
		DataInputStream dataInputStream = new DataInputStream(
			new BufferedInputStream(importedStream)); 

		addSettings(dataInputStream);
	}

	public ConfigResource(Hashtable settings)
	{
		_settings = settings;
		buildKeyTable(_settings, "Root");
	}
}
