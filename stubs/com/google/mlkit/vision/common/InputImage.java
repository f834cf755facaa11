// Stand-in for ML Kit barcode scanning, whose decoder is a native Android library that cannot run here: an image to scan, as an Android Bitmap or an NV21 camera frame.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage
{
	public static final int IMAGE_FORMAT_NV21 = 17;

	private final Bitmap bitmap;
	private final byte[] data;
	private final int width;
	private final int height;

	private InputImage( Bitmap bitmap, byte[] data, int width, int height )
	{
		this.bitmap = bitmap;
		this.data = data;
		this.width = width;
		this.height = height;
	}

	/** Rotation is accepted as ML Kit takes it; the decoder reads codes in any orientation. */
	public static InputImage fromBitmap( Bitmap bitmap, int rotationDegrees )
	{
		return new InputImage( bitmap, null, bitmap.getWidth(), bitmap.getHeight() );
	}

	public static InputImage fromByteArray( byte[] byteArray, int width, int height, int rotationDegrees, int format )
	{
		if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException( "only NV21 frames are read" );
		return new InputImage( null, byteArray, width, height );
	}

	public Bitmap getBitmapInternal()
	{
		return bitmap;
	}

	public byte[] getByteArray()
	{
		return data;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
