/*
 * The volume list opens with the cursor on 1; up and fire choose 0, which lands in musicVolume and
 * in byte 5 of S0. A second canvas that reads the resources also sees 0. The about item then opens
 * page row 8, and back returns to options 8.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The volume, kept in the settings record and read back on the next start; the about page. */
public class OptionsTest {
    @Test
    public void volumeIsKeptAndAboutOpens() {
        start();
        toMainMenu(0);
        pick(2, 8);
        pick(1, 10);
        waitFor("the volume list", () -> canvas.screenPhase == 1);
        assertEquals(1, canvas.cursorPos);
        press(UP);
        press(FIRE);
        waitScreen(8);
        assertEquals(0, canvas.musicVolume);
        assertEquals(0, GameCanvas.loadRecord("S0", 0)[5]);

        GameCanvas next = new GameCanvas(midlet);
        next.loadResources();
        assertEquals(0, next.musicVolume);

        pick(2, 4);
        assertEquals(8, canvas.textPageRow);
        back(8);
    }
}
