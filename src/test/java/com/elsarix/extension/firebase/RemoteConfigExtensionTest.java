/*
 * Drives the Remote Config extension through an AirHost, using a temporary JSON file as the
 * template each fetch reads. It covers defaults, the fetch/activate split, fetch failure, info and
 * settings, and counted update listeners. setUp clears the static FirebaseRemoteConfig instance so
 * every test starts with no values. It also points TEMPLATE_PROPERTY at a fresh file and sets a
 * zero minimum fetch interval. Events are read back from the host by name, in the order they were
 * dispatched.
 */
package com.elsarix.extension.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import example.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class RemoteConfigExtensionTest
{
	private AirHost host;
	private FREContext config;
	private File template;

	@Before
	public void setUp() throws Exception
	{
		// One application run each: Remote Config starts empty.
		Field instance = FirebaseRemoteConfig.class.getDeclaredField( "instance" );
		instance.setAccessible( true );
		instance.set( null, null );
		template = File.createTempFile( "template", ".json" );
		// serve writes into this file the JSON that the next fetch is expected to read.
		System.setProperty( FirebaseRemoteConfig.TEMPLATE_PROPERTY, template.getPath() );
		host = new AirHost();
		config = AirHost.context( "com.elsarix.extension.firebase.remoteconfig.RemoteConfigExtension" );
		// Zero lets every fetch read the template again. infoHoldsSettingsAndLastFetch raises the
		// interval to show the opposite.
		call( "setConfigSettings", "{\"minimumFetchInterval\": 0}" );
	}

	@After
	public void tearDown()
	{
		System.clearProperty( FirebaseRemoteConfig.TEMPLATE_PROPERTY );
		template.delete();
	}

	private void serve( String json ) throws Exception
	{
		Files.write( template.toPath(), json.getBytes( StandardCharsets.UTF_8 ) );
	}

	private FREObject call( String function, Object... args ) throws Exception
	{
		return host.call( config, function, args );
	}

	private void setDefaults() throws Exception
	{
		// Only names listed in "properties" become defaults, so "unnamed" is left out and reads as
		// an empty string below.
		assertTrue( call( "setDefaults", new JSONObject( "{\"properties\": [\"greeting\", \"count\", \"ratio\", \"on\"],"
				+ " \"greeting\": \"hello\", \"count\": 3, \"ratio\": 0.5, \"on\": true, \"unnamed\": \"left out\"}" ) ).getAsBool() );
	}

	@Test
	public void info() throws Exception
	{
		assertTrue( call( "isSupported" ).getAsBool() );
		assertEquals( "23.0.1", call( "version" ).getAsString() );
		assertEquals( "Android", call( "implementation" ).getAsString() );
	}

	@Test
	public void defaultsAnswerUntilValuesAreActive() throws Exception
	{
		setDefaults();
		assertEquals( "hello", call( "getString", "greeting" ).getAsString() );
		assertEquals( 3, call( "getInt", "count" ).getAsInt() );
		assertEquals( 0.5, call( "getDouble", "ratio" ).getAsDouble(), 0 );
		assertTrue( call( "getBoolean", "on" ).getAsBool() );
		assertEquals( "", call( "getString", "unnamed" ).getAsString() );
		FREByteArray bytes = (FREByteArray) call( "getByteArray", "greeting" );
		// The byte array must be acquired before its length and bytes can be read, and released
		// afterwards.
		bytes.acquire();
		byte[] read = new byte[ (int) bytes.getLength() ];
		bytes.getBytes().get( read );
		bytes.release();
		assertArrayEquals( "hello".getBytes( StandardCharsets.UTF_8 ), read );

		serve( "{\"greeting\": \"hi\", \"count\": 7, \"extra\": \"x\"}" );
		assertTrue( call( "fetch" ).getAsBool() );
		assertEquals( Arrays.asList( "{\"status\":1}" ), host.events( "firebaseconfig:fetch:complete" ) );
		// A fetched value stays invisible until activate, so the default still answers here.
		assertEquals( "hello", call( "getString", "greeting" ).getAsString() );

		assertTrue( call( "activate" ).getAsBool() );
		assertEquals( "hi", call( "getString", "greeting" ).getAsString() );
		assertEquals( 7, call( "getInt", "count" ).getAsInt() );
		assertEquals( 0.5, call( "getDouble", "ratio" ).getAsDouble(), 0 );
		FREArray keys = (FREArray) call( "getKeysByPrefix", "" );
		// The keys are the union of defaults and activated values, sorted: "extra" comes only from
		// the template, "on" and "ratio" only from the defaults.
		assertEquals( "[\"count\", \"extra\", \"greeting\", \"on\", \"ratio\"]", keys.toString() );

		// Activating with nothing newly fetched gives status 2, where the first activate gave 1.
		call( "activate" );
		assertEquals( Arrays.asList( "{\"status\":1}", "{\"status\":2}" ), host.events( "firebaseconfig:activate:complete" ) );
	}

	@Test
	public void fetchAndActivateTellsWhetherValuesChanged() throws Exception
	{
		serve( "{\"greeting\": \"hi\"}" );
		assertTrue( call( "fetchAndActivate" ).getAsBool() );
		// The same template fetched twice gives status 2 the second time. A changed template gives
		// 1 again.
		assertTrue( call( "fetchAndActivate" ).getAsBool() );
		serve( "{\"greeting\": \"hey\"}" );
		call( "fetchAndActivate" );
		assertEquals( Arrays.asList( "{\"status\":1}", "{\"status\":2}", "{\"status\":1}" ), host.events( "firebaseconfig:fetch:complete" ) );
		assertEquals( "hey", call( "getString", "greeting" ).getAsString() );
	}

	@Test
	public void unreadableTemplateFailsTheFetch() throws Exception
	{
		// With no file to read, both fetch paths fail with status 0, and getInfo records the
		// failure.
		template.delete();
		call( "fetchAndActivate" );
		call( "fetch" );
		assertEquals( Arrays.asList( "{\"status\":0}", "{\"status\":0}" ), host.events( "firebaseconfig:fetch:error" ) );
		FREObject info = call( "getInfo" );
		assertEquals( FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE, info.getProperty( "lastFetchStatus" ).getAsInt() );
	}

	@Test
	public void infoHoldsSettingsAndLastFetch() throws Exception
	{
		FREObject info = call( "getInfo" );
		assertEquals( FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET, info.getProperty( "lastFetchStatus" ).getAsInt() );
		assertTrue( call( "setConfigSettings", "{\"fetchTimeoutInSeconds\": 30, \"minimumFetchInterval\": 3600}" ).getAsBool() );
		// Text that is not JSON gives a null result, while JSON with a wrongly typed value gives
		// false.
		assertNull( call( "setConfigSettings", "not json" ) );
		assertFalse( call( "setConfigSettings", "{\"fetchTimeoutInSeconds\": \"soon\"}" ).getAsBool() );

		serve( "{\"greeting\": \"hi\"}" );
		long before = System.currentTimeMillis();
		call( "fetch" );
		info = call( "getInfo" );
		assertEquals( FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS, info.getProperty( "lastFetchStatus" ).getAsInt() );
		// fetchTimestamp is in milliseconds, comparable with currentTimeMillis.
		assertTrue( info.getProperty( "fetchTimestamp" ).getAsDouble() >= before );
		FREObject settings = info.getProperty( "settings" );
		assertEquals( 30, settings.getProperty( "fetchTimeoutInSeconds" ).getAsDouble(), 0 );
		assertEquals( 3600, settings.getProperty( "minimumFetchInterval" ).getAsDouble(), 0 );

		// within the minimum interval the template is not read again
		serve( "{\"greeting\": \"hey\"}" );
		call( "fetchAndActivate" );
		assertEquals( "hi", call( "getString", "greeting" ).getAsString() );
	}

	@Test
	public void updateListenersAreCounted() throws Exception
	{
		// Adds are counted per event name: two update adds need two removes, and the "other" name
		// does not count.
		call( "addEventListener", "firebaseconfig:update" );
		call( "addEventListener", "firebaseconfig:update" );
		call( "addEventListener", "firebaseconfig:other" );
		serve( "{\"greeting\": \"hi\", \"count\": 1}" );
		call( "fetch" );
		serve( "{\"greeting\": \"hi\", \"count\": 2}" );
		// One update listener is still left, so this fetch still sends an update, listing only
		// count, the key that changed.
		call( "removeEventListener", "firebaseconfig:update" );
		call( "fetch" );
		serve( "{\"greeting\": \"hi\", \"count\": 3}" );
		// The count is now zero, so the third fetch sends no update event.
		call( "removeEventListener", "firebaseconfig:update" );
		call( "fetch" );
		assertEquals( Arrays.asList( "{\"updatedKeys\":[\"count\",\"greeting\"]}", "{\"updatedKeys\":[\"count\"]}" ),
				host.events( "firebaseconfig:update" ) );
	}

	@Test
	public void setDefaultsNeedsAnObject() throws Exception
	{
		// A plain string in place of an object gives null.
		assertNull( call( "setDefaults", "greeting" ) );
	}
}
