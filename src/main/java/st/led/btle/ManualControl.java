/*
 * Screen for setting the four channels of a lamp (white, red, green, blue) over Bluetooth LE:
 * ValueBar sliders set a 0–255 level per channel, and SeekBars pick one of seven drive-current
 * steps per channel. On create it binds to BluetoothLeService and, once connected, takes the last
 * connected device address from it. Each slider release stores a text command in
 * lampCommandString, "xl" for levels or "cl" for currents, and SendWrgbData then writes that
 * string to the service's receive characteristic. A receiver registered only while the screen is
 * resumed watches for that device disconnecting. Back or home returns the four levels to the
 * caller.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

public class ManualControl extends Activity 
{	
	private ValueBar vb_white;
	private ValueBar vb_red;
	private ValueBar vb_green;
	private ValueBar vb_blue;
	private TextView tx_white;
	private TextView tx_red;
	private TextView tx_green;
	private TextView tx_blue;
	private TextView tx_i_white;
	private TextView tx_i_red;
	private TextView tx_i_green;
	private TextView tx_i_blue;
	private SeekBar  sb_iwhite;
	private SeekBar  sb_ired;
	private SeekBar  sb_igreen;
	private SeekBar  sb_iblue;
	private TextView monitor;

	/**
	 * Last level per channel, 0–255, as put into the "xl" command.
	 */
	private int whiteColor;
	private int redColor;
	private int greenColor;
	private int blueColor;
	/**
	 * Current step index per channel, 0..6; it indexes current and times SC_DELTA gives the
	 * SeekBar position.
	 */
	private int whiteCurrent;
	private int redCurrent;
	private int greenCurrent;
	private int blueCurrent;
	
	/**
	 * Empty means no device; SendWrgbData and the receiver both key off this address.
	 */
	private String BTLE_DeviceAddress = "";
	private String BTLE_DeviceName;
	
	private BluetoothLeService mBluetoothLeService;
	
	/**
	 * Seven steps of 83 on a 0..500 bar give positions 0, 83, ..., 498, and integer division by 83
	 * maps any position 0..500 back to an index 0..6.
	 */
	private static final int SC_DELTA = 83;
	private static final int SC_MAX_VAL = 500;
	private static final int SC_TICKS = 7;
	
	private int  pcval = 0;
	
	/**
	 * Display labels in mA, one per current step, indexed by position / SC_DELTA.
	 */
	private String[] current = {"245","329","410","492","574","648","738"};
	
 	private AlertDialog.Builder builder;    
 	private AlertDialog.Builder alertBattery;    
 	
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic gattCharac = null;
	
	/**
	 * Set true only when the bound service reports a non-empty last address; it gates every write.
	 */
	private boolean BLEDeviceConnected = false; 
	private String lampCommandString;
	
	/**
	 * Limit the "connect first" and "service not present" toasts to once per instance of this
	 * screen.
	 */
	private boolean popupshown = false;
	private boolean servicepopupshown = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manualsetting);

		getActionBar().setTitle("RGBW Lamp controller");
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
		// retrieve values from previous activity		
		Bundle extras = getIntent().getExtras();
		
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // Binding is asynchronous, so mBluetoothLeService and BLEDeviceConnected stay unset until
        // onServiceConnected runs; slider releases before that only show the "connect" toast.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
       
		//   Alert Connection Warning
        builder = new AlertDialog.Builder(this);
        
        //    Alert Battery Level
        alertBattery = new AlertDialog.Builder(this);
     
    	// current is the same for all channels at initialisation
		whiteColor  = extras.getInt("WHITE");
		redColor    = extras.getInt("RED");
		greenColor  = extras.getInt("GREEN");
		blueColor   = extras.getInt("BLUE");
		
		// CURRENT must be a step index 0..6, because it is used both as an index into current and
		// as a multiple of SC_DELTA.
		whiteCurrent = extras.getInt("CURRENT");
		
		redCurrent   =  whiteCurrent;
		greenCurrent =  whiteCurrent;
		blueCurrent  =  whiteCurrent;
		
		vb_red = (ValueBar) findViewById(R.id.manual_red);
		vb_red.setColor(Color.RED);
		// Turns the 0–255 level into a fraction, so 255 maps to 1.0 and 128 to about 0.5.
		vb_red.setValue(redColor/255.0f);
		
		vb_green = (ValueBar) findViewById(R.id.manual_green);
		vb_green.setColor(Color.GREEN);
		vb_green.setValue(greenColor/255.0f);

		vb_blue = (ValueBar) findViewById(R.id.manual_blue);
		vb_blue.setColor(Color.BLUE);
		vb_blue.setValue(blueColor/255.0f);
		
		vb_white = (ValueBar) findViewById(R.id.manual_white);
		vb_white.setColor(Color.WHITE);
		vb_white.setValue(whiteColor /255.0f);
		
		tx_white      = (TextView) findViewById(R.id.t_white);
		tx_red        = (TextView) findViewById(R.id.t_red);
		tx_green      = (TextView) findViewById(R.id.t_green);
		tx_blue       = (TextView) findViewById(R.id.t_blue);
		monitor       = (TextView) findViewById(R.id.monitor);
		tx_white.setText("["+String.valueOf(whiteColor)+"]");
		tx_red.setText("["+String.valueOf(redColor)+"]");
		tx_green.setText("["+String.valueOf(greenColor)+"]");
		tx_blue.setText("["+String.valueOf(blueColor)+"]");
		
		sb_iwhite      = (SeekBar) findViewById(R.id.i_white_sb);
		sb_ired        = (SeekBar) findViewById(R.id.i_red_sb);
		sb_igreen      = (SeekBar) findViewById(R.id.i_green_sb);
		sb_iblue       = (SeekBar) findViewById(R.id.i_blue_sb);

		sb_iwhite.setMax(SC_MAX_VAL);
		sb_ired.setMax(SC_MAX_VAL);
		sb_igreen.setMax(SC_MAX_VAL);
		sb_iblue.setMax(SC_MAX_VAL);
		
		// The preview shows only red, green and blue; white does not affect it.
		monitor.setBackgroundColor(Color.argb(255, redColor,greenColor,blueColor));
		
		// A step index becomes a bar position, e.g. step 3 gives 3*83 = 249.
		sb_iwhite.setProgress(whiteCurrent*SC_DELTA);
		sb_ired.setProgress(whiteCurrent*SC_DELTA);
		sb_igreen.setProgress(whiteCurrent*SC_DELTA);
		sb_iblue.setProgress(whiteCurrent*SC_DELTA);
		
		tx_i_white      = (TextView) findViewById(R.id.ti_white);
		tx_i_red        = (TextView) findViewById(R.id.ti_red);
		tx_i_green      = (TextView) findViewById(R.id.ti_green);
		tx_i_blue       = (TextView) findViewById(R.id.ti_blue);
		
		tx_i_white.setText("["+current[whiteCurrent]+"mA]");
		tx_i_red.setText("["+current[whiteCurrent]+"mA]");
		tx_i_green.setText("["+current[whiteCurrent]+"mA]");
		tx_i_blue.setText("["+current[whiteCurrent]+"mA]");
		
	    // Each bar gets its own listener instance, but each listener reads all four bars, so it
	    // does not matter which bar fired.
	    vb_white.setOnSliderReleasedListener(new SlSelectedColor());
	    vb_red.setOnSliderReleasedListener(new SlSelectedColor());
		vb_green.setOnSliderReleasedListener(new SlSelectedColor());
	    vb_blue.setOnSliderReleasedListener(new SlSelectedColor());
		
	    vb_white.setOnValueChangedListener(new SlValueChanged());
	    vb_red.setOnValueChangedListener(new SlValueChanged());
		vb_green.setOnValueChangedListener(new SlValueChanged());
	    vb_blue.setOnValueChangedListener(new SlValueChanged());
		
		sb_iwhite.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar sBar) 
			{
				// On release the raw position is snapped to a step, the bar is moved there, and
				// only then is the index derived, so whiteCurrent is always an exact step.
				int tpcval = SetProgressVal(sBar.getProgress());
				sBar.setProgress(tpcval);
				tx_i_white.setText(SetCurrentVal(tpcval));
				whiteCurrent = tpcval / SC_DELTA;
				// Every current bar sends all four currents, not just its own.
				SetAllCurrentCommand();
				SendWrgbData();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				// During a drag the label follows the raw position with no snapping and nothing is
				// sent.
				tx_i_white.setText(SetCurrentVal(progress));
			}
		});
		
		sb_ired.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar sBar) 
			{
				int tpcval = SetProgressVal(sBar.getProgress());
				sBar.setProgress(tpcval);
				tx_i_red.setText(SetCurrentVal(tpcval));
				redCurrent = tpcval / SC_DELTA;
				SetAllCurrentCommand();
				SendWrgbData();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tx_i_red.setText(SetCurrentVal(progress));
			}
		});
		
		sb_igreen.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar sBar) 
			{
				int tpcval = SetProgressVal(sBar.getProgress());
				sBar.setProgress(tpcval);
				tx_i_green.setText(SetCurrentVal(tpcval));
				greenCurrent = tpcval / SC_DELTA;
				SetAllCurrentCommand();
				SendWrgbData();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tx_i_green.setText(SetCurrentVal(progress));
			}
		});
		
		sb_iblue.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar sBar) 
			{
				int tpcval = SetProgressVal(sBar.getProgress());
				sBar.setProgress(tpcval);
				tx_i_blue.setText(SetCurrentVal(tpcval));
				blueCurrent = tpcval / SC_DELTA;
				SetAllCurrentCommand();
				SendWrgbData();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tx_i_blue.setText(SetCurrentVal(progress));
			}
		});
	}
    
    
    /**
     * Turns a bar position into its mA label by integer division, e.g. 249/83 = 3 gives "[492mA]".
     * Positions above 500 would index past the table.
     */
    public String SetCurrentVal(int curr)
    {
        int r;
        r = curr/SC_DELTA; 
    	return("["+current[r]+"mA]");
    }
	
	  
    /**
     * Rounds a bar position to the nearest multiple of SC_DELTA, rounding a remainder of exactly
     * 41 down. For example, 130 leaves 47 > 41 and becomes 166, step 2; 120 leaves 37 and becomes
     * 83, step 1; 500 leaves 2 and becomes 498.
     */
    public int SetProgressVal(int progress)
    {
    	int inc;
        if(progress%SC_DELTA > SC_DELTA/2)
        {
        	inc = (progress/SC_DELTA + 1)*SC_DELTA;
        	// Keeps a rounded-up value within the bar's range.
        	if(inc > SC_MAX_VAL)
        		inc = SC_MAX_VAL;
        }
        else
        {
        	inc = (progress/SC_DELTA)*SC_DELTA;
        }
    	return inc;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retval = true;

		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// Home takes the same path as Back, so the result is set before finishing.
				onBackPressed();
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}
	
	@Override
	public void onBackPressed()
	{
		{
			Intent resultData = new Intent();
			// format is ARGB 32 bit
			resultData.putExtra("WHITE", Color.red(vb_white.getColor()));
			resultData.putExtra("RED", Color.red(vb_red.getColor()));
			resultData.putExtra("GREEN", Color.green(vb_green.getColor()));
			resultData.putExtra("BLUE", Color.blue(vb_blue.getColor()));

			// Returns levels only; the chosen currents are not passed back.
			setResult(Activity.RESULT_OK, resultData);
			finish();
		}
	}
	
	 /**
	  * Runs when a level slider is released; it ignores the colour argument and rereads all four
	  * bars, then sends one "xl" command for the whole lamp.
	  */
	 class SlSelectedColor implements ValueBar.OnSliderReleasedListener 
 	 {
	 
	        @Override
	        public void onSliderReleased(int color) 
	        {
	    		whiteColor  = Color.red(vb_white.getColor());
	    		redColor    = Color.red(vb_red.getColor());
	    		greenColor  = Color.green(vb_green.getColor());
	    		blueColor   = Color.blue(vb_blue.getColor());
	        	
	            // The command must be built before SendWrgbData, which writes whatever
	            // lampCommandString holds at that moment.
	            SetColorCommand();
	            SendWrgbData();
	        }
	 }
	
	/**
	 * Live feedback while a level slider moves: it refreshes the four labels and the preview
	 * without sending anything, because sending happens only on release.
	 */
	class SlValueChanged implements ValueBar.OnValueChangedListener 
	{
	 
	        @Override
	        public void onValueChanged(int value) {
	        	int r = Color.red(vb_red.getColor());
	        	int g = Color.green(vb_green.getColor());
	        	int b = Color.blue(vb_blue.getColor());
	        	
	        	tx_white.setText("["+String.valueOf(Color.red(vb_white.getColor()))+"]");
	        	tx_red.setText("["+String.valueOf(r)+"]");
	        	tx_green.setText("["+String.valueOf(g)+"]");
	        	tx_blue.setText("["+String.valueOf(b)+"]");
	        	
	        	monitor.setBackgroundColor(Color.argb(255, r, g, b));
	        	
	        }
	 }
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Must stay paired with the unregister in onPause; the receiver is live only while the
        // screen is in front.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }
   
    private ServiceConnection mServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) 
        {
        	// Reads the last device that the service stores under "ADDRESS" and "NAME"; an empty
        	// address leaves BLEDeviceConnected false.
        	mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
      
        	BTLE_DeviceAddress = mBluetoothLeService.getLastConnectedDevice("ADDRESS");
            BTLE_DeviceName = mBluetoothLeService.getLastConnectedDevice("NAME");
            
            if(BTLE_DeviceAddress.equals("") == false)
            	BLEDeviceConnected = true;
         }
         
        @Override
        public void onServiceDisconnected(ComponentName componentName) 
        {
        	mBluetoothLeService = null;
        	BLEDeviceConnected = false;
        }
    };
   
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        // Balances the bindService call made in onCreate.
        unbindService(mServiceConnection);
    }

    
    // Push the data to BTLE
    public void SendWrgbData()
    {    	
    	if(BLEDeviceConnected)
    	{
          	gattService = mBluetoothLeService.getService(BTLE_DeviceAddress,BluetoothLeService.DONGLE_SERVICE);
        	if (gattService!=null)
        	{
    			gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
    		
    			if ((gattCharac!=null)&&((gattCharac.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0))
    			{
    				byte[] writeBuffer;
    				// Uses the platform default charset. A command such as "cl 3 3 3 3\n" is sent
    				// as its plain text bytes.
    				writeBuffer = lampCommandString.getBytes();
    					
    				// Skips the write when the command string has no bytes.
    				if (writeBuffer.length>0){
    					mBluetoothLeService.writeCharacteristic(BTLE_DeviceAddress,gattCharac,writeBuffer);
    				}
    			}
    			else
    				Toast.makeText(getApplicationContext(), "USB dongle receive data characteristic not present",Toast.LENGTH_LONG).show();
    		}
    		else
    		{
    			if(!servicepopupshown)
    			{
    				servicepopupshown = true;
    				Toast.makeText(getApplicationContext(), "USB dongle service not present",Toast.LENGTH_LONG).show();
    			}
    	    }
    	}
    	else
    	{
    		if(!popupshown)
    	    {
    			Toast.makeText(getApplicationContext(), "Connect a Bluetooth low energy device first",Toast.LENGTH_LONG).show();
    			popupshown = true;
            }
    	}
    }
    
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            final String action = intent.getAction();
            String deviceAddress = intent.getStringExtra("ADDRESS");

            // Ignores broadcasts for any other device; only the disconnect action does anything.
            if (BTLE_DeviceAddress.equals(deviceAddress))
            {
	            if ("com.st.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) 
	            { 
	            }
	            else if ("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
	            {
	                invalidateOptionsMenu();
	                
	        		// The dialog is modal; its Back button closes this screen.
	        		builder.setMessage(BTLE_DeviceName + " disconnected!").setTitle("WARNING");
	                
	            	// warn for disconnection
	            	builder.setNeutralButton("Back", new DialogInterface.OnClickListener()
	        				{
			        			@Override
			        			public void onClick(DialogInterface dialog, int which) 
			        			{
			        				dialog.dismiss();
			        				finish();	
			                    }
			                }
			              );

	                AlertDialog alert = builder.create();
	                alert.show();
	 
	                // Clearing the address and the service's stored last device means later writes
	                // show the "connect" toast, and other users of the service see no device.
	                BTLE_DeviceAddress = "";
	                BTLE_DeviceName  = "";
	                BLEDeviceConnected = false;
	                mBluetoothLeService.setLastConnectedDevice("","NAME");
	                mBluetoothLeService.setLastConnectedDevice("","ADDRESS");
	            }
	            else if("com.st.bluetooth.le.ACTION_DEVICE_STATUS".equals(action))
	            {	              
	            }
	            else if ("com.st.bluetooth.le.ACTION_BATTERY_STATE".equals(action)) 
	            {
	            }
	            else if ("com.st.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) 
	            {
	            }
	            else if ("com.st.bluetooth.le.ACTION_DATA_WRITE".equals(action))
	            {
	            }	
            }
        }
    };
    
    /**
     * Lists the six service actions the receiver listens for; the receiver acts only on the
     * disconnect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() 
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.st.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.st.bluetooth.le.ACTION_BATTERY_STATE");
        intentFilter.addAction("com.st.bluetooth.le.ACTION_DEVICE_STATUS");
        intentFilter.addAction("com.st.bluetooth.le.ACTION_DATA_WRITE");
        return intentFilter;
        
    }
    
    /**
     * Builds "cl" followed by the white, red, green and blue step indexes, separated by spaces and
     * ending in a newline, e.g. steps 3,1,0,6 give "cl 3 1 0 6\n".
     */
    public void SetAllCurrentCommand()
    {
    	lampCommandString = "cl ";
        
        lampCommandString = lampCommandString + (Integer.toString(whiteCurrent));
        lampCommandString = lampCommandString + (" ");
        lampCommandString = lampCommandString + (Integer.toString(redCurrent));
        lampCommandString = lampCommandString + (" ");
        lampCommandString = lampCommandString + (Integer.toString(greenCurrent));
        lampCommandString = lampCommandString + (" ");     
        lampCommandString = lampCommandString + (Integer.toString(blueCurrent));
        lampCommandString = lampCommandString + ("\n");
    }
    
    /**
     * Builds "xl" followed by the white, red, green and blue levels 0–255 in the same format, e.g.
     * "xl 255 0 128 0\n".
     */
    public void SetColorCommand()
    {
    	lampCommandString = "xl ";
        
        lampCommandString = lampCommandString + (Integer.toString(whiteColor));
        lampCommandString = lampCommandString + (" ");
        lampCommandString = lampCommandString + (Integer.toString(redColor));
        lampCommandString = lampCommandString + (" ");
        lampCommandString = lampCommandString + (Integer.toString(greenColor));
        lampCommandString = lampCommandString + (" ");     
        lampCommandString = lampCommandString + (Integer.toString(blueColor));
        lampCommandString = lampCommandString + ("\n");

    }
    
}
