/*
 * Start runner, a stand-in for the phone's launcher: it does the host's part and no more. It binds
 * BluetoothLeService as the host glue does, starts MainActivity, puts the stand-in lamp in range,
 * presses search and the lamp's row as a user would, and prints what the main screen then shows.
 * Run it with: mvn -q test -Dtest=MainActivityRunner
 */
package st.led.btle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRunner {

    @Test
    public void run() {
        HostGlue.bindBluetoothLeService();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        StandInLamp lamp = new StandInLamp("LED lamp", "00:80:E1:00:00:01");
        lamp.setBattery(new byte[] {(byte) 0xA0, 0, 0, 0});

        main.findViewById(R.id.search_button).performClick();
        lamp.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = (ListView) main.findViewById(R.id.Deviceslist);
        System.out.println("Found:   " + text(devices.getChildAt(0).findViewById(R.id.devname)).replace('\n', ' '));

        shadowOf(devices).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Link:    " + text(main.findViewById(R.id.text)));
        System.out.println("Battery: " + text(main.findViewById(R.id.battery_state)));
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
