/*
 * Writes a caught exception, with its stack trace, to the Android error log.
 */
package com.elsarix.extension.firebase.crashlytics.utils;

import android.util.Log;

public class Errors
{
	private static final String TAG = "Crashlytics";

	public static void handleException( Exception e )
	{
		Log.e( TAG, "error", e );
	}
}
