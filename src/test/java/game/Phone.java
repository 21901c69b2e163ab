/*
 * Drives the game by wall-clock polling. start launches the MIDlet headless and keeps its midlet
 * and canvas, and every wait loops on a Condition over the canvas fields until it holds or 90
 * seconds pass. Frames are counted through paintCount, so press, waitScreen and the menu helpers
 * pace themselves to the game's painting. toMainMenu, newGame, playStage and runRight expect to be
 * called in that order from a fresh start, each on the screen the one before left.
 */
package game;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts game.MainMidlet in MicroEmulator's headless device, as the phone would,
 * and presses its keys as a player does. Each test class runs in a JVM of its own (pom.xml), so
 * each starts the game afresh with an empty record store.
 */
public class Phone {
    // key codes as MicroEmulator sends them
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public static MainMidlet midlet;
    public static GameCanvas canvas;

    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.MainMidlet"});
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // Every test begins on title screen 2.
        waitScreen(2);
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Polls every millisecond; the error names the screenState seen at the timeout, to show where
     * the game stopped.
     */
    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 90000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + canvas.screenState + ")");
            }
            sleep(1);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for n painted frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // last is a fresh local on each pass for the lambda to capture; any change of
            // paintCount counts as one frame.
            int last = canvas.paintCount;
            waitFor("a frame", () -> canvas.paintCount != last);
        }
    }

    /** A key press and release, two frames apart so the game reads each. */
    public static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    public static void waitScreen(int screen) {
        waitFor("screen " + screen, () -> canvas.screenState == screen);
        // Screen 0, the stage, gets no extra frames so the caller can act as soon as play begins;
        // other screens get three frames before any key.
        if (screen != 0) {
            frames(3);
        }
    }

    /** On a menu that takes keys: the back key, then the screen it leads to. */
    public static void back(int screen) {
        waitFor("a menu that takes keys", () -> canvas.screenPhase == 1);
        press(SOFT2);
        waitScreen(screen);
    }

    /** On a menu that takes keys: moves the cursor down to an item and selects it. */
    public static void pick(int item, int nextScreen) {
        waitFor("a menu that takes keys", () -> canvas.screenPhase == 1);
        // Only moves down, so an item above the cursor is reached by wrapping past the last one.
        while (canvas.cursorPos != item) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(nextScreen);
    }

    /** First start: a key on the title, a language, the intro page, the main menu. */
    public static void toMainMenu(int language) {
        press(FIRE);
        waitScreen(11);
        pick(language, 12);
        waitScreen(3);
    }

    /** Main menu: play, the first slot (empty), confirm the name "AAA": stage select. */
    public static void newGame() {
        pick(0, 13);
        pick(0, 17);
        waitFor("the name editor", () -> canvas.screenPhase == 1);
        press(FIRE);
        waitScreen(19);
    }

    /** Stage select: starts the stage under the cursor and waits for the end of the countdown. */
    public static void playStage() {
        waitFor("stage select taking keys", () -> canvas.screenPhase == 1);
        press(FIRE);
        waitScreen(0);
        waitFor("the countdown", () -> canvas.stageLoaded == 1 && (canvas.moveFlags & 0x20) != 0);
    }

    /**
     * Holds right until the player's x reaches toX, jumping just before each gap that starts at
     * an x of gaps; a hint page on the way is closed with a key.
     */
    public static void runRight(int toX, int... gaps) {
        canvas.keyPressed('6');
        while (true) {
            int[] at = canvas.actorPositions;
            // A hint page shows as screen 18 with pendingHint set: right is released, '5' closes
            // the page, and right is pressed again so the run goes on.
            if (canvas.screenState == 18 && canvas.pendingHint != 0) {
                canvas.keyReleased('6');
                frames(2);
                press('5');
                waitScreen(0);
                canvas.keyPressed('6');
            }
            // Also stops when any other screen replaces the stage; at is null until positions
            // exist.
            if (canvas.screenState != 0 || at == null || at[0] >= toX) {
                break;
            }
            for (int gap : gaps) {
                // Jumps when x is 9 to 4 pixels short of a gap while moveFlags bit 0 is clear; for
                // a gap at 176 that is x 167 to 172.
                if (at[0] >= gap - 9 && at[0] < gap - 3 && (canvas.moveFlags & 1) == 0) {
                    canvas.keyPressed('2');
                    frames(2);
                    canvas.keyReleased('2');
                }
            }
            frames(1);
        }
        canvas.keyReleased('6');
    }
}
