// Stand-in for ML Kit barcode scanning, whose decoder is a native Android library that cannot run here.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning
{
	public static BarcodeScanner getClient( BarcodeScannerOptions options )
	{
		return new BarcodeScanner( options );
	}
}
