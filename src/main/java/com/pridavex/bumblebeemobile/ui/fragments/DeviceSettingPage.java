/*
 * Shows and edits the settings of the device currently selected in the shared DeviceManager, using
 * the default SharedPreferences and the screen declared in R.xml.preference_setting. onCreate
 * stores the device mac in a static field, sets the first summaries and wires the "about" and
 * "save" entries. onResume refreshes summaries from every stored value and then registers this
 * page as a change listener, which onPause removes again. Each change sets the static
 * settingChanged flag. "save" sends a WRITE_SETTINGS process built from the stored values only
 * while that flag is set, and clears it afterwards. Number and time preferences open the custom
 * dialogs of this package.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.ui.views.NumberPreference;
import com.pridavex.bumblebeemobile.ui.views.TimePreference;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeSettings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSettingPage extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSettingPage.class);

    private static final String TAG = DeviceSettingPage.class.getSimpleName();

    /**
     * Static, so every instance of the page shares it; onCreate sets it from the current device,
     * and it is then used as the key into deviceManager.getDevices() and as the target of
     * WRITE_SETTINGS.
     */
    private static String mac;
    /**
     * Held statically for the whole class; this page only reads the current device and the device
     * map from it.
     */
    private static final DeviceManager deviceManager = DeviceManager.newInstance();

    /**
     * Flag indicating if current setting has been changed
     */
    public static boolean settingChanged = false;

    /**
     * Creates a new instance of this page
     */
    public static DeviceSettingPage newInstance() {
        // The argument bundle stays empty because nothing on this page reads fragment arguments.
        DeviceSettingPage fragment = new DeviceSettingPage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The findPreference calls in onCreate and onResume rely on the keys declared in this XML.
        addPreferencesFromResource(R.xml.preference_setting);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate is what calls onCreatePreferences, so the preferences
        // exist only after this line; calling findPreference earlier would return null.
        super.onCreate(savedInstanceState);
        // getCurrentDevice() must return a device here, or this line throws before any preference
        // is wired.
        mac = deviceManager.getCurrentDevice().getMac();

        // The stored region text becomes the summary once here; later edits update it through
        // onSharedPreferenceChanged.
        final EditTextPreference region = findPreference("lora_params_region");
        region.setSummary(region.getText());
        logger.debug("LoRa Param Region: "+region.getText()+" (read from memory)");

        // If the mac has no entry in the device map, bee is null and the firmware log line is
        // skipped.
        BumbleBee bee = (BumbleBee) deviceManager.getDevices().get(mac);
        if (bee != null) {
            if (bee.getFirmwareVersion() != null)
                logger.debug("Firmware version: "+bee.getFirmwareVersion()+"\n(To Check LoRa Param Region: Z0-AS923, Z1-AU915, Z2-CN470, Z3-CN779, Z4-EU433, Z5-EU868, Z6-IN865, Z7-KR920, Z8-US915, Z9-US915_HYBRID)");
        }

        // The summary follows the stored checkbox state: the activated text when checked, the
        // deep-sleep text otherwise. The change listener has no checkbox branch, so this text is
        // set only here.
        CheckBoxPreference activated = findPreference("flag_device_activated");
        if(activated.isChecked()){
            activated.setSummary(getContext().getString(R.string.setting_page_activated));
        }else{
            activated.setSummary(getContext().getString(R.string.setting_page_deep_sleep));
        }

        // About opens only while the device is still in the map, and the click counts as handled
        // either way.
        findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (deviceManager.getDevices().get(mac) != null) {
                    DeviceActivity.enterAboutPage();
                }
                return true;
            }
        });

        findPreference("save").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // settingChanged is set by onSharedPreferenceChanged and cleared below, so an
                // unchanged screen only shows a snackbar.
                if (settingChanged) {
                    // The settings object is built from all default shared preferences plus the
                    // bumblebee type of the current device, which is cast to BumbleBee.
                    BumbleBeeSettings bumbleBeeSettings = new BumbleBeeSettings(
                            PreferenceManager.getDefaultSharedPreferences(getActivity()),
                            ((BumbleBee) deviceManager.getCurrentDevice()).getBumblebeeType()
                    );
                    BumbleBeeActions.startProcess(
                            mac,
                            "WRITE_SETTINGS",
                            bumbleBeeSettings.getParams());
                    // The flag is cleared before navigation, so a second tap with no new edit
                    // shows the snackbar instead of sending again.
                    settingChanged = false;
                    DeviceActivity.enterProgressPage(3,false);
                }else{
                    // The snackbar is anchored on the activity's content view.
                    Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content),R.string.snackbar_setting_page_no_change,Snackbar.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent divider of zero height hides the lines between preference rows.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);

    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The dialog is chosen by preference type; any other dialog preference falls back to the
        // library's default dialog.
        DialogFragment dialog = null;
        if (preference instanceof NumberPreference) {
            dialog = NumberPreferenceDialog.newInstance(preference.getKey());
        } else if (preference instanceof TimePreference) {
            dialog = TimePreferenceDialog.newInstance(preference.getKey());
        }

        if (dialog != null) {
            // PreferenceDialogFragmentCompat finds its preference through the target fragment by
            // key, so the target must be set before the dialog is shown.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set summary to be the user-description for the selected value
        Preference preference;
        // The loop walks the stored keys, not the screen. A preference with no stored value keeps
        // its XML summary. A stored key with no preference here gives null, which fails every
        // instanceof check and is skipped.
        for (Map.Entry<String,?> entry: getPreferenceScreen().getSharedPreferences().getAll().entrySet()){
            preference = findPreference(entry.getKey());

            if (preference instanceof NumberPreference) {
                NumberPreference numberPreference = (NumberPreference) preference;

                // Only these two keys get a summary. Any other NumberPreference key keeps its
                // previous one.
                switch (entry.getKey()) {
                    case "wake_up_period":
                        preference.setSummary(numberPreference.getPeriodString());
                        break;

                    case "nb_per_period":
                        preference.setSummary(String.valueOf(numberPreference.getNumber()));
                        break;
                }

            }else if(preference instanceof TimePreference){
                TimePreference time = (TimePreference) preference;
                preference.setSummary(time.getTime());
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = ((ListPreference) preference);
                preference.setSummary(listPreference.getEntry());
                // A disabled preference gets its whole title painted gray, and this is applied
                // again on each resume.
                if(!preference.isEnabled()){
                    Spannable spannable = new SpannableString(listPreference.getTitle());
                    spannable.setSpan(
                            new ForegroundColorSpan(getContext().getColor(R.color.gray)),
                            0,
                            spannable.length(),
                            0
                    );
                    preference.setTitle(spannable);
                }
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference etPreference = ((EditTextPreference) preference);
                preference.setSummary(etPreference.getText());
                if(!preference.isEnabled()){
                    Spannable wordtoSpan = new SpannableString(etPreference.getTitle());
                    wordtoSpan.setSpan(
                            new ForegroundColorSpan(getContext().getColor(R.color.gray)),
                            0,
                            wordtoSpan.length(),
                            0
                    );
                    preference.setTitle(wordtoSpan);
                }
                // For reboot_counter the summary shows the counter from the device's last measure
                // when it differs from the stored text, and the stored value is not rewritten. For
                // example, stored "3" and a measured 5 show "5". parseInt throws if the stored
                // text is not a whole number.
                if(entry.getKey().equals("reboot_counter")){
                    BumbleBee device = (BumbleBee) deviceManager.getDevices().get(mac);
                    BumbleBeeMeasures data = device.getLastMeasure();
                    if(data != null){
                        byte actualReboot = data.getRebootCounter();
                        int storedReboot = Integer.parseInt(etPreference.getText());
                        if(storedReboot != actualReboot){
                            preference.setSummary(String.valueOf(actualReboot));
                        }
                    }
                }
            }
        }

        // Listening starts only after the refresh and stops in onPause. Changes made while the
        // page is paused are caught by the next onResume loop, not by the listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Any change to a shared preference sets the flag, even for a key with no preference on
        // this screen, in which case preference is null and no summary changes.
        Preference preference = findPreference(key);
        settingChanged = true;

        // Set summary to be the user-description for the selected value
        if (preference instanceof NumberPreference) {
            NumberPreference numberPreference = (NumberPreference) preference;

            switch (key) {
                case "wake_up_period":
                    preference.setSummary(numberPreference.getPeriodString());
                    break;

                case "nb_per_period":
                    preference.setSummary(String.valueOf(numberPreference.getNumber()));
                    break;
            }
        }else if(preference instanceof TimePreference){
            TimePreference time = (TimePreference) preference;
            preference.setSummary(time.getTime());
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = ((ListPreference) preference);
            // The summary shows the entry's display text, not the raw stored value.
            preference.setSummary(listPreference.getEntry());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference etPreference = ((EditTextPreference) preference);
            preference.setSummary(etPreference.getText());
        }
    }
}
