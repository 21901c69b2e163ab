/*
 * Screen 16 with subOption 3 holds the exit question: its first item leads back to main menu 3,
 * and after reopening it, down and fire bring the MIDlet's appState to 0.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks first; no returns to the menu, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenEnds() {
        start();
        toMainMenu(0);
        pick(3, 16);
        assertEquals(3, canvas.subOption);
        pick(0, 3);
        pick(3, 16);
        waitFor("the question", () -> canvas.screenPhase == 1);
        press(DOWN);
        canvas.keyPressed(FIRE);
        waitFor("the end", () -> midlet.appState == 0);
    }
}
