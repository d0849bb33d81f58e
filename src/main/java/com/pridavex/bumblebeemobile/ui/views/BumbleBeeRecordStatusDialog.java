/*
 * Shows one measure's Status as text labels in a dialog that only its OK button closes. For any
 * status version other than 1, it fills validity, battery and config. For every version it fills
 * device type, wake-up mode, threshold and data-sent state. A null measure or a null status leaves
 * every label as the layout defines it. The label variables keep the layout's ids, so, for
 * example, the view held in photoStatus receives the validity text.
 */
package com.pridavex.bumblebeemobile.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

/**
 * Shows the status of a record.
 */
public class BumbleBeeRecordStatusDialog extends Dialog {

    private Context context;

    private BumbleBeeMeasures measure;

    private float width;

    public BumbleBeeRecordStatusDialog(Activity context, BumbleBeeMeasures measure) {
        super(context);
        this.context = context;
        this.measure = measure;
        this.width = ViewUtils.getWindowDimensions(context)[0] * 0.8f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.content_dialog_record_status,null);
        setContentView(dialogView,new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);

        // Dialog.findViewById searches the content view set above, so these lookups find views in
        // the inflated layout.
        TextView photoStatus = (TextView)findViewById(R.id.sync_status_photo_value);
        TextView locationStatus = (TextView)findViewById(R.id.sync_status_location_value);
        TextView recordStatus = (TextView)findViewById(R.id.sync_status_record_value);
        TextView thresholdStatus = (TextView)findViewById(R.id.status_threshold_value);
        TextView batteryStatus = (TextView)findViewById(R.id.status_battery_error_value);
        TextView configStatus = (TextView)findViewById(R.id.status_config_error_value);
        TextView dataSentStatus = (TextView)findViewById(R.id.status_data_no_sent_value);

        if(measure != null) {
            BumbleBeeMeasures.Status status = measure.getStatus();
            if(status != null) {
                // With version 1 these three labels keep their layout text; any other value,
                // including 0 or 2, fills them.
                if(status.getVersion() != 1) {
                    // Only 0 counts as not valid; any nonzero validity, such as 1 or 5, shows the
                    // valid text.
                    if(status.getValidity() == 0) {
                        photoStatus.setText(R.string.data_page_status_data_not_valid);
                    } else {
                        photoStatus.setText(R.string.data_page_status_data_valid);
                    }
                    // The battery and config fields read 0 as no error and any other value as an
                    // error.
                    if(status.getBatteryStatus() == 0) {
                        batteryStatus.setText(R.string.data_page_status_no_battery_err);
                    } else {
                        batteryStatus.setText(R.string.data_page_status_battery_err);
                    }
                    if(status.getConfigStatus() == 0) {
                        configStatus.setText(R.string.data_page_status_no_config_err);
                    } else {
                        configStatus.setText(R.string.data_page_status_config_err);
                    }
                }
                // Three-way choice: 0 means no type, 1 means T, and anything else, such as 2, 7 or
                // a negative value, means P.
                int deviceType = status.getDeviceType();
                if(deviceType == 0) {
                    locationStatus.setText(R.string.data_page_status_no_type_defined);
                } else if (deviceType == 1) {
                    locationStatus.setText(R.string.device_type_T);
                } else {
                    locationStatus.setText(R.string.device_type_P);
                }
                // 0 means no wake-up, 1 means calendar, and every other value falls through to
                // periodic.
                int wakeUpMode = status.getWakeUpMode();
                if(wakeUpMode == 0) {
                    recordStatus.setText(R.string.data_page_status_no_wake_up);
                } else if (wakeUpMode == 1) {
                    recordStatus.setText(R.string.data_page_status_wake_up_calendar);
                } else {
                    recordStatus.setText(R.string.data_page_status_wake_up_periodic);
                }
                // 0 means no threshold error and 1 means low; any other value, for example 2,
                // means high.
                int threshold = status.getThreshold();
                if(threshold == 0) {
                    thresholdStatus.setText(R.string.data_page_status_threshold_no_err);
                } else if (threshold == 1) {
                    thresholdStatus.setText(R.string.data_page_status_threshold_low);
                } else {
                    thresholdStatus.setText(R.string.data_page_status_threshold_high);
                }
                // Here the sense is reversed from validity: 0 means the data was sent, and nonzero
                // means it was not.
                if(status.getDataSentStatus() == 0) {
                    dataSentStatus.setText(R.string.data_page_status_data_sent);
                } else {
                    dataSentStatus.setText(R.string.data_page_status_data_not_sent);
                }
            }
        }

        Button ok = (Button) findViewById(R.id.sync_status_ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
