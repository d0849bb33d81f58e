package com.pridavex.bumblebeemobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the home page's scan list: one scanned device each, with its serial number, type and
 * MAC address.
 */
public class ScannerListAdapter extends BaseAdapter {

    private final Activity activity;

    /**
     * The adapter's own copy, so a scan adding devices from another thread does not change the
     * list under the ListView; refreshDevicesList takes in the new content.
     */
    private final List<GenericDevice> devices = new ArrayList<>();

    public ScannerListAdapter(Activity activity, List<GenericDevice> devices) {
        this.activity = activity;
        this.devices.addAll(devices);
    }

    public void refreshDevicesList(List<GenericDevice> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public GenericDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_scanner_device, parent, false);
        }
        GenericDevice device = getItem(position);

        TextView serial = view.findViewById(R.id.item_scanner_serial);
        TextView type = view.findViewById(R.id.item_scanner_type);
        TextView mac = view.findViewById(R.id.item_scanner_mac);

        String serialNumber = device.getSerialNumber();
        serial.setText(serialNumber != null ? activity.getString(R.string.device_sn, serialNumber) : device.getMac());
        type.setText(device instanceof BumbleBee ? ((BumbleBee) device).getBumblebeeType() : null);
        mac.setText(device.getMac());
        return view;
    }
}
