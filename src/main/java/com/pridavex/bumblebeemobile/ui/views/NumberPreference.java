package com.pridavex.bumblebeemobile.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.pridavex.bumblebeemobile.R;

/**
 * Holds an integer preference that is written through persistInt on every change and shown with a
 * dialog layout chosen by key. getPeriodString formats the number as hours and minutes, treating
 * it as a count of minutes.
 */
public class NumberPreference extends DialogPreference {

    private int defaultNumber;

    private int number;

    private static final int RES_WAKE_UP_PERIOD = R.layout.content_dialog_pref_numberpicker_1;

    private static final int RES_NB_PER_PERIOD = R.layout.content_dialog_pref_numberpicker;

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Falls back to 0 when the default attribute has no integer value.
        return a.getInt(index,0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // defaultNumber is -1 when there is no default, and the persisted lookup below then falls
        // back to -1.
        defaultNumber = defaultValue == null ? -1 : (int)defaultValue;
        // Either branch goes through setNumber, so the chosen value is also written back to
        // storage.
        setNumber(restorePersistedValue ? getPersistedInt(defaultNumber) : (int)defaultValue);
    }

    @Override
    public int getDialogLayoutResource() {
        // The keys "wake_up_period" and "nb_per_period" select their own layouts; any other key
        // uses the layout the base class provides.
        return getKey().equals("wake_up_period") ? RES_WAKE_UP_PERIOD : (getKey().equals("nb_per_period") ? RES_NB_PER_PERIOD : super.getDialogLayoutResource());
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        persistInt(this.number);
    }

    public int getDefaultNumber() {
        return defaultNumber;
    }

    public String getPeriodString() {
        // Integer division and remainder by 60: 135 gives "2 h 15 min", and 45 gives "0 h 45 min".
        return (number / 60) + " h " + (number % 60) + " min";
    }
}
