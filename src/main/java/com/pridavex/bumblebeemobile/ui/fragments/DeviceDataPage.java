/*
 * Displays stored measurements of the currently selected BumbleBee device in a list, with a header
 * styled by device type. onCreate runs first: it looks up the device by the current MAC to read
 * its type, and copies up to the five newest measures from DataManager into the measures field.
 * onCreateView then uses the type to set header visibility and colour, and builds the list adapter
 * over DataManager's full measure list. The filter button opens the download page of
 * DeviceActivity.
 */
package com.pridavex.bumblebeemobile.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.adapter.DataListAdapter;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDataPage extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(DeviceDataPage.class);

    private static final String TAG = DeviceDataPage.class.getSimpleName();

    /**
     * Static fields, so every instance of this page uses the same DeviceManager and DataManager
     * obtained at class load.
     */
    private static final DeviceManager deviceManager = DeviceManager.newInstance();

    private static final DataManager dataManager = DataManager.newInstance();

    private final List<BumbleBeeMeasures> measures = new ArrayList<>();

    private String deviceType = "";

    public static DeviceDataPage newInstance(){
        Bundle args = new Bundle();
        DeviceDataPage fragment = new DeviceDataPage();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getTAG(){
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mac = deviceManager.getCurrentDevice().getMac();
        // The cast assumes the device stored under the current MAC is a BumbleBee.
        BumbleBee currentDevice = (BumbleBee) deviceManager.getDevices().get(mac);
        deviceType = currentDevice.getBumblebeeType();
        int measureNum = dataManager.getMeasures().size();
        // Keeps at most the five newest entries. With 8 stored measures the loop copies indices 3
        // to 7. With 5 or fewer, all of them are copied in order.
        if(measureNum <= 5){
            measures.addAll(dataManager.getMeasures());
        }else{
            for(int i = measureNum - 5; i < measureNum; i ++){
                measures.add(dataManager.getMeasures().get(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_data, container, false);
        TextView t = view.findViewById(R.id.title_temperature_value);
        TextView time = view.findViewById(R.id.title_time);
        // Pressure shows the temperature column title over a dark-gray time header. Temperature
        // hides that column and uses a silver header. Any other type keeps the layout's defaults.
        if(deviceType.equals("Pressure")){
            t.setVisibility(View.VISIBLE);
            time.setBackgroundColor(getActivity().getColor(R.color.dark_gray));
        }else if(deviceType.equals("Temperature")){
            t.setVisibility(View.GONE);
            time.setBackgroundColor(getActivity().getColor(R.color.silver));
        }
        ListView lv = view.findViewById(R.id.device_data_page_list);
        DataListAdapter adapter = new DataListAdapter(getActivity(), dataManager.getMeasures());
        lv.setAdapter(adapter);
        Button btn = view.findViewById(R.id.device_data_page_filter_btn);
        btn.setOnClickListener(new OnClickListenerImpl());
        return view;
    }

    /**
     * Every tap on the filter button opens the download page. The listener holds no state of its
     * own.
     */
    private class OnClickListenerImpl implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            DeviceActivity.enterDownloadPage();
        }
    }


}
