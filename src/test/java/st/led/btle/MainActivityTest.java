/*
 * Exercises MainActivity against a bound BluetoothLeService and a lamp at ADDRESS. It checks the
 * device list, the link and battery texts, the entries the service remembers and the screens it
 * starts. Helpers chain the user's steps: search, then tapTheLamp, then optionally openLampScreen.
 * Each step ends with ConnectedLamp.idle, so posted work such as the runOnUiThread in onLeScan has
 * run before the asserts.
 */
package st.led.btle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = ConnectedLamp.ADDRESS;

    /**
     * Bound, and the lamp created, before setupActivity, since field initialisers run in order.
     */
    private final BluetoothLeService service = HostGlue.bindBluetoothLeService();
    private final StandInLamp lamp = new StandInLamp(ConnectedLamp.NAME, ADDRESS);
    private final MainActivity main = Robolectric.setupActivity(MainActivity.class);
    private final ListView devices = (ListView) main.findViewById(R.id.Deviceslist);

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Presses search while the lamp is in range; it is seen twice. */
    private void search() {
        main.findViewById(R.id.search_button).performClick();
        lamp.advertise();
        // Two advertisements let the test see that the same lamp is listed once.
        lamp.advertise();
        ConnectedLamp.idle();
    }

    private void connect() {
        search();
        tapTheLamp();
    }

    private void tapTheLamp() {
        // Row 0 is the lamp, the only device advertised.
        shadowOf(devices).performItemClick(0);
        ConnectedLamp.idle();
    }

    private LampWheelControl openLampScreen() {
        main.findViewById(R.id.lamp_button).performClick();
        // Builds the screen from the intent MainActivity started and runs it to resumed, so it
        // reads the last connected device.
        return Robolectric.buildActivity(LampWheelControl.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void searchListsTheLampOnce() {
        search();

        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(ConnectedLamp.NAME + "\n" + ADDRESS, devices.getAdapter().getItem(0));
    }

    @Test
    public void tappingTheLampConnectsAndRemembersIt() {
        connect();

        assertEquals("Connected", text(R.id.text));
        assertEquals(ADDRESS, service.getLastConnectedDevice("ADDRESS"));
        assertEquals(ConnectedLamp.NAME, service.getLastConnectedDevice("NAME"));
    }

    @Test
    public void tappingTheConnectedLampAgainKeepsOneLink() {
        connect();
        // A second tap on the already connected lamp must not add a second link.
        tapTheLamp();

        assertEquals(Arrays.asList(ADDRESS), service.getAddressConnected());
        assertEquals("Connected", text(R.id.text));
    }

    @Test
    public void afterTheLinkDropsANewTapReachesTheLampOnItsNewLink() {
        connect();
        // The link drops from the lamp's side; the receiver shows Disconnected and empties the
        // remembered entries.
        lamp.linkDown();
        ConnectedLamp.idle();
        assertEquals("Disconnected", text(R.id.text));

        tapTheLamp();
        openLampScreen().findViewById(R.id.game_2).performClick();

        assertEquals("Connected", text(R.id.text));
        // The lamp screen opened after the new tap must write through the new link.
        assertArrayEquals("G2\n".getBytes(), lamp.lastWritten());
    }

    @Test
    public void batteryIsShownOnceServicesAreDiscovered() {
        // 200 in the first byte is expected to show as 100%.
        lamp.setBattery(new byte[] {(byte) 0xC8, 0, 0, 0});
        connect();

        assertEquals("100%", text(R.id.battery_state));
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        main.findViewById(R.id.lamp_button).performClick();
        assertEquals(LampWheelControl.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.white_button).performClick();
        assertEquals(WhiteLightControl.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        RoboMenu menu = new RoboMenu(main);
        // Inflating through the activity fills the menu, so findItem finds action_settings.
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(Settings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lampScreenReachesTheLampConnectedHere() {
        connect();

        openLampScreen().findViewById(R.id.game_3).performClick();

        // Game 3 from the lamp screen reaches the lamp connected from this screen.
        assertEquals("G3\n", new String(lamp.lastWritten()));
    }
}
