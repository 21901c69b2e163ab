/*
 * '#' cancels the editor back to slot list 13. On reopening, '2' twice gives B in place 0, and a
 * different key, '3', moves on and writes D, leaving the cursor on place 1. UP and DOWN step the
 * letter under the cursor with wrap, so B down twice is Z; LEFT stops at place 0. Fire stores the
 * three letters at bytes 4 to 6 of record S1.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The name editor: multi-tap letters, the arrows, cancel and confirm. */
public class NameEditorTest {
    @Test
    public void multiTapArrowsCancelConfirm() {
        start();
        toMainMenu(0);
        pick(0, 13);
        pick(0, 17);
        waitFor("the editor", () -> canvas.screenPhase == 1);
        press('#');
        waitScreen(13);

        pick(0, 17);
        waitFor("the editor", () -> canvas.screenPhase == 1);
        press('2');
        press('2');
        press('3');
        assertEquals("BDA", canvas.nameBuffer.toString());
        assertEquals(1, canvas.nameCursor);
        press(RIGHT);
        press(UP);
        assertEquals("BDB", canvas.nameBuffer.toString());
        press(DOWN);
        press(DOWN);
        assertEquals("BDZ", canvas.nameBuffer.toString());
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(0, canvas.nameCursor);
        press(FIRE);
        waitScreen(19);
        byte[] slot = GameCanvas.loadRecord("S1", 0);
        assertEquals("BDZ", new String(slot, 4, 3));
    }
}
