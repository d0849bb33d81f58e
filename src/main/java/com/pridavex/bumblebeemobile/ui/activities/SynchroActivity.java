/*
 * Lists the managed devices and uploads one device's pending photo, location and suspended
 * measures when its sync button is pressed. A press first makes sure a usable admin token exists,
 * reusing the stored one while it is unexpired or calling AuthService otherwise. It then runs
 * GetDeviceService, and on success synchroAll starts up to three uploads together with a progress
 * dialog. Each network step reports to a TaskDelegateImpl tagged with its step code and device;
 * those callbacks set the device's upload flags, persist through DatabaseOperations, and refresh
 * the list and dialog on the UI thread. isRecordUploaded and syncProgressMsg are shared by all
 * steps, so they describe the most recently started sync.
 */
package com.pridavex.bumblebeemobile.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.adapter.SynchroListAdapter;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.services.AuthService;
import com.pridavex.bumblebeemobile.services.GetDeviceService;
import com.pridavex.bumblebeemobile.services.SynchroImageService;
import com.pridavex.bumblebeemobile.services.SynchroLocationService;
import com.pridavex.bumblebeemobile.services.SynchroRecordService;
import com.pridavex.bumblebeemobile.services.TaskDelegate;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeSyncProgressDialog;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeSyncStatusDialog;
import com.pridavex.bumblebeemobile.ui.views.NoInternetDialog;
import com.pridavex.library.control.DatabaseOperations;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchroActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(SynchroActivity.class);
    private static final DataManager dataManager = DataManager.newInstance();
    private static final DeviceManager deviceManager = DeviceManager.newInstance();
    private static final DatabaseOperations databaseOperations = DatabaseOperations.newInstance();

    /**
     * True once the device in the current sync has no suspended measures left; isAllSynchronized
     * reads it together with the device's own photo and location flags.
     */
    private boolean isRecordUploaded;

    private SynchroListAdapter synchroListAdapter;
    private BumbleBeeSyncProgressDialog syncProgressDialog;
    /**
     * Collects one line per missing-data or failed step; synchroAll starts it afresh for each
     * sync, and the dialog is given the whole text every time.
     */
    private StringBuilder syncProgressMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchro);
        initData();
        initView();
    }

    public void initData() {
        this.syncProgressMsg = new StringBuilder();
        this.syncProgressDialog = new BumbleBeeSyncProgressDialog(this);
    }

    public void initView() {
        TextView pageTitle = findViewById(R.id.collection_title);
        pageTitle.setText(getString(R.string.sync_page_title, deviceManager.getDevices().size()));

        ListView listView = findViewById(R.id.collection_list);

        // Code 0 starts a sync and code 1 opens the status dialog, both for the row that was
        // clicked.
        OnClickListenerImpl btnSyncListener = new OnClickListenerImpl(0);
        OnClickListenerImpl btnSyncStatusListener = new OnClickListenerImpl(1);

        this.synchroListAdapter = new SynchroListAdapter(this, deviceManager.getDeviceList(), btnSyncListener, btnSyncStatusListener);
        listView.setAdapter(this.synchroListAdapter);
    }

    private class OnClickListenerImpl implements View.OnClickListener {
        private int code;

        OnClickListenerImpl(int code) {
            this.code = code;
        }

        @Override
        public void onClick(View view) {
            // The clicked view's tag must be the row position as an Integer, or the cast fails.
            int position = ((int)view.getTag());
            final BumbleBee bumbleBee = (BumbleBee) synchroListAdapter.getItem(position);
            switch (this.code) {
                case 0:
                    if (App.getApp().isOnline()) {
                        // The stored admin token is reused only when it is non-empty and its
                        // expiry, in epoch seconds, is still ahead. Expiry 5000 with now at 4999
                        // leaves 1, so the token is reused; at 5000 the difference is 0 and a new
                        // token is requested.
                        if (dataManager.getAdminAccessToken() != null && !dataManager.getAdminAccessToken().isEmpty() && dataManager.getAdminExpiredDate() - (System.currentTimeMillis() / 1000) > 0) {
                            logger.info("\nAdmin token admin@vendor.example\n -> expired_date: {}", dataManager.getAdminExpiredDate());
                            new GetDeviceService(new TaskDelegateImpl(GET_DEVICES, bumbleBee), bumbleBee).executeGET();
                        } else {
                            // The device is passed along so the GET_ADMIN_TOKEN success callback
                            // can continue with the device fetch.
                            new AuthService(new TaskDelegateImpl(GET_ADMIN_TOKEN, bumbleBee)).executePOST();
                        }
                    } else {
                        new NoInternetDialog(SynchroActivity.this).show();
                    }
                    break;

                case 1:
                    new BumbleBeeSyncStatusDialog(SynchroActivity.this, bumbleBee).show();
                    break;

            }
        }
    }

    /**
     * Step codes for TaskDelegateImpl, telling each callback which request it belongs to.
     */
    private static final int GET_ADMIN_TOKEN = 0;
    private static final int GET_DEVICES = 1;
    private static final int UPLOAD_PHOTO = 2;
    private static final int UPLOAD_LOCATION = 3;
    private static final int UPLOAD_SUSPEND_MEASURES = 4;

    /**
     * One instance per request. The code field, not the int the service passes in, selects the
     * branch; measureId is set only for measure uploads and holds the lowest id sent.
     */
    private class TaskDelegateImpl implements TaskDelegate {
        private int code;
        private int measureId;
        private BumbleBee bumbleBee;

        TaskDelegateImpl(int code, BumbleBee bumbleBee) {
            this.code = code;
            this.bumbleBee = bumbleBee;
        }

        TaskDelegateImpl(int code, int measureId, BumbleBee bumbleBee) {
            this.code = code;
            this.measureId = measureId;
            this.bumbleBee = bumbleBee;
        }

        @Override
        public void onTaskExecute(int code) {
        }

        @Override
        public void onTaskException(int code) {
            // Token and device failures are only logged, so the chain stops before synchroAll and
            // no dialog opens.
            switch (this.code) {
                case GET_ADMIN_TOKEN:
                    logger.error("Get token on failure");
                    break;

                case GET_DEVICES:
                    logger.error("Get device on failure");
                    break;

                case UPLOAD_PHOTO:
                    logger.error("Upload photo on failure");
                    // Clearing the flag and persisting it keeps the photo pending for the next
                    // sync.
                    bumbleBee.setPhotoUploaded(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (syncProgressDialog != null) {
                                // Failures pass code 2 to updateMessage, while the missing-data
                                // notes in synchroAll pass 1.
                                syncProgressMsg.append(getString(R.string.dialog_sync_photo_failed)).append("\n");
                                syncProgressDialog.updateMessage(2, syncProgressMsg.toString());
                            }
                            databaseOperations.writeDeviceToDatabase();
                            synchroListAdapter.refreshDevicesList(deviceManager.getDeviceList());
                        }
                    });
                    break;

                case UPLOAD_LOCATION:
                    logger.error("Upload location on failure");
                    bumbleBee.setLocationUploaded(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (syncProgressDialog != null) {
                                syncProgressMsg.append(getString(R.string.dialog_sync_location_failed)).append("\n");
                                syncProgressDialog.updateMessage(2, syncProgressMsg.toString());
                            }
                            databaseOperations.writeDeviceToDatabase();
                            synchroListAdapter.refreshDevicesList(deviceManager.getDeviceList());
                        }
                    });
                    break;

                case UPLOAD_SUSPEND_MEASURES:
                    // The measures are left in place, so a later sync resends them, and
                    // isRecordUploaded stays false.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (syncProgressDialog != null) {
                                syncProgressMsg.append(getString(R.string.dialog_sync_record_failed)).append("\n");
                                syncProgressDialog.updateMessage(2, syncProgressMsg.toString());
                            }
                            databaseOperations.writeDeviceToDatabase();
                        }
                    });
                    logger.error("Upload suspend measures on failure");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onTaskCompleted() {
            switch (this.code) {
                case GET_ADMIN_TOKEN:
                    logger.debug("Get token successfully");
                    // Without a device, a fetched token goes no further.
                    if (bumbleBee != null) {
                        new GetDeviceService(new TaskDelegateImpl(GET_DEVICES, bumbleBee), bumbleBee).executeGET();
                    }
                    break;

                case GET_DEVICES:
                    logger.debug("Get device successfully");
                    // Persisting and starting the uploads run on the UI thread because synchroAll
                    // shows the dialog and updates views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            databaseOperations.writeDeviceToDatabase();
                            synchroAll(bumbleBee);
                        }
                    });
                    break;

                case UPLOAD_PHOTO:
                    logger.debug("Upload image successfully");
                    this.bumbleBee.setPhotoUploaded(true);
                    // The flag and sync date change on the callback thread, but the database write
                    // waits for the UI-thread runnable below.
                    this.bumbleBee.getDataOperation().setSyncDate(new Date());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            databaseOperations.writeDeviceToDatabase();
                            synchroListAdapter.refreshDevicesList(deviceManager.getDeviceList());
                            if (syncProgressDialog != null) {
                                syncProgressDialog.updatePhotoProgress(true);
                                // The completion message with code 0 goes out only when all three
                                // parts are done, so whichever upload finishes last sends it.
                                if (isAllSynchronized(bumbleBee)) {
                                    syncProgressDialog.updateMessage(0, "");
                                }
                            }
                        }
                    });
                    break;

                case UPLOAD_LOCATION:
                    logger.debug("Upload location successfully");
                    this.bumbleBee.setLocationUploaded(true);
                    this.bumbleBee.getDataOperation().setSyncDate(new Date());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            databaseOperations.writeDeviceToDatabase();
                            synchroListAdapter.refreshDevicesList(deviceManager.getDeviceList());
                            if (syncProgressDialog != null) {
                                syncProgressDialog.updateLocationProgress(true);
                                if (isAllSynchronized(bumbleBee)) {
                                    syncProgressDialog.updateMessage(0, "");
                                }
                            }
                        }
                    });
                    break;

                case UPLOAD_SUSPEND_MEASURES:
                    logger.debug("Upload measures successfully");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Removes the sent measures by id. With measureId 10 and size 4 it clears ids
                    // 10 to 13 and reports 25, 50, 75 and 100 percent. size is read before any
                    // removal, so the range covers as many ids as were pending; ids with no entry
                    // are skipped but still count toward the percentage.
                    int size = +bumbleBee.getSuspendMeasures().size();
                    for (int i = measureId; i < measureId + size; i++) {
                        if (bumbleBee.getSuspendMeasures().get(i) != null) {
                            bumbleBee.getSuspendMeasures().remove(i);
                        }
                        if (syncProgressDialog != null) {
                            int percentage = (i - measureId + 1) * 100 / size;
                            syncProgressDialog.updateRecordProgress(percentage);
                        }
                    }

                    // Only an emptied map marks the records as uploaded; anything left keeps
                    // isRecordUploaded false, so the completion message is not sent.
                    if (bumbleBee.getSuspendMeasures().size() == 0) {
                        isRecordUploaded = true;
                        bumbleBee.getDataOperation().setSyncDate(new Date());
                        databaseOperations.writeDeviceToDatabase();
                        if (syncProgressDialog != null) {
                            syncProgressDialog.updateRecordProgress(100);
                            if (isAllSynchronized(bumbleBee)) {
                                syncProgressDialog.updateMessage(0, "");
                            }
                        }
                        // This code already runs on the UI thread, so runOnUiThread performs the
                        // list refresh at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchroListAdapter.refreshDevicesList(deviceManager.getDeviceList());
                            }
                        });
                    }
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Starts all the needed uploads for one device without waiting between them; each reports to
     * its own TaskDelegateImpl, so they can finish in any order.
     */
    private void synchroAll(final BumbleBee bumbleBee) {
        this.syncProgressMsg = new StringBuilder();
        // The dialog made in initData is reused, and a new one is created only if that field is
        // null.
        if (this.syncProgressDialog != null) {
            this.syncProgressDialog.show();
        } else {
            this.syncProgressDialog = new BumbleBeeSyncProgressDialog(this);
            this.syncProgressDialog.show();
        }

        // An uploaded photo is shown as done. A pending photo with no path is not sent; it is
        // noted in the message and isPhotoUploaded stays false.
        if (!bumbleBee.isPhotoUploaded()) {
            this.syncProgressDialog.updatePhotoProgress(false);
            if (bumbleBee.getPhotoPath() != null) {
                new SynchroImageService(new TaskDelegateImpl(UPLOAD_PHOTO, bumbleBee), bumbleBee).executePOST();
            } else {
                this.syncProgressMsg.append(getString(R.string.dialog_sync_no_photo)).append("\n");
                this.syncProgressDialog.updateMessage(1, this.syncProgressMsg.toString());
            }
        } else {
            this.syncProgressDialog.updatePhotoProgress(true);
        }

        if (!bumbleBee.isLocationUploaded()) {
            this.syncProgressDialog.updateLocationProgress(false);
            // Location is sent only when both the longitude and the latitude strings exist.
            if (bumbleBee.getLongitudeString() == null || bumbleBee.getLatitudeString() == null) {
                this.syncProgressMsg.append(getString(R.string.dialog_sync_no_location)).append("\n");
                this.syncProgressDialog.updateMessage(1, this.syncProgressMsg.toString());
            } else {
                new SynchroLocationService(new TaskDelegateImpl(UPLOAD_LOCATION, bumbleBee), bumbleBee).executePOST();
            }
        } else {
            this.syncProgressDialog.updateLocationProgress(true);
        }

        if (bumbleBee.getSuspendMeasures().size() > 0) {
            isRecordUploaded = false;
            this.syncProgressDialog.updateRecordProgress(0);
            // Measures are copied out of the map and sorted by ascending id, so the first element
            // has the lowest id; the delegate uses it as the start of the id range it removes on
            // success.
            List<BumbleBeeMeasures> listMeasures = new ArrayList<>(bumbleBee.getSuspendMeasures().values());
            Collections.sort(listMeasures, new Comparator<BumbleBeeMeasures>() {
                @Override
                public int compare(BumbleBeeMeasures holder_1, BumbleBeeMeasures holder_2) {
                    return Integer.compare(holder_1.getId(), holder_2.getId());
                }
            });
            new SynchroRecordService(new TaskDelegateImpl(UPLOAD_SUSPEND_MEASURES, listMeasures.get(0).getId(), bumbleBee), bumbleBee, listMeasures).executePOSTDelay();
        } else {
            // No pending measures counts as already uploaded, so only photo and location decide
            // completion.
            isRecordUploaded = true;
            this.syncProgressDialog.updateRecordProgress(100);
        }

    }

    /**
     * True only when photo, location and records are all uploaded; a device lacking a photo path
     * or coordinates never reaches true, so no completion message is shown for it.
     */
    private boolean isAllSynchronized(final BumbleBee bumbleBee) {
        return bumbleBee.isPhotoUploaded() && bumbleBee.isLocationUploaded() && isRecordUploaded;
    }
}
