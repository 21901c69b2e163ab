/*
 * Opens help from the main menu and picks the first topic, whose page row is 6. On that page
 * cursorPos is -1 and two downs make scrollTarget negative. Fire returns to topic list 6, where
 * the second topic gives row 7.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help topics, a page that scrolls, and back. */
public class HelpTest {
    @Test
    public void topicOpensPageThatScrolls() {
        start();
        toMainMenu(0);
        pick(1, 6);
        pick(0, 7);
        assertEquals(6, canvas.textPageRow);
        waitFor("the page", () -> canvas.screenPhase == 1);
        assertEquals(-1, canvas.cursorPos);
        press(DOWN);
        press(DOWN);
        assertTrue(canvas.scrollTarget < 0);
        press(FIRE);
        waitScreen(6);
        pick(1, 7);
        assertEquals(7, canvas.textPageRow);
    }
}
