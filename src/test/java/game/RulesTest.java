/*
 * Tests single routines of GameCanvas, each on a canvas of its own, setting only the arrays the
 * routine reads: object records of 12 bytes each, slot lists ended by -1, and actor positions. No
 * state passes between tests, but all need the MIDlet that startGame launches.
 */
package game;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stage's rules, its view and its texts, each on a canvas of its own beside the running game. */
public class RulesTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    static GameCanvas canvas() {
        GameCanvas c = new GameCanvas(Phone.midlet);
        c.loadResources();
        return c;
    }

    /**
     * Writes x, y and type at bytes 0, 2 and 6 of record n; other bytes stay as they were, zero in
     * a new array.
     */
    static void record(GameCanvas c, int n, int x, int y, int type) {
        c.objectRecords[n * 12] = (byte) x;
        c.objectRecords[n * 12 + 2] = (byte) y;
        c.objectRecords[n * 12 + 6] = (byte) type;
    }

    @Test
    public void platformOfKindOneRisesToItsTravelDistance() {
        GameCanvas c = canvas();
        c.objectRecords = new byte[12];
        record(c, 0, 0, 0, 27);
        c.objectRecords[8] = 1;
        c.objectRecords[11] = 2;
        c.activeSlots = new byte[] {0, -1};
        c.actorPositions = new int[6];
        // The loop stops once moveObjects turns slot 0 to -1; the test expects that within 40
        // calls, with byte 9 then at -16.
        for (int i = 0; i < 40 && c.activeSlots[0] != -1; i++) {
            c.moveObjects();
        }
        assertEquals(-1, c.activeSlots[0]);
        assertEquals(-16, c.objectRecords[9]);
    }

    @Test
    public void switchSetsAndClearsATypeTwentyFourRunThatEndsTheTable() {
        GameCanvas c = canvas();
        c.objectRecords = new byte[36];
        c.objectCount = 3;
        record(c, 0, 0, 0, 28);
        c.objectRecords[5] = 1;
        record(c, 1, 0, 0, 24);
        record(c, 2, 0, 0, 24);
        // applyEffect writes 12 into byte 4 of each type-24 record after the switch up to
        // objectCount 3, and releaseSprite puts them back to 0.
        c.applyEffect(0);
        assertEquals(12, c.objectRecords[12 + 4]);
        assertEquals(12, c.objectRecords[24 + 4]);
        c.releaseSprite(0);
        assertEquals(0, c.objectRecords[12 + 4]);
        assertEquals(0, c.objectRecords[24 + 4]);
    }

    @Test
    public void headProbeSeesTheFirstSpriteAfterLandingOnTheSecond() {
        GameCanvas c = canvas();
        c.objectRecords = new byte[24];
        // sprite 0: a type-6 box at head height; sprite 1: plain ground under the feet
        record(c, 0, 98, 65, 6);
        record(c, 1, 98, 94, 11);
        c.visibleObjects = new byte[] {0, 1};
        c.visibleCount = 2;
        c.actorPositions = new int[] {100, 100, 0, 0, 0, 0};
        c.actorStates = new byte[11];
        c.activeSlots = new byte[] {-1, -1};
        c.velocityY = 5;
        c.moveFlags = 1;
        c.handleCollisions();
        assertEquals(1, c.actorStates[6]);
        assertEquals(14, c.actorStates[7]);
    }

    @Test
    public void viewStartsInsideTheLevelAndDrawsWrappedRowsInPlace() {
        GameCanvas c = canvas();
        while (c.loadStep(new StringBuffer("D4"), new StringBuffer("D3"), 0, new StringBuffer("D1"), 0) != 100) {
        }
        // x 68 gives left 4, and y 20 gives top 0, not a negative top.
        c.scrollTo(68, 20);
        assertEquals(4, c.viewLeft);
        assertEquals(0, c.viewTop);

        // each cache pixel holds its row number; the view starts at cache row 40
        for (int i = 0; i < c.tileCache.length; i++) {
            c.tileCache[i] = (short) (i / c.cacheWidth);
        }
        c.viewTop = 40;
        Image screen = Image.createImage(128, 128);
        c.directGraphics = DirectUtils.getDirectGraphics(screen.getGraphics());
        c.drawViewport();
        int[] rgb = new int[1];
        for (int y = 94; y < 98; y++) {
            screen.getRGB(rgb, 0, 1, 0, y, 1, 1);
            // The stub spreads each 4-bit channel to 8 bits, so the green and blue nibbles rebuild
            // the row number. Rows past 135 wrap, so screen row 96 shows cache row (40 + 96) % 136
            // = 0.
            assertEquals((40 + y) % 136, (rgb[0] >> 8 & 0xF) << 4 | rgb[0] & 0xF);
        }
    }

    @Test
    public void textsResetBeforeAnyIsLoadedAndLabelFollowedByAWord() {
        GameCanvas c = canvas();
        c.resetTexts();
        assertEquals(-1, c.textSlots[3]);

        GameCanvas.labels[0] = new StringBuffer("AB");
        // &1 stands for labels[0], so the line is "AB x"; its width ends up in fontHeight, and the
        // call returns 10.
        int y = GameCanvas.drawWrappedText(new StringBuffer("&1 x"), null, 0, 0, 0, Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL, 10, 120, 0, 0, 0);
        assertEquals(10, y);
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("AB x"),
                GameCanvas.fontHeight);
    }
}
