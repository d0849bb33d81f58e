package com.pridavex.bumblebeemobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.ui.activities.HomeActivity;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDetailPage;
import com.pridavex.host.AndroidHost;
import com.pridavex.orbitrack.library.database.StaticDataModule;
import com.pridavex.stubs.device.BumbleBeeDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A tapped device is connected through the waiting and progress pages, then its detail page shows what it holds. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final AndroidHost host = new AndroidHost();
    private final BumbleBeeDeviceStandIn device = new BumbleBeeDeviceStandIn("C0:FF:EE:00:00:01", "T0001");

    @After
    public void stop() {
        host.shutdown();
        device.powerOff();
    }

    @Test
    public void connectsAndShowsTheDeviceDetails() throws Exception {
        // The detail page must later show this 23.25 reading as "23.250 °C", with three decimals.
        device.powerOn().measure(23.25f, 19);
        // The user id and name are stored before launch, so the app finds them when it starts.
        DataManager.newInstance().storeUserId("7f1c");
        DataManager.newInstance().storeUserName("Ada Field");
        host.launch();
        // The wait also checks the adapter count, not only the activity, because home can show
        // before the scan has added the device; the limit is 20000 ms.
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity
                && ((ListView) host.top().findViewById(R.id.scannerList)).getAdapter().getCount() == 1, 20000));
        ListView list = host.top().findViewById(R.id.scannerList);
        // Running the host first lets the list lay out its row, so getChildAt(0) returns a view
        // instead of null.
        host.run(200);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(host.waitFor(() -> host.top() instanceof DeviceActivity, 15000));
        // The activity is captured once so the lambdas below keep checking this same
        // DeviceActivity.
        Activity page = host.top();

        // the pages the connection goes through, each as it is created
        List<String> steps = new ArrayList<>(Screen.texts(page.findViewById(R.id.fragments_container)));
        ((AppCompatActivity) page).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle state) {
                // A created view that holds neither id adds nothing; one that holds both adds the
                // loading text and then the progress text.
                for (int id : new int[]{R.id.device_loading_page_txt, R.id.device_progress_page_txt}) {
                    if (v.findViewById(id) != null) {
                        steps.add(((TextView) v.findViewById(id)).getText().toString());
                    }
                }
            }
        }, false);
        // The limit is 60 s because the connection goes through every step listed below before the
        // detail page replaces them.
        assertTrue(host.waitFor(() -> ((AppCompatActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.fragments_container) instanceof DeviceDetailPage, 60000));
        // A short run after the page appears lets it fill in its values before they are read.
        host.run(200);
        // The first entry comes from the container's texts read before the callback was
        // registered; the other five come from later page creations. Exactly six entries means no
        // step was skipped or shown twice.
        assertEquals(Arrays.asList("Preparing the connection…", "Looking for the device…", "Connecting to the device…",
                "Reading the settings…", "Reading the device information…", "Reading the last record…"), steps);

        assertEquals("Connected", text(page, R.id.device_header_connection_state));
        assertEquals("Last temperature", text(page, R.id.device_page_last_value_title));
        assertEquals("23.250 °C", text(page, R.id.device_page_last_value));
        assertEquals(View.GONE, page.findViewById(R.id.device_page_battery_config_status).getVisibility());
        assertEquals("-97 dBm", text(page, R.id.device_page_signal_value));
        assertEquals("No", text(page, R.id.device_page_activation_value));
        assertEquals("10 min", text(page, R.id.device_page_period_value));
        // the connected device is kept across starts
        assertNotNull(StaticDataModule.getSingleStaticData("bumblebee_status", "C0:FF:EE:00:00:01"));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on the page.
     */
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
