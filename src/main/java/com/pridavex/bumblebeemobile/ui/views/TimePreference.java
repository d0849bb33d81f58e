package com.pridavex.bumblebeemobile.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Stores a time as a string persisted on every change, with helpers to read one field of an
 * "HH:mm" value and to build such a value from two numbers.
 */
public class TimePreference extends DialogPreference {

    private String time;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // "00:00" is used only as the fallback for a missing persisted value; the other branch
        // takes defaultValue as it is.
        String defaultTime = defaultValue == null ? "00:00" : (String) defaultValue;
        setTime(restorePersistedValue ? getPersistedString(defaultTime) : (String) defaultValue);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
        persistString(this.time);
    }

    /**
     * Index 0 gives the hour and 1 the minute; for example, ("07:45", 1) returns 45. Any failure,
     * such as a missing part or a non-numeric part, prints the stack trace and returns 0.
     */
    public int parseTime(String time,int index) {
        try {
            String[] splits = time.split(":");
            return Integer.parseInt(splits[index]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String formatTime(int hour,int min) {
        // Pads each part to at least two digits: (7, 5) gives "07:05", while values above 99 keep
        // all their digits.
        return String.format("%02d", hour) + ":" + String.format("%02d", min);
    }
}
