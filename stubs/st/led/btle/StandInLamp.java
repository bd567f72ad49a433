/*
 * Stand-in lamp, a plain stand-in for the Bluetooth LE lamp and its dongle, built on Robolectric's
 * Bluetooth shadows. It is a remote device with a name and an address that offers, on every GATT
 * the app opens to it, the services the app looks up: DONGLE_SERVICE (STDONGLE_RX writable,
 * STDONGLE_TX notifying through its 0x2902 descriptor) and CONTROL_SERVICE (BATTERY and STATUS,
 * readable). A connect request is answered by the link coming up on the main looper, as a lamp in
 * range would; linkDown() drops it. It shows itself to LE scans and gives back the bytes last written
 * to it. It answers nothing on its own: reads give the values it holds, writes are what the app sent.
 */
package st.led.btle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInLamp {

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic tx;
    private final BluetoothGattCharacteristic battery;
    private final BluetoothGattService dongleService;
    private final BluetoothGattService controlService;
    /** GATTs the app opened whose link has not come up yet. */
    private final List<BluetoothGatt> pending = new ArrayList<BluetoothGatt>();

    public StandInLamp(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);

        dongleService = new BluetoothGattService(BluetoothLeService.DONGLE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributesSubset.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        dongleService.addCharacteristic(rx);
        dongleService.addCharacteristic(tx);

        controlService = new BluetoothGattService(BluetoothLeService.CONTROL_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery = new BluetoothGattCharacteristic(BluetoothLeService.BATTERY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BluetoothLeService.STATUS_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        controlService.addCharacteristic(battery);
        controlService.addCharacteristic(status);
        setBattery(new byte[] {0, 0, 0, 0});

        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(dongleService);
            shadow.addDiscoverableService(controlService);
            shadow.allowCharacteristicNotification(tx);
            pending.add(gatt);
            new Handler(Looper.getMainLooper()).post(this::linkUp);
        });
    }

    /** The battery characteristic's four bytes, as the lamp reports them. */
    public void setBattery(byte[] value) {
        battery.setValue(value);
    }

    /** Shows the lamp to every LE scan running, with its name in the scan record. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, record);
        }
    }

    /** Brings up the link of every GATT the app opened and that is not up yet. */
    public void linkUp() {
        for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(pending)) {
            pending.remove(gatt);
            if (!shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        }
    }

    /** Drops the link, as a lamp switched off or out of range. */
    public void linkDown() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Sends value as a notification of tx to each GATT that enabled it through the 0x2902 descriptor. */
    public void notifyTx(byte[] value) {
        BluetoothGattDescriptor config = tx.getDescriptor(UUID.fromString(GattAttributesSubset.CLIENT_CHARACTERISTIC_CONFIG));
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        tx.setValue(value);
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
            }
        }
    }

    /** The bytes last written to the lamp on a link that is up, newest GATT first; null if none. */
    public byte[] lastWritten() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        for (int i = gatts.size() - 1; i >= 0; i--) {
            byte[] bytes = shadowOf(gatts.get(i)).getLatestWrittenBytes();
            if (bytes != null && shadowOf(gatts.get(i)).isConnected()) {
                return bytes;
            }
        }
        return null;
    }
}
