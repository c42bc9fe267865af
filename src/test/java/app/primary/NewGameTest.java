/*
 * Starts a new game with the tutorial on and goes from the story through the map and the intro
 * into day 1, then plays the whole tutorial. The loop reads tutorialStep and checks that each new
 * step shows text 86 plus its number. It then either closes the step's dialog with fire or lets
 * act carry out the task, waiting each time for the dialog or the step to change. At the end 25
 * steps must have run, the tutorial must be off in the options record and the clock must be
 * running.
 */
package app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import support.Host;

/** Job 3: a new game's opening story, the level map scrolling, the level intro, then day 1 with every tutorial step. */
public class NewGameTest {
    static final int STORY = 0x886644;

    /** Does what tutorial step n asks, with its message closed. */
    static void act(int n) throws Exception {
        // Steps without a case only sleep 50 ms; the loop's await then waits for the game to move
        // on by itself.
        switch (n) {
            case 1:
            case 4:
            case 12:
                Cook.use(Cook.FRYER[0]);
                break;
            // Steps 2 and 16 expect a station menu already opened by the step before, while step
            // 10 opens the fryer menu itself; the RIGHT presses then pick entry 0, 3 or 2.
            case 2:
            case 10:
            case 16:
                if (n == 10) {
                    Cook.moveTo(Cook.FRYER[0]);
                    Host.press(Host.FIRE);
                }
                Host.await("the station menu", 3000, () -> Host.getInt("slotMenuMode") > 0);
                for (int k = 0; k < (n == 2 ? 0 : n == 10 ? 3 : 2); k++) {
                    Host.press(Host.RIGHT);
                }
                // A choice is taken only 200 ms of game time after menuConfirmTime, so fire waits
                // until then.
                Host.await("the menu to take a choice", 3000, () -> Host.getInt("gameTime") >= Host.getInt("menuConfirmTime") + 200);
                Host.press(Host.FIRE);
                break;
            case 5:
                Host.await("the customer", 10000, () -> Cook.ints("customerState")[0] == 1);
                Cook.use(Cook.seat(0));
                break;
            case 9:
                Cook.use(Cook.TRASH);
                break;
            case 13:
                // Step 13 only needs the cursor moved up.
                Host.press(Host.UP);
                break;
            case 15:
            case 18:
                Cook.use(Cook.GRILL[0]);
                break;
            case 19:
            case 21:
                Cook.use(Cook.seat(0));
                break;
            default:
                Thread.sleep(50);
        }
    }

    @Test
    public void storyMapIntroAndTheWholeTutorial() throws Exception {
        Cook.toMenu();
        assertEquals("the tutorial is on at first", 1, Cook.options()[4]);
        Cook.choose(Cook.NEW_GAME);
        Cook.awaitState(7, 10000);
        assertEquals(404, Host.getInt("introPicture"));
        assertEquals(Cook.texts()[38], Host.get("helpText"));
        Host.awaitFrame("the story picture", 3000, () -> Host.count(STORY, 30, 0, 180, 140) > 180 * 100);

        Host.press(Host.FIRE);
        Cook.awaitState(6, 3000);
        int pos = Host.getInt("scrollPos");
        Host.await("the map scrolling back to the first page", 5000, () -> Host.getInt("scrollPos") < pos);
        Host.press(Host.FIRE);
        Cook.awaitState(5, 3000);
        // The intro text is text 42, with %1 set to text 315 carrying the goal from level table
        // entry 1 and %2 set to text 169.
        String goal = Cook.texts()[315].replace("%1", "" + ((short[]) Host.get("levelTable"))[1]);
        assertEquals("the day's name and goal", Cook.texts()[42].replace("%1", goal).replace("%2", Cook.texts()[169]), Host.get("helpText"));

        Host.press(Host.FIRE);
        Cook.awaitState(1, 3000);
        assertTrue(Host.is("tutorialActive"));
        List<Integer> steps = new ArrayList<Integer>();
        while (Host.is("tutorialActive")) {
            int step = Host.getInt("tutorialStep");
            if (!steps.contains(step)) {
                steps.add(step);
                assertEquals(Cook.texts()[86 + step], Host.get("helpText"));
            }
            // The dialog flag is read before acting, so that the wait below can tell a closed
            // dialog from a finished task.
            boolean dialog = Host.is("dialogVisible");
            if (dialog) {
                Host.press(Host.FIRE);
            } else {
                act(step);
            }
            // After a dialog is closed, the step is done when the dialog is hidden on the same
            // step or shown on a new one; after an act, it is done as soon as a dialog shows.
            Host.await("step " + step + " done", 20000,
                    () -> !Host.is("tutorialActive") || Host.is("dialogVisible") == (Host.getInt("tutorialStep") != step || !dialog));
        }
        assertEquals("steps 0 to 24, each in turn", 25, steps.size());
        assertEquals("day 1 starts again", 1, Cook.state());
        assertTrue(Host.is("clockRunning"));
        // Byte 4 of the options record is the tutorial option, as OptionsTest also reads it.
        assertEquals("the tutorial is done and off", 0, Cook.record("ropt")[4]);
        assertEquals(1, Cook.record("ropt")[5]);
    }
}
