/*
 * Runs a live barcode scan inside the host activity: it adds a ScannerCameraPreview to the
 * activity's content view, opens the rear or front camera, and passes each preview frame to an ML
 * Kit BarcodeScanner. Every decoded code becomes a scanner:code:found event. The view registers
 * for activity lifecycle callbacks on construction; a pause releases the camera, and a resume
 * reopens it while the preview is still attached. Scanning state is simply whether a preview
 * exists, and stopScan tears down the scanner, camera and view in that order.
 */
package com.elsarix.extension.scanner.mlkit

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elsarix.core.ActivityStateListener
import com.elsarix.core.utils.IActivityResultExtensionContext
import com.elsarix.extension.scanner.CameraOptions
import com.elsarix.extension.scanner.ScannerOptions
import com.elsarix.extension.scanner.ViewportOptions
import com.elsarix.extension.scanner.events.ExtensionEvent
import com.elsarix.extension.scanner.events.ScannerEvent
import com.elsarix.extension.scanner.utils.Errors
import com.elsarix.extension.scanner.utils.Logger
import com.elsarix.extension.scanner.view.ScannerCameraPreview
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class MLKitScannerView(
	private val _extContext: IActivityResultExtensionContext,
	private val _scannerOptions: ScannerOptions,
	private val _viewportOptions: ViewportOptions,
	private val _cameraOptions :CameraOptions
) : ActivityStateListener(), Camera.PreviewCallback {
	private var _preview : ScannerCameraPreview? = null
	private var _camera : Camera? = null
	private var _barcodeScanner: BarcodeScanner? = null
	private var _previewing = false
	/**
	 * Runs on the main looper and drives the repeating autofocus loop.
	 */
	private val _autoFocusHandler = Handler(Looper.getMainLooper())





	init {
		_extContext.registerActivityStateListener(this)
	}



	override fun onPause() {
		stopCameraPreview()
	}


	override fun onResume() {
		// Reopens the camera only if a pause released it while the preview stayed attached.
		if (isScanning() && _camera == null) startCameraPreview()
	}



	/**
	 * Must be called once the view is discarded; otherwise it keeps receiving lifecycle callbacks.
	 */
	public fun dispose() {
		_extContext.unregisterActivityStateListener(this)
		this.stopScan()
	}



	/**
	 * Scanning is tied to the preview view, not the camera, so it stays true while the preview is
	 * attached, also while the camera is released in the background.
	 */
	fun isScanning() :Boolean {
		return _preview != null
	}



	fun startScan() :Boolean {
		try {
			if (!isScanning()) {
				var formats = ArrayList<Int>(0)
				_scannerOptions.symbologies?.let { symbologies ->
					formats = ArrayList()
					for( s in symbologies ) {
						val format = MLKitUtils.symbologyToBarcodeFormat(s)
						if (format != -1) {
							formats.add(format)
						}
					}
				}
				val barcodeOptions = BarcodeScannerOptions.Builder()
					.setBarcodeFormats(0, *formats.toIntArray())
					.build()
				_barcodeScanner = BarcodeScanning.getClient(barcodeOptions)
				_preview = ScannerCameraPreview(
					_extContext.activity,
					this,
					autoFocusCB,
					_cameraOptions.torchMode
				)
				_preview?.setZOrderMediaOverlay(true)
				_preview?.setZOrderOnTop(true)
				// The stored frame must be non-null here, because setScanViewport dereferences it.
				setScanViewport(_viewportOptions.frame)

				val rootView = _extContext.activity.findViewById<ViewGroup>(android.R.id.content)
				rootView.addView(_preview)
				// The preview is attached to android.R.id.content before the camera opens.
				startCameraPreview()
				// A camera that could not be opened stopped the scan.
				if (!isScanning()) return false
				_extContext.dispatchEvent( "scanner:start", "{}" )
			}
			return true
		}
		catch (e:Exception) {
			Errors.handleException( e )
		}
		return false
	}




	fun stopScan() :Boolean {
		Logger.d(TAG, "stopScan()")
		var success = false
		// Returns false and dispatches nothing when no preview exists, so repeated calls are
		// harmless.
		if (isScanning()) {
			// Closing the scanner first makes later preview frames find no scanner and be ignored.
			_barcodeScanner?.close()
			_barcodeScanner = null

			stopCameraPreview()

			_preview?.let { preview ->
				if (preview.parent != null) {
					(preview.parent as ViewGroup).removeView(_preview)
				}
			}
			_preview = null
			_extContext.dispatchEvent( "scanner:stopped", "{}" )
			success = true
		}
		return success
	}




	fun setScanViewport( viewport :Rect? ) :Boolean
	{
		Logger.d(TAG, "setScanViewport( %s )", viewport!!.toShortString() )
		try
		{
			// Stored even when no preview exists yet, so the next startScan applies it.
			_viewportOptions.frame = viewport
			_preview?.let { preview ->
				val layoutParams = FrameLayout.LayoutParams(viewport.width(), viewport.height(), 0)
				layoutParams.leftMargin = viewport.left
				layoutParams.topMargin = viewport.top
				preview.setLayoutParams(layoutParams)
			}
			return true
		}
		catch (e: Exception)
		{
			Errors.handleException( e )
		}
		return false
	}



	private val doAutoFocus = Runnable {
		Logger.d(TAG, "doAutoFocus()")
		// Both the null check and the flag matter: once stopCameraPreview clears them, a callback
		// posted earlier does nothing and the loop ends.
		if (_camera != null && _previewing) {
			_camera?.autoFocus( autoFocusCB )
		}
	}


	var autoFocusCB :Camera.AutoFocusCallback = Camera.AutoFocusCallback { success, camera ->
		Logger.d(TAG, "onAutoFocus( %b )", success)
		// Each finished focus schedules the next attempt 3000 ms later, so focusing repeats for as
		// long as the preview runs.
		_autoFocusHandler.postDelayed(doAutoFocus, 3000)
	}




	private fun startCameraPreview()
	{
		if (_preview != null)
		{
			try
			{
				// Cleared first so that a failed or skipped open leaves no stale camera behind.
				_camera = null
				val cameraId = getCameraId()
				if (cameraId >= 0) {
					_camera = Camera.open( cameraId )
				}
				if (_camera == null)
				{
					// No matching camera ends the whole scan, which startScan detects through
					// isScanning.
					stopScan()
					return
				}

				val cameraInfo = Camera.CameraInfo()
				Camera.getCameraInfo( cameraId, cameraInfo )
				_preview?.setCamera( _camera, cameraInfo )
				_preview?.showSurfaceView()
				_previewing = true
			}
			catch (e: Exception)
			{
				Errors.handleException( e )
				stopScan()
			}
		}
	}



	private fun getCameraId() :Int
	{
		val numberOfCameras = Camera.getNumberOfCameras()
		for (cameraId in 0 until numberOfCameras)
		{
			val cameraInfo = Camera.CameraInfo()
			Camera.getCameraInfo( cameraId, cameraInfo )
			// Returns the first camera whose facing matches "rear" or "front". Any other option
			// value matches nothing and gives -1.
			if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK &&
				 _cameraOptions.camera == "rear") ||
				(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT &&
				 _cameraOptions.camera == "front"))
			{
				return cameraId
			}
		}
		return -1
	}



	private fun stopCameraPreview()
	{
		if (_preview != null)
		{
			try
			{
				// Does nothing without an open camera, so pause followed by stopScan releases the
				// camera only once.
				if (_camera != null)
				{
					// The preview is detached and the preview callback cleared before release, so
					// no frame arrives for a released camera.
					_preview?.setCamera( null, null )
					_camera?.cancelAutoFocus()
					_camera?.setPreviewCallback( null )
					_camera?.stopPreview()
					_camera?.release()

					_preview?.hideSurfaceView()
					_previewing = false
					_camera = null
				}
			}
			catch (e: Exception)
			{
				Errors.handleException( e )
			}
		}
	}



	////////////////////////////////////////////////////////////////////////////////////////
	//
	//  CAMERA
	//
	override fun onPreviewFrame( data: ByteArray?, camera: Camera )
	{
		// The preview size is read from the camera for every frame, and the frame is passed with
		// rotation 0 as NV21.
		val parameters = camera.parameters
		val size = parameters.previewSize
		val image = InputImage.fromByteArray(
			data!!,
			size.width,
			size.height,
			0,
			ImageFormat.NV21
		)
		val task = _barcodeScanner?.process(image)
		// A null task means the scan was stopped, so the frame is dropped.
		if (task != null) {
			task.addOnSuccessListener { barcodes ->
				for (barcode in barcodes) {
					try {
						// Each barcode in a frame is dispatched separately, and a code still in
						// view is reported again on later frames.
						_extContext.dispatchEvent(
							"scanner:code:found",
							ScannerEvent.formatForEvent(MLKitUtils.barcodeToJSON(barcode))
						)
					}
					catch (e: Exception) {
						Errors.handleException( e )
					}
				}
			}
			task.addOnFailureListener { e: Exception ->
				Logger.d(TAG,"Barcode scanning failed", e)
				// Failures go out as a generic extension error, with "Unknown error" when the
				// exception has no message.
				_extContext.dispatchEvent(
					ExtensionEvent.ERROR,
					ScannerEvent.formatForErrorEvent(e.message ?: "Unknown error", 0)
				)
			}
		}
	}


	companion object {
		private const val TAG = "MLKitScannerView"
	}

}
