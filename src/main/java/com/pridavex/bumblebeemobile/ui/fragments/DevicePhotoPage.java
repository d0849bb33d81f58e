/*
 * Takes, shows and stores a photo of the current device. onCreate reads the album folder from the
 * arguments and looks up the device object by the current device's MAC. On a first creation only,
 * it also launches the camera. onActivityResult keeps the returned bitmap in photo, and showPhoto
 * draws it and turns the save button on. savePhoto writes that bitmap under albumPath, records the
 * file's absolute path on the device, persists the devices and returns to the detail page. photo
 * is held only in this instance, so until a capture returns to it, showPhoto keeps the save button
 * off.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.control.DatabaseOperations;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Photo screen for the current device: the camera application takes the photo, the page shows
 * it, and saving writes it as a JPEG into the album folder the detail page gives, sets it as the
 * device's photo path and goes back to the detail page.
 */
public class DevicePhotoPage extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(DevicePhotoPage.class);

    private static final String TAG = DevicePhotoPage.class.getSimpleName();

    /**
     * Request code that onActivityResult matches, so that only this capture's result is taken.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private static final DeviceManager deviceManager = DeviceManager.newInstance();
    private static final DatabaseOperations databaseOperations = DatabaseOperations.newInstance();

    private String albumPath;
    private BumbleBee bumbleBee;

    private Bitmap photo = null;
    private ImageView photoIv;
    private Button saveBtn;

    public static DevicePhotoPage newInstance(String albumPath) {
        DevicePhotoPage fragment = new DevicePhotoPage();
        Bundle args = new Bundle();
        // The album folder goes under the key "photo_path", which onCreate reads back.
        args.putString("photo_path", albumPath);
        fragment.setArguments(args);
        return fragment;
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the page is built through newInstance, because without arguments
        // getArguments() returns null here.
        albumPath = getArguments().getString("photo_path");
        String mac = deviceManager.getCurrentDevice().getMac();
        // The device object comes from the registered devices, keyed by the current MAC. If the
        // MAC is not registered, bumbleBee is null and savePhoto does nothing.
        bumbleBee = (BumbleBee) deviceManager.getDevices().get(mac);

        // The camera opens once when the page opens; the take button opens it again.
        if (savedInstanceState == null) {
            onExecution();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_photo, container, false);
        photoIv = view.findViewById(R.id.device_photo_page_img);
        Button takeBtn = view.findViewById(R.id.device_photo_page_take_btn);
        takeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExecution();
            }
        });
        saveBtn = view.findViewById(R.id.device_photo_page_save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
        showPhoto();
        return view;
    }

    /**
     * Opens the camera application to take the photo.
     */
    public void onExecution() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // Without a camera application, the failure is only logged and the page stays with the
            // save button off.
            logger.error("No camera application: {}", e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output file the camera application gives the photo back as a bitmap.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            photo = (Bitmap) data.getExtras().get("data");
            // The result may arrive before onCreateView has built the view. showPhoto then returns
            // early, and the showPhoto call in onCreateView draws the photo later.
            showPhoto();
        }
    }

    private void showPhoto() {
        // Guards a call made before the view exists, for example from onActivityResult.
        if (photoIv == null) {
            return;
        }
        if (photo != null) {
            photoIv.setImageBitmap(photo);
            ViewUtils.enableButton(saveBtn);
        } else {
            ViewUtils.disableButton(saveBtn);
        }
    }

    private void savePhoto() {
        if (photo == null || bumbleBee == null) {
            return;
        }
        // The name is the serial number (or "BumbleBee" when it is null), then "_", a 15-character
        // yyyyMMdd_HHmmss stamp and ".jpg". Locale.US keeps the digits ASCII whatever the device
        // locale is. Two saves for one serial within the same second get the same name, and the
        // second overwrites the first.
        String name = (bumbleBee.getSerialNumber() != null ? bumbleBee.getSerialNumber() : "BumbleBee") + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(albumPath, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 on the 0–100 scale. The try-with-resources closes the stream
            // before the path is recorded.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            logger.error("Photo not saved to {}: {}", file, e.getMessage());
            // On failure the page stays open and keeps the photo, so saving can be tried again.
            Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content),
                    R.string.snackbar_photo_page_not_saved, Snackbar.LENGTH_LONG).show();
            return;
        }
        logger.info("Photo saved to {}", file);
        // The path is recorded only after the stream was written and closed without an
        // IOException.
        bumbleBee.setPhotoPath(file.getAbsolutePath());
        // Persists the new photo path before the page leaves.
        databaseOperations.writeDeviceToDatabase();
        DeviceActivity.enterDetailPage();
    }
}
