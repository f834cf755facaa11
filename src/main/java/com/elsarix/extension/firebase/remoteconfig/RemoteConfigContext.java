/*
 * Adobe AIR extension context for Remote Config, acting as the bridge between the runtime and a
 * RemoteConfigController. The constructor registers with the AndroidActivityWrapper, so activity
 * results and lifecycle changes arrive here for the whole life of the context. They are forwarded
 * only once controller() has lazily built the controller, which usually happens on the first
 * native function call. getFunctions supplies the name-to-function table the runtime dispatches
 * by. dispatchEvent is how the controller sends status events back. dispose releases the
 * controller first and then unregisters from the wrapper.
 */
package com.elsarix.extension.firebase.remoteconfig;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.remoteconfig.controller.RemoteConfigController;
import com.elsarix.extension.firebase.remoteconfig.functions.ActivateFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.AddEventListenerFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.FetchAndActivateFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.FetchFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetBooleanFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetByteArrayFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetDoubleFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetInfoFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetIntFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetKeysByPrefixFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.GetStringFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.ImplementationFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.IsSupportedFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.RemoveEventListenerFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.SetConfigSettingsFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.SetDefaultsFunction;
import com.elsarix.extension.firebase.remoteconfig.functions.VersionFunction;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigContext
		extends FREContext
		implements
		IExtensionContext,
		ActivityResultCallback,
		StateChangeCallback
{
	public static final String TAG = "RemoteConfigContext";
	public boolean v = true;
	/**
	 * Kept so that dispose can unregister this context from the same wrapper it registered with;
	 * it becomes null after dispose.
	 */
	private AndroidActivityWrapper _aaw;
	/**
	 * Stays null until controller() is first called, and is null again after dispose; every
	 * callback below checks for null before use.
	 */
	private RemoteConfigController _controller = null;


	public RemoteConfigContext()
	{
		// Registration happens at construction, before any controller exists, so early callbacks
		// reach this object but are dropped by the null checks below.
		_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		_aaw.addActivityResultListener( this );
		_aaw.addActivityStateChangeListner( this );
	}


	/**
	 * The controller goes first, which removes its config-update listener registration. Then both
	 * wrapper listeners are removed. Nulling each field makes a second dispose call do nothing.
	 */
	@Override
	public void dispose()
	{
		if (_controller != null)
		{
			_controller.dispose();
			_controller = null;
		}

		if (_aaw != null)
		{
			_aaw.removeActivityResultListener( this );
			_aaw.removeActivityStateChangeListner( this );
			_aaw = null;
		}
	}

	
	/**
	 * Configuration changes are ignored and are not passed to the controller.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
	}


	/**
	 * The keys are the function names the runtime calls by, so renaming a key breaks callers that
	 * use the old name. Each call builds a new map with new function instances.
	 */
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		//
		//	Basic
		functionMap.put( "isSupported", new IsSupportedFunction() );
		functionMap.put( "version", new VersionFunction() );
		functionMap.put( "implementation", new ImplementationFunction() );

		//
		//	General
		functionMap.put( "setConfigSettings", new SetConfigSettingsFunction() );
		functionMap.put( "setDefaults", new SetDefaultsFunction() );
		functionMap.put( "getKeysByPrefix", new GetKeysByPrefixFunction() );

		//
		//	Getters
		functionMap.put( "getBoolean", new GetBooleanFunction() );
		functionMap.put( "getByteArray", new GetByteArrayFunction() );
		functionMap.put( "getDouble", new GetDoubleFunction() );
		functionMap.put( "getInt", new GetIntFunction() );
		functionMap.put( "getString", new GetStringFunction() );

		//
		//	Fetch & Activate
		functionMap.put( "fetchAndActivate", new FetchAndActivateFunction() );

		functionMap.put( "fetch", new FetchFunction() );
		functionMap.put( "activate", new ActivateFunction() );

		functionMap.put( "getInfo", new GetInfoFunction() );

		functionMap.put( "addEventListener", new AddEventListenerFunction() );
		functionMap.put( "removeEventListener", new RemoveEventListenerFunction() );

		return functionMap;
	}

	/**
	 * Create and return the controller class for performing operations in
	 *
	 * @return controller
	 */
	public RemoteConfigController controller()
	{
		// Lazy creation: the first caller builds the controller, and later callers share it. If
		// this is called after dispose, a fresh controller is created, with none of the old
		// listener registrations.
		if (_controller == null)
		{
			_controller = new RemoteConfigController( this );
		}
		return _controller;
	}
	
	
	/**
	 * Activity results that arrive before a controller exists are discarded, not queued.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (_controller != null)
		{
			_controller.onActivityResult( requestCode, resultCode, data );
		}
	}

	@Override
	public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
	{
		// Lifecycle changes that happen before the controller exists are lost; the controller is
		// not told about them later.
		if (_controller == null)
		{
			return;
		}

		// Each wrapper state maps one-to-one onto the matching controller callback. Any other
		// state falls to the default branch and is ignored.
		switch (state)
		{
			case DESTROYED:
				_controller.onDestroy();
				break;
			case PAUSED:
				_controller.onPause();
				break;
			case RESTARTED:
				_controller.onRestart();
				break;
			case RESUMED:
				_controller.onResume();
				break;
			case STARTED:
				_controller.onStart();
				break;
			case STOPPED:
				_controller.onStop();
				break;
			default:
				break;
		}
	}


	/**
	 * Implements IExtensionContext for the controller. The event is queued asynchronously through
	 * the runtime, and any exception is swallowed, so a failed dispatch never propagates into the
	 * controller's callbacks.
	 */
	@Override
	public void dispatchEvent( String code, String message )
	{
		try
		{
			this.dispatchStatusEventAsync( code, message );
		}
		catch (Exception e)
		{
		}
	}


}
