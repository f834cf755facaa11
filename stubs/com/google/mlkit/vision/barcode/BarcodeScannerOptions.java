// Stand-in for ML Kit barcode scanning, whose decoder is a native Android library that cannot run here: the formats to look for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions
{
	private final int formats;

	private BarcodeScannerOptions( int formats )
	{
		this.formats = formats;
	}

	/** A bit set of Barcode.FORMAT_ values; 0 is every format. */
	public int getBarcodeFormats()
	{
		return formats;
	}

	public static class Builder
	{
		private int formats;

		public Builder setBarcodeFormats( int format, int... moreFormats )
		{
			formats = format;
			for (int f : moreFormats) formats |= f;
			return this;
		}

		public BarcodeScannerOptions build()
		{
			return new BarcodeScannerOptions( formats );
		}
	}
}
