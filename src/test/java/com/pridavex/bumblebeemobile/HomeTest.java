package com.pridavex.bumblebeemobile;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.ui.activities.HomeActivity;
import com.pridavex.host.AndroidHost;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.stubs.device.BumbleBeeDeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home lists the BumbleBees in range, empties and refills the list on each swipe, and opens the tapped one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * A new host and device pair for each test instance.
     */
    private final AndroidHost host = new AndroidHost();
    private final List<BumbleBeeDeviceStandIn> devices = Arrays.asList(
            new BumbleBeeDeviceStandIn("C0:FF:EE:00:00:01", "T0001"), new BumbleBeeDeviceStandIn("C0:FF:EE:00:00:02", "P0002"));

    @After
    public void stop() {
        host.shutdown();
        devices.forEach(BumbleBeeDeviceStandIn::powerOff);
    }

    @Test
    public void listsRefreshesAndOpensScannedDevices() {
        // the swipe's spinner ends in a view animation, which calls the refresh listener once drawn
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        devices.forEach(BumbleBeeDeviceStandIn::powerOn);
        DataManager.newInstance().storeUserId("7f1c");
        DataManager.newInstance().storeUserName("Ada Field");
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity, 20000));
        Activity home = host.top();
        ListView list = home.findViewById(R.id.scannerList);
        // The wait is on the count because home can show before the scan has listed both devices.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 20000));
        host.run(200);
        assertTrue(Screen.texts(list).containsAll(Arrays.asList(
                "SN T0001", "Temperature", "C0:FF:EE:00:00:01", "SN P0002", "Pressure", "C0:FF:EE:00:00:02")));
        assertEquals("Welcome Ada Field", ((TextView) home.findViewById(R.id.user)).getText().toString());
        // no device known yet (none connected): nothing to synchronize
        TextView synchro = home.findViewById(R.id.enter_devices_page_button);
        assertFalse(synchro.isEnabled());
        // With zero known devices the button is disabled and its label reads 0.
        assertEquals("Synchronize 0 devices", synchro.getText().toString());

        // the list as it changes: emptied by the swipe, then filled again by the scan
        List<Integer> counts = new ArrayList<>();
        // The observer is registered after the first fill, so counts holds only changes made from
        // the swipe on.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                counts.add(list.getAdapter().getCount());
            }
        });
        swipeDown(home.findViewById(R.id.scannerListLayout));
        // The wait also checks the last entry, so a halfway count such as 1 while the list refills
        // does not end it early.
        assertTrue(host.waitFor(() -> counts.contains(0) && counts.get(counts.size() - 1) == 2, 20000));
        // The first change after the swipe must be the emptied list, which shows the list is
        // cleared before any refill.
        assertEquals(0, (int) counts.get(0));
        // a later swipe, once P0002 is switched off, empties the list again and only T0001 comes back
        devices.get(1).powerOff();
        // The host runs after the power-off and before counts is cleared, so changes from that
        // power-off are not counted for the second swipe.
        host.run(500);
        // Without the clear, the 0 from the first swipe would satisfy the second wait at once.
        counts.clear();
        swipeDown(home.findViewById(R.id.scannerListLayout));
        assertTrue(host.waitFor(() -> counts.contains(0) && counts.get(counts.size() - 1) == 1, 20000));
        // The extra second gives a late P0002 entry time to appear before the count of one is
        // checked.
        host.run(1000);
        assertEquals(1, list.getAdapter().getCount());
        ShadowView.setUseRealViewAnimations(false);

        // Position 0 when the first row's serial is T0001, otherwise 1.
        int position = "T0001".equals(((GenericDevice) list.getItemAtPosition(0)).getSerialNumber()) ? 0 : 1;
        host.run(200);
        // getChildAt indexes only the visible children, so the first visible position is
        // subtracted; for example, position 1 with row 0 first visible gives child 1.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        assertTrue(host.waitFor(() -> host.top() instanceof DeviceActivity, 15000));
        assertEquals("C0:FF:EE:00:00:01", DeviceManager.newInstance().getCurrentDevice().getMac());
        assertTrue(Screen.texts(host.top()).containsAll(Arrays.asList("SN T0001", "Temperature")));
    }

    /** A finger drawn down the top of the view. */
    private void swipeDown(View view) {
        // Every event shares this down time; each event time is down plus the finger's y, so the
        // move events come at 40 ms steps.
        long down = SystemClock.uptimeMillis();
        // The finger runs down the horizontal centre of the view.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Sixteen moves, at y 40 to 640 in steps of 40, drag the finger 630 px down from its start
        // at y 10.
        for (int y = 40; y <= 640; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at y 640 at down + 700 ms, after the last move at down + 640.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 640, 0));
    }
}
