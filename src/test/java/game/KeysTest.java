/*
 * Checks that a press and release inside one frame still moves the menu cursor, that soft key 1
 * selects on the main menu, and which keyState bits digit keys set.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The key queue that keeps a press shorter than a frame, and key codes as key bits. */
public class KeysTest {
    /**
     * Reads keyState between press and release, with no frame waited, so it shows the bits the key
     * itself sets: '1' gives 5, '*' gives 48, and the release clears them to 0.
     */
    static int bits(int key) {
        canvas.keyPressed(key);
        int state = canvas.keyState;
        canvas.keyReleased(key);
        return state;
    }

    @Test
    public void queueKeepsShortPressAndSoftKeySelectsOnMenus() {
        start();
        toMainMenu(0);
        waitFor("the menu", () -> canvas.screenPhase == 1);
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        frames(4);
        assertEquals(1, canvas.cursorPos);
        // soft key 1 selects on a menu (on the stage it pauses: PauseTest)
        press(SOFT1);
        waitScreen(6);
        assertEquals(5, bits('1'));
        assertEquals(48, bits('*'));
        assertEquals(0, canvas.keyState);
    }
}
