/*
 * Moves the camera choice, torch mode and refocus interval into an Intent and back, with the field
 * defaults standing in for any missing extra.
 */
package com.elsarix.extension.scanner;

import android.content.Intent;

/**
 * camera is "rear" or "front"; torchMode "on", "off" or anything else for automatic flash.
 */
public class CameraOptions
{
	public static final String EXTRA_CAMERA = "com.elsarix.extension.scanner.camera";
	public static final String EXTRA_TORCH_MODE = "com.elsarix.extension.scanner.torchMode";
	public static final String EXTRA_REFOCUS_INTERVAL = "com.elsarix.extension.scanner.refocusInterval";

	public String camera = "rear";
	public String torchMode = "off";
	public double refocusInterval = 0;


	public void applyToIntent( Intent intent )
	{
		intent.putExtra( EXTRA_CAMERA, camera );
		intent.putExtra( EXTRA_TORCH_MODE, torchMode );
		intent.putExtra( EXTRA_REFOCUS_INTERVAL, refocusInterval );
	}


	public static CameraOptions fromIntent( Intent intent )
	{
		CameraOptions options = new CameraOptions();
		// The text is copied as given; nothing here limits it to the listed values.
		if (intent.hasExtra( EXTRA_CAMERA )) options.camera = intent.getStringExtra( EXTRA_CAMERA );
		if (intent.hasExtra( EXTRA_TORCH_MODE )) options.torchMode = intent.getStringExtra( EXTRA_TORCH_MODE );
		// It is written as a double extra, so it must be read with getDoubleExtra; a mismatched
		// numeric type would fall back to the default.
		options.refocusInterval = intent.getDoubleExtra( EXTRA_REFOCUS_INTERVAL, options.refocusInterval );
		return options;
	}
}
