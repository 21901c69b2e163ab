/*
 * A new game fills S1 with the int 13, the name AAA and 3 lives. On the slot list it shows as AAA,
 * and picking it asks continue or new name (subOption 4). The second slot, seeded with zeros, goes
 * straight to editor 17.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Three slots; a used one asks continue or new name, an empty one opens the name editor. */
public class SlotsTest {
    @Test
    public void usedSlotAsksEmptySlotEdits() {
        start();
        // the second slot holds a record without the slot marker: it counts as empty
        GameCanvas.saveRecord("S2", 0, 13, new byte[13]);
        toMainMenu(0);
        newGame();
        byte[] slot = GameCanvas.loadRecord("S1", 0);
        assertEquals(13, GameCanvas.readInt(slot, 0));
        assertEquals('A', slot[4]);
        assertEquals(3, slot[7]);

        back(13);
        assertEquals("AAA", GameCanvas.labels[0].toString());
        pick(0, 16);
        assertEquals(4, canvas.subOption);
        pick(0, 19);
        back(13);
        pick(0, 16);
        pick(1, 17);
        back(13);
        pick(1, 17);
    }
}
