/*
 * Home screen that lists BumbleBee devices found by the library scanner and opens device detail
 * and synchronization screens. onCreate builds a Google API client, sets up the list and button,
 * clears the shared scan list, starts scanning and registers a local broadcast receiver.
 * Connecting the client in onStart leads to a location-settings check, and runtime permissions are
 * requested only once location settings are met. Each UPDATE_DEVICE_LIST broadcast refreshes the
 * list and may auto-connect the current device. Scanning stops before another screen opens and
 * restarts when device detail returns OK or synchronization returns.
 */
package com.pridavex.bumblebeemobile.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.adapter.ScannerListAdapter;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;
import com.pridavex.library.model.device.GenericDevice;
import com.pridavex.library.services.ScannerService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivity extends AppCompatActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(HomeActivity.class);
	
	/**
	 * Request codes for the permission request, the location-settings resolution and the two
	 * screens started for a result, matched in onRequestPermissionsResult and onActivityResult.
	 */
	private static final int CODE_REQUEST_PERMISSIONS = 0;
	private static final int CODE_REQUEST_LOCATION = 1;
	private static final int CODE_REQUEST_TO_DEVICE_DETAIL_PAGE = 2;
	private static final int CODE_REQUEST_TO_SYNCHRO_PAGE = 3;
	/**
	 * Selects the branch in ItemClickListenerImpl; sharing 0 with CODE_REQUEST_PERMISSIONS causes
	 * no clash since the two are compared in different switches.
	 */
	private static final int CODE_SCANNER_LIST_ITEM = 0;

	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop; its onConnected callback
	 * starts the location-settings check.
	 */
	private GoogleApiClient googleClient;
	
	// Data managers
	private static final DeviceManager deviceManager = DeviceManager.newInstance();
	private static final DataManager dataManager = DataManager.newInstance();
	
	private ScannerListAdapter scannerListAdapter;
	private Button enterSynchroPageButton;
	
	
	/**
	 * Requested as a whole, Bluetooth permissions included, whenever requestPermissions finds any
	 * of its five checked permissions missing.
	 */
	private static final String[] permissions = new String[]{
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// The client must exist before onStart connects it; initView creates the adapter that the
		// receiver refreshes, which is why registration comes after it.
		buildGoogleClient();
		initView();
		
		// Clear current scanning list and start bumblebee scanning
		ScannerService.getScanList().clear();
		BumbleBeeActions.startScanner();
		
		// Registered here and unregistered in onDestroy, so broadcasts reach the list for the
		// activity's whole lifetime, including while other screens are on top.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("MESSAGE_FROM_LIBRARY"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Connecting leads to GoogleConnectionCallbackImpl.onConnected, which starts the
		// location-settings check each time the activity starts.
		if(googleClient != null)
			googleClient.connect();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(googleClient != null)
			googleClient.disconnect();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregister receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	/*------------------------------------------------ LOCATION REQUEST --------------------------------------------------*/
	
	// Build Google client
	private synchronized void buildGoogleClient() {
		// Only LocationServices.API is added, which SettingsApi needs for checkLocationSettings in
		// onConnected.
		googleClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleConnectionCallbackImpl())
				.addApi(LocationServices.API)
				.build();
	}
	
	/*------------------------------------------------ PERMISSIONS ------------------------------------------------*/
	
	// Request permissions when any of them is missing
	private void requestPermissions() {
		// All five checks use the application context; if any one is missing the full permissions
		// array is requested, and the answer arrives in onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(App.getContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(App.getContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(App.getContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(App.getContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(App.getContext(),
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, permissions, CODE_REQUEST_PERMISSIONS);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Refusals are collected by index, pairing permissions[i] with grantResults[i]; location
		// and storage refusals are logged, camera and Bluetooth refusals are collected but not
		// logged, and no refusal changes what the screen does.
		List<String> refusedLocationPermissions = new ArrayList<>();
		switch(requestCode) {
			case CODE_REQUEST_PERMISSIONS:
				for(int i = 0; i < permissions.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
						refusedLocationPermissions.add(permissions[i]);
				}
				if(!refusedLocationPermissions.isEmpty())
					for(String permission : refusedLocationPermissions) {
						if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission
								.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							logger.error("location permissions refused");
						} else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							logger.error("write storage permissions refused");
						} else if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
							logger.error("read storage permissions refused");
						}
					}
				break;
			default:
				break;
		}
	}
	
	/*------------------------------------------ UI -------------------------------------------*/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CODE_REQUEST_LOCATION:
				// Location settings accepted in the resolution dialog lead on to the permission
				// request, as the SUCCESS case does directly.
				if(resultCode == Activity.RESULT_OK)
					requestPermissions();
				else
					logger.error("location settings isn't activated");
				break;
			case CODE_REQUEST_TO_DEVICE_DETAIL_PAGE:
				// Only an OK return from device detail restarts scanning; the list is cleared
				// first so devices from before the visit are not shown, and the button is
				// refreshed because DeviceManager's device count may have changed.
				if(resultCode == Activity.RESULT_OK) {
					if(data.getBooleanExtra("AFTER_BOOTLOADER", false))
                        Snackbar.make(getWindow()
                                .findViewById(android.R.id.content), R.string.snackbar_bootloader_finish, Snackbar.LENGTH_LONG).show();
					clearScannerDevicesList();
					BumbleBeeActions.startScanner();
					updateEnterSynchroPageButton();
				}
				break;
			case CODE_REQUEST_TO_SYNCHRO_PAGE:
				// Returning from synchronization restarts scanning whatever the result code.
				clearScannerDevicesList();
				BumbleBeeActions.startScanner();
				break;
		}
	}

	public void initView() {
		final TextView user = (TextView) findViewById(R.id.user);
		String username = dataManager.getUserName();
		user.setText(getString(R.string.welcome_user, username));

		// Scanner list
		final SwipeRefreshLayout scannerListLayout = (SwipeRefreshLayout) findViewById(R.id.scannerListLayout);
		// Hiding the spinner makes pull-to-refresh act only as a silent list clear.
		removeRefreshLayoutCircleView(scannerListLayout);
		scannerListLayout.setOnRefreshListener(new RefreshListenerImpl());
		final ListView scannerList = (ListView) findViewById(R.id.scannerList);
		scannerList.setOnItemClickListener(new ItemClickListenerImpl(CODE_SCANNER_LIST_ITEM));
		// The adapter starts empty and is filled by the broadcast receiver from ScannerService's
		// scan list.
		scannerListAdapter = new ScannerListAdapter(this, new ArrayList<GenericDevice>());
		scannerList.setAdapter(scannerListAdapter);
		((ExpandableLinearLayout)findViewById(R.id.scannerLayout)).setExpanded(true);

		enterSynchroPageButton = (Button) findViewById(R.id.enter_devices_page_button);
		enterSynchroPageButton.setOnClickListener(new OnClickListenerImpl());

		updateEnterSynchroPageButton();
	}

	// Change button UI and text function on the devices number
	private void updateEnterSynchroPageButton() {
		// The button is enabled and gold when DeviceManager holds at least one device, gray and
		// disabled at zero; with 3 devices the label is formatted with 3.
		int listSize = deviceManager.getDevices().size();
		if(listSize > 0) {
			ViewUtils.enableButton(enterSynchroPageButton);
			enterSynchroPageButton.setBackground(getDrawable(R.drawable.background_button_round_gold));
		} else {
			ViewUtils.disableButton(enterSynchroPageButton);
			enterSynchroPageButton.setBackground(getDrawable(R.drawable.background_button_round_gray));
		}
		enterSynchroPageButton.setText(getString(R.string.home_page_button_synchro, listSize));
	}

	// Hide the refresh spinner by making its private circle view transparent
	private void removeRefreshLayoutCircleView(SwipeRefreshLayout swipeRefreshLayout) {
		try {
			// Reads the private mCircleView field by reflection and makes it fully transparent; if
			// the field is absent or inaccessible the exception is printed and the spinner stays
			// visible.
			Field field = swipeRefreshLayout.getClass().getDeclaredField("mCircleView");
			field.setAccessible(true);
			ImageView imageView = (ImageView) field.get(swipeRefreshLayout);
			imageView.setAlpha(0.0f);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/*-------------------------------------------------- ACTIVITY INTERFACE LISTENERS ----------------------------------------------*/
	
	private class LocationSettingResultCallbackImpl implements ResultCallback<LocationSettingsResult> {
		@Override
		public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
			final Status status = locationSettingsResult.getStatus();
			// SUCCESS goes straight to the permission request; RESOLUTION_REQUIRED shows the
			// system dialog whose outcome returns to onActivityResult under CODE_REQUEST_LOCATION;
			// the remaining codes do nothing, so permissions are not requested on those paths.
			switch(status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					requestPermissions();
					break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					try {
						// If the dialog intent cannot be sent, the exception is dropped and
						// neither a log nor a permission request follows.
						status.startResolutionForResult(HomeActivity.this, CODE_REQUEST_LOCATION);
					} catch(IntentSender.SendIntentException ignored) {
					}
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					break;
				case LocationSettingsStatusCodes.CANCELED:
					break;
				case LocationSettingsStatusCodes.INTERRUPTED:
					break;
			}
		}
	}
	
	/*-------------------------------------------------- HOME ACTIVITY LISTENERS ----------------------------------------------*/
	
	private class GoogleConnectionCallbackImpl implements GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(@Nullable Bundle bundle) {
			// Asks whether device settings satisfy a high-accuracy location request; the answer
			// arrives in LocationSettingResultCallbackImpl.
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest)
					.setAlwaysShow(true).build();
			LocationServices.SettingsApi.checkLocationSettings(googleClient, locationSettingsRequest)
					.setResultCallback(new LocationSettingResultCallbackImpl());
		}
		
		@Override
		public void onConnectionSuspended(int i) {
		}
	}
	
	private class RefreshListenerImpl implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			// The scanner is not restarted here; the emptied list fills again on the next
			// UPDATE_DEVICE_LIST broadcast, and setRefreshing(false) ends the gesture at once.
			clearScannerDevicesList();
			((SwipeRefreshLayout) findViewById(R.id.scannerListLayout)).setRefreshing(false);
		}
	}

	private class OnClickListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			enterSynchroPage();
		}
	}
	
	private class ItemClickListenerImpl implements AdapterView.OnItemClickListener {
		
		private int code;
		
		ItemClickListenerImpl(int code) {
			this.code = code;
		}
		
		@Override
		public void onItemClick(@NonNull AdapterView<?> parent, View view, int position, long id) {
			switch(code) {
				case CODE_SCANNER_LIST_ITEM:
					// The tapped device becomes DeviceManager's current device and the static
					// DataManager.scanStartTime records the tap time before the detail screen
					// opens.
					deviceManager.setCurrentDevice(scannerListAdapter.getItem(position));
					DataManager.scanStartTime = System.currentTimeMillis();
					enterDevicePage();
					break;
			}
		}
	}
	
	
	/*-------------------------------------------------- INTERNAL ----------------------------------------------*/
	
	private void enterDevicePage() {
		// Scanning stops before the detail screen opens and restarts in onActivityResult; the
		// start is posted to this thread's Handler so it runs after the click callback returns.
		BumbleBeeActions.stopScanner();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(HomeActivity.this, DeviceActivity.class);
				startActivityForResult(intent, CODE_REQUEST_TO_DEVICE_DETAIL_PAGE);
			}
		});
	}

	private void enterSynchroPage() {
		BumbleBeeActions.stopScanner();
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(HomeActivity.this, SynchroActivity.class);
				startActivityForResult(intent, CODE_REQUEST_TO_SYNCHRO_PAGE);
			}
		});
	}
	
	private void clearScannerDevicesList() {
		// Clears the shared scan list, then posts an empty list to the adapter through
		// runOnUiThread so the view is updated on the UI thread whichever thread calls this.
		ScannerService.getScanList().clear();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scannerListAdapter.refreshDevicesList(new ArrayList<>());
			}
		});
	}
	
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get extra data included in the Intent
			String message = intent.getStringExtra("DETAILS");
			
			logger.info("Receiver detail: {}", message);

			// Only the UPDATE_DEVICE_LIST message has a branch; any other DETAILS value is logged
			// and ignored.
			switch (message) {
				case "UPDATE_DEVICE_LIST":
					// When DataManager.connectBumbleBeeOnScan is set and a current device exists,
					// a scanned device whose MAC matches the current one is connected and the flag
					// cleared, so later broadcasts do not connect again.
					if (DataManager.connectBumbleBeeOnScan && deviceManager.getCurrentDevice() != null) {
						for(GenericDevice device : ScannerService.getScanList()) {
							if(device.getMac().contentEquals(deviceManager.getCurrentDevice().getMac())) {
								BumbleBeeActions.connect(device.getMac());
								DataManager.connectBumbleBeeOnScan = false;
							}
						}
					}
					// The list is refreshed on every UPDATE_DEVICE_LIST message, whether or not a
					// connection was made.
					runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannerListAdapter.refreshDevicesList(ScannerService.getScanList());
                        }
                    });
					break;
			}
		}
	};
}
