/*
 * Lets the user set an RGBW lamp's colour, white level, drive current and game mode, and sends
 * each setting as a short text command over Bluetooth LE. On create the activity binds to
 * BluetoothLeService, which supplies the last connected device and marks the lamp usable when that
 * address is non-empty. Each UI handler first updates the shared channel fields, then builds one
 * command into lampCommandString, then calls SendWrgbData. SendWrgbData always writes whatever
 * string was built last, so the command must be built before the send. A broadcast receiver clears
 * the connected flag when that device disconnects, and the manual screen exchanges channel values
 * through intent extras.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class LampWheelControl extends Activity {


	/**
	 * Set only between onServiceConnected and onServiceDisconnected; SendWrgbData dereferences it
	 * only while BLEDeviceConnected is true.
	 */
	private BluetoothLeService mBluetoothLeService;
	
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic gattCharac = null;
	/**
	 * The address starts as "" so that the receiver's equals check and the manual-screen extras
	 * work before the service connects.
	 */
	private String BTLE_DeviceAddress="",BTLE_DeviceName;
	
	
	/**
	 * Gates every write in SendWrgbData; it is set by the service connection and cleared by a
	 * disconnect broadcast for the same address.
	 */
	private boolean BLEDeviceConnected = false;
	
	private AlertDialog.Builder builder,alertBattery;
	
	private ColorPicker picker;
	
	private ValueBar valueBar;
	
	private ImageButton swbutton;
	
	private ImageButton manualbutton;
	
	private Button white_wrgb;
	
	private SeekBar sbfade;
	
	private boolean poweron = true;
	
	/**
	 * Each flag limits its toast to one showing per activity instance, so repeated slider moves do
	 * not stack messages.
	 */
	private boolean popupshown = false;
	private boolean servicepopupshown = false;
	
	private static final String AUTHORIZATION_STRING = "auth_req:TD&E";
	
	/**
	 * The last channel levels sent or about to be sent, each taken from a colour channel in the 0
	 * to 255 range.
	 */
	private int whiteColor, redColor,greenColor,blueColor;
	
	/**
	 * Request code that onActivityResult matches to recognise results from ManualControl.
	 */
	final int MANUAL_ACTIVATION_REQUEST = 2;
	
	// lamp current variables
	private static final int SC_TICKS               = 7;
	private static final int SC_MAX_VAL             = 500;
	/**
	 * Integer division gives 500 / 6 = 83, so the seven ticks fall at progress 0, 83, 166, ...,
	 * 498.
	 */
	private static final int SC_DELTA               = (SC_MAX_VAL / (SC_TICKS - 1));
	/**
	 * Tick index from 0 to 6, not milliamps, as sent by the last current command; it is passed to
	 * ManualControl.
	 */
	private int AllCurrent;
	
	private int pcval = 0;
	/**
	 * Display labels indexed by tick; seven entries match SC_TICKS, so indexes 0 to 6 derived from
	 * progress 0 to 500 are in range.
	 */
	private String [] current = {"245","329","410","492","574","648","738"};
	/**
	 * A single shared buffer that is overwritten by each Set*Command call and read by
	 * SendWrgbData.
	 */
	private String lampCommandString;
	
	// button for game play
	
	private Button game1Btn,game2Btn,game3Btn;
	
	
	// trace current
	
	private TextView currentTxt;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lampwheel);
		
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		
		builder = new AlertDialog.Builder(this);
		
		alertBattery = new AlertDialog.Builder(this);
		
		getActionBar().setTitle("RGBW Lamp controller");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		picker = (ColorPicker) findViewById(R.id.cpicker);
		
		// add an on select color listener to the color picker 
		picker.setOnColorSelectedListener(new PikerSelectedColor());
		
		picker.setShowOldCenterColor(false);
		
		picker.setClickable(true);
		
		valueBar = (ValueBar)findViewById(R.id.valuebar);

		valueBar.setColor(Color.WHITE);
		valueBar.setValue(0);
		
		valueBar.setOnSliderReleasedListener(new SliderSelectedColor());
		
		swbutton = (ImageButton)findViewById(R.id.power_button);
		
		SetPowerButtonOn(true);
		
		manualbutton = (ImageButton)findViewById(R.id.manual_button);
		
		sbfade  = (SeekBar)findViewById(R.id.lampfade);
		
		sbfade.setMax(SC_MAX_VAL);
		sbfade.setProgress(pcval);
		
		white_wrgb = (Button)findViewById(R.id.white_button);
		
		currentTxt = (TextView)findViewById(R.id.t_curr);
		
		game1Btn = (Button)findViewById(R.id.game_1);
		game2Btn = (Button)findViewById(R.id.game_2);
		game3Btn = (Button)findViewById(R.id.game_3);
		
		// The red channel of the value bar's colour serves as the white level, and the RGB
		// channels are seeded from the wheel pointer so that the first manual launch has real
		// values.
		whiteColor = Color.red(valueBar.getColor());
		redColor = Color.red(picker.getPointerColor());
		greenColor = Color.green(picker.getPointerColor());
		blueColor = Color.blue(picker.getPointerColor());
		
		/*
		*  listener to manual button
		*/
		
		manualbutton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 
				int action = event.getAction();
				    
				// Swaps the button image on press and release; release also opens the manual
				// screen.
				if (action == MotionEvent.ACTION_DOWN) {
				    	
				    	manualbutton.setImageResource(R.drawable.manual_button_p);
				    }
				    else if ((action == MotionEvent.ACTION_UP)){
				    	
				    	manualbutton.setImageResource(R.drawable.manual_button);
				    	
				    	StartManualActivity();
				    	
				    }
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs after this listener.
				return false;
			}
		});
		
		/*
		* click listener 
		*/
			
		manualbutton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					
				}
		});
		
		   
		    /*
			* Initiate SeekBar
			*/
		    
		    sbfade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    	  
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
					
					int progress  = seekBar.getProgress();
                    int old_value;
                    int kx;
      
                    // snap the progress to the nearest tick
                    kx = progress % SC_DELTA;
                    // Rounds to the nearest tick. With progress 125, 125 % 83 = 42, which is above
                    // 41, so it goes up to 166 (index 2). With progress 120, the remainder is 37,
                    // so it goes down to 83 (index 1).
                    if (kx > (SC_DELTA/2)) 
                    {
                        kx        = (progress / SC_DELTA) + 1;
                        old_value = kx * SC_DELTA;
                        if (old_value > SC_MAX_VAL)
                            old_value = SC_MAX_VAL;
                        seekBar.setProgress(old_value);
                    }
                    else
                    {
                        old_value = (progress / SC_DELTA) * SC_DELTA;
                        seekBar.setProgress(old_value);
                    }
                    
                    // With snapping done, old_value is a multiple of 83 no larger than 498, so
                    // cindex is between 0 and 6.
                    int cindex = old_value/SC_DELTA;
                    
                    currentTxt.setText("[" + current[cindex] + "mA]");
                   
                   
                    // Only the current command is sent here; the colour channels are left
                    // unchanged.
                    SetAllCurrentCommand(cindex);
                    
    				SendWrgbData();   
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
				{
					// Updates the label live while dragging without snapping or sending; progress
					// 500 gives 500 / 83 = 6, the last entry.
					int cindex = progress/SC_DELTA;
					currentTxt.setText("[" + current[cindex] + "mA]");
				}
			});
		    	
		    
		swbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Toggles the power state; turning off zeroes all channels so the send
						// below transmits "xl 0 0 0 0\n".
						if(poweron){
							poweron = false;
							
							swbutton.setImageResource(R.drawable.power_button_normal);
							
							// The dark grey centre marks the off state visually while the wheel
							// pointer keeps its position.
							picker.setNewCenterColor(Color.argb(255,20,20,20));
							
							valueBar.setValue(0);
							
							// reset lamp values
							
							
							whiteColor = 0;
							redColor = 0;
							greenColor = 0;
							blueColor = 0;
							
						}else{
							// Power on restores RGB from the wheel pointer, but white restarts at
							// 0 because the value bar is reset.
							poweron = true;
							
							swbutton.setImageResource(R.drawable.power_button_pressed);
							
							valueBar.setValue(0);
									
							whiteColor = 0;
							redColor = Color.red(picker.getPointerColor());
							greenColor = Color.green(picker.getPointerColor());
							blueColor = Color.blue(picker.getPointerColor());
							
							picker.setNewCenterColor(picker.getPointerColor());
						}
						
						
						// The command is rebuilt from the updated fields in both branches before
						// the shared send.
						SetColorCommand();
						
    					SendWrgbData();
					}
				});
			
		   /*
		    * click to activate all colors
		    */
			
			white_wrgb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					SetPowerButtonOn(true);
					
					valueBar.setValue(1);
					
				    picker.setNewCenterColor(Color.WHITE);
				    
				    // All four channels are set to full, so the command sent is "xl 255 255 255
				    // 255\n".
				    whiteColor = 255;
				    redColor = 255;
				    greenColor = 255;
				    blueColor = 255;
				    
				    SetColorCommand();
				    
	    			SendWrgbData();

					
				}
			});
			
			/*
			 * play with click game buttons
			 */
				
			game1Btn.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					
					// Game buttons force the power state on but leave the colour fields unchanged;
					// only the game command is sent.
					SetPowerButtonOn(true);
					SetGameCommand(1);
					
					SendWrgbData();
				}
			});
			
			game2Btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					SetPowerButtonOn(true);
					SetGameCommand(2);
					
					SendWrgbData();

				}
			});
			
			game3Btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					SetPowerButtonOn(true);
					SetGameCommand(3);
					
					SendWrgbData();
					
				}
			});
			
	}
	
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    super.onActivityResult(requestCode, resultCode, data);
	    

	    
	    // Only results from the manual screen are handled; missing extras default to 0.
	    switch (requestCode) {
	        case MANUAL_ACTIVATION_REQUEST:
	            if (resultCode == RESULT_OK) {
	            	
	            	whiteColor = data.getIntExtra("WHITE", 0);
	            	redColor =   data.getIntExtra("RED", 0);
	            	greenColor = data.getIntExtra("GREEN", 0);
	            	blueColor =  data.getIntExtra("BLUE", 0);
	            	
	            	// When all RGB channels are zero, only the centre shows the dark grey off
	            	// look, and the wheel colour stays where it was.
	            	if(redColor == 0 && greenColor == 0 && blueColor == 0)
	            		picker.setNewCenterColor(Color.argb(255,20,20,20));
	            	else{
	            	picker.setColor(Color.argb(255, redColor,greenColor,blueColor));
	            	picker.setNewCenterColor(Color.argb(255, redColor,greenColor,blueColor));
	            	}
	            	
	            	// Maps a 0 to 255 white level onto the bar's fractional value; for example,
	            	// 128 becomes 128 / 255 ≈ 0.502.
	            	valueBar.setValue((float)whiteColor/255);
	            	
	            }
	            break;
	            }
	    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Registered here and unregistered in onPause, so disconnects are noticed only while the
        // activity is in the foreground.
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
        
        // Balances the bindService in onCreate.
        unbindService(mServiceConnection);
        
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    	case android.R.id.home:{
    		 onBackPressed();
    		 return true;
    	 }
    		default:
    			return super.onOptionsItemSelected(item);
    	} 	
    }
	
	
	// start the manual activity
	
	public void StartManualActivity()
	{
		// Passes the device identity and the current channel and current-index state so the manual
		// screen can start from the same settings.
		Intent openManualControl = new Intent(this, ManualControl.class);
		
		openManualControl.putExtra("BTE_DEVICE_ADDRESS", BTLE_DeviceAddress);
		openManualControl.putExtra("BTE_DEVICE_NAME", BTLE_DeviceName);
	
		openManualControl.putExtra("WHITE",  whiteColor);
		openManualControl.putExtra("RED", redColor);
		openManualControl.putExtra("GREEN", greenColor);
		openManualControl.putExtra("BLUE", blueColor);
		openManualControl.putExtra("CURRENT", AllCurrent);
		
		
		startActivityForResult(openManualControl, MANUAL_ACTIVATION_REQUEST);
	}
	

	
	
	// set power button
	public void SetPowerButtonOn(boolean status){
		
		// Turning on also copies the pointer colour into the wheel centre, undoing the grey shown
		// by power off.
		if(status){
			swbutton.setImageResource(R.drawable.power_button_pressed);
			picker.setNewCenterColor(picker.getPointerColor());
		}
		else
			swbutton.setImageResource(R.drawable.power_button_normal);
		
		poweron = status;
	}
	
	// lamp current
	
	public void SetAllCurrentCommand(int current){
		
		// Sends the same tick index to all four channels; index 3 gives "cl 3 3 3 3\n".
		lampCommandString = "cl ";
		
		lampCommandString += Integer.toString(current);
		lampCommandString += " ";
		lampCommandString += Integer.toString(current);
		lampCommandString += " ";
		lampCommandString += Integer.toString(current);
		lampCommandString += " ";
		lampCommandString += Integer.toString(current);
		lampCommandString   += "\n";
		
		AllCurrent = current;
		
	}
	
	
	// set color
	public void SetColorCommand(){
		
		// The channel order is white, red, green, blue, and the command is newline terminated;
		// white 128 with red 255 gives "xl 128 255 0 0\n".
		lampCommandString = "xl ";
		
		lampCommandString += Integer.toString(whiteColor);
		lampCommandString += " ";
		lampCommandString += Integer.toString(redColor);
		lampCommandString += " ";
		lampCommandString += Integer.toString(greenColor);
		lampCommandString += " ";
		lampCommandString += Integer.toString(blueColor);
		lampCommandString += "\n";
	}
	
	// set game command
	
	public void SetGameCommand(int cmd){
		
		// For example, cmd 2 builds "G2\n".
		lampCommandString = "G" + Integer.toString(cmd) + "\n" ;
		
	}
	
	
	public void SendWrgbData()
	{
		// The service and characteristic are looked up again on every send instead of cached, so a
		// changed connection is picked up.
		if (BLEDeviceConnected) {

			gattService = mBluetoothLeService.getService(BTLE_DeviceAddress, BluetoothLeService.DONGLE_SERVICE);

			if (gattService != null) {

				gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);

				int charaProp = gattCharac != null ? gattCharac.getProperties() : 0;

				// Writes only when the characteristic advertises the plain write property;
				// otherwise the same toast is shown on every attempt.
				if(gattCharac != null && (charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE)) > 0 ){

					// The string is encoded with the platform default charset.
					byte[] writeBuffer = lampCommandString.getBytes();

					if(writeBuffer.length > 0){

						mBluetoothLeService.writeCharacteristic(BTLE_DeviceAddress, gattCharac,writeBuffer);
					}

				}else{
					Toast toast = Toast.makeText(getApplicationContext(),"USB dongle receive data characteristic not present",Toast.LENGTH_LONG);
					toast.show();
				}

			} else {

				// Unlike the characteristic check, this message appears at most once per activity
				// instance.
				if(!servicepopupshown)
				{
					servicepopupshown = true;
					Toast toast = Toast.makeText(getApplicationContext(),"USB dongle service not present",Toast.LENGTH_LONG);
					toast.show();
				}	

			}


		} else {

			// While disconnected the command is dropped, not queued; the warning appears once per
			// activity instance.
			if(!popupshown)
			{
				Toast toast = Toast.makeText(getApplicationContext(),"Connect a Bluetooth low energy device first",Toast.LENGTH_LONG);
				toast.show();
				popupshown = true;
			}

		}
	}
	/**
	 * Fires when the white slider is released: white comes from the bar's colour and RGB from the
	 * wheel's current colour, and the full colour command is sent.
	 */
	class SliderSelectedColor implements ValueBar.OnSliderReleasedListener{
		
		  @Override
		  public void onSliderReleased(int color) {
			 
		    SetPowerButtonOn(true);
		    
		    // The red channel of the bar colour is taken as the white level, as in onCreate.
		    whiteColor = Color.red(color);
		    redColor = Color.red(picker.getColor());
		    greenColor = Color.green(picker.getColor());
		    blueColor = Color.blue(picker.getColor());
		    
		    SetColorCommand();
		    
			SendWrgbData();
		  }
		  
	}
	
	/**
	 * Fires on a wheel selection: RGB comes from the chosen colour and white keeps the bar's
	 * current level.
	 */
	class PikerSelectedColor implements ColorPicker.OnColorSelectedListener{

		@Override
		public void onColorSelected(int color) {
			
			SetPowerButtonOn(true);
			
			
			whiteColor = Color.red(valueBar.getColor());
			
			redColor = Color.red(color);
			greenColor = Color.green(color);
			blueColor = Color.blue(color);
			
			SetColorCommand();
			
			SendWrgbData();
		
		}
	
	}
	

	
	/*-------------------------------------------------Bluetooth LE communication-------------------------------------------*/
	
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Casting the binder assumes the service returns its LocalBinder from onBind.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();

			BTLE_DeviceAddress = mBluetoothLeService.getLastConnectedDevice("ADDRESS");
			
			BTLE_DeviceName = mBluetoothLeService.getLastConnectedDevice("NAME");
			
			// The device counts as connected only when the service reports a non-empty last
			// address; the name is stored either way.
			if( !BTLE_DeviceAddress.equals(""))
			{
				BLEDeviceConnected = true;	
			
			}


		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Clearing the flag makes SendWrgbData skip writes until the service is bound again.
			mBluetoothLeService = null;
			BLEDeviceConnected = false;

		}
	};
	
	/**
	 * Reacts only to the disconnect action for the lamp's own address; the other registered
	 * actions arrive but are ignored.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String deviceAddress = intent.getStringExtra("ADDRESS");

			// Calling equals on the stored address, which is never null after creation, copes with
			// broadcasts that lack an ADDRESS extra.
			if(BTLE_DeviceAddress.equals(deviceAddress)){
				// Once the lamp's link is gone, sends warn to connect first again.
				if(BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(intent.getAction()))
					BLEDeviceConnected = false;
			}

		}

	};
	
	/**
	 * Builds the filter of service broadcast actions that the receiver is registered for in
	 * onResume.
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
