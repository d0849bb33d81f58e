/*
 * Runs the screen for one connected BumbleBee. A header shows its serial number, type and
 * connection state, and one fragment container switches between the waiting, progress, detail,
 * action, setting, about, download, data, photo and file-browser pages. Page changes go through
 * static enter*Page methods that share the static currentFragment and fragmentManager, so other
 * classes can switch pages without an instance. A local broadcast receiver reacts to
 * "MESSAGE_FROM_LIBRARY" intents and drives a chain: CONNECTED starts CONNECT_PROCESS, whose
 * finish starts READ_SETTINGS, then READ_ABOUT, then READ_LAST_DYN_DATA_FROM_MEM, which opens the
 * detail page. Back navigation maps each page to its parent, and the activity finishes with an
 * AFTER_BOOTLOADER result flag.
 */
package com.pridavex.bumblebeemobile.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceAboutPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceActionPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDataPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDetailPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDownloadPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceFileBrowserPage;
import com.pridavex.bumblebeemobile.ui.fragments.DevicePhotoPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceProgressPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceSettingPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceWaitingPage;
import com.pridavex.bumblebeemobile.utils.DynMemUtils;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DatabaseOperations;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeDataOperation;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeSettings;
import com.pridavex.library.utils.CommonUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that show the current connected bumblebee on block header and
 * all action page on fragment container.
 */
public class DeviceActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(DeviceActivity.class);

    /**
     * Static so that the static page methods and getContext/getActivity work from other classes;
     * they always refer to the most recently created instance, set in onCreate and initData.
     */
    private static Context context;
    private static Activity activity;
    private static FragmentManager fragmentManager;
    /**
     * Shared objects held as static finals for the life of the process; deviceManager.getDevices()
     * is looked up by MAC throughout the receiver to reach the live device record.
     */
    private static final DataManager dataManager = DataManager.newInstance();
    private static final DeviceManager deviceManager = DeviceManager.newInstance();
    private static final DatabaseOperations databaseOperations = DatabaseOperations.newInstance();

    /**
     * Header texts filled by initData; sn is already formatted through R.string.device_sn and is
     * null when the device reports no serial number.
     */
    private String sn = null;
    private String type = null;

    /**
     * Device taken from deviceManager in initData; the receiver mostly uses only its MAC, to fetch
     * the current record from deviceManager.getDevices().
     */
    private BumbleBee currentBumbleBee;
    /**
     * Header state label; the receiver turns it goldenrod on CONNECTING and green when
     * CONNECT_PROCESS finishes.
     */
    private TextView connectionState;
    /**
     * Set when back is pressed on a setting page with changes; the WRITE_SETTINGS finish then goes
     * to the action page instead of back to the setting page, and clears the flag.
     */
    private static boolean backAfterWriteSettingsSuccess = false;

    /**
     * Built up across READ_SETTINGS progress events: created when params_ts_wake_up_period
     * arrives, extended by later fields, then attached to the device and cleared when
     * READ_SETTINGS finishes.
     */
    private BumbleBeeSettings bumbleBeeSettings;

    /**
     * The page on screen. It decides back behaviour, which permissions onResume asks for, and
     * whether an enter*Page call reuses the page or replaces it.
     */
    private static Fragment currentFragment = null;

    /**
     * Used as the denominator of bootloader progress, where remaining QUEUE_SIZE values count down
     * toward zero.
     */
    private int total_package_size; // queue size of bootloader package
    /**
     * Number of progress events expected for READ_MULTI_DYN_DATA_FROM_MEM, or -1 while the address
     * range is not yet confirmed, which suppresses the percentage page.
     */
    private int total_measure_size;
    /**
     * Progress events counted in the current READ_MULTI_DYN_DATA_FROM_MEM run; reset to 0 at
     * QUEUE_STARTED. Example: 3 of 12 gives 3*100/12 = 25 percent.
     */
    private int total_performed_size;

    @Override
    protected void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // The layout must be set before initView, whose findViewById calls and fragment container
        // depend on it.
        setContentView(R.layout.activity_device);

        // Set before initData/initView so that pages created during initView can already reach
        // getContext() and getActivity().
        DeviceActivity.context = getApplicationContext();
        DeviceActivity.activity = this;

        // initData must run first: it assigns fragmentManager, which enterWaitingPage in initView
        // needs, and sn/type for the header.
        initData();
        initView();

        //Keep screen on
        ViewUtils.keepWindowScreenOn(this);

        //Register broadcast message receiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, new IntentFilter("MESSAGE_FROM_LIBRARY"));
    }

    /**
     * Re-reads the current device and fragment manager each time the activity becomes visible; the
     * header TextViews are set only in initView, so their text is not refreshed here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The setting page needs storage write access, so it is requested whenever that page is
        // current on resume.
        if ((currentFragment instanceof DeviceSettingPage) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }

        // Location is requested only when both fine and coarse access are missing; having either
        // one is enough to skip the request.
        if ((currentFragment instanceof DeviceDetailPage) &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {


            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                    ,0);
        }
    }

    /**
     * Both requests use request code 0 and the code is ignored here; each denied permission is
     * only logged and nothing else changes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                logger.error("Show alert dialog !!!!!!!");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static page lets the next DeviceActivity start with a fresh waiting page
        // instead of calling onExecution on a fragment of the destroyed instance.
        currentFragment = null;

        //Unregister broadcast message receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // In the file browser the toolbar up arrow does nothing but still reports the event as
        // handled; on other pages it behaves like back.
        if (!(currentFragment instanceof DeviceFileBrowserPage))
            onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Each page maps to its parent page. Detail and waiting pages have no branch, so back is
        // ignored there and the activity stays open.
        if (currentFragment instanceof DeviceActionPage) {
            enterDetailPage();
        } else if (currentFragment instanceof DeviceAboutPage) {
            enterSettingPage();
        } else if (currentFragment instanceof DevicePhotoPage) {
            enterDetailPage();
        } else if (currentFragment instanceof DeviceFileBrowserPage) {
            // goBack returns true when the browser could move up one directory; the list and path
            // are then refreshed in place, otherwise the browser is left for the action page.
            if (((DeviceFileBrowserPage) currentFragment).goBack()) {
                ((DeviceFileBrowserPage) currentFragment).updateFileList();
                ((DeviceFileBrowserPage) currentFragment).updateFilePath();
                ((DeviceFileBrowserPage) currentFragment).refreshFileList();
            } else {
                enterAdvancedConfigurationPage();
            }
        } else if (currentFragment instanceof DeviceSettingPage) {
            // A changed setting page is not left at once: the settings are rebuilt from the
            // default preferences and written to the device, and the WRITE_SETTINGS finish moves
            // on to the action page because the flag below is set.
            if (DeviceSettingPage.settingChanged) {
                BumbleBeeSettings bbSettings = new BumbleBeeSettings(
                        PreferenceManager.getDefaultSharedPreferences(this), currentBumbleBee.getBumblebeeType());
                BumbleBeeActions.startProcess(currentBumbleBee.getMac(),
                        "WRITE_SETTINGS", bbSettings.getParams());
                DeviceSettingPage.settingChanged = false;
                backAfterWriteSettingsSuccess = true;
                // The progress page opens with back disabled, so the user cannot leave while the
                // write is running.
                enterProgressPage(3, false);
            } else {
                enterAdvancedConfigurationPage();
            }
        } else if (currentFragment instanceof DeviceDownloadPage) {
            enterAdvancedConfigurationPage();
        } else if (currentFragment instanceof DeviceDataPage) {
            enterDownloadPage();
        } else if (currentFragment instanceof DeviceProgressPage) {
            // Back from a progress page works only when the page was created with enableBack; it
            // then finishes with AFTER_BOOTLOADER false.
            if (((DeviceProgressPage)currentFragment).isEnableBack())
                backToHomePage(false);
        }
    }

    /**
     * Initialize user's data.
     */
    public void initData() {
        fragmentManager = getSupportFragmentManager();

        // When there is no current device, sn and type keep their earlier values, which are null
        // on first creation.
        currentBumbleBee = (BumbleBee) deviceManager.getCurrentDevice();
        if (currentBumbleBee != null) {
            String recSn = currentBumbleBee.getSerialNumber();
            if (recSn != null) {
                sn = getString(R.string.device_sn, recSn);
            } else
                sn = null;
            type = currentBumbleBee.getBumblebeeType();
        }
    }

    /**
     * Initialize user's view.
     */
    public void initView() {
        // Bind data to header layout
        ((TextView) findViewById(R.id.device_header_id)).setText(sn);
        ((TextView) findViewById(R.id.device_header_type)).setText(type);
        connectionState = findViewById(R.id.device_header_connection_state);

        // The first page every time the activity is created; later events replace it.
        enterWaitingPage(0); // CONNECT PROCESS
    }

    /**
     * Back to MainActivity
     */
    private void backToHomePage(boolean afterBootloader) {
        //Prepare result intent
        Intent intent = new Intent();
        // RESULT_OK is returned in both cases; the caller tells them apart by this extra, which is
        // true only after the BOOTLOADER queue finishes.
        intent.putExtra("AFTER_BOOTLOADER", afterBootloader);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Enter waiting fragment page.
     */
    public static void enterWaitingPage(int sequence) {
        // When the waiting page is already shown, it is told the new sequence instead of being
        // replaced, e.g. DISCONNECTING calls onExecution(1) on the current page.
        if (currentFragment instanceof DeviceWaitingPage) {
            ((DeviceWaitingPage) currentFragment).onExecution(sequence);
            return;
        }
        currentFragment = DeviceWaitingPage.newInstance(sequence);
        // commitAllowingStateLoss lets the swap happen even after the activity state was saved, as
        // when a broadcast arrives while the activity is in the background; such a change can be
        // lost if the state is restored.
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceWaitingPage.getTAG()).commitAllowingStateLoss();
    }

    /**
     * Enter progress fragment page.
     */
    public static void enterProgressPage(int sequence, boolean enableBack, int... args) {
        // Never reused: each call builds a new progress page, so every bootloader or memory-read
        // percentage replaces the fragment. The optional args carry the percentage.
        currentFragment = DeviceProgressPage.newInstance(sequence, enableBack, args);
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceProgressPage.getTAG()).commitAllowingStateLoss();
    }

    /**
     * Enter detail fragment page.
     */
    public static void enterDetailPage() {
        // Reused like the waiting page: a detail page already on screen is refreshed through
        // onExecution rather than recreated.
        if (currentFragment instanceof DeviceDetailPage) {
            ((DeviceDetailPage) currentFragment).onExecution();
            return;
        }
        currentFragment = DeviceDetailPage.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceDetailPage.getTAG()).commitAllowingStateLoss();
    }

    /**
     * Enter advanced configuration fragment page.
     */
    public static void enterAdvancedConfigurationPage() {
        // The action page doubles as the advanced configuration page and is refreshed in place
        // when it is already shown.
        if (currentFragment instanceof DeviceActionPage) {
            ((DeviceActionPage) currentFragment).onExecution();
            return;
        }
        currentFragment = DeviceActionPage.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceActionPage.getTAG()).commitAllowingStateLoss();
    }

    /**
     * Enter photo fragment page.
     */
    public static void enterPhotoPage(String albumPath) {
        // When the photo page is already shown, the albumPath argument is not passed on; only
        // onExecution runs. commit() throws if the activity state was already saved, so this is
        // meant to be called while the activity is in the foreground.
        if (currentFragment instanceof DevicePhotoPage) {
            ((DevicePhotoPage) currentFragment).onExecution();
            return;
        }
        currentFragment = DevicePhotoPage.newInstance(albumPath);
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DevicePhotoPage.getTAG()).commit();
    }

    /**
     * Enter setting fragment page.
     */
    public static void enterSettingPage() {
        // Always builds a new setting page, which is how a finished WRITE_SETTINGS returns to a
        // fresh copy.
        currentFragment = DeviceSettingPage.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceSettingPage.getTAG()).commitAllowingStateLoss();
    }

    /**
     * Enter about fragment page.
     */
    public static void enterAboutPage() {
        // Uses commit(), unlike most pages, so it must not be called after the activity state has
        // been saved.
        currentFragment = DeviceAboutPage.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceAboutPage.getTAG()).commit();
    }

    /**
     * Enter download fragment page.
     */
    public static void enterDownloadPage() {
        // Reached from the action page and as the back target of the data page; refreshed in place
        // when already shown.
        if (currentFragment instanceof DeviceDownloadPage) {
            ((DeviceDownloadPage) currentFragment).onExecution();
            return;
        }
        currentFragment = DeviceDownloadPage.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceDownloadPage.getTAG()).commit();
    }

    /**
     * Enter data fragment page.
     */
    public static void enterDataPage() {
        // Opened when a memory read finishes with collected measures; always a new instance.
        currentFragment = DeviceDataPage.newInstance();
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceDataPage.getTAG()).commitAllowingStateLoss();
    }

    /**
     * Enter file browser manager fragment page.
     */
    public static void enterFileBrowserPage(String dirPath) {
        // The starting directory is fixed when the page is created; later directory changes happen
        // inside the page through goBack and its update methods.
        currentFragment = DeviceFileBrowserPage.newInstance(dirPath);
        fragmentManager.beginTransaction().replace(R.id.fragments_container,
                currentFragment, DeviceFileBrowserPage.getTAG()).commit();
    }

    /**
     * Returns the application context of the last created instance, or null before any onCreate.
     */
    public static Context getContext() { return context;}

    public static Activity getActivity() { return activity; }

    /**
     * Our Handler for received broadcast message from library.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("DETAILS");

            logger.info("Receiver detail: {}", action);

            switch (action) {
                //---- CONNECTION STATE ----//
                case "CONNECTING":
                    // Shows the connecting state and progress page sequence 1 while the link is
                    // being set up.
                    connectionState.setText(getString(R.string.connecting));
                    connectionState.setTextColor(getColor(R.color.goldenrod));
                    enterProgressPage(1, false);
                    break;

                case "CONNECTED":
                    // Uses the MAC carried by the intent, not currentBumbleBee. The connection
                    // date is stored and saved before CONNECT_PROCESS starts, whose finish
                    // continues the chain below.
                    String mac = intent.getStringExtra("MAC");
                    //Set connection date for current BB
                    BumbleBee bb = (BumbleBee) deviceManager.getDevices().get(mac);
                    bb.setConnectionDate(new Date());
                    databaseOperations.writeDeviceToDatabase();
                    //Start connect process
                    BumbleBeeActions.startProcess(mac, "CONNECT_PROCESS");
                    break;

                case "DISCONNECTING":
                    enterWaitingPage(1); // DISCONNECT PROCESS
                    break;

                case "DISCONNECTED":
                {
                    // A missing code reads as 0 and takes the default branch. The four grouped
                    // codes show an error snackbar on progress page 0 with back enabled, 133 only
                    // shows the snackbar and keeps the current page, and any other code finishes
                    // the activity.
                    int error = intent.getIntExtra("BLE_STATUS_ERROR_CODE", 0);
                    switch (error) {
                        case 19:
                        case 22:
                        case 8:
                        case 40:
                            enterProgressPage(0, true);
                            Snackbar.make(getWindow().findViewById(android.R.id.content),
                                    getString(R.string.snackbar_ble_error_code, error), Snackbar.LENGTH_LONG).show();
                            break;
                        case 133: {
                            Snackbar.make(getWindow().findViewById(android.R.id.content),
                                    getString(R.string.snackbar_ble_error_code, error), Snackbar.LENGTH_LONG).show();
                            break;
                        }
                        default:
                            backToHomePage(false);
                    }
                    break;
                }

                //---- PROCESS QUEUE STATE ----//

                case "QUEUE_STARTED":
                    // Records totals at the start of a queue so that later QUEUE_PROGRESS events
                    // can be turned into percentages.
                    String queueName = intent.getStringExtra("QUEUE_NAME");
                    int queue_size = intent.getIntExtra("QUEUE_SIZE", 0);
                    logger.debug("## PROCESS QUEUE STARTED, queue name: {}, queue size: {}", queueName, queue_size);

                    switch (queueName) {
                        case "BOOTLOADER":
                            // The starting queue size becomes 100 percent for the bootloader; see
                            // the QUEUE_PROGRESS handling below.
                            total_package_size = queue_size;
                            logger.info("Total package size: {}", total_package_size);
                            break;

                        // The measure counter is reset here for every run, including each probe
                        // read of the address search.
                        case "READ_MULTI_DYN_DATA_FROM_MEM":
                            BumbleBeeDataOperation dataOperation = ((BumbleBee) deviceManager.getDevices()
                                    .get(currentBumbleBee.getMac())).getDataOperation();
                            total_performed_size = 0;
                            // progress is only shown for a known memory range
                            if (DynMemUtils.isAddressConfirmed(dataOperation)==0)
                                total_measure_size = queue_size;
                            else
                                total_measure_size = -1;
                            break;

                        default:
                            break;
                    }
                    break;

                case "QUEUE_PROGRESS":
                    // Each progress event carries one field, named by FIELD_NAME, whose value is a
                    // hex string in OUTPUT_DATA.
                    queueName = intent.getStringExtra("QUEUE_NAME");
                    String fieldName = intent.getStringExtra("FIELD_NAME");
                    String data = intent.getStringExtra("OUTPUT_DATA");
                    queue_size = intent.getIntExtra("QUEUE_SIZE", 0);

                    logger.info("PROCESS QUEUE PROGRESS, queue name: {}, queue size: {}, value: {}",
                            queueName, queue_size, data);

                    switch (queueName) {
                        case "READ_SETTINGS":
                            // Field order matters: params_ts_wake_up_period creates the settings
                            // object, so fields that arrive before it are dropped by the null
                            // check below.
                            if (fieldName.equals("params_ts_wake_up_period"))
                                bumbleBeeSettings = new BumbleBeeSettings(CommonUtil.hexStringToByteArray(data));

                            if (bumbleBeeSettings != null) {
                                if (fieldName.equals("params_calib_param_conso_resolution"))
                                    bumbleBeeSettings.setCalibrationConsoResolution(CommonUtil.hexStringToByteArray(data));
                                // Matched by suffix, unlike the other fields, which need an exact
                                // name; both the Keller and the PT1000 configuration fields feed
                                // setConfiguration.
                                if (fieldName.endsWith("params_lora_region"))
                                    bumbleBeeSettings.setLoRaParamsRegion(CommonUtil.hexStringToByteArray(data));
                                if (fieldName.equals("params_config_keller") || fieldName.equals("params_config_pt1000"))
                                    bumbleBeeSettings.setConfiguration(CommonUtil.hexStringToByteArray(data));
                                if (fieldName.equals("params_calib_keller"))
                                    bumbleBeeSettings.setKellerCalibration(CommonUtil.hexStringToByteArray(data));
                            }
                            break;

                        case "READ_MULTI_DYN_DATA_FROM_MEM":
                            bb = (BumbleBee) deviceManager.getDevices().get(currentBumbleBee.getMac());
                            // The measure format version is the first character of the firmware
                            // version, e.g. "2.1" gives '2' - '0' = 2; an empty version falls back
                            // to 1.
                            int ver = 1;
                            if (bb.getFirmwareVersion().length() != 0) {
                                ver = bb.getFirmwareVersion().charAt(0) - '0';
                            }
                            // each measure is 16 bytes (32 hex chars); an all-FF block marks empty memory
                            for (int i=0; i < data.length(); i += 32) {
                                // Each block starts at a multiple of 32, so data is expected to
                                // hold whole 32-character measures; the first all-F block ends
                                // parsing and any blocks after it are ignored.
                                String str = data.substring(i, i + 32);
                                if (str.contains("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"))
                                    break;
                                BumbleBeeMeasures measure = new BumbleBeeMeasures(CommonUtil.hexStringToByteArray(str), ver);
                                // Measures build up in dataManager until the QUEUE_FINISHED
                                // handler moves them to the device record.
                                dataManager.addMeasure(measure);
                            }

                            // Counts progress events, not measures. Example: the 3rd event of 12
                            // opens progress page 7 at 3*100/12 = 25 percent with integer
                            // division.
                            if (total_measure_size != -1) {
                                total_performed_size += 1;
                                enterProgressPage(7, false, total_performed_size*100/total_measure_size);
                            }
                            break;

                        case "BOOTLOADER":
                            // QUEUE_SIZE here is what remains, so progress is the finished share:
                            // total 200 with 50 left gives (200-50)*100/200 = 75 percent.
                            enterProgressPage(5, false,
                                                (total_package_size - queue_size)*100/total_package_size);
                            break;

                        default:
                            break;
                    }
                    break;

                case "QUEUE_FINISHED":
                    // Each finished queue decides the next step; together these cases form the
                    // connect, settings, about and measure chain.
                    queueName = intent.getStringExtra("QUEUE_NAME");

                    logger.info("PROCESS QUEUE FINISHED, name: {}", queueName);

                    switch (queueName) {
                        case "BOOTLOADER":
                            // A finished firmware update leaves the device screen and reports
                            // AFTER_BOOTLOADER true to the caller.
                            backToHomePage(true);
                            break;

                        case "CONNECT_PROCESS":
                            // The connection date is stamped again once the connect process
                            // completes, then the header turns green and settings reading starts
                            // with the device type and the "BUMBLEBEE_CLIENT" parameter.
                            bb = (BumbleBee) deviceManager.getDevices().get(currentBumbleBee.getMac());
                            bb.setConnectionDate(new Date());
                            databaseOperations.writeDeviceToDatabase();

                            connectionState.setText(getString(R.string.connected));
                            connectionState.setTextColor(getColor(R.color.green));

                            BumbleBeeActions.startProcess(bb.getMac(), "READ_SETTINGS",
                                    new String[]{bb.getBumblebeeType(), "BUMBLEBEE_CLIENT"});

                            enterProgressPage(2, false);
                            break;

                        case "READ_SETTINGS":
                            bb = (BumbleBee) deviceManager.getDevices().get(currentBumbleBee.getMac());

                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                            // bumbleBeeSettings is only non-null once a params_ts_wake_up_period
                            // field has been received. If none came in this run, nothing is
                            // stored. It is cleared once stored so a later run starts fresh.
                            if (bumbleBeeSettings != null) {
                                // The default preferences and the device type are handed to
                                // setParams before the object is attached to the device record.
                                bumbleBeeSettings.setParams(pref, currentBumbleBee.getBumblebeeType());

                                bb.setBumbleBeeSettings(bumbleBeeSettings);

                                logger.debug("BumbleBee Settings:\n{}", bumbleBeeSettings.toString());
                                bumbleBeeSettings = null;
                            }

                            // Read BumbleBee About
                            BumbleBeeActions.startProcess(bb.getMac(), "READ_ABOUT");

                            enterProgressPage(4, false);
                            break;

                        // The stored settings are rebuilt from the same default preferences the
                        // back handler wrote, so the saved record matches what was sent.
                        case "WRITE_SETTINGS":
                            bb = (BumbleBee) deviceManager.getDevices().get(currentBumbleBee.getMac());

                            if (bb != null) {
                                pref = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                                BumbleBeeSettings bbSettings = new BumbleBeeSettings(pref, bb.getBumblebeeType());
                                bb.setBumbleBeeSettings(bbSettings); //Assign bumbleBeeSettings to current Device
                                databaseOperations.writeDeviceToDatabase();
                            }

                            // The flag is set only by the setting page's back path; any other
                            // WRITE_SETTINGS returns to a new setting page.
                            if (backAfterWriteSettingsSuccess) {
                                backAfterWriteSettingsSuccess = false;
                                enterAdvancedConfigurationPage();
                            } else
                                enterSettingPage();
                            break;

                        // Last step of the connect chain: the fresh measure is saved and the
                        // detail page opens.
                        case "READ_LAST_DYN_DATA_FROM_MEM":
                            databaseOperations.writeDeviceToDatabase();
                            enterDetailPage();
                            break;

                        case "ACTIVATE_DEVICE":
                            // The preference is only updated while the setting page is on screen;
                            // when another page is current the event changes nothing.
                            if (currentFragment instanceof DeviceSettingPage) {
                                CheckBoxPreference checkBoxPref = ((DeviceSettingPage) currentFragment)
                                        .findPreference("flag_device_activated");
                                checkBoxPref.setSummary(R.string.setting_page_activated);

                                pref = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                                pref.edit().putBoolean("flag_device_activated", true).apply();
                            }
                            break;

                        case "DEACTIVATE_DEVICE":
                            // Mirrors ACTIVATE_DEVICE, setting the deep-sleep summary and storing
                            // false for flag_device_activated.
                            if (currentFragment instanceof DeviceSettingPage) {
                                CheckBoxPreference checkBoxPref = ((DeviceSettingPage) currentFragment)
                                        .findPreference("flag_device_activated");
                                checkBoxPref.setSummary(R.string.setting_page_deep_sleep);

                                pref = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                                pref.edit().putBoolean("flag_device_activated", false).apply();
                            }
                            break;

                        case "READ_ABOUT":
                            // setBumbleBeeAbout receives the default preferences; the record is
                            // saved before the last measure is read, with progress page 6 shown.
                            pref = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                            bb = (BumbleBee) deviceManager.getDevices().get(currentBumbleBee.getMac());
                            bb.setBumbleBeeAbout(pref);

                            databaseOperations.writeDeviceToDatabase();

                            // Read BumbleBee measures
                            BumbleBeeActions.startProcess(bb.getMac(), "READ_LAST_DYN_DATA_FROM_MEM");

                            enterProgressPage(6, false);
                            break;

                        case "READ_MULTI_DYN_DATA_FROM_MEM":
                            bb = (BumbleBee) deviceManager.getDevices().get(currentBumbleBee.getMac());
                            // The option of the pending data operation selects the handling: 0 and
                            // 1 store what was read, 4 runs an address search, and any other
                            // option does nothing.
                            BumbleBeeDataOperation dataOperation = bb.getDataOperation();

                            switch (dataOperation.getOption()) {
                                case 0:
                                case 1:
                                    logger.info("data manager store measure size {}", dataManager.getMeasures().size());
                                    if (!dataManager.getMeasures().isEmpty()) {
                                        // The group-of-ten loops visit each index exactly once in
                                        // order, e.g. 23 measures as 0-9, 10-19, 20-22. Measures
                                        // are keyed by id, so a repeated id replaces the earlier
                                        // entry.
                                        for (int i = 0; i < dataManager.getMeasures().size(); i += 10) {
                                            for (int j = i; j < i + 10; j++) {
                                                if (j < dataManager.getMeasures().size()) {
                                                    BumbleBeeMeasures bbMeasures = (BumbleBeeMeasures) dataManager.getMeasures().get(j);
                                                    bb.getSuspendMeasures().put(bbMeasures.getId(), bbMeasures);
                                                    logger.info("Put measure to suspended id {} \n{}", bbMeasures.getId(), bbMeasures.toString());
                                                }
                                            }
                                        }
                                        // Saving and opening the data page happen only when at
                                        // least one measure was collected.
                                        databaseOperations.writeDeviceToDatabase();
                                        enterDataPage();
                                    }
                                    break;

                                case 4:

                                    // 0 means the range is confirmed and the collected measures
                                    // are stored as in options 0 and 1; 1 and 2 search backward or
                                    // forward, and any other value searches a window.
                                    int has_address = DynMemUtils.isAddressConfirmed(dataOperation);
                                    if (has_address==0) {
                                        if (!dataManager.getMeasures().isEmpty()) {
                                            for (int i = 0; i < dataManager.getMeasures().size(); i += 10) {
                                                //put measures in groups of 10
                                                for (int j = i; j < i + 10; j++) {
                                                    if (j < dataManager.getMeasures().size()) {
                                                        BumbleBeeMeasures bbMeasures = (BumbleBeeMeasures) dataManager.getMeasures().get(j);
                                                        bb.getSuspendMeasures().put(bbMeasures.getId(), bbMeasures);
                                                    }
                                                }
                                            }
                                            databaseOperations.writeDeviceToDatabase();
                                            enterDataPage();
                                        }
                                    } else {
                                        // A probe step needs exactly two measures; with any other
                                        // count nothing more is started and the search stops here.
                                        if (dataManager.getMeasures().size() == 2) {
                                            BumbleBeeMeasures m1 = (BumbleBeeMeasures) dataManager.getMeasures().get(0);
                                            BumbleBeeMeasures m2 = (BumbleBeeMeasures) dataManager.getMeasures().get(1);
                                            // Cleared before the next read so that its measures
                                            // are judged on their own.
                                            dataManager.clearMeasures();

                                            if (has_address==1) { // search backward
                                                // Find stop address
                                                int address = DynMemUtils.getAddress(m1, m2, dataOperation, false);
                                                if (dataOperation.isFindAddress()) {
                                                    dataOperation.setStopAddress(address);
                                                    BumbleBeeActions.startProcess(currentBumbleBee.getMac(), "READ_MULTI_DYN_DATA_FROM_MEM",
                                                            dataOperation.getStartAddress(), dataOperation.getStopAddress());
                                                } else
                                                    BumbleBeeActions.startProcess(currentBumbleBee.getMac(), "READ_MULTI_DYN_DATA_FROM_MEM",
                                                            address, address+16);
                                            } else if (has_address==2) { // search forward
                                                // Find start address
                                                int address = DynMemUtils.getAddress(m1, m2, dataOperation, true);
                                                if (dataOperation.isFindAddress()) {
                                                    dataOperation.setStartAddress(address);
                                                    BumbleBeeActions.startProcess(currentBumbleBee.getMac(), "READ_MULTI_DYN_DATA_FROM_MEM",
                                                            dataOperation.getStartAddress(), dataOperation.getStopAddress());
                                                } else
                                                    BumbleBeeActions.startProcess(currentBumbleBee.getMac(), "READ_MULTI_DYN_DATA_FROM_MEM",
                                                            address, address+16);
                                            } else { // find window
                                                // 1. Find start address
                                                int address = DynMemUtils.getAddress(m1, m2, dataOperation, true);
                                                if (dataOperation.isFindAddress()) {
                                                    dataOperation.setStartAddress(address);
                                                    dataOperation.setStartID(m2.getId());
                                                    dataOperation.setStopID(bb.getLastMeasure().getId());
                                                    int mid_address = DynMemUtils.convertMidAddress(
                                                            dataOperation.getStartID(), dataOperation.getStopID());
                                                    BumbleBeeActions.startProcess(currentBumbleBee.getMac(), "READ_MULTI_DYN_DATA_FROM_MEM",
                                                            mid_address, mid_address+16);
                                                } else
                                                    BumbleBeeActions.startProcess(currentBumbleBee.getMac(), "READ_MULTI_DYN_DATA_FROM_MEM",
                                                            address, address+16);
                                            }
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case "DISCONNECT_SERVICE":
                            // Disconnecting is delegated to the BLE module through a local
                            // broadcast keyed by the current MAC; its DISCONNECTING and
                            // DISCONNECTED events then arrive through this receiver.
                            Intent it = new Intent("MESSAGE_TO_BLE_MODULE");
                            it.putExtra("DETAILS", "DISCONNECT_BLE");
                            it.putExtra("MAC", currentBumbleBee.getMac());
                            LocalBroadcastManager.getInstance(BumbleBeeActions.getContext()).sendBroadcast(it);
                            break;

                        default:
                            break;
                    }
                    break;

                case "NEW_LAST_DYN_DATA_FROM_BLE":
                    // New live data only refreshes the action page; on any other page the event is
                    // ignored.
                    if (currentFragment instanceof DeviceActionPage)
                        ((DeviceActionPage) currentFragment).onExecution();
                    break;
                default:
                    break;
            }
        }
    };
}
