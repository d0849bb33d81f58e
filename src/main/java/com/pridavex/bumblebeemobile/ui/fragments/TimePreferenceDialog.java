/*
 * A dialog for TimePreference that shows a 24-hour TimePicker built in code. onBindDialogView
 * splits the stored time into hour and minute with parseTime. On a positive close, onDialogClosed
 * formats the picker values with formatTime and stores them through setTime.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.pridavex.bumblebeemobile.ui.views.TimePreference;

public class TimePreferenceDialog extends PreferenceDialogFragmentCompat{

    private TimePicker timePicker = null;

    public static TimePreferenceDialog newInstance(String key) {
        TimePreferenceDialog fragment = new TimePreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // The picker is created in code instead of from a layout and kept in a field, so bind and
        // close read the same instance.
        timePicker = new TimePicker(context);
        return (timePicker);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        DialogPreference preference = getPreference();
        String time = null;
        // If the preference is not a TimePreference or has no time, the picker keeps its default
        // values and clock mode.
        if(preference instanceof  TimePreference) time = ((TimePreference) getPreference()).getTime();
        if(time!=null){
            // parseTime is called with index 0 for the hour and 1 for the minute of the same
            // string.
            int hour =  ((TimePreference)preference).parseTime(time,0);
            int minute =  ((TimePreference)preference).parseTime(time,1);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult){
            // The picker values are read before the type check, but they are stored only when the
            // preference is a TimePreference.
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            DialogPreference preference = getPreference();
            if(preference instanceof  TimePreference){
                TimePreference timePreference = ((TimePreference) preference);
                String timeStr = timePreference.formatTime(hour,minute);
                timePreference.setTime(timeStr);
            }
        }
    }
}
