/*
 * With only stage 1 unlocked, RIGHT moves to stage 2, and fire there opens message screen 20 with
 * subOption 0. Back on the list, LEFT from 1 passes 0 and wraps to 5.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stage select moves and wraps; a locked stage gives a message. */
public class StageSelectTest {
    @Test
    public void lockedStageGivesMessage() {
        start();
        toMainMenu(0);
        newGame();
        waitFor("stage select", () -> canvas.screenPhase == 1);
        assertEquals(0, canvas.cursorPos);
        press(RIGHT);
        assertEquals(1, canvas.cursorPos);
        press(FIRE);
        waitScreen(20);
        assertEquals(0, canvas.subOption);
        pick(0, 19);
        waitFor("stage select", () -> canvas.screenPhase == 1);
        press(LEFT);
        press(LEFT);
        assertEquals(5, canvas.cursorPos);
    }
}
