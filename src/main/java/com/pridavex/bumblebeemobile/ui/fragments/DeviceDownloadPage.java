package com.pridavex.bumblebeemobile.ui.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.utils.DynMemUtils;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeDataOperation;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMemMapping;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download options screen. Checkboxes 1, 2 and 3 map to read options 0, 1 and 4. Only option 4
 * (checkbox 3) uses the chosen "from" and "to" dates.
 */
public class DeviceDownloadPage extends Fragment {

	private static final Logger logger = LoggerFactory.getLogger(DeviceDownloadPage.class);
	private static final String TAG = DeviceDownloadPage.class.getSimpleName();
	
	// Date format.
	private static final DateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	// Button codes.
	private static final int CODE_BUTTON_FROM = 0;
	private static final int CODE_BUTTON_TO = 1;
	private static final int CODE_BUTTON_CANCEL = 2;
	private static final int CODE_BUTTON_DOWNLOAD = 3;
	// CheckBox codes.
	private static final int CODE_CHECKBOX_1 = 0;
	private static final int CODE_CHECKBOX_2 = 1;
	private static final int CODE_CHECKBOX_3 = 2;
	// Dynamic memory addresses.
	private static final int DYN_START_ADDRESS = BumbleBeeMemMapping.FLASH_ADDRESS_DYN_DATA;
	/**
	 * Address step used around the last event. With a last event address of 1000, the default
	 * option reads from 936 (1000 - 4 * 16) to 1016 (1000 + 16).
	 */
	private static final int DYN_ADDRESS_OFFSET = BumbleBeeMemMapping.SIZE_DYN_DATA;
	
	// DataManager and DeviceManager.
	private static DataManager dataManager = DataManager.newInstance();
	private static DeviceManager deviceManager = DeviceManager.newInstance();
	
	// Check boxes.
	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private CheckBox checkBox3;
	
	// Date picker buttons.
	private Button fromBtn;
	private Button toBtn;
	// Date picker dialogs.
	private DatePickerDialog fromDateDialog;
	private DatePickerDialog toDateDialog;
	// Date.
	private Date fromDate;
	private Date toDate;
	
	/**
	 * These stay null when the device is not found or lacks a first or last measure. Option 4 then
	 * always shows the range error.
	 */
	private Date firstDate = null;
	private Date lastDate = null;
	/**
	 * Set to 23:59:59 of the current day in onCreateView, so a "to" date picked on today is not
	 * after it.
	 */
	private Date today;
	
	private BumbleBee currentBumbleBee = null;
	
	// newInstance constructor for creating fragment with arguments.
    public static DeviceDownloadPage newInstance() {
    	DeviceDownloadPage fragment = new DeviceDownloadPage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
	
    /*
	 * TAG getter.
	 */
	public static String getTAG() {
		return TAG;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the MAC address of current BumbleBee.
		String mac = deviceManager.getCurrentDevice().getMac();
		// Get the BumbleBee instance.
		currentBumbleBee = (BumbleBee) deviceManager.getDevices().get(mac);	
	
		// When no device is stored under the current MAC, firstDate and lastDate keep their null
		// defaults.
		if (currentBumbleBee != null) {
			// Get the first and last recorded BumbeBee measures.
			BumbleBeeMeasures firstMeasure = currentBumbleBee.getFirstMeasure();
			BumbleBeeMeasures lastMeasure = currentBumbleBee.getLastMeasure();
			if (firstMeasure != null && lastMeasure != null) {
				// Get the first and last recorded dates.
				firstDate = firstMeasure.getDate();
				lastDate = lastMeasure.getDate();
			}
		}
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_download, container, false);
    
        // Use the default values of current date from 30 days as starting point.
        Calendar calendar = Calendar.getInstance();
        // The default "from" date is 30 days before now. The time is then moved to 00:00:00 so
        // that whole first day is included.
        calendar.setTimeInMillis(System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 30));
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        fromDate = calendar.getTime();
        // Make the DatePickerDialog.
        fromDateDialog = new DatePickerDialog(getContext(), new OnDateSetListenerImpl(CODE_BUTTON_FROM),
        	 calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        
        // Use the default values of current date as starting point.
        calendar = Calendar.getInstance();
        // 23:59:59 closes the day. toDate and today get the same instant, so the default range
        // passes the "after today" check.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        toDate = calendar.getTime();
        today = calendar.getTime();
        // Make the DatePickerDialog.
        toDateDialog = new DatePickerDialog(getContext(), new OnDateSetListenerImpl(CODE_BUTTON_TO),
        	 calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    
        checkBox1 = (CheckBox) view.findViewById(R.id.download_page_checkbox1);
    	// This is checked before the listeners are attached below, so this preset does not fire
    	// the checkbox listener.
    	checkBox1.setChecked(true);
        checkBox2 = (CheckBox) view.findViewById(R.id.download_page_checkbox2);
        checkBox3 = (CheckBox) view.findViewById(R.id.download_page_checkbox3);
        
        checkBox1.setOnCheckedChangeListener(new OnCheckedChangedListenerImpl(CODE_CHECKBOX_1));
        checkBox2.setOnCheckedChangeListener(new OnCheckedChangedListenerImpl(CODE_CHECKBOX_2));
        checkBox3.setOnCheckedChangeListener(new OnCheckedChangedListenerImpl(CODE_CHECKBOX_3));
        
        fromBtn = (Button) view.findViewById(R.id.download_page_from_btn);
        fromBtn.setText(FORMAT.format(fromDate));
        toBtn = (Button) view.findViewById(R.id.download_page_to_btn);
        toBtn.setText(FORMAT.format(toDate));
        
        fromBtn.setOnClickListener(new OnClickListenerImpl(CODE_BUTTON_FROM));
        toBtn.setOnClickListener(new OnClickListenerImpl(CODE_BUTTON_TO));
        
        // Download button.
        Button downloadBtn = (Button) view.findViewById(R.id.download_page_download_btn);
        downloadBtn.setOnClickListener(new OnClickListenerImpl(CODE_BUTTON_DOWNLOAD));
    
        return view;
    }
	
	public void onExecution() {
		
	}
	
	/**
	 * One class serves all buttons; the code passed in selects the behaviour.
	 */
	private class OnClickListenerImpl implements View.OnClickListener {
        
        private int code;
        
        public OnClickListenerImpl(int code) {
            this.code = code;
        }
        
        @Override
        public void onClick(View view) {
            switch (code) {
                case CODE_BUTTON_FROM:
                	// Opening either date picker selects checkbox 3. Its listener then calls
                	// disableCheckBox on the other two.
                	if (!checkBox3.isChecked()) {
                		checkBox3.setChecked(true);
                	}
                	fromDateDialog.show();
                break;
                case CODE_BUTTON_TO:
                	if (!checkBox3.isChecked()) {
                		checkBox3.setChecked(true);
                	}
                	toDateDialog.show();
                break;
                case CODE_BUTTON_DOWNLOAD:
                	// Boxes are tested in order 1, 2, 3 and the first checked one wins. For
                	// checkbox 3 the checks run in this order: "from" not after "to", "to" not
                	// after today, then the range must overlap the recorded span [firstDate,
                	// lastDate]. Null dates mean there is nothing recorded to overlap.
                	if (checkBox1.isChecked()) {
                		// Enter the progress page.
                		DeviceActivity.enterProgressPage(7, false, 0);
                		// Read dynamic data.
                    	readDynData(currentBumbleBee, 0);
                	} else if (checkBox2.isChecked()) {
                		// Enter the progress page.
                		DeviceActivity.enterProgressPage(7, false, 0);
                		// Read dynamic data.
                		readDynData(currentBumbleBee, 1);
                	} else if (checkBox3.isChecked()) {
                    	// Verify if the selected "from" date is before or equal the "to" date.
                    	if (fromDate.after(toDate)) {
                    		// Display SnackBar notification.
                    		Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content), 
                        		R.string.snackbar_download_page_err_from_date, 
                        		Snackbar.LENGTH_SHORT).show();
                    	} else if (toDate.after(today)) {
                            // Display SnackBar notification.
                            Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content), 
                        		R.string.snackbar_download_page_err_to_date, 
                        		Snackbar.LENGTH_SHORT).show();
                		} else if (firstDate == null || lastDate == null
                				|| toDate.before(firstDate) || fromDate.after(lastDate)) {
                    		// Display SnackBar notification.
                    		Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content), 
                        		R.string.snackbar_download_page_err_from_to_date, 
                        		Snackbar.LENGTH_SHORT).show();
                		} else {
                			// Enter the progress page.
                    		DeviceActivity.enterProgressPage(7, false, 0);
                    		// Read dynamic data.
                    		readDynData(currentBumbleBee, 4);
                		}
                 	} else {
                		// Display SnackBar notification.
                		Snackbar.make(getActivity().getWindow().findViewById(android.R.id.content), 
                    		R.string.snackbar_download_page_no_selected_option, 
                    		Snackbar.LENGTH_SHORT).show();
                 	}
             	break;
            }
        }
    }
	
	/**
	 * Any code other than CODE_BUTTON_FROM is handled as the "to" date. The month arrives
	 * zero-based, the same as Calendar.
	 */
	private class OnDateSetListenerImpl implements DatePickerDialog.OnDateSetListener {
		
		private int code;
		
        OnDateSetListenerImpl(int code) {
            this.code = code;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // set() below replaces the date and time fields only; the millisecond field keeps its
            // value from the current time.
            Calendar calendar = Calendar.getInstance();
            if (code == CODE_BUTTON_FROM) {
            	// Use 00:00:00 as the start of the day.
            	calendar.set(year, month, day, 0, 0, 0);
	            fromDate = calendar.getTime();
	            fromBtn.setText(FORMAT.format(fromDate));
            } else {
            	// Use 23:59:59 as the end of the day.
            	calendar.set(year, month, day, 23, 59, 59);
	            toDate = calendar.getTime();
	            toBtn.setText(FORMAT.format(toDate));
            }
        }
	}
	
	/**
	 * Only a box becoming checked is handled. Unchecking does nothing, so all three can be
	 * unchecked and Download then shows the "no option" message.
	 */
	private class OnCheckedChangedListenerImpl implements CompoundButton.OnCheckedChangeListener {

		private int code;
        
        public OnCheckedChangedListenerImpl(int code) {
            this.code = code;
        }
        
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			if (code == CODE_CHECKBOX_1 && isChecked) {
				ViewUtils.disableCheckBox(checkBox2, checkBox3);
			} else if (code == CODE_CHECKBOX_2 && isChecked) {
				ViewUtils.disableCheckBox(checkBox1, checkBox3);
			} else if (code == CODE_CHECKBOX_3 && isChecked) {
				ViewUtils.disableCheckBox(checkBox1, checkBox2); 
			}
		}
		
	} 
	
	/*
	 * Read dynamic data from BumbleBee device.
	 */
	private void readDynData(BumbleBee bumbleBee, int option) {
		// A last event address of -1 means no read starts in any branch. The option is still
		// stored, measures are still cleared, and the data operation is still written back at the
		// end.
		int lastEventAddress = bumbleBee.getLastEventAddress();
		BumbleBeeMeasures firstMeasure = bumbleBee.getFirstMeasure();
		BumbleBeeMeasures lastMeasure = bumbleBee.getLastMeasure();
		BumbleBeeDataOperation dataOperation = bumbleBee.getDataOperation();
		dataOperation.setOption(option);
		// Clean any previous recorded measure.
		dataManager.clearMeasures();
		// Verify the selected downloading option.
		switch (option) {
			// Option 1 reads the whole span from the start of dynamic memory to the last event.
			case 1:
				// Read from the start of the dynamic memory up to the last event.
				logger.debug("Last event address is {}", lastEventAddress);
				if (lastEventAddress != -1 && lastMeasure != null) {
					// Set the start and stop address.
					dataOperation.setStartAddress(DYN_START_ADDRESS);
					dataOperation.setStopAddress(lastEventAddress);
					// Start the reading process.
					BumbleBeeActions.startProcess(currentBumbleBee.getMac(), 
		        		"READ_MULTI_DYN_DATA_FROM_MEM", 
		        		DYN_START_ADDRESS, lastEventAddress);
				}
			break;
			// Handles option 0 and any value other than 1 and 4. Each case ends in break, so the
			// position of default does not matter.
			default:
				// Only when the last measure id is above 5 does the read start four steps before
				// the last event; otherwise it starts at DYN_START_ADDRESS. The stop is one step
				// past the last event.
				if (lastEventAddress != -1 && lastMeasure != null) {
					// Start a few records before the last event address.
					int startAddress = (lastMeasure.getId() > 0x05) ? 
						((lastEventAddress - (DYN_ADDRESS_OFFSET * 4))) : DYN_START_ADDRESS;
					// Set the start and stop address.
					dataOperation.setStartAddress(startAddress);
					dataOperation.setStopAddress(lastEventAddress + DYN_ADDRESS_OFFSET);
					// Start the reading process.
					BumbleBeeActions.startProcess(currentBumbleBee.getMac(), 
		        		"READ_MULTI_DYN_DATA_FROM_MEM", 
		        		startAddress, lastEventAddress + DYN_ADDRESS_OFFSET);
				}
			break;
			case 4:
				// firstDate below is the field loaded in onCreate. The click handler has already
				// rejected a null firstDate before this option is chosen.
				if (lastEventAddress != -1 && firstMeasure != null && lastMeasure != null) {
					// Verify if the selected dates are already available.
					if (fromDate.before(firstDate)) {
						// DO NOT attempt to read at addresses lower than DYN_START_ADDRESS.
						dataOperation.setFromDate(firstMeasure.getDate());
						dataOperation.setStartAddress(DYN_START_ADDRESS);
					} else {
						// Set the selected starting date.
						dataOperation.setFromDate(fromDate);
						dataOperation.setStartAddress(-1);
					}
					// The dates are compared as dd/MM/yyyy strings. A "to" date on the same day as
					// lastDate, or after it, reads up to the last event address. Only an earlier
					// day keeps the chosen date with stop address -1.
					if (!FORMAT.format(lastDate).equals(FORMAT.format(toDate)) 
						&& !toDate.after(lastDate)) {
						// Set the selected ending date.
						dataOperation.setToDate(toDate);
						dataOperation.setStopAddress(-1);
					} else {
						// DO NOT attempt to read at addresses higher than lastEventAddress.
						dataOperation.setToDate(lastMeasure.getDate());
						dataOperation.setStopAddress(lastEventAddress);
					}
					// Log the selected interval.
					logger.info("From {} to {}", dataOperation.getFromDate().toString(), 
						dataOperation.getToDate().toString());
					// Verify whether the address is confirmed.
					if (DynMemUtils.isAddressConfirmed(dataOperation) == 0) {
						// Start from the beginning.
						BumbleBeeActions.startProcess(currentBumbleBee.getMac(), 
				        	"READ_MULTI_DYN_DATA_FROM_MEM", 
				        	DYN_START_ADDRESS, lastEventAddress);
					} else {
						// Set the start ID and stop ID.
						dataOperation.setStartID(1);
						// IDs 1 through the last measure id are reduced to one mid address. That
						// address is read for a single DYN_ADDRESS_OFFSET span.
						dataOperation.setStopID(lastMeasure.getId());
						// Convert the start ID and the stop ID to mid-address.
						int midAddress = DynMemUtils.convertMidAddress(dataOperation.getStartID(), 
							dataOperation.getStopID());
						// Start the process.
						BumbleBeeActions.startProcess(currentBumbleBee.getMac(), 
				        	"READ_MULTI_DYN_DATA_FROM_MEM", 
				        	midAddress, midAddress + DYN_ADDRESS_OFFSET);
					}
				}
			break;
		}
		// Written back even when no read was started, so the option set above is always kept.
		bumbleBee.setDataOperation(dataOperation);
	}
}
