/*
 * Keeps its own copy of the device list, which refreshDevicesList replaces as a whole, and draws
 * one row per device. The page gives two listeners that every row shares, so getView stores the
 * row position in each button's tag and the listener maps the click back through getItem. A tag
 * matches the list content at bind time and can point at a different device after a refresh.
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
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the synchro page: one known device each, with its serial number, type and what is
 * still to send (photo, location, records), a sync button and a status button. Both buttons
 * carry the row position as their tag, which the page's listeners read.
 */
public class SynchroListAdapter extends BaseAdapter {

    private final Activity activity;

    /**
     * A private copy, so the caller's list can change without touching the rows until
     * refreshDevicesList is called.
     */
    private final List<GenericDevice> devices = new ArrayList<>();

    /**
     * One instance serves every row's sync button; the clicked row is found from the button's tag.
     */
    private final View.OnClickListener syncListener;

    private final View.OnClickListener statusListener;

    public SynchroListAdapter(Activity activity, List<GenericDevice> devices,
                              View.OnClickListener syncListener, View.OnClickListener statusListener) {
        this.activity = activity;
        this.devices.addAll(devices);
        this.syncListener = syncListener;
        this.statusListener = statusListener;
    }

    /**
     * Clears and refills the copy, then notifies, so the ListView redraws from the new content.
     */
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
        // Position as id, so ids change when the list is refreshed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_synchro_device, parent, false);
        }
        GenericDevice device = getItem(position);

        TextView serial = view.findViewById(R.id.item_synchro_serial);
        TextView type = view.findViewById(R.id.item_synchro_type);
        TextView state = view.findViewById(R.id.item_synchro_state);
        Button syncBtn = view.findViewById(R.id.item_synchro_sync_btn);
        Button statusBtn = view.findViewById(R.id.item_synchro_status_btn);

        String serialNumber = device.getSerialNumber();
        // A device without a serial number shows its MAC in the serial field.
        serial.setText(serialNumber != null ? activity.getString(R.string.device_sn, serialNumber) : device.getMac());
        if (device instanceof BumbleBee) {
            BumbleBee bumbleBee = (BumbleBee) device;
            type.setText(bumbleBee.getBumblebeeType());
            // All three must hold. For example, a photo and location already uploaded with 3
            // suspended measures still shows the orange "to sync" text with the count 3.
            boolean allSynchronized = bumbleBee.isPhotoUploaded() && bumbleBee.isLocationUploaded()
                    && bumbleBee.getSuspendMeasures().size() == 0;
            if (allSynchronized) {
                state.setText(R.string.sync_page_item_synchronized);
                state.setTextColor(activity.getColor(R.color.green));
            } else {
                // The count of suspended measures fills the format argument of the string.
                state.setText(activity.getString(R.string.sync_page_item_to_sync, bumbleBee.getSuspendMeasures().size()));
                state.setTextColor(activity.getColor(R.color.orange_pridavex));
            }
        } else {
            // Both texts are cleared so a recycled row does not keep the previous device's type or
            // state.
            type.setText(null);
            state.setText(null);
        }

        // The tag is the boxed row position that the shared listeners read to find the device.
        syncBtn.setTag(position);
        syncBtn.setOnClickListener(syncListener);
        statusBtn.setTag(position);
        statusBtn.setOnClickListener(statusListener);
        return view;
    }
}
