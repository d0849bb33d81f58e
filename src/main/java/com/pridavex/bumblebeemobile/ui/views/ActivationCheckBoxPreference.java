/*
 * Shows a checkbox that mirrors the app-wide "flag_device_activated" flag each time it is bound,
 * and turns user taps into ACTIVATE_DEVICE or DEACTIVATE_DEVICE processes for the current device's
 * MAC. The checkbox listener is detached while the stored state is applied and reattached
 * afterwards, so binding alone never sends a command.
 */
package com.pridavex.bumblebeemobile.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationCheckBoxPreference extends CheckBoxPreference {

    private static final Logger logger = LoggerFactory.getLogger(ActivationCheckBoxPreference.class);

    /**
     * One static DeviceManager serves every instance; the current device is read when the box is
     * tapped, not when the view is bound.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();

    public ActivationCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);


        // Reads the default shared preferences rather than this preference's own persisted value,
        // and treats a missing key as not activated.
        boolean available = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("flag_device_activated",false);
        CheckBox checkBox = (CheckBox) holder.findViewById(R.id.pref_checkbox);
        // A recycled view can still hold the listener from an earlier bind, and the setChecked
        // calls below would fire it and send a command.
        checkBox.setOnCheckedChangeListener(null);
        if(available) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // The box already holds this state, so CompoundButton does not notify the
                    // listener again and this does not loop.
                    buttonView.setChecked(true);
                    BumbleBeeActions.startProcess(deviceManager.getCurrentDevice().getMac(), "ACTIVATE_DEVICE");
                } else {
                    buttonView.setChecked(false);
                    BumbleBeeActions.startProcess(deviceManager.getCurrentDevice().getMac(), "DEACTIVATE_DEVICE");
                }
            }
        });
    }
}
