/*
 * Formats the message with String.format and writes it at debug level.
 */
package com.elsarix.extension.firebase.remoteconfig.util;

import android.util.Log;

public class Logger
{
	public static void d( String tag, String message, Object... args )
	{
		Log.d( tag, String.format( message, args ) );
	}
}
