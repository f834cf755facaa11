package com.elsarix.extension.scanner.utils;

import android.util.Log;

import com.adobe.fre.FREContext;

/**
 * Exceptions the functions catch are logged; the function's result tells ActionScript.
 */
public class Errors
{
	private static final String TAG = "Scanner";

	public static void handleException( Exception e )
	{
		handleException( null, e );
	}

	public static void handleException( FREContext context, Exception e )
	{
		Log.e( TAG, context == null ? "error" : "error in " + context.getClass().getSimpleName(), e );
	}
}
