/*
 * Runs the synchro page against stub clouds with two devices that are built and saved as if
 * already read. A device is synced by clicking the sync button in its list row. The test then
 * waits on the device object itself (suspended records emptied, location and photo flags set) and
 * checks the cloud's copies, the progress dialog, the saved state and the status dialog. The order
 * matters. The first device's sync fetches and stores the admin token. The second device's first
 * sync sends its uploads to a second cloud that never issued that token. Its retry then uses the
 * stored token on the first cloud.
 */
package com.pridavex.bumblebeemobile;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.services.AbstractOkHttpService;
import com.pridavex.bumblebeemobile.ui.activities.HomeActivity;
import com.pridavex.bumblebeemobile.ui.activities.SynchroActivity;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeSyncProgressDialog;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeSyncStatusDialog;
import com.pridavex.bumblebeemobile.ui.views.NoInternetDialog;
import com.pridavex.host.AndroidHost;
import com.pridavex.library.control.DatabaseOperations;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.stubs.cloud.VendorCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Synchro of two downloaded devices with the cloud: offline, a full sync that fetches the admin token, a sync
 * whose uploads the cloud refuses, and a sync again with the stored token.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchroTest {

    /**
     * Time of the first record; each next record is 600 later, and the cloud keys values by that
     * time times 1000.
     */
    private static final int RECORD_TIME = 1_700_000_000;

    private final AndroidHost host = new AndroidHost();
    private VendorCloudServer cloud;
    /**
     * Second cloud, made only for the refused uploads; it is null when the test stops before then.
     */
    private VendorCloudServer other;

    @After
    public void stop() {
        host.shutdown();
        cloud.stop();
        if (other != null) {
            other.stop();
        }
    }

    @Test
    public void uploadsPhotoLocationAndRecordsOfEachDevice() throws Exception {
        // The seeded cloud has the app's client and the admin account; the two serials are added
        // so the look-up finds them and returns their ids.
        cloud = seededCloud();
        String idA = cloud.addDevice("T0001", "EPC-T0001");
        String idB = cloud.addDevice("P0002", "EPC-P0002");
        System.setProperty(AbstractOkHttpService.BASE_URL_PROPERTY, cloud.getBaseUrl());
        host.setOnline(true);
        DataManager.newInstance().storeUserId("7f1c");
        DataManager.newInstance().storeUserName("Ada Field");

        host.launch();
        // the devices as the device pages leave them: photo taken, location fixed, records downloaded
        BumbleBee a = downloaded("C0:FF:EE:00:00:01", "T0001", 45.764, 4.8357, 10);
        BumbleBee b = downloaded("C0:FF:EE:00:00:02", "P0002", -33.45, -70.66, 20);
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity, 20000));
        TextView synchro = host.top().findViewById(R.id.enter_devices_page_button);
        assertTrue(synchro.isEnabled());
        // The count on the button and on the page comes from the two devices saved above.
        assertEquals("Synchronize 2 devices", synchro.getText().toString());
        synchro.performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof SynchroActivity, 15000));
        Activity page = host.top();
        assertTrue(Screen.texts(page).contains("2 devices"));

        // Offline, a sync click opens NoInternetDialog instead of syncing; the host goes back
        // online only after the dialog is closed.
        host.setOnline(false);
        click(page, a, R.id.item_synchro_sync_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoInternetDialog);
        close(ShadowDialog.getLatestDialog(), R.id.dialog_no_internet_button_ok);
        host.setOnline(true);

        // admin token, device look-up, photo, location and records
        click(page, a, R.id.item_synchro_sync_btn);
        assertTrue(host.waitFor(() -> a.getSuspendMeasures().isEmpty() && a.isLocationUploaded() && a.isPhotoUploaded(), 20000));
        // Extra host work after the flags are set lets the progress dialog reach its final state
        // before it is read.
        host.run(200);
        assertSynchronized(page, a, idA, "temperature");
        // The look-up fills the identifier and serial from the cloud's device record.
        assertEquals(idA, a.getIdentifier());
        assertEquals("EPC-T0001", a.getSerial());

        // the cloud honours no token after the look-up (a cloud that never issued it answers the uploads)
        other = seededCloud();
        click(page, b, R.id.item_synchro_sync_btn);
        // Waits on real time without pumping until the look-up has set b's identifier. Only then
        // is the base URL switched, so the token fetch and look-up hit cloud while the uploads hit
        // other.
        for (long end = System.currentTimeMillis() + 5000; b.getIdentifier() == null && System.currentTimeMillis() < end; ) {
            AndroidHost.sleep(10);
        }
        System.setProperty(AbstractOkHttpService.BASE_URL_PROPERTY, other.getBaseUrl());
        List<String> failures = Arrays.asList("Location upload failed", "Photo upload failed", "Records upload failed");
        // The prompt lists one failure per line in no fixed order; sorting gives Location, Photo,
        // Records, which matches the list.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BumbleBeeSyncProgressDialog && failures.equals(Arrays.stream(
                text(ShadowDialog.getLatestDialog(), R.id.sync_progress_prompt_msg).split("\n")).sorted().collect(Collectors.toList())), 20000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.sync_progress_prompt_msg).getVisibility());
        close(progress, R.id.sync_progress_ok_btn);
        assertFalse(b.isPhotoUploaded() || b.isLocationUploaded());
        // A refused sync keeps all three records and leaves both flags unset, so the row still
        // asks to synchronize 3 records.
        assertEquals(3, b.getSuspendMeasures().size());
        assertEquals(Arrays.asList("No", "No", "No"), status(page, b));
        assertTrue(Screen.texts(page).contains("To synchronize (3 records)"));
        // The second cloud keeps no messages from the refused uploads.
        assertEquals(0, other.getMessages().size());

        // again with the admin token stored
        System.setProperty(AbstractOkHttpService.BASE_URL_PROPERTY, cloud.getBaseUrl());
        click(page, b, R.id.item_synchro_sync_btn);
        assertTrue(host.waitFor(() -> b.getSuspendMeasures().isEmpty() && b.isLocationUploaded() && b.isPhotoUploaded(), 20000));
        host.run(200);
        assertSynchronized(page, b, idB, "pressure");
    }

    /**
     * Checks one synced device end to end. The dialog it reads is whichever was shown last, so it
     * must run right after that device's sync finishes.
     */
    private void assertSynchronized(Activity page, BumbleBee device, String id, String quantity) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(device.getPhotoPath()).toPath()), cloud.getPhoto(id));
        // A delta of 0 demands exactly the coordinates the device holds.
        assertEquals(device.getLatitude(), cloud.getLocation(id).getDouble("latitude"), 0);
        assertEquals(device.getLongitude(), cloud.getLocation(id).getDouble("longitude"), 0);
        JSONObject values = cloud.getValues(device.getSerial());
        assertEquals(3, values.length());
        for (int i = 0; i < 3; i++) {
            // Values are keyed by record time in milliseconds, as text: record i = 1 has key
            // (RECORD_TIME + 600) × 1000 and value 21.5.
            assertEquals(String.valueOf(20.5f + i), values.getJSONObject((RECORD_TIME + 600L * i) * 1000 + "").getString(quantity));
        }
        // the progress dialog, the row, the stored device and the status dialog
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof BumbleBeeSyncProgressDialog);
        assertEquals(Arrays.asList("OK", "OK", "100%"), Arrays.asList(
                text(progress, R.id.sync_progress_photo_percent), text(progress, R.id.sync_progress_location_percent),
                text(progress, R.id.sync_progress_record_percent)));
        // The prompt message stays hidden when nothing failed.
        assertEquals(View.GONE, progress.findViewById(R.id.sync_progress_prompt_msg).getVisibility());
        close(progress, R.id.sync_progress_ok_btn);
        // The device as saved under bumblebee_status for its MAC is decoded back and must show the
        // uploads as done too.
        BumbleBee stored = (BumbleBee) CommonUtil.decodeStringToSerializableObj(
                StaticDataModule.getSingleStaticData("bumblebee_status", device.getMac()).getValue());
        assertTrue(stored.isPhotoUploaded() && stored.isLocationUploaded() && stored.getSuspendMeasures().isEmpty());
        assertTrue(Screen.texts(row(page, device)).contains("Synchronized"));
        assertEquals(Arrays.asList("Yes", "Yes", "Yes"), status(page, device));
    }

    /**
     * Opens the device's status dialog, reads its photo, location and record values, and closes
     * it.
     */
    private List<String> status(Activity page, BumbleBee device) {
        click(page, device, R.id.item_synchro_status_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BumbleBeeSyncStatusDialog);
        List<String> values = Arrays.asList(text(dialog, R.id.sync_status_photo_value),
                text(dialog, R.id.sync_status_location_value), text(dialog, R.id.sync_status_record_value));
        close(dialog, R.id.sync_status_ok_btn);
        return values;
    }

    /**
     * Starts a stub cloud with start(0) and adds the app's client and the admin account. Both
     * clouds in the test are made this way, so they differ only in which one issued the token.
     */
    private static VendorCloudServer seededCloud() throws Exception {
        VendorCloudServer server = VendorCloudServer.start(0);
        server.addClient("YOUR_CLIENT_ID", "https://vendor.example/");
        server.addUser("admin@vendor.example", "YOUR_ADMIN_PASSWORD", "Admin");
        return server;
    }

    /** A scanned device with a photo file, a location fix and three downloaded records, kept as the app keeps it. */
    private static BumbleBee downloaded(String mac, String serialNumber, double latitude, double longitude, int firstRecord) throws Exception {
        BumbleBee device = new BumbleBee(mac);
        device.setSerialNumber(serialNumber);
        device.setBumbleBeeTypeBySN(serialNumber);
        // The photo file sits in the app's files directory, named after the serial. Its bytes are
        // the serial plus " photo", so the two devices' photos differ and each can be compared
        // with the cloud's copy.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), serialNumber + "_20240102_030405.jpg");
        Files.write(photo.toPath(), (serialNumber + " photo").getBytes("UTF-8"));
        device.setPhotoPath(photo.getAbsolutePath());
        device.setLatitude(latitude);
        device.setLongitude(longitude);
        for (int i = 0; i < 3; i++) {
            // 16 bytes, little-endian: record index, time, value 20.5 + i, then a short 1 and the
            // bytes 90 and 0. The fields of 4 + 4 + 4 + 2 + 1 + 1 bytes fill the buffer exactly.
            byte[] record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(firstRecord + i)
                    .putInt(RECORD_TIME + 600 * i).putFloat(20.5f + i).putShort((short) 1).put((byte) 90).put((byte) 0).array();
            // Records are keyed by their index, so a's keys are 10, 11 and 12.
            device.getSuspendMeasures().put(firstRecord + i, new BumbleBeeMeasures(record, 2));
        }
        // The device is registered with DeviceManager and written to the database so the synchro
        // page can list it.
        DeviceManager.newInstance().putDevices(mac, device);
        DatabaseOperations.newInstance().writeDeviceToDatabase();
        return device;
    }

    private View row(Activity page, BumbleBee device) {
        // Pumping first lets the list pick up the latest adapter state.
        host.pump();
        ListView list = page.findViewById(R.id.collection_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity, not by equality.
            if (list.getItemAtPosition(i) == device) {
                // ListView children cover only the visible rows, so the position is shifted by the
                // first visible one; position 1 with first visible 0 is child 1.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row for " + device.getMac());
    }

    private void click(Activity page, BumbleBee device, int button) {
        row(page, device).findViewById(button).performClick();
    }

    /**
     * Clicks the button, pumps so the dismissal runs, and fails if the dialog still shows.
     */
    private void close(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        host.pump();
        assertFalse(dialog.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
