/*
 * Runs the full-screen camera scan. onCreate reads the activity, camera and scanner options from
 * the starting intent and builds an ML Kit client for the chosen formats. onResume opens a camera
 * facing the chosen way and attaches a new preview, and every preview frame is then sent to the
 * client. onPause undoes all camera work, and onDestroy unregisters the stop receiver and closes
 * the client. The overlay and extensionContext statics are shared with whatever code starts the
 * screen.
 */
package com.elsarix.extension.scanner.mlkit

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.elsarix.core.utils.IExtensionContext
import com.elsarix.extension.scanner.ActivityOptions
import com.elsarix.extension.scanner.CameraOptions
import com.elsarix.extension.scanner.R
import com.elsarix.extension.scanner.ScannerOptions
import com.elsarix.extension.scanner.events.ScannerEvent
import com.elsarix.extension.scanner.utils.Errors
import com.elsarix.extension.scanner.view.ScannerCameraPreview
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * The scan screen startScanActivity opens: the camera preview with the heading, message, overlay
 * and cancel texts. Every code found goes to the extension context as the viewport scan sends
 * it. The screen closes after one code when singleResult is set, on cancel, and on stop_scan.
 */
class ScannerActivity : Activity(), Camera.PreviewCallback
{
	private lateinit var _activityOptions :ActivityOptions
	private lateinit var _cameraOptions :CameraOptions
	private var _barcodeScanner :BarcodeScanner? = null
	private var _preview :ScannerCameraPreview? = null
	private var _camera :Camera? = null
	private val _autoFocusHandler = Handler( Looper.getMainLooper() )

	// A STOP_SCAN broadcast finishes the screen. It is registered in onCreate and unregistered in
	// onDestroy, so the two calls must stay paired in those callbacks.
	private val _stopReceiver = object : BroadcastReceiver() {
		override fun onReceive( context :Context, intent :Intent ) {
			finish()
		}
	}


	override fun onCreate( savedInstanceState :Bundle? )
	{
		super.onCreate( savedInstanceState )
		setContentView( R.layout.scanner_view )
		_activityOptions = ActivityOptions.fromIntent( intent )
		_cameraOptions = CameraOptions.fromIntent( intent )
		_barcodeScanner = BarcodeScanning.getClient( MLKitUtils.barcodeScannerOptions( ScannerOptions.fromIntent( intent ) ) )

		showText( R.id.headingText, _activityOptions.heading )
		showText( R.id.messageText, _activityOptions.message )
		showText( R.id.cancelText, _activityOptions.cancelLabel ).setOnClickListener {
			setResult( RESULT_CANCELED )
			finish()
		}
		// With no overlay set, the layout's own background stays.
		overlay?.let { findViewById<ViewGroup>( R.id.overlayLayout ).background = BitmapDrawable( resources, it ) }

		val filter = IntentFilter( STOP_SCAN )
		// From SDK 33 on, the not-exported flag keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= 33) registerReceiver( _stopReceiver, filter, RECEIVER_NOT_EXPORTED )
		else registerReceiver( _stopReceiver, filter )
	}


	private fun showText( id :Int, text :String ) :TextView
	{
		val view :TextView = findViewById( id )
		view.text = text
		view.setTextColor( _activityOptions.textColour )
		view.setBackgroundColor( _activityOptions.colour )
		return view
	}


	override fun onResume()
	{
		super.onResume()
		try
		{
			// The first camera whose facing matches is used, and any camera value other than
			// "front" picks the back one. With no match the method returns before opening
			// anything, so _camera stays null and no frames arrive.
			val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
				val info = Camera.CameraInfo()
				Camera.getCameraInfo( id, info )
				info.facing == if (_cameraOptions.camera == "front") Camera.CameraInfo.CAMERA_FACING_FRONT
				               else Camera.CameraInfo.CAMERA_FACING_BACK
			} ?: return
			val cameraInfo = Camera.CameraInfo()
			Camera.getCameraInfo( cameraId, cameraInfo )
			val camera = Camera.open( cameraId )
			_camera = camera
			val preview = ScannerCameraPreview( this, this, autoFocusCB, _cameraOptions.torchMode )
			_preview = preview
			findViewById<ViewGroup>( R.id.cameraPreview ).addView( preview )
			preview.setCamera( camera, cameraInfo )
			// The preview sets this again once its surface is laid out.
			camera.setPreviewCallback( this )
		}
		catch (e :Exception)
		{
			Errors.handleException( e )
		}
	}


	override fun onPause()
	{
		super.onPause()
		// Pending refocus posts are dropped first, so a queued autoFocus never reaches a released
		// camera.
		_autoFocusHandler.removeCallbacksAndMessages( null )
		// The preview lets go of the camera and the frame callback is cleared before stopPreview
		// and release. onResume then builds both a new preview and a new camera.
		_camera?.let { camera ->
			_preview?.setCamera( null, null )
			camera.setPreviewCallback( null )
			camera.stopPreview()
			camera.release()
		}
		_camera = null
		_preview?.let { (it.parent as ViewGroup).removeView( it ) }
		_preview = null
	}


	override fun onDestroy()
	{
		unregisterReceiver( _stopReceiver )
		_barcodeScanner?.close()
		super.onDestroy()
	}


	// Each finished focus schedules the next one 3000 ms later, and only while that camera is
	// still _camera, so the loop stops once onPause clears the field.
	private val autoFocusCB :Camera.AutoFocusCallback = Camera.AutoFocusCallback { _, camera ->
		_autoFocusHandler.postDelayed( { if (camera == _camera) camera.autoFocus( autoFocusCB ) }, 3000 )
	}


	override fun onPreviewFrame( data :ByteArray?, camera :Camera )
	{
		val size = camera.parameters.previewSize
		// Rotation 0 means the frame goes to ML Kit exactly as the camera delivers it, at the
		// current preview size.
		val image = InputImage.fromByteArray( data!!, size.width, size.height, 0, ImageFormat.NV21 )
		_barcodeScanner?.process( image )?.addOnSuccessListener { barcodes ->
			for (barcode in barcodes)
			{
				// This is checked before each code. Once singleResult has called finish, later
				// codes in the same batch and results from frames still in flight send nothing.
				if (isFinishing) return@addOnSuccessListener
				// With no extensionContext set, codes are dropped, but singleResult still ends the
				// screen.
				extensionContext?.dispatchEvent(
					"scanner:code:found",
					ScannerEvent.formatForEvent( MLKitUtils.barcodeToJSON( barcode ) )
				)
				if (_activityOptions.singleResult)
				{
					setResult( RESULT_OK )
					finish()
				}
			}
		}
	}


	companion object
	{
		private const val STOP_SCAN = "com.elsarix.extension.scanner.mlkit.stop_scan"

		// These are statics, so they must be set before the screen is created. The activity reads
		// overlay in onCreate and extensionContext for each code it finds.
		private var overlay :Bitmap? = null
		private var extensionContext :IExtensionContext? = null

		/** Drawn over the preview of the next scan screen. */
		fun setOverlay( bitmap :Bitmap? )
		{
			overlay = bitmap
		}

		/** Where the next scan screen sends the codes it finds. */
		fun setExtensionContext( context :IExtensionContext? )
		{
			extensionContext = context
		}
	}
}
