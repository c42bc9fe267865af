package game;

import org.junit.Test;

import support.Host;

/** Job 2: the intro shows its two pictures in turn and, left alone, ends in the main menu. */
public class IntroTest {
    static final int PICTURE_1 = 0x40A0A0, PICTURE_2 = 0x8040C0;

    /** Whether the picture shows in the middle band of the screen, where the intro slides it through. */
    static boolean shown(int picture) {
        return Host.count(picture, 0, 120, 240, 80) > 0;
    }

    @Test
    public void introPlaysThroughToTheMainMenu() throws Exception {
        Play.start();
        Play.answerSound(false);
        // The two pictures never show together; the first must be alone before the second.
        Host.awaitFrame("the first picture", 10000, () -> shown(PICTURE_1) && !shown(PICTURE_2));
        Host.awaitFrame("the second picture", 15000, () -> shown(PICTURE_2) && !shown(PICTURE_1));
        // Left alone, the intro ends at the top of the menu stack, in the main menu.
        Host.awaitFrame("the main menu", 15000, () -> !Host.is("introRunning") && Play.depth() == 0 && Play.menu() == 0);
    }
}
