/*
 * Checks the resources a fresh GameCanvas reads: the sound bank, sprite widths and sheets, texts
 * in two languages with their menu rows, and stage one's tiles, objects and triggers. The canvas
 * is a second one, built beside the one the running MIDlet owns. startGame runs once before every
 * test, since Phone.start brings up the MIDlet the canvas is built from and loadResources fills
 * the fields the tests read. All tests share that one canvas, so the text test sets the language
 * back to 0 at its end, for whichever test runs after it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files as the game's own readers see them, on a canvas of its own beside the running game. */
public class DataFilesTest {
    static GameCanvas c;

    @BeforeClass
    public static void startGame() {
        Phone.start();
        c = new GameCanvas(Phone.midlet);
        c.loadResources();
    }

    @Test
    public void soundBankHoldsTwoLevels() {
        assertEquals(2, c.soundLevelCount);
        assertEquals(4, c.soundData.length);
        c.loadSoundLevel(1);
        assertEquals(3, c.getLevelSoundCount());
        for (int id = 1; id < 4; id++) {
            // For each sound id from 1, the odd entry of its pair in soundOffsets holds the
            // sound's length; id 2, for example, is checked against soundOffsets[5].
            assertEquals(c.soundOffsets[(id << 1) + 1], c.soundData[id].length);
        }
        assertEquals(2, c.soundData[2][0]);
    }

    @Test
    public void spriteTableAndSheets() {
        assertEquals(2, c.loadSheet(0, 2));
        assertEquals(108, c.spriteWidths[2].length);
        assertNotNull(c.images[2]);
        assertEquals(10, c.getSpriteWidth(18));
        // The raw width entry has bit 15 set, yet getSpriteWidth(18) gave 10 above.
        assertTrue((c.spriteWidths[2][18] & 0x8000) != 0);
        assertEquals(30, c.getSpriteWidth(0x10000 + 17));
        assertEquals(128, c.getSpriteHeight(0x30002));
    }

    @Test
    public void textsInTwoLanguagesAndMenuRows() {
        assertEquals("Play", c.getText(0x20000).toString());
        assertEquals("Name: &1", c.getText(65583).toString());
        c.setLanguage(1);
        assertEquals("Spielen", c.getText(0x20000).toString());
        c.loadHeaderText();
        assertEquals("Italiano", c.sceneText[0][4].toString());
        assertArrayEquals(new int[] {0x20000, 0x20001, 0x20002, 0x20003}, c.loadMenuRow(0));
        assertEquals(5, c.loadMenuRow(12).length);
        assertEquals("&5", c.getText(c.loadMenuRow(12)[4]).toString());
        c.setLanguage(0);
    }

    @Test
    public void stageOneTilesAndObjects() {
        int[] stages = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each call loads one more part and returns the percent done; after 100 the next call
            // starts again at 20, so the loop below runs on until 100 comes round again.
            stages[i] = c.loadStep(new StringBuffer("D4"), new StringBuffer("D3"), 0, new StringBuffer("D1"), 0);
        }
        assertArrayEquals(new int[] {20, 40, 60, 80, 100, 20}, stages);
        while (c.loadStep(new StringBuffer("D4"), new StringBuffer("D3"), 0, new StringBuffer("D1"), 0) != 100) {
        }
        assertEquals(320, c.levelWidth);
        assertEquals(128, c.levelHeight);
        assertEquals(1, c.tileAt(16, 106));
        assertEquals(104, c.cellTop);
        assertEquals(2, c.tileAt(16, 60));
        assertEquals(0, c.tileAt(180, 106));
        assertEquals(0, c.tileAt(16, 20));

        c.getText(0);
        c.stageNumber = 1;
        c.loadSpriteData();
        c.initLevel();
        assertEquals(4, c.objectCount);
        assertArrayEquals(new int[] {16, 104, 16, 56}, new int[] {c.actorPositions[0], c.actorPositions[1], c.actorPositions[2], c.actorPositions[3]});
        // the stage's one trigger is the final one, first in the sorted list
        assertArrayEquals(new short[] {3, 280, 1}, new short[] {c.triggers[0], c.triggers[1], c.triggers[2]});
        // -1 follows the one three-short entry and ends the trigger list.
        assertEquals(-1, c.triggers[3]);
        assertEquals(14, c.eventRecords[2 * 8 + 6]);
    }
}
