/*
 * Keeps one GATT connection per remote device address and reports every connection, discovery,
 * read, notification and write event as an Android broadcast that carries the device address under
 * the extra "ADDRESS". It also offers read, write and notification operations to the bound client.
 * State lives in parallel lists: an address's position in mBluetoothDeviceAddress is used as the
 * index into mBluetoothGatt, listGattServices and stateConnectGatt, so those lists are expected to
 * stay in the same order. Clients bind through LocalBinder, call initialize, then call connect;
 * the callbacks append the address once the link is up and start service discovery. Unbinding
 * closes every GATT object and empties the lists.
 */
package st.led.btle;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Addresses whose link is up, in the order the connect callbacks arrived. Every per-device
     * method starts with indexOf on this list and does nothing when it returns -1.
     */
    private List<String> mBluetoothDeviceAddress= new ArrayList<String>();
    /**
     * Addresses that reported a disconnect. connect removes an address from this list again, and
     * isDisconnected only checks membership.
     */
    private List<String> mBluetoothDeviceDisconnected= new ArrayList<String>();
    /**
     * GATT objects in the order connect created them; a GATT whose link comes up moves to its
     * address's position, ahead of those still connecting.
     */
    private List<BluetoothGatt> mBluetoothGatt= new ArrayList<BluetoothGatt>();
    /**
     * The service list of each successful onServicesDiscovered, at its address's position.
     */
    private List<List<BluetoothGattService>> listGattServices=new ArrayList<List<BluetoothGattService>>();

    /**
     * This class only ever adds true to this list, so any entry that is present reads as
     * connected.
     */
    private List<Boolean> stateConnectGatt=new ArrayList<Boolean>();

    private String LastDeviceConnectedAddress="";
    private String LastDeviceConnectedName="";
    /**
     * These stay null until setLast2ConnectedDevice runs, and each call replaces only the array of
     * its category.
     */
    private String[] Last2DeviceConnectedAddress;
    private String[] Last2DeviceConnectedName;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * Action strings for the broadcasts; receivers filter on them and read the device address from
     * the "ADDRESS" extra.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.st.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.st.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.st.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.st.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITE =
            "com.st.bluetooth.le.ACTION_DATA_WRITE";
    public final static String ACTION_BATTERY_STATE =
            "com.st.bluetooth.le.ACTION_BATTERY_STATE";
    public final static String ACTION_RAW_DATA =
            "com.st.bluetooth.le.ACTION_RAW_DATA";
    public final static String ACTION_DEVICE_STATUS =
            "com.st.bluetooth.le.ACTION_DEVICE_STATUS";

    /**
     * Parsed once at class load by UUID.fromString, which throws on malformed text, so the string
     * fields must hold valid UUID text.
     */
    public final static UUID CONTROL_SERVICE =
            UUID.fromString(GattAttributesSubset.CONTROL_SERVICE);
    public final static UUID DONGLE_SERVICE =
            UUID.fromString(GattAttributesSubset.DONGLE_SERVICE);
    public final static UUID MESH_SERVICE =
            UUID.fromString(GattAttributesSubset.MESH_SERVICE);
    public final static UUID MESH_CHARACTERISTIC1 =
            UUID.fromString(GattAttributesSubset.STMESH_CHARACTERISTIC1);
    public final static UUID MESH_CHARACTERISTIC2 =
            UUID.fromString(GattAttributesSubset.STMESH_CHARACTERISTIC2);

    public final static UUID STDONGLE_TX_CHARACTERISTIC =
            UUID.fromString(GattAttributesSubset.STDONGLE_TX_CHARACTERISTIC);
    public final static UUID STDONGLE_RX_CHARACTERISTIC =
            UUID.fromString(GattAttributesSubset.STDONGLE_RX_CHARACTERISTIC);
    public final static UUID STATUS_CHARACTERISTIC =
            UUID.fromString(GattAttributesSubset.STATUS_CHARACTERISTIC);
    public final static UUID BATTERY_CHARACTERISTIC =
            UUID.fromString(GattAttributesSubset.BATTERY_CHARACTERISTIC);
    public final static UUID CONTROL_CHARACTERISTIC =
            UUID.fromString(GattAttributesSubset.CONTROL_CHARACTERISTIC);
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // The status argument is not checked; only newState decides what happens. A connect
        // appends an address not yet listed, its GATT at the same position and a true state, then
        // asks for discovery, whose result arrives in onServicesDiscovered. A disconnect closes the
        // GATT, removes the address and records it as disconnected; a dropped link, whose GATT
        // disconnect() has not taken out, also has its GATT, services and state taken out at the
        // address's index.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String addrGatt=gatt.getDevice().getAddress();
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if(!mBluetoothDeviceAddress.contains(addrGatt)){
                    mBluetoothGatt.remove(gatt);
                    mBluetoothGatt.add(mBluetoothDeviceAddress.size(),gatt);
                    mBluetoothDeviceAddress.add(addrGatt);
                    stateConnectGatt.add(true);
                }
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction,addrGatt);
                try{
                // A failure here is only logged, so no discovery broadcast will follow for this
                // device.
                gatt.discoverServices();
                }catch(Exception e){
                    Log.w(TAG, "problem in discovering services");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                intentAction = ACTION_GATT_DISCONNECTED;
                int i=mBluetoothDeviceAddress.indexOf(addrGatt);
                if(i!=-1 && mBluetoothGatt.remove(gatt)){
                    if(listGattServices.size()>i)
                        listGattServices.remove(i);
                    stateConnectGatt.remove(i);
                }
                gatt.close();
                mBluetoothDeviceAddress.remove(addrGatt);
                mBluetoothDeviceDisconnected.add(addrGatt);
                 broadcastUpdate(intentAction,addrGatt);
            }
        }

        // On failure nothing is stored or broadcast. On success the services are fetched through
        // the address index and stored at that index, so listGattServices follows the addresses.
        @Override
        //when some services are find
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String addrGatt=gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                int i=mBluetoothDeviceAddress.indexOf(addrGatt);
                if(i!=-1){
                    while(listGattServices.size()<=i)
                        listGattServices.add(null);
                    listGattServices.set(i,getSupportedGattServices(addrGatt));
                }
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED,addrGatt);
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            String addrGatt=gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each read goes out once, under the action whose extra key broadcastUpdate gives
                // its UUID.
                if(characteristic.getUuid().equals(BATTERY_CHARACTERISTIC)){
                    broadcastUpdate(ACTION_BATTERY_STATE, characteristic,addrGatt);
                }
                else if(characteristic.getUuid().equals(STATUS_CHARACTERISTIC)){
                    broadcastUpdate(ACTION_DEVICE_STATUS, characteristic,addrGatt);
                }
                else if(characteristic.getUuid().equals(CONTROL_CHARACTERISTIC)){
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,addrGatt);
                }
                else if (characteristic.getUuid().equals(STDONGLE_TX_CHARACTERISTIC)) {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,addrGatt);
                }else{
                    broadcastUpdate(ACTION_RAW_DATA, characteristic,addrGatt);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            String addrGatt=gatt.getDevice().getAddress();
            // As for reads, each change goes out once, under the action whose extra key
            // broadcastUpdate gives its UUID.
            if(characteristic.getUuid().equals(BATTERY_CHARACTERISTIC)) {
                broadcastUpdate(ACTION_BATTERY_STATE, characteristic,addrGatt);
            }
            else if(characteristic.getUuid().equals(STATUS_CHARACTERISTIC)) {
                broadcastUpdate(ACTION_DEVICE_STATUS, characteristic,addrGatt);
            }
            else if(characteristic.getUuid().equals(CONTROL_CHARACTERISTIC)) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,addrGatt);
            }
            else if(characteristic.getUuid().equals(STDONGLE_TX_CHARACTERISTIC)) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,addrGatt);
            }
            else if(characteristic.getUuid().equals(STDONGLE_RX_CHARACTERISTIC)) {
                broadcastUpdate(ACTION_DATA_WRITE, characteristic,addrGatt);
            }else{
                broadcastUpdate(ACTION_RAW_DATA, characteristic,addrGatt);
            }
        }

        // Every successful write is reported as ACTION_DATA_WRITE whatever its UUID; the extra key
        // still follows the UUID rules in broadcastUpdate.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            String addrGatt=gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_WRITE, characteristic,addrGatt);
            }
        }
    };

    /**
     * Sends an intent that carries only the action and the address extra.
     */
    private void broadcastUpdate(final String action,String address) {
        final Intent intent = new Intent(action);
        intent.putExtra("ADDRESS",address);
        sendBroadcast(intent);
    }

    /**
     * Builds the extra from the characteristic's current value, keyed by its UUID. The broadcast
     * is always sent, even when no extra was added.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic,
                                 String address) {
        final Intent intent = new Intent(action);
        intent.putExtra("ADDRESS",address);


        if (BATTERY_CHARACTERISTIC.equals(characteristic.getUuid())) {
            byte[] data = characteristic.getValue();
            byte[] dataBatteryAverage = new byte[2];

            // Get the battery average
            dataBatteryAverage[0] = data[0];
            dataBatteryAverage[1] = data[1];
            // The first two bytes are read as a big-endian signed 16-bit number, and a negative
            // result is shifted up. Example: bytes C8 00 give 51200, which divided by 512 is
            // 100.0, formatted as "100". The value needs at least four bytes, or the indexing of
            // data[2] and data[3] throws.
            BigInteger ui16LBatteryAverage = new BigInteger(dataBatteryAverage);
            float batteryAverage = ui16LBatteryAverage.shortValue();
            if(batteryAverage < 0){
                batteryAverage = batteryAverage + 65535;
            }
            // scale the raw value to a percentage
            batteryAverage /= 512;
            dataBatteryAverage[0] = data[2];
            dataBatteryAverage[1] = data[3];
            ui16LBatteryAverage = new BigInteger(dataBatteryAverage);
            // Rounded to a whole number with no decimals. This extra is a String, unlike the
            // byte-array extras in the branches below.
            intent.putExtra(ACTION_BATTERY_STATE,
                    String.format("%.0f",
                            batteryAverage));
        }
        else if (STATUS_CHARACTERISTIC.equals(characteristic.getUuid())){
            byte[] data = characteristic.getValue();
            intent.putExtra(ACTION_DEVICE_STATUS, data);
        }
        else if (CONTROL_CHARACTERISTIC.equals(characteristic.getUuid())){
            byte[] data = characteristic.getValue();
            intent.putExtra(ACTION_DATA_AVAILABLE, data);
        }
        else if (STDONGLE_TX_CHARACTERISTIC.equals(characteristic.getUuid())){
            byte[] data = characteristic.getValue();
            intent.putExtra(ACTION_DATA_AVAILABLE, data);
        }
        else if (STDONGLE_RX_CHARACTERISTIC.equals(characteristic.getUuid())){
            byte[] data = characteristic.getValue();
            intent.putExtra(ACTION_DATA_WRITE, data);
        }
        else {
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            // Null or empty values add no extra. Example: bytes 41 42 become "AB\n41 42 ", that
            // is, the bytes decoded with the platform default charset, a newline, then each byte
            // as two upper-case hex digits followed by a space.
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(ACTION_RAW_DATA,
                        new String(data) + "\n" + stringBuilder.toString());
            }
        }
        sendBroadcast(intent);
    }
    /**
     * Returns the discovered service list at the address's position in mBluetoothDeviceAddress, or
     * null for an unknown address or while its discovery has not completed.
     */
    public List<BluetoothGattService> getListService(String address){
        int index=mBluetoothDeviceAddress.indexOf(address);
        if(!address.equals(null)&&index!=-1&&listGattServices.size()>index)
            return listGattServices.get(index);
        else
            return null;
    }

    /**
     * Returned by onBind, so a client in the same process can reach this instance directly.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler();

    /**
     * Must succeed before other calls, because every per-device method returns early while
     * mBluetoothAdapter is null. Returns false when the system has no Bluetooth manager or
     * adapter. The manager is fetched once and reused.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {

                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {

            return false;
        }

        return true;
    }

    /**
     * Returns true when a connection attempt was started or resumed, not when the link is up; the
     * connected state arrives later through onConnectionStateChange. A known address reuses its
     * GATT object. Otherwise a new one is created with autoConnect false and appended, and the
     * address leaves the disconnected list.
     */
    public boolean connect(String address) {
        boolean result=false;
        if (mBluetoothAdapter == null || address == null) {
            result=false;
        }else {
            int index = mBluetoothDeviceAddress.indexOf(address);
            if (index != -1 && mBluetoothDeviceAddress.contains(address) && mBluetoothGatt.get(index) != null) {

                if (mBluetoothGatt.get(index).connect()) {

                    result=true;
                } else {

                    result=false;
                }
            } else {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {

                    result=false;
                }else{

                    mBluetoothGatt.add(device.connectGatt(this, false, mGattCallback));
                    if(mBluetoothDeviceDisconnected.contains(address))
                        mBluetoothDeviceDisconnected.remove(address);
                    result=true;

                }

            }
        }
        return result;
    }
    /**
     * Returns a string resource id rather than text; an unknown address maps to
     * R.string.disconnected.
     */
    public int getResourceConnect(String address){
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i==-1){
            return R.string.disconnected;
        }else {
            if (stateConnectGatt.get(i)) {
                return R.string.connected;
            } else {
                return R.string.disconnected;
            }
        }
    }
    /**
     * A category equal to "ADDRESS" selects the address; any other value selects the name.
     */
    public String getLastConnectedDevice(String category) {
        if("ADDRESS".equals(category)){
            return LastDeviceConnectedAddress;
        }
        else {
            return LastDeviceConnectedName;
        }
    }
    public String[] getLast2ConnectedDevice(String category) {
        if("ADDRESS".equals(category)){
            return Last2DeviceConnectedAddress;
        }
        else {
            return Last2DeviceConnectedName;
        }
    }

    /**
     * Reads category as getLastConnectedDevice does.
     */
    public void setLastConnectedDevice(String param,String category) {
        if("ADDRESS".equals(category)){
            LastDeviceConnectedAddress= param;
        }
        else {
            LastDeviceConnectedName = param;
        }
    }

    /**
     * Recreates only the array of the category, so the addresses and the names stay set
     * together. param must hold at least two elements.
     */
    public void setLast2ConnectedDevice(String[] param, String category) {
        if("ADDRESS".equals(category)){
            Last2DeviceConnectedAddress=new String[2];
            Last2DeviceConnectedAddress[0]= param[0];
            Last2DeviceConnectedAddress[1]= param[1];
        }
        else {
            Last2DeviceConnectedName=new String[2];
            Last2DeviceConnectedName[0] = param[0];
            Last2DeviceConnectedName[1] = param[1];
        }
    }

    /**
     * Because stateConnectGatt only holds true, this returns true exactly when the address is in
     * the connected list.
     */
    public boolean isConnected(String address){
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i==-1)return false;
        else{
            if(stateConnectGatt.get(i)){
                return true;
            }else{
                return  false;
            }
        }
    }

    /**
     * Takes the GATT out and asks it to disconnect, then drops the service, state and address
     * entries at that index. onConnectionStateChange closes the GATT when the disconnect is
     * reported.
     */
    public void disconnect(String address) {
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1) {
           if (mBluetoothAdapter == null || mBluetoothGatt.get(i) == null) {

               return;
           } else {
               mBluetoothGatt.remove(i).disconnect();
                if(listGattServices.size()>i)
                    listGattServices.remove(i);
               stateConnectGatt.remove(i);
               mBluetoothDeviceAddress.remove(address);
           }
       }

    }
    /**
     * True from a reported disconnect until connect is called again for that address.
     */
    public boolean isDisconnected(String address){

        return mBluetoothDeviceDisconnected.contains(address);
    }

    /**
     * Walks backwards so that each removal leaves the remaining indices unchanged, then clears the
     * other parallel lists and stops the periodic battery read.
     */
    public void close() {
        if(!mBluetoothGatt.isEmpty()) {
            for (int i = mBluetoothGatt.size()-1; i >=0; i--) {
                mBluetoothGatt.get(i).close();
                mBluetoothGatt.remove(i);
            }
        }
        mBluetoothDeviceAddress.clear();
        listGattServices.clear();
        stateConnectGatt.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The result arrives asynchronously in onCharacteristicRead. Nothing happens for an unknown
     * address or before initialize.
     */
    public void readCharacteristic(String address,BluetoothGattCharacteristic characteristic) {
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1){
            if (mBluetoothAdapter == null || mBluetoothGatt.get(i) == null) {

                return;
            }
            mBluetoothGatt.get(i).readCharacteristic(characteristic);
        }
    }

    /**
     * Stores txData in the characteristic and queues the write; success is reported through
     * onCharacteristicWrite as ACTION_DATA_WRITE.
     */
    public void writeCharacteristic(String address,BluetoothGattCharacteristic characteristic , byte[] txData) {
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1){
            if (mBluetoothAdapter == null || mBluetoothGatt.get(i) == null) {

                return;
            }
            characteristic.setValue(txData);
            mBluetoothGatt.get(i).writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(String address,BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1){
            if (mBluetoothAdapter == null || mBluetoothGatt.get(i) == null) {

                return;
            }

            mBluetoothGatt.get(i).setCharacteristicNotification(characteristic, enabled);

            // Enabling notification locally only lets the stack deliver updates; writing the
            // client configuration descriptor is what tells the remote device to start or stop
            // sending them. The characteristic must have that descriptor, or clientConfig is null.
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(GattAttributesSubset.CLIENT_CHARACTERISTIC_CONFIG));
            clientConfig.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.get(i).writeDescriptor(clientConfig);
        }
    }

    /**
     * Works like disabling through setCharacteristicNotification, but finds the characteristic on
     * the connected GATT from service and characteristic UUID strings.
     */
    public void stopCharacteristicNotification(String address,String uuidService,String uuidCharacteristic) {
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1){
            if (mBluetoothAdapter == null || mBluetoothGatt.get(i) == null) {
                return;
            }
            BluetoothGattService gattService = mBluetoothGatt.get(i).getService(UUID.fromString(uuidService));
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(uuidCharacteristic));

            mBluetoothGatt.get(i).setCharacteristicNotification(characteristic, false);

            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(GattAttributesSubset.CLIENT_CHARACTERISTIC_CONFIG));
            clientConfig.setValue( BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.get(i).writeDescriptor(clientConfig);
        }
    }

    /**
     * Reads the battery characteristic of the control service, once that service has been
     * discovered; the value comes back as an ACTION_BATTERY_STATE broadcast.
     */
    public void getBatteryState(String address){
        BluetoothGattCharacteristic batteryCharac;
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1 && getService(address,CONTROL_SERVICE)!=null){
            batteryCharac = mBluetoothGatt.get(i).getService(CONTROL_SERVICE).getCharacteristic(BATTERY_CHARACTERISTIC);
            readCharacteristic(address,batteryCharac);
        }
    }
    /**
     * Returns the services the GATT object currently knows, a list that is only filled after
     * discovery completes, or null for an unknown address.
     */
    public  List<BluetoothGattService> getSupportedGattServices(String address) {
        int i=mBluetoothDeviceAddress.indexOf(address);
        if (i == -1 || mBluetoothGatt.get(i) == null) return null;
        return mBluetoothGatt.get(i).getServices();
    }

    /**
     * Reads the battery state of every connected device whose control service has been
     * discovered, then schedules itself again after 10000 ms on a Handler bound to the main
     * looper. Each run posts one more run, so the loop continues until close, and a second outside
     * call starts a second loop.
     */
    public void getBatteryState() {
        BluetoothGattCharacteristic batteryCharac;
        for(int i=0;i<mBluetoothDeviceAddress.size();i++){
            String address= mBluetoothDeviceAddress.get(i);
            BluetoothGattService controlService = mBluetoothGatt.get(i).getService(CONTROL_SERVICE);
            if(controlService == null) continue;
            batteryCharac = controlService.getCharacteristic(BATTERY_CHARACTERISTIC);
            readCharacteristic(address,batteryCharac);
        }
        final Runnable mTick = new Runnable() {
            public void run() {
                getBatteryState();
            }
        };
        // Get updated battery state periodically
        mHandler.postDelayed(mTick, 10000);
    }

    /**
     * Returns null for an unknown address, or when the GATT has no service with that UUID.
     */
    public BluetoothGattService getService(String address,UUID id){
        int i=mBluetoothDeviceAddress.indexOf(address);
        BluetoothGattService s=null;
        if(i!=-1)
            s=mBluetoothGatt.get(i).getService(id);
        return s;
    }

    /**
     * Searches every service in order and returns the first characteristic whose UUID text
     * matches. A UUID present in two services therefore resolves to the copy in the earlier
     * service.
     */
    public BluetoothGattCharacteristic getCharacteristic(String address,UUID id){
        int i=mBluetoothDeviceAddress.indexOf(address);
        if(i!=-1){
            List<BluetoothGattService> s=mBluetoothGatt.get(i).getServices();
            for(BluetoothGattService ser:s){
                List<BluetoothGattCharacteristic> c=ser.getCharacteristics();
                for(BluetoothGattCharacteristic cha:c){
                    String chaId=cha.getUuid().toString();
                    if(chaId.equals(id.toString())){
                        return cha;
                    }
                }
            }

        }
        return null;

    }

    /**
     * Returns the live list, not a copy. Callers see later connects and disconnects, and any
     * change they make alters this service's state.
     */
    public List<String> getAddressConnected(){
        return mBluetoothDeviceAddress;
    }


}
