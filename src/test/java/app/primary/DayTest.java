/*
 * Plays day 1 from the first customer to the loss of a life, reading fields through Host and
 * pixels from the frame. The day's goal is lowered so that one dish meets it. The test moves the
 * cursor, has the cook fry and grill through the station menus, and serves the customer and takes
 * the payment. It then forces closing time and a walk-out so that net earnings fall below the
 * goal, and checks the lost life, the result message and the save written for the retry.
 */
package app.primary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import support.Host;

/**
 * Job 5: a day. The cursor over the stations, the cook walking the path, a base fried and a sauce
 * grilled, a customer seated, ordering, served, eating and paying with a tip; the goal (lowered to
 * one dish) reached; the clock, closing time; a customer walking out; the day lost for want of net
 * earnings, a life gone and the day again (job 6).
 */
public class DayTest {
    /**
     * Colours matched in the frame: the kitchen cursor, the closing-time banner and the goal
     * notice.
     */
    static final int CURSOR = 0xFFFF00, CLOSING = 0xFFD945, NOTICE = 0x3060C0;

    /** Mean x of the cursor's corners in the kitchen. */
    static int cursorX() {
        int[] f = Host.frame();
        long sum = 0, n = 0;
        // Scans the top 280 rows of a 240-pixel-wide frame; i % 240 is the x of each pixel near
        // the cursor colour.
        for (int i = 0; i < 280 * 240; i++) {
            if (Host.near(f[i], CURSOR)) {
                sum += i % 240;
                n++;
            }
        }
        // Returns -1 while no cursor pixel is drawn, which the awaits below treat as not yet
        // shown.
        return n == 0 ? -1 : (int) (sum / n);
    }

    @Test
    public void serveACustomerLoseOneAndCloseTheDay() throws Exception {
        Cook.toMenu();
        Cook.startDay();
        ((short[]) Host.get("levelTable"))[1] = 50;
        assertEquals("day 1 lasts 90 s", 90000, Host.getInt("levelDuration"));
        assertEquals(2, Host.getInt("cursorColumn"));
        Host.awaitFrame("the cursor", 3000, () -> cursorX() > 0);
        int x = cursorX();
        Host.press(Host.RIGHT);
        assertEquals(3, Host.getInt("cursorColumn"));
        // One press right moves one column, so the cursor's mean x must grow by more than 30
        // pixels.
        Host.awaitFrame("the cursor a column right", 3000, () -> cursorX() > x + 30);

        // The customer states walked through are: 1 arrived, 2 ordering, 3 order placed, 4 eating,
        // 5 ready to pay.
        Host.await("a customer", 10000, () -> Cook.ints("customerState")[0] == 1);
        Cook.use(Cook.seat(0));
        assertEquals("ordering", 2, Cook.ints("customerState")[0]);
        Host.await("the order", 10000, () -> Cook.ints("customerState")[0] == 3);
        // Layer 0 of the ordered item gives {base, sauce, flavour}; the base index is used as the
        // fryer menu entry and the sauce index as the grill menu entry.
        int[] order = Cook.layer(Cook.ints("customerOrder")[0], 0);

        Cook.pick(Cook.FRYER[0], order[0]);
        Set<Integer> nodes = new TreeSet<Integer>();
        // Collects every path node the cook stands on until he stops, so that his route can be
        // checked.
        Host.await("the walk to fryer 0", 10000, () -> {
            nodes.add(Host.getInt("playerNode"));
            return !Host.is("playerMoving");
        });
        assertEquals(2, Host.getInt("playerNode"));
        assertTrue("from seat 0 (node 11) the short way round the ring to fryer 0 (node 2): " + nodes,
                Arrays.asList(0, 1, 2, 11, 12, 13, 14).containsAll(nodes) && nodes.size() > 2);
        Host.await("the fried base", 10000, () -> Cook.ints("fryerItem")[0] >= 0);
        Cook.use(Cook.FRYER[0]);
        assertArrayEquals("a fried base", new int[] {order[0], -1, -1}, Cook.layer(Cook.held(), 0));
        Cook.pick(Cook.GRILL[0], order[1]);
        Cook.idle();
        // grillSauce going back to -1 is taken as the sauce being done and ready to pick up.
        Host.await("the sauce", 10000, () -> Cook.ints("grillSauce")[0] == -1);
        Cook.use(Cook.GRILL[0]);
        assertArrayEquals("sauced", order, Cook.layer(Cook.held(), 0));
        Cook.use(Cook.seat(0));
        assertEquals("eating", 4, Cook.ints("customerState")[0]);
        Host.await("wanting to pay", 10000, () -> Cook.ints("customerState")[0] == 5);
        // Payment is collected only in state 5, so cash stays 0 while the customer eats.
        assertEquals("no money before paying", 0, Host.getInt("cash"));
        Cook.use(Cook.seat(0));
        int tip = Host.getInt("earnedTips");
        assertTrue("a tip", tip > 0);
        assertEquals(50, Host.getInt("earnedBase"));
        // Cash is the base 50 plus the tip; for example, a tip of 12 gives 62.
        assertEquals(50 + tip, Host.getInt("cash"));
        assertTrue("goal reached", Host.getInt("goalReachedTime") > 0);
        // More than 300 notice-coloured pixels in the top 40 rows count as the goal notice shown.
        Host.awaitFrame("the goal notice", 3000, () -> Host.count(NOTICE, 0, 0, 240, 40) > 300);

        Host.await("a second customer", 20000, () -> Cook.ints("customerState")[1] == 1 || Cook.ints("customerState")[0] == 1);
        assertTrue("the clock runs", Host.getInt("levelElapsed") > 10000);
        Host.set("levelElapsed", Host.getInt("levelDuration"));
        Host.awaitFrame("closing time", 10000, () -> Host.count(CLOSING, 0, 0, 240, 20) > 300);
        // Whichever of the first two seats holds the waiting customer gets a timer 300 ms ahead,
        // so that customer walks out and lostMoney is expected to reach 50.
        int s = Cook.ints("customerState")[0] == 1 ? 0 : 1;
        Cook.ints("customerTimer")[s] = Host.getInt("gameTime") + 300;
        Host.await("the walk-out", 3000, () -> Host.getInt("lostMoney") == 50);
        // The lost 50 comes off cash and leaves only the tip, so net earnings fall below the goal
        // of 50.
        assertEquals(tip, Host.getInt("cash"));
        Cook.awaitState(9, 10000);
        assertEquals("net under the goal", Cook.texts()[318], Host.get("helpText"));
        // Text 139 is shown with %1 replaced by 3, the number of lives then left.
        Host.await("a life gone", 10000, () -> Cook.texts()[139].replace("%1", "3").equals(Host.get("helpText")));
        Host.await("the result", 10000, () -> Host.getInt("messageId") == 2);
        assertTrue(((String) Host.get("helpText")).startsWith(Cook.texts()[265] + "\n"));
        Host.press(Host.FIRE);
        Cook.awaitState(5, 3000);
        assertEquals("the day again", 1, Host.getInt("level"));
        assertEquals(3, Host.getInt("lives"));
        // Byte 12 of the savegame record holds the lives, so the retried day keeps the loss.
        assertEquals("saved with 3 lives", 3, Cook.record("savegame")[12]);
    }
}
