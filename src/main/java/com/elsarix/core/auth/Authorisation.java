package com.elsarix.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsarix.core.utils.IExtensionContext;

/**
 * Checks and requests runtime permissions for the activity of an extension context. Android
 * reports a permission that was never asked for as not granted too, so every permission that is
 * requested is remembered: only a permission asked for and not granted counts as denied.
 */
public class Authorisation
{
	private static final String PREFERENCES = "com.elsarix.core.auth.requested";
	private static final int REQUEST_CODE = 8235;

	private final IExtensionContext _extContext;


	public Authorisation( IExtensionContext extContext )
	{
		_extContext = extContext;
	}


	public boolean hasPermissions( String[] permissions )
	{
		for (String permission : permissions)
		{
			if (!isGranted( permission )) return false;
		}
		return true;
	}


	/**
	 * True when Android advises explaining at least one of the permissions before asking again.
	 */
	public boolean shouldExplainPermissions( String[] permissions )
	{
		for (String permission : permissions)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale( activity(), permission )) return true;
		}
		return false;
	}


	public boolean allDenied( String[] permissions )
	{
		for (String permission : permissions)
		{
			if (!isDenied( permission )) return false;
		}
		return permissions.length > 0;
	}


	public boolean someDenied( String[] permissions )
	{
		for (String permission : permissions)
		{
			if (isDenied( permission )) return true;
		}
		return false;
	}


	/**
	 * Asks for the permissions that are not granted yet. The answer arrives in the activity, so
	 * this only returns whether the request was made.
	 */
	public boolean requestPermissions( String[] permissions )
	{
		if (permissions.length == 0) return false;
		SharedPreferences.Editor requested = preferences().edit();
		for (String permission : permissions)
		{
			requested.putBoolean( permission, true );
		}
		requested.apply();
		ActivityCompat.requestPermissions( activity(), permissions, REQUEST_CODE );
		return true;
	}


	private boolean isGranted( String permission )
	{
		return ContextCompat.checkSelfPermission( activity(), permission ) == PackageManager.PERMISSION_GRANTED;
	}


	private boolean isDenied( String permission )
	{
		return !isGranted( permission ) && preferences().getBoolean( permission, false );
	}


	private SharedPreferences preferences()
	{
		return activity().getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
	}


	private Activity activity()
	{
		return _extContext.getActivity();
	}
}
