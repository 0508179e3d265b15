/*
 * Caches ResourceBundles by name: the first request loads "prop/" plus the name for the default
 * locale, and later requests return that same bundle under a lock.
 */
package com.dranotia.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceBundleManager
{
   static Hashtable _bundles = new Hashtable(5,(float).75);

   public static ResourceBundle getResourceBundle(String bundleName)
   {
      synchronized (_bundles) {
	 if (!_bundles.containsKey(bundleName)) {
	    _bundles.put(bundleName, ResourceBundle.getBundle("prop/" + bundleName, Locale.getDefault()));
	 }
	 return (ResourceBundle)_bundles.get(bundleName);
      }
   }
}
