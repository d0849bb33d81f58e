/*
 * Runs at most one scan and at most one GATT link at a time. Its state is shared under the
 * module's monitor by the broadcast receivers, the scan and GATT callbacks, the advertising timer
 * and the dongle messages. A request sets scanOperation and targetMac and starts a filtered scan.
 * onDeviceAdvertising records each device, then reports it, bonds it, or stops the scan and opens
 * GATT. The link comes up in the order connectGatt, MTU request, service discovery, enabling
 * notifications through the CCCD and CONNECTED to the app, and gattClosed is the one place where
 * the link's fields are cleared.
 */
package com.pridavex.dbj.blecontroller.blemodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.dbj.blecontroller.orbiedgedonglemodule.OrbiedgeDongleModule;
import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.constants.ScanResultOperations;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.model.device.DeviceScan;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.services.ScannerService;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.Module;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BLE side of the dongle: scans for devices advertising the BumbleBee service, reports them to
 * ScannerService, bonds or connects the device the app asks for, and relays the OrbiEdge frames
 * between the dongle module and the connected device over GATT.
 *
 * App requests arrive as "MESSAGE_TO_BLE_MODULE" local broadcasts (START_SCAN, STOP_SCAN,
 * ASSOCIATE_DEVICE, CONNECT_DEVICE, DISCONNECT_BLE). Frames arrive from the dongle module as
 * NEW_HOST_MESSAGE (the text between '<' and '>', CRC included) and are written as they are to
 * the service's write characteristic; ACK_ORBIEDGE or GATT_ERROR answers each write. Each
 * notification of the device goes back to the dongle as NEW_DEVICE_DATA, as text.
 */
public class BLEModule extends Module {

    private static final Logger logger = LoggerFactory.getLogger(BLEModule.class);

    private static final String TAG = BLEModule.class.getSimpleName();

    /**
     * Client Characteristic Configuration descriptor of the Bluetooth specification (0x2902).
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The same UUID serves as the scan filter, as the key of the service data that carries the
     * serial number, and for the GATT service lookup.
     */
    private static final UUID SERVICE_UUID = UUID.fromString(ModuleConstants.bumblebee.BLE_SERVICE_UUID);

    /**
     * Largest ATT MTU Android asks for, so that one write or one notification carries a whole frame.
     */
    private static final int GATT_MTU = 517;

    /**
     * Device registry; this module sets the connection state of its entries, looked up by MAC.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();

    private final Context context;

    /**
     * Set in onStart. The request handlers expect onStart to have run.
     */
    private BluetoothAdapter adapter = null;
    private BluetoothLeScanner scanner = null;
    /**
     * True only between a scan that really started and stopScan or onScanFailed. stopScan relies
     * on it to stop only a running scan.
     */
    private boolean scanning = false;
    /**
     * Runs checkAdvertising once a second while a scan runs.
     */
    private Timer advTimer = null;

    /**
     * What to do with the next scan results, and for which MAC (ASSOCIATE and CONNECT only).
     */
    private ScanResultOperations scanOperation = null;
    private String targetMac = null;

    /**
     * Keyed by MAC and cleared only by START_SCAN. An ASSOCIATE scan therefore finds, and marks
     * bonded, an entry left by an earlier display scan.
     */
    private final Map<String, DeviceScan> scannedDevices = new HashMap<>();
    /**
     * Time in milliseconds of each MAC's last advertising, compared by checkAdvertising against
     * the type's time-out.
     */
    private final Map<String, Long> lastAdvertising = new HashMap<>();

    /**
     * Client of the one device linked or being linked. gattMac, its MAC, is what every GATT
     * callback is matched against.
     */
    private BluetoothGatt bluetoothGatt = null;
    private String gattMac = null;
    /**
     * Null until service discovery finds it, so writeHostMessage answers GATT_ERROR before then.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Set from a host write's start until its onCharacteristicWrite. STOP_RADIO and gattClosed
     * also clear it. onCharacteristicWrite answers the dongle only while it is set.
     */
    private boolean hostWritePending = false;

    public BLEModule(Context context) throws Exception {
        super();
        this.context = context;
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        logger.info("onStart()");

        // App requests use the local bus. Bond changes are system broadcasts, so bondReceiver is
        // registered on the context.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_TO_BLE_MODULE"));
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // The adapter is fetched once. The scanner is fetched for each scan, since it exists only
        // while Bluetooth is on.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.info("onStop()");

        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        context.unregisterReceiver(bondReceiver);

        // Under the monitor, so that no scan or GATT callback runs while the state is half
        // cleared.
        synchronized (this) {
            stopScan();
            scanOperation = null;
            targetMac = null;
            if (bluetoothGatt != null) {
                // gattClosed closes the client and tells the app DISCONNECTED with status 0 at
                // once, without waiting for the disconnection callback.
                BluetoothGatt gatt = bluetoothGatt;
                gatt.disconnect();
                gattClosed(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    @Override
    public List<StaticData> getDefaultConfiguration() {
        return null;
    }

    @Override
    public void readConfiguration(List<StaticData> configuration) throws Exception { }

    @Override
    public void onMessageReceived(GenericMessage genericMessage) {
        switch (genericMessage.getMessageTopic()) {
            case "NEW_HOST_MESSAGE":
                // The payload is the frame as a String.
                writeHostMessage((String) genericMessage.getPayload());
                break;
            case "STOP_RADIO":
                // The host has closed its radio exchange: a write still under way is no longer
                // answered.
                synchronized (this) {
                    hostWritePending = false;
                }
                break;
            default:
                break;
        }
    }

    public static String getStaticModuleId() {
        return TAG;
    }

    @Override
    public String getModuleId() {
        return TAG;
    }

    // ------------------------------------------------------------------------------------------- //
    // -- App requests

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String details = intent.getStringExtra("DETAILS");
            // MAC is absent for START_SCAN and STOP_SCAN and is then null.
            String mac = intent.getStringExtra("MAC");
            logger.info("BLE module request: {} {}", details, mac);

            // Locks the outer instance, the same monitor as the module's synchronized methods and
            // callbacks.
            synchronized (BLEModule.this) {
                switch (details) {
                    case "START_SCAN":
                        // Every scan reports its devices anew: ScannerService's list was cleared.
                        scannedDevices.clear();
                        lastAdvertising.clear();
                        // A null target: a SHOW_RESULTS scan reports every matching device.
                        startScan(ScanResultOperations.SHOW_RESULTS, null);
                        break;
                    case "STOP_SCAN":
                        // Stops the scanner the app started; a scan for a device to associate or
                        // connect goes on.
                        if (scanOperation == ScanResultOperations.SHOW_RESULTS) {
                            stopScan();
                            scanOperation = null;
                        }
                        break;
                    case "ASSOCIATE_DEVICE":
                        // startScan ends any running scan first, including a display scan, and
                        // keeps scannedDevices.
                        startScan(ScanResultOperations.ASSOCIATE, mac);
                        break;
                    case "CONNECT_DEVICE":
                        // Example: with a link to "AA" already held, CONNECT_DEVICE for "AA" opens
                        // no second link; only a device already CONNECTED is told CONNECTED again.
                        if (bluetoothGatt != null && mac != null && mac.equals(gattMac)) {
                            // Already linked to this device: only a finished connection is told again.
                            GenericDevice device = deviceManager.getDevices().get(mac);
                            if (device != null && device.getConnectionState() == GenericDevice.ConnectionState.CONNECTED) {
                                sendToApp("CONNECTED", mac, null);
                            }
                            break;
                        }
                        if (bluetoothGatt != null) {
                            // One device at a time: the link in place is dropped first.
                            BluetoothGatt gatt = bluetoothGatt;
                            gatt.disconnect();
                            gattClosed(gatt, BluetoothGatt.GATT_SUCCESS);
                        }
                        // The device must be advertising: the connection opens only once the scan
                        // sees this MAC.
                        startScan(ScanResultOperations.CONNECT, mac);
                        break;
                    case "DISCONNECT_BLE":
                        if (bluetoothGatt != null && mac != null && mac.equals(gattMac)) {
                            GenericDevice device = deviceManager.getDevices().get(mac);
                            if (device != null) {
                                // The DISCONNECTED state and the app message follow from
                                // onConnectionStateChange through gattClosed.
                                device.setConnectionState(GenericDevice.ConnectionState.DISCONNECTING);
                            }
                            bluetoothGatt.disconnect();
                        } else if (mac != null && mac.equals(targetMac)) {
                            // Not connected yet: the pending association or connection is dropped.
                            stopScan();
                            scanOperation = null;
                            targetMac = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // ------------------------------------------------------------------------------------------- //
    // -- Scan

    private void startScan(ScanResultOperations operation, String mac) {
        // Ending the earlier scan and its timer first keeps at most one scan and one timer
        // running.
        stopScan();
        scanOperation = operation;
        targetMac = mac;

        // The scanner exists only while Bluetooth is on.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            logger.error("Bluetooth is off, no scan");
            return;
        }
        // Only advertisements that carry the service UUID reach scanCallback.
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        scanning = true;

        // Devices whose type has an advertising time-out are reported as NO_ADV once they have
        // been silent for longer than it.
        advTimer = new Timer();
        // First run after 1 s, then every 1 s, on the Timer's own thread; hence checkAdvertising
        // is synchronized.
        advTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkAdvertising();
            }
        }, 1000, 1000);
    }

    private void stopScan() {
        if (scanning) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
        if (advTimer != null) {
            advTimer.cancel();
            advTimer = null;
        }
    }

    private synchronized void checkAdvertising() {
        long now = System.currentTimeMillis();
        for (DeviceScan deviceScan : scannedDevices.values()) {
            // -1 means the type has no advertising time-out.
            int timeout = deviceManager.getAdvTimeout(deviceScan.getName());
            Long last = lastAdvertising.get(deviceScan.getMac());
            // Example: time-out 5000 ms and last advertising 6000 ms ago give 6000 > 5000, so
            // NO_ADV is sent. Setting connectable to false stops repeats until the next
            // advertising sets it back to true.
            if (timeout != -1 && deviceScan.isConnectable() && last != null && now - last > timeout) {
                deviceScan.setConnectable(false);
                Intent intent = new Intent(context, ScannerService.class);
                intent.putExtra("DETAILS", "NO_ADV");
                intent.putExtra("MAC", deviceScan.getMac());
                context.startService(intent);
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceAdvertising(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onDeviceAdvertising(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // errorCode is one of ScanCallback's SCAN_FAILED_ constants.
            logger.error("BLE scan failed: {}", errorCode);
            synchronized (BLEModule.this) {
                // Clearing the flag makes onDeviceAdvertising ignore late results and keeps
                // stopScan from stopping a scan that is not running.
                scanning = false;
            }
        }
    };

    private synchronized void onDeviceAdvertising(ScanResult result) {
        // Results delivered after stopScan are dropped.
        if (!scanning) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        String mac = device.getAddress();
        ScanRecord record = result.getScanRecord();
        // The advertised local name, and the serial number as text in the service data of the
        // device's service.
        String name = record != null ? record.getDeviceName() : null;
        byte[] serviceData = record != null ? record.getServiceData(new ParcelUuid(SERVICE_UUID)) : null;
        // A DeviceScan needs both the name and the serial number.
        if (name == null || serviceData == null) {
            logger.debug("Advertising of {} without name or serial number", mac);
            return;
        }
        // The serial bytes are decoded with the platform default charset, UTF-8 on Android.
        String serialNumber = new String(serviceData);

        // The first sighting fixes the name and serial; later advertising only refreshes the
        // connectable flag and the time.
        DeviceScan deviceScan = scannedDevices.get(mac);
        if (deviceScan == null) {
            deviceScan = new DeviceScan(mac, name, serialNumber);
            scannedDevices.put(mac, deviceScan);
        }
        deviceScan.setConnectable(true);
        lastAdvertising.put(mac, System.currentTimeMillis());

        // scanOperation is set whenever scanning is true, because each path that clears it stops
        // the scan first.
        switch (scanOperation) {
            case SHOW_RESULTS:
                Intent intent = new Intent(context, ScannerService.class);
                intent.putExtra("DETAILS", "SCANNED");
                intent.putExtra("MAC", mac);
                intent.putExtra("NAME", name);
                intent.putExtra("SN", serialNumber);
                context.startService(intent);
                break;
            case ASSOCIATE:
                if (mac.equals(targetMac)) {
                    stopScan();
                    // An already bonded device is answered at once. Otherwise bondReceiver gives
                    // the result, and createBond returning false means bonding could not start.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bondResult(mac, true);
                    } else if (!device.createBond()) {
                        bondResult(mac, false);
                    }
                }
                break;
            case CONNECT:
                if (mac.equals(targetMac)) {
                    // Clearing the operation keeps a later advertisement from starting a second
                    // connection.
                    stopScan();
                    scanOperation = null;
                    targetMac = null;
                    connect(device);
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------------------------------- //
    // -- Association (bonding)

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            synchronized (BLEModule.this) {
                // Only bond changes of the device under association count.
                if (device == null || scanOperation != ScanResultOperations.ASSOCIATE || !device.getAddress().equals(targetMac)) {
                    return;
                }
                if (state == BluetoothDevice.BOND_BONDED) {
                    bondResult(device.getAddress(), true);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                    bondResult(device.getAddress(), false);
                }
            }
        }
    };

    private void bondResult(String mac, boolean bonded) {
        // Clearing the operation makes later bond broadcasts for this MAC ignored.
        scanOperation = null;
        targetMac = null;
        // The bonded flag is set only if a scan has seen the device since the last START_SCAN.
        DeviceScan deviceScan = scannedDevices.get(mac);
        if (deviceScan != null) {
            deviceScan.setBonded(bonded);
        }
        Intent intent = new Intent(context, ScannerService.class);
        intent.putExtra("DETAILS", bonded ? "BONDED" : "DEVICE_BOND_FAILED");
        intent.putExtra("MAC", mac);
        context.startService(intent);
    }

    // ------------------------------------------------------------------------------------------- //
    // -- Connection

    private void connect(BluetoothDevice bluetoothDevice) {
        String mac = bluetoothDevice.getAddress();

        // The device object the app holds: the registered one, else the current one or the one
        // of the scan list. From now on DeviceManager holds it under its MAC.
        GenericDevice device = deviceManager.getDevices().get(mac);
        if (device == null && deviceManager.getCurrentDevice() != null && mac.equals(deviceManager.getCurrentDevice().getMac())) {
            device = deviceManager.getCurrentDevice();
        }
        if (device == null) {
            for (GenericDevice scanned : ScannerService.getScanList()) {
                if (mac.equals(scanned.getMac())) {
                    device = scanned;
                    break;
                }
            }
        }
        if (device == null) {
            logger.error("No device known for {}, no connection", mac);
            return;
        }
        // Registered under its MAC, so that connected and gattClosed find it for their state
        // updates.
        deviceManager.putDevices(mac, device);
        device.setConnectionState(GenericDevice.ConnectionState.CONNECTING);
        sendToApp("CONNECTING", mac, null);

        // Set before connectGatt, so that the callbacks match this client.
        gattMac = mac;
        writeCharacteristic = null;
        hostWritePending = false;
        // autoConnect false makes a direct connection attempt; TRANSPORT_LE forces the LE
        // transport.
        BluetoothGatt gatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // Stores the client only while none is held and the link has not been reset.
        // onConnectionStateChange also stores it once connected.
        if (bluetoothGatt == null && gattMac != null) {
            bluetoothGatt = gatt;
        }
    }

    /**
     * Ends the link with the device: closes the GATT client, marks the device DISCONNECTED and
     * tells the app, with the GATT status as BLE_STATUS_ERROR_CODE (0 for a normal disconnection).
     */
    private void gattClosed(BluetoothGatt gatt, int status) {
        String mac = gatt.getDevice().getAddress();
        // A client of an earlier device is ignored, so closing it cannot clear the current link.
        if (!mac.equals(gattMac)) {
            return;
        }
        gatt.close();
        // Cleared fields let the next CONNECT_DEVICE start from scratch.
        bluetoothGatt = null;
        gattMac = null;
        writeCharacteristic = null;
        hostWritePending = false;

        GenericDevice device = deviceManager.getDevices().get(mac);
        if (device != null) {
            device.setConnectionState(GenericDevice.ConnectionState.DISCONNECTED);
        }
        sendToApp("DISCONNECTED", mac, status);
    }

    private void sendToApp(String details, String mac, Integer status) {
        Intent intent = new Intent("MESSAGE_FROM_LIBRARY");
        intent.putExtra("DETAILS", details);
        intent.putExtra("MAC", mac);
        if (status != null) {
            // Only DISCONNECTED carries a status; CONNECTING and CONNECTED pass null.
            intent.putExtra("BLE_STATUS_ERROR_CODE", (int) status);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logger.info("GATT connection state {} (status {})", newState, status);
            synchronized (BLEModule.this) {
                // A callback from a client that is no longer current closes that client and
                // changes nothing else.
                if (!gatt.getDevice().getAddress().equals(gattMac)) {
                    gatt.close();
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    bluetoothGatt = gatt;
                    // Services are discovered once the MTU is settled.
                    if (!gatt.requestMtu(GATT_MTU)) {
                        gatt.discoverServices();
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gattClosed(gatt, status);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            logger.info("GATT MTU {} (status {})", mtu, status);
            // Discovery runs whatever the status; a failed exchange leaves the default MTU of 23
            // bytes.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BLEModule.this) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    logger.error("Service {} not found (status {})", SERVICE_UUID, status);
                    // The disconnection reaches onConnectionStateChange, whose gattClosed tells
                    // the app DISCONNECTED.
                    gatt.disconnect();
                    return;
                }

                // Frames are written to the characteristic that takes writes, and the device
                // answers through the one that notifies.
                BluetoothGattCharacteristic notifyCharacteristic = null;
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // The first match in service order wins, and one characteristic can serve both
                    // roles.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                    if (notifyCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        notifyCharacteristic = characteristic;
                    }
                }
                if (writeCharacteristic == null || notifyCharacteristic == null) {
                    logger.error("Service {} lacks a write or a notify characteristic", SERVICE_UUID);
                    gatt.disconnect();
                    return;
                }

                // Enabling locally is needed as well as the CCCD write for onCharacteristicChanged
                // to fire.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptor(CCCD_UUID);
                // Without a CCCD there is nothing more to write, and the link counts as up.
                if (cccd == null) {
                    connected(gatt);
                    return;
                }
                // NOTIFY is preferred when the characteristic offers both.
                cccd.setValue((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // The write's result comes to onDescriptorWrite, which completes the connection.
                gatt.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BLEModule.this) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    logger.error("Notifications not enabled (status {})", status);
                    gatt.disconnect();
                    return;
                }
                connected(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BLEModule.this) {
                // A write whose pending flag was cleared, for example by STOP_RADIO, gets no
                // answer.
                if (!hostWritePending) {
                    return;
                }
                hostWritePending = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The acknowledgement carries an empty string as payload.
                    sendToDongle("ACK_ORBIEDGE", "");
                } else {
                    sendToDongle("GATT_ERROR", status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Not synchronized: it uses only the value and the message bus.
            deviceData(characteristic.getValue());
        }
    };

    private void connected(BluetoothGatt gatt) {
        String mac = gatt.getDevice().getAddress();
        GenericDevice device = deviceManager.getDevices().get(mac);
        if (device != null) {
            // CONNECTED comes only after notifications are on, so the device's answers can already
            // arrive.
            device.setConnectionState(GenericDevice.ConnectionState.CONNECTED);
        }
        logger.info("Connected to {}", mac);
        sendToApp("CONNECTED", mac, null);
    }

    // ------------------------------------------------------------------------------------------- //
    // -- Relay with the dongle module

    private synchronized void writeHostMessage(String frame) {
        logger.info("Host message to device: {}", frame);
        // Example: a host frame before discovery gets GATT_ERROR with GATT_FAILURE (257) at once.
        if (bluetoothGatt == null || writeCharacteristic == null) {
            sendToDongle("GATT_ERROR", BluetoothGatt.GATT_FAILURE);
            return;
        }
        hostWritePending = true;
        // The whole frame goes in one write, with the platform charset. Its payload is at most the
        // negotiated MTU minus 3 bytes.
        writeCharacteristic.setValue(frame.getBytes());
        // false means the write did not start and no callback will follow, so the dongle is
        // answered here.
        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            hostWritePending = false;
            sendToDongle("GATT_ERROR", BluetoothGatt.GATT_FAILURE);
        }
    }

    private void deviceData(byte[] value) {
        // Each notification is taken as one whole frame, decoded with the platform charset.
        String frame = new String(value);
        logger.info("Device data to host: {}", frame);
        sendToDongle("NEW_DEVICE_DATA", frame);
    }

    private void sendToDongle(String topic, Object payload) {
        // Sent from this module to the dongle module, each named by its module id.
        sendMessage(new GenericMessage(topic, getModuleId(), OrbiedgeDongleModule.getStaticModuleId(), payload));
    }
}
