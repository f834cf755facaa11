// Stand-in for the Adobe AIR runtime's FREBitmapData, which no registry serves: an ActionScript
// BitmapData whose pixels, 32-bit ARGB words in native byte order, are reachable between acquire
// and release.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREBitmapData extends FREObject
{
	private final int width;
	private final int height;
	private final ByteBuffer pixels;
	private boolean acquired;

	protected FREBitmapData( int width, int height, int fill )
	{
		super( null, "flash.display.BitmapData", null );
		this.width = width;
		this.height = height;
		pixels = ByteBuffer.allocate( width * height * 4 ).order( ByteOrder.nativeOrder() );
		for (int i = 0; i < width * height; i++) pixels.putInt( i * 4, fill );
	}

	/** fillColor holds the A, R, G and B bytes of the colour every pixel starts with. */
	public static FREBitmapData newBitmapData( int width, int height, boolean transparent, Byte[] fillColor )
			throws FREASErrorException, FREWrongThreadException
	{
		if (width <= 0 || height <= 0) throw new FREASErrorException( "invalid size" );
		int fill = 0;
		for (Byte b : fillColor) fill = (fill << 8) | (b & 0xff);
		if (!transparent) fill |= 0xff000000;
		return new FREBitmapData( width, height, fill );
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
		acquired = true;
	}

	public int getWidth() { checkAcquired(); return width; }

	public int getHeight() { checkAcquired(); return height; }

	public int getLineStride32() { checkAcquired(); return width; }

	public ByteBuffer getBits()
	{
		checkAcquired();
		return pixels.duplicate().order( ByteOrder.nativeOrder() );
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
		acquired = false;
	}

	private void checkAcquired()
	{
		if (!acquired) throw new IllegalStateException( "not acquired" );
	}

	@Override
	public String toString()
	{
		return "BitmapData(" + width + "x" + height + ")";
	}
}
