/*
 * Robolectric tests of the ManualControl screen. It is opened with a level for each of the four
 * channels and a current tick. The tests check the labels it shows, the text commands the
 * connected lamp receives, the levels it hands back and how it reacts when the lamp link drops.
 */
package st.led.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManualControlTest {

    /**
     * Field initializers run in declaration order, so the connected lamp is in place before open()
     * builds the screen below.
     */
    private final ConnectedLamp connected = new ConnectedLamp();
    private final ManualControl screen = open();

    /**
     * setup() takes the activity through its start-up lifecycle; the extras give white 10, red 20,
     * green 30, blue 40 and current tick 2, which the assertions below rely on.
     */
    private static ManualControl open() {
        return Robolectric.buildActivity(ManualControl.class,
                new Intent(RuntimeEnvironment.getApplication(), ManualControl.class)
                        .putExtra("WHITE", 10).putExtra("RED", 20).putExtra("GREEN", 30)
                        .putExtra("BLUE", 40).putExtra("CURRENT", 2)).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheLevelsAndTickItWasGiven() {
        assertEquals("[10]", text(R.id.t_white));
        assertEquals("[40]", text(R.id.t_blue));
        assertEquals("[410mA]", text(R.id.ti_red));
    }

    @Test
    public void levelBarDragUpdatesLabelsAndReleaseSendsAllFourLevels() {
        ValueBar red = (ValueBar) screen.findViewById(R.id.manual_red);
        Touch.tap(red, red.getWidth() / 2f, red.getHeight() / 2f);

        // The level is read back from the bar's colour, so the test holds for whatever value the
        // bar's midpoint maps to.
        int level = Color.red(red.getColor());
        assertEquals("[" + level + "]", text(R.id.t_red));
        assertEquals(Color.rgb(level, 30, 40),
                ((ColorDrawable) screen.findViewById(R.id.monitor).getBackground()).getColor());
        // The command lists white, red, green and blue in that order, and only red differs from
        // the opened levels.
        assertEquals("xl 10 " + level + " 30 40\n", connected.received());
    }

    @Test
    public void currentBarReleaseSendsEachChannelsTick() {
        Touch.release((SeekBar) screen.findViewById(R.id.i_red_sb), 415);

        // Progress 415 shows 648mA, and the command carries tick 5 for red while the other three
        // channels keep the opened tick 2.
        assertEquals("[648mA]", text(R.id.ti_red));
        assertEquals("cl 2 5 2 2\n", connected.received());
    }

    @Test
    public void backReturnsTheFourLevels() {
        screen.onBackPressed();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(10, result.getIntExtra("WHITE", -1));
        assertEquals(20, result.getIntExtra("RED", -1));
        assertEquals(30, result.getIntExtra("GREEN", -1));
        assertEquals(40, result.getIntExtra("BLUE", -1));
    }

    @Test
    public void disconnectShowsWarningAndForgetsTheDevice() {
        connected.lamp.linkDown();
        ConnectedLamp.idle();

        assertEquals(ConnectedLamp.NAME + " disconnected!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // An empty address means the remembered device was cleared.
        assertEquals("", connected.service.getLastConnectedDevice("ADDRESS"));
    }

    @Test
    public void aLampEventBeforeTheServiceBindsIsLeftAlone() {
        // The binding is held back before this second screen opens, so the link drop reaches a
        // screen with no service, and that screen must not finish.
        ConnectedLamp.holdBinding();
        ManualControl unbound = open();

        connected.lamp.linkDown();
        ConnectedLamp.idle();
        assertFalse(unbound.isFinishing());
    }

    @Test
    public void whiteBarGivesBackEveryLevel() {
        ValueBar white = (ValueBar) screen.findViewById(R.id.manual_white);
        for (int level = 0; level <= 255; level++) {
            // setValue takes a fraction, so level 128 becomes 128/255, and the red component must
            // come back as exactly 128 for every step from 0 to 255.
            white.setValue(level / 255f);
            assertEquals(level, Color.red(white.getColor()));
        }
    }
}
