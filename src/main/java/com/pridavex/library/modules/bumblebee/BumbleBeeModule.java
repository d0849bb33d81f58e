/*
 * Message-bus module that drives ProcessManager from device reports and stores read results on the
 * matching BumbleBee. A process_data event 4 for the current PID triggers a status read, except
 * for a disconnect, which just advances the queue. The maintenance_data reply then carries
 * OP_STATUS: on success, reads and commands with output start an output read and other processes
 * advance the queue, while failures abandon the current queue. A later maintenance_data with
 * OUTPUT_PAYLOAD is cut to the expected size, decoded into device fields by queue and field name,
 * broadcast as QUEUE_PROGRESS, and advances the queue.
 */
package com.pridavex.library.modules.bumblebee;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.library.constants.ModuleConstants;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.control.LibraryVariables;
import com.pridavex.library.control.ProcessManager;
import com.pridavex.library.model.process.BumbleBeeOperation;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeCommand;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProOpeCommand;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProOpeRead;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProReadOpeStatus;
import com.pridavex.library.modules.bumblebee.process.BumbleBeeProReadOutput;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.database.entities.DDValue;
import com.pridavex.orbitrack.library.database.entities.DynamicDataList;
import com.pridavex.orbitrack.library.database.entities.MaintenanceData;
import com.pridavex.orbitrack.library.database.entities.MeasurementData;
import com.pridavex.orbitrack.library.database.entities.ProcessData;
import com.pridavex.orbitrack.library.database.entities.StaticData;
import com.pridavex.orbitrack.library.modulecommons.GenericMessage;
import com.pridavex.orbitrack.library.modulecommons.Module;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BumbleBeeModule extends Module {

    private final static Logger logger = LoggerFactory.getLogger(BumbleBeeModule.class);

    private static final String TAG = BumbleBeeModule.class.getSimpleName();

    /**
     * One DeviceManager shared by all instances of this module; devices are looked up in it by the
     * value CommonUtil.epcToMAC gives for a report's EPC.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();

    public BumbleBeeModule() throws Exception {
        logger.debug("new module");
        // Topics this module is registered for through setModuleTopicsList; onMessageReceived
        // handles them by topic name, and any without a case are ignored.
        List<String> messageSubscribeList = new ArrayList<>();
        messageSubscribeList.add("equipment_started");
        messageSubscribeList.add("maintenance_data");
        messageSubscribeList.add("measurement_data");
        messageSubscribeList.add("process_data");
        messageSubscribeList.add("dynamic_data");
        messageSubscribeList.add("error_radio_timeout");

        setModuleTopicsList(messageSubscribeList);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        logger.debug("Module started");
    }

    /**
     * Returns null: the module supplies no default static configuration, and readConfiguration
     * ignores what it is given.
     */
    @Override
    public List<StaticData> getDefaultConfiguration() {
        return null;
    }

    @Override
    public void readConfiguration(List<StaticData> list) throws Exception {

    }

    @Override
    public void onMessageReceived(GenericMessage genericMessage) {
        switch (genericMessage.getMessageTopic()) {
            case "equipment_started":
                logger.info("Equipement started");
                LibraryVariables.setEquipmentStarted(true);
                break;
            // This branch uses ProcessManager.currentProcess and currentQueue, so it relies on a
            // queue being under way.
            case "maintenance_data":
                // The payload is cast unchecked; each entry is one report carrying its own EPC.
                DynamicDataList<MaintenanceData> maintenanceDataList = (DynamicDataList<MaintenanceData>) genericMessage.getPayload();
                for (MaintenanceData data : maintenanceDataList) {
                    logger.info("Maintenance data: {}", data.toString());
                    String epc = data.getEpc();
                    // OP_STATUS and OUTPUT_PAYLOAD are looked up independently, so one entry may
                    // carry a status, output data, both or neither, and each is handled below.
                    Integer procStatus = (Integer) findItemInDDList(data.getValues(), "OP_STATUS");
                    String outputData = (String) findItemInDDList(data.getValues(), "OUTPUT_PAYLOAD");

                    // OP_STATUS is acted on only while ProcessManager reports a queue running.
                    if (procStatus != null && ProcessManager.isQueuesStarted) {
                        switch (procStatus){
                            // On success a READ never advances directly: its output still has to
                            // be fetched with a BumbleBeeProReadOutput process, whose result
                            // arrives as OUTPUT_PAYLOAD.
                            case ModuleConstants.bumblebee.OP_STATUS_OK:
                                //RECEIVED_DATA
                                if (ProcessManager.currentProcess.getOperation() == BumbleBeeOperation.READ) {
                                    new BumbleBeeProReadOutput(ProcessManager.currentProcess.getEpc()).startProcess();
                                }
                                else if (ProcessManager.currentProcess.getOperation() == BumbleBeeOperation.COMMAND) {
                                    // A command advances the queue at once when it has no output;
                                    // otherwise its output is fetched like a read.
                                    BumbleBeeCommand command = ((BumbleBeeProOpeCommand) ProcessManager.currentProcess).getCommand();
                                    if(command.hasOutput()) {
                                        new BumbleBeeProReadOutput(ProcessManager.currentProcess.getEpc()).startProcess();
                                    } else {
                                        ProcessManager.processQueue();
                                    }
                                }
                                else {
                                    // Other operations count as complete here. QUEUE_PROGRESS
                                    // reports the queue's size after next has already taken the
                                    // current process, so it counts only waiting ones; then the
                                    // next process starts.
                                    Intent i = new Intent("MESSAGE_FROM_LIBRARY");
                                    i.putExtra("DETAILS", "QUEUE_PROGRESS");
                                    i.putExtra("QUEUE_NAME",ProcessManager.currentQueue.getName());
                                    i.putExtra("QUEUE_SIZE", ProcessManager.currentQueue.size());

                                    LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i);
                                    ProcessManager.processQueue();
                                }
                                break;
                            case ModuleConstants.bumblebee.OP_STATUS_STARTED:
                                //PROCESS_STARTED: still running, its status is read again
                                new BumbleBeeProReadOpeStatus(ProcessManager.currentProcess.getEpc()).startProcess();
                                break;
                            // Failure, timeout and invalid all end the same way: clearing
                            // isCurrentQueueStarted makes processQueue poll the next queue, so the
                            // current queue's remaining processes are dropped.
                            case ModuleConstants.bumblebee.OP_STATUS_FAILURE:
                                //PROCESS_ERROR
                                Intent i = new Intent("MESSAGE_FROM_LIBRARY");
                                i.putExtra("DETAILS", "PROCESS_QUEUE_FAILED");
                                i.putExtra("QUEUE_NAME", ProcessManager.currentQueue.getName());

                                LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i);
                                ProcessManager.isCurrentQueueStarted = false;
                                ProcessManager.processQueue();
                                break;
                            // Same handling as a failure, with PROCESS_QUEUE_TIMEOUT as the
                            // detail.
                            case ModuleConstants.bumblebee.OP_STATUS_TIMEOUT:
                                //TIMEOUT_ERROR
                                Intent i3 = new Intent("MESSAGE_FROM_LIBRARY");
                                i3.putExtra("DETAILS", "PROCESS_QUEUE_TIMEOUT");
                                i3.putExtra("QUEUE_NAME",ProcessManager.currentQueue.getName());

                                LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i3);
                                ProcessManager.isCurrentQueueStarted = false;
                                ProcessManager.processQueue();
                                break;
                            // Same again, reported as PROCESS_QUEUE_INVALID.
                            case ModuleConstants.bumblebee.OP_STATUS_INVALID:
                                //INVALID_PROCESS
                                Intent i4 = new Intent("MESSAGE_FROM_LIBRARY");
                                i4.putExtra("DETAILS", "PROCESS_QUEUE_INVALID");
                                i4.putExtra("QUEUE_NAME", ProcessManager.currentQueue.getName());

                                LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i4);
                                ProcessManager.isCurrentQueueStarted = false;
                                ProcessManager.processQueue();
                                break;
                        }
                    }

                    // Output data is hex text, two characters per byte; it is cut to the expected
                    // length of the current read or command before decoding.
                    if (outputData != null) {

                        String fieldName = "";

                        // Example: a read of size 4 keeps the first 8 hex characters; substring
                        // throws if the payload is shorter.
                        if (ProcessManager.currentProcess.getOperation() == BumbleBeeOperation.READ) {
                            BumbleBeeProOpeRead po_read = ((BumbleBeeProOpeRead) ProcessManager.currentProcess);
                            fieldName = po_read.getFieldName();
                            outputData = outputData.substring(0, po_read.getSize() * 2);
                        } else if (ProcessManager.currentProcess.getOperation() == BumbleBeeOperation.COMMAND) {
                            // For a command the field name and length come from the
                            // BumbleBeeCommand it wraps. Any other operation keeps an empty field
                            // name and the full payload.
                            BumbleBeeProOpeCommand po_command = ((BumbleBeeProOpeCommand) ProcessManager.currentProcess);
                            BumbleBeeCommand command = po_command.getCommand();
                            fieldName = command.getFieldName();
                            outputData = outputData.substring(0, command.getOutputSize() * 2);
                        }

                        // When no device is registered under the key derived from the EPC, nothing
                        // is stored, but the progress broadcast below still goes out.
                        BumbleBee device = (BumbleBee) deviceManager.getDevices().get(CommonUtil.epcToMAC(epc));

                        if(device != null) {
                            // Which fields are decoded depends on the current queue's name; a
                            // field name that no branch matches is only broadcast.
                            if (ProcessManager.currentQueue.getName().equals("CONNECT_PROCESS")) {
                                if (fieldName.equals("last_event_address")) {
                                    // Four bytes read little-endian: hex 10000000 becomes 16.
                                    device.setLastEventAddress(ByteBuffer.wrap(CommonUtil.hexStringToByteArray(outputData)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                                }
                            } else if (ProcessManager.currentQueue.getName().equals("READ_LAST_DYN_DATA_FROM_MEM")) {
                                if (fieldName.equals("first_dyn_data")) {
                                    // Uses the first character of the stored firmware version,
                                    // which the key_fw_version case writes as major.minor.patch,
                                    // so 1.2.3 passes '1'. A firmware version must already be
                                    // stored.
                                    char fwMajorVersion = device.getFirmwareVersion().charAt(0);
                                    BumbleBeeMeasures dynData = new BumbleBeeMeasures(CommonUtil.hexStringToByteArray(outputData), fwMajorVersion);
                                    device.setFirstMeasure(dynData);
                                    logger.error("First dynamic data: \n{}", dynData.toString());
                                } else if (fieldName.equals("last_dyn_data")) {
                                    char fwMajorVersion = device.getFirmwareVersion().charAt(0);
                                    BumbleBeeMeasures dynData = new BumbleBeeMeasures(CommonUtil.hexStringToByteArray(outputData), fwMajorVersion);
                                    device.setLastMeasure(dynData);
                                    logger.error("Last dynamic data: \n{}", dynData.toString());
                                }
                            } else if (ProcessManager.currentQueue.getName().equals("READ_ABOUT")) {
                                switch (fieldName) {
                                    case "key_battery_conso":
                                        // Whole payload parsed as hex: 01F4 gives 500.
                                        device.setBatteryConso(Integer.parseInt(outputData, 16));
                                        break;
                                    case "key_lora_rssi":
                                        // Two bytes big-endian as a signed short: FFC4 gives -60.
                                        device.setLoraRssi(ByteBuffer.wrap(CommonUtil.hexStringToByteArray(outputData)).order(ByteOrder.BIG_ENDIAN).getShort());
                                        break;
                                    case "key_fw_version":
                                        // The high byte is the major, the upper nibble of the low
                                        // byte the minor, and the lower nibble the patch: 0123
                                        // gives 1.2.3.
                                        int fwVer = Integer.parseInt(outputData,16);
                                        int fwVerMajor = (fwVer & 0xFF00) >> 8;
                                        int fwVerMinor = (fwVer & 0x00F0) >> 4;
                                        int fwVerPatch = (fwVer & 0x000F);
                                        String fw_version = fwVerMajor + "." + fwVerMinor + "." + fwVerPatch;
                                        device.setFirmwareVersion(fw_version);
                                        break;
                                    case "key_hw_version":
                                        // Each byte becomes one character, low byte first: 3141
                                        // gives A1.
                                        int hwVer = Integer.parseInt(outputData,16);
                                        int hwVerLow = hwVer & 0xFF;
                                        int hwVerHigh = (hwVer & 0xFF00) >> 8;
                                        String hw_version = String.valueOf((char)hwVerLow);
                                        hw_version+=String.valueOf((char)hwVerHigh);
                                        device.setHardwareVersion(hw_version);
                                        break;
                                    case "key_bl_version":
                                        // Decoded the same way as the firmware version.
                                        int blVer = Integer.parseInt(outputData,16);
                                        int blVerMajor = (blVer & 0xFF00) >> 8;
                                        int blVerMinor = (blVer & 0x00F0) >> 4;
                                        int blVerPatch = (blVer & 0x000F);
                                        String bl_version = blVerMajor + "." + blVerMinor + "." + blVerPatch;
                                        device.setBootloaderVersion(bl_version);
                                        break;
                                }
                            }
                        }

                        // Progress carries the field name and trimmed hex output, then the next
                        // process starts. This happens for every entry that has output, whether or
                        // not a device was found.
                        Intent i = new Intent("MESSAGE_FROM_LIBRARY");
                        i.putExtra("DETAILS", "QUEUE_PROGRESS");
                        i.putExtra("QUEUE_NAME",ProcessManager.currentQueue.getName());
                        i.putExtra("FIELD_NAME", fieldName);
                        i.putExtra("OUTPUT_DATA", outputData);

                        LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(i);
                        ProcessManager.processQueue();
                    }
                }
                break;
            // Measurement data is only logged.
            case "measurement_data":
                logger.error("TEST MEASUREMENT DATA");
                DynamicDataList<MeasurementData> measurementDataDynamicDataList = (DynamicDataList<MeasurementData>) genericMessage.getPayload();
                logger.error("Measurement data size {}", measurementDataDynamicDataList.size());
                for(MeasurementData data : measurementDataDynamicDataList){
                    logger.error("Measurement Data: {}", data);
                }
                break;
            case "process_data":
                // Only event 4 for the current PID moves the queue on; other process events are
                // just logged.
                DynamicDataList<ProcessData> processDataList = (DynamicDataList<ProcessData>) genericMessage.getPayload();
                for (ProcessData data : processDataList) {
                    logger.info("Process Data: {}", data.toString());
                    // event 4: the process was handled by the device
                    if (data.getPid() == ProcessManager.currentPID && data.getEvt() == 4) {
                        // For anything but a disconnect, the outcome is fetched with a status read
                        // whose reply arrives as maintenance_data; a disconnect advances the queue
                        // directly.
                        if (ProcessManager.currentProcess.getOperation() != BumbleBeeOperation.DISCONNECT) {
                            new BumbleBeeProReadOpeStatus(ProcessManager.currentProcess.getEpc()).startProcess();
                        } else {
                            ProcessManager.processQueue();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the value of the first entry whose field equals the key, or null when none does; the
     * caller casts it to the type it expects.
     */
    private Object findItemInDDList(List<DDValue> ddValues, String ddKey) {
        for (DDValue dd : ddValues) {
            if (dd.getFld().equals(ddKey)) {
                return dd.getValue();
            }
        }
        return null;
    }

    /**
     * Both ids are the simple class name, so the instance and static forms agree.
     */
    @Override
    public String getModuleId() {
        return TAG;
    }

    public static String getModuleStaticId() {
        return TAG;
    }
}
