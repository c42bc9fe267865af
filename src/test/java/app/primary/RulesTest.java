/*
 * Calls the game's internal methods through Host.invoke from the main menu to check rules
 * directly. It checks whether two items match, which upgrades the shop offers and what a purchase
 * changes, and that a saved game loads back field by field. It also checks that frame records
 * become images through a built PNG, whose chunk CRCs are recomputed. Item layers, station tables
 * and the resource stream are written straight into the game's fields before each call.
 */
package app.primary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Host;

/** The rules under the jobs: order matching, the shop's offers and prices, the saved game, and the PNG built from a frame. */
public class RulesTest {
    /**
     * Parameter type lists for methods taking one, two or three ints.
     */
    static final Class<?>[] INT = {int.class}, INT2 = {int.class, int.class}, INT3 = {int.class, int.class, int.class};

    @BeforeClass
    public static void toMenu() throws Exception {
        Cook.toMenu();
    }

    static Object call(String method, Object... args) throws Exception {
        // Chooses the parameter types by argument count, so call fits only methods whose
        // parameters are all int, or none.
        return Host.invoke(method, args.length == 0 ? new Class<?>[0] : args.length == 1 ? INT : args.length == 2 ? INT2 : INT3, args);
    }

    /** Writes item i as layers {base, sauce, flavour}. */
    static void item(int i, int[]... layers) throws Exception {
        // Each item has two layers stored at 2i and 2i + 1 of three parallel arrays; a layer not
        // given is written as all -1.
        for (int l = 0; l < 2; l++) {
            int[] v = l < layers.length ? layers[l] : new int[] {-1, -1, -1};
            Cook.ints("itemBase")[2 * i + l] = v[0];
            Cook.ints("itemTopping")[2 * i + l] = v[1];
            Cook.ints("itemExtra")[2 * i + l] = v[2];
        }
    }

    @Test
    public void anOrderMatchesOnlyWhenBothLayersAgree() throws Exception {
        int[] top = {0, 1, -1}, bottom = {2, 3, 0};
        item(40, top, bottom);
        item(41, top, bottom);
        // Item 42 differs only in the second layer's flavour, 43 lacks the second layer, and 44
        // differs in the first layer's sauce.
        item(42, top, new int[] {2, 3, 1});
        item(43, top);
        item(44, new int[] {0, 2, -1}, bottom);
        assertTrue((Boolean) call("itemsEqual", 40, 41));
        assertFalse("another flavour below", (Boolean) call("itemsEqual", 40, 42));
        assertFalse("one layer short", (Boolean) call("itemsEqual", 40, 43));
        assertFalse("another sauce on top", (Boolean) call("itemsEqual", 40, 44));
    }

    static String offers() throws Exception {
        call("buildOffers");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Host.getInt("offerCount"); i++) {
            // Each offer is three ints, shown as a/b/c; buying 3/0/1 below sets blenderState[0] to
            // 1, so they read as station type, index and new level.
            int[] v = Cook.ints("shopOffers");
            s.append(v[3 * i]).append('/').append(v[3 * i + 1]).append('/').append(v[3 * i + 2]).append(' ');
        }
        return s.toString();
    }

    static boolean buy(String offer, int cash) throws Exception {
        // Finds the offer's position by splitting the listing just before it; for "2/0/1" in
        // "1/1/0 2/0/1 ..." the prefix " 1/1/0" splits into two parts, giving index 1, and the
        // first offer gives an empty prefix and index 0.
        Host.set("offerIndex", (" " + offers()).split(" " + offer)[0].split(" ").length - 1);
        Host.set("offerRebuildTime", 0);
        Host.set("cash", cash);
        return (Boolean) Host.invoke("buyOffer", new Class<?>[] {boolean.class}, false);
    }

    @Test
    public void theShopOffersTheNextLevelsAtTheirPrices() throws Exception {
        call("resetGame");
        // A zeroed array of 60 ints, room for 20 offers of three.
        Host.set("shopOffers", new int[60]);
        // Sets fryer 0 to level 2, clears blender 1, puts blender 0 at level 0 into slot 3 and a
        // drink station at level 1 into slot 4, and sets speed to level 2; the listing below has
        // no offer for fryer 0.
        Cook.ints("fryerState")[0] = 2;
        call("clearBlender", 1);
        call("allocSlot", 3, call("setBlenderLevel", 0, 0));
        call("allocSlot", 4, call("setDrinkLevel", 1));
        Host.set("speedLevel", 2);
        assertEquals("none past the top levels; one missing station a type; extras for a blender",
                "1/1/0 2/0/1 2/1/0 3/0/1 3/1/0 6/0/0 7/0/0 9/0/0 ", offers());

        // 150 is exactly the price, so cash drops to 0 and unlockedExtras[0] becomes 0.
        assertTrue("extras for their price", buy("9/0/0", 150));
        assertEquals(0, Host.getInt("cash"));
        assertEquals(0, Cook.ints("unlockedExtras")[0]);
        int slot = (Integer) call("findSlot", 9, 0);
        assertTrue("a new station blinks in", ((boolean[]) Host.get("stationFlags"))[slot]);
        assertEquals(-1, Cook.ints("stationValues")[slot]);
        // Called straight after, with cash 0 and offerRebuildTime not cleared, buyOffer returns
        // false.
        assertFalse("one purchase at a time", (Boolean) Host.invoke("buyOffer", new Class<?>[] {boolean.class}, false));

        // The blender upgrade costs 250: at 249 it fails and leaves blenderState[0] at 0, and at
        // 250 it succeeds.
        assertFalse("short of the price", buy("3/0/1", 249));
        assertEquals(0, Cook.ints("blenderState")[0]);
        assertTrue(buy("3/0/1", 250));
        assertEquals(1, Cook.ints("blenderState")[0]);
        assertEquals("the upgrade shows its old level", 0, Cook.ints("stationValues")[(Integer) call("findSlot", 3, 0)]);
        // After the purchases 3/0/1 is gone and the extras offer their next level, 9/0/1.
        assertEquals("1/1/0 2/0/1 2/1/0 3/1/0 6/0/0 7/0/0 9/0/1 ", offers());
    }

    @Test
    public void aSavedGameLoadsAsItWas() throws Exception {
        call("resetGame");
        // Builds a varied kitchen: fryer 2 at level 1, grill 0 at 2, grill 1 at 0, blender 1 at 1,
        // extras 1 at 0, a drink station at 0, a type-6 station and speed 2; it is then saved as
        // level 17 with score 1234 and 2 lives.
        call("setFryerLevel", 2, 1);
        call("allocSlot", 1, 2);
        call("setGrillLevel", 0, 2);
        call("allocSlot", 2, call("setGrillLevel", 1, 0));
        call("allocSlot", 3, call("setBlenderLevel", 1, 1));
        Cook.ints("unlockedExtras")[1] = 0;
        call("allocSlot", 9, 1);
        call("allocSlot", 4, call("setDrinkLevel", 0));
        call("allocSlot", 6, 0);
        Host.set("speedLevel", 2);
        Host.set("cash", 567);
        call("saveGame", 17, 1234, 2);
        // Resource entry 545, the one ContinueTest's helper reads for item 0 (Continue), is 0
        // after saving and 2 after deleteSave.
        assertEquals("continue is offered", 0, ((short[]) Host.get("resourceTable"))[545]);
        assertEquals(17, Cook.record("ropt")[3]);
        // Cloned, so the reset and load below cannot change these copies of the slot tables.
        int[] types = Cook.ints("stationTypes").clone(), cells = Cook.ints("stationIndices").clone();

        call("resetGame");
        call("loadGame");
        assertArrayEquals(new int[] {17, 1234, 567, 2, 2}, new int[] {Host.getInt("level"), Host.getInt("score"), Host.getInt("cash"),
                Host.getInt("lives"), Host.getInt("speedLevel")});
        // Each state array is indexed by station number, with -1 for an absent station; fryer 0
        // comes back at level 0 beside fryer 2 at level 1.
        assertArrayEquals(new int[] {0, -1, 1}, Cook.ints("fryerState"));
        assertArrayEquals(new int[] {2, 0, -1}, Cook.ints("grillState"));
        assertArrayEquals(new int[] {-1, 1}, Cook.ints("blenderState"));
        assertArrayEquals(new int[] {-1, 0}, Cook.ints("unlockedExtras"));
        assertEquals(0, Host.getInt("drinkLevel"));
        // For every type 1 to 9 and index 0 to 2, a station must exist after loading exactly when
        // one of the 18 saved slots held it; type 8 index 0 must exist either way.
        for (int t = 1; t < 10; t++) {
            for (int c = 0; c < 3; c++) {
                boolean saved = false;
                for (int s = 0; s < 18; s++) {
                    saved |= types[s] == t && cells[s] == c;
                }
                assertEquals("station " + t + "/" + c, saved || t == 8 && c == 0, (Integer) call("findSlot", t, c) != -1);
            }
        }

        call("deleteSave");
        call("loadGame");
        assertEquals("no save, a new game", 1, Host.getInt("level"));
        // With no save, loadGame sets up a new game at level 1 with only fryer 0 and no blender.
        assertArrayEquals("with the first fryer", new int[] {0, -1, -1}, Cook.ints("fryerState"));
        assertArrayEquals("and no blender of the last game", new int[] {-1, -1}, Cook.ints("blenderState"));
        assertEquals(2, ((short[]) Host.get("resourceTable"))[545]);
    }

    /** A frame record: width, height, colour type, pixels, then the transform codes. */
    static byte[] frame(int w, int h, int type, byte[] pixels, int... codes) throws Exception {
        // Width and height are written as shorts, then a colour-type byte, the raw pixels, a count
        // byte and one byte per transform code, all big-endian as DataOutputStream writes them.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(type);
        d.write(pixels);
        d.writeByte(codes.length);
        for (int c : codes) {
            d.writeByte(c);
        }
        return b.toByteArray();
    }

    /** Reads the frame record into slots from r as the game does; checks the CRC of every chunk of the last PNG built. */
    static void read(byte[] record, int r) throws Exception {
        // The game reads frames from resourceStream, so the record is handed to it through that
        // field.
        Host.set("resourceStream", new DataInputStream(new ByteArrayInputStream(record)));
        call("readFrame", r);
        byte[] png = (byte[]) Host.get("imageData");
        // Walks the PNG chunks after the 8-byte signature; each chunk is a 4-byte length, a 4-byte
        // type, the data and a CRC over type plus data, so the next one starts len + 12 bytes on;
        // the walk stops at pngLength, not at the array's end.
        for (int p = 8; p < Host.getInt("pngLength");) {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(png, p, 8 + png.length - p));
            int len = d.readInt();
            CRC32 crc = new CRC32();
            crc.update(png, p + 4, len + 4);
            d.skipBytes(len + 4);
            // CRC32 returns an unsigned value in a long; casting it to int matches the signed
            // value readInt gives.
            assertEquals("CRC of the chunk at " + p, (int) crc.getValue(), d.readInt());
            p += len + 12;
        }
    }

    /** The pixels (ARGB) of the image in slot r. */
    static int[] image(int r, int w, int h) throws Exception {
        Image img = ((Image[]) Host.get("frames"))[r];
        assertArrayEquals("size", new int[] {w, h}, new int[] {img.getWidth(), img.getHeight()});
        int[] argb = new int[w * h];
        // getRGB fills argb row by row with a scan length of w.
        img.getRGB(argb, 0, w, 0, 0, w, h);
        return argb;
    }

    @Test
    public void framesBecomePngImages() throws Exception {
        int w = 40, h = 30;
        // The four bytes per pixel come out as blue, green, red and alpha; at x 5, y 3 the bytes
        // 24, 30, 200, 255 give 0xFFC81E18, and the first four columns are fully transparent.
        byte[] px = new byte[w * h * 4];
        int[] want = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w, a = x < 4 ? 0 : 255;
            px[4 * i] = (byte) (8 * y);
            px[4 * i + 1] = (byte) (6 * x);
            px[4 * i + 2] = (byte) 200;
            px[4 * i + 3] = (byte) a;
            want[i] = a == 0 ? 0 : 0xFFC80000 | 6 * x << 8 | 8 * y;
        }
        // Colour type 255 with transform codes 1 and 4 fills slot 300 with the image and slots 301
        // and 302 with its variants.
        read(frame(w, h, 255, px, 1, 4), 300);
        int[] base = image(300, w, h), turned = image(301, h, w), mirrored = image(302, w, h);
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w;
            // Fully transparent pixels are compared as 0, since only their alpha is fixed.
            assertEquals("RGBA pixel " + x + "," + y, want[i], base[i] >>> 24 == 0 ? 0 : base[i]);
            // Code 1 gives the image turned a quarter clockwise and h wide, so pixel (x, y) lands
            // in row x at column h - 1 - y; code 4 mirrors each row.
            assertEquals("turned", base[i], turned[x * h + h - 1 - y]);
            assertEquals("mirrored", base[i], mirrored[y * w + w - 1 - x]);
        }
        assertArrayEquals("variant codes", new int[] {1, 4, 15}, java.util.Arrays.copyOfRange(Cook.ints("frameTypes"), 300, 303));

        Object palettes = Host.get("palettes");
        // Replaces palettes with one palette of three RGB565 colours for this read, and puts the
        // old value back afterwards.
        Host.set("palettes", new short[][] {{0, (short) 0xF81F, 0x0410}});
        // With colour type 0, each byte of the 3 × 2 image is an index into the palette set above.
        read(frame(3, 2, 0, new byte[] {0, 1, 2, 2, 1, 0}), 310);
        Host.set("palettes", palettes);
        int[] indexed = image(310, 3, 2);
        assertEquals("index 0 is transparent", 0, indexed[0] >>> 24);
        // Each 5- or 6-bit field is shifted up and its top bits repeated below. 0xF81F has red and
        // blue 31, giving 0xFF for both. 0x0410 has green 32 and blue 16, giving 0x82 and 0x84.
        assertArrayEquals("RGB565 widened", new int[] {0xFFFF00FF, 0xFF008284, 0xFF008284, 0xFFFF00FF},
                java.util.Arrays.copyOfRange(indexed, 1, 5));
    }
}
