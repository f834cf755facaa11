package com.elsarix.extension.firebase.remoteconfig.events;

import com.google.firebase.remoteconfig.ConfigUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The JSON text of the status events' level.
 */
public class FirebaseRemoteConfigEvent
{
	/**
	 * status: 1 updated, 2 not updated, 0 failed.
	 */
	public static String formatForEvent( int status )
	{
		return new JSONObject( Collections.singletonMap( "status", status ) ).toString();
	}


	public static String formatForUpdateEvent( ConfigUpdate configUpdate )
	{
		return new JSONObject( Collections.singletonMap( "updatedKeys", new JSONArray( configUpdate.getUpdatedKeys() ) ) ).toString();
	}
}
