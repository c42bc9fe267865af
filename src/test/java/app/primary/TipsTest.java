package app.primary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import support.Host;

/**
 * Tips and penalties: a walk-out costs the price of the dish ordered (75 for two layers), or 50 before
 * ordering, with the cash floored at 0 and the order dropped; a served dish pays its price plus
 * (1 + patience / 50) times the customer's tip factor, and a tip of 5 or more is labelled.
 */
public class TipsTest {
    /** Seats a customer of the type in the state with the order, patience at the fraction left of its whole span. */
    static void seat(int s, int type, int state, int order, double left) throws Exception {
        // Patience spans 60000 ms of game time.
        int now = Host.getInt("gameTime"), span = 60000;
        Cook.ints("customerType")[s] = type;
        Cook.ints("customerOrder")[s] = order;
        // The used part of the span is put in the past and the rest in the future. For example,
        // left 0.58 gives start now - 25200 and timer now + 34800.
        Cook.ints("customerStartTime")[s] = now - (int) (span * (1 - left));
        Cook.ints("customerTimer")[s] = now + (int) (span * left);
        Cook.ints("customerState")[s] = state;
        Host.invoke("allocSlot", new Class<?>[] {int.class, int.class}, 0, s);
    }

    @Test
    public void walkOutsCostTheDishAndServedDishesPayTips() throws Exception {
        Cook.toMenu();
        Cook.startDay();
        // No new customer arrives to take a seat.
        Host.set("nextCustomerTime", Integer.MAX_VALUE);
        Host.set("paused", true);
        // The sleep gives the running game time to take the pause before the arrays are written.
        Thread.sleep(300);
        RulesTest.item(40, new int[] {1, 2, -1});
        // Held item 41 matches seat 0's order 40, one layer. Item 42 has two layers.
        RulesTest.item(41, new int[] {1, 2, -1});
        RulesTest.item(42, new int[] {0, 0, -1}, new int[] {3, 3, -1});
        Host.set("heldItem", 41);
        Host.set("cash", 100);
        // Seat 0 has ordered and has patience to spare. Seat 1 has ordered the two-layer dish and
        // seat 2 has not ordered; both run out at once.
        seat(0, 2, 3, 40, 0.58);
        seat(1, 0, 3, 42, 0.001);
        seat(2, 0, 1, -1, 0.001);
        Host.set("paused", false);

        Host.await("two walk-outs", 3000, () -> Cook.ints("customerState")[2] == 6);
        // 75 + 50 = 125, which exceeds the 100 cash.
        assertEquals("75 for a two-layer order, 50 before ordering", 125, Host.getInt("lostMoney"));
        assertEquals("cash floored at 0", 0, Host.getInt("cash"));
        assertEquals("the order dropped", -1, Cook.ints("itemBase")[84]);
        Cook.use(Cook.seat(0));
        assertEquals("served", 4, Cook.ints("customerState")[0]);
        // Patience 100..149 gives 1 + 2 = 3, times tip factor 3 is 9, on top of the price of 50.
        assertEquals("the price and (1 + patience 100..149 / 50) x tip factor 3", 50 + 9, Cook.ints("customerPayment")[0]);
        Host.await("wanting to pay", 10000, () -> Cook.ints("customerState")[0] == 5);
        Cook.use(Cook.seat(0));
        // 0 + 59 after the walk-outs floored the cash.
        assertEquals(59, Host.getInt("cash"));
        assertEquals(9, Host.getInt("earnedTips"));
        assertEquals(50, Host.getInt("earnedBase"));
        // A tip of 9 is over 5, so it is labelled.
        assertEquals("a big tip", Cook.texts()[141], Host.get("bonusText"));
    }
}
