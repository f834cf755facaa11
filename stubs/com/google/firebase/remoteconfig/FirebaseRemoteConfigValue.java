// Stand-in for Firebase Remote Config, which no registry serves: a value as the string it is kept as.
package com.google.firebase.remoteconfig;

import java.nio.charset.StandardCharsets;

public class FirebaseRemoteConfigValue
{
	private final String value;

	FirebaseRemoteConfigValue( String value )
	{
		this.value = value;
	}

	public byte[] asByteArray()
	{
		return value.getBytes( StandardCharsets.UTF_8 );
	}
}
