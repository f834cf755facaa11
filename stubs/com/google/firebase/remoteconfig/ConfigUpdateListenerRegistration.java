// Stand-in for Firebase Remote Config, which no registry serves.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration
{
	void remove();
}
