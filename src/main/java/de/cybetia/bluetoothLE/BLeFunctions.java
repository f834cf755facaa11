/*
 * Bridges an AIR native extension to Android Bluetooth LE. call reads the first argument as a
 * command name and then queries or changes adapter and location state, or forwards the request to
 * a shared DeviceScan or to this instance's BLeGatt. Most state lives in static fields (contexts,
 * adapter, scanner, manager, initialized flag), so it outlives each call. initialize must succeed
 * before the state receiver can be toggled and before blegatt exists. Results return as FREObject
 * values or null, while asynchronous outcomes such as adapter and location changes go back as
 * status events through eventdispatcher.
 */
package de.cybetia.bluetoothLE;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share the static fields below, but each holds its own blegatt and enableReciever flag,
 * so GATT state and the enable receiver set up through one instance are not seen by another.
 */
public class BLeFunctions implements FREFunction{
	private static final String TAG = "BLeFunctions";
	
	/**
	 * Event name for setup failures; the payload is a JSON object whose "error" key (keyError)
	 * holds a code such as ADAPTER_NOT_FOUND, BLE_NOT_SUPPORTED or INITIALIZE_ERROR.
	 */
	private static final String logANEInitializeError = "BLUETOOTH_INSTANCE_ERROR";
	private	static final String logNoDevice = "DEVICE_NOT_FOUND";
	private static final String logNoAdapter = "ADAPTER_NOT_FOUND";
	private static final String logBleNotSupported = "BLE_NOT_SUPPORTED";
	private static final String logBLeDeviceScanStartFail = "DEVICE_SCAN_START_FAIL";
	private static final String keyError = "error";
	private static final String logANEInitialized = "BLUETOOTH_ANE_INITIALIZED";
	/**
	 * Event name for the settled adapter on/off result, with payload TRUE or FALSE.
	 */
	private static final String logEnabled = "BLUETOOTH_ENABLED";
	private static final String logInitializeError = "INITIALIZE_ERROR";
	
	/**
	 * Event name used by the bluetoothState receiver; its payload is one of the four STATE_ codes
	 * below.
	 */
	private static final String eventEnableState = "BLUETOOTH_ENABLE_STATE";
	private static final String logEnableStateTurningOn = "STATE_TURNING_ON";
	private static final String logEnableStateTurningOff= "STATE_TURNING_OFF";
	private static final String logEnableStateOn= "STATE_ON";
	private static final String logEnableStateOff= "STATE_OFF";
	
	/**
	 * Event name used by the locationState receiver, with payload TRUE or FALSE.
	 */
	private static final String locationEnabled = "LOCATION_ENABLED";
	
	/**
	 * Static, so one setDebugMode call turns Log.i output on for every instance and receiver.
	 */
	public static boolean debugMode = false;

	/**
	 * Overwritten on every call with the context passed in, so events go to the most recent
	 * caller; eventdispatcher drops events while it is still null.
	 */
	public static ExtensionContext bleContext;
	/**
	 * Application context set by initialize; all receivers are registered on it, so it must be set
	 * before enableStateReciever, enable or disable run.
	 */
	public static Context bleActivityContext;
	public static BluetoothAdapter bluetoothAdapter;
	public static BluetoothLeScanner bluetoothLeScanner;
	private static DeviceScan devicescan;
	public static BluetoothManager bluetoothManager;
	private static boolean initialized;
	/**
	 * Tracks whether bluetoothState is registered, so repeated enableState calls neither register
	 * it twice nor unregister it when absent.
	 */
	private static boolean enableStateReciever = false;
	/**
	 * Guards the single registration of bluetoothEnable shared by enable and disable; it is never
	 * reset, so the receiver stays registered once added.
	 */
	private boolean enableReciever = false;

	private static LocationManager locationManager; 
	/**
	 * Provider tested by the locationState receiver.
	 */
	private static String provider = LocationManager.NETWORK_PROVIDER;
	
	private BLeGatt blegatt;
	private static final int ENABLE_BLUETOOTH = 1;

	/**
	 * Maps each ACTION_STATE_CHANGED broadcast to a BLUETOOTH_ENABLE_STATE event; a missing state
	 * (-1) or any other value matches no case, so nothing is dispatched and only the debug log,
	 * with an empty message, is written.
	 */
	BroadcastReceiver bluetoothState = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String message = "";
			int enableStateExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			switch (enableStateExtra) {
				case BluetoothAdapter.STATE_OFF:
					eventdispatcher(eventEnableState,logEnableStateOff);
					message = "Bluetooth off";
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					eventdispatcher(eventEnableState,logEnableStateTurningOff);
					message = "Bluetooth turning off";
					break;
				case BluetoothAdapter.STATE_ON:
					eventdispatcher(eventEnableState,logEnableStateOn);
					message = "“Bluetooth on";
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					eventdispatcher(eventEnableState,logEnableStateTurningOn);
					message = "“Bluetooth turning on";
					break;
			}
			if (debugMode) {
				Log.i(TAG, message+"/"+enableStateExtra+"/"+previousState);
			}
		}
	};
	
/**
 * Registered by enable or disable; it reports only the settled states, so TURNING_ON and
 * TURNING_OFF broadcasts produce no event here.
 */
BroadcastReceiver bluetoothEnable = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = "";
		int enableStateExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
		switch (enableStateExtra) {
			case BluetoothAdapter.STATE_OFF:
				eventdispatcher(logEnabled,"FALSE");
				message = "Receiver State off";
				break;
			case BluetoothAdapter.STATE_ON:
				eventdispatcher(logEnabled,"TRUE");
				// Re-reads the adapter and scanner once the radio is on, since
				// getBluetoothLeScanner returns null while Bluetooth is off.
				bluetoothAdapter = bluetoothManager.getAdapter();
				bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
				message = "Receiver State on";
				break;
		}
		if (debugMode) {
			Log.i(TAG, message);
		}	
	}
};

/**
 * Registered by initialize; on any provider change it reports whether the network provider is
 * enabled, so the event also fires when only another provider changed.
 */
BroadcastReceiver locationState = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	 if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
		 // Caches the service in the static field that later checks reuse.
		 locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 if (locationManager.isProviderEnabled(provider)) {
		  eventdispatcher(locationEnabled,"TRUE");
		  if (debugMode) {Log.i(TAG, "locationEnabled true");}
		  }
		 else {
			 eventdispatcher(locationEnabled,"FALSE");
			 if (debugMode) {Log.i(TAG, "locationEnabled false");}
			 }
		 }
	 }
  };
  
	/**
	 * Every branch is an independent if rather than else-if, so all names are tested, and distinct
	 * names let a command match at most one. Commands with a parameter read args[1]. For
	 * getvalueas..., getrssi, ProsmapAutoRead and writeresponse, one argument reads the current
	 * value and two set it. FRE exceptions are only printed, leaving result null.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		if (debugMode) {Log.i(TAG, "FreObject call"+args[0]);}
		bleContext = (ExtensionContext) context;
		if (debugMode) {Log.i(TAG, "FreObject bleContext");}
		// Created once and kept across calls, so later calls passing another context still use the
		// scanner built with the first one.
		if (devicescan == null) {
			devicescan = new DeviceScan(bleContext);
		}
		if (debugMode) {Log.i(TAG, "FreObject nach devicescan");}
		try {
			String function = args[0].getAsString();
			if (debugMode) {Log.i(TAG, "FreObject "+function+" "+args.length);}
			// blegatt is created only inside initialize, so GATT commands such as connect need a
			// prior successful initialize on this same instance.
			if (function.equals("initialize")){
				result =  FREObject.newObject(initialize());
			}
			if (function.equals("enableState")){
				// A boolean true registers the adapter-state receiver and false removes it;
				// neither returns a value.
				if (args[1].getAsBool()) {
				enableStateReciever();
				}
				else {
				disableStateReciever();	
				}
				
			}
			if (function.equals("enable")){

				result =  FREObject.newObject(enable());
			}
			if (function.equals("disable")){
				result =  FREObject.newObject(disable());
			}
			if (function.equals("enableBluetooth")){
				if (debugMode) {Log.i(TAG, "enableBluetooth ");}
				enableBluetooth();
			}
			if (function.equals("enableLocation")) {
				if (debugMode) {Log.i(TAG, "enableLocation ");}
				enableLocation();
			}
			if (function.equals("isEnabledLocation")) {
				if (debugMode) {Log.i(TAG, "isEnabledLocation");}	
				result = FREObject.newObject(isEnabledLocation());
			}
			if (function.equals("startscan")){
				devicescan.StartScan(args[1].getAsString());
			}
			if (function.equals("stopscan")){
				devicescan.StopScan();
			}
			if (function.equals("isSupported")){
				result =  isSupported();
			}
			if (function.equals("isEnabled")){
				result =  isEnabled();
			}
			if (function.equals("isScanning")){
				result =  FREObject.newObject(devicescan.isScanning());
			}
			// Both commands use DeviceScan.Scanperiod: without an argument it reads, and with an
			// int it sets.
			if (function.equals("getScanperiod")) {
				result =  FREObject.newObject(devicescan.Scanperiod());
			}
			if (function.equals("setScanperiod")) {
				devicescan.Scanperiod(args[1].getAsInt());
			}
			if (function.equals("connect")){
				result = FREObject.newObject(blegatt.connect(args[1].getAsString()));
			}
			if (function.equals("disconnect")){
				result = FREObject.newObject(blegatt.disconnect(args[1].getAsString()));
			}
			if (function.equals("setautoconnect")){
				Boolean autoconnect = args[1].getAsBool();
				blegatt.autoconnect(autoconnect);
			}
			if (function.equals("getautoconnect")){
				result = FREObject.newObject(blegatt.autoconnect());
			}
			if (function.equals("getOsVersion")){
				result = getOsVersion();
			}
			if (function.equals("getvalueasHEX")){
				if (args.length == 1) {
				result = FREObject.newObject(blegatt.readvalueHEX());
				}
				else {
				blegatt.readvalueHEX(args[1].getAsBool());
				}
			}
			if (function.equals("getvalueasDEZ")){
				if (args.length == 1) {
				result = FREObject.newObject(blegatt.readvalueDEZ());
				}
				else {
				blegatt.readvalueDEZ(args[1].getAsBool());
				}
			}
			if (function.equals("getvalueasBase64")){
				if (args.length == 1) {
				result = FREObject.newObject(blegatt.readvalueBase64());
				}
				else {
				blegatt.readvalueBase64(args[1].getAsBool());
				}
			}
			if (function.equals("getrssi")){
				if (args.length == 1) {
				result = FREObject.newObject(blegatt.getrssi());
				}
				else {
				blegatt.getrssi(args[1].getAsBool());
				}
			}
			if (function.equals("services")){
				result = FREObject.newObject(blegatt.services(args[1].getAsString()));
			}
			if (function.equals("read")){
				result = FREObject.newObject(blegatt.read(args[1].getAsString()));
			}
			if (function.equals("write")){
				result = FREObject.newObject(blegatt.write(args[1].getAsString()));
			}
			if (function.equals("rssi")){
				result = FREObject.newObject(blegatt.rssi(args[1].getAsString()));
			}
			if (function.equals("isConnected")){
				result = FREObject.newObject(blegatt.isConnected(args[1].getAsString()));
			}
			if (function.equals("reconnect")){
				result = FREObject.newObject(blegatt.reconnect(args[1].getAsString()));	
			}
			if (function.equals("close")){
				result = FREObject.newObject(blegatt.close(args[1].getAsString()));
			}
			if (function.equals("connectState")){
			}
			// The argument is wrapped in square brackets before parsing, so the caller passes
			// comma-separated JSON values; for example "a","b" becomes ["a","b"], a two-element
			// array. A parse error is printed and result stays null.
			if (function.equals("CharacteristicReadNotify")){
				try {
				String wargs = "["+args[1].getAsString()+"]";
				JSONArray jsonarray = new JSONArray(wargs);
				result = FREObject.newObject(blegatt.characteristicreadnotify(jsonarray));
				}
				catch( JSONException e) {e.printStackTrace();}	
			}
			if (function.equals("ProsmapAutoRead")){
				if (args.length == 1) {
				result = FREObject.newObject(blegatt.ProsmapAutoRead());
				}
				else {
				blegatt.ProsmapAutoRead(args[1].getAsBool());
				}
			}
			if (function.equals("writeresponse")){
				if (args.length == 1) {
				result = FREObject.newObject(blegatt.writeresponse());
				}
				else {
				blegatt.writeresponse(args[1].getAsBool());
				}
			}

			// Same bracket wrapping as CharacteristicReadNotify, but a parse error is ignored
			// without output and result stays null.
			if (function.equals("isNotificationEnabled")){
				try {
						String wargs = "["+args[1].getAsString()+"]";
						JSONArray jsonarray = new JSONArray(wargs);
						result = FREObject.newObject(blegatt.isNotificationEnabled(jsonarray));
					}
				catch( JSONException e) {}
			}
			if (function.equals("isDiscovered")){
				result = FREObject.newObject(blegatt.isDiscovered(args[1].getAsString()));
			}
			// Logs the new value unconditionally, even when switching debug output off.
			if (function.equals("setDebugMode")){
				debugMode = args[1].getAsBool();
				Log.i(TAG, "debugMode: " + debugMode);
			}
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		// result is null for commands that return nothing or whose FRE call failed.
		if (debugMode) {Log.i(TAG, String.valueOf(result));}
		return result;
	}
	
	/**
	 * The checks run in order: an adapter must exist, then BLE must be supported. Only after both
	 * pass is the initialized flag set, the location receiver registered (by the first initialize
	 * only) and blegatt created. Any failure dispatches BLUETOOTH_INSTANCE_ERROR and returns false.
	 */
	private Boolean initialize() {
		bluetoothManager = (BluetoothManager) bleContext.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// The scanner is fetched only when an adapter exists, so a device without Bluetooth
		// reaches the null check below instead of throwing.
		bluetoothLeScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
		JSONObject event = new JSONObject();
		if (bluetoothAdapter == null) {
			// Device does not support Bluetooth
			initialized = false;
			try {
				event.put(keyError, logNoAdapter);
			} catch (JSONException e) {
				// If building the JSON payload fails, return without sending any event.
				return false;
			}
			eventdispatcher(logANEInitializeError,event.toString());
			return false;
		}
		if (!bleContext.getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				event.put(keyError, logBleNotSupported);
				initialized = false;
				eventdispatcher(logANEInitializeError, event.toString());
			} catch (JSONException e) {
			}
			return false;
		}
		// Read before the flag is set, so a repeated successful initialize does not register
		// locationState again; only a success after initialized was false registers it.
		boolean firstInitialize = !initialized;
		initialized = true;
		bleActivityContext = bleContext.getActivity().getApplicationContext();	
		if (firstInitialize) bleActivityContext.registerReceiver(locationState, 
				new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		// Each successful initialize replaces this instance's BLeGatt with a new one, dropping its
		// reference to the previous object.
		blegatt = new BLeGatt(bleContext);
		// Sent with an empty payload after all setup as the success signal.
		eventdispatcher(logANEInitialized,"");
		return true;
	}
	
	/**
	 * Before initialize succeeds, bleActivityContext may be unset, so this reports
	 * INITIALIZE_ERROR under the BLUETOOTH_INSTANCE_ERROR event instead of registering.
	 */
	private void enableStateReciever() {
		if (!initialized) {
			JSONObject event = new JSONObject();
			try {
				event.put(keyError, logInitializeError);
			} catch (JSONException e) {
			}
			eventdispatcher(logANEInitializeError,event.toString());
		}
		  else { 
			  if (!enableStateReciever) { 
				  bleActivityContext.registerReceiver(bluetoothState, new IntentFilter(
					   BluetoothAdapter.ACTION_STATE_CHANGED));
			  enableStateReciever = true;
			  }  
		  }
	}
		
		/**
		 * Mirrors enableStateReciever and unregisters only when the flag shows the receiver is
		 * registered, since unregistering an absent receiver throws IllegalArgumentException.
		 */
		private void disableStateReciever() {			
			if (!initialized) {
				JSONObject event = new JSONObject();
				try {
					event.put(keyError, logInitializeError);
				} catch (JSONException e) {
				}
				eventdispatcher(logANEInitializeError,event.toString());
			}
			else {
				if (enableStateReciever) { 
					bleActivityContext.unregisterReceiver(bluetoothState);
					enableStateReciever = false;
				}
		}
	}
	
	/**
	 * An adapter that is already on dispatches TRUE at once and returns true; otherwise the result
	 * only tells whether the turn-on request began, and the TRUE event arrives later from
	 * bluetoothEnable at STATE_ON.
	 */
	private Boolean enable() {
		if (bluetoothAdapter.isEnabled()) {
			if (debugMode) {Log.i(TAG, "logANEenable isEnabled");}
			eventdispatcher(logEnabled,"TRUE");
			return true;
		}
		// Without BLUETOOTH_CONNECT, a permission since Android 12, this returns false and sends
		// no event.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(bleActivityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			if (debugMode) {Log.i(TAG, "logANEenable abruch");}
			return false;
		}
		if (debugMode) {Log.i(TAG, "logANEenable");}
		Boolean ena = bluetoothAdapter.enable();
		// Registered once per instance and shared with disable, since both wait on the same
		// ACTION_STATE_CHANGED broadcasts.
		if (!enableReciever) {
		bleActivityContext.registerReceiver(bluetoothEnable, new IntentFilter(
			   BluetoothAdapter.ACTION_STATE_CHANGED));
		enableReciever = true;
		}
		return ena;
	}
	
	/**
	 * Reverse of enable: an adapter already off dispatches FALSE and returns true; otherwise the
	 * same permission gate applies, and the FALSE event comes from bluetoothEnable at STATE_OFF.
	 */
	private Boolean disable() {
		if (!bluetoothAdapter.isEnabled()) {
			eventdispatcher(logEnabled,"FALSE");
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(bleActivityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			if (debugMode) {Log.i(TAG, "logANEdiable abbruch ");}
			return false;
		}
		if (debugMode) {Log.i(TAG, "logANEdiable");}
		Boolean dis = bluetoothAdapter.disable();
		if (!enableReciever) {
		bleActivityContext.registerReceiver(bluetoothEnable, new IntentFilter(
			   BluetoothAdapter.ACTION_STATE_CHANGED));
		enableReciever = true;
		}
		return dis;  
	}

	/**
	 * Opens the system Bluetooth settings screen instead of switching the adapter directly, and
	 * logs unconditionally, not just in debug mode.
	 */
	private void enableBluetooth() {
		Log.i(TAG, "logANEenableBluetooth");
		try {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(bleActivityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "logANEenableBluetooth abbruch ");
			return;
		}
		Log.i(TAG, "logANEenableBluetooth getActivity");
		Intent enableBtIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		bleContext.getActivity().startActivityForResult(enableBtIntent,0);
		}
		catch (IllegalStateException e) {
			Log.e(TAG,"logANEenableBluetooth error:"+e.toString());
		}
	}
	
	 /**
	  * Opens the location settings; a change made there reaches the caller only through
	  * locationState, once initialize has registered it.
	  */
	 private void enableLocation() {
		  Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		  bleContext.getActivity().startActivityForResult(locationIntent,0);
		  if (debugMode) {Log.i(TAG, "enableLocation Activitiy");}
	 }
	  
	 private boolean isEnabledLocation() {
		 LocationManager locationManager = (LocationManager) bleContext.getActivity().getSystemService(Context.LOCATION_SERVICE);
		 // Only the network provider is checked, so a device with just GPS enabled reports false.
		 boolean statusOfNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		try {
		 FREObject.newObject(statusOfNetwork);
		 } catch (FREWrongThreadException e) {}
		if (debugMode) {Log.i(TAG, "isEnabledLocation result: "+ statusOfNetwork);}
		return statusOfNetwork;
	 }
	
	/**
	 * Returns null only when creating the FREObject throws FREWrongThreadException.
	 */
	private FREObject isSupported(){
		FREObject result = null;
		try {
			if (!bleContext.getActivity().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				// KO
				result =  FREObject.newObject(false);
			}
			else {
				// OK			
				result =  FREObject.newObject(true);
			}
		if (debugMode) {Log.i(TAG, "isSupported "+result);}
		} catch (FREWrongThreadException e) {}
		return result;
	}
	
	/**
	 * Reads the adapter captured by initialize or refreshed by the bluetoothEnable receiver.
	 */
	private FREObject isEnabled(){
		FREObject result = null;
		try {
			result =  FREObject.newObject(bluetoothAdapter.isEnabled());
		 } catch (FREWrongThreadException e) {
			e.printStackTrace();
		 }
		return result;
	}
	
	private FREObject getOsVersion(){
		FREObject result = null;
		try {
			// Returns the user-visible release string, for example "13", not the numeric SDK
			// level.
			result =  FREObject.newObject(Build.VERSION.RELEASE);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    //Funktion um Event zum ActionScript zu senden
    public void eventdispatcher(String event, String param) {
  	  // Events are posted asynchronously on the context from the most recent call; before any call
  	  // sets bleContext they are dropped without notice.
  	  if (bleContext!=null) bleContext.dispatchStatusEventAsync(event, param);
    }
}
