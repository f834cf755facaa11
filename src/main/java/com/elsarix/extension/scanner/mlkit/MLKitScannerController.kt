/*
 * Implements the ML Kit scanner backend: it reports camera support and camera permission state,
 * and starts scanning either as a full-screen ScannerActivity or as an MLKitScannerView embedded
 * in the current activity. Both scan modes share isScanning, which combines the activity flag with
 * the view's own state, so only one mode runs at a time. stopScan undoes whichever mode is active,
 * and onActivityResult routes the activity's return through it. Still bitmaps are decoded
 * separately, either blocking or asynchronously, using options saved by setScanBitmapOptions.
 */
package com.elsarix.extension.scanner.mlkit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import com.elsarix.core.ActivityStateListener
import com.elsarix.core.auth.Authorisation
import com.elsarix.core.utils.IActivityResultExtensionContext
import com.elsarix.extension.scanner.ActivityOptions
import com.elsarix.extension.scanner.CameraOptions
import com.elsarix.extension.scanner.ScannerController
import com.elsarix.extension.scanner.ScannerOptions
import com.elsarix.extension.scanner.ViewportOptions
import com.elsarix.extension.scanner.events.ScanBitmapEvent
import com.elsarix.extension.scanner.utils.Errors
import com.elsarix.extension.scanner.utils.Logger
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.json.JSONArray

/**
 * Registers no listeners itself; the controller owns at most one embedded view, which is created
 * lazily and discarded on stop.
 */
class MLKitScannerController( private val _extContext:IActivityResultExtensionContext )
	: ActivityStateListener(), ScannerController
{
	private val _auth = Authorisation( _extContext )
	private val _permissions = arrayOf( Manifest.permission.CAMERA )

	// Set when ScannerActivity is launched and cleared only by stopScan, which also runs when the
	// activity returns.
	private var _scanActivityInProgress  = false
	private var _scannerView : MLKitScannerView? = null
	private var _scannerOptions : ScannerOptions? = null




	///////////////////////////////////////////////////////////////////////////
	//
	//  Fixed values
	//
	override fun getVersion() :String
	{
		return "17.3.0"
	}

	override fun getAlgorithm() :String
	{
		return "mlkit"
	}



	///////////////////////////////////////////////////////////////////////////
	//
	//  Initialisation
	//
	override fun isSupported(): Boolean
	{
		return isCameraAvailable()
	}


	override fun isCameraAvailable(): Boolean
	{
		return _extContext.activity.packageManager.hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY );
	}


	override fun dispose()
	{
		stopScan()
	}




	///////////////////////////////////////////////////////////////////////////
	//
	//  Authorisation
	//
	override fun authorisationStatus() :String
	{
		Logger.d( TAG, "authorisationStatus()" )
		if (_permissions.isEmpty())
			return "unknown"

		if (_auth.hasPermissions( _permissions ))
			return "authorised"

		// Checked in this order: granted wins first, then the rationale case splits into denied or
		// should_explain, and a remaining partial denial is still reported as denied.
		if (_auth.shouldExplainPermissions( _permissions ))
		{
			if (_auth.allDenied( _permissions ))
				return "denied"

			return "should_explain"
		}

		if (_auth.someDenied( _permissions ))
			return "denied"

		return "not_determined"
	}


	override fun hasAuthorisation() :Boolean
	{
		Logger.d( TAG, "hasAuthorisation()" )
		return _auth.hasPermissions( _permissions )
	}


	override fun requestAuthorisation() :Boolean
	{
		Logger.d( TAG, "requestAuthorisation()" )
		return _auth.requestPermissions( _permissions )
	}





	/////////////////////////////////////////////////////////////////////
	//
	//  Scanning
	//
	override fun isScanning() :Boolean
	{
		if (_scannerView != null)
			// True while the scan activity runs or while the embedded view still has its preview
			// attached.
			return _scanActivityInProgress || (_scannerView != null && _scannerView!!.isScanning())
		return _scanActivityInProgress
	}




	/////////////////////////////////////////////////////////////////////
	//
	//  Scanning Activity
	//
	override fun startScanActivity( scannerOptions :ScannerOptions,
	                                activityOptions :ActivityOptions,
	                                cameraOptions :CameraOptions
	) :Boolean
	{
		Logger.d( TAG, "startScanActivity( )" )
		var success = false
		// Refuses to start while either mode is already scanning and returns false.
		if (isSupported() && !isScanning())
		{
			success = true
			// The flag is raised before launch so a second start call is rejected at once.
			_scanActivityInProgress = true

			val intent = Intent( _extContext.activity, ScannerActivity::class.java )

			activityOptions.applyToIntent( intent )
			scannerOptions.applyToIntent( intent )
			cameraOptions.applyToIntent( intent )

			// Overlay and extension context are handed to ScannerActivity through static setters,
			// not through the intent extras.
			ScannerActivity.setOverlay( activityOptions.overlay )
			ScannerActivity.setExtensionContext( _extContext )

			// The result comes back through onActivityResult under RC_SCAN_ACTIVITY.
			_extContext.activity.startActivityForResult( intent, RC_SCAN_ACTIVITY )
		}
		return success
	}


	/////////////////////////////////////////////////////////////////////
	//
	//  Scanning Viewport
	//
	override fun startScanInViewport( scannerOptions :ScannerOptions?,
	                                  viewportOptions :ViewportOptions?,
	                                  cameraOptions :CameraOptions?
	) :Boolean
	{
		Logger.d( TAG, "startScanInViewport()" )
		if (isSupported() && !isScanning())
		{
			// Options are read only when no view exists; their nulls throw here. A view kept after
			// a failed start reuses its original options.
			if (_scannerView == null) {
				_scannerView = MLKitScannerView( _extContext, scannerOptions!!, viewportOptions!!, cameraOptions!! )
			}
			return _scannerView?.startScan() ?: false
		}
		return false
	}



	override fun setScanViewport( frame :Rect? ) :Boolean
	{
		// A null frame throws here, before any scanning check.
		Logger.d( TAG, "setScanViewport( %s )", frame!!.toShortString() )
		if (isSupported() && isScanning())
		{
			// Only the embedded view has a viewport; during an activity scan this returns false.
			return _scannerView?.setScanViewport(frame) ?: false
		}
		return false
	}




	/////////////////////////////////////////////////////////////////////
	//
	//  Stop scanning
	//
	override fun stopScan() :Boolean
	{
		Logger.d( TAG, "stopScan()" )
		var success = false
		if (isSupported() && isScanning())
		{
			// The activity branch is checked first. The activity is stopped by a broadcast, and
			// setPackage limits delivery to this app's own package.
			if (_scanActivityInProgress)
			{
				// trigger the stop scan action using an intent
				_scanActivityInProgress = false
				val intent =
					Intent( "com.elsarix.extension.scanner.mlkit.stop_scan" )
				intent.setPackage( _extContext.activity.packageName )
				_extContext.activity.sendBroadcast( intent )
				_extContext.dispatchEvent( "scanner:stopped", "{}" )
				success = true
			}
			else if (_scannerView != null)
			{
				success = _scannerView?.stopScan() ?: false

				// remove the view
				_scannerView?.dispose()
				_scannerView = null
			}
		}
		return success
	}



	///////////////////////////////////////////////////////////////////////////
	//
	//		Scanning Bitmaps
	//
	override fun setScanBitmapOptions( scannerOptions :ScannerOptions )
	{
		Logger.d( TAG, "setScanBitmapOptions()" )
		// Read by scanBitmap and scanBitmapAsync; until it is set, both decode with no saved
		// options.
		_scannerOptions = scannerOptions
	}


	override fun scanBitmap( bitmap :Bitmap? ) :JSONArray
	{
		val results = JSONArray()
		// Decoded as scanBitmapAsync decodes. The task is awaited on the thread that completes it,
		// so this may be called on the main thread.
		val scanner = BarcodeScanning.getClient( MLKitUtils.barcodeScannerOptions( _scannerOptions ) )
		// Rotation is passed as 0, so the bitmap must already be upright.
		val task = scanner.process( InputImage.fromBitmap( bitmap!!, 0 ) )
		val done = CountDownLatch( 1 )
		task.addOnCompleteListener( { it.run() } ) { done.countDown() }
		done.await()
		// The scanner is closed before the results are read. Reading the result of a failed task
		// throws instead of returning an empty array.
		scanner.close()
		for (barcode in task.result) {
			results.put( MLKitUtils.barcodeToJSON( barcode ) )
		}
		return results
	}


	// Returns an identifier at once; the later scanBitmapComplete or scanBitmapError event carries
	// the same identifier so the caller can match it to this request.
	override fun scanBitmapAsync(bitmap: Bitmap): String {
		Logger.d(TAG, "scanBitmapAsync()")
		val identifier = UUID.randomUUID().toString()
		try {
			val image = InputImage.fromBitmap(bitmap, 0)
			// With no saved options the list stays empty and only the fixed first argument goes to
			// setBarcodeFormats. Symbologies that map to -1 are dropped.
			var formats = ArrayList<Int>(0)
			_scannerOptions?.let { options ->
				formats = ArrayList()
				for( s in options.symbologies ) {
					val format = MLKitUtils.symbologyToBarcodeFormat(s)
					if (format != -1) {
						formats.add(format)
					}
				}
			}
			val barcodeOptions = BarcodeScannerOptions.Builder()
				.setBarcodeFormats(0, *formats.toIntArray())
				.build()
			val scanner = BarcodeScanning.getClient(barcodeOptions)
			// The completion listener closes the scanner after both success and failure.
			scanner.process(image)
				.addOnCompleteListener { scanner.close() }
				.addOnSuccessListener { barcodes: List<Barcode> ->
					val jsonArray = JSONArray()
					for (barcode in barcodes) {
						Logger.d(TAG, "Barcode value: " + barcode.displayValue)
						jsonArray.put(MLKitUtils.barcodeToJSON(barcode))
					}
					_extContext.dispatchEvent(
						"scanner:scanBitmapComplete",
						ScanBitmapEvent.formatForEvent(identifier, jsonArray)
					)
				}
				.addOnFailureListener { e: Exception ->
					Logger.d(TAG, "Error processing image", e)
					_extContext.dispatchEvent(
						"scanner:scanBitmapError",
						ScanBitmapEvent.formatForErrorEvent(identifier, e.message, 0)
					)
				}

		} catch (e: Exception) {
			// Synchronous failures, such as building the image, are reported through the same
			// error event, and the identifier is still returned.
			Errors.handleException( e )
			_extContext.dispatchEvent(
				"scanner:scanBitmapError",
				ScanBitmapEvent.formatForErrorEvent(identifier, e.message, 0)
			)
		}
		return identifier
	}




	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Activity Result
	//

	override fun onActivityResult( requestCode :Int, resultCode :Int, intent :Intent? )
	{
		when (requestCode) {
			RC_SCAN_ACTIVITY -> {
				// Any return from the scan activity, whatever the result code, is treated as the
				// end of the scan.
				stopScan()
			}
		}
	}


	companion object
	{

		private const val TAG = "MLKitScannerController"

		// Only needs to be unique among request codes handled by this activity's result listeners.
		private const val RC_SCAN_ACTIVITY = 9434521

	}

}
