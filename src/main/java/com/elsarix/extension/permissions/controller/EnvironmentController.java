package com.elsarix.extension.permissions.controller;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class EnvironmentController
{
	/**
	 * Whether the app has all-files access, for the storage that holds the path when one is
	 * given. Before Android 11 there is no such access to hold.
	 */
	public boolean isExternalStorageManager( String directoryPath )
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
		if (directoryPath == null) return Environment.isExternalStorageManager();
		return Environment.isExternalStorageManager( new File( directoryPath ) );
	}
}
