/*
 * Host glue, a stand-in for Android's part of binding a service. Robolectric's bindService hands a
 * screen no binder unless told, so this creates BluetoothLeService as Android would and registers
 * its LocalBinder for that component: every screen's bindService then gets the same service.
 */
package st.led.btle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class HostGlue {

    private HostGlue() {
    }

    /** Creates the service and lets every bindService to it connect; returns the service. */
    public static BluetoothLeService bindBluetoothLeService() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        ComponentName component = new ComponentName(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(app, BluetoothLeService.class)));
        return service;
    }
}
