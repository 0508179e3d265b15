package com.dranotia.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;

/** 
 * MVPClassLoader is the Java Class Loader for this MVP application.
 * This class loader guarantees that all classes that start with "com.dranotia"
 * are loaded by this ClassLoader.
 */

public class MVPClassLoader extends URLClassLoader {
    public synchronized Class loadClass (String classname, boolean resolveIt)
	throws ClassNotFoundException {
	// Names starting "com.dranotia" are looked up only in this loader's URLs, not the parent first,
	// so these classes come from here even if the parent has them.
	if (classname.startsWith ("com.dranotia")){
	    Class c = findLoadedClass (classname);
	    if (c != null){
		return c;
	    }
	    else {
		// Checks findLoadedClass first so a class is not defined twice; resolveIt is not used on
		// this path.
		return super.findClass (classname);
	    }
	}
	else {
	    return super.loadClass (classname, resolveIt);
	}
    }
    
    protected PermissionCollection getPermissions (CodeSource codesource){
	PermissionCollection permissioncollection = super.getPermissions (codesource);
	// Every class from these URLs gets AllPermission.
	permissioncollection.add (new AllPermission ());

	return permissioncollection;
    }

    public MVPClassLoader (URL[] urls, ClassLoader loader){
	super (urls, loader);
    }
}
