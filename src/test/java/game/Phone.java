package game;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts game.MainMidlet in MicroEmulator's headless device, as the phone would,
 * and presses its keys. Each test class runs in a JVM of its own (see pom.xml).
 */
public class Phone {
    public static MainMidlet midlet;
    public static GameCanvas canvas;

    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.MainMidlet"});
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        waitFor("the title", () -> canvas.screenState == 2 && canvas.frameCount > 1);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 60000;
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

    /** A key press and release, two frames apart so the game reads each. */
    public static void press(int key) {
        hold(key, 2);
    }

    public static void hold(int key, int frames) {
        canvas.keyPressed(key);
        frames(frames);
        canvas.keyReleased(key);
        frames(1);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int last = canvas.frameCount2;
            waitFor("a frame", () -> canvas.frameCount2 != last);
        }
    }

    /** Presses a key on a menu once it takes input, and waits for the next screen. */
    public static void choose(int key, int screen) {
        waitFor("a menu that takes keys", () -> canvas.dialogFlag == 1);
        press(key);
        waitFor("screen " + screen, () -> canvas.screenState == screen && (screen == 0 || canvas.frameCount > 1));
    }
}
