package st.led.btle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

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

    /** Leaves each later bindService to the service unanswered, as while Android is still binding it. */
    static void holdBinding() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
