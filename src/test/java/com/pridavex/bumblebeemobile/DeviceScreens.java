package com.pridavex.bumblebeemobile;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.ui.activities.HomeActivity;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDetailPage;
import com.pridavex.host.AndroidHost;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.stubs.device.BumbleBeeDeviceStandIn;

import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests of the device pages: the app started from MainActivity with a signed-in user, a BumbleBee in range
 * (a phone with its storage mounted), and the device opened as its user does: home list → tap → waiting and
 * progress pages → detail page.
 */
final class DeviceScreens {

    static final String MAC = "C0:FF:EE:00:00:01";

    final AndroidHost host = new AndroidHost();
    final BumbleBeeDeviceStandIn device = new BumbleBeeDeviceStandIn(MAC, "T0001");
    AppCompatActivity activity;

    /** Starts the app and opens the device; returns once its detail page shows. */
    DeviceScreens open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device.powerOn();
        DataManager.newInstance().storeUserId("7f1c");
        DataManager.newInstance().storeUserName("Ada Field");
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity
                && ((ListView) host.top().findViewById(R.id.scannerList)).getAdapter().getCount() == 1, 20000));
        host.run(200);
        ListView list = host.top().findViewById(R.id.scannerList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(host.waitFor(() -> host.top() instanceof DeviceActivity, 15000));
        activity = (AppCompatActivity) host.top();
        await(DeviceDetailPage.class, 60000);
        return this;
    }

    /** The page shown in the device activity. */
    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    /** Works as the host until the page shows (and is drawn). */
    <T extends Fragment> T await(Class<T> page, long millis) {
        assertTrue(page.getSimpleName() + " expected, " + page() + " shown", host.waitFor(() -> page.isInstance(page()), millis));
        host.run(100);
        return page.cast(page());
    }

    /** Taps the shown view. */
    void tap(int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        host.run(100);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Works as the host until the device page has closed and home shows, with the page's result. */
    HomeActivity home() {
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity, 15000));
        host.run(100);
        return (HomeActivity) host.top();
    }

    /** The device as the app holds it. */
    static BumbleBee bee() {
        return (BumbleBee) DeviceManager.newInstance().getDevices().get(MAC);
    }

    void close() {
        host.shutdown();
        device.powerOff();
    }
}
