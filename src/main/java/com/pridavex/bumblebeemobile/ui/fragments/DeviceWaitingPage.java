/*
 * Shows a rotating image and a step message, and in the preparing step waits before the activity
 * moves on to its progress page. newInstance stores the step in the arguments, onCreate reads it,
 * and onCreateView applies it through onExecution. The wait depends on DataManager.scanStartTime,
 * and onDestroyView cancels any pending move.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;

public class DeviceWaitingPage extends Fragment {

    private static final String TAG = "DeviceWaitingPage";

    public static final int STEP_PREPARE = 0;
    public static final int STEP_DISCONNECTING = 1;
    /**
     * CONN_DELAY is the total wait measured from the scan start, and DEFAULT_CONN_DELAY is the
     * shortest wait used.
     */
    private static final long CONN_DELAY = 5000;
    private static final long DEFAULT_CONN_DELAY = 1500;

    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread.
     */
    private final Handler mHandler = new Handler(App.getContext().getMainLooper());
    private TextView stepTv;
    private int step = STEP_PREPARE;

    public DeviceWaitingPage() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceWaitingPage.
     */
    public static DeviceWaitingPage newInstance(int step) {
        DeviceWaitingPage fragment = new DeviceWaitingPage();
        Bundle args = new Bundle();
        args.putInt("step", step);
        fragment.setArguments(args);
        return fragment;
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "step" argument must be present, which newInstance ensures. A fragment built with
        // the empty constructor and no arguments would fail here.
        step = (int) getArguments().get("step");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_waiting, container, false);

        ImageView loadingIv = view.findViewById(R.id.device_loading_page_img);
        loadingIv.startAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.anim_rotation));
        stepTv = view.findViewById(R.id.device_loading_page_txt);
        onExecution(step);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing every callback cancels a pending enterProgressPage, so the activity does not
        // move on after this view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void onExecution(int step) {
        switch (step) {
            case STEP_PREPARE:
                stepTv.setText(R.string.waiting_page_prepare_txt);
                long delay = DEFAULT_CONN_DELAY;
                // A scanStartTime of 0 means no scan start is recorded, and the default delay is
                // kept.
                if (DataManager.scanStartTime != 0) {
                    // Wait for the rest of the connection delay since the scan started, but at least the default delay
                    delay = CONN_DELAY - (System.currentTimeMillis() - DataManager.scanStartTime);
                    if (delay < DEFAULT_CONN_DELAY) delay = DEFAULT_CONN_DELAY;
                    // The start time is reset, so a later visit uses the default delay unless a
                    // new scan records a time again.
                    DataManager.scanStartTime = 0;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceActivity.enterProgressPage(0,true);
                    }
                }, delay);
                break;

            case STEP_DISCONNECTING:
                // This step only changes the text and schedules no navigation.
                stepTv.setText(R.string.waiting_page_disconnecting_txt);
                break;

            default:
                break;
        }
    }
}
