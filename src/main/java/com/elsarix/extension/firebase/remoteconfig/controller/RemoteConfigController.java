/*
 * Wraps the FirebaseRemoteConfig singleton for the extension. It covers settings, defaults, typed
 * getters, fetch and activate, and a shared config-update listener. Getters and setters run
 * synchronously and return a fallback value after reporting any exception. Fetch, activate and
 * update results arrive later and are sent as status events through the IExtensionContext given to
 * the constructor. addEventListener and removeEventListener share a counter and a single
 * registration, and dispose drops that registration.
 */
package com.elsarix.extension.firebase.remoteconfig.controller;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.remoteconfig.events.FirebaseRemoteConfigEvent;
import com.elsarix.extension.firebase.remoteconfig.util.Errors;
import com.elsarix.extension.firebase.remoteconfig.util.Logger;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class RemoteConfigController
		extends ActivityStateListener
		implements ConfigUpdateListener
{
	private final static String TAG = "RemoteConfigController";

	/**
	 * The target for every event sent from asynchronous completion listeners and from onUpdate.
	 */
	private IExtensionContext _extContext;


	public RemoteConfigController( IExtensionContext extContext )
	{
		_extContext = extContext;
	}

	
	/**
	 * Removes the update registration no matter how many addEventListener calls are still
	 * outstanding.
	 */
	public void dispose()
	{ 
		if (_configUpdateRegistration != null)
		{
			_configUpdateRegistration.remove();
			_configUpdateRegistration = null;
		}
	}



	public String version()
	{
		return "23.0.1";
	}
	

	/**
	 * Each key is optional, and a negative value is skipped so the builder keeps its own default.
	 * For example, {"fetchTimeoutInSeconds":30,"minimumFetchInterval":-1} sets only the 30-second
	 * timeout. A non-numeric value makes getInt throw, which returns false. A true result only
	 * means the asynchronous settings task was started; the task is not awaited.
	 */
	public boolean setConfigSettings( JSONObject config )
	{
		try
		{
			FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
			if (config.has( "fetchTimeoutInSeconds" ))
			{
				int value = config.getInt( "fetchTimeoutInSeconds" );
				if (value >= 0)
				{
					configSettings.setFetchTimeoutInSeconds( value );
				}
			}
			if (config.has( "minimumFetchInterval" ))
			{
				int value = config.getInt( "minimumFetchInterval" );
				if (value >= 0)
				{
					configSettings.setMinimumFetchIntervalInSeconds( value );
				}
			}
			FirebaseRemoteConfig.getInstance().setConfigSettingsAsync( configSettings.build() );
			return true;
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return false;
	}


	/**
	 * Logs every key and then passes the map as-is to setDefaultsAsync. True means the task was
	 * started, not that it finished. A null map throws at keySet and returns false.
	 */
	public boolean setDefaults( Map<String, Object> defaults )
	{
		Logger.d( TAG, "setDefaults()" );
		try
		{
			for (String key : defaults.keySet())
			{
				Logger.d( TAG, "setDefaults(): key: %s", key );
			}
			FirebaseRemoteConfig.getInstance().setDefaultsAsync( defaults );
			return true;
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return false;
	}


	/**
	 * Returns an empty set on failure, so callers cannot tell an error apart from a prefix with no
	 * matches.
	 */
	public Set<String> getKeysByPrefix( String prefix )
	{
		Logger.d( TAG, "getKeysByPrefix( %s )", prefix );
		try
		{
			return FirebaseRemoteConfig.getInstance().getKeysByPrefix( prefix );
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return new HashSet<String>();
	}


	/**
	 * Returns false on failure, which looks the same as a stored false value.
	 */
	public boolean getBoolean( String key )
	{
		Logger.d( TAG, "getBoolean( %s )", key );
		try
		{
			return FirebaseRemoteConfig.getInstance().getBoolean( key );
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return false;
	}


	/**
	 * Returns null on failure; callers must handle a null string.
	 */
	public String getString( String key )
	{
		Logger.d( TAG, "getString( %s )", key );
		try
		{
			return FirebaseRemoteConfig.getInstance().getString( key );
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return null;
	}


	/**
	 * Returns -1 on failure, which cannot be told apart from a stored value of -1.
	 */
	public double getDouble( String key )
	{
		Logger.d( TAG, "getDouble( %s )", key );
		try
		{
			return FirebaseRemoteConfig.getInstance().getDouble( key );
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return -1;
	}


	/**
	 * The SDK's long value is cast to int, so values outside the int range wrap. For example,
	 * 4294967297 becomes 1. On failure the result is -1.
	 */
	public int getInt( String key )
	{
		Logger.d( TAG, "getInt( %s )", key );
		try
		{
			return (int) FirebaseRemoteConfig.getInstance().getLong( key );
		} catch (Exception e)
		{
			Errors.handleException( null, e );
		}
		return -1;
	}


	/**
	 * Returns the raw bytes of the value, or null on failure.
	 */
	public byte[] getByteArray( String key )
	{
		Logger.d( TAG, "getByteArray( %s )", key );
		try
		{
			return FirebaseRemoteConfig.getInstance().getValue( key ).asByteArray();
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
		return null;
	}




	/**
	 * True only means the task was started; the outcome arrives later as a fetch event. A
	 * successful task maps its boolean result to status 1 (updated) or 2 (not updated), and a
	 * failed task sends the error event with status 0.
	 */
	public boolean fetchAndActivate()
	{
		Logger.d( TAG, "fetchAndActivate()" );
		try
		{
			FirebaseRemoteConfig.getInstance().fetchAndActivate()
					.addOnCompleteListener(
							task ->
							{
								Logger.d( TAG, "fetch: onComplete()" );
								if (task.isSuccessful())
								{
									boolean updated = task.getResult();
									// 1 = updated, 2 = not updated
									int status = 1;
									if (!updated) status = 2;
									Logger.d( TAG, "fetch: onComplete(): updated=%b", updated );
									_extContext.dispatchEvent(
											"firebaseconfig:fetch:complete",
											FirebaseRemoteConfigEvent.formatForEvent( status ) );
								}
								else
								{
									_extContext.dispatchEvent(
											"firebaseconfig:fetch:error",
											FirebaseRemoteConfigEvent.formatForEvent( 0 ) );
								}
							}
					);
			return true;
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
		return false;
	}


	/**
	 * A successful task always reports status 1, and its result is only logged. A failure sends
	 * the error event with status 0. Events use the same names as fetchAndActivate, so listeners
	 * cannot tell the two calls apart.
	 */
	public boolean fetch()
	{
		Logger.d( TAG, "fetch()" );
		try
		{
			FirebaseRemoteConfig.getInstance().fetch()
					.addOnCompleteListener(
							task ->
							{
								Logger.d( TAG, "fetch: onComplete()" );
								if (task.isSuccessful())
								{
									int status = 1;
									Logger.d( TAG, "fetch: onComplete(): updated=%b", task.getResult() );
									_extContext.dispatchEvent(
											"firebaseconfig:fetch:complete",
											FirebaseRemoteConfigEvent.formatForEvent( status ) );
								}
								else
								{
									_extContext.dispatchEvent(
											"firebaseconfig:fetch:error",
											FirebaseRemoteConfigEvent.formatForEvent( 0 ) );
								}
							}
					);
			return true;
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
		return false;
	}


	/**
	 * Uses the same status mapping as fetchAndActivate (1 updated, 2 not updated, 0 error), but
	 * under the activate event names.
	 */
	public boolean activate()
	{
		Logger.d( TAG, "activate()" );
		try
		{
			FirebaseRemoteConfig.getInstance().activate()
					.addOnCompleteListener(
							task ->
							{
								Logger.d( TAG, "activate: onComplete()" );
								if (task.isSuccessful())
								{
									boolean updated = task.getResult();
									int status = 1;
									if (!updated) status = 2;
									Logger.d( TAG, "activate: onComplete(): updated=%b", updated );
									_extContext.dispatchEvent(
											"firebaseconfig:activate:complete",
											FirebaseRemoteConfigEvent.formatForEvent( status ) );
								}
								else
								{
									_extContext.dispatchEvent(
											"firebaseconfig:activate:error",
											FirebaseRemoteConfigEvent.formatForEvent( 0 ) );
								}
							}
					);
			return true;
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
		return false;
	}


	/**
	 * Before returning the SDK info object, logs every key that starts with the "elsarix" prefix.
	 * Returns null on failure.
	 */
	public FirebaseRemoteConfigInfo getInfo()
	{
		Logger.d( TAG, "getInfo()" );
		try
		{
			Set<String> keys = FirebaseRemoteConfig.getInstance().getKeysByPrefix( "elsarix" );
			for (String key : keys)
			{
				Logger.d( TAG, "key: %s", key );
			}
			return FirebaseRemoteConfig.getInstance().getInfo();
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
		return null;
	}


	/**
	 * Counts addEventListener calls for the update type that have not yet been matched by a
	 * remove.
	 */
	private int _configUpdateRegistrationCount = 0;
	/**
	 * Null whenever this controller is not registered for config updates.
	 */
	private ConfigUpdateListenerRegistration _configUpdateRegistration;

	/**
	 * Only the update type is handled, and other types are ignored. For example, two adds create
	 * one registration with a count of 2. The first remove leaves the count at 1 and keeps the
	 * registration, and the second remove drops it.
	 */
	public void addEventListener( String type )
	{
		try
		{
			// The config update listener is registered once and reference counted
			if (Objects.equals( type, "firebaseconfig:update" ))
			{
				if (_configUpdateRegistration == null)
				{
					_configUpdateRegistration = FirebaseRemoteConfig.getInstance().addOnConfigUpdateListener( this );
				}
				_configUpdateRegistrationCount++;
			}
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
	}

	public void removeEventListener( String type )
	{
		try
		{
			if (Objects.equals( type, "firebaseconfig:update" ))
			{
				// The registration is removed once the count reaches zero. Extra removes leave the
				// count at zero rather than below it.
				_configUpdateRegistrationCount--;
				if (_configUpdateRegistrationCount <= 0)
				{
					_configUpdateRegistrationCount = 0;
					if (_configUpdateRegistration != null)
					{
						_configUpdateRegistration.remove();
						_configUpdateRegistration = null;
					}
				}
			}
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
	}

	/**
	 * Forwards each config update to the extension as an update event, formatted by
	 * FirebaseRemoteConfigEvent.
	 */
	@Override
	public void onUpdate( ConfigUpdate configUpdate )
	{
		Logger.d( TAG, "onUpdate()" );
		try
		{
			_extContext.dispatchEvent( "firebaseconfig:update",
					FirebaseRemoteConfigEvent.formatForUpdateEvent( configUpdate ) );
		} catch (Exception e)
		{
			Errors.handleException( e );
		}
	}

	/**
	 * Listener errors are only logged; no event reaches the extension.
	 */
	@Override
	public void onError( FirebaseRemoteConfigException e )
	{
		Logger.d( TAG, "onError( %s )", e.getMessage() );
	}


}
