/*
 * Runs a started, unbound Android service that sets up the device-communication modules and then
 * turns local broadcasts into queued device operations. onStartCommand writes static
 * configuration, stores a raw class resource in the static data store, registers five modules with
 * the ManagementModule singleton and starts them. onDestroy stops the modules again, the monitor
 * first. In between, mMessageReceiver reads the DETAILS extra of each MESSAGE_TO_SERVICE
 * broadcast, builds a named ProcessQueue of read, write and command steps for the device named in
 * the intent, and hands it to ProcessManager. Start failures and shutdown are reported back as
 * MESSAGE_FROM_SERVICE broadcasts.
 */
package com.pridavex.library.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.R;
import com.pridavex.dbj.blecontroller.blemodule.BLEModule;
import com.pridavex.dbj.blecontroller.orbiedgedonglemodule.OrbiedgeDongleModule;
import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.control.LibraryVariables;
import com.pridavex.library.control.ProcessManager;
import com.pridavex.library.model.process.ProcessQueue;
import com.pridavex.library.modules.bumblebee.BumbleBeeModule;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeDataOperation;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMemMapping;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeCommand;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProDisconnect;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProOpeCommand;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProOpeRead;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProOpeSyncTime;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProOpeWrite;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProWriteStartIndic;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.configuration.Config;
import com.pridavex.orbitrack.library.configuration.EnvironmentConfig;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.orbitrack.library.dataloggermodule.DataLogger;
import com.pridavex.orbitrack.library.exceptions.DatabaseConnectionException;
import com.pridavex.orbitrack.library.managementmodule.ManagementModule;
import com.pridavex.orbitrack.library.orbiedgemonitormodule.OrbiEdgeMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeProService extends Service {

    private final static Logger logger = LoggerFactory.getLogger(BumbleBeeProService.class);

    /**
     * Static, so every instance shares it. The READ_*_DYN_DATA cases look devices up here by the
     * MAC derived from the EPC extra and cast the result to BumbleBee.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();
    /**
     * Set to true whenever a CONNECT_PROCESS request is queued; nothing in this class sets it back
     * to false.
     */
    public static boolean firstConnect = false;

    /**
     * The receiver is registered before the rest of setup, so it stays registered if a later step
     * throws. Any exception from the remaining setup is caught and reported as
     * ERR_STARTING_SERVICE, so the service does not crash.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            logger.info("BumbleBee service is starting");

            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("MESSAGE_TO_SERVICE"));

            // A list of KEY=value pairs separated by semicolons. It is assigned, along with the
            // Config fields below, before any module is constructed, so anything those modules
            // read at construction or start sees these values.
            EnvironmentConfig.ENVIRONMENT_VARIABLES = "ORBIEDGE_EdgeName=ORBIEDGELOCAL;ORBIEDGE_purge_at_startup=1;ORBIEDGE_T102_ms=3000;ORBIEDGE_T201_ms=3000;ORBIEDGE_T201rA_ms=3000;ORBIEDGE_T201wO_ms=3000;ORBIEDGE_TCPServer=1;ORBIEDGE_Database=0";

            Config.EQUIPEMENT_TYPE = 7;
            Config.ADDINET_PORT = "127.0.0.1:10000";
            Config.ADDINET_RATE = 57600;
            Config.ORBIEDGE_HOST = "127.0.0.1";
            Config.ORBIEDGE_PORT = 17015;
            Config.defaultProcessTemplateIlis = "<pro flt=\"bot\" cfg=\"125\"></pro>";
            Config.BT_ACTIVE = false;
            EnvironmentConfig.MANAGE_ORBIEDGE_SERVER = false;

            // Loads the class definition before the modules start. readRawClass swallows its own
            // I/O and database errors, so a failure here never reaches the catch below and startup
            // carries on.
            readRawClass(R.raw.class_125, ModuleConstants.bumblebee.CLASS_ID);

            DataLogger dataLogger = new DataLogger();
            BumbleBeeModule bumbleBeeModule = new BumbleBeeModule();
            OrbiEdgeMonitor orbiEdgeMonitor = new OrbiEdgeMonitor();
            OrbiedgeDongleModule orbiedgeDongleModule = new OrbiedgeDongleModule();
            BLEModule blemodule = new BLEModule(getApplicationContext());

            // This singleton is shared with onDestroy and RESTART_BLE_MODULE, which stop and
            // restart these modules by their static IDs.
            ManagementModule m = ManagementModule.getInstance();

            m.addModule(dataLogger);
            m.addModule(bumbleBeeModule);
            m.addModule(blemodule);
            m.addModule(orbiEdgeMonitor);
            m.addModule(orbiedgeDongleModule);

            m.startModules();

        } catch (Exception e) {

            // The failure is only reported with a local broadcast; the method still falls through
            // and returns START_NOT_STICKY.
            Intent intentRet = new Intent("MESSAGE_FROM_SERVICE");
            intentRet.putExtra("DETAILS", "ERR_STARTING_SERVICE");

            // Broadcast the startup failure
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentRet);
        }

        // With START_NOT_STICKY, a service killed by the system is not recreated until another
        // startService call, and the intent is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients reach the service only through the local
        // broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {

        // The library's equipment, association and scanner flags are cleared before any module is
        // torn down.
        LibraryVariables.setEquipmentStarted(false);
        LibraryVariables.setAssociateDevice(false);
        LibraryVariables.setScannerStarted(false);

        try {
            // The monitor is stopped first and given one second before the others. It sits in its
            // own try, so a failure here still lets the remaining modules stop.
            ManagementModule.getInstance().stopModuleWithId(OrbiEdgeMonitor.getModuleStaticId());
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The dongle, BLE and BumbleBee modules stop in this order. An exception from one
            // skips the modules after it, but not the broadcast and unregister below.
            ManagementModule.getInstance().stopModuleWithId(OrbiedgeDongleModule.getStaticModuleId());
            ManagementModule.getInstance().stopModuleWithId(BLEModule.getStaticModuleId());
            ManagementModule.getInstance().stopModuleWithId(BumbleBeeModule.getModuleStaticId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intentRet = new Intent("MESSAGE_FROM_SERVICE");
        intentRet.putExtra("DETAILS", "SERVICE_DESTROYED");

        // Broadcast the completion
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentRet);

        // Unregister since the service is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Reads the whole raw resource as text and stores it in the orbiedge_classes table, keyed by
     * the class ID as a string; an ID of 7 becomes key "7". Try-with-resources closes the stream.
     * IOException, SQLException and DatabaseConnectionException are printed and not rethrown.
     */
    private void readRawClass(int rawID, int classId){

        try (InputStream iS = getResources().openRawResource(rawID)) {

            String indicProcess = fromStream(iS);
            StaticDataModule.insertSingleInStaticDataDB("orbiedge_classes", classId+"", indicProcess);
        } catch (IOException | SQLException | DatabaseConnectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the platform line separator after every line, including the last. Input lines a and
     * b become "a" + sep + "b" + sep, and an empty stream gives an empty string. readLine drops
     * the original line terminators, bytes are decoded with the default charset, and the reader is
     * not closed here, so the caller owns the stream.
     */
    public static String fromStream(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }

    /**
     * DETAILS must be present, because switching on a null String throws NullPointerException;
     * unknown values match no case and do nothing. Each device case builds one ProcessQueue named
     * after the action, adds its steps in order, and ends with ProcessManager.addQueue.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the requested action
            String details = intent.getStringExtra("DETAILS");

            logger.debug("details: {}", details);

            switch (details){

                case "CONNECT_PROCESS":

                    String mac2 = intent.getStringExtra("EPC");

                    // The flag is raised before the queue is built, so it is already true by the
                    // time the connect steps are queued.
                    firstConnect = true;
                    ProcessQueue connectProcess = new ProcessQueue("CONNECT_PROCESS");
                    connectProcess.addProcess(new BumbleBeeProOpeCommand(mac2, BumbleBeeCommand.BLE_PWD, new byte[] {0x41, 0x43, 0x43, 0x42}));
                    connectProcess.addProcess(new BumbleBeeProOpeRead(mac2, 0x800104, 4, "last_event_address"));
                    connectProcess.addProcess(new BumbleBeeProOpeSyncTime(mac2));
                    connectProcess.addProcess(new BumbleBeeProWriteStartIndic(mac2));
                    ProcessManager.addQueue(connectProcess);
                    break;

                case "BOOTLOADER":

                    String mac3 = intent.getStringExtra("EPC");
                    // PARAMS carries the whole firmware image; if the extra is missing,
                    // bytes.length throws NullPointerException.
                    byte[] bytes = intent.getByteArrayExtra("PARAMS");

                    ProcessQueue bootloaderProcess = new ProcessQueue("BOOTLOADER");

                    // The device is deactivated before any firmware chunk is queued.
                    bootloaderProcess.addProcess(new BumbleBeeProOpeCommand(mac3, BumbleBeeCommand.DEACTIVATE_DEVICE, new byte[] {}));

                    // Firmware is written in chunks of 210 bytes
                    int position = 0;
                    // The strict < keeps the final chunk non-empty for a non-empty image. A
                    // 500-byte image gives 210 at 0, 210 at 210, then 80 at 420; exactly 420 bytes
                    // gives 210 at 0 and a final 210 at 210. An empty image yields a single
                    // zero-length write at 0.
                    while(position + 210 < bytes.length){

                        // position is passed both as the target and as the offset into bytes, so
                        // each chunk lands where its offset in the image says.
                        bootloaderProcess.addProcess(new BumbleBeeProOpeWrite(mac3, position, 210, position, bytes));
                        position = position + 210;
                    }
                    bootloaderProcess.addProcess(new BumbleBeeProOpeWrite(mac3, position, bytes.length - position, position, bytes));


                    // CRC-16/CCITT over the whole image; only the first two bytes of the result go
                    // into the header.
                    byte[] crc = CommonUtil.crc16CCITT(bytes);

                    int currentTime = (int) (new Date().getTime() / 1000);
                    // The 10-byte header holds the CRC in bytes 0-1, the image length in 2-5 and
                    // the current Unix time in seconds in 6-9. Absolute puts never move the
                    // position, and array() returns all 10 bytes. Ints are big-endian, so a
                    // 500-byte image puts 00 00 01 F4 at bytes 2-5.
                    ByteBuffer bufferBoot = ByteBuffer.allocate(10);

                    bufferBoot.put(0, crc[0]);
                    bufferBoot.put(1, crc[1]);

                    bufferBoot.putInt(2, bytes.length);
                    bufferBoot.putInt(6, currentTime);

                    // START_BOOTLOAD is queued last, after every chunk write.
                    bootloaderProcess.addProcess(new BumbleBeeProOpeCommand(mac3, BumbleBeeCommand.START_BOOTLOAD, bufferBoot.array()));
                    ProcessManager.addQueue(bootloaderProcess);
                    break;

                case "ACTIVATE_DEVICE":

                    String mac4 = intent.getStringExtra("EPC");

                    // Seconds since the epoch, cast to int and sent as a 4-byte big-endian
                    // payload.
                    int time = (int) (new Date().getTime() / 1000);
                    ByteBuffer buffer = ByteBuffer.allocate(4);
                    buffer.putInt(time);

                    ProcessQueue activate = new ProcessQueue("ACTIVATE_DEVICE");
                    activate.addProcess(new BumbleBeeProOpeCommand(mac4, BumbleBeeCommand.ACTIVATE_DEVICE, buffer.array()));
                    ProcessManager.addQueue(activate);
                    break;

                case "DEACTIVATE_DEVICE":

                    String mac5 = intent.getStringExtra("EPC");

                    ProcessQueue deactivate = new ProcessQueue("DEACTIVATE_DEVICE");
                    deactivate.addProcess(new BumbleBeeProOpeCommand(mac5, BumbleBeeCommand.DEACTIVATE_DEVICE, new byte[] {}));
                    ProcessManager.addQueue(deactivate);
                    break;

                case "READ_ABOUT":

                    String mac6 = intent.getStringExtra("EPC");

                    ProcessQueue about = new ProcessQueue("READ_ABOUT");
                    // Five query commands with empty payloads, each queued separately in this
                    // order.
                    about.addProcess(new BumbleBeeProOpeCommand(mac6, BumbleBeeCommand.GET_FW_VERSION, new byte[] {}));
                    about.addProcess(new BumbleBeeProOpeCommand(mac6, BumbleBeeCommand.GET_HW_VERSION, new byte[] {}));
                    about.addProcess(new BumbleBeeProOpeCommand(mac6, BumbleBeeCommand.GET_BL_VERSION, new byte[] {}));
                    about.addProcess(new BumbleBeeProOpeCommand(mac6, BumbleBeeCommand.GET_LORA_RSSI, new byte[] {}));
                    about.addProcess(new BumbleBeeProOpeCommand(mac6, BumbleBeeCommand.GET_BATTERY_CONSO, new byte[] {}));


                    ProcessManager.addQueue(about);
                    break;

                case "SYNC_TIME":

                    String mac7 = intent.getStringExtra("EPC");

                    ProcessQueue syncTime = new ProcessQueue("SYNC_TIME");
                    syncTime.addProcess(new BumbleBeeProOpeSyncTime(mac7));
                    ProcessManager.addQueue(syncTime);
                    break;

                case "READ_MULTI_DYN_DATA_FROM_MEM":

                    String macRead = intent.getStringExtra("EPC");


                    // If the EPC's MAC is not in the device map, the cast yields null and
                    // getLastEventAddress throws NullPointerException.
                    BumbleBee bumbleBee = (BumbleBee)deviceManager.getDevices().get(CommonUtil.epcToMAC(macRead));
                    int lastEventAddress = bumbleBee.getLastEventAddress();

                    BumbleBeeDataOperation operation = bumbleBee.getDataOperation();
                    // Fragmented reads are chosen only when the device's stored operation has both
                    // a start and a stop address; either one being -1 selects one read per record.
                    // The range actually read still comes from the intent extras.
                    boolean fragmented = true;
                    if(operation.getStartAddress() == -1 || operation.getStopAddress() == -1){
                        fragmented = false;
                    }

                    // Without extras, the range runs from the start of the dynamic-data area to
                    // the device's last event address.
                    int startAddress = intent.getIntExtra("MEM_START_ADDRESS", BumbleBeeMemMapping.FLASH_ADDRESS_DYN_DATA);
                    int stopAddress = intent.getIntExtra("MEM_STOP_ADDRESS", lastEventAddress);

                    ProcessQueue readMultiDynMem = new ProcessQueue("READ_MULTI_DYN_DATA_FROM_MEM");

                    if(fragmented) {

                        // The bound is inclusive here too: the last read ends with the 16-byte
                        // record at stopAddress. From 0x40110 to 0x401C0 this gives reads of 80 at
                        // 0x40110, 80 at 0x40160 and 32 at 0x401B0.
                        while (startAddress <= stopAddress) {

                            // Counts the bytes from startAddress through the end of the record at
                            // stopAddress. A range that exactly fills one block is read in a
                            // single call.
                            int remaining = stopAddress - startAddress + BumbleBeeMemMapping.SIZE_DYN_DATA;

                            if(remaining <= BumbleBeeMemMapping.MAX_DYN_DATA_MEM_READ_SIZE){
                                readMultiDynMem.addProcess(new BumbleBeeProOpeRead(macRead, startAddress, remaining, "MULTI_DYN_DATA"));
                            }else{
                                readMultiDynMem.addProcess(new BumbleBeeProOpeRead(macRead, startAddress, BumbleBeeMemMapping.MAX_DYN_DATA_MEM_READ_SIZE, "MULTI_DYN_DATA"));}

                            // Advances by a full block even after a shorter final read, which
                            // pushes startAddress past stopAddress and ends the loop.
                            startAddress = startAddress + BumbleBeeMemMapping.MAX_DYN_DATA_MEM_READ_SIZE;
                        }
                    }else{

                        // The bound is inclusive and each read covers one record. With 16-byte
                        // records, 0x40110 to 0x40130 gives reads at 0x40110, 0x40120 and 0x40130.
                        while(startAddress <= stopAddress) {

                            readMultiDynMem.addProcess(new BumbleBeeProOpeRead(macRead, startAddress, BumbleBeeMemMapping.SIZE_DYN_DATA, "MULTI_DYN_DATA"));
                            startAddress = startAddress + BumbleBeeMemMapping.SIZE_DYN_DATA;
                        }
                    }

                    // Submitted even when startAddress started above stopAddress and no read was
                    // added.
                    ProcessManager.addQueue(readMultiDynMem);
                    break;

                case "READ_LAST_DYN_DATA_FROM_MEM":

                    String mac12 = intent.getStringExtra("EPC");

                    // Same lookup as above; an unknown device throws NullPointerException here.
                    BumbleBee bumbleBee2 = (BumbleBee)deviceManager.getDevices().get(CommonUtil.epcToMAC(mac12));
                    int lastEventAddress2 = bumbleBee2.getLastEventAddress();

                    ProcessQueue readDynMem = new ProcessQueue("READ_LAST_DYN_DATA_FROM_MEM");
                    // Two single-record reads, the first record of the dynamic-data area and the
                    // one at the last event address, told apart by their tags.
                    readDynMem.addProcess(new BumbleBeeProOpeRead(mac12, BumbleBeeMemMapping.FLASH_ADDRESS_DYN_DATA, BumbleBeeMemMapping.SIZE_DYN_DATA, "first_dyn_data"));
                    readDynMem.addProcess(new BumbleBeeProOpeRead(mac12, lastEventAddress2, BumbleBeeMemMapping.SIZE_DYN_DATA, "last_dyn_data"));
                    ProcessManager.addQueue(readDynMem);
                    break;

                case "READ_SETTINGS":

                    String mac8 = intent.getStringExtra("EPC");
                    String[] params = intent.getStringArrayExtra("PARAMS");

                    ProcessQueue allSettings = new ProcessQueue("READ_SETTINGS");
                    // These three reads are queued for every request.
                    allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800100, 0x1A, "params_ts_wake_up_period"));
                    allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800264, 0x0C, "params_calib_param_conso_resolution"));
                    allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800560, 0x01, "params_lora_region"));
                    // Extra reads are added only for a two-element PARAMS whose second entry is
                    // BUMBLEBEE_GATEWAY. A missing PARAMS extra throws NullPointerException at
                    // params.length.
                    if (params.length == 2 && params[1].equals("BUMBLEBEE_GATEWAY")) {

                        // Pressure adds two reads, Temperature one, and any other mode none. The
                        // lora_wan, battery_state and debug_tension reads below follow in every
                        // gateway case.
                        if (params[0].equals("Pressure")) {

                            allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800160, 0x2C, "params_config_keller"));
                            allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800190, 0xA0, "params_calib_keller"));
                        } else if (params[0].equals("Temperature")) {

                            allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800128, 0x2C, "params_config_pt1000"));
                        }

                        allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800500, 0x60, "params_lora_wan"));
                        allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800700, 0x02, "battery_state"));
                        allSettings.addProcess(new BumbleBeeProOpeRead(mac8, 0x800702, 0x02, "debug_tension"));

                    }

                    ProcessManager.addQueue(allSettings);
                    break;

                case "WRITE_SETTINGS":

                    String mac9 = intent.getStringExtra("EPC");
                    byte[] params9 = intent.getByteArrayExtra("PARAMS");

                    ProcessQueue writeAll = new ProcessQueue("WRITE_SETTINGS");

                    // params9 is sliced back to back: 14 bytes from 0, 11 from 0x0E, 1 from 0x19
                    // and 10 from 0x1A, so it must hold at least 0x24 (36) bytes. The first device
                    // range ends at 0x80010D and the next starts at 0x80010F, so 0x80010E is not
                    // written.
                    writeAll.addProcess(new BumbleBeeProOpeWrite(mac9, 0x800100, 0x0E, 0, params9));
                    writeAll.addProcess(new BumbleBeeProOpeWrite(mac9, 0x80010F, 0x0B, 0x0E, params9));
                    writeAll.addProcess(new BumbleBeeProOpeWrite(mac9, 0x800560, 0x01, 0x19, params9));
                    writeAll.addProcess(new BumbleBeeProOpeWrite(mac9, 0x800264, 0x0A, 0x1A, params9));

                    // UPDATE_PARAMS follows the writes, as in the other settings cases.
                    writeAll.addProcess(new BumbleBeeProOpeCommand(mac9, BumbleBeeCommand.UPDATE_PARAMS, new byte[] {}));

                    ProcessManager.addQueue(writeAll);
                    break;

                case "WRITE_SETTINGS_FACTORY_PRESETS":

                    String mac10 = intent.getStringExtra("EPC");
                    String[] params10 = intent.getStringArrayExtra("PARAMS");
                    // PARAMS must hold at least two entries: the sensing mode, then the presets as
                    // a hex string.
                    String sensingMode = params10[0];
                    String presetsString = params10[1];

                    byte[] presets = CommonUtil.hexStringToByteArray(presetsString);
                    ProcessQueue writeFactoryPreset = new ProcessQueue("WRITE_SETTINGS_FACTORY_PRESETS");

                    // The slices of presets are contiguous, running from 0 up to 0x68 + 0x0D =
                    // 0x75, so the decoded array needs at least 117 bytes. The device ranges they
                    // go to are not contiguous.
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800100, 0x04, 0, presets));
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800108, 0x05, 0x04, presets));
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x80010F, 0x0B, 0x09, presets));
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800264, 0x0A, 0x14, presets));

                    // Temperature writes the 44-byte slice at 0x1E to 0x800128, which
                    // READ_SETTINGS reads as params_config_pt1000. Any other mode, not only
                    // Pressure, writes it to 0x800160, read there as params_config_keller.
                    if (sensingMode.equals("Temperature"))
                        writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800128, 0x2C, 0x1E, presets));
                    else
                        writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800160, 0x2C, 0x1E, presets));

                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800500, 0x06, 0x4A, presets));
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800508, 0x08, 0x50, presets));
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800534, 0x10, 0x58, presets));
                    writeFactoryPreset.addProcess(new BumbleBeeProOpeWrite(mac10, 0x800554, 0x0D, 0x68, presets));

                    writeFactoryPreset.addProcess(new BumbleBeeProOpeCommand(mac10, BumbleBeeCommand.UPDATE_PARAMS, new byte[] {}));

                    ProcessManager.addQueue(writeFactoryPreset);
                    break;

                case "REINIT_BATTERY":

                    String mac11 = intent.getStringExtra("EPC");
                    // The condition is the constant true, so this is always the single byte 1.
                    byte[] iii = {true?(byte)1:(byte)0};

                    ProcessQueue changeBattery = new ProcessQueue("REINIT_BATTERY");

                    // A one-byte write through the three-argument constructor, committed by the
                    // UPDATE_PARAMS that follows.
                    changeBattery.addProcess(new BumbleBeeProOpeWrite(mac11, 0x800263, iii));
                    changeBattery.addProcess(new BumbleBeeProOpeCommand(mac11, BumbleBeeCommand.UPDATE_PARAMS, new byte[] {}));

                    ProcessManager.addQueue(changeBattery);
                    break;

                case "RESTART_ORBIEDGE":

                    BumbleBeeActions.startOJNIService();
                    break;

                case "RESTART_BLE_MODULE":

                    // Stops the monitor, dongle and BLE modules in the same order onDestroy uses
                    // and restarts them in reverse, leaving the BumbleBee module running. The
                    // three one-second sleeps block the thread delivering the broadcast for about
                    // three seconds.
                    try {
                        ManagementModule.getInstance().stopModuleWithId(OrbiEdgeMonitor.getModuleStaticId());
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        ManagementModule.getInstance().stopModuleWithId(OrbiedgeDongleModule.getStaticModuleId());
                        ManagementModule.getInstance().stopModuleWithId(BLEModule.getStaticModuleId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(1000);

                        // The dongle starts before BLE, the reverse of the stop order.
                        ManagementModule.getInstance().startModuleWithId(OrbiedgeDongleModule.getStaticModuleId());

                        ManagementModule.getInstance().startModuleWithId(BLEModule.getStaticModuleId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(1000);

                        // The monitor comes back last, one second after the other two.
                        ManagementModule.getInstance().startModuleWithId(OrbiEdgeMonitor.getModuleStaticId());
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case "DISCONNECT_SERVICE":
                    // This case reads the MAC extra, not EPC. Colons are removed and letters
                    // upper-cased, so aa:bb:cc:00:11:22 becomes AABBCC001122; a missing extra
                    // throws NullPointerException.
                    String mac = intent.getStringExtra("MAC").replace(":","").toUpperCase();

                    ProcessQueue disconnectProcess = new ProcessQueue("DISCONNECT_SERVICE");
                    disconnectProcess.addProcess(new BumbleBeeProDisconnect(mac));

                    ProcessManager.addQueue(disconnectProcess);
                    break;

            }
        }
    };
}
