/*
 * Seeds slot S1 with stages 1 to 5 done and plays the sixth stage, jumping the gaps at 176 and
 * 528. It then follows results, the last message (subOption 3) and the ending back to title 2.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing the sixth stage saves the slot, gives the last message and the ending. */
public class ResultsTest {
    /**
     * Builds the 13-byte slot the game reads: first the int 13, which a saved slot also begins
     * with, then the name at 4 to 6, lives at 7, and gem mask, gem count and unlocked stage at 9
     * to 11.
     */
    static byte[] slot(int lives, int gemMask, int gems, int unlocked) {
        byte[] data = new byte[13];
        GameCanvas.writeInt(13, data, 0);
        data[4] = 'X';
        data[5] = 'Y';
        data[6] = 'Z';
        data[7] = (byte) lives;
        data[9] = (byte) gemMask;
        data[10] = (byte) gems;
        data[11] = (byte) unlocked;
        return data;
    }

    @Test
    public void lastStageLeadsToEnding() {
        start();
        GameCanvas.saveRecord("S1", 0, 13, slot(3, 31, 5, 5));
        toMainMenu(0);
        pick(0, 13);
        assertEquals("XYZ", GameCanvas.labels[0].toString());
        pick(0, 16);
        pick(0, 19);
        waitFor("stage select", () -> canvas.screenPhase == 1);
        // LEFT from 0 wraps to index 5, the sixth stage.
        press(LEFT);
        assertEquals(5, canvas.cursorPos);
        playStage();
        assertEquals(6, canvas.stageNumber);
        runRight(610, 176, 528);
        waitScreen(14);
        assertEquals(6, canvas.unlockedStage);
        assertEquals(6, GameCanvas.loadRecord("S1", 0)[11]);
        pick(0, 20);
        assertEquals(3, canvas.subOption);
        pick(0, 21);
        press(FIRE);
        waitScreen(2);
    }
}
