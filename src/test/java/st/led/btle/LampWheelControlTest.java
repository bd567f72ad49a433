/*
 * Drives the lamp colour screen through its own views and checks the text line the connected lamp
 * last received. Touches are placed at pixel positions computed from the same dimens the views
 * read, so each expected colour follows from the ColorPicker and ValueBar geometry. The last test
 * covers a lamp broadcast arriving while the screen's service binding is still pending.
 */
package st.led.btle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LampWheelControlTest {

    /**
     * Declared first, so the lamp is connected and remembered before the screen below is created
     * and reads it.
     */
    private final ConnectedLamp connected = new ConnectedLamp();
    private final LampWheelControl screen = Robolectric.setupActivity(LampWheelControl.class);
    private final ColorPicker picker = (ColorPicker) screen.findViewById(R.id.cpicker);
    private final ValueBar valueBar = (ValueBar) screen.findViewById(R.id.valuebar);

    private int dimen(int id) {
        return screen.getResources().getDimensionPixelSize(id);
    }

    /** Touches the white bar where value lies (0..1). */
    private void releaseValueBar(float value) {
        int halo = dimen(R.dimen.bar_pointer_halo_radius);
        // Inverts ValueBar.movePointer: x = halo + value × (width − 2 × halo), so the pointer
        // lands on value; the height centre keeps the touch on the bar.
        Touch.tap(valueBar, halo + value * (valueBar.getWidth() - 2 * halo), valueBar.getHeight() / 2f);
    }

    @Test
    public void wheelReleaseSendsThePointerColour() {
        float radius = dimen(R.dimen.color_wheel_radius);
        // Touching one radius left of centre gives atan2(0, −r) = π, hue 180°, which is cyan at
        // full saturation and value.
        Touch.tap(picker, picker.getWidth() / 2f - radius, picker.getHeight() / 2f);

        assertEquals(Color.CYAN, picker.getPointerColor());
        assertEquals("xl 0 0 255 255\n", connected.received());
    }

    @Test
    public void valueBarReleaseSendsItsLevelAsWhite() {
        releaseValueBar(0.4f);

        int white = Color.red(valueBar.getColor());
        // Value 0.4 on a white bar gives grey near 0.4 × 255 ≈ 102; the range leaves slack for the
        // pixel the touch lands on.
        assertTrue(white > 90 && white < 115);
        // The wheel is untouched at angle 0, which is red, hence 255 0 0 after the white level.
        assertEquals("xl " + white + " 255 0 0\n", connected.received());
    }

    @Test
    public void powerWhiteAndGameButtons() {
        screen.findViewById(R.id.power_button).performClick();
        assertEquals("xl 0 0 0 0\n", connected.received());
        screen.findViewById(R.id.power_button).performClick();
        // The second press sends the earlier red again, so the button toggles.
        assertEquals("xl 0 255 0 0\n", connected.received());

        screen.findViewById(R.id.white_button).performClick();
        assertEquals("xl 255 255 255 255\n", connected.received());

        screen.findViewById(R.id.game_2).performClick();
        assertEquals("G2\n", connected.received());
    }

    @Test
    public void currentBarSnapsToTheNearestTick() {
        SeekBar fade = (SeekBar) screen.findViewById(R.id.lampfade);
        Touch.release(fade, 260);

        // Released at 260, the bar must settle on 249 and show and send the matching current step.
        assertEquals(249, fade.getProgress());
        assertEquals("[492mA]", ((TextView) screen.findViewById(R.id.t_curr)).getText().toString());
        assertEquals("cl 3 3 3 3\n", connected.received());
    }

    @Test
    public void manualButtonOpensManualControlAndTakesItsResult() {
        Touch.release((SeekBar) screen.findViewById(R.id.lampfade), 166);
        Touch.tap(screen.findViewById(R.id.manual_button), 5, 5);

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ManualControl.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(255, started.intent.getIntExtra("RED", -1));
        assertEquals(0, started.intent.getIntExtra("WHITE", -1));
        // The intent carries the screen's present settings, including the current step chosen
        // above.
        assertEquals(2, started.intent.getIntExtra("CURRENT", -1));

        Intent result = new Intent().putExtra("WHITE", 100).putExtra("RED", 0)
                .putExtra("GREEN", 0).putExtra("BLUE", 200);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The result's RGB becomes the wheel's centre colour.
        assertEquals(Color.rgb(0, 0, 200), picker.getColor());

        releaseValueBar(100 / 255f);
        // Blue is 255, not 200: the pointer moved to hue 240, whose full colour is 0 0 255, and
        // the bar set white to 100.
        assertEquals("xl 100 0 0 255\n", connected.received());
    }

    @Test
    public void aLampEventBeforeTheServiceBindsIsLeftAlone() {
        // From here bindService to the service is not answered, so the screen below has no service
        // reference when the lamp's battery broadcast arrives; it must stay open.
        ConnectedLamp.holdBinding();
        LampWheelControl unbound = Robolectric.setupActivity(LampWheelControl.class);

        connected.service.getBatteryState(ConnectedLamp.ADDRESS);
        ConnectedLamp.idle();
        assertFalse(unbound.isFinishing());
    }
}
