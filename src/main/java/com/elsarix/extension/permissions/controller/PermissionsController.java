/*
 * Passes status, check and request calls to Authorisation, either for the stored list or for a
 * one-element list built from a single permission. The settings and directory methods build
 * intents and open them through startActivity, which turns any failure into false. The activity is
 * looked up from the extension context on every use.
 */
package com.elsarix.extension.permissions.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.permissions.util.Errors;
import com.elsarix.extension.permissions.util.Logger;

/**
 * Answers for the permissions set by setPermissions, or for one permission given, and opens the
 * settings screens that grant them.
 */
public class PermissionsController
{
	private final static String TAG = "PermissionsController";

	private final IExtensionContext _extContext;
	private final Authorisation _auth;
	private final EnvironmentController _environment;
	/**
	 * Empty until setPermissions runs, so before then authorisationStatus gives "unknown",
	 * hasAuthorisation gives true and requestAuthorisation gives false.
	 */
	private String[] _permissions = new String[0];


	public PermissionsController( IExtensionContext extContext )
	{
		_extContext = extContext;
		_auth = new Authorisation( extContext );
		_environment = new EnvironmentController();
	}


	public EnvironmentController environment()
	{
		return _environment;
	}


	public boolean setPermissions( String[] permissions )
	{
		// Reading length on a null array throws here, before the assignment, so a null list is
		// never stored.
		Logger.d( TAG, "setPermissions( %d )", permissions.length );
		_permissions = permissions;
		return true;
	}


	public String authorisationStatus()
	{
		return authorisationStatus( _permissions );
	}

	public boolean hasAuthorisation()
	{
		return _auth.hasPermissions( _permissions );
	}

	public boolean requestAuthorisation()
	{
		return _auth.requestPermissions( _permissions );
	}


	public String authorisationStatusForPermission( String permission )
	{
		return authorisationStatus( new String[] { permission } );
	}

	public boolean hasAuthorisationForPermission( String permission )
	{
		return _auth.hasPermissions( new String[] { permission } );
	}

	public boolean requestAuthorisationForPermission( String permission )
	{
		return _auth.requestPermissions( new String[] { permission } );
	}


	/**
	 * The same states as the scanner's: "authorised", "should_explain", "denied",
	 * "not_determined", or "unknown" when there is no permission to ask about.
	 */
	private String authorisationStatus( String[] permissions )
	{
		// This is checked first because hasPermissions reports an empty list as granted, which
		// would otherwise read as "authorised".
		if (permissions.length == 0)
			return "unknown";

		if (_auth.hasPermissions( permissions ))
			return "authorised";

		// Example with CAMERA granted and RECORD_AUDIO refused once: not all are granted and a
		// rationale is advised for audio, but CAMERA is not denied, so allDenied fails and the
		// answer is "should_explain".
		if (_auth.shouldExplainPermissions( permissions ))
		{
			if (_auth.allDenied( permissions ))
				return "denied";

			return "should_explain";
		}

		// With no rationale advised, any permission that was requested before and is still not
		// granted makes the whole list "denied".
		if (_auth.someDenied( permissions ))
			return "denied";

		// Reached when something is missing but none of the missing permissions was ever requested
		// through Authorisation.
		return "not_determined";
	}


	//
	//	Settings screens
	//

	public boolean canOpenDeviceSettings()
	{
		// resolveActivity gives null when no installed activity handles the intent, so this is
		// false where no app-details screen exists.
		return appSettingsIntent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS )
				.resolveActivity( activity().getPackageManager() ) != null;
	}

	public boolean openDeviceSettings()
	{
		return startActivity( appSettingsIntent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS ) );
	}


	/**
	 * Opens the directory in the device's files app, as a document of primary shared storage.
	 */
	public boolean openDirectory( String directoryPath )
	{
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Example: with root /storage/emulated/0, the path /storage/emulated/0/Download/a gives
		// the document id primary:Download/a; a path outside the root is used whole, with its
		// leading slashes dropped.
		String relative = directoryPath.startsWith( root ) ? directoryPath.substring( root.length() ) : directoryPath;
		Uri uri = DocumentsContract.buildDocumentUri( "com.android.externalstorage.documents",
				"primary:" + relative.replaceFirst( "^/+", "" ) );
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( uri, DocumentsContract.Document.MIME_TYPE_DIR );
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		return startActivity( intent );
	}


	public boolean canWrite()
	{
		return Settings.System.canWrite( activity() );
	}

	public boolean showManageSettingsScreen()
	{
		return startActivity( appSettingsIntent( Settings.ACTION_MANAGE_WRITE_SETTINGS ) );
	}


	public boolean showManageAllFileAccessPermission()
	{
		// Both all-files actions exist only from Android 11 (R); on older versions these methods
		// return false without trying.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
		return startActivity( new Intent( Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION ) );
	}

	public boolean showManageAppAllFileAccessPermission()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
		return startActivity( appSettingsIntent( Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION ) );
	}


	private Intent appSettingsIntent( String action )
	{
		return new Intent( action, Uri.fromParts( "package", activity().getPackageName(), null ) );
	}


	private boolean startActivity( Intent intent )
	{
		try
		{
			// Any exception, such as ActivityNotFoundException when nothing handles the intent, is
			// logged and becomes false.
			activity().startActivity( intent );
			return true;
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
		return false;
	}


	private Activity activity()
	{
		return _extContext.getActivity();
	}
}
