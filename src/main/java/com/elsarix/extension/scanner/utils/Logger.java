package com.elsarix.extension.scanner.utils;

import android.util.Log;

public class Logger
{
	/**
	 * A Throwable as the last argument is logged with its stack trace.
	 */
	public static void d( String tag, String message, Object... args )
	{
		Object last = args.length > 0 ? args[ args.length - 1 ] : null;
		if (last instanceof Throwable)
		{
			Log.d( tag, String.format( message, args ), (Throwable) last );
		}
		else
		{
			Log.d( tag, String.format( message, args ) );
		}
	}
}
