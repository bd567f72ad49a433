/*
 * Drives a white lamp over Bluetooth LE from a screen with a power button and a six-step level bar
 * (0 to 5). onCreate binds to BluetoothLeService, and once that service connects, the address of
 * the last connected device is stored and sends are enabled. Each bar change or power press first
 * fills the shared lampCommandBytes/lampCommandString pair and then calls SendWrgbData.
 * SendWrgbData writes the bytes to the dongle's receive characteristic, or shows a toast when no
 * device, service or writable characteristic is found. A broadcast receiver for the service's
 * events is registered only between onResume and onPause.
 */
package st.led.btle;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen state (poweron, currProg and the command pair) lives in fields shared by the listeners,
 * the service callbacks and SendWrgbData; Android runs these callbacks on the main thread.
 */
public class WhiteLightControl extends Activity {
	private TextView tx_white, tx_white2;
	private TextView lbl_brightness, lbl_brightness2;
	private int whiteColor, whiteColor1, whiteColor2;
	/**
	 * The level last set, 5 at first; the screen opens at it.
	 */
	private static int currProg = 5;
	private ImageButton powerbutton, powerbutton2;
	private ImageButton bulb, bulb2;
	private SeekBar valueBar;
	private AlertDialog.Builder builder;
	private AlertDialog.Builder alertBattery;
	/**
	 * Each of these two flags limits its warning toast to one showing per screen instance, since
	 * neither is ever reset.
	 */
	private boolean popupshown = false;
	private boolean servicepopupshown = false;
	private boolean poweron = false;
	private boolean poweron1 = false;
	private boolean poweron2 = false;

	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic gattCharac = null;
	/**
	 * The pair always holds the command to send next: byte 0 is 1 for on or 0 for off, byte 1 is
	 * the level. The string holds the same digits, so level 3 gives {1,3} and "13". Every caller
	 * sets both before calling SendWrgbData.
	 */
	private String lampCommandString;
	private byte[] lampCommandBytes;

	/**
	 * True only after the service connects with a non-empty stored address, and cleared on
	 * disconnect, so it also guarantees mBluetoothLeService is non-null when SendWrgbData uses it.
	 */
	private boolean BLEDeviceConnected = false;
	private String BTLE_DeviceAddress;
	private String BTLE_DeviceAddress1;
	private String BTLE_DeviceAddress2;
	private String BTLE_DeviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_white_light_control);

		// Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs,
		// so a level change before then only shows the connect-first toast.
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		builder = new AlertDialog.Builder(this);
		alertBattery = new AlertDialog.Builder(this);

		powerbutton = (ImageButton) findViewById(R.id.whitepower_button);
		bulb = (ImageButton) findViewById(R.id.glow_button);
		valueBar = (SeekBar) findViewById(R.id.whitevaluebar);
		tx_white = (TextView) findViewById(R.id.tx_white);
		lbl_brightness = (TextView) findViewById(R.id.lbl_brightness);

		valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
            		boolean fromUser) {
                // Skipping equal values means setProgress(currProg) during setup sends nothing.
                // For example, moving the bar from 3 to 4 builds {1,4} and "14", shows "Level 4",
                // sets currProg to 4 and sends.
                if (progress != currProg) {
	                seekBar.setProgress(progress);
	                switch (seekBar.getProgress()) {
		                case 0:
	
		                	// Level 0 keeps the on byte at 1 and only zeroes the level; it is not
		                	// the same command as the power button's off command {0,0}.
		                	lampCommandBytes = new byte[2];
	    	              	lampCommandString = Integer.toString(1);
	    	              	lampCommandBytes[0] = 1;
	              	      	lampCommandString += Integer.toString(0);
	            			lampCommandBytes[1] = 0;
		                	
	            			tx_white.setText("Level 0");
	                		currProg = 0;
	            			SendWrgbData();
		                	break;
	
	                    case 1:
	
		                	lampCommandBytes = new byte[2];
	    	              	lampCommandString = Integer.toString(1);
	    	              	lampCommandBytes[0] = 1;
	              	      	lampCommandString += Integer.toString(1);
	            			lampCommandBytes[1] = 1;
		                	
	            			tx_white.setText("Level 1");
	                		currProg = 1;
	            			SendWrgbData();
		                    break;
		
	                    case 2:
		                	lampCommandBytes = new byte[2];
	    	              	lampCommandString = Integer.toString(1);
	    	              	lampCommandBytes[0] = 1;
	              	      	lampCommandString += Integer.toString(2);
	            			lampCommandBytes[1] = 2;
		                	
	            			tx_white.setText("Level 2");
	                		currProg = 2;
	            			SendWrgbData();
		                    break;
		
	                    case 3:
		                	lampCommandBytes = new byte[2];
	    	              	lampCommandString = Integer.toString(1);
	    	              	lampCommandBytes[0] = 1;
	              	      	lampCommandString += Integer.toString(3);
	            			lampCommandBytes[1] = 3;
		                	
	            			tx_white.setText("Level 3");
	            			SendWrgbData();
	                		currProg = 3;
		                    break;
		
	                    case 4:
		                	lampCommandBytes = new byte[2];
		                	lampCommandString = Integer.toString(1);
		                	lampCommandBytes[0] = 1;
		                	lampCommandString += Integer.toString(4);
		                	lampCommandBytes[1] = 4;
		                	
	            			tx_white.setText("Level 4");
	                		currProg = 4;
	            			SendWrgbData();
		                    break;
		
	                    case 5:
	
		                	lampCommandBytes = new byte[2];
	    	              	lampCommandString = Integer.toString(1);
	    	              	lampCommandBytes[0] = 1;
	              	      	lampCommandString += Integer.toString(5);
	            			lampCommandBytes[1] = 5;
		                	
	            			tx_white.setText("Level 5");
	                		currProg = 5;
	            			SendWrgbData();
	                        break;
		
		                  } //switch
                } //if
            } //onProgressChanged

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		//initial level: the one last set, which sends nothing as it equals currProg
		valueBar.setProgress(currProg);
		// The screen always opens in the on state without sending anything, so the lamp hears of
		// the level only when the bar moves or power is pressed.
		poweron = true;
		bulb.setImageResource(R.drawable.white_on);
		powerbutton.setImageResource(R.drawable.power_button_pressed);
		valueBar.setVisibility(View.VISIBLE);
		tx_white.setVisibility(View.VISIBLE);
		lbl_brightness.setVisibility(View.VISIBLE);
		tx_white.setText("Level " + currProg);

		powerbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Turning off sends {0,0} ("00") and hides the bar and labels. currProg is left
				// unchanged, so the bar keeps its value while hidden.
				if (poweron) {
					poweron = false;
                	bulb.setImageResource(R.drawable.white_off);
        			powerbutton.setImageResource(R.drawable.power_button_normal);
                	lampCommandBytes = new byte[2];
	              	lampCommandString = Integer.toString(0);
	              	lampCommandBytes[0] = 0;
	      	      	lampCommandString += Integer.toString(0);
	    			lampCommandBytes[1] = 0;

					valueBar.setVisibility(View.INVISIBLE);
					tx_white.setVisibility(View.INVISIBLE);
					lbl_brightness.setVisibility(View.INVISIBLE);
                	SendWrgbData();

				} else {
					poweron = true;
                	bulb.setImageResource(R.drawable.white_on);
        			powerbutton.setImageResource(R.drawable.power_button_pressed);
					whiteColor = 100;
					// When this changes the bar's progress, the bar listener runs at once: it
					// sends level 5 and sets currProg to 5. The explicit send below then follows
					// in every case.
					valueBar.setProgress(5);
                	lampCommandBytes = new byte[2];
	              	lampCommandString = Integer.toString(1);
	              	lampCommandBytes[0] = 1;
	      	      	lampCommandString += Integer.toString(5);
	    			lampCommandBytes[1] = 5;
	    			tx_white.setText("Level 5");
	    			SendWrgbData();
					valueBar.setVisibility(View.VISIBLE);
					tx_white.setVisibility(View.VISIBLE);
					lbl_brightness.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public void SendWrgbData() {
		// The send goes through three checks in turn: a device address is known, the dongle
		// service is found for that address, and its receive characteristic exists and is
		// writable. Each failing check shows its own toast.
		if(BLEDeviceConnected == true){
			gattService = mBluetoothLeService.getService(BTLE_DeviceAddress,BluetoothLeService.DONGLE_SERVICE);
			if(gattService != null) {
				gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
				// A missing characteristic yields properties 0, so the write check below fails and
				// the lost-connectivity toast is shown.
				int charaProp = (gattCharac != null) ? gattCharac.getProperties() : 0;
				//send the command if the characteristic is writable
				if ((gattCharac != null) && ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
					// Only the string's length is checked here; the bytes actually written are
					// lampCommandBytes, not the string's bytes.
					byte[] writeBuffer =  lampCommandString.getBytes();
					if (writeBuffer.length > 0){
						mBluetoothLeService.writeCharacteristic(BTLE_DeviceAddress,gattCharac, lampCommandBytes);
					}
				} else {
					// Unlike the other two warnings, this toast is not limited to one showing and
					// appears on every failed send.
					Toast.makeText(getApplicationContext(),"Bluetooth connectivity lost",Toast.LENGTH_LONG).show();
				}
			} else {
				// A missing service warns only once per screen instance; later sends fail
				// silently.
				if(servicepopupshown == false) {
					servicepopupshown = true;
					Toast.makeText(getApplicationContext(),"Bluetooth connectivity lost",Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if(popupshown == false){
				Toast.makeText(getApplicationContext(),"Connect a Bluetooth low energy device first",Toast.LENGTH_LONG).show();
				popupshown = true;
			}
		}
	}

	// Code to manage Service lifecycle: bind BTLE service to this activity from the oncreate
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is the service's LocalBinder, which hands back the service object itself,
			// so later calls are direct method calls.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			BTLE_DeviceAddress = mBluetoothLeService.getLastConnectedDevice("ADDRESS");
			BTLE_DeviceName = mBluetoothLeService.getLastConnectedDevice("NAME");
			// Only a non-empty stored address enables sends; the name is read but not used by this
			// code.
			if(!BTLE_DeviceAddress.equals("")) {
				BLEDeviceConnected = true;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Sends after this point only warn to connect first, since SendWrgbData needs the
			// service.
			mBluetoothLeService = null;
			BLEDeviceConnected = false;
		}
	};

	// Receives events fired by the Service; nothing is done with them yet.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String BLE_DeviceAddress = intent.getStringExtra("ADDRESS");
			// Matches only broadcasts that name the stored device. BTLE_DeviceAddress is null
			// until the service connects, so nothing matches before then.
			if(BTLE_DeviceAddress != null && BTLE_DeviceAddress.equals(BLE_DeviceAddress) ){
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the two calls paired; unregistering
		// a receiver that was never registered would throw.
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
		// Releases the binding made in onCreate, so the service connection does not outlive this
		// screen.
		unbindService(mServiceConnection);
	}

	/**
	 * Static and stateless: it builds a new filter with the six service actions on each call, once
	 * per onResume.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_BATTERY_STATE");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DEVICE_STATUS");
		intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_WRITE");
		return intentFilter;
	}
}
