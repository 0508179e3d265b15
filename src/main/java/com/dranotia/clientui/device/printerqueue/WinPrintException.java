/*
 * Carries the name of the failing method, an optional wrapped exception, a numeric error code and
 * message, and a combined detail text that becomes the base exception message.
 */
package com.dranotia.clientui.device.printerqueue;

public class WinPrintException extends Exception
{

	protected String _method;
	protected Exception _detail;
	protected int _errorCode;
	protected String _errorMessage;
	protected String _allDetails;

	public String getFailedMethod()
	{
		return _method;
	}

	public String getMessage()
	{
		// A wrapped exception's message wins; otherwise this is the allDetails text, which the
		// three-argument constructor leaves null.
		return (_detail != null) ? _detail.getMessage() : super.getMessage();
	}

	public String getErrorMessage()
	{
		return _errorMessage;
	}

	public WinPrintException(String method, Exception detail, int errorCode, String errorMessage,
			String allDetails)
	{
		super(allDetails);
		_method = method;
		_detail = detail;
		_errorCode = errorCode;
		_errorMessage = errorMessage;
		_allDetails = allDetails;
	}

	public WinPrintException(String method, int errorCode, String errorMessage)
	{
		this(method, null, errorCode, errorMessage, null);
	}
}
