package com.pridavex.bumblebeemobile;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pridavex.bumblebeemobile.ui.fragments.DeviceActionPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceFileBrowserPage;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeBootloaderDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser lists the firmware images of a folder; an image over the size limit is refused, the browser
 * opens again in that folder, another image is written to the device with the progress shown, and home tells the update
 * has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private final DeviceScreens app = new DeviceScreens();

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void browseRefuseOversizeAndUpdate() throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BumbleBee/firmware");
        folder.mkdirs();
        byte[] image = new byte[1000];
        new Random(3).nextBytes(image);
        Files.write(new File(folder, "sensor-3.2.0.bin").toPath(), image);
        Files.write(new File(folder, "huge.bin").toPath(), new byte[262145]);
        Files.write(new File(folder, "readme.txt").toPath(), "notes".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.open();
        app.tap(R.id.device_advanced_config_button);
        app.await(DeviceActionPage.class, 10000);

        // the browser opens on the BumbleBee folder (T0001: the photo album); the firmware folder lists the images only
        app.tap(R.id.device_bootload_btn);
        app.await(DeviceFileBrowserPage.class, 10000);
        ListView files = app.activity.findViewById(R.id.file_browser_list);
        assertEquals(Arrays.asList("firmware", "T0001"), names(files));
        files.performItemClick(files.getChildAt(0), 0, 0);
        app.host.run(100);
        assertEquals(Arrays.asList("huge.bin", "sensor-3.2.0.bin"), names(files));

        // over 256 kB: the dialog closes and nothing is sent
        confirm(files, 0, "Update the firmware with huge.bin?");
        assertTrue(app.page() instanceof DeviceFileBrowserPage);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, app.device.read(0, 4));

        // back up the folders to the action page; the browser opens again where the last image was picked
        while (app.page() instanceof DeviceFileBrowserPage) {
            app.activity.onBackPressed();
            app.host.run(100);
        }
        app.await(DeviceActionPage.class, 10000);
        app.tap(R.id.device_bootload_btn);
        app.await(DeviceFileBrowserPage.class, 10000);
        files = app.activity.findViewById(R.id.file_browser_list);
        assertEquals(Arrays.asList("huge.bin", "sensor-3.2.0.bin"), names(files));

        // the image: written with its progress shown, then home says the update has finished
        List<String> progress = new ArrayList<>();
        app.activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle state) {
                TextView percent = v.findViewById(R.id.device_progress_page_percent);
                if (percent != null) {
                    progress.add(percent.getText().toString());
                }
            }
        }, false);
        confirm(files, 1, "Update the firmware with sensor-3.2.0.bin?");
        assertTrue(Screen.texts(app.home()).contains("Firmware update finished"));
        // a step per written chunk: of the 7 queued (deactivation, 5 writes, start), those left after each write
        assertEquals(Arrays.asList("0%", "28%", "42%", "57%", "71%", "85%"), progress);
        assertArrayEquals(image, app.device.read(0, image.length));
    }

    private static List<String> names(ListView files) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            names.add(((File) files.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Taps the file and confirms the update in the dialog that shows. */
    private void confirm(ListView files, int position, String message) {
        files.performItemClick(files.getChildAt(position), position, position);
        app.host.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BumbleBeeBootloaderDialog && dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.bootloader_dialog_msg)).getText().toString());
        dialog.findViewById(R.id.bootloader_dialog_confirm_btn).performClick();
        app.host.run(100);
        assertFalse(dialog.isShowing());
    }
}
