/*
 * A dialog for NumberPreference with two forms chosen by key: "wake_up_period" uses hour and
 * minute pickers and stores total minutes, and "nb_per_period" uses one picker from 1 to 288.
 * onCreate reads the key, onBindDialogView loads the current number and sets up the pickers, and
 * onDialogClosed writes the selection back on a positive result. The key and number are static, so
 * all instances share them and the most recently created or bound dialog wins.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.ui.views.NumberPreference;

public class NumberPreferenceDialog extends PreferenceDialogFragmentCompat {

    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;
    private NumberPicker numberPicker = null;

    /**
     * Static: it holds the key of the last dialog whose onCreate ran.
     */
    private static String key;
    /**
     * Keeps the value from an earlier bind if the current preference is not a NumberPreference.
     */
    private static Integer number = null;

    public static NumberPreferenceDialog newInstance(String key) {
        NumberPreferenceDialog fragment = new NumberPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        key = (String) getArguments().get("key");
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // The base class inflates the preference's own dialog layout, which must contain the
        // picker ids used below.
        return super.onCreateDialogView(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        DialogPreference preference = getPreference();
        if (preference instanceof NumberPreference) {
            number = ((NumberPreference) preference).getNumber();
        }
        if (number != null) {
            // With any other key no picker is bound, and onDialogClosed keeps the preference's
            // default number.
            if (key.equals("wake_up_period")) {
                bindPeriodDialog(view);
            } else if (key.equals("nb_per_period")) {
                bindNumberDialog(view);
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int selectedVal;
            DialogPreference preference = getPreference();
            if (preference instanceof NumberPreference) {
                NumberPreference numberPreference = (NumberPreference) preference;
                // The default number is used when the key matches neither case.
                selectedVal = numberPreference.getDefaultNumber();
                switch (key) {
                    case "wake_up_period":
                        // For example, 2 hours and 30 minutes give 150. An hour of 24 gives 1440,
                        // because its minutes are forced to 0.
                        selectedVal = (hourPicker.getValue() * 60) + minutePicker.getValue();
                        break;

                    case "nb_per_period":
                        selectedVal = numberPicker.getValue();
                        break;
                }
                // Both pickers have non-negative minimums, so -1 can only come from
                // getDefaultNumber().
                if (selectedVal == -1) {
                    throw new IllegalStateException("Number change error");
                }
                numberPreference.setNumber(selectedVal);
            }
        }
    }

    private void bindPeriodDialog(View view) {
        hourPicker = view.findViewById(R.id.setting_page_wake_up_period_hour);
        hourPicker.setMinValue(0);
        // Hours range from 0 to 24, and 24 is only allowed with zero minutes.
        hourPicker.setMaxValue(24);
        minutePicker = view.findViewById(R.id.setting_page_wake_up_period_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        if (hourPicker == null || minutePicker == null) {
            throw new IllegalStateException("Dialog view must contain a NumberPicker with id 'setting_page_wake_up_period_hour' and a NumberPicker with id 'setting_page_wake_up_period_minute' ");
        }

        // For example, 1440 gives hour 24 with minutes locked at 0, and 95 gives 1 hour and 35
        // minutes.
        if ((number / 60) == 24) {
            hourPicker.setValue(24);
            minutePicker.setValue(0);
            minutePicker.setEnabled(false);
        } else {
            hourPicker.setValue((int) (number / 60));
            minutePicker.setValue(number % 60);
        }

        // Choosing 24 forces minutes to 0 and disables that picker. Any other hour enables it
        // again.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (newVal == 24) {
                    hourPicker.setValue(24);
                    minutePicker.setValue(0);
                    minutePicker.setEnabled(false);
                } else {
                    minutePicker.setEnabled(true);
                }
            }
        });
    }

    private void bindNumberDialog(View view) {
        numberPicker =view.findViewById(R.id.setting_page_number_picker);
        numberPicker.setMinValue(1);
        // The allowed count runs from 1 to 288.
        numberPicker.setMaxValue(288);

        if (key.equals("nb_per_period")) {
            if(numberPicker == null){
                throw new IllegalStateException("Dialog view must contain a NumberPicker with id 'setting_page_number_picker' ");
            }
        }

        // The stored number is unboxed into the picker.
        numberPicker.setValue(number);
    }
}
