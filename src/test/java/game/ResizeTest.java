/*
 * Resizes the screen during play and checks that the board offsets and drawn tiles follow each new
 * size, and that a chain can still be played between the resizes.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import support.Host;

/** Job 18: the screen size changes while playing; the board is laid out again and play goes on. */
public class ResizeTest {
    static void awaitBoard(int w, int x0, int y0) throws Exception {
        // Waits for a frame of the new width before counting tiles, then checks the game's stored
        // offsets match.
        Host.awaitFrame("the board at " + x0 + "," + y0 + " on a " + w + " wide screen", 10000,
                () -> Host.frameWidth() == w && Play.tilesShown(x0, y0) > 75);
        assertEquals(x0, Host.getInt("boardOffsetX"));
        assertEquals(y0, Host.getInt("boardOffsetY"));
    }

    @Test
    public void boardFollowsTheScreenSize() throws Exception {
        Play.toMainMenu();
        Play.playLevel();
        awaitBoard(240, 25, 68);
        Host.resize(320, 240);
        // Landscape 320 x 240 puts the board at 103, 30.
        awaitBoard(320, 103, 30);
        Play.chain(3);
        assertEquals("still playing", 6, Play.state());
        Host.resize(240, 320);
        awaitBoard(240, 25, 68);
    }
}
