/*
 * Runs stage one to x 170 and keeps walking right until playerPose becomes 6. It checks that lives
 * went from 3 to 2 and sound 1 plays. Once the pose changes, the player is back at 16, 104 on
 * screen 0.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Falling into the gap costs a life and restarts at the start place. */
public class FallTest {
    @Test
    public void fallingLosesALife() {
        start();
        toMainMenu(0);
        newGame();
        playStage();
        runRight(170);
        canvas.keyPressed('6');
        waitFor("the fall", () -> canvas.playerPose == 6);
        canvas.keyReleased('6');
        assertEquals(2, canvas.lives);
        assertEquals(1, canvas.currentSoundId);
        waitFor("the restart", () -> canvas.playerPose != 6);
        assertEquals(16, canvas.actorPositions[0]);
        assertEquals(104, canvas.actorPositions[1]);
        assertEquals(0, canvas.screenState);
    }
}
