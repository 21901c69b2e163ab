/*
 * On the first start, picks the second language; the bottom label and byte 6 of record S0 then
 * hold it. Through options and the language list it then picks the third. The saved byte follows
 * the list index.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language list on the first start, and again from the options. */
public class LanguageTest {
    @Test
    public void chosenLanguageIsSavedAndUsed() {
        start();
        press(FIRE);
        waitScreen(11);
        assertEquals("Deutsch", GameCanvas.labels[1].toString());
        pick(1, 12);
        waitScreen(3);
        assertEquals("W\u00e4hlen", canvas.bottomText.toString());
        assertEquals(1, GameCanvas.loadRecord("S0", 0)[6]);

        pick(2, 8);
        pick(0, 11);
        pick(2, 8);
        assertEquals("Choisir", canvas.bottomText.toString());
        assertEquals(2, GameCanvas.loadRecord("S0", 0)[6]);
    }
}
