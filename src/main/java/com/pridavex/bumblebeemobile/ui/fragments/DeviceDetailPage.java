/*
 * Fragment that shows the details of the device currently selected in the shared DeviceManager:
 * its last measure, battery flag, LoRa signal strength, activation state and acquisition period,
 * and whether a photo and a location have been attached. onCreate resolves the device and sets the
 * hasPhoto and hasLocation flags. onCreateView then binds the widgets and calls onExecution to
 * fill them, and the same flags decide what the photo and localize buttons do. A location request
 * registers one listener with every enabled provider, and each fix writes the coordinates to the
 * device and the database; updates are removed only in onDestroy.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.utils.FileUtils;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DatabaseOperations;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.control.LibraryVariables;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeSettings;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetailPage extends Fragment {

    // log
    private static final Logger logger = LoggerFactory.getLogger(DeviceDetailPage.class);

    // tag
    private static final String TAG = DeviceDetailPage.class.getSimpleName();

    public static String getTAG(){ return TAG; };

    // Widget constant
    private static final int CODE_PHOTO_BUTTON = 0;
    /**
     * Codes passed to OnClickListenerImpl so that one listener class can dispatch every button of
     * the page through a single switch.
     */
    private static final int CODE_FINISH_BUTTON = 1;
    private static final int CODE_LOCALIZE_BUTTON = 2;
    private static final int CODE_ADVANCED_CONFIG_BUTTON = 3;

    // Subtitle flags
    private boolean hasPhoto = false;
    /**
     * Set in onCreate from the device's stored data, and hasLocation is also set by the location
     * listener; both gate the button actions and decide whether the operations subtitle is shown.
     */
    private boolean hasLocation = false;

    /**
     * Folder built by createPhotoPath, handed to the photo page and also used to derive the path
     * text shown once a photo exists.
     */
    private String albumPath = null;

    // Location constant
    private static final String ERROR_ACCESS_LOCATION = "ERROR_ACCESS_LOCATION";
    /**
     * Shown as-is in the location text view when no provider is enabled or no location permission
     * is granted.
     */
    private static final String ERROR_GPS_NETWORK = "ERROR_GPS_NETWORK";

    /**
     * Passed as the minimum time between updates to both provider registrations in
     * getCurrentLocation.
     */
    private static final int LOCATION_UPDATE_MIN_TIME = 5000; // milliseconds
    /**
     * Passed as the minimum distance between updates to both provider registrations in
     * getCurrentLocation.
     */
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 10; // meters

    /**
     * Pattern that always keeps three decimals, so a measured value of 12.3456 is shown as
     * "12.346" and 5 as "5.000".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");

    /**
     * Static instances shared by every page of this fragment: the device manager supplies the
     * current device and its MAC, and the database helper persists coordinate changes.
     */
    private static final DeviceManager deviceManager = DeviceManager.newInstance();
    private static final DatabaseOperations databaseOperations = DatabaseOperations.newInstance();

    /**
     * Device type read in onCreate; "Temperature" selects the temperature layout, and any other
     * non-null value selects the pressure layout.
     */
    private String type = null;
    private Context context;

    private BumbleBee bumbleBee;

    /**
     * The bundle is empty, so every piece of data the page shows comes from the shared
     * DeviceManager and not from fragment arguments.
     */
    public static DeviceDetailPage newInstance() {
        DeviceDetailPage thisPage = new DeviceDetailPage();
        Bundle bundle = new Bundle();
        thisPage.setArguments(bundle);
        return thisPage;
    }

    //    Last record for current device
    private TextView lastRecordTv;
    private TextView temperatureOfPressureSensorTv;
    private TextView lastRecordTimeTv;
    private ImageView batteryImg;
    private TextView batteryStatusTv;
    private TextView batteryStatusValueTv;
    private TextView lastRssi;

    //    Last values
    private TextView activationStateTv;
    private TextView acqPeriodTv;

    private ImageView photoButton;
    private ImageView locationButton;

    private TextView opeSubTitleTv;
    private TextView photoPathTv;

    //    Location services managers
    private LocationManager locationManager;
    private LocationListener locationListener;
    private TextView locationTv;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that later system-service lookups, string formatting and permission checks can
        // use it.
        context = getContext();

        locationListener = new LocationListenerImpl();
        // Created here and not on demand, so onDestroy can always call removeUpdates on the same
        // listener instance that getCurrentLocation registered.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Looks up the selected device in the manager's device map by MAC and casts it to
        // BumbleBee; if no entry exists, the device stays null and the page is left unfilled.
        String currentMac = deviceManager.getCurrentDevice().getMac();
        bumbleBee = (BumbleBee) deviceManager.getDevices().get(currentMac);

        if (bumbleBee != null) {
            albumPath = createPhotoPath(bumbleBee.getSerialNumber());
            type = bumbleBee.getBumblebeeType();

            // A location counts as present only when both coordinate strings are non-null; one of
            // them alone leaves the localize button active.
            if(bumbleBee.getLatitudeString() != null && bumbleBee.getLongitudeString() != null)
                hasLocation = true;
            else
                hasLocation = false;

            if(bumbleBee.getPhotoPath() != null)
                hasPhoto = true;
            else
                hasPhoto = false;
        }
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_details, container, false);
        TextView lastValueTv = view.findViewById(R.id.device_page_last_value_title);
        ImageView deviceImg = view.findViewById(R.id.device_page_value_img);

        // When the type is null, the layout's default image and title stay in place.
        if (type != null) {
            if (type.equals("Temperature")) {
                deviceImg.setImageResource(R.drawable.ic_device_temperature);
                lastValueTv.setText(R.string.detail_page_title_last_record_temperature);
            } else {
                deviceImg.setImageResource(R.drawable.ic_device_pressure);
                lastValueTv.setText(R.string.detail_page_title_last_record_pressure);
            }
        }
        lastRecordTv = view.findViewById(R.id.device_page_last_value);
        lastRecordTimeTv = view.findViewById(R.id.device_page_last_value_time);
        temperatureOfPressureSensorTv = view.findViewById(R.id.device_page_last_temperature_pressure_sensor);
        batteryImg = view.findViewById(R.id.device_page_battery_conso_img);
        batteryStatusTv = view.findViewById(R.id.device_page_battery_config_status);
        batteryStatusValueTv = view.findViewById(R.id.device_page_battery_config_status_value);
        lastRssi = view.findViewById(R.id.device_page_signal_value);
        activationStateTv = view.findViewById(R.id.device_page_activation_value);
        acqPeriodTv = view.findViewById(R.id.device_page_period_value);
        // Every view that updateContentBLE writes to must be bound before onExecution runs at the
        // end of this method.
        opeSubTitleTv = view.findViewById(R.id.device_page_sub_title_operation);

        photoPathTv = view.findViewById(R.id.device_page_photo_add_text);
        photoButton = view.findViewById(R.id.device_page_photo_add_button);
        photoButton.setOnClickListener(new OnClickListenerImpl(CODE_PHOTO_BUTTON));

        locationTv = view.findViewById(R.id.device_page_localize_add_text);
        locationButton = view.findViewById(R.id.device_page_add_localize);
        locationButton.setOnClickListener(new OnClickListenerImpl(CODE_LOCALIZE_BUTTON));

        // advanced config
        Button advancedConfigButton = view.findViewById(R.id.device_advanced_config_button);
        advancedConfigButton.setOnClickListener(new OnClickListenerImpl(CODE_ADVANCED_CONFIG_BUTTON));

        //    Finish setup button: stop scanning and disconnect device
        Button finishButton = view.findViewById(R.id.device_confirm_button);
        finishButton.setOnClickListener(new OnClickListenerImpl(CODE_FINISH_BUTTON));

        // Runs only after all widget fields are assigned; calling it earlier would leave them null
        // when updateContentBLE writes to them.
        onExecution();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the provider updates that were requested with this listener by getCurrentLocation,
        // so no fix arrives after the fragment is gone.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Fills the page from the device resolved in onCreate; nothing is done when no device was
     * found.
     */
    public void onExecution() {
        if (bumbleBee != null) {
            updateContentBLE(bumbleBee);
        }
    }

    private class OnClickListenerImpl implements View.OnClickListener {
        private int code;

        OnClickListenerImpl(int code) {
            this.code = code;
        }

        @Override
        public void onClick(View v) {
            switch (code) {

                // Opens the photo page with the album folder only while no photo is recorded;
                // after that the button is hidden by updateContentBLE and clicks do nothing here.
                case CODE_PHOTO_BUTTON: {
                    if (!hasPhoto)
                        DeviceActivity.enterPhotoPage(albumPath);
                    break;
                }

                case CODE_FINISH_BUTTON:
                    // Disconnects by the MAC of the manager's current device and then clears the
                    // library's scanner flag.
                    BumbleBeeActions.disconnect(deviceManager.getCurrentDevice().getMac());
                    LibraryVariables.setScannerStarted(false);
                    break;

                case CODE_ADVANCED_CONFIG_BUTTON:
                    DeviceActivity.enterAdvancedConfigurationPage();
                    break;

                case CODE_LOCALIZE_BUTTON: {
                    // A location request starts only when none is stored and a device was
                    // resolved, so later clicks after a fix have no effect.
                    if (!hasLocation && bumbleBee != null)
                        getCurrentLocation();
                }
            }
        }
    }

    /**
     * Create path for photo album
     *
     * @param serialNumber of current device
     * @return path
     */
    private String createPhotoPath(String serialNumber) {
        // Returned unchanged when the storage check fails or the base folder cannot be created.
        String path = "/";

        if (FileUtils.checkSdCardStatus()) {
            String folder = "BumbleBee";
            // Creates or reuses a "BumbleBee" folder under the public Downloads directory; the
            // per-device subfolder is then created inside it.
            File directory = FileUtils.createDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), folder);
            if (directory != null) {
                if (serialNumber != null) {
                    File subDirectory = FileUtils.createDir(directory.toString(), bumbleBee.getSerialNumber());
                    // When the per-device subfolder is missing, is not a directory or cannot be
                    // read, the path falls back to the shared "BumbleBee" folder and an error is
                    // logged.
                    if (subDirectory == null || !subDirectory.isDirectory() || !subDirectory.canRead()) {
                        path = directory.toString();
                        logger.error("path does not exist or cannot be read");
                    } else
                        path = subDirectory.toString();
                } else
                    path = directory.toString();
            }
        }
        return path;
    }

    private void updateContentBLE(BumbleBee bumbleBee) {
        //Last record updating
        String lastRecord = "";
        String temperatureOfPressureSensor = "";
        boolean isBatteryInfoAvailable = false;
        String lastRecTime = null;
        // With no last measure, the value shows "-", the temperature text stays empty and the
        // battery row stays hidden.
        BumbleBeeMeasures lastMeas = bumbleBee.getLastMeasure();

        if (lastMeas != null) {
            lastRecord = decimalFormat.format(lastMeas.getValue());
            temperatureOfPressureSensor = String.valueOf(lastMeas.getTemperature());
            lastRecTime = lastMeas.getTime();
            // The battery row is shown only when the measure has a status whose battery status is
            // non-zero.
            if (lastMeas.getStatus() != null)
                isBatteryInfoAvailable = lastMeas.getStatus().getBatteryStatus() != 0;
        } else {
            lastRecord = "-";
        }

        if (type.equals("Temperature"))
        {
            lastRecordTv.setText(context.getString(R.string.device_unit_T, lastRecord));
            temperatureOfPressureSensorTv.setVisibility(View.GONE);
        }
        else
        {
            // For pressure devices the value ends with a comma, because the sensor's own
            // temperature follows on the same line.
            lastRecordTv.setText(context.getString(R.string.device_unit_P, lastRecord) + ",");
            temperatureOfPressureSensorTv.setVisibility(View.VISIBLE);
            temperatureOfPressureSensorTv.setText(context.getString(R.string.device_unit_T, temperatureOfPressureSensor));
        }

        // The "-" placeholder doubles as the marker for "no measure", so the record time also
        // falls back to "-".
        if(!lastRecord.equals("-")) {
            lastRecordTimeTv.setText(getString(R.string.detail_page_value_last_record_time, lastRecTime));
        }
        else {
            lastRecordTimeTv.setText(getString(R.string.detail_page_value_last_record_time, "-"));
        }

        if (isBatteryInfoAvailable) {
            batteryImg.setVisibility(View.VISIBLE);
            batteryStatusTv.setVisibility(View.VISIBLE);
            batteryStatusValueTv.setText(R.string.yes);
        } else {
            batteryImg.setVisibility(View.GONE);
            batteryStatusTv.setVisibility(View.GONE);
            batteryStatusValueTv.setText("");
        }

        Short rssi = bumbleBee.getLoraRssi();
        // A value of 0 is treated as "no signal". Otherwise, -90 is shown green (at or above
        // -100), -110 in the dark primary colour (from -120 to -101), and -125 red.
        if (rssi != 0) {
            lastRssi.setText(getString(R.string.device_rssi, rssi));

            if (rssi >= -100) {
                lastRssi.setTextColor(Objects.requireNonNull(getActivity()).getColor(R.color.green));
            } else if (rssi >= -120) {
                lastRssi.setTextColor(Objects.requireNonNull(getActivity()).getColor(R.color.colorPrimaryDark));
            } else {
                lastRssi.setTextColor(Objects.requireNonNull(getActivity()).getColor(R.color.red));
            }
        } else {
            lastRssi.setText(getString(R.string.detail_page_no_signal));
            lastRssi.setTextColor(Objects.requireNonNull(getActivity()).getColor(R.color.red));
        }

        //    Last Value: period updating

        boolean isFlagActivated = false;
        String acqPeriod = null;
        // The activation flag and wake-up period are read only when the device has settings;
        // otherwise activation shows yes and the period text is left as the layout sets it.
        if (bumbleBee.getBumbleBeeSettings() != null) {
            isFlagActivated = BumbleBeeSettings.getFlagDeviceNotActivated();
            // The wake-up period is divided by 60 and followed by " min" to build the displayed
            // period.
            acqPeriod = BumbleBeeSettings.getWakeUpPeriod() / 60 + " min";
        }

        // When the not-activated flag is set, the page shows "no" in red, and otherwise "yes" in
        // green.
        if (isFlagActivated) {
            activationStateTv.setText(R.string.no);
            activationStateTv.setTextColor(getActivity().getColor(R.color.red));
        } else {
            activationStateTv.setText(R.string.yes);
            activationStateTv.setTextColor(getActivity().getColor(R.color.green));
        }

        if (acqPeriod != null)
            acqPeriodTv.setText(acqPeriod);

        //    Operations: photo updating
        if (hasPhoto) {
            String filePath = getResources().getString(R.string.file_browser_page_base_path);

            // Drops the first four segments of the album path and appends the rest to the base
            // label. For example, "/storage/emulated/0/Download/BumbleBee/SN1" splits into "",
            // "storage", "emulated", "0", "Download", ..., so "/Download/BumbleBee/SN1" is
            // appended.
            String[] splittedPath = albumPath.split("/");

            for (int i = 4; i < splittedPath.length; i++)
                filePath = filePath + "/" + splittedPath[i];

            photoPathTv.setText(filePath);
            photoButton.setVisibility(View.GONE);
            photoPathTv.setTextColor(getActivity().getColor(R.color.gray));
        } else {
            photoButton.setImageResource(R.drawable.ic_plus);
            photoPathTv.setTextColor(getActivity().getColor(R.color.orange_pridavex));
        }

        if (hasLocation) {
            String location = bumbleBee.getLatitudeString() + ", " + bumbleBee.getLongitudeString();
            locationTv.setText(location);
            locationTv.setTextColor(getActivity().getColor(R.color.gray));
            locationButton.setVisibility(View.GONE);
        } else {
            locationButton.setImageResource(R.drawable.ic_plus);
            locationTv.setTextColor(getActivity().getColor(R.color.orange_pridavex));

            // With no stored location, the coordinates are set to 0.0 and the device is written to
            // the database each time the page is filled.
            bumbleBee.setLatitude(0.0);
            bumbleBee.setLongitude(0.0);
            databaseOperations.writeDeviceToDatabase();
        }

        // The operations subtitle stays visible while either the photo or the location is still
        // missing.
        if (hasPhoto && hasLocation)
            opeSubTitleTv.setVisibility(View.GONE);
        else
            opeSubTitleTv.setVisibility(View.VISIBLE);
    }

    /* Location */

    private void getCurrentLocation() {
        // Flags used to check if GPS or Network is available
        boolean isNetworkEnabled = false;
        boolean isGPSEnabled = false;

        // Check location providers
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        logger.info("GPS enabled: {}, Network enabled: {}", isGPSEnabled, isNetworkEnabled);

        // No provider enabled
        if (!isGPSEnabled && !isNetworkEnabled) {
            // Shown when neither the network nor the GPS provider is enabled; no update is
            // requested in that case.
            locationTv.setText(ERROR_GPS_NETWORK);
            locationTv.setTextColor(Color.RED);
        }
        // Permission checks
        else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationTv.setText(ERROR_ACCESS_LOCATION);
            locationTv.setTextColor(Color.RED);
        } else {
            // Both providers are registered with the same listener when both are enabled, so fixes
            // from either source update the device.
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, locationListener);
            }

            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, locationListener);
            }
        }
    }

    /* Location listener */

    private class LocationListenerImpl implements LocationListener {

        private String location;

        @Override
        public void onLocationChanged(Location location) {
            // Each non-null fix overwrites the coordinates, saves them and hides the button.
            // Updates keep coming until onDestroy removes them, so later fixes replace earlier
            // ones.
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                bumbleBee.setLatitude(latitude);
                bumbleBee.setLongitude(longitude);
                databaseOperations.writeDeviceToDatabase();

                // Built from the device's coordinate strings after the setters run, so the text
                // matches what was just stored.
                this.location = bumbleBee.getLatitudeString() + ", " + bumbleBee.getLongitudeString();
                locationButton.setVisibility(View.GONE);
                hasLocation = true;
                // The subtitle is hidden only if a photo is also recorded, matching the rule
                // applied in updateContentBLE.
                if (hasPhoto)
                    opeSubTitleTv.setVisibility(View.GONE);
                else
                    opeSubTitleTv.setVisibility(View.VISIBLE);
            } else {
                // On a null fix, the button and subtitle are shown again and hasLocation is
                // cleared, so another click can retry the request.
                this.location = "Location is NULL";
                locationButton.setImageResource(R.drawable.ic_plus);
                ViewUtils.setViewVisible(locationButton, opeSubTitleTv);
                hasLocation = false;
            }
            locationTv.setText(this.location);
        }

        // Nothing to do on status change
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
            // Provider changes are only logged; the registration made in getCurrentLocation is not
            // changed here.
            logger.error("onProviderEnabled: " + s);
        }

        @Override
        public void onProviderDisabled(String s) {
            logger.error("onProviderDisabled: " + s);
        }
    }
}
