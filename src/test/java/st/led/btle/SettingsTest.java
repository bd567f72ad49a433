/*
 * Robolectric tests of the Settings screen. Each set button sends an "ln" line with its channel
 * and the level in its picker. A missing link or a missing dongle service is reported by a single
 * toast, however many buttons are pressed. A dropped link brings a warning dialog whose button
 * closes the screen.
 */
package st.led.btle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void setButtonsSendTheLevelOfTheirChannel() {
        ConnectedLamp connected = new ConnectedLamp();
        Settings settings = Robolectric.setupActivity(Settings.class);

        ((NumberPicker) settings.findViewById(R.id.NumberPickerRed)).setValue(7);
        settings.findViewById(R.id.rsetBtn).performClick();
        // Red is channel 1, and the picker value 7 is sent as it stands.
        assertEquals("ln 1 7\n", connected.received());

        settings.findViewById(R.id.wsetBtn).performClick();
        // White is channel 0 and sends 10 with its picker untouched, the value that picker holds
        // on this screen without being set.
        assertEquals("ln 0 10\n", connected.received());
    }

    @Test
    public void notConnectedWarnsOnce() {
        // The service is bound but no lamp is connected, so the first press shows the toast and
        // the second adds none.
        HostGlue.bindBluetoothLeService();
        Settings settings = Robolectric.setupActivity(Settings.class);

        settings.findViewById(R.id.rsetBtn).performClick();
        settings.findViewById(R.id.gsetBtn).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Connect a Bluetooth low energy device first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingDongleServiceWarnsOnce() {
        HostGlue.bindBluetoothLeService().setLastConnectedDevice("00:80:E1:00:00:99", "ADDRESS");
        Settings settings = Robolectric.setupActivity(Settings.class);

        settings.findViewById(R.id.rsetBtn).performClick();
        settings.findViewById(R.id.gsetBtn).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("USB dongle service not present", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectShowsWarningAndForgetsTheDevice() {
        ConnectedLamp connected = new ConnectedLamp();
        Settings settings = Robolectric.setupActivity(Settings.class);

        connected.lamp.linkDown();
        ConnectedLamp.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ConnectedLamp.NAME + " disconnected!", shadowOf(dialog).getMessage());
        assertEquals("", connected.service.getLastConnectedDevice("ADDRESS"));
        // The dialog's neutral button is what finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ConnectedLamp.idle();
        assertEquals(true, settings.isFinishing());
    }
}
