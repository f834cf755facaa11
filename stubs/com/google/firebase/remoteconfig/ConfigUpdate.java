// Stand-in for Firebase Remote Config, which no registry serves: the keys whose values changed.
package com.google.firebase.remoteconfig;

import java.util.Set;

public class ConfigUpdate
{
	private final Set<String> updatedKeys;

	ConfigUpdate( Set<String> updatedKeys )
	{
		this.updatedKeys = updatedKeys;
	}

	public Set<String> getUpdatedKeys()
	{
		return updatedKeys;
	}
}
