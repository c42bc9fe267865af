/*
 * Answers the start question with yes and checks the options screen: sound toggling, volume
 * stepping and turning the tutorial off. Each change is checked at once both in the options array
 * and in the saved record. The volume bar is judged by the share of lit to unlit pixels in the
 * frame.
 */
package app.primary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import support.Host;

/** Job 9: the options (sound on and off, the volume, the tutorial), each kept in the "aropt" record. */
public class OptionsTest {
    static final int LIT = 0xDED862, UNLIT = 0x9F9C72;

    /** Sound on, volume, tutorial as the options hold them and as "aropt" keeps them. */
    static void assertKept(int sound, int volume, int tutorial) throws Exception {
        // Bytes 0, 1 and 4 of both the array and the record hold sound, volume and tutorial.
        byte[] o = Cook.options(), rec = Cook.record("ropt");
        assertArrayEquals(new int[] {sound, volume, tutorial}, new int[] {o[0], o[1], o[4]});
        assertArrayEquals(new int[] {sound, volume, tutorial}, new int[] {rec[0], rec[1], rec[4]});
    }

    static void awaitBar(int lit) throws Exception {
        Host.awaitFrame(lit + " of 8 volume steps", 3000, () -> {
            int on = Host.count(LIT, 0, 86, 240, 200), off = Host.count(UNLIT, 0, 86, 240, 200);
            // The lit share must equal lit/8 exactly; with 4 lit steps, on × 8 = 4 × (on + off)
            // means half the bar's pixels are lit.
            return on * 8 == lit * (on + off) && on + off > 0;
        });
    }

    @Test
    public void soundVolumeAndTutorial() throws Exception {
        Cook.start();
        Host.press(Host.FIRE);
        Host.await("the splash", 5000, () -> Host.is("splashStarted"));
        Host.press(Host.FIRE);
        Cook.choose(Cook.OPTIONS);
        assertEquals(Arrays.asList(18, 12, 13), Cook.items());
        assertEquals("yes at the start gives half volume", 32, Cook.options()[1]);
        awaitBar(4);

        Cook.choose(Cook.SOUND);
        assertKept(0, 32, 1);
        Host.press(Host.FIRE);
        assertKept(1, 32, 1);
        // Fire on volume leaves it at 0 with sound off; RIGHT then gives 8 with sound on, and two
        // presses LEFT end at 64.
        Cook.choose(Cook.VOLUME);
        assertKept(0, 0, 1);
        awaitBar(0);
        Host.press(Host.RIGHT);
        assertKept(1, 8, 1);
        Host.press(Host.LEFT, Host.LEFT);
        assertKept(1, 64, 1);
        awaitBar(8);
        Cook.choose(Cook.TUTORIAL);
        assertKept(1, 64, 0);
    }
}
