// Stand-in for the Adobe AIR runtime's FREByteArray, which no registry serves: an ActionScript
// ByteArray whose bytes are reachable between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;

/**
 * Keeps the bytes in a Java array that acquire wraps and release drops; length is read and resized
 * through properties. In this stub, newByteArray, acquire and release never throw
 * FREWrongThreadException, unlike AIR, which throws it when they are called off the thread running
 * the extension function.
 */
public class FREByteArray extends FREObject
{
	private byte[] data = new byte[0];
	private ByteBuffer bytes;

	protected FREByteArray()
	{
		super( null, "flash.utils.ByteArray", null );
	}

	public static FREByteArray newByteArray() throws FREWrongThreadException
	{
		return new FREByteArray();
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
		bytes = ByteBuffer.wrap( data );
	}

	public ByteBuffer getBytes()
	{
		if (bytes == null) throw new IllegalStateException( "not acquired" );
		return bytes;
	}

	public long getLength()
	{
		return data.length;
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
		bytes = null;
	}

	@Override
	public FREObject getProperty( String name ) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREWrongThreadException
	{
		return "length".equals( name ) ? newObject( data.length ) : super.getProperty( name );
	}

	@Override
	public void setProperty( String name, FREObject value ) throws FRETypeMismatchException,
			FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException
	{
		if (!"length".equals( name ))
		{
			super.setProperty( name, value );
			return;
		}
		if (bytes != null) throw new FREASErrorException( "length set while acquired" );
		data = java.util.Arrays.copyOf( data, value.getAsInt() );
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder( "ByteArray[" );
		for (int i = 0; i < data.length; i++) s.append( i > 0 ? " " : "" ).append( String.format( "%02x", data[i] ) );
		return s.append( ']' ).toString();
	}
}
