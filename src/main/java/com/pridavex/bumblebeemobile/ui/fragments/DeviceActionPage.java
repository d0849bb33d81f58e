/*
 * Presents three action buttons for the currently selected BumbleBee device and sends each tap to
 * a page of DeviceActivity. onCreate finds the device by looking up the current device's MAC in
 * DeviceManager's device map, so a device must be selected before this fragment is created. Each
 * button gets its own listener instance carrying an integer code, and one switch in onClick picks
 * the action. The bootload action first needs read-storage permission and then works out a
 * starting folder for the file browser.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.utils.FileUtils;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceActionPage extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(DeviceActionPage.class);

    private static final String TAG = DeviceActionPage.class.getSimpleName();

    private Context context;

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_STORAGE = 100;

    /**
     * Action codes handed to OnClickListenerImpl. Their values only need to differ from one
     * another.
     */
    private static final int CODE_CONFIG_BUTTON = 1;

    private static final int CODE_COLLECT_DATA_BUTTON = 2;

    private static final int CODE_BOOTLOAD_BUTTON = 3;

    private BumbleBee currentBumbleBee;

    /**
     * Static, so every instance of this fragment shares the one DeviceManager obtained when the
     * class is loaded.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();

    public static DeviceActionPage newInstance() {
        Bundle args = new Bundle();
        DeviceActionPage fragment = new DeviceActionPage();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getTAG(){
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        String selectMac = deviceManager.getCurrentDevice().getMac();
        // The cast assumes the map entry for the selected MAC is a BumbleBee. If there is no
        // entry, currentBumbleBee is left null.
        currentBumbleBee = (BumbleBee) deviceManager.getDevices().get(selectMac);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_actions, container, false);
        Button deviceConfigureBtn = view.findViewById(R.id.device_configure_btn);
        deviceConfigureBtn.setOnClickListener(new OnClickListenerImpl(CODE_CONFIG_BUTTON));
        Button deviceCollectDataBtn = view.findViewById(R.id.device_collect_data_btn);
        deviceCollectDataBtn.setOnClickListener(new OnClickListenerImpl(CODE_COLLECT_DATA_BUTTON));
        Button deviceBootloadBtn = view.findViewById(R.id.device_bootload_btn);
        deviceBootloadBtn.setOnClickListener(new OnClickListenerImpl(CODE_BOOTLOAD_BUTTON));
        onExecution();
        return view;
    }

    private class OnClickListenerImpl implements View.OnClickListener{

        private int code;

        OnClickListenerImpl(int code){
            this.code = code;
        }

        @Override
        public void onClick(View v) {
            switch (code){
                case CODE_CONFIG_BUTTON:
                    DeviceActivity.enterSettingPage();
                    break;

                case CODE_COLLECT_DATA_BUTTON:
                    // The download page opens only when the device has both a first and a last
                    // measure. Otherwise the tap does nothing.
                    if (currentBumbleBee.getFirstMeasure() != null && currentBumbleBee.getLastMeasure() != null) {
                        DeviceActivity.enterDownloadPage();
                    }
                    break;

                case CODE_BOOTLOAD_BUTTON:
                    // Without the permission, the system request is shown and the handler returns,
                    // so the user has to tap again after granting it to reach the browser.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
                        return;
                    }

                    String filePath = FileUtils.readFilePath(getActivity());
                    // A path returned by readFilePath is used as is. Only when it is null is a
                    // default chosen: a BumbleBee folder under the public Downloads directory when
                    // checkSdCardStatus passes, otherwise the root "/".
                    if (filePath == null) {
                        if (FileUtils.checkSdCardStatus()) {
                            final String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                            File file = FileUtils.createDir(rootPath, "BumbleBee");
                            // If the folder can't be created, isn't a directory or can't be read,
                            // the error is logged and filePath stays null when it is passed to the
                            // browser.
                            if (file != null && file.isDirectory() && file.canRead()) {
                                filePath = file.toString();
                            }else{
                                logger.error("path does not exist or cannot be read");
                            }
                        } else {
                            filePath = "/";
                        }
                    }

                    logger.info("path is {}", filePath);

                    DeviceActivity.enterFileBrowserPage(filePath);
                    break;
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the read-storage request code is handled here.
        switch (requestCode) {
            case REQUEST_READ_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }


    public void onExecution(){};



}
