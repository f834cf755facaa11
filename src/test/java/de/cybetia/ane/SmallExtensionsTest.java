/*
 * Checks three small native extensions under Robolectric, getting each one's context from AirHost
 * by its extension class name and invoking named functions through host.call. Location tests drive
 * the shadow LocationManager providers and the shadow activity's queue of started intents. System
 * info tests compare each function's string with the matching Build field. Toast tests read back
 * Robolectric's ShadowToast record.
 */
package de.cybetia.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.adobe.fre.FREContext;

import example.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The location, system info and toast extensions, each through its initializer.
 */
@RunWith( RobolectricTestRunner.class )
public class SmallExtensionsTest
{
	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own host.
	 */
	private final AirHost host = new AirHost();

	@Test
	public void locationIsEnabledWhenEitherProviderIsOn() throws Exception
	{
		FREContext location = AirHost.context( "de.cybetia.ane.location.Extension" );
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE );
		shadowOf( manager ).setProviderEnabled( LocationManager.GPS_PROVIDER, false );
		shadowOf( manager ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
		// Truth table: both providers off gives false, network alone gives true, GPS alone gives
		// true, so either provider is enough.
		assertFalse( host.call( location, "LocationFunctions", "isLocationEnabled" ).getAsBool() );

		shadowOf( manager ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, true );
		assertTrue( host.call( location, "LocationFunctions", "isLocationEnabled" ).getAsBool() );

		shadowOf( manager ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
		shadowOf( manager ).setProviderEnabled( LocationManager.GPS_PROVIDER, true );
		assertTrue( host.call( location, "LocationFunctions", "isLocationEnabled" ).getAsBool() );
	}

	@Test
	public void locationSettingsScreenOpens() throws Exception
	{
		FREContext location = AirHost.context( "de.cybetia.ane.location.Extension" );
		// The function returns null rather than a value; its effect is the intent it starts on the
		// host's activity, which is read back next.
		assertNull( host.call( location, "LocationFunctions", "LaunchSafetyCareSettings" ) );
		Intent started = shadowOf( host.activity ).getNextStartedActivity();
		assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction() );
	}

	@Test
	public void systemInfoGivesTheDeviceValues() throws Exception
	{
		FREContext info = AirHost.context( "de.cybetia.ane.systeminfo.Extension" );
		// Each function name selects one device value; the expected strings come from Build
		// itself, so the test holds for whatever values Robolectric sets.
		assertEquals( "Android", host.call( info, "SystemInfoFunctions", "OS_NAME" ).getAsString() );
		assertEquals( Build.VERSION.RELEASE, host.call( info, "SystemInfoFunctions", "OS_VERSION" ).getAsString() );
		assertEquals( Build.ID, host.call( info, "SystemInfoFunctions", "OS_BUILD" ).getAsString() );
		assertEquals( Build.MODEL, host.call( info, "SystemInfoFunctions", "PRODUCT_MODEL" ).getAsString() );
		assertEquals( Build.BRAND, host.call( info, "SystemInfoFunctions", "PRODUCT_BRAND" ).getAsString() );
		assertEquals( Build.PRODUCT, host.call( info, "SystemInfoFunctions", "PRODUCT_NAME" ).getAsString() );
		assertEquals( Build.BOARD, host.call( info, "SystemInfoFunctions", "PRODUCT_BOARD" ).getAsString() );
		assertEquals( Build.MANUFACTURER, host.call( info, "SystemInfoFunctions", "PRODUCT_MANUFACTURER" ).getAsString() );
		// Names match case-sensitively: lowercase os_name, and a number in place of a name, both
		// give null.
		assertNull( host.call( info, "SystemInfoFunctions", "os_name" ) );
		assertNull( host.call( info, "SystemInfoFunctions", 1 ) );
	}

	@Test
	public void toastShowsTheMessageAsHtml() throws Exception
	{
		FREContext toast = AirHost.context( "de.cybetia.ane.toastdialog.Extension" );
		// Arguments are the message, the duration and three numbers given as zero here; the
		// message is parsed as HTML, so tags drop out and &amp; becomes &, giving "Saved & done".
		assertNull( host.call( toast, "ToastShow", "<b>Saved</b> &amp; done", Toast.LENGTH_LONG, 0, 0, 0 ) );
		assertEquals( "Saved & done", ShadowToast.getTextOfLatestToast() );
		assertEquals( Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration() );
	}

	@Test
	public void toastWithTooFewArgumentsShowsNothing() throws Exception
	{
		FREContext toast = AirHost.context( "de.cybetia.ane.toastdialog.Extension" );
		// With only message and duration the call returns null and no toast is shown, so the full
		// argument list is needed.
		assertNull( host.call( toast, "ToastShow", "Hi", Toast.LENGTH_SHORT ) );
		assertEquals( 0, ShadowToast.shownToastCount() );
	}
}
