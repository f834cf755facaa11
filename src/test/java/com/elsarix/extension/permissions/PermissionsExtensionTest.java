/*
 * Runs the permissions extension under Robolectric through an AirHost and checks it in four areas.
 * The first is the combined status over a set list of permissions and the status of single
 * permissions. The second is argument checking. The third is the settings and file screens it
 * opens. The fourth is the app-op backed checks. Permissions are granted and rationale flags set
 * through shadows, and the opened screens are read back as the next intent the host activity
 * started.
 */
package com.elsarix.extension.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import example.AirHost;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class PermissionsExtensionTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

	private AirHost host;
	private FREContext permissions;
	private Context app;

	@Before
	public void setUp() throws Exception
	{
		host = new AirHost();
		permissions = AirHost.context( "com.elsarix.extension.permissions.PermissionsExtension" );
		app = RuntimeEnvironment.getApplication();
	}

	private FREObject call( String function, Object... args ) throws Exception
	{
		return host.call( permissions, function, args );
	}

	private Intent started()
	{
		return shadowOf( host.activity ).getNextStartedActivity();
	}

	private Uri packageUri()
	{
		// The package: URI the details and write-settings screens are expected to carry.
		return Uri.parse( "package:" + app.getPackageName() );
	}

	@Test
	public void info() throws Exception
	{
		assertTrue( call( "isSupported" ).getAsBool() );
		assertEquals( "1.0", call( "version" ).getAsString() );
		assertEquals( "Android", call( "implementation" ).getAsString() );
	}

	@Test
	public void statusOverTheSetPermissions() throws Exception
	{
		// Before setPermissions there is nothing to judge, so the status is unknown.
		assertEquals( "unknown", call( "authorisationStatus" ).getAsString() );
		assertTrue( call( "setPermissions", new JSONArray( Arrays.asList( CAMERA, AUDIO ) ) ).getAsBool() );
		assertEquals( "not_determined", call( "authorisationStatus" ).getAsString() );
		assertFalse( call( "hasAuthorisation" ).getAsBool() );

		// Robolectric records the request but grants nothing. After one request, not_determined
		// turns into denied.
		assertTrue( call( "requestAuthorisation" ).getAsBool() );
		assertEquals( Arrays.asList( CAMERA, AUDIO ), Arrays.asList( shadowOf( host.activity ).getLastRequestedPermission().requestedPermissions ) );
		assertEquals( "denied", call( "authorisationStatus" ).getAsString() );

		// Camera is granted and audio is still missing but flagged for rationale, so the combined
		// status becomes should_explain.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( CAMERA );
		shadowOf( app.getPackageManager() ).setShouldShowRequestPermissionRationale( AUDIO, true );
		assertEquals( "should_explain", call( "authorisationStatus" ).getAsString() );

		// Once every set permission is granted, the status is authorised.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( AUDIO );
		assertEquals( "authorised", call( "authorisationStatus" ).getAsString() );
		assertTrue( call( "hasAuthorisation" ).getAsBool() );
	}

	@Test
	public void statusForOnePermission() throws Exception
	{
		assertEquals( "not_determined", call( "authorisationStatusForPermission", CAMERA ).getAsString() );
		assertFalse( call( "hasAuthorisationForPermission", CAMERA ).getAsBool() );
		assertTrue( call( "requestAuthorisationForPermission", CAMERA ).getAsBool() );
		assertEquals( Arrays.asList( CAMERA ), Arrays.asList( shadowOf( host.activity ).getLastRequestedPermission().requestedPermissions ) );
		assertEquals( "denied", call( "authorisationStatusForPermission", CAMERA ).getAsString() );
		// The request for the camera leaves the audio status untouched.
		assertEquals( "not_determined", call( "authorisationStatusForPermission", AUDIO ).getAsString() );

		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( CAMERA );
		assertEquals( "authorised", call( "authorisationStatusForPermission", CAMERA ).getAsString() );
		assertTrue( call( "hasAuthorisationForPermission", CAMERA ).getAsBool() );
	}

	@Test
	public void wrongArgumentsGiveNull() throws Exception
	{
		// A string instead of an array, an array holding a number, and a missing argument each
		// give null.
		assertNull( call( "setPermissions", CAMERA ) );
		assertNull( call( "setPermissions", new JSONArray( Arrays.asList( 1 ) ) ) );
		assertNull( call( "authorisationStatusForPermission" ) );
	}

	@Test
	public void deviceSettingsScreen() throws Exception
	{
		// false until an activity resolves the app details intent. The ResolveInfo registered
		// below supplies one.
		assertFalse( call( "canOpenDeviceSettings" ).getAsBool() );
		Intent settings = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri() );
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "AppInfo";
		shadowOf( app.getPackageManager() ).addResolveInfoForIntent( settings, info );
		assertTrue( call( "canOpenDeviceSettings" ).getAsBool() );

		assertTrue( call( "openDeviceSettings" ).getAsBool() );
		Intent started = started();
		assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction() );
		assertEquals( packageUri(), started.getData() );
	}

	@Test
	public void openDirectoryShowsItInTheFilesApp() throws Exception
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/AIR";
		// A path under external storage opens as a directory document. Its id is expected as
		// "primary:" plus the path relative to the storage root.
		assertTrue( call( "openDirectory", path ).getAsBool() );
		Intent started = started();
		assertEquals( Intent.ACTION_VIEW, started.getAction() );
		assertEquals( DocumentsContract.Document.MIME_TYPE_DIR, started.getType() );
		assertEquals( "primary:Download/AIR", DocumentsContract.getDocumentId( started.getData() ) );
	}

	@Test
	public void settingsAndFileAccess() throws Exception
	{
		// This maps the test's uid to the package so the app-op modes set below are the ones the
		// checks look up.
		shadowOf( app.getPackageManager() ).setPackagesForUid( Process.myUid(), app.getPackageName() );
		// Both app-op modes are tried: MODE_ERRORED must read as false and MODE_ALLOWED as true
		// for both checks.
		for (int mode : new int[] { AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED })
		{
			setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, mode );
			setMode( AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, mode );
			assertEquals( mode == AppOpsManager.MODE_ALLOWED, call( "canWrite" ).getAsBool() );
			assertEquals( mode == AppOpsManager.MODE_ALLOWED, call( "isExternalStorageManager", Environment.getExternalStorageDirectory().getAbsolutePath() ).getAsBool() );
		}

		// Each call starts one settings screen, so started() returns that call's intent in turn.
		assertTrue( call( "showManageSettingsScreen" ).getAsBool() );
		Intent started = started();
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction() );
		assertEquals( packageUri(), started.getData() );
		assertTrue( call( "showManageAllFileAccessPermission" ).getAsBool() );
		// The all-files screen carries no package URI, unlike the per-app one below.
		assertEquals( Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, started().getAction() );
		assertTrue( call( "showManageAppAllFileAccessPermission" ).getAsBool() );
		started = started();
		assertEquals( Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction() );
		assertEquals( packageUri(), started.getData() );
	}

	private void setMode( String op, int mode )
	{
		AppOpsManager appOps = (AppOpsManager) app.getSystemService( Context.APP_OPS_SERVICE );
		shadowOf( appOps ).setMode( op, Process.myUid(), app.getPackageName(), mode );
	}

	@Test
	public void nothingIsAskedWhenTheContextIsOff() throws Exception
	{
		((PermissionsContext) permissions).v = false;
		// In this state the status stays unknown, and a request neither succeeds nor reaches the
		// activity.
		assertEquals( "unknown", call( "authorisationStatus" ).getAsString() );
		assertFalse( call( "requestAuthorisationForPermission", CAMERA ).getAsBool() );
		assertNull( shadowOf( host.activity ).getLastRequestedPermission() );
	}
}
