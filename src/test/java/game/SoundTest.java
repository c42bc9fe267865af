/*
 * Plays the sound path of the game through Play and Host: it starts, answers the sound question
 * yes, checks the default volume and the loaded sounds and music, then walks the options menu.
 * Each volume press is checked four ways: the settings array, the stored record byte, and the
 * player volume scaled from 0–64 to 0–100.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 12: sound on from the start question, the volume slider and the toggle option, kept in the bropt record. */
public class SoundTest {
    static final int LIT = 0xDED862, UNLIT = 0x9F9C72;

    /**
     * Reads the "ropt" record through the canvas class's static loadRecord and requires exactly 15
     * bytes; byte 1 holds the volume and byte 2 the toggle.
     */
    static byte stored(int i) throws Exception {
        byte[] b = (byte[]) Host.invoke("loadRecord", new Class<?>[] {String.class}, "ropt");
        assertEquals(15, b.length);
        return b[i];
    }

    /** Presses the key, then checks sound on/off, the volume byte, its stored copy and the player volume. */
    static void volume(int key, int on, int level) throws Exception {
        Host.press(key);
        assertEquals("sound on", on, Play.settings()[0]);
        assertEquals("volume", level, Play.settings()[1]);
        assertEquals("stored volume", level, stored(1));
        // Integer scaling, so 56 gives 5600 / 64 = 87 and 64 gives 100.
        assertEquals("player volume", level * 100 / 64, Host.getInt("volume"));
    }

    @Test
    public void soundOnVolumeAndToggleAreKept() throws Exception {
        Play.start();
        Play.answerSound(true);
        assertEquals("sound on", 1, Play.settings()[0]);
        assertEquals("default volume", 32, Play.settings()[1]);
        assertEquals("menu sounds loaded", 2, ((byte[]) Host.get("soundGroupState"))[0]);
        assertTrue("the midi is loaded", ((Object[]) Host.get("soundData"))[3] instanceof byte[]);
        assertEquals("title music", 3, Host.getInt("currentMusic"));
        Play.skipIntro();

        Play.choose(Play.OPTIONS);
        assertEquals(Play.VOLUME, Play.selected());
        // From on at 32, fire turns sound off at 0 and fire again gives on at full 64.
        volume(Host.FIRE, 0, 0);
        volume(Host.FIRE, 1, 64);
        // Left lowers the level by 8, so 56 out of 64 should light 7 of the 8 bar segments.
        volume(Host.LEFT, 1, 56);
        Host.awaitFrame("7 of 8 bar segments lit", 10000, () -> Host.count(UNLIT, 0, 86, 240, 20) > 0
                && Host.count(LIT, 0, 86, 240, 20) == 7 * Host.count(UNLIT, 0, 86, 240, 20));
        volume(Host.RIGHT, 1, 64);
        // Right at 64 turns sound off, and left from off comes back at 64.
        volume(Host.RIGHT, 0, 0);
        volume(Host.LEFT, 1, 64);

        Host.press(Host.DOWN);
        assertEquals(Play.TOGGLE, Play.selected());
        Host.press(Host.FIRE);
        assertEquals("toggled on", 1, Play.settings()[2]);
        assertEquals("kept", 1, stored(2));
        Host.press(Host.FIRE);
        assertEquals("toggled off", 0, stored(2));
    }
}
