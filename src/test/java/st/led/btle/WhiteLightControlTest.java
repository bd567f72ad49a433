/*
 * Robolectric tests of the white-light screen. The level bar and the power button write two-byte
 * commands to the lamp, and a reopened screen shows the last level set without writing again or
 * showing a toast.
 */
package st.led.btle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhiteLightControlTest {

    @Test
    public void levelBarAndPowerButtonSendTwoByteCommands() {
        ConnectedLamp connected = new ConnectedLamp();
        WhiteLightControl screen = Robolectric.setupActivity(WhiteLightControl.class);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.whitevaluebar);

        // Level 3 is written as a leading 1 followed by the level.
        bar.setProgress(3);
        assertArrayEquals(new byte[] {1, 3}, connected.lamp.lastWritten());
        assertEquals("Level 3", ((TextView) screen.findViewById(R.id.tx_white)).getText().toString());

        // The first press writes {0, 0} and hides the bar; the second writes {1, 5}, not the 3 set
        // before, and shows the bar again.
        screen.findViewById(R.id.whitepower_button).performClick();
        assertArrayEquals(new byte[] {0, 0}, connected.lamp.lastWritten());
        assertEquals(View.INVISIBLE, bar.getVisibility());

        screen.findViewById(R.id.whitepower_button).performClick();
        assertArrayEquals(new byte[] {1, 5}, connected.lamp.lastWritten());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void reopeningShowsTheLevelLastSetAndSendsNothing() {
        ConnectedLamp connected = new ConnectedLamp();
        SeekBar first = (SeekBar) Robolectric.setupActivity(WhiteLightControl.class).findViewById(R.id.whitevaluebar);
        first.setProgress(2);

        WhiteLightControl screen = Robolectric.setupActivity(WhiteLightControl.class);
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.whitevaluebar)).getProgress());
        assertEquals("Level 2", ((TextView) screen.findViewById(R.id.tx_white)).getText().toString());
        // The newest connected GATT's last write is still the {1, 2} from the first screen, so
        // opening the screen again sent nothing.
        assertArrayEquals(new byte[] {1, 2}, connected.lamp.lastWritten());
        assertNull(ShadowToast.getLatestToast());
    }
}
