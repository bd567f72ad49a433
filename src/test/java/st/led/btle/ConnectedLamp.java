package st.led.btle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Test helper: binds the service through the host glue, connects the stand-in lamp through
 * BluetoothLeService.connect and remembers it as the main screen does.
 */
class ConnectedLamp {
    static final String ADDRESS = "00:80:E1:00:00:01";
    static final String NAME = "Lamp";

    final BluetoothLeService service = HostGlue.bindBluetoothLeService();
    final StandInLamp lamp = new StandInLamp(NAME, ADDRESS);

    ConnectedLamp() {
        service.initialize();
        service.connect(ADDRESS);
        idle();
        service.setLastConnectedDevice(ADDRESS, "ADDRESS");
        service.setLastConnectedDevice(NAME, "NAME");
    }

    /** What the lamp last received, as text. */
    String received() {
        byte[] bytes = lamp.lastWritten();
        return bytes == null ? null : new String(bytes);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
