/*
 * Plays stage one with real keys. Holding right from the start brings the hint page. After x 162
 * with two coins, jump is pressed, released and pressed again in the air until doubleJump is 3,
 * and the highest y is kept frame by frame while moveFlags bit 0 stays set. The run ends on
 * results screen 14, with byte 11 of S1 holding the unlocked stage and byte 9 the gem mask.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 1 from the countdown to the results: walking, the hint, a double jump over
 * the gap, coins and the gem; then the next stage unlocks and the slot is saved.
 */
public class PlayStageTest {
    @Test
    public void playStageOneToResults() {
        start();
        toMainMenu(0);
        newGame();
        playStage();
        assertEquals(16, canvas.actorPositions[0]);
        assertEquals(104, canvas.actorPositions[1]);
        assertEquals(3, canvas.lives);

        canvas.keyPressed('6');
        waitScreen(18);
        canvas.keyReleased('6');
        assertEquals(1, canvas.pendingHint);
        press('5');
        waitScreen(0);

        runRight(162);
        assertEquals(2, canvas.coins);
        canvas.keyPressed('6');
        canvas.keyPressed('2');
        frames(2);
        canvas.keyReleased('2');
        frames(2);
        canvas.keyPressed('2');
        waitFor("the second jump", () -> canvas.doubleJump == 3);
        int top = 104;
        while ((canvas.moveFlags & 1) != 0) {
            top = Math.min(top, canvas.actorPositions[1]);
            frames(1);
        }
        canvas.keyReleased('2');
        canvas.keyReleased('6');
        // y grows downward, so a top under 79 means the jump rose more than 25 pixels above the
        // ground y of 104.
        assertTrue("above a single jump: " + top, top < 104 - 25);
        assertTrue(canvas.actorPositions[0] > 192);

        runRight(300);
        waitScreen(14);
        assertEquals(3, canvas.lives);
        assertEquals(2, canvas.savedCoins);
        assertEquals(1, canvas.gemCount);
        assertEquals(1, canvas.gemMask);
        assertEquals(1, canvas.unlockedStage);
        byte[] slot = GameCanvas.loadRecord("S1", 0);
        assertEquals(1, slot[11]);
        assertEquals(1, slot[9]);

        pick(0, 20);
        assertEquals(2, canvas.subOption);
        pick(0, 19);
    }
}
