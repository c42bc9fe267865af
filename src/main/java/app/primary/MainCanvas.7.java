package app.primary;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state here is static, so every instance of this canvas shares the same screen size, graphics
 * context, labels and timing.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    private static byte[] imageData2 = new byte[35020];

    private static byte[] flags;

    private static int screenHeight;

    private static String[] labels;

    private static Graphics graphics;

    private static int[] indexBuffer;

    private static int screenWidth;

    private static int lineHeight;

    private static int flashMode;

    private static int animState;

    private static int lastSelected;

    private static int choiceCount;

    private static int clock;

    private static int highlightColor;

    private static int startTime;
    static {
        // Labels are looked up by fixed offsets. Index page + 43 gives a page title and indices
        // 157 to 168 give the twelve cell captions, so those entries must be non-null before a
        // page is drawn.
        labels = new String[320];

        // The value starts at -1, which is below any array index.
        lastSelected = -1;
    }

    // Draws the striped gradient bar along the bottom of the screen.
    private static void drawBottomBar(int stripeOffset) {
        byte padding = 4;
        // Both methods derive the same card geometry. Let A = screenHeight - 1 - fontHeight(1024)
        // - screenHeight/32. The card height H is 193, or A - (A - 155) / 2 when A is below 193.
        // For a 208 px screen with a 12 px font, A = 189 and H = 189 - 17 = 172. The card top is
        // (screenHeight - 1 - fontHeight - H) / 2 - 4. This bar top simplifies to card top + H +
        // 10, because the two padding terms cancel.
        int barTop = (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) >> 1)
                - padding + (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) + 6 + padding;
        // The bar top is kept at least one pixel above the line that starts one font height from
        // the bottom.
        if (barTop > screenHeight - 1 - getFontHeight(1024) - 1) {
            barTop = screenHeight - 1 - getFontHeight(1024) - 1;
        }

        // This clamp runs after the upper one, so it wins when they conflict. The bar is never
        // taller than 40 px. With a 320 px screen and a 16 px font the raw value is 254, and it is
        // raised to 280.
        if (barTop < screenHeight - 40) {
            barTop = screenHeight - 40;
        }

        // The gradient is painted before the stripes and rules so that they draw on top of it.
        drawVerticalGradient(0, barTop, screenWidth, screenHeight - barTop, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, barTop, screenWidth, barTop);
        graphics.setColor(13994805);

        int x;
        int endX;
        // Stripes are spaced every 24 px, starting at stripeOffset. Moving the offset between
        // frames makes the stripes scroll.
        for (x = stripeOffset; x < screenWidth; x += 24) {
            // Each stripe leans away from the screen centre by half its distance from it, so the
            // stripes fan outward. On a 240 px wide screen, the stripe at x = 0 ends at x = -60,
            // and the stripe at x = 120 stays vertical.
            endX = x + (x - (screenWidth >> 1) >> 1);
            graphics.drawLine(x, barTop + 1, endX, screenHeight);
        }

        // Horizontal rules are placed at gaps that double each time: 2, 4, 8, 16 and so on, at
        // offsets +2, +6, +14, +30. They get sparser toward the bottom. The test comes before the
        // increment, so the last rule may land at or below screenHeight.
        for (int step = 2; barTop < screenHeight; step <<= 1) {
            barTop += step;
            fillHorizontalLine(0, barTop, screenWidth);
        }
    }

    // Draws one page of the slot grid as a card centred on the given x.
    private static void drawSlotCursor(int page, int centerX) {
        // This is a loose cull that uses half the screen width as the card's half-extent. It skips
        // only when the centre is more than 1.5 screen widths to the right.
        if (centerX - (screenWidth >> 1) > screenWidth) {
            return;
        }
        // This skips when the centre is more than half a screen width to the left of x = 0.
        if (centerX + (screenWidth >> 1) < 0) {
            return;
        }
        // Stacked shadow cards behind the main card
        for (int shadow = 3; shadow > 0; shadow--) {
            // Shadows are drawn at offsets of 6, 4 and 2 px, farthest first, so each nearer copy
            // overlaps the one behind it. The main card drawn afterwards covers them all except
            // their lower-right edges.
            graphics.setColor(16777215);
            // The card width is H * 3 / 4 bounded to the range 144 to 233. Because H never exceeds
            // 193, H * 3 / 4 is at most 144, so the width works out to 144 px and its half to 72.
            graphics.fillRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1)
                    + shadow * 2,
                    (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + shadow * 2,
                    ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                    193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193);
            graphics.setColor(241130);
            graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1)
                    + shadow * 2,
                    (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + shadow * 2,
                    ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                    193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193);
            graphics.setColor(241130);
            // This second outline is a 2 px tall strip placed 3 px above each shadow card's top
            // edge.
            graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1)
                    + shadow * 2,
                    (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + shadow * 2
                    - 3,
                    ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4, 2);
        }
        int gridY;
        // The grid takes 3 rows of 39 px, which is 117 px. It ends 2 px above the card bottom. The
        // header line sits one title-font height above the grid.
        int headerY = (gridY = (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + (193
                > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) - 117 - 2) - getFontHeight(1024);
        // The gradient fills the card from its top down to headerY. The rest of the card, from
        // headerY to the bottom, is filled flat by the next call.
        drawVerticalGradient(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1),
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                headerY - ((screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4), 16776959,
                16756220, 8);
        // The height is card bottom minus headerY, so the flat fill meets the gradient with no
        // gap.
        graphics.fillRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1), headerY,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + (193
                > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2
                : 193) - headerY);
        graphics.setColor(241130);
        // The main card outline is drawn after both fills so that it stays visible over their
        // edges.
        graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1),
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4,
                193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193);
        graphics.setColor(241130);
        // This is the same 2 px strip as on the shadows, shifted 1 px right and 1 px up.
        graphics.drawRect(centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) + 1,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 - 1,
                ((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4, 2);
        // The page image is vertically centred halfway between the card top and headerY, inside
        // the gradient header. Its frame index is 324 + page.
        drawFrame(page + 324, centerX,
                ((screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4) / 2
                + (gridY - getFontHeight(1024) >> 1), 3, 0);
        graphics.setColor(636662);
        highlightColor = 16719863;
        // toUpperCase throws if this label entry is null.
        String title = labels[page + 43].toUpperCase();
        // 33 equals Graphics.HCENTER | Graphics.BOTTOM. The title is therefore centred above the
        // grid, with its baseline area 4 px above gridY.
        drawString(1024, title, centerX, gridY - 4, 33);
        int slot = 0;
        int highlighted;
        boolean highlightOn;
        // Decide which slot is highlighted and whether it is currently lit
        if (clock >= startTime + 1800) {
            // After 1800 ticks the highlight moves from index choiceCount - 2 to choiceCount - 1.
            highlighted = choiceCount - 1;
            highlightOn = false;
            // Outside flash mode -1 the highlight is switched off once this phase begins.
            if (flashMode == -1) {
                highlightOn = true;
                // Blinking starts 2400 ticks after startTime and lasts 1400 ticks. It is skipped
                // entirely while animState is 1, and then the cell stays lit.
                int flashStart = startTime + 1800 + 400 + 200;
                if (animState != 1 && clock >= flashStart && clock < flashStart + 1400) {
                    boolean blink = false;
                    // The cell is lit for the first 200 of every 400 ticks: lit at 0–199, 400–599,
                    // 800–999 and 1200–1399 into the window. The window ends on a lit phase, and
                    // the cell stays lit afterwards.
                    if ((clock - flashStart) % 400 < 200) {
                        blink = true;
                    }
                    highlightOn = blink;
                }
            }
        } else {
            highlightOn = true;
            // Before 1800 ticks have passed, index choiceCount - 2 is lit steadily.
            highlighted = choiceCount - 2;
        }
        // Each page holds 3 rows of 4 cells, 12 in all. The global index of a cell is page * 12 +
        // slot.
        for (int row = 0; row < 3; row++) {
            // The first cell starts 4 px inside the card's left edge. With the 144 px card width
            // each cell is (144 - 8) / 4 = 34 px wide.
            int cellX = centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                    ? 144
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                    ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) + 4;
            for (int column = 0; column < 4; column++) {
                // Comparing the global index means that only the page containing the highlighted
                // index shows it.
                if (page * 12 + slot == highlighted && highlightOn) {
                    graphics.setColor(15466414);
                } else {
                    graphics.setColor(11141038);
                }
                // The cell box starts 19 px below the row top and is 20 px tall. It is inset 2 px
                // on each side, so it is 30 px wide for a 34 px cell.
                graphics.fillRect(cellX + 2, gridY + 19,
                        ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                        ? 144
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8)
                        / 4 - 2, 20);
                graphics.setColor(0);
                // The caption index uses the page-local slot, so every page shows the same twelve
                // captions, labels 157 to 168. 17 equals Graphics.HCENTER | Graphics.TOP.
                drawString(0, labels[slot + 157],
                        cellX + (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                        ? 144
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8)
                        / 4 >> 1), gridY, 17);
                // Only indices below choiceCount - 2 get an icon. The last two indices, which are
                // the ones that can be highlighted, show only the coloured box.
                if (page * 12 + slot < choiceCount - 2) {
                    int iconX = cellX + (((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4
                            > 233 ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4)
                            < 144 ? 144
                            : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4
                            > 233 ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                            ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4)
                            - 8) / 4 >> 1);
                    // The icon is centred in the part of the 39 px row left below the caption.
                    // With an 11 px caption font that is gridY + 11 + 14.
                    int iconY = gridY + getFontHeight(0) + (39 - getFontHeight(0) >> 1);
                    // flags needs an entry for every index up to choiceCount - 3. Its value is
                    // added to 321 to pick the icon frame.
                    drawFrame(321 + flags[page * 12 + slot], iconX, iconY, 3, 0);
                }
                // Cells advance by the full cell width, so four cells span card width - 8.
                cellX += ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144
                        ? 144
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                        ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) - 8)
                        / 4;
                slot++;
            }
            // The row pitch of 39 must stay equal to the 117 / 3 used when gridY was first
            // computed, or the grid will no longer fit the card bottom.
            gridY += 39;
        }
        // Frame 21 is drawn in both top corners, 4 px inside the card. 20 equals Graphics.LEFT |
        // Graphics.TOP.
        drawFrame(21, centerX - ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) + 4,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + 4, 20, 0);
        // 24 equals Graphics.RIGHT | Graphics.TOP, which mirrors the left-corner placement against
        // the card's right edge.
        drawFrame(21, centerX + ((((193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) < 144 ? 144
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4 > 233
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                : (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) * 3 / 4) >> 1) - 4,
                (screenHeight - 1 - getFontHeight(1024) - (193 > screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5)
                ? screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - (screenHeight - 1 - getFontHeight(1024) - (screenHeight >> 5) - 155) / 2 : 193) >> 1) - 4 + 4, 24, 0);
    }
}
