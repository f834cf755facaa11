/*
 * Lists what a scanner implementation must offer: support and version queries, permission status
 * and requests, a scan in its own activity or in a viewport over the app, and bitmap scans done at
 * once or in the background.
 */
package com.elsarix.extension.scanner;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.json.JSONArray;

/**
 * What ScannerContext asks of a scanner implementation.
 */
public interface ScannerController
{
	String getVersion();

	String getAlgorithm();

	boolean isSupported();

	boolean isCameraAvailable();

	void dispose();


	String authorisationStatus();

	boolean hasAuthorisation();

	boolean requestAuthorisation();


	boolean isScanning();

	boolean startScanActivity( ScannerOptions scannerOptions, ActivityOptions activityOptions, CameraOptions cameraOptions );

	boolean startScanInViewport( ScannerOptions scannerOptions, ViewportOptions viewportOptions, CameraOptions cameraOptions );

	boolean setScanViewport( Rect frame );

	boolean stopScan();


	void setScanBitmapOptions( ScannerOptions scannerOptions );

	JSONArray scanBitmap( Bitmap bitmap );

	String scanBitmapAsync( Bitmap bitmap );
}
