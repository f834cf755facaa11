/*
 * Shows a live camera preview on a SurfaceView and reconfigures the camera as the surface changes.
 * setCamera stores the camera and chooses focus and flash modes. The surface callbacks then attach
 * the display, stop the preview, or record the new size and call applyPreviewSize. That method
 * stops the preview, sets display orientation from the screen rotation and sensor mounting, picks
 * the closest supported preview size, and restarts the preview with the frame and autofocus
 * callbacks. _width and _height are shared state, written by surfaceChanged and read by
 * applyPreviewSize.
 */
package com.elsarix.extension.scanner.view;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.Logger;

import java.io.IOException;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a preview of the Camera
 * to the surface.
 */
public class ScannerCameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	
	private final String TAG = "ScannerCameraPreview";
	
	SurfaceHolder mHolder;
	Camera mCamera;
	List<Camera.Size> mSupportedPreviewSizes;
	Camera.Size mPreviewSize;
	Camera.PreviewCallback mPreviewCallback;
	Camera.AutoFocusCallback mAutoFocusCallback;
	Camera.CameraInfo mCameraInfo;
	String mTorchMode;
	/**
	 * Latest surface size from surfaceChanged. It stays 0 until the first change, so an earlier
	 * applyPreviewSize matches against a 0x0 target.
	 */
	private int _width = 0;
	private int _height = 0;
	
	
	public ScannerCameraPreview( Context context, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback, String torchMode )
	{
		super( context );
		
		mTorchMode = torchMode;
		
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback( this );
		mHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
	}

	
	/**
	 * Preview sizes are cached here for later size matching. A null camera just clears the
	 * reference and changes no parameters.
	 */
	public void setCamera( Camera camera, Camera.CameraInfo cameraInfo )
	{
		mCamera = camera;
		mCameraInfo = cameraInfo;
		if (mCamera != null) {
			
			mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
			
			try
			{
				Camera.Parameters params = mCamera.getParameters();
				// Macro focus wins and stops the loop. Auto is applied when seen, but the loop
				// continues, so a macro mode listed later still replaces it.
				for (String focusMode : params.getSupportedFocusModes())
				{
					if (focusMode.equals( Camera.Parameters.FOCUS_MODE_MACRO) )
					{
						Logger.d( TAG, "USING MACRO FOCUS MODE" );
						params.setFocusMode( Camera.Parameters.FOCUS_MODE_MACRO );
						break;
					}
					else if (focusMode.equals( Camera.Parameters.FOCUS_MODE_AUTO ))
					{
						Logger.d( TAG, "USING AUTO FOCUS" );
						params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
					}
				}

                List<String> flashModes = params.getSupportedFlashModes();
                // getSupportedFlashModes returns null when the camera has no flash, so flash
                // settings are left alone then.
                if (flashModes != null)
                {
                    // "on" needs torch support, while "off" always applies. Any other value, or
                    // "on" without torch support, falls through to auto only if auto is supported.
                    if (mTorchMode.equals("on")
                            && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                    } else if (mTorchMode.equals("off"))
                    {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                    {
                        // default to auto if no torch mode specified or torch not supported
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                }                
				// Focus and flash changes take effect only here. An exception in the steps above
				// skips this call entirely.
				mCamera.setParameters( params );
			}
			catch ( Exception e )
			{
                Errors.handleException( e );
			}
			
		}
	}

	
	public void hideSurfaceView()
	{
		setVisibility( View.INVISIBLE );
	}

	
	public void showSurfaceView()
	{
		setVisibility( View.VISIBLE );
	}
	

	/**
	 * The Surface has been created, now tell the camera where to draw the
	 * preview.
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(SurfaceHolder)
	 */
	public void surfaceCreated( SurfaceHolder holder )
	{
		try
		{
			// The camera may be set after the surface exists, so this only attaches the display
			// when one is already present.
			if (mCamera != null)
			{
				mCamera.setPreviewDisplay( holder );
			}
		}
		catch ( IOException exception )
		{
			Log.e( TAG, "IOException caused by setPreviewDisplay()", exception );
		}
	}

	
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		if (mCamera != null)
		{
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
		}
	}

	
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		Logger.d( TAG, "surfaceChanged( ..., %d, %d, %d )", format, width, height );

		// Returning early leaves _width and _height unchanged when there is no surface.
		if (holder.getSurface() == null)
		{
			// preview surface does not exist
			return;
		}
		
		_width = width;
		_height = height;
		applyPreviewSize();
	}

	
	public void applyPreviewSize()
	{
		applyPreviewSize( getResources().getConfiguration() );
	}

	
	public void applyPreviewSize( Configuration config )
	{
		Logger.d( TAG, "applyPreviewSize()" );

		if (mCamera != null)
		{
			try
			{
				//
				// Stop the camera before changing anything
				//
				try
				{
					// Parameters are changed with the preview stopped. A failure to stop is
					// handled but does not abort the reconfiguration.
					mCamera.stopPreview();
				}
				catch ( Exception e )
				{
				    Errors.handleException( null, e );
				}

				//
				// Handle display orientation
				//
				WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
				Display display = wm.getDefaultDisplay();

				Logger.d( TAG, "config.orientation=%d display.getRotation()=%d cameraInfo.orientation=%d", config.orientation, display.getRotation(), mCameraInfo.orientation );

				Camera.Parameters parameters = mCamera.getParameters();
				int degrees = 0;
				switch (display.getRotation())
				{
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				}

				// work out device rotation
				int deviceRotation;
				// Front camera example: sensor orientation 270 with screen rotation 0 gives
				// (270+0)%360=270, mirrored to (360-270)%360=90. For a back camera, 90 and 90 give
				// (90-90+360)%360=0.
				if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					deviceRotation = (mCameraInfo.orientation + degrees) % 360; // for front facing camera, the image is flipped, so where
																				// the device is rotated from start up we need to account
																				// for that
					deviceRotation = (360 - deviceRotation) % 360; // flip back
				}
				else
				{
					deviceRotation = (mCameraInfo.orientation - degrees + 360) % 360;
				}

				mCamera.setDisplayOrientation( deviceRotation );

				// At 90 and 270 degrees the surface width and height are passed swapped before
				// matching against camera sizes. Any other value leaves mPreviewSize as it was.
				switch (deviceRotation)
				{
				case 0:
					mPreviewSize = findAppropriatePreviewSize( _width, _height );
					break;
				case 90:
					mPreviewSize = findAppropriatePreviewSize( _height, _width );
					break;
				case 180:
					mPreviewSize = findAppropriatePreviewSize( _width, _height );
					break;
				case 270:
					mPreviewSize = findAppropriatePreviewSize( _height, _width );
					break;
				case 360:
					mPreviewSize = findAppropriatePreviewSize( _width, _height );
					break;
				}

				parameters.setPreviewSize( mPreviewSize.width, mPreviewSize.height );
				mCamera.setParameters( parameters );
				requestLayout();

				//
				// Restart the camera
				//
				mCamera.setPreviewCallback( mPreviewCallback );
				mCamera.startPreview();

				if (mAutoFocusCallback != null)
				{
					mCamera.autoFocus( mAutoFocusCallback );
				}
			}
			catch ( Exception e )
			{
			    Errors.handleException( null, e );
			}
		}
	}

	
	/**
	 * Logs every supported size, then delegates the choice to getOptimalPreviewSize.
	 */
	private Camera.Size findAppropriatePreviewSize( int width, int height )
	{
		for (int i = 0; i < mSupportedPreviewSizes.size(); i++)
		{
			Logger.d( TAG, "available preview [%d]: %dx%d", i, mSupportedPreviewSizes.get( i ).width, mSupportedPreviewSizes.get( i ).height );
		}
		Camera.Size s = getOptimalPreviewSize( mSupportedPreviewSizes, width, height );
		Logger.d( TAG, "Holder size: %dx%d => Setting preview size: %dx%d", width, height, s.width, s.height );
		return s;
	}

	
	/**
	 * Find a suitable preview size
	 */
	private Camera.Size getOptimalPreviewSize( List<Camera.Size> sizes, int w, int h )
	{
		final double ASPECT_TOLERANCE = 0.05;
		// With both sides 0 the ratio is NaN, the tolerance test below is never true, and the size
		// with the smallest height is chosen.
		double targetRatio = (double) w / h;
		if (sizes == null)
		{
			return null;
		}
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes)
		{
			double ratio = (double) size.width / size.height;
			if (Math.abs( ratio - targetRatio ) > ASPECT_TOLERANCE)
			{
				continue;
			}
			if (Math.abs( size.height - targetHeight ) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs( size.height - targetHeight );
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes)
			{
				if (Math.abs( size.height - targetHeight ) + Math.abs( size.width - w ) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs( size.height - targetHeight ) + Math.abs( size.width - w );
				}
			}
		}
		return optimalSize;
	}

	
}
