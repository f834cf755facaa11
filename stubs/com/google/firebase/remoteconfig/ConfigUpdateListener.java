// Stand-in for Firebase Remote Config, which no registry serves.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener
{
	void onUpdate( ConfigUpdate configUpdate );

	void onError( FirebaseRemoteConfigException error );
}
