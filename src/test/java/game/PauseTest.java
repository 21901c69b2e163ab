/*
 * Pauses the stage twice with soft key 1: fire on the first item resumes to screen 0, and the
 * second item quits to stage select 19.
 */
package game;

import static game.Phone.*;
import org.junit.Test;

/** The pause key on the stage: resume, or quit to stage select. */
public class PauseTest {
    @Test
    public void pauseResumeQuit() {
        start();
        toMainMenu(0);
        newGame();
        playStage();
        press(SOFT1);
        waitScreen(18);
        frames(2);
        press(FIRE);
        waitScreen(0);
        press(SOFT1);
        waitScreen(18);
        frames(2);
        press(DOWN);
        press(FIRE);
        waitScreen(19);
    }
}
