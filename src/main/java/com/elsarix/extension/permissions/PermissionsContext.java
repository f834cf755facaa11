/*
 * Connects ActionScript to a PermissionsController: the runtime reads the name-to-function map
 * from getFunctions, and those functions reach the controller through controller(). The controller
 * is built on first use with this context as its IExtensionContext, so Authorisation and the
 * settings code find the activity through getActivity, which FREContext supplies. dispatchEvent is
 * the route that controller-side code uses to send status events back. dispose drops the
 * controller, and a later controller() call makes a new one whose permission list starts empty
 * again.
 */
package com.elsarix.extension.permissions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.permissions.controller.PermissionsController;
import com.elsarix.extension.permissions.functions.ImplementationFunction;
import com.elsarix.extension.permissions.functions.IsSupportedFunction;
import com.elsarix.extension.permissions.functions.VersionFunction;
import com.elsarix.extension.permissions.functions.environment.IsExternalStorageManagerFunction;
import com.elsarix.extension.permissions.functions.permissions.AuthorisationStatusForPermissionFunction;
import com.elsarix.extension.permissions.functions.permissions.AuthorisationStatusFunction;
import com.elsarix.extension.permissions.functions.permissions.CanOpenDeviceSettingsFunction;
import com.elsarix.extension.permissions.functions.permissions.HasAuthorisationForPermissionFunction;
import com.elsarix.extension.permissions.functions.permissions.HasAuthorisationFunction;
import com.elsarix.extension.permissions.functions.permissions.OpenDeviceSettingsFunction;
import com.elsarix.extension.permissions.functions.permissions.OpenDirectoryFunction;
import com.elsarix.extension.permissions.functions.permissions.RequestAuthorisationForPermissionFunction;
import com.elsarix.extension.permissions.functions.permissions.RequestAuthorisationFunction;
import com.elsarix.extension.permissions.functions.permissions.SetPermissionsFunction;
import com.elsarix.extension.permissions.functions.settings.CanWriteFunction;
import com.elsarix.extension.permissions.functions.settings.ShowManageAllFileAccessPermissionFunction;
import com.elsarix.extension.permissions.functions.settings.ShowManageAppAllFileAccessPermissionFunction;
import com.elsarix.extension.permissions.functions.settings.ShowManageSettingsScreenFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Lives for one extension context and owns the controller that does the permissions work.
 */
public class PermissionsContext
		extends FREContext
		implements IExtensionContext
{
	public static final String TAG = "PermissionsContext";
	public boolean v = true;
	/**
	 * Null until controller() first runs, and null again after dispose.
	 */
	private PermissionsController _controller = null;


	@Override
	public void dispose()
	{
		// Only the reference goes; the requested flags that Authorisation stored in shared
		// preferences stay on the device.
		_controller = null;
	}


	/**
	 * The keys are the names the ActionScript side calls.
	 */
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Each call builds a new map and new function objects.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		//
		//	Basic
		functionMap.put( "isSupported", new IsSupportedFunction() );
		functionMap.put( "version", new VersionFunction() );
		functionMap.put( "implementation", new ImplementationFunction() );

		//
		//	Permissions
		functionMap.put( "setPermissions", new SetPermissionsFunction() );
		functionMap.put( "authorisationStatus", new AuthorisationStatusFunction() );
		functionMap.put( "hasAuthorisation", new HasAuthorisationFunction() );
		functionMap.put( "requestAuthorisation", new RequestAuthorisationFunction() );
		functionMap.put( "authorisationStatusForPermission", new AuthorisationStatusForPermissionFunction() );
		functionMap.put( "hasAuthorisationForPermission", new HasAuthorisationForPermissionFunction() );
		functionMap.put( "requestAuthorisationForPermission", new RequestAuthorisationForPermissionFunction() );
		functionMap.put( "canOpenDeviceSettings", new CanOpenDeviceSettingsFunction() );
		functionMap.put( "openDeviceSettings", new OpenDeviceSettingsFunction() );
		functionMap.put( "openDirectory", new OpenDirectoryFunction() );

		//
		//	Environment
		functionMap.put( "isExternalStorageManager", new IsExternalStorageManagerFunction() );

		//
		//	Settings
		functionMap.put( "canWrite", new CanWriteFunction() );
		functionMap.put( "showManageSettingsScreen", new ShowManageSettingsScreenFunction() );
		functionMap.put( "showManageAllFileAccessPermission", new ShowManageAllFileAccessPermissionFunction() );
		functionMap.put( "showManageAppAllFileAccessPermission", new ShowManageAppAllFileAccessPermissionFunction() );

		// The runtime uses these keys to find the Java function behind each ActionScript call, so
		// a key that differs from the ActionScript name is never reached.
		return functionMap;
	}


	/**
	 * Create and return the controller class for performing operations in
	 *
	 * @return controller
	 */
	public PermissionsController controller()
	{
		if (_controller == null)
		{
			// Passing this gives the controller and its Authorisation both the activity and the
			// event route of this context.
			_controller = new PermissionsController( this );
		}
		return _controller;
	}


	@Override
	public void dispatchEvent( String code, String message )
	{
		// The AIR runtime delivers this later to the ActionScript ExtensionContext as a
		// StatusEvent, with code as its code and message as its level.
		dispatchStatusEventAsync( code, message );
	}
}
