package com.dranotia.clientui.device.printerqueue;

import java.io.File;
import java.util.ArrayList;

/**
 * Static facade over native print-queue functions; every public method forwards to one native
 * call.
 */
public final class WinPrintManager
{
	/**
	 * The library is loaded when the class is first used, relative to the working directory at
	 * that moment; if the file is missing, loading fails and the class cannot be initialized.
	 */
	static
	{
		//The native library lives in the lib directory below
		//  the current working directory.
		String pathToLibrary = System.getProperty("user.dir")
			+ File.separator + "lib" + File.separator + System.mapLibraryName("LexQueues");

		//Load the DLL for use.
		Runtime.getRuntime().load(pathToLibrary);
	}

//  Native Methods - begin
	private static native boolean LoginUser(String user, String pwd, String domain)
		throws	WinPrintException;
	private static native String [] EnumDomains()
		throws	WinPrintException;
	private static native ArrayList EnumServers(String computer)
		throws	WinPrintException;
	private static native ArrayList EnumPrinters(String computer)
		throws	WinPrintException;
	private static native String [] EnumPortMonitors(String computer)
		throws	WinPrintException;
	private static native String [] EnumPrintDrivers(String computer)
		throws	WinPrintException;
	private static native ArrayList EnumPorts(String computer)
		throws	WinPrintException;
	private static native ArrayList CreatePrinters(ArrayList printers)
		throws	WinPrintException;
	private static native ArrayList RemovePrinters(ArrayList printers)
		throws	WinPrintException;
	private static native String[] QueryInstallableDrivers(String driverPath)
		throws	WinPrintException;
	private static native ArrayList GetDriverDetails(String driverPath,
		String[] driverNames)
		throws	WinPrintException;
//  Native Methods - end

//  Public Methods - begin
	//Enumerate the available domains on the network and return a [] of
	//       the domain names to the caller (client application).
	public static String[] getAllDomains()
		throws WinPrintException
	{
		return EnumDomains();
	}

	//Enumerate the available servers in the supplied network domain.
	public static ArrayList getAllServers(String theDomain)
		throws WinPrintException
	{
		return EnumServers(theDomain);
	}

	//Enumerate the available print queues on the supplied server.
	public static ArrayList getAllPrinters(String theComputer)
		throws WinPrintException
	{
		return EnumPrinters(theComputer);
	}

	//Enumerate the available port monitors on the supplied server.
	public static String[] getAllPortMonitors(String theComputer)
		throws WinPrintException
	{
		return EnumPortMonitors(theComputer);
	}

	//Enumerate the available print drivers on the supplied server.
	public static String[] getAllPrintDrivers(String theComputer)
		throws WinPrintException
	{
		return EnumPrintDrivers(theComputer);
	}

	//Enumerate the available ports on the supplied server.
	public static ArrayList getAllPorts(String theComputer)
		throws WinPrintException
	{
		return EnumPorts(theComputer);
	}

	//Create the supplied printer queues.
	public static ArrayList createPrinters(ArrayList printers)  throws WinPrintException
	{
		//If the printers parameter is null, throw an exception.
		if (printers == null)
			throw new NullPointerException("The array list of the print objects is a null object.");
		return CreatePrinters(printers);
	}

	//Remove the supplied printer queues.
	public static ArrayList removePrinters(ArrayList printers)  throws WinPrintException
	{
		//If the printers parameter is null, throw an exception.
		if (printers == null)
			throw new NullPointerException("The array list of the print objects is a null object.");

		//Call the native method to remove the supplied print objects.
		return RemovePrinters(printers);
	}

	//Obtain the names of the print drivers in the supplied driverPath directory.
	public static String[] getAllInstallableDrivers(String driverPath)
		throws WinPrintException
	{
		//If the driverPath parameter is null, throw an exception.
		if (driverPath == null)
			throw new NullPointerException("The driver path name is a null object.");

		//Call the native method to obtain all the available print drivers.
		return QueryInstallableDrivers(driverPath);
	}

	/**
	 * Unlike the other list methods, neither argument is checked for null before the native call.
	 */
	public static ArrayList getDriverDetails(
		String driverFilePath, String[] driverNames)
		throws WinPrintException
	{
		//Call the native method to obtain all the details on the supplied drivers.
		return GetDriverDetails(driverFilePath, driverNames);
	}
	/**
	 * Wraps the native result in a new Boolean object on every call rather than reusing a shared
	 * instance.
	 */
	public static Boolean authenticateUser(String theDomain, String theUser, String thePwd)
		throws WinPrintException
	{
		return new Boolean(LoginUser(theUser, thePwd, theDomain));
	}

//  Public Methods - end

}
