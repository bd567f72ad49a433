/*
 * Lets the user set a level from 3 to 10 for each of four lamp channels (white, red, green, blue)
 * and send it to a Bluetooth LE device as a short text command. Binding to BluetoothLeService in
 * onCreate supplies the last connected device's address and name, which mark the activity as
 * connected. Each Set button first builds the command with SetStringLed and then writes it with
 * SendLedData, so the two share lampCommandString and must run in that order. A broadcast
 * receiver, registered between onResume and onPause, watches for a disconnect of that device,
 * clears the stored device and closes the screen once the user taps Back.
 */
package st.led.btle;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

public class Settings extends Activity {

	/**
	 * Filled in by onServiceConnected and reset to null by onServiceDisconnected, so it is null
	 * until the bind completes.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * An empty string means no device; the receiver only acts on broadcasts whose address extra
	 * equals this value.
	 */
	private String BTLE_DeviceAddress = "";
	private String BTLE_DeviceName = "";
    private BluetoothGattService gattService = null;
    private BluetoothGattCharacteristic gattCharac = null;
    private AlertDialog.Builder builder;
    private AlertDialog.Builder alertBattery;	
	/**
	 * True only when the bound service reports a non-empty stored address; SendLedData checks it
	 * before using mBluetoothLeService.
	 */
	private boolean BLEDeviceConnected = false;
	/**
	 * Keeps the "connect a device first" toast to one showing per activity instance.
	 */
	private boolean popupshown = false;
	/**
	 * Keeps the "service not present" toast to one showing per activity instance.
	 */
	private boolean servicepopupshown = false;
	/**
	 * Written by SetStringLed and read by SendLedData.
	 */
	private String lampCommandString;


	NumberPicker wp;
	NumberPicker rp;
	NumberPicker gp;
	NumberPicker bp;
	
	Button rset;
	Button gset;
	Button bset;
	Button wset;


	
	/* Service connection code */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
 
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast works only because the bind targets BluetoothLeService, whose binder is its
			// LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			BTLE_DeviceAddress = mBluetoothLeService.getLastConnectedDevice("ADDRESS");
			BTLE_DeviceName = mBluetoothLeService.getLastConnectedDevice("NAME");
			// Connection is inferred from the saved address, not from a live GATT state check.
			if(!BTLE_DeviceAddress.equals("")) {
				BLEDeviceConnected = true;
			}
		}
 
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			BLEDeviceConnected = false;
		}
	};
	
	/* Handles various events fired by the Service.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT server, warn the user.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The service tags each broadcast with the device address, so events from other
			// devices are ignored.
			String address = intent.getStringExtra("ADDRESS");
						
			// status changes:
			if( BTLE_DeviceAddress.equals(address)  ) {
				// GATT connect
				if ("com.st.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					
				} else if ("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
					// GATT disconnect
					/* Build the alert dialog */
					builder.setMessage(BTLE_DeviceName + " disconnected!").setTitle("WARNING");
					// The one builder is reused, so each disconnect sets the message and button on
					// it again.
					builder.setNeutralButton("Back",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Back closes the dialog and then finishes the activity, returning to
							// the previous screen.
							finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					// The device is cleared both here and in the service, so later broadcasts no
					// longer match and later screens don't read the old device.
					BTLE_DeviceAddress = "";
					BTLE_DeviceName = "";
					BLEDeviceConnected = false;
					mBluetoothLeService.setLastConnectedDevice("", "NAME");
					mBluetoothLeService.setLastConnectedDevice("", "ADDRESS");
					
				} else if ("com.st.bluetooth.le.ACTION_DEVICE_STATUS".equals(action)) {
				
				} else if ("com.st.bluetooth.le.ACTION_BATTERY_STATE".equals(action)) {

				}	else if ("com.st.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
						
				} else if ("com.st.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
				}
			}
			
		}
	};
	/**
	 * Lists every action the receiver branches on; onResume registers with it.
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

	
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		getActionBar().setTitle("RGBW Lamp controller");
		getActionBar().setDisplayHomeAsUpEnabled(true);

        builder = new AlertDialog.Builder(this);	
        alertBattery = new AlertDialog.Builder(this);	
		
		// Bluetooth receiver
		Intent gattServiceIntent = new Intent ( getApplicationContext() , BluetoothLeService.class );
		bindService (gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE );
		
		// Object initialization
		wp = (NumberPicker) findViewById(R.id.numberPickerWhite);
		// The range is 3 to 10, starting at 10; for example, picking 7 on white and tapping Set
		// sends "ln 0 7\n".
		wp.setMaxValue(10);
		wp.setMinValue(3);
		wp.setValue(10);

		rp = (NumberPicker) findViewById(R.id.NumberPickerRed);
		rp.setMaxValue(10);
		rp.setMinValue(3);
		rp.setValue(10);

		gp = (NumberPicker) findViewById(R.id.NumberPickerGreen);
		gp.setMaxValue(10);
		gp.setMinValue(3);
		gp.setValue(10);

		bp = (NumberPicker) findViewById(R.id.NumberPickerBlue);
		bp.setMaxValue(10);
		bp.setMinValue(3);
		bp.setValue(10);

        wset = (Button) findViewById(R.id.wsetBtn);
        rset = (Button) findViewById(R.id.rsetBtn);
        gset = (Button) findViewById(R.id.gsetBtn);
        bset = (Button) findViewById(R.id.bsetBtn);
        
        wset.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The channel character is '0' for white, '1' for red, '2' for green and '3' for
        		// blue.
        		SetStringLed('0',String.valueOf(wp.getValue()));
        		SendLedData();
        	}
        });
        rset.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		SetStringLed('1',String.valueOf(rp.getValue()));
        		SendLedData();
        	}
        });
        gset.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		SetStringLed('2',String.valueOf(gp.getValue()));
        		SendLedData();
        	}
        });
        bset.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		SetStringLed('3',String.valueOf(bp.getValue()));
        		SendLedData();
        	}
        });

        
	}
	
    /**
     * Looks up the dongle service for the saved address, then its RX characteristic, and writes
     * the current command there only if that characteristic has the write property; otherwise it
     * shows a toast.
     */
    public void SendLedData()
    {
    	if(BLEDeviceConnected)
    	{
    		// connected to a device. We need a receive data property
       		gattService = mBluetoothLeService.getService(BTLE_DeviceAddress, BluetoothLeService.DONGLE_SERVICE);
       		if(gattService != null)
       		{
       			// search the receive data characteristic
       			gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
           		// Check if the characteristic is available and writable
           		int charaProp = (gattCharac != null) ? gattCharac.getProperties() : 0;
           		// When the characteristic is missing, charaProp is 0, so the write-property test
           		// fails and the toast branch runs.
           		if( (gattCharac != null ) && ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) )
           		{
                	// Set the Transmit data to send
                	byte[] writeBuffer = lampCommandString.getBytes();
                	if(writeBuffer.length>0)
                	{
                		mBluetoothLeService.writeCharacteristic(BTLE_DeviceAddress, gattCharac, writeBuffer);
                	}
     
           		} else {
           			// The Dongle has no Data Receive property.
           			Toast.makeText( getApplicationContext(),"USB dongle receive data characteristic not present", Toast.LENGTH_LONG).show();
           		}
       			
       			
       		} else {
       			// Dongle has no service.
       			if(!servicepopupshown) {
       				// The flag is set so that repeated clicks without the service don't stack
       				// toasts.
       				servicepopupshown = true;
        			Toast.makeText( getApplicationContext(),"USB dongle service not present", Toast.LENGTH_LONG).show();
       			}
       		}
    	} else {
    		if(!popupshown) {
    			Toast.makeText( getApplicationContext(),"Connect a Bluetooth low energy device first", Toast.LENGTH_LONG).show();
    			popupshown = true;
    		}
    	}
    }

/**
 * Replaces any earlier command with "ln", the channel, a space, the value and a newline; for
 * example, '2' and "10" give "ln 2 10\n".
 */
public void SetStringLed(char chn, String ledn) {
	
	lampCommandString = "";
	lampCommandString += "ln ";
	lampCommandString += chn;
	lampCommandString += " ";
	lampCommandString += ledn;
	lampCommandString += "\n";
	
}


	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	     switch (item.getItemId())
	     {
	         // The action bar's up arrow acts the same as the Back key.
	         case android.R.id.home:
	        	 onBackPressed();
	             return true;
	         default:
	             return super.onOptionsItemSelected(item);
	     }
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registration here is paired with unregistration in onPause, so disconnects arriving
		// while the screen is paused are not seen.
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
		// Matches the bindService in onCreate, so the connection callbacks stop once the activity
		// is destroyed.
		unbindService(mServiceConnection);
	}
	
}
