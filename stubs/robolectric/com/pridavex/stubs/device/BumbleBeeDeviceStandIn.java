/*
 * STAND-IN for a BumbleBee BLE sensor (the real device is not available), for runs under Robolectric's
 * Bluetooth shadows. Not project code. It plays the device and the part of the Android Bluetooth stack that
 * the shadows leave out (advertising reports, the bond broadcast):
 *  - advertises while not linked: local name "BumbleBee", the service UUID 0xEEE0 and the serial number as
 *    ASCII service data under 0xEEE0 ("T..." a temperature device, "P..." a pressure device), delivered to
 *    every active scan whose filters match;
 *  - accepts pairing (BOND_BONDED, then ACTION_BOND_STATE_CHANGED) and GATT links: service 0xEEE0 with a
 *    write characteristic (host frames) and a notify characteristic with its 0x2902 descriptor (answers);
 *  - answers the engine frames BLEModule relays (see com.pridavex.stubs.engine.OrbiedgeEngine, section 3):
 *    "BODY CRC", CRC = CommonUtil.crc16 of BODY in hex. W,<epc>,<adr>,<hex> / R,<epc>,<adr> / D,<epc> are
 *    answered W,<epc>,<adr>,<st> / R,<epc>,<adr>,<st>,<hex> / D,<epc>,<st> (the host closes the link after
 *    D). Its fields are those of class 125 (res/raw/class_125.xml): START_PROCESS EEE1 (write: run an
 *    operation), OP_STATUS EEE2 (read: 0 ok, 1 started, while a firmware image is checked and started,
 *    2 failure, 4 invalid), OUTPUT_PAYLOAD EEE3 (read: what the last operation produced), START_INDIC EEE4;
 *  - runs the operations of BumbleBeeOperation / BumbleBeeCommand on its own memory, laid out as
 *    BumbleBeeMemMapping says: 8 MB flash (records from FLASH_ADDRESS_DYN_DATA, bootloader image from 0)
 *    and 8 kB FRAM above it (parameters). Operations other than BLE_PWD fail until the password is given
 *    on the link. Reads return what the memory holds; measure() stores a 16-byte record as
 *    BumbleBeeMeasures reads it (firmware 3: id, time, value, temperature, status, battery, reboots).
 */
package com.pridavex.stubs.device;

import static com.pridavex.library.modules.bumblebee.model.BumbleBeeMemMapping.*;
import static org.robolectric.Shadows.shadowOf;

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
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.utils.CommonUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BumbleBeeDeviceStandIn {

    private static final UUID SERVICE = UUID.fromString(ModuleConstants.bumblebee.BLE_SERVICE_UUID);
    private static final UUID WRITE = UUID.fromString("0000eee1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000eee2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // fields of class 125 and the statuses of OP_STATUS
    private static final int START_PROCESS = 0xEEE1, OP_STATUS = 0xEEE2, OUTPUT_PAYLOAD = 0xEEE3, START_INDIC = 0xEEE4;
    private static final int OK = 0, STARTED = 1, FAILED = 2, INVALID = 4;
    /** How long the device takes to check and start a firmware image. */
    private static final long BOOTLOAD_MS = 300;
    private static final int OUTPUT_SIZE = 244;
    // GATT statuses of the field accesses
    private static final int GATT_INVALID_HANDLE = 1, GATT_READ_NOT_PERMITTED = 2, GATT_WRITE_NOT_PERMITTED = 3;

    private static final byte[] PASSWORD = "ACCB".getBytes(StandardCharsets.US_ASCII);

    private final String mac;
    private final String epc;
    private final String serialNumber;
    private final byte[] memory = new byte[FLASH_TOTAL_SIZE + FRAM_TOTAL_SIZE];
    private final int firmwareVersion = 0x0312, bootloaderVersion = 0x0201, loraRssi = -97;
    private final String hardwareVersion = "B2";

    private final ScheduledExecutorService cpu = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bumblebee-stand-in");
        t.setDaemon(true);
        return t;
    });
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private int bondState = BluetoothDevice.BOND_NONE;

    // link state
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback host;
    private BluetoothGattCharacteristic notify;
    private volatile boolean notifying;
    private boolean unlocked;

    private int opStatus = OK;
    private long busyUntil;
    private byte[] output = new byte[0];
    private byte[] startIndic = {0, 0};
    private long clockOffset;

    public BumbleBeeDeviceStandIn(String mac, String serialNumber) {
        this.mac = mac;
        this.epc = CommonUtil.macToEpc(mac);
        this.serialNumber = serialNumber;
        Arrays.fill(memory, 0, FLASH_TOTAL_SIZE, (byte) 0xFF);
        // a new device: no record yet, not activated, waking up every 10 minutes, full battery
        putInt(PARAMS_ADDRESS_LAST_EVENT_ADDRESS, FLASH_ADDRESS_DYN_DATA - SIZE_DYN_DATA);
        memory[PARAMS_ADDRESS_COM_API_MODE] = 1;
        memory[PARAMS_ADDRESS_FLAG_DEVICE_NOT_ACTIVATED] = 1;
        memory[PARAMS_ADDRESS_DEVICE_TYPE] = (byte) (serialNumber.startsWith("T") ? 1 : 2);
        putInt(PARAMS_ADDRESS_PERIODIC_WAKE_UP_PERIOD, 600);
        putInt(PARAMS_ADDRESS_CALIB_SLOPE, Float.floatToIntBits(1f));
        putShort(PARAMS_ADDRESS_CONSUMPTION_RESOLUTION, 1);
        putShort(FRAM_ADDRESS_BATTERY_STATE, 100);
        putShort(FRAM_ADDRESS_DEBUG_TENSION, 3600);
    }

    /** The device in range: it advertises (when not linked) and takes links and pairing. */
    public synchronized BumbleBeeDeviceStandIn powerOn() {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::linkRequested);
        cpu.scheduleWithFixedDelay(this::tick, 0, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    public void powerOff() {
        cpu.shutdownNow();
    }

    public boolean isLinked() {
        return gatt != null;
    }

    /** What the memory holds at address. */
    public synchronized byte[] read(int address, int size) {
        return Arrays.copyOfRange(memory, address, address + size);
    }

    /** One wake-up of the device: the value measured is stored as the next record. */
    public synchronized void measure(float value, int temperature) {
        int last = getInt(PARAMS_ADDRESS_LAST_EVENT_ADDRESS);
        // the record area is used as a ring
        int address = last + SIZE_DYN_DATA > FLASH_TOTAL_SIZE - SIZE_DYN_DATA ? FLASH_ADDRESS_DYN_DATA : last + SIZE_DYN_DATA;
        int id = last < FLASH_ADDRESS_DYN_DATA ? 1 : getInt(last) + 1;
        int battery = getShort(FRAM_ADDRESS_BATTERY_STATE);
        int status = (memory[PARAMS_ADDRESS_DEVICE_TYPE] & 3) << 3 | (battery < 10 ? 1 << 7 : 0);
        ByteBuffer record = ByteBuffer.allocate(SIZE_DYN_DATA).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id).putInt((int) now()).putFloat(value).put((byte) temperature).put((byte) status)
                .put((byte) battery).put(memory[PARAMS_ADDRESS_REBOOT_COUNTER]);
        System.arraycopy(record.array(), 0, memory, address, SIZE_DYN_DATA);
        putInt(PARAMS_ADDRESS_LAST_EVENT_ADDRESS, address);
        putInt(PARAMS_ADDRESS_CONSO, Float.floatToIntBits(Float.intBitsToFloat(getInt(PARAMS_ADDRESS_CONSO)) + 1.5f));
    }

    // ------------------------------------------------------------------------- radio

    private void tick() {
        try {
            synchronized (this) {
                int state = device.getBondState();
                if (state != bondState && state == BluetoothDevice.BOND_BONDED) {
                    // the pairing the host asked for went through
                    Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                }
                bondState = state;
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (gatt != null || scanner == null) {
                return;
            }
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising()), -62,
                    SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner shadow = shadowOf(scanner);
            for (ScanCallback callback : new ArrayList<>(shadow.getScanCallbacks())) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                    if (scan.scanCallback() == callback && matches(scan.scanFilters(), result)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // a scan that stopped meanwhile: next time
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Flags, the 16-bit service UUID list, the complete local name and the serial number as service data. */
    private byte[] advertising() {
        byte[] name = "BumbleBee".getBytes(StandardCharsets.US_ASCII);
        byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
        int uuid16 = (int) (SERVICE.getMostSignificantBits() >>> 32) & 0xFFFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(3); out.write(0x03); out.write(uuid16 & 0xFF); out.write(uuid16 >> 8);
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        out.write(sn.length + 3); out.write(0x16); out.write(uuid16 & 0xFF); out.write(uuid16 >> 8); out.write(sn, 0, sn.length);
        return out.toByteArray();
    }

    /** connectGatt of the host (on its thread): the device offers its service and accepts the link. */
    private void linkRequested(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        BluetoothGattCallback hostCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(hostCallback));
        cpu.execute(() -> {
            synchronized (this) {
                gatt = newGatt;
                host = hostCallback;
                notify = notifyChar;
                notifying = false;
                unlocked = false;
            }
            shadow.notifyConnection(mac);
        });
    }

    /** What the host's GATT client sees, with the device's side of each exchange. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback host;

        Link(BluetoothGattCallback host) {
            this.host = host;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BumbleBeeDeviceStandIn.this) {
                    if (gatt == g) {
                        gatt = null;
                        notifying = false;
                        unlocked = false;
                    }
                }
            }
            host.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            host.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            host.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            host.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(WRITE)) {
                byte[] frame = characteristic.getValue().clone();
                cpu.execute(() -> received(g, frame));
            }
            host.onCharacteristicWrite(g, characteristic, status);
        }
    }

    // ------------------------------------------------------------------------- frames

    private void received(BluetoothGatt g, byte[] bytes) {
        String frame = new String(bytes, StandardCharsets.US_ASCII);
        if (frame.length() < 4) {
            return;
        }
        String body = frame.substring(0, frame.length() - 4);
        if (!CommonUtil.bytesToHex(CommonUtil.crc16(body.getBytes(StandardCharsets.US_ASCII)))
                .equalsIgnoreCase(frame.substring(frame.length() - 4))) {
            return;
        }
        String[] f = body.split(",", -1);
        if (f.length < 2 || !f[1].equalsIgnoreCase(epc)) {
            return;
        }
        String answer;
        synchronized (this) {
            if (g != gatt) {
                return;
            }
            switch (f[0]) {
                case "W":
                    answer = "W," + epc + "," + f[2] + "," + writeField(Integer.parseInt(f[2], 16), CommonUtil.hexStringToByteArray(f[3]));
                    break;
                case "R":
                    int adr = Integer.parseInt(f[2], 16);
                    byte[] value = adr == OP_STATUS ? new byte[] {(byte) (System.currentTimeMillis() < busyUntil ? STARTED : opStatus)}
                            : adr == OUTPUT_PAYLOAD ? output : adr == START_INDIC ? startIndic : null;
                    answer = "R," + epc + "," + f[2] + "," + (value != null ? "0," + CommonUtil.bytesToHex(value)
                            : (adr == START_PROCESS ? GATT_READ_NOT_PERMITTED : GATT_INVALID_HANDLE) + ",");
                    break;
                case "D":
                    // the host closes the link next
                    answer = "D," + epc + ",0";
                    break;
                default:
                    return;
            }
        }
        byte[] value = (answer + CommonUtil.bytesToHex(CommonUtil.crc16(answer.getBytes(StandardCharsets.US_ASCII))))
                .getBytes(StandardCharsets.US_ASCII);
        if (notifying && g == gatt) {
            notify.setValue(value);
            host.onCharacteristicChanged(g, notify, value);
        }
    }

    private int writeField(int adr, byte[] value) {
        switch (adr) {
            case START_PROCESS:
                output = new byte[0];
                opStatus = run(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
                return 0;
            case START_INDIC:
                startIndic = value;
                return 0;
            case OP_STATUS: case OUTPUT_PAYLOAD:
                return GATT_WRITE_NOT_PERMITTED;
            default:
                return GATT_INVALID_HANDLE;
        }
    }

    // ------------------------------------------------------------------------- operations

    /** Runs one operation (BumbleBeeOperation id, then its parameters); returns its OP_STATUS. */
    private int run(ByteBuffer op) {
        try {
            int id = op.get();
            if (!unlocked && id != 0x06) {
                return FAILED;
            }
            switch (id) {
                case 0x01: { // WRITE address, size, bytes
                    int address = op.getInt(), size = op.getInt();
                    if (size != op.remaining()) {
                        return INVALID;
                    }
                    if (!inMemory(address, size)) {
                        return FAILED;
                    }
                    op.get(memory, address, size);
                    return OK;
                }
                case 0x02: { // READ address, size
                    int address = op.getInt(), size = op.getInt();
                    if (size < 0 || size > OUTPUT_SIZE) {
                        return INVALID;
                    }
                    if (!inMemory(address, size)) {
                        return FAILED;
                    }
                    output = read(address, size);
                    return OK;
                }
                case 0x03: { // ERASE address, size (flash)
                    int address = op.getInt(), size = op.getInt();
                    if (!inMemory(address, size) || address + size > FLASH_TOTAL_SIZE) {
                        return FAILED;
                    }
                    Arrays.fill(memory, address, address + size, (byte) 0xFF);
                    return OK;
                }
                case 0x04: // REBOOT
                    memory[PARAMS_ADDRESS_REBOOT_COUNTER]++;
                    return OK;
                case 0x05: { // SYNC_TIME epoch seconds
                    long time = op.getInt() & 0xFFFFFFFFL;
                    clockOffset = time - System.currentTimeMillis() / 1000;
                    putInt(PARAMS_ADDRESS_TIMESTAMP, (int) time);
                    return OK;
                }
                case 0x06: { // COMMAND id, size, payload
                    int command = op.get(), size = op.getInt();
                    if (size != op.remaining()) {
                        return INVALID;
                    }
                    byte[] payload = new byte[size];
                    op.get(payload);
                    return command(command, payload);
                }
                case 0x07: // DISCONNECT: the host closes the link
                    return OK;
                default:
                    return INVALID;
            }
        } catch (BufferUnderflowException e) {
            return INVALID;
        }
    }

    private int command(int command, byte[] payload) {
        if (!unlocked && command != 0x01) {
            return FAILED;
        }
        switch (command) {
            case 0x01: // BLE_PWD
                unlocked = Arrays.equals(payload, PASSWORD);
                return unlocked ? OK : FAILED;
            case 0x02: // GET_FW_VERSION: major, minor << 4 | patch
                output = bigEndian(firmwareVersion);
                return OK;
            case 0x03: // GET_HW_VERSION: its two characters, the first in the low byte
                output = bigEndian(hardwareVersion.charAt(1) << 8 | hardwareVersion.charAt(0));
                return OK;
            case 0x04: // GET_BL_VERSION
                output = bigEndian(bootloaderVersion);
                return OK;
            case 0x05: // GET_LORA_RSSI
                output = bigEndian(loraRssi);
                return OK;
            case 0x06: // GET_BATTERY_CONSO
                output = bigEndian(Math.round(Float.intBitsToFloat(getInt(PARAMS_ADDRESS_CONSO))));
                return OK;
            case 0x07: // ACTIVATE_DEVICE at the given time (big-endian epoch seconds)
                if (payload.length != 4) {
                    return INVALID;
                }
                putInt(PARAMS_ADDRESS_ACTIVATION_DATE, ByteBuffer.wrap(payload).getInt());
                memory[PARAMS_ADDRESS_FLAG_DEVICE_NOT_ACTIVATED] = 0;
                return OK;
            case 0x08: // DEACTIVATE_DEVICE
                memory[PARAMS_ADDRESS_FLAG_DEVICE_NOT_ACTIVATED] = 1;
                return OK;
            case 0x09: // UPDATE_PARAMS: take the parameters written; a battery reset restarts the count
                if (memory[PARAMS_ADDRESS_RESET_BATTERY_COUNTER] != 0) {
                    putInt(PARAMS_ADDRESS_CONSO, Float.floatToIntBits(0f));
                    putShort(FRAM_ADDRESS_BATTERY_STATE, 100);
                    memory[PARAMS_ADDRESS_RESET_BATTERY_COUNTER] = 0;
                }
                return OK;
            case 0x0A: // GET_REBOOT_COUNTER
                output = new byte[] {memory[PARAMS_ADDRESS_REBOOT_COUNTER]};
                return OK;
            case 0x0B: { // START_BOOTLOAD: CRC16-CCITT (2), size, time (big-endian) of the image written from 0
                if (payload.length != 10) {
                    return INVALID;
                }
                ByteBuffer p = ByteBuffer.wrap(payload);
                byte[] crc = {p.get(), p.get()};
                int size = p.getInt();
                if (size <= 0 || size > FLASH_SIZE_BOOTLOADER
                        || !Arrays.equals(crc, CommonUtil.crc16CCITT(read(FLASH_ADDRESS_BOOTLOADER, size)))) {
                    return FAILED;
                }
                // the image is taken: the device restarts on it, and reports the operation started meanwhile
                memory[PARAMS_ADDRESS_REBOOT_COUNTER]++;
                busyUntil = System.currentTimeMillis() + BOOTLOAD_MS;
                return OK;
            }
            default:
                return INVALID;
        }
    }

    // ------------------------------------------------------------------------- memory

    private boolean inMemory(int address, int size) {
        if (address < 0 || size < 0 || address + size > memory.length) {
            return false;
        }
        // one access stays in one chip
        return address >= FLASH_TOTAL_SIZE || address + size <= FLASH_TOTAL_SIZE;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private static byte[] bigEndian(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    private int getInt(int address) {
        return ByteBuffer.wrap(memory, address, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private int getShort(int address) {
        return ByteBuffer.wrap(memory, address, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    private void putInt(int address, int value) {
        ByteBuffer.wrap(memory, address, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    }

    private void putShort(int address, int value) {
        ByteBuffer.wrap(memory, address, 2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value);
    }
}
