/*
 * Drives the settings and About pages through DeviceScreens and checks what they show against the
 * device's memory. Each step reaches a page by tapping, waits for that page's class, then finds a
 * preference row by scrolling to it and matching its title. Values are read back either from a
 * preference summary or as bytes at a memory address of app.device. The steps share one session
 * and run in a fixed order: the wake-up period is saved first, then the activation flag is
 * toggled, and About is opened last from the settings page.
 */
package com.pridavex.bumblebeemobile;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.pridavex.bumblebeemobile.ui.fragments.DeviceAboutPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceActionPage;
import com.pridavex.bumblebeemobile.ui.fragments.DeviceSettingPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static com.pridavex.library.modules.bumblebee.model.BumbleBeeMemMapping.PARAMS_ADDRESS_FLAG_DEVICE_NOT_ACTIVATED;
import static com.pridavex.library.modules.bumblebee.model.BumbleBeeMemMapping.PARAMS_ADDRESS_PERIODIC_WAKE_UP_PERIOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On the settings page rows that are not sent are read-only, a new wake-up period is saved to the device, the
 * activation box activates and deactivates it, and the About page shows the versions read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Gives the test its host, activity, current page and device; stop closes it after each test.
     */
    private final DeviceScreens app = new DeviceScreens();

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void periodActivationAndAbout() {
        app.open();
        app.tap(R.id.device_advanced_config_button);
        app.await(DeviceActionPage.class, 10000);
        app.tap(R.id.device_configure_btn);
        app.await(DeviceSettingPage.class, 10000);
        assertEquals("0 h 10 min", summary("wake_up_period"));
        // rows that Save does not send are read-only: a tap opens no editor
        for (String unsent : new String[]{"join_max_retry", "channel_0_gain"}) {
            // The row is clicked rather than the preference, so the click goes through the list as
            // a tap would. The 100 ms of host work lets any dialog fragment be added before the
            // check.
            row(unsent).performClick();
            app.host.run(100);
            // The key is the assertion message, so a failure names the row that opened an editor.
            assertTrue(unsent, app.activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
        }

        // wake-up period 1 h 30 min, saved: written to the device, and the settings page again
        row("wake_up_period").performClick();
        app.host.run(100);
        // The number pickers sit in the dialog of the fragment found by tag. Setting 1 and 30 and
        // then pressing the positive button commits them to the preference.
        PreferenceDialogFragmentCompat period = (PreferenceDialogFragmentCompat) app.activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        ((NumberPicker) period.getDialog().findViewById(R.id.setting_page_wake_up_period_hour)).setValue(1);
        ((NumberPicker) period.getDialog().findViewById(R.id.setting_page_wake_up_period_minute)).setValue(30);
        ((AlertDialog) period.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.run(100);
        assertEquals("1 h 30 min", summary("wake_up_period"));
        // The page before saving is kept so the wait below can tell it apart from the new
        // DeviceSettingPage instance that is resumed after the save.
        Fragment edited = app.page();
        row("save").performClick();
        assertTrue(app.host.waitFor(() -> app.page() instanceof DeviceSettingPage && app.page() != edited && app.page().isResumed(), 15000));
        // Reads four bytes at the wake-up period address, little-endian: 1 h 30 min is 1 × 3600 +
        // 30 × 60 = 5400 seconds.
        assertEquals(5400, ByteBuffer.wrap(app.device.read(PARAMS_ADDRESS_PERIODIC_WAKE_UP_PERIOD, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals("1 h 30 min", summary("wake_up_period"));

        // the activation box: activated, then back to deep sleep
        for (String state : new String[]{"Activated", "Deep sleep"}) {
            row("flag_device_activated").findViewById(R.id.pref_checkbox).performClick();
            assertTrue(state, app.host.waitFor(() -> state.equals(summary("flag_device_activated")), 10000));
            // The address holds a not-activated flag, so Activated reads 0 and Deep sleep reads 1.
            // Each click toggles the box from the state the previous round left.
            assertEquals(state.equals("Activated") ? 0 : 1, app.device.read(PARAMS_ADDRESS_FLAG_DEVICE_NOT_ACTIVATED, 1)[0]);
        }

        // About: the versions the device gave
        row("about").performClick();
        app.await(DeviceAboutPage.class, 10000);
        for (String[] shown : new String[][]{{"key_fw_version", "Firmware version", "3.1.2"}, {"key_hw_version", "Hardware version", "B2"},
                {"key_bl_version", "Bootloader version", "2.0.1"}, {"key_lora_rssi", "LoRa RSSI", "-97"}, {"key_battery_conso", "Battery consumption", "0"}}) {
            // Screen.texts on the row lists the title and then the value, depth first, for example
            // Firmware version then 3.1.2; an empty text would be left out.
            assertEquals(Arrays.asList(shown[1], shown[2]), Screen.texts(row(shown[0])));
        }
    }

    /**
     * Returns the summary of the preference with this key on the current page, or null when it has
     * none. The cast fails if the current page is not a preference page.
     */
    private String summary(String key) {
        CharSequence summary = ((PreferenceFragmentCompat) app.page()).findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** The shown row of the preference, scrolled to. */
    private View row(String key) {
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) app.page();
        page.scrollToPreference(key);
        // The 200 ms of host work lets the list lay out the scrolled-to row before it is searched.
        app.host.run(200);
        // withText finds the title's text view. Climbing parents until the list view is the parent
        // yields the whole row, whose views also hold the summary and the checkbox.
        View view = Screen.withText(page.getListView(), page.findPreference(key).getTitle().toString());
        while (view.getParent() != page.getListView()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
