// Stand-in for ML Kit barcode scanning, whose decoder is a native Android library that cannot run here: it hands the decoding to ZXing.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BarcodeScanner
{
	private static final Object[][] FORMATS = {
			{ Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128 }, { Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39 },
			{ Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93 }, { Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR },
			{ Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX }, { Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13 },
			{ Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8 }, { Barcode.FORMAT_ITF, BarcodeFormat.ITF },
			{ Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE }, { Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A },
			{ Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E }, { Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417 },
			{ Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC } };

	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>( DecodeHintType.class );
	private boolean closed;

	BarcodeScanner( BarcodeScannerOptions options )
	{
		Set<BarcodeFormat> formats = EnumSet.noneOf( BarcodeFormat.class );
		for (Object[] f : FORMATS)
		{
			if (options.getBarcodeFormats() == 0 || (options.getBarcodeFormats() & (Integer) f[0]) != 0) formats.add( (BarcodeFormat) f[1] );
		}
		hints.put( DecodeHintType.POSSIBLE_FORMATS, formats );
		hints.put( DecodeHintType.TRY_HARDER, Boolean.TRUE );
	}

	/** Decodes at once; the task's listeners run on the main thread, as ML Kit's do. */
	public Task<List<Barcode>> process( InputImage image )
	{
		if (closed) return Tasks.forException( new IllegalStateException( "scanner closed" ) );
		List<Barcode> barcodes = new ArrayList<Barcode>();
		try
		{
			for (Result result : new GenericMultipleBarcodeReader( new MultiFormatReader() ).decodeMultiple( bitmap( image ), hints ))
			{
				// Only the format and ZXing's text are kept, unlike ML Kit's Barcode, which also
				// gives a bounding box, corner points and parsed contents.
				barcodes.add( new Barcode( format( result.getBarcodeFormat() ), result.getText() ) );
			}
		}
		catch (NotFoundException e)
		{
			// no code in the image
		}
		catch (RuntimeException e)
		{
			return Tasks.forException( e );
		}
		return Tasks.forResult( barcodes );
	}

	public void close()
	{
		closed = true;
	}

	private static BinaryBitmap bitmap( InputImage image )
	{
		LuminanceSource source;
		Bitmap bitmap = image.getBitmapInternal();
		if (bitmap != null)
		{
			int[] pixels = new int[ image.getWidth() * image.getHeight() ];
			bitmap.getPixels( pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
			source = new RGBLuminanceSource( image.getWidth(), image.getHeight(), pixels );
		}
		else
		{
			source = new PlanarYUVLuminanceSource( image.getByteArray(), image.getWidth(), image.getHeight(),
					0, 0, image.getWidth(), image.getHeight(), false );
		}
		return new BinaryBitmap( new HybridBinarizer( source ) );
	}

	private static int format( BarcodeFormat format )
	{
		for (Object[] f : FORMATS)
		{
			if (f[1] == format) return (Integer) f[0];
		}
		return Barcode.FORMAT_UNKNOWN;
	}
}
