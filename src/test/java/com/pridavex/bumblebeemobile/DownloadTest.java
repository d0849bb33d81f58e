package com.pridavex.bumblebeemobile;

import android.app.Dialog;
import android.widget.ListView;

import com.pridavex.bumblebeemobile.ui.fragments.DeviceActionPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDataPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceDownloadPage;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeRecordStatusDialog;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The latest records, all records and the records of a date range, downloaded from the device into the data page;
 * a record's status; with no option ticked the page asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final DeviceScreens app = new DeviceScreens();

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void recentAllAndRange() {
        // i / 4f is float division, so the values run from 20.25 to 21.75 in steps of 0.25, with
        // the second argument going from 21 to 27.
        for (int i = 1; i <= 7; i++) {
            app.device.measure(20 + i / 4f, 20 + i);
        }
        app.open();
        app.tap(R.id.device_advanced_config_button);
        app.await(DeviceActionPage.class, 10000);
        app.tap(R.id.device_collect_data_btn);
        app.await(DeviceDownloadPage.class, 10000);

        // latest (ticked already), all, then the range of the last 30 days (the default dates)
        int[] boxes = {0, R.id.download_page_checkbox2, R.id.download_page_checkbox3};
        // One list per download, in the order of boxes.
        List<List<Float>> downloads = new ArrayList<>();
        for (int box : boxes) {
            // 0 marks the first pass, where latest is already ticked and the page is already
            // showing.
            if (box != 0) {
                app.tap(R.id.device_data_page_filter_btn);
                app.await(DeviceDownloadPage.class, 10000);
                app.tap(box);
            }
            app.tap(R.id.download_page_download_btn);
            app.await(DeviceDataPage.class, 20000);
            ListView list = app.activity.findViewById(R.id.device_data_page_list);
            List<Float> values = new ArrayList<>();
            // getCount is the adapter's count, so rows scrolled out of view are included too.
            for (int i = 0; i < list.getCount(); i++) {
                values.add(((BumbleBeeMeasures) list.getItemAtPosition(i)).getValue());
            }
            downloads.add(values);
        }
        List<Float> all = Arrays.asList(20.25f, 20.5f, 20.75f, 21f, 21.25f, 21.5f, 21.75f);
        // Latest gives the last five records (indices 2 to 6, 20.75 to 21.75); all and the 30-day
        // range both give all seven.
        assertEquals(Arrays.asList(all.subList(2, 7), all, all), downloads);

        // a record's status
        app.activity.findViewById(R.id.item_data_status_btn).performClick();
        // getLatestDialog is the most recently created dialog, here the one opened by the status
        // button.
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status instanceof BumbleBeeRecordStatusDialog && status.isShowing());
        assertTrue(Screen.texts(status.getWindow().getDecorView()).containsAll(Arrays.asList("Temperature", "Periodic")));
        // The dialog is closed before the filter button is tapped again.
        status.findViewById(R.id.sync_status_ok_btn).performClick();

        // no option ticked: the page asks for one
        app.tap(R.id.device_data_page_filter_btn);
        app.await(DeviceDownloadPage.class, 10000);
        // A tap toggles the box, so it unticks latest.
        app.tap(R.id.download_page_checkbox1);
        app.tap(R.id.download_page_download_btn);
        assertTrue(Screen.texts(app.activity).contains("Choose which records to download"));
        // The download page is still showing, so the refused download did not move to the data
        // page.
        assertTrue(app.page() instanceof DeviceDownloadPage);
    }
}
