/*
 * Shows an about screen built from an XML preference resource, with the dividers between rows
 * hidden. The preferences are loaded in onCreate, not in onCreatePreferences, which is left empty.
 * Each time the fragment resumes, every stored value that belongs to a text-entry preference on
 * the screen is copied into that preference's summary, so the current value is shown under its
 * title.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pridavex.bumblebeemobile.R;

import java.util.Map;

public class DeviceAboutPage extends PreferenceFragmentCompat {
    private static final String TAG = DeviceAboutPage.class.getSimpleName();

    public static DeviceAboutPage newInstance() {
        Bundle args = new Bundle();
        DeviceAboutPage fragment = new DeviceAboutPage();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_about);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A zero-alpha colour drawable plus a divider height of zero leaves no visible line
        // between preference rows.
        setDivider(new ColorDrawable(0x00000000));
        setDividerHeight(0);
    }

    @Override
    public void onResume(){
        super.onResume();
        Map<String, ?> prefs = getPreferenceScreen().getSharedPreferences().getAll();
        // Walks every key in the screen's shared preferences. A key with no matching preference
        // makes findPreference return null, which fails the instanceof test and is skipped, as are
        // preferences that are not text entries.
        for (Map.Entry<String, ?> pref : prefs.entrySet()) {
            Preference pref_tmp =findPreference(pref.getKey());
            if (pref_tmp instanceof EditTextPreference) {
                pref_tmp.setSummary(((EditTextPreference) pref_tmp).getText());
            }
        }
    }
}
