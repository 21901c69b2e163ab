/*
 * Seeds slot S1 with one life and continues it, then falls into the gap at x 170, so lives reach 0
 * and outOfLives is set. The pause screen 18 then takes fire straight to stage select 19, where
 * savedLives is 3 again.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With no lives left, the pause screen holds only game over, which leads to stage select. */
public class GameOverTest {
    @Test
    public void lastLifeLostIsGameOver() {
        start();
        GameCanvas.saveRecord("S1", 0, 13, ResultsTest.slot(1, 0, 0, 0));
        toMainMenu(0);
        pick(0, 13);
        pick(0, 16);
        pick(0, 19);
        playStage();
        runRight(170);
        canvas.keyPressed('6');
        waitScreen(18);
        canvas.keyReleased('6');
        assertEquals(0, canvas.lives);
        assertEquals(1, canvas.outOfLives);
        frames(2);
        press(FIRE);
        waitScreen(19);
        assertEquals(3, canvas.savedLives);
    }
}
