/*
 * Builds the JSON level strings for the result and failure events of an asynchronous bitmap scan.
 */
package com.elsarix.extension.scanner.events;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON text of a bitmap scan's result, carrying the identifier scanBitmapAsync returned.
 */
public class ScanBitmapEvent
{
	public static String formatForEvent( String identifier, JSONArray codes ) throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put( "identifier", identifier );
		// The codes go in as a nested JSON array, not as text, for example
		// {"identifier":"a1","codes":[]}.
		data.put( "codes", codes );
		return data.toString();
	}


	public static String formatForErrorEvent( String identifier, String message, int code ) throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put( "identifier", identifier );
		data.put( "message", message );
		// The code is sent under the key errorCode, so the reader must use that name.
		data.put( "errorCode", code );
		return data.toString();
	}
}
