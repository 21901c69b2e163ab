/*
 * Starts the game and checks the state on title screen 2: all seven parts are loaded, the previous
 * screen was 1, the fade is done, and sound 0 of level 0 plays through the stub Sound, whose
 * playing flag play sets.
 */
package game;

import static game.Phone.canvas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading bar, the splash pictures, then the title with its music. */
public class StartTest {
    @Test
    public void loadsThenShowsSplashThenTitleWithMusic() {
        Phone.start();
        assertEquals(7, canvas.loadedParts);
        assertEquals(1, canvas.lastScreenState);
        assertEquals(0, canvas.fadeStep);
        assertNotNull(canvas.images[canvas.loadedSlots[3]]);
        assertEquals(0, canvas.soundLevel);
        assertEquals(0, canvas.currentSoundId);
        assertTrue(canvas.soundPlayer.playing);
    }
}
