/*
 * Plays one day to its end, spends the day's cash in the shop, then uses each bought station on
 * the next day. It reads and sets the game's fields through Host and checks counted screen
 * colours. The day is ended by setting levelElapsed to levelDuration. The steps depend on order:
 * the two-layer dish built on the fryers and grill is the one blended, stored, taken back and
 * trashed, and the blender keeps running while the drink and freeze steps happen.
 */
package app.primary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Host;

/**
 * Jobs 6 (a day won), 7 and 5 (the bought stations): the result, the map with the day's rating, the
 * shop's offers, buying with the day's cash, then the next day with the new stations: a second
 * fryer blinking in, layers combined on the grill, a flavour blended (and blended again with empty
 * hands), storage, trash, a drink and its refill, and the freeze button.
 */
public class ShopTest {
    /**
     * Colours counted in screen areas: the first on the map's rating, the second on the buy soft
     * key.
     */
    static final int RATING_BOX = 0x3060C0, SOFT_KEY = 0xFFEE66;

    /** Whether fryer 1's cell shows a fryer (the colour of fryer 0 next to it). */
    static boolean fryer1Shown() {
        // Host.near compares the two sampled colours, so this is false on frames where fryer 1's
        // cell does not match fryer 0, as while it blinks in.
        return Host.near(Host.pixel(82, 115), Host.pixel(121, 115));
    }

    static int offerType() throws Exception {
        // shopOffers holds three ints per offer, and the first is the station type, so offerIndex
        // 2 reads element 6.
        return Cook.ints("shopOffers")[3 * Host.getInt("offerIndex")];
    }

    @Test
    public void winBuyAndUseTheNewStations() throws Exception {
        Cook.toMenu();
        Cook.startDay();
        // These values feed the summary checked below: sales 100 and score 150.
        Host.set("earnedBase", 100);
        Host.set("cash", 150);
        // Setting elapsed time to the day's length ends the day at once.
        Host.set("levelElapsed", Host.getInt("levelDuration"));
        Cook.awaitState(3, 10000);
        assertEquals("the day's banner", Cook.texts()[319], Host.get("helpText"));
        Host.await("the result", 10000, () -> Host.getInt("messageId") == 1);
        // The six placeholders get, in order, lost 0, sales 100, waste 0, tips 0, net 100 and
        // score 150, matching the fields set above.
        String summary = Cook.texts()[39].replace("%1", "0").replace("%2", "100").replace("%3", "0").replace("%4", "0")
                .replace("%5", "100").replace("%6", "150");
        assertEquals("the day's summary: lost, sales, waste, tips, net, score", Cook.texts()[40].replace("%1", Cook.texts()[217])
                .replace("%2", summary), Host.get("helpText"));
        Host.press(Host.FIRE);
        Cook.awaitState(6, 3000);
        assertEquals("the next day", 2, Host.getInt("level"));
        assertEquals("rated: no walk-outs", 0, ((byte[]) Host.get("levelRatings"))[0]);
        // More than 1000 pixels of the rating colour must show in the 200 x 60 area at (20, 120).
        Host.awaitFrame("the rating on the map", 3000, () -> Host.count(RATING_BOX, 20, 120, 200, 60) > 1000);
        Host.press(Host.FIRE);
        Cook.awaitState(5, 3000);
        Host.press(Host.FIRE);
        Cook.awaitState(10, 3000);

        assertEquals("offers: 2 fryers, 2 grills, blender, drinks, freeze, storage, speed", 9, Host.getInt("offerCount"));
        assertEquals("first a better fryer 0, for 200", Cook.texts()[117], Host.get("helpText"));
        // Cash 150 is below the first offer's 200, so the soft key strip shows no key colour, and
        // pressing it below leaves the cash as it was.
        Host.awaitFrame("no buy key", 3000, () -> Host.count(SOFT_KEY, 160, 300, 80, 20) == 0);
        Host.press(Host.RIGHT_SOFT);
        assertEquals("too dear", 150, Host.getInt("cash"));
        Host.press(Host.RIGHT);
        assertEquals("a new fryer, for 100", Cook.texts()[116], Host.get("helpText"));
        Host.awaitFrame("the buy key", 3000, () -> Host.count(SOFT_KEY, 160, 300, 80, 20) > 20);
        Host.press(Host.RIGHT_SOFT);
        // Buying the 100 fryer leaves 150 - 100 = 50.
        assertEquals(50, Host.getInt("cash"));
        assertEquals("fryer 1 at level 0", 0, Cook.ints("fryerState")[1]);
        // The shown cash counts down toward cash, so right after a purchase it is still above 50.
        assertTrue("the shown cash counts down", Host.getInt("displayedCash") > 50);
        // A negative offerRebuildTime means the shop is rebuilt; by then the shown cash has caught
        // up.
        Host.await("the offers rebuilt", 3000, () -> Host.getInt("offerRebuildTime") < 0);
        assertEquals(50, Host.getInt("displayedCash"));
        // With 1000 every remaining offer can be afforded.
        Host.set("cash", 1000);
        for (int type : new int[] {3, 4, 6, 7}) {
            for (int i = 0; offerType() != type; i++) {
                // The guard fails once nine presses, the whole offer count, find no offer of this
                // type.
                assertTrue("offer of station type " + type, i < 9);
                Host.press(Host.RIGHT);
            }
            Host.press(Host.RIGHT_SOFT);
            Host.await("the offers rebuilt", 3000, () -> Host.getInt("offerRebuildTime") < 0);
        }
        // The four purchases cost 500 together, taking 1000 down to 500.
        assertEquals(500, Host.getInt("cash"));
        Host.press(Host.LEFT_SOFT);
        Cook.awaitState(1, 3000);
        assertEquals("saved for day 2", 2, Cook.record("savegame")[3]);
        Host.awaitFrame("fryer 1 blinking", 3000, () -> !fryer1Shown());
        // Fryer 1 must be hidden on some frame, then shown again after 3000 ms of the day.
        Host.awaitFrame("fryer 1 in place", 5000, () -> Host.getInt("levelElapsed") > 3000 && fryer1Shown());

        Cook.pick(Cook.FRYER[0], 0);
        Cook.pick(Cook.FRYER[1], 2);
        Cook.idle();
        // fryerItem turns non-negative once the fryer holds a finished item.
        Host.await("base 0 fried", 10000, () -> Cook.ints("fryerItem")[0] >= 0);
        Cook.use(Cook.FRYER[0]);
        Cook.pick(Cook.GRILL[0], 1);
        Cook.idle();
        Host.await("base 2 fried", 10000, () -> Cook.ints("fryerItem")[1] >= 0);
        Cook.use(Cook.FRYER[1]);
        // grillSauce returns to -1 when the sauce is done; a second sauce is then grilled so the
        // grill combines two layers.
        Host.await("sauce 1 grilled", 10000, () -> Cook.ints("grillSauce")[0] == -1);
        Cook.pick(Cook.GRILL[0], 3);
        Cook.idle();
        Host.await("sauce 3 grilled", 10000, () -> Cook.ints("grillSauce")[0] == -1);
        Cook.use(Cook.GRILL[0]);
        int item = Cook.held();
        // Each layer reads as base, sauce and flavour, with -1 for no flavour yet.
        assertArrayEquals("base 0 with sauce 1", new int[] {0, 1, -1}, Cook.layer(item, 0));
        assertArrayEquals("under base 2 with sauce 3", new int[] {2, 3, -1}, Cook.layer(item, 1));
        // The blender runs with flavour 0 while the drink and freeze steps below happen.
        Cook.pick(Cook.BLENDER[0], 0);

        assertEquals("drinks refilled", 4, Host.getInt("drinksLeft"));
        Cook.use(Cook.DRINKS);
        assertTrue(Host.is("carryingDrink"));
        assertEquals(3, Host.getInt("drinksLeft"));
        int patience = Cook.ints("customerTimer")[0];
        Cook.use(Cook.seat(0));
        assertFalse(Host.is("carryingDrink"));
        // The customer's timer deadline moves out by 10000 ms.
        assertEquals("a drink buys 10 s of patience", patience + 10000, Cook.ints("customerTimer")[0]);
        Cook.use(Cook.FREEZE);
        assertTrue(Host.is("freezeActive"));
        int frozen = Cook.ints("customerTimer")[0];
        // While frozen, the deadline keeps moving with the clock, so it passes frozen + 500 within
        // 3 s.
        Host.await("the customer's clock held", 3000, () -> Cook.ints("customerTimer")[0] > frozen + 500);

        Host.await("blended", 10000, () -> Cook.ints("blenderFlavor")[0] == -1);
        // Queues the event for the slot findSlot gives for 3 and 0. The assertion below checks it
        // as a flavour chosen with empty hands.
        RulesTest.call("queueEvent", RulesTest.call("findSlot", 3, 0), 0);
        Cook.idle();
        assertEquals("a flavour chosen with empty hands blends the blender's own dish", item, Cook.ints("blenderItem")[0]);
        Host.await("blended again", 10000, () -> Cook.ints("blenderFlavor")[0] == -1);
        Cook.use(Cook.BLENDER[0]);
        // The top layer now carries flavour 0: {2, 3, 0}.
        assertArrayEquals("flavour 0 on the top layer", new int[] {2, 3, 0}, Cook.layer(Cook.held(), 1));
        Cook.use(Cook.STORAGE);
        assertEquals("stored", item, Host.getInt("storedItem"));
        // Storage stays locked until gameTime passes storedTime.
        Host.await("the storage lock", 5000, () -> Host.getInt("gameTime") > Host.getInt("storedTime"));
        Cook.use(Cook.STORAGE);
        assertEquals("taken back", item, Cook.held());
        Cook.use(Cook.TRASH);
        // Trashing the two-layer dish counts 75 as waste.
        Host.await("the waste of a two-layer dish", 3000, () -> Host.getInt("wastedMoney") == 75);
    }
}
