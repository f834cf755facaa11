/*
 * Exercises the Bluetooth LE extension's BLeFunctions entry point under Robolectric. Each test
 * resets the extension's static state, gives the shadow package manager the LE feature and the
 * connect permission, and enables the shadow adapter. It then calls functions by name and reads
 * back the events the extension dispatched through AirHost. Connection tests go through connect(),
 * which makes the extension open a GATT client and then fires the shadow's connection notice;
 * discover() then installs one service with one characteristic and one descriptor and runs service
 * discovery. Shadow calls play the peripheral's answers, and AirHost.idle() runs before events are
 * read.
 */
package de.cybetia.bluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import example.AirHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

@RunWith( RobolectricTestRunner.class )
public class BLeFunctionsTest
{
	/**
	 * Canonical upper-case, colon-separated form; other spellings passed to connect are expected
	 * to reach the same device.
	 */
	private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
	/**
	 * The UUIDs built into discover(); tests address them in short form such as 180D and 2A37 and
	 * expect them back lowercase.
	 */
	private static final UUID SERVICE = UUID.fromString( "0000180d-0000-1000-8000-00805f9b34fb" );
	private static final UUID CHARACTERISTIC = UUID.fromString( "00002a37-0000-1000-8000-00805f9b34fb" );
	private static final UUID CCC = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );

	private AirHost host;
	private FREContext ble;
	/**
	 * The shadowed default adapter, used both to switch the enabled state and to find the GATT
	 * objects the extension opened for a device.
	 */
	private BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception
	{
		// The extension keeps its state in statics, as one application run does; each test is a run.
		set( BLeFunctions.class, "devicescan", null );
		// bluetoothLeScanner is reachable directly; the other statics are private and are cleared
		// through set().
		BLeFunctions.bluetoothLeScanner = null;
		set( BLeFunctions.class, "initialized", false );
		set( BLeFunctions.class, "enableStateReciever", false );
		set( DeviceScan.class, "blnScanActive", false );
		set( DeviceScan.class, "SCAN_PERIOD", 10000L );
		// Every value-format and behaviour flag starts false except Base64 and HEX output, which
		// start true; tests that need others switch them through the extension's own setters.
		for (String flag : new String[] { "_autoconnect", "_prosmapautoread", "_writeresponse", "_valueDEZ", "_getrssi" }) set( BLeGatt.class, flag, false );
		set( BLeGatt.class, "_valueBase64", true );
		set( BLeGatt.class, "_valueHEX", true );
		// serials and macaddresses are static collections kept between calls, so they are emptied
		// for each test.
		BLeGatt.serials.clear();
		BLeGatt.macaddresses.clear();

		Context app = RuntimeEnvironment.getApplication();
		shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
		// Granted here so connect and enable pass their permission check;
		// enableWithoutPermissionDoesNothing denies it again.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.BLUETOOTH_CONNECT );
		adapter = ((BluetoothManager) app.getSystemService( Context.BLUETOOTH_SERVICE )).getAdapter();
		shadowOf( adapter ).setEnabled( true );
		host = new AirHost();
		ble = AirHost.context( "de.cybetia.bluetoothLE.Extension" );
	}

	/**
	 * Writes a static field whatever its access modifier by passing null as the receiver; a
	 * misspelt name throws NoSuchFieldException and fails setUp.
	 */
	private static void set( Class<?> type, String name, Object value ) throws Exception
	{
		Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		field.set( null, value );
	}

	/**
	 * Routes every call to the BLeFunctions function of the extension's context; the first
	 * argument is the function name and the rest are its arguments.
	 */
	private FREObject call( Object... args ) throws Exception
	{
		return host.call( ble, "BLeFunctions", args );
	}

	@Test
	public void initializeReportsSupportAndState() throws Exception
	{
		assertTrue( call( "initialize" ).getAsBool() );
		// initialize answers true and dispatches one BLUETOOTH_ANE_INITIALIZED event with an empty
		// level.
		assertEquals( Arrays.asList( "" ), host.events( "BLUETOOTH_ANE_INITIALIZED" ) );
		assertTrue( call( "isSupported" ).getAsBool() );
		assertTrue( call( "isEnabled" ).getAsBool() );
		assertEquals( Build.VERSION.RELEASE, call( "getOsVersion" ).getAsString() );
		assertNull( call( "setDebugMode", true ) );
		assertTrue( BLeFunctions.debugMode );
		// Debug mode is set back because debugMode is a static that setUp does not clear.
		call( "setDebugMode", false );
	}

	@Test
	public void initializeWithoutBluetoothLeFails() throws Exception
	{
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, false );
		// Without the LE feature, initialize returns false and reports BLE_NOT_SUPPORTED as JSON,
		// and isSupported then also reports false.
		assertFalse( call( "initialize" ).getAsBool() );
		assertEquals( Arrays.asList( "{\"error\":\"BLE_NOT_SUPPORTED\"}" ), host.events( "BLUETOOTH_INSTANCE_ERROR" ) );
		assertFalse( call( "isSupported" ).getAsBool() );
	}

	@Test
	public void enableStateReportsAdapterStatesOnlyWhileOn() throws Exception
	{
		// Called before initialize, enableState reports INITIALIZE_ERROR instead of starting to
		// report.
		call( "enableState", true );
		assertEquals( Arrays.asList( "{\"error\":\"INITIALIZE_ERROR\"}" ), host.events( "BLUETOOTH_INSTANCE_ERROR" ) );

		call( "initialize" );
		call( "enableState", true );
		sendState( BluetoothAdapter.STATE_TURNING_OFF );
		sendState( BluetoothAdapter.STATE_OFF );
		// Reporting is switched off before STATE_ON, so only the two states sent while it was on
		// appear, in order.
		call( "enableState", false );
		sendState( BluetoothAdapter.STATE_ON );
		assertEquals( Arrays.asList( "STATE_TURNING_OFF", "STATE_OFF" ), host.events( "BLUETOOTH_ENABLE_STATE" ) );
	}

	private void sendState( int state )
	{
		// Sends the adapter's state-change broadcast as the system would, then idles so the
		// receiver runs before events are read.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent( BluetoothAdapter.ACTION_STATE_CHANGED ).putExtra( BluetoothAdapter.EXTRA_STATE, state ) );
		AirHost.idle();
	}

	@Test
	public void enableAndDisableReportTheAdapterState() throws Exception
	{
		call( "initialize" );
		// Both calls answer true; after the STATE_OFF broadcast and a second disable, the events
		// read TRUE, FALSE, FALSE.
		assertTrue( call( "enable" ).getAsBool() );
		assertTrue( call( "disable" ).getAsBool() );
		sendState( BluetoothAdapter.STATE_OFF );
		assertTrue( call( "disable" ).getAsBool() );
		assertEquals( Arrays.asList( "TRUE", "FALSE", "FALSE" ), host.events( "BLUETOOTH_ENABLED" ) );

		assertTrue( call( "enable" ).getAsBool() );
		// After a new enable and the STATE_ON broadcast, the fourth event, at index 3, is TRUE.
		sendState( BluetoothAdapter.STATE_ON );
		assertEquals( "TRUE", host.events( "BLUETOOTH_ENABLED" ).get( 3 ) );
	}

	@Test
	public void enableWithoutPermissionDoesNothing() throws Exception
	{
		call( "initialize" );
		shadowOf( adapter ).setEnabled( false );
		shadowOf( RuntimeEnvironment.getApplication() ).denyPermissions( Manifest.permission.BLUETOOTH_CONNECT );
		// With the adapter off and the permission denied, enable returns false, leaves the adapter
		// off and dispatches no event.
		assertFalse( call( "enable" ).getAsBool() );
		assertFalse( adapter.isEnabled() );
		assertTrue( host.events( "BLUETOOTH_ENABLED" ).isEmpty() );

		// Android 11 and older have no such permission to grant.
		ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R );
		// SDK_INT is a static shared by every test in the JVM, so the finally block sets it to
		// VANILLA_ICE_CREAM even when an assertion fails.
		try {
			// At API level R the permission check does not apply, so the same call now turns the
			// adapter on.
			assertTrue( call( "enable" ).getAsBool() );
			assertTrue( adapter.isEnabled() );
		} finally {
			ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM );
		}
	}

	@Test
	public void settingsScreensAndLocation() throws Exception
	{
		call( "initialize" );
		call( "enableBluetooth" );
		// enableBluetooth and enableLocation each start a settings screen on the host activity;
		// getNextStartedActivity takes them off the queue in order.
		assertEquals( Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf( host.activity ).getNextStartedActivity().getAction() );
		call( "enableLocation" );
		assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf( host.activity ).getNextStartedActivity().getAction() );

		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService( Context.LOCATION_SERVICE );
		shadowOf( location ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, false );
		// isEnabledLocation follows the network provider in this test; after idling, the latest
		// LOCATION_ENABLED event is TRUE.
		assertFalse( call( "isEnabledLocation" ).getAsBool() );
		shadowOf( location ).setProviderEnabled( LocationManager.NETWORK_PROVIDER, true );
		assertTrue( call( "isEnabledLocation" ).getAsBool() );
		AirHost.idle();
		assertEquals( "TRUE", last( "LOCATION_ENABLED" ) );
	}

	@Test
	public void scanReportsDevicesUntilStopped() throws Exception
	{
		call( "initialize" );
		// a device advertising service 1234; Robolectric's scanner hands it to filtered scans
		BluetoothDevice device = ShadowBluetoothDevice.newInstance( ADDRESS );
		byte[] record = { 3, 2, 0x34, 0x12, 5, 9, 'T', 'a', 'g', '1' };
		// The scan result carries rssi -60 and the parsed record; the shadow scanner returns it to
		// scans started afterwards.
		shadowOf( BLeFunctions.bluetoothLeScanner ).addScanResult(
				new ScanResult( device, 0, 0, 0, 0, 0, -60, 0, parse( record ), 0 ) );
		call( "startscan", "1234" );
		assertTrue( call( "isScanning" ).getAsBool() );
		// A second startscan while a scan runs does not restart it; it adds ALREADYSTARTED after
		// STARTED.
		call( "startscan", "" );
		assertEquals( Arrays.asList( "STARTED", "ALREADYSTARTED" ), host.events( "DEVICE_SCAN" ) );
		// Each found device is dispatched as JSON under BLUETOOTH_LE_DEVICES, with the name from
		// the advertising record and rssi from the scan result.
		JSONObject found = new JSONObject( host.events( "BLUETOOTH_LE_DEVICES" ).get( 0 ) );
		assertEquals( "12:34", found.getString( "address" ) );
		assertEquals( "Tag1", found.getString( "name" ) );
		assertEquals( -60, found.getInt( "rssi" ) );

		call( "stopscan" );
		assertFalse( call( "isScanning" ).getAsBool() );
		// stopscan adds STOPPED as the third DEVICE_SCAN event, and isScanning turns false.
		assertEquals( "STOPPED", host.events( "DEVICE_SCAN" ).get( 2 ) );
	}

	private static ScanRecord parse( byte[] record ) throws Exception
	{
		// Invokes the static parseFromBytes with a null receiver, passing the record array as its
		// single argument.
		return (ScanRecord) ScanRecord.class.getMethod( "parseFromBytes", byte[].class ).invoke( null, (Object) record );
	}

	@Test
	public void scanStopsAfterTheScanPeriod() throws Exception
	{
		call( "initialize" );
		// stopscan before any scan still sends STOPPED
		call( "stopscan" );
		assertEquals( Arrays.asList( "STOPPED" ), host.events( "DEVICE_SCAN" ) );
		// Empties the recorded events so the lists checked later start from this point.
		host.events.clear();
		// The period is given in milliseconds and read back as a number, 500.0.
		call( "setScanperiod", 500 );
		assertEquals( 500.0, call( "getScanperiod" ).getAsDouble(), 0 );
		call( "startscan", "180D" );
		assertTrue( call( "isScanning" ).getAsBool() );
		// Idling the main looper for exactly the period fires the stop, so isScanning turns false
		// and STOPPED follows STARTED.
		idleFor( 500 );
		assertFalse( call( "isScanning" ).getAsBool() );
		assertEquals( Arrays.asList( "STARTED", "STOPPED" ), host.events( "DEVICE_SCAN" ) );

		// a scan started after stopscan runs its own full period
		call( "startscan", "180D" );
		idleFor( 200 );
		call( "stopscan" );
		call( "startscan", "180D" );
		// Trace: start at 0 ms, stop at 200, start again; at 500 the new scan has run 300 ms and
		// is still on, so the first scan's timer did not end it; at 700 its own 500 ms are up and
		// it stops.
		idleFor( 300 );
		assertTrue( call( "isScanning" ).getAsBool() );
		idleFor( 200 );
		assertFalse( call( "isScanning" ).getAsBool() );
		// Two more STARTED/STOPPED pairs from this block follow the first pair, six events in all.
		assertEquals( Arrays.asList( "STARTED", "STOPPED", "STARTED", "STOPPED", "STARTED", "STOPPED" ), host.events( "DEVICE_SCAN" ) );
	}

	private static void idleFor( long millis )
	{
		// Advances the main looper's clock and runs the posted tasks that fall due within the
		// span, which is how the scan-period stop fires without real waiting.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
	}

	@Test
	public void scanTakesFullServiceUuidsAndRefusesOthers() throws Exception
	{
		call( "initialize" );
		// A full 128-bit UUID is accepted as the filter; text in neither short nor full form gives
		// UUID_ERROR and leaves scanning off.
		call( "startscan", "F000BB00-0451-4000-B000-000000000000" );
		assertTrue( call( "isScanning" ).getAsBool() );
		call( "stopscan" );
		call( "startscan", "not-a-uuid" );
		assertEquals( Arrays.asList( "{\"error\":\"UUID_ERROR\"}" ), host.events( "DEVICE_SCAN_ERROR" ) );
		assertFalse( call( "isScanning" ).getAsBool() );
	}

	private BluetoothGatt connect() throws Exception
	{
		call( "initialize" );
		// connect answers true at once; the shadow device records the GATT the extension opened,
		// and notifyConnection then delivers the connected callback.
		assertTrue( call( "connect", ADDRESS ).getAsBool() );
		// get(0) takes the device's first GATT, which assumes the extension opened only one.
		BluetoothGatt gatt = shadowOf( adapter.getRemoteDevice( ADDRESS ) ).getBluetoothGatts().get( 0 );
		shadowOf( gatt ).notifyConnection( ADDRESS );
		AirHost.idle();
		return gatt;
	}

	@Test
	public void connectAndDisconnect() throws Exception
	{
		connect();
		// Connection events are JSON with a state field, CONNECTED here.
		assertEquals( "CONNECTED", new JSONObject( host.events( "CONNECTION" ).get( 0 ) ).getString( "state" ) );
		assertTrue( call( "isConnected", ADDRESS ).getAsBool() );
		File lastConnect = new File( RuntimeEnvironment.getApplication().getFilesDir(), "LastConnect.txt" );
		// After connecting, LastConnect.txt in the app's files directory holds the address twice,
		// separated by a semicolon.
		assertEquals( ADDRESS + ";" + ADDRESS, new String( Files.readAllBytes( lastConnect.toPath() ) ) );

		// A second connect to a linked device is refused with ALREADY_CONNECTED.
		call( "connect", ADDRESS );
		assertEquals( "ALREADY_CONNECTED", new JSONObject( host.events( "CONNECTION_ERROR" ).get( 0 ) ).getString( "error" ) );

		// disconnect answers true, but the state only changes after the shadow's disconnection
		// callback, fired next.
		assertTrue( call( "disconnect", ADDRESS ).getAsBool() );
		BluetoothGatt gatt = shadowOf( adapter.getRemoteDevice( ADDRESS ) ).getBluetoothGatts().get( 0 );
		shadowOf( gatt ).notifyDisconnection( ADDRESS );
		AirHost.idle();
		assertEquals( "DISCONNECTED", new JSONObject( host.events( "CONNECTION" ).get( 1 ) ).getString( "state" ) );
		assertFalse( call( "isConnected", ADDRESS ).getAsBool() );

		// After a disconnect the first reconnect succeeds; a second one, made before any
		// connection callback, answers false.
		assertTrue( call( "reconnect", ADDRESS ).getAsBool() );
		assertFalse( call( "reconnect", ADDRESS ).getAsBool() );
		// close releases the device; isConnected is then false and the latest CONNECTION_ERROR is
		// NO_CONNECTION.
		assertTrue( call( "close", ADDRESS ).getAsBool() );
		assertFalse( call( "isConnected", ADDRESS ).getAsBool() );
		assertEquals( "NO_CONNECTION", new JSONObject( last( "CONNECTION_ERROR" ) ).getString( "error" ) );
	}

	private String last( String code )
	{
		// Returns the latest event for a code; throws IndexOutOfBoundsException when none was
		// dispatched.
		return host.events( code ).get( host.events( code ).size() - 1 );
	}

	@Test
	public void linkLostDuringDiscoveryIsDiscoveredAgain() throws Exception
	{
		BluetoothGatt gatt = connect();
		// no services yet, so the discovery does not answer
		assertFalse( call( "services", ADDRESS ).getAsBool() );
		// After the link drops mid-discovery, connect answers false, and the link returns through
		// the shadow's connection notice; discovery must then still succeed, giving one SERVICES
		// event.
		shadowOf( gatt ).notifyDisconnection( ADDRESS );
		AirHost.idle();
		assertFalse( call( "connect", ADDRESS ).getAsBool() );
		shadowOf( gatt ).notifyConnection( ADDRESS );
		AirHost.idle();
		discover( gatt );
		assertEquals( 1, host.events( "SERVICES" ).size() );

		// the peer ends the link
		shadowOf( gatt ).getGattCallback().onConnectionStateChange( gatt, 19, BluetoothProfile.STATE_DISCONNECTED );
		AirHost.idle();
		assertEquals( 19, new JSONObject( last( "CONNECTION_ERROR" ) ).getInt( "state" ) );
		assertFalse( call( "isConnected", ADDRESS ).getAsBool() );
		assertTrue( call( "reconnect", ADDRESS ).getAsBool() );
	}

	@Test
	public void connectChecksTheAddress() throws Exception
	{
		call( "initialize" );
		// Too-short and empty addresses are refused with false and one CONNECTION_ERROR each.
		assertFalse( call( "connect", "AA:BB" ).getAsBool() );
		assertFalse( call( "connect", "" ).getAsBool() );
		assertEquals( 2, host.events( "CONNECTION_ERROR" ).size() );
		// services for an unconnected device answers true but reports NO_CONNECTION as
		// SERVICES_ERROR.
		assertTrue( call( "services", ADDRESS ).getAsBool() );
		assertEquals( "NO_CONNECTION", new JSONObject( last( "SERVICES_ERROR" ) ).getString( "error" ) );
		// An unparseable address for rssi reports ADDRESS_ERROR with an empty address field, not
		// the text given.
		call( "rssi", "nonsense" );
		assertEquals( Arrays.asList( "{\"error\":\"ADDRESS_ERROR\",\"address\":\"\"}" ), host.events( "RSSI_ERROR" ) );

		// Lower-case, dash-separated input reaches the same device as ADDRESS, so exactly one GATT
		// exists on it.
		assertTrue( call( "connect", "aa-bb-cc-dd-ee-ff" ).getAsBool() );
		assertEquals( 1, shadowOf( adapter.getRemoteDevice( ADDRESS ) ).getBluetoothGatts().size() );
	}

	private BluetoothGattCharacteristic discover( BluetoothGatt gatt ) throws Exception
	{
		// Builds one primary service holding one readable, writable, notifiable characteristic
		// with the CCC descriptor, registers it with the shadow, then runs discovery through the
		// extension.
		BluetoothGattService service = new BluetoothGattService( SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY );
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic( CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE );
		characteristic.addDescriptor( new BluetoothGattDescriptor( CCC, BluetoothGattDescriptor.PERMISSION_WRITE ) );
		service.addCharacteristic( characteristic );
		shadowOf( gatt ).addDiscoverableService( service );
		assertTrue( call( "services", ADDRESS ).getAsBool() );
		return characteristic;
	}

	@Test
	public void servicesAreDiscoveredOnce() throws Exception
	{
		BluetoothGatt gatt = connect();
		assertFalse( call( "isDiscovered", ADDRESS ).getAsBool() );
		discover( gatt );
		JSONObject services = new JSONObject( host.events( "SERVICES" ).get( 0 ) );
		JSONObject service = services.getJSONArray( "Services" ).getJSONObject( 0 );
		// The service comes back in its short lowercase form, 180d.
		assertEquals( "180d", service.getString( "UUID" ) );
		JSONObject characteristic = service.getJSONArray( "Characteristics" ).getJSONObject( 0 );
		assertEquals( "2a37", characteristic.getString( "UUID" ) );
		assertTrue( characteristic.getJSONObject( "Properties" ).getBoolean( "Notify" ) );
		assertTrue( call( "isDiscovered", ADDRESS ).getAsBool() );

		// Asking again dispatches a second SERVICES event.
		call( "services", ADDRESS );
		assertEquals( 2, host.events( "SERVICES" ).size() );
	}

	@Test
	public void readWriteNotifyAndRssi() throws Exception
	{
		BluetoothGatt gatt = connect();
		BluetoothGattCharacteristic characteristic = discover( gatt );
		// target is left open so each call can append more fields before the closing brace.
		String target = "{\"address\":\"" + ADDRESS + "\",\"serviceUuid\":\"180D\",\"characteristicUuid\":\"2A37\"";

		// Worked example: bytes 0x0A, 0xFF come back as Base64 Cv8=, hex 0A FF and, once DEZ
		// output is on, decimal 10,255.
		characteristic.setValue( new byte[] { 0x0A, (byte) 0xFF } );
		call( "getvalueasDEZ", true );
		// read only starts the request; the value arrives when the shadow replays the incoming
		// characteristic.
		assertTrue( call( "read", target + "}" ).getAsBool() );
		shadowOf( gatt ).readIncomingCharacteristic( characteristic );
		AirHost.idle();
		JSONObject read = new JSONObject( host.events( "CHARACTERISTICS" ).get( 0 ) );
		assertEquals( "READ", read.getString( "status" ) );
		assertEquals( "Cv8=", read.getString( "value" ) );
		assertEquals( "0A FF", read.getString( "hexvalue" ) );
		assertEquals( "10,255", read.getString( "dezvalue" ) );

		// With write response on, the write is reported as WRITE once acknowledged; the DEZ value
		// "01,2" is parsed as comma-separated decimals, sending bytes 1 and 2.
		call( "writeresponse", true );
		assertTrue( call( "write", target + ",\"value\":\"01,2\",\"type\":\"DEZ\"}" ).getAsBool() );
		AirHost.idle();
		assertEquals( "WRITE", new JSONObject( host.events( "WRITE_CHARACTERISTICS" ).get( 0 ) ).getString( "status" ) );
		assertEquals( "[1, 2]", Arrays.toString( shadowOf( gatt ).getLatestWrittenBytes() ) );
		// BIN is not an accepted type and gives TYPE_ERROR.
		call( "write", target + ",\"value\":\"01\",\"type\":\"BIN\"}" );
		assertEquals( "TYPE_ERROR", new JSONObject( host.events( "WRITE_ERROR" ).get( 0 ) ).getString( "error" ) );

		// Enabling notification writes the descriptor; the DESCRIPTOR_WRITE event echoes value
		// "true", and isNotificationEnabled then reads true.
		assertTrue( call( "CharacteristicReadNotify", target + ",\"value\":\"true\"}" ).getAsBool() );
		AirHost.idle();
		assertEquals( "true", new JSONObject( host.events( "DESCRIPTOR_WRITE" ).get( 0 ) ).getString( "value" ) );
		assertTrue( call( "isNotificationEnabled", target + "}" ).getAsBool() );

		// The shadow's RSSI comes back through the callback as the value field.
		shadowOf( gatt ).setRssi( -42 );
		assertTrue( call( "rssi", ADDRESS ).getAsBool() );
		AirHost.idle();
		assertEquals( -42, new JSONObject( host.events( "RSSI" ).get( 0 ) ).getInt( "value" ) );
	}

	@Test
	public void missingTargetsAndFailedWritesAreReported() throws Exception
	{
		BluetoothGatt gatt = connect();
		BluetoothGattCharacteristic characteristic = discover( gatt );
		String device = "{\"address\":\"" + ADDRESS + "\"";
		// A read without serviceUuid, and one with a three-digit characteristic UUID, each answer
		// true yet report UUID_ERROR.
		assertTrue( call( "read", device + ",\"characteristicUuid\":\"2A37\"}" ).getAsBool() );
		assertTrue( call( "read", device + ",\"serviceUuid\":\"180D\",\"characteristicUuid\":\"2A3\"}" ).getAsBool() );
		assertEquals( 2, host.events( "READ_ERROR" ).stream().filter( e -> e.contains( "UUID_ERROR" ) ).count() );
		assertTrue( call( "write", device + ",\"serviceUuid\":\"180D\",\"value\":\"01\",\"type\":\"DEZ\"}" ).getAsBool() );
		assertEquals( "UUID_ERROR", new JSONObject( last( "WRITE_ERROR" ) ).getString( "error" ) );
		// "0G" is not hexadecimal, so a HEX write reports VALUE_ERROR.
		assertTrue( call( "write", device + ",\"serviceUuid\":\"180D\",\"characteristicUuid\":\"2A37\",\"value\":\"0G\",\"type\":\"HEX\"}" ).getAsBool() );
		assertEquals( "VALUE_ERROR", new JSONObject( last( "WRITE_ERROR" ) ).getString( "error" ) );
		assertTrue( call( "CharacteristicReadNotify", device + ",\"characteristicUuid\":\"2A37\",\"value\":\"true\"}" ).getAsBool() );
		assertEquals( "UUID_ERROR", new JSONObject( last( "CHARACTERISTICREADNOTIFY_ERROR" ) ).getString( "error" ) );

		// An unknown address, service or characteristic each make isNotificationEnabled false
		// rather than raising an error.
		assertFalse( call( "isNotificationEnabled", "{\"address\":\"11:22:33:44:55:66\",\"serviceUuid\":\"180D\",\"characteristicUuid\":\"2A37\"}" ).getAsBool() );
		assertFalse( call( "isNotificationEnabled", device + ",\"serviceUuid\":\"180F\",\"characteristicUuid\":\"2A37\"}" ).getAsBool() );
		assertFalse( call( "isNotificationEnabled", device + ",\"serviceUuid\":\"180D\",\"characteristicUuid\":\"2A19\"}" ).getAsBool() );

		// the peripheral refuses a write
		call( "writeresponse", true );
		// The write callback is driven directly with a refusal status, so no write call is needed
		// first.
		shadowOf( gatt ).getGattCallback().onCharacteristicWrite( gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED );
		AirHost.idle();
		// A refused write yields CHARACTERISTIC_WRITE_FAILED and no success event.
		assertEquals( "CHARACTERISTIC_WRITE_FAILED", new JSONObject( last( "WRITE_ERROR" ) ).getString( "error" ) );
		assertTrue( host.events( "WRITE_CHARACTERISTICS" ).isEmpty() );
	}

	@Test
	public void prosmapAutoReadReadsBackAfterTheWrite() throws Exception
	{
		BluetoothGatt gatt = connect();
		// The service holds a write-only command characteristic and a read-only answer
		// characteristic holding 0x07.
		BluetoothGattService service = new BluetoothGattService( UUID.fromString( "F000BB00-0451-4000-B000-000000000000" ), BluetoothGattService.SERVICE_TYPE_PRIMARY );
		BluetoothGattCharacteristic command = new BluetoothGattCharacteristic( UUID.fromString( "F000BB02-0451-4000-B000-000000000000" ),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE );
		BluetoothGattCharacteristic answer = new BluetoothGattCharacteristic( UUID.fromString( "F000BB01-0451-4000-B000-000000000000" ),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ );
		answer.setValue( new byte[] { 0x07 } );
		service.addCharacteristic( command );
		service.addCharacteristic( answer );
		shadowOf( gatt ).addDiscoverableService( service );
		call( "services", ADDRESS );

		// With ProsmapAutoRead on, a write to the command characteristic is followed by a read of
		// the answer, so a CHARACTERISTICS event appears without a read call; 0x07 encodes as
		// Bw==.
		call( "ProsmapAutoRead", true );
		call( "write", "{\"address\":\"" + ADDRESS + "\",\"serviceUuid\":\"F000BB00-0451-4000-B000-000000000000\","
				+ "\"characteristicUuid\":\"F000BB02-0451-4000-B000-000000000000\",\"value\":\"01\",\"type\":\"DEZ\"}" );
		AirHost.idle();
		JSONObject read = new JSONObject( host.events( "CHARACTERISTICS" ).get( 0 ) );
		// Non-standard UUIDs come back in full lowercase form.
		assertEquals( "f000bb01-0451-4000-b000-000000000000", read.getString( "characteristicUuid" ) );
		assertEquals( "Bw==", read.getString( "value" ) );
	}

	@Test
	public void valueFormatSettingsAreKept() throws Exception
	{
		call( "initialize" );
		// Each setting doubles as its own getter: called with a boolean it stores the flag, and
		// called without arguments it returns it.
		for (String setting : new String[] { "getvalueasHEX", "getvalueasDEZ", "getvalueasBase64", "getrssi", "ProsmapAutoRead", "writeresponse" })
		{
			call( setting, true );
			assertTrue( setting, call( setting ).getAsBool() );
			call( setting, false );
			assertFalse( setting, call( setting ).getAsBool() );
		}
		// Autoconnect uses separate names for setting and reading.
		call( "setautoconnect", true );
		assertTrue( call( "getautoconnect" ).getAsBool() );
	}
}
