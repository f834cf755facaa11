// Stand-in for the Adobe AIR runtime's FRETypeMismatchException, which no registry serves.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception
{
	public FRETypeMismatchException() {}

	public FRETypeMismatchException( String message ) { super( message ); }
}
