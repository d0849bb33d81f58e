package com.pridavex.bumblebeemobile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridavex.bumblebeemobile.ui.fragments.DeviceActionPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDetailPage;
import com.pridavex.bumblebeemobile.ui.fragments.DevicePhotoPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the detail page a photo from the camera is saved in the device's album, a location fix localizes the
 * device (and no fix after the page is gone), advanced opens the action page, and finish disconnects the device and
 * goes back home.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private final DeviceScreens app = new DeviceScreens();

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void photoLocalizeActionsAndFinish() {
        app.open();

        // the photo page asks the camera for a picture; saved, it is the device's photo in its album
        app.activity.findViewById(R.id.device_page_photo_add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.page() instanceof DevicePhotoPage);
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)));
        app.tap(R.id.device_photo_page_save_btn);
        app.await(DeviceDetailPage.class, 10000);
        File photo = new File(DeviceScreens.bee().getPhotoPath());
        assertTrue(photo.length() > 0);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BumbleBee/T0001"), photo.getParentFile());
        assertEquals(View.GONE, app.activity.findViewById(R.id.device_page_photo_add_button).getVisibility());
        assertEquals("Internal storage/Download/BumbleBee/T0001", app.text(R.id.device_page_photo_add_text));

        // localize: the fix of the location provider is the device's place
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.tap(R.id.device_page_add_localize);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.25);
        fix.setLongitude(-1.5);
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        app.host.run(100);
        assertEquals("N 45.25, W 1.5", app.text(R.id.device_page_localize_add_text));
        assertEquals(View.GONE, app.activity.findViewById(R.id.device_page_sub_title_operation).getVisibility());

        // advanced opens the action page; back returns to the details
        app.tap(R.id.device_advanced_config_button);
        app.await(DeviceActionPage.class, 10000);
        app.activity.onBackPressed();
        app.await(DeviceDetailPage.class, 10000);

        // finish: the library's DISCONNECT_SERVICE, then the app has the BLE link closed (DISCONNECT_BLE) and goes home
        List<String> steps = new ArrayList<>();
        IntentFilter messages = new IntentFilter("MESSAGE_FROM_LIBRARY");
        messages.addAction("MESSAGE_TO_BLE_MODULE");
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add(intent.getStringExtra("DETAILS") + " " + intent.getStringExtra("QUEUE_NAME"));
            }
        }, messages);
        app.tap(R.id.device_confirm_button);
        app.home();
        assertEquals(Arrays.asList("DISCONNECTING null", "QUEUE_STARTED DISCONNECT_SERVICE", "QUEUE_FINISHED DISCONNECT_SERVICE",
                "DISCONNECT_BLE null", "DISCONNECTED null"), steps.subList(0, 5));
        assertFalse(app.device.isLinked());

        // the page is gone: a later fix (another device localized) leaves this device's place as it is
        Location elsewhere = new Location(LocationManager.GPS_PROVIDER);
        elsewhere.setLatitude(10);
        elsewhere.setLongitude(20);
        elsewhere.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 10_000_000_000L); // past the page's 5 s between updates
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(elsewhere);
        app.host.run(100);
        assertEquals("N 45.25, W 1.5", DeviceScreens.bee().getLatitudeString() + ", " + DeviceScreens.bee().getLongitudeString());
    }
}
