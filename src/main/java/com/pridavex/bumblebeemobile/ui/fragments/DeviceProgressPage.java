package com.pridavex.bumblebeemobile.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.model.device.GenericDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress screen for one step of the work with the device: connecting (0, which asks for the BLE
 * connection to the current device), the BLE link coming up (1), reading (2) and writing (3) the
 * settings, reading the about values (4), the firmware update (5), reading the last record (6)
 * and downloading records (7). Steps 5 and 7 pass the percentage done as their first argument.
 * DeviceActivity ignores the back button while enableBack is false.
 */
public class DeviceProgressPage extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(DeviceProgressPage.class);

    private static final String TAG = DeviceProgressPage.class.getSimpleName();

    public static final int STEP_CONNECT = 0;

    /**
     * Text of each step, indexed by the sequence.
     */
    private static final int[] STEP_TEXTS = new int[]{
            R.string.progress_page_step_connect,
            R.string.progress_page_step_connecting,
            R.string.progress_page_step_read_settings,
            R.string.progress_page_step_write_settings,
            R.string.progress_page_step_read_about,
            R.string.progress_page_step_bootloader,
            R.string.progress_page_step_read_last_record,
            R.string.progress_page_step_download
    };

    private static final DeviceManager deviceManager = DeviceManager.newInstance();

    private int sequence;
    private boolean enableBack;
    private int[] args;

    public static DeviceProgressPage newInstance(int sequence, boolean enableBack, int... args) {
        DeviceProgressPage fragment = new DeviceProgressPage();
        Bundle bundle = new Bundle();
        bundle.putInt("sequence", sequence);
        bundle.putBoolean("enable_back", enableBack);
        bundle.putIntArray("args", args);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static String getTAG() {
        return TAG;
    }

    public boolean isEnableBack() {
        return enableBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        sequence = arguments.getInt("sequence");
        enableBack = arguments.getBoolean("enable_back");
        args = arguments.getIntArray("args");

        // The connect step asks once for the connection to the device chosen on the home page;
        // a restored page does not ask again.
        if (sequence == STEP_CONNECT && savedInstanceState == null) {
            GenericDevice device = deviceManager.getCurrentDevice();
            if (device != null) {
                logger.info("Connect to {}", device.getMac());
                BumbleBeeActions.connect(device.getMac());
            } else {
                logger.error("No current device to connect to");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_progress, container, false);

        ImageView loadingIv = view.findViewById(R.id.device_progress_page_img);
        loadingIv.startAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.anim_rotation));

        TextView stepTv = view.findViewById(R.id.device_progress_page_txt);
        if (sequence >= 0 && sequence < STEP_TEXTS.length) {
            stepTv.setText(STEP_TEXTS[sequence]);
        }

        ProgressBar progressBar = view.findViewById(R.id.device_progress_page_bar);
        TextView percentTv = view.findViewById(R.id.device_progress_page_percent);
        if (args != null && args.length > 0) {
            progressBar.setProgress(args[0]);
            percentTv.setText(getString(R.string.percentage, args[0]));
            progressBar.setVisibility(View.VISIBLE);
            percentTv.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            percentTv.setVisibility(View.GONE);
        }
        return view;
    }
}
