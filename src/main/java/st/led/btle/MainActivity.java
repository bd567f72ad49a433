/*
 * Binds BluetoothLeService on create, but holds a reference to it only after onServiceConnected
 * runs, so each later call into the service depends on that callback having come. A search adds
 * each newly seen device to devices and a display row to devicesAdapter in the same step on the UI
 * thread. Tapping a row stops the search, keeps that device's address and name, and asks the
 * service to connect. Broadcasts from the service then drive the screen through
 * mGattUpdateReceiver: on connect it stores the device in the service, on discovery it starts the
 * battery read, and on disconnect it clears the stored entries.
 */
package st.led.btle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Start screen: searches for lamps, connects the one tapped through BluetoothLeService and
 * remembers it there as the last connected device, which every other screen reads. It shows the
 * link state and the battery, and opens the lamp screens and the settings.
 */
public class MainActivity extends Activity {

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the row tap and the
	 * receiver call it directly, so they depend on the binding having connected.
	 */
	private BluetoothLeService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set on each row tap and compared by mGattUpdateReceiver, so tapping a second device moves
	 * the screen's attention to that one.
	 */
	private String BTLE_DeviceAddress = "";
	/**
	 * Held from the tap until ACTION_GATT_CONNECTED, when it is stored as the NAME entry;
	 * BluetoothDevice.getName can return null when no name is known.
	 */
	private String BTLE_DeviceName = "";

	/** Devices found by the scan, in the order of the list's rows. */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> devicesAdapter;
	private TextView connectText;
	private TextView batteryText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; the reference arrives later through
		// mServiceConnection, not from this call.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		connectText = (TextView) findViewById(R.id.text);
		batteryText = (TextView) findViewById(R.id.battery_state);

		devicesAdapter = new ArrayAdapter<String>(this, R.layout.list_view_item, R.id.devname);
		ListView devicesList = (ListView) findViewById(R.id.Deviceslist);
		devicesList.setAdapter(devicesAdapter);
		devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// stopLeScan is given the same callback object that startLeScan got, which is how
				// the scan to stop is identified.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// Row position indexes devices because onLeScan appends to devices and
				// devicesAdapter together.
				BluetoothDevice device = devices.get(position);
				BTLE_DeviceAddress = device.getAddress();
				BTLE_DeviceName = device.getName();
				// Only starts the link; the text changes once ACTION_GATT_CONNECTED comes back for
				// this address.
				mBluetoothLeService.connect(BTLE_DeviceAddress);
			}
		});

		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing in this class clears devices, so rows from earlier searches stay and
				// later searches only append.
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		});
		findViewById(R.id.lamp_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, LampWheelControl.class));
			}
		});
		findViewById(R.id.white_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, WhiteLightControl.class));
			}
		});
	}

	// Each device is listed once, however often the scan reports it.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan callback can arrive off the UI thread; posting keeps devices and the
			// adapter changed from the UI thread only.
			runOnUiThread(new Runnable() {
				public void run() {
					// BluetoothDevice.equals compares addresses, so a repeated report of the same
					// lamp is found here and adds no row.
					if (!devices.contains(device)) {
						devices.add(device);
						devicesAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.initialize();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Events of the device tapped; broadcasts about any other address are ignored.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String address = intent.getStringExtra("ADDRESS");
			if (BTLE_DeviceAddress.equals(address)) {
				if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
					// The second argument picks which entry is written: ADDRESS gets the address,
					// NAME the name kept from the tap.
					mBluetoothLeService.setLastConnectedDevice(address, "ADDRESS");
					mBluetoothLeService.setLastConnectedDevice(BTLE_DeviceName, "NAME");
					// getResourceConnect returns a string resource id for the link state, which
					// setText resolves.
					connectText.setText(mBluetoothLeService.getResourceConnect(address));
				} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
					// Starts the periodic battery read once the control service is there.
					if (mBluetoothLeService.getService(address, BluetoothLeService.CONTROL_SERVICE) != null) {
						// Called without an address, so the poll's results come back later as
						// ACTION_BATTERY_STATE broadcasts.
						mBluetoothLeService.getBatteryState();
					}
				} else if (BluetoothLeService.ACTION_BATTERY_STATE.equals(action)) {
					// The percentage travels as a string extra keyed by the action name itself.
					batteryText.setText(intent.getStringExtra(BluetoothLeService.ACTION_BATTERY_STATE) + "%");
				} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
					connectText.setText(mBluetoothLeService.getResourceConnect(address));
					// Both entries are emptied, so screens reading the last connected device find
					// none after the drop.
					mBluetoothLeService.setLastConnectedDevice("", "NAME");
					mBluetoothLeService.setLastConnectedDevice("", "ADDRESS");
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_BATTERY_STATE);
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is live only between onResume and onPause; events while another screen is
		// in front do not update this one.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
