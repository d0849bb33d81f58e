package com.pridavex.library.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is service started by BT_MODULE for every BT command or error
 * This service is used as cross class communication
 */
public class ScannerService extends IntentService {

    private static final Logger logger = LoggerFactory.getLogger(ScannerService.class);
    private static final String TAG = ScannerService.class.getSimpleName();
    /**
     * Static so the list survives between intents, because IntentService stops itself after each
     * one; getScanList hands out this same instance.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();
    private static List<GenericDevice> scanList = new CopyOnWriteArrayList<>();

    public ScannerService() {
        super("ScannerService");
    }

    /**
     * This method adds a new BumbleBee to the scanList if the device is not already in the device list
     * If the device is already in the device list, we add it to the scanList
     * @param address : mac address of the device
     * @param deviceName : name of the device
     * @param serialNumber : serial number of the device
     */
    private void addToScanList(String address, String deviceName, String serialNumber){
        // On regarde si le device est enregistré, si il l'est on l'ajoute au scanList
        if(deviceManager.getDevices().get(address) != null){
            // A registered device is reused rather than recreated, so the entry in the scan list
            // is the object DeviceManager already holds.
            scanList.add(deviceManager.getDevices().get(address));
        }
        else if(deviceName.contains("BumbleBee")){ // Si le device n'est pas enregistre comme bumblebee on le cree et on l'ajoute au scanList
            // Unregistered devices whose name lacks "BumbleBee" are dropped and nothing is added
            // to the list.
            BumbleBee bumblebee = new BumbleBee(address);
            bumblebee.setSerialNumber(serialNumber);
            bumblebee.setBumbleBeeTypeBySN(serialNumber);
            scanList.add(bumblebee);
        }
    }

    /*
     * Getter to access the device list from elsewhere
     */
    public static List<GenericDevice> getScanList() {
        // Returns the live list, not a copy, so callers see later additions, removals and clears.
        return scanList;
    }

    /*
     * Clear the scansList
     */
    public static void clearScannerList() {

        scanList.clear();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // DETAILS selects the branch below; switching on a null String throws
        // NullPointerException, and unknown values fall through with no effect.
        String receiverDetails = intent.getStringExtra("DETAILS");
        logger.info("Receiver details: {}",receiverDetails);

        switch (receiverDetails){
            //Lorsque le module bumblebee trouve un appareil bumblebee, il envoie le Receiver details
            //SCANNED avec l'adresse mac, nom et adresse serie du module
            case "SCANNED":
                String mac = intent.getStringExtra("MAC");
                String deviceName = intent.getStringExtra("NAME");
                String serialNumber = intent.getStringExtra("SN");
                // Entries are keyed by MAC: a MAC already in the list is neither re-added nor
                // re-broadcast. The broadcast is sent even when addToScanList added nothing.
                if(!scanList.isEmpty()) {
                    boolean existingDevice = false;
                    for (GenericDevice device : scanList) {
                        if (device.getMac().equals(mac)) {
                            existingDevice = true;
                            break;
                        }
                    }
                    if (!existingDevice) {
                        addToScanList(mac, deviceName,serialNumber);
                        updateScanList();
                    }
                }
                else {
                    addToScanList(mac, deviceName,serialNumber);
                    updateScanList();
                }
                break;
            case "DEVICE_BOND_FAILED":
                String deviceToDisconnect = intent.getStringExtra("MAC");
                //Envoyer un intent au bt module ici pour le disconnect
                Intent msg = new Intent("MESSAGE_TO_BLE_MODULE");
                msg.putExtra("DETAILS", "DISCONNECT_BLE");
                msg.putExtra("MAC",deviceToDisconnect);
                LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(msg);
                break;
            case"BONDED":
                String mac2 = intent.getStringExtra("MAC");
                break;
            case"NO_ADV":
                String macDouble = intent.getStringExtra("MAC");
                // Only the first entry with this MAC is removed, and the loop breaks straight
                // after the removal. The broadcast goes out only if something was removed.
                for (GenericDevice device : scanList){
                    if(device.getMac().equals(macDouble)){
                        device.setConnectable(false);
                        if (scanList.remove(device)) {
                            updateScanList();
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Carries no payload; receivers are expected to reread getScanList.
     */
    private void updateScanList(){
        Intent broadcastIntent = new Intent("MESSAGE_FROM_LIBRARY");
        broadcastIntent.putExtra("DETAILS", "UPDATE_DEVICE_LIST");
        LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(broadcastIntent);
    }
}
