/*
 * Builds the JSON strings sent with scanner events: a found code nested under "code", or an error
 * given as its message plus a numeric errorCode.
 */
package com.elsarix.extension.scanner.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON text of the scanner's status events.
 */
public class ScannerEvent
{
	public static String formatForEvent( JSONObject code ) throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put( "code", code );
		return data.toString();
	}


	public static String formatForErrorEvent( String message, int code ) throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put( "message", message );
		data.put( "errorCode", code );
		return data.toString();
	}
}
