// Stand-in for the Adobe AIR runtime's FRENoSuchNameException, which no registry serves.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception
{
	public FRENoSuchNameException() {}

	public FRENoSuchNameException( String message ) { super( message ); }
}
