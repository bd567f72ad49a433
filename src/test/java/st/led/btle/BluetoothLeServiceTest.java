/*
 * Checks BluetoothLeService under Robolectric, mostly through the broadcasts it sends: each test
 * sets up a service and one or two lamps, makes a call, then reads back the matching intents with
 * sent. ConnectedLamp binds, initialises, connects and idles the main looper in its constructor.
 * Tests that use it therefore start with the connect and discovery broadcasts already recorded and
 * the address remembered. Tests needing other set-ups, such as two lamps or no connection, bind
 * through HostGlue and call initialize and connect themselves.
 */
package st.led.btle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    private static final String ADDRESS = ConnectedLamp.ADDRESS;
    /**
     * A second address, used only where two lamps are linked at once.
     */
    private static final String OTHER = "00:80:E1:00:00:02";

    /** The broadcasts sent so far with the given action. */
    private static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Robolectric records every broadcast the application sent, in order; this keeps those
        // with the given action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void connectAndDiscoveryAreBroadcastWithTheAddress() {
        ConnectedLamp connected = new ConnectedLamp();

        // The ADDRESS extra is what MainActivity filters on, so each broadcast must carry the
        // lamp's address.
        assertEquals(ADDRESS, sent(BluetoothLeService.ACTION_GATT_CONNECTED).get(0).getStringExtra("ADDRESS"));
        assertEquals(ADDRESS, sent(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED).get(0).getStringExtra("ADDRESS"));
        assertTrue(connected.service.isConnected(ADDRESS));
        assertEquals(R.string.connected, connected.service.getResourceConnect(ADDRESS));
    }

    @Test
    public void batteryReadIsBroadcastOnceAsPercentage() {
        ConnectedLamp connected = new ConnectedLamp();
        // The first byte is 0xC8, that is 200, and the assertion below expects "100".
        connected.lamp.setBattery(new byte[] {(byte) 0xC8, 0, 0, 0});

        connected.service.getBatteryState(ADDRESS);

        List<Intent> battery = sent(BluetoothLeService.ACTION_BATTERY_STATE);
        assertEquals(1, battery.size());
        assertEquals("100", battery.get(0).getStringExtra(BluetoothLeService.ACTION_BATTERY_STATE));
        // Reading the battery must produce its own broadcast only, not a raw-data one as well.
        assertTrue(sent(BluetoothLeService.ACTION_RAW_DATA).isEmpty());
    }

    @Test
    public void notificationIsEnabledThroughTheDescriptorAndArrivesAsDataAvailable() {
        ConnectedLamp connected = new ConnectedLamp();

        connected.service.setCharacteristicNotification(ADDRESS, connected.lamp.tx, true);
        // Enabling is checked through the value written to the characteristic's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, connected.lamp.lastWritten());

        connected.lamp.notifyTx(new byte[] {7, 8});
        List<Intent> available = sent(BluetoothLeService.ACTION_DATA_AVAILABLE);
        assertEquals(1, available.size());
        assertArrayEquals(new byte[] {7, 8},
                available.get(0).getByteArrayExtra(BluetoothLeService.ACTION_DATA_AVAILABLE));
        // An arriving notification is reported as data available, not as a write.
        assertTrue(sent(BluetoothLeService.ACTION_DATA_WRITE).isEmpty());

        // Stopping looks the characteristic up by service and characteristic UUID rather than
        // taking the object.
        connected.service.stopCharacteristicNotification(ADDRESS, GattAttributesSubset.DONGLE_SERVICE,
                GattAttributesSubset.STDONGLE_TX_CHARACTERISTIC);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, connected.lamp.lastWritten());
    }

    @Test
    public void lookUpsFindTheLampsCharacteristicWhichTakesWrites() {
        ConnectedLamp connected = new ConnectedLamp();
        BluetoothLeService service = connected.service;

        assertEquals(Arrays.asList(ADDRESS), service.getAddressConnected());
        // The lamp offers two services; an address with no link gives null for both look-ups
        // below.
        assertEquals(2, service.getListService(ADDRESS).size());
        assertEquals(2, service.getSupportedGattServices(ADDRESS).size());
        assertNull(service.getService("00:80:E1:00:00:99", BluetoothLeService.DONGLE_SERVICE));
        assertNull(service.getListService("00:80:E1:00:00:99"));

        BluetoothGattCharacteristic rx = service.getCharacteristic(ADDRESS, BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
        // A write is echoed as ACTION_DATA_WRITE carrying the bytes sent.
        service.writeCharacteristic(ADDRESS, rx, new byte[] {'G', '1'});
        assertArrayEquals(new byte[] {'G', '1'},
                sent(BluetoothLeService.ACTION_DATA_WRITE).get(0).getByteArrayExtra(BluetoothLeService.ACTION_DATA_WRITE));
    }

    @Test
    public void disconnectIsReportedAndRemembered() {
        ConnectedLamp connected = new ConnectedLamp();

        connected.service.disconnect(ADDRESS);

        assertTrue(connected.service.isDisconnected(ADDRESS));
        assertFalse(connected.service.isConnected(ADDRESS));
        assertEquals(R.string.disconnected, connected.service.getResourceConnect(ADDRESS));
        assertEquals(ADDRESS, sent(BluetoothLeService.ACTION_GATT_DISCONNECTED).get(0).getStringExtra("ADDRESS"));
        // The GATT opened for the lamp's device must be closed, not just disconnected.
        assertTrue(shadowOf(shadowOf(connected.lamp.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void twoLampsKeepTheirOwnLinksWhicheverAnswersFirst() {
        BluetoothLeService service = HostGlue.bindBluetoothLeService();
        StandInLamp first = new StandInLamp(ConnectedLamp.NAME, ADDRESS);
        StandInLamp second = new StandInLamp("Lamp 2", OTHER);
        service.initialize();
        // The second address is connected twice, once before and once after its lamp comes up, and
        // nothing is handled until the idle below.
        service.connect(ADDRESS);
        service.connect(OTHER);
        second.linkUp();
        service.connect(OTHER);
        ConnectedLamp.idle();

        service.writeCharacteristic(ADDRESS,
                service.getCharacteristic(ADDRESS, BluetoothLeService.STDONGLE_RX_CHARACTERISTIC), new byte[] {'G', '1'});
        // The write addressed to ADDRESS must land on the first lamp only, whatever order the
        // links answered in.
        assertArrayEquals(new byte[] {'G', '1'}, first.lastWritten());
        assertNull(second.lastWritten());
        // getService and getListService must return the same objects for one address.
        assertTrue(service.getListService(ADDRESS).contains(service.getService(ADDRESS, BluetoothLeService.DONGLE_SERVICE)));
    }

    @Test
    public void unbindingEndsTheBatteryPoll() {
        ConnectedLamp connected = new ConnectedLamp();
        // Without an address this starts the repeating battery read that the unbind must end.
        connected.service.getBatteryState();

        connected.service.onUnbind(new Intent());
        assertFalse(connected.service.isConnected(ADDRESS));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(10));
        // Duration.ZERO here means nothing is left queued after ten simulated seconds, so the poll
        // did not schedule itself again.
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }

    @Test
    public void lastConnectedDevicesKeepWhatWasSet() {
        BluetoothLeService service = HostGlue.bindBluetoothLeService();

        service.setLast2ConnectedDevice(new String[] {"A1", "A2"}, "ADDRESS");
        service.setLast2ConnectedDevice(new String[] {"N1", "N2"}, "NAME");
        assertArrayEquals(new String[] {"A1", "A2"}, service.getLast2ConnectedDevice("ADDRESS"));
        assertArrayEquals(new String[] {"N1", "N2"}, service.getLast2ConnectedDevice("NAME"));

        // Built at run time, so it is a different String object from the literal; the entry must
        // be found by content, not identity.
        String category = new StringBuilder("ADD").append("RESS").toString();
        service.setLastConnectedDevice("A1", category);
        assertEquals("A1", service.getLastConnectedDevice(category));
        // The NAME array set above does not fill the single NAME entry; the two stores are kept
        // apart.
        assertEquals("", service.getLastConnectedDevice("NAME"));
    }

    @Test
    public void lookupNamesKnownUuidsOnly() {
        assertEquals("Battery", GattAttributesSubset.lookup(GattAttributesSubset.BATTERY_CHARACTERISTIC, "?"));
        // An unknown UUID gives back the default passed in.
        assertEquals("?", GattAttributesSubset.lookup("0000ffff-0000-1000-8000-00805f9b34fb", "?"));
    }
}
