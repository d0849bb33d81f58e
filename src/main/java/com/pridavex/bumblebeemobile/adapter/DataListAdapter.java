/*
 * Turns the downloaded measures into ListView rows. The constructor reads the current device's
 * type once from the shared DeviceManager, and getView uses that saved type to choose pressure or
 * temperature formatting for every row. The measures list is kept as passed, not copied, so
 * changes to it show only after the owner calls notifyDataSetChanged.
 */
package com.pridavex.bumblebeemobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.ui.views.BumbleBeeRecordStatusDialog;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Rows of the data page: one downloaded record each, with its time, value, the sensor temperature
 * for a pressure device, and a button that opens the record's status dialog.
 */
public class DataListAdapter extends BaseAdapter {

    /**
     * Always three decimals: a value of 2.0 shows as 2.000 and 0.5 as 0.500.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");

    private static final DeviceManager deviceManager = DeviceManager.newInstance();

    private final Activity activity;

    private final List<BumbleBeeMeasures> measures;

    /**
     * Type of the current device, as the data page reads it; null when the device is not known.
     */
    private String deviceType = null;

    public DataListAdapter(Activity activity, List<BumbleBeeMeasures> measures) {
        this.activity = activity;
        this.measures = measures;
        // The type comes from the device map entry keyed by the current device's MAC, not from the
        // current device object. If there is no current device, no map entry, or the entry is not
        // a BumbleBee, deviceType stays null and every row is formatted as temperature.
        GenericDevice current = deviceManager.getCurrentDevice();
        if (current != null) {
            GenericDevice device = deviceManager.getDevices().get(current.getMac());
            if (device instanceof BumbleBee) {
                deviceType = ((BumbleBee) device).getBumblebeeType();
            }
        }
    }

    @Override
    public int getCount() {
        return measures.size();
    }

    @Override
    public BumbleBeeMeasures getItem(int position) {
        return measures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when one is given and inflates a new row only otherwise.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_data_record, parent, false);
        }
        final BumbleBeeMeasures measure = getItem(position);

        TextView time = view.findViewById(R.id.item_data_time);
        TextView value = view.findViewById(R.id.item_data_value);
        TextView temperature = view.findViewById(R.id.item_data_temperature);
        Button status = view.findViewById(R.id.item_data_status_btn);

        time.setText(measure.getTime());
        // A measure with no value shows "-" in the value field.
        String formatted = measure.getValue() != null ? decimalFormat.format(measure.getValue()) : "-";
        // The constant comes first, so a null deviceType falls to the temperature branch without a
        // null check; the match is case-sensitive.
        if ("Pressure".equals(deviceType)) {
            value.setText(activity.getString(R.string.device_unit_P, formatted));
            temperature.setText(activity.getString(R.string.device_unit_T, String.valueOf(measure.getTemperature())));
            // Visibility is set in both branches because a recycled row keeps whatever visibility
            // its previous measure left on it.
            temperature.setVisibility(View.VISIBLE);
        } else {
            value.setText(activity.getString(R.string.device_unit_T, formatted));
            temperature.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind and captures the final measure, so a recycled row
        // opens the dialog for the record it shows now.
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BumbleBeeRecordStatusDialog(activity, measure).show();
            }
        });
        return view;
    }
}
