// Stand-in for the Adobe AIR runtime's FREASErrorException, which no registry serves.
package com.adobe.fre;

public class FREASErrorException extends Exception
{
	public FREASErrorException() {}

	public FREASErrorException( String message ) { super( message ); }
}
