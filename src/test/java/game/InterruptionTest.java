/*
 * Shows another Displayable over the stage so that the canvas reports hidden. It checks that all
 * four image slots, the scene texts and sound 3 were freed, and that record S0 still begins with
 * the int 7. Making the canvas current again reloads all seven parts and lands on pause screen 18,
 * from which fire resumes the stage on screen 0.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Hidden, the game frees its sheets, sounds and texts; shown again, they reload and the stage waits paused. */
public class InterruptionTest {
    @Test
    public void hideFreesShowReloadsAndPauses() {
        start();
        toMainMenu(0);
        newGame();
        playStage();
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor("hidden", () -> canvas.hidden);
        for (int slot = 0; slot < 4; slot++) {
            assertNull(canvas.images[slot]);
        }
        assertNull(canvas.sceneText);
        assertNull(canvas.soundData[3]);
        assertEquals(7, GameCanvas.readInt(GameCanvas.loadRecord("S0", 0), 0));

        Display.getDisplay(midlet).setCurrent(canvas);
        waitScreen(18);
        assertEquals(7, canvas.loadedParts);
        assertNotNull(canvas.soundData[3]);
        assertNotNull(canvas.images[canvas.loadedSlots[0]]);
        frames(2);
        press(FIRE);
        waitScreen(0);
    }
}
