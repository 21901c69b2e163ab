/*
 * Walks the first start to the main menu and checks the cursor: down goes from 0 to 1, and up
 * twice from 1 wraps past 0 to the last item, 3. Soft key 2 goes back to title screen 2, and from
 * there fire leads straight to the menu.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The intro page, then the main menu: the cursor moves and wraps, back goes to the title. */
public class MenuTest {
    @Test
    public void introThenMenuCursorAndBack() {
        start();
        press(FIRE);
        waitScreen(11);
        pick(0, 12);
        waitScreen(3);
        waitFor("the menu", () -> canvas.screenPhase == 1);
        assertEquals(0, canvas.cursorPos);
        press(DOWN);
        assertEquals(1, canvas.cursorPos);
        press(UP);
        press(UP);
        assertEquals(3, canvas.cursorPos);
        press(SOFT2);
        waitScreen(2);
        // later visits of the title go straight to the main menu
        press(FIRE);
        waitScreen(3);
    }
}
