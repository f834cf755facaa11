package com.elsarix.core.utils;

import android.graphics.Bitmap;

import com.adobe.fre.FREBitmapData;

import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class FREImageUtils
{
	/**
	 * Copies the pixels of an ActionScript BitmapData, 32-bit ARGB words in native byte order,
	 * row by row into a new ARGB_8888 Bitmap.
	 */
	public static Bitmap getFREObjectAsBitmap( FREBitmapData bitmapData ) throws Exception
	{
		bitmapData.acquire();
		try
		{
			int width = bitmapData.getWidth();
			int height = bitmapData.getHeight();
			int stride = bitmapData.getLineStride32();
			IntBuffer bits = bitmapData.getBits().order( ByteOrder.nativeOrder() ).asIntBuffer();
			int[] row = new int[ width ];
			Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			for (int y = 0; y < height; y++)
			{
				bits.position( y * stride );
				bits.get( row );
				bitmap.setPixels( row, 0, width, 0, y, width, 1 );
			}
			return bitmap;
		}
		finally
		{
			bitmapData.release();
		}
	}
}
