// Stand-in for Firebase Remote Config, which no registry serves. Defaults, fetched and active
// values, settings, fetch info and update listeners are kept in memory. The Remote Config server
// is a JSON template of keys and values, read from the file that the system property
// firebase.remoteconfig.template names; a fetch that cannot read it fails.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseRemoteConfig
{
	public static final String TEMPLATE_PROPERTY = "firebase.remoteconfig.template";

	public static final int LAST_FETCH_STATUS_SUCCESS = -1;
	public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
	public static final int LAST_FETCH_STATUS_FAILURE = 1;

	private static FirebaseRemoteConfig instance;

	private final Map<String, String> defaults = new HashMap<String, String>();
	private Map<String, String> active = new HashMap<String, String>();
	private Map<String, String> fetched;
	private boolean fetchedActivated;
	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
	private long fetchTimeMillis = -1;
	private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
	private final List<ConfigUpdateListener> listeners = new CopyOnWriteArrayList<ConfigUpdateListener>();

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if (instance == null) instance = new FirebaseRemoteConfig();
		return instance;
	}

	public synchronized Task<Void> setConfigSettingsAsync( FirebaseRemoteConfigSettings configSettings )
	{
		settings = configSettings;
		return Tasks.forResult( null );
	}

	/** Replaces the defaults; every value is kept as its string. */
	public synchronized Task<Void> setDefaultsAsync( Map<String, Object> defaultsMap )
	{
		defaults.clear();
		for (Map.Entry<String, Object> e : defaultsMap.entrySet())
		{
			defaults.put( e.getKey(), String.valueOf( e.getValue() ) );
		}
		return Tasks.forResult( null );
	}

	public synchronized Set<String> getKeysByPrefix( String prefix )
	{
		Set<String> keys = new TreeSet<String>();
		for (String key : allKeys())
		{
			if (key.startsWith( prefix )) keys.add( key );
		}
		return keys;
	}

	public boolean getBoolean( String key )
	{
		String value = value( key );
		return value != null && value.matches( "(?i)1|true|t|yes|y|on" );
	}

	public String getString( String key )
	{
		String value = value( key );
		return value == null ? "" : value;
	}

	public double getDouble( String key )
	{
		try { return Double.parseDouble( value( key ) ); }
		catch (RuntimeException e) { return 0; }
	}

	public long getLong( String key )
	{
		try { return Long.parseLong( value( key ) ); }
		catch (RuntimeException e) { return 0; }
	}

	public FirebaseRemoteConfigValue getValue( String key )
	{
		return new FirebaseRemoteConfigValue( getString( key ) );
	}

	/**
	 * Within the minimum fetch interval of the last successful fetch the template is not read
	 * again. Listeners hear of the keys whose values differ from the ones fetched before.
	 */
	public synchronized Task<Void> fetch()
	{
		long now = System.currentTimeMillis();
		if (lastFetchStatus == LAST_FETCH_STATUS_SUCCESS
				&& now - fetchTimeMillis < settings.getMinimumFetchIntervalInSeconds() * 1000)
		{
			return Tasks.forResult( null );
		}
		Map<String, String> template;
		try
		{
			// The fetch timeout in the settings is never applied to this file read, unlike
			// Firebase, which applies it to its network fetch.
			template = readTemplate();
		}
		catch (Exception e)
		{
			lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
			return Tasks.forException( new FirebaseRemoteConfigException( "fetch failed: " + e.getMessage(), e ) );
		}
		Map<String, String> previous = fetched == null ? active : fetched;
		Set<String> changed = new TreeSet<String>( previous.keySet() );
		changed.addAll( template.keySet() );
		changed.removeIf( key -> Objects.equals( previous.get( key ), template.get( key ) ) );

		// An unchanged template leaves nothing new to activate.
		if (!template.equals( fetched ))
		{
			fetched = template;
			fetchedActivated = false;
		}
		fetchTimeMillis = now;
		lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
		// Listeners hear of changes here, inside fetch and on the calling thread, unlike Firebase,
		// which tells them through its real-time connection to the server.
		if (!changed.isEmpty())
		{
			for (ConfigUpdateListener listener : listeners) listener.onUpdate( new ConfigUpdate( changed ) );
		}
		return Tasks.forResult( null );
	}

	/** True when fetched values not active yet became active. */
	public synchronized Task<Boolean> activate()
	{
		if (fetched == null || fetchedActivated) return Tasks.forResult( false );
		active = new HashMap<String, String>( fetched );
		fetchedActivated = true;
		return Tasks.forResult( true );
	}

	public synchronized Task<Boolean> fetchAndActivate()
	{
		// The fetch task is complete when it returns, so its outcome is read at once, unlike
		// Firebase, whose tasks finish later, off the calling thread.
		Task<Void> fetch = fetch();
		if (!fetch.isSuccessful()) return Tasks.forException( fetch.getException() );
		return activate();
	}

	public synchronized FirebaseRemoteConfigInfo getInfo()
	{
		return new FirebaseRemoteConfigInfo( fetchTimeMillis, lastFetchStatus, settings );
	}

	public ConfigUpdateListenerRegistration addOnConfigUpdateListener( ConfigUpdateListener listener )
	{
		listeners.add( listener );
		return () -> listeners.remove( listener );
	}

	private synchronized String value( String key )
	{
		return active.containsKey( key ) ? active.get( key ) : defaults.get( key );
	}

	private Set<String> allKeys()
	{
		Set<String> keys = new HashSet<String>( defaults.keySet() );
		keys.addAll( active.keySet() );
		return keys;
	}

	private static Map<String, String> readTemplate() throws Exception
	{
		String path = System.getProperty( TEMPLATE_PROPERTY );
		if (path == null) throw new IllegalStateException( TEMPLATE_PROPERTY + " is not set" );
		JSONObject json = new JSONObject( new String( Files.readAllBytes( Paths.get( path ) ), StandardCharsets.UTF_8 ) );
		Map<String, String> template = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			template.put( key, json.getString( key ) );
		}
		return template;
	}
}
