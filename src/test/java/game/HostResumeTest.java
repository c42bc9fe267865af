package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/** Job 11: after the host's pause, the host resumes the game and it runs on. */
public class HostResumeTest {
    @Test
    public void gameRunsOnAfterTheHostResumesIt() throws Exception {
        Play.toMainMenu();
        Play.playLevel();
        Host.pauseApp();
        // The host's pause leaves play for the pause menu, menu 2.
        Host.await("the pause menu", 10000, () -> !Host.is("inGame") && Play.menu() == 2);
        Host.startApp();
        Play.choose(Play.RESUME);
        Play.awaitState(6);
        int time = Host.getInt("timeUsed");
        // Ten frames within 2000 ms.
        Host.frames(10, 2000);
        assertTrue("the clock runs again", Host.getInt("timeUsed") > time);
    }
}
