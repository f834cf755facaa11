/*
 * Manages Bluetooth LE GATT client connections on Android and reports results as status events
 * with JSON payloads through ExtensionContext. Most public methods take an address (a MAC string,
 * or a serial that the parallel serials and macaddresses lists translate to a MAC), check it, find
 * that device's property map in connections and start a GATT operation. The result arrives later
 * in mGattCallback, which reads and updates the same map and dispatches the event. A device must
 * go through connect(), the CONNECTED callback and services() before read, write or notification
 * calls can find its services. Static flags, shared by all instances, choose the reply format and
 * extra steps.
 */
package de.cybetia.bluetoothLE;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////////////
////////////// BLE GATT Events /////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
public class BLeGatt {
    /**
     * Log tags, one per area; every Log call below is guarded by BLeFunctions.debugMode.
     */
    private static final String TAG = "BLeGatt";
    private static final String TAG_CALLBACK = "BLeGattCallback";
    private static final String TAG_SERVICES = "BLeGattServices";
    private static final String TAG_WRITE = "BLeGattWrite";
    private static final String TAG_READ = "BLeGattRead";
    private static final String TAG_RSSI = "BLeGattRssi";
    private static final String TAG_READ_NOTIFY = "BLeReadNotify";
    private static final String TAG_CHARACTERISTIC_CHANGE = "BLeCharaChange";
    /**
     * Being static, these settings are shared by every BLeGatt instance, and a change through any
     * setter also affects connections that are already open. _autoconnect is read only when
     * connect() calls connectGatt for a new entry.
     */
    private static Boolean _autoconnect = false;
    /**
     * When true, a completed write to characteristic F000BB02-0451-4000-B000-000000000000 starts a
     * read of F000BB01-0451-4000-B000-000000000000 in the same service (see
     * onCharacteristicWrite).
     */
    private static Boolean _prosmapautoread = false;
    /**
     * When true, onCharacteristicWrite dispatches WRITE_CHARACTERISTICS on success or WRITE_ERROR
     * on a failing status. When false, no per-write event is sent.
     */
    private static Boolean _writeresponse = false;
    /**
     * Choose how read or notified values appear in the event JSON: Base64 under "value",
     * space-separated hex under "hexvalue", comma-separated unsigned decimals under "dezvalue". By
     * default Base64 and hex are on.
     */
    private static Boolean _valueBase64 = true;
    private static Boolean _valueHEX = true;
    private static Boolean _valueDEZ = false;
    /**
     * When true, read() also requests a remote RSSI reading, and read results carry the last RSSI
     * stored in the connection map.
     */
    private static Boolean _getrssi = false;
    /**
     * Parallel lists: serials.get(i) is the alias of macaddresses.get(i), so both must keep the
     * same length and order. getMacaddressFromSerial fills them from LastConnect.txt when they are
     * empty, and both lookups search them linearly.
     */
    public static ArrayList<String> serials = new ArrayList<>();
    public static ArrayList<String> macaddresses = new ArrayList<>();
    /**
     * Set in the constructor. connect() uses BLeFunctions.bluetoothAdapter directly.
     */
    private BluetoothAdapter _bluetoothAdapter;
    /**
     * Receiver of all events. When null, most public methods return false at once and
     * eventdispatcher drops every event.
     */
    private ExtensionContext _context;
    private BluetoothGattCharacteristic characteristic;
    /**
     * One entry per device, keyed by the string BluetoothDevice.getAddress() returned when
     * connect() created it. Each value map holds the key* properties below: gatt, state (a
     * BluetoothProfile state int), discoveredState, RSSI fields, the write/notify queue flags and
     * ConnectionRequest. HashMap lookups are exact and case-sensitive, so a different spelling of
     * the same MAC finds nothing. connect() adds entries and only close() removes them.
     */
    private HashMap<String, HashMap<Object, Object>> connections;

    /**
     * Values of discoveredState. services() moves UNDISCOVERED to DISCOVERING.
     * onServicesDiscovered then sets DISCOVERED, or UNDISCOVERED again on failure, and a
     * disconnect resets it to UNDISCOVERED.
     */
    private final int UNDISCOVERED = 0;
    private final int DISCOVERING = 1;
    private final int DISCOVERED = 2;

    // properties
    private final String keyState = "state";
    /**
     * These strings serve as keys both in event JSON and in the per-connection maps. Listeners see
     * them in payloads, so renaming one changes the event format.
     */
    private final String keyNewState = "newstate";
    private final String keyDevice = "device";
    private final String keyAddress = "address";
    private final String keyName = "name";
    private final String keyValue = "value";
    private final String keyHexValue = "hexvalue";
    private final String keyDezValue = "dezvalue";
    private final String keyType = "type";
    private final String keyStatus = "status";
    private final String keyError = "error";
    private final String keyServiceUuid = "serviceUuid";
    private final String keyCharacteristicUuid = "characteristicUuid";
    private final String keyDescriptorUuid = "descriptorUuid";
    private final String keyDiscoveredState = "discoveredState";
    private final String keyConnect = "connect";
    private final String keyGatt = "gatt";
    private final String keyProperties = "properties";
    private final String keyServices = "services";
    private final String keyCharacteristics = "characteristics";
    private final String keyMessage = "message";
    private final String keyCRC = "crc";
    /**
     * RSSI bookkeeping in the connection map. rssi holds the last value, which is -100 after each
     * connect or disconnect. readrssi marks that rssi() asked for an RSSI event. read() checks
     * rssiactive before issuing its own RSSI request.
     */
    private final String keyRSSIvalue = "rssi";
    private final String keyreadRSSI = "readrssi";
    private final String keyRSSIactive = "rssiactive";
    private final String keyIsDiscovered = "isDiscovered";
    /**
     * Write/notify queue. Flag2 (keyWritePending) is true from an accepted writeCharacteristic
     * until onCharacteristicWrite. A read or notification that arrives in that time is stored as
     * JSON text under DataQueque, and Flag1 (keyResultQueued) is set. onCharacteristicWrite then
     * sends it as WRITEANDNOTIFY. There is a single slot, so a second result before the write
     * completes replaces the first.
     */
    private final String keyResultQueued = "Flag1";
    private final String keyWritePending = "Flag2";
    private final String keyDataQueque = "DataQueque";
    /**
     * True from a connect() or reconnect() request until the next connection state callback. While
     * it is set, reconnect() returns false without sending an event.
     */
    private final String keyConnectionRequest = "ConnectionRequest";
    //Fehler Message
    private final String errorAddressError = "ADDRESS_ERROR";
    /**
     * Error codes placed under "error" in event payloads. GATT_ERROR is also the text of an event
     * name below.
     */
    private final String errorConnectionFailed = "CONNECTION_FAILED";
    private final String errorDiscoveryFailed = "DISCOVERY_FAILED";
    private final String errorCharacteristicReadFailed = "CHARACTERISTIC_READ_FAILED";
    private final String errorCharacteristicWriteFailed = "CHARACTERISTIC_WRITE_FAILED";
    private final String errorNoDevice = "NO_DEVICE";
    private final String errorAlreadyConnected = "ALREADY_CONNECTED";
    private final String errorNeverConnected = "NEVER_CONNECTED";
    private final String errorNotConnected = "NOT_CONNECTED";
    private final String errorServicesError = "SERVICES_DISCOVER_ERROR";
    private final String errorAlreadyDiscover = "ALREADY_DISCOVER";
    private final String errorArguments = "ARGUMENTS_ERROR";
    private final String errorNoArguments = "NO_ARGUMENTS_ERROR";
    private final String errorUUIDError = "UUID_ERROR";
    private final String errorReadFail = "READ_FAILED";
    private final String errorNoValue = "NO_VALUE_ERROR";
    private final String errorRSSIfailed = "RSSI_FAILED";
    private final String errorGATTError = "GATT_ERROR";
    private final String errorValue = "VALUE_ERROR";
    private final String errorWriteFail = "WRITE_FAILED";
    private final String errorTypeError = "TYPE_ERROR";
    private final String errorReconnectFailed = "RECONNECT_FAILED";
    private final String errorDiscriptorWriteFailed = "DISCRIPTOR_WRITE_FAILED";
    private final String errorNoConnection = "NO_CONNECTION";
    private final String errorWriteDescriptorError = "WRITE_DESCRIPTOR_ERROR";
    private final String errorServiceError = "SERVICE_ERROR";
    private final String errorCharacteristicError = "CHARACTERISTIC_ERROR";
    private final String errorDescriptorError = "DESCRIPTOR_ERROR";
    private final String errorNoContext = "NO_CONTEXT_ERROR";

    //Event Message
    private final String eventBluetoothGattError = "GATT_ERROR";
    /**
     * Event names passed to dispatchStatusEventAsync. Listeners tell outcomes apart by these
     * strings.
     */
    private final String eventConnectionError = "CONNECTION_ERROR";
    private final String eventDisconnectionError = "DISCONNECT_ERROR";
    private final String eventDeviceError = "DEVICE_ERROR";
    private final String eventServicesError = "SERVICES_ERROR";
    private final String eventCharacteristicsError = "CHARACTERISTICS_ERROR";
    private final String eventReadError = "READ_ERROR";
    private final String eventWriteError = "WRITE_ERROR";
    private final String eventRssiError = "RSSI_ERROR";
    private final String eventReconnectionError = "RECONNECTION_ERROR";
    private final String eventCharacteristicReadNotifyError = "CHARACTERISTICREADNOTIFY_ERROR";
    private final String eventDescriptorWriteError = "DESCRIPTORWRITE_ERROR";
    private final String eventCloseError = "CLOSE_ERROR";
    private final String eventisDiscoveredError = "ISDISCOVERED_ERROR";
    private final String eventConnectionSuccess = "CONNECTION";
    private final String eventServices = "SERVICES";
    private final String eventCharacteristic = "CHARACTERISTICS";
    private final String eventCharacteristicChange = "CHARACTERISTICS_CHANGE";
    private final String eventWriteCharacteristic = "WRITE_CHARACTERISTICS";
    private final String eventRssi = "RSSI";
    private final String eventClose = "CLOSE";
    private final String eventCharacteristicReadNotify = "CHARACTERISTICREADNOTIFY";
    private final String eventDescriptorWrite = "DESCRIPTOR_WRITE";
    private final String eventisDiscovered = "ISDISCOVERED";
    private final String eventWriteAndNotify = "WRITEANDNOTIFY";

    /**
     * Values of "state" in CONNECTION events.
     */
    private final String ACTION_GATT_CONNECTED = "CONNECTED";

    private final String ACTION_GATT_DISCONNECTED = "DISCONNECTED";

    /**
     * Status value in the CLOSE event payload.
     */
    private final String logClosed = "CLOSED";

    /**
     * The two halves of the Bluetooth base UUID. A 4-character short UUID s becomes baseUuidStart
     * + s + baseUuidEnd, e.g. "1234" gives "00001234-0000-1000-8000-00805F9B34FB". formatUuid does
     * the reverse.
     */
    private final String baseUuidStart = "0000";
    private final String baseUuidEnd = "-0000-1000-8000-00805F9B34FB";

    /**
     * Implementation der BluetoothGattCallbacks für das Gatt-Profil, Callbacks für jeden State(für jedes Event)
     */

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Runs for each connection change of a gatt created by connect(). Without an entry (never
        // connected, or removed by close()) the change is ignored. With status GATT_SUCCESS or 8,
        // a CONNECTED or DISCONNECTED state updates the entry and sends CONNECTION with address,
        // name and state. Any other status updates state and the request flag, and may send
        // CONNECTION_ERROR.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            // Outgoing payloads use the serial alias when one is known, otherwise the MAC.
            String serial = getSerialFromMacaddress(address);
            JSONObject json = new JSONObject();

            if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(): " + gatt + "/" + address);
            // The platform address goes through the serial lookup. With no matching serial it
            // comes back unchanged and serves as the map key.
            String macaddress = getMacaddressFromSerial(address);
            HashMap connection = connections.get(macaddress);
            if (connection == null) {
                if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(): connection == null");
                return;
            }
            BluetoothGatt bleGatt = (BluetoothGatt) connection.get(keyGatt);
            if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(): " + bleGatt);

            if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConStateChange(adresse): " + address + " / " + status + " / " + newState);

            // Status 8 takes the same path as GATT_SUCCESS here.
            if ((status == BluetoothGatt.GATT_SUCCESS) || (status == 8))
            {
                if (newState == BluetoothProfile.STATE_CONNECTED) {  //BluetoothProfile -> Connected = 2
                    // Re-storing the callback's gatt keeps the entry's handle equal to the object
                    // the platform reports on.
                    connection.put(keyGatt, gatt);
                    connection.put(keyState, newState);
                    connection.put(keyRSSIactive,false);
                    // RSSI fields start fresh. -100 stays until a readRemoteRssi succeeds, and
                    // readrssi is cleared so an older rssi() request does not produce an event.
                    connection.put(keyRSSIvalue,-100);
                    connection.put(keyreadRSSI,false);
                    // Clearing the request flag lets reconnect() act again.
                    connection.put(keyConnectionRequest, false);
                    //Store information about the connection
                    try {
                        json.put(keyAddress,serial);
                        checkSelfPermission();
                        json.put(keyName, gatt.getDevice().getName());
                        json.put(keyState, ACTION_GATT_CONNECTED);
                        if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(STATE_CONNECTED)");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Persists the pair as "serial;address". Without a serial alias, serial equals
                    // the address, giving a line like "AA:BB:CC:DD:EE:FF;AA:BB:CC:DD:EE:FF".
                    // writeLastConnection replaces the file, so it holds only the latest
                    // connection.
                    writeLastConnection(serial +";"+address);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  //BluetoothProfile -> Disconnected = 0
                    // The entry and its gatt are kept on disconnect, so connect() and reconnect()
                    // can reuse that gatt. Only close() removes the entry. A discovery cut off by
                    // the disconnect is dropped, so services() discovers again once connected.
                    connection.put(keyGatt, gatt);
                    connection.put(keyState, newState);
                    connection.put(keyDiscoveredState, UNDISCOVERED);
                    connection.put(keyRSSIactive,false);
                    connection.put(keyRSSIvalue,-100);
                    connection.put(keyreadRSSI,false);
                    connection.put(keyConnectionRequest, false);
                    connections.put(device.getAddress(),connection);

                    //Store information about the disconnection
                    try {
                        json.put(keyAddress,serial);
                        json.put(keyName, gatt.getDevice().getName());
                        json.put(keyState, ACTION_GATT_DISCONNECTED);
                        if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(STATE_DISCONNECTED)");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sent for every successful-status change. For a newState other than CONNECTED or
                // DISCONNECTED, the payload is "{}".
                eventdispatcher(eventConnectionSuccess, json.toString());
            }
            else{
                // A failing status still brings the new state, as a link dropped by the peer
                // does. The status codes listed below, and any failing status that leaves the
                // device disconnected, produce a CONNECTION_ERROR event. Any other failing
                // status is only logged and dispatches nothing.
                connection.put(keyState, newState);
                // Any state callback ends a pending request, whether or not the attempt worked.
                connection.put(keyConnectionRequest, false);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) connection.put(keyDiscoveredState, UNDISCOVERED);
                if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(GATT_ERROR) vor Switch: " + status);
                // GATT status codes reported as connection errors
                if ((newState == BluetoothProfile.STATE_DISCONNECTED)
                        || (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                        || (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
                        || (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
                        || (status == 133)
                        || (status == BluetoothGatt.GATT_CONNECTION_CONGESTED)
                        || (status == BluetoothGatt.GATT_FAILURE)
                        || (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
                        || (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED)
                        || (status == BluetoothGatt.GATT_INVALID_OFFSET)) {
                //Store information about disconnection
                    try {
                        json.put(keyAddress, serial);
                        json.put(keyError, errorGATTError);
                        // In this payload "state" holds the failing status code and "newstate" the
                        // BluetoothProfile state. For example, status 133 with newState 0 gives
                        // {"state":133,"newstate":0} next to address and error.
                        json.put(keyState, status);
                        json.put(keyNewState, newState);
                        if (BLeFunctions.debugMode) Log.i(TAG_CALLBACK, "onConnectionStateChange(GATT_ERROR)");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //Connection has failed
                    eventdispatcher(eventConnectionError, json.toString());
                }
            }
        }

        // Called when discoverServices() finishes. On success the entry becomes DISCOVERED and
        // SERVICES carries the full tree from getGattDiscoveryList. On failure it returns to
        // UNDISCOVERED and SERVICES_ERROR carries the status under "value". A device without an
        // entry gets SERVICES_ERROR with NO_CONNECTION.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            String address = gatt.getDevice().getAddress();
            String serial = getSerialFromMacaddress(address);
            JSONObject json = new JSONObject();


            // The raw platform address is used as the key here, with no serial translation.
            HashMap connection = connections.get(address);
            if (BLeFunctions.debugMode) Log.i(TAG_SERVICES, "onServicesDiscovered(): " + status + "Address: " + address);
            if (connection == null) {
                try {
                    json.put(keyAddress, serial);
                    json.put(keyError, errorNoConnection);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                eventdispatcher(eventServicesError, json.toString());
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Replaces the empty object. The tree already carries the address, which is set
                // again below.
                json = getGattDiscoveryList(gatt);
                connection.put(keyDiscoveredState, DISCOVERED);
                try {
                    json.put(keyAddress, serial);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (BLeFunctions.debugMode)
                    Log.i(TAG_SERVICES, "onServicesDiscovered(Success): " + json.toString());
                eventdispatcher(eventServices, json.toString());
            } else {
                connection.put(keyDiscoveredState, UNDISCOVERED);
                if (BLeFunctions.debugMode)
                    Log.i(TAG_SERVICES, "onServicesDiscovered(2): " + status);
                try {
                    json.put(keyAddress, serial);
                    json.put(keyError, errorDiscoveryFailed);
                    json.put(keyValue, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                eventdispatcher(eventServicesError, json.toString());
            }
        }

        // Read Callback
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Delivers a value asked for by read() or by the autoread in onCharacteristicWrite. On
            // success it builds a READ payload with the chosen value forms, short-form UUIDs,
            // optional RSSI and the crc flag. On failure it sends CHARACTERISTICS_ERROR with the
            // status under "value".
            if (BLeFunctions.debugMode) Log.i(TAG_READ, "onCharacteristicRead:" + status);
            String address = gatt.getDevice().getAddress();
            String serial = getSerialFromMacaddress(address);
            JSONObject json = new JSONObject();

            HashMap connection = connections.get(address);
            // A callback arriving after close() is dropped without an event.
            if (connection == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //Store in a map the received characteristic values
                try {
                    json.put(keyStatus, "READ");
                    // NO_WRAP keeps the Base64 text on one line with no trailing newline.
                    if(_valueBase64)json.put(keyValue, Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP));
                    json = HexDezValueStrings(characteristic, json);
                    json.put(keyServiceUuid, formatUuid(characteristic.getService().getUuid()));
                    json.put(keyCharacteristicUuid, formatUuid(characteristic.getUuid()));
                    json.put(keyAddress, serial);
                    // This is the value last stored by onReadRemoteRssi, or -100 if none has
                    // arrived since the connection changed.
                    if (_getrssi) json.put(keyRSSIvalue,connection.get(keyRSSIvalue));
                    if (BLeFunctions.debugMode)
                        Log.i(TAG_READ, "onCharacteristicRead(Value): " + characteristic.getValue() );
                    // Adds crc "true" or "false", based on the first 8 characters of the
                    // characteristic UUID.
                    json = CharacteristicWithCrc(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // writeAndNotify: Read und Notify gleichzeitig
                if((Boolean) connection.get(keyWritePending)){
                    connection.put(keyResultQueued, true);
                    connection.put(keyDataQueque, json.toString());
                }
                else {
                    eventdispatcher(eventCharacteristic, json.toString());
                    if (BLeFunctions.debugMode)
                        Log.i(TAG_READ, "onCharacteristicRead(EventDispatch)");
                }
            } else {
                try {
                    json.put(keyAddress, serial);
                    json.put(keyError, errorCharacteristicReadFailed);
                    json.put(keyValue, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                eventdispatcher(eventCharacteristicsError, json.toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Completes a writeCharacteristic started by write(). It first clears the pending
            // flag, then flushes a queued read or notify result as WRITEANDNOTIFY. It reports the
            // write if writeresponse is on, and finally may start the autoread.
            String address = gatt.getDevice().getAddress();
            String serial = getSerialFromMacaddress(address);
            JSONObject json = new JSONObject();
            HashMap connection = connections.get(address);
            if (connection != null)
            {
                if (BLeFunctions.debugMode)
                    Log.i(TAG, "onCharacteristicWrite");
                try {
                    json.put(keyAddress,serial);
                    json.put(keyServiceUuid, formatUuid(characteristic.getService().getUuid()));
                    json.put(keyCharacteristicUuid, formatUuid(characteristic.getUuid()));
                    //Flag2 nach Schreiben nicht mehr true
                    connection.put(keyWritePending, false);
                    //send Notification Callback
                    if ((Boolean) connection.get(keyResultQueued)) {
                        // The flush happens whatever the write status. It also comes before
                        // WRITE_CHARACTERISTICS, so listeners get the queued data first.
                        eventdispatcher(eventWriteAndNotify, connection.get(keyDataQueque).toString());
                        connection.put(keyResultQueued, false);
                    }
                    // A failing status is reported as WRITE_ERROR only while writeresponse is on.
                    // With it off, the failure sends no event.
                    if (_writeresponse && status != BluetoothGatt.GATT_SUCCESS) {
                        json.put(keyError, errorCharacteristicWriteFailed);
                        json.put(keyValue, status);
                        eventdispatcher(eventWriteError, json.toString());
                    }
                    else if (_writeresponse) {
                        //Send the Write Response
                        json.put(keyStatus, "WRITE");
                        eventdispatcher(eventWriteCharacteristic, json.toString());
                        if (BLeFunctions.debugMode)
                            Log.i(TAG, "onCharacteristicWrite(Success)");
                    }

                    if (_prosmapautoread) {
                        // formatUuid gives lowercase text, and toUpperCase makes the comparison
                        // below match it.
                        int uuidLength = json.getString(keyCharacteristicUuid).length();
                        String CharUUid = json.getString(keyCharacteristicUuid);

                        if (uuidLength != 8) {
                            if (CharUUid.toUpperCase().equals("F000BB02-0451-4000-B000-000000000000")){
                                json.put(keyCharacteristicUuid,"F000BB01-0451-4000-B000-000000000000");
                                // The read's result arrives in onCharacteristicRead. Flag2 has
                                // already been cleared above, so it goes out as CHARACTERISTICS.
                                BluetoothGattCharacteristic chara = gatt.getService(characteristic.getService().getUuid()).getCharacteristic(UUID.fromString("F000BB01-0451-4000-B000-000000000000"));
                                gatt.readCharacteristic(chara);
                            }

                        }
                        else{
                            if(CharUUid.toUpperCase().equals("F000BB02")){
                                json.put(keyCharacteristicUuid,"F000BB01-0451-4000-B000-000000000000");
                                BluetoothGattCharacteristic chara = gatt.getService(characteristic.getService().getUuid()).getCharacteristic(UUID.fromString("F000BB01-0451-4000-B000-000000000000"));
                                gatt.readCharacteristic(chara);
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }


        // Callback for Notify /char.change
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Receives values pushed by the peripheral after characteristicreadnotify enabled
            // them. The payload has status CHANGED, short-form UUIDs and the chosen value forms.
            if (BLeFunctions.debugMode) Log.i(TAG_CHARACTERISTIC_CHANGE, "onCharacteristicChanged");
            String address = gatt.getDevice().getAddress();
            String serial = getSerialFromMacaddress(address);
            JSONObject json = new JSONObject();
            HashMap connection = connections.get(address);
            if (connection != null) {
                    try {
                        json.put(keyAddress, serial);
                        json.put(keyStatus, "CHANGED");
                        json.put(keyServiceUuid, formatUuid(characteristic.getService().getUuid()));
                        json.put(keyCharacteristicUuid, formatUuid(characteristic.getUuid()));
                        if (_valueBase64)
                            json.put(keyValue, Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP));
                        json = HexDezValueStrings(characteristic, json);
                        // Unlike reads, crc is fixed to "true" without looking at the UUID.
                        json.put(keyCRC, "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // writeAndNotify: Read und Notify gleichzeitig
                    if ((Boolean) connection.get(keyWritePending)) {
                        connection.put(keyResultQueued, true);
                        connection.put(keyDataQueque, json.toString());
                    }
                    else {
                        // With no write pending, each notification goes out twice, as
                        // CHARACTERISTICS_CHANGE and as WRITEANDNOTIFY, so listeners of either
                        // event receive it.
                        eventdispatcher(eventCharacteristicChange, json.toString());
                        eventdispatcher(eventWriteAndNotify, json.toString());
                        if (BLeFunctions.debugMode)
                            Log.i(TAG_CHARACTERISTIC_CHANGE, "onCharaChanged(Success):" + json.toString());
                    }
                }
            }

        // Remote RSSI
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Result of readRemoteRssi issued by read() or rssi(). On success the value is stored
            // in the entry. RSSI is dispatched, and the request flag cleared, only when rssi() set
            // readrssi. A failing status always sends RSSI_ERROR with the status under "value".
            // The stored value appears in later read results.
            String address = gatt.getDevice().getAddress();
            String serial = getSerialFromMacaddress(address);
            HashMap connection = connections.get(address);
            JSONObject json = null;
            if (connection != null)
            {
                json = new JSONObject();
                try {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        json.put(keyAddress, serial);
                        json.put(keyValue, rssi);
                        connection.put(keyRSSIvalue,rssi);
                        if((Boolean) connection.get(keyreadRSSI)){
                            eventdispatcher(eventRssi, json.toString());
                            connection.put(keyreadRSSI,false);
                        }
                        connection.put(keyRSSIactive,false);
                    } else {
                        json.put(keyAddress, serial);
                        json.put(keyValue, status);
                        eventdispatcher(eventRssiError, json.toString());
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }

        // Confirms a descriptor write started by characteristicreadnotify. Writes on
        // characteristic 0000bb61-0000-1000-8000-00805f9b34fb are reported as
        // CHARACTERISTICREADNOTIFY or its error; all others as DESCRIPTOR_WRITE or
        // DESCRIPTORWRITE_ERROR.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Callback for descriptor write
            if (BLeFunctions.debugMode) Log.i(TAG, "onDescriptorWrite: " + status);

            String address = gatt.getDevice().getAddress();
            String serial = getSerialFromMacaddress(address);
            HashMap connection = connections.get(address);

            if (connection != null) {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                UUID characteristicUuid = characteristic.getUuid();
                UUID descriptorUuid =  descriptor.getUuid();
                UUID serviceUuid = characteristic.getService().getUuid();
                JSONObject json = new JSONObject();

                try {
                    Boolean blnprosmap = false;
                    if (characteristicUuid.compareTo(UUID.fromString("0000bb61-0000-1000-8000-00805f9b34fb")) == 0) {
                        blnprosmap = true;
                    }
                    if (BLeFunctions.debugMode) Log.i(TAG,"characteristicUuid: " + characteristicUuid + " blnprosmap:"+ blnprosmap);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (BLeFunctions.debugMode) Log.i(TAG, "gatt_success: 0 status: " + status);
                        json.put(keyAddress, serial);
                        json.put(keyError, errorDiscriptorWriteFailed);
                        if (blnprosmap) {
                            eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                        } else eventdispatcher(eventDescriptorWriteError, json.toString());
                    } else {
                        // UUID objects are serialized with toString(), so this payload carries
                        // full lowercase UUIDs, not the short form formatUuid gives elsewhere.
                        json.put(keyServiceUuid, serviceUuid);
                        json.put(keyCharacteristicUuid, characteristicUuid);
                        json.put(keyDescriptorUuid, descriptorUuid);
                        json.put(keyAddress, serial);
                        // Fetches the same descriptor again through its characteristic. A null
                        // result is reported as DESCRIPTOR_ERROR.
                        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(descriptorUuid);
                        if (clientConfig == null) {
                            if (BLeFunctions.debugMode) Log.i(TAG, "clientConfig (descriptorUuid): " + descriptorUuid+ " blnprosmap:"+ blnprosmap);
                            json.put(keyError, errorDescriptorError);
                            if (blnprosmap) {
                                eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                            } else eventdispatcher(eventDescriptorWriteError, json.toString());

                        } else {
                            if ((clientConfig.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                json.put(keyValue, "true");
                            } else {
                                json.put(keyValue, "false");
                            }
                            if (blnprosmap) {
                                eventdispatcher(eventCharacteristicReadNotify, json.toString());
                                if (BLeFunctions.debugMode) Log.i(TAG_READ_NOTIFY, "eventCharacteristicReadNotify");
                            }
                            else {
                                eventdispatcher(eventDescriptorWrite, json.toString());
                                if (BLeFunctions.debugMode)
                                    Log.i(TAG_READ_NOTIFY, "eventDescriptorWrite " + characteristicUuid);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Logs only; nothing here starts a descriptor read.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
            // Callback for descriptor read
           if(BLeFunctions.debugMode)Log.i(TAG,"onDescriptorRead: " + status);
        }

    };

    //Constructor Implementation
    public BLeGatt(ExtensionContext context) {
        //Store the Context
        _context = context;
        //Get the Bluetooth Adapeter
        _bluetoothAdapter = BLeFunctions.bluetoothAdapter;

        //Create and initialize the connections map
        connections = new HashMap<String, HashMap<Object, Object>>();
    }

    // Connect
    public boolean connect(final String connectParams) {
        // Starts a connection. For a new device it stores an entry with state CONNECTING and the
        // gatt from connectGatt, and returns true. For an existing entry that is not connected, it
        // reuses the stored gatt through gatt.connect(). A connected entry gives
        // ALREADY_CONNECTED. The outcome of a started attempt arrives later as CONNECTION or
        // CONNECTION_ERROR.
        if(BLeFunctions.debugMode) Log.i(TAG,"Connect: " + connectParams);

        String address = connectParams;
        //Check whether context is valid
        JSONObject json = new JSONObject();
        if (_context == null) {
            try {
                json.put(keyError, errorNoContext);
                json.put(keyAddress,"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Connection failed
            eventdispatcher(eventConnectionError, json.toString());
            return false;
        }

        if (TextUtils.isEmpty(address)) {
            if(BLeFunctions.debugMode)Log.i(TAG,"Connect: address Null ");
            try {
                json.put(keyError, errorAddressError);
                json.put(keyAddress,"");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Connection failed
            eventdispatcher(eventConnectionError, json.toString());
            return false;
        }

        // The MAC format check runs before the serial lookup, so only MAC-shaped strings reach
        // getMacaddressFromSerial here.
        if(!isMacAddress(address)) {
            try{
                json.put(keyAddress,address);
                json.put(keyError,errorAddressError);
            } catch (JSONException e){e.printStackTrace();}
            eventdispatcher(eventConnectionError,json.toString());
            return false;
        }

        String macaddress = getMacaddressFromSerial(address);
        // The lookup is case-sensitive. A lowercase or dash-separated spelling of a stored address
        // finds nothing and goes to the new-device branch below.
        HashMap connection = connections.get(macaddress);
        if (BLeFunctions.debugMode)Log.i(TAG,"connection(hashmap): " + connection);
        if (connection != null) {
            if (BLeFunctions.debugMode)Log.i(TAG,"Connect() connection: nicht null");
            //Check, if already connected
            int state = Integer.valueOf(connection.get(keyState).toString());
            if (state == BluetoothProfile.STATE_CONNECTED) {
                try {
                    json.put(keyAddress, address);
                    json.put(keyError, errorAlreadyConnected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (BLeFunctions.debugMode) Log.i(TAG,"Connect(Error connection 1): " + json.toString());
                eventdispatcher(eventConnectionError, json.toString());
                return false;
            }
            else {
                // ConnectionRequest is only logged here, whereas reconnect() refuses to act while
                // it is set.
                if(BLeFunctions.debugMode) Log.i(TAG,"keyConnectionRequest:"+connection.get(keyConnectionRequest));
                    BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);
                    //Try to reconnect the bluetoothgatt
                    checkSelfPermission();
                    Boolean boolResult = gatt.connect();
                    if (boolResult == false) {
                        try {
                            json.put(keyError, errorReconnectFailed);
                            json.put(keyAddress, address);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //Connection failed
                        if (BLeFunctions.debugMode)
                            Log.i(TAG, "Reconnect(Error):" + errorReconnectFailed);
                        eventdispatcher(eventReconnectionError, json.toString());
                    }
                    // Returns false whether or not gatt.connect() accepted the request. A refusal
                    // also sends RECONNECTION_ERROR.
                    return false;
            }

        }
        // If connection is null , connect to the device
        else {  if (BLeFunctions.debugMode)Log.i(TAG,"connection(else): ist null");
            //Connect to the device
            String newAddress = getMacaddressFromSerial(address);
            // getRemoteDevice throws IllegalArgumentException for any address that is not upper
            // case and colon-separated, so the other spellings isMacAddress accepts are changed
            // to that form.
            BluetoothDevice device = BLeFunctions.bluetoothAdapter.getRemoteDevice(newAddress.toUpperCase().replace('-', ':').replace('.', ':'));
            if(BLeFunctions.debugMode)Log.i(TAG,"Connect(device):" + device + " Mac: "+newAddress + " Adresse: "+address);
            if (device == null) {
                try {
                    json.put(keyError, errorNoDevice);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //Connection failed
                if(BLeFunctions.debugMode)Log.i(TAG,"Connect(Error device): " + json.toString());
                eventdispatcher(eventConnectionError, json.toString());
                return false;
            }

            //Create a connection object, which gets stored
            HashMap<Object, Object> newConnection = new HashMap<Object, Object>();
            // Every new entry gets the Boolean flags that the callbacks and reconnect() cast, so
            // those casts find a value.
            newConnection.put(keyState, BluetoothProfile.STATE_CONNECTING);
            newConnection.put(keyDiscoveredState, UNDISCOVERED);
            newConnection.put(keyResultQueued,false);
            newConnection.put(keyDataQueque,"");
            newConnection.put(keyWritePending,false);
            newConnection.put(keyConnectionRequest,true);
            //Connet to the bluetoothgatt
            // autoconnect follows the static setting. The entry below is stored under the device's
            // own address string, the same key the callbacks look up.
            newConnection.put(keyGatt, device.connectGatt(BLeFunctions.bleActivityContext, _autoconnect, mGattCallback));


            //Store the connection object
            connections.put(device.getAddress(), newConnection);
            if(BLeFunctions.debugMode)Log.i(TAG,"Connect(Connections Map):" + Collections.singletonList(connections));
            return true;
        }
    }


    // Is Connected
    public boolean isConnected(final String connectParams) {
        // Returns true only for an entry in CONNECTED state. Every false result except a null
        // context also sends CONNECTION_ERROR: NOT_CONNECTED with the state under "value",
        // NO_CONNECTION, or ADDRESS_ERROR for an empty address. The address format is not checked,
        // so a serial alias is translated and looked up directly.
        if(BLeFunctions.debugMode) Log.i(TAG,"isConnected: " + connectParams);
        //Check whether context is valid
        if(_context == null) {return false;}
        JSONObject json = new JSONObject();
        String address = connectParams;
        if(TextUtils.isEmpty(address)){
            try {
                json.put(keyError,errorAddressError);
            }catch (JSONException e) {e.printStackTrace();}
            eventdispatcher(eventConnectionError,json.toString());
            return false;
        }

        String macaddress = getMacaddressFromSerial(address);
        HashMap<Object,Object> connection = connections.get(macaddress);
        if(connection != null)
        {
            int state = Integer.valueOf(connection.get(keyState).toString());
            if (state == BluetoothProfile.STATE_CONNECTED){
                return true;
            }
            else {
                try{
                    json.put(keyError,errorNotConnected);
                    json.put(keyValue,state);
                } catch(JSONException e){e.printStackTrace();}
                eventdispatcher(eventConnectionError,json.toString());
                return false;
            }
        }
        else {
            try {
                json.put(keyError,errorNoConnection);
            } catch(JSONException e){e.printStackTrace();}
            eventdispatcher(eventConnectionError,json.toString());
            return false;
        }
    }

    // Reconnect
    public Boolean reconnect(final String connectParams){

        // Reconnects an existing entry through its stored gatt. While a connect or reconnect
        // request is pending, it returns false with no event. An unknown, already connected or
        // refused address sends RECONNECTION_ERROR and returns false. When gatt.connect() accepts,
        // the entry is marked CONNECTING, UNDISCOVERED and requested, and true is returned.
        if(BLeFunctions.debugMode) Log.i(TAG,"Reconnect: " + connectParams);
        JSONObject json = new JSONObject();
        if(_context == null){
            try {
                json.put(keyError,errorNoContext);
                json.put(keyAddress,"");
            } catch (JSONException e){e.printStackTrace();}
            eventdispatcher(eventConnectionError,json.toString());
            return false;
        }
        String address = connectParams;
        if (TextUtils.isEmpty(address)){
            if(BLeFunctions.debugMode)Log.i(TAG,"Reconnect: address Null ");
            try{
                json.put(keyError,errorAddressError);
                json.put(keyAddress,"");
            }catch(JSONException e){e.printStackTrace();}
            eventdispatcher(eventReconnectionError,json.toString());
            return false;
        }

        if(!isMacAddress(address)){
            try{
                json.put(keyAddress,address);
                json.put(keyError,errorAddressError);
            }catch (JSONException e){e.printStackTrace();}
            eventdispatcher(eventReconnectionError,json.toString());
            return true;
        }
        String macaddress = getMacaddressFromSerial(address);
        HashMap<Object,Object>connection = connections.get(macaddress);
        if(connection == null){
            try {
                json.put(keyError,errorNeverConnected);
                json.put(keyAddress,address);
            }catch (JSONException e){e.printStackTrace();}
            eventdispatcher(eventReconnectionError,json.toString());
            if(BLeFunctions.debugMode)Log.i(TAG,"ReconnectionError(Connection)");
            return false;
        }


         // A request already in flight is left alone; the next connection state callback clears
         // the flag.
         if((Boolean) connection.get(keyConnectionRequest))return false;
          else {

        //Stored gatt with its updated state
        BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);
        int state = Integer.valueOf(connection.get(keyState).toString());
        if (BLeFunctions.debugMode)Log.i(TAG,"Reconnect(State):" + state);
        //check whether already connected
        if(state == BluetoothProfile.STATE_CONNECTED){
            try {
                json.put(keyError,errorAlreadyConnected);
                json.put(keyAddress,address);
            }catch (JSONException e){e.printStackTrace();}
            eventdispatcher(eventReconnectionError,json.toString());
            if(BLeFunctions.debugMode)Log.i(TAG,"ReconnectionError(State):" + state);
            return false;
        }

        //Try to Reconnect the Bluetoothgatt
        checkSelfPermission();
        Boolean boolResult = gatt.connect();
        if(boolResult == false){
            try{
                json.put(keyError,errorReconnectFailed);
                json.put(keyAddress,address);
            } catch(JSONException e) {e.printStackTrace();}
            if(BLeFunctions.debugMode)Log.i(TAG,"Reconnect(Error):" + errorReconnectFailed);
            eventdispatcher(eventReconnectionError,json.toString());
            return false;
        }

        // reconnect trigger
        connection.put(keyState,BluetoothProfile.STATE_CONNECTING);
        connection.put(keyDiscoveredState,UNDISCOVERED);
        connection.put(keyConnectionRequest,true);
            }


        return true;

    }

    // Permission check
    private Boolean checkSelfPermission() {

        // Returns true only when BLUETOOTH_CONNECT is granted to BLeFunctions.bleActivityContext.
        // It does not ask the user for anything.
        boolean boolResult = false;
        if (ActivityCompat.checkSelfPermission(BLeFunctions.bleActivityContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
            boolResult = true;
        }
         return boolResult;
    }

    // Disconnect
    public Boolean disconnect(final String connectParams) {
        // Asks a connected or connecting entry to disconnect. The state becomes DISCONNECTING at
        // once, and onConnectionStateChange later records DISCONNECTED and sends CONNECTION. The
        // entry and its gatt stay in connections. Input errors send DISCONNECT_ERROR and still
        // return true; false comes only from a null context.
        if(BLeFunctions.debugMode)Log.i(TAG,"Disconnect: "+ connectParams);
        //Check whether context is valid
        if (_context == null) {
            if(BLeFunctions.debugMode)Log.i(TAG,"Disconnect: Context Null ");
            return false;
        }

        JSONObject json = new JSONObject();
        String address = connectParams; //Get the address of the bluetooth device
        if (address == null) {
            try {
                json.put(keyError, errorAddressError);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventdispatcher(eventDisconnectionError, json.toString());
            return true;
        }

            if (!isMacAddress(address)) {
                try {
                    json.put(keyAddress, address);
                    json.put(keyError, errorAddressError);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                eventdispatcher(eventDisconnectionError, json.toString());
                return true;
            }


        //Retrieve existing connection object
        String macaddress = getMacaddressFromSerial(address);
        HashMap<Object,Object> connection = connections.get(macaddress);
        if (connection == null) {
            try{
                json.put(keyError,errorNeverConnected);
            } catch(JSONException e){e.printStackTrace();}
            eventdispatcher(eventDisconnectionError,json.toString());
            return true;
        }

        int state = Integer.valueOf(connection.get(keyState).toString());
        // An entry already DISCONNECTED gets NEVER_CONNECTED instead of a second disconnect
        // request.
        if(state == BluetoothProfile.STATE_DISCONNECTED)
        {
            try{
                json.put(keyError,errorNeverConnected);
            } catch(JSONException e){e.printStackTrace();}
            eventdispatcher(eventDisconnectionError,json.toString());
            return true;
        }
        connection.put(keyState,BluetoothProfile.STATE_DISCONNECTING);
        //Disconnect to the bluetoothgatt
        BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);
        checkSelfPermission();
        gatt.disconnect();

        return true;
    }

    //Close
    public Boolean close(final String connectParams) {
        //Close the connection to the bluetoothgatt, which is associated with an entry in the connections map
        if(BLeFunctions.debugMode)Log.i(TAG,"Close " +connectParams );
        //Check whether context is valid
        if (_context == null) {
            // Releases the gatt, removes the entry and sends CLOSE, in any state and without a
            // disconnect request first. Afterwards, every callback except onServicesDiscovered
            // finds no entry and does nothing, and connect() builds a fresh entry with a new gatt.
            // Input errors send CLOSE_ERROR and return true.
            return false;
        }

        JSONObject json = new JSONObject();
        String address = connectParams;
        if (TextUtils.isEmpty(address)) {
            try {
                json.put(keyError, errorAddressError);
                json.put(keyAddress, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventdispatcher(eventCloseError, json.toString());
            return true;
        }

            if (!isMacAddress(address)) {
                try {
                    json.put(keyAddress, address);
                    json.put(keyError, errorAddressError);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                eventdispatcher(eventCloseError, json.toString());
                return true;
            }



        //retrieve existing connection object
        String macaddress = getMacaddressFromSerial(address);
        HashMap connection = connections.get(macaddress);
        if(BLeFunctions.debugMode)Log.i(TAG,"Close(Connection):" + connection);
        if(connection == null)
        {
            try{
                json.put(keyAddress,address);
                json.put(keyError,errorNeverConnected);
            } catch (JSONException e) {e.printStackTrace();}

            eventdispatcher(eventCloseError,json.toString());
            return true;
        }

        BluetoothGatt bleGatt = (BluetoothGatt) connection.get(keyGatt);
        if(BLeFunctions.debugMode)Log.i(TAG,"Close(bleGatt):" + bleGatt);
        try {
            json.put(keyAddress, address);
            json.put(keyStatus, logClosed);

            checkSelfPermission();
                bleGatt.close();

                //Remove the connection
                connections.remove(macaddress);


                eventdispatcher(eventClose, json.toString());
            if(BLeFunctions.debugMode)Log.i(TAG,"Close(Connection Map):" + Collections.singletonList(connections));

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //Get / Set Autoconnect
    public void autoconnect(Boolean connectParam) {

        // Affects only later connect() calls that create a new entry. Existing gatts keep the
        // value they were created with.
        _autoconnect = connectParam;
    }

    public boolean autoconnect() {
        return _autoconnect;
    }

    // Get / Set write with response
    public void writeresponse(Boolean responseParam) {
        // Read in every onCharacteristicWrite, so a change also affects writes already in flight.
        _writeresponse = responseParam;
    }

    public boolean writeresponse() {
        return _writeresponse;
    }

    // Get / Base64 Values
    public void readvalueBase64(Boolean valueParam) {
        // Read in every read and notify callback, so a change applies to the next value received.
        _valueBase64 = valueParam;
    }

    public boolean readvalueBase64() {
        return _valueBase64;
    }

    // Get / Set HexVallues in JSON
    public void readvalueHEX(Boolean valueParam) {
        // Hex output is space-separated uppercase pairs, e.g. "0A FF".
        _valueHEX = valueParam;
    }

    public boolean readvalueHEX() {
        return _valueHEX;
    }

    // Get / Set Dezimalvalues in JSON
    public void readvalueDEZ(Boolean valueParam) {
        // Decimal output is comma-separated unsigned values, e.g. "10,255".
        _valueDEZ = valueParam;
    }

    public boolean readvalueDEZ() {
        return _valueDEZ;
    }

    // Get / Set include RSSI Value (always in connection)
    public void getrssi(Boolean valueParam) {
        // Also makes read() issue readRemoteRssi before each characteristic read.
        _getrssi = valueParam;
    }

    public Boolean getrssi() { return _getrssi; }

    //AUTOREAD
    public void ProsmapAutoRead(Boolean valueParam) {
        // Checked in onCharacteristicWrite after each completed write.
        _prosmapautoread = valueParam;
    }

    public boolean ProsmapAutoRead() {
        return _prosmapautoread;
    }

    // Is Discovered
    public boolean isDiscovered(String Address)
    {
        // True only for a non-empty address whose entry is DISCOVERED; no event is sent. The
        // serial lookup runs before the emptiness check.
        String macaddress = getMacaddressFromSerial(Address);
        HashMap Connection = connections.get(macaddress);
        return !TextUtils.isEmpty(Address) && Connection !=null && Integer.valueOf(Connection.get(keyDiscoveredState).toString()) == DISCOVERED;
    }

    // Services Event and Discovery
    public Boolean services(final String connectParams) {

        //Get every Service associated with the connection
        //and store them in a map
        if (_context == null) {
            // Delivers the service tree of a connected device. In UNDISCOVERED state it starts
            // discoverServices and returns its boolean, with the result arriving in
            // onServicesDiscovered. In DISCOVERED state it sends the stored tree as SERVICES at
            // once. While DISCOVERING, or when not connected, it sends SERVICES_ERROR. Handled
            // errors return true.
            return false;  
        }
        JSONObject json = new JSONObject();
        try{
            String address = connectParams;
            String macaddress = getMacaddressFromSerial(address);
            HashMap connection = connections.get(macaddress);
            if (TextUtils.isEmpty(address)) {
                json.put(keyAddress, "");
                json.put(keyError, errorAddressError);
                eventdispatcher(eventServicesError, json.toString());
                return true;
            }
            json.put(keyAddress, address);

                if (!isMacAddress(address)) {
                    json.put(keyError, errorAddressError);
                    eventdispatcher(eventServicesError, json.toString());
                    return true;
                }

            if (connection == null) {
                json.put(keyError, errorNoConnection);
                eventdispatcher(eventServicesError, json.toString());
                return true;
            }
            else {
                //Get the bluetooth gatt
                BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);

                //Check whether device is connected
                int state = Integer.valueOf(connection.get(keyState).toString());
                // Reported with NO_DEVICE and the current state under "value".
                if (state != BluetoothProfile.STATE_CONNECTED) {
                    try {
                        json.put(keyError, errorNoDevice);
                        json.put(keyAddress, address);
                        json.put(keyValue, state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (BLeFunctions.debugMode)Log.i(TAG_SERVICES,"Services(Err) state: " + state);
                    eventdispatcher(eventServicesError, json.toString());
                    return true;
                }

                //Check if discovered state is already active
                int discoveredState = Integer.valueOf(connection.get(keyDiscoveredState).toString());
                if (discoveredState == DISCOVERING) {
                    try {
                        json.put(keyError, errorAlreadyDiscover);
                        json.put(keyAddress, address);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (BLeFunctions.debugMode)Log.i(TAG_SERVICES,"Services(Err) discoveredState: " + discoveredState);
                    eventdispatcher(eventServicesError, json.toString());
                    return true;
                }
                else if (discoveredState == DISCOVERED)
                {
                    try{
                        json.put(keyAddress,macaddress);
                        // getGattDiscoveryList returns a new object, so the address put just
                        // before is discarded. The tree carries the serial form of the address
                        // instead.
                        json = getGattDiscoveryList(gatt);
                    }catch (JSONException e){e.printStackTrace();}

                    eventdispatcher(eventServices, json.toString());
                    return true;
                }
                else {
                    //Update state
                    connection.put(keyDiscoveredState, DISCOVERING);
                    //Discover all services
                    checkSelfPermission();
                    Boolean boolResult = gatt.discoverServices();
                    if (BLeFunctions.debugMode)Log.i(TAG_SERVICES, "Services discoverServices: " + boolResult);
                    return boolResult;
                }
            }
        }catch (JSONException e) {return false;}
    }

    // Characteristics Read-Notify aktivieren Event
    public Boolean characteristicreadnotify(JSONArray Params){
        // Turns notifications for one characteristic on or off. The first element of Params holds
        // address, serviceUuid, characteristicUuid (4-character short or full) and value. "true"
        // in any letter case enables; anything else, including a missing value, disables.
        // setCharacteristicNotification lets onCharacteristicChanged receive values, and the
        // descriptor write informs the peripheral; it completes in onDescriptorWrite. Services
        // must already be discovered, else SERVICE_ERROR.
        if(BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify");
        //Check whether context is valid
        if(_context == null) {return false;}
        JSONObject arguments;
        try {
            //Array which contain the function arguments
            arguments = Params.getJSONObject(0);
            JSONObject json = new JSONObject();
            // Check whether arguments are valid
            if (arguments == null) {
                json.put(keyError, errorNoArguments);
                eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                return true;
            }

            //Check whether address argument is valid
            String address = arguments.optString(keyAddress, null);
            if (address == null || TextUtils.isEmpty(address)) {
                json.put(keyError, errorAddressError);
                json.put(keyAddress, "");
                eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(ErrorMac): no mac");
                return true;
            }
            json.put(keyAddress, address);
                if (!isMacAddress(address)) {
                    json.put(keyError, errorAddressError);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    return true;
                }



                //Get the bluetoothgatt
            String macaddress = getMacaddressFromSerial(address);
                HashMap connection = connections.get(macaddress);
                if (connection == null) {
                    json.put(keyError, errorNoConnection);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(ErrorCon): connections");
                    return true;
                }
                BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);

                //Get the service
                String serviceString = arguments.optString(keyServiceUuid, "");
                if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(service):"+ serviceString);
                // Only exactly 4 characters are widened with the base UUID. Any other serviceUuid
                // must be present and already a full UUID, otherwise UUID_ERROR is reported.
                if (serviceString.length() == 4) {
                    serviceString = baseUuidStart + serviceString + baseUuidEnd;
                }
                if (!isUuid(serviceString)) {
                    json.put(keyError, errorUUIDError);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    return true;
                }
                UUID uuidService = UUID.fromString(serviceString);
                if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(uuidService):" + uuidService);
                json.put(keyServiceUuid, uuidService);
                BluetoothGattService service = gatt.getService(uuidService);
                if (service == null) {
                    json.put(keyError, errorServiceError);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    return true;
                }
                //Get the Characteristic from the service
            String characteristicsString = arguments.optString(keyCharacteristicUuid, "");

            if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(chara):" + characteristicsString);
            if (characteristicsString.length() == 4) {
                characteristicsString = baseUuidStart + characteristicsString + baseUuidEnd;
            }
            if (!isUuid(characteristicsString)) {
                json.put(keyError, errorUUIDError);
                eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                return true;
            }
            UUID uuidCharacteristic = UUID.fromString(characteristicsString);
            if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(uuidCharacteristic):" + uuidCharacteristic);
            json.put(keyCharacteristicUuid, uuidCharacteristic);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharacteristic);
            if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(characteristic):" + characteristic);
                if (characteristic == null) {
                    json.put(keyError, errorCharacteristicError);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    return true;
                }

                //Get the descriptor.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(descriptor):" + descriptor);
                // The lookup above uses the standard Client Characteristic Configuration
                // descriptor UUID. A characteristic without that descriptor is reported as
                // DESCRIPTOR_ERROR.
                if (descriptor == null) {
                    json.put(keyError, errorDescriptorError);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    return true;
                }

                //check whether value needs to be set or unset
                String onOff = arguments.optString(keyValue);
                Boolean ascii = false;
                if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(OnOff):" + onOff);

                //check , wheter enable or disable notification
                if (onOff.toUpperCase().equals("TRUE")) {
                    //enable notification
                    checkSelfPermission();
                    gatt.setCharacteristicNotification(characteristic, true);
                    //Set the descriptor to indicate necessary changes
                    ascii = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    //Disable the notification
                    checkSelfPermission();
                    gatt.setCharacteristicNotification(characteristic, false);
                    ascii = descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(descriptor SetValue):" + ascii);
                // Sends the value set on the descriptor just above. false means the write was not
                // started; it is reported as WRITE_DESCRIPTOR_ERROR and the method returns false.
                Boolean  writeresult = gatt.writeDescriptor(descriptor);
                if (BLeFunctions.debugMode)Log.i(TAG_READ_NOTIFY,"characteristicreadnotify(descriptor write):" + writeresult);
                if (writeresult == false){
                    json.put(keyError, errorWriteDescriptorError);
                    eventdispatcher(eventCharacteristicReadNotifyError, json.toString());
                    return false;
                }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // get Characteristic Notification
    public boolean isNotificationEnabled(JSONArray Params){

        // Answers at once from the descriptor value held locally by the gatt; nothing is read from
        // the device and no event is sent. The address serves as the connections key exactly as
        // given, without the MAC check or serial translation that other methods apply.
        boolean result = false;

        try {
            JSONObject arguments = Params.getJSONObject(0);

            String address = arguments.optString(keyAddress, null);

            //Get the bluetoothgatt
            HashMap connection = connections.get(address);
            if (connection == null) return result;
            BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);

            //Get the service
            String serviceString = arguments.optString(keyServiceUuid, "");
            if (serviceString.length() == 4) {
                serviceString = baseUuidStart + serviceString + baseUuidEnd;
            }
            if (!isUuid(serviceString)) return result;
            UUID uuidService = UUID.fromString(serviceString);
            BluetoothGattService service = gatt.getService(uuidService);
            if (service == null) return result;

            //Get the characteristic from the service
            String characteristicsString = arguments.optString(keyCharacteristicUuid, "");
            if (characteristicsString.length() == 4) {
                characteristicsString = baseUuidStart + characteristicsString + baseUuidEnd;
            }
            if (!isUuid(characteristicsString)) return result;
            UUID uuidCharacteristic = UUID.fromString(characteristicsString);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharacteristic);
            if (characteristic == null) return result;

            //get the descriptor
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                byte[] value = descriptor.getValue();
                if (value == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                    result = true;
                }
            }

        } catch (JSONException e) {
        }
        // Any JSON error, and a connection, UUID, service or characteristic that is missing,
        // leaves the result false.
        return result;
    }

    // Read Event
    public Boolean read(final String jsonParams) {

        // Requests one characteristic value. jsonParams is JSON text with address, serviceUuid and
        // characteristicUuid, and the value arrives through onCharacteristicRead. Lookup errors
        // send READ_ERROR and return true. false comes only from a null context or unparsable
        // JSON.
        if (_context == null) {
            return false;
        }
        try {
            JSONObject arguments = new JSONObject(jsonParams);
            JSONObject json = new JSONObject();

            //Get the address from the parameters
            String address = arguments.optString(keyAddress, null);
            if (BLeFunctions.debugMode)Log.i(TAG_READ,"read(address):" + address);
            if (address == null || TextUtils.isEmpty(address)) {
                json.put(keyError,errorAddressError);
                json.put(keyAddress,"");
                eventdispatcher(eventReadError,json.toString());
                return true;
            }

            json.put(keyAddress,address);
                if (!isMacAddress(address)) {
                    json.put(keyError, errorAddressError);
                    eventdispatcher(eventReadError, json.toString());
                    return true;
                }
                if (BLeFunctions.debugMode)Log.i(TAG_READ,"read(Macaddress): OK");


            String macaddress = getMacaddressFromSerial(address);
            //Get the bluetoothgatt from the connection Map
            HashMap connection = connections.get(macaddress);
            if (connection == null) {
                json.put(keyError,errorNoConnection);
                eventdispatcher(eventReadError,json.toString());
                if (BLeFunctions.debugMode)Log.i(TAG_READ,"read(Error): connections");
                return true;
            }
            BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);
                //Prophylaxe Rssi
                Boolean blnrssi = false;
                // rssiactive exists only after the first connection callback. The null check keeps
                // !blnrssi from unboxing null on a fresh entry.
                if (connection.get(keyRSSIactive)!= null) blnrssi = (Boolean) connection.get(keyRSSIactive);
                if (_getrssi && !blnrssi) {  // when getrssi active and no rssi read active --> rssi read
                checkSelfPermission();
                // Issued before the characteristic read. Its result only updates the stored RSSI,
                // because readrssi is false, and later read results include it.
                gatt.readRemoteRssi();
            }

            //Get the service
            String serviceString = arguments.optString(keyServiceUuid, "");
            if (BLeFunctions.debugMode)Log.i(TAG_READ,"read(service):" + serviceString);
            if(serviceString.length() == 4){serviceString = baseUuidStart + serviceString + baseUuidEnd;}
            if (!isUuid(serviceString)) {
                json.put(keyError, errorUUIDError);
                eventdispatcher(eventReadError, json.toString());
                return true;
            }
            UUID uuidService = UUID.fromString(serviceString);
            BluetoothGattService service = gatt.getService(uuidService);
            if(service == null){
                json.put(keyError,errorServiceError);
                eventdispatcher(eventReadError,json.toString());
                return true;
            }
            //Get the characteristics from the service
            String charaString = arguments.optString(keyCharacteristicUuid, "");
            if (BLeFunctions.debugMode)Log.i(TAG_READ,"read(chara):" + charaString);
            if(charaString.length() == 4){charaString = baseUuidStart + charaString + baseUuidEnd;}
            if (!isUuid(charaString)) {
                json.put(keyError, errorUUIDError);
                eventdispatcher(eventReadError, json.toString());
                return true;
            }
            UUID uuidChara = UUID.fromString(charaString);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidChara);
                if (characteristic == null) {
                    json.put(keyError, errorCharacteristicError);
                    eventdispatcher(eventReadError, json.toString());
                    return true;
                }

            //Request the value from the characteristic
            boolean boolResult = gatt.readCharacteristic(characteristic);
            if (BLeFunctions.debugMode) Log.i(TAG_READ,"read(readCharacteristic):" + characteristic + " / " +boolResult);

                // false means the platform did not start the read, so no callback will follow; it
                // is reported as READ_FAILED.
                if (!boolResult) {
                    json.put(keyError,errorReadFail);
                    eventdispatcher(eventReadError,json.toString());
                    return true;
                }
        } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        return true;
    }


    // Write Event
    public boolean write(final String jsonParams) {

        // Writes one characteristic. jsonParams is JSON text with address, serviceUuid,
        // characteristicUuid, value and type, where type must be exactly "BASE64", "HEX" or "DEZ".
        // Once the bytes are built and the platform accepts the write, Flag2 is set so reads and
        // notifications are queued until onCharacteristicWrite. Errors send WRITE_ERROR and return
        // true.
        if (_context == null) {
            return false;
        }
        try{
            JSONObject arguments = new JSONObject(jsonParams);
            JSONObject json = new JSONObject();
            String address = arguments.optString(keyAddress, null);
            if (address == null || TextUtils.isEmpty(address)){
                json.put(keyError,errorAddressError);
                json.put(keyAddress,"");
                eventdispatcher(eventWriteError,json.toString());
                return true;
            }
            json.put(keyAddress,address);
                if (!isMacAddress(address)) {
                    json.put(keyError, errorAddressError);
                    eventdispatcher(eventWriteError, json.toString());
                    return true;
                }


            String macaddress = getMacaddressFromSerial(address);
            //Get the bluetoothgatt from the connections map
            HashMap connection = connections.get(macaddress);
            if(connection == null){
                json.put(keyError,errorNoConnection);
                eventdispatcher(eventWriteError,json.toString());
                return true;
            }
            BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);

            //Get the service from the bluetoothgatt
            String serviceString = arguments.optString(keyServiceUuid,"");
            if (BLeFunctions.debugMode)Log.i(TAG_WRITE,"write(service):" + serviceString);

            //Build full UUID String
            if(serviceString.length() == 4) {serviceString = baseUuidStart + serviceString + baseUuidEnd;}
            if (!isUuid(serviceString)) {
                json.put(keyError, errorUUIDError);
                eventdispatcher(eventWriteError, json.toString());
                return true;
            }
            UUID uuidService = UUID.fromString(serviceString);
            BluetoothGattService service = gatt.getService(uuidService);
                if (service == null) {
                    json.put(keyError, errorServiceError);
                    eventdispatcher(eventWriteError, json.toString());
                    return true;
                }
                if (BLeFunctions.debugMode)Log.i(TAG_WRITE,"write(service_uuid)" +  service.getUuid());
            //get the characteristic
            String characteristicString = arguments.optString(keyCharacteristicUuid,"");
                if (BLeFunctions.debugMode)Log.i(TAG_WRITE,"write(chara):" + characteristicString);

                if(characteristicString.length() == 4) {characteristicString = baseUuidStart + characteristicString + baseUuidEnd;}
                if (!isUuid(characteristicString)) {
                    json.put(keyError, errorUUIDError);
                    eventdispatcher(eventWriteError, json.toString());
                    return true;
                }
                UUID uuidCharacteristic = UUID.fromString(characteristicString);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidCharacteristic);
                if (characteristic == null) {
                    json.put(keyError, errorCharacteristicError);
                    eventdispatcher(eventWriteError, json.toString());
                    return true;
                }
                // UUID objects serialize through toString(), so payloads from here on carry full
                // lowercase UUIDs.
                json.put(keyServiceUuid,uuidService);
                json.put(keyCharacteristicUuid,uuidCharacteristic);

            String value = arguments.optString(keyValue,null);
                if (BLeFunctions.debugMode)Log.i(TAG_WRITE,"write(value):"+ value);
            String type = arguments.optString(keyType,null);
                if (value == null || type == null) {

                    json.put(keyError,errorValue);
                    eventdispatcher(eventWriteError,json.toString());
                    return true;
                }

                boolean errorType = false;
                // Placeholder size; each accepted type replaces the array.
                byte[] values = new byte[16];

                try {
                if (type.equals("BASE64"))
                {
                    // Base64.decode throws IllegalArgumentException on malformed input, which is
                    // reported as VALUE_ERROR below.
                    values = Base64.decode(value, Base64.NO_WRAP);
                    errorType = false;
                }
                else {
                    // Any type other than BASE64 is marked as an error here. HEX and DEZ below
                    // clear the mark again, so only the three exact names pass the check after the
                    // try.
                    errorType = true;
                }

                if (type.equals("HEX")) {
                    // Two hex digits per byte, e.g. "0AFF" gives {0x0A, (byte)0xFF}. With an odd
                    // length the last digit is ignored. A non-hex pair throws
                    // NumberFormatException, reported as VALUE_ERROR below.
                    values = new byte[value.length() / 2];
                    for (int i = 0; i < values.length; i++) {
                        int index = i * 2;
                        int j = Integer.parseInt(value.substring(index, index + 2), 16);
                        values[i] = (byte) j;
                    }
                    errorType = false;
                }
                if (type.equals("DEZ")) {
                    // Comma-separated decimals, one byte each. For example, "10,255,256" gives
                    // {10, (byte)255 = -1, 0}: the cast keeps the low 8 bits, so values outside
                    // 0..255 wrap. The -1 limit keeps trailing empty fields, so "1,2," or an empty
                    // value throws NumberFormatException and becomes VALUE_ERROR, as do spaces
                    // around a number.
                    String[] substrings = value.split("\\,", -1);
                    values = new byte[substrings.length];
                    int i = 0;
                    for (String substring : substrings) {
                        values[i] = (byte) Integer.parseInt(substring);
                        i++;
                    }
                    errorType = false;
                }
                } catch (IllegalArgumentException e) {
                    json.put(keyError,errorValue);
                    eventdispatcher(eventWriteError,json.toString());
                    return true;
                }

                if (errorType) {
                    json.put(keyError,errorTypeError);
                    eventdispatcher(eventWriteError,json.toString());
                    return true;
                }

               Boolean resultQueued = false;

               // resultQueued is only logged; the queue itself is handled by the callbacks.
               if (connection.get(keyResultQueued)==null) resultQueued = false; else resultQueued = (Boolean) connection.get(keyResultQueued);
               if (BLeFunctions.debugMode)Log.i(TAG_WRITE,"write(resultQueued):"+ resultQueued);

               // Forces a write with response, whatever write type the characteristic had.
               characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                //Write the value to the characteristic
                boolean boolResult = characteristic.setValue(values);
                if(!boolResult) {
                    json.put(keyError,errorValue);
                    eventdispatcher(eventWriteError,json.toString());
                    return true;
                }
                if (BLeFunctions.debugMode)Log.i(TAG_WRITE,"write(characteristic_uuid)"+  characteristic.getUuid());
            checkSelfPermission();
                // writeAndNotify
                if(!gatt.writeCharacteristic(characteristic)){
                    // A refused write gets no callback to clear the flags, so they are cleared
                    // here.
                    connection.put(keyResultQueued,false);
                    connection.put(keyWritePending,false);
                    json.put(keyError,errorWriteFail);
                    eventdispatcher(eventWriteError,json.toString());
                    return true;
                }
                // Set only after the platform accepts the write. From here until
                // onCharacteristicWrite, onCharacteristicRead and onCharacteristicChanged queue
                // their results.
                connection.put(keyWritePending, true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // RSSI Event
    public Boolean rssi(final String jsonParams) {

        // Requests a one-off RSSI reading, which onReadRemoteRssi dispatches as RSSI. jsonParams
        // is the plain address, not JSON. Errors send RSSI_ERROR and return true; the
        // malformed-address payload carries an empty address.
        if (_context == null) {
            return false;
        }

        JSONObject json = new JSONObject();
        try{
                String address = jsonParams;
                if (TextUtils.isEmpty(address)) {
                    json.put(keyError,errorAddressError);
                    json.put(keyAddress,"");
                    eventdispatcher(eventRssiError,json.toString());
                    return true;
                }
            if (!isMacAddress(address)) {
                json.put(keyError,errorAddressError);
                json.put(keyAddress,"");
                eventdispatcher(eventRssiError,json.toString());
                return true;
            }

                //Get the bluetoothgatt from the connections map
            String macaddress = getMacaddressFromSerial(address);
                HashMap connection = connections.get(macaddress);
                if(connection == null){
                    json.put(keyAddress,address);
                    json.put(keyError,errorNoConnection);
                    eventdispatcher(eventRssiError,json.toString());
                    return true;
                }

            BluetoothGatt gatt = (BluetoothGatt) connection.get(keyGatt);
            // Set before the request so the callback knows to dispatch. It is cleared again if the
            // platform refuses.
            connection.put(keyreadRSSI,true);
                checkSelfPermission();
                if(!gatt.readRemoteRssi()){
                connection.put(keyreadRSSI,false);
                json.put(keyAddress,address);
                json.put(keyError,errorRSSIfailed);
                eventdispatcher(eventRssiError,json.toString());
                return true;
                }
        }catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
    }


    //// Hilfsfunktionen ////

    private JSONArray JsonObjectToJsonArray(JSONObject lJSONObject) {
        // Collects the values of a JSON object into an array in key iteration order, dropping the
        // keys.
        Iterator lKeys = lJSONObject.keys();
        JSONArray lJSONArray = new JSONArray();
        while (lKeys.hasNext()) {
            String lKey = (String) lKeys.next();
            try {
                lJSONArray.put(lJSONObject.get(lKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lJSONArray;
    }

    /**
     * Adds crc "true" when the first 8 characters of characteristicUuid, uppercased, are F000BB01
     * or F000BB02, otherwise "false". For example, "f000bb01-0451-4000-b000-000000000000" gives
     * "F000BB01" and "true". A short UUID with fewer than 8 characters, as formatUuid gives for
     * base UUIDs, returns the object unchanged with no crc key.
     */
    private JSONObject CharacteristicWithCrc(JSONObject value) {
        try{
        String custom = value.getString(keyCharacteristicUuid);
            if(BLeFunctions.debugMode) Log.i(TAG,"CharacteristicWithCrc(0): " + custom.length());
        if(custom.length() < 8){return value;}
        custom = custom.substring(0,8);
        custom = custom.toUpperCase();
            if(custom.equals("F000BB01") || custom.equals("F000BB02")){
                value.put(keyCRC,"true");
                if(BLeFunctions.debugMode) Log.i(TAG,"Extra_DataCRC TRUE ");
            }
            else {
                value.put(keyCRC,"false");
                if(BLeFunctions.debugMode) Log.i(TAG,"Extra_DataCRC FALSE ");
            }
        }catch (JSONException e){e.printStackTrace();}
    return  value;
    }

    /**
     * Builds {address, name, Services:[{UUID, Characteristics:[{UUID, Properties}]}]} from the
     * services the gatt holds. UUIDs are in formatUuid form, and address is the serial when one is
     * known.
     */
    private JSONObject getGattDiscoveryList(BluetoothGatt mBluetoothGatt) {

        JSONObject gattDiscoveryList = new JSONObject();
        BluetoothDevice mBluetoothDevice = mBluetoothGatt.getDevice();
        try {
            gattDiscoveryList.put(keyAddress, getSerialFromMacaddress(mBluetoothDevice.getAddress()));
            checkSelfPermission();
            gattDiscoveryList.put(keyName, mBluetoothDevice.getName());
            JSONArray gattServices = new JSONArray();
            for (BluetoothGattService service : mBluetoothGatt.getServices()) {
                JSONObject gattService = new JSONObject();
                gattService.put("UUID", formatUuid(service.getUuid()));
                JSONArray gattCharacteristics = new JSONArray();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    JSONObject gattCharacteristic = new JSONObject();
                    gattCharacteristic.put("UUID", formatUuid(characteristic.getUuid()));
                    gattCharacteristic.put("Properties", getProperties(characteristic));
                    gattCharacteristics.put(gattCharacteristic);
                }
                // 1 JSON-Object with Service
                gattService.put("Characteristics", gattCharacteristics);
                gattServices.put(gattService);
            }
            gattDiscoveryList.put("Services", gattServices);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gattDiscoveryList;
    }

    /**
     * Turns the property bit field into named flags and leaves clear bits out. For example,
     * properties 0x12 give {"Read":true,"Notify":true}. Each mask is compared with the bit it
     * tests, so a set bit adds exactly its own name; the last two tests use literal masks.
     */
    private JSONObject getProperties(BluetoothGattCharacteristic characteristic) {
        final int charaProp = characteristic.getProperties();
        JSONObject characteristicProps = new JSONObject();
        try {
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == 0x01)
                characteristicProps.put("Broadcast", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) == 0x02)
                characteristicProps.put("Read", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0x04)
                characteristicProps.put("WriteWithoutResponse", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0x08)
                characteristicProps.put("Write", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0x10)
                characteristicProps.put("Notify", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0x20)
                characteristicProps.put("Indicate", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == 0x40)
                characteristicProps.put("AuthenticatedSignedWrites", true);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == 0x80)
                characteristicProps.put("ExtendedProperties", true);
            if ((charaProp & 0x100) == 0x100)
                characteristicProps.put("NotifyEncryptionRequired", true);
            if ((charaProp & 0x200) == 0x200)
                characteristicProps.put("IndicateEncryptionRequired", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return characteristicProps;
    }

    /**
     * Shortens a UUID built on the Bluetooth base UUID to its 4 hex digits, e.g.
     * 00001234-0000-1000-8000-00805f9b34fb gives "1234". Any other UUID is returned as its full
     * lowercase toString(). read, write and notify accept the short form again, since they widen
     * 4-character strings with baseUuidStart and baseUuidEnd. The Pattern is compiled on each
     * call.
     */
    private String formatUuid(UUID uuid) {
        final String str = uuid.toString();
        Pattern mPattern = Pattern.compile("0000(.{4})-0000-1000-8000-00805f9b34fb", Pattern.CASE_INSENSITIVE);
        Matcher matcher = mPattern.matcher(str);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return str;
    }


    /**
     * Accepts six two-digit hex groups separated by '.', ':' or '-', in either letter case and
     * even with mixed separators, e.g. "aa-bb:cc.dd-ee:ff". A serial alias passes only if it has
     * this MAC shape, because callers check this before translating.
     */
    private boolean isMacAddress(String address) {
        return Pattern.compile("^([0-9A-Fa-f]{2}[\\.:-]){5}([0-9A-Fa-f]{2})$").matcher(address).matches();
    }

    /**
     * True for a string that UUID.fromString takes.
     */
    private boolean isUuid(String uuid) {
        // true when UUID.fromString accepts the text, false when it throws
        // IllegalArgumentException.
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Used for outgoing payloads. The first case-insensitive match in macaddresses gives the
     * serial at the same index; otherwise the MAC is returned unchanged. It never reads the file
     * itself and relies on getMacaddressFromSerial to have loaded the lists.
     */
    private String getSerialFromMacaddress(String macaddress) {
        for (int i = 0; i < macaddresses.size(); i++ ) {
            if (macaddress.equalsIgnoreCase(macaddresses.get(i))) {
                return serials.get(i);
            }
        }
        return macaddress;
    }

    private String getMacaddressFromSerial(String Serial)
    {
        // The file is loaded only while the lists are empty. A missing or empty file leaves them
        // empty, so the load is tried again on each call.
        if (serials.isEmpty()){
            readLastConnetion();
        }
        for (int i = 0; i < serials.size(); i++ ) {
            if (Serial.equalsIgnoreCase(serials.get(i))) {
                return macaddresses.get(i);
            }
        }
        return Serial;
    }

    private JSONObject HexDezValueStrings(BluetoothGattCharacteristic characteristic, JSONObject json)
    {
        // Adds hexvalue and/or dezvalue when their flags are on and the value has at least one
        // byte. For example, {0x0A, (byte)0xFF} gives hexvalue "0A FF" and dezvalue "10,255". The
        // trailing separator is cut off with substring, which is why empty values are skipped
        // first.
        try {
            byte[] byteValues;
            if(_valueDEZ || _valueHEX) {
                byteValues = characteristic.getValue();
                if ((byteValues != null)  && (byteValues.length > 0)) {
                    if(_valueHEX) {
                        StringBuilder stringBuilder = new StringBuilder(byteValues.length);
                        for (byte value:byteValues) {
                            // %02X prints a byte argument as two unsigned hex digits, e.g.
                            // (byte)-1 gives "FF".
                            stringBuilder.append(String.format("%02X ", value));
                        }
                        String result = stringBuilder.toString();
                        result = result.substring(0,result.length()-1);
                        json.put(keyHexValue, result);
                    }

                    if(_valueDEZ) {
                        StringBuilder stringBuilder = new StringBuilder(byteValues.length);
                        for (byte value:byteValues) {
                            // The mask turns the signed byte into 0..255, e.g. -1 gives 255.
                            stringBuilder.append(value & 0x00FF);
                            stringBuilder.append(",");
                        }
                        String result = stringBuilder.toString();
                        result = result.substring(0, result.length() - 1);
                        json.put(keyDezValue, result);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void readLastConnetion()
    {
        // Reads "serial;mac" lines from the app-private file LastConnect.txt and appends each half
        // to the matching parallel list. A missing file is printed and leaves the lists unchanged.
        try {
            FileInputStream readFile = BLeFunctions.bleActivityContext.openFileInput("LastConnect.txt");
            InputStreamReader readInputstreamreader = new InputStreamReader(readFile);
            BufferedReader buffreader = new BufferedReader(readInputstreamreader);
            String readline;
            while ((readline = buffreader.readLine()) != null) {
                String[] ss = readline.split(";");
                serials.add(ss[0]);
                macaddresses.add(ss[1]);

                if (BLeFunctions.debugMode) Log.i(TAG, "readLastConnetion: " + readline);
            }
            buffreader.close();
            readInputstreamreader.close();
            readFile.close();
        }catch(FileNotFoundException e){e.printStackTrace();}
        catch(IOException e){e.printStackTrace();}
    }

    private void writeLastConnection(String address)
    {
        // MODE_PRIVATE replaces the file's content with the one given line, with no newline. The
        // in-memory lists are not updated; the new pair is picked up when getMacaddressFromSerial
        // next finds the lists empty.
        try{
            FileOutputStream writeFile = BLeFunctions.bleActivityContext.openFileOutput("LastConnect.txt",Context.MODE_PRIVATE);
            OutputStreamWriter writeOutputstreamwriter = new OutputStreamWriter(writeFile);
            writeOutputstreamwriter.write(address);
            if(BLeFunctions.debugMode)Log.i(TAG,"writeLastConnection: "+ address);
            writeOutputstreamwriter.close();
            writeFile.close();

        }catch(FileNotFoundException e){e.printStackTrace();}
        catch(IOException e){e.printStackTrace();}

    }

    //Helper dispatchStatusEventAsync
    private void eventdispatcher(String event, String json){
        // Passes the event name and JSON text to dispatchStatusEventAsync. With no context, the
        // event is dropped.
        if (_context != null) _context.dispatchStatusEventAsync(event,json);
    }
}
